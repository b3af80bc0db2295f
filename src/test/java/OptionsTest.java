/*
 * Each test starts a new J2MEWebCam and puts its options list on the display directly, skipping
 * the activation gate. The settings test depends on values from Set being stored and read back by
 * the next Phone.start, since every start builds a new MIDlet in the same emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** OPTIONS, Setting and About, begun behind the licence check. */
public class OptionsTest {

    /**
     * A fresh start per call, so the form shows what that start read back, not what the last form
     * held.
     */
    private static Form settings() throws Exception {
        Phone.showOptions(Phone.start());
        Phone.select("Setting");
        return (Form) Phone.shown("WebCam Setting -");
    }

    private static String[] fields(Form form) {
        String[] values = new String[5];
        for (int i = 0; i < 5; i++)
            values[i] = ((TextField) form.get(i)).getString();
        return values;
    }

    /**
     * Needs at least five values; waiting for OPTIONS confirms that Set accepted them.
     */
    private static void set(Form form, String... values) throws Exception {
        for (int i = 0; i < 5; i++)
            ((TextField) form.get(i)).setString(values[i]);
        Phone.command("Set");
        Phone.shown("OPTIONS");
    }

    @Test
    public void settingsAreSavedAndReadByTheNextStart() throws Exception {
        Form form = settings();
        // Expects the defaults, so no earlier start in this emulator may have saved other
        // settings.
        assertEquals("[www.author-site.example, 81, 82, 83, 1000]", java.util.Arrays.toString(fields(form)));
        set(form, "127.0.0.1", "8081", "8082", "8083", "250");
        form = settings();
        assertEquals("[127.0.0.1, 8081, 8082, 8083, 250]", java.util.Arrays.toString(fields(form)));
        set(form, "cam.home.example", "1", "2", "3", "9999");
        form = settings();
        assertEquals("[cam.home.example, 1, 2, 3, 9999]", java.util.Arrays.toString(fields(form)));
        ((TextField) form.get(2)).setString(""); // a cleared port is not a number
        // With a field that is not a number, Set leads to a screen titled Setting instead of
        // OPTIONS, and the next start still reads the earlier values, so nothing of the rejected
        // entry is saved.
        Phone.command("Set");
        Phone.shown("Setting");
        assertEquals("[cam.home.example, 1, 2, 3, 9999]", java.util.Arrays.toString(fields(settings())));
    }

    @Test
    public void menuScreenLeadsToOptionsThenAboutAndBack() throws Exception {
        J2MEWebCam midlet = Phone.start();
        // Showing the menu screen starts its 2 s timer, which then puts OPTIONS up.
        J2MEWebCam.display.setCurrent((MenuScreen) Phone.field(midlet, J2MEWebCam.class, "menuScreen"));
        Phone.shown("OPTIONS");
        Phone.select("About");
        Form about = (Form) Phone.shown("About");
        // An exact match, so the spaces around the label count.
        assertEquals(" J2MEWebCam v2.0 ", ((StringItem) about.get(0)).getLabel());
        assertEquals("http://www.author-site.example\n", ((StringItem) about.get(3)).getText());
        Phone.command("Back");
        Phone.shown("OPTIONS");
    }

    @Test
    public void exitFromOptionsEnds() throws Exception {
        J2MEWebCam midlet = Phone.start();
        Phone.showOptions(midlet);
        Phone.command("Exit");
        assertTrue(Phone.ended(midlet));
    }
}
