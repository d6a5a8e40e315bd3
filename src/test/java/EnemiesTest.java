/*
 * Fights a flyer and a ground enemy with real keys on one game, and NAME_ASCENDING runs the flyer
 * test a_ before the ground test b_. attackUntil holds -5 to walk right until the target is within
 * 50 px, then presses -20 and waits out each swing before checking the goal again. Target fields
 * are set with between, so every setup lands between two frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.function.IntSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5 and 6: a ground enemy and a flyer in front of the hero, fought with keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesTest {

    static GameCanvas game;

    @BeforeClass
    public static void play() throws Exception {
        game = Midlet.start();
        Midlet.newGame();
    }

    /**
     * Attacks until the condition holds, 60 swings at the most, first walking up to the target
     * whenever it stands out of reach.
     */
    static void attackUntil(IntSupplier targetX, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 60 && !condition.call(); i++) {
            if (targetX.getAsInt() > game.heroX + 50) {
                Midlet.hold(-5);
                // Released once the target is within 50 px, then the hero must stand idle in
                // action 0 so that the press below starts a fresh swing.
                Midlet.waitFor(() -> targetX.getAsInt() <= game.heroX + 50);
                Midlet.release(-5);
                Midlet.waitFor(() -> game.heroAction == 0);
            }
            Midlet.press(-20);
            // Also stops waiting if the goal is already met, so a press that starts no swing
            // cannot stall the loop.
            Midlet.waitFor(() -> game.heroAction == 2 || condition.call());
            // The swing must end before the next check or press.
            Midlet.waitFor(() -> game.heroAction != 2);
        }
        assertTrue(condition.call());
    }

    @Test
    public void b_groundEnemyLosesHpDiesAndDropsItsItem() throws Exception {
        Enemy enemy = game.enemies[1];
        Midlet.between(() -> {
            enemy.setPosition(game.heroX + 40, 143);
            enemy.step = 0;
            enemy.hp = 8;
            // A low energyBar of 10 makes the refill visible: the dropped item raises it to 50.
            game.energyBar = 10;
        });
        attackUntil(() -> enemy.posX, () -> enemy.hp < 8);
        attackUntil(() -> enemy.posX, () -> enemy.mode == 5);
        Midlet.waitFor(() -> enemy.dead);
        // A dead enemy is struck again until it is hidden, and its item then rises to itemRise 10.
        attackUntil(() -> enemy.posX, () -> enemy.hidden);
        Midlet.waitFor(() -> enemy.itemRise == 10);
        Midlet.hold(-5);
        Midlet.waitFor(() -> game.energyRefill);
        Midlet.release(-5);
        Midlet.waitFor(() -> !game.energyRefill);
        assertEquals("the item refills energy", 50, game.energyBar);
    }

    @Test
    public void a_flyerLosesHpIsDestroyedAndItsEnemysBarMovesUp() throws Exception {
        Enemy2 flyer = game.flyers[0];
        Midlet.between(() -> {
            flyer.setPosition(40, 134);
            flyer.hp = 4;
        });
        attackUntil(() -> flyer.x, () -> flyer.hp < 4);
        attackUntil(() -> flyer.x, () -> flyer.dead);
        // With its flyer gone, enemy 0's bar slides up to y 0 while enemy 2's bar stays at 20.
        Midlet.waitFor(() -> game.enemies[0].barY == 0);
        assertTrue(game.enemies[2].barY == 20);
    }
}
