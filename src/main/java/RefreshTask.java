import java.util.TimerTask;

/**
 * Sets the canvas to ready and advances the intro scroll on each tick, then reschedules itself.
 */
final class RefreshTask extends TimerTask {
  private final WebCamCanvas canvas;
  
  RefreshTask(WebCamCanvas webCamCanvas){
	this.canvas = webCamCanvas;
  }

  public final void run() {
	canvas.setReady(true);
	canvas.scrollIntro();
	// A new task is created for each run because a TimerTask cannot be scheduled twice.
	canvas.getTimer().schedule(new RefreshTask(canvas), canvas.getTimeout());
  }
}
