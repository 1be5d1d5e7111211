/*
 * Holds the game's shared resources, the animal count and variant of each pen type, goal progress,
 * the ids in storage, and a queue of pen upgrades in which only the head has a running clock.
 * startUpgrade queues an entry, getUpgradeStage times the head against its row's duration, and
 * finishUpgrade removes an entry and restarts the clock for the new head. Every change calls
 * GameScreen.markDirty(16). save writes all of this in a fixed order, and load reads it back in
 * the same order after reset.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Resources, pen levels and the upgrades that add animals to pens, storage,
 * and the HUD that shows them.
 */
final class Hud {
    // resource types: 1 XP, 2 gold, 3 coins, 4 pickup 15004, 5 gems
    static int[] resources = new int[6];
    // animals in each pen type and the variant chosen for it, by animalRows row
    static int[] levels;
    static int[] variants;
    // upgrades in progress: {pen id, start time}; the first one builds, the others wait
    static Vector upgrades = new Vector();
    // ids of the objects in storage
    static Vector storage = new Vector();
    // goal progress, by goalRows row
    static int[] goalCounts;

    /**
     * The last gain is kept in world coordinates and is not cleared; draw shows it only while
     * GameScreen.hudTimer is above zero.
     */
    private static String gainText;
    private static int gainX;
    private static int gainY;

    /**
     * The pen and goal arrays are sized from the current GameScreen tables, so this must run
     * before any level lookup; load calls it before reading a record.
     */
    static void reset() {
        int n = GameScreen.animalRows.length;
        levels = new int[n];
        variants = new int[n];
        for (int i = 0; i < n; i++) {
            variants[i] = -1;
        }
        goalCounts = new int[GameScreen.goalRows.length];
        upgrades.removeAllElements();
        storage.removeAllElements();
        for (int t = 1; t < resources.length; t++) {
            resources[t] = GameScreen.startResources[t];
        }
    }

    // Adds n of a resource; a payment (n < 0) that cannot be made is refused.
    static boolean addResource(int type, int n) {
        // With 100 coins, addResource(3, -150) sees -50 and returns false with nothing changed,
        // while addResource(3, -100) leaves 0.
        if (resources[type] + n < 0) {
            return false;
        }
        resources[type] += n;
        GameScreen.markDirty(16);
        return true;
    }

    static boolean hasResource(int type, int n) {
        return resources[type] >= n;
    }

    static void showGain(int type, int n, int x, int y) {
        gainText = "+" + GameScreen.formatNumber(n);
        gainX = x;
        gainY = y;
    }

    static void drawProgress(int layout, int a, int b, int x, int y, int percent) {
        Graphics g = GameCanvas.graphics;
        if (g == null) {
            return;
        }
        short[] back = GameScreen.layouts[layout][a];
        short[] fill = GameScreen.layouts[layout][b];
        g.setColor(0x303030);
        g.fillRect(x + back[2], y + back[3], back[4], back[5]);
        g.setColor(0x40E040);
        // Layout entries hold x, y, width and height at indexes 2 to 5, and the fill width scales
        // with percent: a 40-pixel bar at 50 percent fills 20 pixels.
        g.fillRect(x + fill[2], y + fill[3], fill[4] * percent / 100, fill[5]);
    }

    // Level n is reached at 50 * n * (n - 1) XP.
    static int getPlayerLevel() {
        int level = 1;
        // With 350 XP the loop passes the 100 and 300 thresholds and stops at 600, giving level 3.
        while (resources[1] >= 50 * level * (level + 1)) {
            level++;
        }
        return level;
    }

    static int rollItem(int n) {
        return GameCanvas.random(0, n);
    }

    static int getLevelCount(int id) {
        int row = GameScreen.animalRowOf(id);
        return row < 0 ? 0 : levels[row];
    }

    // The first animal of a pen type, in the default variant.
    static void initLevel(int id) {
        int row = GameScreen.animalRowOf(id);
        // The id must have an animal row, since unlike getLevelCount there is no -1 check here.
        levels[row] = 1;
        variants[row] = GameScreen.animalRows[row][14];
        GameScreen.markDirty(16);
    }

