/*
 * Checks start-up through the emulator: the midlet makes the game canvas the current display,
 * frames advance, and the seven-row start menu reacts to taps, soft keys and Fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletShowsTheStartScreenAndRunsFrames() throws Exception {
        Emulator.start();
        assertSame(GameCore.canvas, Display.getDisplay(GameCore.midlet).getCurrent());
        // The count is read before the frames run, so the check only asks that it grow, not that
        // it grow by an exact amount.
        int frames = GameCore.frameCount;
        Emulator.frames(5);
        assertTrue(GameCore.frameCount > frames);
        Emulator.home();
        assertEquals(7, Emulator.field(GameCore.menus[0], "itemCount"));
    }

    @Test
    public void startMenuFiresRowsByKeyAndByPointer() throws Exception {
        Emulator.start();
        Emulator.home();
        // Row 6 opens the sound page, and the right soft key then leads back, setting startPage to
        // 0.
        Emulator.tapRow(0, 6);
        assertEquals(GameCore.ACTION_SOUND, Emulator.field(GameCore.class, "startPage"));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.field(GameCore.class, "startPage"));
        // Fire confirms the row under the cursor, the first one: Quests, which asks for a
        // character first when there is none.
        PartyManager.currentSlot = -1;
        Emulator.key(Emulator.FIRE);
        assertEquals(GameCore.ACTION_NEW_CHARACTER, Emulator.field(GameCore.class, "startPage"));
    }
}
