/*
 * Runs the village game on one canvas, with almost all of its state held in static fields. Tables
 * describe pens, fun buildings, decorations, characters, goals, sprites, layouts and texts; the
 * static block fills the generated rows. The constructor loads the village from the record store
 * or builds the starting one, and onResume starts a TickRunner thread; GameCanvas.tick then calls
 * update and repaint under the GameCanvas.class lock. Keys move a tile cursor, tap objects, or put
 * an object into placing state 3, where placingKey confirms, cancels or stores it. Changes set
 * dirty flags 8 (village) and 16 (Hud), and saveDirtyRecords writes them to records 1 and 2.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game: the village map, its actors, the level data, the controls, the
 * HUD and the saved records.
 */
public final class GameScreen extends GameCanvas {

    //----------------------------------------------------------------------
    // Level data
    //----------------------------------------------------------------------

    // pens: 0 id, 3 coin price, 4 gold price, 7 upgrade time, 9 production time
    // (times in tenths of minutes), 10 coin reward base, 11 XP reward percent,
    // 12 animal sprite, 14 default variant, 16 gem price, 17 palette,
    // 19 item drop chance, 20 item drop count
    static short[][] animalRows = {
        { 2000, 0, 0, 150, 0, 0, 0, 1, 0, 1, 20, 50, 30, 0, 1, 0, 0, 0, 0, 10, 1 },
        { 2001, 0, 0, 300, 0, 0, 0, 2, 0, 2, 30, 60, 31, 0, 2, 0, 0, 1, 0, 15, 1 },
        { 2081, 0, 0, 0, 2, 0, 0, 2, 0, 3, 40, 80, 32, 0, 1, 0, 0, 2, 0, 20, 1 },
    };
    // fun buildings: 0 id, 1 tile height, 2 tile width, 3 tier, 5 coin price,
    // 6 gold price, 7 cost, 8 production time, 9 reward, 10 sprite,
    // 13 drop chance, 14 drop count; rows 20 and 21 are special
    static short[][] funBuildingRows = new short[22][];
    // decorations: 0 id (row 0 is the road), 1 tile height, 2 tile width, 3 tier,
    // 5 coin price, 6 gold price, 7 cost, 8 head count, 9 gem price,
    // 10 ground decoration, 11 sprite, 14 animated, 16 palette
    static short[][] decorationRows = {
        { 4000, 1, 1, 0, 0, 10, 0, 10, 0, 0, 1, 50, 0, 0, 0, 0, 0 },
        { 4001, 1, 1, 0, 0, 30, 0, 30, 1, 0, 0, 51, 0, 0, 0, 0, 0 },
        { 4002, 2, 2, 3, 0, 80, 0, 80, 2, 0, 0, 52, 0, 0, 1, 0, 1 },
        { 4003, 1, 1, 0, 0, 0, 0, 5, 3, 5, 0, 53, 0, 0, 0, 0, 2 },
        { 4004, 1, 1, 0, 0, 20, 0, 20, 1, 0, 1, 54, 0, 0, 0, 0, 0 },
    };
    // pen variants: {variant, sprite}
    static short[][] variantTable = { { 1, 20 }, { 2, 21 } };
    // characters and the flat family: {id, sprite}
    static short[][] characterRows = { { 6000, 150 }, { 7000, 147 } };
    /**
     * Actor2.createActor gives a template 51 actor with this id kind 10000 instead of 51.
     */
    static final int giftId = 7000;
    // goals: {goal id, character, event, object id (-1 any), count}
    static short[][] goalRows = { { 1, 6000, 1, -1, 1 }, { 2, -1, 3, -1, 5 } };
    // the ids the tutorial stages 5 and 10 point at
    static short[][] cellTable = { { 2000 } };
    static short[][] bonusRows = { { 3000 } };
    // the starting village: {template, tile x, tile y, id}
    static short[][] villageRows = {
        { 1, 1, 1, 2000 },
        { 2, 7, 1, 3000 },
        { 2, 7, 4, 3001 },
        { 4, 5, 6, 4000 }, { 4, 6, 6, 4000 }, { 4, 7, 6, 4000 }, { 4, 7, 7, 4000 },
        { 4, 10, 8, 4001 },
        { 4, 11, 2, 4002 },
        { 5, 5, 8, 6000 },
        { 51, 3, 9, 7000 },
    };
    // resources at the start, by type
    static int[] startResources = { 0, 0, 5, 500, 0, 0 };
    // map geometry: [2], [3] map size in tiles, [4], [5] a step along x,
    // [6], [7] a step along y, [8], [9] a tile's pixel size
    static short[] mapGeometry = { 0, 0, 16, 16, 12, 6, -12, 6, 24, 12 };
    // sprites: {index, width, height, color, modules}
    private static int[][] spriteRows = {
        { 11, 10, 10, 0xF0D020, 1 }, { 14, 24, 12, 0x808080, 1 }, { 15, 12, 12, 0xA06030, 1 },
        { 17, 16, 16, 0xFFFFA0, 1 }, { 20, 96, 48, 0x906030, 5 }, { 21, 96, 48, 0x705020, 5 },
        { 30, 12, 12, 0xF0F0F0, 1 }, { 31, 12, 12, 0xE0A0A0, 1 }, { 32, 12, 12, 0x6060C0, 1 },
        { 40, 48, 24, 0xC04040, 1 }, { 41, 48, 24, 0x40A0C0, 1 }, { 42, 48, 24, 0xC040C0, 1 },
        { 43, 48, 24, 0xC0C040, 1 }, { 44, 48, 24, 0x40C040, 1 }, { 50, 24, 12, 0xB0A080, 1 },
        { 51, 16, 20, 0x206020, 1 }, { 52, 48, 24, 0xD0D0D0, 1 }, { 53, 16, 20, 0x909090, 1 },
        { 54, 24, 12, 0xE070A0, 1 }, { 147, 16, 16, 0xE02060, 1 }, { 148, 48, 24, 0xF8F8FF, 1 },
        { 150, 12, 20, 0x2040E0, 1 }, { 168, 10, 10, 0x60E0E0, 1 },
    };
    /**
     * Indexed by the sprite number in spriteRows column 0, so it needs a slot for the largest
     * number used, 168.
     */
    static Sprite[] sprites = new Sprite[170];
    // GUI layouts: [layout][element] = {sprite, frame, x, y, width, height};
    // layout 8 is the HUD, 5 the icons over actors, 6 the progress bar
    static short[][][] layouts = new short[9][40][];
    /**
     * Each row is {layout, element, sprite, frame, x, y, width, height}; the static block copies
     * the last six values over the default for that element.
     */
    private static short[][] layoutRows = {
        { 8, 6, 11, 11, 6, 2, 10, 10 }, { 8, 3, 11, 34, 66, 2, 10, 10 }, { 8, 23, 11, 17, 6, 14, 10, 10 },
        { 8, 24, 11, 51, 126, 2, 10, 10 }, { 8, 25, 11, 20, 126, 14, 10, 10 },
        { 6, 0, 11, 0, -20, -6, 40, 5 }, { 6, 1, 11, 0, -20, -6, 40, 5 }, { 7, 36, 11, 0, 0, -14, 10, 10 },
    };
    // texts: ids and strings
    private static int[] textIds = { 1, 2, 4, 15006, 15008, 15015, 15100, 15101, 15102, 15103, 15104, 15371, 15372, 15373 };
    /**
     * Parallel to textIds: getText returns the string at the same index as the matching id.
     */
    private static String[] texts = {
        "Pen", "Fun building", "Decoration", "{%0}: the builder is busy", "{%0} is complete!",
        "An animal joined the {%0}!", "Buying gems...", "The purchase failed", "+{%0} gems",
        "Not enough to pay", "The spot is taken", "The gift holds {%0} coins!",
        "Opened early: {%0} coins, {%1} XP", "The gift holds {%0} gold!",
    };

