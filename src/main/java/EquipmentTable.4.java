  /**
   * Keeps all state for a board scene and its mini-games in static fields, and drives their
   * loading, setup, scoring and teardown. setChoice records the board type and level and switches
   * the engine to state 68. advance is then called once per step, keyed by Engine.loadStep, until
   * step 11 either opens the level intro text, starts the encounter, or allocates the two-sided
   * arrays and builds the chosen mini-game board. After play, outcome and computeRewards read the
   * shared hp, timer and state fields. reset and freeArrays drop what the setup created, and
   * canStillMatch scans grid against blockedCells for a remaining legal move.
   */
  final class EquipmentTable {
    /**
     * Set to 0 at load step 11; computeRewards treats the value 14 as the winning branch.
     */
    public static int currentState = 0;
    public static int finished = 0;
    /**
     * Board type chosen by setChoice, with 0 for the main encounter and 1 to 6 for mini-games;
     * load steps 5, 8, 9 and 11 branch on it.
     */
    private static int pendingCount = 0;
    private static int choiceLevel = 0;
    public static int boardType = 0;
    /**
     * Relation matrix indexed by two piece values from grid; canStillMatch needs it true for every
     * ordered pair it tests in a candidate line.
     */
    private static boolean[][] blockedCells = null;

    public static int boardRows = 0;

    public static int rows = 0;

    /**
     * Indexed [r][c] with r below rows and c below boardRows; canStillMatch treats 18 as a cell a
     * piece cannot move into and -1 as a cell that never matches.
     */
    public static int[][] grid = (int[][])null;

    private static byte[][] cellDirections = (byte[][])null;

    /**
     * computeY reads entry 4 of a row as a board row counted from the bottom and entry 5 as a
     * vertical shift.
     */
    private static int[][] actions = (int[][])null;

    private static int actionCount;

    private static int lastSelect = 0;

    public static int[] cellSteps = null;

    private static byte[][][] savedGrids = new byte[2][][];

    public static int selX = 0;

    public static int selY = 0;

    public static int currentPlayer = 0;

    /**
     * Compared against activeCount in outcome and lowered by reduceWait, never below zero.
     */
    private static int waitTicks = 0;

    /**
     * Limit for waitTicks, set per board type at step 11; outcome ignores the limit when it is
     * zero or negative.
     */
    private static int activeCount = 0;

    public static boolean actionPending = false;

    private static int colIndex = 0;

    private static int cursorCol = 0;

    public static int levelIndex = 0;

    private static int bonus = 0;

    private static int originX = 0;

    private static int originY = 0;

    private static int boardHeight = 0;

    private static int cellWidth = 0;

    private static int cellHeight = 0;

    private static int[] rowLengths = null;

    private static Sprite currentUnit = null;

    private static Sprite[] arrowSprites = new Sprite[4];

    public static int highScore = 0;

    public static int frameCount = 0;

    /**
     * Ten per-item counts filled by computeRewards for the main encounter and handed to
     * Player.addCounter; the other board types leave old values in place.
     */
    public static int[] cooldowns = new int[10];

    private static boolean[] flags = null;

    public static boolean animating = false;

    private static short[][] frameData = null;

    public static int[] currentHp = null;

    public static int[] maxHp = null;

    public static int[][] charges = (int[][])null;

    public static int[][] bonusCounts = (int[][])null;

    private static int[][] affinityPercent = (int[][])null;

    public static int[] armor = null;

    private static int[] chargeCounts = null;

    private static int[] attackPower = null;

    private static int[] agility = null;

    public static int[][] cardIds = (int[][])null;

    private static int[] chosenTypes = null;

    public static int[][] cellWeights = (int[][])null;

    public static int[][] cellMarks = (int[][])null;

    public static boolean[] alive = null;

    public static int[] kills = null;

    public static int[] classIds = null;

    public static int[][] cellLevels = (int[][])null;

    private static int[][] cellStates = (int[][])null;

    private static boolean[][] effectPermanent = (boolean[][])null;

    private static int[][] cellCosts = (int[][])null;

    private static short[][][] animations = (short[][][])null;

    private static int[][] cellOwners = (int[][])null;

    private static int[] kinds = null;

    private static short[][] frameBuffers = new short[16][];

    /**
     * Clears bit value 4 of Engine.stateFlags, drops sprites before the resources backing them,
     * and nulls board arrays so the following System.gc call can reclaim them. The level resource,
     * resource 20 and resource 432 are released only while dialogEnabled is set. Font 0 and text
     * color 0 are restored at the end.
     */
    public static void reset() {
      Engine.stateFlags &= 0xFFFFFFFB;
      Engine.clearInput();
      clearSprites();
      clearTexts();
      currentUnit = null;
      for (int i = 0; i < 4; i++)
        arrowSprites[i] = null;
      if (Engine.dialogEnabled) {
        Engine.stopMusic();
        Engine.releaseBackground();
        Engine.resources[Engine.levelResources[levelIndex]] = null;
        Engine.resources[20] = null;
        Engine.resources[432] = null;
      }
      Engine.resources[24] = null;
      Engine.resources[62] = null;
      Engine.resources[60] = null;
      Engine.resources[64] = null;
      Engine.resources[Engine.sceneResource] = null;
      Engine.resources[58] = null;
      Engine.releaseGroup(2);
      grid = (int[][])null;
      cellDirections = (byte[][])null;
      flags = (boolean[])null;
      actions = (int[][])null;
      blockedCells = (boolean[][])null;
      savedGrids[0] = null;
      savedGrids[1] = null;
      cellWeights = (int[][])null;
      Engine.releaseTiles();
      rowLengths = null;
      Engine.releaseFonts();
      Engine.releaseTexts();
      Engine.releaseEffects();
      Engine.releaseBuffers();
      System.gc();
      Engine.setFont(0);
      Engine.setTextColor(0);
    }

    /**
     * Needs resource 20 loaded, which load step 4 does; the unit sprite uses animation 1 and the
     * four arrows use animations 8 to 11 in index order.
     */
    public static void initSprites() {
      currentUnit = new Sprite(Engine.resources[20]);
      currentUnit.setAnimation((short)1);
      for (int i = 0; i < 4; i++) {
        arrowSprites[i] = new Sprite(Engine.resources[20]);
        arrowSprites[i].setAnimation((short)(i + 8));
      }
    }

    // Runs one loading step per call; the last step sets up the scene.
    public static void advance() {
      // The post-increment means the current step runs now and the next call runs the next one;
      // values with no case, such as 0, 2 or anything past 11, do nothing but still reach the
      // listener refresh below.
      switch (Engine.loadStep++) {
        case 1:
          Engine.loading = true;
          Engine.showLoadingScreen();
          break;
        case 3:
          Engine.releaseBank(2);
          Engine.releaseBank(1);
          break;
        case 4:
          Engine.loadResource(20, true, false);
          break;
        case 5:
          Engine.loadResource(24, false, false);
          // Prepares the first six frames of resource 24; the level resource and resource 432 are
          // loaded only for the main encounter.
          for (int i = 0; i < 6; i++)
            Engine.resources[24].frames.prepare(i);
          if (pendingCount == 0) {
            Engine.loadResource(Engine.levelResources[levelIndex], false, false);
            Engine.loadResource(432, false, false);
          }
          break;
        case 6:
          Engine.loadCommonResources();
          break;
        case 7:
          Engine.loadInterface(false);
          break;
        case 8:
          Engine.loadSounds();
          if (pendingCount != 0)
            Engine.loadTextBlock(1234 + pendingCount - 1);
          break;
        case 9:
          if (pendingCount == 0)
            Engine.loadLevelTexts(levelIndex);
          break;
        case 10:
          initSprites();
          break;
        case 11:
          currentState = 0;
          if (pendingCount == 0) {
            if (Engine.dialogEnabled) {
              Engine.openPanel(27);
              // Adds up to fontHeight plus 103; with a font height of 12 the box starts at 115.
              int _nameY = 22 + Engine.fontHeight + 2 + 5 + 65 + 4 + 5;
              // For the level whose resource is 246 the box moves down by one line of font 1; font
              // 0 and text color 0 are then restored.
              if (Engine.levelResources[levelIndex] == 246) {
                Engine.setFont(1);
                _nameY += Engine.fontHeight;
                Engine.setFont(0);
                Engine.setTextColor(0);
              }
              int _side = 1;
              int _y = Engine.screenHeight - _nameY - 26;
              // Landscape screens put the box on side 3 and leave 26 pixels below it. Portrait
              // screens use side 1 and leave 85 pixels, so a 320-pixel-tall screen with nameY 115
              // gives a height of 120.
              if (Engine.screenHeight < Engine.screenWidth) {
                _side = 3;
              } else {
                _y = Engine.screenHeight - 10 - 7 - 34 - 34 - _nameY;
              }
              Engine.showTextBox(2, _nameY, Engine.screenWidth - 4, _y, 1240 + levelIndex, _side);
            } else {
              initEncounter();
            }
          } else {
            int _type = pendingCount;
            int _level = choiceLevel;
            boardType = _type;
            frameCount = 0;
            byte[][] spawnTable = null;
            // Must run before the switch, because every case writes into currentHp, maxHp or
            // charges.
            allocArrays();
            switch (boardType) {
              case 5:
                Engine.loadImage(62);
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
                activeCount = 30;
                break;
              case 2:
                Engine.loadImage(60);
                bonus = 0;
                spawnTable = buildSpawnTable(4);
                activeCount = 16;
                break;
              case 1:
                Engine.loadResource(62, true, true);
                bonus = 0;
                spawnTable = buildSpawnTable(3);
                currentHp[0] = maxHp[0] = 10 + _level * 10;
                activeCount = 20;
                break;
              case 6:
                Engine.loadImage(64);
                bonus = 0;
                spawnTable = buildSpawnTable(7);
                currentHp[0] = maxHp[0] = 35 + _level * 5;
                activeCount = 30;
                break;
              case 3:
                Engine.releaseBank(2);
                Engine.loadImage(58);
                bonus = 0;
                spawnTable = buildSpawnTable(6);
                // Base is 4 plus four per level, and hp falls as the level rises, so level 1 gives
                // base 8 and hp 5.
                int _base = 4 + (_level << 2);
                currentHp[0] = maxHp[0] = 6 - _level;
                for (int i = 0; i < 5; i++)
                  bonusCounts[0][i] = charges[0][i] = _base + 1 + (Engine.random.nextInt() & Integer.MAX_VALUE) % (_base / 2 - 1 + 1);
                activeCount = 30;
                break;
              case 4:
                Engine.loadImage(62);
                bonus = 0;
                spawnTable = buildSpawnTable(8);
                currentHp[0] = maxHp[0] = _level + 1;
                activeCount = 30;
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
              activeCount += Player.getAgility();
            finished = 1;
            Engine.setState(70);
          }
          if (boardType > 0)
            Engine.playSound(32768, -1);
          break;
      }
      if (Engine.loadingListener != null)
        Engine.loadingListener.refresh();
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
      if (activeCount > 0 && !alive[currentPlayer] && waitTicks >= activeCount)
        return 1;
      return -1;
    }

    /**
     * Every array has two rows, one per side, indexed like currentHp. The 100 cellCosts entries
     * per side start at -1 rather than 0.
     */
    private static void allocArrays() {
      frameData = new short[2][];
      currentHp = new int[2];
      maxHp = new int[2];
      charges = new int[2][5];
      bonusCounts = new int[2][5];
      affinityPercent = new int[2][5];
      armor = new int[2];
      chargeCounts = new int[2];
      attackPower = new int[2];
      agility = new int[2];
      cardIds = new int[2][6];
      chosenTypes = new int[2];
      cellWeights = new int[2][5];
      cellMarks = new int[2][5];
      cellSteps = new int[5];
      alive = new boolean[2];
      kills = new int[2];
      classIds = new int[2];
      cellLevels = new int[2][10];
      cellStates = new int[2][10];
      effectPermanent = new boolean[2][10];
      cellCosts = new int[2][100];
      int i;
      for (i = 0; i < 100; i++) {
        cellCosts[0][i] = -1;
        cellCosts[1][i] = -1;
      }
      animations = new short[2][10][];
      cellOwners = new int[2][5];
      kinds = new int[2];
    }

    /**
     * Releases exactly the arrays allocCreated by allocArrays; any read of them after this and
     * before the next allocArrays call fails.
     */
    public static void freeArrays() {
      frameData = (short[][])null;
      currentHp = (int[])null;
      maxHp = (int[])null;
      charges = (int[][])null;
      bonusCounts = (int[][])null;
      affinityPercent = (int[][])null;
      armor = (int[])null;
      chargeCounts = (int[])null;
      attackPower = (int[])null;
      agility = (int[])null;
      cardIds = (int[][])null;
      chosenTypes = (int[])null;
      cellWeights = (int[][])null;
      cellMarks = (int[][])null;
      cellSteps = (int[])null;
      alive = (boolean[])null;
      kills = (int[])null;
      classIds = (int[])null;
      cellLevels = (int[][])null;
      cellStates = (int[][])null;
      effectPermanent = (boolean[][])null;
      cellCosts = (int[][])null;
      animations = (short[][][])null;
      cellOwners = (int[][])null;
      kinds = (int[])null;
    }

    /**
     * Sets highScore and frameCount from the board type and, for the main encounter, also rolls
     * item counts and credits them to the player.
     */
    private static void computeRewards() {
      highScore = 0;
      switch (boardType) {
        case 2:
          // For type 2 the score is the current player's first charge.
          highScore = charges[currentPlayer][0];
          break;
        case 0:
          for (int i = 0; i < 10; i++)
            cooldowns[i] = 0;
          if (currentState == 14) {
            highScore = Engine.computeScore();
            // Each integer step truncates, so maxHp[1] of 50 with rewardRate 4 gives 20.
            frameCount = maxHp[1] * Engine.rewardRate / 10;
            int cls = classIds[0];
            // Each roll succeeds with a chance of cls + 50 percent, and the amount simplifies to 1
            // plus a random value below cls / 10 + 1. With cls 25 that is a 75 percent chance of 1
            // to 3 items for each of slots 7, 9 and 8.
            if (0 + (Engine.random.nextInt() & Integer.MAX_VALUE) % 100 < cls + 50)
              cooldowns[7] += 1 + (Engine.random.nextInt() & Integer.MAX_VALUE) % (1 + cls / 10 - 1 + 1);
            if (0 + (Engine.random.nextInt() & Integer.MAX_VALUE) % 100 < cls + 50)
              cooldowns[9] += 1 + (Engine.random.nextInt() & Integer.MAX_VALUE) % (1 + cls / 10 - 1 + 1);
            if (0 + (Engine.random.nextInt() & Integer.MAX_VALUE) % 100 < cls + 50)
              cooldowns[8] += 1 + (Engine.random.nextInt() & Integer.MAX_VALUE) % (1 + cls / 10 - 1 + 1);
            // The bonus item, when one is set, has a higher chance of 75 + cls / 2 percent.
            if (Engine.bonusItem != -1 && 0 + (Engine.random.nextInt() & Integer.MAX_VALUE) % 100 < 75 + cls / 2)
              cooldowns[Engine.bonusItem] += 1 + (Engine.random.nextInt() & Integer.MAX_VALUE) % (1 + cls / 10 - 1 + 1);
            // A final roll with a chance of cls / 2 percent adds 1 to cls / 20 + 1 items to a
            // random slot from 0 to 9, which may be one already filled above.
            if (0 + (Engine.random.nextInt() & Integer.MAX_VALUE) % 100 < cls / 2) {
              int idx = 0 + (Engine.random.nextInt() & Integer.MAX_VALUE) % 10;
              cooldowns[idx] += 1 + (Engine.random.nextInt() & Integer.MAX_VALUE) % (1 + cls / 20 - 1 + 1);
            }
            for (int i = 0; i < 10; i++) {
              if (cooldowns[i] > 0)
                Player.addCounter(i, cooldowns[i]);
            }
          } else {
            highScore = 0;
            // On a loss the reward scales with damage done to side 1 and is halved: max 50,
            // current 20 and rate 4 give 30 * 4 / 10 / 2 = 6.
            frameCount = (maxHp[1] - currentHp[1]) * Engine.rewardRate / 10 / 2;
          }
          break;
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
          // All mini-game types pay a flat 50 in state 14 and 10 otherwise.
          if (currentState == 14) {
            frameCount = 50;
          } else {
            frameCount = 10;
          }
          break;
      }
    }

    /**
     * All four arrows go to the same point, at column colIndex and at row cursorCol counted from
     * the bottom. With originY 40, boardHeight 200, cellHeight 25 and cursorCol 2, y is 40 + 200 -
     * 50 - 25 = 165.
     */
    private static void positionSprites() {
      for (int i = 0; i < 4; i++) {
        int _x = originX + colIndex * cellWidth;
        int _y = originY + boardHeight - cursorCol * cellHeight - cellHeight;
        arrowSprites[i].setPosition(_x, _y);
      }
    }

    private static void reduceWait(int amount) {
      // Clamps at zero, so waitTicks 3 reduced by 5 becomes 0.
      waitTicks = 0 >= waitTicks - amount ? 0 : waitTicks - amount;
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
      pendingCount = _type;
      choiceLevel = _level;
      // Types 1 to 6 map to miniGameType 0 to 5; any other value gives -1 and leaves the music
      // playing.
      switch (pendingCount) {
        case 1:
          Engine.miniGameType = 0;
          break;
        case 2:
          Engine.miniGameType = 1;
          break;
        case 3:
          Engine.miniGameType = 2;
          break;
        case 4:
          Engine.miniGameType = 3;
          break;
        case 5:
          Engine.miniGameType = 4;
          break;
        case 6:
          Engine.miniGameType = 5;
          break;
        default:
          Engine.miniGameType = -1;
          break;
      }
      if (Engine.miniGameType != -1)
        Engine.stopMusic();
      Engine.resetMenus();
      Engine.resetView();
      Engine.setState(68);
    }

    // True if a single move next to some cell can still line up three related pieces.
    private static boolean canStillMatch() {
      // For each movable cell it tries each of the four neighbours not holding 18 as the
      // destination. The cell value and two partners must all differ from -1, and blockedCells
      // must hold for the three ordered pairs tested. Returns true on the first hit and false when
      // the whole grid fails.
      for (int r = 0; r < rows; r++) {
        for (int c = 0; c < boardRows; c++) {
          if (grid[r][c] != 18) {
            // Moving right: partners are the two cells above the destination, one above and one
            // below it, the two below it, or the two further along the row at c + 2 and c + 3.
            if (c < boardRows - 1 && grid[r][c + 1] != 18) {
              if (r > 1 && grid[r][c] != -1 && grid[r - 1][c + 1] != -1 && grid[r - 2][c + 1] != -1 && blockedCells[grid[r][c]][grid[r - 1][c + 1]] && blockedCells[grid[r][c]][grid[r - 2][c + 1]] && blockedCells[grid[r - 1][c + 1]][grid[r - 2][c + 1]])
                return true;
              if (r > 0 && r < rows - 1 && grid[r][c] != -1 && grid[r - 1][c + 1] != -1 && grid[r + 1][c + 1] != -1 && blockedCells[grid[r][c]][grid[r - 1][c + 1]] && blockedCells[grid[r][c]][grid[r + 1][c + 1]] && blockedCells[grid[r - 1][c + 1]][grid[r + 1][c + 1]])
                return true;
              if (r < rows - 2 && grid[r][c] != -1 && grid[r + 1][c + 1] != -1 && grid[r + 2][c + 1] != -1 && blockedCells[grid[r][c]][grid[r + 1][c + 1]] && blockedCells[grid[r][c]][grid[r + 2][c + 1]] && blockedCells[grid[r + 1][c + 1]][grid[r + 2][c + 1]])
                return true;
              if (c < boardRows - 3 && grid[r][c] != -1 && grid[r][c + 2] != -1 && grid[r][c + 3] != -1 && blockedCells[grid[r][c]][grid[r][c + 2]] && blockedCells[grid[r][c]][grid[r][c + 3]] && blockedCells[grid[r][c + 2]][grid[r][c + 3]])
                return true;
            }
            // Moving left mirrors the right-hand checks, with the row pair at c - 2 and c - 3,
            // which needs c above 2.
            if (c > 0 && grid[r][c - 1] != 18) {
              if (r > 1 && grid[r][c] != -1 && grid[r - 1][c - 1] != -1 && grid[r - 2][c - 1] != -1 && blockedCells[grid[r][c]][grid[r - 1][c - 1]] && blockedCells[grid[r][c]][grid[r - 2][c - 1]] && blockedCells[grid[r - 1][c - 1]][grid[r - 2][c - 1]])
                return true;
              if (r > 0 && r < rows - 1 && grid[r][c] != -1 && grid[r - 1][c - 1] != -1 && grid[r + 1][c - 1] != -1 && blockedCells[grid[r][c]][grid[r - 1][c - 1]] && blockedCells[grid[r][c]][grid[r + 1][c - 1]] && blockedCells[grid[r - 1][c - 1]][grid[r + 1][c - 1]])
                return true;
              if (r < rows - 2 && grid[r][c] != -1 && grid[r + 1][c - 1] != -1 && grid[r + 2][c - 1] != -1 && blockedCells[grid[r][c]][grid[r + 1][c - 1]] && blockedCells[grid[r][c]][grid[r + 2][c - 1]] && blockedCells[grid[r + 1][c - 1]][grid[r + 2][c - 1]])
                return true;
              if (c > 2 && grid[r][c] != -1 && grid[r][c - 2] != -1 && grid[r][c - 3] != -1 && blockedCells[grid[r][c]][grid[r][c - 2]] && blockedCells[grid[r][c]][grid[r][c - 3]] && blockedCells[grid[r][c - 2]][grid[r][c - 3]])
                return true;
            }
            // Moving down: partners sit in row r + 1 on the left, straddling or on the right of
            // the destination, or further down the column at r + 2 and r + 3.
            if (r < rows - 1 && grid[r + 1][c] != 18) {
              if (c > 1 && grid[r][c] != -1 && grid[r + 1][c - 1] != -1 && grid[r + 1][c - 2] != -1 && blockedCells[grid[r][c]][grid[r + 1][c - 1]] && blockedCells[grid[r][c]][grid[r + 1][c - 2]] && blockedCells[grid[r + 1][c - 1]][grid[r + 1][c - 2]])
                return true;
              if (c > 0 && c < boardRows - 1 && grid[r][c] != -1 && grid[r + 1][c + 1] != -1 && grid[r + 1][c - 1] != -1 && blockedCells[grid[r][c]][grid[r + 1][c + 1]] && blockedCells[grid[r][c]][grid[r + 1][c - 1]] && blockedCells[grid[r + 1][c + 1]][grid[r + 1][c - 1]])
                return true;
              if (c < boardRows - 2 && grid[r][c] != -1 && grid[r + 1][c + 1] != -1 && grid[r + 1][c + 2] != -1 && blockedCells[grid[r][c]][grid[r + 1][c + 1]] && blockedCells[grid[r][c]][grid[r + 1][c + 2]] && blockedCells[grid[r + 1][c + 1]][grid[r + 1][c + 2]])
                return true;
              if (r < rows - 3 && grid[r][c] != -1 && grid[r + 2][c] != -1 && grid[r + 3][c] != -1 && blockedCells[grid[r][c]][grid[r + 2][c]] && blockedCells[grid[r][c]][grid[r + 3][c]] && blockedCells[grid[r + 2][c]][grid[r + 3][c]])
                return true;
            }
            // Moving up mirrors the downward checks in row r - 1, with the column pair at r - 2
            // and r - 3.
            if (r > 0 && grid[r - 1][c] != 18) {
              if (c > 1 && grid[r][c] != -1 && grid[r - 1][c - 1] != -1 && grid[r - 1][c - 2] != -1 && blockedCells[grid[r][c]][grid[r - 1][c - 1]] && blockedCells[grid[r][c]][grid[r - 1][c - 2]] && blockedCells[grid[r - 1][c - 1]][grid[r - 1][c - 2]])
                return true;
              if (c > 0 && c < boardRows - 1 && grid[r][c] != -1 && grid[r - 1][c + 1] != -1 && grid[r - 1][c - 1] != -1 && blockedCells[grid[r][c]][grid[r - 1][c + 1]] && blockedCells[grid[r][c]][grid[r - 1][c - 1]] && blockedCells[grid[r - 1][c + 1]][grid[r - 1][c - 1]])
                return true;
              if (c < boardRows - 2 && grid[r][c] != -1 && grid[r - 1][c + 1] != -1 && grid[r - 1][c + 2] != -1 && blockedCells[grid[r][c]][grid[r - 1][c + 1]] && blockedCells[grid[r][c]][grid[r - 1][c + 2]] && blockedCells[grid[r - 1][c + 1]][grid[r - 1][c + 2]])
                return true;
              if (r > 2 && grid[r][c] != -1 && grid[r - 2][c] != -1 && grid[r - 3][c] != -1 && blockedCells[grid[r][c]][grid[r - 2][c]] && blockedCells[grid[r][c]][grid[r - 3][c]] && blockedCells[grid[r - 2][c]][grid[r - 3][c]])
                return true;
            }
          }
        }
      }
      return false;
    }
  }
