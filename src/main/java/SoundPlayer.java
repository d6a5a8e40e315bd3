/*
 * Plays MIDI music through one static Player slot. playSong loads a resource under /res/mid/ and
 * hands it to play, which closes any previous player and starts the new one looping unless
 * playback is suspended. pause stops playback and sets suspended, resumeIfPaused clears it and
 * restarts through resume, and stopAndRelease closes and forgets the player.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {

    public static Player currentPlayer;
    public static boolean suspended = false;
    public static Player activePlayer;
    public static boolean loop = false;

    public String[] songNames = new String[]{"10", "20", "30", "menu"};

    /**
     * Returns null when no player can be created. The stream is closed only in that case; on
     * success it stays open for the player.
     */
    private Player loadMidi(String path) {
        InputStream is = getClass().getResourceAsStream(path);
        Player player = null;
        try {
            player = Manager.createPlayer(is, "audio/midi");
            System.out.println("loadSound:++++++++");
        } catch (MediaException e) {
            System.out.println(new StringBuffer("MediaException:").append(e).toString());
        } catch (IOException e) {
            System.out.println(new StringBuffer("IOException:").append(e).toString());
        } finally {
            if (player == null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return player;
    }

    /**
     * Passing the same player again does nothing. While suspended, the player is stored but not
     * started, so resume can start it later.
     */
    private static void play(Player player, boolean loopMode, boolean forceStart) {
        try {
            if (activePlayer != null) {
                if (activePlayer == player) {
                    return;
                }
                activePlayer.stop();
                activePlayer.close();
                activePlayer = player;
            } else {
                activePlayer = player;
            }
            if (!suspended && activePlayer != null) {
                activePlayer.realize();
                loop = loopMode;
                if (loopMode) {
                    activePlayer.setLoopCount(-1);
                }
                activePlayer.start();
            }
        } catch (MediaException e) {
        }
    }

    public static void resume() {
        try {
            if (suspended) {
                return;
            }
            if (activePlayer == null) {
                return;
            }
            activePlayer.realize();
            if (loop) {
                activePlayer.setLoopCount(-1);
            }
            activePlayer.start();
        } catch (MediaException e) {
        }
    }

    public static void stop() {
        try {
            if (activePlayer == null) {
                return;
            }
            activePlayer.stop();
        } catch (MediaException e) {
            System.out.println(new StringBuffer("stopSound1:").append(e).toString());
        }
    }

    public static void pause() {
        try {
            if (activePlayer == null) {
                return;
            }
            activePlayer.stop();
            suspended = true;
        } catch (MediaException e) {
        }
    }

    public final void playSong(int index) {
        // index 0..3 picks a name from songNames. Each call builds a new Player, so play always
        // replaces the previous one.
        currentPlayer = loadMidi(new StringBuffer("/res/mid/").append(songNames[index]).append(".mid").toString());
        play(currentPlayer, true, true);
    }

    public static void stopAndRelease() {
        stop();
        if (activePlayer != null) {
            activePlayer.close();
            activePlayer = null;
        }
        currentPlayer = null;
    }

    /**
     * Acts only after pause. Clearing suspended first is required, because resume returns at once
     * while it is set.
     */
    public static void resumeIfPaused() {
        if (!suspended) {
            return;
        }
        suspended = false;
        resume();
    }
}
