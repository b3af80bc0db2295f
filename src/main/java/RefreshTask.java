/*
 * A timer task that marks the canvas ready, scrolls its intro, and then schedules a new copy of
 * itself, because a TimerTask instance cannot be scheduled twice.
 */
import java.util.TimerTask;

final class RefreshTask extends TimerTask {
  private final WebCamCanvas canvas;
  
  RefreshTask(WebCamCanvas webCamCanvas){
	this.canvas = webCamCanvas;
  }

  public final void run() {
	WebCamCanvas.setReady(canvas, true);
	WebCamCanvas.scrollIntro(canvas);
	WebCamCanvas.getTimer(canvas).schedule(new RefreshTask(canvas), WebCamCanvas.getTimeout(canvas));
  }
}
