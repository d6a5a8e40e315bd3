/*
 * Opens the shop on a fresh game and checks that full hp and full energy keep items 0 and 1 from
 * reaching the purchase prompt. It cancels an unpaid purchase of item 3, then buys each item with
 * payment and checks its effect. The last checks cover the saved record and two stage skips, after
 * which no stage is left to offer.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 10 and 11: the shop's items, unpaid and paid. */
public class ShopTest {

    static GameCanvas game;

    @Test
    public void itemsAreOfferedUnderTheirConditionsAndTakeEffectWhenPaid() throws Exception {
        game = Midlet.start();
        Midlet.newGame();
        Midlet.openShop();
        assertEquals("hp is full", false, Midlet.buy(0));
        Midlet.press(-2);
        Midlet.press(-6);
        // The page stays at the shop list, 2, instead of moving to the purchase prompt, 3.
        assertEquals("energy is full", 2, game.session.page);
        Midlet.press(-1);
        Midlet.press(-1);
        assertEquals(3, game.session.selected);
        Midlet.press(-6);
        assertEquals(3, game.session.page);
        Midlet.press(-6);
        Midlet.waitFor(() -> game.session.state == 20);
        Midlet.press(-7);
        // Declining the unpaid send returns to the shop list, and a second -7 leaves it for the
        // in-game menu.
        Midlet.smsPage(2);
        Midlet.press(-7);
        Midlet.waitFor(() -> start.display.getCurrent() == game && game.state == 13);

        Midlet.between(() -> {
            game.hpBar = 30;
            game.energyBar = 30;
        });
        Midlet.buyPaid(0);
        assertEquals(60, game.hpBar);
        Midlet.buyPaid(1);
        assertEquals(60, game.energyBar);
        Midlet.buyPaid(2);
        // A save on the first stage writes 0#0#0, and each skip below moves the stage and the
        // record together.
        assertEquals("0#0#0", SaveManager.loadRecord("game"));
        for (int stage = 1; stage <= 2; stage++) {
            Midlet.buyPaid(3);
            Midlet.waitFor(() -> game.state == 15);
            assertEquals(stage, game.stage);
            assertEquals(stage + "#" + stage + "#" + stage, SaveManager.loadRecord("game"));
            Midlet.press(-21);
            Midlet.waitFor(() -> game.state == 2);
        }
        Midlet.openShop();
        assertEquals("no stage after the last", false, Midlet.buy(3));
    }
}
