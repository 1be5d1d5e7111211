/**
 * Calls GameCanvas.tick about once per second for as long as GameCanvas.running stays true.
 */
final class TickRunner implements Runnable {
    public final void run() {
        while (GameCanvas.running) {
            GameCanvas.tick();
            try {
                Thread.sleep(1000);
            } catch (Exception e) { }
        }
    }
}
