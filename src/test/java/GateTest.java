import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The licence gate with the licensing stand-in, which refuses every code. */
public class GateTest {

    @Test
    public void startsOnTheActivationFormAndStaysThere() throws Exception {
        Phone.start();
        Form form = (Form) Phone.current();
        assertEquals("Activation", form.getTitle());
        assertTrue(((StringItem) form.get(2)).getText().startsWith("PID: "));
        Thread.sleep(3000); // MenuScreen would put OPTIONS up after 2 s
        assertSame(form, Phone.current());
    }
}
