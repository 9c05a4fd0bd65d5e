import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quest battles played as a user plays them: start screen, quest list, board, battle menu, pause
 * menu and result screen, by taps and keys.
 */
public class BattleTest {

    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int DOWN = -2;

    // A new character of class 0 in slot 1 (the first row), then the quest list, from the start screen.
    static void openQuestList(long seed) throws Exception {
        MiniGameTest.newCharacter(seed);
        Emulator.tapRow(0, 0);
        assertEquals(GameCore.STATE_QUESTS, GameCore.gameState);
    }

    // The quest of a visible row, through its loading steps and level intro, up to the hero's move.
    static void startQuest(int row, long seed) throws Exception {
        openQuestList(seed);
        Emulator.tapRow(0, row);
        assertTrue(Emulator.waitFor(() -> GameCore.loadStep > 11, 60));
        assertEquals(68, GameCore.gameState);
        Emulator.tap(120, 200);
        assertTrue(heroToMove());
    }

    static boolean heroToMove() throws Exception {
        return Emulator.waitFor(BattleTest::heroesMove, 400);
    }

    static boolean heroesMove() {
        return GameCore.gameState == 70 && EquipmentTable.currentPlayer == 0 && EquipmentTable.currentState == 4
                && EquipmentTable.nextState == 4;
    }

    static void tapCell(int x, int y) throws Exception {
        Emulator.tap(Emulator.field(EquipmentTable.class, "originX") + x * 28 + 14,
                Emulator.field(EquipmentTable.class, "originY") + (EquipmentTable.boardRows - 1 - y) * 28 + 14);
    }

    // The best swap the board's own search found for the side to move: x1, y1, x2, y2.
    static int[] bestSwap() throws Exception {
        return new int[] {Emulator.field(EquipmentTable.class, "bestFromX"), Emulator.field(EquipmentTable.class, "bestFromY"),
            Emulator.field(EquipmentTable.class, "bestToX"), Emulator.field(EquipmentTable.class, "bestToY")};
    }

    static void cursorTo(int x, int y) throws Exception {
        for (int i = 0; i < 16 && EquipmentTable.cursorX != x; i++) {
            Emulator.key(EquipmentTable.cursorX < x ? RIGHT : LEFT);
        }
        for (int i = 0; i < 16 && EquipmentTable.cursorY != y; i++) {
            Emulator.key(EquipmentTable.cursorY < y ? UP : DOWN);
        }
    }

    static void swapByPointer(int[] swap) throws Exception {
        tapCell(swap[0], swap[1]);
        tapCell(swap[2], swap[3]);
    }

    static int[][] copy(int[][] grid) {
        int[][] copy = new int[grid.length][];
        for (int i = 0; i < grid.length; i++) {
            copy[i] = grid[i].clone();
        }
        return copy;
    }

    static int sum(int[] values) {
        int total = 0;
        for (int v : values) {
            total += v;
        }
        return total;
    }

    @Test
    public void questListScrollsByKeyStartsTheTappedQuestAndGoesBack() throws Exception {
        openQuestList(1);
        PagedMenu quests = GameCore.menus[0];
        assertEquals(((String[]) Emulator.get(PartyManager.class, "levelFileNames")).length, Emulator.field(quests, "itemCount"));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(2, GameCore.gameState);
        Emulator.tapRow(0, 0);
        Emulator.key(DOWN);
        assertEquals(1, Emulator.field(GameCore.menus[0], "scrollRow"));
        Emulator.tapRow(0, 2);
        assertEquals(68, GameCore.gameState);
        assertEquals(2, EquipmentTable.levelIndex);
        assertTrue(Emulator.waitFor(() -> GameCore.loadStep > 11, 60));
        Emulator.frames(5);
        assertEquals(68, GameCore.gameState); // the level intro waits for a tap
        Emulator.tap(120, 200);
        assertTrue(heroToMove());
        assertEquals(GameCore.enemyTable[2][GameCore.ENEMY_HP], EquipmentTable.maxHp[1]);
        assertEquals(PartyManager.computeMaxHp(), EquipmentTable.currentHp[0]);
        assertEquals("", Emulator.errors());
    }

