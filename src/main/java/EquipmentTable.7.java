/*
 * Runs one two-sided battle screen, where index 0 of every per-side array is the party member and
 * index 1 is the enemy. initEncounter fills those arrays from PartyManager, GameCore and
 * ItemDatabase, applies per-level overrides, picks who moves first and switches to screen 70.
 * drawCombatantPanel draws each side's half of the top band from the same arrays. showItemMenu and
 * showSkillMenu fill GameCore's shared menu arrays. selectMenuEntry turns a menu row into the
 * ItemTable or ItemDatabase selection, and confirmSelection turns a placeable selection into
 * nextState with actionPending set.
 */
import javax.microedition.lcdui.Graphics;

final class EquipmentTable {
    /**
     * drawCombatantPanel hides the softkey icons in state 10 and, on the player side, also in
     * state 11; in state 11 the enemy-side icon uses frames 70 and 71 instead of 68 and 69.
     */
    public static int currentState;
    /**
     * Written by confirmSelection (11, 12 or 13) and by initEncounter (1).
     */
    public static int nextState;
    public static boolean dirty;
    /**
     * Set together with nextState whenever confirmSelection accepts a choice.
     */
    public static boolean actionPending;
    private static int pendingCount;
    private static int choiceLevel;
    /**
     * Only its value modulo 4 matters here: the player's softkey icon shows its pressed frame on
     * ticks where animTick % 4 == 1 while blinkFlag is set.
     */
    private static int animTick;

    // music ids cycled between battles
    private static int[] cursorImageIds = {
        32770, 32771
    };
    /**
     * Index into cursorImageIds; playBattleSound advances it and wraps it to 0 when it reaches the
     * array length.
     */
    private static int animTimer = 0;
    private static boolean blinkFlag;
    /**
     * Passed to loadLevel; story mode sets it only on level 0 (to 11) and otherwise keeps the
     * previous value, while free mode rolls a new one.
     */
    private static int bonus;

