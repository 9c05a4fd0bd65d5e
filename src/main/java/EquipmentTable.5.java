/**
 * Runs a two-sided tile-matching battle from static state that every method shares: the grid, each
 * side's hit points, charges and armor, and ten effect slots per side. The next phase is held in
 * `finished`, and each step method sets it. startLevel fills the board and sets 2, and runTurn
 * ticks effects and either ends the battle (14 or 15) or moves to 3. scanBestMove spreads its swap
 * search over eight calls and then sets 4, and handleInput reads keys or picks the computer side's
 * move and sets 5 or 10–16. Grid cells holding 18 are blocked and every board walk skips them,
 * while -1 marks an empty cell. Match searches report through actionCount, so callers read it
 * straight after each search.
 */
final class EquipmentTable {
    public static int currentState;
    /**
     * Next phase code. Each step method writes it instead of returning a value.
     */
    public static int finished;
    /**
     * Slice index 0..7 for scanBestMove. It must be zero when a new search starts, because that is
     * when the best swap is reset.
     */
    private static int frameCounter;
    private static int stepCounter;
    public static boolean canInteract;
    public static int boardType;
    /**
     * Indexed grid[first][second]: the first index runs over `rows` and the second over
     * `boardRows`. 18 is blocked and -1 is empty.
     */
    private static boolean blockedCells[][];
    public static int boardRows;
    public static int rows;
    public static int[][] grid;
    /**
     * Number of matches found by the last match search. 0 means the tried swap makes nothing.
     */
    private static int actionCount;
    private static int matchTotal;
    public static int[] cellSteps;
    private static byte[] sideFlags = new byte[2];
    private static int[] sideScores = new int[2];
    /**
     * bestRow/bestCol and pendingX/pendingY hold the two cells of the best swap found so far, and
     * actionResult holds its score.
     */
    private static int bestRow;
    private static int bestCol;
    private static int pendingX;
    private static int pendingY;
    private static int actionResult;
    private static int selectedTarget;
    public static int cursorCol;
    public static int colIndex;
    public static int actionCountIndex;
    public static int currentPlayer;
    public static int activeSlot;
    /**
     * Turn counter. It is 0 right after startLevel, so the first runTurn skips effect expiry and
     * the turn hand-over.
     */
    private static int waitTicks;
    private static boolean turnBlocked;
    public static boolean actionPending;
    /**
     * Redraw request bits. Bit 1 is set by the blink and both bits are set on a change of side.
     */
    public static int dirtyFlags;
    private static int selY;
    private static int selX;
    public static int highScore;
    private static int originY;
    private static int boardHeight;
    private static int cellHeight;
    private static int[] tileCounts;
    private static Sprite[] hudSprites = new Sprite[4];
    /**
     * Per-side extra-turn counter. A positive value keeps the side on move, one turn per use.
     */
    public static int moveCount;
    public static int turnCount;
    public static int[] effectSlots = new int[10];
    private static boolean[] slotLocked;
    private static int actionCounts[] = new int[6];
    private static int animTick;
    private static int[] specialCodes = {32770, 32771};
    private static boolean paused = false;
    private static boolean blinkFlag;
    public static boolean animating;
    public static int[] currentHp;
    public static int[] maxHp;
    public static int[][] charges;
    public static int[][] baseCharges;
    public static int[] armor;
    public static int[][] cardIds;
    private static int[] chosenTypes;
    public static int[][] cellWeights;
    public static int[][] cellMarks;
    public static boolean[] alive;
    /**
     * Per side, the effect code of each of the ten slots. runTurn dispatches on these codes.
     */
    public static int[] kills;
    public static int[][] cellLevels;
    /**
     * Per side and slot, the turns left. An effect whose count reaches 0 is removed.
     */
    private static int[][] cellStates;
    private static boolean[][] matchedCells;
    private static short[][] tileData = new short[16][];
    private static Sprite[] sprites = new Sprite[20];

    
    /**
     * Lays out button sprites through GameCore. The layout depends on currentState and boardType,
     * and each early return skips the other draws.
     */
    public static void drawMenuButtons() {
        if (currentState == 16) {
            GameCore.setMode(1);
            // State 16 shows one full-screen sprite and nothing else.
            GameCore.drawSprite(0, 0, 0, GameCore.screenWidth, GameCore.screenHeight, 0x5000L, 0x5000L, 0);
            return;
        }
        if (boardType == 0) {
            if (currentState == 10) {
                GameCore.setMode(1);
                // In state 10, only one centred 94x34 button is drawn near the bottom edge,
                // carrying the same key mask as the top-right button.
                GameCore.drawSprite(0, (GameCore.screenWidth / 2) - 47, (GameCore.screenHeight - 34) - 7, 94, 34, 0x82000L, 0x82000L, 2);
                return;
            }
            // pendingSave selects drawing mode 3. It also suppresses the two lower buttons below.
            if (PartyManager.pendingSave) {
                GameCore.setMode(3);
            } else {
                GameCore.setMode(5);
            }
            // The shift applies to the whole sum. For example, with height 480 the sum is
            // 131+106+256 = 493, which shifts to y 246.
            GameCore.drawSprite(0, GameCore.screenWidth - 224 >> 1, (131 + (GameCore.screenHeight - 374)) + (GameCore.screenHeight - 224) >> 1, 224, 224, 16384L, 16384L, 0);
            // Key mask 4096 matches the key that handleInput turns into phase 10 on board 0.
            GameCore.drawSprite(1, 5, 5, 34, 34, 4096L, 4096L, 0);
            GameCore.drawSprite(2, (GameCore.screenWidth - 34) - 5, 5, 34, 34, 0x82000L, 0x82000L, 0);
            if (!PartyManager.pendingSave) {
                GameCore.clearButton(0);
                GameCore.hideButton(0);
                // Buttons 3 and 4 carry key masks 1 and 512. handleInput maps those to phases 14
                // and 15 when no save is pending.
                GameCore.drawSprite(3, 10, 34 + GameCore.hudOffset, 50, 65, 1L, 1L, 0);
                GameCore.drawSprite(4, (GameCore.screenWidth - 10) - 50, 34 + GameCore.hudOffset, 50, 65, 512L, 512L, 0);
            }
        } else {
            if (PartyManager.pendingSave) {
                GameCore.setMode(3);
            } else {
                GameCore.setMode(5);
            }
            // Board type 5 uses a 224x168 board whose bottom sits 53 pixels above the screen
            // bottom. In landscape it is pushed right with a 12-pixel margin, and in portrait it
            // is centred.
            if (boardType == 5) {
                GameCore.drawSprite(0, 
                    GameCore.screenHeight < GameCore.screenWidth ? (GameCore.screenWidth - 224) - 5 - 7 : GameCore.screenWidth - 224 >> 1, 
                    (GameCore.screenHeight - 168) - 52 - 1, 
                    224, 168, 16384L, 16384L, 0);
            } else {
                GameCore.drawSprite(0, 
                    GameCore.screenHeight < GameCore.screenWidth ? (GameCore.screenWidth - 224) - 5 - 7 : GameCore.screenWidth - 224 >> 1, 
                    GameCore.screenHeight < GameCore.screenWidth ? (GameCore.screenHeight - 26) - 224 >> 1 : (131 + (GameCore.screenHeight - 374)) + (GameCore.screenHeight - 224) >> 1, 
                    224, 224, 16384L, 16384L, 0);
            }
            GameCore.drawSprite(1, 5, 5, 34, 34, 2L, 2L, 0);
            GameCore.drawSprite(2, (GameCore.screenWidth - 34) - 5, 5, 34, 34, 0x82000L, 0x82000L, 0);
            if (!PartyManager.pendingSave) {
                GameCore.clearButton(0);
                GameCore.hideButton(0);
                GameCore.drawSprite(3, 5, (GameCore.screenHeight < GameCore.screenWidth ? GameCore.screenHeight : 131 + (GameCore.screenHeight - 374)) - 34 - 10, 34, 34, 1L, 1L, 0);
                GameCore.drawSprite(4, (GameCore.screenWidth - 34) - 5, (GameCore.screenHeight < GameCore.screenWidth ? GameCore.screenHeight : 131 + (GameCore.screenHeight - 374)) - 34 - 10, 34, 34, 0x200L, 0x200L, 0);
            }
        }
    }