    static {
        // Generates the fun building rows. For example, i = 0 gives id 3000, size 2x2, tier 0,
        // price 100 in columns 5 and 7, time 1, reward 10, sprite 40. i = 1 gives 2x3, tier 2,
        // price 150, time 3, reward 15, sprite 41. Rows 20 and 21 get price 0, so shopIds leaves
        // them out.
        for (int i = 0; i < 22; i++) {
            boolean special = i >= 20;
            short price = (short) (special ? 0 : 100 + 50 * i);
            funBuildingRows[i] = new short[] { (short) (3000 + i), 2, (short) (2 + (i & 1)), (short) (i == 1 ? 2 : 0), 0, price, 0, price,
                (short) (i == 0 ? 1 : 2 + i), (short) (10 + 5 * i), (short) (40 + (i % 5)), 0, 0, 10, 1 };
        }
        for (int i = 0; i < spriteRows.length; i++) {
            int[] r = spriteRows[i];
            // Each sprite is built from its row's width, height, color and module count, and
            // stored in the slot of its own number.
            sprites[r[0]] = new Sprite(r[1], r[2], r[3], r[4]);
        }
        // Gives every element of every layout a default: sprite 11, frame 40 + (e & 15), 12x12 at
        // (-6, -12). This way elements missing from layoutRows still draw and have bounds; element
        // 17, for example, gets frame 41.
        for (int l = 0; l < layouts.length; l++) {
            for (int e = 0; e < layouts[l].length; e++) {
                layouts[l][e] = new short[] { 11, (short) (40 + (e & 15)), -6, -12, 12, 12 };
            }
        }
        // Must run after the defaults above, because these rows overwrite them.
        for (int i = 0; i < layoutRows.length; i++) {
            short[] r = layoutRows[i];
            layouts[r[0]][r[1]] = new short[] { r[2], r[3], r[4], r[5], r[6], r[7] };
        }
    }

    //----------------------------------------------------------------------
    // Play state
    //----------------------------------------------------------------------

    // 3 = an object is being placed: placing, which stood at savedTileX/Y
    static int currentVillageState;
    /**
     * The object under placement while currentVillageState is 3; it is null otherwise.
     */
    static Actor placing;
    /**
     * The tile pickUp took the object from, used to put it back on cancel and to set dragging.
     */
    static int savedTileX;
    static int savedTileY;
    // how the placed object came: 1 bought, 2 from storage, 7 moved
    private static int editMode;
    /**
     * The popup set by setNextState, waiting for pollState to take it.
     */
    private static int nextState;
    /**
     * The actor whose kind names the popup's subject in setNextState.
     */
    private static Actor popupActor;
    // the pen whose finished upgrade was collected
    static Actor upgradedPen;
    // item drops on a reward: always, or never; the pickup sound held for one at the end
    static boolean alwaysDrop;
    static boolean holdPickupSound;
    static boolean noDrops;
    static int[] tempPoint = new int[2];
    /**
     * Scratch rectangle {left, top, right, bottom} that fillElementBounds overwrites for each
     * element hit-tested.
     */
    static int[] rectBuf2 = new int[4];
    // snow piles standing, and the hint at the first one
    static int snowCount;
    static boolean snowHintEnabled = true;
    static boolean snowHintShown;
    static Actor snowHintPile;
    static int snowHintX;
    static int snowHintY;
    static int cachedScreenX;
    static int cachedScreenY;
    /**
     * Set on confirm when the object ends on a tile other than savedTileX/Y.
     */
    static boolean dragging;
    static int footprintFrame;
    static int actorX;
    static int actorY;
    /**
     * Where pointAt puts the tutorial pointer.
     */
    static int pointerX;
    static int pointerY;
    // [0] the village was made, [1] last save, [2] the gift was opened
    static long[] timestamps = new long[3];
    // the message shown
    static String message;
    /**
     * Set by setOffset.
     */
    static int offsetX;
    static int offsetY;
    // ms the HUD shows the last gain
    static int hudTimer;
    /**
     * -1 means no tutorial; advanceStage counts up from here.
     */
    private static int tutorialStage = -1;

    // the tile cursor, the camera and its move, the last tap
    static int cursorX = 6;
    /**
     * The tile the cursor is on; moveCursor keeps it inside the map for the size of the object
     * being placed.
     */
    static int cursorY = 5;
    /**
     * The view's top-left corner in map pixels; toLocalX/Y subtract it.
     */
    private static int camX;
    private static int camY;
    /**
     * The current camera move runs from camFrom to camTo over camDuration ms, with camTime
     * elapsed.
     */
    private static int camFromX;
    private static int camFromY;
    private static int camToX;
    private static int camToY;
    private static int camTime;
    private static int camDuration;
    /**
     * The last pointer press, in screen pixels. -1 means none; update clears it, so a press counts
     * for the draws before the next update.
     */
    private static int tapX = -1;
    private static int tapY = -1;
    /**
     * The layout element the last tap hit, kept until clearSelection.
     */
    private static int tapLayout = -1;
    private static int tapElement = -1;
    /**
     * Ms since the last snow spawn check.
     */
    private static int snowTimer;