    /**
     * The top band is 131 + (screenHeight - 374) pixels high, so 400 gives 157; the panel lays
     * out, in order, the background, portrait, softkey icon, HP text, name box, five charge icons,
     * wait counter and three stat badges. Portrait screens (height >= width) and landscape ones
     * use different positions.
     */
    private static void drawCombatantPanel(Graphics graphics, int side, int x, int width, int height) {
        int active = side == currentPlayer ? 1 : 0;
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        // Each side owns half the screen width; the enemy half starts at screenWidth / 2.
        int bgX = side == 0 ? 0 : GameCore.screenWidth >> 1;
        graphics.setColor(active != 0 ? 0x16D6D : 0x3737);
        // The side whose turn it is gets the lighter fill, so the active combatant stands out.
        graphics.fillRect(bgX, 0, GameCore.screenWidth >> 1, 131 + (GameCore.screenHeight - 374));
        // The last term works out to screenHeight - 319, so on landscape screens shorter than 319
        // pixels the stat rows would start above 0. In that case a dark 28-pixel square is painted
        // at x 65, the player's stat column, while the wait counter runs.
        if (waitTicks > 0 && side == 0 && GameCore.screenHeight < GameCore.screenWidth && (131 + (GameCore.screenHeight - 374)) - 15 - 5 - 28 - 28 < 0) {
            GameCore.setFont(2);
            graphics.setColor(0x15100D);
            graphics.fillRect(65, (131 + (GameCore.screenHeight - 374)) - 15 - 5 - 28 - 28 - GameCore.fontHeight, 28, 28);
            GameCore.setFont(0);
            GameCore.setTextColor(0);
        }
        // Narrows drawing to the area passed in; the softkey icons below reset the clip to the
        // full screen first, because they sit at the screen corners.
        graphics.setClip(x, 0, width, height);
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        int flip;
        if (side == 0) {
            // The portrait is chosen by the current member's class and look, and is drawn 10
            // pixels in from the left under the name line.
            GameCore.sprites[PartyManager.portraitIds[PartyManager.memberClass[PartyManager.currentMember]][PartyManager.memberLook[PartyManager.currentMember]]].drawFrame(graphics, 0, 10, 34 + GameCore.fontHeight, 0);
            if (currentState != 10 && currentState != 11) {
                // Frame 67 is the pressed look, shown while softkey 1 is held or on blink ticks.
                flip = GameCore.pressedSoftkey == 1 || blinkFlag && animTick % 4 == 1 ? 1 : 0;
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                GameCore.sprites[12].drawFrame(graphics, flip != 0 ? 67 : 66, 8, 9, 0);
            }
        } else {
            GameCore.sprites[GameCore.enemySprites[levelIndex]].drawFrame(graphics, 0, GameCore.screenWidth - 10 - 50, 34 + GameCore.fontHeight, 0);
            if (currentState != 10) {
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                // Softkey 2 held picks 69, or 71 in state 11; otherwise 68, or 70 in state 11.
                GameCore.sprites[12].drawFrame(graphics, GameCore.pressedSoftkey == 2 ? currentState == 11 ? 71 : 69 : currentState == 11 ? 70 : 68, GameCore.screenWidth - 8 - 27, 9, 0);
            }
        }
        if (side == currentPlayer) {
            // Only the side whose turn it is gets the highlight button; on portrait screens it is
            // 15 pixels shorter.
            PagedMenu.drawButton(graphics, currentPlayer == 0 ? 4 : 5, x, 0, width, GameCore.screenHeight < GameCore.screenWidth ? height : height - 15, 0x15100D, 15, false, GameCore.getText(154), 1);
        }
        int labelX = side == 0 ? 34 : GameCore.screenWidth >> 1;
        GameCore.setFont(2);
        GameCore.setTextColor(0);
        // On landscape screens the HP text is centred over the given width; on portrait screens it
        // is centred in the half width minus the 34-pixel portrait column and a 5-pixel margin.
        int labelW = GameCore.screenHeight < GameCore.screenWidth ? width - 2 : (GameCore.screenWidth >> 1) - 5 - 34;
        int cur = currentHp[side];
        int max = maxHp[side];
        GameCore.drawText(graphics, GameCore.toGlyphs(new StringBuffer().append(cur).append(" / ").append(max).toString()), labelX + labelW / 2, 22 + GameCore.fontHeight / 2, 3);
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        int nameX = side == 0 ? 0 : GameCore.screenWidth >> 1;
        int nameW = (GameCore.screenWidth >> 1) - 10;
        GameCore.countLines(frameData[side], (GameCore.screenWidth >> 1) - 10);
        // The box height is the wrapped line count times fontHeight, so a name that wraps to two
        // lines gets two rows.
        GameCore.drawTextBox(graphics, frameData[side], nameX + 5, 34, nameW, GameCore.countLines(frameData[side], nameW) * GameCore.fontHeight, 0, 1);
        // 115 is five icons at 23 pixels each, so the enemy's row ends flush with the right edge.
        int iconX = side == 0 ? 0 : GameCore.screenWidth - 115;
        // The charge icons start 15 pixels above the bottom of the band.
        int iconY = 131 + (GameCore.screenHeight - 374) - 15;
        GameCore.setFont(2);
        for (int i = 0; i < 5; ++i) {
            int n = charges[side][i];
            int icon;
            // Maps charge slot 0..4 to its icon frame; the order is not ascending, and slot 3 uses
            // frame 69.
            switch (i) {
            case 0:
                icon = 70;
                break;
            case 1:
                icon = 71;
                break;
            case 2:
                icon = 72;
                break;
            case 3:
                icon = 69;
                break;
            case 4:
                icon = 73;
                break;
            default:
                icon = 0;
                break;
            }
            GameCore.sprites[20].drawFrame(graphics, icon, iconX, iconY, 0);
            short[] valueLabel = GameCore.toGlyphs(new StringBuffer().append("").append(n).toString());
            GameCore.drawText(graphics, valueLabel, iconX + 11, iconY + 7, 3);
            // portrait screens stack the icons in a row, landscape ones in a column
            iconX += GameCore.screenHeight >= GameCore.screenWidth ? 23 : 0;
            iconY += GameCore.screenHeight >= GameCore.screenWidth ? 0 : 15;
        }
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        // The player's stat column is fixed at x 65; the enemy's is 92 pixels in from the right
        // edge.
        int statX = side == 0 ? 65 : GameCore.screenWidth - 5 - 50 - 15 - 22;
        // Two 28-pixel rows sit above the charge icons with a 5-pixel gap: topY is band height -
        // 76 and bottomY is band height - 48.
        int topY = 131 + (GameCore.screenHeight - 374) - 15 - 5 - 28 - 28;
        if (activeCount > 0 && side == 0) {
            // The counter counts down as waitTicks grows: with activeCount 25 and waitTicks 5 it
            // shows 21.
            int remaining = activeCount - waitTicks + 1;
            GameCore.sprites[20].drawFrame(graphics, 99, statX + 14, topY + 14, 0);
            GameCore.setFont(2);
            GameCore.drawText(graphics, GameCore.toGlyphs(new StringBuffer().append("").append(remaining).toString()), statX + 14, topY + 14, 3);
            GameCore.setFont(0);
            GameCore.setTextColor(0);
        }
        int stat = armor[side];
        int bottomY = 131 + (GameCore.screenHeight - 374) - 15 - 5 - 28;
        GameCore.sprites[20].drawFrame(graphics, 10, statX, bottomY, 0);
        GameCore.setFont(2);
        GameCore.drawText(graphics, GameCore.toGlyphs(new StringBuffer().append("").append(stat).toString()), statX + 14, bottomY + 14, 3);
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        // The second stat column hugs the screen centre, 33 pixels left of it for the player and 5
        // pixels right of it for the enemy.
        iconX = side == 0 ? 0 + (GameCore.screenWidth >> 1) - 5 - 28 : (GameCore.screenWidth >> 1) + 5;
        stat = getDefense(side);
        GameCore.sprites[20].drawFrame(graphics, 67, iconX + 14, topY + 14, 0);
        GameCore.setFont(2);
        GameCore.drawText(graphics, GameCore.toGlyphs(new StringBuffer().append("").append(stat).toString()), iconX + 14, topY + 14, 3);
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        stat = getAttack(side);
        GameCore.sprites[20].drawFrame(graphics, 68, iconX + 14, bottomY + 14, 0);
        GameCore.setFont(2);
        GameCore.drawText(graphics, GameCore.toGlyphs(new StringBuffer().append("").append(stat).toString()), iconX + 14, bottomY + 14, 3);
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        GameCore.setFont(0);
        GameCore.setTextColor(0);
    }

