import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The six mini-games (board types 1 to 6), from the start screen's Mini-games page to their end
 * back on the start screen.
 */
public class MiniGameTest {

    // The start screen with a new character, whose mini-game help texts are not seen yet.
    static void newCharacter(long seed) throws Exception {
        Emulator.start();
        GameCore.random.setSeed(seed);
        Emulator.errors();
        Emulator.newCharacter(0, 0);
    }

    // Mini-games page, the type's row, and the help text the first game of a type shows.
    static void startMiniGame(int type) throws Exception {
        Emulator.tapRow(0, 1);
        Emulator.tapRow(0, type - 1);
        assertTrue(Emulator.waitFor(() -> GameCore.messageId == 1233 + EquipmentTable.boardType, 100));
        assertEquals(type, EquipmentTable.boardType);
        Emulator.tap(120, 200);
        assertTrue(BattleTest.heroToMove());
    }

    static boolean changed(int[][] before) {
        for (int x = 0; x < before.length; x++) {
            if (!Arrays.equals(before[x], EquipmentTable.grid[x])) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void everyMiniGameIsBuiltPlayedAndEndsBackOnTheStartScreen() throws Exception {
        newCharacter(1);
        // The counter each type builds at level 1 (currentHp[0]); type 2 has none.
        int[] hp = {0, 20, 0, 5, 2, 2, 40};
        for (int type = 1; type <= 6; type++) {
            startMiniGame(type);
            assertEquals(hp[type], EquipmentTable.currentHp[0]);
            // The move limit, reached after 20 to 40 moves in play, is written here; type 2 is
            // played out, as its board shrinks by a row every two moves up to its end.
            if (type != 2) {
                Emulator.set(EquipmentTable.class, "turnCount", Emulator.field(EquipmentTable.class, "turnLimit"));
            }
            for (int move = 1; move <= 20 && GameCore.gameState == 70; move++) {
                BattleTest.swapByPointer(BattleTest.bestSwap()); // more when a long line gives moves back
                Emulator.waitFor(() -> GameCore.gameState != 70 || EquipmentTable.currentState != 4, 20);
                assertTrue(Emulator.waitFor(() -> GameCore.gameState == 1 || BattleTest.heroesMove(), 300));
                if (type == 2 && move == 2) {
                    for (int[] column : EquipmentTable.grid) {
                        assertEquals(18, column[0]); // two moves made: the bottom row is closed
                    }
                }
            }
            assertEquals("type " + type, 1, GameCore.gameState);
            assertEquals(type == 2 ? 14 : 15, EquipmentTable.currentState); // type 2 is won at its end
            assertEquals(46, GameCore.messageId);
            assertNull(EquipmentTable.grid);
            Emulator.tap(120, 200);
            assertEquals(-1, GameCore.messageId);
        }
        assertEquals("", Emulator.errors());
    }

    @Test
    public void helpOpensFromTheBoardByKeyAndButtonAndPlayGoesOn() throws Exception {
        newCharacter(2);
        startMiniGame(1);
        int[][] board = BattleTest.copy(EquipmentTable.grid);
        Emulator.key('1');
        assertEquals(64, GameCore.gameState);
        Emulator.key(Emulator.FIRE);
        assertEquals(70, GameCore.gameState);
        assertTrue(BattleTest.heroToMove());
        Emulator.tap(20, 20); // the help button at the top left
        assertEquals(64, GameCore.gameState);
        Emulator.tap(120, 200);
        assertEquals(70, GameCore.gameState);
        assertTrue(BattleTest.heroToMove());
        assertFalse(changed(board));
        BattleTest.swapByPointer(BattleTest.bestSwap());
        assertTrue(Emulator.waitFor(() -> EquipmentTable.currentState != 4, 20));
        assertTrue(BattleTest.heroToMove());
        assertEquals("", Emulator.errors());
    }
}
