import javax.microedition.lcdui.Graphics;

/**
 * Placeholder art with real geometry: no art exists, so every frame is made
 * of plain flat images (one per palette, from <code>ImageWrapper.fromRgb</code>)
 * placed as modules, and every action is a run of timed frames.
 * Module 0 is the body; modules 1 to 4 of a frame mark the slots a pen keeps
 * its animals in and the place of the upgrade effect.
 */
final class Sprite {
    public static final int frameCount = 64;
    public static final int actionCount = 8;
    public static final int framesPerAction = 3;
    public static final int frameTime = 150;

    private int width;
    private int height;
    private int color;
    private int moduleCount;
    private int palette;
    // one image a palette for the body and one for the slot modules
    private ImageWrapper[] images = new ImageWrapper[8];

    public Sprite(int width, int height, int color, int moduleCount) {
        this.width = width;
        this.height = height;
        this.color = color;
        this.moduleCount = moduleCount;
    }

    private ImageWrapper getImage(int m) {
        int p = palette & 3;
        int i = (p << 1) + (m == 0 ? 0 : 1);
        if (images[i] == null) {
            int w = getModuleWidth(m);
            int h = getModuleHeight(m);
            int[] rgb = new int[w * h];
            int c = (m == 0 ? color : ~color) ^ (p * 0x302010);
            for (int k = 0; k < rgb.length; k++) {
                rgb[k] = 0xFF000000 | c;
            }
            images[i] = ImageWrapper.fromRgb(rgb, w, h, false);
        }
        return images[i];
    }

    public final int getFrameIndex(int action, int frame) {
        return (action * framesPerAction + frame) % frameCount;
    }

    public final int getActionLength(int action) {
        return framesPerAction;
    }

    // The frames of an action sway and bob by a pixel.
    public final int getFrameOffsetX(int action, int frame) {
        return (frame >> 1) & 1;
    }

    public final int getFrameOffsetY(int action, int frame) {
        return -(frame & 1);
    }

    // Odd actions are the mirrored ones (a rotated object plays action 1).
    public final int getActionFlags(int action) {
        return action & 1;
    }

    public final int getFrameFlags(int action, int frame, int transform) {
        return getActionFlags(action) ^ transform;
    }

    public final int getModuleCount(int frame) {
        return moduleCount;
    }

    public final int getModuleX(int frame, int module) {
        if (module == 0) {
            return -(width >> 1);
        }
        return ((module - 1) & 1) == 0 ? -(width >> 2) : (width >> 2);
    }

    public final int getModuleY(int frame, int module) {
        if (module == 0) {
            return 0;
        }
        return (height >> 2) + ((module - 1) >> 1) * (height >> 2);
    }

    public final int getModuleFlags(int frame, int module) {
        return module & 1;
    }

    private int getModuleWidth(int module) {
        return module == 0 ? width : Math.max(1, width >> 2);
    }

    private int getModuleHeight(int module) {
        return module == 0 ? height : Math.max(1, height >> 2);
    }

    public final void getModuleRect(int[] rect, int frame, int module, int x, int y, int flags) {
        int mx = getModuleX(frame, module);
        int my = getModuleY(frame, module);
        int w = getModuleWidth(module);
        int h = getModuleHeight(module);
        if ((flags & 1) != 0) {
            mx = -mx - w;
        }
        if ((flags & 2) != 0) {
            my = -my - h;
        }
        rect[0] = x + mx;
        rect[1] = y + my;
        rect[2] = x + mx + w;
        rect[3] = y + my + h;
    }

    public final void getFrameRect(int[] rect, int frame, int x, int y, int flags) {
        int l = Integer.MAX_VALUE;
        int t = Integer.MAX_VALUE;
        int r = Integer.MIN_VALUE;
        int b = Integer.MIN_VALUE;
        for (int m = 0; m < moduleCount; m++) {
            getModuleRect(rect, frame, m, x, y, flags);
            l = Math.min(l, rect[0]);
            t = Math.min(t, rect[1]);
            r = Math.max(r, rect[2]);
            b = Math.max(b, rect[3]);
        }
        rect[0] = l;
        rect[1] = t;
        rect[2] = r;
        rect[3] = b;
    }

    public final void getAnimRect(int[] rect, int action, int frame, int x, int y, int transform) {
        getFrameRect(rect, getFrameIndex(action, frame), x + getFrameOffsetX(action, frame),
                y + getFrameOffsetY(action, frame), getFrameFlags(action, frame, transform));
    }

    // The rect that holds every frame of the action.
    public final void getAnimBounds(int[] rect, int action, int frame, int x, int y, int transform) {
        int[] r = new int[4];
        getAnimRect(rect, action, frame, x, y, transform);
        for (int f = 0; f < getActionLength(action); f++) {
            getAnimRect(r, action, f, x, y, transform);
            rect[0] = Math.min(rect[0], r[0]);
            rect[1] = Math.min(rect[1], r[1]);
            rect[2] = Math.max(rect[2], r[2]);
            rect[3] = Math.max(rect[3], r[3]);
        }
    }

    public final void paint(Graphics g, int frame, int x, int y, int flags) {
        if (g == null || frame < 0) {
            return;
        }
        int[] rect = new int[4];
        // drawing parameters: row 12 lights a selected pen, row 18 the gift
        int light = Math.max(GameCanvas.stateValues[12][1], GameCanvas.stateValues[18][1]);
        for (int m = 0; m < moduleCount; m++) {
            getModuleRect(rect, frame, m, x, y, flags);
            g.drawImage(getImage(m).image, rect[0], rect[1], Graphics.TOP | Graphics.LEFT);
            if (light > 0) {
                g.setColor(light, light, light);
                g.drawRect(rect[0], rect[1], rect[2] - rect[0] - 1, rect[3] - rect[1] - 1);
            }
        }
    }

    public final int getPalette() {
        return palette;
    }

    public final void setPalette(int p) {
        palette = p;
    }
}