    public static int boardType;
    /**
     * Stays 0 after initEncounter resets it; drawCombatantPanel never reads it.
     */
    private static int[][] blockedCellsPlaceholder;
    private static boolean[][] blockedCells;
    public static int[][] grid;
    private static int lastSelect;
    private static int pendingX;
    private static int pendingY;
    public static int selX;
    public static int selY;
    /**
     * Holds ItemTable's target type for the confirmed item; 0 means no target is picked.
     */
    public static int actionResult;
    /**
     * 0 when the party member acts, 1 when the enemy acts.
     */
    public static int currentPlayer;
    /**
     * Always the side opposite currentPlayer once initEncounter has run.
     */
    public static int activeSlot;
    private static int waitTicks;
    /**
     * When above 0, the player panel shows a countdown of activeCount - waitTicks + 1.
     */
    private static int activeCount;
    private static boolean dirty2;
    /**
     * Chooses the enemy sprite, the enemy name string (1384 + levelIndex) and the per-level
     * overrides in initEncounter.
     */
    public static int levelIndex;
    /**
     * Entry 0 is the cell itself, and the other eight walk once around the ring of neighbours,
     * each next to the one before.
     */
    public static byte[][] neighborOffsets = {
        {
            0, 0
        }, {
            0, 1
        }, {
            1, 1
        }, {
            1, 0
        }, {
            1, -1
        }, {
            0, -1
        }, {
            -1, -1
        }, {
            -1, 0
        }, {
            -1, 1
        }
    };
    public static int turnCount;
    public static boolean showDetails;

    /**
     * Builds a four-command row, actions 100 to 103 in three columns, in a 34-pixel strip just
     * under the top band. It then shows the player's item list in the area below that strip.
     */
    private static void openBattleMenu() {
        GameCore.clearMenu();
        GameCore.setMenuArea(0, 0 + (131 + (GameCore.screenHeight - 374)), GameCore.screenWidth, 34);
        showDetails = false;
        GameCore.menuColumns = 3;
        GameCore.menuCount = 4;
        GameCore.menuActions = new int[4];
        (GameCore.menuLabels = new String[GameCore.menuCount])[0] = GameCore.getString(102);
        GameCore.menuActions[0] = 100;
        GameCore.menuLabels[1] = GameCore.getString(198);
        GameCore.menuActions[1] = 101;
        GameCore.menuLabels[2] = GameCore.getString(103);
        GameCore.menuActions[2] = 102;
        GameCore.menuLabels[3] = GameCore.getString(104);
        GameCore.menuActions[3] = 103;
        GameCore.layoutMenu();
        GameCore.menuSelection = 0;
        showItemMenu(true);
    }

