/*
 * Goes through the main menu's help (item 3) and music (item 2) screens and then the in-game menu,
 * all on one MIDlet in name order. Because the tests share it, b_ leaves the music suspended for
 * c_. Each step presses a key and waits for the field it should change rather than for a fixed
 * time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 14, 13 and 9: help and music from the main menu, then the in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    static GameCanvas game;

    @BeforeClass
    public static void menu() throws Exception {
        game = Midlet.start();
    }

    @Test
    public void a_helpScrollsStopsAtTheTopAndWraps() throws Exception {
        Midlet.choose(3);
        Midlet.waitFor(() -> game.state == 4);
        Midlet.press(-1);
        // Help opens at index 0, where -1 does nothing and -6 moves on to 1.
        Midlet.press(-6);
        Midlet.waitFor(() -> game.helpIndex == 1);
        Midlet.press(-1);
        Midlet.press(-1);
        Midlet.between(() -> { });
        assertEquals(0, game.helpIndex);
        // With 45 presses from 1 the index reaches its last value, 45, and one more wraps it to 0.
        for (int i = 1; i < 46; i++) {
            Midlet.press(-6);
        }
        Midlet.waitFor(() -> game.helpIndex == 45);
        Midlet.press(-6);
        Midlet.waitFor(() -> game.helpIndex == 0);
        Midlet.press(-21);
        Midlet.waitFor(() -> game.state == 1);
    }

    @Test
    public void b_musicTurnsOffAndOnAtOnce() throws Exception {
        Midlet.choose(2);
        Midlet.waitFor(() -> game.state == 6);
        // -5 switches the music off, and -2 then toggles it back on and off again.
        Midlet.press(-5);
        Midlet.waitFor(() -> SoundPlayer.suspended);
        Midlet.press(-2);
        Midlet.waitFor(() -> !SoundPlayer.suspended);
        Midlet.press(-2);
        Midlet.waitFor(() -> SoundPlayer.suspended);
        Midlet.press(-21);
        Midlet.waitFor(() -> game.state == 1);
    }

    @Test
    public void c_inGameMenuResumesAndLeavesForTheMainMenu() throws Exception {
        Player menuSong = SoundPlayer.activePlayer;
        Midlet.newGame();
        // A new player shows that the stage has loaded its song even though the music is off.
        Midlet.waitFor(() -> SoundPlayer.activePlayer != menuSong);
        assertTrue("music off keeps the stage's song from starting", SoundPlayer.suspended);
        Midlet.press(-21);
        Midlet.waitFor(() -> game.state == 13);
        Midlet.press(-1);
        Midlet.waitFor(() -> game.gameMenuIndex == 3);
        // -6 from the last entry 3 wraps to 0, and picking entry 0 resumes play.
        Midlet.press(-6);
        Midlet.waitFor(() -> game.gameMenuIndex == 0);
        Midlet.press(-20);
        Midlet.waitFor(() -> game.state == 2);
        Midlet.press(-21);
        Midlet.waitFor(() -> game.state == 13);
        Midlet.press(-1);
        Midlet.waitFor(() -> game.gameMenuIndex == 3);
        Player stageSong = SoundPlayer.activePlayer;
        Midlet.press(-20);
        // Entry 3 passes through state 9 to the main menu, where the stage's song gives way to
        // another player.
        Midlet.waitFor(() -> game.state == 9);
        Midlet.waitFor(() -> game.state == 1 && SoundPlayer.activePlayer != stageSong);
    }
}
