/*
 * Each test starts a new J2MEWebCam through Phone, which opens on the activation form, and acts on
 * it as the phone's keys would. The tests check that the form keeps the options menu away, that
 * wrong codes only raise an alert, and that the ad image, the About link and Exit each end the
 * MIDlet, the first two after a platform request for their URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The licence gate with the licensing stand-in, which refuses every code. */
public class GateTest {

    @Test
    public void startsOnTheActivationFormAndStaysThere() throws Exception {
        Phone.start();
        Form form = (Form) Phone.current();
        assertEquals("Activation", form.getTitle());
        // Item 2 of the form carries the phone's product ID after this prefix.
        assertTrue(((StringItem) form.get(2)).getText().startsWith("PID: "));
        Thread.sleep(3000); // MenuScreen would put OPTIONS up after 2 s
        assertSame(form, Phone.current());
    }

    @Test
    public void refusesShortAndWrongCodes() throws Exception {
        Phone.start();
        Form form = (Form) Phone.current();
        ((TextField) form.get(1)).setString("1234567");
        Phone.command("Activate");
        // Seven digits fail the length rule before any code is compared.
        assertEquals("Activation Code should be 8 digits", ((Alert) Phone.shown("Activation Code")).getString());
        // Waiting for the same form proves the alert gives way to it, so the second try types into
        // the same field.
        Phone.waitFor(() -> Phone.current() == form);

        ((TextField) form.get(1)).setString("12345678");
        Phone.command("Activate");
        // Eight digits pass the length rule, so this alert comes from the code itself not
        // matching.
        assertEquals("Invalid activation code", ((Alert) Phone.shown("Activation Code")).getString());
        Phone.waitFor(() -> Phone.current() == form);
    }

    @Test
    public void adImageOpensTheAdAndEnds() throws Exception {
        J2MEWebCam midlet = Phone.start();
        Phone.click(((Form) Phone.current()).get(0));
        // Phone fills platformRequests from the emulator's messages, so this waits for the
        // platform request itself.
        Phone.waitFor(() -> Phone.platformRequests.contains(J2MEWebCam.activationInfo.adUrl));
        assertTrue(Phone.ended(midlet));
    }

    @Test
    public void aboutLinkOpensTheAuthorsSiteAndEnds() throws Exception {
        J2MEWebCam midlet = Phone.start();
        Phone.showOptions(midlet);
        Phone.select("About");
        Phone.click(((Form) Phone.shown("About")).get(3));
        Phone.waitFor(() -> Phone.platformRequests.contains("http://www.author-site.example"));
        assertTrue(Phone.ended(midlet));
    }

    @Test
    public void exitEnds() throws Exception {
        J2MEWebCam midlet = Phone.start();
        Phone.command("Exit");
        assertTrue(Phone.ended(midlet));
    }
}
