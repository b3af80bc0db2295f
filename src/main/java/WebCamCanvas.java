/*
 * Shows a live webcam stream on a MIDP full-screen canvas. A background thread connects to the
 * server, requests frames one after another, and draws them with a status line and a progress bar
 * into an off-screen image that paint copies to the screen. The thread tries a direct socket first
 * and falls back to an HTTP tunnel, which must answer a hello code before any frames are
 * requested. Each request carries the next sequence number, and the server's reply command selects
 * a frame, a stopped channel or a no-data case. Key presses start and stop remote capture over a
 * separate admin socket, open the log, go back or start activation.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that run can be the connection thread started at the end of the constructor. The
 * buffer image is shared between that thread, the frame drawer threads and paint; drawStatus,
 * drawStatusBar, showMessage and paint hold its lock while they use it.
 */
public final class WebCamCanvas extends Canvas implements Runnable {
    // shared with LicenseChecker
    private Timer timer = new Timer();

    // allows the activation image to be shown
    private boolean ready = true;

    // timeout in ms, read by LicenseChecker
    private int timeout = 10000;

    /**
     * Y position at which paint draws the top edge of the activation image; scrollIntro moves it
     * from minus the image height up to -1, so the image slides down into view.
     */
    private int scrollY = 0;

    /**
     * Drawn once, centred, when the canvas is built.
     */
    private Image welcomeImage = null;
    /**
     * Drawn at the bottom right of every status bar; its width also reduces the room left for
     * progress blocks.
     */
    private Image logoImage = null;

    /**
     * Off-screen image the size passed to the constructor; drawing goes here and paint copies it
     * to the screen, and the object doubles as the drawing lock.
     */
    public Image buffer = null;
    public Graphics bufferGraphics = null;

    /**
     * Layout size given by the caller, which can differ from getWidth and getHeight.
     */
    private int width;
    private int height;
    private Font font;
    /**
     * Height of the bottom status bar; the constructor replaces the default with the font height.
     */
    private int lineHeight = 20;
    /**
     * Number of 7-pixel progress blocks that fit left of the logo. Example: width 176 and a
     * 40-pixel logo give (176-40-2)/7 = 19 blocks.
     */
    private int blockWidth = 25;

    private static int count = 0;
    private static int colorWhite = 0xFFFFFF;
    /**
     * Minimum spacing between frame requests in ms; static, so it holds the delay of the most
     * recently constructed canvas.
     */
    private static long delayMillis = 500;
    
    // variables for common purpose
    private SocketConnection socket = null;
    /**
     * Defaults that the constructor replaces. port is used for the direct frame socket, httpPort
     * for the tunnel and adminPort for the capture control socket.
     */
    private String host = "www.webcam-server.example";
    private int port = 83;
    private int httpPort = 81;
    private int adminPort = 82;
    
    // client control
    private boolean stopped = false;
    /**
     * Set when the server reports no new data or a stopped channel; it stretches the request
     * spacing to 5 s until the next full frame arrives.
     */
    private boolean waiting = false;
    
    // admin related
    private SocketConnection adminSocket = null;
    private DataInputStream adminInput = null;
    private DataOutputStream adminOutput = null;
    /**
     * True while this client has no remote capture running; keyPressed only sends a start when it
     * is true, and stopCapture only sends a stop when it is false.
     */
    private boolean idle = true;
    
    // I/O related
    private DataInputStream iStream = null;
    /**
     * In direct mode both streams wrap the socket; in tunnel mode iStream is replaced by each HTTP
     * response and oStream stays null.
     */
    private DataOutputStream oStream = null;

    // picture name shown on the status line
    private String lastStatus = "";

    /**
     * Screen restored when the user presses '5'.
     */
    private Displayable previousScreen;

    private static int colorLightYellow = 0xFFFFCC;
    private static int colorLightBlue = 0x66CCFF;
    private static int colorRed = 0xFF0000;
    private static int colorDarkBlue = 0x3300FF;
   