    @Test
    public void pointerSwapMatchesRefillsAndTheEnemyTakesItsTurn() throws Exception {
        startQuest(1, 1);
        int[] swap = bestSwap();
        int enemyHp = EquipmentTable.currentHp[1];
        int heroHp = EquipmentTable.currentHp[0];
        tapCell(swap[0], swap[1]);
        assertEquals(swap[0], EquipmentTable.selX);
        assertEquals(swap[1], EquipmentTable.selY);
        tapCell(swap[2], swap[3]);
        assertTrue(Emulator.waitFor(() -> EquipmentTable.currentPlayer == 1, 300));
        // The hero's line was scored: damage to the enemy, charges or action points for the hero.
        assertTrue(EquipmentTable.currentHp[1] < enemyHp || sum(EquipmentTable.charges[0]) > 0 || EquipmentTable.actionPoints[0] > 0);
        for (int[] column : EquipmentTable.grid) {
            for (int tile : column) {
                assertTrue(tile != -1); // every cleared cell was refilled
            }
        }
        assertTrue(heroToMove());
        // The computer side moved too and scored its own line.
        assertTrue(EquipmentTable.currentHp[0] < heroHp || sum(EquipmentTable.charges[1]) > 0 || EquipmentTable.actionPoints[1] > 0);
        assertEquals("", Emulator.errors());
    }

    @Test
    public void keysShowTheCursorSelectACellAndSwap() throws Exception {
        startQuest(1, 1);
        assertEquals(-1, EquipmentTable.cursorX); // hidden on entering the hero's move
        Emulator.key(RIGHT); // the first arrow brings it back on the centre cell
        assertEquals(EquipmentTable.boardCols / 2, EquipmentTable.cursorX);
        assertEquals(EquipmentTable.boardRows / 2, EquipmentTable.cursorY);
        int[] swap = bestSwap();
        cursorTo(swap[0], swap[1]);
        Emulator.key(Emulator.FIRE);
        assertEquals(swap[0], EquipmentTable.selX);
        assertEquals(swap[1], EquipmentTable.selY);
        Emulator.key(swap[2] > swap[0] ? RIGHT : swap[2] < swap[0] ? LEFT : swap[3] > swap[1] ? UP : DOWN);
        assertTrue(Emulator.waitFor(() -> EquipmentTable.currentPlayer == 1, 300));
        assertTrue(heroToMove());
        Emulator.key(Emulator.RIGHT_SOFT); // the Menu soft key pauses
        assertEquals(32, GameCore.gameState);
        Emulator.tapRow(0, 1); // Leave
        assertEquals(2, GameCore.gameState);
        assertNull(EquipmentTable.grid);
        assertEquals("", Emulator.errors());
    }

