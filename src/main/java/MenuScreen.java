import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Full-screen welcome screen. Once shown, a MenuRefreshTask puts the options list on the display.
 */
public final class MenuScreen extends Canvas {

	// Known from construction, so a canvas can be sized even if this screen was never shown.
	public int screenWidth;
	public int screenHeight;

	private Display display;
	private List optionsList;
	private Image welcomeImage;
	private Timer timer;

	public MenuScreen(Display display, List optionsList){
		this.display = display;
		this.optionsList = optionsList;
		// Full-screen mode goes on before the size is read, so the stored width and height are
		// those of the whole screen.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		try{
			welcomeImage = Image.createImage("/icons/welcome.jpg");
		}catch(Exception ex){
			// On failure welcomeImage stays null and paint shows only the white background.
			J2MEWebCam.appendLog("ERROR: " + ex.toString());
		}
	}

	/**
	 * The timer starts here and not in the constructor, as startApp builds this screen before the
	 * license check.
	 */
	protected void showNotify(){
		// If this screen is shown again while the task is pending, no second task is scheduled.
		if(timer == null){
			timer = new Timer();
			timer.schedule(new MenuRefreshTask(this), 2000);
		}
	}

	public void paint(Graphics g){
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		if(welcomeImage != null)
			g.drawImage(welcomeImage, getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
	}

	static void refresh(MenuScreen menu){
		// The timer is cleared so that the next showNotify schedules the switch again.
		menu.timer.cancel();
		menu.timer = null;
		menu.display.setCurrent(menu.optionsList);
	}
}