    /**
     * Result of the license check; it is kept so getServerMessage can hand it out.
     */
    private String serverMessage; 
    
    /**
     * Builds the buffer, draws the welcome image and a red "connecting" bar, checks the license,
     * may start the banner thread, and starts the connection thread last. The delay argument sets
     * the static delayMillis.
     */
    public WebCamCanvas(Displayable previousScreen, String host, int httpPort, int adminPort, int port, long delay, int width, int height) {
        this.setFullScreenMode(true);
        this.setTitle("WebCam");
        
        this.previousScreen = previousScreen;
        this.host = host;
        this.httpPort = httpPort;
        this.adminPort = adminPort;
        this.port = port;
        delayMillis = delay;
        this.width = width;
        this.height = height;
        
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();

        font = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bufferGraphics.setFont(font);
        
        // Both images are read from the application's resources.
        try {
            welcomeImage = Image.createImage("/icons/welcome.jpg");
            logoImage = Image.createImage("/icons/logo.png");
        } catch (Exception e) { }
        bufferGraphics.drawImage(welcomeImage, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER);
        // lineHeight and blockWidth are set before showMessage runs, so the status bar is drawn at
        // the font height.
        lineHeight = font.getHeight();
        blockWidth = (width-logoImage.getWidth()-2)/7;

        // Draws into the buffer only; it reaches the screen at the next repaint.
        showMessage("connecting to WebCam ...");

        J2MEWebCam.appendLog(width + "x" + height + " " + lineHeight + " " + blockWidth);
        // The returned text, together with activationInfo, decides whether the banner thread is
        // started.
        serverMessage = LicenseManager.checkLicense(false);

        if (J2MEWebCam.activationInfo == null && serverMessage != "OK") {
            Thread bannerThread = new Thread(new LicenseChecker(this));
            bannerThread.start();
        }       
        
        // main connection and display thread
        Thread t = new Thread(this);
        // Started only after the buffer, font and layout values are ready, since run draws into
        // them straight away.
        t.start();
    }

