import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletShowsTheEngineAndRunsFrames() throws Exception {
        Emulator.start();
        assertSame(GameCore.canvas, Display.getDisplay(GameCore.midlet).getCurrent());
        int frames = GameCore.frameCount;
        Thread.sleep(300L);
        assertTrue(GameCore.frameCount > frames);
    }
}
