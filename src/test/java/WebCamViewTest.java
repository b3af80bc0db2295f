/*
 * Starts one WebCamServer on three free loopback ports serving two solid-colour images, points the
 * MIDlet's Setting at chosen ports and opens the webcam view with Start. Frames are checked by
 * sampling the centre pixel of the view's buffer, connection paths by lines in the MIDlet's log,
 * and keys are pressed on the WebCamCanvas directly. All tests share the server's capture state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start: the webcam view against the webcam server stand-in on 127.0.0.1. */
public class WebCamViewTest {

    private static final int RED = 0xFF0000, BLUE = 0x0000FF;
    /**
     * Picked once in startServer and shared by every test, so all of them talk to the same server.
     */
    private static int httpPort, adminPort, socketPort;

    @BeforeClass
    public static void startServer() throws Exception {
        File folder = Files.createTempDirectory("frames").toFile();
        // 0.png is red and 1.png blue, and the server reads files in name order, so frames
        // alternate red, blue, red at each 300 ms tick.
        int[] colours = {RED, BLUE};
        for (int i = 0; i < colours.length; i++) {
            BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 120; x++)
                for (int y = 0; y < 90; y++)
                    image.setRGB(x, y, colours[i]);
            ImageIO.write(image, "png", new File(folder, i + ".png"));
        }
        httpPort = freePort();
        adminPort = freePort();
        socketPort = freePort();
        new WebCamServer(folder, 300).listen(httpPort, adminPort, socketPort);
    }

    @After
    public void stopCapture() throws Exception {
        // Stopping after every test lets the next one find capture off, as
        // remoteCaptureStartAndStop needs, and lets a later admin(0) start it afresh.
        admin(2);
    }

    // The Setting form takes ports of at most four digits.
    private static int freePort() throws Exception {
        while (true) {
            // nextInt(8000) gives 0 to 7999, so ports run from 2000 to 9999, always four digits.
            int port = 2000 + new Random().nextInt(8000);
            try (ServerSocket s = new ServerSocket(port)) {
                return port;
            } catch (Exception e) {
                // taken
            }
        }
    }

    /** Another client of the server's admin port: 0 starts capture, 2 stops it. */
    private static void admin(int command) throws Exception {
        try (Socket s = new Socket("127.0.0.1", adminPort)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeInt(command);
            // Start sends the length-prefixed client name, then reading the first byte of the
            // server's int reply waits until the server has answered; stop gets no reply.
            if (command == 0) {
                out.writeInt(4);
                out.write("TEST".getBytes());
                s.getInputStream().read();
            }
        }
    }

    private static WebCamCanvas start(int http, int admin, int socket) throws Exception {
        return view(configure(http, admin, socket));
    }

    /** A new MIDlet with Setting pointed at these ports, on OPTIONS. */
    private static J2MEWebCam configure(int http, int admin, int socket) throws Exception {
        J2MEWebCam midlet = Phone.start();
        Phone.showOptions(midlet);
        Phone.select("Setting");
        Form form = (Form) Phone.shown("WebCam Setting -");
        String[] values = {"127.0.0.1", "" + http, "" + admin, "" + socket, "200"};
        for (int i = 0; i < 5; i++)
            ((TextField) form.get(i)).setString(values[i]);
        Phone.command("Set");
        Phone.shown("OPTIONS");
        return midlet;
    }

    private static WebCamCanvas view(J2MEWebCam midlet) throws Exception {
        Phone.select("Start");
        return (WebCamCanvas) Phone.field(midlet, J2MEWebCam.class, "webCamCanvas");
    }

    private static int centre(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static void logs(int from, String line) throws Exception {
        // indexOf from the mark ignores lines logged before it, such as by earlier tests.
        Phone.waitFor(() -> Phone.log().indexOf(line, from) >= 0);
    }

    @Test
    public void directSocketShowsFramesFromTwoImages() throws Exception {
        admin(0);
        int mark = Phone.log().length();
        WebCamCanvas view = start(httpPort, adminPort, socketPort);
        logs(mark, ">>>Direct Connection Ok");
        // Seeing red and then blue proves that at least two successive frames arrived.
        Phone.waitFor(() -> centre(view.buffer) == RED);
        Phone.waitFor(() -> centre(view.buffer) == BLUE);
        String status = (String) Phone.field(view, WebCamCanvas.class, "lastStatus");
        // The server names a frame by its yyyy-MM-dd HH:mm:ss time plus the file name, so this
        // expects that time at positions 11 to 19 of the status.
        assertTrue(status, status.substring(11, 20).matches("\\d\\d:\\d\\d:\\d\\d "));
    }

    @Test
    public void directSocketConnectsAgainAfterItDrops() throws Exception {
        int port = freePort();
        try (ServerSocket dropping = new ServerSocket(port)) {
            // Nothing here speaks the protocol: each accepted socket closes at once, and the 15 s
            // timeout makes accept throw and fail the test if the view never connects again.
            dropping.setSoTimeout(15000);
            WebCamCanvas view = start(httpPort, adminPort, port);
            dropping.accept().close();
            dropping.accept().close(); // the next round opens the socket again
            view.keyPressed(Phone.END);
        }
    }

    @Test
    public void httpTunnelWhenTheSocketPortIsClosed() throws Exception {
        admin(0);
        int mark = Phone.log().length();
        // Nothing listens on a fresh free port, so the view has to fetch frames through the HTTP
        // port.
        WebCamCanvas view = start(httpPort, adminPort, freePort());
        logs(mark, ">>>HTTP Connection Ok");
        Phone.waitFor(() -> centre(view.buffer) == RED || centre(view.buffer) == BLUE);
    }

    @Test
    public void serverDown() throws Exception {
        WebCamCanvas view = start(freePort(), freePort(), freePort());
        Alert down = (Alert) Phone.shown("Error: ");
        assertTrue(down.getString().endsWith("Server is down. Please check your server and setting menu."));
        // '4' asks for a remote capture start, which also fails with no server on the admin port.
        view.keyPressed('4');
        assertTrue(((Alert) Phone.shown("Error:")).getString().contains("can't remote start capture"));
    }

    @Test
    public void remoteCaptureStartAndStop() throws Exception {
        int mark = Phone.log().length();
        WebCamCanvas view = start(httpPort, adminPort, socketPort);
        // Capture is off at this point, as the @After stop leaves it.
        logs(mark, "Channel is stopped!");
        admin(0); // another client started it first
        // The server answers 0, since capture already runs.
        view.keyPressed('4');
        logs(mark, "In onClick: response = 0");
        admin(2);
        // Key -6 makes the same start request, now answered 1 after the stop.
        view.keyPressed(-6);
        logs(mark, "In onClick: response = 1");
        Phone.waitFor(() -> centre(view.buffer) == RED || centre(view.buffer) == BLUE);
        // A new mark, so the earlier Channel is stopped! line cannot satisfy the wait after '6'
        // stops capture.
        mark = Phone.log().length();
        view.keyPressed('6');
        logs(mark, "Channel is stopped!");
    }

    @Test
    public void logBackAndEndKeys() throws Exception {
        // '#' opens the INFO form holding the log, and Ok returns to OPTIONS.
        start(httpPort, adminPort, socketPort).keyPressed('#');
        String log = ((Form) Phone.shown("INFO")).get(0).toString();
        Phone.command("Ok");
        Phone.shown("OPTIONS");

        Phone.select("Start");
        ((WebCamCanvas) Phone.shown("WebCam")).keyPressed('5');
        Phone.shown("OPTIONS");

        // Counted before Start, so view threads left running by earlier tests don't break the
        // check.
        int running = viewThreads();
        Phone.select("Start");
        WebCamCanvas view = (WebCamCanvas) Phone.shown("WebCam");
        Phone.waitFor(() -> viewThreads() == running + 1);
        view.keyPressed(Phone.END);
        // Getting back to the earlier count proves END ended the view's run thread.
        Phone.waitFor(() -> viewThreads() == running);
    }

    private static int viewThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("WebCamCanvas") && frame.getMethodName().equals("run"))
                    count++;
        return count;
    }

    @Test
    public void licenceBannerAndAnyOtherKey() throws Exception {
        admin(0);
        J2MEWebCam midlet = configure(httpPort, adminPort, socketPort);
        J2MEWebCam.activationInfo = null; // not loaded yet: the view's LicenseChecker loads it
        WebCamCanvas view = view(midlet);
        Phone.waitFor(() -> (Integer) Phone.field(view, WebCamCanvas.class, "scrollY") == -1);
        Image screen = Image.createImage(view.getWidth(), view.getHeight());
        view.paint(screen.getGraphics());
        int[] top = new int[2];
        screen.getRGB(top, 0, 1, view.getWidth() / 2, 2, 1, 1);
        view.buffer.getRGB(top, 1, 1, view.getWidth() / 2, 2, 1, 1);
        assertEquals(0, top[0] & 0xFFFFFF); // the stand-in's banner is black
        // The frame below is not black at that point, so the black on screen comes from the banner
        // drawn over it.
        assertTrue(0 != (top[1] & 0xFFFFFF));

        view.keyPressed('1');
        Phone.waitFor(() -> Phone.platformRequests.contains(J2MEWebCam.activationInfo.url));
        assertTrue(Phone.ended(midlet));
    }
}
