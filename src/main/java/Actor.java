/**
 * Map objects (pens, fun buildings, decorations, reward pickups, snow piles and a few other kinds)
 * are kept in eight per-layer doubly linked lists and walked with one shared static cursor.
 * Instances come from a small recycle pool, get their kind-specific setup from createActor or
 * readState, and stamp physics bits for their tile footprint into the map. Each frame tickState
 * runs the kind's state machine, driven by the tap flag 512 and by server or frame timers, and
 * render or drawStatusIcon draws the actor. Taps are one-shot: tickState clears flags 512 and 256
 * at its end. Placement, upgrades and rewards report to GameScreen and Hud through spawnEvent,
 * checkFinish and addResource.
 */
public class Actor implements CodeTables, Listener {
    // Per-layer doubly linked lists of live actors (head and tail of each layer).
    public static Actor[] slots = new Actor[8];
    /**
     * Tail of each layer list, kept in step with slots so addToLayer can append without walking
     * the list; unlink fixes both ends when the first or last node leaves.
     */
    private static Actor[] tails = new Actor[8];
    public Actor next;
    private Actor prev;
    /**
     * Layer list this actor is linked into, or -1 when unlinked; unlink treats any value outside
     * 0..7 as "not linked" and does nothing.
     */
    public int slotIndex = -1;
    /**
     * Shared scratch buffers for rectangles and points; they are static, so a result must be read
     * before another call overwrites it.
     */
    private static int[] rectBuf = new int[4];
    private static int[] pointBuf = new int[2];

    /**
     * Running counter that gives each new reward pickup a larger drawOrder than the one before, so
     * later pickups draw on top; spawnEvent restarts it at 0 before it could overflow.
     */
    private static int drawSeq = 0;
    /**
     * Counter used only by template 10 in createActor to give those actors increasing draw orders.
     */
    private static int snowSeq = 0;
    /**
     * Incremented on every allocActor call, whether the actor came from the pool or was newly
     * built.
     */
    private static int allocCount = 100000;
    int kind;
    int objId;
    int posX;
    int posY;
    int drawOrder;
    int screenX;
    int screenY;
    int tileY;
    int tileX;
    int tileW;
    int tileH;
    /**
     * Bit set read through hasFlag; writeState saves the whole word, but readState restores only
     * bits 64, 4096 and 8192.
     */
    private int flags;
    int state;
    int layer;
    /**
     * Per-kind work array. For pens (22 entries) index 0 is the slot sprite index, 1 the variant,
     * 2 the phase slot, 3 the active flag, 4 the upgrade stage, 5 and 6 the locked and guarded
     * flags, 7 a build countdown, 8 onward slot offset pairs, 16 to 19 module flags, 20 the
     * counter and 21 an idle timer. Fun buildings keep only a counter at 0; pickups use indices 0
     * to 9 and 12.
     */
    int[] vars;
    /**
     * For pens and fun buildings in state 1 this is the server time the phase began; during a
     * collect countdown it counts elapsed milliseconds up to 1000; for pickups it is elapsed time
     * since the last state change.
     */
    long timer;
    int spriteSet;
    int frame;
    int paletteIndex;
    Level anim;
    /**
     * Pen animations: entries 0 to 3 belong to the four slots and entry 4 is an overlay used for
     * building and upgrade effects.
     */
    Level[] slotAnims;
    /**
     * Offset from the screen position to the label or status icon anchor, filled by
     * updateLabelPos; drawing code reads it without a null check, so it must be set first.
     */
    int[] labelPos;

    /**
     * Up to 30 recycled actors waiting for reuse by allocActor; recycle drops actors once the pool
     * is full.
     */
    private static Actor[] pool = new Actor[30];

    private static int poolSize = 0;
    /**
     * The cursor (cursorSlot plus cursorNode) is shared by all callers, so nested iterations over
     * the layers would disturb each other.
     */
    public static int cursorSlot;
    private static Actor cursorNode;
    /**
     * Set whenever swapTileSize rotates an actor and consumed by onAction, which then reports goal
     * 21 once.
     */
    public static boolean dirty;
    private static int[] scratch = new int[4];

    /**
     * Unlinking the head moves slots[i] to the next node, so each inner loop empties one layer;
     * the actors are detached but not returned to the pool.
     */
    public static void unlinkAll() {
        for (int i = 0; i < 8; i++) {
            while (slots[i] != null)
                slots[i].unlink();
        }
    }

    /**
     * Appends at the tail in O(1). The actor must not still be linked elsewhere, since its old
     * neighbours would keep pointing at it; both creation paths pass fresh or freshly allocated
     * actors.
     */
    public static void addToLayer(Actor a, int type) {
        a.slotIndex = type;
        Actor last;
        if ((last = tails[type]) == null) {
            tails[type] = a;
            slots[type] = a;
            a.next = null;
            a.prev = null;
        } else {
            last.next = a;
            a.prev = last;
            a.next = null;
            tails[type] = a;
        }
    }

    /**
     * Works for head, middle and tail nodes by patching either the neighbour or the layer's
     * head/tail entry, then clears the links so a second call is a no-op.
     */
    private void unlink() {
        if (slotIndex < 0 || slotIndex >= 8) {
            return;
        }
        if (prev != null) {
            prev.next = next;
        } else {
            slots[slotIndex] = next;
        }
        if (next != null) {
            next.prev = prev;
        } else {
            tails[slotIndex] = prev;
        }
        slotIndex = -1;
        next = null;
        prev = null;
    }

    /**
     * Searches layers 0 to 7 in order and returns the first match found, so an id present in
     * several layers resolves to the lowest layer; null when absent everywhere.
     */
    public static Actor findFirstInSlot(int id) {
        Actor a = null;
        for (int i = 0; i < 8; i++) {
            if ((a = findInSlotById(id, i)) != null)
                break;
        }
        return a;
    }

    /**
     * Linear walk of one layer, returning the first actor with the id or null at the end of the
     * list.
     */
    public static Actor findInSlotById(int id, int slot) {
        Actor a = slots[slot];
        while (a != null) {
            if (a.objId == id)
                break;
            a = a.next;
        }
        return a;
    }

