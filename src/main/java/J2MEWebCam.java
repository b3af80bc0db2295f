/*
 * Runs the webcam viewer's menus, settings and licensing. The constructor builds the options list,
 * the info form and the settings form, loading saved settings first so the text fields start with
 * them. startApp then checks the license and shows either the menu or an activation form. The two
 * commandAction methods route every command: Start builds a WebCamCanvas from the current
 * settings, Setting edits the values and writes them to a record store, and link items open a URL
 * and exit. The static log buffer, display and midlet let other classes add log lines and show
 * them in the info form.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class J2MEWebCam extends MIDlet
		implements CommandListener, ItemCommandListener {

	/**
	 * Rebuilt on each Start selection, so it always uses the settings held at that moment.
	 */
	private WebCamCanvas webCamCanvas;
	private Command selectCommand, adlinkCommand;
	private Command activateCommand, exitCommand, backCommand, linkCommand, setCommand, okCommand;
	private List optionsList;
	
	/**
	 * Static so other classes and the static log helpers can switch screens; set at the end of the
	 * constructor and cleared in destroyApp.
	 */
	public static Display display;

	private static Form infoForm;
	/**
	 * Never cleared here; showLog displays everything added so far.
	 */
	private static StringBuffer logBuffer = new StringBuffer();

	private MenuScreen menuScreen;
	
	/**
	 * Defaults that stay in use unless readSettings finds a complete set of stored values.
	 */
	private String hostName = "www.author-site.example";
	private int httpPort = 81, adminPort = 82, socketPort = 83;
	private long updateDelay = 1000L;
    private TextField hostNameField, socketPortField, httpPortField, adminPortField, updateDelayField;
	private Form settingForm;
	
	/**
	 * Gives other classes a reference to this MIDlet; assigned before anything that could fail.
	 */
	public static MIDlet midlet;
	
    private Form activationForm;
    private TextField activationCodeField;
    
    /**
     * License status from startApp; any status other than OK or TRIAL also serves as the PID that
     * is shown and used to compute the expected code.
     */
    private static String pid;
    
    /**
     * Shared with LicenseChecker, which also overwrites it; the ad link command reads its adUrl.
     */
    public static ActivationInfo activationInfo = null;
	
	public J2MEWebCam(){
		adlinkCommand = new Command("AdLink", Command.SCREEN, 2);
	    activateCommand = new Command("Activate", Command.SCREEN, 2);
	    exitCommand = new Command("Exit", Command.EXIT, 1);
	    backCommand = new Command("Back", Command.BACK, 2);
	    linkCommand = new Command("Link", Command.SCREEN, 2);
	    // Set is a BACK-type command, but pressing it saves the form instead of just leaving it.
	    setCommand = new Command("Set", Command.BACK, 2);
	    okCommand = new Command("Ok", Command.OK, 3);
	    
		midlet = this;
		try{
			// Read the menu icon images
			Image startImage = Image.createImage("/icons/command.png");
			Image settingImage = Image.createImage("/icons/setting.png");
			Image aboutImage = Image.createImage("/icons/about.png");
			
			// Set options menu
			selectCommand = new Command("Select", Command.SCREEN, 1);
			// An IMPLICIT list fires selectCommand when an entry is chosen, and commandAction
			// reads the selected entry's text.
			optionsList = new List("OPTIONS", Choice.IMPLICIT);
			optionsList.append("Start", startImage);
			optionsList.append("Setting", settingImage);
			optionsList.append("About", aboutImage);
			optionsList.setSelectCommand(selectCommand);
			optionsList.setCommandListener(this);
			optionsList.addCommand(selectCommand);			
			optionsList.addCommand(exitCommand);
			
			// Set up the information form
			infoForm = new Form("INFO");
			infoForm.addCommand(okCommand);
			infoForm.setCommandListener(this);

            // Must run before the fields below are built, because they take their initial text
            // from hostName, the ports and updateDelay.
            readSettings();
			
			// Set WebCam EditString form			
			settingForm = new Form("WebCam Setting -");
		    hostNameField = new TextField("Host Name Or IP : ", hostName, 25, TextField.ANY);
		    httpPortField = new TextField("HTTP   Port: ", httpPort + "", 4, TextField.NUMERIC);
		    adminPortField = new TextField("Admin  Port: ", adminPort + "", 4, TextField.NUMERIC);
		    socketPortField = new TextField("Socket Port: ", socketPort + "", 4, TextField.NUMERIC);
		    // Four digits cap the delay at 9999 ms; the default of 1000 just fits.
		    updateDelayField = new TextField("UpdateDelay (ms): ", updateDelay + "", 4, TextField.NUMERIC);
		    settingForm.append(hostNameField);
		    settingForm.append(httpPortField);
		    settingForm.append(adminPortField);
		    settingForm.append(socketPortField);
		    settingForm.append(updateDelayField);
		    settingForm.addCommand(setCommand);
		    settingForm.setCommandListener(this);
			
			// Set display
			display = Display.getDisplay(this);
		}catch (Exception ex){
			// Any failure here, such as a missing icon resource, is only logged, and the steps
			// after the failing one do not run.
			appendLog("ERROR: " + ex.toString());
		}
	}

	public void startApp (){
		// Start the menu screen
		menuScreen = new MenuScreen(display, optionsList);
		
        pid = LicenseManager.getLicenseStatus(true);
		// OK or TRIAL goes straight to the menu; any other status leads to the activation form.
		if(pid=="OK"||pid=="TRIAL")
		    display.setCurrent(menuScreen);
		else{
            // If this returns null, the form is built without the ad image item.
            activationInfo = LicenseManager.loadActivationInfo(pid, 1);
            activationForm = new Form("Activation");
            if(activationInfo!=null){
            	ImageItem adlinkImageItem = new ImageItem(null, activationInfo.getAdImage(), ImageItem.LAYOUT_CENTER, null, ImageItem.HYPERLINK);
                adlinkImageItem.setItemCommandListener(this);
                adlinkImageItem.setDefaultCommand(adlinkCommand);
                activationForm.append(adlinkImageItem);
            }
            // Numeric input limited to eight characters, which matches the exact-length check made
            // on Activate.
            activationCodeField = new TextField("Activation Code: ", "", 8, TextField.NUMERIC);
            activationForm.append(activationCodeField);
	        activationForm.append(new StringItem(null, "PID: " + pid + "\n"));
	        activationForm.append("Like this product? Buy the activation code $1.99 from http://www.vendor-store.example/ and we'll also send you the WebCam Server and Client package so that you can setup your own webcam server and view your own webcam video either from PC via http applet or view it from your mobile phone.");
            activationForm.addCommand(activateCommand);
            activationForm.addCommand(exitCommand);
            activationForm.setCommandListener(this);
            display.setCurrent(activationForm);
		}
	}

	public void pauseApp (){}

	public void destroyApp (boolean unconditional){
		// The only cleanup is dropping the display reference and requesting garbage collection;
		// Exit and both link handlers call this before notifyDestroyed.
		display = null;
		System.gc();
	}

	/**
	 * Handles commands from hyperlink items: the About page link and the activation ad image.
	 */
	public void commandAction(Command c, Item item){
		if(c == linkCommand){
			try{
				platformRequest("http://www.author-site.example");
			}catch(Exception ex){}
			destroyApp(true);
			notifyDestroyed();
		}else if(c == adlinkCommand){
			try{
		        // Records that the ad was opened before passing adUrl, which comes from
		        // activationInfo loaded in startApp or by LicenseChecker.
		        LicenseManager.onAdLinkOpened();
				platformRequest(activationInfo.adUrl);
			}catch(Exception ex){}
			destroyApp(true);
			notifyDestroyed();
		}
	}

	public void commandAction(Command c, Displayable s) {
		if(c == selectCommand) {
			String optionString = optionsList.getString(optionsList.getSelectedIndex());
            if(optionString=="Start"){
                // Uses the menu screen's measured size, so startApp must already have created
                // menuScreen.
                webCamCanvas = new WebCamCanvas(optionsList, hostName, httpPort, adminPort, socketPort, updateDelay, menuScreen.screenWidth, menuScreen.screenHeight);
                display.setCurrent(webCamCanvas);
            }else if(optionString=="Setting"){
            	display.setCurrent(settingForm);
            }else if(optionString=="About"){
                // Build the About form
    			Form aboutForm = new Form("About");
    			StringItem titleItem = new StringItem(" J2MEWebCam v2.0 ", null);
    			titleItem.setLayout(Item.LAYOUT_CENTER);
    			aboutForm.append(titleItem);
    			aboutForm.append(new StringItem("Author: ", "Alex Example"));
    			aboutForm.append(new StringItem("Date: ", "May 05, 2010\n"));
    			// Activating this item sends linkCommand to the Item commandAction, which opens
    			// the page and exits.
    			StringItem linkStringItem = new StringItem(null, "http://www.author-site.example\n", Item.HYPERLINK);
    			linkStringItem.setItemCommandListener(this);
    			linkStringItem.setDefaultCommand(linkCommand);
    			aboutForm.append(linkStringItem);
    			aboutForm.append(new StringItem(null, "=================\n"));
    			aboutForm.append(new StringItem(null, "Download http://www.author-site.example/J2MEWebCamServer.zip, unzip it to c:\\webcam and follow the readme to setup your webcam server. Then type HostName (or IP), HTTPPort, AdminPort, and SocketPort in the setting menu to view your own home PC webcam. Press left key or NumKey 2 to remore start capture; Press right key or NumKey 6 to remote stop capture; Press NumKey 5 go back to previous page; Press # key to debug. Press other key AdLink."));
    			aboutForm.addCommand(backCommand);
    			aboutForm.setCommandListener(this);
    			display.setCurrent(aboutForm);
            }
		}else if(c == okCommand){
			// Ok from the info form and Back from About both return to the options list, not to
			// the MenuScreen.
			display.setCurrent(optionsList);
		}else if (c == backCommand){
			display.setCurrent(optionsList);
		}else if(c == setCommand){
			try{
				hostName = hostNameField.getString();
				httpPort = Integer.parseInt(httpPortField.getString());
				adminPort = Integer.parseInt(adminPortField.getString());
				socketPort = Integer.parseInt(socketPortField.getString());
				updateDelay = Long.parseLong(updateDelayField.getString());
				// Only reached when all four numbers parse; an open WebCamCanvas keeps its old
				// values until Start builds a new one.
				saveSettings();
				display.setCurrent(optionsList);
			}catch(NumberFormatException ex){
				// A cleared number field is not saved; the form stays until every field holds a number.
				Alert alertBox = new Alert("Setting", "Ports and UpdateDelay should be numbers", null, AlertType.ERROR);
				// After the 3 s timeout the display returns to the settings form still showing the
				// entered text.
				alertBox.setTimeout(3000);
				display.setCurrent(alertBox);
			}
		}else if(c==exitCommand){
		    destroyApp(false);
			notifyDestroyed();
		}else if(c==activateCommand){
		    // size() counts characters, so any entry that is not exactly eight digits is rejected
		    // before a code is computed.
		    if(activationCodeField.size()!=8){
		        Alert alertBox = new Alert("Activation Code", "Activation Code should be 8 digits", null, AlertType.ERROR);
		        alertBox.setTimeout(3000);
		        display.setCurrent(alertBox);
		    }else{
			    String userInput = activationCodeField.getString();
			    // The expected code comes from the PID and is compared as a string, so an
			    // eight-digit entry passes only if every digit matches.
			    String licenseCode = LicenseManager.computeActivationCode(pid);
			    boolean validAC = false;
			    if(userInput.equals(licenseCode)){
			    	// Only a matching code is saved, together with the PID it was computed from.
			    	LicenseManager.saveActivation(pid, licenseCode, 10);
			    	validAC = true;
                }
			    if(validAC){
	                display.setCurrent(menuScreen);
			    }else{
                    Alert alertBox = new Alert("Activation Code", "Invalid activation code", null, AlertType.ERROR);
                    alertBox.setTimeout(2000);
                    // After the alert the display falls back to the activation form so the user
                    // can try again.
                    display.setCurrent(alertBox);
	            }
		    }
		}
	}
	
    /**
     * Each entry ends in a newline, so showLog prints one entry per line.
     */
    public static void appendLog(String str){
        logBuffer.append(str + "\n");
    }

    /**
     * Replaces the form's contents with the whole log on each call, so repeated calls do not
     * duplicate entries.
     */
    public static void showLog(){
        infoForm.deleteAll();
        infoForm.append(logBuffer.toString());
        display.setCurrent(infoForm);
    }

    private void saveSettings(){
        try{
            // Deleting first makes the new store's records take ids 1 to 5 in this order, which
            // readSettings depends on.
            deleteSettings();
            RecordStore rs = RecordStore.openRecordStore("MySetting", true);
            // Each value is stored as the bytes of its decimal text; for example, port 81 becomes
            // the two characters "81".
            byte[] data = hostName.getBytes();
            rs.addRecord(data, 0, data.length);
            data = (httpPort + "").getBytes();
            rs.addRecord(data, 0, data.length);
            data = (adminPort + "").getBytes();
            rs.addRecord(data, 0, data.length);
            data = (socketPort + "").getBytes();
            rs.addRecord(data, 0, data.length);
            data = (updateDelay + "").getBytes();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }catch(Exception ex){
            // Errors replace the info form's contents rather than going into the log buffer.
            infoForm.deleteAll();
            infoForm.append("saveSetting Error - Exception:\n" + ex.toString());
            display.setCurrent(infoForm);
        }
    }

    private void readSettings(){
        try{
            RecordStore rs = RecordStore.openRecordStore("MySetting", true);
            // Any count other than exactly five, such as the zero records of a freshly created
            // store, keeps the defaults.
            if(rs.getNumRecords()==5){
            	hostName = new String(rs.getRecord(1));
                // A record that is not a valid number jumps to the catch, so fields read before it
                // keep their stored values and later ones keep their defaults.
                httpPort = Integer.parseInt(new String(rs.getRecord(2)));
                adminPort = Integer.parseInt(new String(rs.getRecord(3)));
                socketPort = Integer.parseInt(new String(rs.getRecord(4)));
                updateDelay = Long.parseLong(new String(rs.getRecord(5)));
            }
            rs.closeRecordStore();
            // Logs the values in use, whether they were loaded or are the defaults.
            appendLog("webcamHostname: " + hostName);
            appendLog("webcamHttpPort: " + httpPort);
            appendLog("webcamAdminPort: " + adminPort);
            appendLog("webcamDirectPort: " + socketPort);
            appendLog("optUpdateDelay: " + updateDelay);
        }catch(Exception ex){
            infoForm.deleteAll();
            infoForm.append("readSetting Error - Exception:\n" + ex.toString());
            display.setCurrent(infoForm);
        }
    }

    private static void deleteSettings(){
        try{
            String[] recordStores = RecordStore.listRecordStores();
            // A null result means this suite has no record stores, so the delete is skipped.
            if (recordStores != null){
                RecordStore.deleteRecordStore("MySetting");
            }
        }catch(Exception ex){
            infoForm.deleteAll();
            infoForm.append("deleteSetting Error - Exception:\n" + ex.toString());
            display.setCurrent(infoForm);
        }
    }

}
