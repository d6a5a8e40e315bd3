/*
 * Follows one MIDlet from launch through the splash and the main menu into play, in name order. It
 * checks the splash timing, where the menu cursor starts and stops, and the states 11, 8 and 15 on
 * the way to play in state 2. It also checks that the menu song is closed, that there are four
 * enemies and four flyers, and that no fault line reached the output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 3: start, main menu, new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    static GameCanvas game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        game = Midlet.start();
    }

    @Test
    public void a_splashThenMenuWithItsSong() throws Exception {
        Midlet.waitFor(() -> game.state == 1 && game.splashImage == null);
        assertEquals("splash for 9 frames", 10, game.splashTicks);
        assertNotNull("menu song requested", SoundPlayer.activePlayer);
        Midlet.waitFor(() -> game.introDone);
        assertEquals("starts on help", 3, game.menuIndex);
    }

    @Test
    public void b_menuMovesAndStopsAtBothEnds() throws Exception {
        // -6 moves the cursor down from help 3 to exit 4, where a second -6 and a -5 leave it.
        Midlet.press(-6);
        assertEquals(4, game.menuIndex);
        Midlet.press(-6);
        Midlet.press(-5);
        assertEquals("stops at exit", 4, game.menuIndex);
        // Four -1 presses climb from 4 to 0.
        for (int i = 4; i > 0; i--) {
            Midlet.press(-1);
        }
        Midlet.press(-2);
        Midlet.press(-1);
        assertEquals("stops at new game", 0, game.menuIndex);
    }

    @Test
    public void c_newGameLoadsThenTellsTheStoryThenPlays() throws Exception {
        Player menuSong = SoundPlayer.activePlayer;
        Midlet.press(-20);
        Midlet.waitFor(() -> game.state == 11);
        Midlet.waitFor(() -> game.state == 8);
        Midlet.waitFor(() -> game.state == 15);
        Midlet.waitFor(() -> game.bannerY == 0);
        // -6 turns the story to page 1, and -21 skips the rest of it into play.
        Midlet.press(-6);
        Midlet.waitFor(() -> game.textPage == 1);
        Midlet.press(-21);
        Midlet.waitFor(() -> game.state == 2);
        Midlet.waitFor(() -> SoundPlayer.activePlayer != menuSong);
        assertEquals("the menu song is released", Player.CLOSED, menuSong.getState());
        assertEquals(4, game.enemies.length);
        assertEquals(4, game.flyers.length);
        for (int i = 0; i < 4; i++) {
            assertNotNull(game.enemies[i]);
            assertNotNull(game.flyers[i]);
        }
        Midlet.waitFor(() -> game.playTicks > 10);
        // faults leaves out the host's no-sound-device lines, so any other line naming an
        // exception or error fails here.
        assertEquals("", Midlet.faults());
    }
}