    // Two neighbours whose swap leaves no three chainable tiles in a line: x1, y1, x2, y2.
    static int[] swapWithoutLine() throws Exception {
        boolean[][] chain = (boolean[][]) Emulator.get(EquipmentTable.class, "chainable");
        int[][] grid = EquipmentTable.grid;
        for (int x = 0; x + 1 < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                int a = grid[x][y];
                int b = grid[x + 1][y];
                if (a == b || a == 18 || b == 18) {
                    continue;
                }
                int[][] trial = copy(grid);
                trial[x][y] = b;
                trial[x + 1][y] = a;
                boolean line = false;
                for (int i = 0; i < trial.length; i++) {
                    for (int j = 0; j < trial[i].length; j++) {
                        for (int d = 0; d < 2; d++) {
                            int i2 = i + (d == 0 ? 2 : 0);
                            int j2 = j + (d == 0 ? 0 : 2);
                            if (i2 >= trial.length || j2 >= trial[i].length) {
                                continue;
                            }
                            int p = trial[i][j];
                            int q = trial[(i + i2) / 2][(j + j2) / 2];
                            int r = trial[i2][j2];
                            if (p >= 0 && q >= 0 && r >= 0 && (chain[p][q] || chain[q][p]) && (chain[q][r] || chain[r][q])) {
                                line = true;
                            }
                        }
                    }
                }
                if (!line) {
                    return new int[] {x, y, x + 1, y};
                }
            }
        }
        throw new AssertionError("no swap without a line on this board");
    }

    @Test
    public void swapThatMakesNoLineIsRefusedAndUndone() throws Exception {
        startQuest(1, 2);
        int[] swap = swapWithoutLine();
        int[][] before = copy(EquipmentTable.grid);
        swapByPointer(swap);
        Emulator.frames(5);
        assertEquals(4, EquipmentTable.currentState);
        assertEquals(0, EquipmentTable.currentPlayer);
        assertArrayEquals(before, EquipmentTable.grid);
        assertEquals("", Emulator.errors());
    }

    @Test
    public void battleWonAsBothSidesFallCreditsGoldXpLevelSpellAndCounters() throws Exception {
        startQuest(1, 1);
        int slot = PartyManager.currentSlot;
        // Written rather than played (a long battle): the enemy at 1 HP, the hero at 0 HP, so
        // both are down when the hero's line lands, and XP 5 short of the level-2 threshold.
        EquipmentTable.currentHp[1] = 1;
        EquipmentTable.currentHp[0] = 0;
        int progress = PartyManager.levelThresholds[1] - 5;
        PartyManager.slotProgress[slot] = progress;
        int gold = PartyManager.slotMoney[slot];
        int[] counters = PartyManager.counters.clone();
        swapByPointer(bestSwap());
        assertTrue(Emulator.waitFor(() -> GameCore.gameState == GameCore.STATE_RESULT, 300));
        assertEquals(1, GameCore.resultFlags & 3); // side 1 at 0 HP wins, even with side 0 at 0
        assertTrue(EquipmentTable.goldReward > 0);
        assertEquals(gold + EquipmentTable.goldReward, PartyManager.slotMoney[slot]);
        assertEquals(EquipmentTable.maxHp[1] * GameCore.rewardRate / 10, EquipmentTable.xpReward);
        assertEquals(progress + EquipmentTable.xpReward, PartyManager.slotProgress[slot]);
        assertEquals(4, GameCore.resultFlags & 4);
        assertEquals(2, PartyManager.slotLevels[slot]);
        assertEquals(PartyManager.levelUpTable[1][0], PartyManager.lastLearnedSpell);
        assertEquals(PartyManager.levelUpTable[1][0], PartyManager.learnedSpells[PartyManager.learnedCount - 1]);
        for (int i = 0; i < 10; i++) {
            assertEquals(counters[i] + EquipmentTable.itemDrops[i], PartyManager.counters[i]);
        }
        Emulator.tap(120, 200);
        assertEquals(2, GameCore.gameState);
        assertNull(EquipmentTable.currentHp);
        assertEquals("", Emulator.errors());
    }

    @Test
    public void battleLostGivesHalfTheDamageDoneAsXpAndNoGold() throws Exception {
        // An earlier battle was won with a level-up; the new battle starts without those flags.
        GameCore.resultFlags = 5;
        startQuest(1, 1);
        int slot = PartyManager.currentSlot;
        // Written rather than played: the enemy has already lost 10 HP and the turn limit of a
        // timed level is reached.
        EquipmentTable.currentHp[1] = EquipmentTable.maxHp[1] - 10;
        Emulator.set(EquipmentTable.class, "turnLimit", Emulator.field(EquipmentTable.class, "turnCount"));
        int progress = PartyManager.slotProgress[slot];
        int gold = PartyManager.slotMoney[slot];
        swapByPointer(bestSwap());
        assertTrue(Emulator.waitFor(() -> GameCore.gameState == GameCore.STATE_RESULT, 300));
        assertEquals(2, GameCore.resultFlags & 7); // a loss, not the earlier win
        int damage = EquipmentTable.maxHp[1] - EquipmentTable.currentHp[1];
        assertTrue(damage > 10);
        assertEquals(damage * GameCore.rewardRate / 10 / 2, EquipmentTable.xpReward);
        assertEquals(progress + EquipmentTable.xpReward, PartyManager.slotProgress[slot]);
        assertEquals(gold, PartyManager.slotMoney[slot]);
        Emulator.tap(120, 200);
        assertEquals(2, GameCore.gameState);
        assertEquals("", Emulator.errors());
    }

    @Test
    public void spellIsRefusedShortOfChargesThenTargetsATileZeroCellAndHits() throws Exception {
        startQuest(1, 3);
        // Spell 60 (a blast around a cell holding tile 0) is learned at level 2; a new hero is
        // given it in the second spell slot.
        EquipmentTable.spellIds[0][1] = 60;
        Emulator.tap(20, 20); // the battle menu button
        assertEquals(10, EquipmentTable.currentState);
        assertFalse(((boolean[]) Emulator.get(GameCore.menus[1], "itemChecked"))[1]);
        Emulator.tapRow(1, 1);
        assertEquals(10, EquipmentTable.currentState); // refused: no charges yet
        // Collected by matching in play; written here.
        EquipmentTable.charges[0][0] = 3;
        EquipmentTable.charges[0][3] = 1;
        Emulator.tapRow(1, 1);
        assertTrue(Emulator.waitFor(() -> EquipmentTable.currentState == 11, 20));
        int[][] grid = EquipmentTable.grid;
        int[] other = null;
        int[] zero = null;
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                if (grid[x][y] == 0) {
                    zero = new int[] {x, y};
                } else if (grid[x][y] != 18) {
                    other = new int[] {x, y};
                }
            }
        }
        Emulator.key(UP); // the hidden cursor comes back on the centre cell
        assertEquals(EquipmentTable.boardCols / 2, EquipmentTable.cursorX);
        assertEquals(EquipmentTable.boardRows / 2, EquipmentTable.cursorY);
        cursorTo(other[0], other[1]);
        Emulator.key(Emulator.FIRE);
        assertEquals(11, EquipmentTable.currentState); // only a tile-0 cell is a target
        int enemyHp = EquipmentTable.currentHp[1];
        tapCell(zero[0], zero[1]);
        assertTrue(Emulator.waitFor(() -> EquipmentTable.currentPlayer == 1, 300));
        assertTrue(EquipmentTable.currentHp[1] <= enemyHp - 6);
        assertEquals("", Emulator.errors());
    }

    @Test
    public void equipmentIsRefusedShortOfActionPointsThenSpendsThemAndAppliesItsEffect() throws Exception {
        startQuest(3, 1);
        assertEquals(10007, EquipmentTable.equippedItems[0][3]); // quest 3 lends the hero this item
        Emulator.tap(20, 20);
        Emulator.tapRow(1, 0);
        assertEquals(10, EquipmentTable.currentState); // action points 0 are below its cost 3
        EquipmentTable.actionPoints[0] = 3; // collected by matching tile 8 in play; written here
        int enemyHp = EquipmentTable.currentHp[1];
        Emulator.tapRow(1, 0);
        assertTrue(Emulator.waitFor(() -> EquipmentTable.currentPlayer == 1, 300));
        assertEquals(0, EquipmentTable.actionPoints[0]);
        boolean poisoned = false;
        for (int kind : EquipmentTable.effectKinds[1]) {
            poisoned |= kind == 4;
        }
        assertTrue(poisoned);
        assertTrue(EquipmentTable.currentHp[1] < enemyHp);
        assertEquals("", Emulator.errors());
    }

    @Test
    public void battleMenuPagesAndCardDetailsOfAnItemASpellAndAnEffect() throws Exception {
        startQuest(3, 1);
        Emulator.tap(20, 20);
        PagedMenu list = GameCore.menus[1];
        assertEquals(3, Emulator.field(list, "itemCount")); // the item in slots 3 and 2, spell 31
        int rowY = Emulator.field(list, "top") + Emulator.field(list, "offsetY") + Emulator.field(list, "rowHeight") / 2;
        Emulator.tap(225, rowY); // the detail column of row 0
        assertTrue(EquipmentTable.showingDetail);
        assertEquals(10007, ItemDatabase.selectedEquipment);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertFalse(EquipmentTable.showingDetail);
        Emulator.tapRow(1, 2); // spell 31: chosen, and refused for want of charges
        assertEquals(31, ItemTable.selectedItem);
        ItemTable.textBoxShown = false;
        Emulator.key('1'); // key 1 shows the chosen row's card
        assertTrue(EquipmentTable.showingDetail);
        assertTrue(ItemTable.textBoxShown);
        Emulator.key(Emulator.RIGHT_SOFT);
        PagedMenu pages = GameCore.menus[0];
        int arrowX = Emulator.field(pages, "nextArrowX") + Emulator.field(pages, "arrowSize") / 2;
        int arrowY = Emulator.field(pages, "nextArrowY") + Emulator.field(pages, "arrowSize") / 2;
        for (int page = 1; page <= 3; page++) {
            Emulator.tap(arrowX, arrowY);
            assertEquals(page, GameCore.menus[0].cursor);
        }
        assertEquals(0, ItemDatabase.selectedEffect); // the enemy's effect of slot 0
        Emulator.tap(225, rowY);
        assertTrue(EquipmentTable.showingDetail);
        Emulator.frames(3);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.RIGHT_SOFT); // closes the battle menu
        assertTrue(heroToMove());
        assertEquals("", Emulator.errors());
    }

    @Test
    public void eightEffectsAreListedAndTheDetailColumnOfAScrolledRowOpensTheirCard() throws Exception {
        startQuest(3, 1);
        short[][][] labels = (short[][][]) Emulator.get(EquipmentTable.class, "animations");
        for (int i = 1; i < 8; i++) { // seven copies of the enemy's effect of slot 0
            EquipmentTable.effectKinds[1][i] = EquipmentTable.effectKinds[1][0];
            labels[1][i] = labels[1][0];
        }
        Emulator.tap(20, 20);
        PagedMenu pages = GameCore.menus[0];
        int arrowX = Emulator.field(pages, "nextArrowX") + Emulator.field(pages, "arrowSize") / 2;
        int arrowY = Emulator.field(pages, "nextArrowY") + Emulator.field(pages, "arrowSize") / 2;
        for (int page = 1; page <= 3; page++) {
            Emulator.tap(arrowX, arrowY);
        }
        PagedMenu list = GameCore.menus[1];
        assertEquals(8, Emulator.field(list, "itemCount"));
        Emulator.tapRow(1, 0); // the list takes the keys from the pages
        Emulator.key(DOWN);
        assertEquals(1, Emulator.field(list, "scrollRow"));
        Emulator.tap(225, Emulator.field(list, "top") + Emulator.field(list, "offsetY") + Emulator.field(list, "rowHeight") / 2);
        assertEquals(1, ItemDatabase.selectedEffect); // the top row shown is the effect of slot 1
        assertTrue(EquipmentTable.showingDetail);
        assertEquals("", Emulator.errors());
    }

    @Test
    public void pauseMenuOpensByButtonResumesByRowAndGoesBackBySoftKey() throws Exception {
        startQuest(1, 1);
        int[][] board = copy(EquipmentTable.grid);
        Emulator.tap(218, 22); // the Menu button at the top right
        assertEquals(32, GameCore.gameState);
        Emulator.tapRow(0, 0); // Resume
        assertEquals(70, GameCore.gameState);
        assertTrue(heroToMove());
        assertArrayEquals(board, EquipmentTable.grid);
        swapByPointer(bestSwap()); // the soft keys come back with the hero's next move (see below)
        assertTrue(Emulator.waitFor(() -> EquipmentTable.currentPlayer == 1, 300));
        assertTrue(heroToMove());
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(32, GameCore.gameState);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(70, GameCore.gameState);
        assertTrue(heroToMove());
        assertEquals("", Emulator.errors());
    }

    // GameCore.setState(70) back from the pause menu keeps the menu's soft keys ("" and "Back"),
    // so the Menu key and button do nothing until the board's next state change.
    @Test
    public void menuSoftKeyPausesAgainRightAfterResume() throws Exception {
        startQuest(1, 1);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.tapRow(0, 0);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(32, GameCore.gameState);
    }
}