    /**
     * Places the cursor on the head of the lowest non-empty layer; with every layer empty
     * cursorSlot stays -1, which isCursorEnd reports as finished.
     */
    public static void resetCursor() {
        cursorSlot = -1;
        cursorNode = null;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                cursorSlot = i;
                cursorNode = slots[i];
                return;
            }
        }
    }

    public static final boolean isCursorEnd() {
        if (cursorSlot < 0 || cursorSlot >= slots.length || cursorNode == null) {
            return true;
        }
        return false;
    }

    /**
     * Requires cursorNode to be non-null. When the current list runs out it jumps to the head of
     * the next non-empty layer; if none remains cursorNode stays null, ending the iteration.
     */
    private static void advanceCursor() {
        if ((cursorNode = cursorNode.next) == null) {
            int slot = ++cursorSlot;
            while (slot < slots.length) {
                if (slots[slot] != null) {
                    cursorSlot = slot;
                    cursorNode = slots[slot];
                    return;
                }
                slot++;
            }
        }
    }

    /**
     * Drops the rest of the current layer and moves to the head of the next non-empty one, or
     * leaves cursorNode null when no later layer has actors.
     */
    public static void seekNextSlot() {
        cursorNode = null;
        int slot = ++cursorSlot;
        while (slot < slots.length) {
            if (slots[slot] != null) {
                cursorSlot = slot;
                cursorNode = slots[slot];
                return;
            }
            slot++;
        }
    }

    /**
     * Returns the next actor whose id matches, or any actor when id is -1. The cursor is advanced
     * before returning, so the returned actor can be unlinked without losing the position;
     * reaching the end yields null and leaves isCursorEnd true.
     */
    public static Actor findNextMatching(int id) {
        if (cursorSlot < 0 || cursorNode == null) {
            return null;
        }
        while (cursorNode != null) {
            Actor a = cursorNode;
            if (id == -1 || cursorNode.objId == id) {
                advanceCursor();
                return a;
            }
            advanceCursor();
        }
        return null;
    }

    /**
     * Kind 2 counts only farms standing on unblocked tiles and kind 4 only towers on unblocked
     * tiles; every other kind counts all its actors. While an actor of the same kind is being
     * placed (village state 3) one is subtracted, e.g. three pens plus a pen in placement give 2.
     */
    public static int countByKind(int kind) {
        int count = 0;
        for (int slot = 0; slot < 8; slot++) {
            Actor a = slots[slot];
            while (a != null) {
                if (a.kind == kind
                        && (
                        (kind == 2) ?
                                (a.isFarm() && a.isUnobstructed()) :
                                ((kind != 4) || (a.isTower() && a.isUnobstructed()))
                )) {
                    count++;
                }
                a = a.next;
            }
        }
        if (GameScreen.currentVillageState == 3 && GameScreen.placing != null && GameScreen.placing.kind == kind) {
            count--;
        }
        return count;
    }

    /**
     * The loop body is empty: the increment expression adds each layer's count. The same placement
     * correction as countByKind applies, matched on id instead of kind.
     */
    public static int countById(int id) {
        int count = 0;
        for (int i = 0; i < 8; count += countIdInSlot(id, i++)) ;
        if (GameScreen.currentVillageState == 3 && GameScreen.placing != null && GameScreen.placing.objId == id) {
            count--;
        }
        return count;
    }

    private static int countIdInSlot(int id, int type) {
        int cnt = 0;
        Actor a = slots[type];
        while (a != null) {
            if (a.objId == id) cnt++;
            a = a.next;
        }
        return cnt;
    }

    public static Actor getSlotHead(int i) {
        return slots[i];
    }

    /**
     * Each template keeps its object id at a different index of the parameter array (index 4, 6 or
     * 7); template 9 always uses id 20001. Unknown templates are logged and produce no actor.
     */
    public static Actor createFromTemplate(int field, short[] ss) {
        int objId;
        switch (field) {
            case 1:
                objId = ss[6];
                break;
            case 2:
                objId = ss[6];
                break;
            case 4:
                objId = ss[7];
                break;
            case 6:
                objId = ss[6];
                break;
            case 7:
                objId = ss[6];
                break;
            case 9:
                objId = 20001;
                break;
            case 10:
                objId = ss[7];
                break;
            case 11:
                objId = ss[6];
                break;
            case 203:
                objId = ss[4];
                break;
            default:
                GameScreen.log(" template not found in cActor create( int template, short[] params) ");
                return null;
        }
        return createActor(field, objId, ss);
    }

    /**
     * Maps an id range to its template group, e.g. 3500 gives 2 and 7100 gives 51; ids outside the
     * listed thousands, such as 1500, give -1.
     */
    public static int templateGroupOf(int id) {
        if (id >= 4000 && id < 5000) {
            return 4;
        }
        if (id >= 3000 && id < 4000) {
            return 2;
        }
        if (id >= 2000 && id < 3000) {
            return 1;
        }
        if (id >= 6000 && id < 7000) {
            return 5;
        }
        if (id >= 7000 && id < 8000) {
            return 51;
        }
        return -1;
    }

    /**
     * Returns null when templateGroupOf does not recognise the id; otherwise builds the actor
     * without a parameter array, so template-specific setup falls back to table defaults.
     */
    public static Actor createFromType(int id) {
        int template = templateGroupOf(id);
        if (template >= 0) {
            return createActor(template, id, null);
        }
        return null;
    }

    public static Actor createWithId(int template, int id) {
        return createActor(template, id, null);
    }

    /**
     * Templates 5 and 51 are built by Actor2 and are not appended to a layer here. Every other
     * template gets a pooled actor and ends in a layer chosen per template: 2 by default, 3 for
     * decorations, 5 for template 7, 0 for template 10 and 7 for template 203.
     */
    public static Actor createActor(int template, int id, short[] ss) {
        if (template == 5 || template == 51) {
            return Actor2.createActor(template, id);
        }
        Actor a = allocActor();
        int l = 2;
        switch (template) {
            case 1:
                a.initAsPen(id, ss);
                break;
            case 2:
                a.initAsFunBuilding(id, ss);
                break;
            case 4:
                a.initAsDecor(id, ss);
                l = 3;
                break;
            case 7:
                l = 5;
                a.kind = template;
                a.objId = id;
                break;
            // Template 10 reads kind, position, sprite and frame from the parameter array, so a
            // null array fails here; a negative state at index 6 leaves it as a static frame,
            // otherwise it gets a looping animation and is added to GameScreen's actor list.
            case 10: {
                a.kind = ss[0];
                a.layer = 0;
                a.objId = ss[7];
                a.posX = ss[2];
                a.posY = ss[3];
                a.drawOrder = ++snowSeq;
                a.spriteSet = ss[4];
                int state = ss[6];
                a.frame = ss[5];
                l = 0;
                // Flag 32 makes hitTest reject the actor, so these actors do not react to taps.
                a.setFlag(32);
                if (state >= 0) {
                    a.anim = new Level(GameScreen.sprites[a.spriteSet], 0, 0);
                    a.anim.play(state, -1);
                    a.setListed(true);
                }
                break;
            }
            case 203:
                l = 7;
                a.kind = 203;
                a.objId = id;
                if (ss != null) {
                    a.posX = ss[2];
                    a.posY = ss[3];
                }
                a.setFlag(32);
                a.setFlag(16);
                break;
            default:
                a.kind = template;
                a.objId = id;
                break;
        }
        addToLayer(a, l);
        return a;
    }

    /**
     * Pops the most recently recycled actor, whose fields recycle already reset, and clears the
     * pool entry; with an empty pool a new instance is created.
     */
    public static Actor allocActor() {
        Actor a = null;
        if (poolSize > 0) {
            a = pool[--poolSize];
            pool[poolSize] = null;
        }
        if (a == null)
            a = new Actor();
        allocCount++;
        return a;
    }

    /**
     * Converts world position to screen coordinates through GameScreen; drawing and hit code call
     * this first because the camera may have moved since the last frame.
     */
    final void updateScreenPos() {
        screenX = GameScreen.toLocalX(posX);
        screenY = GameScreen.toLocalY(posY);
    }

    /**
     * Only an actual move recomputes drawOrder and sets flag 4, so repeated calls with the same
     * point cost nothing.
     */
    public final void setPosition(int x, int y) {
        if (posX != x || posY != y) {
            posX = x;
            posY = y;
            updateRenderOrder();
            setFlag(4);
        }
    }

    public final void setTile(int tx, int ty) {
        this.tileX = tx;
        this.tileY = ty;
    }

    /**
     * Uses the stored tile coordinates, so setTile (or readState) must have set tileX and tileY
     * before this call.
     */
    public final void snapToTile() {
        setPosition(GameScreen.tileToScreenX(tileX, tileY), GameScreen.tileToScreenY(tileX, tileY));
    }

    public final void snapToTileCenter() {
        setPosition(GameScreen.tileCenterX(tileX, tileY), GameScreen.tileToScreenY(tileX, tileY));
    }

    public final void getPosition(int[] out) {
        out[0] = posX;
        out[1] = posY;
    }

    /**
     * mapGeometry[4..5] is the screen step along the width and [6..7] the step along the height;
     * half the sum of both spans added to posX/posY is the footprint centre. A zero size counts as
     * one tile. The shift applies to the whole sum, since >> binds looser than + and *.
     */
    public final void getCenterPoint(int[] out) {
        int w = (tileW > 0) ? tileW : 1;
        int h = (tileH > 0) ? tileH : 1;
        out[0] = GameScreen.mapGeometry[4] * w + GameScreen.mapGeometry[6] * h >> 1;
        out[1] = GameScreen.mapGeometry[5] * w + GameScreen.mapGeometry[7] * h >> 1;
        out[0] += posX;
        out[1] += posY;
    }

    /**
     * Moves from posX/posY along the full height span only, e.g. tileH 3 adds three height steps;
     * a missing width or height falls back to one step.
     */
    public final void getBottomPoint(int[] out) {
        out[0] = posX;
        out[1] = posY;
        if (tileW > 0 && tileH > 0) {
            out[0] += GameScreen.mapGeometry[6] * tileH;
            out[1] += GameScreen.mapGeometry[7] * tileH;
        } else {
            out[0] += GameScreen.mapGeometry[6];
            out[1] += GameScreen.mapGeometry[7];
        }
    }

    /**
     * Counterpart of getBottomPoint that walks the width span instead of the height span.
     */
    public final void getTopPoint(int[] out) {
        out[0] = posX;
        out[1] = posY;
        if (tileW > 0 && tileH > 0) {
            out[0] += GameScreen.mapGeometry[4] * tileW;
            out[1] += GameScreen.mapGeometry[5] * tileW;
        } else {
            out[0] += GameScreen.mapGeometry[4];
            out[1] += GameScreen.mapGeometry[5];
        }
    }

    /**
     * Adds both spans, giving the corner opposite the origin; with no size it is one step in each
     * direction.
     */
    public final void getCornerPoint(int[] out) {
        out[0] = posX;
        out[1] = posY;
        if (tileW > 0 && tileH > 0) {
            out[0] += GameScreen.mapGeometry[4] * tileW + GameScreen.mapGeometry[6] * tileH;
            out[1] += GameScreen.mapGeometry[5] * tileW + GameScreen.mapGeometry[7] * tileH;
        } else {
            out[0] += GameScreen.mapGeometry[4] + GameScreen.mapGeometry[6];
            out[1] += GameScreen.mapGeometry[5] + GameScreen.mapGeometry[7];
        }
    }

    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    public final boolean hasFlag(int flag) {
        if ((flags & flag) != 0) return true;
        return false;
    }

    /**
     * Rotates the footprint by swapping width and height and toggling flag 8192; the new
     * orientation plays action 1 (flipped) or 0. Pens also rebuild label, slot offsets, module
     * flags and slot mirroring for the new action; roads keep their frame. A 2x3 building becomes
     * 3x2 with flag 8192 set.
     */
    public final void swapTileSize() {
        int tmp = tileW;
        tileW = tileH;
        tileH = tmp;
        boolean flipped = false;
        if (hasFlag(8192)) {
            clearFlag(8192);
        } else {
            flipped = true;
            setFlag(8192);
        }
        if (isPen()) {
            if (anim != null) {
                int action = flipped ? 1 : 0;
                anim.play(action, -1);
                updateLabelPos();
                loadSlotOffsets(action);
                loadSlotAnims(action);
                int cnt = Hud.getLevelCount(objId);
                int s = 0;
                while (s < 4 && s < cnt && slotAnims[s] != null) {
                    updateSlotState(s);
                    s++;
                }
            }
        } else if (isFunBuilding()) {
            if (anim != null) {
                anim.play(flipped ? 1 : 0, -1);
            }
        } else if (isDecoration() && !isRoadId(objId)) {
            if (anim != null) {
                anim.play(flipped ? 1 : 0, -1);
            } else {
                frame = flipped ? 2 : 1;
            }
        }
        dirty = true;
    }

    /**
     * Flag 1 tracks membership in GameScreen's selection, so removal happens once even if called
     * repeatedly.
     */
    public final void deselect() {
        if (hasFlag(1)) {
            clearFlag(1);
            GameScreen.removeFromSelection(this);
        }
    }

    /**
     * Detaches the actor from selection, from GameScreen's list (flag 8) and from its layer. Kinds
     * 5, 51 and 10000 stop there and are never pooled. Others are reset and their animations
     * released before entering the pool, unless the pool already holds 30, in which case the actor
     * is simply dropped.
     */
    public final void recycle() {
        deselect();
        if (hasFlag(8)) {
            clearFlag(8);
            GameScreen.removeActor(this);
        }
        unlink();
        if (isCharacter()) {
            return;
        }
        if (isFlat()) {
            return;
        }
        Actor o = this;

        if (o != null && poolSize < 30) {
            o.next = null;
            o.prev = null;
            o.slotIndex = -1;
            o.kind = 0;
            o.objId = 0;
            o.posX = 0;
            o.posY = 0;
            o.tileY = 0;
            o.tileX = 0;
            o.tileW = 0;
            o.tileH = 0;
            o.drawOrder = 0;
            o.screenX = 0;
            o.screenY = 0;
            o.flags = 0;
            o.state = 0;
            o.layer = 0;
            o.paletteIndex = 0;
            o.vars = null;
            if (o.anim != null) {
                o.anim.release();
            }
            o.anim = null;
            if (o.slotAnims != null) {
                int i = 0;
                while (i < o.slotAnims.length) {
                    if (o.slotAnims[i] != null) {
                        o.slotAnims[i].release();
                    }
                    ++i;
                }
            }
            o.slotAnims = null;
            o.spriteSet = 0;
            o.frame = 0;
            o.timer = 0L;
            o.labelPos = null;
            pool[poolSize++] = this;
        }
    }

    /**
     * drawOrder packs the row into the upper bits: posY times 1024 plus posX, e.g. posY 10 and
     * posX 5 give 10245, so higher rows draw first. Non-square footprints shift this by part of
     * the footprint height and width so they sort against neighbours; sizes that do not divide
     * each other fall back to the plain value.
     */
    final void updateRenderOrder() {
        if (tileH != tileW) {
            if (tileW % tileH == 0) {
                drawOrder = (posY << 10) + posX - (((tileH * GameScreen.mapGeometry[9]) / 2) << 10) + ((tileW * GameScreen.mapGeometry[8]) << 1);
            } else if (tileH % tileW == 0) {
                drawOrder = (posY << 10) + posX + ((GameScreen.mapGeometry[9] / 2) << 10) + tileW * GameScreen.mapGeometry[8] + 1;
            } else {
                drawOrder = (posY << 10) + posX;
            }
        } else {
            drawOrder = (posY << 10) + posX;
            // Square flat actors and characters are pushed half a tile further down and right so
            // they draw after objects sharing their anchor.
            if (isFlat() || isCharacter()) {
                drawOrder += ((GameScreen.mapGeometry[9] / 2) << 10) + GameScreen.mapGeometry[8] / 2;
            }
        }
    }

    /**
     * Writes kind, id, tile position, state and flags as 4-byte values, then an 8-byte timer for
     * pens and fun buildings. The return value is the record size (32, 24 for decorations, 0 for
     * other kinds), which the caller uses to advance, not the final write offset.
     */
    public final int writeState(byte[] buf, int offset) {
        // While this actor is being moved in placement mode its saved tile coordinates are
        // written, so a save taken mid-drag keeps the position it had before the drag.
        boolean isSelected = (GameScreen.placing == this && GameScreen.isState(7) && GameScreen.currentVillageState == 3);
        int ans = 0;
        int off = offset;
        off = GameCanvas.writeInt(buf, off, kind);
        off = GameCanvas.writeInt(buf, off, objId);
        if (isSelected) {
            off = GameCanvas.writeInt(buf, off, GameScreen.savedTileX);
            off = GameCanvas.writeInt(buf, off, GameScreen.savedTileY);
        } else {
            off = GameCanvas.writeInt(buf, off, tileX);
            off = GameCanvas.writeInt(buf, off, tileY);
        }
        off = GameCanvas.writeInt(buf, off, state);
        off = GameCanvas.writeInt(buf, off, flags);
        switch (kind) {
            case 1:
                ans = 32;
                GameCanvas.writeLong(buf, off, timer);
                break;
            case 2:
                ans = 32;
                GameCanvas.writeLong(buf, off, timer);
                break;
            case 4:
                ans = 24;
                break;
            default:
                break;
        }
        return ans;
    }

    /**
     * Mirror of writeState. Init routines reset state and timer, so the saved values are applied
     * after them; position is snapped before swapTileSize so rotation keeps the same anchor, and
     * drawOrder is recomputed last. Unknown kinds are logged, consume 24 bytes and still join
     * layer 2.
     */
    public final int readState(byte[] src, int off) {
        kind = GameCanvas.readInt(src, off);
        objId = GameCanvas.readInt(src, off + 4);
        tileX = GameCanvas.readInt(src, off + 8);
        tileY = GameCanvas.readInt(src, off + 12);
        int savedState = GameCanvas.readInt(src, off + 16);
        int savedFlags = GameCanvas.readInt(src, off + 20);
        int l = 2;
        int size;
        switch (kind) {
            case 1: {
                long savedTimer = GameCanvas.readLong(src, off + 24);
                size = 32;
                // Pens are rebuilt with one slot from initAsPen, then initLevels adds the
                // remaining slots from Hud's level count.
                initAsPen(objId, null);
                initLevels();
                state = savedState;
                this.timer = savedTimer;
                snapToTile();
                if ((savedFlags & 64) != 0) {
                    setFlag(64);
                }
                if ((savedFlags & 4096) != 0) {
                    setFlag(4096);
                }
                if ((savedFlags & 8192) != 0) {
                    swapTileSize();
                }
                updateRenderOrder();
                break;
            }
            case 2: {
                long savedTimer = GameCanvas.readLong(src, off + 24);
                size = 32;
                initAsFunBuilding(objId, null);
                state = savedState;
                this.timer = savedTimer;
                snapToTile();
                if ((savedFlags & 64) != 0) {
                    setFlag(64);
                }
                if ((savedFlags & 4096) != 0) {
                    setFlag(4096);
                }
                if ((savedFlags & 8192) != 0) {
                    swapTileSize();
                }
                updateRenderOrder();
                break;
            }
            case 4:
                l = 3;
                size = 24;
                initAsDecor(objId, null);
                snapToTile();
                if ((savedFlags & 8192) != 0) {
                    swapTileSize();
                }
                updateRenderOrder();
                break;
            default:
                size = 24;
                GameScreen.log("Not know template in  rms_exec_loadVillageObj() ");
                break;
        }
        // Stamps the footprint's physics bits into the map before the actor becomes visible in its
        // layer.
        pushMask();
        addToLayer(this, l);
        return size;
    }

    /**
     * Flag 8 mirrors membership in GameScreen's actor list, so the list gets at most one add and
     * one removal per actor.
     */
    public final void setListed(boolean listed) {
        if (listed) {
            if (!hasFlag(8)) {
                setFlag(8);
                GameScreen.addActor(this);
            }
        } else if (hasFlag(8)) {
            clearFlag(8);
            GameScreen.removeActor(this);
        }
    }

    public final int getObjId() {
        return objId;
    }

    public final int getLayer() {
        return layer;
    }

    public final void setReady() {
        state = 1;
    }

    /**
     * Checks only the origin tile against bit 1, not the whole footprint.
     */
    public final boolean isUnobstructed() {
        if (!GameScreen.isBlocked(tileX, tileY, 1)) {
            return true;
        }
        return false;
    }

    public final boolean canInteractAt(int sx, int sy) {
        return hitTest(sx, sy, true);
    }

    /**
     * Flags 32 and 2048 make the actor untappable. With checkText and flag 64 a tap on the status
     * label counts first. Otherwise the current animation frame is tested, or the static frame for
     * pickups and snow, either as one frame rectangle or module by module when flag 1024 is set.
     */
    public final boolean hitTest(int sx, int sy, boolean checkText) {
        if (hasFlag(32))
            return false;
        if (checkText && hasFlag(64) && hitsLabel())
            return true;
        boolean hit = false;
        if (hasFlag(2048)) {
            return false;
        }
        int offsetX = 0;
        int offsetY = 0;
        int useFrame = frame;
        boolean useAnim = false;
        int flags = 0;
        Sprite sprite = GameScreen.sprites[spriteSet];
        useAnim = ((anim != null) && (anim.action >= 0));
        if (isPickup() || isSnow()) {
            useAnim = false;
        }
        if (useAnim) {
            sprite = anim.sprite;
            useFrame = anim.currentFrame();
            flags = anim.sprite.getFrameFlags(anim.action, anim.actionFrame, anim.transform);
            offsetX = sprite.getFrameOffsetX(anim.action, anim.actionFrame);
            offsetY = sprite.getFrameOffsetY(anim.action, anim.actionFrame);
        }
        if (useFrame >= 0) {
            if (hasFlag(1024)) {
                // test each module of the frame separately
                int count = sprite.getModuleCount(useFrame);
                for (int m = 0; m < count; m++) {
                    sprite.getModuleRect(rectBuf, useFrame, m, posX + offsetX, posY + offsetY, flags);
                    if (GameScreen.hitTestRect(sx, sy, rectBuf)) {
                        hit = true;
                        break;
                    }
                }
            } else {
                GameScreen.sprites[spriteSet].getFrameRect(scratch, useFrame, posX + offsetX, posY + offsetY, flags);
                hit = GameScreen.hitTestRect(sx, sy, scratch);
            }
        }
        if (hit) {
            return true;
        }
        return false;
    }

    /**
     * Fills out with the current animation rectangle or the static frame rectangle and returns
     * false when nothing is drawable (flag 2048, a stopped animation, a negative frame or a
     * missing sprite). Snow (kind 11) always uses its static frame.
     */
    public final boolean getScreenRect(int[] out) {
        if ((hasFlag(2048))) {
            return false;
        }
        boolean ok = false;
        if (anim != null && kind != 11) {
            if (anim.action >= 0) {
                anim.sprite.getAnimRect(out, anim.action, anim.actionFrame, posX, posY, anim.transform);
                ok = true;
            } else {
                ok = false;
            }
        } else if (frame >= 0) {
            Sprite spr = GameScreen.sprites[spriteSet];
            if (spr != null) {
                spr.getFrameRect(out, frame, posX, posY, 0);
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Bounds of the first frame of the current action relative to the origin; false when the
     * animation is stopped.
     */
    public static boolean drawPointFromAnim(int[] out, Level a) {
        if (a.action >= 0) {
            a.sprite.getAnimBounds(out, a.action, 0, 0, 0, a.transform);
            return true;
        }
        return false;
    }

    /**
     * True for decorations that have a static frame and for every actor of kind 6.
     */
    public final boolean isFarmKind() {
        if ((kind == 4 && frame >= 0) || kind == 6) {
            return true;
        }
        return false;
    }

    public final void markDirty() {
        setFlag(256);
    }

    public final void enlist() {
        Hud.enlist(this);
    }

    public final boolean isSelected() {
        return hasFlag(128);
    }

    /**
     * Runs one frame of the kind's state machine. Input arrives as flag 512 (tapped this frame),
     * and both 512 and 256 are cleared at the end, so each tap is seen by exactly one tick.
     */
    void tickState() {
        switch (kind) {
            // Snow piles react only to taps. A pile in state 0 needs three taps, state 1 two and
            // state 2 one: each tap pays coins and advances the state, and the tap in state 2
            // rolls a larger reward.
            case 11: {
                Actor a = this;
                if (a.hasFlag(512)) {
                    GameScreen.notifyEvent(9);
                    a.updateScreenPos();
                    if (a.anim == null) {
                        a.anim = new Level(GameScreen.sprites[a.spriteSet], a.screenX, a.screenY);
                    }
                    if (a.state == 2) {
                        if (a.anim != null) {
                            a.anim.play(3, 1);
                        }
                        // A roll of 5 or more (without alwaysDrop) pays coins scaled by level:
                        // four times the level times a percentage that grows in tiers, e.g. level
                        // 20 gives 80 × 130 / 100 = 104; lower rolls or alwaysDrop give an item
                        // instead.
                        int num = GameCanvas.random(0, 101);
                        if (num < 0 && !GameScreen.alwaysDrop) {
                            spawnEvent(15004, 1, a.posX, a.posY, false);
                            GameScreen.requestSound(68, 1);
                        } else if (num >= 5 && !GameScreen.alwaysDrop) {
                            int level = Hud.getPlayerLevel();
                            int percent = ((level <= 11) ?
                                    90 :
                                    (level <= 35) ?
                                            130 :
                                            150);
                            int amount = ((level << 2) * percent) / 100;
                            spawnEvent(15001, amount, a.posX, a.posY, true);
                            GameScreen.requestSound(70, 1);
                            String[] strs = {
                                    "INT:0", "INT:0", "INT:" + amount, "INT:20499", "INT:23450", "INT:0", "INT:0", GameScreen.getIntText()
                            };
                            GameScreen.onIdle();
                        } else {
                            GameScreen.playSound(88);
                            spawnEvent(15002, 1, a.posX, a.posY, false);
                            String[] strs = {
                                    "INT:" + (Hud.rollItem(2) + 1), "INT:1", "INT:0", "INT:20499", "INT:23450", "INT:0", "INT:0", GameScreen.getIntText()
                            };
                            GameScreen.onIdle();
                        }
                        a.state++;
                    } else if (a.state != 3) {
                        spawnEvent(15001, 1, a.posX, a.posY, true);
                        GameScreen.requestSound(70, 1);
                        if (a.anim != null) {
                            a.anim.play(4, 1);
                        }
                        a.state++;
                    }
                }
                if (a.anim != null) {
                    a.anim.x = a.screenX;
                    a.anim.y = a.screenY;
                    a.anim.update(GameCanvas.frameDelta);
                }
                // Once the final animation ends the pile frees its tiles from mask 64, lowers the
                // global count and returns to the pool.
                if (a.state == 3 && a.anim != null && a.anim.isFinished()) {
                    a.applyTileMask(a.tileX, a.tileY, 64);
                    GameScreen.snowCount--;
                    GameScreen.log("snowCount = " + GameScreen.snowCount);
                    a.recycle();
                }
                break;
            }
            // Pen tick: advance animations, sync the upgrade stage, run the growth cycle (1
            // growing, 2 ready to collect, 3 collect the second reward), return slot animations to
            // idle, and drive the build countdown.
            case 1: {
                Actor a = this;
                a.advanceAnims(GameCanvas.frameDelta);
                boolean seen = false;
                int upgrade;
                // Upgrade stages 2, 3 and 4 map to setState 0, 1 and 2, called only when vars[4]
                // differs so animations are not restarted every frame.
                if (a.isActive() && (upgrade = Hud.findUpgrade(a.objId)) >= 0) {
                    int stage = Hud.getUpgradeStage(upgrade);
                    if (stage == 2 && a.vars[4] != 0) {
                        a.setState(0);
                    } else if (stage == 3 && a.vars[4] != 1) {
                        a.setState(1);
                    } else if (stage == 4 && a.vars[4] != 2) {
                        a.setState(2);
                    }
                    // Stages 1 and 2 show the status icon and set seen, which keeps the same tap
                    // from also opening info or starting a collect below.
                    switch (a.vars[4]) {
                        case 1:
                            a.setFlag(64);
                            seen = true;
                            // Tapping a pen with a finished upgrade applies it, centres the camera
                            // on the pen and switches to state 15 with the pen as the next screen.
                            if (a.hasFlag(512)) {
                                GameScreen.playSound(66);
                                GameScreen.upgradedPen = a;
                                a.takeUpgrade();
                                GameScreen.upgradedPen.getCenterPoint(GameScreen.tempPoint);
                                GameScreen.centerCameraSmooth(150, GameScreen.tempPoint[0], GameScreen.tempPoint[1]);
                                GameScreen.setNextScreen(GameScreen.upgradedPen);
                                GameScreen.setNextState(15);
                            }
                            break;
                        case 2:
                            a.setFlag(64);
                            seen = true;
                            if (a.hasFlag(512)) {
                                GameScreen.playSound(83);
                                GameScreen.setNextState(6);
                            }
                            break;
                        default:
                            break;
                    }
                }
                switch (a.state) {
                    case 1: {
                        // During the tutorial the start time is pinned to now, so growth never
                        // completes while the tutorial runs.
                        if (GameScreen.isTutorialRunning()) {
                            a.timer = GameScreen.serverTimeMillis();
                        }
                        // Growth ends once the elapsed server time reaches the table duration,
                        // e.g. a value of 5 gives 30000 ms; the pen becomes ready (state 2).
                        long dur = a.getPhaseDuration();
                        if (GameScreen.serverTimeMillis() - a.timer >= dur) {
                            a.timer = 0L;
                            a.state = 2;
                        }
                        // A plain tap on a growing, unlocked pen shows its info, and if it has
                        // been idle for more than 6000 ms also plays a random slot animation.
                        if (a.hasFlag(512) && !a.isLockedFlag() && !seen) {
                            GameScreen.animalRowOf(a.objId);
                            GameScreen.showActorInfo(a);
                            if (a.vars[21] > 6000 && !a.isLockedFlag() && !a.isGuarded()) {
                                a.tryAssignSlot();
                            }
                        }
                        break;
                    }
                    case 2:
                        // Flag 4096 marks a one-second collect countdown, which drawStatusIcon
                        // shows as progress; when it ends the first reward is paid and the pen
                        // moves to state 3.
                        if (a.hasFlag(4096)) {
                            if (a.timer < 1000L) {
                                a.timer += GameCanvas.frameDelta;
                            }
                            if (a.timer >= 1000L) {
                                a.timer = 0L;
                                a.clearFlag(4096);
                                a.state = 3;
                                int cnt = a.getRewardAmount();
                                a.getCenterPoint(pointBuf);
                                GameScreen.holdPickupSound = true;
                                spawnEvent(15001, cnt, pointBuf[0], pointBuf[1]);
                                int row;
                                // An extra item drops with probability r percent from the animal
                                // table, or always with alwaysDrop; noDrops without alwaysDrop
                                // skips it. holdPickupSound lets the drop replace the default
                                // pickup sound, which plays at most once.
                                if ((!GameScreen.noDrops || GameScreen.alwaysDrop) && (row = GameScreen.animalRowOf(a.objId)) >= 0) {
                                    int r = 0;
                                    int n = 0;
                                    if (!GameScreen.noDrops) {
                                        r = GameScreen.animalRows[row][19];
                                        n = GameScreen.animalRows[row][20];
                                    }
                                    if (GameScreen.alwaysDrop) {
                                        r = 100;
                                        n = 1;
                                    }
                                    if (n >= 0 && GameCanvas.random(0, 100) < r) {
                                        GameScreen.playSound(88);
                                        spawnEvent(15002, n, pointBuf[0], pointBuf[1]);
                                    }
                                }
                                if (GameScreen.holdPickupSound) {
                                    GameScreen.playSound(77);
                                    GameScreen.holdPickupSound = false;
                                }
                                GameScreen.checkFinish(3, a.objId);
                            }
                        } else if (!a.isLockedFlag()) {
                            a.setFlag(64);
                            if (a.hasFlag(512) && !seen) {
                                a.timer = 0L;
                                a.setFlag(4096);
                                a.clearFlag(64);
                                GameScreen.playSound(68);
                            }
                        }
                        break;
                    case 3: {
                        if (a.hasFlag(4096)) {
                            if (a.timer < 1000L) {
                                a.timer += GameCanvas.frameDelta;
                            }
                            if (a.timer >= 1000L) {
                                a.timer = 0L;
                                a.clearFlag(4096);
                                int row = GameScreen.animalRowOf(a.objId);
                                int level = a.getMaxLevel();
                                // The second reward is the table value scaled by getMaxLevel
                                // percent, e.g. 40 at max level 150 gives 60; then the growth
                                // cycle restarts at state 1.
                                int rew = GameScreen.animalRows[row][11];
                                rew = (rew * level) / 100;
                                a.getCenterPoint(pointBuf);
                                spawnEvent(15003, rew, pointBuf[0], pointBuf[1]);
                                GameScreen.checkFinish(4, a.objId);
                                a.startPhaseTimer();
                            }
                        } else if (!a.isLockedFlag() && !seen) {
                            a.setFlag(64);
                            if (a.hasFlag(512)) {
                                a.timer = 0L;
                                a.setFlag(4096);
                                a.clearFlag(64);
                                GameScreen.playSound(69);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // One-shot slot animations (action 3 on slots 0-1, action 1 on slots 2-3) fall
                // back to their looping idle action when done; id 2081 uses the alternate actions
                // 4 higher.
                int num = Hud.getLevelCount(a.objId);
                int s = 0;
                while (s < 4 && s < num && a.slotAnims[s] != null) {
                    if (s < 2) {
                        if (a.slotAnims[s].action == 3 && a.slotAnims[s].isFinished()) {
                            a.slotAnims[s].play(2, -1);
                            if (a.objId == 2081) {
                                a.slotAnims[s].play(6, -1);
                            }
                        }
                    } else if (a.slotAnims[s].action == 1 && a.slotAnims[s].isFinished()) {
                        a.slotAnims[s].play(0, -1);
                        if (a.objId == 2081) {
                            a.slotAnims[s].play(4, -1);
                        }
                    }
                    s++;
                }
                // Idle timer grows by frame time until it passes 31000, where the random idle
                // animation check below takes over.
                if (a.vars[21] <= 31000) {
                    a.vars[21] += GameCanvas.frameDelta;
                }
                // Build sequence for a locked, guarded pen: first the countdown in vars[7] runs
                // out, then build animations start on the phase slot and the overlay, and when the
                // overlay finishes the pen unlocks.
                if (a.isLockedFlag() && a.isGuarded()) {
                    a.vars[21] = 0;
                    // The phase slot is clamped to 0..3 because it indexes slotAnims and the slot
                    // offsets.
                    int p = a.vars[2];
                    if (p < 0) {
                        p = 0;
                    }
                    if (p >= 4) {
                        p = 3;
                    }
                    int t;
                    if ((t = a.vars[7]) > 0) {
                        a.setTimer(t - GameCanvas.frameDelta);
                    } else if (a.slotAnims[4] != null && a.slotAnims[4].action >= 0) {
                        if (a.slotAnims[4].isFinished()) {
                            // During the tutorial stage 7 always advances, and stage 5 advances
                            // only once a pen for the first cell-table id exists and has a level.
                            if (GameScreen.isTutorialRunning()) {
                                short id = GameScreen.cellTable[0][0];
                                if (GameScreen.isStage(7)) {
                                    GameScreen.advanceStage();
                                } else if (GameScreen.isStage(5) && Actor.countById(id) > 0 && Hud.getLevelCount(id) > 0) {
                                    GameScreen.advanceStage();
                                }
                            }
                            a.slotAnims[4].play(-1, 1);
                            a.setGuarded(false);
                            a.setLockedFlag(false);
                            // Level counts 2, 3 and 4 report different goals; reaching 4 also
                            // completes the pen and switches state.
                            int number = Hud.getLevelCount(a.objId);
                            if (number == 2) {
                                GameScreen.checkFinish(1, a.objId);
                            } else if (number == 3) {
                                GameScreen.checkFinish(17, a.objId);
                            } else if (number == 4) {
                                GameScreen.checkFinish(17, a.objId);
                                GameScreen.checkFinish(6, a.objId);
                                Hud.completePen(a);
                                GameScreen.setNextState(8);
                                GameScreen.markDirty(8);
                                GameScreen.markDirty(16);
                            }
                        }
                    } else {
                        // Slots 0-1 build with action 3 and slots 2-3 with action 1; an odd slot
                        // animates its even partner too. Phase 1 uses overlay action 6 on sprite
                        // 17, other phases action 2.
                        int animId = (p < 2) ? 3 : 1;
                        a.slotAnims[p].play(animId, 1);
                        if (p % 2 > 0) {
                            a.slotAnims[p - 1].play(animId, 1);
                        }
                        if (a.slotAnims[4] == null) {
                            a.slotAnims[4] = new Level();
                        }
                        if (p == 1) {
                            a.slotAnims[4].setSprite(GameScreen.sprites[17]);
                            a.slotAnims[4].play(6, 1);
                        } else {
                            a.slotAnims[4].setSprite(GameScreen.sprites[17]);
                            a.slotAnims[4].play(2, 1);
                        }
                        if (p == 0) {
                            GameScreen.playSound(63);
                        }
                    }
                }
                // After 31000 ms idle there is a 20% chance per frame to play a random slot
                // animation, which also resets the timer below 2000; otherwise the timer drops
                // back to 6000 so the next try comes about 25 s later.
                if (a.vars[21] >= 31000) {
                    if (GameCanvas.random(0, 100) < 20) {
                        a.tryAssignSlot();
                        break;
                    }
                    a.vars[21] = 6000;
                }
                break;
            }
            // Fun building tick: state 1 waits out the table duration, state 2 waits for a tap and
            // a one-second countdown, then pays and immediately restarts state 1.
            case 2: {
                Actor a = this;
                a.advanceAnims(GameCanvas.frameDelta);
                switch (a.state) {
                    case 1: {
                        if (GameScreen.isTutorialRunning()) {
                            a.timer = GameScreen.serverTimeMillis();
                        }
                        long dur = a.getPhaseDuration();
                        if (GameScreen.serverTimeMillis() - a.timer >= dur) {
                            a.timer = 0L;
                            a.state = 2;
                        }
                        if (a.hasFlag(512)) {
                            GameScreen.showActorInfo(a);
                        }
                        break;
                    }
                    case 2:
                        if (a.hasFlag(4096)) {
                            if (a.timer < 1000L) {
                                a.timer += GameCanvas.frameDelta;
                            }
                            if (a.timer >= 1000L) {
                                GameScreen.log("============  GUI_FUNBUILDING_STATE_COMPLETE  , m_bSocial_Hyrax_Tree_OK = " + "false");
                                a.timer = 0L;
                                a.clearFlag(4096);
                                a.getCenterPoint(pointBuf);
                                a.startPhaseTimer();
                                int reward = a.getRewardAmount();
                                // Special C buildings pay a flat amount as a kind 15004 pickup
                                // with no drop roll and no goal report.
                                if (a.isSpecialC()) {
                                    spawnEvent(15004, reward, pointBuf[0], pointBuf[1], false);
                                } else {
                                    GameScreen.holdPickupSound = true;
                                    spawnEvent(15001, reward, pointBuf[0], pointBuf[1], true);
                                    int row;
                                    // Drop roll as for pens, using fun building table columns 13
                                    // and 14.
                                    if ((!GameScreen.noDrops || GameScreen.alwaysDrop) && (row = GameScreen.funBuildingRowOf(a.objId)) >= 0) {
                                        int r = 0;
                                        int n = 0;
                                        if (!GameScreen.noDrops) {
                                            r = GameScreen.funBuildingRows[row][13];
                                            n = GameScreen.funBuildingRows[row][14];
                                        }
                                        if (GameScreen.alwaysDrop) {
                                            r = 100;
                                            n = 1;
                                        }
                                        if (n >= 0 && GameCanvas.random(0, 100) < r) {
                                            GameScreen.playSound(88);
                                            spawnEvent(15002, n, pointBuf[0], pointBuf[1]);
                                        }
                                    }
                                    if (GameScreen.holdPickupSound) {
                                        GameScreen.playSound(77);
                                        GameScreen.holdPickupSound = false;
                                    }
                                    GameScreen.checkFinish(3, a.objId);
                                }
                            }
                        } else {
                            a.setFlag(64);
                            if (a.hasFlag(512)) {
                                GameScreen.pollState();
                                a.timer = 0L;
                                a.setFlag(4096);
                                a.clearFlag(64);
                                GameScreen.playSound(68);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 4:
                advanceAnims(GameCanvas.frameDelta);
                break;
            // Pickup flight: states 0 and 1 are two ballistic hops, each ending when the falling
            // pickup reaches the ground row in vars[5]; state 2 rests; state 3 flies to the HUD;
            // state 4 is finished and invisible.
            case 7: {
                Actor a = this;
                switch (a.state) {
                    case 0:
                        a.moveStep();
                        // The first landing bounces with a fixed smaller velocity (60 sideways,
                        // 120 upward).
                        if (a.vars[4] > 0 && a.posY >= a.vars[5]) {
                            a.vars[3] = 60;
                            a.vars[4] = -120;
                            a.state = 1;
                        }
                        if (a.hasFlag(512)) {
                            a.collect();
                        }
                        break;
                    case 1:
                        a.moveStep();
                        if (a.vars[4] > 0 && a.posY >= a.vars[5]) {
                            a.state = 2;
                        }
                        if (a.hasFlag(512)) {
                            a.collect();
                        }
                        break;
                    case 2:
                        // A resting pickup collects itself after 2000 ms if the player has not
                        // tapped it.
                        if (a.timer > 2000L) {
                            a.collect();
                        } else {
                            a.timer += GameCanvas.frameDelta;
                            if (a.hasFlag(512)) {
                                a.collect();
                            }
                        }
                        break;
                    case 3: {
                        // fly toward the HUD target with a sideways wobble
                        a.timer += GameCanvas.frameDelta;
                        int[] out = pointBuf;
                        long tme = a.timer;
                        // Over 1200 ms the pickup moves linearly from its start screen point to
                        // the HUD target, e.g. halfway at 600 ms, while the angle sweeps half a
                        // circle to give a sideways wobble of up to 10 pixels.
                        int ang = (int) (tme * 180L / 1200L) * GameCanvas.fullAngle / 360;
                        int wob = (10 * GameCanvas.trig(GameCanvas.angleBase - ang)) >> Config.fixedShift;
                        int dx = a.vars[8] - a.vars[6];
                        int dy = a.vars[9] - a.vars[7];
                        out[0] = (int) (tme * dx / 1200L) + a.vars[6] + wob;
                        out[1] = (int) (tme * dy / 1200L) + a.vars[7];
                        a.screenX = pointBuf[0];
                        a.screenY = pointBuf[1];
                        // The world position is derived back from the screen point so
                        // updateScreenPos and drawing stay at the same place when the camera
                        // moves.
                        a.posX = (GameScreen.getCameraX() + a.screenX);
                        a.posY = (GameScreen.getCameraY() + a.screenY);
                        if (a.timer >= 1200L) {
                            a.setFlag(32);
                            a.state = 4;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 10:
                if (this.anim != null) {
                    this.anim.update(GameCanvas.frameDelta);
                }
                break;
            // Kind 10000 becomes tappable 10 seconds after its timer; a tap on it, or on its icon
            // row once in state 1, moves state 0 to 2 or state 1 to 3 and plays the closing
            // animation.
            case 10000: {
                Actor a = this;
                if (a.state == 0 && GameScreen.serverTimeMillis() - a.timer >= 10000L) {
                    a.state = 1;
                }
                a.updateScreenPos();
                boolean inTouch = a.hasFlag(512);
                if (a.state == 1) {
                    GameScreen.setOffset(a.labelPos[0], a.labelPos[1]);
                    int ox = a.screenX + GameScreen.offsetX;
                    int oy = a.screenY + GameScreen.offsetY;
                    int i = GameScreen.drawRowsUntilTap(5, 9, 9, ox, oy);
                    inTouch = (inTouch || i != -1);
                }
                // States other than 0 and 1 ignore taps, so the reward is claimed only once.
                if (a.state != 1 && (a.state != 0)) {
                    inTouch = false;
                }
                if (inTouch) {
                    int sts = GameScreen.pollState();
                    if (sts == 1 || sts == 3) {
                        Hud.handleStateAction();
                    }
                    if (sts == 4) {
                        GameScreen.checkFinish(13, 1);
                    }
                    GameScreen.checkFinish(13, 2);

                    if (a.anim == null) {
                        a.anim = new Level(GameScreen.sprites[a.spriteSet], a.screenX, a.screenY);
                    }
                    if (a.state == 0) {
                        a.state = 2;
                    } else if (a.state == 1) {
                        a.state = 3;
                    }
                    if (a.anim != null) {
                        a.anim.play(2, 1);
                    }
                    // A frame of -1 hides the static sprite so only the closing animation is
                    // drawn.
                    a.frame = -1;
                    GameScreen.timestamps[2] = GameScreen.serverTimeMillis();
                    Hud.saveTimestamps(GameScreen.timestamps, 0, true);
                    GameScreen.requestSound(85, 1);
                    if (GameScreen.matchesInput(5, 9, -1)) {
                        GameScreen.selectTileFromInput();
                    } else {
                        GameScreen.clearSelection();
                    }
                }
                if (a.anim != null) {
                    GameScreen.actorX = a.screenX;
                    GameScreen.actorY = a.screenY;
                    a.anim.x = a.screenX;
                    a.anim.y = a.screenY;
                    a.anim.update(GameCanvas.frameDelta);
                    // When the closing animation ends, a message is built for the state reached
                    // and the matching resource is added; state 5 then ends all further handling.
                    if (a.anim.isFinished()) {
                        if (a.state == 2) {
                            GameScreen.message = GameScreen.getText(15372);
                            GameScreen.message = GameScreen.replaceFirst(GameScreen.message, "{%0}", GameScreen.formatNumber(0));
                            GameScreen.message = GameScreen.replaceFirst(GameScreen.message, "{%1}", GameScreen.formatNumber(0));
                            Hud.addResource(3, 0);
                            GameScreen.markDirty(16);
                        } else if (a.state == 3) {
                            GameScreen.message = GameScreen.getText(15371);
                            GameScreen.message = GameScreen.replaceFirst(GameScreen.message, "{%0}", GameScreen.formatNumber(0));
                            Hud.addResource(3, 0);
                            GameScreen.markDirty(16);
                        } else if (a.state == 4) {
                            GameScreen.message = GameScreen.getText(15373);
                            GameScreen.message = GameScreen.replaceFirst(GameScreen.message, "{%0}", GameScreen.formatNumber(1));
                            Hud.addResource(2, 1);
                            GameScreen.markDirty(16);
                        }
                        a.state = 5;
                        a.anim = null;
                    }
                }
                break;
            }
            default:
                break;
        }
        // Clearing here makes a tap and the 256 mark last one tick, including for actors that
        // recycled themselves above.
        clearFlag(512);
        clearFlag(256);
    }


    /**
     * Updates only animations that are playing (action 0 or more), for the main animation and each
     * slot.
     */
    final void advanceAnims(int delta) {
        if (anim != null && anim.action >= 0) {
            anim.update(delta);
        }
        if (slotAnims != null) {
            int i = 0;
            while (i < slotAnims.length) {
                if (slotAnims[i] != null && slotAnims[i].action >= 0) {
                    slotAnims[i].update(delta);
                }
                i++;
            }
        }
    }

    /**
     * defer draws in world coordinates through Level.drawFrame; otherwise the actor is drawn at
     * camera-relative screen coordinates.
     */
    public void render(boolean defer) {
        switch (kind) {
            case 1: {
                selectTileFrame();
                // Selected pens (flag 128) are drawn with canvas state 12 pushed and changed, and
                // popped again after drawing.
                boolean was_active = hasFlag(128);
                if (was_active) {
                    GameCanvas.pushState(12);
                    GameCanvas.stateValues[12][1] = 187;
                }
                if (defer) {
                    drawActor(true);
                } else {
                    updateScreenPos();
                    Actor v = this;
                    v.anim.x = v.screenX;
                    v.anim.y = v.screenY;
                    v.anim.draw();
                    // Flag 16384 hides the slot animations. Slots 0 to 3 draw at their own
                    // offsets; the overlay (index 4) follows the phase slot, or the midpoint of
                    // slots 0 and 1 when the phase is 1.
                    if (v.slotAnims != null && !v.hasFlag(16384)) {
                        for (int s = 0; s < v.slotAnims.length; s++) {
                            Hud.getLevelCount(v.objId);
                            if (v.slotAnims[s] != null && v.slotAnims[s].action >= 0) {
                                if (s >= 0 && s <= 3) {
                                    GameScreen.setOffset(v.getSlotX(s), v.getSlotY(s));
                                    int ox = v.screenX + GameScreen.offsetX;
                                    int oy = v.screenY + GameScreen.offsetY;
                                    setAnimPos(v.slotAnims[s], ox, oy);
                                } else if (s == 4) {
                                    if (v.isLockedFlag()) {
                                        if (v.isGuarded()) {
                                            Level a = v.slotAnims[s];
                                            int ps = v.vars[2];
                                            if (ps == 1) {
                                                GameScreen.setOffset((v.getSlotX(0) + v.getSlotX(1)) >> 1, (v.getSlotY(0) + v.getSlotY(1)) >> 1);
                                                int ox = v.screenX + GameScreen.offsetX;
                                                int oy = v.screenY + GameScreen.offsetY;
                                                setAnimPos(a, ox, oy);
                                            } else {
                                                GameScreen.setOffset(v.getSlotX(ps), v.getSlotY(ps));
                                                int mx = v.screenX + GameScreen.offsetX;
                                                int my = v.screenY + GameScreen.offsetY;
                                                setAnimPos(a, mx, my);
                                            }
                                        }
                                    } else if (v.isActive()) {
                                        int idx2 = v.vars[2];
                                        GameScreen.setOffset(v.getSlotX(idx2), v.getSlotY(idx2));
                                        int ox = v.screenX + GameScreen.offsetX;
                                        int oy = v.screenY + GameScreen.offsetY;
                                        setAnimPos(v.slotAnims[s], ox, oy);
                                    }
                                }
                            }
                        }
                    }
                }
                if (was_active) {
                    GameCanvas.popState(12);
                }
                break;
            }
            // The snow frame follows the state (0, 1, 2); state 3 shows only the melting
            // animation.
            case 11: {
                Actor a = this;
                a.updateScreenPos();
                int idx;
                switch (a.state) {
                    case 0:
                        idx = 0;
                        break;
                    case 1:
                        idx = 1;
                        break;
                    case 2:
                        idx = 2;
                        break;
                    case 3:
                        idx = -1;
                        break;
                    default:
                        idx = -1;
                        GameScreen.log("ERROR!!! Snow_GetFrame m_state invalid :" + a.state);
                        break;
                }
                a.frame = idx;
                if (a.state != 3) {
                    GameScreen.sprites[a.spriteSet].paint(GameCanvas.graphics, a.frame, a.screenX, a.screenY, 0);
                }
                if (a.anim != null) {
                    a.anim.draw();
                }
                break;
            }
            // Drawn with canvas state 18 pushed; the label anchor is computed from labelPos and,
            // on the first day, becomes the pointer target.
            case 10000: {
                Actor a = this;
                a.updateScreenPos();
                GameCanvas.pushState(18);
                GameCanvas.stateValues[18][1] = 40;
                if (a.frame != -1) {
                    GameScreen.sprites[147].paint(GameCanvas.graphics, a.frame, a.screenX, a.screenY, 0);
                }
                if (a.anim != null) {
                    a.anim.draw();
                }
                GameScreen.setOffset(a.labelPos[0], a.labelPos[1]);
                int ox = a.screenX + GameScreen.offsetX;
                int oy = a.screenY + GameScreen.offsetY;
                if (GameScreen.getDaysPlayed() == 1 && GameScreen.isSpecialId(6)) {
                    GameScreen.pointerX = ox;
                    GameScreen.pointerY = oy;
                }
                GameCanvas.popState(18);
                if (a.state == 1) {
                    GameScreen.linkIcons(5, 10, 5, 9);
                    GameScreen.linkIcons(5, 10, 7, 36);
                    GameScreen.drawIcon(GameCanvas.graphics, 5, 9, false, false, ox, oy);
                    GameScreen.drawIconAt(GameCanvas.graphics, 5, 10, false, ox, oy);
                }
                break;
            }
            case 2:
                selectTileFrame();
                drawActor(defer);
                break;
            // Roads draw before the footprint marker; other decorations draw after it.
            case 4: {
                if (isRoadId(objId)) {
                    drawActor(defer);
                    selectTileFrame();
                } else {
                    selectTileFrame();
                    drawActor(defer);
                }
                break;
            }
            // In flight (state 3) the pickup is painted at the screen point tickState computed; a
            // finished pickup (state 4) draws nothing.
            case 7: {
                Actor a = this;
                switch (a.state) {
                    case 3:
                        a.updateScreenPos();
                        GameScreen.sprites[a.spriteSet].paint(GameCanvas.graphics, a.frame, a.screenX, a.screenY, 0);
                        break;
                    case 4:
                        break;
                    default:
                        a.drawActor(defer);
                        break;
                }
                break;
            }
            case 6:
                drawActor(defer);
                break;
            case 9:
            case 600:
                break;
            case 10:
                drawActor(defer);
                break;
            default:
                break;
        }
    }

    /**
     * Positions and draws an animation; null or stopped animations are skipped.
     */
    static void setAnimPos(Level l, int x, int y) {
        if (l == null || l.action < 0) {
            return;
        }
        l.x = x;
        l.y = y;
        l.draw();
    }

    /**
     * Static frames are drawn with this actor's palette and the sprite's previous palette is
     * restored afterwards, since sprites are shared. In world mode, pens and fun buildings without
     * a static frame draw the first frame of their current action, mirrored when flag 8192 is set.
     */
    private void drawActor(boolean inGame) {
        if (inGame) {
            if (frame >= 0) {
                Sprite spr = GameScreen.sprites[spriteSet];
                int prev = spr.getPalette();
                spr.setPalette(paletteIndex);
                Level.drawFrame(spr, frame, posX, posY, 0);
                spr.setPalette(prev);
            } else if ((kind == 2) || (kind == 1)) {
                Sprite spr = GameScreen.sprites[spriteSet];
                int af = anim.action;
                int bx = spr.getFrameOffsetX(af, 0);
                int by = spr.getFrameOffsetY(af, 0);
                int afr = spr.getFrameIndex(af, 0);
                int flip = hasFlag(8192) ? 1 : 0;
                Level.drawFrame(spr, afr, posX + bx, posY + by, flip);
            }
        } else {
            updateScreenPos();
            if (anim != null) {
                setAnimPos(anim, screenX, screenY);
            } else if (frame >= 0) {
                Sprite spr = GameScreen.sprites[spriteSet];
                int prev = spr.getPalette();
                spr.setPalette(paletteIndex);
                spr.paint(GameCanvas.graphics, frame, screenX, screenY, 0);
                spr.setPalette(prev);
            }
        }
    }

    /**
     * Flag 524288 requests a one-time footprint marker; in village state 3 nothing is drawn and
     * the flag stays set. The frame depends on width and height, e.g. 2x3 gives 46 and 4x4 gives
     * 50; unlisted sizes use frame 0. The flag is cleared after drawing.
     */
    private void selectTileFrame() {
        if (!hasFlag(524288) || GameScreen.currentVillageState == 3) {
            return;
        }
        int w = tileW;
        int h = tileH;
        int f = 0;
        // footprint frame chosen by tile width and height
        switch (w) {
            case 1:
                if (h == 2) {
                    f = 51;
                } else if (h == 3) {
                    f = 55;
                } else {
                    f = 42;
                }
                break;
            case 2:
                if (h == 1) {
                    f = 43;
                } else if (h == 2) {
                    f = 44;
                } else if (h == 3) {
                    f = 46;
                } else if (h == 4) {
                    f = 52;
                }
                break;
            case 3:
                if (h == 1) {
                    f = 54;
                } else if (h == 2) {
                    f = 45;
                } else if (h == 3) {
                    f = 47;
                } else if (h == 4) {
                    f = 49;
                }
                break;
            case 4:
                if (h == 2) {
                    f = 53;
                } else if (h == 3) {
                    f = 48;
                } else if (h == 4) {
                    f = 50;
                }
                break;
            default:
                break;
        }
        GameScreen.footprintFrame = f;
        GameScreen.sprites[14].paint(GameCanvas.graphics, GameScreen.footprintFrame,
                GameScreen.toLocalX(posX), GameScreen.toLocalY(posY), 0);
        clearFlag(524288);
    }

    /**
     * A running collect countdown (flag 4096) draws a progress bar in percent, e.g. 500 ms gives
     * 50, and nothing else; otherwise an icon is drawn only when flag 64 is set.
     */
    public final void drawStatusIcon()
    {
        if(hasFlag(4096))
        {
            updateScreenPos();
            GameScreen.setOffset(labelPos[0], labelPos[1]);
            int x = screenX + GameScreen.offsetX;
            int y = screenY + GameScreen.offsetY;
            int tmp;
            if(timer >= 1000L)
                tmp = 100;
            else
            if(timer > 0x7fffffffL)
                tmp = (int)(timer / 10L);
            else
                tmp = (int)((100L * timer) / 1000L);
            Hud.drawProgress(6, 0, 1, x, y, tmp);
            return;
        }
        if(!hasFlag(64))
            return;
        // Icon type: ready pens show 1, pens in upgrade stage 1 or 2 show 2 or 3, special C
        // buildings 5, actors with flag 0x10000 type 7, everything else 0.
        int type = 0;
        if(isPen())
        {
            if(state == 3)
                type = 1;
            if(isActive())
                if(vars[4] == 1)
                {
                    type = 2;
                } else
                {
                    if(vars[4] == 2)
                        type = 3;
                }
        } else
        if(isSpecialC())
            type = 5;
        else
        if(hasFlag(0x10000))
            type = 7;
        // In village state 18 only the plain and collect icons (types 0 and 1) are drawn.
        if(GameScreen.currentVillageState == 18 && type != 0 && type != 1)
            return;
        updateScreenPos();
        GameScreen.setOffset(labelPos[0], labelPos[1]);
        int x = screenX + GameScreen.offsetX;
        int y = screenY + GameScreen.offsetY + 10;
        int st = -1;
        int zz = -1;
        switch(type)
        {
        case 0:
            st = 0;
            zz = 1;
            break;

        case 1:
            st = 0;
            zz = 2;
            break;

        case 2:
            st = 0;
            zz = 6;
            break;

        case 3:
            st = 7;
            zz = -1;
            break;

        case 5:
            st = 3;
            zz = 4;
            break;

        case 6:
            zz = 5;
            break;

        // Type 7 applies to characters and flat actors with a linked goal id whose goal state is
        // 0; otherwise no icon is drawn.
        case 7:
        {
            int v = -1;
            if(isCharacter() || isFlat())
                v = ((Actor2)this).linkedId;
            if(v != -1 && GameScreen.getGoalState(v) == 0)
            {
                st = 9;
                zz = 10;
            } else
            {
                return;
            }
            break;
        }
        default:
            break;
        }
        if(st >= 0)
            GameScreen.drawIcon(GameCanvas.graphics, 5, st, false, false, x, y);
        if(zz >= 0)
            if(zz == 10)
            {
                int c = -1;
                if(isCharacter() || isFlat())
                    c = ((Actor2)this).linkedId;
                if(c == -1)
                    return;
                GameScreen.drawRange(5, 10, 10, x, y, c, -1);
            } else
            if(zz == 5)
                GameScreen.drawIcon(GameCanvas.graphics, 5, zz, false, false, x, y);
            else
                GameScreen.drawIconAt(GameCanvas.graphics, 5, zz, false, x, y);
        // In tutorial stage 10 the pointer is placed above the icon of the first bonus-table
        // object, offset by the icon's height.
        if(GameScreen.isStage(10))
        {
            int id = GameScreen.bonusRows[0][0];
            if(objId == id)
            {
                GameScreen.fillElementBounds(GameScreen.rectBuf2, 5, 9);
                GameScreen.pointAt(x, y - (GameScreen.rectBuf2[3] - GameScreen.rectBuf2[1]), 1);
            }
        }
    }

    /**
     * The anchor x is the centre of the first frame of the current action (0 for flat actors) and
     * y its top, raised 15 pixels for frames under 50 pixels tall.
     */
    public final void updateLabelPos() {
        if (labelPos == null) {
            labelPos = new int[2];
        }
        int i = frame;
        int transform = 0;
        int ix = 0;
        int iy = 0;
        Sprite spr = GameScreen.sprites[spriteSet];
        if (anim != null) {
            spr = anim.sprite;
            i = spr.getFrameIndex(anim.action, 0);
            transform = anim.sprite.getFrameFlags(anim.action, anim.actionFrame, anim.transform);
            ix = spr.getFrameOffsetX(anim.action, 0);
            iy = spr.getFrameOffsetY(anim.action, 0);
        }
        if (i >= 0) {
            spr.getFrameRect(rectBuf, i, ix, iy, transform);
            labelPos[0] = (rectBuf[0] + rectBuf[2]) >> 1;
            if (isFlat()) {
                labelPos[0] = 0;
            }
            labelPos[1] = rectBuf[1];
            if (rectBuf[3] - rectBuf[1] < 50) {
                labelPos[1] -= 15;
            }
        }
        // For pens the anchor is also kept at least 10 pixels above the highest slot's top, but
        // never above -130; e.g. a top slot at -60 with slot rectangle top -40 gives -110.
        if (isPen()) {
            // keep the label above the highest slot
            int y = getSlotY(0);
            int s1 = 1;
            int y1 = 0;
            while (s1 < 4) {
                y1 = getSlotY(s1);
                if (y1 < y) {
                    y = y1;
                }
                s1++;
            }
            GameScreen.sprites[vars[0]].getAnimRect(rectBuf, 2, 0, 0, 0, 0);
            int top = y + rectBuf[1];
            top -= 10;
            if (top < -130) {
                top = -130;
            }
            if (labelPos[1] > top) labelPos[1] = top;
        }
    }

    /**
     * Tests whether the current tap hits the icon row drawn at the label anchor; flat actors use
     * row 9, others row 0.
     */
    public final boolean hitsLabel() {
        updateScreenPos();
        GameScreen.setOffset(labelPos[0], labelPos[1]);
        int mx = screenX + GameScreen.offsetX;
        int my = screenY + GameScreen.offsetY;
        int dr = 0;
        if (isFlat()) {
            dr = 9;
        }
        int i = GameScreen.drawRowsUntilTap(5, dr, dr, mx, my);
        if (i != -1) {
            return true;
        }
        return false;
    }

    /**
     * Time left in the current phase, measured from the start time in timer; returns 0 once the
     * phase has run out.
     */
    public final long getRemainingTime() {
        long dur = getPhaseDuration();
        long t0 = timer;
        long now = GameScreen.serverTimeMillis();
        if (t0 + dur <= now) {
            return 0L;
        }
        return t0 + dur - now;
    }

    /**
     * Restarts the growth phase from the current server time for pens and fun buildings; other
     * kinds are untouched.
     */
    private void startPhaseTimer() {
        if (isPen()) {
            state = 1;
            timer = GameScreen.serverTimeMillis();
        } else if (isFunBuilding()) {
            state = 1;
            timer = GameScreen.serverTimeMillis();
        }
    }

    /**
     * Table values are tenths of a minute: value × 60 × 1000 / 10, e.g. 10 gives 60000 ms. Other
     * kinds have no phase and return 0.
     */
    private long getPhaseDuration() {
        if (isPen()) {
            int row = GameScreen.animalRowOf(objId);
            return (GameScreen.animalRows[row][9] * 60 * 1000) / 10;
        }
        if (isFunBuilding()) {
            int row = GameScreen.funBuildingRowOf(objId);
            return (GameScreen.funBuildingRows[row][8] * 60 * 1000) / 10;
        }
        return 0L;
    }

    /**
     * Pens scale the table base by the counter and the level percent: base 50, counter 0 and level
     * 125 give 50 × 100 / 10 = 500, then 500 × 125 / 1000 = 62. Fun buildings add the counter as a
     * percentage, e.g. base 50 with counter 20 gives 60; special C pays the base unchanged.
     */
    public final int getRewardAmount() {
        int r0;
        int counter = getCounter();
        if (isPen()) {
            int row = GameScreen.animalRowOf(objId);
            int level = getMaxLevel();
            int base = GameScreen.animalRows[row][10];
            r0 = base * (counter + 100) / 10;
            r0 = r0 * level / 1000;
        } else if (isFunBuilding()) {
            int row = GameScreen.funBuildingRowOf(objId);
            if (isSpecialC()) {
                r0 = GameScreen.funBuildingRows[row][9];
            } else {
                int base = GameScreen.funBuildingRows[row][9];
                r0 = base * (counter + 100) / 100;
            }
        } else {
            r0 = 0;
        }
        return r0;
    }

    public final int getCostAmount() {
        int cost = 0;
        if (isFunBuilding()) {
            int bi = GameScreen.funBuildingRowOf(objId);
            cost = GameScreen.funBuildingRows[bi][7];
        } else if (isDecoration()) {
            int di = GameScreen.decorationRowOf(objId);
            cost = GameScreen.decorationRows[di][7];
        }
        return cost;
    }

    /**
     * The price uses the first positive currency of gem, money and gold, in that order. With true
     * it deducts the price through addResource and returns its result; with false it only checks
     * whether enough is held.
     */
    public final boolean payCost(boolean sell) {
        int money = -1;
        int gold = -1;
        int gem = -1;
        boolean ans = false;
        int idx = -1;
        if (isPen()) {
            idx = GameScreen.animalRowOf(objId);
            money = GameScreen.animalRows[idx][3];
            gold = GameScreen.animalRows[idx][4];
            gem = GameScreen.animalRows[idx][16];
        } else if (isFunBuilding()) {
            idx = GameScreen.funBuildingRowOf(objId);
            money = GameScreen.funBuildingRows[idx][5];
            gold = GameScreen.funBuildingRows[idx][6];
        } else if (isDecoration()) {
            idx = GameScreen.decorationRowOf(objId);
            money = GameScreen.decorationRows[idx][5];
            gold = GameScreen.decorationRows[idx][6];
            gem = GameScreen.decorationRows[idx][9];
        }
        if (gem > 0) {
            if (sell) {
                ans = Hud.addResource(5, -gem);
            } else {
                ans = Hud.hasResource(5, gem);
            }
        } else if (money > 0) {
            if (sell) {
                ans = Hud.addResource(3, -money);
            } else {
                ans = Hud.hasResource(3, money);
            }
        } else if (sell) {
            ans = Hud.addResource(2, -gold);
        } else {
            ans = Hud.hasResource(2, gold);
        }
        return ans;
    }

    /**
     * Footprints of three or more tiles, such as 1x3 or 2x2, get flag 131072; the size must be set
     * before this call.
     */
    private void applyTileMaskSize() {
        if (tileW * tileH >= 3) {
            setFlag(131072);
        }
    }

    public final void resetCounter() {
        if (isPen()) {
            vars[20] = 0;
        } else if (isFunBuilding()) {
            vars[0] = 0;
        }
    }

    public final void addCounter(int n) {
        if (isPen()) {
            vars[20] += n;
        } else if (isFunBuilding()) {
            vars[0] += n;
        }
    }

    /**
     * Pens keep their counter in vars[20] and fun buildings in vars[0]; decorations report their
     * table value instead.
     */
    public final int getCounter() {
        if (isPen()) {
            return vars[20];
        }
        if (isFunBuilding()) {
            return vars[0];
        }
        if (isDecoration()) {
            return getSlotHeadCount();
        }
        return 0;
    }

    public final boolean isPen() {
        if (kind == 1) {
            return true;
        }
        return false;
    }

    public final boolean isFunBuilding() {
        if (kind == 2) {
            return true;
        }
        return false;
    }

    public final boolean isFarm() {
        if (kind == 2 && GameScreen.tierOf(objId) == 2) {
            return true;
        }
        return false;
    }

    public final boolean isTower() {
        if (kind == 4 && GameScreen.tierOf(objId) == 3) {
            return true;
        }
        return false;
    }

    public final boolean isSpecialA() {
        if (isSpecialB() || isSpecialC()) {
            return true;
        }
        return false;
    }

    public final boolean isSpecialB() {
        if (GameScreen.funBuildingRows[20][0] == objId) {
            return true;
        }
        return false;
    }

    public final boolean isSpecialC() {
        if (GameScreen.funBuildingRows[21][0] == objId) {
            return true;
        }
        return false;
    }

    private boolean isPickup() {
        if (kind == 7) {
            return true;
        }
        return false;
    }

    public final boolean isDecoration() {
        if (kind == 4) {
            return true;
        }
        return false;
    }

    public final boolean isRoad() {
        return isRoadId(objId);
    }

    private static boolean isRoadId(int i) {
        if (i == GameScreen.decorationRows[0][0]) {
            return true;
        }
        return false;
    }

    public final boolean isCharacter() {
        if (kind == 5) {
            return true;
        }
        return false;
    }

    /**
     * Kinds 51 and 10000 both count as flat, which affects draw order, label position, pooling and
     * icon rows.
     */
    public final boolean isFlat() {
        if (kind == 51 || kind == 10000) {
            return true;
        }
        return false;
    }

    public final boolean isSnow() {
        if (kind == 11) {
            return true;
        }
        return false;
    }

    public final void pushMask() {
        int mask = getPhysicsMask();
        applyMask(mask);
    }

    /**
     * Sets the mask bits over the whole footprint; a zero mask does nothing and a missing size is
     * only logged.
     */
    public final void applyMask(int mask) {
        if (mask == 0) {
            return;
        }
        if (tileW > 0 && tileH > 0) {
            GameScreen.setPhysicsFlags(tileX, tileY, tileW, tileH, mask);
        } else {
            GameScreen.log("not tile count is <= 0 in SetPhysicsMask( int mask ) ");
        }
    }

    /**
     * Clears this actor's own physics bits from its footprint at the current tile, e.g. before a
     * move or removal.
     */
    public final void rebuildMask() {
        int mask = getPhysicsMask();
        applyTileMask(tileX, tileY, mask);
    }

    /**
     * Clears bits over the footprint, or from the single origin tile when the actor has no size.
     */
    private void applyTileMask(int x, int y, int mask) {
        if (mask == 0) {
            return;
        }
        if (tileW > 0 && tileH > 0) {
            GameScreen.clearPhysicsFlags(x, y, tileW, tileH, mask);
        } else {
            GameScreen.clearPhysicsFlag(x, y, mask);
        }
    }

    /**
     * Bits by kind: roads 16, decorations with a positive column 10 value 128, other decorations
     * 8, fun buildings 4, pens 2; other kinds get 0 and a log line.
     */
    public final int getPhysicsMask() {
        int addFlags = 0;
        switch (kind) {
            case 4: {
                if (isRoadId(objId)) {
                    addFlags = 16;
                } else {
                    int idx = GameScreen.decorationRowOf(objId);
                    if (GameScreen.decorationRows[idx][10] > 0) {
                        addFlags = 128;
                    } else {
                        addFlags = 8;
                    }
                }
                break;
            }
            case 2:
                addFlags = 4;
                break;
            case 1:
                addFlags = 2;
                break;
            default:
                GameScreen.log(" Unknow template in  getPhysicsMask( int template, int type)");
                break;
        }
        return addFlags;
    }

    /**
     * Direction 1 is a new placement that pays and starts the phase; 2 takes the object back from
     * a stored entry and starts without paying; any other value reports dragging and, once per
     * rotation, goal 21 via the dirty flag.
     */
    public final void onAction(int dir) {
        GameScreen.playSound(80);
        if (dir == 1) {
            if (isPen()) {
                initLevels();
                payCost(true);
                startPhaseTimer();
            } else if (isFunBuilding()) {
                startPhaseTimer();
                payCost(true);
                if (isSpecialC()) {
                    timer = 0L;
                }
            } else if (isDecoration()) {
                payCost(true);
            }
            GameScreen.checkFinish(1, objId);
        } else {
            if (dir == 2) {
                GameScreen.removeEntry(objId);
                if (isPen()) {
                    initLevels();
                    startPhaseTimer();
                } else if (isFunBuilding()) {
                    startPhaseTimer();
                }
                GameScreen.checkFinish(5, objId);
            } else {
                if (GameScreen.dragging) {
                    GameScreen.checkFinish(20, objId);
                }
                if (dirty) {
                    dirty = false;
                    GameScreen.checkFinish(21, objId);
                }
            }
        }
    }

    /**
     * Inclusive rectangle overlap of the footprint with the given area, e.g. an actor at x 2 with
     * width 2 covers 2..3, so an area starting at x 4 does not overlap.
     */
    public final boolean isInGuardArea(int tx, int ty, int tw, int th) {
        if (tileX + tileW - 1 < tx) {
            return false;
        }
        if (tileX > tx + tw - 1) {
            return false;
        }
        if (tileY + tileH - 1 < ty) {
            return false;
        }
        if (tileY > ty + th - 1) {
            return false;
        }
        return true;
    }

    public final boolean containsTile(int px, int py) {
        if (tileW > 0 && tileH > 0 &&
                px >= tileX && px < tileX + tileW &&
                py >= tileY && py < tileY + tileH) {
            return true;
        }
        return false;
    }

    /**
     * A tile counts for road joining when it is on the map, has road bit 16 and lacks bit 1.
     */
    private static boolean isWalkable(int tx, int ty) {
        if (!GameScreen.isInBounds(tx, ty)) {
            return false;
        }
        byte n = GameScreen.getPhysicsFlags(tx, ty);
        if ((n & 1) == 0 && (n & 16) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Pens are always 4x4. The parameter array, when given, supplies position, state and starting
     * slot count (capped at 4); without it one slot is created. setVariant must run before the
     * slot setup because it creates the animation whose action the slot loaders read.
     */
    private void initAsPen(int id, short[] desc) {
        layer = 2;
        objId = id;
        kind = 1;
        state = 0;
        paletteIndex = 0;
        frame = -1;
        tileW = 4;
        tileH = 4;
        vars = new int[22];
        int slotCount = 1;
        if (desc != null) {
            posX = desc[2];
            posY = desc[3];
            state = desc[7];
            slotCount = desc[8];
            if (state == 1) {
                timer = GameScreen.serverTimeMillis();
            }
        }
        if (slotCount > 4) slotCount = 4;
        setActive(false);
        vars[4] = -1;
        setListed(true);
        applyTileMaskSize();
        int row = GameScreen.animalRowOf(id);
        GameScreen.markAllDirty();
        int mx = Hud.getVariant(objId);
        if (mx < 0) {
            mx = GameScreen.animalRows[row][14];
        }
        setVariant(mx);
        vars[0] = GameScreen.animalRows[row][12];
        paletteIndex = GameScreen.animalRows[row][17];
        slotAnims = new Level[5];
        // A random starting idle time means different pens reach the 31000 ms idle threshold at
        // different moments.
        vars[21] = GameCanvas.random(0, 31000);
        loadSlotOffsets(anim.action);
        loadSlotAnims(anim.action);
        int i = 0;
        while (i < slotCount) {
            initSlot(i);
            i++;
        }
        updateLabelPos();
    }

    /**
     * With existing levels the slots after the first are rebuilt and an ongoing upgrade makes the
     * newest slot the active phase. A pen with no level gets its first one, starts locked and
     * guarded with a countdown of 600, and the camera moves to it.
     */
    private void initLevels() {
        int i = Hud.getLevelCount(objId);
        GameScreen.markAllDirty();
        if (i > 0) {
            for (int s = 1; s < i; s++) {
                initSlot(s);
            }
            if (Hud.isUpgrading(objId)) {
                vars[2] = i;
                setActive(true);
            }
        } else {
            Hud.initLevel(objId);
            vars[2] = 0;
            setLockedFlag(true);
            setGuarded(true);
            setTimer(600);
            getCenterPoint(pointBuf);
            GameScreen.centerCameraSmooth(150, pointBuf[0], pointBuf[1]);
        }
    }

    /**
     * Returns vars[0], which initAsPen fills from animal table column 12 and initSlot uses as the
     * slot sprite index.
     */
    public final int getMaxSlots() {
        return vars[0];
    }

    /**
     * Indices outside 0..3 are ignored. Slots 0-1 loop action 2 and slots 2-3 action 0, with id
     * 2081 using the actions 4 higher; the animation restarts from its first frame and its
     * mirroring is set from the module flags.
     */
    private void initSlot(int i) {
        if (i < 0 || i >= 4) {
            return;
        }
        if (slotAnims[i] == null) {
            slotAnims[i] = new Level();
        }
        slotAnims[i].setSprite(GameScreen.sprites[vars[0]]);
        slotAnims[i].palette = paletteIndex;
        int action = 2;
        if (i >= 2) action = 0;
        if (objId == 2081) action += 4;
        slotAnims[i].play(action, -1);
        slotAnims[i].rewind();
        updateSlotState(i);
    }

    /**
     * Stores the variant and looks up its sprite set in the variant table, creating the animation
     * if needed and playing the action for the current orientation.
     */
    public final void setVariant(int v) {
        vars[1] = v;
        int row = Hud.findRow(GameScreen.variantTable, vars[1]);
        spriteSet = GameScreen.variantTable[row][1];
        if (anim == null) {
            anim = new Level();
        }
        anim.setSprite(GameScreen.sprites[spriteSet]);
        boolean flipped = hasFlag(8192);
        anim.play(flipped ? 1 : 0, -1);
    }

    private int getSlotX(int i) {
        return vars[8 + (i << 1)];
    }

    private int getSlotY(int i) {
        return vars[9 + (i << 1)];
    }

    /**
     * Copies the flags of the first four modules of the action's first frame into vars[16..19];
     * updateSlotState reads them to mirror slot animations.
     */
    public final void loadSlotAnims(int id) {
        if (spriteSet < 0) {
            return;
        }
        Sprite spr = GameScreen.sprites[spriteSet];
        int af = spr.getFrameIndex(id, 0);
        for (int i = 0; i < 4; i++) {
            vars[i + 16] = spr.getModuleFlags(af, i);
        }
    }

    /**
     * A slot is mirrored (transform 2) when exactly one of its module flag and the rotation flag
     * 8192 is set.
     */
    private void updateSlotState(int i) {
        boolean fnot = (vars[i + 16] != 0);
        if (hasFlag(8192)) {
            fnot = !fnot;
        }
        if (fnot) {
            slotAnims[i].setTransform(2);
        } else {
            slotAnims[i].setTransform(0);
        }
    }

    /**
     * Reads five module positions (slots 0 to 3 and the overlay), negates x or y when the action's
     * flag bits 1 or 2 are set, and adds the frame offset; e.g. module x 12 with bit 1 and offset
     * -30 gives -42.
     */
    public final void loadSlotOffsets(int id) {
        if (spriteSet < 0) {
            return;
        }
        Sprite spr = GameScreen.sprites[spriteSet];
        int af = spr.getFrameIndex(id, 0);
        int flip = spr.getActionFlags(id);
        int bx = spr.getFrameOffsetX(id, 0);
        int by = spr.getFrameOffsetY(id, 0);
        int i = 0;
        while (i <= 4) {
            vars[8 + (i << 1)] = spr.getModuleX(af, i);
            vars[9 + (i << 1)] = spr.getModuleY(af, i);
            if ((flip & 0x1) != 0) {
                vars[8 + (i << 1)] = 0 - vars[8 + (i << 1)];
            }
            if ((flip & 0x2) != 0) {
                vars[9 + (i << 1)] = 0 - vars[9 + (i << 1)];
            }
            vars[8 + (i << 1)] += bx;
            vars[9 + (i << 1)] += by;
            i++;
        }
    }

    public final void setPhase(int i) {
        vars[2] = i;
    }

    public final void setActive(boolean a) {
        vars[3] = a ? 1 : 0;
    }

    public final boolean isActive() {
        if (vars[3] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Counts below 2 give 2, anything else 0.
     */
    public static int getDelayCount(int n) {
        if (n < 2) {
            return 2;
        }
        return 0;
    }

    /**
     * Picks a random level slot and plays its one-shot animation; slot 0 is used when the chosen
     * slot has no animation or uses a different sprite than slot 0. A successful play restarts the
     * idle timer at a random value below 2000.
     */
    private boolean tryAssignSlot() {
        boolean spawned = false;
        int cnt = Hud.getLevelCount(objId);
        if (cnt > 0) {
            int idx = GameCanvas.random(0, cnt);
            if (slotAnims[idx] == null) {
                idx = 0;
            }
            if (slotAnims[idx].sprite != slotAnims[0].sprite) {
                idx = 0;
            }
            Level l = slotAnims[idx];
            if (l != null) {
                if (idx < 2) {
                    l.play(3, 1);
                    spawned = true;
                } else {
                    l.play(1, 1);
                    spawned = true;
                }
            }
        }
        if (spawned) {
            vars[21] = GameCanvas.random(0, 2000);
        }
        return spawned;
    }

    public final boolean isLockedFlag() {
        if (vars[5] == 1) {
            return true;
        }
        return false;
    }

    private void setLockedFlag(boolean locked) {
        vars[5] = locked ? 1 : 0;
    }

    public final boolean isGuarded() {
        if (vars[6] == 1) {
            return true;
        }
        return false;
    }

    private void setGuarded(boolean guarded) {
        vars[6] = guarded ? 1 : 0;
    }

    private void setTimer(int t) {
        vars[7] = t;
    }

    /**
     * Makes the slot the build phase and starts the locked, guarded countdown of 600 that
     * tickState runs down; slots 4 and above are ignored.
     */
    public final void activateSlot(int slot) {
        if (slot < 4) {
            vars[2] = slot;
            initSlot(slot);
            setGuarded(true);
            setLockedFlag(true);
            setTimer(600);
        }
    }

    /**
     * -1 stops any upgrade animations and clears the stage; 0 shows the phase slot on sprite 15
     * with overlay action 2 on sprite 17; 1 keeps the slot but stops the overlay; 2 only marks the
     * stage. Stages 0 to 2 also mark the pen active.
     */
    public final void setState(int state) {
        switch (state) {
            case -1:
                if (isActive()) {
                    int phase = vars[2];
                    if (slotAnims[phase] != null) {
                        slotAnims[phase].play(-1, 1);
                    }
                    if (slotAnims[4] != null) {
                        slotAnims[4].play(-1, 1);
                    }
                    setActive(false);
                }
                vars[4] = -1;
                break;
            case 0: {
                int i = vars[2];
                if (i >= 0 && i < 4) {
                    if (slotAnims[i] == null) {
                        slotAnims[i] = new Level();
                    }
                    slotAnims[i].setSprite(GameScreen.sprites[15]);
                    slotAnims[i].palette = paletteIndex;
                    slotAnims[i].play(0, -1);
                }
                if (slotAnims[4] == null) {
                    slotAnims[4] = new Level();
                }
                slotAnims[4].setSprite(GameScreen.sprites[17]);
                slotAnims[4].play(2, -1);
                setActive(true);
                vars[4] = 0;
                break;
            }
            case 1: {
                int i = vars[2];
                if (i >= 0 && i < 4) {
                    if (slotAnims[i] == null) {
                        slotAnims[i] = new Level();
                    }
                    slotAnims[i].setSprite(GameScreen.sprites[15]);
                    slotAnims[i].palette = paletteIndex;
                    slotAnims[i].play(0, -1);
                }
                if (slotAnims[4] != null) {
                    slotAnims[4].play(-1, 1);
                }
                setActive(true);
                vars[4] = 1;
                break;
            }
            case 2:
                setActive(true);
                vars[4] = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Applies a pending upgrade: the new level count j starts the build sequence on slot j - 1,
     * the newest level, after the upgrade visuals are stopped.
     */
    public final void takeUpgrade() {
        int idx;
        if ((idx = Hud.findUpgrade(objId)) >= 0) {
            Hud.applyUpgrade(objId);
            int j = Hud.getLevelCount(objId);
            clearFlag(64);
            setState(-1);
            if (slotAnims[4] != null) {
                slotAnims[4].play(-1, 1);
            }
            activateSlot(j - 1);
            Hud.finishUpgrade(idx);
        }
    }

    /**
     * Level percent from the level count: 1 gives 100, 2 gives 125, 3 gives 150, and 4 or more
     * gives 200.
     */
    public final int getMaxLevel() {
        int j = Hud.getLevelCount(objId);
        if (j >= 4) {
            return 200;
        }
        return 100 + (j - 1) * 25;
    }

    /**
     * Width comes from table column 2 and height from column 1. Rows with a positive column 10
     * value draw in layer 1, and rows with a positive column 14 value are animated and listed,
     * while others use static frame 1 and stay unlisted.
     */
    private void initAsDecor(int id, short[] ss) {
        layer = 2;
        objId = id;
        kind = 4;
        paletteIndex = 0;
        int row = GameScreen.decorationRowOf(id);
        tileW = GameScreen.decorationRows[row][2];
        tileH = GameScreen.decorationRows[row][1];
        paletteIndex = GameScreen.decorationRows[row][16];
        boolean served = false;
        if (ss != null) {
            posX = ss[2];
            posY = ss[3];
            served = true;
        }
        applyTileMaskSize();
        if (!served) {
            spriteSet = GameScreen.decorationRows[row][11];
        } else {
            spriteSet = ss[4];
        }
        boolean hadAnim = GameScreen.decorationRows[row][14] > 0;
        boolean hadSlot = GameScreen.decorationRows[row][10] > 0;
        if (hadSlot) {
            layer = 1;
        }
        if (hadAnim) {
            frame = -1;
            anim = new Level(GameScreen.sprites[spriteSet], 0, 0);
            anim.play(0, -1);
            anim.rewind();
            anim.palette = paletteIndex;
            setListed(true);
        } else {
            frame = 1;
            setListed(false);
        }
    }

    public final int getSlotHeadCount() {
        int row = GameScreen.decorationRowOf(objId);
        return GameScreen.decorationRows[row][8];
    }

    // Picks the connection frame of each road tile from its walkable neighbours.
    public static void connectRoads(Actor newRoad) {
        // Every road tile is recomputed, not only the neighbours of newRoad, and the shared cursor
        // is used, so no other cursor walk may run during this call.
        int roadId = GameScreen.decorationRows[0][0];
        Actor v = null;
        resetCursor();
        while (!isCursorEnd()) {
            if ((v = findNextMatching(roadId)) != null) {
                boolean up = false;
                boolean right = false;
                boolean down = false;
                boolean left = false;
                // The new road's tile may not carry the road bit yet, so its direction is forced
                // to count as connected.
                if (newRoad != null) {
                    int roadX = newRoad.tileX;
                    int roadY = newRoad.tileY;
                    up = ((v.tileX == roadX) && (roadY == v.tileY - 1));
                    right = ((v.tileX + 1 == roadX) && (roadY == v.tileY));
                    left = ((v.tileX - 1 == roadX) && (roadY == v.tileY));
                    down = ((v.tileX == roadX) && (roadY == v.tileY + 1));
                }
                boolean w0 = up ? true : isWalkable(v.tileX, v.tileY - 1);
                boolean w1 = right ? true : isWalkable(v.tileX + 1, v.tileY);
                boolean w2 = left ? true : isWalkable(v.tileX - 1, v.tileY);
                boolean w3 = down ? true : isWalkable(v.tileX, v.tileY + 1);
                // Checks run from four connections down to none, so the first matching pattern
                // wins, e.g. neighbours only up and down give frame 4 and an isolated road frame
                // 1.
                if (w0 && w1 && w2 && w3) {
                    v.frame = 0;
                } else if (w0 && w1 && w2) {
                    v.frame = 10;
                } else if (w0 && w1 && w3) {
                    v.frame = 11;
                } else if (w0 && w2 && w3) {
                    v.frame = 8;
                } else if (w1 && w2 && w3) {
                    v.frame = 9;
                } else if (w1 && w0) {
                    v.frame = 13;
                } else if (w1 && w3) {
                    v.frame = 14;
                } else if (w1 && w2) {
                    v.frame = 5;
                } else if (w2 && w3) {
                    v.frame = 12;
                } else if (w2 && w0) {
                    v.frame = 15;
                } else if (w3 && w0) {
                    v.frame = 4;
                } else if (w0) {
                    v.frame = 6;
                } else if (w1) {
                    v.frame = 7;
                } else if (w3) {
                    v.frame = 2;
                } else if (w2) {
                    v.frame = 3;
                } else {
                    v.frame = 1;
                }
            }
        }
    }

    /**
     * Special C buildings draw in layer 1. The timer starts at now, and a parameter array with
     * state 1 restarts it; sprite and size come from the building table, and a negative sprite set
     * is logged instead of creating an animation.
     */
    private void initAsFunBuilding(int id, short[] ss) {
        layer = 2;
        objId = id;
        if (objId == GameScreen.funBuildingRows[21][0]) {
            layer = 1;
        }
        kind = 2;
        frame = -1;
        timer = GameScreen.serverTimeMillis();
        vars = new int[1];
        if (ss != null) {
            posX = ss[2];
            posY = ss[3];
            state = ss[7];
            if (state == 1) {
                timer = GameScreen.serverTimeMillis();
            }
        }
        applyTileMaskSize();
        int row;
        if ((row = GameScreen.funBuildingRowOf(id)) >= 0) {
            spriteSet = GameScreen.funBuildingRows[row][10];
            tileW = GameScreen.funBuildingRows[row][2];
            tileH = GameScreen.funBuildingRows[row][1];
        }
        if (spriteSet >= 0) {
            anim = new Level(GameScreen.sprites[spriteSet], 0, 0);
            anim.play(0, -1);
            anim.rewind();
            setListed(true);
        } else {
            GameScreen.log(" anim is < 0 in  fun_init( int type,  short[] params) ");
        }
        updateLabelPos();
    }

    /**
     * Credits every pickup in layer 5 that has not been collected yet; states 3 and 4 were already
     * credited by collect, so they are skipped to avoid paying twice.
     */
    public static void cashPickups() {
        Actor a0 = slots[5];
        while (a0 != null) {
            if (a0.isPickup()) {
                boolean coll = a0.state == 3 || a0.state == 4;
                if (!coll) {
                    Hud.addResource(a0.vars[1], a0.vars[0]);
                }
            }
            a0 = a0.next;
        }
    }

    public static void resetDrawSeq() {
        drawSeq = 0;
    }

    /**
     * Spawns a pickup without collecting it at once, so the pickup sound plays unless
     * holdPickupSound is set.
     */
    private static void spawnEvent(int kind, int field, int i, int j) {
        spawnEvent(kind, field, i, j, false);
    }

    // Spawns a reward pickup that pops out at (i, j) and later flies to the HUD.
    public static void spawnEvent(int kind, int field, int i, int j, boolean makePool) {
        // Immediate collection skips the pop sound, since collect plays its own.
        if (!makePool && !GameScreen.holdPickupSound) {
            GameScreen.playSound(77);
        }
        Actor e = allocActor();
        e.kind = 7;
        e.layer = 3;
        e.objId = kind;
        e.state = 0;
        e.timer = 0L;
        e.posX = i;
        e.posY = j;
        e.setListed(true);
        e.tileX = 0;
        e.tileY = 0;
        e.tileW = 0;
        e.tileH = 0;
        e.spriteSet = 11;
        e.vars = new int[13];
        e.vars[0] = field;
        e.vars[12] = GameCanvas.random(0, 360);
        // The launch angle is picked between 52 and 74 degrees at speed 120 and split into
        // horizontal and vertical speed; the vertical part is negated so the pickup first rises,
        // and vars[5] keeps the starting row as the ground line.
        int j1 = GameCanvas.random(52, 75);
        e.vars[5] = j;
        e.vars[3] = (120 * GameCanvas.trig((j1 * GameCanvas.fullAngle) / 360)) >> Config.fixedShift;
        e.vars[4] = (120 * GameCanvas.trig((GameCanvas.angleBase - (j1 * GameCanvas.fullAngle) / 360))) >> Config.fixedShift;
        e.vars[4] = -e.vars[4];
        e.vars[5] = j;
        // The horizontal direction is random: 2 moves left and 3 moves right in moveStep.
        if (GameCanvas.random(0, 100) < 50) {
            e.vars[2] = 2;
        } else {
            e.vars[2] = 3;
        }
        // The sprite frame and resource type depend on the pickup kind; coins use bigger frames
        // above 1000 and 2000, and kind 15003 above 10 and 100.
        switch (kind) {
            case 15001:
                e.frame = 11;
                e.vars[1] = 3;
                if (field > 2000) {
                    e.frame = 13;
                    break;
                }
                if (field > 1000) {
                    e.frame = 12;
                    break;
                }
                break;
            case 15002:
                e.frame = 34;
                e.vars[1] = 2;
                break;
            case 15003:
                e.frame = 17;
                e.vars[1] = 1;
                if (field > 100) {
                    e.frame = 19;
                    break;
                }
                if (field > 10) {
                    e.frame = 18;
                    break;
                }
                break;
            case 15004:
                e.spriteSet = 168;
                e.frame = 30;
                e.vars[1] = 4;
                break;
            case 15005:
                e.frame = 51;
                e.vars[1] = 5;
                break;
            default:
                break;
        }
        e.setFlag(4);
        if (drawSeq >= 0x7fffffff) {
            drawSeq = 0;
        }
        e.drawOrder = ++drawSeq;
        addToLayer(e, 5);
        // Immediate collection credits at once and sends the pickup straight to the HUD.
        if (makePool) {
            e.collect();
        }
        GameScreen.holdGain(5000L);
    }

    /**
     * One 50 ms step: each speed is applied as 50 × speed / 1000, e.g. -120 moves 6 pixels up and
     * 60 moves 3 sideways, then gravity adds 30 to the vertical speed.
     */
    private void moveStep() {
        int i = posX;
        int j = posY;
        j += (50 * vars[4]) / 1000;
        int k = (50 * vars[3]) / 1000;

        if (vars[2] == 2) {
            k = i - k;
        } else {
            k = i + k;
        }
        posX = k;
        posY = j;
        vars[4] += 30;
    }

    /**
     * Credits the amount as soon as the pickup is collected, then sets up the flight: start at the
     * current screen point, target the HUD spot for the resource, state 3. Flag 32 stops further
     * taps; kinds without a HUD spot fly to (0, 1).
     */
    private void collect() {
        Hud.addResource(vars[1], vars[0]);
        Hud.showGain(vars[1], vars[0], posX, posY);
        Actor a = this;

        if (a.objId == 15001 || a.objId == 15004) {
            GameScreen.playSound(70);
        } else if (a.objId == 15003 || a.objId == 15005) {
            GameScreen.playSound(86);
        }
        a.setFlag(32);
        a.timer = 0L;
        a.updateScreenPos();
        a.vars[6] = a.screenX;
        a.vars[7] = a.screenY;
        int[] out = pointBuf;
        switch (a.objId) {
            case 15001:
                out[0] = GameScreen.layouts[8][6][2];
                out[1] = GameScreen.layouts[8][6][3];
                break;
            case 15002:
                out[0] = GameScreen.layouts[8][3][2];
                out[1] = GameScreen.layouts[8][3][3];
                break;
            case 15003:
                out[0] = GameScreen.layouts[8][23][2];
                out[1] = GameScreen.layouts[8][23][3];
                break;
            default:
                out[0] = 0;
                out[1] = 1;
                break;
        }
        a.vars[8] = pointBuf[0];
        a.vars[9] = pointBuf[1];
        state = 3;
        GameScreen.holdGain(3000L);
    }

    public static void resetSnowSeq() {
        snowSeq = 0;
    }

    // Places a snow pile on a random free 2x2 spot of the map.
    public static void spawnSnow() {
        // Rolls below 15 give state 0, below 65 state 1, others state 2; the state decides how
        // many taps the pile needs.
        int state = 0;
        Actor a = allocActor();
        a.layer = 2;
        a.kind = 11;
        int rand = GameCanvas.random(0, 101);
        int okFlag = 0;
        if (rand < 15) {
            state = 0;
        } else if (rand < 65) {
            state = 1;
        } else {
            state = 2;
        }
        a.state = state;
        a.tileW = 2;
        a.tileH = 2;
        a.spriteSet = 148;
        int cntD = 0;
        // Both scans start at a random column and row, wrap to 0, and cover each index once. A
        // spot needs all four tiles free of the 0x4f bits and also passes a random check, so free
        // spots can be skipped and a full pass may find nothing.
        int d = GameCanvas.random(0, GameScreen.mapGeometry[2] + 1);
        while (cntD < GameScreen.mapGeometry[2]) {
            if (d >= GameScreen.mapGeometry[2]) {
                d = 0;
            }
            int cntE = 0;
            int e = GameCanvas.random(0, GameScreen.mapGeometry[3] + 1);
            while (cntE < GameScreen.mapGeometry[3]) {
                if (e >= GameScreen.mapGeometry[3]) {
                    e = 0;
                }
                if ((GameScreen.getPhysicsFlags(d, e) & 0x4f) == 0 && (GameScreen.getPhysicsFlags(d + 1, e) & 0x4f) == 0
                        && (GameScreen.getPhysicsFlags(d, e + 1) & 0x4f) == 0
                        && (GameScreen.getPhysicsFlags(d + 1, e + 1) & 0x4f) == 0 && GameCanvas.random(0, 11) < 2) {
                    a.tileX = d;
                    a.tileY = e;
                    a.snapToTile();
                    a.applyMask(64);
                    okFlag = 1;
                    break;
                }
                cntE++;
                e++;
            }
            if (okFlag != 0) {
                break;
            }
            cntD++;
            d++;
        }
        // When no spot was accepted the actor goes straight back to the pool; otherwise it marks
        // its tiles with bit 64, becomes visible and tappable in layer 2, and the first pile may
        // be stored as the hint target.
        if (okFlag == 0) {
            a.recycle();
        } else {
            a.setListed(true);
            a.clearFlag(32);
            a.clearFlag(16);
            a.setFlag(4);
            addToLayer(a, 2);
            ++GameScreen.snowCount;
            if (GameScreen.snowHintEnabled && !GameScreen.snowHintShown) {
                GameScreen.snowHintShown = true;
                a.updateScreenPos();
                GameScreen.snowHintX = a.posX;
                GameScreen.snowHintY = a.posY;
                GameScreen.snowHintPile = a;
                GameScreen.log("snowCount = " + GameScreen.snowCount);
            }
        }
    }

    /**
     * Stores this actor's current screen position in GameScreen for later use.
     */
    public final void cacheTile() {
        updateScreenPos();
        GameScreen.cachedScreenX = screenX;
        GameScreen.cachedScreenY = screenY;
    }

}
