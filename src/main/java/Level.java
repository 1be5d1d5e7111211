/**
 * An animation player over a Sprite: plays one action of the sprite at x, y,
 * once, a number of times, or for ever.
 */
final class Level {
    Sprite sprite;
    int action = -1;
    int actionFrame;
    int transform;
    int x;
    int y;
    int palette;
    /**
     * Remaining plays: a negative count repeats for ever, and zero means the animation is
     * finished.
     */
    private int loops;
    /**
     * Milliseconds gathered toward the next frame step; each step uses up Sprite.frameTime (150).
     */
    private int time;

    public Level() {
    }

    public Level(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    public final void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    // loops -1 plays for ever; action -1 stops.
    public final void play(int action, int loops) {
        this.action = action;
        this.loops = loops;
        actionFrame = 0;
        time = 0;
    }

    public final void update(int ms) {
        if (action < 0 || loops == 0) {
            return;
        }
        time += ms;
        // A long ms span can advance several frames; for example, ms 400 from time 0 steps twice
        // and leaves time at 100.
        while (time >= Sprite.frameTime && loops != 0) {
            time -= Sprite.frameTime;
            if (actionFrame + 1 < sprite.getActionLength(action)) {
                actionFrame++;
            } else if (loops < 0 || --loops > 0) {
                actionFrame = 0;
            }
        }
    }

    public final boolean isFinished() {
        return action < 0 || loops == 0;
    }

    public final void draw() {
        if (action < 0 || sprite == null) {
            return;
        }
        // The sprite's own palette is put back after painting so this player's palette does not
        // stay set on the sprite.
        int prev = sprite.getPalette();
        sprite.setPalette(palette);
        sprite.paint(GameCanvas.graphics, currentFrame(), x + sprite.getFrameOffsetX(action, actionFrame),
                y + sprite.getFrameOffsetY(action, actionFrame), sprite.getFrameFlags(action, actionFrame, transform));
        sprite.setPalette(prev);
    }

    public final void rewind() {
        actionFrame = 0;
        time = 0;
    }

    public final void setTransform(int t) {
        transform = t;
    }

    public final void release() {
        sprite = null;
        action = -1;
    }

    public final int currentFrame() {
        // With action -1 the index is (-3 % 64) = -3, which Sprite.paint skips as a negative
        // frame.
        return sprite.getFrameIndex(action, actionFrame);
    }

    // Draws a frame at a world position.
    public static void drawFrame(Sprite sprite, int frame, int worldX, int worldY, int flags) {
        // Converts world coordinates through GameScreen and applies no per-frame offset or
        // palette.
        sprite.paint(GameCanvas.graphics, frame, GameScreen.toLocalX(worldX), GameScreen.toLocalY(worldY), flags);
    }
}
