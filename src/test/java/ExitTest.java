/*
 * Selects main menu item 4, exit, and checks that exitTimer passed 30 ticks of the exit picture
 * before the MIDlet stopped being current.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: exit. */
public class ExitTest {

    @Test
    public void exitShowsItsPictureThenEndsTheMidlet() throws Exception {
        GameCanvas game = Midlet.start();
        Midlet.choose(4);
        Midlet.waitFor(() -> game.exitTimer > 0);
        Midlet.waitFor(() -> MIDletBridge.getCurrentMIDlet() != start.instance);
        assertTrue(game.exitTimer > 30);
    }
}
