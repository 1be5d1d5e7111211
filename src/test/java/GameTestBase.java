import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts GloftIAPM in MicroEmulator without a window, in this JVM, and drives
 * it as its loop does: keys, taps and GameCanvas.tick(). Each test gets a new
 * village: the MIDlet is started again on an empty record store.
 */
public abstract class GameTestBase {
    static GameScreen screen;
    private static boolean hostStarted;

    @Before
    public void newGame() throws Exception {
        // destroyApp saves the running village, so the records are deleted only after it;
        // otherwise the next test would load that save.
        if (hostStarted) {
            // the running game saves as it exits: its records go after that
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        if (hostStarted) {
            clearRecords();
        }
        startMidlet();
    }

    // Exits through destroyApp and starts the MIDlet again on the same records.
    static void restart() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        startMidlet();
    }

    static void startMidlet() throws Exception {
        Field f = GloftIAPM.class.getDeclaredField("gameCanvas");
        f.setAccessible(true);
        // Clearing both statics lets the new start build a new canvas, which is then read back as
        // screen.
        f.set(null, null);
        GameCanvas.instance = null;
        if (!hostStarted) {
            hostStarted = true;
            // The first start boots the headless emulator; later starts only start the MIDlet
            // again.
            Headless.main(new String[] { "--usesystemclassloader", "GloftIAPM" });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        screen = (GameScreen) f.get(null);
        // the test drives the steps itself: the loop's thread ends after its sleep
        GameCanvas.running = false;
        // 1100 ms leaves time for the loop thread to end its sleep and see running is false.
        Thread.sleep(1100);
        GameScreen.stopSounds();
        // the loop may or may not have taken its first step: take one, so every start has
        tick(1);
    }

    static void clearRecords() throws Exception {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            javax.microedition.rms.RecordStore.deleteRecordStore(names[i]);
        }
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            onEventThread(new Runnable() {
                public void run() {
                    GameCanvas.tick();
                }
            });
        }
    }

    static void key(final int code) {
        onEventThread(new Runnable() {
            public void run() {
                screen.keyPressed(code);
            }
        });
    }

    static void tap(final int x, final int y) {
        onEventThread(new Runnable() {
            public void run() {
                screen.pointerPressed(x, y);
            }
        });
    }

    // Runs a step on the host's event thread, as the host delivers keys and
    // taps: MicroEmulator's repaint() is not safe from the test's own thread.
    private static void onEventThread(final Runnable step) {
        // A failure inside the step is kept and thrown again on the test's thread, so the test
        // fails.
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // The loop keeps waiting until done is set, so an early notify or a spurious wakeup
            // cannot end the wait too soon.
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    // Moves the cursor onto a tile.
    static void cursorTo(int tx, int ty) {
        while (GameScreen.cursorX != tx || GameScreen.cursorY != ty) {
            int x = GameScreen.cursorX;
            int y = GameScreen.cursorY;
            key(tx < x ? Config.leftKey : tx > x ? Config.rightKey : ty < y ? Config.upKey : Config.downKey);
            // A key that does not move the cursor would loop forever, so the test fails instead.
            if (x == GameScreen.cursorX && y == GameScreen.cursorY) {
                throw new IllegalStateException("cursor stuck at " + x + "," + y);
            }
        }
    }

    static void paint() {
        // Paints into an image of the screen's size, off screen.
        Image img = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(img.getGraphics());
    }

    static Actor find(int id) {
        return Actor.findFirstInSlot(id);
    }
}
