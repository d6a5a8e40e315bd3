import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as jobs.md describes, and drives it with
 * keys through the host's own queue. The MIDlet's state is static: one start per test class.
 */
public final class Midlet {

    public static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    public static GameCanvas game;

    public static GameCanvas start() throws Exception {
        PrintStream both = new PrintStream(new TeeStream(System.out, OUT), true, "UTF-8");
        System.setOut(both);
        System.setErr(both);
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "start"});
        waitFor(() -> start.instance != null && start.instance.gameScreen != null);
        game = start.instance.gameScreen;
        return game;
    }

    public static String output() {
        try {
            return OUT.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void press(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    public static void hold(int code) {
        display().keyPressed(code);
    }

    public static void release(int code) {
        display().keyReleased(code);
    }

    /** Runs the change on the host's event thread, between two frames, and waits for it. */
    public static void between(Runnable change) throws Exception {
        final boolean[] done = new boolean[1];
        start.display.callSerially(() -> {
            change.run();
            done[0] = true;
        });
        waitFor(() -> done[0]);
    }

    /** From the main menu: new game, the story skipped, until play runs. */
    public static void newGame() throws Exception {
        waitFor(() -> game.state == 1 && game.introDone);
        while (game.charIndex > 0) {
            int before = game.charIndex;
            press(-1);
            waitFor(() -> game.charIndex == before - 1);
        }
        press(-20);
        waitFor(() -> game.state == 15);
        press(-21);
        waitFor(() -> game.state == 2);
    }

    /** Lines of the output that tell of a fault, less the host's "no sound device" reports. */
    public static String faults() {
        StringBuffer faults = new StringBuffer();
        String[] lines = output().split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if ((line.contains("Exception") || line.contains("Error") || line.contains("loadimg e:"))
                    && !line.contains("MidiUnavailableException") && !line.contains("No line matching")) {
                faults.append(line).append('\n');
            }
        }
        return faults.toString();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(start.instance).getDisplayAccess();
    }

    /** Polls every 5 ms for up to 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 4000; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("timed out; game state " + (game == null ? "-" : "" + game.state));
    }

    private static final class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a;
        private final java.io.OutputStream b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        public synchronized void write(int x) throws java.io.IOException {
            a.write(x);
            b.write(x);
        }

        public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
