/*
 * Renders a grid-based board screen and its side panels onto a MIDP Graphics, keeping all board,
 * cursor, animation and panel state in static fields shared with the rest of the game. paint is
 * the single entry point: it runs only while actionPending is set, clears that flag, and then
 * picks a layer stack from currentState. The usual stack is paintBackground, then paintCells (the
 * tiles), then paintOverlay (the panel) or paintIndicators, then cursor highlights; the sprite
 * list and drawSprites always draw last, clipped to the board. Every cell position comes from
 * originX/originY, cellWidth/cellHeight and boardHeight, with row 0 at the bottom of the board.
 */
import javax.microedition.lcdui.Graphics;

final class EquipmentTable {
    public static int currentState;
    public static int finished;
    private static int frameCounter;
    private static int pendingCount;
    private static int choiceLevel;
    public static boolean canInteract;
    public static int boardType;
    private static boolean[][] blockedCells;
    public static int boardRows;
    public static int rows;
    /**
     * Indexed grid[col][row], with col below rows and row below boardRows; -1 marks an empty cell
     * that paintCells skips.
     */
    public static int[][] grid;
    /**
     * Per-cell movement codes, indexed like grid: 1 to 4 shift a tile by one cell, and 5 to 11
     * lift it by 2 to 8 cells, scaled by animNum/animDen in paintTile.
     */
    private static byte[][] cellDirections;
    private static int[][] actions;
    private static int actionCount;
    private static int lastSelect;
    public static int[] cellSteps;
    private static byte[][][] savedGrids = new byte[2][][];
    private static byte[] savedFlags = new byte[2];
    private static int[] lastScores = new int[2];
    private static int bestRow;
    private static int bestCol;
    private static int animTicks;
    private static int animSteps;
    private static int pendingX;
    private static int pendingY;
    public static int selX;
    public static int selY;
    public static int actionResult;
    public static int currentPlayer;
    public static int activeSlot;
    private static int waitTicks;
    private static int activeCount;
    private static boolean dirty2;
    public static boolean actionPending;
    /**
     * Bit 0 asks paintOverlay to redraw the side panel once. A value of -1 also makes paint clear
     * the whole screen first, and because every bit is set the panel is redrawn as well.
     */
    public static int dirtyFlags;
    private static int colIndex;
    private static int cursorCol;
    public static int levelIndex;
    private static int bonus;
    /**
     * The centre offset {0,0} comes first, then the eight surrounding offsets in turn, starting at
     * {0,1} and going around the cell.
     */
    public static byte[][] neighborOffsets = { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 }, { 1, -1 }, { 0, -1 }, { -1, -1 }, { -1, 0 }, { -1, 1 } };
    private static int originX;
    private static int originY;
    private static int boardWidth;
    private static int boardHeight;
    private static int cellWidth;
    private static int cellHeight;
    /**
     * animNum/animDen is the fraction of a cell already covered by a moving tile. animDen must be
     * non-zero whenever a drawn cell has a direction code.
     */
    private static int animNum;
    private static int animDen;
    private static int[] rowLengths;
    private static Sprite currentUnit;
    /**
     * Index 0 is the arrow drawn for the cell above, 1 for the right, 2 for below and 3 for the
     * left, as paintCursor picks them. paintCursor draws them where they already stand and does
     * not position them.
     */
    private static Sprite[] arrowSprites = new Sprite[4];
    public static int highScore;
    public static int frameCount;
    public static int[] cooldowns = new int[10];
    /**
     * Read only on board type 6, as a flat array over the board: index = col * boardRows + row.
     */
    private static boolean[] flags;
    /**
     * On board type 4, one signed value per slot. Its sign decides whether mapRank picks the row,
     * and its absolute value, 31 to 34, picks the sprite frame.
     */
    private static int[] actionCounts = new int[6];
    public static boolean dirty;
    private static int animTick;
    private static int[] ITEM_SLOT_ICONS = { 32770, 32771 };
    private static int pendingBonusesBase = 0;
    private static boolean paused = false;
    private static byte activeMask;
    private static boolean blinkFlag;
    public static boolean animating;
    private static boolean bonusSpawned = false;
    private static short[][] frameData;
    public static int[] currentHp;
    public static int[] maxHp;
    public static int[][] charges;
    public static int[][] bonusCounts;
    private static int[][] affinityPercent;
    public static int[] armor;
    private static int[] chargeCounts;
    private static int[] attackPower;
    private static int[] agility;
    public static int[][] cardIds;
    private static int[] chosenTypes;
    public static int[][] cellWeights;
    public static int[][] cellMarks;
    public static boolean[] alive;
    public static int[] kills;
    public static int[] classIds;
    public static int[][] cellLevels;
    private static int[][] cellStates;
    private static boolean[][] effectPermanent;
    private static int[][] cellCosts;
    private static short[][][] animations;
    private static int[][] cellOwners;
    private static int[] kinds;
    private static int pendingBonuses = 0;
    private static short[] spriteData = new short[144];
    private static short[][] frameBuffers = new short[16][];
    private static int spriteCount;
    private static Sprite[] sprites = new Sprite[20];

    /**
     * Returns without drawing unless a redraw was requested, so callers must set actionPending for
     * each frame they want painted. The flag is cleared before drawing, so each request yields
     * exactly one paint.
     */
    public static void paint(Graphics graphics) {
        if (!actionPending || currentState == 1 || finished == 1) {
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
        GameCore.setFontStyle(0);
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
                    GameCore.drawFrame(graphics, false);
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
                // The unit is drawn only when a target exists (bestRow != -1), the local animation
                // countdown has run out and animations are enabled. It is drawn twice, at
                // (bestRow, bestCol) and at (animTicks, animSteps), using the same bottom-up cell
                // formula as paintTile but with no movement offset.
                if (bestRow != -1 && animTick <= 0 && GameCore.animEnabled) {
                    int moveX = originX + bestRow * cellWidth;
                    int moveY = (originY + boardHeight) - bestCol * cellHeight - cellHeight;
                    currentUnit.setPosition(moveX, moveY);
                    currentUnit.draw(graphics);
                    moveX = originX + animTicks * cellWidth;
                    moveY = (originY + boardHeight) - animSteps * cellHeight - cellHeight;
                    currentUnit.setPosition(moveX, moveY);
                    currentUnit.draw(graphics);
                }
                break;
            // Both the selected cell and the cursor cell get the current player's highlight frame,
            // with the movement offset applied.
            case 5: {
                int a2f = getFrame();
                paintBackground(graphics);
                paintCells(graphics);
                paintTile(graphics, 20, a2f, selX, selY, true);
                paintTile(graphics, 20, a2f, colIndex, cursorCol, true);
                paintOverlay(graphics);
                break;
            }
            // The cursor highlight here ignores the cell's movement code, and the indicators
            // replace the side panel.
            case 11:
                paintBackground(graphics);
                paintCells(graphics);
                paintTile(graphics, 20, getFrame(), colIndex, cursorCol, false);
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
                Graphics g = graphics;
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                g.setColor(0x15100D);
                if (GameCore.screenHeight < GameCore.screenWidth) {
                    g.fillRect(0 + (GameCore.screenWidth >> 1), 0 + (131 + (GameCore.screenHeight - 374)),
                            (GameCore.screenWidth >> 1) - (0 + (GameCore.screenWidth >> 1)), GameCore.screenHeight - (0 + (131 + (GameCore.screenHeight - 374))));
                } else {
                    // The panel starts at 131 + (screenHeight - 374), that is screenHeight - 243;
                    // for a 400-pixel-high screen this is 157. It is filled to the bottom of the
                    // screen before its contents are drawn.
                    int panelTop = 0 + (131 + (GameCore.screenHeight - 374));
                    g.fillRect(0, panelTop, GameCore.screenWidth, GameCore.screenHeight - panelTop);
                }
                // When dirty is false, up to two GameCore panels are drawn centred. Otherwise one
                // detail view is shown, in priority order: the ItemTable phase, then the
                // ItemDatabase crop, then a card chosen by ItemDatabase.count.
                if (!dirty) {
                    if (GameCore.panelCount > 0) {
                        GameCore.panels[0].draw(g, GameCore.screenWidth >> 1);
                    }
                    if (GameCore.panelCount > 1) {
                        GameCore.panels[1].draw(g, GameCore.screenWidth >> 1);
                    }
                } else if (ItemTable.currentPhase != -1) {
                    // The height given is the space between the panel top and screenHeight - 51.
                    // The second argument is 1 when the first panel has more than one frame, and 0
                    // otherwise.
                    ItemTable.drawItem(g, ItemTable.currentPhase, GameCore.panels[0].frameTotal > 1 ? 1 : 0,
                            0 + (131 + (GameCore.screenHeight - 374)), GameCore.screenWidth,
                            (GameCore.screenHeight - 10 - 7 - 34) - (0 + (131 + (GameCore.screenHeight - 374))));
                } else if (ItemDatabase.lastCropId != -1) {
                    ItemDatabase.draw(g, ItemDatabase.lastCropId, 0, 0 + (131 + (GameCore.screenHeight - 374)),
                            GameCore.screenWidth, false, false, false, false);
                } else if (ItemDatabase.count != -1) {
                    // The card branch copies its inputs into locals: l_inner is the card index
                    // (ItemDatabase.count) and k_inner is the row of cellLevels (1 when panels[0]
                    // has more than one frame, else 0).
                    int j2 = ItemDatabase.count;
                    int j3 = GameCore.panels[0].frameTotal > 1 ? 1 : 0;
                    int k3 = 0 + (131 + (GameCore.screenHeight - 374));
                    int g3 = GameCore.screenWidth;
                    int a3 = (GameCore.screenHeight - 10 - 7 - 34) - (0 + (131 + (GameCore.screenHeight - 374)));
                    int i2 = g3;
                    int j_inner = k3;
                    int k_inner = j3;
                    int l_inner = j2;
                    Graphics g_inner = g;
                    GameCore.setFont(0);
                    GameCore.setFontStyle(0);
                    // The title text id is 53 plus the card's level, so a level change alone
                    // changes the title drawn.
                    PagedMenu.drawButton(g_inner, 2, 0, j_inner, i2, a3, 0x15100D, 15, true, GameCore.getTextChars(53 + cellLevels[k_inner][l_inner]), 20);
                    int h_inner = k_inner;
                    // The details start below the wrapped title: panelTop + titleLines *
                    // lineHeight + 8. The title wraps to the button width less 16 pixels, so this
                    // line count must use the same width as drawButton or the details will overlap
                    // the title.
                    paintCardDetails(g_inner, l_inner, h_inner, 0,
                            j_inner + GameCore.lineCount(53 + cellLevels[h_inner][l_inner], i2 - 10 - 6) * GameCore.lineHeight + 5 + 3,
                            GameCore.screenWidth);
                }
                GameCore.drawHud(g);
                break;
            }
            case 12: {
                paintBackground(graphics);
                paintCells(graphics);
                paintIndicators(graphics);
                int itemPhase = ItemTable.currentPhase;
                Graphics g2 = graphics;
                // The box top is ((screenHeight + panelTop) - 224) / 2 + 61. For a 400-pixel-high
                // screen, panelTop is 157, so (557 - 224) >> 1 = 166, and the top is 227.
                int x2 = (((GameCore.screenHeight + (131 + (GameCore.screenHeight - 374))) - 224) >> 1) + 56 + 5;
                int w2 = GameCore.screenWidth;
                GameCore.setFont(1);
                // The height is 74 pixels plus one line height for each wrapped line after the
                // first, measured in font 1 on the uppercased text numbered itemPhase + 3904. A
                // one-line text gives exactly 74.
                int h2 = (74 + (GameCore.wrapLines(
                        GameCore.formatText(GameCore.decodeText(GameCore.getTextChars(itemPhase + 3904)).toUpperCase()),
                        GameCore.screenWidth) - 1)
                        * GameCore.lineHeight);
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                GameCore.fillBox(g2, 0, x2, w2, h2, -0x45000000);
                break;
            }
            case 13: {
                paintBackground(graphics);
                paintCells(graphics);
                paintIndicators(graphics);
                int crop = ItemDatabase.lastCropId;
                Graphics g3 = graphics;
                int x3 = (((GameCore.screenHeight + (131 + (GameCore.screenHeight - 374))) - 224) >> 1) + 56 + 5;
                int w3 = GameCore.screenWidth;
                GameCore.setFont(1);
                // The line height is read while font 1 is active, because the font switches to 0
                // below and the title lines must use the title font's height.
                int titleLineHeight = GameCore.lineHeight;
                int titleLines = GameCore.wrapLines(GameCore.formatText(ItemDatabase.getDisplayName(crop).toUpperCase()),
                        GameCore.screenWidth);
                GameCore.setFont(0);
                GameCore.setFontStyle(0);
                // The box holds the title lines in font 1, one line in font 0, and a second font-0
                // line only when canInteract is set.
                int h3 = titleLines * titleLineHeight + GameCore.lineHeight + (canInteract ? GameCore.lineHeight : 0);
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                GameCore.fillBox(g3, 0, x3, w3, h3, -0x45000000);
                break;
            }
        }
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        Graphics g = graphics;
        // The board clip stays active through drawSprites, so the listed sprites and anything
        // drawSprites draws are cut at the board edges.
        graphics.setClip(originX, originY, boardWidth, boardHeight);
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].draw(g);
        }
        drawSprites(graphics);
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
            Graphics tileGraphics = graphics;
            int count = rows * boardRows;
            // The flat index splits back into a cell: with boardRows = 8, index 19 gives col 2 and
            // row 3. Frame 88 is drawn without a movement offset on each flagged cell.
            for (int index = 0; index < count; index++) {
                if (flags[index]) {
                    paintTile(tileGraphics, 20, 88, index / boardRows, index % boardRows, false);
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
            for (int col = 0; col < rows; col++) {
                int tile;
                if ((tile = grid[col][row]) == -1) {
                    continue;
                }
                // On board type 4, row 0 of any column that mapSlot assigns to a slot is left out
                // here; the slot pass below draws that column instead.
                if (boardType == 4 && row == 0) {
                    int d = 0;
                    for (int slot = 0; slot < maxHp[0]; slot++) {
                        if (col == mapSlot(slot)) {
                            d = 1;
                            break;
                        }
                    }
                    if (d != 0) {
                        continue;
                    }
                }
                // Maps a tile value to a frame of sprite sheet 20. Values 0 to 7 map to
                // themselves, while 8, 9 and 10 map to 10, 8 and 9. Any value without a case, 11
                // for example, falls back to frame 0, and 18 uses a different frame on board type
                // 5.
                switch (tile) {
                    case -1:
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
                    case 18:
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
                if (boardType == 5 && row == 0 && tile != 18) {
                    paintTile(graphics, 20, 79, col, row, false);
                }
            }
        }
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        if (boardType == 4) {
            Graphics slotGraphics = graphics;
            // Draws one marker per slot, up to maxHp[0] slots: the column comes from mapSlot, and
            // the row is 0 unless the slot's value is positive, in which case mapRank picks it.
            // Absolute values 31 to 34 give frames 95, 98, 97 and 96; any other value draws frame
            // 0.
            for (int slot = 0; slot < maxHp[0]; slot++) {
                int x = actionCounts[slot];
                int i = mapSlot(slot);
                int ai = 0;
                if (x > 0) {
                    ai = mapRank(slot, maxHp[0]);
                }
                spriteIndex = 0;
                switch (x > 0 ? x : -x) {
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
                paintTile(slotGraphics, 20, spriteIndex, i, ai, false);
            }
        }
    }

    /**
     * Draws one frame from gameSprites[20] at a cell's top-left pixel. Negative indices draw
     * nothing, so the -1 'no selection' values can be passed in directly.
     */
    private static void paintTile(Graphics graphics, int sheet, int frame, int colIndex, int rowIndex,
            boolean animated) {
        if (colIndex < 0 || rowIndex < 0)
            return;
        int pixelX = originX + colIndex * cellWidth;
        // Row 0 sits at the bottom. With originY = 40, boardHeight = 200 and cellHeight = 25, row
        // 0 lands at y = 215 and row 7 at y = 40.
        int pixelY = originY + boardHeight - rowIndex * cellHeight - cellHeight;
        if (animated) {
            // shift the tile by the cell's current movement direction
            switch (cellDirections[colIndex][rowIndex]) {
                case 1:
                    // Example: with cellWidth = 24 and animNum/animDen = 1/3, a code-1 tile is
                    // drawn 8 pixels to the right of its cell. The integer division rounds toward
                    // zero.
                    pixelX += cellWidth * animNum / animDen;
                    break;
                case 2:
                    pixelX -= cellWidth * animNum / animDen;
                    break;
                case 3:
                    pixelY += cellHeight * animNum / animDen;
                    break;
                case 4:
                    pixelY -= cellHeight * animNum / animDen;
                    break;
                case 5:
                    // Codes 5 to 11 lift the tile by 2 to 8 cell heights times the fraction, so a
                    // tile can travel several rows in one animation.
                    pixelY -= 2 * cellHeight * animNum / animDen;
                    break;
                case 6:
                    pixelY -= 3 * cellHeight * animNum / animDen;
                    break;
                case 7:
                    pixelY -= 4 * cellHeight * animNum / animDen;
                    break;
                case 8:
                    pixelY -= 5 * cellHeight * animNum / animDen;
                    break;
                case 9:
                    pixelY -= 6 * cellHeight * animNum / animDen;
                    break;
                case 10:
                    pixelY -= 7 * cellHeight * animNum / animDen;
                    break;
                case 11:
                    pixelY -= 8 * cellHeight * animNum / animDen;
                    break;
            }
        }
        GameCore.gameSprites[20].drawAt(graphics, frame, pixelX, pixelY, 0);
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
                paintTile(graphics, 20, getFrame(), colIndex, cursorCol, true);
            }
        } else {
            paintTile(graphics, 20, getFrame(), colIndex, cursorCol, true);
            if (currentPlayer == 0 && selX != -1 && selY != -1) {
                // An arrow appears only if the neighbour is inside the board and does not hold
                // tile 18.
                if (colIndex > 0 && grid[colIndex - 1][cursorCol] != 18) {
                    arrowSprites[3].draw(graphics);
                }
                if (colIndex < rows - 1 && grid[colIndex + 1][cursorCol] != 18) {
                    arrowSprites[1].draw(graphics);
                }
                // On board type 5 the downward arrow needs cursorCol > 1, so row 0 is never
                // offered as a target there.
                if (boardType == 5) {
                    if (cursorCol > 1 && grid[colIndex][cursorCol - 1] != 18) {
                        arrowSprites[2].draw(graphics);
                    }
                } else if (cursorCol > 0 && grid[colIndex][cursorCol - 1] != 18) {
                    arrowSprites[2].draw(graphics);
                }
                if (cursorCol < boardRows - 1 && grid[colIndex][cursorCol + 1] != 18) {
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
        int clipX = startX;
        Graphics gfx = graphics;
        int clipW = 64;
        // The clip limits the four frame pieces to a 64 × 80 area starting at y = 5. The icon is
        // then centred in the box at x = startX + 32 and y = 45.
        graphics.setClip(clipX, 5, clipW, 80);
        PagedMenu.sprites.drawAt(gfx, 2, clipX, 5, 0);
        PagedMenu.sprites.drawAt(gfx, 3, clipX + 64, 5, 0);
        PagedMenu.sprites.drawAt(gfx, 4, clipX, 85, 0);
        PagedMenu.sprites.drawAt(gfx, 5, clipX + 64, 85, 0);
        GameCore.gameSprites[iconIndex].drawAt(graphics, 0, startX + 32, 45, 0);
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        // The clip is reset first so the two corner frames of sheet 12 can draw outside the box.
        // The right-hand one switches to frame 69 while menuState is 2.
        GameCore.gameSprites[12].drawAt(graphics, 61, 8, 9, 0);
        GameCore.gameSprites[12].drawAt(graphics, GameCore.menuState == 2 ? 69 : 68,
                GameCore.screenWidth - 8 - 27, 9, 0);
    }

    private static void paintPanel(Graphics graphics) {
        GameCore.setFont(0);
        GameCore.setFontStyle(0);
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
        GameCore.drawString(graphics, GameCore.formatText(value + " / " + total), x + w / 2 + (w - w / 2) / 2, y + h / 2, 3);
    }

    /**
     * Shows the turn number as (activeCount - waitTicks) + 1 over activeCount. With activeCount =
     * 10, waitTicks 10 shows "1 / 10" and waitTicks 1 shows "10 / 10". The box is a centred
     * half-width strip at y = 102; for a 240-pixel-wide screen it starts at x = 60 and is 120
     * wide.
     */
    private static void paintCounter(Graphics graphics) {
        paintFraction(graphics, 2, (activeCount - waitTicks) + 1, activeCount, (GameCore.screenWidth >> 1) - ((GameCore.screenWidth >> 1) >> 1), 102, GameCore.screenWidth >> 1, 15);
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
                Graphics panelGraphics = graphics;
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= -2;
                    paintPanel(panelGraphics);
                    paintFraction(panelGraphics, 0, currentHp[0], maxHp[0], (GameCore.screenWidth >> 1) - ((GameCore.screenWidth >> 1) >> 1), 87, GameCore.screenWidth >> 1, 15);
                    paintCounter(panelGraphics);
                    paintHeader(panelGraphics, 62);
                }
                break;
            }
            case 2: {
                Graphics panelGraphics = graphics;
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= -2;
                    paintPanel(panelGraphics);
                    // Only the current player's first charge count is shown, with icon 3 drawn at
                    // y = 94.
                    int i = charges[currentPlayer][0];
                    int x = (GameCore.screenWidth >> 1) - ((GameCore.screenWidth >> 1) >> 1);
                    int w = GameCore.screenWidth >> 1;
                    int half = w / 2;
                    GameCore.drawIcon(panelGraphics, 3, x + half, 94, 10);
                    GameCore.drawString(panelGraphics, GameCore.formatText("" + i), x + half + (w - half) / 2, 94, 3);
                    paintCounter(panelGraphics);
                    paintHeader(panelGraphics, 60);
                }
                break;
            }
            case 3: {
                Graphics panelGraphics = graphics;
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= -2;
                    paintPanel(panelGraphics);
                    Graphics statsGraphics = panelGraphics;
                    GameCore.setFont(2);
                    GameCore.setFontStyle(0);
                    // Five stat rows, 20 pixels apart from y = 5, are drawn at x = 149 with frames
                    // 81 and 83 to 86. Each row's text starts just after its icon's width and
                    // shows player 0's charge and bonus counts as "a/b".
                    for (int index = 0; index < 5; index++) {
                        int y = 5 + index * 20;
                        int i = 0;
                        switch (index) {
                            case 0:
                                i = 17 + 64;
                                break;
                            case 1:
                                i = 17 + 66;
                                break;
                            case 2:
                                i = 17 + 67;
                                break;
                            case 3:
                                i = 17 + 68;
                                break;
                            case 4:
                                i = 17 + 69;
                                break;
                        }
                        GameCore.gameSprites[20].drawAt(statsGraphics, i, 149, y, 0);
                        int textX = 149 + (GameCore.gameSprites[20].frameWidths[i] + 1);
                        GameCore.drawString(statsGraphics, GameCore.formatText(charges[0][index] + "/" + bonusCounts[0][index]), textX + 2, y + 10, 6);
                    }
                    Graphics hpGraphics = panelGraphics;
                    GameCore.setFont(0);
                    GameCore.setFontStyle(0);
                    GameCore.gameSprites[20].drawAt(hpGraphics, 39 + 48, 52, 87, 0);
                    GameCore.drawString(hpGraphics, GameCore.formatText(currentHp[0] + " / " + maxHp[0]), 105, 97, 3);
                    GameCore.setFont(0);
                    GameCore.setFontStyle(0);
                    // Board type 3 places its counter in a fixed 100 × 20 box at (30, 107) instead
                    // of the centred strip that paintCounter uses.
                    paintFraction(hpGraphics, 2, (activeCount - waitTicks) + 1, activeCount, 30, 107, 100, 20);
                    paintHeader(hpGraphics, 56 + 2);
                }
                break;
            }
            case 4: {
                Graphics panelGraphics = graphics;
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= -2;
                    paintPanel(panelGraphics);
                    paintCounter(panelGraphics);
                    paintHeader(panelGraphics, 62);
                }
                break;
            }
            case 5: {
                Graphics panelGraphics = graphics;
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= -2;
                    paintPanel(panelGraphics);
                    paintCounter(panelGraphics);
                    paintHeader(panelGraphics, 62);
                }
                break;
            }
            case 6: {
                Graphics panelGraphics = graphics;
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= -2;
                    paintPanel(panelGraphics);
                    int i = currentHp[0];
                    int total = maxHp[0];
                    // Shows how much remains, maxHp[0] - currentHp[0], over maxHp[0]. For example,
                    // currentHp 3 with maxHp 10 reads "7 / 10".
                    paintFraction(panelGraphics, 4, total - i, total, (GameCore.screenWidth >> 1) - ((GameCore.screenWidth >> 1) >> 1), 87, GameCore.screenWidth >> 1, 15);
                    paintCounter(panelGraphics);
                    paintHeader(panelGraphics, 64);
                }
                break;
            }
        }
    }
}
