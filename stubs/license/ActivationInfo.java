import javax.microedition.lcdui.Image;

/*
 * STAND-IN for the activation info of the licensing service: blank (black) placeholder images
 * for the banner and the ad, and the store address for both links.
 */
public final class ActivationInfo {

	public String url;
	public String adUrl;
	private Image image = Image.createRGBImage(new int[120 * 12], 120, 12, false);
	private Image adImage = Image.createRGBImage(new int[120 * 40], 120, 40, false);

	ActivationInfo(String url, String adUrl){
		this.url = url;
		this.adUrl = adUrl;
	}

	public Image getImage(){
		return image;
	}

	public Image getAdImage(){
		return adImage;
	}
}