    /**
     * Rows are written at the current GameCore.menuCount. The lists are sized for 7 rows:
     * equipment slot 3, then slot 2 (kind 0, looked up in ItemDatabase), then up to five
     * cellWeights ids (kind 1, looked up in ItemTable). A row is enabled only when canPlace allows
     * it for that side.
     */
    public static void showItemMenu(boolean isPlayer) {
        ItemDatabase.ownerSide = isPlayer ? 0 : 1;
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        // The list runs from 34 pixels below the band to 41 pixels above the screen bottom; with a
        // height of 400 that is y 191 and a height of 168.
        GameCore.setMenuArea(0, 0 + (131 + (GameCore.screenHeight - 374)) + 34, GameCore.screenWidth, GameCore.screenHeight - 34 - 7 - (0 + (131 + (GameCore.screenHeight - 374)) + 34));
        GameCore.menuMode = 1;
        GameCore.menuColumns = 4;
        GameCore.menuRowHeight = 16;
        GameCore.menuIcons = new int[7];
        GameCore.menuValues = new int[7];
        GameCore.menuKinds = new int[7];
        GameCore.menuEnabled = new boolean[7];
        if (isPlayer) {
            // Only the player's list gets row actions, so every write to menuItemActions is
            // guarded by isPlayer.
            GameCore.menuItemActions = new int[7];
        }
        GameCore.menuLabels = new String[7];
        int weapon;
        if ((weapon = cardIds[isPlayer ? 0 : 1][3]) != -1) {
            GameCore.menuLabels[GameCore.menuCount] = ItemDatabase.getName(weapon);
            GameCore.menuIcons[GameCore.menuCount] = ItemDatabase.getIcon(weapon);
            GameCore.menuValues[GameCore.menuCount] = weapon;
            GameCore.menuKinds[GameCore.menuCount] = 0;
            GameCore.menuEnabled[GameCore.menuCount] = ItemDatabase.canPlace(isPlayer ? 0 : 1, weapon);
            if (isPlayer) {
                GameCore.menuItemActions[GameCore.menuCount] = 104;
            }
            GameCore.menuCount++;
        }
        int offhand;
        if ((offhand = cardIds[isPlayer ? 0 : 1][2]) != -1) {
            GameCore.menuLabels[GameCore.menuCount] = ItemDatabase.getName(offhand);
            GameCore.menuIcons[GameCore.menuCount] = ItemDatabase.getIcon(offhand);
            GameCore.menuValues[GameCore.menuCount] = offhand;
            GameCore.menuEnabled[GameCore.menuCount] = ItemDatabase.canPlace(isPlayer ? 0 : 1, offhand);
            GameCore.menuKinds[GameCore.menuCount] = 0;
            if (isPlayer) {
                GameCore.menuItemActions[GameCore.menuCount] = 104;
            }
            GameCore.menuCount++;
        }
        for (int i = 0; i < 5; i++) {
            int itemId;
            if ((itemId = cellWeights[isPlayer ? 0 : 1][i]) != -1) {
                GameCore.menuLabels[GameCore.menuCount] = ItemTable.getName(itemId);
                GameCore.menuIcons[GameCore.menuCount] = ItemTable.getIcon(itemId);
                GameCore.menuValues[GameCore.menuCount] = itemId;
                GameCore.menuEnabled[GameCore.menuCount] = ItemTable.canPlace(isPlayer ? 0 : 1, itemId);
                GameCore.menuKinds[GameCore.menuCount] = 1;
                if (isPlayer) {
                    GameCore.menuItemActions[GameCore.menuCount] = 104;
                }
                GameCore.menuCount++;
            }
        }
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        GameCore.menuVisible = true;
        GameCore.layoutMenu();
        selectMenuEntry(0);
        // The player's softkeys depend on the first row's placeability, while the enemy's list
        // always gets softkeys 154 and 136.
        if (isPlayer) {
            checkFirstTurn();
            return;
        }
        GameCore.setSoftkeys(154, 136);
    }

