import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/**
 * Test helper: runs the MIDlet suite in MicroEmulator without a window and acts on the screens
 * the way the phone's keys do, through the listeners that the MIDlet registered.
 */
public class Phone {

    /**
     * Key code of the END button that start adds to the device. Tests pass it straight to
     * keyPressed.
     */
    static final int END = -11;
    static final List<String> platformRequests = new ArrayList<String>();
    /**
     * The start of MicroEmulator's message for a platform request. Whatever follows it is the URL.
     */
    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

    /** Starts MicroEmulator with the suite once per test JVM; each call starts a new J2MEWebCam. */
    static synchronized J2MEWebCam start() throws Exception {
        // Null only before the first start in this JVM.
        if (MIDletBridge.getMicroEmulator() == null) {
            // Added only on the first start, so each platform request is recorded once.
            Message.addListener((level, title, text, error) -> {
                if (text.startsWith(REQUEST))
                    platformRequests.add(text.substring(REQUEST.length()));
            });
            // The system class loader makes J2MEWebCam here the class the emulator runs, so the
            // static fields read below are the live ones.
            Headless.main(new String[] {"--usesystemclassloader", "J2MEWebCam"});
            // the default phone has no END key, which the webcam view handles
            DeviceFactory.getDevice().getButtons().add(new J2SEButton(2, "END", null, END, null, null, null, false));
        } else {
            // Later starts reuse the running emulator and launch a new J2MEWebCam through Common's
            // private startMidlet.
            Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            start.setAccessible(true);
            start.invoke(field(null, Common.class, "instance"), J2MEWebCam.class, MIDletBridge.getMIDletAccess());
        }
        // Read after the start call, so this is the new instance.
        J2MEWebCam midlet = (J2MEWebCam) J2MEWebCam.midlet;
        waitFor(() -> J2MEWebCam.display.getCurrent() != null);
        return midlet;
    }

    /** Tests begin behind the licence check: they put the MIDlet's options list up themselves. */
    static void showOptions(J2MEWebCam midlet) throws Exception {
        J2MEWebCam.display.setCurrent((javax.microedition.lcdui.List) field(midlet, J2MEWebCam.class, "optionsList"));
        shown("OPTIONS");
    }

    static String log() throws Exception {
        // The whole log so far. Callers keep its length as a mark and search only what comes after
        // it.
        return field(null, J2MEWebCam.class, "logBuffer").toString();
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits until a screen with this title is on the display. */
    static Displayable shown(String title) throws Exception {
        waitFor(() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    static boolean ended(MIDlet midlet) {
        // A MIDlet counts as ended once the bridge's current MIDlet is another one or null.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Presses the command with this label on the current screen. */
    static void command(String label) throws Exception {
        Displayable screen = current();
        // getCommands and getCommandListener are not public and are reached by reflection. The
        // action runs on the test thread.
        Vector<?> commands = (Vector<?>) call(screen, Displayable.class, "getCommands");
        for (Object c : commands) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) call(screen, Displayable.class, "getCommandListener")).commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    /** Picks an entry of the current list. */
    static void select(String entry) throws Exception {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        // The last matching entry is selected. If none matches, the selection stays as it was and
        // Select still fires.
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(entry))
                list.setSelectedIndex(i, true);
        command("Select");
    }

    /** Clicks a link item: its default command goes to its item command listener. */
    static void click(Item item) throws Exception {
        ItemCommandListener listener = (ItemCommandListener) call(item, Item.class, "getItemCommandListener");
        // A link's default command is held in a private field of Item.
        listener.commandAction((Command) field(item, Item.class, "defaultCommand"), item);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 30 s. The failure message carries the current title and the whole log.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out on " + (current() == null ? null : current().getTitle()) + ", log:\n" + log());
            Thread.sleep(50);
        }
    }

    static Object field(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static Object call(Object target, Class<?> type, String name) throws Exception {
        Method m = type.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
