/*
 * Renders a grid-based board screen and its side panels onto a MIDP Graphics, keeping all board,
 * cursor, animation and panel state in static fields shared with the rest of the game. paint is
 * the single entry point: it runs only while actionPending is set, clears that flag, and then
 * picks a layer stack from currentState. The usual stack is paintBackground, then paintCells (the
 * tiles), then paintOverlay (the panel) or paintIndicators, then cursor highlights; the sprite
 * list and drawFloatingTexts always draw last, clipped to the board. Every cell position comes from
 * originX/originY, cellWidth/cellHeight and boardHeight, with row 0 at the bottom of the board.
 */
import javax.microedition.lcdui.Graphics;

final class EquipmentTable {
    /**
     * Marks a hole. Every chain test checks for this value before indexing chainable, because -1 is
     * not a valid array index.
     */
    private static final int TILE_NONE = -1;
    /**
     * dropAndFill never moves tiles of this value. On board type 0 the pointer cannot select them.
     */
    private static final int TILE_BLOCKED = 18;

    /**
     * Direction codes stored in cellDirections. DIR_FALL_n records that a tile fell n rows.
     */
    public static final int DIR_LEFT = 1;
    public static final int DIR_RIGHT = 2;
    public static final int DIR_RISE = 3;
    public static final int DIR_FALL_1 = 4;
    public static final int DIR_FALL_2 = 5;
    public static final int DIR_FALL_3 = 6;
    public static final int DIR_FALL_4 = 7;
    public static final int DIR_FALL_5 = 8;
    public static final int DIR_FALL_6 = 9;
    public static final int DIR_FALL_7 = 10;
    public static final int DIR_FALL_8 = 11;

    private static final int MAX_SPRITES = 20;

    /**
     * Tiles in a run add to its weight: a heart adds 5, a weapon tile (12 to 17 inclusive) adds 0,
     * and any other tile adds 1.
     */
    private static final int TILE_HEART = 10;
    private static final int TILE_WEAPON_MIN = 12;
    private static final int TILE_WEAPON_MAX = 17;

    /**
     * Text argument slot passed to GameCore.setArg for the number shown in a board message.
     */
    private static final int MSG_ARG = 40;