    /**
     * Lists the side's skills, taken from slots whose cellLevels entry is nonzero; the label is
     * the glyph text in animations and the value is the slot index. All rows are kind 2 and
     * disabled, so this list is only for viewing.
     */
    public static void showSkillMenu(boolean isPlayer) {
        ItemDatabase.ownerSide = isPlayer ? 0 : 1;
        ItemTable.selectedItem = -1;
        ItemDatabase.selectedItem = -1;
        GameCore.setMenuArea(0, 0 + (131 + (GameCore.screenHeight - 374)) + 34, GameCore.screenWidth, GameCore.screenHeight - 34 - 7 - (0 + (131 + (GameCore.screenHeight - 374)) + 34));
        GameCore.menuMode = 1;
        GameCore.menuColumns = 4;
        GameCore.menuRowHeight = 16;
        GameCore.menuValues = new int[7];
        GameCore.menuKinds = new int[7];
        GameCore.menuEnabled = new boolean[7];
        GameCore.menuLabels = new String[10];
        for (int i = 0; i < 10; i++) {
            if (cellLevels[isPlayer ? 0 : 1][i] != 0) {
                GameCore.menuLabels[GameCore.menuCount] = GameCore.glyphsToString(animations[isPlayer ? 0 : 1][i]);
                GameCore.menuValues[GameCore.menuCount] = i;
                GameCore.menuKinds[GameCore.menuCount] = 2;
                GameCore.menuEnabled[GameCore.menuCount] = false;
                GameCore.menuCount++;
            }
        }
        GameCore.menuVisible = true;
        GameCore.layoutMenu();
        selectSkillEntry(0, isPlayer);
        GameCore.setSoftkeys(154, 136);
    }

    /**
     * Clears all three selections, then sets at most one of them from the row's kind. Kind 2 and
     * unknown kinds leave all three at -1; skill rows go through selectSkillEntry instead.
     */
    private static void selectMenuEntry(int index) {
        ItemTable.selectedItem = -1;
        ItemDatabase.selectedItem = -1;
        ItemDatabase.selectedSkill = -1;
        switch (GameCore.menuKinds[index]) {
        case 0:
            ItemDatabase.selectedItem = GameCore.menuValues[index];
            return;
        case 1:
            ItemTable.selectedItem = GameCore.menuValues[index];
            break;
        default:
            break;
        }
    }

    /**
     * With cellLevels {0, 3, 0, 5}, index 1 skips slots 0 and 2, counts slot 1 as 0 and slot 3 as
     * 1, and so selects skill 3; an index past the last skill leaves selectedSkill at -1.
     */
    private static void selectSkillEntry(int index, boolean isPlayer) {
        ItemTable.selectedItem = -1;
        ItemDatabase.selectedItem = -1;
        ItemDatabase.selectedSkill = -1;
        int position = -1;
        // the index counts only the skills that are present
        for (int i = 0; i < 10; i++) {
            if (cellLevels[isPlayer ? 0 : 1][i] != 0 && index == ++position) {
                ItemDatabase.selectedSkill = i;
                return;
            }
        }
    }

    /**
     * Offers softkey 135 only when menuMode is above 1, the first menu's cursor is on row 0 and
     * the selected item can be placed by the player. With no selection in that case the softkeys
     * are left as they were; every other case gets 154.
     */
    private static void checkFirstTurn() {
        if (GameCore.menuMode > 1 && GameCore.menus[0].selectedIndex == 0) {
            if (ItemTable.selectedItem != -1) {
                if (ItemTable.canPlace(0, ItemTable.selectedItem)) {
                    GameCore.setSoftkeys(135, 136);
                    return;
                }
                GameCore.setSoftkeys(154, 136);
                return;
            }
            if (ItemDatabase.selectedItem != -1) {
                if (ItemDatabase.canPlace(0, ItemDatabase.selectedItem)) {
                    GameCore.setSoftkeys(135, 136);
                    return;
                }
                GameCore.setSoftkeys(154, 136);
                return;
            }
        } else {
            GameCore.setSoftkeys(154, 136);
        }
    }

    /**
     * Reads the row under the cursor of menus[1]. An ItemTable item with target type 0 goes to
     * state 12 at once; any other target type clears selX and selY and goes to state 11 so a cell
     * can be picked. A placeable ItemDatabase item goes to state 13, and anything that cannot be
     * placed leaves the state alone.
     */
    static void confirmSelection() {
        selectMenuEntry(GameCore.menus[1].selectedIndex);
        if (ItemTable.selectedItem != -1) {
            if (ItemTable.canPlace(0, ItemTable.selectedItem)) {
                switch (actionResult = ItemTable.getTargetType(ItemTable.selectedItem)) {
                case 0:
                    nextState = 12;
                    break;
                default:
                    selY = -1;
                    selX = -1;
                    nextState = 11;
                    break;
                }
                actionPending = true;
                return;
            }
        } else if (ItemDatabase.selectedItem != -1 && ItemDatabase.canPlace(0, ItemDatabase.selectedItem)) {
            nextState = 13;
            actionPending = true;
        }
    }

