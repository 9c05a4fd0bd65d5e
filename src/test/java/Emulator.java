import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game once per test run the way the README's headless start does, and drives it as a
 * user does: taps, keys and waiting for frames.
 */
final class Emulator {

    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    static synchronized void start() throws InterruptedException {
        if (GameCore.canvas == null) {
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--resizableDevice", "240", "400", "GameMidlet"});
                }
            }).start();
        }
        for (int i = 0; i < 400 && (GameCore.canvas == null || GameCore.frameCount < 2); i++) {
            Thread.sleep(50L);
        }
    }

    static void frames(int count) throws InterruptedException {
        int until = GameCore.frameCount + count;
        for (int i = 0; i < count * 20 && GameCore.frameCount < until; i++) {
            Thread.sleep(10L);
        }
    }

    static boolean waitFor(Condition condition, int maxFrames) throws InterruptedException {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.holds()) {
                return true;
            }
            frames(1);
        }
        return condition.holds();
    }

    static void tap(int x, int y) throws InterruptedException {
        GameCore.canvas.pointerPressed(x, y);
        frames(2);
        GameCore.canvas.pointerReleased(x, y);
        frames(3);
    }

    static void key(int keyCode) throws InterruptedException {
        GameCore.canvas.keyPressed(keyCode);
        frames(2);
        GameCore.canvas.keyReleased(keyCode);
        frames(2);
    }

    // Taps the middle of a visible row of a live menu.
    static void tapRow(int menu, int row) throws Exception {
        PagedMenu m = GameCore.menus[menu];
        int y = field(m, "top") + field(m, "offsetY") + (row - field(m, "scrollRow")) * (field(m, "rowHeight") + field(m, "rowGap"))
                + field(m, "rowHeight") / 2;
        tap(field(m, "left") + 20, y);
    }

    static int field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(owner instanceof Class ? null : owner)).intValue();
    }

    // Back to the start screen, as after a finished battle.
    static void home() throws InterruptedException {
        GameCore.messageId = -1;
        GameCore.setState(2);
        frames(3);
    }
}
