/*
 * Checks the fight rules by setting fields on the live GameCanvas between frames and then painting
 * exact numbers of frames with Midlet.step, so each assertion reads the state a known number of
 * ticks later. placeThem resets the hero, ground enemy 1 and all four flyers before every test,
 * and the helpers swingAt, struckIn and patrolAt put one side mid-action before painting one
 * frame. After the first step call the game's own loop produces no frames, so only these tests
 * advance time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the fights rest on, frame by frame: the hero at the start of stage 1, facing right,
 * ground enemy 1 placed in front of him, the flyers out of the way and calm.
 */
public class CombatRulesTest {

    /**
     * Shared by every test, since the MIDlet's state is static and it starts once per class.
     */
    static GameCanvas game;
    static Enemy enemy;

    @BeforeClass
    public static void play() throws Exception {
        game = Midlet.start();
        Midlet.newGame();
        // Painting no frames still takes frame timing over from the loop before any field is
        // changed.
        Midlet.step(0);
        enemy = game.enemies[1];
    }

    @Before
    public void placeThem() throws Exception {
        // Runs on the host's event thread, so no frame is painted while the setup is half done.
        Midlet.between(() -> {
            game.hpBar = 60;
            game.heroX = 0;
            game.mapCol = 0;
            game.scrollX = 0;
            game.heroAction = 0;
            game.facingLeft = false;
            // 40 px right of the hero at x 0, near enough for the plain attack to reach it.
            enemy.setPosition(40, 143);
            enemy.step = 0;
            enemy.mode = 0;
            enemy.chargeCount = 0;
            enemy.hp = 60;
            enemy.guard = 60;
            for (int i = 0; i < 4; i++) {
                // x 2000 keeps each flyer far off to the right, out of every fight but the one a
                // test sets up.
                game.flyers[i].setPosition(2000, 21);
                game.flyers[i].state = 0;
            }
        });
    }

    /** The hero's plain attack lands on its fourth frame, before the enemy moves. */
    static void swingAt(int mode, int hp, int guard) throws Exception {
        Midlet.between(() -> {
            enemy.mode = mode;
            enemy.hp = hp;
            enemy.guard = guard;
            enemy.knockbackTicks = 0;
            // Reset along with knockbackTicks because a knockback from the previous swing moves
            // the enemy.
            enemy.posX = 40;
            game.heroAction = 2;
            // With heroAction 2 at attackIdx 3, the single frame below is the one in which the
            // swing lands.
            game.attackIdx = 3;
        });
        Midlet.step(1);
    }