    /**
     * One byte of flag bits per tile, row by row: index ty * width + tx.
     */
    private static byte[] physics;
    // the actors ticked and drawn every step (flag 8), and the selection (flag 1)
    static Vector listed = new Vector();
    static Vector selection = new Vector();
    /**
     * Runs through the list from shopIds, one id for each shop opening.
     */
    private static int shopIndex;
    /**
     * The object under the cursor, marked with flag 128.
     */
    private static Actor selected;

    /**
     * Bit 8: the village record needs saving. Bit 16: the Hud record needs saving.
     */
    private static int dirtyFlags;
    /**
     * Set by stopSounds or a failed tone, and cleared by onResume.
     */
    private static boolean muted;
    /**
     * Record ids in the record store; writeRecord creates empty records up to the id it needs.
     */
    static final int villageRecord = 1;
    static final int hudRecord = 2;
    static final int timeRecord = 3;

    private MIDlet midlet;
    private Display display;
    private Thread thread;

    public GameScreen(MIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        // instance must be set before loadVillage, whose centerCameraSmooth reads the canvas size
        // from it.
        instance = this;
        // A nonzero exitCode would make the first tick stop the loop.
        exitCode = 0;
        setFullScreenMode(true);
        loadVillage();
    }

    //----------------------------------------------------------------------
    // Start, pause, exit
    //----------------------------------------------------------------------

    public final void start() {
        // Makes the canvas visible before the loop starts ticking it.
        display.setCurrent(this);
        onResume();
    }

