/*
 * Runs a gem purchase on its own thread: buy stores the amount, clears the flags and shows a
 * waiting text, and run posts "gems=" plus the amount to the billing URL and reads the answer. The
 * static connection, done and timedOut are shared with the timeout task, and buy does nothing
 * while a connection is set. Gems are added only when the request finished without timing out and
 * the trimmed answer is exactly PAID. Otherwise the failure text is shown, unless the request
 * timed out.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Purchases of gems: a request to the billing server at Config.billingUrl,
 * closed by a ConnectionTimeoutTask when it is not done in time. Only a paid
 * answer adds the gems.
 */
final class Store implements Runnable {
    static boolean done;
    static boolean timedOut;
    static HttpConnection connection;
    private static int amount;

    static void buy(int gems) {
        if (connection != null) {
            return;
        }
        done = false;
        timedOut = false;
        amount = gems;
        GameScreen.message = GameScreen.getText(15100);
        new Thread(new Store()).start();
    }

    public final void run() {
        boolean paid = false;
        Timer timer = new Timer();
        try {
            connection = (HttpConnection) Connector.open(Config.billingUrl, Connector.READ_WRITE);
            // The timer is scheduled only after the connection opens, so it does not bound the
            // open call itself.
            timer.schedule(new ConnectionTimeoutTask(), Config.connectTimeoutMs);
            byte[] body = ("gems=" + amount).getBytes();
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.close();
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream in = connection.openInputStream();
                StringBuffer answer = new StringBuffer();
                // Each byte read becomes one char of the answer.
                for (int c = in.read(); c != -1; c = in.read()) {
                    answer.append((char) c);
                }
                in.close();
                paid = answer.toString().trim().equals("PAID");
            }
            connection.close();
            // An exception skips this line, so done stays false and the failure text follows
            // unless timedOut was set.
            done = !timedOut;
        } catch (Exception e) {
            GameScreen.log("Store.buy: " + e.toString());
        }
        timer.cancel();
        connection = null;
        if (done && paid) {
            Hud.addResource(5, amount);
            GameScreen.message = GameScreen.replaceFirst(GameScreen.getText(15102), "{%0}", GameScreen.formatNumber(amount));
        } else if (!timedOut) {
            onTimeout();
        }
    }

    // The purchase failed: the gems stay as they were.
    static void onTimeout() {
        GameScreen.message = GameScreen.getText(15101);
    }
}
