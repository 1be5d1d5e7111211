/*
 * Tests the village edit mode through key presses: buying a pen, refusing a taken spot or an
 * unpaid price, moving and putting back, rotating, storing and placing from storage, joining road
 * pieces, and filling a pen with animals. cursorTo, key, tick and find come from GameTestBase.
 * placing() returns the object being placed only while the village is in state 3, so a null result
 * means placing has ended.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EditTest extends GameTestBase {

    private static Actor placing() {
        return GameScreen.currentVillageState == 3 ? GameScreen.placing : null;
    }

    @Test
    public void buyAPenPaysItAndClosesTheGoal() {
        assertEquals(0, GameScreen.getGoalState(1));
        cursorTo(11, 11);
        key(Config.leftSoftKey);
        Actor pen = placing();
        assertEquals(2000, pen.objId);
        key(Config.fireKey);
        assertNull(placing());
        assertEquals(350, Hud.resources[3]);
        assertEquals(1, pen.state);
        assertTrue(GameScreen.isBlocked(14, 14, 2));
        assertEquals(1, GameScreen.getGoalState(1));
    }

    @Test
    public void aTakenSpotOrAnUnpaidPriceIsRefused() {
        cursorTo(11, 11);
        key(Config.leftSoftKey);
        Actor pen = placing();
        for (int i = 0; i < 10; i++) {
            key(Config.upKey);
        }
        // Ten up presses leave the pen at row 1, so its movement stops there.
        assertEquals(1, pen.tileY);
        key(Config.fireKey);
        assertSame(pen, placing());
        assertEquals("The spot is taken", GameScreen.message);
        cursorTo(11, 11);
        // Dropping coins to 100 makes the pen's price unpayable, so fire is refused and the pen
        // stays in hand.
        Hud.resources[3] = 100;
        key(Config.fireKey);
        assertSame(pen, placing());
        assertEquals("Not enough to pay", GameScreen.message);
        key(Config.rightSoftKey);
        // After cancelling, the coins are still 100 and slotIndex is -1, so the refused pen was
        // neither paid for nor added.
        assertNull(placing());
        assertEquals(100, Hud.resources[3]);
        assertEquals(-1, pen.slotIndex);
    }

    @Test
    public void moveAndPutBack() {
        Actor fun = find(3000);
        cursorTo(7, 1);
        key(Config.leftSoftKey);
        assertSame(fun, placing());
        // Lifting an object frees its tiles; the right soft key then puts it back at its old row
        // even after the down key.
        assertFalse(GameScreen.isBlocked(7, 1, 4));
        key(Config.downKey);
        key(Config.rightSoftKey);
        assertEquals(1, fun.tileY);
        assertTrue(GameScreen.isBlocked(7, 1, 4));
        key(Config.leftSoftKey);
        key(Config.rightKey);
        key(Config.rightKey);
        key(Config.fireKey);
        // Two right presses from column 7 place it at 9, blocking the new tiles and freeing the
        // old ones.
        assertEquals(9, fun.tileX);
        assertTrue(GameScreen.isBlocked(10, 2, 4));
        assertFalse(GameScreen.isBlocked(7, 1, 4));
    }

    @Test
    public void rotateSwapsTheFootprint() {
        Actor fun = find(3001);
        assertEquals(3, fun.tileW);
        cursorTo(7, 4);
        key(Config.leftSoftKey);
        key(Canvas.KEY_STAR);
        // The star key swaps the 3 by 2 footprint; the rotated object fits only after five moves
        // right, and it then carries flag 8192.
        assertEquals(2, fun.tileW);
        assertEquals(3, fun.tileH);
        key(Config.fireKey);
        assertEquals("The spot is taken", GameScreen.message);
        for (int i = 0; i < 5; i++) {
            key(Config.rightKey);
        }
        key(Config.fireKey);
        assertTrue(fun.hasFlag(8192));
        assertTrue(GameScreen.isBlocked(12, 6, 4));
        assertFalse(GameScreen.isBlocked(14, 4, 4));
    }

    @Test
    public void rotatingAnAnimatedDecorationPlaysItsTurnedAction() {
        Actor fountain = find(4002);
        assertEquals(0, fountain.anim.action);
        cursorTo(11, 2);
        key(Config.leftSoftKey);
        key(Canvas.KEY_STAR);
        // Each star press toggles the animation between action 0 and the mirrored action 1.
        assertEquals(1, fountain.anim.action);
        key(Canvas.KEY_STAR);
        assertEquals(0, fountain.anim.action);
    }

    @Test
    public void storeAndPlaceFromStorage() {
        cursorTo(10, 8);
        key(Config.leftSoftKey);
        // The clear key sends the lifted tree to storage, taking it off the map and freeing its
        // tiles.
        key(Config.clearKey);
        assertNull(find(4001));
        assertFalse(GameScreen.isBlocked(10, 8, 8));
        assertEquals(1, Hud.storage.size());
        cursorTo(12, 9);
        key(Config.leftSoftKey);
        Actor tree = placing();
        assertEquals(4001, tree.objId);
        key(Config.fireKey);
        assertTrue(Hud.storage.isEmpty());
        assertEquals(500, Hud.resources[3]);
        assertTrue(GameScreen.isBlocked(12, 9, 8));
    }

    @Test
    public void roadPiecesJoinTheirNeighbours() {
        Actor middle = null;
        for (Actor a = Actor.slots[3]; a != null; a = a.next) {
            if (a.isRoad() && a.tileX == 6) {
                middle = a;
            }
        }
        // Moving the piece at 5,6 down changes the middle piece's frame from 5 to 7, so road
        // frames depend on their neighbours.
        assertEquals(5, middle.frame);
        cursorTo(5, 6);
        key(Config.leftSoftKey);
        key(Config.downKey);
        key(Config.fireKey);
        assertEquals(7, middle.frame);
    }

    @Test
    public void addingAnimalsCompletesThePen() throws Exception {
        Actor pen = find(2000);
        for (int n = 2; n <= 4; n++) {
            cursorTo(2, 2);
            key(Canvas.KEY_POUND);
            tick(1);
            assertEquals(2, Hud.getUpgradeStage(0));
            ((long[]) Hud.upgrades.elementAt(0))[1] -= 6000;
            tick(2);
            assertEquals(3, Hud.getUpgradeStage(0));
            assertTrue(pen.hasFlag(64));
            key(Config.fireKey);
            tick(1);
            assertEquals(n, Hud.getLevelCount(2000));
            assertFalse(Hud.isUpgrading(2000));
            // Real time passes between ticks so that the pen's lock ends before the next animal is
            // ordered.
            for (int i = 0; i < 3; i++) {
                Thread.sleep(700);
                tick(1);
            }
            assertFalse(pen.isLockedFlag());
        }
        assertEquals("Pen is complete!", GameScreen.message);
        // After the fourth animal, the pen reports a max level of 200.
        assertEquals(200, pen.getMaxLevel());
    }
}