    static boolean isUpgrading(int id) {
        return findUpgrade(id) >= 0;
    }

    static int findUpgrade(int id) {
        for (int i = 0; i < upgrades.size(); i++) {
            if (((long[]) upgrades.elementAt(i))[0] == id) {
                return i;
            }
        }
        return -1;
    }

    // Starts adding an animal to a pen type that has room for one more.
    static boolean startUpgrade(int id) {
        int count = getLevelCount(id);
        // An upgrade needs a pen type already started by initLevel (count at least 1), room below
        // four animals, and no entry for the same id already in the queue.
        if (count < 1 || count >= 4 || isUpgrading(id)) {
            return false;
        }
        // Only the head builds, so a queued entry gets start 0, and finishUpgrade stamps a real
        // start when the entry reaches the front.
        long start = upgrades.isEmpty() ? GameScreen.serverTimeMillis() : 0L;
        upgrades.addElement(new long[] { id, start });
        GameScreen.markDirty(16);
        return true;
    }

    // 2 building, 3 ready, 4 waiting for the builder
    static int getUpgradeStage(int index) {
        // Any entry behind the head is waiting; index 0 needs a non-empty queue, because elementAt
        // throws otherwise.
        if (index > 0) {
            return 4;
        }
        long[] u = (long[]) upgrades.elementAt(index);
        int row = GameScreen.animalRowOf((int) u[0]);
        // Column 7 is scaled by 6000 ms, so a value of 5 gives 30000 ms; the head reads 2 until
        // that much server time has passed since its start, then 3.
        long dur = (GameScreen.animalRows[row][7] * 60 * 1000) / 10;
        return (GameScreen.serverTimeMillis() - u[1] < dur) ? 2 : 3;
    }

    static void applyUpgrade(int id) {
        levels[GameScreen.animalRowOf(id)]++;
        GameScreen.markDirty(16);
    }

    static void finishUpgrade(int index) {
        upgrades.removeElementAt(index);
        // Removing the head hands the builder to the next entry; removing a waiting entry leaves
        // the head's clock alone.
        if (index == 0 && !upgrades.isEmpty()) {
            ((long[]) upgrades.elementAt(0))[1] = GameScreen.serverTimeMillis();
        }
        GameScreen.markDirty(16);
    }

    // A pen with all four animals: its XP reward once more as a bonus.
    static void completePen(Actor a) {
        int row = GameScreen.animalRowOf(a.objId);
        // getMaxLevel acts as a percentage of column 11, so a reward of 40 with 200 gives 80 XP,
        // shown as a gain at the actor's position.
        int xp = GameScreen.animalRows[row][11] * a.getMaxLevel() / 100;
        addResource(1, xp);
        showGain(1, xp, a.posX, a.posY);
    }

    static int getVariant(int id) {
        int row = GameScreen.animalRowOf(id);
        return row < 0 ? -1 : variants[row];
    }

