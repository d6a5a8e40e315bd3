import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the fights rest on, frame by frame: the hero at the start of stage 1, facing right,
 * ground enemy 1 placed in front of him, each flyer test with a flyer of its own.
 */
public class CombatRulesTest {

    static GameCanvas game;
    static Enemy enemy;

    @BeforeClass
    public static void play() throws Exception {
        game = Midlet.start();
        Midlet.newGame();
        Midlet.step(0);
        enemy = game.enemies[1];
    }

    @Before
    public void placeThem() throws Exception {
        Midlet.between(() -> {
            game.hpBar = 60;
            game.heroAction = 0;
            game.facingLeft = false;
            enemy.setPosition(40, 143);
            enemy.step = 0;
            enemy.mode = 0;
            enemy.width = 60;
            enemy.cloudWidth = 60;
            for (int i = 0; i < 4; i++) {
                game.obstacles[i].setPosition(2000, 21);
            }
        });
    }

    /** The hero's plain attack lands on its fourth frame, before the enemy moves. */
    static void swingAt(int mode, int hp, int guard) throws Exception {
        Midlet.between(() -> {
            enemy.mode = mode;
            enemy.width = hp;
            enemy.cloudWidth = guard;
            enemy.jumpCount = 0;
            enemy.posX = 40;
            game.heroAction = 2;
            game.attackIdxB = 3;
        });
        Midlet.step(1);
    }

    @Test
    public void theHerosAttackTakesGuardFirstThenHp() throws Exception {
        swingAt(2, 60, 60);
        assertEquals(55, enemy.cloudWidth);
        assertEquals(60, enemy.width);
        swingAt(2, 60, 3);
        assertEquals("a broken guard no longer holds", 56, enemy.width);
        swingAt(0, 60, 60);
        assertEquals(56, enemy.width);
        assertEquals("knocked back", 4, enemy.mode);
        swingAt(1, 60, 60);
        assertEquals("a charging enemy is not hit", 60, enemy.width);
        swingAt(0, 4, 60);
        assertEquals("0 hp is not yet dying", 4, enemy.mode);
        swingAt(0, 0, 60);
        assertEquals(5, enemy.mode);
    }

    /** The enemy's charge strikes on its third tick. */
    static void struckIn(int heroAction, boolean heroFacingLeft) throws Exception {
        Midlet.between(() -> {
            game.hpBar = 60;
            game.heroAction = heroAction;
            game.facingLeft = heroFacingLeft;
            enemy.mode = 1;
            enemy.chargeCount = 2;
            enemy.facingRight = true;
        });
        Midlet.step(1);
    }

    @Test
    public void theHeldPoseBlocksOnlyTowardTheEnemy() throws Exception {
        struckIn(4, false);
        assertEquals(60, game.hpBar);
        struckIn(4, true);
        assertEquals(56, game.hpBar);
        struckIn(0, false);
        assertEquals(56, game.hpBar);
    }

    @Test
    public void theEnemysBarSlidesInWhileTheHeroIsNear() throws Exception {
        Midlet.step(8);
        assertEquals(0, enemy.cloudOffset);
        assertEquals(80, game.enemies[3].cloudOffset);
    }

    @Test
    public void aFlyerIsKnockedBackThenDestroyedBelowZeroAndLiftsItsEnemysBar() throws Exception {
        Enemy2 flyer = game.obstacles[1];
        Midlet.between(() -> {
            enemy.setPosition(2000, 143);
            flyer.setPosition(48, 134);
            flyer.bobIndex = 0;
            flyer.barWidth = 3;
            game.heroAction = 2;
            game.attackIdxB = 2;
        });
        Midlet.step(1);
        assertEquals(1, flyer.barWidth);
        assertEquals(4, flyer.state);
        Midlet.step(1);
        assertEquals("knocked the way the hero faces", 68, flyer.x);
        Midlet.between(() -> {
            flyer.setPosition(48, 134);
            game.heroAction = 2;
            game.attackIdxB = 2;
        });
        Midlet.step(1);
        assertEquals(5, flyer.state);
        Midlet.step(8);
        assertFalse(flyer.dead);
        Midlet.step(1);
        assertTrue(flyer.dead);
        assertEquals(16, enemy.cloudY);
        Midlet.step(4);
        assertEquals(0, enemy.cloudY);
    }

    @Test
    public void aFlyersDashStrikesTheHeroUnlessHeHoldsThePose() throws Exception {
        Enemy2 flyer = game.obstacles[2];
        Midlet.between(() -> {
            flyer.setPosition(20, 120);
            flyer.state = 1;
            flyer.dashStep = 2;
        });
        Midlet.step(1);
        assertEquals(54, game.hpBar);
        Midlet.between(() -> {
            game.heroAction = 4;
            flyer.setPosition(20, 120);
            flyer.dashStep = 2;
        });
        Midlet.step(1);
        assertEquals(54, game.hpBar);
    }

    @Test
    public void aJumpMakesAFlyerInRangeTurnAndHop() throws Exception {
        Enemy2 flyer = game.obstacles[3];
        Midlet.between(() -> {
            flyer.setPosition(96, 40);
            flyer.facingLeft = false;
            game.heroAction = 3;
        });
        Midlet.step(1);
        assertEquals(3, flyer.state);
        assertTrue(flyer.facingLeft);
    }

    @Test
    public void rectanglesOverlapWithInclusiveEdges() {
        assertTrue(GameCanvas.rectOverlap(0, 0, 10, 10, 10, 10, 5, 5));
        assertFalse(GameCanvas.rectOverlap(0, 0, 10, 10, 11, 0, 5, 5));
        assertFalse(GameCanvas.rectOverlap(0, 0, 10, 10, 0, 11, 5, 5));
    }
}