    /**
     * nextState holds the state to enter next. update copies it into currentState once animNum is
     * zero, and that copy triggers the one-off entry setup.
     *
     * Set to 0 at load step 11; computeRewards treats the value 14 as the winning branch.
     *
     * drawPanel hides the softkey icons in state 10 and, on the player side, also in
     * state 11; in state 11 the enemy-side icon uses frames 70 and 71 instead of 68 and 69.
     */
    public static int currentState;
    /**
     * Next phase code. Each step method writes it instead of returning a value.
     *
     * Next step of the turn flow; each handler ends by writing a value here instead of calling the
     * next step directly.
     *
     * Written by confirmSelection (11, 12 or 13) and by initEncounter (1).
     */
    public static int nextState;
    /**
     * Slice index 0..7 for scanBestMove. It must be zero when a new search starts, because that is
     * when the best swap is reset.
     */
    private static int frameCounter;
    /**
     * Board type chosen by setChoice, with 0 for the main encounter and 1 to 6 for mini-games;
     * load steps 5, 8, 9 and 11 branch on it.
     *
     * Stays 0 after initEncounter resets it; drawPanel never reads it.
     */
    private static int chosenBoardType;
    private static int choiceLevel;
    public static boolean canInteract;
    public static int boardType;
    /**
     * Relation matrix indexed by two piece values from grid; hasMoves needs it true for every
     * ordered pair it tests in a candidate line.
     */
    // chainable[a][b]: tile a and tile b may form a chain together
    private static boolean[][] chainable;
    public static int boardRows;
    public static int boardCols;
    /**
     * Indexed grid[col][row], with col below boardCols and row below boardRows; -1 marks an empty cell
     * that paintCells skips.
     *
     * Indexed [r][c] with r below boardCols and c below boardRows; hasMoves treats 18 as a cell a
     * piece cannot move into and -1 as a cell that never matches.
     *
     * Indexed grid[first][second]: the first index runs over `boardCols` and the second over
     * `boardRows`. 18 is blocked and -1 is empty.
     */
    // indexed [column][row counted from the bottom]
    public static int[][] grid;
    /**
     * Per-cell movement codes, indexed like grid: 1 to 4 shift a tile by one cell, and 5 to 11
     * lift it by 2 to 8 cells, scaled by animNum/animDen in paintTile.
     *
     * Per-cell direction codes for the current animation. update zeroes them all when animNum
     * counts down to zero.
     */
    private static byte[][] cellDirections;
    /**
     * computeY reads entry 4 of a row as a board row counted from the bottom and entry 5 as a
     * vertical shift.
     */
    // each entry: tile, weight, multiplier, column, row, length (negative for vertical runs)
    // per hit: [0] kind, [1] amount
    private static int[][] actions;
    /**
     * Number of valid entries at the front of actions. recordMatches resets it to zero.
     *
     * Number of matches found by the last match search. 0 means the tried swap makes nothing.
     */
    private static int actionCount;
    private static int comboCount;
    public static int[] itemStats;
    /**
     * Two spawn tables whose rows are {tile, weight}. spawnTableSizes holds how many rows each table
     * uses, and spawnTableTotals holds the sum of those rows' weights; setSpawnTable and setSpawnValue
     * keep the three in step.
     *
     * Two slots, matching the two sides indexed by currentPlayer and opponent.
     */
    private static byte[][][] spawnTables = new byte[2][][];
    private static byte[] spawnTableSizes = new byte[2];
    private static int[] spawnTableTotals = new int[2];
    /**
     * bestFromX/bestFromY and bestToX/bestToY hold the two cells of the best swap found so far, and
     * bestScore holds its score.
     */
    private static int bestFromX;
    private static int bestFromY;
    private static int bestToX;
    private static int bestToY;
    private static int bestScore;
    private static int aiItem;
    public static int selX;
    public static int selY;
    /**
     * Holds ItemTable's target type for the confirmed item; 0 means no target is picked.
     */
    public static int targetTileMask;
    /**
     * 0 when the party member acts, 1 when the enemy acts.
     */
    public static int currentPlayer;
    /**
     * Always the side opposite currentPlayer once initEncounter has run.
     *
     * Also used as a player index, by applyBonusTick and applyPassiveDamage.
     */
    public static int opponent;
    /**
     * Compared against turnLimit in outcome and lowered by reduceWait, never below zero.
     *
     * Turn counter. It is 0 right after startLevel, so the first runTurn skips effect expiry and
     * the turn hand-over.
     */
    private static int turnCount;
    /**
     * Limit for turnCount, set per board type at step 11; outcome ignores the limit when it is
     * zero or negative.
     *
     * When above 0, the player panel shows a countdown of turnLimit - turnCount + 1.
     */
    private static int turnLimit;
    private static boolean turnBlocked;
    /**
     * Set together with nextState whenever confirmSelection accepts a choice.
     */
    public static boolean actionPending;
    /**
     * Bit 0 asks paintOverlay to redraw the side panel once. A value of -1 also makes paint clear
     * the whole screen first, and because every bit is set the panel is redrawn as well.
     *
     * Redraw request bits. Bit 1 is set by the blink and both bits are set on a change of side.
     *
     * Accumulated dirty masks, ORed in by updateFloatingTexts whenever a floating text moves or expires.
     */
    public static int dirtyFlags;
    public static int cursorX;
    public static int cursorY;
    /**
     * Chooses the enemy sprite, the enemy name string (1384 + levelIndex) and the per-level
     * overrides in initEncounter.
     */
    public static int levelIndex;
    /**
     * Passed to loadLevel; story mode sets it only on level 0 (to 11) and otherwise keeps the
     * previous value, while free mode rolls a new one.
     */
    private static int bonus;
    /**
     * The centre offset {0,0} comes first, then the eight surrounding offsets in turn, starting at
     * {0,1} and going around the cell.
     *
     * Nine [dx, dy] offsets: index 0 is the cell itself, followed by the eight neighbours in
     * rotational order starting at (0, 1).
     *
     * Entry 0 is the cell itself, and the other eight walk once around the ring of neighbours,
     * each next to the one before.
     */
    public static byte[][] neighborOffsets = { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 }, { 1, -1 }, { 0, -1 }, { -1, -1 }, { -1, 0 }, { -1, 1 } };
    private static int originX;
    private static int originY;
    private static int boardWidth;
    private static int boardHeight;
    /**
     * Grid geometry read by addCellSprite; cell positions are measured from originX and from the bottom
     * edge originY + boardHeight.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * animNum/animDen is the fraction of a cell already covered by a moving tile. animDen must be
     * non-zero whenever a drawn cell has a direction code.
     *
     * Countdown in frames. While it is positive, update does not advance the state machine.
     */
    private static int animNum;
    private static int animDen;
    private static int[] tileColors;
    private static Sprite hintSprite;
    /**
     * Index 0 is the arrow drawn for the cell above, 1 for the right, 2 for below and 3 for the
     * left, as paintCursor picks them. paintCursor draws them where they already stand and does
     * not position them.
     */
    private static Sprite[] arrowSprites = new Sprite[4];
    public static int goldReward;
    public static int xpReward;
    /**
     * Ten per-item counts filled by computeRewards for the main encounter and handed to
     * PartyManager.addCounter; the other board types leave old values in place.
     */
    public static int[] itemDrops = new int[10];
    /**
     * Read only on board type 6, as a flat array over the board: index = col * boardRows + row.
     *
     * Per-cell match marks, indexed column * boardRows + row. recordMatches clears and sets them
     * only when boardType is 0.
     */
    private static boolean[] flags;
    /**
     * On board type 4, one signed value per slot. Its sign decides whether mapRank picks the row,
     * and its absolute value, 31 to 34, picks the sprite frame.
     *
     * Per-target tile codes for map mode 4; an entry is negated once its target cell holds that
     * code, so it is never counted twice.
     */
    private static int[] slotTargets = new int[6];
    public static boolean showingDetail;
    /**
     * Only its value modulo 4 matters here: the player's softkey icon shows its pressed frame on
     * ticks where animTick % 4 == 1 while blinkFlag is set.
     */
    private static int animTick;
    // music ids cycled between battles
    private static int[] battleMusicIds = { 32770, 32771 };
    /**
     * Index into battleMusicIds; playBattleSound advances it and wraps it to 0 when it reaches the
     * array length.
     */
    private static int battleMusicIndex = 0;
    public static boolean cursorWasOnBottomRow = false;
    /**
     * Bits 0..4 are skill slots and bits 5..6 are item slots 3 and 2, as set by updateReadyMask.
     */
    private static byte readyMask;
    private static boolean blinkFlag;
    public static boolean animating;
    private static boolean cascadeStarted = false;
    /**
     * Each side's name as glyphs; it is drawn in the panel's name box.
     */
    private static short[][] sideNames;
    public static int[] currentHp;
    public static int[] maxHp;
    /**
     * Per side, the five counts drawn beside the charge icons.
     */
    public static int[][] charges;
    public static int[][] bonusCounts;
    private static int[][] affinityPercent;
    public static int[] actionPoints;
    /**
     * Damage queued for each side during a turn and applied in `endTurn`, which resets it to zero.
     */
    private static int[] pendingDamage;
    private static int[] defenseBase;
    private static int[] attackBase;
    /**
     * Per side, six equipment slots holding ItemDatabase ids, with -1 for empty; only slots 3 and
     * 2 appear in the item menu.
     */
    public static int[][] equippedItems;
    private static int[] chosenCards;
    /**
     * Per side, five ItemTable ids listed as kind-1 menu rows, with -1 for an empty slot.
     */
    public static int[][] spellIds;
    public static int[][] spellCooldowns;
    public static boolean[] alive;
    /**
     * Per-side extra-turn counter. A positive value keeps the side on move, one turn per use.
     *
     * initEncounter compares initiative only when extraTurns[1] is 0 or more.
     */
    public static int[] extraTurns;
    public static int[] classIds;
    /**
     * Per side, the effect code of each of the ten slots. runTurn dispatches on these codes.
     *
     * Per side, ten skill slots; a nonzero level marks a slot as present, and animations holds
     * that slot's label glyphs.
     *
     * Per character, ten effect slots holding an effect kind, where 0 means the slot is free.
     * addEffect and removeEffect keep them in step with effectDurations, effectPermanent and
     * animations.
     *
     * Effect type of each of a player's ten slots, indexed [player][slot]; the slot number is also
     * the key used to look up that slot's arguments in effectArgs.
     */
    public static int[][] effectKinds;
    /**
     * Per side and slot, the turns left. An effect whose count reaches 0 is removed.
     *
     * Stored duration per slot. addEffect compares it against a new duration to refuse an equal or
     * shorter reapplication.
     */
    private static int[][] effectDurations;
    private static boolean[][] effectPermanent;
    /**
     * Per character, a 100-int packed list of [slot, length, values...] entries that ends at the
     * first -1.
     *
     * Per-player flat effect records: code, argument count, then the arguments; a code of -1 marks
     * free space for addEffectEntry.
     */
    private static int[][] effectArgs;
    private static short[][][] animations;
    private static int[][] magicByColor;
    /**
     * Per character, the running offset handed to addFloatingText, raised by 10 for each floating
     * sprite.
     */
    private static int[] textDelays;
    /**
     * Number of live floating-text records, from 0 to 16; record i starts at floatingTextData[i * 9] and
     * its string is floatingTextGlyphs[i].
     */
    private static int floatingTextCount = 0;
    // nine shorts per floating text: font, color, x, y, dx, dy, steps left, delay, dirty mask
    private static short[] floatingTextData = new short[144];
    private static short[][] floatingTextGlyphs = new short[16][];
    private static int spriteCount;
    /**
     * Only the first spriteCount entries are live.
     *
     * Board sprites; the first spriteCount entries are live and removeCellSprite nulls each slot it
     * frees.
     */
    private static Sprite[] sprites = new Sprite[MAX_SPRITES];

    /**
     * Returns without drawing unless a redraw was requested, so callers must set actionPending for
     * each frame they want painted. The flag is cleared before drawing, so each request yields
     * exactly one paint.
     */
    public static void paint(Graphics graphics) {
        if (!actionPending || currentState == 1 || nextState == 1) {
            return;
        }
        actionPending = false;
        // The font and clip are reset here because every branch below expects a full-screen clip
        // and font 0 to start from.
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        graphics.setColor(0x15100D);
        // A full background fill happens only on a full invalidation; otherwise only the regions
        // each painter covers are redrawn.
        if (dirtyFlags == -1) {
            graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        }
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        switch (currentState) {
            case 2:
            case 6:
            case 7:
            case 8:
            case 14:
            case 15:
            case 16:
                paintBackground(graphics);
                paintCells(graphics);
                paintOverlay(graphics);
                if (currentState == 16) {
                    GameCore.drawMessage(graphics, false);
                }
                break;
            case 1:
                graphics.setColor(0x15100D);
                graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                break;
            case 3:
                paintBackground(graphics);
                paintCells(graphics);
                paintOverlay(graphics);
                if (currentPlayer == 0) {
                    paintCursor(graphics);
                }
                break;
            case 4:
                paintBackground(graphics);
                paintCells(graphics);
                paintOverlay(graphics);
                if (currentPlayer == 0) {
                    paintCursor(graphics);
                }
                // The unit is drawn only when a target exists (bestFromX != -1), the local animation
                // countdown has run out and animations are enabled. It is drawn twice, at
                // (bestFromX, bestFromY) and at (bestToX, bestToY), using the same bottom-up cell
                // formula as paintTile but with no movement offset.
                if (bestFromX != -1 && animTick <= 0 && GameCore.animEnabled) {
                    int moveX = originX + bestFromX * cellWidth;
                    int moveY = (originY + boardHeight) - bestFromY * cellHeight - cellHeight;
                    hintSprite.setPosition(moveX, moveY);
                    hintSprite.draw(graphics);
                    moveX = originX + bestToX * cellWidth;
                    moveY = (originY + boardHeight) - bestToY * cellHeight - cellHeight;
                    hintSprite.setPosition(moveX, moveY);
                    hintSprite.draw(graphics);
                }
                break;
            // Both the selected cell and the cursor cell get the current player's highlight frame,
            // with the movement offset applied.
            case 5: {
                int frame = getFrame();
                paintBackground(graphics);
                paintCells(graphics);
                paintTile(graphics, 20, frame, selX, selY, true);
                paintTile(graphics, 20, frame, cursorX, cursorY, true);
                paintOverlay(graphics);
                break;
            }
            // The cursor highlight here ignores the cell's movement code, and the indicators
            // replace the side panel.
            case 11:
                paintBackground(graphics);
                paintCells(graphics);
                paintTile(graphics, 20, getFrame(), cursorX, cursorY, false);
                paintIndicators(graphics);
                break;
            case 9:
                paintBackground(graphics);
                paintCells(graphics);
                paintOverlay(graphics);
                break;
            case 10: {
                paintBackground(graphics);
                paintIndicators(graphics);
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                graphics.setColor(0x15100D);
                if (GameCore.screenHeight < GameCore.screenWidth) {
                    graphics.fillRect(0 + (GameCore.screenWidth >> 1), 0 + (131 + (GameCore.screenHeight - 374)),
                            GameCore.screenWidth - (0 + (GameCore.screenWidth >> 1)), GameCore.screenHeight - (0 + (131 + (GameCore.screenHeight - 374))));
                } else {
                    // The panel starts at 131 + (screenHeight - 374), that is screenHeight - 243;
                    // for a 400-pixel-high screen this is 157. It is filled to the bottom of the
                    // screen before its contents are drawn.
                    int panelTop = 0 + (131 + (GameCore.screenHeight - 374));
                    graphics.fillRect(0, panelTop, GameCore.screenWidth, GameCore.screenHeight - panelTop);
                }
                // When showingDetail is false, up to two GameCore panels are drawn centred. Otherwise one
                // detail view is shown, in priority order: the chosen ItemTable item, then the
                // chosen ItemDatabase equipment, then a card chosen by ItemDatabase.selectedEffect.
                if (!showingDetail) {
                    if (GameCore.openMenuCount > 0) {
                        GameCore.menus[0].paint(graphics, GameCore.screenWidth >> 1);
                    }
                    if (GameCore.openMenuCount > 1) {
                        GameCore.menus[1].paint(graphics, GameCore.screenWidth >> 1);
                    }
                } else if (ItemTable.selectedItem != -1) {
                    // The height given is the space between the panel top and screenHeight - 51.
                    // The second argument is 1 when the first panel has more than one frame, and 0
                    // otherwise.
                    ItemTable.drawItem(graphics, ItemTable.selectedItem, GameCore.menus[0].getCursor() > 1 ? 1 : 0,
                            0 + (131 + (GameCore.screenHeight - 374)), GameCore.screenWidth,
                            (GameCore.screenHeight - 10 - 7 - 34) - (0 + (131 + (GameCore.screenHeight - 374))));
                } else if (ItemDatabase.selectedEquipment != -1) {
                    ItemDatabase.draw(graphics, ItemDatabase.selectedEquipment, 0, 0 + (131 + (GameCore.screenHeight - 374)),
                            GameCore.screenWidth, false, false, false, false);
                } else if (ItemDatabase.selectedEffect != -1) {
                    // The card is entry ItemDatabase.selectedEffect of effectKinds row side (1 when
                    // the first menu's cursor is past row 1, else 0).
                    int slot = ItemDatabase.selectedEffect;
                    int side = GameCore.menus[0].getCursor() > 1 ? 1 : 0;
                    int panelTop = 0 + (131 + (GameCore.screenHeight - 374));
                    int width = GameCore.screenWidth;
                    int height = (GameCore.screenHeight - 10 - 7 - 34) - (0 + (131 + (GameCore.screenHeight - 374)));
                    GameCore.setFont(0);
                    GameCore.setTextColor(0);
                    // The title text id is 53 plus the card's level, so a level change alone
                    // changes the title drawn.
                    PagedMenu.drawButton(graphics, 2, 0, panelTop, width, height, 0x15100D, 15, true, GameCore.getText(53 + effectKinds[side][slot]), 20);
                    // The details start below the wrapped title: panelTop + titleLines *
                    // lineHeight + 8. The title wraps to the button width less 16 pixels, so this
                    // line count must use the same width as drawButton or the details will overlap
                    // the title.
                    drawLevelBadge(graphics, slot, side, 0,
                            panelTop + GameCore.measureRows(53 + effectKinds[side][slot], width - 10 - 6) * GameCore.lineHeight + 5 + 3,
                            GameCore.screenWidth);
                }
                GameCore.drawSoftKeys(graphics);
                break;
            }
            case 12: {
                paintBackground(graphics);
                paintCells(graphics);
                paintIndicators(graphics);
                int item = ItemTable.selectedItem;
                // The box top is ((screenHeight + panelTop) - 224) / 2 + 61. For a 400-pixel-high
                // screen, panelTop is 157, so (557 - 224) >> 1 = 166, and the top is 227.
                int boxTop = (((GameCore.screenHeight + (131 + (GameCore.screenHeight - 374))) - 224) >> 1) + 56 + 5;
                GameCore.setFont(1);
                // The height is 74 pixels plus one line height for each wrapped line after the
                // first, measured in font 1 on the uppercased text numbered item + 3904. A
                // one-line text gives exactly 74.
                int boxHeight = (74 + (GameCore.countLines(
                        GameCore.toChars(GameCore.glyphsToString(GameCore.getText(item + 3904)).toUpperCase()),
                        GameCore.screenWidth) - 1)
                        * GameCore.lineHeight);
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                GameCore.fillBox(graphics, 0, boxTop, GameCore.screenWidth, boxHeight, -0x45000000);
                break;
            }
            case 13: {
                paintBackground(graphics);
                paintCells(graphics);
                paintIndicators(graphics);
                int item = ItemDatabase.selectedEquipment;
                int boxTop = (((GameCore.screenHeight + (131 + (GameCore.screenHeight - 374))) - 224) >> 1) + 56 + 5;
                GameCore.setFont(1);
                // The line height is read while font 1 is active, because the font switches to 0
                // below and the title lines must use the title font's height.
                int titleLineHeight = GameCore.lineHeight;
                int titleLines = GameCore.countLines(GameCore.toChars(ItemDatabase.getDisplayName(item).toUpperCase()),
                        GameCore.screenWidth);
                GameCore.setFont(0);
                GameCore.setTextColor(0);
                // The box holds the title lines in font 1, one line in font 0, and a second font-0
                // line only when canInteract is set.
                int boxHeight = titleLines * titleLineHeight + GameCore.lineHeight + (canInteract ? GameCore.lineHeight : 0);
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                GameCore.fillBox(graphics, 0, boxTop, GameCore.screenWidth, boxHeight, -0x45000000);
                break;
            }
        }
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        // The board clip stays active through drawFloatingTexts, so the listed sprites and anything
        // drawFloatingTexts draws are cut at the board edges.
        graphics.setClip(originX, originY, boardWidth, boardHeight);
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].draw(graphics);
        }
        drawFloatingTexts(graphics);
    }

    /**
     * Clears the board area before the tiles are drawn. In landscape it clears a rectangle 9
     * pixels beyond the board on the left and top and 10 on the right and bottom (+19 in total).
     * In portrait it clears a full-width band of the same height.
     */
    private static void paintBackground(Graphics graphics) {
        graphics.setColor(0x15100D);
        if (GameCore.screenHeight < GameCore.screenWidth) {
            graphics.fillRect(originX - 9, originY - 9, boardWidth + 19, boardHeight + 19);
        } else {
            graphics.fillRect(0, originY - 9, GameCore.screenWidth, boardHeight + 19);
        }
        if (boardType == 6) {
            int count = boardCols * boardRows;
            // The flat index splits back into a cell: with boardRows = 8, index 19 gives col 2 and
            // row 3. Frame 88 is drawn without a movement offset on each flagged cell.
            for (int index = 0; index < count; index++) {
                if (flags[index]) {
                    paintTile(graphics, 20, 88, index / boardRows, index % boardRows, false);
                }
            }
        }
    }

    /**
     * Rows are drawn from the top row down to row 0, so tiles lower on the board are drawn later
     * and end up over any taller tile above them. Tiles are clipped to the board, and the clip is
     * reset to full screen before the slot pass.
     */
    private static void paintCells(Graphics graphics) {
        int spriteIndex;
        graphics.setClip(originX, originY, boardWidth, boardHeight);
        for (int row = boardRows - 1; row >= 0; row--) {
            for (int col = 0; col < boardCols; col++) {
                int tile;
                if ((tile = grid[col][row]) == TILE_NONE) {
                    continue;
                }
                // On board type 4, row 0 of any column that mapSlot assigns to a slot is left out
                // here; the slot pass below draws that column instead.
                if (boardType == 4 && row == 0) {
                    int inSlotColumn = 0;
                    for (int slot = 0; slot < maxHp[0]; slot++) {
                        if (col == mapSlot(slot)) {
                            inSlotColumn = 1;
                            break;
                        }
                    }
                    if (inSlotColumn != 0) {
                        continue;
                    }
                }
                // Maps a tile value to a frame of sprite sheet 20. Values 0 to 7 map to
                // themselves, while 8, 9 and 10 map to 10, 8 and 9. Any value without a case, 11
                // for example, falls back to frame 0, and 18 uses a different frame on board type
                // 5.
                switch (tile) {
                    case TILE_NONE:
                        spriteIndex = 0;
                        break;
                    case 0:
                        spriteIndex = 0;
                        break;
                    case 1:
                        spriteIndex = 1;
                        break;
                    case 2:
                        spriteIndex = 2;
                        break;
                    case 3:
                        spriteIndex = 3;
                        break;
                    case 4:
                        spriteIndex = 4;
                        break;
                    case 5:
                        spriteIndex = 5;
                        break;
                    case 6:
                        spriteIndex = 6;
                        break;
                    case 7:
                        spriteIndex = 7;
                        break;
                    case 8:
                        spriteIndex = 10;
                        break;
                    case 9:
                        spriteIndex = 8;
                        break;
                    case 10:
                        spriteIndex = 9;
                        break;
                    case 12:
                        spriteIndex = 11;
                        break;
                    case 13:
                        spriteIndex = 12;
                        break;
                    case 14:
                        spriteIndex = 13;
                        break;
                    case 15:
                        spriteIndex = 14;
                        break;
                    case 16:
                        spriteIndex = 15;
                        break;
                    case 17:
                        spriteIndex = 16;
                        break;
                    case TILE_BLOCKED:
                        spriteIndex = boardType == 5 ? 80 : 47;
                        break;
                    case 19:
                        spriteIndex = 56;
                        break;
                    case 20:
                        spriteIndex = 57;
                        break;
                    case 21:
                        spriteIndex = 58;
                        break;
                    case 22:
                        spriteIndex = 60;
                        break;
                    case 23:
                        spriteIndex = 64;
                        break;
                    case 24:
                        spriteIndex = 49;
                        break;
                    case 25:
                        spriteIndex = 50;
                        break;
                    case 26:
                        spriteIndex = 51;
                        break;
                    case 27:
                        spriteIndex = 52;
                        break;
                    case 28:
                        spriteIndex = 53;
                        break;
                    case 29:
                        spriteIndex = 54;
                        break;
                    case 30:
                        spriteIndex = 55;
                        break;
                    case 31:
                        spriteIndex = 24;
                        break;
                    case 32:
                        spriteIndex = 27;
                        break;
                    case 33:
                        spriteIndex = 26;
                        break;
                    case 34:
                        spriteIndex = 25;
                        break;
                    case 35:
                        spriteIndex = 28;
                        break;
                    default:
                        spriteIndex = 0;
                        break;
                }
                paintTile(graphics, 20, spriteIndex, col, row, true);
                // On board type 5, every bottom-row tile other than 18 gets frame 79 drawn over
                // it, with no movement offset.
                if (boardType == 5 && row == 0 && tile != TILE_BLOCKED) {
                    paintTile(graphics, 20, 79, col, row, false);
                }
            }
        }
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        if (boardType == 4) {
            // Draws one marker per slot, up to maxHp[0] slots: the column comes from mapSlot, and
            // the row is 0 unless the slot's value is positive, in which case mapRank picks it.
            // Absolute values 31 to 34 give frames 95, 98, 97 and 96; any other value draws frame
            // 0.
            for (int slot = 0; slot < maxHp[0]; slot++) {
                int slotTile = slotTargets[slot];
                int slotCol = mapSlot(slot);
                int slotRow = 0;
                if (slotTile > 0) {
                    slotRow = mapRank(slot, maxHp[0]);
                }
                spriteIndex = 0;
                switch (slotTile > 0 ? slotTile : -slotTile) {
                    case 31:
                        spriteIndex = 24 + 71;
                        break;
                    case 32:
                        spriteIndex = 24 + 74;
                        break;
                    case 33:
                        spriteIndex = 24 + 73;
                        break;
                    case 34:
                        spriteIndex = 24 + 72;
                        break;
                }
                paintTile(graphics, 20, spriteIndex, slotCol, slotRow, false);
            }
        }
    }

    /**
     * Draws one frame from gameSprites[20] at a cell's top-left pixel. Negative indices draw
     * nothing, so the -1 'no selection' values can be passed in directly.
     */
    private static void paintTile(Graphics graphics, int sheet, int frame, int x, int y,
            boolean animated) {
        if (x < 0 || y < 0)
            return;
        int pixelX = originX + x * cellWidth;
        // Row 0 sits at the bottom. With originY = 40, boardHeight = 200 and cellHeight = 25, row
        // 0 lands at y = 215 and row 7 at y = 40.
        int pixelY = originY + boardHeight - y * cellHeight - cellHeight;
        if (animated) {
            // shift the tile by the cell's current movement direction
            switch (cellDirections[x][y]) {
                case DIR_LEFT:
                    // Example: with cellWidth = 24 and animNum/animDen = 1/3, a code-1 tile is
                    // drawn 8 pixels to the right of its cell. The integer division rounds toward
                    // zero.
                    pixelX += cellWidth * animNum / animDen;
                    break;
                case DIR_RIGHT:
                    pixelX -= cellWidth * animNum / animDen;
                    break;
                case DIR_RISE:
                    pixelY += cellHeight * animNum / animDen;
                    break;
                case DIR_FALL_1:
                    pixelY -= cellHeight * animNum / animDen;
                    break;
                case DIR_FALL_2:
                    // Codes 5 to 11 lift the tile by 2 to 8 cell heights times the fraction, so a
                    // tile can travel several rows in one animation.
                    pixelY -= 2 * cellHeight * animNum / animDen;
                    break;
                case DIR_FALL_3:
                    pixelY -= 3 * cellHeight * animNum / animDen;
                    break;
                case DIR_FALL_4:
                    pixelY -= 4 * cellHeight * animNum / animDen;
                    break;
                case DIR_FALL_5:
                    pixelY -= 5 * cellHeight * animNum / animDen;
                    break;
                case DIR_FALL_6:
                    pixelY -= 6 * cellHeight * animNum / animDen;
                    break;
                case DIR_FALL_7:
                    pixelY -= 7 * cellHeight * animNum / animDen;
                    break;
                case DIR_FALL_8:
                    pixelY -= 8 * cellHeight * animNum / animDen;
                    break;
            }
        }
        GameCore.resources[20].drawAt(graphics, frame, pixelX, pixelY, 0);
    }

    /**
     * With a menu state set, the selection highlight and, on touch screens for player 0 in menu
     * state 0, the cursor highlight are drawn. With no menu state, the cursor is always drawn, and
     * once a selection exists player 0 also sees arrows.
     */
    private static void paintCursor(Graphics graphics) {
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        if (GameCore.menuState != -1) {
            if (selX != -1 && selY != -1) {
                paintTile(graphics, 20, getFrame(), selX, selY, true);
            }
            if (GameCore.touchEnabled != 0 && currentPlayer == 0 && GameCore.menuState == 0) {
                paintTile(graphics, 20, getFrame(), cursorX, cursorY, true);
            }
        } else {
            paintTile(graphics, 20, getFrame(), cursorX, cursorY, true);
            if (currentPlayer == 0 && selX != -1 && selY != -1) {
                // An arrow appears only if the neighbour is inside the board and does not hold
                // tile 18.
                if (cursorX > 0 && grid[cursorX - 1][cursorY] != TILE_BLOCKED) {
                    arrowSprites[3].draw(graphics);
                }
                if (cursorX < boardCols - 1 && grid[cursorX + 1][cursorY] != TILE_BLOCKED) {
                    arrowSprites[1].draw(graphics);
                }
                // On board type 5 the downward arrow needs cursorY > 1, so row 0 is never
                // offered as a target there.
                if (boardType == 5) {
                    if (cursorY > 1 && grid[cursorX][cursorY - 1] != TILE_BLOCKED) {
                        arrowSprites[2].draw(graphics);
                    }
                } else if (cursorY > 0 && grid[cursorX][cursorY - 1] != TILE_BLOCKED) {
                    arrowSprites[2].draw(graphics);
                }
                if (cursorY < boardRows - 1 && grid[cursorX][cursorY + 1] != TILE_BLOCKED) {
                    arrowSprites[0].draw(graphics);
                }
            }
        }
    }

    private static void paintHeader(Graphics graphics, int iconIndex) {
        // A 64-pixel box centred on the screen, except on board type 3, where it starts at x = 50.
        int startX = (GameCore.screenWidth / 2) - 32;
        if (boardType == 3) {
            startX = 50;
        }
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        // The clip limits the four frame pieces to a 64 × 80 area starting at y = 5. The icon is
        // then centred in the box at x = startX + 32 and y = 45.
        graphics.setClip(startX, 5, 64, 80);
        PagedMenu.sprites.drawAt(graphics, 2, startX, 5, 0);
        PagedMenu.sprites.drawAt(graphics, 3, startX + 64, 5, 0);
        PagedMenu.sprites.drawAt(graphics, 4, startX, 85, 0);
        PagedMenu.sprites.drawAt(graphics, 5, startX + 64, 85, 0);
        GameCore.resources[iconIndex].drawAt(graphics, 0, startX + 32, 45, 0);
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        // The clip is reset first so the two corner frames of sheet 12 can draw outside the box.
        // The right-hand one switches to frame 69 while menuState is 2.
        GameCore.resources[12].drawAt(graphics, 61, 8, 9, 0);
        GameCore.resources[12].drawAt(graphics, GameCore.menuState == 2 ? 69 : 68,
                GameCore.screenWidth - 8 - 27, 9, 0);
    }

    private static void paintPanel(Graphics graphics) {
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        graphics.setColor(0x3737);
        // The panel covers the screen from y = 0 to the board panel top, screenHeight - 243. The
        // fill colour is painted first, then a button frame is drawn over it.
        graphics.fillRect(0, 0, GameCore.screenWidth, 131 + (GameCore.screenHeight - 374));
        PagedMenu.drawButton(graphics, 1, 0, 0, GameCore.screenWidth, 131 + (GameCore.screenHeight - 374), 0, 15, false, null, 0);
    }

    /**
     * Splits the box in two: the icon is centred at the box's middle, and the text is centred in
     * the right half. With x = 60 and w = 120, the icon is at x = 120 and the text at x = 150.
     */
    private static void paintFraction(Graphics graphics, int iconIndex, int value, int total, int x, int y, int w, int h) {
        GameCore.drawIcon(graphics, iconIndex, x + w / 2, y + h / 2, 10);
        GameCore.drawText(graphics, GameCore.toChars(value + " / " + total), x + w / 2 + (w - w / 2) / 2, y + h / 2, 3);
    }

    /**
     * Shows the turn number as (turnLimit - turnCount) + 1 over turnLimit. With turnLimit =
     * 10, turnCount 10 shows "1 / 10" and turnCount 1 shows "10 / 10". The box is a centred
     * half-width strip at y = 102; for a 240-pixel-wide screen it starts at x = 60 and is 120
     * wide.
     */
    private static void paintCounter(Graphics graphics) {
        paintFraction(graphics, 2, (turnLimit - turnCount) + 1, turnLimit, (GameCore.screenWidth >> 1) - ((GameCore.screenWidth >> 1) >> 1), 102, GameCore.screenWidth >> 1, 15);
    }

    /**
     * Highlight frame for the player whose turn it is: 45 for player 0, 46 for anyone else.
     */
    private static int getFrame() {
        return currentPlayer == 0 ? 45 : 46;
    }

    /**
     * Board type 0 repaints its indicators on every call. Types 1 to 6 repaint the side panel only
     * when bit 0 of dirtyFlags is set. They clear that bit first with &= -2, which is ~1, so the
     * panel is drawn once per request and left alone on later frames.
     */
    private static void paintOverlay(Graphics graphics) {
        switch (boardType) {
            case 0:
                paintIndicators(graphics);
                break;
            case 1: {
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= -2;
                    paintPanel(graphics);
                    paintFraction(graphics, 0, currentHp[0], maxHp[0], (GameCore.screenWidth >> 1) - ((GameCore.screenWidth >> 1) >> 1), 87, GameCore.screenWidth >> 1, 15);
                    paintCounter(graphics);
                    paintHeader(graphics, 62);
                }
                break;
            }
            case 2: {
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= -2;
                    paintPanel(graphics);
                    // Only the current player's first charge count is shown, with icon 3 drawn at
                    // y = 94.
                    int charge = charges[currentPlayer][0];
                    int x = (GameCore.screenWidth >> 1) - ((GameCore.screenWidth >> 1) >> 1);
                    int w = GameCore.screenWidth >> 1;
                    int half = w / 2;
                    GameCore.drawIcon(graphics, 3, x + half, 94, 10);
                    GameCore.drawText(graphics, GameCore.toChars("" + charge), x + half + (w - half) / 2, 94, 3);
                    paintCounter(graphics);
                    paintHeader(graphics, 60);
                }
                break;
            }
            case 3: {
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= -2;
                    paintPanel(graphics);
                    GameCore.setFont(2);
                    GameCore.setTextColor(0);
                    // Five stat rows, 20 pixels apart from y = 5, are drawn at x = 149 with frames
                    // 81 and 83 to 86. Each row's text starts just after its icon's width and
                    // shows player 0's charge and bonus counts as "a/b".
                    for (int index = 0; index < 5; index++) {
                        int y = 5 + index * 20;
                        int frame = 0;
                        switch (index) {
                            case 0:
                                frame = 17 + 64;
                                break;
                            case 1:
                                frame = 17 + 66;
                                break;
                            case 2:
                                frame = 17 + 67;
                                break;
                            case 3:
                                frame = 17 + 68;
                                break;
                            case 4:
                                frame = 17 + 69;
                                break;
                        }
                        GameCore.resources[20].drawAt(graphics, frame, 149, y, 0);
                        int textX = 149 + (GameCore.resources[20].frameWidths[frame] + 1);
                        GameCore.drawText(graphics, GameCore.toChars(charges[0][index] + "/" + bonusCounts[0][index]), textX + 2, y + 10, 6);
                    }
                    GameCore.setFont(0);
                    GameCore.setTextColor(0);
                    GameCore.resources[20].drawAt(graphics, 39 + 48, 52, 87, 0);
                    GameCore.drawText(graphics, GameCore.toChars(currentHp[0] + " / " + maxHp[0]), 105, 97, 3);
                    GameCore.setFont(0);
                    GameCore.setTextColor(0);
                    // Board type 3 places its counter in a fixed 100 × 20 box at (30, 107) instead
                    // of the centred strip that paintCounter uses.
                    paintFraction(graphics, 2, (turnLimit - turnCount) + 1, turnLimit, 30, 107, 100, 20);
                    paintHeader(graphics, 56 + 2);
                }
                break;
            }
            case 4: {
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= -2;
                    paintPanel(graphics);
                    paintCounter(graphics);
                    paintHeader(graphics, 62);
                }
                break;
            }
            case 5: {
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= -2;
                    paintPanel(graphics);
                    paintCounter(graphics);
                    paintHeader(graphics, 62);
                }
                break;
            }
            case 6: {
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= -2;
                    paintPanel(graphics);
                    int hp = currentHp[0];
                    int total = maxHp[0];
                    // Shows how much remains, maxHp[0] - currentHp[0], over maxHp[0]. For example,
                    // currentHp 3 with maxHp 10 reads "7 / 10".
                    paintFraction(graphics, 4, total - hp, total, (GameCore.screenWidth >> 1) - ((GameCore.screenWidth >> 1) >> 1), 87, GameCore.screenWidth >> 1, 15);
                    paintCounter(graphics);
                    paintHeader(graphics, 64);
                }
                break;
            }
        }
    }

    /*
     * Runs a tile-matching board as a per-frame state machine. update() first ages the text sprites
     * and maps the pointer onto a cell. It then does one-off entry work whenever the queued state in
     * nextState differs from currentState, and after that hands the frame to the handler for that
     * state. The helpers below share the static grid: loadLevel builds it; recordMatches and
     * hasNoMatches find runs of chainable tiles; swapCells moves tiles and records animation direction
     * codes; dropAndFill pulls tiles down into holes and refills them. The grid must be loaded before
     * any of them run.
     */

   public static void update() {
      updateAnimations();

      updateFloatingTexts();
      GameCore.handleTouch();
      // The pointer selects cells only while the state is settled (currentState equals nextState),
      // in state 4 or 11, with the pointer down, no drag, and player 0 to move.
      if (currentState == nextState && (currentState == 4 || currentState == 11) && GameCore.pointerState != 0 && GameCore.dragState == 0 && currentPlayer == 0) {
         int row = 0, col = 0, mx, my;
         boolean inMap;

         mx = GameCore.pointerX;
         my = GameCore.pointerY;
         inMap = mx >= originX && mx < originX + boardWidth;

         // pointer inside the board: pick the cell under it
         if (inMap) {
            // Cells are 28 pixels square. The row is flipped because the grid counts rows from the
            // bottom: with boardRows 8 and my = originY + 60, (60) / 28 = 2, so row = 8 - 1 - 2 =
            // 5. A pointer at or above originY gives row -1.
            col = (mx - originX) / 28;
            row = my > originY ? boardRows - 1 - (my - originY) / 28 : -1;
            // Each board type limits which rows may be selected. Board type 2 only accepts rows at
            // or above (turnCount - 1) / 2; for turnCount 5 that is row 2 and up.
            switch (boardType) {
               case 0:
                  inMap = row >= 0 && row < boardRows && grid[col][row] != TILE_BLOCKED;
                  break;
               case 2:
                  inMap = row >= (turnCount - 1) / 2;
                  break;
               // Board type 4 falls through to 5, so the bottom row 0 can never be selected on
               // either.
               case 4:
                  ;
               case 5:
                  inMap = row > 0 && row < boardRows;
                  break;
               default:
                  inMap = row >= 0 && row < boardRows;
                  break;
            }
         }

         // cursorX takes the column and cursorY takes the row. If the pointer misses the board
         // and KEY_FIRE is pressed, the rest of the frame is skipped.
         if (inMap) {
            cursorX = col;
            cursorY = row;
         } else if (GameCore.isKeyPressed(GameCore.KEY_FIRE)) {
            return;
         }
      }
      // These cases rely on fall-through. State 1 marks everything dirty and then, like 16, adds
      // bits 3 on a landscape screen. State 4 resets comboCount and then runs the default key
      // check. That check opens screen 32 and ends the frame, but only when both soft keys are 154
      // and nextState is not 1.
      switch (currentState) {
         case 1:
            GameCore.inputModeActive = GameCore.inputMode == 1 || GameCore.inputMode == 3;
            dirtyFlags = -1;
         case 16:
            if (GameCore.screenHeight < GameCore.screenWidth) {
               dirtyFlags |= 3;
            }
         case 2:
         case 10:
         case 11:
         case 14:
         case 15:
            break;
         case 4:
            comboCount = 0;
         default:
            if ((GameCore.isKeyPressed(GameCore.KEY_RIGHT_SOFT | GameCore.KEY_CLEAR)) && nextState != 1 && GameCore.leftSoftKey == 154 && GameCore.rightSoftKey == 154) {
               GameCore.prepareScreenChange();
               dirtyFlags |= 1;
               GameCore.setState(32);
               GameCore.finishScreenChange();
               if (!GameCore.inputModeActive) {
                  GameCore.inputModeActive = GameCore.inputMode == 1 || GameCore.inputMode == 3;
               }
               GameCore.redrawMask = -1;
               return;
            }
            break;
         case 12:
         case 13:
            if (GameCore.screenHeight < GameCore.screenWidth) {
               dirtyFlags |= 3;
            }
      }

      // While the countdown runs, actionPending stays set. When it reaches zero, all direction
      // codes are cleared so the next animation starts from a blank set.
      if (animNum > 0) {
         animNum--;
         actionPending = true;
         if (animNum == 0) {
            for (int i = 0; i < boardCols; i++) {
               for (int j = 0; j < boardRows; j++) {
                  cellDirections[i][j] = 0;
               }
            }

            animDen = 0;
         }
      } else {
         // Entry into a new state runs once here, before the state's handler.
         if (currentState != nextState) {
            // States 10 and 11 add dirty bits 3 and then fall into the full redraw used by state
            // 1.
            switch (currentState) {
               case 10:
               case 11:
                  dirtyFlags |= 3;
               case 1:
                  GameCore.redrawMask = -1;
                  break;
               case 16:
                  dirtyFlags = -1;
                  GameCore.redrawMask |= 1;
                  break;
               default:
               break;
            }

            currentState = nextState;
            frameCounter = 0;
            actionPending = true;
            // Defaults for the entry message: font 1, dy -1, and vertical bounds equal
            // to the board. centerY is (bottom + top) >> 1, because + binds tighter than >>.
            // With originY 40 and boardHeight 224 that is (264 + 40) >> 1 = 152.
            int font = 1;
            short[] message = null;
            int dy = -1;
            int delay = 0;
            int bottom = originY + boardHeight;
            int top = originY;
            int centerY = bottom + top >> 1;
            int dirtyMask = 0;
            int i;
            switch (nextState) {
               case 1:
                  // Entering state 1 clears all texts and sprites, then picks the opening text by
                  // board type. Board type 0 uses a text per player; other types use texts 28 to
                  // 33 with font 0.
                  clearCellSprites();
                  clearFloatingTexts();
                  delay = 5;
                  if (boardType == 0) {
                     GameCore.setSoftKeys(819, 194);
                     if (currentPlayer == 0) {
                        message = GameCore.getText(26);
                     } else {
                        message = GameCore.getText(27);
                     }

                     if (GameCore.screenHeight < GameCore.screenWidth) {
                        dirtyMask = 3;
                     }
                  } else {
                     GameCore.setSoftKeys(154, 194);
                     switch (boardType) {
                        case 1:
                           message = GameCore.getText(28);
                           break;
                        case 2:
                           message = GameCore.getText(29);
                           break;
                        case 3:
                           message = GameCore.getText(30);
                           break;
                        case 4:
                           message = GameCore.getText(31);
                           break;
                        case 5: {
                           message = GameCore.getText(32);
                           // Board type 5 uses a fixed 168-pixel box. Its top is screenHeight -
                           // 221 and its bottom is screenHeight - 53.
                           top = GameCore.screenHeight - 168 - 52 - 1;
                           bottom = GameCore.screenHeight - 168 - 52 - 1 + 168;
                           break;
                        }
                        case 6:
                           message = GameCore.getText(33);
                           break;

                        default:
                        break;
                     }

                     font = 0;
                  }
                  break;
               case 2: {
                  dirtyFlags |= 3;
                  switch (boardType) {
                     case 1:
                        // i is turnLimit - turnCount. A value of 1 shows text 35, a value of 2
                        // or 3 shows text 34 with i filled in, and any other value shows nothing.
                        switch (i = turnLimit - turnCount) {
                           case 1:
                              message = GameCore.getText(35);
                              break;

                           case 2:
                           case 3:
                              GameCore.setArg(MSG_ARG, i + "");
                              message = GameCore.getText(34);
                              break;
                           default:
                        break;
                        }

                        font = 0;
                        break;
                     case 2:
                        // A message appears only on even, positive turnCount. i = boardRows -
                        // turnCount / 2, so with boardRows 8 and turnCount 4, text 36 is shown
                        // with "6". When i is 1, text 37 is shown instead.
                        if ((turnCount % 2 == 0) && turnCount > 0) {
                           i = boardRows - turnCount / 2;
                           if (i == 1) {
                              message = GameCore.getText(37);
                           } else {
                              GameCore.setArg(MSG_ARG, i + "");
                              message = GameCore.getText(36);
                           }

                           dy = 1;
                           font = 0;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               }
               case 3:
               case 4:
                  // Entering state 3 or 4 clears the cursor to -1. blinkFlag is refreshed only for
                  // player 0 entering state 3 on board type 0.
                  cursorY = -1;
                  cursorX = -1;
                  if (boardType == 0) {
                     GameCore.setSoftKeys(819, 194);
                     if (currentPlayer == 0 && currentState == 3) {
                        blinkFlag = updateReadyMask();
                     }
                  } else {
                     GameCore.setSoftKeys(154, 194);
                  }
                  break;
               case 8:
                  if (boardType == 0) {
                     // On board type 0, dirty bit 1 belongs to player 0 and bit 2 to player 1.
                     // Other board types always use bit 1.
                     dirtyFlags |= currentPlayer == 0 ? 1 : 2;
                  } else {
                     dirtyFlags |= 1;
                  }

                  break;
               case 9:
                  if (boardType == 0) {
                     message = GameCore.getText(38);
                  } else {
                     message = GameCore.getText(39);
                     font = 0;
                  }

                  dy = 1;
                  break;
               case 10:
                  dirtyFlags |= 3;
                  break;
               case 11:
                  GameCore.setSoftKeys(154, 136);
                  dirtyFlags |= 3;
                  break;

               case 14:
                  message = GameCore.getText(40);
                  // The state 14 message is raised 37 pixels above the board centre.
                  centerY -= 37;
                  if (GameCore.screenHeight < GameCore.screenWidth) {
                     dirtyMask = 3;
                  }
                  break;

               case 15:
                  if (boardType == 0) {
                     message = GameCore.getText(41);
                  } else {
                     message = GameCore.getText(42);
                  }

                  dy = 1;
                  break;
               default:
                  break;
            }

            // A message sprite is added only when an entry case chose a text.
            if (message != null) {
               addFloatingTextClipped(message, font, 0, GameCore.screenWidth >> 1, centerY, 0, dy, 30, delay, dirtyMask, top, bottom);
            }

            defineTouchAreas();
         }

         // States 14 and 15 skip their handlers for as long as floatingTextCount is positive.
         if (currentState == 14 || currentState == 15) {
            GameCore.setSoftKeys(154, 154);
            if (floatingTextCount > 0) {
               actionPending = true;
               return;
            }
         }

         actionPending = true;

         // On board types other than 0, key mask 2 in state 4 switches to screen 64, but the rest
         // of the frame still runs.
         if (boardType != 0 && GameCore.isKeyPressed(2L) && currentState == 4) {
            GameCore.setState(64);
         }
         // The cursor is saved so that a move away from the bottom row can be detected after the
         // handlers run.
         int prevCursorY = cursorY;
         int prevCursorX = cursorX;

         switch (currentState) {
            case 1:
               startLevel(boardType);
               break;
            case 2:
               runTurn(boardType);
               break;
            case 3:
               scanBestMove();

               if (currentPlayer != 1) {
                  handleInput(boardType);
               }
               break;
            case 4:
               handleInput(boardType);
               break;
            case 5:
               // State 5 swaps the selected cell with the cursor cell, recording directions for
               // the animation, then queues state 6.
               swapCells(selX, selY, cursorX, cursorY, true);
               nextState = 6;
               actionPending = true;
               startAnimation(3);
               break;
            case 6:
               updateSwapCheck(boardType);
               break;
            case 7: {
               // The fall distance plus 3 goes to startAnimation, so a fall of 2 gives 5.
               // dropAndFill returns at least 1 whenever holes existed.
               int fall = dropAndFill();
               if (fall > 0) {
                  cascadeStarted = true;
               }
               startAnimation(fall + 3);
               nextState = 8;
               break;
            }
            case 8:
               endTurn(boardType);
               break;
            case 9:
               removeRandomTiles(boardType);
               break;
            case 10:
               updateBattleMenu();
               break;
            case 11:
               selectCell();
               break;
            case 12:
               readyBattleAction();
               break;
            case 13:
               // State 13 takes the item's weight off the current player's actionPoints, performs the
               // action, and then queues state 8.
               actionPoints[currentPlayer] -= ItemDatabase.getUseCost(ItemDatabase.selectedEquipment);
               ItemDatabase.performAction(ItemDatabase.selectedEquipment);
               actionPending = true;
               startAnimation(15);
               nextState = 8;
               break;
            case 14:
               onWin(boardType);
               break;
            case 15:
               onLose(boardType);
               break;
            case 16:
               // State 16 waits until the engine is ready before queuing state 3.
               if (GameCore.isReady()) {
                  if (boardType != 0) {
                     GameCore.setSoftKeys(154, 194);
                  }

                  nextState = 3;
               }
               break;
            default:
         }

         // cursorWasOnBottomRow records that the cursor was on the bottom row in the previous frame. If the
         // cursor has since moved, everything is redrawn.
         if (cursorWasOnBottomRow && (cursorX != prevCursorX || cursorY != prevCursorY)) {
            GameCore.redrawMask = -1;
         }

         cursorWasOnBottomRow = false;

         // cursor on the bottom row: redraw everything when it nears the screen edges
         if (cursorY == 0) {
            // The board is treated as 224 pixels wide and centred, so (screenWidth - 224) >> 1 is
            // its left edge. With screenWidth 240, column 0 gives cx 8, which is under 75 and
            // forces a full redraw.
            int cx = (GameCore.screenWidth - 224 >> 1) + 28 * cursorX;
            if (cx < 75 || cx + 28 > GameCore.screenWidth - 75) {
               GameCore.redrawMask = -1;
            }

            cursorWasOnBottomRow = true;
         }

         // The unit sprite animates only when animations are enabled. The arrow sprites always
         // update.
         if (GameCore.animEnabled && hintSprite != null) {
            hintSprite.update();
         }

         for (int k = 0; k < 4; k++) {
            if (arrowSprites[k] != null) {
               arrowSprites[k].update();
            }
         }

      }
   }

   private static void loadLevel(int level) {
      int mapIndex = level;
      // Level numbers 0 to 12 map onto map indices through a fixed permutation. Any other level
      // number is used as the map index unchanged.
      switch (level) {
         case 0:
            mapIndex = 5;
            break;
         case 1:
            mapIndex = 2;
            break;
         case 2:
            mapIndex = 3;
            break;
         case 3:
            mapIndex = 0;
            break;
         case 4:
            mapIndex = 6;
            break;
         case 5:
            mapIndex = 1;
            break;
         case 6:
            mapIndex = 10;
            break;
         case 7:
            mapIndex = 12;
            break;
         case 8:
            mapIndex = 11;
            break;
         case 9:
            mapIndex = 8;
            break;
         case 10:
            mapIndex = 4;
            break;
         case 11:
            mapIndex = 7;
            break;
         case 12:
            mapIndex = 9;
            break;
         default:
            break;
      }

      byte[][] data = PartyManager.readByteMatrix(mapIndex);
      // The width comes from the first data row, so the data must have at least one row and all
      // rows must be the same length.
      int width = data[0].length;
      int height = data.length;
      // boardCols holds the column count (the first grid index) and boardRows holds the row count.
      boardCols = width;
      boardRows = height;

      grid = new int[width][height];
      // Both match buffers are sized to the number of cells.
      flags = new boolean[height * width];
      actions = new int[height * width][6];

      // level data is stored top row first; the grid counts rows from the bottom
      for (int y = height - 1; y >= 0; y--) {
         int row = height - 1 - y;
         for (int x = 0; x < width; x++) {
            grid[x][row] = data[y][x];
         }
      }

      // A fresh, all-zero direction array sized to the new board.
      cellDirections = new byte[boardCols][boardRows];
   }

   /**
    * Walks the second index from start up to end - 1 in column col. Returns true only if every such cell
    * can chain with the cell at end, and an empty range returns true. A new cell must therefore
    * chain with every earlier cell of the run, not just its neighbour.
    */
   private static boolean canChainRow(int start, int end, int col) {
      for (; start < end; start++) {
         if (grid[col][start] == TILE_NONE || grid[col][end] == TILE_NONE || !chainable[grid[col][start]][grid[col][end]])
            return false;
      }

      return true;
   }

   /**
    * Same test as canChainRow, but along the first index within row row.
    */
   private static boolean canChainColumn(int start, int end, int row) {
      for (; start < end; start++) {
         if (grid[start][row] == TILE_NONE || grid[end][row] == TILE_NONE || !chainable[grid[start][row]][grid[end][row]])
            return false;
      }

      return true;
   }

   /**
    * Counts cells equal to tileType. Passing -1 counts holes.
    */
   public static int countTiles(int tileType) {
      int count = 0;

      for (int i = 0; i < boardCols; i++) {
         for (int j = 0; j < boardRows; j++) {
            if (grid[i][j] == tileType) {
               count++;
            }
         }
      }

      return count;
   }

   private static void findAllMatches() {
      recordMatches(0, boardCols - 1, 0, boardRows - 1);
   }

   /**
    * The first bounds pair limits the first grid index and the second pair limits the second. Each
    * bound only restricts where a run may start; a run may extend past it to the board edge. Every
    * run found is appended to actions.
    */
   private static void recordMatches(int startRow, int endRow, int startCol, int endCol) {
      actionCount = 0;

      if (boardType == 0) {
         final int total = boardRows * boardCols;
         for (int idx = 0; idx < total; idx++) {
            flags[idx] = false;
         }
      }

      for (int i = startRow; i <= endRow; i++) {
         // A run starts only where three cells still fit, so j stays below boardRows - 2.
         for (int j = startCol; j <= endCol && j < boardRows - 2; ) {
            boolean found = false;
            int r = j + 1;

            int curTile = grid[i][j];
            int weight = (curTile == TILE_HEART) ? 5 : ((curTile >= TILE_WEAPON_MIN && curTile <= TILE_WEAPON_MAX) ? 0 : 1);

            // The second cell must chain with the first. After that, each further cell must chain
            // with all earlier cells of the run.
            if (grid[i][j] != TILE_NONE && grid[i][r] != TILE_NONE && chainable[grid[i][j]][grid[i][r]]) {
               weight += (grid[i][r] == TILE_HEART) ? 5 : ((grid[i][r] >= TILE_WEAPON_MIN && grid[i][r] <= TILE_WEAPON_MAX) ? 0 : 1);
               r++;
               while (r < boardRows && canChainRow(j, r, i)) {
                  weight += (grid[i][r] == TILE_HEART) ? 5 : ((grid[i][r] >= TILE_WEAPON_MIN && grid[i][r] <= TILE_WEAPON_MAX) ? 0 : 1);
                  r++;
               }
            }

            if (r - j >= 3) {
               found = true;

               // The multiplier is the product of the positive weaponMultiplier values along the run.
               // repTile starts as the first tile and is replaced by the last tile whose
               // weaponMultiplier is 0.
               int multiplier = 1;
               int repTile = grid[i][j];

               for (int k = j; k < r; k++) {
                  if (boardType == 0) flags[i * boardRows + k] = true;

                  int mul = weaponMultiplier(grid[i][k]);
                  if (mul > 0) multiplier *= mul;
                  if (mul == 0) repTile = grid[i][k];
               }

               actions[actionCount][0] = repTile;
               actions[actionCount][1] = weight;
               actions[actionCount][2] = multiplier;
               actions[actionCount][3] = i;
               actions[actionCount][4] = j;
               // For example, a run of 4 cells is stored with length -4.
               actions[actionCount][5] = -(r - j);
               actionCount++;
            }

            // Scanning resumes after the run. If the run ends on a weapon tile, that tile is
            // scanned again as the start of the next run, so it can belong to two runs.
            if (found) {
               if (grid[i][r - 1] >= TILE_WEAPON_MIN && grid[i][r - 1] <= TILE_WEAPON_MAX) {
                  j = r - 1;
               } else {
                  j = r;
               }
            } else {
               j++;
            }

         }
      }

      // This second pass finds runs along the first index using the same rules, and stores their
      // length as a positive value.
      for (int j = startCol; j <= endCol; j++) {
         for (int i = startRow; i <= endRow && i < boardCols - 2; ) {
            boolean found = false;
            int r = i + 1;

            int weight = (grid[i][j] == TILE_HEART) ? 5 : ((grid[i][j] >= TILE_WEAPON_MIN && grid[i][j] <= TILE_WEAPON_MAX) ? 0 : 1);

            if (grid[i][j] != TILE_NONE && grid[r][j] != TILE_NONE && chainable[grid[i][j]][grid[r][j]]) {
               weight += (grid[r][j] == TILE_HEART) ? 5 : ((grid[r][j] >= TILE_WEAPON_MIN && grid[r][j] <= TILE_WEAPON_MAX) ? 0 : 1);
               r++;
               while (r < boardCols && canChainColumn(i, r, j)) {
                  weight += (grid[r][j] == TILE_HEART) ? 5 : ((grid[r][j] >= TILE_WEAPON_MIN && grid[r][j] <= TILE_WEAPON_MAX) ? 0 : 1);
                  r++;
               }
            }

            if (r - i >= 3) {
               found = true;

               int repTile = grid[i][j];
               int mul = 1;

               for (int k = i; k < r; k++) {
                  if (boardType == 0) flags[k * boardRows + j] = true;

                  int baseMul = weaponMultiplier(grid[k][j]);
                  if (baseMul > 0) mul *= baseMul;
                  if (baseMul == 0) repTile = grid[k][j];
               }

               actions[actionCount][0] = repTile;
               actions[actionCount][1] = weight;
               actions[actionCount][2] = mul;
               actions[actionCount][3] = i;
               actions[actionCount][4] = j;
               actions[actionCount][5] = (r - i);
               actionCount++;
            }

            if (found) {
               if (grid[r - 1][j] >= TILE_WEAPON_MIN && grid[r - 1][j] <= TILE_WEAPON_MAX) {
                  i = r - 1;
               } else {
                  i = r;
               }
            } else {
               i++;
            }

         }
      }
   }

   /**
    * Swaps two cells. When keepDir is set, it also records how each tile moved. Swapping a cell
    * with itself leaves the grid unchanged and, with keepDir set, marks the cell DIR_RISE
    * unless it holds a hole.
    */
   private static void swapCells(int tx, int ty, int bx, int by, boolean keepDir) {
      int tile = grid[tx][ty];
      grid[tx][ty] = grid[bx][by];
      grid[bx][by] = tile;
      if (keepDir) {
         if (tx != bx) {
            // The tile now at the larger column came from the left, so it gets DIR_RIGHT, and its
            // partner gets DIR_LEFT.
            if (tx > bx) {
               cellDirections[tx][ty] = DIR_RIGHT;
               cellDirections[bx][by] = DIR_LEFT;
            } else {
               cellDirections[tx][ty] = DIR_LEFT;
               cellDirections[bx][by] = DIR_RIGHT;
            }
         } else if (ty > by) {
            if (grid[tx][ty] != TILE_NONE)
               cellDirections[tx][ty] = DIR_RISE;
            switch (ty - by) {
               case 1:
                  cellDirections[bx][by] = DIR_FALL_1;
                  break;
               case 2:
                  cellDirections[bx][by] = DIR_FALL_2;
                  break;
               case 3:
                  cellDirections[bx][by] = DIR_FALL_3;
                  break;
               case 4:
                  cellDirections[bx][by] = DIR_FALL_4;
                  break;
               case 5:
                  cellDirections[bx][by] = DIR_FALL_5;
                  break;
               case 6:
                  cellDirections[bx][by] = DIR_FALL_6;
                  break;
               case 7:
                  cellDirections[bx][by] = DIR_FALL_7;
                  break;
               case 8:
                  cellDirections[bx][by] = DIR_FALL_8;
            }
         } else {
            if (grid[bx][by] != TILE_NONE)
               cellDirections[bx][by] = DIR_RISE;
            switch (by - ty) {
               case 1:
                  cellDirections[tx][ty] = DIR_FALL_1;
                  break;
               case 2:
                  cellDirections[tx][ty] = DIR_FALL_2;
                  break;
               case 3:
                  cellDirections[tx][ty] = DIR_FALL_3;
                  break;
               case 4:
                  cellDirections[tx][ty] = DIR_FALL_4;
                  break;
               case 5:
                  cellDirections[tx][ty] = DIR_FALL_5;
                  break;
               case 6:
                  cellDirections[tx][ty] = DIR_FALL_6;
                  break;
               case 7:
                  cellDirections[tx][ty] = DIR_FALL_7;
                  break;
               case 8:
                  cellDirections[tx][ty] = DIR_FALL_8;
            }
         }
      }
   }

   /**
    * Makes two passes, each working upward from row 0 in every column. The first moves the nearest
    * movable tile above each hole down into it. The second refills the remaining holes. Returns
    * the largest fall distance.
    */
   private static int dropAndFill() {
      int maxFall = 0;
      for (int c = 0; c < boardCols; c++) {
         for (int r = 0; r < boardRows; r++) {
            if (grid[c][r] == TILE_NONE) {
               // The search stays in column c, skips holes and TILE_BLOCKED cells, and stops at the
               // first tile for which isBlocked is true. For example, a hole at row 1 with
               // TILE_BLOCKED at row 2 and a tile at row 3 swaps rows 1 and 3 and records DIR_FALL_2.
               // The hole is moved up to row 3, where the outer loop meets it again later.
               for (int yy = r + 1, xx = c; xx >= 0 && xx < boardCols && yy >= 0 && yy < boardRows && !isBlocked(grid[xx][yy]); yy++) {
                  boolean movable;
                  switch (grid[xx][yy]) {
                     case TILE_NONE:
                     case TILE_BLOCKED:
                        movable = false;
                        break;
                     default:
                        movable = true;
                        break;
                  }
                  if (movable) {
                     swapCells(c, r, xx, yy, true);
                     int dist = yy - r;
                     if (dist > maxFall) maxFall = dist;
                     break;
                  }
               }
            }
         }
      }

      // refill holes that nothing blocks from above with new tiles
      boolean hadHoles = false;
      for (int c = 0; c < boardCols; c++) {
         for (int r = 0; r < boardRows; r++) {
            // A hole counts as garbage even when a blocked tile above keeps it from being
            // refilled.
            if (grid[c][r] == TILE_NONE) {
               hadHoles = true;
               boolean colFree = true;
               for (int yy = r + 1, xx = c; xx >= 0 && xx < boardCols && yy >= 0 && yy < boardRows; yy++) {
                  if (isBlocked(grid[xx][yy])) {
                     colFree = false;
                     break;
                  }
               }
               if (!colFree) continue;

               grid[c][r] = rollSpawnTile();

               // A new tile at row r is animated as falling 8 - r rows. Rows 8 and above get no
               // code.
               switch (r) {
                  case 0:
                     cellDirections[c][r] = DIR_FALL_8;
                     break;
                  case 1:
                     cellDirections[c][r] = DIR_FALL_7;
                     break;
                  case 2:
                     cellDirections[c][r] = DIR_FALL_6;
                     break;
                  case 3:
                     cellDirections[c][r] = DIR_FALL_5;
                     break;
                  case 4:
                     cellDirections[c][r] = DIR_FALL_4;
                     break;
                  case 5:
                     cellDirections[c][r] = DIR_FALL_3;
                     break;
                  case 6:
                     cellDirections[c][r] = DIR_FALL_2;
                     break;
                  case 7:
                     cellDirections[c][r] = DIR_FALL_1;
               }
            }
         }
      }

      // Holes with no fall still return 1, so the caller sees a nonzero fall.
      if (hadHoles && maxFall == 0) {
         maxFall = 1;
      }

      return maxFall;
   }

   /**
    * Returns false if any run of at least three chainable cells exists along either index, and
    * true otherwise. It uses the same chain test as recordMatches but records nothing and checks
    * every start position.
    */
   private static boolean hasNoMatches() {
      boolean noMatch = true;

      for (int x = 0; x < boardCols; x++) {
         for (int y = 0; y < boardRows - 2; y++) {
            int end = y + 1;
            if (grid[x][y] != TILE_NONE &&
                    grid[x][end] != TILE_NONE &&
                    chainable[grid[x][y]][grid[x][end]]) {
               end++;
               while (end < boardRows && canChainRow(y, end, x)) {
                  end++;
               }
            }
            if (end - y >= 3) {
               noMatch = false;
            }
         }
      }

      for (int y = 0; y < boardRows; y++) {
         for (int x = 0; x < boardCols - 2; x++) {
            int end = x + 1;
            if (grid[x][y] != TILE_NONE &&
                    grid[end][y] != TILE_NONE &&
                    chainable[grid[x][y]][grid[end][y]]) {
               end++;
               while (end < boardCols && canChainColumn(x, end, y)) {
                  end++;
               }
            }
            if (end - x >= 3) {
               noMatch = false;
            }
         }
      }

      return noMatch;
   }

    /*
     * Runs a match-style tile board. It fills a grid from two weighted spawn tables and records runs
     * of matching tiles as rows of the actions array, then clears and scores those runs with different
     * effects for each boardType. The spawn tables live in spawnTables, with their used row counts in
     * spawnTableSizes and their weight totals in spawnTableTotals; rollSpawnTile draws from table 0 and falls
     * back to table 1. fillBoard rerolls until no runs remain. resolveActions empties each recorded run,
     * shows popups and applies effects such as hit point loss, charges or wait reduction. All state is
     * static and shared, so actions and actionCount must be filled by findAllMatches or queueTile
     * before resolveActions reads them.
     */

	/**
	 * Returns a fixed table of {tile, weight} pairs for kinds 1 to 8 and null for any other kind.
	 * Example: kind 4 totals 60+48+36+3+1 = 148.
	 */
		private static byte[][] buildSpawnTable(int kind) {
		byte[][] table;
		table = null;
		switch (kind) {
			case 1:
				table = (new byte[][] {{0, 14}, {3, 14}, {2, 14}, {1, 14}, {4, 14}, {9, 14}, {10, 1}, {8, 14}, {11, 1}});
				break;

			case 2:
				table = (new byte[][] {{12, 7}, {13, 6}, {14, 5}, {15, 4}, {16, 3}, {17, 2}});
				break;

			case 3:
				table = (new byte[][] {{0, 10}, {3, 10}, {2, 10}, {1, 10}, {4, 10}, {5, 10}});
				break;

			case 4:
				table = (new byte[][] {{19, 60}, {20, 48}, {21, 36}, {22, 3}, {23, 1}});
				break;

			case 5:
				table = (new byte[][] {{24, 20}, {25, 20}, {26, 20}, {27, 20}, {28, 20}});
				break;

			case 6:
				table = (new byte[][] {{24, 20}, {26, 20}, {27, 20}, {28, 20}, {29, 20}, {30, 5}});
				break;

			case 7:
				table = (new byte[][] {{0, 20}, {3, 20}, {2, 20}, {1, 20}, {4, 20}, {5, 20}, {6, 20}});
				break;

			case 8:
				table = (new byte[][] {{31, 25}, {34, 25}, {33, 25}, {32, 25}, {35, 20}});
				break;
		}
		return table;
	}

	/**
	 * Installs a table into slot 0 or 1 and recomputes its weight total over the first count rows
	 * only. count must not exceed the table's length or the indexing throws. Example: kind 5 with
	 * count 5 gives a total of 100.
	 */
	private static void setSpawnTable(int index, byte[][] table, byte count) {
		spawnTables[index] = table;
		spawnTableSizes[index] = count;
		spawnTableTotals[index] = 0;
		for (int j = 0; j < count; j++)
			spawnTableTotals[index] += spawnTables[index][j][1];

	}

	/**
	 * Finds the first row of table 0 whose tile equals key, swaps in the new weight and adjusts
	 * the total by the difference, so later rolls stay consistent. Example: raising a 20 to 30 in
	 * a 100 total makes 110. Nothing changes if key is absent.
	 */
	private static void setSpawnValue(int key, byte value) {
		for (int j = 0; j < spawnTableSizes[0]; j++)
			if (spawnTables[0][j][0] == key) {
				spawnTableTotals[0] -= spawnTables[0][j][1];
				spawnTables[0][j][1] = value;
				spawnTableTotals[0] += value;
				break;
			}

	}

	/**
	 * Table 1 must have a positive total whenever table 0 can yield tile 11; otherwise
	 * rollSpawnFrom divides by zero.
	 */
	private static int rollSpawnTile() {
		int tile;
		// tile 11 rerolls from the second table
		if ((tile = rollSpawnFrom(0)) == 11)
			tile = rollSpawnFrom(1);
		return tile;
	}

	// weighted random pick from the given spawn table
	private static int rollSpawnFrom(int index) {
		// Masking clears the sign bit, so the remainder is non-negative and roll falls in
		// 1..total. A zero total throws ArithmeticException.
		int roll = 1 + ((GameCore.random.nextInt() & 0x7fffffff) % (spawnTableTotals[index] - 1 + 1));
		int j = 0;
		// Subtracts each weight in turn, and the row that takes roll to zero or below wins.
		// Example with kind 2 (weights 7, 6, 5, 4, 3, 2; total 27): a roll of 10 gives 10-7=3,
		// then 3-6=-3, so tile 13 is chosen.
		do {
			if (j >= spawnTableSizes[index])
				break;
			if ((roll -= spawnTables[index][j][1]) <= 0)
				return spawnTables[index][j][0];
			j++;
		} while (true);
		// Reached only if the used rows' weights sum to less than roll, which cannot happen while
		// spawnTableTotals matches the first spawnTableSizes rows.
		return -1;
	}

	/**
	 * Grid is indexed [rows][boardRows]. Every -1 cell is filled, then any runs found have their
	 * inner cells emptied, and the loop repeats. It ends only when findAllMatches records no
	 * actions, so the board starts without ready-made runs.
	 */
	private static void fillBoard() {
		do {
			for (int row = 0; row < boardCols; row++) {
				for (int col = 0; col < boardRows; col++)
					if (grid[row][col] == TILE_NONE) {
						grid[row][col] = rollSpawnTile();
						// On board type 4, the cell at mapSlot(k), mapRank(k, maxHp[0]) for each
						// of the first maxHp[0] slots is rerolled until it differs from
						// slotTargets[k].
						if (boardType == 4) {
							for (int k = 0; k < maxHp[0]; k++) {
								int slotRow = mapSlot(k);
								int slotCol = mapRank(k, maxHp[0]);
								if (row == slotRow && col == slotCol)
									while (grid[row][col] == slotTargets[k])
										grid[row][col] = rollSpawnTile();
							}

						}
					}

			}

			findAllMatches();
			if (actionCount > 0) {
				for (int a = 0; a < actionCount; a++) {
					int steps = actions[a][5];
					int startRow = actions[a][3];
					int startCol = actions[a][4];
					// Only cells 1 to length-2 of a run are emptied, keeping both ends. The sign
					// of actions[a][5] gives the direction: positive runs along the first index,
					// negative along the second. Example: steps -4 at (2,1) empties (2,2) and
					// (2,3).
					for (int s = 1; s < (steps > 0 ? steps : -steps) - 1; s++)
						if (steps > 0)
							grid[startRow + s][startCol] = TILE_NONE;
						else
							grid[startRow][startCol + s] = TILE_NONE;

				}

			}
		} while (actionCount > 0);
	}

	/**
	 * Sprite positions are stored shifted left by 10 bits. Each sprite is first moved back by the
	 * old origin and, once the new origin is set, forward by it, so sprites keep their place
	 * relative to the board.
	 */
	private static void layoutBoard() {
		for (int i = 0; i < spriteCount; i++) {
			Sprite sprite = sprites[i];
			sprite.setPosition((sprite.posX >> 10) - originX, (sprite.posY >> 10) - originY);
		}

		// The board is 224 wide and centred horizontally; a 240-wide screen gives originX = 8.
		originX = GameCore.screenWidth - 224 >> 1;
		boardWidth = 224;
		if (boardType == 5) {
			// Board type 5 uses a 168-high board that sits 53 pixels above the bottom edge. Other
			// types are 224 high; for a screen height of 320, the offset is (320 + 131 + (320 -
			// 374) - 224) >> 1 = 86.
			originY = GameCore.screenHeight - 168 - 52 - 1;
			boardHeight = 168;
		} else {
			originY = (GameCore.screenHeight + (131 + (GameCore.screenHeight - 374))) - 224 >> 1;
			boardHeight = 224;
		}
		for (int i = 0; i < spriteCount; i++) {
			Sprite sprite = sprites[i];
			sprite.setPosition((sprite.posX >> 10) + originX, (sprite.posY >> 10) + originY);
		}

		// Cell size divides the board by the grid counts; for example, 224 / 8 = 28.
		cellWidth = boardWidth / boardCols;
		cellHeight = boardHeight / boardRows;
		// Filled only on the first call; later calls keep the existing array.
		if (tileColors == null) {
			(tileColors = new int[5])[0] = 0xff0000;
			tileColors[3] = 65280;
			tileColors[2] = 255;
			tileColors[1] = 0xffff00;
			tileColors[4] = 0x800080;
		}
	}

	/**
	 * The first pass empties every cell of every run. Because its loop rereads actionCount,
	 * actions queued by tile 10 during the pass are emptied in the same pass. The second pass
	 * shows popups when currentState is not 1 and applies the board's effect; fxPlayed keeps the
	 * per-type sounds from playing after a long-run effect has already played.
	 */
	public static void resolveActions() {
		int fxPlayed = 0;
		for (int a = 0; a < actionCount; a++) {
			int row = actions[a][3];
			int col = actions[a][4];
			int steps = actions[a][5];
			for (int s = 0; s < (steps > 0 ? steps : -steps); s++)
				if (steps > 0)
					clearCell(row + s, col);
				else
					clearCell(row, col + s);

		}

		for (int a = 0; a < actionCount; a++) {
			int tile = actions[a][0];
			int weight = actions[a][1];
			int multiplier = actions[a][2];
			int steps = actions[a][5];
			int row = actions[a][3];
			int col = actions[a][4];
			if (currentState != 1) {
				short[] titleText = null;
				short[] detailText = null;
				int detailColor = 0;
				// Runs of 5 and 4 choose different arrow and overlay sprite data by boardType.
				// Only a run of 4 plays sound 5 here, but both set fxPlayed.
				if ((steps > 0 ? steps : -steps) == 5) {
					titleText = GameCore.getText(13);
					switch (boardType) {
						case 0:
							detailText = GameCore.getText(15);
							break;

						case 1:
						case 4:
						case 5:
						case 6:
							detailText = GameCore.getText(17);
							break;

						case 2:
							detailText = GameCore.getText(19);
							detailColor = 1;
							break;

						case 3:
							detailText = GameCore.getText(21);
							break;
					}
					fxPlayed = 1;
				} else if ((steps > 0 ? steps : -steps) == 4) {
					titleText = GameCore.getText(12);
					switch (boardType) {
						case 0:
							detailText = GameCore.getText(14);
							break;

						case 1:
						case 4:
						case 5:
						case 6:
							detailText = GameCore.getText(16);
							break;

						case 2:
							detailText = GameCore.getText(18);
							detailColor = 2;
							break;

						case 3:
							detailText = GameCore.getText(20);
							break;
					}
					GameCore.playSound(5);
					fxPlayed = 1;
				}
				if (titleText != null) {
					int baseY = computeY(a, false);
					GameCore.setFont(1);
					int titleLineHeight = GameCore.lineHeight;
					GameCore.setFont(0);
					GameCore.setTextColor(0);
					// The bound repeats the top of the 224-high layout plus 224, which is that
					// board's bottom edge. If the arrow and overlay text would pass it, baseY is
					// lifted by the overlay's measured height.
					if (detailText != null && baseY >= ((GameCore.screenHeight + (131 + (GameCore.screenHeight - 374))) - 224 >> 1) + 224 - (titleLineHeight + GameCore.lineHeight))
						baseY -= titleLineHeight + GameCore.countLines(detailText, GameCore.screenWidth) * GameCore.lineHeight;
					addFloatingText(titleText, 1, 0, GameCore.screenWidth >> 1, baseY, 0, -1, 15, 0, 4);
					if (detailText != null) {
						GameCore.setFont(1);
						int y = baseY + GameCore.lineHeight;
						addFloatingText(detailText, 0, detailColor, GameCore.screenWidth >> 1, y, 0, -1, 15, 0, 4);
					}
				}
			}
			switch (boardType) {
				case 0:
					applyAction(a);
					// On board type 0, a run of 5 or more leaves a table-1 tile in its middle
					// cell. Example: steps 5 starting at row 2 gives half 2, so the tile lands at
					// row 4.
					if ((steps > 0 ? steps : -steps) >= 5) {
						int half = (steps > 0 ? steps : -steps) / 2;
						if (steps > 0)
							setCell(row + half, col, rollSpawnFrom(1));
						else
							setCell(row, col + half, rollSpawnFrom(1));
					}
					break;

				case 1:
				{
					// Living tiles drain currentHp[0] by weight × multiplier, one point at a time, and
					// stop at zero. Every multiple of 10 still above zero shows a message and a
					// sprite. Example: hp 23 with count 5 ends at 18 and shows one message, at 20.
					if (isDamageTile(tile) && currentHp[0] > 0) {
						int count = weight * multiplier;
						while (count > 0 && currentHp[0] > 0) {
							count--;
							currentHp[0]--;
							if (currentHp[0] > 0 && currentHp[0] % 10 == 0) {
								GameCore.setArg(MSG_ARG, (new StringBuffer()).append("").append(currentHp[0]).toString());
								addFloatingText(GameCore.getText(23), 0, 0, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 0, -1, 30, 0, 0);
							}
						}
						if (fxPlayed == 0)
							GameCore.playSound(1);
					} else if (fxPlayed == 0)
						GameCore.playSound(3);
					// The middle cell becomes tile 7, so a run of 3 marks offset 1. Runs of 4 also
					// mark half+1, and runs of 5 mark half-1 and half+1, so a 5-run fills offsets
					// 1 to 3.
					int half = ((steps > 0 ? steps : -steps) - 1) / 2;
					if (steps > 0)
						setCell(row + half, col, 7);
					else
						setCell(row, col + half, 7);
					if ((steps > 0 ? steps : -steps) >= 4) {
						if ((steps > 0 ? steps : -steps) == 4)
							reduceWait(1);
						else
							reduceWait(2);
						if (steps > 0) {
							setCell(row + half + 1, col, 7);
							if ((steps > 0 ? steps : -steps) >= 5)
								setCell(row + half - 1, col, 7);
						} else {
							setCell(row, col + half + 1, 7);
							if ((steps > 0 ? steps : -steps) >= 5)
								setCell(row, col + half - 1, 7);
						}
					}
					break;
				}

				case 2:
					if (fxPlayed == 0)
						GameCore.playSound(0);
					switch (tile) {
						case 19:
							// Codes 19 to 21 add weight × 1, 3 or 5 to charge 0. Codes 22 and 23
							// add weight / 3 to charges 1 and 2; the integer division means an
							// weight of 2 adds nothing.
							charges[currentPlayer][0] += weight;
							break;

						case 20:
							charges[currentPlayer][0] += weight * 3;
							break;

						case 21:
							charges[currentPlayer][0] += weight * 5;
							break;

						case 22:
							charges[currentPlayer][1] += weight / 3;
							break;

						case 23:
							charges[currentPlayer][2] += weight / 3;
							break;
					}
					// Runs of 4 leave tile 22 in the middle cell, and runs of 5 or more leave tile
					// 23.
					if ((steps > 0 ? steps : -steps) >= 4) {
						int half = (steps > 0 ? steps : -steps) / 2;
						int sprite = 22;
						if ((steps > 0 ? steps : -steps) >= 5)
							sprite = 23;
						if (steps > 0)
							setCell(row + half, col, sprite);
						else
							setCell(row, col + half, sprite);
					}
					break;

				case 3:
				{
					// Code 30 only costs one hit point. Otherwise a 4-run heals 1 and a 5-run
					// heals 2, both capped at maxHp[0].
					if (tile == 30) {
						currentHp[0]--;
						break;
					}
					if ((steps > 0 ? steps : -steps) == 4)
						currentHp[0] = maxHp[0] <= currentHp[0] + 1 ? maxHp[0] : currentHp[0] + 1;
					else if ((steps > 0 ? steps : -steps) == 5)
						currentHp[0] = maxHp[0] <= currentHp[0] + 2 ? maxHp[0] : currentHp[0] + 2;
					else if (fxPlayed == 0)
						GameCore.playSound(6);
					// Codes not listed, such as 25, map to charge index 0. A positive charge is
					// reduced by the run length, and if it ends at exactly zero, two sprites are
					// stacked at the board's centre.
					int kind = 0;
					switch (tile) {
						case 24:
							kind = 0;
							break;

						case 26:
							kind = 1;
							break;

						case 27:
							kind = 2;
							break;

						case 28:
							kind = 3;
							break;

						case 29:
							kind = 4;
							break;
					}
					if (charges[0][kind] > 0) {
						addCharges(0, kind, -(steps > 0 ? steps : -steps));
						if (charges[0][kind] == 0) {
							int titleY = originY + (boardHeight >> 1);
							addFloatingText(GameCore.getText(24), 1, 0, GameCore.screenWidth >> 1, titleY, 0, -1, 30, 0, 0);
							GameCore.setFont(1);
							int messageY = titleY + GameCore.lineHeight;
							addFloatingText(GameCore.getText(25), 1, 0, GameCore.screenWidth >> 1, messageY, 0, -1, 30, 0, 0);
						}
					}
					break;
				}

				case 4:
					// A 4-run calls reduceWait(1) and a 5-run calls reduceWait(2); other runs play
					// this type's sound unless one already played.
					if ((steps > 0 ? steps : -steps) == 4)
						reduceWait(1);
					else if ((steps > 0 ? steps : -steps) == 5)
						reduceWait(2);
					else if (fxPlayed == 0)
						GameCore.playSound(0);
					break;

				case 5:
					// A run along the second index that starts in column 0 turns its first cell
					// into tile 18 and adds one to pendingDamage[0].
					if (steps < 0 && col == 0) {
						setCell(row, col, TILE_BLOCKED);
						pendingDamage[0]++;
					}
					if ((steps > 0 ? steps : -steps) == 4)
						reduceWait(1);
					else if ((steps > 0 ? steps : -steps) == 5)
						reduceWait(2);
					else if (fxPlayed == 0)
						GameCore.playSound(6);
					break;

				case 6:
					if ((steps > 0 ? steps : -steps) == 4)
						reduceWait(1);
					else if ((steps > 0 ? steps : -steps) == 5)
						reduceWait(2);
					else if (fxPlayed == 0)
						GameCore.playSound(2);
					// Each cell of the run is marked in flags, indexed row × boardRows + col, only
					// the first time it is hit. Each newly marked cell costs one hit point while
					// currentHp[0] is positive.
					for (int s = 0; s < (steps > 0 ? steps : -steps); s++) {
						int cx;
						int cy;
						if (steps > 0) {
							cx = row + s;
							cy = col;
						} else {
							cx = row;
							cy = col + s;
						}
						if (!flags[cx * boardRows + cy]) {
							flags[cx * boardRows + cy] = true;
							if (currentHp[0] > 0) {
								currentHp[0]--;
								if (currentHp[0] % 10 == 0 && currentHp[0] > 0) {
									GameCore.setArg(MSG_ARG, (new StringBuffer()).append("").append(currentHp[0]).toString());
									addFloatingText(GameCore.getText(22), 0, 0, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 0, 1, 30, 0, 0);
								}
							}
						}
					}

					break;
			}
		}
	}

	/**
	 * value is read before the cell is emptied, so the tile 10 check below still sees the original
	 * tile.
	 */
	private static void clearCell(int row, int col) {
		int value = grid[row][col];
		if (grid[row][col] != TILE_NONE) {
			addCellSprite(row, col, 0, encodeSlot(grid[row][col]));
			setCell(row, col, TILE_NONE);
		}
		// tile 10 also takes its eight neighbours
		if (value == 10) {
			queueIfTile(row - 1, col - 1);
			queueIfTile(row - 1, col);
			queueIfTile(row - 1, col + 1);
			queueIfTile(row, col - 1);
			queueIfTile(row, col + 1);
			queueIfTile(row + 1, col - 1);
			queueIfTile(row + 1, col);
			queueIfTile(row + 1, col + 1);
		}
	}

	private static void queueIfTile(int row, int col) {
		// Bounds checks keep the neighbours of edge cells in range, and empty cells are skipped.
		if (row >= 0 && row < boardCols && col >= 0 && col < boardRows && grid[row][col] != TILE_NONE)
			queueTile(row, col);
	}

	/**
	 * Appends a one-cell action with multiplier 1 at the end of the list. Amount is 5 for tile 10,
	 * 0 for tiles 12 to 17 and 1 otherwise. On board type 0, flags stop the same cell from being
	 * queued twice.
	 */
	public static void queueTile(int row, int col) {
		if (boardType == 0 && flags[row * boardRows + col])
			return;
		int tile;
		if ((tile = grid[row][col]) != TILE_NONE) {
			actions[actionCount][0] = tile;
			actions[actionCount][5] = 1;
			actions[actionCount][1] = tile == TILE_HEART ? 5 : tile >= TILE_WEAPON_MIN && tile <= TILE_WEAPON_MAX ? 0 : 1;
			actions[actionCount][2] = 1;
			actions[actionCount][3] = row;
			actions[actionCount][4] = col;
			if (boardType == 0)
				flags[row * boardRows + col] = true;
			actionCount++;
		}
	}

	/**
	 * Runs longer than 2 gain a bonus on their amount. Codes 9 and 10 add getDefense, code 8 adds
	 * getAttack, and basic effects add magicByColor. Triggers then run for every nonzero
	 * effectKinds entry of currentPlayer, but only for entries of opponent at level 1 or 2.
	 */
	private static void applyAction(int index) {
		if ((actions[index][5] > 0 ? actions[index][5] : -actions[index][5]) > 2) {
			int code = actions[index][0];
			int bonusValue = 0;
			if (code == 9 || code == 10)
				bonusValue = getDefense(currentPlayer);
			else if (code == 8)
				bonusValue = getAttack(currentPlayer);
			else if (isBasicEffect(code))
				bonusValue = magicByColor[currentPlayer][code];
			actions[index][1] += bonusValue;
		}
		int k;
		for (k = 0; k < 10; k++)
			if (effectKinds[currentPlayer][k] != 0)
				applyTrigger(k, currentPlayer, index);

		int level;
		for (k = 0; k < 10; k++)
			if ((level = effectKinds[opponent][k]) != 0)
				switch (level) {
					case 1:
					case 2:
						applyTrigger(k, opponent, index);
						break;
				}

		// A run of 4 or more sets alive for the current player.
		if ((actions[index][5] > 0 ? actions[index][5] : -actions[index][5]) >= 4)
			alive[currentPlayer] = true;
		// A zero multiplier is treated as 1 so the amount is not wiped out; an amount of 3 with
		// multiplier 2 becomes 6.
		if (actions[index][2] == 0)
			actions[index][2] = 1;
		actions[index][1] *= actions[index][2];
		int code;
		// The final amount goes to charges through addCharges for basic effects, to regen and
		// pendingDamage[opponent] for living tiles, and to actionPoints for code 8. Each of these shows
		// a popup first.
		if (isBasicEffect(code = actions[index][0])) {
			drawScorePopup(index);
			addCharges(currentPlayer, actions[index][0], actions[index][1]);
		} else if (isDamageTile(code)) {
			drawScorePopup(index);
			int amount;
			applyRegen(amount = actions[index][1]);
			pendingDamage[opponent] += amount;
		} else if (code == 8) {
			drawScorePopup(index);
			actionPoints[currentPlayer] += actions[index][1];
		}
	}

	/**
	 * x starts at the centre of the run's first cell along actions[index][3]. Only positive
	 * lengths above 1 shift it by half the length in cells. Example: originX 8, 28-pixel cells,
	 * row 2 and length 3 give 8 + 56 + 14 + 28 = 106.
	 */
	private static void drawScorePopup(int index) {
		int x = originX + actions[index][3] * cellWidth + (cellWidth / 2);
		int length;
		if ((length = actions[index][5]) > 1)
			x += cellWidth * (length / 2);
		int baseY = computeY(index, true);
		addFloatingText(GameCore.toChars((new StringBuffer()).append("+").append(actions[index][1]).toString()), 2, encodeSlot(actions[index][0]), x, baseY - GameCore.lineHeight / 2, 0, 1, 
				15, 0, 4);
	}

	private static boolean isSlotFilled(int tile) {
		if (tile == -1)
			return false;
		return true;
	}

	/**
	 * Sets numerator and denominator to the same value.
	 */
	private static void startAnimation(int value) {
		animDen = value;
		animNum = value;
	}

	/**
	 * The base is amount × multiplier, times 300 for living tiles, the affinity percent for basic
	 * effects, and 100 otherwise. A 5-run then adds 10000 and a 4-run adds 5000. For side 0,
	 * level multipliers scale the whole score, bonus included. Example: level 4, code 2, amount 2,
	 * affinity 40, 4-run gives (80 + 5000) × 5 = 25400. When jitterRange is positive, the result becomes
	 * bestToX plus a jitter of up to jitterRange × 100 either way, floored at 0.
	 */
	private static int computeScore(int side, int actionIndex, int jitterRange) {
		int amount = actions[actionIndex][1] * actions[actionIndex][2];
		int kind;
		int score;
		if (isDamageTile(kind = actions[actionIndex][0]))
			score = amount * 300;
		else if (isBasicEffect(kind))
			score = amount * affinityPercent[side][kind];
		else
			score = amount * 100;
		if ((actions[actionIndex][5] > 0 ? actions[actionIndex][5] : -actions[actionIndex][5]) >= 5)
			score += 10000;
		else if ((actions[actionIndex][5] > 0 ? actions[actionIndex][5] : -actions[actionIndex][5]) >= 4)
			score += 5000;
		if (side == 0) {
			int multiplier = 1;
			switch (levelIndex) {
				case 3:
				case 59:
					switch (kind) {
						case 8:
							multiplier = 3;
							break;
					}
					break;

				case 4:
					switch (kind) {
						case 0:
							multiplier = 0;
							break;

						case 2:
							multiplier = 5;
							break;

						case 8:
							multiplier = 2;
							break;
					}
					break;

				case 42:
				case 70:
					switch (kind) {
						case 8:
							multiplier = 5;
							break;
					}
					break;

				case 71:
					switch (kind) {
						case 8:
							multiplier = 0;
							break;
					}
					break;
			}
			score = score * multiplier;
		}
		if (jitterRange > 0) {
			int jitter = (-jitterRange * 100) + ((GameCore.random.nextInt() & 0x7fffffff) % ((jitterRange * 100 - -jitterRange * 100) + 1));
			score = 0 >= bestScore + jitter ? 0 : bestScore + jitter;
		}
		return score;
	}

	/**
	 * Stores the requirement's five stats in itemStats. Returns true as soon as any stat exceeds
	 * the matching charge, and false only when every charge covers its stat.
	 */
	public static boolean lacksCharges(int index, int requirement) {
		itemStats = ItemTable.getChargeCost(requirement);
		for (int k = 0; k < 5; k++)
			if (itemStats[k] > charges[index][k])
				return true;

		return false;
	}

	/**
	 * Sums the stats of every slot that is not -1, then turns each sum into an integer percent of
	 * the total. Example: sums 3, 1, 0, 0, 0 give 75, 25, 0, 0, 0. Rounding down can leave the
	 * percents summing below 100. With no items, every entry is 100.
	 */
	private static void updateAffinity(int index) {
		for (int k = 0; k < 5; k++)
			affinityPercent[index][k] = 0;

		for (int k = 0; k < 5; k++) {
			int item;
			if ((item = spellIds[index][k]) != -1) {
				int stats[] = ItemTable.getChargeCost(item);
				for (int m = 0; m < 5; m++)
					affinityPercent[index][m] += stats[m];

			}
		}

		int total = 0;
		for (int k = 0; k < 5; k++)
			total += affinityPercent[index][k];

		if (total > 0) {
			for (int k = 0; k < 5; k++)
				affinityPercent[index][k] = (affinityPercent[index][k] * 100) / total;

		} else {
			for (int k = 0; k < 5; k++)
				affinityPercent[index][k] = 100;

		}
	}

	/**
	 * Clears the active mask and the blink flag before calling setChoice(0, 0).
	 */
	public static void startGame(int level, int bonusValue) {
		levelIndex = level;
		bonus = bonusValue;
		readyMask = 0;
		blinkFlag = false;
		setChoice(0, 0);
	}

	/**
	 * Results are stored only in menuState 1 or 3. Board type 0 saves a record, passing true when
	 * canSave is false; other types set flag 0x8000. The position then depends on whether
	 * boardType is 0, and dirtyFlags -1 sets every bit.
	 */
	public static void finishGame() {
		GameCore.redraw();
		if (GameCore.menuState == 1 || GameCore.menuState == 3) {
			if (boardType == 0) {
				if (GameCore.canSave)
					saveRecord(GameCore.autoSave, false);
				else
					saveRecord(GameCore.autoSave, true);
			} else {
				GameCore.setFlag(0x8000, -1);
			}
		}
		GameCore.setTouchAreaCount(1, false);
		actionPending = true;
		if (boardType == 0)
			GameCore.setSoftKeys(819, 194);
		else
			GameCore.setSoftKeys(154, 194);
		dirtyFlags = -1;
		GameCore.setState(70);
	}

    /*
     * Keeps all state for a board scene and its mini-games in static fields, and drives their
     * loading, setup, scoring and teardown. setChoice records the board type and level and switches
     * the engine to state 68. advance is then called once per step, keyed by GameCore.loadStep, until
     * step 11 either opens the level intro text, starts the encounter, or allocates the two-sided
     * arrays and builds the chosen mini-game board. After play, outcome and computeRewards read the
     * shared hp, timer and state fields. reset and freeArrays drop what the setup created, and
     * hasMoves scans grid against chainable for a remaining legal move.
     */

    /**
     * Clears bit value 4 of GameCore.stateFlags, drops sprites before the resources backing them,
     * and nulls board arrays so the following System.gc call can reclaim them. The level resource,
     * resource 20 and resource 432 are released only while dialogEnabled is set. Font 0 and text
     * color 0 are restored at the end.
     */
        public static void reset() {
      GameCore.stateFlags &= 0xFFFFFFFB;
      GameCore.clearInput();
      clearFloatingTexts();
      clearCellSprites();
      hintSprite = null;
      for (int i = 0; i < 4; i++)
        arrowSprites[i] = null;
      if (GameCore.dialogEnabled) {
        GameCore.stopMusic();
        GameCore.releaseBackground();
        GameCore.resources[GameCore.levelResources[levelIndex]] = null;
        GameCore.resources[20] = null;
        GameCore.resources[432] = null;
      }
      GameCore.resources[24] = null;
      GameCore.resources[62] = null;
      GameCore.resources[60] = null;
      GameCore.resources[64] = null;
      GameCore.resources[GameCore.sceneResource] = null;
      GameCore.resources[58] = null;
      GameCore.releaseBank(2);
      grid = null;
      cellDirections = null;
      flags = null;
      actions = null;
      chainable = null;
      spawnTables[0] = null;
      spawnTables[1] = null;
      spellIds = null;
      GameCore.releaseTiles();
      tileColors = null;
      GameCore.releaseFonts();
      GameCore.releaseTexts();
      GameCore.releaseEffects();
      GameCore.releaseBuffers();
      System.gc();
      GameCore.setFont(0);
      GameCore.setTextColor(0);
    }

    /**
     * Needs resource 20 loaded, which load step 4 does; the unit sprite uses animation 1 and the
     * four arrows use animations 8 to 11 in index order.
     */
    public static void initSprites() {
      hintSprite = new Sprite(GameCore.resources[20]);
      hintSprite.setAnimation((short)1);
      for (int i = 0; i < 4; i++) {
        arrowSprites[i] = new Sprite(GameCore.resources[20]);
        arrowSprites[i].setAnimation((short)(i + 8));
      }
    }

    // Runs one loading step per call; the last step sets up the scene.
    public static void advance() {
      // The post-increment means the current step runs now and the next call runs the next one;
      // values with no case, such as 0, 2 or anything past 11, do nothing but still reach the
      // listener refresh below.
      switch (GameCore.loadStep++) {
        case 1:
          GameCore.loading = true;
          GameCore.showLoadingScreen();
          break;
        case 3:
          GameCore.releaseBank(2);
          GameCore.releaseBank(1);
          break;
        case 4:
          GameCore.loadResource(20, true, false);
          break;
        case 5:
          GameCore.loadResource(24, false, false);
          // Prepares the first six frames of resource 24; the level resource and resource 432 are
          // loaded only for the main encounter.
          for (int i = 0; i < 6; i++)
            GameCore.resources[24].prepare(i);
          if (chosenBoardType == 0) {
            GameCore.loadResource(GameCore.levelResources[levelIndex], false, false);
            GameCore.loadResource(432, false, false);
          }
          break;
        case 6:
          GameCore.loadCommonResources();
          break;
        case 7:
          GameCore.loadInterface(false);
          break;
        case 8:
          GameCore.loadSounds();
          if (chosenBoardType != 0)
            GameCore.loadTextBlock(1234 + chosenBoardType - 1);
          break;
        case 9:
          if (chosenBoardType == 0)
            GameCore.loadLevelTexts(levelIndex);
          break;
        case 10:
          initSprites();
          break;
        case 11:
          currentState = 0;
          if (chosenBoardType == 0) {
            if (GameCore.dialogEnabled) {
              GameCore.setPanelTitle(27);
              // Adds up to GameCore.lineHeight plus 103; with a font height of 12 the box starts at 115.
              int boxY = 22 + GameCore.lineHeight + 2 + 5 + 65 + 4 + 5;
              // For the level whose resource is 246 the box moves down by one line of font 1; font
              // 0 and text color 0 are then restored.
              if (GameCore.levelResources[levelIndex] == 246) {
                GameCore.setFont(1);
                boxY += GameCore.lineHeight;
                GameCore.setFont(0);
                GameCore.setTextColor(0);
              }
              int anchor = 1;
              int boxHeight = GameCore.screenHeight - boxY - 26;
              // Landscape screens put the box on side 3 and leave 26 pixels below it. Portrait
              // screens use side 1 and leave 85 pixels, so a 320-pixel-tall screen with boxY 115
              // gives a height of 120.
              if (GameCore.screenHeight < GameCore.screenWidth) {
                anchor = 3;
              } else {
                boxHeight = GameCore.screenHeight - 10 - 7 - 34 - 34 - boxY;
              }
              GameCore.showTextBox(2, boxY, GameCore.screenWidth - 4, boxHeight, 1240 + levelIndex, anchor);
            } else {
              initEncounter();
            }
          } else {
            int _level = choiceLevel;
            boardType = chosenBoardType;
            xpReward = 0;
            byte[][] spawnTable = null;
            // Must run before the switch, because every case writes into currentHp, maxHp or
            // charges.
            allocArrays();
            switch (boardType) {
              case 5:
                GameCore.loadSheet(62);
                bonus = 12;
                spawnTable = buildSpawnTable(5);
                int _hp = 0;
                // Level maps to hp 1→2, 2→4, 3→4, 4→6, 5→8, and any other level leaves 0; only
                // currentHp[0] is set, so maxHp[0] stays 0 for this type.
                switch (_level) {
                  case 1:
                    _hp = 2;
                    break;
                  case 2:
                    _hp = 4;
                    break;
                  case 3:
                    _hp = 4;
                    break;
                  case 4:
                    _hp = 6;
                    break;
                  case 5:
                    _hp = 8;
                    break;
                }
                currentHp[0] = _hp;
                turnLimit = 30;
                break;
              case 2:
                GameCore.loadSheet(60);
                bonus = 0;
                spawnTable = buildSpawnTable(4);
                turnLimit = 16;
                break;
              case 1:
                GameCore.loadResource(62, true, true);
                bonus = 0;
                spawnTable = buildSpawnTable(3);
                currentHp[0] = maxHp[0] = 10 + _level * 10;
                turnLimit = 20;
                break;
              case 6:
                GameCore.loadSheet(64);
                bonus = 0;
                spawnTable = buildSpawnTable(7);
                currentHp[0] = maxHp[0] = 35 + _level * 5;
                turnLimit = 30;
                break;
              case 3:
                GameCore.releaseBank(2);
                GameCore.loadSheet(58);
                bonus = 0;
                spawnTable = buildSpawnTable(6);
                // Base is 4 plus four per level, and hp falls as the level rises, so level 1 gives
                // base 8 and hp 5.
                int _base = 4 + (_level << 2);
                currentHp[0] = maxHp[0] = 6 - _level;
                for (int i = 0; i < 5; i++)
                  bonusCounts[0][i] = charges[0][i] = _base + 1 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % (_base / 2 - 1 + 1);
                turnLimit = 30;
                break;
              case 4:
                GameCore.loadSheet(62);
                bonus = 0;
                spawnTable = buildSpawnTable(8);
                currentHp[0] = maxHp[0] = _level + 1;
                turnLimit = 30;
                break;
            }
            // The grid, move data, spawn table and layout are set up in this order, using the
            // bonus and spawnTable picked by the switch above.
            loadLevel(bonus);
            initMoveGrid();
            setSpawnTable(0, spawnTable, (byte)spawnTable.length);
            layoutBoard();
            // Every type except 2 extends its limit by the player's agility.
            if (boardType != 2)
              turnLimit += PartyManager.getAgility();
            nextState = 1;
            GameCore.setState(70);
          }
          if (boardType > 0)
            GameCore.playSound(32768, -1);
          break;
      }
      if (GameCore.loadingListener != null)
        GameCore.loadingListener.refresh();
    }

    /**
     * Returns 0 when side 1 is out of hp, and this is checked first, so it wins even if both sides
     * are at zero. Returns 1 when side 0 is out of hp, or when a positive limit has run out while
     * the current player is not alive. Returns -1 while play goes on.
     */
    private static int outcome() {
      if (currentHp[1] <= 0)
        return 0;
      if (currentHp[0] <= 0)
        return 1;
      if (turnLimit > 0 && !alive[currentPlayer] && turnCount >= turnLimit)
        return 1;
      return -1;
    }

    /**
     * Every array has two rows, one per side, indexed like currentHp. The 100 effectArgs entries
     * per side start at -1 rather than 0.
     */
    private static void allocArrays() {
      sideNames = new short[2][];
      currentHp = new int[2];
      maxHp = new int[2];
      charges = new int[2][5];
      bonusCounts = new int[2][5];
      affinityPercent = new int[2][5];
      actionPoints = new int[2];
      pendingDamage = new int[2];
      defenseBase = new int[2];
      attackBase = new int[2];
      equippedItems = new int[2][6];
      chosenCards = new int[2];
      spellIds = new int[2][5];
      spellCooldowns = new int[2][5];
      itemStats = new int[5];
      alive = new boolean[2];
      extraTurns = new int[2];
      classIds = new int[2];
      effectKinds = new int[2][10];
      effectDurations = new int[2][10];
      effectPermanent = new boolean[2][10];
      effectArgs = new int[2][100];
      int i;
      for (i = 0; i < 100; i++) {
        effectArgs[0][i] = -1;
        effectArgs[1][i] = -1;
      }
      animations = new short[2][10][];
      magicByColor = new int[2][5];
      textDelays = new int[2];
    }

    /**
     * Releases exactly the arrays created by allocArrays; any read of them after this and
     * before the next allocArrays call fails.
     */
    public static void freeArrays() {
      sideNames = null;
      currentHp = null;
      maxHp = null;
      charges = null;
      bonusCounts = null;
      affinityPercent = null;
      actionPoints = null;
      pendingDamage = null;
      defenseBase = null;
      attackBase = null;
      equippedItems = null;
      chosenCards = null;
      spellIds = null;
      spellCooldowns = null;
      itemStats = null;
      alive = null;
      extraTurns = null;
      classIds = null;
      effectKinds = null;
      effectDurations = null;
      effectPermanent = null;
      effectArgs = null;
      animations = null;
      magicByColor = null;
      textDelays = null;
    }

    /**
     * Sets goldReward and xpReward from the board type and, for the main encounter, also rolls
     * item counts and credits them to the player.
     */
    private static void computeRewards() {
      goldReward = 0;
      switch (boardType) {
        case 2:
          // For type 2 the score is the current player's first charge.
          goldReward = charges[currentPlayer][0];
          break;
        case 0:
          for (int i = 0; i < 10; i++)
            itemDrops[i] = 0;
          if (currentState == 14) {
            goldReward = GameCore.rollGoldReward();
            // Each integer step truncates, so maxHp[1] of 50 with rewardRate 4 gives 20.
            xpReward = maxHp[1] * GameCore.rewardRate / 10;
            int cls = classIds[0];
            // Each roll succeeds with a chance of cls + 50 percent, and the amount simplifies to 1
            // plus a random value below cls / 10 + 1. With cls 25 that is a 75 percent chance of 1
            // to 3 items for each of slots 7, 9 and 8.
            if (0 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % 100 < cls + 50)
              itemDrops[7] += 1 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % (1 + cls / 10 - 1 + 1);
            if (0 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % 100 < cls + 50)
              itemDrops[9] += 1 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % (1 + cls / 10 - 1 + 1);
            if (0 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % 100 < cls + 50)
              itemDrops[8] += 1 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % (1 + cls / 10 - 1 + 1);
            // The bonus item, when one is set, has a higher chance of 75 + cls / 2 percent.
            if (GameCore.bonusItem != -1 && 0 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % 100 < 75 + cls / 2)
              itemDrops[GameCore.bonusItem] += 1 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % (1 + cls / 10 - 1 + 1);
            // A final roll with a chance of cls / 2 percent adds 1 to cls / 20 + 1 items to a
            // random slot from 0 to 9, which may be one already filled above.
            if (0 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % 100 < cls / 2) {
              int idx = 0 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % 10;
              itemDrops[idx] += 1 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % (1 + cls / 20 - 1 + 1);
            }
            for (int i = 0; i < 10; i++) {
              if (itemDrops[i] > 0)
                PartyManager.addCounter(i, itemDrops[i]);
            }
          } else {
            goldReward = 0;
            // On a loss the reward scales with damage done to side 1 and is halved: max 50,
            // current 20 and rate 4 give 30 * 4 / 10 / 2 = 6.
            xpReward = (maxHp[1] - currentHp[1]) * GameCore.rewardRate / 10 / 2;
          }
          break;
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
          // All mini-game types pay a flat 50 in state 14 and 10 otherwise.
          if (currentState == 14) {
            xpReward = 50;
          } else {
            xpReward = 10;
          }
          break;
      }
    }

    /**
     * All four arrows go to the same point, at column cursorX and at row cursorY counted from
     * the bottom. With originY 40, boardHeight 200, cellHeight 25 and cursorY 2, y is 40 + 200 -
     * 50 - 25 = 165.
     */
    private static void positionSprites() {
      for (int i = 0; i < 4; i++) {
        int _x = originX + cursorX * cellWidth;
        int _y = originY + boardHeight - cursorY * cellHeight - cellHeight;
        arrowSprites[i].setPosition(_x, _y);
      }
    }

    private static void reduceWait(int amount) {
      // Clamps at zero, so turnCount 3 reduced by 5 becomes 0.
      turnCount = 0 >= turnCount - amount ? 0 : turnCount - amount;
    }

    private static int computeY(int index, boolean keepOrigin) {
      // Vertical centre of the action's row counted up from the board bottom.
      int _y = originY + boardHeight - actions[index][4] * cellHeight - cellHeight / 2;
      int _shift;
      // Only shifts below -1 apply; halving truncates toward zero, so -4 moves up two cells and -3
      // moves up one.
      if ((_shift = actions[index][5]) < -1)
        _y += cellHeight * (_shift / 2);
      // Unless keepOrigin is set, a point within 28 pixels of the board top is pushed down by 28.
      if (!keepOrigin && _y <= originY + 28)
        _y += 28;
      return _y;
    }

    /**
     * Adds one to the index so that 0 can mean no basic effect; index 0 encodes as 1.
     */
    public static byte encodeSlot(int _index) {
      byte result = 0;
      if (isBasicEffect(_index))
        result = (byte)(_index + 1);
      return result;
    }

    public static void setChoice(int _type, int _level) {
      chosenBoardType = _type;
      choiceLevel = _level;
      // Types 1 to 6 map to miniGameType 0 to 5; any other value gives -1 and leaves the music
      // playing.
      switch (chosenBoardType) {
        case 1:
          GameCore.miniGameType = 0;
          break;
        case 2:
          GameCore.miniGameType = 1;
          break;
        case 3:
          GameCore.miniGameType = 2;
          break;
        case 4:
          GameCore.miniGameType = 3;
          break;
        case 5:
          GameCore.miniGameType = 4;
          break;
        case 6:
          GameCore.miniGameType = 5;
          break;
        default:
          GameCore.miniGameType = -1;
          break;
      }
      if (GameCore.miniGameType != -1)
        GameCore.stopMusic();
      GameCore.clearMenu();
      GameCore.resetView();
      GameCore.setState(68);
    }

    // True if a single move next to some cell can still line up three related pieces.
    private static boolean hasMoves() {
      // For each movable cell it tries each of the four neighbours not holding 18 as the
      // destination. The cell value and two partners must all differ from -1, and chainable
      // must hold for the three ordered pairs tested. Returns true on the first hit and false when
      // the whole grid fails.
      for (int r = 0; r < boardCols; r++) {
        for (int c = 0; c < boardRows; c++) {
          if (grid[r][c] != TILE_BLOCKED) {
            // Moving right: partners are the two cells above the destination, one above and one
            // below it, the two below it, or the two further along the row at c + 2 and c + 3.
            if (c < boardRows - 1 && grid[r][c + 1] != TILE_BLOCKED) {
              if (r > 1 && grid[r][c] != TILE_NONE && grid[r - 1][c + 1] != TILE_NONE && grid[r - 2][c + 1] != TILE_NONE && chainable[grid[r][c]][grid[r - 1][c + 1]] && chainable[grid[r][c]][grid[r - 2][c + 1]] && chainable[grid[r - 1][c + 1]][grid[r - 2][c + 1]])
                return true;
              if (r > 0 && r < boardCols - 1 && grid[r][c] != TILE_NONE && grid[r - 1][c + 1] != TILE_NONE && grid[r + 1][c + 1] != TILE_NONE && chainable[grid[r][c]][grid[r - 1][c + 1]] && chainable[grid[r][c]][grid[r + 1][c + 1]] && chainable[grid[r - 1][c + 1]][grid[r + 1][c + 1]])
                return true;
              if (r < boardCols - 2 && grid[r][c] != TILE_NONE && grid[r + 1][c + 1] != TILE_NONE && grid[r + 2][c + 1] != TILE_NONE && chainable[grid[r][c]][grid[r + 1][c + 1]] && chainable[grid[r][c]][grid[r + 2][c + 1]] && chainable[grid[r + 1][c + 1]][grid[r + 2][c + 1]])
                return true;
              if (c < boardRows - 3 && grid[r][c] != TILE_NONE && grid[r][c + 2] != TILE_NONE && grid[r][c + 3] != TILE_NONE && chainable[grid[r][c]][grid[r][c + 2]] && chainable[grid[r][c]][grid[r][c + 3]] && chainable[grid[r][c + 2]][grid[r][c + 3]])
                return true;
            }
            // Moving left mirrors the right-hand checks, with the row pair at c - 2 and c - 3,
            // which needs c above 2.
            if (c > 0 && grid[r][c - 1] != TILE_BLOCKED) {
              if (r > 1 && grid[r][c] != TILE_NONE && grid[r - 1][c - 1] != TILE_NONE && grid[r - 2][c - 1] != TILE_NONE && chainable[grid[r][c]][grid[r - 1][c - 1]] && chainable[grid[r][c]][grid[r - 2][c - 1]] && chainable[grid[r - 1][c - 1]][grid[r - 2][c - 1]])
                return true;
              if (r > 0 && r < boardCols - 1 && grid[r][c] != TILE_NONE && grid[r - 1][c - 1] != TILE_NONE && grid[r + 1][c - 1] != TILE_NONE && chainable[grid[r][c]][grid[r - 1][c - 1]] && chainable[grid[r][c]][grid[r + 1][c - 1]] && chainable[grid[r - 1][c - 1]][grid[r + 1][c - 1]])
                return true;
              if (r < boardCols - 2 && grid[r][c] != TILE_NONE && grid[r + 1][c - 1] != TILE_NONE && grid[r + 2][c - 1] != TILE_NONE && chainable[grid[r][c]][grid[r + 1][c - 1]] && chainable[grid[r][c]][grid[r + 2][c - 1]] && chainable[grid[r + 1][c - 1]][grid[r + 2][c - 1]])
                return true;
              if (c > 2 && grid[r][c] != TILE_NONE && grid[r][c - 2] != TILE_NONE && grid[r][c - 3] != TILE_NONE && chainable[grid[r][c]][grid[r][c - 2]] && chainable[grid[r][c]][grid[r][c - 3]] && chainable[grid[r][c - 2]][grid[r][c - 3]])
                return true;
            }
            // Moving down: partners sit in row r + 1 on the left, straddling or on the right of
            // the destination, or further down the column at r + 2 and r + 3.
            if (r < boardCols - 1 && grid[r + 1][c] != TILE_BLOCKED) {
              if (c > 1 && grid[r][c] != TILE_NONE && grid[r + 1][c - 1] != TILE_NONE && grid[r + 1][c - 2] != TILE_NONE && chainable[grid[r][c]][grid[r + 1][c - 1]] && chainable[grid[r][c]][grid[r + 1][c - 2]] && chainable[grid[r + 1][c - 1]][grid[r + 1][c - 2]])
                return true;
              if (c > 0 && c < boardRows - 1 && grid[r][c] != TILE_NONE && grid[r + 1][c + 1] != TILE_NONE && grid[r + 1][c - 1] != TILE_NONE && chainable[grid[r][c]][grid[r + 1][c + 1]] && chainable[grid[r][c]][grid[r + 1][c - 1]] && chainable[grid[r + 1][c + 1]][grid[r + 1][c - 1]])
                return true;
              if (c < boardRows - 2 && grid[r][c] != TILE_NONE && grid[r + 1][c + 1] != TILE_NONE && grid[r + 1][c + 2] != TILE_NONE && chainable[grid[r][c]][grid[r + 1][c + 1]] && chainable[grid[r][c]][grid[r + 1][c + 2]] && chainable[grid[r + 1][c + 1]][grid[r + 1][c + 2]])
                return true;
              if (r < boardCols - 3 && grid[r][c] != TILE_NONE && grid[r + 2][c] != TILE_NONE && grid[r + 3][c] != TILE_NONE && chainable[grid[r][c]][grid[r + 2][c]] && chainable[grid[r][c]][grid[r + 3][c]] && chainable[grid[r + 2][c]][grid[r + 3][c]])
                return true;
            }
            // Moving up mirrors the downward checks in row r - 1, with the column pair at r - 2
            // and r - 3.
            if (r > 0 && grid[r - 1][c] != TILE_BLOCKED) {
              if (c > 1 && grid[r][c] != TILE_NONE && grid[r - 1][c - 1] != TILE_NONE && grid[r - 1][c - 2] != TILE_NONE && chainable[grid[r][c]][grid[r - 1][c - 1]] && chainable[grid[r][c]][grid[r - 1][c - 2]] && chainable[grid[r - 1][c - 1]][grid[r - 1][c - 2]])
                return true;
              if (c > 0 && c < boardRows - 1 && grid[r][c] != TILE_NONE && grid[r - 1][c + 1] != TILE_NONE && grid[r - 1][c - 1] != TILE_NONE && chainable[grid[r][c]][grid[r - 1][c + 1]] && chainable[grid[r][c]][grid[r - 1][c - 1]] && chainable[grid[r - 1][c + 1]][grid[r - 1][c - 1]])
                return true;
              if (c < boardRows - 2 && grid[r][c] != TILE_NONE && grid[r - 1][c + 1] != TILE_NONE && grid[r - 1][c + 2] != TILE_NONE && chainable[grid[r][c]][grid[r - 1][c + 1]] && chainable[grid[r][c]][grid[r - 1][c + 2]] && chainable[grid[r - 1][c + 1]][grid[r - 1][c + 2]])
                return true;
              if (r > 2 && grid[r][c] != TILE_NONE && grid[r - 2][c] != TILE_NONE && grid[r - 3][c] != TILE_NONE && chainable[grid[r][c]][grid[r - 2][c]] && chainable[grid[r][c]][grid[r - 3][c]] && chainable[grid[r - 2][c]][grid[r - 3][c]])
                return true;
            }
          }
        }
      }
      return false;
    }

    /*
     * Runs a two-sided tile-matching battle from static state that every method shares: the grid, each
     * side's hit points, charges and actionPoints, and ten effect slots per side. The next phase is held in
     * `nextState`, and each step method sets it. startLevel fills the board and sets 2, and runTurn
     * ticks effects and either ends the battle (14 or 15) or moves to 3. scanBestMove spreads its swap
     * search over eight calls and then sets 4, and handleInput reads keys or picks the computer side's
     * move and sets 5 or 10–16. Grid cells holding 18 are blocked and every board walk skips them,
     * while -1 marks an empty cell. Match searches report through actionCount, so callers read it
     * straight after each search.
     */

    
    /**
     * Lays out button sprites through GameCore. The layout depends on currentState and boardType,
     * and each early return skips the other draws.
     */
        public static void defineTouchAreas() {
        if (currentState == 16) {
            GameCore.setTouchAreaCount(1);
            // State 16 shows one full-screen sprite and nothing else.
            GameCore.setTouchArea(0, 0, 0, GameCore.screenWidth, GameCore.screenHeight, GameCore.KEY_LEFT_SOFT | GameCore.KEY_FIRE, GameCore.KEY_LEFT_SOFT | GameCore.KEY_FIRE, 0);
            return;
        }
        if (boardType == 0) {
            if (currentState == 10) {
                GameCore.setTouchAreaCount(1);
                // In state 10, only one centred 94x34 button is drawn near the bottom edge,
                // carrying the same key mask as the top-right button.
                GameCore.setTouchArea(0, (GameCore.screenWidth / 2) - 47, (GameCore.screenHeight - 34) - 7, 94, 34, GameCore.KEY_RIGHT_SOFT | GameCore.KEY_CLEAR, GameCore.KEY_RIGHT_SOFT | GameCore.KEY_CLEAR, 2);
                return;
            }
            // pendingSave selects drawing mode 3. It also suppresses the two lower buttons below.
            if (PartyManager.pendingSave) {
                GameCore.setTouchAreaCount(3);
            } else {
                GameCore.setTouchAreaCount(5);
            }
            // The shift applies to the whole sum. For example, with height 480 the sum is
            // 131+106+256 = 493, which shifts to y 246.
            GameCore.setTouchArea(0, GameCore.screenWidth - 224 >> 1, (131 + (GameCore.screenHeight - 374)) + (GameCore.screenHeight - 224) >> 1, 224, 224, GameCore.KEY_FIRE, GameCore.KEY_FIRE, 0);
            // Key mask 4096 matches the key that handleInput turns into phase 10 on board 0.
            GameCore.setTouchArea(1, 5, 5, 34, 34, GameCore.KEY_LEFT_SOFT, GameCore.KEY_LEFT_SOFT, 0);
            GameCore.setTouchArea(2, (GameCore.screenWidth - 34) - 5, 5, 34, 34, GameCore.KEY_RIGHT_SOFT | GameCore.KEY_CLEAR, GameCore.KEY_RIGHT_SOFT | GameCore.KEY_CLEAR, 0);
            if (!PartyManager.pendingSave) {
                GameCore.clearButton(0);
                GameCore.hideButton(0);
                // Buttons 3 and 4 carry key masks 1 and 512. handleInput maps those to phases 14
                // and 15 when no save is pending.
                GameCore.setTouchArea(3, 10, 34 + GameCore.hudOffset, 50, 65, 1L, 1L, 0);
                GameCore.setTouchArea(4, (GameCore.screenWidth - 10) - 50, 34 + GameCore.hudOffset, 50, 65, 512L, 512L, 0);
            }
        } else {
            if (PartyManager.pendingSave) {
                GameCore.setTouchAreaCount(3);
            } else {
                GameCore.setTouchAreaCount(5);
            }
            // Board type 5 uses a 224x168 board whose bottom sits 53 pixels above the screen
            // bottom. In landscape it is pushed right with a 12-pixel margin, and in portrait it
            // is centred.
            if (boardType == 5) {
                GameCore.setTouchArea(0, 
                    GameCore.screenHeight < GameCore.screenWidth ? (GameCore.screenWidth - 224) - 5 - 7 : GameCore.screenWidth - 224 >> 1, 
                    (GameCore.screenHeight - 168) - 52 - 1, 
                    224, 168, GameCore.KEY_FIRE, GameCore.KEY_FIRE, 0);
            } else {
                GameCore.setTouchArea(0, 
                    GameCore.screenHeight < GameCore.screenWidth ? (GameCore.screenWidth - 224) - 5 - 7 : GameCore.screenWidth - 224 >> 1, 
                    GameCore.screenHeight < GameCore.screenWidth ? (GameCore.screenHeight - 26) - 224 >> 1 : (131 + (GameCore.screenHeight - 374)) + (GameCore.screenHeight - 224) >> 1, 
                    224, 224, GameCore.KEY_FIRE, GameCore.KEY_FIRE, 0);
            }
            GameCore.setTouchArea(1, 5, 5, 34, 34, 2L, 2L, 0);
            GameCore.setTouchArea(2, (GameCore.screenWidth - 34) - 5, 5, 34, 34, GameCore.KEY_RIGHT_SOFT | GameCore.KEY_CLEAR, GameCore.KEY_RIGHT_SOFT | GameCore.KEY_CLEAR, 0);
            if (!PartyManager.pendingSave) {
                GameCore.clearButton(0);
                GameCore.hideButton(0);
                GameCore.setTouchArea(3, 5, (GameCore.screenHeight < GameCore.screenWidth ? GameCore.screenHeight : 131 + (GameCore.screenHeight - 374)) - 34 - 10, 34, 34, 1L, 1L, 0);
                GameCore.setTouchArea(4, (GameCore.screenWidth - 34) - 5, (GameCore.screenHeight < GameCore.screenWidth ? GameCore.screenHeight : 131 + (GameCore.screenHeight - 374)) - 34 - 10, 34, 34, 0x200L, 0x200L, 0);
            }
        }
    }

    /**
     * Starts a board. mode selects the layout variant, and any nonzero mode also gives the first
     * move to side 0.
     */
    private static void startLevel(int mode) {
        turnCount = 0;
        fillBoard();
        // refill until the board holds at least one possible move
        while (!hasMoves()) {
            for (int i = 0; i < boardCols; i++) {
                for (int j = 0; j < boardRows; j++) {
                    // Blocked cells survive the refill. Every other cell is emptied so fillBoard
                    // can draw it again.
                    if (grid[i][j] != TILE_BLOCKED) {
                        grid[i][j] = TILE_NONE;
                    }
                }
            }
            fillBoard();
        }
        selY = -1;
        selX = -1;
        // Places the cursor at the centre cell.
        cursorX = boardCols / 2;
        cursorY = boardRows / 2;
        if (mode != 0) {
            currentPlayer = 0;
            opponent = 0;
        }
        switch (mode) {
            case 4: {
                // Variant 4 blocks the whole column 0 after the move check above, so that check
                // ran with column 0 still open.
                for (int k = 0; k < boardCols; k++) {
                    grid[k][0] = TILE_BLOCKED;
                }
                // For each of the first maxHp[0] entries, rolls a spawn tile into slotTargets. A
                // roll of 35, or one equal to the tile already at the mapped cell, is rejected and
                // rolled again.
                for (int slot = 0; slot < maxHp[0]; slot++) {
                    int x = mapSlot(slot);
                    int y = mapRank(slot, maxHp[0]);
                    while (true) {
                        slotTargets[slot] = rollSpawnTile();
                        if (slotTargets[slot] == 35 || slotTargets[slot] == grid[x][y])
                            continue;
                        break;
                    }
                }
                break;
            }
            case 5: {
                // Keeps a centred band of currentHp[0] rows open in column 0 and blocks the rest.
                // For example, boardCols 8 and band 4 give bandStart=2 and bandEnd=6, so rows 0, 1, 6 and 7 are
                // blocked.
                int bandStart = (boardCols - currentHp[0]) / 2;
                int bandEnd = (boardCols + currentHp[0]) / 2;
                for (int x = 0; x < boardCols; x++) {
                    if (x < bandStart || x >= bandEnd) {
                        grid[x][0] = TILE_BLOCKED;
                    }
                }
                break;
            }
        }
        nextState = 2;
    }

    /**
     * mode 0 runs the full start of a turn. Any other mode only advances the turn counter and
     * moves to phase 3.
     */
    private static void runTurn(int mode) {
        if (mode == 0) {
            boolean turnPassed = false;
            if (turnCount > 0) {
                // Counts down every effect duration on both sides. The removal fires on the step
                // that reaches 0.
                for (int side = 0; side < 2; side++) {
                    for (int slot = 0; slot < 10; slot++) {
                        if (effectDurations[side][slot] > 0) {
                            effectDurations[side][slot]--;
                            if (effectDurations[side][slot] == 0) {
                                removeEffect(side, slot, true);
                            }
                        }
                    }
                }
                // Extra turns are spent first. Next, a negative count on opponent is moved back
                // toward 0. Only when neither applies do both side indices flip between 0 and 1,
                // and turnPassed records that the turn really passed.
                if (extraTurns[currentPlayer] > 0) {
                    extraTurns[currentPlayer]--;
                } else if (extraTurns[opponent] < 0) {
                    extraTurns[opponent]++;
                } else {
                    currentPlayer ^= 1;
                    opponent ^= 1;
                    dirtyFlags |= 3;
                    turnPassed = true;
                }
            }
            turnBlocked = false;
            // Effects below act on the side now on move, after any hand-over.
            int side = currentPlayer;
            for (int slot = 0; slot < 10; slot++) {
                switch (effectKinds[side][slot]) {
                    case 3: {
                        // This heal is skipped while any slot of the side holds effect 4 or 18.
                        boolean canHeal = true;
                        for (int j = 0; j < 10 && canHeal; j++) {
                            switch (effectKinds[side][j]) {
                                case 4: 
                                case 18: {
                                    canHeal = false;
                                    break;
                                }
                            }
                        }
                        if (canHeal) {
                            int flatHeal = getEffectValue(side, slot, 0);
                            int hpFactor = getEffectValue(side, slot, 1);
                            int chance = getEffectValue(side, slot, 2);
                            // The roll is 0..99 and passes when it is <= chance. For example, chance 30
                            // passes on 31 of the 100 values.
                            if ((GameCore.random.nextInt() & 2147483647) % 100 <= chance) {
                                heal(side, maxHp[side] * hpFactor + flatHeal);
                            }
                        }
                        break;
                    }
                    case 4: 
                    case 18: {
                        // Damage to the side's own hit points. For example, maxHp 200, percent 5 and flatDamage
                        // 3 give 10+3 = 13.
                        int flatDamage = getEffectValue(side, slot, 0);
                        int percent = getEffectValue(side, slot, 1);
                        applyDamage(side, (maxHp[side] * percent) / 100 + flatDamage, true);
                        break;
                    }
                    case 27: {
                        int turns = getEffectValue(side, slot, 0);
                        // Adds extra turns, which the hand-over logic above spends on later turns.
                        extraTurns[side] += turns;
                        break;
                    }
                    case 28: {
                        // colorMask is a colour mask checked against tileBit for colours 0..4. Bit 32
                        // adds to actionPoints as well.
                        int colorMask = getEffectValue(side, slot, 0);
                        int amount = getEffectValue(side, slot, 1);
                        for (int c = 0; c < 5; c++) {
                            if ((tileBit(c) & colorMask) != 0) {
                                addCharges(side, c, amount);
                            }
                        }
                        if ((colorMask & 32) != 0) {
                            actionPoints[side] += amount;
                        }
                        break;
                    }
                    case 5: {
                        // A blocked turn skips phase 3 below and shows a popup instead.
                        turnBlocked = true;
                        break;
                    }
                    case 30: {
                        int flatDamage = getEffectValue(side, slot, 0);
                        int hpFactor = getEffectValue(side, slot, 1);
                        applyDamage(side ^ 1, maxHp[side ^ 1] * hpFactor + flatDamage, false);
                        break;
                    }
                    case 10: {
                        // Drains drainAmount charges of colour color every turn. The effect ends once that
                        // colour's charge is exactly 0.
                        int drainAmount = getEffectValue(side, slot, 4);
                        if (drainAmount > 0) {
                            int color = getEffectValue(side, slot, 1);
                            addCharges(side, color, -drainAmount);
                            if (charges[side][color] == 0) {
                                removeEffect(side, slot, true);
                            }
                        }
                        break;
                    }
                    case 22: {
                        setEffectValue(side, slot, 0, rollEffectValue(9));
                        setEffectValue(side, slot, 1, rollEffectValue(10));
                        break;
                    }
                    case 31: {
                        int count = getEffectValue(side, slot, 0);
                        count++;
                        setEffectValue(side, slot, 0, count);
                        break;
                    }
                    case 23: {
                        int roll = 1 + (GameCore.random.nextInt() & 2147483647) % 100;
                        setEffectValue(side, slot, 0, roll);
                        break;
                    }
                    case 33: {
                        // reshuffle the board until no matches remain
                        if ((GameCore.random.nextInt() & 2147483647) % 100 < 25) {
                            do {
                                for (int x = 0; x < boardCols; x++) {
                                    for (int y = 0; y < boardRows; y++) {
                                        if (!isBasicEffect(grid[x][y])) {
                                            continue;
                                        }
                                        // allowed excludes the cell's current colour. The loop
                                        // starts at a random colour and steps mod 5 until it finds
                                        // a colour whose tileBit bit is in allowed, so every
                                        // basic tile changes colour.
                                        int allowed = 0x1f & ~tileBit(grid[x][y]);
                                        int color;
                                        for (color = (GameCore.random.nextInt() & 2147483647) % 5; (tileBit(color) & allowed) == 0; color++, color %= 5) {
                                        }
                                        setCell(x, y, color);
                                    }
                                }
                                findAllMatches();
                            } while (actionCount > 0);
                        }
                    }
                }
            }

            // Only results 0 and 1 end the battle. Any other value lets the turn go on.
            switch (outcome()) {
                case 0: {
                    nextState = 14;
                    return;
                }
                case 1: {
                    nextState = 15;
                    return;
                }
            }
            if (!turnBlocked) {
                // Cooldowns of the side now on move tick down only when the turn actually passed
                // to it.
                if (turnPassed) {
                    for (int flatHeal = 0; flatHeal < 5; flatHeal++) {
                        if (spellCooldowns[currentPlayer][flatHeal] > 0) {
                            spellCooldowns[currentPlayer][flatHeal]--;
                        }
                    }
                }
                nextState = 3;
            } else {
                addFloatingText(GameCore.getText(44), 1, 0, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 0, 1, 30, 0, 0);
                startAnimation(6);
            }
            turnCount++;
            // Starts the 90-tick countdown that drives the selection blink in handleInput.
            animTick = 90;
            return;
        }
        turnCount++;
        // alive acts as a one-shot turnPassed. When it is set it is cleared and this turn's increment is
        // undone.
        if (alive[currentPlayer]) {
            alive[currentPlayer] = false;
            turnCount--;
        }
        nextState = 3;
    }

    // Tries every swap in one eighth of the board per call and keeps the best-scoring one.
    private static void scanBestMove() {
        int side = currentPlayer;
        // The side offset and side are passed to computeScore only on board type 0 and unknown
        // types.
        int jitterRange = ((currentPlayer == 0) ? 0 : GameCore.aiScoreJitter);
        int frame = frameCounter;
        if (frame == 0) {
            bestFromX = -1;
            bestFromY = -1;
            bestToX = -1;
            bestToY = -1;
            bestScore = 0;
        }
        boolean skipColumn0 = true;
        // On board type 5, column 0 is never tried as the first cell of a swap.
        if (boardType != 5) {
            skipColumn0 = false;
        }
        // Each call scans totalCells/8 cells starting at frame*step. For example, an 8x8 board
        // scans cells 8*frame..8*frame+7.
        int totalCells = boardRows * boardCols;
        int step = totalCells / 8;
        int start = frame * step;
        int end = start + step;
        for (int idx = start; idx < end; idx++) {
            int row = idx / boardRows;
            int col = idx % boardRows;
            if (skipColumn0 && col == 0) {
                continue;
            }
            if (grid[row][col] == TILE_BLOCKED) {
                continue;
            }
            if (row < boardCols - 1 && grid[row + 1][col] != TILE_BLOCKED) {
                // Each trial swap is undone right after scoring, so the grid is unchanged when the
                // method returns.
                swapCells(row, col, row + 1, col, false);
                // The match window is clamped to the board edges around the two swapped cells.
                recordMatches(
                        0 >= row - 2 ? 0 : row - 2,
                        boardCols - 1 <= row + 1 ? boardCols - 1 : row + 1,
                        0 >= col - 2 ? 0 : col - 2,
                        col);
                if (actionCount > 0) {
                    int score = 0;
                    for (int k = 0; k < actionCount; k++) {
                        switch (boardType) {
                            case 0:
                            default: {
                                score += computeScore(side, k, jitterRange);
                                break;
                            }
                            case 1: {
                                score += unitScore(k);
                                break;
                            }
                            case 4:
                            case 6: {
                                score += unitScoreBase(k);
                                break;
                            }
                            case 2: {
                                score += unitScoreByType(k);
                                break;
                            }
                            case 3: {
                                score += unitScoreNegated(k);
                                break;
                            }
                            case 5: {
                                score += unitScoreUnlocked(k);
                                break;
                            }
                        }
                    }
                    // The first match found is always taken. After that a higher score wins, and
                    // an equal score wins on a coin flip, so ties are picked at random.
                    if (score > bestScore || bestFromX == -1 || (score == bestScore && (GameCore.random.nextInt() & 2147483647) % 2 == 1)) {
                        bestScore = score;
                        bestFromX = row;
                        bestFromY = col;
                        bestToX = row + 1;
                        bestToY = col;
                    }
                }
                swapCells(row, col, row + 1, col, false);
            }
            // A horizontal swap is tried only when the right-hand neighbour exists and is not
            // blocked.
            if (col >= boardRows - 1 || grid[row][col + 1] == TILE_BLOCKED) {
                continue;
            }
            swapCells(row, col, row, col + 1, false);
            recordMatches(
                    0 >= row - 2 ? 0 : row - 2, row,
                    0 >= col - 2 ? 0 : col - 2,
                    boardRows - 1 <= col + 1 ? boardRows - 1 : col + 1);
            if (actionCount > 0) {
                int score = 0;
                for (int k = 0; k < actionCount; k++) {
                    switch (boardType) {
                        case 0:
                        default: {
                            score += computeScore(side, k, jitterRange);
                            break;
                        }
                        case 1: {
                            score += unitScore(k);
                            break;
                        }
                        case 4:
                        case 6: {
                            score += unitScoreBase(k);
                            break;
                        }
                        case 2: {
                            score += unitScoreByType(k);
                            break;
                        }
                        case 3: {
                            score += unitScoreNegated(k);
                            break;
                        }
                        case 5: {
                            score += unitScoreUnlocked(k);
                            break;
                        }
                    }
                }
                if (score > bestScore || bestFromX == -1 || (score == bestScore && (GameCore.random.nextInt() & 2147483647) % 2 == 1)) {
                    bestScore = score;
                    bestFromX = row;
                    bestFromY = col;
                    bestToX = row;
                    bestToY = col + 1;
                }
            }
            swapCells(row, col, row, col + 1, false);
        }
        // The eighth call finishes the search and moves to phase 4, which is where handleInput
        // reads the result.
        if (++frameCounter == 8) {
            animTick = 90;
            nextState = 4;
        }
    }

    /**
     * Handles one input step for the board variant given by mode. The computer side decides its
     * move at once, while the human side moves a cursor and selects two cells.
     */
    private static void handleInput(int mode) {
        // Board 0 with credits above zero jumps straight to phase 16.
        if (mode == 0 && GameCore.credits > 0) {
            GameCore.clearInput();
            nextState = 16;
            return;
        }
        // Each variant 1..6 shows its message once per save slot. A bit in slotFlags records
        // that it was shown and stops it from showing again.
        if (mode == 1 && (PartyManager.slotFlags[PartyManager.currentSlot] & 2) == 0) {
            GameCore.showMessage(1234);
            nextState = 16;
            PartyManager.slotFlags[PartyManager.currentSlot] |= 2;
            GameCore.clearInput();
            return;
        }
        if (mode == 3 && (PartyManager.slotFlags[PartyManager.currentSlot] & 16) == 0) {
            GameCore.showMessage(1236);
            nextState = 16;
            PartyManager.slotFlags[PartyManager.currentSlot] |= 16;
            GameCore.clearInput();
            return;
        }
        if (mode == 2 && (PartyManager.slotFlags[PartyManager.currentSlot] & 64) == 0) {
            GameCore.showMessage(1235);
            nextState = 16;
            PartyManager.slotFlags[PartyManager.currentSlot] |= 64;
            GameCore.clearInput();
            return;
        }
        if (mode == 4 && (PartyManager.slotFlags[PartyManager.currentSlot] & 256) == 0) {
            GameCore.showMessage(1237);
            nextState = 16;
            PartyManager.slotFlags[PartyManager.currentSlot] |= 256;
            GameCore.clearInput();
            return;
        }
        if (mode == 5 && (PartyManager.slotFlags[PartyManager.currentSlot] & 1024) == 0) {
            GameCore.showMessage(1238);
            nextState = 16;
            PartyManager.slotFlags[PartyManager.currentSlot] |= 1024;
            GameCore.clearInput();
            return;
        }
        if (mode == 6 && (PartyManager.slotFlags[PartyManager.currentSlot] & 8192) == 0) {
            GameCore.showMessage(1239);
            nextState = 16;
            PartyManager.slotFlags[PartyManager.currentSlot] |= 8192;
            GameCore.clearInput();
            return;
        }
        // computer-controlled side
        if (currentPlayer == 1) {
            int side = currentPlayer;
            // The card choice is made only once. It stays -1 when neither card 3 nor card 2 passes
            // isSlotFilled.
            if (chosenCards[side] == -1) {
                boolean canPlaceA = isSlotFilled(equippedItems[side][3]);
                boolean canPlaceB = isSlotFilled(equippedItems[side][2]);
                if (canPlaceA && !canPlaceB) {
                    chosenCards[side] = equippedItems[side][3];
                } else if (canPlaceB && !canPlaceA) {
                    chosenCards[side] = equippedItems[side][2];
                } else if (canPlaceB && canPlaceA) {
                    if ((GameCore.random.nextInt() & 2147483647) % 2 == 0) {
                        chosenCards[side] = equippedItems[side][3];
                    } else {
                        chosenCards[side] = equippedItems[side][2];
                    }
                }
            }

            // Checks the five item slots starting at a random one. Empty slots (-1) and slots
            // whose limit mask matches no tile on the board are skipped.
            int offset = (GameCore.random.nextInt() & 2147483647) % 5;
            int item = -1;
            for (int inner = 0; inner < 5; inner++) {
                int slotIdx = (offset + inner) % 5;
                int itemId;
                if ((itemId = spellIds[side][slotIdx]) == -1) {
                    continue;
                }
                boolean eligible = false;
                int mask;
                switch (mask = ItemTable.getTargetMask(itemId)) {
                    default: {
                        for (int index = 0; index < boardRows * boardCols; index++) {
                            int x = index / boardRows;
                            int y = index % boardRows;
                            if ((tileBit(grid[x][y]) & mask) != 0) {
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
                boolean requirementMet = lacksCharges(side, itemId);
                // Slots still on cooldown, and items for which lacksCharges holds, are not
                // used.
                if (spellCooldowns[side][slotIdx] != 0 || requirementMet) {
                    continue;
                }
                // The item is taken with a chance of getUseChance(itemId) percent. If every slot
                // fails, item stays -1.
                if ((GameCore.random.nextInt() & 2147483647) % 100 < ItemTable.getUseChance(itemId)) {
                    item = itemId;
                    break;
                }
            }
            
            aiItem = item;
            int rankBonus = 0;
            // Rank 1 gives a bonus of 50 and rank 2 gives 25. The bonus lowers the chance of
            // playing a card or an item instead of swapping.
            if (PartyManager.slotRank[PartyManager.currentSlot] == 1) {
                rankBonus = 50;
            } else if (PartyManager.slotRank[PartyManager.currentSlot] == 2) {
                rankBonus = 25;
            }
            byte action = 3;
            // A swap scoring 5000 or more is always played. Otherwise the card roll covers
            // -100..100 and must exceed the bonus. For example, rankBonus 50 passes on 50 of 201
            // values.
            if (bestScore < 5000 && ((GameCore.random.nextInt() & 2147483647) % 201) - 100 > rankBonus && ItemDatabase.canPlace(side, chosenCards[side])) {
                action = 1;
            } else if (bestScore < 5000 && ((GameCore.random.nextInt() & 2147483647) % 101) > rankBonus && ItemTable.canPlace(side, aiItem)) {
                action = 2;
            }
            switch (action) {
                case 1: {
                    ItemDatabase.selectedEquipment = chosenCards[currentPlayer];
                    nextState = 13;
                    break;
                }
                case 2: {
                    ItemTable.selectedItem = aiItem;
                    // Phases 22 and 104 keep the previous targetTileMask.
                    if (ItemTable.selectedItem != 22 && ItemTable.selectedItem != 104) {
                        targetTileMask = ItemTable.getTargetMask(ItemTable.selectedItem);
                    }
                    // A limit of 0 needs no target and goes to phase 12. Any other limit goes to
                    // target picking in phase 11 with the selection cleared.
                    switch (targetTileMask) {
                        case 0: {
                            nextState = 12;
                            actionPending = true;
                            return;
                        }
                        default: {
                            selX = -1;
                            selY = -1;
                            nextState = 11;
                            actionPending = true;
                            return;
                        }
                    }
                }
                case 3: {
                    // Loads the stored best swap as the two selected cells, then moves to phase 5.
                    selX = bestFromX;
                    selY = bestFromY;
                    cursorX = bestToX;
                    cursorY = bestToY;
                    nextState = 5;
                    startAnimation(6);
                    break;
                }
            }
            // Reached only by the card and swap actions, because the item action returns above.
            actionPending = true;
            return;
        }
        if (animTick > 0) {
            if (mode == 0) {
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
        // refused. Entering states 3 and 4 hides the cursor (-1); the first arrow key shows it
        // again on the centre cell, where startLevel puts it.
        if ((cursorX == -1 || cursorY == -1) && GameCore.isKeyPressed(0x78000L)) {
            cursorX = boardCols / 2;
            cursorY = boardRows / 2;
            actionPending = true;
        } else if (GameCore.isKeyPressed(GameCore.KEY_UP)) {
            if (cursorY < boardRows - 1 && grid[cursorX][cursorY + 1] != TILE_BLOCKED) {
                cursorY++;
                actionPending = true;
            }
        } else if (GameCore.isKeyPressed(GameCore.KEY_DOWN)) {
            int minX = 0;
            switch (mode) {
                case 2: {
                    // On board 2 the left limit grows with the turn count. For example, turnCount
                    // 5 gives a minimum column of 2.
                    minX = (turnCount - 1) / 2;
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
            if (cursorY > minX && grid[cursorX][cursorY - 1] != TILE_BLOCKED) {
                cursorY--;
                actionPending = true;
            }
        } else if (GameCore.isKeyPressed(GameCore.KEY_LEFT)) {
            if (cursorX > 0 && grid[cursorX - 1][cursorY] != TILE_BLOCKED) {
                cursorX--;
                actionPending = true;
            }
        } else if (GameCore.isKeyPressed(GameCore.KEY_RIGHT)) {
            if (cursorX < boardCols - 1 && grid[cursorX + 1][cursorY] != TILE_BLOCKED) {
                cursorX++;
                actionPending = true;
            }
        }
        // A first cell is selected and the cursor now points elsewhere, so a swap between the two
        // is attempted. This happens only while no popup is active or the popup is in phase 3.
        if (selX != -1 && selY != -1 && (selX != cursorX || selY != cursorY)) {
            positionSprites();
            if (GameCore.activePopup == -1 || GameCore.popupPhase == 3) {
                int x1 = selX;
                int y1 = selY;
                int x2 = cursorX;
                int y2 = cursorY;
                boolean canSwap = false;
                if (x1 != -1 && y1 != -1 && x2 != -1 && y2 != -1) {
                    if (grid[x1][y1] != TILE_BLOCKED && grid[x2][y2] != TILE_BLOCKED) {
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
                    nextState = 5;
                    return;
                } else {
                    // An adjacent swap that makes no match shows a popup near the row. A distant
                    // cursor just drops the selection without a popup.
                    if ((selX - cursorX > 0 ? selX - cursorX : -(selX - cursorX)) + (selY - cursorY > 0 ? selY - cursorY : -(selY - cursorY)) == 1) {
                        short[] message = GameCore.getText(43);
                        // Example: originY 100, boardHeight 224, cellHeight 28 and cursorX 2 give
                        // 100+224-56-14 = 254.
                        int rowY = (originY + boardHeight) - (selY * cellHeight) - (cellHeight / 2);
                        int boardBottom = ((131 + (GameCore.screenHeight - 374)) + (GameCore.screenHeight - 224) >> 1) + 224;
                        int boardTop = (131 + (GameCore.screenHeight - 374)) + (GameCore.screenHeight - 224) >> 1;
                        // The popup is clipped to the same vertical span that defineTouchAreas
                        // gives the board sprite for this board type.
                        if (boardType == 5) {
                            boardTop = (GameCore.screenHeight - 168) - 52 - 1;
                            boardBottom = (GameCore.screenHeight - 168) - 52 - 1 + 168;
                        }
                        // A popup within 28 pixels of the board bottom is lifted 28 pixels.
                        if (rowY >= (originY + boardHeight - 28)) {
                            rowY -= 28;
                        }
                        addFloatingTextClipped(message, 0, 0, GameCore.screenWidth >> 1, rowY, 0, 1, 30, 0, 0, boardTop, boardBottom);
                    }
                    selX = -1;
                    selY = -1;
                }
            }
        }
        // The select key cancels an existing selection. With no selection, it selects the cursor
        // cell unless that cell is blocked or empty.
        if (GameCore.isKeyPressed(GameCore.KEY_FIRE)) {
            if (selX != -1) {
                selX = -1;
                selY = -1;
                return;
            } else if (cursorX >= 0 && cursorY >= 0 && grid[cursorX][cursorY] != TILE_BLOCKED && grid[cursorX][cursorY] != TILE_NONE) {
                positionSprites();
                selX = cursorX;
                selY = cursorY;
                return;
            }
        } else {
            if (GameCore.isKeyPressed(GameCore.KEY_LEFT_SOFT)) {
                // Phase 10 is reachable only on board 0, which matches the single button
                // defineTouchAreas shows in state 10.
                if (mode == 0) {
                    nextState = 10;
                    clearFloatingTexts();
                }
                return;
            }
            // These keys match the masks of buttons 3 and 4. They end the battle with phase 14 or
            // 15, the same codes runTurn sets from outcome.
            if (!PartyManager.pendingSave && GameCore.isKeyPressed(1L)) {
                nextState = 14;
                return;
            }
            if (!PartyManager.pendingSave && GameCore.isKeyPressed(512L)) {
                nextState = 15;
            }
        }
    }

    /*
     * Runs the turn cycle of a grid-based battle board shared between two sides. `grid` holds tile
     * codes indexed as [x][y], and every update moves the flow by writing a number into `nextState` that
     * other code dispatches on. `updateSwapCheck` clears lines and fires the board events,
     * `endTurn` settles pending damage and picks the next state for each board type, and `selectCell`
     * and `readyBattleAction` handle choosing a cell and using an item. `onWin`, `onLose` and
     * `updateBattleMenu` connect the board to results, saving and two-player input. All state is static,
     * so only one board exists at a time.
     */

	/**
	 * A comboCount of exactly 5 with a nonzero boardType fires that board's event. Example for type 1
	 * on a 40-cell board with 35 cells already tile 7: free is 5, count is min(10, 5) = 5, and the
	 * loop places 4 more tile-7 cells at random cells that do not hold 7. Type 2 picks its y from
	 * turnCount / 2 up to boardCols - 1, so with turnCount 4 and boardCols 8 the six rows 2..7 are
	 * eligible. Clearing lines afterwards raises comboCount by one, and the method always leaves
	 * nextState at 7.
	 */
		private static void updateSwapCheck(int mode) {
		if (mode == 0) {
			textDelays[0] = textDelays[1] = 0;
		}
		selX = selY = -1;
		if (comboCount == 5 && boardType != 0) {
			short[] title = GameCore.getText(5);
			short[] message = null;
			int style = 0;
			switch (boardType) {
			case 1: {
				int free = boardCols * boardRows - countTiles(7);
				int count = 10 <= free ? 10 : free;
				for (int n = 1; n < count; n++) {
					int x;
					int y;
					do {
						x = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (boardCols - 1 + 1);
						y = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (boardRows - 1 + 1);
					} while (grid[x][y] == 7);
					setCell(x, y, 7);
				}
				message = GameCore.getText(6);
				break;
			}
			case 2:
				for (int n = 0; n < 2; n++) {
					int x;
					int y;
					int tile;
					do {
						x = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (boardCols - 1 + 1);
						y = turnCount / 2
								+ (GameCore.random.nextInt() & 0x7FFFFFFF) % (boardRows - 1 - turnCount / 2 + 1);
					} while ((tile = grid[x][y]) == TILE_BLOCKED || tile == 22 || tile == 23);
					setCell(x, y, 23);
				}
				message = GameCore.getText(7);
				style = 1;
				break;
			case 3:
				currentHp[0] = maxHp[0];
				message = GameCore.getText(8);
				break;
			case 4:
			case 5:
			case 6:
				reduceWait(5);
				message = GameCore.getText(9);
				break;
			default:
				break;
			}
			int y = GameCore.screenHeight >> 1;
			addFloatingText(title, 1, 0, GameCore.screenWidth >> 1, y, 0, -1, 15, 0, 0);
			GameCore.setFont(1);
			y += GameCore.lineHeight;
			addFloatingText(message, 0, style, GameCore.screenWidth >> 1, y, 0, -1, 15, 0, 0);
		}
		// The line search runs after the event, so tiles placed by the event count toward the
		// lines found here.
		findAllMatches();
		if (actionCount > 0) {
			resolveActions();
			// the fifth bingo in normal mode drops a bonus tile next to the line
			if (++comboCount == 5 && boardType == 0) {
				xpReward += 100;
				// The bonus tile goes at an offset taken from the sixth field of the first line
				// found; which branch runs depends on the sign of that offset.
				int offset = actions[0][5] / 2 + 1;
				int x = actions[0][3];
				int y = actions[0][4];
				if (offset > 0) {
					setCell(x + offset, y, rollSpawnFrom(1));
				} else {
					setCell(x, y - offset, rollSpawnFrom(1));
				}
				alive[currentPlayer] = true;
				short[] title = GameCore.getText(5);
				int textY = GameCore.screenHeight >> 1;
				addFloatingText(title, 1, 0, GameCore.screenWidth >> 1, textY, 0, -1, 15, 0, 0);
				GameCore.setFont(1);
				textY += GameCore.lineHeight;
				addFloatingText(GameCore.getText(10), 0, 0, GameCore.screenWidth >> 1, textY, 0, -1, 15, 0, 0);
				GameCore.setFont(0);
				GameCore.setTextColor(0);
				textY += GameCore.lineHeight;
				addFloatingText(GameCore.getText(11), 0, 0, GameCore.screenWidth >> 1, textY, 0, -1, 15, 0, 0);
				textY += GameCore.lineHeight;
				addFloatingText(GameCore.getText(14), 0, 0, GameCore.screenWidth >> 1, textY, 0, -1, 15, 0, 0);
			}
		}
		nextState = 7;
	}

	/**
	 * Mode 0 is the two-sided battle. Once the turn is finished, each side's pending damage may be
	 * cut by a counter roll: reduced is max(1, (damage + 1) * rate / 100). For example, damage 9
	 * at rate 30 gives 10 * 30 / 100 = 3, leaving 6, while rate 5 gives 0, which is raised to 1.
	 * The guard is capped at the remaining damage, so dealt damage is never negative, and HP is
	 * floored at 0. The other modes (1 to 6) settle only side 0 and end the stage when a counter
	 * or a limit runs out.
	 */
	private static void endTurn(int mode) {
		if (mode == 0) {
			if (hasNoMatches()) {
				for (int side = 0; side < 2; side++) {
					int before = pendingDamage[side];
					if (pendingDamage[side] != 0) {
						int damage = pendingDamage[side];
						int remaining = pendingDamage[side];
						// chance to reduce the incoming damage and trigger the counter skills
						if (0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % 100 < getChance(side)) {
							int reduced = 1 >= (damage + 1) * getCounterRate(side) / 100 ? 1
									: (damage + 1) * getCounterRate(side) / 100;
							remaining = damage - reduced;
							// Every slot holding skill type 13 reacts to the reduction and
							// receives factor * reduced + flatBonus.
							for (int slot = 0; slot < 10; slot++) {
								switch (effectKinds[side][slot]) {
								case 13: {
									int factor = getEffectValue(side, slot, 0);
									int flatBonus = getEffectValue(side, slot, 1);
									applyDamage(getEffectValue(side, slot, 2), factor * reduced + flatBonus, true);
									break;
								}
								default:
									break;
								}
							}
						}
						pendingDamage[side] = remaining;
					}
					int after = pendingDamage[side];
					if (before > 0 || after > 0) {
						// A counter can bring the damage to 0, for example damage 1 reduced by 1.
						// In that case nothing is shown and no type 19 skills fire.
						if (pendingDamage[side] != 0) {
							int reducedBy = before - after;
							int guard;
							if ((guard = absorbDamage(side, after)) > after) {
								guard = after;
							}
							int dealt = after - guard;
							currentHp[side] = 0 >= currentHp[side] - dealt ? 0 : currentHp[side] - dealt;
							pendingDamage[side] = 0;
							drawDamageNumbers(side, before, reducedBy, guard, dealt);
							if (currentHp[side] <= 0) {
								tryRevive(side);
							}
							// Type 19 slots fire only when the side survives the hit.
							if (currentHp[side] > 0) {
								for (int slot = 0; slot < 10; slot++) {
									switch (effectKinds[side][slot]) {
									case 19: {
										int value = getEffectValue(side, slot, 0);
										addEffect(getEffectValue(side, slot, 1), value, getEffectValue(side, slot, 2),
												animations[side][slot]);
										break;
									}
									default:
										break;
									}
								}
							}
						}
					}
				}
				int result;
				// Outcome checks come first, in a fixed order: result 0 leads to 14, result 1 to
				// 15, no legal move to 9, then a pending special bingo grants one more step (state
				// 3).
				if ((result = outcome()) == 0) {
					nextState = 14;
					return;
				}
				if (result == 1) {
					nextState = 15;
					return;
				}
				if (!hasMoves()) {
					nextState = 9;
					return;
				}
				if (cascadeStarted) {
					GameCore.playSound(2);
					cascadeStarted = false;
				}
				if (alive[currentPlayer]) {
					alive[currentPlayer] = false;
					nextState = 3;
					return;
				}
				nextState = 2;
				return;
			}
			nextState = 6;
			if (cascadeStarted) {
				GameCore.playSound(2);
				cascadeStarted = false;
				return;
			}
		} else {
			// In every non-battle mode, lines left on the board send the flow back to state 6
			// before any mode rule is applied.
			findAllMatches();
			if (actionCount > 0) {
				nextState = 6;
				return;
			}
			switch (mode) {
			case 1:
				currentHp[0] -= pendingDamage[0];
				pendingDamage[0] = 0;
				if (currentHp[0] <= 0) {
					nextState = 14;
					turnCount++;
					return;
				}
				if (turnCount >= turnLimit) {
					nextState = 15;
					turnCount++;
					return;
				}
				if (!hasMoves()) {
					nextState = 9;
					return;
				}
				nextState = 2;
				return;
			case 2:
				// every second turn another row is filled from the top
				if (turnCount % 2 == 0) {
					// Filled rows advance down from the top. At turnCount 4, row 1 becomes tile
					// 18, and a cursor resting on that row is pushed one row down.
					int row = turnCount / 2 - 1;
					for (int x = 0; x < boardCols; x++) {
						setCell(x, row, TILE_BLOCKED);
					}
					if (cursorY == row) {
						cursorY++;
					}
				}
				// The stage ends in state 14 once turnCount reaches twice the row count or no
				// move is left.
				if (turnCount < 2 * boardRows && hasMoves()) {
					nextState = 2;
					return;
				}
				nextState = 14;
				turnCount++;
				return;
			case 3:
				if (currentHp[0] > 0 && turnCount < turnLimit) {
					boolean allEmpty = true;
					// State 14 is chosen when none of side 0's five charges is
					// positive.
					for (int n = 0; n < 5; n++) {
						if (charges[0][n] > 0) {
							allEmpty = false;
							break;
						}
					}
					if (allEmpty) {
						nextState = 14;
						turnCount++;
						return;
					}
					if (!hasMoves()) {
						nextState = 9;
						return;
					}
					nextState = 2;
					return;
				}
				nextState = 15;
				turnCount++;
				return;
			case 4:
				// Only the first maxHp[0] targets are checked. Each match lowers
				// currentHp[0] by one and shows text 52, plus text 53 with the remaining count
				// while it is still above zero.
				for (int n = 0; n < maxHp[0]; n++) {
					if (slotTargets[n] > 0) {
						int x = mapSlot(n);
						int y = mapRank(n, maxHp[0]);
						if (grid[x][y] == slotTargets[n]) {
							slotTargets[n] = -slotTargets[n];
							currentHp[0]--;
							addFloatingText(GameCore.getText(52), 1, 0, GameCore.screenWidth >> 1,
									(GameCore.screenHeight >> 1) + 37, 0, -1, 30, 0, 0);
							if (currentHp[0] > 0) {
								GameCore.setArg(MSG_ARG, "" + currentHp[0]);
								addFloatingText(GameCore.getText(53), 0, 0, GameCore.screenWidth >> 1,
										GameCore.screenHeight >> 1, 0, 1, 30, 0, 0);
							}
						}
					}
				}
				currentHp[0] -= pendingDamage[0];
				pendingDamage[0] = 0;
				if (currentHp[0] <= 0) {
					nextState = 14;
					turnCount++;
					return;
				}
				if (turnCount >= turnLimit) {
					nextState = 15;
					turnCount++;
					return;
				}
				if (!hasMoves()) {
					nextState = 9;
					return;
				}
				nextState = 2;
				return;
			case 5:
				currentHp[0] -= pendingDamage[0];
				if (currentHp[0] <= 0) {
					nextState = 14;
					turnCount++;
					return;
				}
				if (turnCount >= turnLimit) {
					nextState = 15;
					turnCount++;
					return;
				}
				// At this point pendingDamage[0] still holds the amount just subtracted, so the
				// remaining-count text appears only after a real hit.
				if (currentHp[0] > 0 && pendingDamage[0] > 0) {
					GameCore.setArg(MSG_ARG, "" + currentHp[0]);
					addFloatingText(GameCore.getText(53), 0, 0, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1,
							0, 1, 30, 0, 0);
				}
				pendingDamage[0] = 0;
				if (!hasMoves()) {
					nextState = 9;
					return;
				}
				nextState = 2;
				return;
			case 6:
				currentHp[0] -= pendingDamage[0];
				if (currentHp[0] <= 0) {
					nextState = 14;
					turnCount++;
					return;
				}
				if (turnCount >= turnLimit) {
					nextState = 15;
					turnCount++;
					return;
				}
				if (!hasMoves()) {
					nextState = 9;
					return;
				}
				nextState = 2;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Makes up to six passes. Each pass takes a random linear cell index (x = pos / boardRows, y = pos
	 * % boardRows) and scans forward cyclically to the first non-empty, non-special tile, which it
	 * clears with an effect. nothingRemoved stays false after any success, so the loop stops early
	 * only when the first pass finds nothing. In that case the board is refilled until a move
	 * exists. Mode 0 then also zeroes both sides' charges and goes to state 8.
	 */
	private static void removeRandomTiles(int mode) {
		int total = boardCols * boardRows;
		boolean nothingRemoved = true;
		for (int n = 0; n < 6; n++) {
			int pos = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (total - 1 + 1);
			for (int k = 0; k < total; k++) {
				int x = pos / boardRows;
				int y = pos % boardRows;
				int tile;
				if ((tile = grid[x][y]) != TILE_NONE && !isBlocked(tile)) {
					addCellSprite(x, y, 2, encodeSlot(tile));
					setCell(x, y, TILE_NONE);
					nothingRemoved = false;
					break;
				}
				pos = (pos + 1) % total;
			}
			if (nothingRemoved) {
				break;
			}
		}
		startAnimation(2);
		if (nothingRemoved) {
			// nothing left to remove: rebuild the board until a move is possible
			do {
				fillBoard();
			} while (!hasMoves());
			if (mode == 0) {
				for (int n = 0; n < 5; n++) {
					charges[0][n] = charges[1][n] = 0;
				}
				nextState = 8;
				cascadeStarted = false;
			} else {
				nextState = 2;
			}
		}
		actionPending = true;
	}

	/**
	 * Bit 1 of resultFlags marks the result; bit 4 is added when the XP gained levels up. In
	 * modes other than 0 the result screen opens only when resultEnabled is set; otherwise the
	 * game resets, saves and changes to scene 1.
	 */
	private static void onWin(int mode) {
		if (mode == 0) {
			GameCore.resultFlags = 0;
			computeRewards();
			GameCore.resultFlags |= 1;
			if (PartyManager.gainExperience(xpReward)) {
				GameCore.resultFlags |= 4;
			}
			PartyManager.addGold(goldReward);
			saveData();
			GameCore.openResult();
			return;
		}
		if (GameCore.resultEnabled) {
			GameCore.resultFlags = 0;
			computeRewards();
			GameCore.resultFlags |= 1;
			if (mode == 2) {
				// For example, rewardBase 50 with classIds[1] at 7 gives xpReward 50 * 7
				// / 10 = 35, using integer division.
				xpReward = GameCore.rewardBase * classIds[1] / 10;
			}
			if (PartyManager.gainExperience(xpReward)) {
				GameCore.resultFlags |= 4;
			}
			PartyManager.addGold(goldReward);
			saveData();
			GameCore.openResult();
			return;
		}
		reset();
		saveData();
		GameCore.setState(1);
		GameCore.showMessage(46);
	}

	/**
	 * Sets bit 2 and ORs its flags into whatever resultFlags already holds, without clearing it
	 * first as `onWin` does.
	 */
	private static void onLose(int mode) {
		if (mode == 0) {
			computeRewards();
			GameCore.resultFlags |= 2;
			if (PartyManager.gainExperience(xpReward)) {
				GameCore.resultFlags |= 4;
			}
			saveData();
			GameCore.openResult();
			return;
		}
		computeRewards();
		if (GameCore.resultEnabled && PartyManager.gainExperience(xpReward)) {
			GameCore.resultFlags |= 4;
		}
		saveData();
		if (GameCore.resultEnabled) {
			reset();
			GameCore.showMessage(29);
			return;
		}
		reset();
		GameCore.setState(1);
		GameCore.showMessage(46);
	}

	/**
	 * Polls the battle menu (state 10). The back keys close a detail view, or else the menu and
	 * return to state 3; key 2 on the second menu opens its detail view.
	 */
	private static void updateBattleMenu() {
		updateAnimations();
		updateFloatingTexts();
		if (GameCore.openMenuCount == 0) {
			openBattleMenu();
			return;
		}
		GameCore.menuIndex = -1;
		if (GameCore.isKeyPressed(GameCore.KEY_RIGHT_SOFT | GameCore.KEY_CLEAR)) {
			if (!showingDetail) {
				GameCore.closeMenu();
				nextState = 3;
				actionPending = true;
				return;
			}
			if (GameCore.openMenuCount > 1) {
				GameCore.menus[1].active = false;
			}
			showingDetail = false;
			if (GameCore.menus[0].cursor != 0) {
				GameCore.setSoftKeys(154, 136);
				return;
			}
		} else {
			if (GameCore.openMenuCount > 1 && !showingDetail) {
				if (GameCore.menus[1].pollInput() == -3) {
					return;
				}
				if (GameCore.isKeyPressed(2L)) {
					showingDetail = true;
					GameCore.setSoftKeys(154, 136);
					ItemTable.textBoxShown = false;
					GameCore.menus[1].active = true;
					return;
				}
			}
			if (showingDetail) {
				if (ItemTable.textBoxShown) {
					GameCore.redraw();
				}
				return;
			}
			GameCore.menus[0].pollInput();
			if (GameCore.openMenuCount == 1) {
				return;
			}
			boolean local = true;
			// Any local command above 1 makes the remote command be applied as non-local.
			if (GameCore.menus[0].cursor > 1) {
				local = false;
			}
			if (GameCore.menus[1].changed) {
				// The remote value is treated as a move when the local command is 0 or 2, and as a
				// command otherwise.
				if (GameCore.menus[0].cursor != 0 && GameCore.menus[0].cursor != 2) {
					selectSkillEntry(GameCore.menus[1].cursor, local);
				} else {
					selectMenuEntry(GameCore.menus[1].cursor);
				}
			}
		}
		updateSoftKeys();
	}

	/**
	 * On turn 1 the cell is chosen by the same cyclic scan from a random start as in
	 * `removeRandomTiles`, taking the first cell whose flags meet targetTileMask; the state then
	 * moves to 12. On the player's turn, the cursor keys move within the board bounds and the
	 * confirm key 16384 selects the cursor cell.
	 */
	private static void selectCell() {
		if (currentPlayer == 1) {
			// the opponent picks a random matching cell
			int total = boardRows * boardCols;
			int pos = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (total - 1 + 1);
			for (int n = 0; n < total; n++) {
				int x = pos / boardRows;
				int y = pos % boardRows;
				if ((tileBit(grid[x][y]) & targetTileMask) != 0) {
					selX = x;
					selY = y;
					break;
				}
				pos = (pos + 1) % total;
			}
			nextState = 12;
			return;
		}
		// A cursor hidden on entering states 3 and 4 (-1) comes back on the centre cell at the
		// first arrow or select key.
		if ((cursorX == -1 || cursorY == -1) && GameCore.isKeyPressed(0x7C000L)) {
			cursorX = boardCols / 2;
			cursorY = boardRows / 2;
			actionPending = true;
			return;
		}
		if (GameCore.isKeyPressed(GameCore.KEY_UP)) {
			if (cursorY < boardRows - 1) {
				cursorY++;
				actionPending = true;
				return;
			}
		} else if (GameCore.isKeyPressed(GameCore.KEY_DOWN)) {
			if (cursorY > 0) {
				cursorY--;
				actionPending = true;
				return;
			}
		} else if (GameCore.isKeyPressed(GameCore.KEY_LEFT)) {
			if (cursorX > 0) {
				cursorX--;
				actionPending = true;
				return;
			}
		} else if (GameCore.isKeyPressed(GameCore.KEY_RIGHT)) {
			if (cursorX < boardCols - 1) {
				cursorX++;
				actionPending = true;
				return;
			}
		} else {
			if (GameCore.isKeyPressed(GameCore.KEY_FIRE)) {
				selX = cursorX;
				selY = cursorY;
				switch (targetTileMask) {
				// A mask of -1 accepts any cell, including tiles whose flags are 0, which the bit
				// test below would reject.
				case -1:
					nextState = 12;
					break;
				default:
					if ((tileBit(grid[selX][selY]) & targetTileMask) != 0) {
						nextState = 12;
					}
					break;
				}
				actionPending = true;
				return;
			}
			if (GameCore.isKeyPressed(GameCore.KEY_RIGHT_SOFT | GameCore.KEY_CLEAR)) {
				selX = selY = -1;
				nextState = 4;
				return;
			}
		}
	}

	/**
	 * Runs across successive calls, with frameCounter counting the phase. Phase 0 starts the
	 * item-name text off screen on the user's side and moves it by a fifth of the screen width per
	 * step. Phase 1 rolls the hit: a random value in 0..99 that is at most guard - accuracy shows
	 * text 45 at the target, with no charge cost paid and no item consumed. A negative difference
	 * can therefore never trigger it.
	 */
	private static void readyBattleAction() {
		if (frameCounter == 0) {
			int item = ItemTable.selectedItem;
			GameCore.setFont(1);
			// Subtraction binds tighter than the shift, so the whole sum is halved. At
			// screenHeight 374 this is (374 + 131 - 224) >> 1 = 140, plus 80, giving 220.
			int y = (GameCore.screenHeight + (131 + (GameCore.screenHeight - 374)) - 224 >> 1) + 56 + 5 + 37 - 18;
			int x;
			int dx;
			if (currentPlayer == 0) {
				x = -GameCore.screenWidth / 2;
				dx = GameCore.screenWidth / 5;
			} else {
				x = GameCore.screenWidth + GameCore.screenWidth / 2;
				dx = -GameCore.screenWidth / 5;
			}
			short[] name;
			addFloatingText(name = GameCore.toChars(GameCore.glyphsToString(GameCore.getText(item + 3904)).toUpperCase()), 1, 0,
					x, y, dx, 0, 5, 0, 0);
			addFloatingText(name, 1, 0, GameCore.screenWidth / 2, y, 0, 0, 4, 5, 0);
			addFloatingText(name, 1, 0, GameCore.screenWidth / 2, y, dx, 0, 4, 10, 0);
			startAnimation(15);
		} else if (frameCounter == 1) {
			int slot = ItemTable.findSlot(currentPlayer, ItemTable.selectedItem);
			int durability;
			if ((durability = ItemTable.getCooldown(ItemTable.selectedItem, currentPlayer)) > 0) {
				spellCooldowns[currentPlayer][slot] = durability;
			}
			int accuracy = PartyManager.getLuck(currentPlayer);
			int guard = PartyManager.getSpirit(opponent);
			if (0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % 100 <= guard - accuracy) {
				GameCore.setFont(0);
				GameCore.setTextColor(0);
				int textX = panelX(opponent);
				int textY = panelY();
				short[] text = GameCore.getText(45);
				int halfWidth = GameCore.getTextWidth(45) >> 1;
				// keep the text inside the screen
				if (textX - halfWidth < 5) {
					textX = halfWidth + 5 + 1;
				} else if (textX + halfWidth > (GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 1) - 5) {
					textX = (GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 1) - 5 - halfWidth - 1;
				}
				addFloatingText(text, 0, 0, textX, textY, 0, 0, 10, 0, opponent == 0 ? 1 : 2);
			} else {
				if (durability == -1) {
					spellCooldowns[currentPlayer][slot] = -1;
				}
				int[] cost = ItemTable.getChargeCost(ItemTable.selectedItem);
				for (int chargeSlot = 0; chargeSlot < 5; chargeSlot++) {
					addCharges(currentPlayer, chargeSlot, -cost[chargeSlot]);
				}
				ItemTable.useItem(ItemTable.selectedItem);
			}
			dirtyFlags |= 8;
			nextState = 6;
			actionPending = true;
			startAnimation(1);
		}
		frameCounter++;
	}

	/**
	 * Writes without a bounds check, so x must be below columns and y below rows.
	 */
	public static void setCell(int x, int y, int type) {
		grid[x][y] = type;
	}

	/**
	 * Bit 1 of dirtyFlags redraws the left half-panel and bit 2 the right one, each 131 +
	 * (screenHeight - 374) pixels tall. Each bit is cleared after drawing, so a panel is repainted
	 * only when flagged again.
	 */
	private static void paintIndicators(Graphics graphics) {
		if ((dirtyFlags & 1) != 0) {
			drawPanel(graphics, 0, 0, GameCore.screenWidth >> 1, 131 + (GameCore.screenHeight - 374));
			dirtyFlags &= ~1;
		}
		if ((dirtyFlags & 2) != 0) {
			drawPanel(graphics, 1, GameCore.screenWidth >> 1, GameCore.screenWidth >> 1,
					131 + (GameCore.screenHeight - 374));
			dirtyFlags &= ~2;
		}
	}

    /*
     * Runs one two-sided battle screen, where index 0 of every per-side array is the party member and
     * index 1 is the enemy. initEncounter fills those arrays from PartyManager, GameCore and
     * ItemDatabase, applies per-level overrides, picks who moves first and switches to screen 70.
     * drawPanel draws each side's half of the top band from the same arrays. showItemMenu and
     * showSkillMenu fill GameCore's shared menu arrays. selectMenuEntry turns a menu row into the
     * ItemTable or ItemDatabase selection, and confirmSelection turns a placeable selection into
     * nextState with actionPending set.
     */

    /**
     * The top band is 131 + (screenHeight - 374) pixels high, so 400 gives 157; the panel lays
     * out, in order, the background, portrait, softkey icon, HP text, name box, five charge icons,
     * wait counter and three stat badges. Portrait screens (height >= width) and landscape ones
     * use different positions.
     */
        private static void drawPanel(Graphics graphics, int side, int x, int width, int height) {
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
        if (turnCount > 0 && side == 0 && GameCore.screenHeight < GameCore.screenWidth && (131 + (GameCore.screenHeight - 374)) - 15 - 5 - 28 - 28 < 0) {
            GameCore.setFont(2);
            graphics.setColor(0x15100D);
            graphics.fillRect(65, (131 + (GameCore.screenHeight - 374)) - 15 - 5 - 28 - 28 - GameCore.lineHeight, 28, 28);
            GameCore.setFont(0);
            GameCore.setTextColor(0);
        }
        // Narrows drawing to the area passed in; the softkey icons below reset the clip to the
        // full screen first, because they sit at the screen corners.
        graphics.setClip(x, 0, width, height);
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        int pressed;
        if (side == 0) {
            // The portrait is chosen by the current member's class and look, and is drawn 10
            // pixels in from the left under the name line.
            GameCore.resources[PartyManager.portraitSheets[PartyManager.slotClass[PartyManager.currentSlot]][PartyManager.slotPortrait[PartyManager.currentSlot]]].drawFrame(graphics, 0, 10, 34 + GameCore.lineHeight, 0);
            if (currentState != 10 && currentState != 11) {
                // Frame 67 is the pressed look, shown while softkey 1 is held or on blink ticks.
                pressed = GameCore.pressedSoftkey == 1 || blinkFlag && animTick % 4 == 1 ? 1 : 0;
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                GameCore.resources[12].drawFrame(graphics, pressed != 0 ? 67 : 66, 8, 9, 0);
            }
        } else {
            GameCore.resources[GameCore.levelResources[levelIndex]].drawFrame(graphics, 0, GameCore.screenWidth - 10 - 50, 34 + GameCore.lineHeight, 0);
            if (currentState != 10) {
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                // Softkey 2 held picks 69, or 71 in state 11; otherwise 68, or 70 in state 11.
                GameCore.resources[12].drawFrame(graphics, GameCore.pressedSoftkey == 2 ? currentState == 11 ? 71 : 69 : currentState == 11 ? 70 : 68, GameCore.screenWidth - 8 - 27, 9, 0);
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
        GameCore.drawText(graphics, GameCore.toChars(new StringBuffer().append(cur).append(" / ").append(max).toString()), labelX + labelW / 2, 22 + GameCore.lineHeight / 2, 3);
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        int nameX = side == 0 ? 0 : GameCore.screenWidth >> 1;
        int nameW = (GameCore.screenWidth >> 1) - 10;
        // The box height is the wrapped line count times GameCore.lineHeight, so a name that wraps to two
        // lines gets two rows.
        GameCore.drawTextBox(graphics, sideNames[side], nameX + 5, 34, nameW, GameCore.countLines(sideNames[side], nameW) * GameCore.lineHeight, 0, 1);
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
            GameCore.resources[20].drawFrame(graphics, icon, iconX, iconY, 0);
            short[] valueLabel = GameCore.toChars(new StringBuffer().append("").append(n).toString());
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
        if (turnLimit > 0 && side == 0) {
            // The counter counts down as turnCount grows: with turnLimit 25 and turnCount 5 it
            // shows 21.
            int remaining = turnLimit - turnCount + 1;
            GameCore.resources[20].drawFrame(graphics, 99, statX + 14, topY + 14, 0);
            GameCore.setFont(2);
            GameCore.drawText(graphics, GameCore.toChars(new StringBuffer().append("").append(remaining).toString()), statX + 14, topY + 14, 3);
            GameCore.setFont(0);
            GameCore.setTextColor(0);
        }
        int stat = actionPoints[side];
        int bottomY = 131 + (GameCore.screenHeight - 374) - 15 - 5 - 28;
        GameCore.resources[20].drawFrame(graphics, 10, statX, bottomY, 0);
        GameCore.setFont(2);
        GameCore.drawText(graphics, GameCore.toChars(new StringBuffer().append("").append(stat).toString()), statX + 14, bottomY + 14, 3);
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        // The second stat column hugs the screen centre, 33 pixels left of it for the player and 5
        // pixels right of it for the enemy.
        iconX = side == 0 ? 0 + (GameCore.screenWidth >> 1) - 5 - 28 : (GameCore.screenWidth >> 1) + 5;
        stat = getDefense(side);
        GameCore.resources[20].drawFrame(graphics, 67, iconX + 14, topY + 14, 0);
        GameCore.setFont(2);
        GameCore.drawText(graphics, GameCore.toChars(new StringBuffer().append("").append(stat).toString()), iconX + 14, topY + 14, 3);
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        stat = getAttack(side);
        GameCore.resources[20].drawFrame(graphics, 68, iconX + 14, bottomY + 14, 0);
        GameCore.setFont(2);
        GameCore.drawText(graphics, GameCore.toChars(new StringBuffer().append("").append(stat).toString()), iconX + 14, bottomY + 14, 3);
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        GameCore.setFont(0);
        GameCore.setTextColor(0);
    }

    /**
     * Builds a four-command row, actions 100 to 103 in three columns, in a 34-pixel strip just
     * under the top band. It then shows the player's item list in the area below that strip.
     */
    private static void openBattleMenu() {
        GameCore.clearMenu();
        GameCore.setMenuArea(0, 0 + (131 + (GameCore.screenHeight - 374)), GameCore.screenWidth, 34);
        showingDetail = false;
        GameCore.menuMode = 3;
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
     * spellIds ids (kind 1, looked up in ItemTable). A row is enabled only when canPlace allows
     * it for that side.
     */
    public static void showItemMenu(boolean isPlayer) {
        ItemDatabase.menuSide = isPlayer ? 0 : 1;
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        // The list runs from 34 pixels below the band to 41 pixels above the screen bottom; with a
        // height of 400 that is y 191 and a height of 168.
        GameCore.setMenuArea(0, 0 + (131 + (GameCore.screenHeight - 374)) + 34, GameCore.screenWidth, GameCore.screenHeight - 34 - 7 - (0 + (131 + (GameCore.screenHeight - 374)) + 34));
        GameCore.openMenuCount = 1;
        GameCore.menuMode = 4;
        GameCore.menuFlags = 16;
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
        if ((weapon = equippedItems[isPlayer ? 0 : 1][3]) != -1) {
            GameCore.menuLabels[GameCore.menuCount] = ItemDatabase.getDisplayName(weapon);
            GameCore.menuIcons[GameCore.menuCount] = ItemDatabase.getIconFrame(weapon);
            GameCore.menuValues[GameCore.menuCount] = weapon;
            GameCore.menuKinds[GameCore.menuCount] = 0;
            GameCore.menuEnabled[GameCore.menuCount] = ItemDatabase.canPlace(isPlayer ? 0 : 1, weapon);
            if (isPlayer) {
                GameCore.menuItemActions[GameCore.menuCount] = 104;
            }
            GameCore.menuCount++;
        }
        int offhand;
        if ((offhand = equippedItems[isPlayer ? 0 : 1][2]) != -1) {
            GameCore.menuLabels[GameCore.menuCount] = ItemDatabase.getDisplayName(offhand);
            GameCore.menuIcons[GameCore.menuCount] = ItemDatabase.getIconFrame(offhand);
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
            if ((itemId = spellIds[isPlayer ? 0 : 1][i]) != -1) {
                GameCore.menuLabels[GameCore.menuCount] = ItemTable.getName(itemId);
                GameCore.menuIcons[GameCore.menuCount] = ItemTable.getIconFrame(itemId);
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
            updateSoftKeys();
            return;
        }
        GameCore.setSoftKeys(154, 136);
    }

    /**
     * Lists the side's skills, taken from slots whose effectKinds entry is nonzero; the label is
     * the glyph text in animations and the value is the slot index. All rows are kind 2 and
     * disabled, so this list is only for viewing.
     */
    public static void showSkillMenu(boolean isPlayer) {
        ItemDatabase.menuSide = isPlayer ? 0 : 1;
        ItemTable.selectedItem = -1;
        ItemDatabase.selectedEquipment = -1;
        GameCore.setMenuArea(0, 0 + (131 + (GameCore.screenHeight - 374)) + 34, GameCore.screenWidth, GameCore.screenHeight - 34 - 7 - (0 + (131 + (GameCore.screenHeight - 374)) + 34));
        GameCore.openMenuCount = 1;
        GameCore.menuMode = 4;
        GameCore.menuFlags = 16;
        GameCore.menuValues = new int[10];
        GameCore.menuKinds = new int[10];
        GameCore.menuEnabled = new boolean[10];
        GameCore.menuLabels = new String[10];
        for (int i = 0; i < 10; i++) {
            if (effectKinds[isPlayer ? 0 : 1][i] != 0) {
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
        GameCore.setSoftKeys(154, 136);
    }

    /**
     * Clears all three selections, then sets at most one of them from the row's kind. Kind 2 and
     * unknown kinds leave all three at -1; skill rows go through selectSkillEntry instead.
     */
    private static void selectMenuEntry(int index) {
        ItemTable.selectedItem = -1;
        ItemDatabase.selectedEquipment = -1;
        ItemDatabase.selectedEffect = -1;
        switch (GameCore.menuKinds[index]) {
        case 0:
            ItemDatabase.selectedEquipment = GameCore.menuValues[index];
            return;
        case 1:
            ItemTable.selectedItem = GameCore.menuValues[index];
            break;
        default:
            break;
        }
    }

    /**
     * With effectKinds {0, 3, 0, 5}, index 1 skips slots 0 and 2, counts slot 1 as 0 and slot 3 as
     * 1, and so selects skill 3; an index past the last skill leaves selectedSkill at -1.
     */
    private static void selectSkillEntry(int index, boolean isPlayer) {
        ItemTable.selectedItem = -1;
        ItemDatabase.selectedEquipment = -1;
        ItemDatabase.selectedEffect = -1;
        int position = -1;
        // the index counts only the skills that are present
        for (int i = 0; i < 10; i++) {
            if (effectKinds[isPlayer ? 0 : 1][i] != 0 && index == ++position) {
                ItemDatabase.selectedEffect = i;
                return;
            }
        }
    }

    /**
     * Offers softkey 135 only when GameCore.openMenuCount is above 1, the first menu's cursor is on row 0 and
     * the selected item can be placed by the player. With no selection in that case the softkeys
     * are left as they were; every other case gets 154.
     */
    private static void updateSoftKeys() {
        if (GameCore.openMenuCount > 1 && GameCore.menus[0].cursor == 0) {
            if (ItemTable.selectedItem != -1) {
                if (ItemTable.canPlace(0, ItemTable.selectedItem)) {
                    GameCore.setSoftKeys(135, 136);
                    return;
                }
                GameCore.setSoftKeys(154, 136);
                return;
            }
            if (ItemDatabase.selectedEquipment != -1) {
                if (ItemDatabase.canPlace(0, ItemDatabase.selectedEquipment)) {
                    GameCore.setSoftKeys(135, 136);
                    return;
                }
                GameCore.setSoftKeys(154, 136);
                return;
            }
        } else {
            GameCore.setSoftKeys(154, 136);
        }
    }

    /**
     * Reads the row under the cursor of menus[1]. An ItemTable item with target type 0 goes to
     * state 12 at once; any other target type clears selX and selY and goes to state 11 so a cell
     * can be picked. A placeable ItemDatabase item goes to state 13, and anything that cannot be
     * placed leaves the state alone.
     */
    static void confirmSelection() {
        selectMenuEntry(GameCore.menus[1].cursor);
        if (ItemTable.selectedItem != -1) {
            if (ItemTable.canPlace(0, ItemTable.selectedItem)) {
                switch (targetTileMask = ItemTable.getTargetMask(ItemTable.selectedItem)) {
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
        } else if (ItemDatabase.selectedEquipment != -1 && ItemDatabase.canPlace(0, ItemDatabase.selectedEquipment)) {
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
        chosenBoardType = 0;
        xpReward = 0;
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
        turnLimit = 0;
        turnCount = 0;
        byte[][] items = buildSpawnTable(1);
        setSpawnTable(0, items, (byte) items.length);
        byte[][] enemyItems = buildSpawnTable(2);
        setSpawnTable(1, enemyItems, (byte) enemyItems.length);
        layoutBoard();
        allocArrays();
        String name = PartyManager.slotNames[PartyManager.currentSlot];
        sideNames[0] = GameCore.toChars(name);
        classIds[0] = PartyManager.slotLevels[PartyManager.currentSlot];
        currentHp[0] = maxHp[0] = PartyManager.computeMaxHp();
        chosenCards[0] = -1;
        for (int i = 0; i < 5; ++i) {
            bonusCounts[0][i] = PartyManager.getAttack(i, 0);
            charges[0][i] = PartyManager.getDefense(i, 0);
            magicByColor[0][i] = PartyManager.getMagic(i, 0);
        }
        // The five charges use slots 0 to 4, and slot 5 of the same source supplies actionPoints.
        actionPoints[0] = PartyManager.getDefense(5, 0);
        int j;
        for (j = 0; j < 6; ++j) {
            equippedItems[0][j] = PartyManager.getEquippedItem(j);
        }
        for (j = 0; j < 5; ++j) {
            // Skills are copied in PartyManager.activeSpells order, and the remaining slots are filled with -1 so
            // the item list skips them.
            if (j < PartyManager.activeSpellCount) {
                spellIds[0][j] = PartyManager.learnedSpells[PartyManager.activeSpells[j]];
            } else {
                spellIds[0][j] = -1;
            }
        }
        updateAffinity(0);
        defenseBase[0] = PartyManager.getLuck(0);
        attackBase[0] = PartyManager.getSpellPower(0);
        name = GameCore.getString(1384 + levelIndex);
        sideNames[1] = GameCore.toChars(name);
        classIds[1] = GameCore.enemyClass;
        currentHp[1] = maxHp[1] = GameCore.enemyHitPoints();
        chosenCards[1] = -1;
        for (j = 0; j < 5; ++j) {
            bonusCounts[1][j] = PartyManager.getAttack(j, 1);
            charges[1][j] = PartyManager.getDefense(j, 1);
            magicByColor[1][j] = PartyManager.getMagic(j, 1);
        }
        // the enemy gets each equipment slot by chance
        for (j = 0; j < 6; ++j) {
            // The roll is 0 to 99, so a chance of 30 equips the slot 30 percent of the time; 0
            // never equips it and 100 always does.
            if (0 + ((GameCore.random.nextInt() & 0x7FFFFFFF) % 100) < GameCore.enemyItemChances[j]) {
                int tier = ItemDatabase.getBase(GameCore.enemyItemSpecs[j]);
                int type = ItemDatabase.getTier(GameCore.enemyItemSpecs[j]);
                int faction = ItemDatabase.getQuality(GameCore.enemyItemSpecs[j]);
                equippedItems[1][j] = ItemDatabase.pickItem(tier, j, classIds[1], faction, type);
            } else {
                equippedItems[1][j] = -1;
            }
        }
        // An enemy item in slot 3 whose equipment slot is 50 is copied into slot 2 as well.
        if (equippedItems[1][3] != -1 && ItemDatabase.getEquipSlot(equippedItems[1][3]) == 50) {
            equippedItems[1][2] = equippedItems[1][3];
        }
        for (j = 0; j < 5; ++j) {
            spellIds[1][j] = GameCore.enemySkills[j];
        }
        updateAffinity(1);
        defenseBase[1] = PartyManager.getLuck(1);
        attackBase[1] = PartyManager.getSpellPower(1);
        GameCore.heroAppearance = GameCore.appearanceFor(PartyManager.slotClass[PartyManager.currentSlot]);
        applyItemEffect(1, GameCore.enemyEffect);
        switch (levelIndex) {
        case 0:
            applyItemEffect(1, 1);
            for (j = 0; j < 5; ++j) {
                spellIds[1][j] = -1;
            }
            break;
        case 3:
            applyItemEffect(1, 5);
            equippedItems[0][2] = 10007;
            equippedItems[0][3] = 10007;
            break;
        case 4:
            applyItemEffect(0, 3);
            applyItemEffect(1, 2);
            setSpawnValue(9, (byte) 0);
            setSpawnValue(10, (byte) 0);
            setSpawnValue(2, (byte) 50);
            equippedItems[0][3] = 10026;
            equippedItems[0][2] = 10026;
            for (j = 0; j < 5; ++j) {
                spellIds[0][j] = -1;
            }
            // Only the current HP is cut, so the panel shows 25 against the unchanged maximum.
            currentHp[1] = 25;
            break;
        case 42:
            equippedItems[0][2] = 10014;
            equippedItems[0][3] = 10014;
            break;
        case 59:
            if (GameCore.storyMode) {
                equippedItems[0][3] = 10002;
                equippedItems[0][2] = 10002;
            }
            break;
        case 70:
            maxHp[1] = 999;
            currentHp[1] = 999;
            setSpawnValue(8, (byte) 75);
            setSpawnValue(9, (byte) 0);
            setSpawnValue(10, (byte) 0);
            for (j = 0; j < 5; ++j) {
                spellIds[0][j] = -1;
            }
            equippedItems[0][3] = 10009;
            equippedItems[0][2] = 10009;
            // These two levels start a countdown of 25 with turnCount at 0.
            turnLimit = 25;
            break;
        case 71:
            maxHp[1] = 999;
            currentHp[1] = 999;
            equippedItems[0][3] = -1;
            equippedItems[0][2] = -1;
            for (j = 0; j < 5; ++j) {
                spellIds[0][j] = -1;
            }
            spellIds[0][0] = 132;
            setSpawnValue(9, (byte) 0);
            setSpawnValue(10, (byte) 0);
            turnLimit = 25;
            break;
        default:
            break;
        }
        GameCore.prepareBattle();
        // On levels 54 and 45 the enemy always opens. Elsewhere it opens only when extraTurns[1] is not
        // negative and its initiative beats the filter value, and a tie is settled by a coin flip.
        if (levelIndex == 54 || levelIndex == 45) {
            currentPlayer = 1;
        } else {
            currentPlayer = 0;
            if (extraTurns[1] >= 0) {
                int filter = PartyManager.getStatRank(1);
                if (GameCore.initiative[1] > filter) {
                    currentPlayer = 1;
                } else if (GameCore.initiative[1] == filter) {
                    if (0 + ((GameCore.random.nextInt() & 0x7FFFFFFF) % 2) == 1) {
                        currentPlayer = 1;
                    }
                }
            }
        }
        opponent = currentPlayer ^ 1;
        nextState = 1;
        GameCore.clearInput();
        playBattleSound(GameCore.bossBattle, true);
        GameCore.setState(70);
    }

    /**
     * Plays nothing unless soundMode is 1 or 3. bossBattle always plays 32772; otherwise the track
     * comes from battleMusicIds, moving to the next entry when advance is set. With two entries,
     * battleMusicIndex 1 steps to 2 and wraps to 0, and an entry of -1 is skipped.
     */
    private static void playBattleSound(boolean bossBattle, boolean advance) {
        if (GameCore.soundMode != 1 && GameCore.soundMode != 3) {
            return;
        }
        if (bossBattle) {
            GameCore.playSound(32772, -1);
        } else {
            if (advance) {
                ++battleMusicIndex;
            }
            if (battleMusicIndex == battleMusicIds.length) {
                battleMusicIndex = 0;
            }
            if (battleMusicIds[battleMusicIndex] != -1) {
                GameCore.playSound(battleMusicIds[battleMusicIndex], -1);
            }
        }
    }

    /**
     * Turns a status number into one bit of a mask: 0 to 4 give 1 to 16, and 8, 9 and 10 give 32,
     * 64 and 128. Any other status, 5 to 7 included, gives 0, so it adds nothing to a mask.
     */
    public static int tileBit(int status) {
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

    private static int panelX(int side) {
        // The portraits are drawn at x 10 and at screenWidth - 60, so adding 25 gives the middle
        // of a 50-pixel-wide portrait.
        return (side == 0 ? 10 : GameCore.screenWidth - 10 - 50) + 25;
    }

    private static int panelY() {
        // Measured from the portrait's top at 34 + GameCore.lineHeight, moved down 32 and back up half a
        // text line.
        return 34 + GameCore.lineHeight + 32 - (GameCore.lineHeight >> 1);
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
        int lines = GameCore.countLines(title = GameCore.toChars(GameCore.glyphsToString(ItemDatabase.getNameChars(itemId)).toUpperCase()), GameCore.screenWidth);
        int lineHeight = GameCore.lineHeight;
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
        addFloatingText(title, 1, 0, startX, y, speed, 0, 5, 0, 0);
        addFloatingText(title, 1, 0, GameCore.screenWidth / 2, y, 0, 0, 4, 5, 0);
        addFloatingText(title, 1, 0, GameCore.screenWidth / 2, y, speed, 0, 4, 10, 0);
        // Extra lines start below however many lines the title wraps to in the bold font.
        int lineY = y + lines * lineHeight;
        if (amount > 0) {
            String suffix = GameCore.glyphsToString(GameCore.getText(46));
            short[] amountText;
            addFloatingText(amountText = GameCore.toChars(new StringBuffer().append(amount).append(suffix).toString()), 0, 0, startX, lineY, speed, 0, 5, 0, 0);
            addFloatingText(amountText, 0, 0, GameCore.screenWidth / 2, lineY, 0, 0, 4, 5, 0);
            addFloatingText(amountText, 0, 0, GameCore.screenWidth / 2, lineY, speed, 0, 4, 10, 0);
            lineY += GameCore.lineHeight;
        }
        if (showHint) {
            short[] hint;
            addFloatingText(hint = GameCore.getText(47), 0, 0, startX, lineY, speed, 0, 5, 0, 0);
            addFloatingText(hint, 0, 0, GameCore.screenWidth / 2, lineY, 0, 0, 4, 5, 0);
            addFloatingText(hint, 0, 0, GameCore.screenWidth / 2, lineY, speed, 0, 4, 10, 0);
            GameCore.redraw();
        }
    }

    /*
     * Keeps per-character combat state in parallel static arrays indexed by character: hit points,
     * charge slots, stats and a ten-slot table of active effects, each slot holding a kind, a
     * duration, a permanence flag and a data array. addEffect places effects into free slots, and
     * removeEffect clears a slot and also compacts that character's packed cost list. The stat getters
     * fold matching effects into base values. Damage and healing change currentHp and queue floating
     * sprites, stacked through the per-character kinds offset. Several scoring helpers rank rows of
     * actions, and a ready-bit mask tracks which slots are usable.
     */

	// Sets one bit per usable skill or item slot; true when a slot has just become usable
		private static boolean updateReadyMask() {
		byte previous = readyMask;
		int i;
		for (i = 0; i < 5; i++) {
			if (ItemTable.canPlace(0, spellIds[0][i]))
				readyMask |= 1 << i;
			else
				readyMask &= ~(1 << i);
		}
		// The loop leaves i at 5, so item slot 3 sets bit 5 and, after the increment, item slot 2
		// sets bit 6.
		if (ItemDatabase.canPlace(0, equippedItems[0][3]))
			readyMask |= 1 << i;
		else
			readyMask &= ~(1 << i);
		i++;
		if (ItemDatabase.canPlace(0, equippedItems[0][2]))
			readyMask |= 1 << i;
		else
			readyMask &= ~(1 << i);
		// Only bits that went from 0 to 1 count: previous 0b0000001 and now 0b0000011 gives
		// ~previous & readyMask = 0b10, so the result is true. Bits that only cleared give false.
		if ((~previous & readyMask) != 0)
			return true;
		return false;
	}

	/**
	 * Maps 0..5 to 2, 5, 1, 6, 0, 7. Any other input falls through to 0, the same result as input
	 * 4.
	 */
	private static int mapSlot(int i) {
		int k = 0;
		switch (i) {
		case 0:
			k = 2;
			break;

		case 1:
			k = 5;
			break;

		case 2:
			k = 1;
			break;

		case 3:
			k = 6;
			break;

		case 4:
			k = 0;
			break;

		case 5:
			k = 7;
			break;
		}
		return k;
	}

	private static int unitScore(int row) {
		// All scorers start from the product of columns 1 and 2. Column 5 adds 100 when its
		// absolute value is at least 5, or 50 when it is exactly 4. Example: 3*4=12, a living type
		// gives 36, and column 5 = -5 gives 136.
		int score = actions[row][1] * actions[row][2];
		if (isDamageTile(actions[row][0]))
			score *= 3;
		if ((actions[row][5] <= 0 ? -actions[row][5] : actions[row][5]) >= 5)
			score += 0x64;
		else if ((actions[row][5] <= 0 ? -actions[row][5] : actions[row][5]) >= 4)
			score += 0x32;
		return score;
	}

	private static int unitScoreByType(int row) {
		int score = actions[row][1] * actions[row][2];
		switch (actions[row][0]) {
		// Type 20 doubles the product and type 21 triples it. Types 22 and 23 square it and then
		// scale it, by 150 and by 750: a product of 2 with type 22 gives 2*2*150 = 600.
		case 20:
			score <<= 1;
			break;

		case 21:
			score *= 3;
			break;

		case 22:
			score *= score * 0x96;
			break;

		case 23:
			score *= score * 0x96 * 5;
			break;
		}
		if ((actions[row][5] <= 0 ? -actions[row][5] : actions[row][5]) >= 5)
			score += 0x64;
		else if ((actions[row][5] <= 0 ? -actions[row][5] : actions[row][5]) >= 4)
			score += 0x32;
		return score;
	}

	/**
	 * Columns 0 and 1 give 2, and columns 4 and 5 give 6. Columns 2 and 3 give 4 when j exceeds 3,
	 * otherwise 5. Any other i gives 0.
	 */
	private static int mapRank(int i, int j) {
		int k = 0;
		switch (i) {
		case 0:
		case 1:
			k = 2;
			break;

		case 2:
		case 3:
			if (j > 3)
				k = 4;
			else
				k = 5;
			break;

		case 4:
		case 5:
			k = 6;
			break;
		}
		return k;
	}

	private static int unitScoreUnlocked(int row) {
		int score = actions[row][1] * actions[row][2];
		if ((actions[row][5] >= 0 ? actions[row][5] : -actions[row][5]) >= 5)
			score += 0x64;
		else if ((actions[row][5] >= 0 ? actions[row][5] : -actions[row][5]) >= 4)
			score += 0x32;
		// The bonus is added before this multiply, so it is scaled as well: 12+50 = 62 becomes
		// 6200 when column 4 is 0.
		if (actions[row][4] == 0)
			score *= 100;
		return score;
	}

	private static int unitScoreNegated(int row) {
		int score = actions[row][1] * actions[row][2];
		// The bonus is added after the negation, so a living row with product 12 and bonus 100
		// scores -1200+100 = -1100.
		if (isDamageTile(actions[row][0]))
			score *= -100;
		if ((actions[row][5] <= 0 ? -actions[row][5] : actions[row][5]) >= 5)
			score += 0x64;
		else if ((actions[row][5] <= 0 ? -actions[row][5] : actions[row][5]) >= 4)
			score += 0x32;
		return score;
	}

	private static int unitScoreBase(int row) {
		int score = actions[row][1] * actions[row][2];
		if ((actions[row][5] <= 0 ? -actions[row][5] : actions[row][5]) >= 5)
			score += 0x64;
		else if ((actions[row][5] <= 0 ? -actions[row][5] : actions[row][5]) >= 4)
			score += 0x32;
		return score;
	}

	public static int addEffect(int charIndex, int effectKind, int duration, short[] data) {
		// Same as the five-argument form with permanent set to false.
		return addEffect(charIndex, effectKind, duration, data, false);
	}

	public static int addEffect(int charIndex, int effectKind, int duration, short[] data, boolean permanent) {
		// First pass: while any slot holds kind 14, kinds 5 and 0x22 are refused with -1 before
		// anything changes.
		for (int l = 0; l < 10; l++) {
			switch (effectKinds[charIndex][l]) {
			case 14:
				if (effectKind == 5 || effectKind == 0x22)
					return -1;
				break;
			}
		}

		// Second pass: it looks for an existing slot of the same kind whose data has identical
		// contents. A nonzero, non-permanent duration that does not exceed the stored duration is
		// rejected. Otherwise the old slot is cleared silently, and only the first match is
		// handled.
		for (int l = 0; l < 10; l++)
			if (effectKinds[charIndex][l] == effectKind) {
				short[] existing = animations[charIndex][l];
				boolean sameData = existing.length == data.length;
				if (sameData)
					for (int index = 0; index < existing.length; index++)
						if (existing[index] != data[index]) {
							sameData = false;
							break;
						}

				if (sameData) {
					if (duration != 0 && !permanent && duration <= effectDurations[charIndex][l])
						return -1;
					removeEffect(charIndex, l, false);
					break;
				}
			}

		// Third pass: the first slot with level 0 is free. The data array is stored by reference
		// and the slot index is returned, or -1 when all ten slots are taken.
		for (int l = 0; l < 10; l++)
			if (effectKinds[charIndex][l] == 0) {
				effectKinds[charIndex][l] = effectKind;
				effectDurations[charIndex][l] = duration;
				effectPermanent[charIndex][l] = permanent;
				animations[charIndex][l] = data;
				if (GameCore.gameState == 70)
					GameCore.playSound(4);
				return l;
			}

		return -1;
	}

	/**
	 * Clears one slot. withSound chooses whether sound 7 plays, which addEffect turns off when it
	 * replaces a slot.
	 */
	private static void removeEffect(int charIndex, int slot, boolean withSound) {
		effectKinds[charIndex][slot] = 0;
		effectDurations[charIndex][slot] = 0;
		effectPermanent[charIndex][slot] = false;
		animations[charIndex][slot] = null;
		// Cost entries are stored as [slot, length, values...] and end at -1
		for (int pos = 0; pos < 100;) {
			int entrySlot = effectArgs[charIndex][pos];
			if (entrySlot == -1)
				break;
			int length = effectArgs[charIndex][pos + 1];
			if (entrySlot == slot) {
				// Example with [3,2,a,b,5,1,c,-1,...] while removing slot 5: the first entry moves
				// pos to 4, then next = 4+2+1 = 7. Elements 7..99 shift to 4..96, and 97..99 are
				// refilled with -1.
				int next = pos + 2 + length;
				System.arraycopy(effectArgs[charIndex], next, effectArgs[charIndex], pos, 100 - next);
				for (int fill = (100 - next) + pos; fill < 100; fill++)
					effectArgs[charIndex][fill] = -1;

				break;
			}
			pos += length + 2;
		}

		if (withSound)
			GameCore.playSound(7);
	}

	public static void removeEffectById(int charIndex, int kind) {
		// Removes every slot of that kind, not just the first, and plays the sound once per slot.
		for (int slot = 0; slot < 10; slot++)
			if (effectKinds[charIndex][slot] == kind)
				removeEffect(charIndex, slot, true);

	}

	public static void removeNonPermanent(int charIndex) {
		for (int slot = 0; slot < 10; slot++)
			if (effectKinds[charIndex][slot] != 0 && !effectPermanent[charIndex][slot])
				removeEffect(charIndex, slot, true);

	}

	public static void applyDamage(int side, int damage, boolean immediate) {
		// With immediate false the amount only accumulates in pendingDamage and HP is untouched.
		if (!immediate) {
			pendingDamage[side] += damage;
			return;
		}
		// Only damage minus the absorbDamage part reaches HP. Example: damage=30 and absorbed=10 take 20 HP and
		// display 30, icon 49 and then 20.
		int absorbed = absorbDamage(side, damage);
		if (absorbed > damage)
			absorbed = damage;
		int dealt = damage - absorbed;
		currentHp[side] -= dealt;
		currentHp[side] = 0 >= currentHp[side] ? 0 : currentHp[side];
		drawDamageNumbers(side, damage, 0, absorbed, dealt);
		// This also fires when HP was already 0 before the hit.
		if (currentHp[side] <= 0)
			tryRevive(side);
	}

	public static void heal(int side, int amount) {
		// restored ends up as the amount actually restored. At 90/100, a heal of 25 briefly makes 115,
		// then restored = 25-15 = 10 and HP is capped at 100. At full HP nothing is drawn.
		int restored = amount;
		currentHp[side] += amount;
		if (currentHp[side] > maxHp[side]) {
			restored -= currentHp[side] - maxHp[side];
			currentHp[side] = maxHp[side];
		}
		if (restored != 0) {
			GameCore.setFont(0);
			GameCore.setTextColor(0);
			int x = panelX(side);
			int y = panelY();
			int dirtyMask = side != 0 ? 2 : 1;
			addFloatingText(GameCore.toChars("+" + restored), 0, 0, x, y, 0, 0, 10, textDelays[side], dirtyMask);
			// Each queued sprite raises this character's offset by 10, so the next floating number
			// does not overlap it.
			textDelays[side] += 10;
		}
	}

	private static int getDefense(int side) {
		// Effects stack in slot order, so percentages apply to the running total. Kind 8: 50 with
		// 20% and +5 gives 50+10+5 = 65. Kind 31 adds a fifth of its value, for example 30*2/10 =
		// 6. Negative totals clamp to 0.
		int value = defenseBase[side];
		for (int slot = 0; slot < 10; slot++) {
			int kind = effectKinds[side][slot];
			if (kind == 8) {
				int percent = getEffectValue(side, slot, 0);
				int bonus = getEffectValue(side, slot, 1);
				value += value * percent / 100 + bonus;
			} else if (kind == 31) {
				int amount = getEffectValue(side, slot, 0);
				value += amount * 2 / 10;
			}
		}

		if (value <= 0)
			return 0;
		return value;
	}

	public static int getAttack(int side) {
		// Kinds 6 and 0x22 add value 0 as a percent plus value 1 as a flat amount. Kind 23 adds
		// value 0 flat. The result never goes below 0.
		int value = attackBase[side];
		for (int slot = 0; slot < 10; slot++) {
			int kind = effectKinds[side][slot];
			if (kind == 6) {
				int percent = getEffectValue(side, slot, 0);
				int bonus = getEffectValue(side, slot, 1);
				value += value * percent / 100 + bonus;
			} else if (kind == 23) {
				int amount = getEffectValue(side, slot, 0);
				value += amount;
			} else if (kind == 0x22) {
				int percent = getEffectValue(side, slot, 0);
				int bonus = getEffectValue(side, slot, 1);
				value += value * percent / 100 + bonus;
			}
		}

		if (value <= 0)
			return 0;
		return value;
	}

	public static void addCharges(int charIndex, int slot, int amount) {
		// The result is clamped to [0, bonusCounts]: 8 charges plus 5 with a cap of 10 gives 10.
		charges[charIndex][slot] += amount;
		if (charges[charIndex][slot] > bonusCounts[charIndex][slot])
			charges[charIndex][slot] = bonusCounts[charIndex][slot];
		else if (charges[charIndex][slot] < 0)
			charges[charIndex][slot] = 0;
	}

	public static int getModifiedValue(int charIndex, int baseValue) {
		// Starts from the luck rank. Each kind 7 slot adds pct of (baseValue+value) plus bonus,
		// with value 0 as the flat part here. Example: base 100, value 2, pct 10, bonus 3 gives 2
		// + 102*10/100 + 3 = 15.
		int value = PartyManager.getLuckRank(charIndex);
		for (int l = 0; l < 10; l++) {
			switch (effectKinds[charIndex][l]) {
			case 7:
				int bonus = getEffectValue(charIndex, l, 0);
				int pct = getEffectValue(charIndex, l, 1);
				value += (baseValue + value) * pct / 100 + bonus;
				break;

			default:
				break;
			}
		}

		return value;
	}

	public static void expireEffects(int charIndex) {
		for (int slot = 0; slot < 10; slot++)
			switch (effectKinds[charIndex][slot]) {
			case 7:
				removeEffect(charIndex, slot, true);
				break;

			// The kind 15 value 0 names the character whose charges drain. Each of its five slots
			// loses rank*50/100, truncated toward zero, so rank 3 removes 1, and addCharges stops
			// at 0.
			case 15:
				int item = ItemDatabase.selectedEquipment;
				int rank = PartyManager.getSkillRank(item, charIndex);
				int owner = getEffectValue(charIndex, slot, 0);
				for (int k = 0; k < 5; k++)
					addCharges(owner, k, -(rank * 50) / 100);

				removeEffect(charIndex, slot, true);
				break;
			}

	}

	/**
	 * value must equal the effect value 0 exactly; it is not a lower bound.
	 */
	public static boolean hasEffectWithValue(int charIndex, int kind, int value) {
		boolean found = false;
		for (int l = 0; l < 10; l++)
			if (kind == effectKinds[charIndex][l] && value == getEffectValue(charIndex, l, 0)) {
				found = true;
				break;
			}

		return found;
	}

	public static boolean hasEffect(int charIndex, int level) {
		boolean found = false;
		for (int l = 0; l < 10; l++)
			if (level == effectKinds[charIndex][l]) {
				found = true;
				break;
			}

		return found;
	}

	private static int getChance(int charIndex) {
		// The default is 50. A kind 12 slot replaces it rather than adding, so the last such slot
		// wins. The result is capped at 75, with no lower bound.
		int chance = 50;
		for (int slot = 0; slot < 10; slot++)
			switch (effectKinds[charIndex][slot]) {
			case 12:
				chance = getEffectValue(charIndex, slot, 0);
				break;

			default:
				break;
			}

		if (75 <= chance)
			chance = 75;
		return chance;
	}

	/**
	 * In applyDamage, absorbed carries the drained part and dealt carries the HP actually lost. countered
	 * is passed as 0 there.
	 */
	private static void drawDamageNumbers(int side, int damage, int countered, int absorbed, int dealt) {
		int x = panelX(side);
		int y = panelY();
		GameCore.setFont(0);
		GameCore.setTextColor(0);
		int dirtyMask = side != 0 ? 2 : 1;
		// Text mode 1 is set only to measure the width of the large label, then reset.
		GameCore.setFont(1);
		int valLabelW = GameCore.stringWidth("" + damage) >> 1;
		GameCore.setFont(0);
		GameCore.setTextColor(0);
		int labelX = x;
		// The right edge is screenWidth rounded down to even, minus 5. Example: width 240,
		// half-label 10 and x=232 gives 242 > 235, so labelX = 235-10-1 = 224.
		if (x - valLabelW < 5)
			labelX = 5 + valLabelW + 1;
		else if (x + valLabelW > (GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 1) - 5)
			labelX = ((GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 1) - 5) - valLabelW - 1;
		addFloatingText(GameCore.toChars("" + damage), 1, 0, labelX, y, 0, 0, 10, textDelays[side], dirtyMask);
		textDelays[side] += 10;
		// The icons clamp and reuse x itself, so the final number is drawn at the x the last icon
		// produced.
		if (countered > 0) {
			int halfW = GameCore.getTextWidth(48) >> 1;
			if (x - halfW < 5)
				x = 5 + halfW + 1;
			else if (x + halfW > (GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 1) - 5)
				x = ((GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 1) - 5) - halfW - 1;
			addFloatingText(GameCore.getText(48), 0, 0, x, y, 0, 0, 10, textDelays[side], dirtyMask);
			textDelays[side] += 10;
		}
		if (absorbed > 0) {
			int halfW = GameCore.getTextWidth(49) >> 1;
			if (x - halfW < 5)
				x = 5 + halfW + 1;
			else if (x + halfW > (GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 1) - 5)
				x = ((GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 1) - 5) - halfW - 1;
			addFloatingText(GameCore.getText(49), 0, 0, x, y, 0, 0, 10, textDelays[side], dirtyMask);
			textDelays[side] += 10;
		}
		// The second number appears only when some of the damage was drained.
		if (damage != dealt) {
			addFloatingText(GameCore.toChars("" + dealt), 1, 0, x, y, 0, 0, 10, textDelays[side], dirtyMask);
			textDelays[side] += 10;
		}
	}

	private static void initMoveGrid() {
		// The table is built once. Later calls return at once because the array is already
		// non-null.
		if (chainable != null)
			return;
		chainable = new boolean[36][36];
		chainable[0][17] = true;
		chainable[0][16] = true;
		chainable[0][15] = true;
		chainable[0][14] = true;
		chainable[0][13] = true;
		chainable[0][12] = true;
		chainable[0][0] = true;
		chainable[3][17] = true;
		chainable[3][16] = true;
		chainable[3][15] = true;
		chainable[3][14] = true;
		chainable[3][13] = true;
		chainable[3][12] = true;
		chainable[3][3] = true;
		chainable[2][17] = true;
		chainable[2][16] = true;
		chainable[2][15] = true;
		chainable[2][14] = true;
		chainable[2][13] = true;
		chainable[2][12] = true;
		chainable[2][2] = true;
		chainable[1][17] = true;
		chainable[1][16] = true;
		chainable[1][15] = true;
		chainable[1][14] = true;
		chainable[1][13] = true;
		chainable[1][12] = true;
		chainable[1][1] = true;
		chainable[2][17] = true;
		chainable[2][16] = true;
		chainable[2][15] = true;
		chainable[2][14] = true;
		chainable[2][13] = true;
		chainable[2][12] = true;
		chainable[2][2] = true;
		chainable[4][17] = true;
		chainable[4][16] = true;
		chainable[4][15] = true;
		chainable[4][14] = true;
		chainable[4][13] = true;
		chainable[4][12] = true;
		chainable[4][4] = true;
		chainable[5][5] = true;
		chainable[6][6] = true;
		chainable[7][7] = true;
		chainable[8][8] = true;
		chainable[9][10] = true;
		chainable[9][9] = true;
		chainable[10][10] = true;
		chainable[10][9] = true;
		chainable[12][17] = true;
		chainable[12][16] = true;
		chainable[12][15] = true;
		chainable[12][14] = true;
		chainable[12][13] = true;
		chainable[12][12] = true;
		chainable[12][4] = true;
		chainable[12][1] = true;
		chainable[12][2] = true;
		chainable[12][3] = true;
		chainable[12][0] = true;
		chainable[13][17] = true;
		chainable[13][16] = true;
		chainable[13][15] = true;
		chainable[13][14] = true;
		chainable[13][13] = true;
		chainable[13][12] = true;
		chainable[13][4] = true;
		chainable[13][1] = true;
		chainable[13][2] = true;
		chainable[13][3] = true;
		chainable[13][0] = true;
		chainable[14][17] = true;
		chainable[14][16] = true;
		chainable[14][15] = true;
		chainable[14][14] = true;
		chainable[14][13] = true;
		chainable[14][12] = true;
		chainable[14][4] = true;
		chainable[14][1] = true;
		chainable[14][2] = true;
		chainable[14][3] = true;
		chainable[14][0] = true;
		chainable[15][17] = true;
		chainable[15][16] = true;
		chainable[15][15] = true;
		chainable[15][14] = true;
		chainable[15][13] = true;
		chainable[15][12] = true;
		chainable[15][4] = true;
		chainable[15][1] = true;
		chainable[15][2] = true;
		chainable[15][3] = true;
		chainable[15][0] = true;
		chainable[16][17] = true;
		chainable[16][16] = true;
		chainable[16][15] = true;
		chainable[16][14] = true;
		chainable[16][13] = true;
		chainable[16][12] = true;
		chainable[16][4] = true;
		chainable[16][1] = true;
		chainable[16][2] = true;
		chainable[16][3] = true;
		chainable[16][0] = true;
		chainable[17][17] = true;
		chainable[17][16] = true;
		chainable[17][15] = true;
		chainable[17][14] = true;
		chainable[17][13] = true;
		chainable[17][12] = true;
		chainable[17][4] = true;
		chainable[17][1] = true;
		chainable[17][2] = true;
		chainable[17][3] = true;
		chainable[17][0] = true;
		chainable[19][19] = true;
		chainable[20][20] = true;
		chainable[21][21] = true;
		chainable[22][22] = true;
		chainable[23][23] = true;
		chainable[24][24] = true;
		chainable[25][25] = true;
		chainable[26][26] = true;
		chainable[27][27] = true;
		chainable[28][28] = true;
		chainable[29][29] = true;
		chainable[30][30] = true;
		chainable[31][31] = true;
		chainable[32][32] = true;
		chainable[33][33] = true;
		chainable[34][34] = true;
		chainable[35][35] = true;
	}

	public static boolean isBlocked(int tile) {
		if (TILE_BLOCKED == tile)
			return true;
		return false;
	}

	public static boolean isBasicEffect(int i) {
		switch (i) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			return true;
		}
		return false;
	}

	/**
	 * Used by unitScore, which triples, and unitScoreNegated, which multiplies by -100.
	 */
	private static boolean isDamageTile(int i) {
		switch (i) {
		case 7:
		case 9:
		case 10:
		case 0x1e:
			return true;
		}
		return false;
	}

	/**
	 * Maps 12..17 to 2..7. Any other input gives 0.
	 */
	private static int weaponMultiplier(int i) {
		int k = 0;
		switch (i) {
		case 12:
			k = 2;
			break;

		case 13:
			k = 3;
			break;

		case 14:
			k = 4;
			break;

		case 15:
			k = 5;
			break;

		case 16:
			k = 6;
			break;

		case 17:
			k = 7;
			break;
		}
		return k;
	}

    /*
     * Keeps two bounded display queues and a per-player effect store for a turn-based board. Up to 16
     * floating texts live as nine-short records in floatingTextData, with their strings in floatingTextGlyphs, and
     * up to 20 sprites are placed on a cell grid. Callers add texts with addFloatingText, advance them once
     * per tick with updateFloatingTexts, which ORs each text's dirty mask into dirtyFlags while it moves or
     * expires, and then draw them with drawFloatingTexts. Each player has ten effect slots: effectKinds gives
     * each slot's effect type, and effectArgs holds flat records (code, count, then count arguments)
     * that addEffectEntry appends to and getEffectValue reads by position. The hit, absorb, regen and
     * tick handlers walk a player's ten slots, pick the types they handle, and read that slot's
     * arguments to scale hits, heal, damage or absorb.
     */

    static void addFloatingText(short[] text, int font, int color, int x, int y, int dx, int dy, int ticks, int delay, int dirtyMask) {
        // The vertical band is top = (2 * screenHeight - 467) >> 1 and bottom = top + 224; for a
        // 320-pixel-high screen that gives 86 and 310.
        addFloatingTextClipped(text, font, color, x, y, dx, dy, ticks, delay, dirtyMask,
                GameCore.screenHeight + (131 + (GameCore.screenHeight - 374)) - 224 >> 1,
                (GameCore.screenHeight + (131 + (GameCore.screenHeight - 374)) - 224 >> 1) + 224);
    }

    private static void addFloatingTextClipped(short[] text, int font, int color, int x, int y, int dx, int dy, int ticks, int delay, int dirtyMask, int top, int bottom) {
        // A full queue drops the oldest text, index 0, so the new one always fits at the end.
        if (floatingTextCount == 16) {
            removeFloatingText(0);
        }

        int offset = floatingTextCount * 9;
        floatingTextCount++;
        floatingTextGlyphs[offset / 9] = text;
        // GameCore.lineHeight depends on the current font, so the text's own font is selected for the
        // measurement and the caller's font is put back afterwards.
        int previousFont = GameCore.currentFont;
        GameCore.setFont(font);
        // shorten the movement so the text stays between top and bottom
        int steps = ticks;
        // Moving down, with y = 100, dy = 2, ticks = 100, lineHeight = 10 and bottom = 150, the
        // full run would end at 310, so steps becomes (150 - 100 - 10) / 2 = 20.
        if (dy > 0 && ticks * dy + y + GameCore.lineHeight > bottom) {
            steps = (bottom - y - GameCore.lineHeight) / dy;
        } else if (dy < 0 && y + ticks * dy < top) {
            steps = -(y - top) / dy;
        }

        GameCore.setFont(previousFont);
        floatingTextData[offset] = (short) font;
        floatingTextData[offset + 1] = (short) color;
        floatingTextData[offset + 2] = (short) x;
        floatingTextData[offset + 3] = (short) y;
        floatingTextData[offset + 4] = (short) dx;
        floatingTextData[offset + 5] = (short) dy;
        floatingTextData[offset + 6] = (short) steps;
        floatingTextData[offset + 7] = (short) delay;
        floatingTextData[offset + 8] = (short) dirtyMask;
    }

    static void drawFloatingTexts(Graphics graphics) {
        for (int index = 0; index < floatingTextCount; index++) {
            int offset = index * 9;
            // A text still waiting out its delay is not drawn.
            if (floatingTextData[offset + 7] <= 0) {
                GameCore.setFont(floatingTextData[offset]);
                GameCore.setTextColor(floatingTextData[offset + 1]);
                int lines = GameCore.countLines(floatingTextGlyphs[index], GameCore.screenWidth);
                int height = lines * GameCore.lineHeight;
                // The clip is reset to the full screen because earlier drawing may have left a
                // narrower clip that would cut the text.
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                // The box is one screen wide and starts half a screen left of the stored x, so
                // that x is the horizontal centre of the text.
                GameCore.drawTextBox(graphics, floatingTextGlyphs[index], floatingTextData[offset + 2] - GameCore.screenWidth / 2,
                        floatingTextData[offset + 3], GameCore.screenWidth, height, 0, 3);
            }
        }
    }

    static void updateFloatingTexts() {
        for (int index = 0; index < floatingTextCount; index++) {
            int offset = index * 9;
            // The delay counts down first, and the text neither moves nor uses up steps until it
            // reaches zero.
            if (floatingTextData[offset + 7] > 0) {
                floatingTextData[offset + 7]--;
            } else {
                short dx = floatingTextData[offset + 4];
                short dy = floatingTextData[offset + 5];
                floatingTextData[offset + 2] += dx;
                floatingTextData[offset + 3] += dy;
                // Only a text that actually moved marks its areas dirty; a stationary one adds its
                // mask only when it expires.
                if (dx != 0 || dy != 0) {
                    dirtyFlags |= floatingTextData[offset + 8];
                }

                floatingTextData[offset + 6]--;
                // Steps start at the clipped count from addFloatingTextClipped, so a text moves steps +
                // 1 times before it is removed.
                if (floatingTextData[offset + 6] < 0) {
                    dirtyFlags |= floatingTextData[offset + 8];
                    removeFloatingText(index--);
                }
            }
        }
    }

    private static void removeFloatingText(int index) {
        if (floatingTextCount > 0) {
            // Shifts every later nine-short record back by one record, keeping the live records
            // packed at the front.
            for (int position = 9 * (index + 1); position < 9 * floatingTextCount; position++) {
                floatingTextData[position - 9] = floatingTextData[position];
            }

            for (int entry = index + 1; entry < floatingTextCount; entry++) {
                floatingTextGlyphs[entry - 1] = floatingTextGlyphs[entry];
            }

            floatingTextCount--;
        }
    }

    static void clearFloatingTexts() {
        // Removing from the end means no records need to be shifted.
        while (floatingTextCount > 0) {
            removeFloatingText(floatingTextCount - 1);
        }
    }

    public static void addCellSprite(int column, int row, int frame, byte style) {
        // As with floating texts, a full list drops the oldest sprite.
        if (spriteCount == MAX_SPRITES) {
            removeCellSprite(0);
        }

        // The sheet is loaded the first time it is needed and then shared by every sprite made
        // afterwards.
        if (GameCore.resources[24] == null) {
            GameCore.loadSheet(24);
        }

        Sprite sprite = new Sprite(GameCore.resources[24]);
        // Rows count upward from the bottom edge; row 0 gets the top y originY + boardHeight -
        // cellHeight, so it sits in the lowest cell.
        sprite.setPosition(originX + column * cellWidth, originY + boardHeight - row * cellHeight - cellHeight);
        sprite.playOnce((short) frame);
        sprite.style = style;
        sprites[spriteCount] = sprite;
        spriteCount++;
    }

    private static void removeCellSprite(int index) {
        for (int entry = index + 1; entry < spriteCount; entry++) {
            sprites[entry - 1] = sprites[entry];
        }

        spriteCount--;
        sprites[spriteCount] = null;
    }

    private static void clearCellSprites() {
        while (spriteCount > 0) {
            sprites[spriteCount - 1] = null;
            spriteCount--;
        }
    }

    /**
     * Turns an item type into effects on the player; addEffect returns the code that
     * addEffectEntry then appends values to, in the order the handlers read them.
     */
    private static void applyItemEffect(int player, int itemType) {
        if (itemType == 0) {
            return;
        }
        switch (itemType) {
            case 1:
                extraTurns[player] = -9999;
                return;
            case 2:
                {
                    // Every item's effects carry the text at index itemType + 87, so item 2 uses
                    // text 89.
                    int first = addEffect(player, 2, 0, GameCore.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, first, 1);
                    addEffectEntry(player, first, 0);
                    addEffectEntry(player, first, 1);
                    int second = addEffect(player, 1, 0, GameCore.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, second, 1);
                    addEffectEntry(player, second, 0);
                    addEffectEntry(player, second, 4);
                    return;
                }
            case 3:
                {
                    int effect = addEffect(player, 1, 0, GameCore.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, effect, 1);
                    addEffectEntry(player, effect, 0);
                    addEffectEntry(player, effect, 1);
                    return;
                }
            case 4:
                {
                    int effect = addEffect(player, 26, 0, GameCore.getText(itemType + 88 - 1), true);
                    // Values land at argument positions 0, 1 and so on in call order, so here 25
                    // becomes argument 0 and 10 becomes argument 1.
                    addEffectEntry(player, effect, 25);
                    addEffectEntry(player, effect, 10);
                    return;
                }
            case 5:
                {
                    int effect = addEffect(player, 3, 0, GameCore.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, effect, 5);
                    addEffectEntry(player, effect, 0);
                    addEffectEntry(player, effect, 100);
                    return;
                }
            case 6:
                addEffectEntry(player, addEffect(player, 31, 0, GameCore.getText(itemType + 88 - 1), true), 0);
                return;
            case 7:
                {
                    addEffect(player, 29, 0, GameCore.getText(itemType + 88 - 1), true);
                    return;
                }
            case 8:
                {
                    int first = addEffect(player, 2, 0, GameCore.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, first, 1);
                    addEffectEntry(player, first, 0);
                    addEffectEntry(player, first, 4);
                    int second = addEffect(player, 1, 0, GameCore.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, second, 1);
                    addEffectEntry(player, second, 0);
                    addEffectEntry(player, second, 1);
                    return;
                }
            case 9:
                {
                    addEffectEntry(player, addEffect(player, 27, 0, GameCore.getText(itemType + 88 - 1), true), -3);
                    int effect = addEffect(player, 28, 0, GameCore.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, effect, 31);
                    addEffectEntry(player, effect, 3);
                    return;
                }
            case 10:
                {
                    int effect = addEffect(player, 30, 0, GameCore.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, effect, 1);
                    addEffectEntry(player, effect, 0);
                    return;
                }
            case 11:
                addEffectEntry(player, addEffect(player, 12, 0, GameCore.getText(itemType + 88 - 1), true), 75);
                return;
            case 12:
                {
                    int effect = addEffect(player, 3, 0, GameCore.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, effect, 1);
                    addEffectEntry(player, effect, 0);
                    addEffectEntry(player, effect, 100);
                    return;
                }
            case 13:
                {
                    int first = addEffect(player, 32, 0, GameCore.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, first, 1);
                    addEffectEntry(player, first, 0);
                    addEffectEntry(player, first, 64);
                    int second = addEffect(player, 32, 0, GameCore.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, second, 5);
                    addEffectEntry(player, second, 0);
                    addEffectEntry(player, second, 128);
                    return;
                }
            case 14:
                {
                    // This one effect takes no argument values.
                    addEffect(player, 33, 1, GameCore.getText(itemType + 88 - 1), true);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Runs one pending hit through the effect in a single slot; depending on the slot type it
     * damages or heals the player, rewrites the hit's amount, or removes the effect.
     */
    private static void applyTrigger(int slot, int player, int hitIndex) {
        int kind = actions[hitIndex][0];
        int amount = actions[hitIndex][1];
        switch (effectKinds[player][slot]) {
            case 1:
                {
                    int factor = getEffectValue(player, slot, 0);
                    int bonus = getEffectValue(player, slot, 1);
                    int mask = getEffectValue(player, slot, 2);
                    // Arguments 0, 1 and 2 are factor, bonus and a kind mask; for example amount
                    // 10, factor 2 and bonus 3 deal 23.
                    if ((tileBit(kind) & mask) != 0) {
                        applyDamage(player, factor * amount + bonus, false);
                        return;
                    }
                    break;
                }
            case 2:
                {
                    int factor = getEffectValue(player, slot, 0);
                    int bonus = getEffectValue(player, slot, 1);
                    int mask = getEffectValue(player, slot, 2);
                    if ((tileBit(kind) & mask) != 0) {
                        heal(player, factor * amount + bonus);
                        return;
                    }
                    break;
                }
            case 9:
                {
                    int percent = getEffectValue(player, slot, 0);
                    int bonus = getEffectValue(player, slot, 1);
                    int mask = getEffectValue(player, slot, 2);
                    int before = actions[hitIndex][1];
                    // Scales the hit when the mask is -1 or overlaps the hit's kind and the kind
                    // is a damage kind, or when the mask is 63 and the kind is a damage kind or 8;
                    // amount 10, percent 50 and bonus -3 give 2.
                    if ((mask == -1 || (mask & tileBit(kind)) != 0) && isDamageTile(kind) || mask == 63 && (isDamageTile(kind) || kind == 8)) {
                        actions[hitIndex][1] = actions[hitIndex][1] * percent / 100 + bonus;
                    }
                    // a hit that did damage never drops to zero
                    if (before > 0 && actions[hitIndex][1] <= 0) {
                        actions[hitIndex][1] = 1;
                        return;
                    }
                    break;
                }
            case 17:
            case 18:
                // The effect is removed only when removesEffect accepts the hit's kind.
                if (removesEffect(kind)) {
                    removeEffect(player, slot, true);
                    return;
                }
                break;
            case 32:
                {
                    int factor = getEffectValue(player, slot, 0);
                    int bonus = getEffectValue(player, slot, 1);
                    int mask = getEffectValue(player, slot, 2);
                    if ((tileBit(kind) & mask) != 0) {
                        heal(player, amount * factor + bonus);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Returns how much of the incoming damage the player's slots take up, using charge shields
     * (type 10) and full blocks (type 29).
     */
    private static int absorbDamage(int player, int damage) {
        int absorbed = 0;
        for (int slot = 0; slot < 10; slot++) {
            switch (effectKinds[player][slot]) {
                case 10:
                    {
                        int chargeIndex = getEffectValue(player, slot, 1);
                        int bonus = getEffectValue(player, slot, 2);
                        // Argument 1 chooses the charge, argument 3 is the percentage of damage
                        // covered and argument 2 is a flat bonus; damage 40, 50% and bonus 5 give
                        // a limit of 25.
                        int limit = damage * getEffectValue(player, slot, 3) / 100 + bonus;
                        // Absorbs the smaller of the charge and the limit; with a charge of 10
                        // against a limit of 25 it absorbs 10, and the shield is removed because
                        // it could not cover the limit.
                        int taken;
                        if ((taken = charges[player][chargeIndex] <= limit ? charges[player][chargeIndex] : limit) < limit) {
                            removeEffect(player, slot, true);
                        }
                        addCharges(player, chargeIndex, -taken);
                        absorbed += taken;
                        break;
                    }
                case 29:
                    // Type 29 blocks the whole hit unless the player also has effect 24.
                    if (!hasEffect(player, 24)) {
                        absorbed += damage;
                    }
                    break;
                default:
                    break;
            }
        }
        return absorbed;
    }

    /**
     * Type-20 slots of the current player heal amount * percent / 100 + bonus; amount 50 at 20%
     * with no bonus heals 10, and non-positive results are skipped.
     */
    public static void applyRegen(int amount) {
        for (int slot = 0; slot < 10; slot++) {
            switch (effectKinds[currentPlayer][slot]) {
                case 20:
                    int percent = getEffectValue(currentPlayer, slot, 0);
                    int bonus = getEffectValue(currentPlayer, slot, 1);
                    int healed = amount * percent / 100 + bonus;
                    if (healed > 0) {
                        heal(currentPlayer, healed);
                    }
            }
        }

    }

    /**
     * Runs only for weapons (ItemDatabase.isWeapon), and reads its type-21 slots from the row indexed by
     * opponent.
     */
    public static void applyBonusTick(int itemId) {
        if (!ItemDatabase.isWeapon(itemId)) {
            return;
        }

        for (int slot = 0; slot < 10; slot++) {
            switch (effectKinds[opponent][slot]) {
                case 21:
                    int percent = getEffectValue(opponent, slot, 0);
                    int bonus = getEffectValue(opponent, slot, 1);
                    // The damage scales with the current player's maximum HP; maxHp 200 at 5% with
                    // no bonus deals 10.
                    int damage = maxHp[currentPlayer] * percent / 100 + bonus;
                    if (damage > 0) {
                        applyDamage(currentPlayer, damage, false);
                    }
            }
        }
    }

    public static void applyPassiveDamage() {
        for (int slot = 0; slot < 10; slot++) {
            switch (effectKinds[currentPlayer][slot]) {
                case 22:
                    // Each type-22 slot of the current player deals the sum of its first two
                    // arguments as damage to the player indexed by opponent.
                    int damage = getEffectValue(currentPlayer, slot, 0) + getEffectValue(currentPlayer, slot, 1);
                    applyDamage(opponent, damage, false);
            }
        }

    }

    /**
     * For each type-26 slot, argument 0 is a percent chance to reset the player's HP to argument 1
     * and show two messages.
     */
    private static void tryRevive(int player) {
        for (int slot = 0; slot < 10; slot++) {
            switch (effectKinds[player][slot]) {
                case 26:
                    int chance = getEffectValue(player, slot, 0);
                    int restoredHp = getEffectValue(player, slot, 1);
                    // Masking the sign bit keeps the random value non-negative, so the roll falls
                    // in 0 to 99 and a chance of 100 or more always succeeds.
                    if (0 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % 100 < chance) {
                        currentHp[player] = restoredHp;
                        GameCore.setFont(0);
                        GameCore.setTextColor(0);
                        // In landscape both messages mark dirty mask 3; otherwise they mark
                        // nothing.
                        int dirtyMask = GameCore.screenHeight < GameCore.screenWidth ? 3 : 0;
                        addFloatingText(GameCore.getText(50), 1, 0, GameCore.screenWidth >> 1,
                                GameCore.screenHeight >> 1, 0, -1, 15, 0, dirtyMask);
                        // Font 1 is selected so that GameCore.lineHeight, which sets the second message's
                        // offset two lines below the first, comes from that font.
                        GameCore.setFont(1);
                        addFloatingText(GameCore.getText(51), 0, 0, GameCore.screenWidth >> 1,
                                (GameCore.screenHeight >> 1) + (GameCore.lineHeight << 1), 0, -1, 15, 0, dirtyMask);
                    }
            }
        }

    }

    /**
     * Draws icon frame 35 and the cell's level number side by side, centred within width and
     * sharing one bottom line.
     */
    public static void drawLevelBadge(Graphics graphics, int column, int row, int x, int y, int width) {
        SpriteSheet sheet = GameCore.resources[22];
        short iconWidth = sheet.frameWidths[35];
        short iconHeight = sheet.frameHeights[35];
        int lineHeight = GameCore.lineHeight >= iconHeight ? GameCore.lineHeight : iconHeight;
        int level;
        short[] label;
        int labelWidth;
        // Cell states 1 and 2 map to level 1 and states 3 and 4 to level 2; state 0 gives level 0,
        // which shows text 381 instead of a number.
        if ((level = (effectDurations[row][column] + 1) / 2) == 0) {
            label = GameCore.getText(381);
            labelWidth = GameCore.getTextWidth(381);
        } else {
            String text = "" + level;
            label = GameCore.toChars(text);
            labelWidth = GameCore.stringWidth(text);
        }

        // The icon, two label widths of padding and the label are centred together; width 100,
        // icon 16 and label 20 start the icon 30 pixels in.
        int left = x + (width - (iconWidth + 2 + labelWidth + 2)) / 2;
        int baseline = y + lineHeight;
        // Moves the text so its baseline lines up with the bottom of the icon.
        int textOffset = GameCore.lineHeight - GameCore.getBaselineOffset();
        sheet.drawFrame(graphics, 35, left, baseline - iconHeight, 0);
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
        GameCore.drawText(graphics, label, left + iconWidth + 2, baseline + textOffset, 36);
    }

    /**
     * Appends value to the record for effectCode, or starts a new record at the first free code;
     * records are visited by jumping count + 2 cells at a time, within the first 100 cells.
     */
    public static void addEffectEntry(int player, int effectCode, int value) {
        for (int index = 0; index < 100; index++) {
            int code = effectArgs[player][index];       //  effect code slot
            // A free cell may hold a negative count, so it is treated as zero.
            int count = 0 >= effectArgs[player][index + 1] ? 0 : effectArgs[player][index + 1];   //  effect arg count slot
            // Skips a record that belongs to another code; adding count + 1 here plus the loop's
            // increment lands on the next record's code cell.
            if (code != -1 && code != effectCode) {
                index += count + 1;
            } else {
                // On an empty list, adding code 3 with 5 and then 0 leaves 3, 2, 5, 0 at the
                // front, and a later code starts at cell 4.
                effectArgs[player][index] = effectCode;
                count++;
                effectArgs[player][index + 1] = count;
                effectArgs[player][index + 1 + count] = value;
                break;
            }
        }

    }

    /**
     * Overwrites argument number argument of the record for effectCode, and does nothing if no
     * record with that code is found.
     */
    private static void setEffectValue(int player, int effectCode, int argument, int value) {
        if (effectCode != -1) {
            for (int index = 0; index < 100; index++) {
                int code = effectArgs[player][index];        //  effect code slot
                int count = effectArgs[player][index + 1];   //  effect arg count slot
                if (code == effectCode) {
                    effectArgs[player][index + 2 + argument] = value;
                    break;
                }

                index += count + 1;
            }
        }

    }

    /**
     * Reads argument number argument of the record for effectCode, with 0 meaning the first
     * appended value, and returns 0 when no record has that code.
     */
    private static int getEffectValue(int player, int effectCode, int argument) {
        int value = 0;

        for (int index = 0; index < 100; index++) {
            int code = effectArgs[player][index];        //  effect code slot
            int count = effectArgs[player][index + 1];   //  effect arg count slot
            if (code == effectCode) {
                value = effectArgs[player][index + 2 + argument];
                break;
            }

            index += count + 1;
        }

        return value;
    }

    /**
     * Saves the result of a finished board into save slot slot through PartyManager.saveSlot;
     * withWorld is passed on unchanged.
     */
    private static void saveRecord(int slot, boolean withWorld) {
        PartyManager.saveSlot(slot, withWorld);
    }

    /**
     * Saves the current character slot after a win or a loss, without the world section.
     */
    private static void saveData() {
        PartyManager.saveSlot(PartyManager.currentSlot, false);
    }

    /**
     * A random amount from 0 to max; runTurn rerolls the two arguments of effect 22 with it each
     * turn.
     */
    private static int rollEffectValue(int max) {
        return (GameCore.random.nextInt() & 0x7FFFFFFF) % (max + 1);
    }

    /**
     * Percent of (damage + 1) that a successful counter removes for side; endTurn uses it with
     * getChance. No effect changes it, so both sides use 50, which never removes more than the
     * damage.
     */
    private static int getCounterRate(int side) {
        return 50;
    }

    /**
     * Ticks the board sprites and removes the expired ones; update and the state-10 handler run
     * it before updateFloatingTexts.
     */
    private static void updateAnimations() {
      // index advances only when the sprite at index is kept. After removeCellSprite(index), the same index is
      // examined again.
      int index = 0;
      while (index < spriteCount) {
         sprites[index].update();
         boolean expired = sprites[index].timeLeft == 0 || sprites[index].done;
         if (expired) {
            removeCellSprite(index);
         } else {
            index++;
         }
      }
    }

    /**
     * Whether a hit of tile kind kind removes an effect of type 17 or 18 (applyTrigger): damage
     * kinds do.
     */
    private static boolean removesEffect(int kind) {
        return isDamageTile(kind);
    }
}