    /**
     * Sets up both sides' base values first and the per-level overrides after them, so the
     * overrides replace the base values. It then calls prepareBattle, picks the first mover and
     * starts the battle music. It leaves nextState at 1 and the screen at 70.
     */
    public static void initEncounter() {
        GameCore.clearMenu();
        boardType = 0;
        pendingCount = 0;
        turnCount = 0;
        if (GameCore.storyMode) {
            if (levelIndex == 0) {
                bonus = 11;
            }
        } else {
            // Masking off the sign bit keeps the remainder non-negative, so bonus is 0 to 10.
            bonus = 0 + ((GameCore.random.nextInt() & 0x7FFFFFFF) % 11);
        }
        loadLevel(bonus);
        initMoveGrid();
        activeCount = 0;
        waitTicks = 0;
        byte[][] items = buildSpawnTable(1);
        setSpawnTable(0, items, (byte) items.length);
        byte[][] enemyItems = buildSpawnTable(2);
        setSpawnTable(1, enemyItems, (byte) enemyItems.length);
        layoutBoard();
        allocArrays();
        String name = PartyManager.memberNames[PartyManager.currentMember];
        frameData[0] = GameCore.toGlyphs(name);
        classIds[0] = PartyManager.memberClassIds[PartyManager.currentMember];
        currentHp[0] = maxHp[0] = PartyManager.maxHitPoints();
        chosenTypes[0] = -1;
        for (int i = 0; i < 5; ++i) {
            bonusCounts[0][i] = PartyManager.bonusCount(i, 0);
            charges[0][i] = PartyManager.chargeCount(i, 0);
            cellOwners[0][i] = PartyManager.cellOwner(i, 0);
        }
        // The five charges use slots 0 to 4, and slot 5 of the same source supplies armor.
        armor[0] = PartyManager.chargeCount(5, 0);
        int j;
        for (j = 0; j < 6; ++j) {
            cardIds[0][j] = PartyManager.equippedItem(j);
        }
        for (j = 0; j < 5; ++j) {
            // Skills are copied in skillOrder order, and the remaining slots are filled with -1 so
            // the item list skips them.
            if (j < PartyManager.skillCount) {
                cellWeights[0][j] = PartyManager.skills[PartyManager.skillOrder[j]];
            } else {
                cellWeights[0][j] = -1;
            }
        }
        updateAffinity(0);
        attackPower[0] = PartyManager.attackOf(0);
        agility[0] = PartyManager.agilityOf(0);
        name = GameCore.getString(1384 + levelIndex);
        frameData[1] = GameCore.toGlyphs(name);
        classIds[1] = GameCore.enemyClass;
        currentHp[1] = maxHp[1] = GameCore.enemyHitPoints();
        chosenTypes[1] = -1;
        for (j = 0; j < 5; ++j) {
            bonusCounts[1][j] = PartyManager.bonusCount(j, 1);
            charges[1][j] = PartyManager.chargeCount(j, 1);
            cellOwners[1][j] = PartyManager.cellOwner(j, 1);
        }
        // the enemy gets each equipment slot by chance
        for (j = 0; j < 6; ++j) {
            // The roll is 0 to 99, so a chance of 30 equips the slot 30 percent of the time; 0
            // never equips it and 100 always does.
            if (0 + ((GameCore.random.nextInt() & 0x7FFFFFFF) % 100) < GameCore.enemyItemChances[j]) {
                int tier = ItemDatabase.getBase(GameCore.enemyItemSpecs[j]);
                int type = ItemDatabase.getCategory(GameCore.enemyItemSpecs[j]);
                int faction = ItemDatabase.getQuality(GameCore.enemyItemSpecs[j]);
                cardIds[1][j] = ItemDatabase.pickItem(tier, j, classIds[1], faction, type);
            } else {
                cardIds[1][j] = -1;
            }
        }
        // An enemy item in slot 3 whose growth-days value is 50 is copied into slot 2 as well.
        if (cardIds[1][3] != -1 && ItemDatabase.getGrowthDays(cardIds[1][3]) == 50) {
            cardIds[1][2] = cardIds[1][3];
        }
        for (j = 0; j < 5; ++j) {
            cellWeights[1][j] = GameCore.enemySkills[j];
        }
        updateAffinity(1);
        attackPower[1] = PartyManager.attackOf(1);
        agility[1] = PartyManager.agilityOf(1);
        GameCore.heroAppearance = GameCore.appearanceFor(PartyManager.memberAppearance[PartyManager.currentMember]);
        applyItemEffect(1, GameCore.enemyEffect);
        switch (levelIndex) {
        case 0:
            applyItemEffect(1, 1);
            for (j = 0; j < 5; ++j) {
                cellWeights[1][j] = -1;
            }
            break;
        case 3:
            applyItemEffect(1, 5);
            cardIds[0][2] = 10007;
            cardIds[0][3] = 10007;
            break;
        case 4:
            applyItemEffect(0, 3);
            applyItemEffect(1, 2);
            setSpawnValue(9, (byte) 0);
            setSpawnValue(10, (byte) 0);
            setSpawnValue(2, (byte) 50);
            cardIds[0][3] = 10026;
            cardIds[0][2] = 10026;
            for (j = 0; j < 5; ++j) {
                cellWeights[0][j] = -1;
            }
            // Only the current HP is cut, so the panel shows 25 against the unchanged maximum.
            currentHp[1] = 25;
            break;
        case 42:
            cardIds[0][2] = 10014;
            cardIds[0][3] = 10014;
            break;
        case 59:
            if (GameCore.storyMode) {
                cardIds[0][3] = 10002;
                cardIds[0][2] = 10002;
            }
            break;
        case 70:
            maxHp[1] = 999;
            currentHp[1] = 999;
            setSpawnValue(8, (byte) 75);
            setSpawnValue(9, (byte) 0);
            setSpawnValue(10, (byte) 0);
            for (j = 0; j < 5; ++j) {
                cellWeights[0][j] = -1;
            }
            cardIds[0][3] = 10009;
            cardIds[0][2] = 10009;
            // These two levels start a countdown of 25 with waitTicks at 0.
            activeCount = 25;
            break;
        case 71:
            maxHp[1] = 999;
            currentHp[1] = 999;
            cardIds[0][3] = -1;
            cardIds[0][2] = -1;
            for (j = 0; j < 5; ++j) {
                cellWeights[0][j] = -1;
            }
            cellWeights[0][0] = 132;
            setSpawnValue(9, (byte) 0);
            setSpawnValue(10, (byte) 0);
            activeCount = 25;
            break;
        default:
            break;
        }
        GameCore.prepareBattle();
        // On levels 54 and 45 the enemy always opens. Elsewhere it opens only when kills[1] is not
        // negative and its initiative beats the filter value, and a tie is settled by a coin flip.
        if (levelIndex == 54 || levelIndex == 45) {
            currentPlayer = 1;
        } else {
            currentPlayer = 0;
            if (kills[1] >= 0) {
                int filter = PartyManager.initiativeOf(1);
                if (GameCore.initiative[1] > filter) {
                    currentPlayer = 1;
                } else if (GameCore.initiative[1] == filter) {
                    if (0 + ((GameCore.random.nextInt() & 0x7FFFFFFF) % 2) == 1) {
                        currentPlayer = 1;
                    }
                }
            }
        }
        activeSlot = currentPlayer ^ 1;
        nextState = 1;
        GameCore.resetInput();
        playBattleSound(GameCore.bossBattle, true);
        GameCore.setScreen(70);
    }