    public final void onResume() {
        muted = false;
        running = true;
        // Starts a thread only when none is alive, so repeated resumes never run two loops.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(new TickRunner());
            thread.start();
        }
    }

    public final void onStop() {
        // Only clears running; exitCode is left alone.
        running = false;
    }

    // Stops the sound.
    public static void stopSounds() {
        // Lasts until the next onResume clears it.
        muted = true;
    }

    //----------------------------------------------------------------------
    // The village
    //----------------------------------------------------------------------

    private static void loadVillage() {
        // Empties everything a previous load left, then sizes the physics grid to the map: 16 * 16
        // = 256 tiles.
        Actor.unlinkAll();
        listed.removeAllElements();
        selection.removeAllElements();
        physics = new byte[mapGeometry[2] * mapGeometry[3]];
        snowCount = 0;
        currentVillageState = 0;
        placing = null;
        // Each read gives null when the record is absent, empty or unreadable.
        byte[] village = readRecord(villageRecord);
        byte[] hud = readRecord(hudRecord);
        byte[] time = readRecord(timeRecord);
        // A saved village needs both the village and the Hud records; the time record alone does
        // not count.
        boolean saved = village != null && hud != null;
        if (saved) {
            Hud.load(hud);
            // The first 4 bytes hold the object count, so reading starts at 4 and runs to the end
            // of the data. readState returns how many bytes it used, and any actor that is not a
            // pen, fun building or decoration is recycled.
            for (int off = 4; off < village.length;) {
                Actor a = Actor.allocActor();
                off += a.readState(village, off);
                if (!a.isPen() && !a.isFunBuilding() && !a.isDecoration()) {
                    a.recycle();
                }
            }
            // Roads are joined only after every saved object is back on the map.
            Actor.connectRoads(null);
        } else {
            Hud.reset();
            // A new village starts with fresh timestamps, and its creation time is slot 0.
            timestamps = new long[3];
            timestamps[0] = serverTimeMillis();
        }
        if (time != null) {
            // Three big-endian longs at offsets 0, 8 and 16 replace the timestamps, whether or not
            // the village was saved.
            for (int i = 0; i < timestamps.length; i++) {
                timestamps[i] = readLong(time, i * 8);
            }
        }
        for (int i = 0; i < villageRows.length; i++) {
            short[] r = villageRows[i];
            // Characters are never saved, so they are recreated on every load. The flat family,
            // such as row {51, 3, 9, 7000}, comes back only while timestamps[2] is still 0. Pens,
            // fun buildings and decorations come from these rows only for a new village.
            if (r[0] == 5 || (r[0] == 51 && timestamps[2] == 0)) {
                Actor a = Actor.createWithId(r[0], r[3]);
                placeAt(a, r[1], r[2]);
            } else if (!saved && r[0] < 5) {
                // A starting pen whose level count is 0 gets its level set up first.
                if (r[0] == 1 && Hud.getLevelCount(r[3]) == 0) {
                    Hud.initLevel(r[3]);
                }
                Actor a = Actor.createFromType(r[3]);
                placeAt(a, r[1], r[2]);
                a.pushMask();
                // Non-decoration objects are made ready at once; decorations are not.
                if (!a.isDecoration()) {
                    a.setReady();
                }
            }
        }
        // A new village is marked for saving both records, so the next save writes it.
        if (!saved) {
            Actor.connectRoads(null);
            markDirty(8);
            markDirty(16);
        }
        // A duration of 0 jumps the camera onto the cursor tile without a move.
        centerCameraSmooth(0, tileToScreenX(cursorX, cursorY), tileToScreenY(cursorX, cursorY));
    }

    private static void placeAt(Actor a, int tx, int ty) {
        // The tile is set first; the snap and the render order are then worked out from it.
        a.setTile(tx, ty);
        a.snapToTile();
        a.updateRenderOrder();
    }

    //----------------------------------------------------------------------
    // The step
    //----------------------------------------------------------------------

    protected final void update() {
        // Ticks from a copy, so actors that join or leave listed during a tick do not upset the
        // loop.
        Actor[] all = new Actor[listed.size()];
        listed.copyInto(all);
        for (int i = 0; i < all.length; i++) {
            if (all[i].hasFlag(8)) {
                all[i].tickState();
            }
        }
        // pickups that reached the HUD
        for (Actor a = Actor.slots[5]; a != null;) {
            // Takes next before recycling, because recycling can change a's link.
            Actor next = a.next;
            if (a.kind == 7 && a.state == 4) {
                a.recycle();
            }
            a = next;
        }
        // Linear camera move. For example, going from 0 to 120 over 150 ms, 50 ms in, camX is 0 +
        // 120 * 50 / 150 = 40. camTime stops at camDuration, and a duration of 0 never enters
        // here.
        if (camTime < camDuration) {
            camTime = Math.min(camDuration, camTime + frameDelta);
            camX = camFromX + (camToX - camFromX) * camTime / camDuration;
            camY = camFromY + (camToY - camFromY) * camTime / camDuration;
        }
        snowTimer += frameDelta;
        // The timer resets even when maxSnow piles already stand, so the next spawn waits a full
        // delay.
        if (snowTimer >= Config.snowDelayMs) {
            snowTimer = 0;
            if (snowCount < Config.maxSnow) {
                Actor.spawnSnow();
            }
        }
        // The hint goes away once its pile is gone or has stopped being kind 11.
        if (snowHintShown && (snowHintPile == null || snowHintPile.kind != 11)) {
            snowHintShown = false;
        }
        if (hudTimer > 0) {
            // May drop below 0; only a positive value keeps the gain shown.
            hudTimer -= frameDelta;
        }
        // A tap is used by the draws since it came, then dropped.
        tapX = -1;
        tapY = -1;
    }

    protected final void draw(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x3C8C3C);
        g.fillRect(0, 0, w, h);
        // the ground: the map's tile lines
        g.setColor(0x50A050);
        // Draws width + 1 lines along y and height + 1 lines along x, so a 16x16 map gets 17 lines
        // each way.
        for (int i = 0; i <= mapGeometry[2]; i++) {
            g.drawLine(toLocalX(tileToScreenX(i, 0)), toLocalY(tileToScreenY(i, 0)),
                    toLocalX(tileToScreenX(i, mapGeometry[3])), toLocalY(tileToScreenY(i, mapGeometry[3])));
        }
        for (int i = 0; i <= mapGeometry[3]; i++) {
            g.drawLine(toLocalX(tileToScreenX(0, i)), toLocalY(tileToScreenY(0, i)),
                    toLocalX(tileToScreenX(mapGeometry[2], i)), toLocalY(tileToScreenY(mapGeometry[2], i)));
        }
        // static actors, then the listed ones in draw order
        for (int s = 0; s < 8; s++) {
            // Actors that are not listed are drawn first, slot by slot in link order, with
            // deferred rendering.
            for (Actor a = Actor.slots[s]; a != null; a = a.next) {
                if (!a.hasFlag(8)) {
                    a.render(true);
                }
            }
        }
        // A stable insertion sort by drawOrder; actors with equal drawOrder keep their order in
        // listed.
        Actor[] all = new Actor[listed.size()];
        listed.copyInto(all);
        for (int i = 1; i < all.length; i++) {
            Actor a = all[i];
            int j = i - 1;
            for (; j >= 0 && all[j].drawOrder > a.drawOrder; j--) {
                all[j + 1] = all[j];
            }
            all[j + 1] = a;
        }
        for (int i = 0; i < all.length; i++) {
            all[i].render(false);
        }
        // Icons go in a second pass, so they lie over every actor.
        for (int i = 0; i < all.length; i++) {
            all[i].drawStatusIcon();
        }
        // the cursor, and the spot of each selected object
        drawFootprint(g, cursorX, cursorY, 1, 1, 0xFFFFFF);
        // A selected object's footprint is white where it fits and red where isFree rejects it.
        for (int i = 0; i < selection.size(); i++) {
            Actor a = (Actor) selection.elementAt(i);
            drawFootprint(g, a.tileX, a.tileY, a.tileW, a.tileH, isFree(a) ? 0xFFFFFF : 0xFF0000);
        }
        if (snowHintShown) {
            // Layout 5, element 8, drawn at the first snow pile's point.
            drawIcon(g, 5, 8, false, false, toLocalX(snowHintX), toLocalY(snowHintY));
        }
        Hud.draw(g);
        if (message != null) {
            g.setColor(0xFFFFFF);
            // The message stays on screen until something replaces it.
            g.drawString(message, w >> 1, h - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void drawFootprint(Graphics g, int tx, int ty, int tw, int th, int color) {
        // Joins the four corners of the tile rectangle. With the default geometry, tile (0, 0) of
        // size 1 has corners (192, 0), (204, 6), (192, 12) and (180, 6): a diamond 24 pixels wide
        // and 12 high.
        int x0 = toLocalX(tileToScreenX(tx, ty));
        int y0 = toLocalY(tileToScreenY(tx, ty));
        int x1 = toLocalX(tileToScreenX(tx + tw, ty));
        int y1 = toLocalY(tileToScreenY(tx + tw, ty));
        int x2 = toLocalX(tileToScreenX(tx + tw, ty + th));
        int y2 = toLocalY(tileToScreenY(tx + tw, ty + th));
        int x3 = toLocalX(tileToScreenX(tx, ty + th));
        int y3 = toLocalY(tileToScreenY(tx, ty + th));
        g.setColor(color);
        g.drawLine(x0, y0, x1, y1);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x0, y0);
    }

    //----------------------------------------------------------------------
    // Controls
    //----------------------------------------------------------------------

    protected final void keyPressed(int key) {
        // Holds the same lock as tick and paint, so key handling never runs in the middle of an
        // update or a draw.
        synchronized (GameCanvas.class) {
            // Direction keys work in every state; while an object is being placed, moveCursor
            // carries it along.
            int dx = (key == Config.leftKey) ? -1 : (key == Config.rightKey) ? 1 : 0;
            int dy = (key == Config.upKey) ? -1 : (key == Config.downKey) ? 1 : 0;
            if (dx != 0 || dy != 0) {
                moveCursor(dx, dy);
            } else if (currentVillageState == 3) {
                placingKey(key);
            } else if (key == Config.fireKey) {
                tapTile(cursorX, cursorY);
            } else if (key == Config.leftSoftKey) {
                // Picks up the object under the cursor to move it; an empty tile opens the shop
                // instead.
                Actor a = actorAt(cursorX, cursorY);
                if (a != null) {
                    pickUp(a);
                } else {
                    openShop();
                }
            } else if (key == Config.rightSoftKey) {
                ((GloftIAPM) midlet).destroyApp(true);
                midlet.notifyDestroyed();
            } else if (key == KEY_POUND) {
                Actor a = actorAt(cursorX, cursorY);
                // The pen shows its new level count only if Hud.startUpgrade accepts the upgrade.
                if (a != null && a.isPen() && Hud.startUpgrade(a.objId)) {
                    a.setPhase(Hud.getLevelCount(a.objId));
                    a.setActive(true);
                }
            } else if (key == KEY_NUM0) {
                Store.buy(Config.gemPack);
            }
        }
        // Repaints outside the lock.
        repaint();
    }

    protected final void pointerPressed(int x, int y) {
        synchronized (GameCanvas.class) {
            // The tap is kept for the hit tests made while drawing layout elements.
            tapX = x;
            tapY = y;
            if (currentVillageState != 3) {
                // Searches from the end of listed, and only the first actor found under the map
                // point (screen point plus camera) gets flag 512. Nothing is flagged while
                // placing.
                for (int i = listed.size() - 1; i >= 0; i--) {
                    Actor a = (Actor) listed.elementAt(i);
                    if (a.canInteractAt(x + camX, y + camY)) {
                        a.setFlag(512);
                        break;
                    }
                }
            }
        }
        repaint();
    }

    private static void moveCursor(int dx, int dy) {
        Actor a = placing;
        // The bounds check uses the size of the object being placed. A 2x3 object on a 16-tile map
        // can reach tx 14 at most, and a move that would pass an edge is dropped whole.
        int w = (a != null) ? a.tileW : 1;
        int h = (a != null) ? a.tileH : 1;
        int tx = cursorX + dx;
        int ty = cursorY + dy;
        if (tx < 0 || ty < 0 || tx + w > mapGeometry[2] || ty + h > mapGeometry[3]) {
            return;
        }
        cursorX = tx;
        cursorY = ty;
        if (a != null) {
            placeAt(a, tx, ty);
        }
        // the object under the cursor is the selected one
        if (selected != null) {
            // Flag 128 moves from the old object under the cursor to the new one, if any.
            selected.clearFlag(128);
        }
        selected = actorAt(tx, ty);
        if (selected != null) {
            selected.setFlag(128);
        }
        // Follows the cursor with a 150 ms camera move.
        centerCameraSmooth(150, tileToScreenX(tx, ty), tileToScreenY(tx, ty));
    }

    // Fire: the object on the tile answers the tap.
    private static void tapTile(int tx, int ty) {
        // Only the last listed actor on the tile gets the tap flag.
        for (int i = listed.size() - 1; i >= 0; i--) {
            Actor a = (Actor) listed.elementAt(i);
            if (a.containsTile(tx, ty)) {
                a.setFlag(512);
                return;
            }
        }
    }

    // The pen, fun building or decoration on a tile.
    private static Actor actorAt(int tx, int ty) {
        // The first match in slot and link order wins; characters and other actors are ignored.
        for (int s = 0; s < 8; s++) {
            for (Actor a = Actor.slots[s]; a != null; a = a.next) {
                if ((a.isPen() || a.isFunBuilding() || a.isDecoration()) && a.containsTile(tx, ty)) {
                    return a;
                }
            }
        }
        return null;
    }

    private static void pickUp(Actor a) {
        // Saves the original tile so that cancelling puts the object back and confirming can tell
        // whether it moved.
        savedTileX = a.tileX;
        savedTileY = a.tileY;
        cursorX = a.tileX;
        cursorY = a.tileY;
        a.rebuildMask();
        beginPlacing(a, 7);
    }

    // The next object in storage, or the next one the shop sells.
    private static void openShop() {
        int id;
        int mode = 1;
        // Storage comes first, in mode 2. The entry is only read here, so cancelling leaves it in
        // storage.
        if (!Hud.storage.isEmpty()) {
            id = ((Integer) Hud.storage.elementAt(0)).intValue();
            mode = 2;
        } else {
            int[] ids = shopIds();
            // With the tables as they are there are 28 ids (3 pens, 20 fun buildings, 5
            // decorations), so the 29th opening comes back to 2000.
            id = ids[shopIndex++ % ids.length];
        }
        Actor a = Actor.createFromType(id);
        // Pulls the start tile in so the object fits on the map; width 3 at cursorX 15 starts at
        // 13.
        int tx = Math.min(cursorX, mapGeometry[2] - a.tileW);
        int ty = Math.min(cursorY, mapGeometry[3] - a.tileH);
        cursorX = tx;
        cursorY = ty;
        placeAt(a, tx, ty);
        beginPlacing(a, mode);
    }

    // The ids of every row with a price.
    private static int[] shopIds() {
        Vector v = new Vector();
        for (int i = 0; i < animalRows.length; i++) {
            // A pen counts if its coin, gold or gem price is set. 2081 is included on its gold
            // price alone.
            if (animalRows[i][3] + animalRows[i][4] + animalRows[i][16] > 0) {
                v.addElement(new Integer(animalRows[i][0]));
            }
        }
        for (int i = 0; i < funBuildingRows.length; i++) {
            if (funBuildingRows[i][5] + funBuildingRows[i][6] > 0) {
                v.addElement(new Integer(funBuildingRows[i][0]));
            }
        }
        for (int i = 0; i < decorationRows.length; i++) {
            if (decorationRows[i][5] + decorationRows[i][6] + decorationRows[i][9] > 0) {
                v.addElement(new Integer(decorationRows[i][0]));
            }
        }
        int[] ids = new int[v.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return ids;
    }

    /**
     * Entering state 3 sends keys to placingKey until endPlacing.
     */
    private static void beginPlacing(Actor a, int mode) {
        editMode = mode;
        dragging = false;
        Actor.dirty = false;
        placing = a;
        currentVillageState = 3;
        a.enlist();
    }

    private static void placingKey(int key) {
        Actor a = placing;
        if (key == Config.fireKey) {
            // A blocked spot shows text 15104 and keeps the object in placement.
            if (!isFree(a)) {
                message = getText(15104);
                return;
            }
            // Only a bought object is paid for. If paying fails, text 15103 is shown, and the gem
            // pack store opens when the row has a gem price.
            if (editMode == 1 && !a.payCost(false)) {
                message = getText(15103);
                int row = animalRowOf(a.objId);
                int d = decorationRowOf(a.objId);
                if ((row >= 0 && animalRows[row][16] > 0) || (d >= 0 && decorationRows[d][9] > 0)) {
                    Store.buy(Config.gemPack);
                }
                return;
            }
            dragging = a.tileX != savedTileX || a.tileY != savedTileY;
            // A move passes 0; shop and storage placements pass their mode, 1 or 2.
            a.onAction(editMode == 7 ? 0 : editMode);
            a.pushMask();
            endPlacing(a);
        } else if (key == Config.rightSoftKey) {
            // Cancelling a move puts the object back on its saved tile; cancelling a shop or
            // storage object removes it.
            if (editMode == 7) {
                placeAt(a, savedTileX, savedTileY);
                a.pushMask();
                endPlacing(a);
            } else {
                endPlacing(a);
                a.recycle();
            }
        } else if (key == Config.clearKey && editMode != 1) {
            if (editMode == 7) {
                Hud.storage.addElement(new Integer(a.objId));
                markDirty(16);
            }
            endPlacing(a);
            a.recycle();
        } else if (key == KEY_STAR) {
            // Swaps the object's width and height.
            a.swapTileSize();
        }
    }

    private static void endPlacing(Actor a) {
        // Clears the placing state whichever way placement ended, and marks the village for
        // saving.
        a.deselect();
        placing = null;
        currentVillageState = 0;
        // A road that is placed or removed changes its neighbours' joins.
        if (a.isRoad()) {
            Actor.connectRoads(null);
        }
        markDirty(8);
    }

    // The object's tiles are on the map, free, and clear of the characters.
    static boolean isFree(Actor a) {
        // Every tile must be on the map with a physics byte of 0, so any flag bit blocks it. Then
        // no character or flat family may guard the area.
        for (int x = a.tileX; x < a.tileX + a.tileW; x++) {
            for (int y = a.tileY; y < a.tileY + a.tileH; y++) {
                if (!isInBounds(x, y) || getPhysicsFlags(x, y) != 0) {
                    return false;
                }
            }
        }
        for (int i = 0; i < listed.size(); i++) {
            Actor c = (Actor) listed.elementAt(i);
            if ((c.isCharacter() || c.isFlat()) && c.isInGuardArea(a.tileX, a.tileY, a.tileW, a.tileH)) {
                return false;
            }
        }
        return true;
    }

    //----------------------------------------------------------------------
    // World and map
    //----------------------------------------------------------------------

    static int tileToScreenX(int tx, int ty) {
        // Shifts x by map height * tile width / 2 = 16 * 24 / 2 = 192, so the far left corner (0,
        // 16) lands on x 0. Tile (tx, ty) then starts at x = 192 + 12tx - 12ty.
        return mapGeometry[3] * mapGeometry[8] / 2 + tx * mapGeometry[4] + ty * mapGeometry[6];
    }

    static int tileToScreenY(int tx, int ty) {
        // With the default geometry, y = 6tx + 6ty.
        return tx * mapGeometry[5] + ty * mapGeometry[7];
    }

    static int tileCenterX(int tx, int ty) {
        // With the steps 12 and -12 the added term is 0, so the centre x equals the corner x.
        return tileToScreenX(tx, ty) + (mapGeometry[4] + mapGeometry[6]) / 2;
    }

    static int toLocalX(int x) {
        return x - camX;
    }

    static int toLocalY(int y) {
        return y - camY;
    }

    static int getCameraX() {
        return camX;
    }

    static int getCameraY() {
        return camY;
    }

    static void centerCameraSmooth(int ms, int x, int y) {
        // Before the canvas exists, the screen size comes from Config.
        int w = (instance != null) ? instance.getWidth() : Config.screenWidth;
        int h = (instance != null) ? instance.getHeight() : Config.screenHeight;
        camFromX = camX;
        camFromY = camY;
        // The target is a top-left corner that puts (x, y) at the middle of the screen.
        camToX = x - w / 2;
        camToY = y - h / 2;
        camTime = 0;
        camDuration = ms;
        // A duration of 0 or less moves the camera at once; update skips the move because camTime
        // is not below camDuration.
        if (ms <= 0) {
            camX = camToX;
            camY = camToY;
        }
    }

    static boolean isInBounds(int tx, int ty) {
        return tx >= 0 && ty >= 0 && tx < mapGeometry[2] && ty < mapGeometry[3];
    }

    // Off the map counts as blocked ground.
    static byte getPhysicsFlags(int tx, int ty) {
        // Tiles off the map read as flag 1, so isFree and isBlocked treat them as blocked.
        return isInBounds(tx, ty) ? physics[ty * mapGeometry[2] + tx] : 1;
    }

    static void setPhysicsFlags(int x, int y, int w, int h, int mask) {
        for (int tx = x; tx < x + w; tx++) {
            for (int ty = y; ty < y + h; ty++) {
                if (isInBounds(tx, ty)) {
                    // Parts of the area off the map are skipped without error.
                    physics[ty * mapGeometry[2] + tx] |= mask;
                }
            }
        }
    }

    static void clearPhysicsFlags(int x, int y, int w, int h, int mask) {
        for (int tx = x; tx < x + w; tx++) {
            for (int ty = y; ty < y + h; ty++) {
                clearPhysicsFlag(tx, ty, mask);
            }
        }
    }

    static void clearPhysicsFlag(int x, int y, int mask) {
        if (isInBounds(x, y)) {
            // Clears only the given bits and leaves the rest of the tile's flags.
            physics[y * mapGeometry[2] + x] &= ~mask;
        }
    }

    static boolean isBlocked(int tx, int ty, int mask) {
        return (getPhysicsFlags(tx, ty) & mask) != 0;
    }

    static boolean hitTestRect(int x, int y, int[] rect) {
        // rect is {left, top, right, bottom}; right and bottom are outside it.
        return x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
    }

    static void addActor(Actor a) {
        listed.addElement(a);
    }

    static void removeActor(Actor a) {
        listed.removeElement(a);
    }

    static void removeFromSelection(Actor a) {
        selection.removeElement(a);
    }

    //----------------------------------------------------------------------
    // Data tables
    //----------------------------------------------------------------------

    static int animalRowOf(int id) {
        // Callers treat a negative row as no such id.
        return Hud.findRow(animalRows, id);
    }

    static int funBuildingRowOf(int id) {
        return Hud.findRow(funBuildingRows, id);
    }

    static int decorationRowOf(int id) {
        return Hud.findRow(decorationRows, id);
    }

    // 2 marks a farm, 3 a tower.
    static int tierOf(int id) {
        // Fun buildings are checked before decorations, and pen ids give 0. For example, 3001
        // gives 2 and 4002 gives 3.
        int row = funBuildingRowOf(id);
        if (row >= 0) {
            return funBuildingRows[row][3];
        }
        row = decorationRowOf(id);
        return (row >= 0) ? decorationRows[row][3] : 0;
    }

    //----------------------------------------------------------------------
    // Popups, goals, tutorial
    //----------------------------------------------------------------------

    static boolean isState(int n) {
        // isState(7) means the placed object is being moved.
        return editMode == n;
    }

    // Shows popup n about the actor set by setNextScreen.
    static void setNextState(int n) {
        nextState = n;
        // The popup text is id 15000 + n, with its first {%0} replaced by the name of the actor's
        // kind. For example, n = 8 on a kind 1 actor gives "Pen is complete!". An unknown kind
        // gives an empty name.
        String name = (popupActor != null) ? getText(popupActor.kind) : "";
        message = replaceFirst(getText(15000 + n), "{%0}", name);
    }

    static void setNextScreen(Actor a) {
        popupActor = a;
    }

    // Takes the pending popup state.
    static int pollState() {
        // Clears the popup while returning it, so each popup is taken once.
        int n = nextState;
        nextState = 0;
        return n;
    }

    static void checkFinish(int type, int id) {
        // Every goal row whose event and id match counts one more, up to its target. Goal 2 (event
        // 3, any id, count 5) stops counting after the fifth event.
        for (int g = 0; g < goalRows.length; g++) {
            short[] r = goalRows[g];
            if (r[2] == type && (r[3] == -1 || r[3] == id) && Hud.goalCounts[g] < r[4]) {
                Hud.goalCounts[g]++;
                markDirty(16);
            }
        }
    }

    // 0 = open, 1 = done
    static int getGoalState(int goalId) {
        int g = Hud.findRow(goalRows, goalId);
        // Hud.goalCounts is indexed by goal row, not by goal id.
        return (Hud.goalCounts[g] >= goalRows[g][4]) ? 1 : 0;
    }

    // A tutorial is running: production timers hold.
    static boolean isTutorialRunning() {
        // Any stage from 0 up counts as running.
        return tutorialStage >= 0;
    }

    static boolean isStage(int n) {
        return tutorialStage == n;
    }

    static void advanceStage() {
        tutorialStage++;
    }

    // Days since the village was made.
    static int getDaysPlayed() {
        // Whole days by integer division: 47 hours gives 1.
        return (int) ((serverTimeMillis() - timestamps[0]) / 86400000L);
    }

    static boolean isSpecialId(int n) {
        return isStage(n);
    }

    static void notifyEvent(int n) {
        // Advances only when the event matches the current stage, so events out of order change
        // nothing.
        if (isStage(n)) {
            advanceStage();
        }
    }

    //----------------------------------------------------------------------
    // UI drawing
    //----------------------------------------------------------------------

    static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    static void drawIcon(Graphics g, int layout, int element, boolean flipX, boolean flipY, int x, int y) {
        short[] e = layouts[layout][element];
        // Draws at the element's x offset plus half its width and at its y offset. Bit 1 flips
        // horizontally and bit 2 vertically. A default element at (x, y) therefore draws at (x, y
        // - 12).
        sprites[e[0]].paint(g, e[1], x + e[2] + e[4] / 2, y + e[3], (flipX ? 1 : 0) | (flipY ? 2 : 0));
    }

    static void drawIconAt(Graphics g, int layout, int element, boolean flip, int x, int y) {
        short[] e = layouts[layout][element];
        // Ignores the element's offsets and draws at x, y.
        sprites[e[0]].paint(g, e[1], x, y, flip ? 1 : 0);
    }

    static void drawRange(int layout, int from, int to, int x, int y, int value, int anchor) {
        // Draws only while graphics is set, which is during paint. The value goes at the y offset
        // of element to, centred unless anchor is something other than -1.
        drawRowsUntilTap(layout, from, to, x, y);
        if (graphics != null) {
            graphics.setColor(0);
            graphics.drawString(String.valueOf(value), x, y + layouts[layout][to][3],
                    (anchor == -1) ? (Graphics.TOP | Graphics.HCENTER) : anchor);
        }
    }

    // Draws the elements; returns the one under the last tap, or -1.
    static int drawRowsUntilTap(int layout, int from, int to, int x, int y) {
        // Hit-tests even when graphics is null, so calls outside paint still find taps. When
        // elements overlap, the last one drawn wins.
        int hit = -1;
        for (int e = from; e <= to; e++) {
            if (graphics != null) {
                drawIcon(graphics, layout, e, false, false, x, y);
            }
            fillElementBounds(rectBuf2, layout, e);
            if (tapX >= 0 && tapX >= x + rectBuf2[0] && tapX < x + rectBuf2[2]
                    && tapY >= y + rectBuf2[1] && tapY < y + rectBuf2[3]) {
                hit = e;
                tapLayout = layout;
                tapElement = e;
            }
        }
        return hit;
    }

    static void linkIcons(int layout, int element, int toLayout, int toElement) {
        // Copies the position only; the size stays.
        layouts[layout][element][2] = layouts[toLayout][toElement][2];
        layouts[layout][element][3] = layouts[toLayout][toElement][3];
    }

    static void fillElementBounds(int[] rect, int layout, int element) {
        short[] e = layouts[layout][element];
        // Bounds are relative to the draw point. Progress bar element (6, 0), for example, gives
        // {-20, -6, 20, -1}.
        rect[0] = e[2];
        rect[1] = e[3];
        rect[2] = e[2] + e[4];
        rect[3] = e[3] + e[5];
    }

    // The tutorial's pointer: at x, y, n lines above.
    static void pointAt(int x, int y, int n) {
        pointerX = x;
        // Raises the pointer n times the height of layout 5 element 9; with the default 12, n = 2
        // lifts it 24 pixels.
        pointerY = y - n * layouts[5][9][5];
    }

    static void showActorInfo(Actor a) {
        // Rounds the remaining ms up to whole seconds, then shows m:ss: 61001 ms gives 62 s,
        // "1:02".
        long s = (a.getRemainingTime() + 999) / 1000;
        message = getText(a.kind) + " " + (s / 60) + ":" + ((s % 60 < 10) ? "0" : "") + (s % 60);
    }

    static boolean matchesInput(int layout, int element, int index) {
        // Compares layout and element only; index plays no part.
        return tapLayout == layout && tapElement == element;
    }

    // Moves the cursor to the tile under the last tap.
    static void selectTileFromInput() {
        // Solves the tile mapping backwards using its determinant, 12 * 6 - 6 * -12 = 144. The
        // point (0, 12) from the origin gives tx = (0 * 6 - 12 * -12) / 144 = 1 and ty = (12 * 12
        // - 0) / 144 = 1, which is tile (1, 1). An off-map result leaves the cursor where it is.
        int x = tapX + camX - tileToScreenX(0, 0);
        int y = tapY + camY - tileToScreenY(0, 0);
        int tx = (x * mapGeometry[7] - y * mapGeometry[6]) / (mapGeometry[4] * mapGeometry[7] - mapGeometry[5] * mapGeometry[6]);
        int ty = (y * mapGeometry[4] - x * mapGeometry[5]) / (mapGeometry[4] * mapGeometry[7] - mapGeometry[5] * mapGeometry[6]);
        if (isInBounds(tx, ty)) {
            cursorX = tx;
            cursorY = ty;
        }
        clearSelection();
    }

    static void clearSelection() {
        // Forgets which element the last tap hit.
        tapLayout = -1;
        tapElement = -1;
    }

    //----------------------------------------------------------------------
    // Text
    //----------------------------------------------------------------------

    static String getText(int id) {
        // A linear search; an unknown id gives the empty string.
        for (int i = 0; i < textIds.length; i++) {
            if (textIds[i] == id) {
                return texts[i];
            }
        }
        return "";
    }

    static String replaceFirst(String s, String key, String value) {
        // Replaces only the first occurrence; a string without the key comes back as it is.
        int i = s.indexOf(key);
        if (i < 0) {
            return s;
        }
        return s.substring(0, i) + value + s.substring(i + key.length());
    }

    // 1234567 -> "1,234,567"
    static String formatNumber(int n) {
        String s = String.valueOf(Math.abs(n));
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // A comma goes before each digit whose count of remaining digits is a multiple of 3.
            // For 1234567, those are i = 1 (6 left) and i = 4 (3 left).
            if (i > 0 && (s.length() - i) % 3 == 0) {
                b.append(',');
            }
            b.append(s.charAt(i));
        }
        return (n < 0 ? "-" : "") + b.toString();
    }

    static String getIntText() {
        return "INT:" + Hud.getPlayerLevel();
    }

    static void onIdle() {
        log("reward at level " + getIntText());
    }

    static void log(String s) {
        System.out.println(s);
    }

    //----------------------------------------------------------------------
    // Time and sound
    //----------------------------------------------------------------------

    static long serverTimeMillis() {
        // The device clock.
        return System.currentTimeMillis();
    }

    // Keeps the last gain on the HUD for at least ms.
    static void holdGain(long ms) {
        // Only lengthens the current hold, never shortens it.
        hudTimer = Math.max(hudTimer, (int) ms);
    }

    static void playSound(int id) {
        requestSound(id, 1);
    }

    // A tone for each sound, as there are no sound files.
    static void requestSound(int id, int loops) {
        // playTone takes a note, a length in ms and a volume: note 60 + id % 24, 80 ms per loop.
        // Any failure mutes sound until onResume.
        if (muted) {
            return;
        }
        try {
            Manager.playTone(60 + id % 24, 80 * loops, 60);
        } catch (Throwable e) {
            muted = true;
        }
    }

    //----------------------------------------------------------------------
    // Records
    //----------------------------------------------------------------------

    // 8 the village, 16 Hud
    static void markDirty(int flag) {
        // Bits only pile up here; saveDirtyRecords clears each one after its record is written.
        dirtyFlags |= flag;
    }

    static void removeEntry(int id) {
        // Removes the first entry equal to id, and marks the Hud record for saving.
        Hud.storage.removeElement(new Integer(id));
        markDirty(16);
    }

    static void markAllDirty() {
        markDirty(8);
        markDirty(16);
    }

    // Writes the dirty records; pickups still in flight are cashed first.
    public static void saveDirtyRecords() {
        synchronized (GameCanvas.class) {
            // Pickups in flight are cashed first, then each pass recycles the current head of slot
            // 5 until the slot is empty.
            Actor.cashPickups();
            while (Actor.slots[5] != null) {
                Actor.slots[5].recycle();
            }
            if ((dirtyFlags & 8) != 0) {
                // the number of objects, then each one's state
                byte[] buf = new byte[4 + 32 * countActors()];
                int off = 4;
                int n = 0;
                for (int s = 0; s < 8; s++) {
                    for (Actor a = Actor.slots[s]; a != null; a = a.next) {
                        // a shop or storage object not yet put down is not saved
                        if ((a.isPen() || a.isFunBuilding() || a.isDecoration()) && (a != placing || isState(7))) {
                            off += a.writeState(buf, off);
                            n++;
                        }
                    }
                }
                // The count goes in the 4 bytes that loadVillage skips.
                writeInt(buf, 0, n);
                byte[] rec = new byte[off];
                System.arraycopy(buf, 0, rec, 0, off);
                if (writeRecord(villageRecord, rec)) {
                    dirtyFlags &= ~8;
                }
            }
            // a record that could not be written stays dirty for the next save
            if ((dirtyFlags & 16) != 0 && writeRecord(hudRecord, Hud.save())) {
                dirtyFlags &= ~16;
                // The save time is recorded only after the Hud record is written.
                timestamps[1] = serverTimeMillis();
                Hud.saveTimestamps(timestamps, 0, true);
            }
        }
    }

    private static int countActors() {
        // Counts every actor in slots 0 to 7, not just the kinds that get saved.
        int n = 0;
        for (int s = 0; s < 8; s++) {
            for (Actor a = Actor.slots[s]; a != null; a = a.next) {
                n++;
            }
        }
        return n;
    }

    static boolean writeRecord(int id, byte[] data) {
        RecordStore rs = null;
        try {
            // Record ids start at 1, so empty records are added until id exists. For id 2 in an
            // empty store, records 1 and 2 are added, then record 2 is set. A failure returns
            // false, so the caller keeps the dirty flag.
            rs = RecordStore.openRecordStore("GloftIAPM", true);
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(id, data, 0, data.length);
            return true;
        } catch (Exception e) {
            log("writeRecord " + id + ": " + e.toString());
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                // the record is written or its error logged already
            }
        }
    }

    static byte[] readRecord(int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore("GloftIAPM", true);
            // An id not created yet gives null. Per the record store API, a padding record with no
            // data also reads as null, which loadVillage treats as absent.
            byte[] data = (rs.getNextRecordID() > id) ? rs.getRecord(id) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            log("readRecord " + id + ": " + e.toString());
            return null;
        }
    }
}
