import org.microemu.app.Headless;

/** Starts the game once per test run the way the README's headless start does. */
final class Emulator {

    static synchronized void start() throws InterruptedException {
        if (GameCore.canvas == null) {
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--resizableDevice", "240", "400", "GameMidlet"});
                }
            }).start();
        }
        for (int i = 0; i < 200 && (GameCore.canvas == null || GameCore.frameCount < 2); i++) {
            Thread.sleep(50L);
        }
    }
}
