/*
 * Decodes one image from raw bytes on its own thread, draws it into the canvas's back buffer at
 * the given position, then asks the canvas to repaint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameDrawer extends Thread {

	private WebCamCanvas canvas;
	private byte[] imageData;
	private int x, y;
	
	public FrameDrawer(WebCamCanvas webCamCanvas, int drawX, int drawY, byte[] data){
		canvas = webCamCanvas;
		x = drawX;
		y = drawY;
		imageData = data;
	}
	
	public final void run() {
		Image img = Image.createImage(imageData, 0, imageData.length);
		// Locking the buffer keeps this draw from overlapping other code that holds the same lock.
		synchronized(canvas.buffer) {
			canvas.bufferGraphics.drawImage(img, x, y, Graphics.TOP|Graphics.LEFT);
		}
		canvas.repaint();
	}
	
}
