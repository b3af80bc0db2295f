/**
 * Loads activation info from the server message and starts the refresh cycle only when the load
 * succeeds.
 */
final class LicenseChecker implements Runnable {
  private final WebCamCanvas canvas;
  
  LicenseChecker(WebCamCanvas webCamCanvas){
    this.canvas = webCamCanvas;
  }
  
  public final void run() {
	J2MEWebCam.activationInfo = LicenseManager.loadActivationInfo(canvas.getServerMessage(), 1);
	if(J2MEWebCam.activationInfo!=null)
      canvas.getTimer().schedule(new RefreshTask(canvas), canvas.getTimeout());
  }
}
