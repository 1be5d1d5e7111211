/*
 * Checks that the village and HUD survive leaving the game and starting it again on the same
 * records. village() writes each saved object as one text line, so a whole layout can be compared
 * as a string before and after restart.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest extends GameTestBase {

    // kind, id, tile, state and rotation of every saved object
    private static String village() {
        StringBuffer b = new StringBuffer();
        for (int s = 0; s < 8; s++) {
            for (Actor a = Actor.slots[s]; a != null; a = a.next) {
                if (a.isPen() || a.isFunBuilding() || a.isDecoration()) {
                    b.append(a.kind).append(':').append(a.objId).append('@').append(a.tileX).append(',')
                            .append(a.tileY).append(' ').append(a.state).append(a.hasFlag(8192) ? 'r' : '-').append('\n');
                }
            }
        }
        return b.toString();
    }

    @Test
    public void villageAndHudSurviveAnExit() throws Exception {
        tick(1);
        cursorTo(11, 11);
        key(Config.leftSoftKey);
        key(Config.fireKey);
        cursorTo(7, 4);
        key(Config.leftSoftKey);
        key(Canvas.KEY_STAR);
        for (int i = 0; i < 5; i++) {
            key(Config.rightKey);
        }
        key(Config.fireKey);
        cursorTo(1, 1);
        key(Canvas.KEY_POUND);
        key(Config.fireKey);
        tick(1);
        Thread.sleep(1050);
        tick(1);
        Actor fun = find(3000);
        long funTimer = fun.timer;
        String before = village();
        // The expected lines follow from the keys above: a new pen at 11,11 in state 1, a rotated
        // 3001 object at 12,4 after the star key and five right moves, and the pen at 1,1 in state
        // 3 after pound and fire.
        assertTrue(before.indexOf("1:2000@11,11 1-") >= 0);
        assertTrue(before.indexOf("2:3001@12,4 1r") >= 0);
        assertTrue(before.indexOf("1:2000@1,1 3-") >= 0);

        restart();
        assertEquals(before, village());
        // the coins that were still in flight were cashed before the save
        assertEquals(500 - 150 + find(2000).getRewardAmount(), Hud.resources[3]);
        assertEquals(1, Hud.getLevelCount(2000));
        assertEquals(2, Hud.getUpgradeStage(Hud.findUpgrade(2000)));
        assertEquals(funTimer, find(3000).timer);
        assertTrue(GameScreen.isBlocked(14, 14, 2));
        assertTrue(GameScreen.timestamps[0] > 0);
        assertTrue(GameScreen.isBlocked(12, 6, 4));
    }

    @Test
    public void aRecordOfUnknownKindIsSkipped() throws Exception {
        restart();
        String before = village();
        byte[] rec = GameScreen.readRecord(GameScreen.villageRecord);
        byte[] more = new byte[rec.length + 24];
        System.arraycopy(rec, 0, more, 0, rec.length);
        // The int 9 at the old end opens an appended 24-byte record of a kind the loader does not
        // know.
        GameCanvas.writeInt(more, rec.length, 9);
        GameScreen.writeRecord(GameScreen.villageRecord, more);
        // startMidlet is called without destroyApp so that no exit save overwrites the edited
        // record.
        startMidlet();
        assertEquals(before, village());
        for (Actor a = Actor.slots[2]; a != null; a = a.next) {
            assertTrue(a.kind != 9);
        }
    }

    @Test
    public void theGiftStaysOpened() throws Exception {
        find(7000).timer -= 10000;
        tick(1);
        cursorTo(3, 9);
        key(Config.fireKey);
        tick(1);
        long opened = GameScreen.timestamps[2];
        assertTrue(opened > 0);
        restart();
        assertEquals(opened, GameScreen.timestamps[2]);
        // The opened time is kept, and the gift object is not loaded again.
        assertNull(find(7000));
    }

    @Test
    public void anObjectNotYetPutDownIsNotSaved() throws Exception {
        tick(1);
        String before = village();
        cursorTo(12, 12);
        // The left soft key starts placing an object, but without fire it is never put down or
        // paid for, so coins stay at 500.
        key(Config.leftSoftKey);
        restart();
        assertEquals(before, village());
        assertEquals(500, Hud.resources[3]);
    }
}
