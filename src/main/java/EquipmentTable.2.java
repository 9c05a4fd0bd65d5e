/**
 * Runs a tile-matching board as a per-frame state machine. update() first ages the text sprites
 * and maps the pointer onto a cell. It then does one-off entry work whenever the queued state in
 * finished differs from currentState, and after that hands the frame to the handler for that
 * state. The helpers below share the static grid: loadLevel builds it; recordMatches and
 * hasNoMatches find runs of chainable tiles; swapCells moves tiles and records animation direction
 * codes; dropAndFill pulls tiles down into holes and refills them. The grid must be loaded before
 * any of them run.
 */
final class EquipmentTable {
   /**
    * Marks a hole. Every chain test checks for this value before indexing chainable, because -1 is
    * not a valid array index.
    */
   private static final int TILE_NONE = -1;
   /**
    * dropAndFill never moves tiles of this value. On board type 0 the pointer cannot select them.
    */
   private static final int TILE_EMPTY = 18;

   /**
    * Direction codes stored in cellDirections. DIR_UP_n records that a tile fell n rows.
    */
   public static final int DIR_LEFT = 1;
   public static final int DIR_RIGHT = 2;
   public static final int DIR_NEW_CELL = 3;
   public static final int DIR_UP_1 = 4;
   public static final int DIR_UP_2 = 5;
   public static final int DIR_UP_3 = 6;
   public static final int DIR_UP_4 = 7;
   public static final int DIR_UP_5 = 8;
   public static final int DIR_UP_6 = 9;
   public static final int DIR_UP_7 = 10;
   public static final int DIR_UP_8 = 11;

   private static final int MAX_SPRITES = 20;

   /**
    * Tiles in a run add to its weight: a heart adds 5, a weapon tile (12 to 17 inclusive) adds 0,
    * and any other tile adds 1.
    */
   private static final int TILE_HEART = 10;
   private static final int TILE_WEAPON_MIN = 12;
   private static final int TILE_WEAPON_MAX = 17;

   /**
    * Text parameter slot passed to setTextParam. It has the same value as the literal slot used
    * for the board type 1 message.
    */
   private static final int MSG_POSITION = 40;

   /**
    * finished holds the state to enter next. update copies it into currentState once animNum is
    * zero, and that copy triggers the one-off entry setup.
    */
   public static int currentState;
   public static int finished;
   private static int frameCounter;
   private static int frameCount;
   private static int highScore;
   public static boolean bonusDone;
   public static int boardType;
   // chainable[a][b]: tile a and tile b may form a chain together
   private static boolean[][] chainable;
   public static int boardRows;
   public static int rows;
   // indexed [column][row counted from the bottom]
   public static int[][] grid;
   /**
    * Per-cell direction codes for the current animation. update zeroes them all when animNum
    * counts down to zero.
    */
   private static byte[][] cellDirections;
   // each entry: tile, weight, multiplier, column, row, length (negative for vertical runs)
   private static int[][] actions;
   /**
    * Number of valid entries at the front of actions. recordMatches resets it to zero.
    */
   private static int actionCount;
   private static int lastSelect;
   private static byte[][][] savedGrids = new byte[2][][];
   private static int levelBonus;
   private static int cleanCounter;
   private static int changeCount;
   private static int levelIndex;
   public static int selX;
   public static int selY;
   public static int currentPlayer;
   private static int waitTicks;
   private static int activeCount;
   public static boolean actionPending;
   public static int dirtyFlags;
   private static int colIndex;
   private static int cursorCol;
   public static int pendingCount;
   private static int originX;
   private static int originY;
   private static int boardWidth;
   private static int boardHeight;
   /**
    * Countdown in frames. While it is positive, update does not advance the state machine.
    */
   private static int animNum;
   private static int animDen;
   private static Sprite currentUnit;
   private static Sprite[] arrowSprites = new Sprite[4];
   public static int bestRow;
   public static int bestCol;
   /**
    * Per-cell match marks, indexed column * boardRows + row. recordMatches clears and sets them
    * only when boardType is 0.
    */
   private static boolean[] flags;
   private static boolean paused = false;
   private static boolean blinkFlag;
   private static boolean cascadeStarted = false;
   private static short[][] frameData;
   public static int[] currentHp;
   public static int[] maxHp;
   public static int[] armor;
   private static int[] agility;
   public static int[][] cellLevels;
   private static int pendingBonuses = 0;
   private static int spriteCount;
   /**
    * Only the first spriteCount entries are live.
    */
   private static Sprite[] sprites = new Sprite[MAX_SPRITES];


