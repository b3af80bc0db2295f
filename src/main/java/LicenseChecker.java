/**
 * Loads activation info using the canvas's server message and, when info is found, schedules a
 * RefreshTask on the canvas's timer after its timeout.
 */
final class LicenseChecker implements Runnable {
  private final WebCamCanvas canvas;
  
  LicenseChecker(WebCamCanvas webCamCanvas){
    this.canvas = webCamCanvas;
  }
  
  public final void run() {
	J2MEWebCam.activationInfo = LicenseManager.loadActivationInfo(WebCamCanvas.getServerMessage(canvas), 1);
	if(J2MEWebCam.activationInfo!=null)
      WebCamCanvas.getTimer(canvas).schedule(new RefreshTask(canvas), WebCamCanvas.getTimeout(canvas));
  }
}
