import javax.microedition.lcdui.Graphics;

/**
 * An animated, positioned instance of a SpriteSheet (the game's own class, not the MIDP game
 * Sprite). setAnimation plays animation n of the sheet in a loop; playOnce plays effect n once,
 * counting timeLeft down to 0 and setting done at its end, after which the callers drop it. The
 * position is kept in 22.10 fixed point: setPosition(x, y) stores x << 10 and y << 10.
 */
final class Sprite {

    // A playOnce number with no animation of that number shows frame n for this many ticks.
    private static final int STILL_TICKS = 8;

    // Colour variants for style 1 to 8 (style 0 uses the sheet's own frame colours). Style s is
    // the colour of board tile s - 1, the frame of sheet 20 that shows that tile.
    private static final int STYLE_COUNT = 8;

    int posX;
    int posY;
    // Ticks left of a one-shot effect; -1 while a looping animation plays.
    int timeLeft;
    boolean done;
    byte style;

    private final SpriteSheet sheet;
    private short[] frames;
    private int ticksPerFrame;
    private boolean loops;
    private int frameIndex;
    private int tick;

    Sprite(SpriteSheet sheet) {
        this.sheet = sheet;
    }

    void setPosition(int x, int y) {
        posX = x << 10;
        posY = y << 10;
    }

    // Starts animation n of the sheet, looping (an animation missing from the sheet shows frame n).
    void setAnimation(short n) {
        start(n);
        loops = true;
        timeLeft = -1;
    }

    // Starts effect n once: its animation n, or frame n alone when the sheet has no animation n.
    void playOnce(short n) {
        start(n);
        loops = false;
        timeLeft = frames.length * ticksPerFrame;
    }

    private void start(int n) {
        if (sheet != null && n >= 0 && n < sheet.animFrames.length && sheet.animFrames[n] != null) {
            frames = sheet.animFrames[n];
            ticksPerFrame = sheet.animTicks[n] > 0 ? sheet.animTicks[n] : 1;
        } else {
            frames = new short[] {(short) n};
            ticksPerFrame = STILL_TICKS;
        }
        frameIndex = 0;
        tick = 0;
        done = false;
    }

    // One tick: moves to the next frame when its ticks are used up; a one-shot ends after its
    // last frame.
    void update() {
        if (frames == null || done) {
            return;
        }
        tick++;
        if (tick >= ticksPerFrame) {
            tick = 0;
            frameIndex++;
            if (frameIndex >= frames.length) {
                frameIndex = loops ? 0 : frames.length - 1;
            }
        }
        if (!loops) {
            if (timeLeft > 0) {
                timeLeft--;
            }
            if (timeLeft == 0) {
                done = true;
            }
        }
    }

    // Draws the current frame at (posX >> 10, posY >> 10); the caller sets the clip.
    void draw(Graphics g) {
        if (frames == null || done || sheet == null) {
            return;
        }
        int frame = frames[frameIndex];
        int x = posX >> 10;
        int y = posY >> 10;
        int s = style & 0xFF;
        if (s == 0) {
            sheet.drawFrame(g, frame, x, y, 0);
            return;
        }
        int w = sheet.frameWidth(frame);
        int h = sheet.frameHeight(frame);
        if (w <= 0 || h <= 0) {
            return;
        }
        int color = g.getColor();
        g.setColor(SpriteSheet.colorOf((s - 1) % STYLE_COUNT));
        sheet.fillFrame(g, frame, x + sheet.offsetX(frame), y + sheet.offsetY(frame), w, h);
        g.setColor(color);
    }
}
