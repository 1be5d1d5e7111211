import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The engine's canvas: the game loop's step, the graphics being painted on,
 * random numbers, fixed point trigonometry and big-endian record fields.
 */
public abstract class GameCanvas extends Canvas {
    public static boolean running;
    public static int exitCode;
    public static Graphics graphics;
    // ms of the current step
    public static int frameDelta;
    // angle units in a circle, and a quarter turn
    public static final int fullAngle = 360;
    public static final int angleBase = 90;
    // drawing parameters: [n][1] the value in use, [n][0] the one saved by pushState
    public static int[][] stateValues = new int[20][2];

    static GameCanvas instance;
    private static long lastTick;
    private static Random rnd = new Random();

    // One step of the game: frameDelta, the screen's update, a repaint.
    public static synchronized void tick() {
        if (exitCode != 0) {
            running = false;
            return;
        }
        long now = System.currentTimeMillis();
        frameDelta = (lastTick == 0) ? 0 : (int) (now - lastTick);
        lastTick = now;
        instance.update();
        instance.repaint();
    }

    protected abstract void update();

    protected abstract void draw(Graphics g);

    protected final void paint(Graphics g) {
        synchronized (GameCanvas.class) {
            graphics = g;
            draw(g);
            graphics = null;
        }
    }

    // A random int in [min, max).
    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + rnd.nextInt(max - min);
    }

    // The cosine in fixed point (<< Config.fixedShift).
    public static int trig(int angle) {
        return (int) (Math.cos(angle * 2 * Math.PI / fullAngle) * (1 << Config.fixedShift));
    }

    public static int writeInt(byte[] buf, int off, int value) {
        for (int i = 3; i >= 0; i--) {
            buf[off++] = (byte) (value >> (i << 3));
        }
        return off;
    }

    public static int writeLong(byte[] buf, int off, long value) {
        off = writeInt(buf, off, (int) (value >> 32));
        return writeInt(buf, off, (int) value);
    }

    public static int readInt(byte[] buf, int off) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (buf[off + i] & 0xFF);
        }
        return value;
    }

    public static long readLong(byte[] buf, int off) {
        return ((long) readInt(buf, off) << 32) | (readInt(buf, off + 4) & 0xFFFFFFFFL);
    }

    public static void pushState(int n) {
        stateValues[n][0] = stateValues[n][1];
    }

    public static void popState(int n) {
        stateValues[n][1] = stateValues[n][0];
    }
}
