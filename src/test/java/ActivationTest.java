/*
 * Clears the first stage by marking every foe dead, waits for the SMS prompt on page 0, sends
 * twice without payment, declines with -7, and checks that the MIDlet is left while the charge
 * record keeps its 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 7 and 16, unpaid: the first stage cleared, the activation prompt, its send and its "no". */
public class ActivationTest {

    @Test
    public void unpaidActivationFailsAndNoEndsTheMidlet() throws Exception {
        GameCanvas game = Midlet.start();
        Midlet.newGame();
        assertEquals("the first run writes the charge record", 10, Midlet.charge());
        Midlet.killAll();
        Midlet.smsPage(0);
        assertEquals(1, game.stage);
        Midlet.press(-6);
        Midlet.waitFor(() -> game.session.state == 20);
        Midlet.press(-6);
        Midlet.waitFor(() -> game.session.state == 20);
        Midlet.press(-7);
        // start.instance is the MIDlet that Midlet.start launched, so a different current MIDlet
        // means this one has been left.
        Midlet.waitFor(() -> MIDletBridge.getCurrentMIDlet() != start.instance);
        assertEquals(10, Midlet.charge());
    }
}
