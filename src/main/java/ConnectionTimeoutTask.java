/*
 * Timer callback that, unless Store.done is already set, flags Store.timedOut, closes the stuck
 * Store.connection and reports the timeout through Store.onTimeout.
 */
import java.util.TimerTask;

final class ConnectionTimeoutTask extends TimerTask {
    public final void run() {
        if (!Store.done) {
            try {
                // Mark the request as timed out and close the stuck connection.
                Store.timedOut = true;
                Store.connection.close();
                Store.onTimeout();
            } catch (Exception ex) {
                new StringBuffer()
                    .append("PaySMS.buy: Failed to close connection in timer. Exception: ")
                    .append(ex.toString());
                // Store.onTimeout still runs when closing throws, so the timeout is reported
                // either way.
                Store.onTimeout();
            }
        }
    }
}
