/*
 * Empties the hp by repeated falls into the gap and pays for a revive that restores 60 hp. It then
 * empties the hp again and declines the unpaid prompt, after which the game shows the failure
 * (failTicks) in state 16 before returning to the main menu in state 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 8 and 11: three falls empty the hp; the revive prompt, paid, then refused. */
public class DeathTest {

    static GameCanvas game;

    /** Walks right into the gap until the hp is gone. */
    static void fallUntilDead() throws Exception {
        while (game.hpBar > 0) {
            int hp = game.hpBar;
            Midlet.hold(-5);
            // Waiting for the hp to drop, rather than for a fixed time, ends each walk right after
            // one fall.
            Midlet.waitFor(() -> game.hpBar < hp);
            Midlet.release(-5);
        }
        Midlet.smsPage(1);
    }

    @Test
    public void reviveResumesPlayAndNoLosesTheMission() throws Exception {
        game = Midlet.start();
        Midlet.newGame();
        fallUntilDead();
        assertEquals(16, game.state);
        org.microemu.cldc.sms.Connection.paid = true;
        Midlet.press(-6);
        Midlet.waitFor(() -> start.display.getCurrent() == game && game.state == 2);
        assertEquals(60, game.hpBar);

        org.microemu.cldc.sms.Connection.paid = false;
        fallUntilDead();
        Midlet.press(-6);
        Midlet.waitFor(() -> game.session.state == 20);
        Midlet.press(-7);
        Midlet.waitFor(() -> start.display.getCurrent() == game && game.failTicks > 0);
        assertEquals(16, game.state);
        Midlet.waitFor(() -> game.state == 1);
    }
}
