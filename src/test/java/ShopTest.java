import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Jobs 10 and 11: the shop's items, unpaid and paid. */
public class ShopTest {

    static GameCanvas game;

    @After
    public void unpaid() {
        org.microemu.cldc.sms.Connection.paid = false;
    }

    /** Opens the shop from play (or from the in-game menu, back to play first). */
    static void openShop() throws Exception {
        if (game.state == 13) {
            Midlet.press(-21);
            Midlet.waitFor(() -> game.state == 2);
        }
        Midlet.press(-22);
        Midlet.smsPage(2);
    }

    /** Moves to the item and presses buy: true when the purchase prompt opens. */
    static boolean buy(int item) throws Exception {
        for (int i = 0; i <= item; i++) {
            Midlet.press(-2);
        }
        assertEquals(item, game.session.selected);
        Midlet.press(-6);
        return game.session.page == 3;
    }

    static void buyPaid(int item) throws Exception {
        openShop();
        assertEquals(true, buy(item));
        org.microemu.cldc.sms.Connection.paid = true;
        Midlet.press(-6);
        Midlet.waitFor(() -> start.display.getCurrent() == game);
        org.microemu.cldc.sms.Connection.paid = false;
    }

    @Test
    public void itemsAreOfferedUnderTheirConditionsAndTakeEffectWhenPaid() throws Exception {
        game = Midlet.start();
        Midlet.newGame();
        openShop();
        assertEquals("hp is full", false, buy(0));
        Midlet.press(-1);
        assertEquals(3, game.session.selected);
        Midlet.press(-6);
        assertEquals(3, game.session.page);
        Midlet.press(-6);
        Midlet.waitFor(() -> game.session.state == 20);
        Midlet.press(-7);
        Midlet.smsPage(2);
        Midlet.press(-7);
        Midlet.waitFor(() -> start.display.getCurrent() == game && game.state == 13);

        Midlet.between(() -> {
            game.hpBar = 30;
            game.energyBar = 30;
        });
        buyPaid(0);
        assertEquals(60, game.hpBar);
        buyPaid(1);
        assertEquals(60, game.energyBar);
        buyPaid(2);
        assertEquals("0#0#0", SaveManager.loadRecord("game"));
        for (int stage = 1; stage <= 2; stage++) {
            buyPaid(3);
            Midlet.waitFor(() -> game.state == 15);
            assertEquals(stage, game.stage);
            assertEquals(stage + "#" + stage + "#" + stage, SaveManager.loadRecord("game"));
            Midlet.press(-21);
            Midlet.waitFor(() -> game.state == 2);
        }
        openShop();
        assertEquals("no stage after the last", false, buy(3));
    }
}