    /**
     * Plays nothing unless soundMode is 1 or 3. first always plays 32772; otherwise the track
     * comes from cursorImageIds, moving to the next entry when second is set. With two entries,
     * animTimer 1 steps to 2 and wraps to 0, and an entry of -1 is skipped.
     */
    private static void playBattleSound(boolean first, boolean second) {
        if (GameCore.soundMode != 1 && GameCore.soundMode != 3) {
            return;
        }
        if (first) {
            GameCore.playSound(32772, -1);
        } else {
            if (second) {
                ++animTimer;
            }
            if (animTimer == cursorImageIds.length) {
                animTimer = 0;
            }
            if (cursorImageIds[animTimer] != -1) {
                GameCore.playSound(cursorImageIds[animTimer], -1);
            }
        }
    }

    /**
     * Turns a status number into one bit of a mask: 0 to 4 give 1 to 16, and 8, 9 and 10 give 32,
     * 64 and 128. Any other status, 5 to 7 included, gives 0, so it adds nothing to a mask.
     */
    public static int statusBit(int status) {
        int bit = 0;
        switch (status) {
        case 0:
            bit = 1;
            break;
        case 1:
            bit = 2;
            break;
        case 2:
            bit = 4;
            break;
        case 3:
            bit = 8;
            break;
        case 4:
            bit = 16;
            break;
        case 8:
            bit = 32;
            break;
        case 9:
            bit = 64;
            break;
        case 10:
            bit = 128;
            break;
        default:
            break;
        }
        return bit;
    }

    private static int portraitCenterX(int side) {
        // The portraits are drawn at x 10 and at screenWidth - 60, so adding 25 gives the middle
        // of a 50-pixel-wide portrait.
        return (side == 0 ? 10 : GameCore.screenWidth - 10 - 50) + 25;
    }