    static int findRow(short[][] table, int key) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == key) {
                return i;
            }
        }
        return -1;
    }

    static void saveTimestamps(long[] ts, int from, boolean save) {
        if (save) {
            // Writes 8 bytes per timestamp from index from onward, so from must not exceed
            // ts.length; nothing is written when save is false.
            byte[] buf = new byte[(ts.length - from) * 8];
            for (int i = from, off = 0; i < ts.length; i++) {
                off = GameCanvas.writeLong(buf, off, ts[i]);
            }
            GameScreen.writeRecord(GameScreen.timeRecord, buf);
        }
    }

    // Answers a pending state: the upgrade that is ready is taken.
    static void handleStateAction() {
        // Only the head can be ready; when no actor is found for its pen id, nothing happens and
        // the entry stays queued.
        if (!upgrades.isEmpty() && getUpgradeStage(0) == 3) {
            Actor a = Actor.findFirstInSlot((int) ((long[]) upgrades.elementAt(0))[0]);
            if (a != null) {
                a.takeUpgrade();
            }
        }
    }

    static void enlist(Actor a) {
        a.setFlag(1);
        GameScreen.selection.addElement(a);
    }

    static void draw(Graphics g) {
        g.setColor(0xFFFFFF);
        // Layout 8 elements 6, 3, 23, 24 and 25 show coins, gold, XP, gems and the level derived
        // from XP.
        drawCounter(g, 6, resources[3]);
        drawCounter(g, 3, resources[2]);
        drawCounter(g, 23, resources[1]);
        drawCounter(g, 24, resources[5]);
        drawCounter(g, 25, getPlayerLevel());
        if (gainText != null && GameScreen.hudTimer > 0) {
            g.drawString(gainText, GameScreen.toLocalX(gainX), GameScreen.toLocalY(gainY), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void drawCounter(Graphics g, int element, int value) {
        short[] e = GameScreen.layouts[8][element];
        GameScreen.drawIcon(g, 8, element, false, false, 0, 0);
        g.drawString(GameScreen.formatNumber(value), e[2] + e[4] + 2, e[3], Graphics.TOP | Graphics.LEFT);
    }

    // Hud's record: resources, pen levels, variants, goals, upgrades, storage.
    static byte[] save() {
        int n = levels.length;
        // Each int field and count takes 4 bytes and each upgrade 12 (an int id and a long start).
        // With 3 pen rows, 2 goals, 1 upgrade and 1 stored id, that is 4 * (6 + 6 + 2 + 2 + 1) +
        // 12 = 80 bytes.
        byte[] buf = new byte[4 * (resources.length + 2 * n + goalCounts.length + 2 + storage.size()) + 12 * upgrades.size()];
        int off = writeInts(buf, 0, resources);
        off = writeInts(buf, off, levels);
        off = writeInts(buf, off, variants);
        off = writeInts(buf, off, goalCounts);
        off = GameCanvas.writeInt(buf, off, upgrades.size());
        for (int i = 0; i < upgrades.size(); i++) {
            long[] u = (long[]) upgrades.elementAt(i);
            off = GameCanvas.writeInt(buf, off, (int) u[0]);
            off = GameCanvas.writeLong(buf, off, u[1]);
        }
        off = GameCanvas.writeInt(buf, off, storage.size());
        for (int i = 0; i < storage.size(); i++) {
            off = GameCanvas.writeInt(buf, off, ((Integer) storage.elementAt(i)).intValue());
        }
        return buf;
    }

    static void load(byte[] buf) {
        // Because reset sizes the arrays from the current tables, a record lines up only when
        // those table lengths match the ones it was saved with.
        reset();
        int off = readInts(buf, 0, resources);
        off = readInts(buf, off, levels);
        off = readInts(buf, off, variants);
        off = readInts(buf, off, goalCounts);
        int count = GameCanvas.readInt(buf, off);
        off += 4;
        // Each upgrade reads an int id at off and a long start at off + 4, matching the 12 bytes
        // that save writes.
        for (int i = 0; i < count; i++, off += 12) {
            upgrades.addElement(new long[] { GameCanvas.readInt(buf, off), GameCanvas.readLong(buf, off + 4) });
        }
        count = GameCanvas.readInt(buf, off);
        off += 4;
        for (int i = 0; i < count; i++, off += 4) {
            storage.addElement(new Integer(GameCanvas.readInt(buf, off)));
        }
    }

    private static int writeInts(byte[] buf, int off, int[] values) {
        for (int i = 0; i < values.length; i++) {
            off = GameCanvas.writeInt(buf, off, values[i]);
        }
        return off;
    }

    private static int readInts(byte[] buf, int off, int[] values) {
        // Unlike writeInts, which takes the next offset from writeInt, this advances the offset by
        // 4 itself.
        for (int i = 0; i < values.length; i++, off += 4) {
            values[i] = GameCanvas.readInt(buf, off);
        }
        return off;
    }
}