    /**
     * Copies the buffer while holding its lock, then overlays the activation image at scrollY,
     * horizontally centred on the real canvas width.
     */
    public final void paint(Graphics g) {
        synchronized (buffer) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (J2MEWebCam.activationInfo != null && ready) {
            g.drawImage(J2MEWebCam.activationInfo.getImage(), (this.getWidth())/2, scrollY, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Redraws the top line only when the picture name differs from the previous one, and returns
     * false otherwise. The text is characters 11 to 19 of the name followed by the rates, so the
     * name must have at least 20 characters. Example: 2 frames/s, 12 kB/s and 50000 total bytes
     * give "... 2F/S 12kB/S 48kB", since 50000/1024 = 48.
     */
    private boolean drawStatus(String fileName) {
        if (fileName.compareTo(lastStatus)==0)
            return false;

        String s = 
            fileName.substring(11, 20) + " " + framesPerSec + "F/S " + kbPerSec + "kB/S " + totalBytes/1024 + "kB";
        synchronized (buffer) {
            bufferGraphics.setColor(colorLightYellow);
            // Clears a band one font height tall so that shorter text leaves no remains of the
            // previous line.
            bufferGraphics.fillRect(0, 0, width, font.getHeight());
            
            bufferGraphics.setFont(font);
            bufferGraphics.setColor(colorDarkBlue);
            bufferGraphics.drawString(s, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        lastStatus = fileName;
        return true;
    }
    
    /**
     * Fills the bottom band of lineHeight pixels, which erases any progress blocks, and redraws
     * the logo anchored to the bottom-right corner.
     */
    private void drawStatusBar(int color) {
        synchronized (buffer) {
            bufferGraphics.setColor(color);
            bufferGraphics.fillRect(0, height-lineHeight, width, lineHeight);
            bufferGraphics.drawImage(logoImage, width, height, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
    
    /**
     * Writes white text centred on a red bar and aligned to the screen bottom. It only draws into
     * the buffer; callers call repaint themselves.
     */
    private void showMessage(String text) {
        drawStatusBar(colorRed);

        synchronized (buffer) {
            bufferGraphics.setColor(colorWhite);
            bufferGraphics.drawString(text, width/2, height, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
    
    // counters for calculating the transfer rates
    private int kbPerSec = 0; 
    /**
     * Written by run and read by drawStatus for the top status line.
     */
    private int framesPerSec = 0;
    private long totalBytes = 0;
    
    /**
     * Connection thread. It tries a direct socket first and falls back to the HTTP tunnel. Then it
     * requests frames until an error occurs or the user stops it, closes the streams, waits 3 s
     * and reconnects. Once step is 1, an HTTP-tunnel round reconnects through the same tunnel,
     * while a direct round opens the socket again and falls back to the tunnel as the first did.
     */
    public final void run() {
        // 0: http tunnel, 1: direct socket
        int mode = 0;
        
        // Created anew each time the direct socket fails, and kept across rounds so that a tunnel
        // round reconnects through it.
        HttpTunnel ht = null;
        
        // socket connection might fail, skip to http in case of failure
        int step = 0; // keep track of socket and http connection setup
        
        int responseCode;
        
        // sequence number of the last frame
        int sn = -2;
        // sn starts at -2, so the first request, with interval 1, asks for -1. lastRefreshTime of
        // -1 means nothing has been requested yet, so the first request is not throttled. Neither
        // value is reset between rounds, so after a reconnect requests continue from the last
        // number received.
        long lastRefreshTime = -1;
        
        // image number counter
        int imgCount = 0; 
               
        // thread for drawing the images
        FrameDrawer drawer = null;
        
        // report numbers
        long receivedBytes = 0;
        // Reset after each round, so the rates cover only the current connection.
        long totalImages = 0;
        
        while (!stopped) {
             // try direct mode at the first time, and again after each direct round
            if (step == 0 || mode == 1) {
                try {
                    // The frame socket uses the plain MIDP socket URL form with host and port.
                    socket = (SocketConnection)Connector.open("socket://" + host + ":" + port);
                    iStream = new DataInputStream(socket.openInputStream());
                    oStream = new DataOutputStream(socket.openOutputStream());
                    
                    J2MEWebCam.appendLog(">>>Direct Connection Ok");
                    // mode records which transport won, and step marks that a connection has been
                    // set up at least once.
                    mode = 1;
                    step = 1;
                    showMessage("connected - direct");
                    repaint();
                }
                catch (Exception e) {
                    J2MEWebCam.appendLog(e.toString());
                    
                    // try http mode
                    ht = new HttpTunnel(host, httpPort);
                        
                    // send hello and get response
                    try {
                        // The hello request has no parameters, and its reply is a single int.
                        iStream = ht.request("va-hello", null);
                        responseCode = iStream.readInt();
                        
                        // check response has the hello message
                        // close stream
                        iStream.close();
                        iStream = null;
                        
                        // Any value other than the expected hello code raises an IOException,
                        // which the catch below turns into an error alert.
                        if (responseCode!=5776) {
                            throw new IOException("error: invalid hello response " + responseCode +" received from http server");
                        }
                        else {
                            J2MEWebCam.appendLog(">>>HTTP Connection Ok");
                            // successfully received hello message from http tunnel
                            mode = 0;
                            step = 1;
                            showMessage("connected - http");
                            repaint();
                        }
                    } catch (Exception ee) {
                        J2MEWebCam.appendLog(ee.toString());
                        Alert a = new Alert("Error: ", ee.toString()+"\nServer is down. Please check your server and setting menu.", null, AlertType.ERROR);
                        a.setTimeout(5000);
                        J2MEWebCam.display.setCurrent(a);
                        // Ends the thread for good; there is no retry once both transports have
                        // failed.
                        return;
                    }
                }
            }

            // main connection loop
            bufferGraphics.setColor(colorRed);
            // Starts each round on a red screen with a black status bar (colour 0) and two dark
            // blue lines above it. This drawing is done without the buffer lock.
            bufferGraphics.fillRect(0, 0, width, height);
            drawStatusBar(0);
            
            bufferGraphics.setColor(colorDarkBlue);
            bufferGraphics.drawLine(0, height-lineHeight-2, width, height-lineHeight-2);
            bufferGraphics.drawLine(0, height-lineHeight-1, width, height-lineHeight-1);
            bufferGraphics.setColor(colorWhite);
            
            try{
                // Stays 1, so each request asks for the sequence number after the last frame
                // received.
                int requestInterval = 1;
                long startTime;
                
                // Frees memory before a round, when the frame arrays are about to be allocated.
                System.gc();
                Runtime.getRuntime().gc();
                
                // hits per second
              startTime = System.currentTimeMillis();

              // Left only through the break when a stop is requested, or through an exception,
              // which ends the round.
              while (true) {
                    // for connections we need to specify the request interval
                    if (!stopped)
                    {
                        // create request
                        if (mode == 1) {
                            // A direct request is the int 1 followed by the wanted sequence
                            // number, flushed so it is sent at once.
                            oStream.writeInt(1);
                            oStream.writeInt(sn + requestInterval);
                            oStream.flush();
                        }
                        else {
                            
                            // perform http request with retry, if error occurred
                            //
                            try {
                                // construct response object
                                StringBuffer requestParams = new StringBuffer();
        
                                // Example: with sn 41 the tunnel parameters are "c=1&s=42".
                                requestParams.append("c=1");
                                
                                requestParams.append("&s=" + (sn + requestInterval));
                                
                                // perform http request
                                iStream = ht.request("va-request", requestParams.toString());
                            
                            }
                            catch (IOException ex) {
                                // A failed tunnel request is retried after 1 s; continue skips
                                // reading a reply and checks stopped again.
                                J2MEWebCam.appendLog("Error: httpRequest - " + ex.toString());
                                try {
                                    Thread.currentThread().sleep(1000);
                                } catch (Exception exx){
                                }
                                continue;
                            }
                        }
                        
                        // Throttling comes after the request is sent and before its reply is read.
                        // Example: delayMillis 500, last refresh at 1000 and now 1200 gives a 300
                        // ms sleep; while waiting, the same times give 4800 ms. If the delay has
                        // already passed, the thread still sleeps 10 ms.
                        if (lastRefreshTime != -1) {
                            // throttle requests to maintain one every delayMillis
                            long wakeup = lastRefreshTime + delayMillis - System.currentTimeMillis();
                            if (waiting) {
                                wakeup = lastRefreshTime + 5000 - System.currentTimeMillis();
                            }
                            if (wakeup > 0) {
                                try {
                                    Thread.currentThread().sleep(wakeup);
                                } catch (Exception e) {
                                }
                            }
                            else {
                                try {
                                    Thread.currentThread().sleep(10);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    else
                    {
                        // stop requested
                        break;
                    }

                    // update last refresh
                    lastRefreshTime = System.currentTimeMillis();

                    // get the command from server
                    int serverCommand = iStream.readInt();
                    // The reply starts with a command int: 1 is a frame, 2 a stopped channel, 0 no
                    // new data, and anything else ends the round.
                    switch(serverCommand)
                    {
                        // full frame
                        case 1:
                            // mark acquiring mode
                            waiting = false;
                            // read the picture name
                            byte[] bHeader = new byte[28];
                            // The frame header is a 28-byte name followed by four ints: sequence
                            // number, width, height and data size.
                            iStream.readFully(bHeader);
                            
                            String picname = new String (bHeader, "UTF-8");
                            sn = iStream.readInt();
                            int imgWidth = iStream.readInt();
                            int imgHeight = iStream.readInt();
                            int datasize = iStream.readInt(); 
                            // A negative size, or one larger than the total heap, ends the round
                            // before any array is allocated.
                            if (datasize < 0 || datasize > Runtime.getRuntime().totalMemory()) {
                                throw new IOException("Error: invalid frame size received: " + datasize);
                            }
                            
                            // read frame
                            byte[] frameData = new byte[datasize];
                            // Reads the frame data byte by byte into an array of exactly datasize
                            // bytes.
                            for (int i = 0; i < datasize; i++) {
                                frameData[i] = iStream.readByte();
                            }
                            
                            // check if thread is still drawing, wait for it to finish
                            if (drawer != null) {
                                try {
                                    // Only one FrameDrawer may run at a time, so the new frame
                                    // waits for the previous one to finish drawing.
                                    drawer.join();
                                } catch (InterruptedException ie) {
                                }
                            }

                            // update the counters and display the image
                            //
                            totalImages+=1;
                            // Counts the four header ints (16 bytes) plus the frame data.
                            receivedBytes+=(16 + datasize);

                            // draw a snapshot
                            // Centres the frame on the screen. It becomes negative if the frame is
                            // larger than the screen.
                            int frameX = (width - imgWidth)/2;
                            // Example: screen width 176 and frame width 160 give frameX = 8.
                            int frameY = (height - imgHeight)/2;

                            // The drawer gets this canvas, the position and the data, and runs on
                            // its own thread, so the next request can be sent while it draws.
                            drawer = new FrameDrawer(this, frameX, frameY, frameData);
                            drawer.start();
                            
                            // show the image transaction status
                            int j;
                            // Position of this frame's block in the progress bar. Example:
                            // blockWidth 19 and imgCount 20 give j = 1 and x = 9. When j is 0 the
                            // bar is redrawn, which erases the previous blocks.
                            j = imgCount % blockWidth;
                            
                            if (j == 0) {
                                drawStatusBar(colorLightYellow);
                            }
                            // Example: lineHeight 14 gives y = height - 10, so the 6-pixel block
                            // sits about in the middle of the bar.
                            int y = height - lineHeight + lineHeight/2 - 3;
                            int x = 2+j*7;
                            synchronized (buffer) {
                                bufferGraphics.setColor(colorLightBlue);
                                bufferGraphics.fillRect(x, y, 6, 6);
                            }
                            
                            // draw texts
                            drawStatus(picname);

                            // increase image count
                            imgCount++;
                            break;

                        // The stopped state lasts until the next full frame, which clears waiting.
                        case 2:
                            // server reports the channel is stopped
                            waiting = true;
                            J2MEWebCam.appendLog("Channel is stopped!");
                            showMessage("Channel is stopped!");
                            repaint();
                            break;

                        // Counted as an image, so no-data replies raise framesPerSec as well.
                        case 0:
                            // mark waiting mode so we extend our retry timeout
                            totalImages+=1;
                            waiting = true;
                            showMessage("No new data available! Wating... ");
                            repaint();
                            break;

                        default:
                            // unknown command
                            throw new IOException("Error: invalid server command received: " + serverCommand);
                    }

                    // In tunnel mode each response and its HTTP connection carry one command and
                    // are closed; the direct socket stays open between requests.
                    if (mode == 0) {
                        try {
                            iStream.close();
                            iStream = null;
                            ht.connection.close();
                        } catch (Exception ex) {
                        }
                    }

                    // calculate hits per second and
                    // data transfer rates
                    totalBytes = receivedBytes;

                    // Rates are measured since this connection round began. Bytes per millisecond
                    // is roughly kB/s. If no time has passed yet, the rates are left as they are.
                    long deltaMilliSeconds = System.currentTimeMillis() - startTime;
                    // Example: 300000 bytes and 20 images over 10000 ms give 30 kB/s and 2 F/S.
                    if (deltaMilliSeconds > 0) {
                        kbPerSec = (int)(totalBytes/(deltaMilliSeconds));
                        framesPerSec = (int)(totalImages*1000/deltaMilliSeconds);
                    }
                }
                
            } catch (Exception e) {
                // Either kind of failure ends the round; execution then closes the streams, resets
                // the counters and reconnects after 3 s.
                J2MEWebCam.appendLog("Error: on run " + e.toString());
                showMessage("Error: on run " + e.toString());
                repaint();
            }
            catch (OutOfMemoryError oome) {
                J2MEWebCam.appendLog(oome.toString() + " " + Runtime.getRuntime().freeMemory());
            }
            
            // close streams here
            try {
                // Closes the direct socket and its streams, or the last tunnel response stream.
                if (iStream != null)
                    iStream.close();
                if (oStream != null)
                    oStream.close();
                if (socket != null)
                    socket.close();
            } catch (Exception e) {
            }
            finally {
                // Nulled in every case, so the next round and keyPressed do not reuse closed
                // streams.
                iStream = null;
                oStream = null;
                socket = null;
            }
            
            // reset the counters
            receivedBytes = 0;
            // sn, lastRefreshTime, waiting and imgCount are not reset, so the sequence and the
            // progress bar carry on after a reconnect.
            kbPerSec = 0; 
            totalImages = 0;
            framesPerSec = 0;
            totalBytes = 0;
            
            // wait for 3 seconds before the next round
            try {
                // The loop condition then checks stopped before connecting again.
                Thread.currentThread().sleep(3000);
            } catch (Exception ex) {
            }
        }

    }
    
    // stop capture
    private void stopCapture() {
        // Sends the int 2 on the admin socket, then closes that socket. Errors are only logged,
        // and idle stays true even if the send fails; the socket is closed then too.
        try {
            if (idle == false) {
                idle = true;
                adminOutput.writeInt(2);
                adminOutput.flush();
                closeAdminSocket();
                showMessage("Capture stoped.");
                repaint();
            }
        } catch (Exception e) {
            J2MEWebCam.appendLog("In stopCapture: " + e.toString());
            closeAdminSocket();
        }
    }
    
    /**
     * Opens the admin socket and wraps both of its streams; any exception is logged and reported
     * as false.
     */
    private boolean openAdminSocket() {
        try {
            this.adminSocket = (SocketConnection)Connector.open("socket://" + host + ":" + adminPort);
            this.adminInput = new DataInputStream(adminSocket.openInputStream());
            this.adminOutput = new DataOutputStream(adminSocket.openOutputStream());
        } catch (Exception e) {
            J2MEWebCam.appendLog("In initAdminSocket: " + e.toString());
            return false;
        }
        return true;
    }
    
    /**
     * Closes input, output and socket in that order. An exception skips the remaining closes, but
     * all three fields are set to null in every case, so the next openAdminSocket starts fresh.
     */
    private void closeAdminSocket() {
        try {
            if (this.adminInput != null)
                this.adminInput.close();
            if (this.adminOutput != null)
                this.adminOutput.close();
            if (this.adminSocket != null)
                this.adminSocket.close();
        } catch (Exception e) {
        }
        finally {
            this.adminInput = null;
            this.adminOutput = null;
            this.adminSocket = null;
        }
    }
    
    // send start only capture and keep client speed info
    protected final void keyPressed(int key)
    {
        boolean adminOpened = false;
        
        // Key names differ between devices, so each branch checks names as well as raw key codes.
        String keyname = this.getKeyName(key);
        
        // END or CLEAR stops capture and sets stopped, then closes the main socket so that a
        // blocking read in run fails and its loop can exit; close errors are ignored.
        if (keyname.equals("END") || keyname.equals("CLEAR"))
        {
            stopCapture();
            stopped = true;
            try {
                socket.close();
                iStream.close();
                oStream.close();
            } catch (Exception e) {}
        }
        else if (keyname.equals("#") ||key == '#')
        {
            stopCapture();
            J2MEWebCam.showLog();
        }
        else if (key == -6 || keyname.equals("Left Selection") || keyname.equals("SOFT1") || key == '4')
        {
            try {
                // send msg to server to start it
                
                if (idle == false) return;
                adminOpened = openAdminSocket();
                
                if (adminOpened == false) {
                    Alert a = new Alert("Error:", "Your phone don't support socket connection, can't remote start capture. Please use web browser to start capture! http://YourIpAddress:81/", null, AlertType.ERROR);
                    a.setTimeout(5000);
                    J2MEWebCam.display.setCurrent(a);
                } else {
                    // The start message is the int 0 followed by a length-prefixed client name,
                    // here 6 bytes. A reply of 1 means capture started; any other value closes the
                    // admin socket and leaves idle true.
                    adminOutput.writeInt(0);
                    // send the client name
                    byte[] clientNameBytes = "WEBCAM".getBytes();
                    adminOutput.writeInt(clientNameBytes.length);
                    adminOutput.write(clientNameBytes);
    
                    adminOutput.flush();
                    
                    int response = adminInput.readInt();
                    J2MEWebCam.appendLog("In onClick: response = " + response);
                    
                    if (response != 1) {
                        closeAdminSocket();
                        showMessage("Capture already started! Ignore.");
                        repaint();
                    }
                    else {
                        // The admin socket stays open so that stopCapture can later send the stop
                        // command on it.
                        idle = false;
                        showMessage("Capture...");
                        repaint();
                    }
                }
            } catch (Exception ex) {
                J2MEWebCam.appendLog("In startCapture: " + ex.toString());
                closeAdminSocket();
            }
        
        }else if (key == -7 || keyname.equals("Right Selection") || keyname.equals("SOFT2")|| key == '6') {
            // Right soft key or '6' only stops capture.
            stopCapture();
        }
        else
        {
            if (key == '5') {
                stopCapture();
                // '5' stops capture and returns to the previous screen.
                J2MEWebCam.display.setCurrent(previousScreen);
            }
            else {
                // Any other key stops capture. If activation info exists, it prepares activation,
                // asks the platform to open the activation URL and then exits the MIDlet, even if
                // those calls fail.
                stopCapture();
                if (J2MEWebCam.activationInfo != null) {
                    try {
                        LicenseManager.prepareActivation();
                        J2MEWebCam.midlet.platformRequest(J2MEWebCam.activationInfo.url);
                    } catch (Exception e) {
                    }

                    J2MEWebCam.midlet.notifyDestroyed();
                }
            }
        }
    }
    
    /**
     * Static accessors that take the canvas as an argument and give code outside the class access
     * to its private state.
     */
    static String getServerMessage(WebCamCanvas canvas) {
        return canvas.serverMessage;
    }
    
    static int getTimeout(WebCamCanvas canvas) {
        return canvas.timeout;
    }
    
    static Timer getTimer(WebCamCanvas canvas) {
        return canvas.timer;
    }
    
    static boolean setReady(WebCamCanvas canvas, boolean value) {
        canvas.ready = true;
        return true;
    }
    
    /**
     * When activation info exists and ready is true, steps scrollY from minus the image height up
     * to -1 and repaints at each step. The first step waits 5 s and the rest 100 ms, so a 50-pixel
     * image takes about 9.9 s. It blocks the calling thread for the whole animation.
     */
    static void scrollIntro(WebCamCanvas canvas) {
        // intro animation
        boolean isFirstImage = true;

        if (J2MEWebCam.activationInfo != null && canvas.ready == true)
            for (int i = -J2MEWebCam.activationInfo.getImage().getHeight(); i < 0; i++) {
                canvas.scrollY = i;
                canvas.repaint();
                try {
                    if (isFirstImage)
                        Thread.currentThread().sleep(5000);
                    else
                        Thread.currentThread().sleep(100);
                } catch (Exception e) {}
                isFirstImage = false;
            }
    }
}
