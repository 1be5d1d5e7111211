/*
 * Checks the village laid out by a fresh start, the step timing, and how pause, resume and exit
 * act on the loop and the save.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameTestBase {

    @Test
    public void startLaysOutTheVillageAndTicks() throws Exception {
        Actor pen = find(2000);
        assertEquals(1, pen.kind);
        assertEquals(1, pen.tileX);
        assertEquals(4, pen.tileW);
        assertTrue(GameScreen.isBlocked(4, 4, 2));
        assertTrue(GameScreen.isBlocked(8, 2, 4));
        assertTrue(GameScreen.isBlocked(5, 6, 16));
        assertTrue(GameScreen.isBlocked(10, 8, 8));
        // Each isBlocked call names a tile and a mask; tile 0,0 is free for every bit of 0xff.
        assertFalse(GameScreen.isBlocked(0, 0, 0xff));
        assertEquals(2, find(3001).kind);
        assertEquals(5, find(6000).kind);
        assertEquals(10000, find(7000).kind);
        assertEquals(500, Hud.resources[3]);

        tick(1);
        Thread.sleep(50);
        tick(1);
        // The 50 ms sleep between the two steps must show up in frameDelta.
        assertTrue(GameCanvas.frameDelta >= 50);
        // the pen starts with its production done
        assertEquals(2, pen.state);
        paint();
    }

    @Test
    public void pauseResumeAndExit() throws Exception {
        GameScreen.stopSounds();
        // running is set first so that pauseApp clearing it can be seen, and startApp then sets it
        // again.
        GameCanvas.running = true;
        MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse(GameCanvas.running);
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(GameCanvas.running);
        // the right soft key on the map exits through destroyApp
        key(Config.rightSoftKey);
        assertEquals(-1, GameCanvas.exitCode);
        // The exit takes effect on the next step, which stops the loop and leaves a village
        // record.
        tick(1);
        assertFalse(GameCanvas.running);
        assertNotNull(GameScreen.readRecord(GameScreen.villageRecord));
    }
}