    @Test
    public void theHerosAttackTakesGuardFirstThenHp() throws Exception {
        // In mode 2 a full guard takes the blow: guard falls from 60 to 55 and hp stays at 60.
        swingAt(2, 60, 60);
        assertEquals(55, enemy.guard);
        assertEquals(60, enemy.hp);
        swingAt(2, 60, 3);
        assertEquals("a broken guard no longer holds", 56, enemy.hp);
        // Mode 0 has no guard, so hp drops 4, from 60 to 56, and the enemy switches to mode 4.
        swingAt(0, 60, 60);
        assertEquals(56, enemy.hp);
        assertEquals("knocked back", 4, enemy.mode);
        swingAt(1, 60, 60);
        assertEquals("a charging enemy is not hit", 60, enemy.hp);
        // 4 hp less 4 leaves 0, yet the mode is the knockback 4 rather than 5.
        swingAt(0, 4, 60);
        assertEquals("0 hp is not yet dying", 4, enemy.mode);
        // A blow on an enemy that already has 0 hp sets mode 5.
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
            // One more tick from chargeCount 2 reaches the third tick, where the charge strikes.
            enemy.chargeCount = 2;
            enemy.facingLeft = true;
        });
        Midlet.step(1);
    }

    @Test
    public void theHeldPoseBlocksOnlyTowardTheEnemy() throws Exception {
        // Pose 4 while facing right, toward the enemy at 40, keeps hpBar at 60.
        struckIn(4, false);
        assertEquals(60, game.hpBar);
        // The same pose facing away lets the strike through: 60 falls to 56.
        struckIn(4, true);
        assertEquals(56, game.hpBar);
        // Without the pose the strike also costs 4, since struckIn resets hpBar to 60 first.
        struckIn(0, false);
        assertEquals(56, game.hpBar);
    }

    @Test
    public void theEnemysBarSlidesInWhileTheHeroIsNear() throws Exception {
        // Eight frames bring enemy 1's bar to x 0, while enemy 3, left where the stage put it,
        // keeps its bar at 80.
        Midlet.step(8);
        assertEquals(0, enemy.barX);
        assertEquals(80, game.enemies[3].barX);
    }

    @Test
    public void aFlyerHitIsKnockedBackTheWayTheHeroFaces() throws Exception {
        Enemy2 flyer = game.flyers[1];
        Midlet.between(() -> {
            game.facingLeft = true;
            flyer.setPosition(-50, 134);
            flyer.bobIndex = 0;
            game.heroAction = 2;
            game.attackIdx = 2;
        });
        // At attackIdx 2 the swing already hits the flyer, leaving 58 hp and state 4.
        Midlet.step(1);
        assertEquals(58, flyer.hp);
        assertEquals(4, flyer.state);
        // One more frame pushes it 20 px left, from -50 to -70, the way the hero faces.
        Midlet.step(1);
        assertEquals(-70, flyer.x);
    }

    @Test
    public void aFlyersDashStrikesTheHeroUnlessHeHoldsThePose() throws Exception {
        Enemy2 flyer = game.flyers[2];
        Midlet.between(() -> {
            flyer.setPosition(20, 120);
            flyer.state = 1;
            flyer.dashStep = 2;
        });
        // From the 60 set by placeThem, the dash costs 6 and leaves 54.
        Midlet.step(1);
        assertEquals(54, game.hpBar);
        Midlet.between(() -> {
            game.heroAction = 4;
            flyer.setPosition(20, 120);
            flyer.dashStep = 2;
        });
        // Holding pose 4 toward the flyer on his right blocks the same dash, so hp stays 54.
        Midlet.step(1);
        assertEquals(54, game.hpBar);
    }

    @Test
    public void aJumpMakesAFlyerInRangeTurnAndHop() throws Exception {
        Enemy2 flyer = game.flyers[3];
        Midlet.between(() -> {
            flyer.setPosition(96, 40);
            flyer.facingLeft = false;
            // heroAction 3 is the jump, and one frame later the flyer has turned left and entered
            // state 3.
            game.heroAction = 3;
        });
        Midlet.step(1);
        assertEquals(3, flyer.state);
        assertTrue(flyer.facingLeft);
    }

    /** A flyer patrolling in its range at x, the hero standing at 0, one tick. */
    static void patrolAt(Enemy2 flyer, int x, boolean facingLeft) throws Exception {
        Midlet.between(() -> {
            flyer.setPosition(x + 96, 40);
            flyer.x = x;
            flyer.state = 0;
            flyer.facingLeft = facingLeft;
            // The speed follows the facing at 7 px a tick, so one step moves the flyer 7 px: 130
            // becomes 123 when it faces left.
            flyer.velocityX = facingLeft ? -7 : 7;
        });
        Midlet.step(1);
    }

    @Test
    public void aFlyerDashesAtTheHeroOnlyFrom60To90PixelsAway() throws Exception {
        Enemy2 flyer = game.flyers[1];
        boolean dashed = false;
        // Twenty tries, because a dash from 75 px need not come on any one tick, while one from
        // 200 px must come on none.
        for (int i = 0; i < 20; i++) {
            patrolAt(flyer, -200, false);
            assertTrue("no dash from 200 px", flyer.state != 1);
            patrolAt(flyer, -75, false);
            dashed |= flyer.state == 1;
        }
        assertTrue("dashes from 75 px", dashed);
    }

    @Test
    public void aPatrollingFlyerBacksAwayOnlyFromAHeroWithin90Pixels() throws Exception {
        Enemy2 flyer = game.flyers[0];
        patrolAt(flyer, 130, true);
        assertTrue(flyer.facingLeft);
        assertEquals(123, flyer.x);
        patrolAt(flyer, -130, false);
        assertFalse(flyer.facingLeft);
        assertEquals(-123, flyer.x);
        // At 60 px, inside 90, a flyer heading left toward the hero turns and moves 7 px away,
        // from 60 to 67.
        patrolAt(flyer, 60, true);
        assertFalse("backs away", flyer.facingLeft);
        assertEquals(67, flyer.x);
    }

    @Test
    public void bothKindsPatrolTheirMapColumnsOnAScrolledMap() throws Exception {
        Enemy2 flyer = game.flyers[0];
        Midlet.between(() -> game.moveRight = true);
        Midlet.step(12);
        Midlet.between(() -> {
            game.moveRight = false;
            // Map columns are 24 px wide and counted from mapCol, offset by scrollX: with mapCol 2
            // and scrollX 10, x 400 lies in 2 + 390 / 24 = 18.
            int column = game.mapCol + (400 - game.scrollX) / 24;
            enemy.posX = 400;
            enemy.minCol = column;
            enemy.maxCol = column + 6;
            enemy.step = 8;
            flyer.x = 400;
            flyer.y = 40;
            flyer.rangeMin = column - 8;
            flyer.rangeMax = column;
        });
        assertTrue("the map has scrolled", game.mapCol > 0);
        for (int i = 0; i < 40; i++) {
            Midlet.step(1);
            int column = game.mapCol + (enemy.posX - game.scrollX) / 24;
            // One column of slack below minCol for the enemy, and one on either side of the range
            // for the flyer.
            assertTrue("enemy in column " + column, column >= enemy.minCol - 1 && column <= enemy.maxCol);
            column = game.mapCol + (flyer.x - game.scrollX) / 24;
            assertTrue("flyer in column " + column, column >= flyer.rangeMin - 1 && column <= flyer.rangeMax + 1);
        }
    }

    @Test
    public void rectanglesOverlapWithInclusiveEdges() {
        // Edges that only touch count: the 10 by 10 box at 0,0 and the box at 10,10 share a
        // corner.
        assertTrue(GameCanvas.rectOverlap(0, 0, 10, 10, 10, 10, 5, 5));
        assertFalse(GameCanvas.rectOverlap(0, 0, 10, 10, 11, 0, 5, 5));
        assertFalse(GameCanvas.rectOverlap(0, 0, 10, 10, 0, 11, 5, 5));
    }
}
