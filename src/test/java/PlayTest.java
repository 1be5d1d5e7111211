/*
 * Plays the village through keys, taps and single steps, then checks the state numbers, flags and
 * HUD resources that follow. Timed changes such as payouts and pickups depend on the wall clock,
 * so the tests sleep for real before a step. Waits that would be longer are cut short by
 * subtracting from an actor's timer.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends GameTestBase {

    /**
     * Taps an actor as a player would: the cursor goes to its tile and fire is pressed, then one
     * step lets the game act on it.
     */
    private static void tapAt(Actor a) {
        cursorTo(a.tileX, a.tileY);
        key(Config.fireKey);
        tick(1);
    }

    // One step after the progress bar's second.
    private static void tickAfterASecond() throws Exception {
        Thread.sleep(1050);
        tick(1);
    }

    @Test
    public void cursorMovesAndTheViewFollows() throws Exception {
        tick(1);
        int camX = GameScreen.getCameraX();
        key(Config.rightKey);
        key(Config.rightKey);
        // Two right presses end at column 8, so the cursor starts at column 6.
        assertEquals(8, GameScreen.cursorX);
        Thread.sleep(200);
        tick(1);
        // After 200 ms and one step, the view has moved by mapGeometry[4] for each of the two
        // presses.
        assertEquals(camX + 2 * GameScreen.mapGeometry[4], GameScreen.getCameraX());
        cursorTo(0, 0);
        key(Config.upKey);
        assertEquals(0, GameScreen.cursorY);
    }

    @Test
    public void funBuildingProducesAndPaysOut() throws Exception {
        Actor fun = find(3000);
        tick(1);
        assertEquals(1, fun.state);
        // Taking 6000 ms off the timer ends production without waiting, so two steps reach state 2
        // with flag 64 set.
        fun.timer -= 6000;
        tick(2);
        assertEquals(2, fun.state);
        assertTrue(fun.hasFlag(64));
        int coins = Hud.resources[3];
        tapAt(fun);
        assertTrue(fun.hasFlag(4096));
        paint();
        tickAfterASecond();
        // The payout arrives a second after the tap. The building then returns to state 1 with
        // more than 5000 ms left of a new cycle.
        assertEquals(coins + fun.getRewardAmount(), Hud.resources[3]);
        assertEquals(1, fun.state);
        assertTrue(fun.getRemainingTime() > 5000);
    }

    @Test
    public void penGivesCoinsThenXpAndShowsItsTime() throws Exception {
        Actor pen = find(2000);
        tick(1);
        assertEquals(2, pen.state);
        tapAt(pen);
        tickAfterASecond();
        assertEquals(3, pen.state);
        Actor coin = Actor.slots[5];
        // The first tap leaves a 15001 pickup in slot 5 that carries the pen's reward amount. The
        // second tap returns the pen to state 1 and leaves a 15003 pickup there.
        assertEquals(15001, coin.objId);
        assertEquals(pen.getRewardAmount(), coin.vars[0]);
        tapAt(pen);
        tickAfterASecond();
        assertEquals(1, pen.state);
        assertNotNull(Actor.findInSlotById(15003, 5));
        tapAt(pen);
        // A tap while the pen is in state 1 shows its time instead.
        assertTrue(GameScreen.message.startsWith("Pen 0:0"));
    }

    @Test
    public void pickupsAreCollectedByATapOrOnTheirOwn() throws Exception {
        Actor.spawnEvent(15001, 40, 200, 100, false);
        Actor.spawnEvent(15003, 7, 260, 100, false);
        Actor coin = Actor.findInSlotById(15001, 5);
        Actor xp = Actor.findInSlotById(15003, 5);
        int coins = Hud.resources[3];
        int exp = Hud.resources[1];
        tick(1);
        // The tap lands 2 pixels below the coin's screen point. The coin is cashed at once, adding
        // 40 and reaching state 3, while the xp pickup is left alone.
        tap(GameScreen.toLocalX(coin.posX), GameScreen.toLocalY(coin.posY) + 2);
        tick(1);
        assertEquals(coins + 40, Hud.resources[3]);
        assertEquals(3, coin.state);
        assertEquals(exp, Hud.resources[1]);
        // the other one falls, lies for two seconds and flies to the HUD
        tick(20);
        assertEquals(2, xp.state);
        tickAfterASecond();
        tickAfterASecond();
        tick(1);
        assertEquals(exp + 7, Hud.resources[1]);
        Thread.sleep(1300);
        tick(2);
        assertNull(Actor.slots[5]);
    }

    @Test
    public void snowFallsAndIsClearedInSteps() throws Exception {
        // A delay of 0 makes the next step drop snow, and the large value set right after keeps it
        // to one pile.
        Config.snowDelayMs = 0;
        tick(1);
        Config.snowDelayMs = 1000000;
        assertEquals(1, GameScreen.snowCount);
        Actor snow = null;
        for (Actor a = Actor.slots[2]; a != null; a = a.next) {
            if (a.kind == 11) {
                snow = a;
            }
        }
        int tx = snow.tileX;
        int ty = snow.tileY;
        // The pile blocks mask 64 at (tx + 1, ty + 1), one tile in from its own tile.
        assertTrue(GameScreen.isBlocked(tx + 1, ty + 1, 64));
        int res = Hud.resources[3] + Hud.resources[2];
        // a tap a step; the last one lets the pile melt away
        for (int i = 0; i < 3 && snow.kind == 11; i++) {
            cursorTo(tx, ty);
            key(Config.fireKey);
            tick(25);
            tickAfterASecond();
            tickAfterASecond();
        }
        // a gold pickup waits two seconds on the ground before it is cashed
        tickAfterASecond();
        assertEquals(0, GameScreen.snowCount);
        assertFalse(GameScreen.isBlocked(tx, ty, 64));
        assertTrue(Hud.resources[3] + Hud.resources[2] > res);
    }

    @Test
    public void giftOpensAfterTenSeconds() throws Exception {
        Actor gift = find(7000);
        tick(1);
        assertEquals(0, gift.state);
        // Subtracting 10000 ms opens the gift on the next step. A tap sets timestamps[2], and half
        // a second later the gift reaches state 5.
        gift.timer -= 10000;
        tick(1);
        assertEquals(1, gift.state);
        paint();
        tapAt(gift);
        assertEquals(3, gift.state);
        assertTrue(GameScreen.timestamps[2] > 0);
        Thread.sleep(500);
        tick(1);
        assertEquals(5, gift.state);
        assertEquals("The gift holds 0 coins!", GameScreen.message);
    }
}
