import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application's start: creates the engine canvas, shows it and starts its frame loop.
 */
public class GameMidlet extends MIDlet {

    protected void startApp() {
        if (GameCore.canvas == null) {
            GameCore.midlet = this;
            GameCore core = new GameCore();
            Display.getDisplay(this).setCurrent(core);
            core.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCore.running = false;
    }
}
