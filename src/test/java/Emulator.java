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

    // Everything printed to System.err since the run began, kept so that tests can see the stack
    // traces of exceptions the frame loop and the paint thread catch and print.
    private static final java.io.ByteArrayOutputStream errorLog = new java.io.ByteArrayOutputStream();

    static synchronized void start() throws InterruptedException {
        if (GameCore.canvas == null) {
            final java.io.PrintStream console = System.err;
            System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
                public void write(int b) {
                    console.write(b);
                    synchronized (errorLog) {
                        errorLog.write(b);
                    }
                }
            }, true));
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

    static Object get(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, int value) throws Exception {
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(owner instanceof Class ? null : owner, value);
    }

    // The exceptions printed since the last call (an empty string when there were none).
    static String errors() {
        synchronized (errorLog) {
            String log = errorLog.toString();
            errorLog.reset();
            StringBuffer found = new StringBuffer();
            int at = 0;
            while (at < log.length()) {
                int end = log.indexOf('\n', at);
                String line = log.substring(at, end < 0 ? log.length() : end);
                if (line.indexOf("Exception") >= 0 || line.indexOf("Error") >= 0) {
                    found.append(line).append('\n');
                }
                at = end < 0 ? log.length() : end + 1;
            }
            return found.toString();
        }
    }

    // Back to the start screen, as after a finished battle.
    static void home() throws InterruptedException {
        GameCore.messageId = -1;
        GameCore.setState(2);
        frames(3);
    }

    // New character page -> slot row -> class row, as a user makes one, from the start screen.
    static void newCharacter(int slot, int heroClass) throws Exception {
        start();
        home();
        tapRow(0, 2);
        tapRow(0, slot);
        tapRow(0, heroClass);
    }
}
