/*
 * Plays stage 1 with real keys, in name order on one game, each test picking up where the previous
 * one left the hero. It checks that walking right and back scrolls the map while the hero stays in
 * the camera window and that each key starts its heroAction. It also checks that a combo is
 * refused without energy and that the gap costs hp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4: play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    static GameCanvas game;

    @BeforeClass
    public static void play() throws Exception {
        game = Midlet.start();
        Midlet.newGame();
    }

    @Test
    public void a_walkingScrollsTheMapWithinTheCameraWindow() throws Exception {
        Midlet.hold(-5);
        Midlet.waitFor(() -> game.mapCol >= 2);
        Midlet.release(-5);
        Midlet.between(() -> { });
        // Once the map scrolls, the hero stays within 12 px right of cameraMinX, and the map moves
        // instead of him.
        assertTrue("hero x " + game.heroX, game.heroX > game.cameraMinX && game.heroX <= game.cameraMinX + 12);
        int heroX = game.heroX;
        Midlet.hold(-2);
        Midlet.waitFor(() -> game.mapCol == 0);
        Midlet.release(-2);
        // Walking back to column 0 moves only the map, so heroX keeps its value.
        assertEquals(heroX, game.heroX);
        assertTrue(game.facingLeft);
    }

    @Test
    public void b_keysStartTheirActions() throws Exception {
        Midlet.press(-20);
        Midlet.waitFor(() -> game.heroAction == 2);
        Midlet.waitFor(() -> game.heroAction == 0);
        Midlet.press(-1);
        Midlet.waitFor(() -> game.heroAction == 3);
        Midlet.waitFor(() -> game.heroAction == 0);
        Midlet.hold(-6);
        Midlet.waitFor(() -> game.heroAction == 4);
        Midlet.release(-6);
        Midlet.waitFor(() -> game.heroAction == 0);
        // 49 before -1 turns the jump into action 6, and 49 before -20 turns the attack into
        // action 5.
        Midlet.press(49);
        Midlet.press(-1);
        Midlet.waitFor(() -> game.heroAction == 6);
        Midlet.waitFor(() -> game.heroAction == 0);
        Midlet.press(49);
        Midlet.press(-20);
        Midlet.waitFor(() -> game.heroAction == 5);
        Midlet.waitFor(() -> game.heroAction == 0);
    }

    @Test
    public void c_aComboNeedsEnergy() throws Exception {
        // With energyBar at 0, 49 then -20 gives only the plain attack 2, and fireComboPressed
        // stays false.
        Midlet.between(() -> game.energyBar = 0);
        Midlet.press(49);
        Midlet.press(-20);
        Midlet.waitFor(() -> game.heroAction == 2);
        assertTrue(!game.fireComboPressed);
        Midlet.waitFor(() -> game.heroAction == 0);
    }

    @Test
    public void d_theGapCosts20HpAndPutsTheHeroBackOnGround() throws Exception {
        Midlet.hold(-5);
        Midlet.waitFor(() -> game.heroAction == 7);
        Midlet.release(-5);
        Midlet.waitFor(() -> game.heroAction == 0);
        // The 60 hp that the earlier tests leave untouched, less the 20 for the fall, gives 40.
        assertEquals(40, game.hpBar);
        // The column under the hero's middle, with 12 being half of a 24 px column, must be
        // non-zero in row 3 of mapData.
        int column = game.mapCol + (game.heroX - game.scrollX + 12) / 24;
        assertTrue(GameCanvas.mapData[3][column] != 0);
    }
}
