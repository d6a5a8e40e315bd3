/*
 * With no saved record, continue starts at stage index 0. After a paid activation clears that
 * stage, buying shop item 2 on stage 2 saves 1#1#1, and a later continue from the main menu
 * resumes stage 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 12, 7 and 11 paid, and 16: continue, activation, a save on stage 2, continue again. */
public class ContinueTest {

    @Test
    public void continueStartsStage1ThenResumesTheSavedStage2() throws Exception {
        GameCanvas game = Midlet.start();
        Midlet.choose(1);
        Midlet.waitFor(() -> game.state == 15);
        assertEquals("no record: stage 1", 0, game.stage);
        Midlet.press(-21);
        Midlet.waitFor(() -> game.state == 2);

        Midlet.killAll();
        Midlet.smsPage(0);
        // Set before the send so the activation goes through and the charge record rises to 11.
        org.microemu.cldc.sms.Connection.paid = true;
        Midlet.press(-6);
        Midlet.waitFor(() -> game.state == 15);
        assertEquals(1, game.stage);
        assertEquals(11, Midlet.charge());
        // A fresh SmsPurchaseCanvas reads its coins from the store, which shows the 11 was
        // written.
        assertEquals("a later run reads it back", 11,
                new SmsPurchaseCanvas(start.instance, start.display).coins);

        Midlet.press(-21);
        Midlet.waitFor(() -> game.state == 2);
        Midlet.buyPaid(2);
        assertEquals(13, game.state);
        assertEquals("1#1#1", SaveManager.loadRecord("game"));

        // -1 moves the in-game menu to its last entry 3, and -20 picks it, leading back to the
        // main menu.
        Midlet.press(-1);
        Midlet.waitFor(() -> game.gameMenuIndex == 3);
        Midlet.press(-20);
        Midlet.choose(1);
        Midlet.waitFor(() -> game.state == 15);
        assertEquals("resumes stage 2", 1, game.stage);
    }
}