    /**
     * Starts a board. param selects the layout variant, and any nonzero param also gives the first
     * move to side 0.
     */
    private static void startLevel(int param) {
        waitTicks = 0;
        fillBoard();
        // refill until the board holds at least one possible move
        while (!canStillMatch()) {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < boardRows; j++) {
                    // Blocked cells survive the refill. Every other cell is emptied so fillBoard
                    // can draw it again.
                    if (grid[i][j] != 18) {
                        grid[i][j] = -1;
                    }
                }
            }
            fillBoard();
        }
        colIndex = -1;
        cursorCol = -1;
        // Places the cursor at the centre cell.
        selY = rows / 2;
        selX = boardRows / 2;
        if (param != 0) {
            currentPlayer = 0;
            activeSlot = 0;
        }
        switch (param) {
            case 4: {
                // Variant 4 blocks the whole column 0 after the move check above, so that check
                // ran with column 0 still open.
                for (int k = 0; k < rows; k++) {
                    grid[k][0] = 18;
                }
                // For each of the first maxHp[0] entries, rolls a spawn tile into actionCounts. A
                // roll of 35, or one equal to the tile already at the mapped cell, is rejected and
                // rolled again.
                for (int k1 = 0; k1 < maxHp[0]; k1++) {
                    int x2 = mapSlot(k1);
                    int y1 = mapRank(k1, maxHp[0]);
                    while (true) {
                        actionCounts[k1] = rollSpawnTile();
                        if (actionCounts[k1] == 35 || actionCounts[k1] == grid[x2][y1])
                            continue;
                        break;
                    }
                }
                break;
            }
            case 5: {
                // Keeps a centred band of currentHp[0] rows open in column 0 and blocks the rest.
                // For example, rows 8 and band 4 give k2=2 and i3=6, so rows 0, 1, 6 and 7 are
                // blocked.
                int k2 = (rows - currentHp[0]) / 2;
                int i3 = (rows + currentHp[0]) / 2;
                for (int i2 = 0; i2 < rows; i2++) {
                    if (i2 < k2 || i2 >= i3) {
                        grid[i2][0] = 18;
                    }
                }
                break;
            }
        }
        finished = 2;
    }

    /**
     * param 0 runs the full start of a turn. Any other param only advances the turn counter and
     * moves to phase 3.
     */
    private static void runTurn(int param) {
        if (param == 0) {
            boolean flag = false;
            if (waitTicks > 0) {
                // Counts down every effect duration on both sides. The removal fires on the step
                // that reaches 0.
                for (int i = 0; i < 2; i++) {
                    int side = i;
                    for (int slot = 0; slot < 10; slot++) {
                        if (cellStates[side][slot] > 0) {
                            cellStates[side][slot]--;
                            if (cellStates[side][slot] == 0) {
                                removeEffect(side, slot, true);
                            }
                        }
                    }
                }
                // Extra turns are spent first. Next, a negative count on activeSlot is moved back
                // toward 0. Only when neither applies do both side indices flip between 0 and 1,
                // and flag records that the turn really passed.
                if (kills[currentPlayer] > 0) {
                    kills[currentPlayer]--;
                } else if (kills[activeSlot] < 0) {
                    kills[activeSlot]++;
                } else {
                    currentPlayer ^= 1;
                    activeSlot ^= 1;
                    dirtyFlags |= 3;
                    flag = true;
                }
            }
            turnBlocked = false;
            // Effects below act on the side now on move, after any hand-over.
            int side = currentPlayer;
            for (int i1 = 0; i1 < 10; i1++) {
                switch (cellLevels[side][i1]) {
                    case 3: {
                        // This heal is skipped while any slot of the side holds effect 4 or 18.
                        boolean flag2 = true;
                        for (int j = 0; j < 10 && flag2; j++) {
                            switch (cellLevels[side][j]) {
                                case 4: 
                                case 18: {
                                    flag2 = false;
                                    break;
                                }
                            }
                        }
                        if (flag2) {
                            int k = getEffectValue(side, i1, 0);
                            int l = getEffectValue(side, i1, 1);
                            int i2 = getEffectValue(side, i1, 2);
                            // The roll is 0..99 and passes when it is <= i2. For example, i2 30
                            // passes on 31 of the 100 values.
                            if ((GameCore.random.nextInt() & 2147483647) % 100 <= i2) {
                                heal(side, maxHp[side] * l + k);
                            }
                        }
                        break;
                    }
                    case 4: 
                    case 18: {
                        // Damage to the side's own hit points. For example, maxHp 200, k2 5 and j1
                        // 3 give 10+3 = 13.
                        int j1 = getEffectValue(side, i1, 0);
                        int k2 = getEffectValue(side, i1, 1);
                        applyDamage(side, (maxHp[side] * k2) / 100 + j1, true);
                        break;
                    }
                    case 27: {
                        int l1 = getEffectValue(side, i1, 0);
                        // Adds extra turns, which the hand-over logic above spends on later turns.
                        kills[side] += l1;
                        break;
                    }
                    case 28: {
                        // flag3 is a colour mask checked against slotFlag for colours 0..4. Bit 32
                        // adds to armor as well.
                        int flag3 = getEffectValue(side, i1, 0);
                        int i3 = getEffectValue(side, i1, 1);
                        for (int c = 0; c < 5; c++) {
                            if ((slotFlag(c) & flag3) != 0) {
                                addCharges(side, c, i3);
                            }
                        }
                        if ((flag3 & 32) != 0) {
                            armor[side] += i3;
                        }
                        break;
                    }
                    case 5: {
                        // A blocked turn skips phase 3 below and shows a popup instead.
                        turnBlocked = true;
                        break;
                    }
                    case 30: {
                        int j2 = getEffectValue(side, i1, 0);
                        int k1 = getEffectValue(side, i1, 1);
                        applyDamage(side ^ 1, maxHp[side ^ 1] * k1 + j2, false);
                        break;
                    }
                    case 10: {
                        // Drains k3 charges of colour l2 every turn. The effect ends once that
                        // colour's charge is exactly 0.
                        int k3 = getEffectValue(side, i1, 4);
                        if (k3 > 0) {
                            int l2 = getEffectValue(side, i1, 1);
                            addCharges(side, l2, -k3);
                            if (charges[side][l2] == 0) {
                                removeEffect(side, i1, true);
                            }
                        }
                        break;
                    }
                    case 22: {
                        setEffectValue(side, i1, 0, rollEffectValue(9));
                        setEffectValue(side, i1, 1, rollEffectValue(10));
                        break;
                    }
                    case 31: {
                        int l3 = getEffectValue(side, i1, 0);
                        l3++;
                        setEffectValue(side, i1, 0, l3);
                        break;
                    }
                    case 23: {
                        int i4 = 1 + (GameCore.random.nextInt() & 2147483647) % 100;
                        setEffectValue(side, i1, 0, i4);
                        break;
                    }
                    case 33: {
                        // reshuffle the board until no matches remain
                        if ((GameCore.random.nextInt() & 2147483647) % 100 < 25) {
                            do {
                                for (int i5 = 0; i5 < rows; i5++) {
                                    for (int j3 = 0; j3 < boardRows; j3++) {
                                        if (!isBasicEffect(grid[i5][j3])) {
                                            continue;
                                        }
                                        // allowed excludes the cell's current colour. The loop
                                        // starts at a random colour and steps mod 5 until it finds
                                        // a colour whose slotFlag bit is in allowed, so every
                                        // basic tile changes colour.
                                        int allowed = 0x1f & ~slotFlag(grid[i5][j3]);
                                        int k4;
                                        for (k4 = (GameCore.random.nextInt() & 2147483647) % 5; (slotFlag(k4) & allowed) == 0; k4++, k4 %= 5) {
                                        }
                                        setCell(i5, j3, k4);
                                    }
                                }
                                findAllMatches();
                            } while (actionCount > 0);
                        }
                    }
                }
            }

            int result;
            // Only results 0 and 1 end the battle. Any other value lets the turn go on.
            switch (result = outcome()) {
                case 0: {
                    finished = 14;
                    return;
                }
                case 1: {
                    finished = 15;
                    return;
                }
            }
            if (!turnBlocked) {
                // Cooldowns of the side now on move tick down only when the turn actually passed
                // to it.
                if (flag) {
                    for (int k = 0; k < 5; k++) {
                        if (cellMarks[currentPlayer][k] > 0) {
                            cellMarks[currentPlayer][k]--;
                        }
                    }
                }
                finished = 3;
            } else {
                showPopup(GameCore.getSoundData(44), 1, 0, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 0, 1, 30, 0, 0);
                setSelection(6);
            }
            waitTicks++;
            // Starts the 90-tick countdown that drives the selection blink in handleInput.
            animTick = 90;
            return;
        }
        waitTicks++;
        // alive acts as a one-shot flag. When it is set it is cleared and this turn's increment is
        // undone.
        if (alive[currentPlayer]) {
            alive[currentPlayer] = false;
            waitTicks--;
        }
        finished = 3;
    }

    // Tries every swap in one eighth of the board per call and keeps the best-scoring one.
    private static void scanBestMove() {
        int side = currentPlayer;
        // The side offset and side are passed to computeScore only on board type 0 and unknown
        // types.
        int i = ((currentPlayer == 0) ? 0 : GameCore.secondSideOffset);
        int frame = frameCounter;
        int base = i;
        int sideCopy = side;
        if (frame == 0) {
            bestRow = -1;
            bestCol = -1;
            pendingX = -1;
            pendingY = -1;
            actionResult = 0;
        }
        boolean flag = true;
        // On board type 5, column 0 is never tried as the first cell of a swap.
        if (boardType != 5) {
            flag = false;
        }
        // Each call scans totalCells/8 cells starting at frame*step. For example, an 8x8 board
        // scans cells 8*frame..8*frame+7.
        int totalCells = boardRows * rows;
        int step = totalCells / 8;
        int start = frame * step;
        int end = start + step;
        for (int idx = start; idx < end; idx++) {
            int row = idx / boardRows;
            int col = idx % boardRows;
            if (flag && col == 0) {
                continue;
            }
            if (grid[row][col] == 18) {
                continue;
            }
            if (row < rows - 1 && grid[row + 1][col] != 18) {
                // Each trial swap is undone right after scoring, so the grid is unchanged when the
                // method returns.
                swapCells(row, col, row + 1, col, false);
                // The match window is clamped to the board edges around the two swapped cells.
                findMatchesInArea(
                        0 >= row - 2 ? 0 : row - 2,
                        rows - 1 <= row + 1 ? rows - 1 : row + 1,
                        0 >= col - 2 ? 0 : col - 2,
                        col);
                if (actionCount > 0) {
                    int score = 0;
                    for (int k = 0; k < actionCount; k++) {
                        switch (boardType) {
                            case 0:
                            default: {
                                score = computeScore(sideCopy, k, base);
                                break;
                            }
                            case 1: {
                                score = unitScore(k);
                                break;
                            }
                            case 4:
                            case 6: {
                                score = unitScoreBase(k);
                                break;
                            }
                            case 2: {
                                score = unitScoreByType(k);
                                break;
                            }
                            case 3: {
                                score = unitScoreNegated(k);
                                break;
                            }
                            case 5: {
                                score = unitScoreUnlocked(k);
                                break;
                            }
                        }
                    }
                    // The first match found is always taken. After that a higher score wins, and
                    // an equal score wins on a coin flip, so ties are picked at random.
                    if (score > actionResult || bestRow == -1 || (score == actionResult && (GameCore.random.nextInt() & 2147483647) % 2 == 1)) {
                        actionResult = score;
                        bestRow = row;
                        bestCol = col;
                        pendingX = row + 1;
                        pendingY = col;
                    }
                }
                swapCells(row, col, row + 1, col, false);
            }
            // A horizontal swap is tried only when the right-hand neighbour exists and is not
            // blocked.
            if (col >= boardRows - 1 || grid[row][col + 1] == 18) {
                continue;
            }
            swapCells(row, col, row, col + 1, false);
            findMatchesInArea(
                    0 >= row - 2 ? 0 : row - 2, row,
                    0 >= col - 2 ? 0 : col - 2,
                    boardRows - 1 <= col + 1 ? boardRows - 1 : col + 1);
            if (actionCount > 0) {
                int score = 0;
                for (int k = 0; k < actionCount; k++) {
                    switch (boardType) {
                        case 0:
                        default: {
                            score = computeScore(sideCopy, k, base);
                            break;
                        }
                        case 1: {
                            score = unitScore(k);
                            break;
                        }
                        case 4:
                        case 6: {
                            score = unitScoreBase(k);
                            break;
                        }
                        case 2: {
                            score = unitScoreByType(k);
                            break;
                        }
                        case 3: {
                            score = unitScoreNegated(k);
                            break;
                        }
                        case 5: {
                            score = unitScoreUnlocked(k);
                            break;
                        }
                    }
                }
                if (score > actionResult || bestRow == -1 || (score == actionResult && (GameCore.random.nextInt() & 2147483647) % 2 == 1)) {
                    actionResult = score;
                    bestRow = row;
                    bestCol = col;
                    pendingX = row;
                    pendingY = col + 1;
                }
            }
            swapCells(row, col, row, col + 1, false);
        }
        // The eighth call finishes the search and moves to phase 4, which is where handleInput
        // reads the result.
        if (++frameCounter == 8) {
            animTick = 90;
            finished = 4;
        }
    }

    /**
     * Handles one input step for the board variant given by param. The computer side decides its
     * move at once, while the human side moves a cursor and selects two cells.
     */
    private static void handleInput(int param) {
        // Board 0 with credits above zero jumps straight to phase 16.
        if (param == 0 && GameCore.credits > 0) {
            GameCore.clearInput();
            finished = 16;
            return;
        }
        // Each variant 1..6 shows its message once per save slot. A bit in slotPlayTime records
        // that it was shown and stops it from showing again.
        if (param == 1 && (PartyManager.slotPlayTime[PartyManager.currentSlot] & 2) == 0) {
            GameCore.showMessage(1234);
            finished = 16;
            PartyManager.slotPlayTime[PartyManager.currentSlot] |= 2;
            GameCore.clearInput();
            return;
        }
        if (param == 3 && (PartyManager.slotPlayTime[PartyManager.currentSlot] & 16) == 0) {
            GameCore.showMessage(1236);
            finished = 16;
            PartyManager.slotPlayTime[PartyManager.currentSlot] |= 16;
            GameCore.clearInput();
            return;
        }
        if (param == 2 && (PartyManager.slotPlayTime[PartyManager.currentSlot] & 64) == 0) {
            GameCore.showMessage(1235);
            finished = 16;
            PartyManager.slotPlayTime[PartyManager.currentSlot] |= 64;
            GameCore.clearInput();
            return;
        }
        if (param == 4 && (PartyManager.slotPlayTime[PartyManager.currentSlot] & 256) == 0) {
            GameCore.showMessage(1237);
            finished = 16;
            PartyManager.slotPlayTime[PartyManager.currentSlot] |= 256;
            GameCore.clearInput();
            return;
        }
        if (param == 5 && (PartyManager.slotPlayTime[PartyManager.currentSlot] & 1024) == 0) {
            GameCore.showMessage(1238);
            finished = 16;
            PartyManager.slotPlayTime[PartyManager.currentSlot] |= 1024;
            GameCore.clearInput();
            return;
        }
        if (param == 6 && (PartyManager.slotPlayTime[PartyManager.currentSlot] & 8192) == 0) {
            GameCore.showMessage(1239);
            finished = 16;
            PartyManager.slotPlayTime[PartyManager.currentSlot] |= 8192;
            GameCore.clearInput();
            return;
        }
        // computer-controlled side
        if (currentPlayer == 1) {
            int s = currentPlayer;
            // The card choice is made only once. It stays -1 when neither card 3 nor card 2 passes
            // isValidTile.
            if (chosenTypes[s] == -1) {
                boolean canPlaceA = isValidTile(cardIds[s][3]);
                boolean canPlaceB = isValidTile(cardIds[s][2]);
                if (canPlaceA && !canPlaceB) {
                    chosenTypes[s] = cardIds[s][3];
                } else if (canPlaceB && !canPlaceA) {
                    chosenTypes[s] = cardIds[s][2];
                } else if (canPlaceB && canPlaceA) {
                    if ((GameCore.random.nextInt() & 2147483647) % 2 == 0) {
                        chosenTypes[s] = cardIds[s][3];
                    } else {
                        chosenTypes[s] = cardIds[s][2];
                    }
                }
            }

            int side = s;
            // Checks the five item slots starting at a random one. Empty slots (-1) and slots
            // whose limit mask matches no tile on the board are skipped.
            int offset = (GameCore.random.nextInt() & 2147483647) % 5;
            int item = -1;
            for (int inner = 0; inner < 5; inner++) {
                int slotIdx = (offset + inner) % 5;
                int wt;
                if ((wt = cellWeights[side][slotIdx]) == -1) {
                    continue;
                }
                boolean eligible = false;
                int allowedFlag;
                switch (allowedFlag = ItemTable.getLimit(wt)) {
                    default: {
                        for (int z = 0; z < boardRows * rows; z++) {
                            int r2 = z / boardRows;
                            int c2 = z % boardRows;
                            if ((slotFlag(grid[r2][c2]) & allowedFlag) != 0) {
                                eligible = true;
                                break;
                            }
                        }
                        break;
                    }
                    case -1: 
                    case 0: {
                        eligible = true;
                        break;
                    }
                }
                if (!eligible) {
                    continue;
                }
                boolean requirementMet = meetsRequirement(side, wt);
                // Slots still on cooldown, and items for which meetsRequirement holds, are not
                // used.
                if (cellMarks[side][slotIdx] != 0 || requirementMet) {
                    continue;
                }
                // The item is taken with a chance of getMinRequirement(wt) percent. If every slot
                // fails, item stays -1.
                if ((GameCore.random.nextInt() & 2147483647) % 100 < ItemTable.getMinRequirement(wt)) {
                    item = wt;
                    break;
                }
            }
            
            selectedTarget = item;
            int bonus = 0;
            // Rank 1 gives a bonus of 50 and rank 2 gives 25. The bonus lowers the chance of
            // playing a card or an item instead of swapping.
            if (PartyManager.slotRank[PartyManager.currentSlot] == 1) {
                bonus = 50;
            } else if (PartyManager.slotRank[PartyManager.currentSlot] == 2) {
                bonus = 25;
            }
            byte action = 3;
            // A swap scoring 5000 or more is always played. Otherwise the card roll covers
            // -100..100 and must exceed the bonus. For example, bonus 50 passes on 50 of 201
            // values.
            if (actionResult < 5000 && ((GameCore.random.nextInt() & 2147483647) % 201) - 100 > bonus && ItemDatabase.canPlace(side, chosenTypes[side])) {
                action = 1;
            } else if (actionResult < 5000 && ((GameCore.random.nextInt() & 2147483647) % 101) > bonus && ItemTable.canPlace(side, selectedTarget)) {
                action = 2;
            }
            switch (action) {
                case 1: {
                    ItemDatabase.lastCropId = chosenTypes[currentPlayer];
                    finished = 13;
                    break;
                }
                case 2: {
                    ItemTable.currentPhase = selectedTarget;
                    // Phases 22 and 104 keep the previous actionCountIndex.
                    if (ItemTable.currentPhase != 22 && ItemTable.currentPhase != 104) {
                        actionCountIndex = ItemTable.getLimit(ItemTable.currentPhase);
                    }
                    // A limit of 0 needs no target and goes to phase 12. Any other limit goes to
                    // target picking in phase 11 with the selection cleared.
                    switch (actionCountIndex) {
                        case 0: {
                            finished = 12;
                            actionPending = true;
                            return;
                        }
                        default: {
                            cursorCol = -1;
                            colIndex = -1;
                            finished = 11;
                            actionPending = true;
                            return;
                        }
                    }
                }
                case 3: {
                    // Loads the stored best swap as the two selected cells, then moves to phase 5.
                    cursorCol = bestRow;
                    colIndex = bestCol;
                    selY = pendingX;
                    selX = pendingY;
                    finished = 5;
                    setSelection(6);
                    break;
                }
            }
            // Reached only by the card and swap actions, because the item action returns above.
            actionPending = true;
            return;
        }
        if (animTick > 0) {
            if (param == 0) {
                // Between ticks 90 and 76, a redraw is requested on every other tick while
                // blinkFlag is set. At tick 75 the blink stops with one final redraw.
                if (animTick > 75) {
                    if (blinkFlag) {
                        switch (animTick % 4) {
                            case 0: {
                                dirtyFlags |= 1;
                                break;
                            }
                            case 2: {
                                dirtyFlags |= 1;
                            }
                        }
                    }
                } else if (animTick == 75) {
                    blinkFlag = false;
                    dirtyFlags |= 1;
                }
            }
            animTick--;
        }
        // The arrow keys move the cursor one cell. Moves off the board or onto a blocked cell are
        // refused.
        if (GameCore.isKeyPressed(131072L)) {
            if (selX < boardRows - 1 && grid[selY][selX + 1] != 18) {
                selX++;
                actionPending = true;
            }
        } else if (GameCore.isKeyPressed(262144L)) {
            int minX = 0;
            switch (param) {
                case 2: {
                    // On board 2 the left limit grows with the turn count. For example, waitTicks
                    // 5 gives a minimum column of 2.
                    minX = (waitTicks - 1) / 2;
                    break;
                }
                case 4:
                case 5: {
                    // Boards 4 and 5 keep the cursor out of column 0, which startLevel blocks
                    // fully or in part.
                    minX = 1;
                    break;
                }
            }
            if (selX > minX && grid[selY][selX - 1] != 18) {
                selX--;
                actionPending = true;
            }
        } else if (GameCore.isKeyPressed(32768L)) {
            if (selY > 0 && grid[selY - 1][selX] != 18) {
                selY--;
                actionPending = true;
            }
        } else if (GameCore.isKeyPressed(65536L)) {
            if (selY < rows - 1 && grid[selY + 1][selX] != 18) {
                selY++;
                actionPending = true;
            }
        }
        // A first cell is selected and the cursor now points elsewhere, so a swap between the two
        // is attempted. This happens only while no popup is active or the popup is in phase 3.
        if (cursorCol != -1 && colIndex != -1 && (cursorCol != selY || colIndex != selX)) {
            positionSprites();
            if (GameCore.activePopup == -1 || GameCore.popupPhase == 3) {
                int x1 = cursorCol;
                int y1 = colIndex;
                int x2 = selY;
                int y2 = selX;
                boolean canSwap = false;
                if (x1 != -1 && y1 != -1 && x2 != -1 && y2 != -1) {
                    if (grid[x1][y1] != 18 && grid[x2][y2] != 18) {
                        // The two cells must be next to each other in the same row or the same
                        // column.
                        if (x1 == x2) {
                            if ((y2 - y1 > 0 ? y2 - y1 : -(y2 - y1)) == 1) {
                                canSwap = true;
                            }
                        } else if (y1 == y2) {
                            if ((x2 - x1 > 0 ? x2 - x1 : -(x2 - x1)) == 1) {
                                canSwap = true;
                            }
                        }
                        // a swap only counts when it produces a match
                        if (canSwap) {
                            // The trial swap is undone on both paths. Phase 5 later performs the
                            // real swap on the same pair.
                            swapCells(x1, y1, x2, y2, false);
                            if (hasNoMatches()) {
                                swapCells(x1, y1, x2, y2, false);
                                canSwap = false;
                            } else {
                                swapCells(x1, y1, x2, y2, false);
                            }
                        }
                    }
                }
                if (canSwap) {
                    finished = 5;
                    return;
                } else {
                    // An adjacent swap that makes no match shows a popup near the row. A distant
                    // cursor just drops the selection without a popup.
                    if ((cursorCol - selY > 0 ? cursorCol - selY : -(cursorCol - selY)) + (colIndex - selX > 0 ? colIndex - selX : -(colIndex - selX)) == 1) {
                        short[] sound = GameCore.getSoundData(43);
                        // Example: originY 100, boardHeight 224, cellHeight 28 and colIndex 2 give
                        // 100+224-56-14 = 254.
                        int rowY = (originY + boardHeight) - (colIndex * cellHeight) - (cellHeight / 2);
                        int screenBottom = ((131 + (GameCore.screenHeight - 374)) + (GameCore.screenHeight - 224) >> 1) + 224;
                        int screenTop = (131 + (GameCore.screenHeight - 374)) + (GameCore.screenHeight - 224) >> 1;
                        // The popup is clipped to the same vertical span that drawMenuButtons
                        // gives the board sprite for this board type.
                        if (boardType == 5) {
                            screenTop = (GameCore.screenHeight - 168) - 52 - 1;
                            screenBottom = (GameCore.screenHeight - 168) - 52 - 1 + 168;
                        }
                        // A popup within 28 pixels of the board bottom is lifted 28 pixels.
                        if (rowY >= (originY + boardHeight - 28)) {
                            rowY -= 28;
                        }
                        showClippedPopup(sound, 0, 0, GameCore.screenWidth >> 1, rowY, 0, 1, 30, 0, 0, screenTop, screenBottom);
                    }
                    cursorCol = -1;
                    colIndex = -1;
                }
            }
        }
        // The select key cancels an existing selection. With no selection, it selects the cursor
        // cell unless that cell is blocked or empty.
        if (GameCore.isKeyPressed(16384L)) {
            if (cursorCol != -1) {
                cursorCol = -1;
                colIndex = -1;
                return;
            } else if (selY >= 0 && selX >= 0 && grid[selY][selX] != 18 && grid[selY][selX] != -1) {
                positionSprites();
                cursorCol = selY;
                colIndex = selX;
                return;
            }
        } else {
            if (GameCore.isKeyPressed(4096L)) {
                // Phase 10 is reachable only on board 0, which matches the single button
                // drawMenuButtons shows in state 10.
                if (param == 0) {
                    finished = 10;
                    clearSprites();
                }
                return;
            }
            // These keys match the masks of buttons 3 and 4. They end the battle with phase 14 or
            // 15, the same codes runTurn sets from outcome.
            if (!PartyManager.pendingSave && GameCore.isKeyPressed(1L)) {
                finished = 14;
                return;
            }
            if (!PartyManager.pendingSave && GameCore.isKeyPressed(512L)) {
                finished = 15;
            }
        }
    }
}
