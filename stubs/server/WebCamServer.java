/*
 * STAND-IN for the home webcam server and its camera, which can't be had here. It speaks the
 * server's protocol on 127.0.0.1 and takes its frames from the image files of a folder.
 *
 *   java stubs/server/WebCamServer.java HTTP_PORT ADMIN_PORT SOCKET_PORT IMAGE_FOLDER INTERVAL_MS
 *
 * Capture starts stopped. While it runs, the next image file (PNG or JPEG, in name order, again
 * from the first after the last) becomes a new frame every INTERVAL_MS.
 */
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import javax.imageio.ImageIO;

public class WebCamServer {

    private final File[] images;
    private final long interval;
    private Timer capture;
    private int nextImage = 0;
    private int sequence = -1;
    private byte[] frame; // the last frame's whole reply, from the int 1 on

    public WebCamServer(File folder, long interval) {
        images = folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(png|jpe?g)"));
        Arrays.sort(images);
        this.interval = interval;
    }

    public static void main(String[] args) throws IOException {
        WebCamServer server = new WebCamServer(new File(args[3]), Long.parseLong(args[4]));
        server.listen(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("webcam server stand-in on 127.0.0.1, " + server.images.length + " images");
    }

    public void listen(int httpPort, int adminPort, int socketPort) throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/va-hello", exchange -> send(exchange, intBytes(5776)));
        http.createContext("/va-request", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            send(exchange, reply(Integer.parseInt(query.substring(query.indexOf("s=") + 2))));
        });
        http.start();
        serve(new ServerSocket(adminPort, 50, local), true);
        serve(new ServerSocket(socketPort, 50, local), false);
    }

    private void serve(ServerSocket listener, boolean admin) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = listener.accept();
                    new Thread(() -> talk(client, admin)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void talk(Socket client, boolean admin) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int command = in.readInt();
                if (admin && command == 0) {
                    in.readFully(new byte[in.readInt()]); // the client name
                    out.writeInt(startCapture() ? 1 : 0);
                } else if (admin && command == 2) {
                    stopCapture();
                } else if (!admin && command == 1) {
                    out.write(reply(in.readInt()));
                } else {
                    return;
                }
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private synchronized boolean startCapture() {
        if (capture != null)
            return false;
        capture = new Timer(true);
        capture.schedule(new TimerTask() {
            public void run() {
                takeFrame();
            }
        }, 0, interval);
        return true;
    }

    private synchronized void stopCapture() {
        if (capture != null)
            capture.cancel();
        capture = null;
    }

    private synchronized void takeFrame() {
        File file = images[nextImage];
        nextImage = (nextImage + 1) % images.length;
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            BufferedImage image = ImageIO.read(file);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String padded = String.format("%-28s", time + " " + file.getName());
            byte[] name = Arrays.copyOf(padded.getBytes(StandardCharsets.UTF_8), 28);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(1);
            out.write(name);
            out.writeInt(++sequence);
            out.writeInt(image.getWidth());
            out.writeInt(image.getHeight());
            out.writeInt(data.length);
            out.write(data);
            frame = bytes.toByteArray();
        } catch (IOException e) {
            System.err.println("cannot read " + file + ": " + e);
        }
    }

    // The reply to a request for frame number wanted or newer.
    private synchronized byte[] reply(int wanted) {
        if (capture == null)
            return intBytes(2);
        if (frame == null || sequence < wanted)
            return intBytes(0);
        return frame;
    }

    private static byte[] intBytes(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