   public static void update() {
      // g advances only when the sprite at g is kept. After removeText(g), the same index is
      // examined again.
      int g = 0;
      while (g < spriteCount) {
         sprites[g].update();
         boolean expired = sprites[g].timeLeft == 0 || sprites[g].done;
         if (expired) {
            removeText(g);
         } else {
            g++;
         }
      }

      updateSprites();
      Engine.step();
      // The pointer selects cells only while the state is settled (currentState equals finished),
      // in state 4 or 11, with the pointer down, no drag, and player 0 to move.
      if (currentState == finished && (currentState == 4 || currentState == 11) && Engine.pointerState != 0 && Engine.dragState == 0 && currentPlayer == 0) {
         int row = 0, col = 0, mx, my;
         boolean inMap;

         mx = Engine.pointerX;
         my = Engine.pointerY;
         inMap = mx >= originX && mx < originX + boardWidth;

         // pointer inside the board: pick the cell under it
         if (inMap) {
            // Cells are 28 pixels square. The row is flipped because the grid counts rows from the
            // bottom: with boardRows 8 and my = originY + 60, (60) / 28 = 2, so row = 8 - 1 - 2 =
            // 5. A pointer at or above originY gives row -1.
            col = (mx - originX) / 28;
            row = my > originY ? boardRows - 1 - (my - originY) / 28 : -1;
            // Each board type limits which rows may be selected. Board type 2 only accepts rows at
            // or above (waitTicks - 1) / 2; for waitTicks 5 that is row 2 and up.
            switch (boardType) {
               case 0:
                  inMap = row >= 0 && row < boardRows && grid[col][row] != 18;
                  break;
               case 2:
                  inMap = row >= (waitTicks - 1) / 2;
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

         // colIndex takes the column and cursorCol takes the row. If the pointer misses the board
         // and key mask 16384 is pressed, the rest of the frame is skipped.
         if (inMap) {
            colIndex = col;
            cursorCol = row;
         } else if (Engine.isKeyPressed(16384L)) {
            return;
         }
      }
      // These cases rely on fall-through. State 1 marks everything dirty and then, like 16, adds
      // bits 3 on a landscape screen. State 4 resets lastSelect and then runs the default key
      // check. That check opens screen 32 and ends the frame, but only when both soft keys are 154
      // and finished is not 1.
      switch (currentState) {
         case 1:
            Engine.inputModeActive = Engine.inputMode == 1 || Engine.inputMode == 3;
            dirtyFlags = -1;
         case 16:
            if (Engine.screenHeight < Engine.screenWidth) {
               dirtyFlags |= 3;
            }
         case 2:
         case 10:
         case 11:
         case 14:
         case 15:
            break;
         case 4:
            lastSelect = 0;
         default:
            if ((Engine.isKeyPressed(532480L)) && finished != 1 && Engine.leftSoftKey == 154 && Engine.rightSoftKey == 154) {
               Engine.prepareScreenChange();
               dirtyFlags |= 1;
               Engine.changeScreen(32);
               Engine.finishScreenChange();
               if (!Engine.inputModeActive) {
                  Engine.inputModeActive = Engine.inputMode == 1 || Engine.inputMode == 3;
               }
               Engine.redrawMask = -1;
               return;
            }
            break;
         case 12:
         case 13:
            if (Engine.screenHeight < Engine.screenWidth) {
               dirtyFlags |= 3;
            }
      }

      // While the countdown runs, actionPending stays set. When it reaches zero, all direction
      // codes are cleared so the next animation starts from a blank set.
      if (animNum > 0) {
         animNum--;
         actionPending = true;
         if (animNum == 0) {
            for (int i = 0; i < rows; i++) {
               for (int j = 0; j < boardRows; j++) {
                  cellDirections[i][j] = 0;
               }
            }

            animDen = 0;
         }
      } else {
         // Entry into a new state runs once here, before the state's handler.
         if (currentState != finished) {
            // States 10 and 11 add dirty bits 3 and then fall into the full redraw used by state
            // 1.
            switch (currentState) {
               case 10:
               case 11:
                  dirtyFlags |= 3;
               case 1:
                  Engine.redrawMask = -1;
                  break;
               case 16:
                  dirtyFlags = -1;
                  Engine.redrawMask |= 1;
                  break;
               default:
               break;
            }

            currentState = finished;
            frameCounter = 0;
            actionPending = true;
            // Defaults for the entry message: patternOverride 1, ah -1, and vertical bounds equal
            // to the board. centerY is (bottom + anchory) >> 1, because + binds tighter than >>.
            // With originY 40 and boardHeight 224 that is (264 + 40) >> 1 = 152.
            int patternOverride = 1;
            short[] ac = null;
            int ah = -1;
            int anchorx = 0;
            int bottom = originY + boardHeight;
            int anchory = originY;
            int centerY = bottom + anchory >> 1;
            int fy = 0;
            int i;
            switch (finished) {
               case 1:
                  // Entering state 1 clears all texts and sprites, then picks the opening text by
                  // board type. Board type 0 uses a text per player; other types use texts 28 to
                  // 33 with patternOverride 0.
                  clearTexts();
                  clearSprites();
                  anchorx = 5;
                  if (boardType == 0) {
                     Engine.setSoftKeys(819, 194);
                     if (currentPlayer == 0) {
                        ac = Engine.getText(26);
                     } else {
                        ac = Engine.getText(27);
                     }

                     if (Engine.screenHeight < Engine.screenWidth) {
                        fy = 3;
                     }
                  } else {
                     Engine.setSoftKeys(154, 194);
                     switch (boardType) {
                        case 1:
                           ac = Engine.getText(28);
                           break;
                        case 2:
                           ac = Engine.getText(29);
                           break;
                        case 3:
                           ac = Engine.getText(30);
                           break;
                        case 4:
                           ac = Engine.getText(31);
                           break;
                        case 5: {
                           ac = Engine.getText(32);
                           // Board type 5 uses a fixed 168-pixel box. Its top is screenHeight -
                           // 221 and its bottom is screenHeight - 53.
                           anchory = Engine.screenHeight - 168 - 52 - 1;
                           bottom = Engine.screenHeight - 168 - 52 - 1 + 168;
                           break;
                        }
                        case 6:
                           ac = Engine.getText(33);
                           break;

                        default:
                        break;
                     }

                     patternOverride = 0;
                  }
                  break;
               case 2: {
                  dirtyFlags |= 3;
                  switch (boardType) {
                     case 1:
                        // i is activeCount - waitTicks. A value of 1 shows text 35, a value of 2
                        // or 3 shows text 34 with i filled in, and any other value shows nothing.
                        switch (i = activeCount - waitTicks) {
                           case 1:
                              ac = Engine.getText(35);
                              break;

                           case 2:
                           case 3:
                              Engine.setTextParam(40, i + "");
                              ac = Engine.getText(34);
                              break;
                           default:
                        break;
                        }

                        patternOverride = 0;
                        break;
                     case 2:
                        // A message appears only on even, positive waitTicks. i = boardRows -
                        // waitTicks / 2, so with boardRows 8 and waitTicks 4, text 36 is shown
                        // with "6". When i is 1, text 37 is shown instead.
                        if ((waitTicks % 2 == 0) && waitTicks > 0) {
                           i = boardRows - waitTicks / 2;
                           if (i == 1) {
                              ac = Engine.getText(37);
                           } else {
                              Engine.setTextParam(MSG_POSITION, i + "");
                              ac = Engine.getText(36);
                           }

                           ah = 1;
                           patternOverride = 0;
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
                  cursorCol = -1;
                  colIndex = -1;
                  if (boardType == 0) {
                     Engine.setSoftKeys(819, 194);
                     if (currentPlayer == 0 && currentState == 3) {
                        blinkFlag = refreshActiveMask();
                     }
                  } else {
                     Engine.setSoftKeys(154, 194);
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
                     ac = Engine.getText(38);
                  } else {
                     ac = Engine.getText(39);
                     patternOverride = 0;
                  }

                  ah = 1;
                  break;
               case 10:
                  dirtyFlags |= 3;
                  break;
               case 11:
                  Engine.setSoftKeys(154, 136);
                  dirtyFlags |= 3;
                  break;

               case 14:
                  ac = Engine.getText(40);
                  // The state 14 message is raised 37 pixels above the board centre.
                  centerY -= 37;
                  if (Engine.screenHeight < Engine.screenWidth) {
                     fy = 3;
                  }
                  break;

               case 15:
                  if (boardType == 0) {
                     ac = Engine.getText(41);
                  } else {
                     ac = Engine.getText(42);
                  }

                  ah = 1;
                  break;
               default:
                  break;
            }


            // A message sprite is added only when an entry case chose a text.
            if (ac != null) {
               addSpriteClipped(ac, patternOverride, 0, Engine.screenWidth >> 1, centerY, 0, ah, 30, anchorx, fy, anchory, bottom);
            }


            drawMenuButtons();
         }

         // States 14 and 15 skip their handlers for as long as pendingBonuses is positive.
         if (currentState == 14 || currentState == 15) {
            Engine.setSoftKeys(154, 154);
            if (pendingBonuses > 0) {
               actionPending = true;
               return;
            }
         }

         actionPending = true;

         // On board types other than 0, key mask 2 in state 4 switches to screen 64, but the rest
         // of the frame still runs.
         if (boardType != 0 && Engine.isKeyPressed(2L) && currentState == 4) {
            Engine.changeScreen(64);
         }
         // The cursor is saved so that a move away from the bottom row can be detected after the
         // handlers run.
         int prevCursorCol = cursorCol;
         int prevColIndex = colIndex;

         switch (currentState) {
            case 1:
               updateOpening(boardType);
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
               swapCells(selX, selY, colIndex, cursorCol, true);
               finished = 6;
               actionPending = true;
               setSelection(3);
               break;
            case 6:
               updateSwapCheck(boardType);
               break;
            case 7: {
               int fall;
               // The fall distance plus 3 goes to setSelection, so a fall of 2 gives 5.
               // dropAndFill returns at least 1 whenever holes existed.
               int selection = (fall = dropAndFill()) + 3;
               if (fall > 0) {
                  cascadeStarted = true;
               }
               setSelection(selection);
               finished = 8;
               break;
            }
            case 8:
               updateCascade(boardType);
               break;
            case 9:
               scatterTiles(boardType);
               break;
            case 10:
               processInput();
               break;
            case 11:
               moveCursor();
               break;
            case 12:
               runTurnStep();
               break;
            case 13:
               // State 13 takes the item's weight off the current player's armor, performs the
               // action, and then queues state 8.
               int cvl = ItemDatabase.getWeight(ItemDatabase.lastCropId);
               armor[currentPlayer] -= cvl;
               ItemDatabase.performAction(ItemDatabase.lastCropId);
               actionPending = true;
               setSelection(15);
               finished = 8;
               break;
            case 14:
               enterScreen(boardType);
               break;
            case 15:
               showResultScreen(boardType);
               break;
            case 16:
               // State 16 waits until the engine is ready before queuing state 3.
               if (Engine.isReady()) {
                  if (boardType != 0) {
                     Engine.setSoftKeys(154, 194);
                  }

                  finished = 3;
               }
               break;
            default:
         }

         // paused records that the cursor was on the bottom row in the previous frame. If the
         // cursor has since moved, everything is redrawn.
         if (paused && (colIndex != prevColIndex || cursorCol != prevCursorCol)) {
            Engine.redrawMask = -1;
         }

         paused = false;

         // cursor on the bottom row: redraw everything when it nears the screen edges
         if (cursorCol == 0) {
            // The board is treated as 224 pixels wide and centred, so (screenWidth - 224) >> 1 is
            // its left edge. With screenWidth 240, column 0 gives cx 8, which is under 75 and
            // forces a full redraw.
            int cx = (Engine.screenWidth - 224 >> 1) + 28 * colIndex;
            if (cx < 75 || cx + 28 > Engine.screenWidth - 75) {
               Engine.redrawMask = -1;
            }

            paused = true;
         }

         // The unit sprite animates only when animations are enabled. The arrow sprites always
         // update.
         if (Engine.animationsEnabled && currentUnit != null) {
            currentUnit.update();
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
      // rows holds the column count (the first grid index) and boardRows holds the row count.
      rows = width;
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
      cellDirections = new byte[rows][boardRows];
   }

   /**
    * Walks the second index from x up to y - 1 in column xx. Returns true only if every such cell
    * can chain with the cell at y, and an empty range returns true. A new cell must therefore
    * chain with every earlier cell of the run, not just its neighbour.
    */
   private static boolean canChainRow(int x, int y, int xx) {
      for (; x < y; x++) {
         if (grid[xx][x] == TILE_NONE || grid[xx][y] == TILE_NONE || !chainable[grid[xx][x]][grid[xx][y]])
            return false;
      }

      return true;
   }

   /**
    * Same test as canChainRow, but along the first index within row xx.
    */
   private static boolean canChainColumn(int x, int y, int xx) {
      for (; x < y; x++) {
         if (grid[x][xx] == TILE_NONE || grid[y][xx] == TILE_NONE || !chainable[grid[x][xx]][grid[y][xx]])
            return false;
      }

      return true;
   }


   /**
    * Counts cells equal to tileType. Passing -1 counts holes.
    */
   public static int countTiles(int tileType) {
      int count = 0;

      for (int i = 0; i < rows; i++) {
         for (int j = 0; j < boardRows; j++) {
            if (grid[i][j] == tileType) {
               count++;
            }
         }
      }

      return count;
   }

   private static void findAllMatches() {
      recordMatches(0, rows - 1, 0, boardRows - 1);
   }

   /**
    * The first bounds pair limits the first grid index and the second pair limits the second. Each
    * bound only restricts where a run may start; a run may extend past it to the board edge. Every
    * run found is appended to actions.
    */
   private static void recordMatches(int startRow, int endRow, int startCol, int endCol) {
      actionCount = 0;

      if (boardType == 0) {
         final int total = boardRows * rows;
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

               // The multiplier is the product of the positive mapBaseStat values along the run.
               // repTile starts as the first tile and is replaced by the last tile whose
               // mapBaseStat is 0.
               int found2 = 1;
               int repTile = grid[i][j];

               for (int k = j; k < r; k++) {
                  if (boardType == 0) flags[i * boardRows + k] = true;

                  int mul = mapBaseStat(grid[i][k]);
                  if (mul > 0) found2 *= mul;
                  if (mul == 0) repTile = grid[i][k];
               }

               actions[actionCount][0] = repTile;
               actions[actionCount][1] = weight;
               actions[actionCount][2] = found2;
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
         for (int i = startRow; i <= endRow && i < rows - 2; ) {
            boolean found = false;
            int r = i + 1;

            int weight = (grid[i][j] == TILE_HEART) ? 5 : ((grid[i][j] >= TILE_WEAPON_MIN && grid[i][j] <= TILE_WEAPON_MAX) ? 0 : 1);

            if (grid[i][j] != TILE_NONE && grid[r][j] != TILE_NONE && chainable[grid[i][j]][grid[r][j]]) {
               weight += (grid[r][j] == TILE_HEART) ? 5 : ((grid[r][j] >= TILE_WEAPON_MIN && grid[r][j] <= TILE_WEAPON_MAX) ? 0 : 1);
               r++;
               while (r < rows && canChainColumn(i, r, j)) {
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

                  int baseMul = mapBaseStat(grid[k][j]);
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
    * with itself leaves the grid unchanged and, with keepDir set, marks the cell DIR_NEW_CELL
    * unless it holds a hole.
    */
   private static void swapCells(int tx, int ty, int bx, int by, boolean keepDir) {
      int blur = grid[tx][ty];
      grid[tx][ty] = grid[bx][by];
      grid[bx][by] = blur;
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
               cellDirections[tx][ty] = DIR_NEW_CELL;
            switch (ty - by) {
               case 1:
                  cellDirections[bx][by] = DIR_UP_1;
                  break;
               case 2:
                  cellDirections[bx][by] = DIR_UP_2;
                  break;
               case 3:
                  cellDirections[bx][by] = DIR_UP_3;
                  break;
               case 4:
                  cellDirections[bx][by] = DIR_UP_4;
                  break;
               case 5:
                  cellDirections[bx][by] = DIR_UP_5;
                  break;
               case 6:
                  cellDirections[bx][by] = DIR_UP_6;
                  break;
               case 7:
                  cellDirections[bx][by] = DIR_UP_7;
                  break;
               case 8:
                  cellDirections[bx][by] = DIR_UP_8;
            }
         } else {
            if (grid[bx][by] != TILE_NONE)
               cellDirections[bx][by] = DIR_NEW_CELL;
            switch (by - ty) {
               case 1:
                  cellDirections[tx][ty] = DIR_UP_1;
                  break;
               case 2:
                  cellDirections[tx][ty] = DIR_UP_2;
                  break;
               case 3:
                  cellDirections[tx][ty] = DIR_UP_3;
                  break;
               case 4:
                  cellDirections[tx][ty] = DIR_UP_4;
                  break;
               case 5:
                  cellDirections[tx][ty] = DIR_UP_5;
                  break;
               case 6:
                  cellDirections[tx][ty] = DIR_UP_6;
                  break;
               case 7:
                  cellDirections[tx][ty] = DIR_UP_7;
                  break;
               case 8:
                  cellDirections[tx][ty] = DIR_UP_8;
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
      for (int c = 0; c < rows; c++) {
         for (int r = 0; r < boardRows; r++) {
            if (grid[c][r] == -1) {
               // The search stays in column c, skips holes and TILE_EMPTY cells, and stops at the
               // first tile for which isBlocked is true. For example, a hole at row 1 with
               // TILE_EMPTY at row 2 and a tile at row 3 swaps rows 1 and 3 and records DIR_UP_2.
               // The hole is moved up to row 3, where the outer loop meets it again later.
               for (int yy = r + 1, xx = c; xx >= 0 && xx < rows && yy >= 0 && yy < boardRows && !isBlocked(grid[xx][yy]); yy++) {
                  boolean empty;
                  switch (grid[xx][yy]) {
                     case TILE_NONE:
                     case TILE_EMPTY:
                        empty = false;
                        break;
                     default:
                        empty = true;
                        break;
                  }
                  if (empty) {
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
      boolean hasGarbage = false;
      for (int c = 0; c < rows; c++) {
         for (int r = 0; r < boardRows; r++) {
            // A hole counts as garbage even when a blocked tile above keeps it from being
            // refilled.
            if (grid[c][r] == -1) {
               hasGarbage = true;
               boolean colFree = true;
               for (int yy = r + 1, xx = c; xx >= 0 && xx < rows && yy >= 0 && yy < boardRows; yy++) {
                  if (isBlocked(grid[xx][yy])) {
                     colFree = false;
                     break;
                  }
               }
               if (!colFree) continue;

               grid[c][r] = randomTile();

               // A new tile at row r is animated as falling 8 - r rows. Rows 8 and above get no
               // code.
               switch (r) {
                  case 0:
                     cellDirections[c][r] = DIR_UP_8;
                     break;
                  case 1:
                     cellDirections[c][r] = DIR_UP_7;
                     break;
                  case 2:
                     cellDirections[c][r] = DIR_UP_6;
                     break;
                  case 3:
                     cellDirections[c][r] = DIR_UP_5;
                     break;
                  case 4:
                     cellDirections[c][r] = DIR_UP_4;
                     break;
                  case 5:
                     cellDirections[c][r] = DIR_UP_3;
                     break;
                  case 6:
                     cellDirections[c][r] = DIR_UP_2;
                     break;
                  case 7:
                     cellDirections[c][r] = DIR_UP_1;
               }
            }
         }
      }

      // Holes with no fall still return 1, so the caller sees a nonzero fall.
      if (hasGarbage && maxFall == 0) {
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
      boolean hasMatch = true;

      for (int x = 0; x < rows; x++) {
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
               hasMatch = false;
            }
         }
      }

      for (int y = 0; y < boardRows; y++) {
         for (int x = 0; x < rows - 2; x++) {
            int end = x + 1;
            if (grid[x][y] != TILE_NONE &&
                    grid[end][y] != TILE_NONE &&
                    chainable[grid[x][y]][grid[end][y]]) {
               end++;
               while (end < rows && canChainColumn(x, end, y)) {
                  end++;
               }
            }
            if (end - x >= 3) {
               hasMatch = false;
            }
         }
      }

      return hasMatch;
   }

}