    private static int portraitCenterY() {
        // Measured from the portrait's top at 34 + fontHeight, moved down 32 and back up half a
        // text line.
        return 34 + GameCore.fontHeight + 32 - (GameCore.fontHeight >> 1);
    }

    /**
     * Queues three text effects for each line: one slides in from off-screen over 5 steps, one
     * holds at the centre, and one slides out with the same speed. The delays of 0, 5 and 10 chain
     * them. The upper-case item name comes first, then the amount with its suffix when above 0,
     * then the hint text.
     */
    public static void showItemBanner(int side, int itemId, int amount, boolean showHint) {
        GameCore.setFont(1);
        short[] title;
        int lines = GameCore.countLines(title = GameCore.toGlyphs(GameCore.glyphsToString(ItemDatabase.getNameText(itemId)).toUpperCase()), GameCore.screenWidth);
        int lineHeight = GameCore.fontHeight;
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        // Shift binds looser than addition, so the whole sum is halved. For a height of 400: (400
        // + 157 - 224) >> 1 = 166, and adding 61 gives y 227.
        int y = (GameCore.screenHeight + (131 + (GameCore.screenHeight - 374)) - 224 >> 1) + 56 + 5;
        int startX;
        int speed;
        // the banner slides in from the acting side and leaves on the other
        if (side == 0) {
            // Five steps of screenWidth / 5 carry the text from -w/2 to w/2, the centre where the
            // hold effect sits. The enemy start of 1.5w moves by -w/5 and ends there too.
            startX = -GameCore.screenWidth / 2;
            speed = GameCore.screenWidth / 5;
        } else {
            startX = GameCore.screenWidth + GameCore.screenWidth / 2;
            speed = -GameCore.screenWidth / 5;
        }
        addTextEffect(title, 1, 0, startX, y, speed, 0, 5, 0, 0);
        addTextEffect(title, 1, 0, GameCore.screenWidth / 2, y, 0, 0, 4, 5, 0);
        addTextEffect(title, 1, 0, GameCore.screenWidth / 2, y, speed, 0, 4, 10, 0);
        // Extra lines start below however many lines the title wraps to in the bold font.
        int lineY = y + lines * lineHeight;
        if (amount > 0) {
            String suffix = GameCore.glyphsToString(GameCore.getText(46));
            short[] amountText;
            addTextEffect(amountText = GameCore.toGlyphs(new StringBuffer().append(amount).append(suffix).toString()), 0, 0, startX, lineY, speed, 0, 5, 0, 0);
            addTextEffect(amountText, 0, 0, GameCore.screenWidth / 2, lineY, 0, 0, 4, 5, 0);
            addTextEffect(amountText, 0, 0, GameCore.screenWidth / 2, lineY, speed, 0, 4, 10, 0);
            lineY += GameCore.fontHeight;
        }
        if (showHint) {
            short[] hint;
            addTextEffect(hint = GameCore.getText(47), 0, 0, startX, lineY, speed, 0, 5, 0, 0);
            addTextEffect(hint, 0, 0, GameCore.screenWidth / 2, lineY, 0, 0, 4, 5, 0);
            addTextEffect(hint, 0, 0, GameCore.screenWidth / 2, lineY, speed, 0, 4, 10, 0);
            GameCore.refreshScreen();
        }
    }

    /**
     * Each side's name as glyphs; it is drawn in the panel's name box.
     */
    private static short[][] frameData;
    public static int[] currentHp;
    public static int[] maxHp;
    /**
     * Per side, the five counts drawn beside the charge icons.
     */
    public static int[][] charges;
    public static int[][] bonusCounts;

    public static int[] armor;
    private static int[] chargeCounts;
    private static int[] attackPower;
    private static int[] agility;
    /**
     * Per side, six equipment slots holding ItemDatabase ids, with -1 for empty; only slots 3 and
     * 2 appear in the item menu.
     */
    public static int[][] cardIds;

    private static int[] chosenTypes;
    /**
     * Per side, five ItemTable ids listed as kind-1 menu rows, with -1 for an empty slot.
     */
    public static int[][] cellWeights;
    /**
     * initEncounter compares initiative only when kills[1] is 0 or more.
     */
    public static int[] kills;
    public static int[] classIds;
    /**
     * Per side, ten skill slots; a nonzero level marks a slot as present, and animations holds
     * that slot's label glyphs.
     */
    public static int[][] cellLevels;
    private static short[][][] animations;

    private static int[][] cellOwners;
    private static int choiceTimer;
}
