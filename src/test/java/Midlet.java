import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as jobs.md describes, and drives it with
 * keys through the host's own queue. The MIDlet's state is static: one start per test class.
 */
public final class Midlet {

    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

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

    private static String output() {
        try {
            return OUT.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases the key, and waits until the host has handed both on. */
    public static void press(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        between(() -> { });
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

    /**
     * Takes the frames from the game's own loop, which paints the SMS screen instead while
     * SmsPurchaseCanvas.active is set, and paints the given number of frames one by one. Only in
     * play, where playTicks counts the loop's rounds; the loop keeps no frames for the rest of the
     * test class.
     */
    public static void step(int frames) throws Exception {
        if (!SmsPurchaseCanvas.active) {
            SmsPurchaseCanvas.active = true;
            int ticks = game.playTicks;
            waitFor(() -> game.playTicks > ticks + 1);
            between(() -> { });
        }
        for (int i = 0; i < frames; i++) {
            game.repaint();
            game.serviceRepaints();
        }
    }

    /** On the main menu, once its intro is done: moves to the item and selects it. */
    public static void choose(int item) throws Exception {
        waitFor(() -> game.state == 1 && game.introDone);
        for (int i = 0; i < 8 && game.menuIndex != item; i++) {
            press(game.menuIndex > item ? -1 : -6);
        }
        waitFor(() -> game.menuIndex == item);
        press(-20);
    }

    /** From the main menu: new game, the story skipped, until play runs. */
    public static void newGame() throws Exception {
        choose(0);
        waitFor(() -> game.state == 15);
        press(-21);
        waitFor(() -> game.state == 2);
    }

    /** Waits until the SMS purchase screen shows the page. */
    public static void smsPage(int page) throws Exception {
        waitFor(() -> start.display.getCurrent() == game.session && game.session.page == page
                && game.session.state == 10);
    }

    /** Opens the shop from play, or from the in-game menu by way of play. */
    public static void openShop() throws Exception {
        if (game.state == 13) {
            press(-21);
            waitFor(() -> game.state == 2);
        }
        press(-22);
        smsPage(2);
    }

    /** Moves to the shop's item and presses buy: true when the purchase prompt opens. */
    public static boolean buy(int item) throws Exception {
        for (int i = 0; i <= item; i++) {
            press(-2);
        }
        waitFor(() -> game.session.selected == item);
        press(-6);
        return game.session.page == 3;
    }

    /** Buys the shop's item with the billing stand-in set paid for this one send. */
    public static void buyPaid(int item) throws Exception {
        openShop();
        if (!buy(item)) {
            throw new AssertionError("item " + item + " is not offered");
        }
        org.microemu.cldc.sms.Connection.paid = true;
        press(-6);
        waitFor(() -> start.display.getCurrent() == game);
        org.microemu.cldc.sms.Connection.paid = false;
    }

    /** Record 1 of the "charge" store. */
    public static int charge() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("charge", false);
        int coins = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
        rs.closeRecordStore();
        return coins;
    }

    /** Marks every enemy dead and every flyer destroyed, as the fights leave them. */
    public static void killAll() throws Exception {
        between(() -> {
            for (int i = 0; i < 4; i++) {
                game.enemies[i].dead = true;
                game.flyers[i].dead = true;
            }
        });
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
