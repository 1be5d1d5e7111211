/*
 * Buys gems through the Store from a BillingServer on this machine, with each test setting its
 * answer: unpaid, paid, or held past the connect timeout. Settings changed for one test are put
 * back in finally blocks, so later tests get the unpaid default.
 */
import static org.junit.Assert.*;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StoreTest extends GameTestBase {
    private static BillingServer billing;

    @BeforeClass
    public static void startBilling() throws Exception {
        // Port 0 takes a free port, and the game's billing URL is pointed at it before any test
        // runs.
        billing = BillingServer.start(0);
        Config.billingUrl = "http://127.0.0.1:" + billing.port() + "/billing";
    }

    @AfterClass
    public static void stopBilling() {
        billing.stop();
    }

    private static void waitForAnswer() throws Exception {
        // Polls for up to 100 × 50 ms = 5 s while the purchase is still pending.
        for (int i = 0; i < 100 && "Buying gems...".equals(GameScreen.message); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void anUnpaidAnswerLeavesTheGems() throws Exception {
        // KEY_NUM0 starts a purchase of 10 gems, as the request body gems=10 shows.
        key(Canvas.KEY_NUM0);
        waitForAnswer();
        assertEquals("gems=10", BillingServer.lastRequest());
        assertEquals("The purchase failed", GameScreen.message);
        assertEquals(0, Hud.resources[5]);
        assertFalse(Store.timedOut);
    }

    @Test
    public void aPaidAnswerAddsTheGems() throws Exception {
        BillingServer.answerPaid(true);
        try {
            key(Canvas.KEY_NUM0);
            waitForAnswer();
        } finally {
            BillingServer.answerPaid(false);
        }
        assertTrue(Store.done);
        assertEquals(10, Hud.resources[5]);
        assertEquals("+10 gems", GameScreen.message);
    }

    @Test
    public void aHeldAnswerTimesOutAndTheConnectionIsClosed() throws Exception {
        BillingServer.holdAnswer(true);
        Config.connectTimeoutMs = 300;
        try {
            key(Canvas.KEY_NUM0);
            HttpConnection c = null;
            // The connection is caught while it is still open. After the 300 ms timeout its
            // getURL() returns null, which the test takes as a sign that it was closed.
            for (int i = 0; i < 100 && c == null; i++) {
                Thread.sleep(10);
                c = Store.connection;
            }
            waitForAnswer();
            assertTrue(Store.timedOut);
            assertFalse(Store.done);
            assertNull(c.getURL());
        } finally {
            BillingServer.holdAnswer(false);
            Config.connectTimeoutMs = 30000;
        }
        assertEquals("The purchase failed", GameScreen.message);
        assertEquals(0, Hud.resources[5]);
    }

    @Test
    public void aGemPriceThatCannotBePaidStartsAPurchase() throws Exception {
        BillingServer.answerPaid(true);
        try {
            cursorTo(12, 12);
            key(Config.leftSoftKey);
            // The soft keys cycle the object being placed until it is 4003, with at most 30 tries.
            for (int i = 0; i < 30 && GameScreen.placing.objId != 4003; i++) {
                key(Config.rightSoftKey);
                key(Config.leftSoftKey);
            }
            key(Config.fireKey);
            waitForAnswer();
            // Fire on a price that cannot be paid buys 10 gems. A second fire places the object,
            // and the gems fall from 10 to 5.
            assertEquals(10, Hud.resources[5]);
            key(Config.fireKey);
        } finally {
            BillingServer.answerPaid(false);
        }
        assertEquals(5, Hud.resources[5]);
        assertEquals(4003, find(4003).objId);
    }
}
