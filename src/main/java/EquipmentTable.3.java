/**
 * Runs a match-style tile board. It fills a grid from two weighted spawn tables and records runs
 * of matching tiles as rows of the actions array, then clears and scores those runs with different
 * effects for each boardType. The spawn tables live in savedGrids, with their used row counts in
 * savedFlags and their weight totals in lastScores; rollSpawnTile draws from table 0 and falls
 * back to table 1. fillBoard rerolls until no runs remain. drawActions empties each recorded run,
 * shows popups and applies effects such as hit point loss, charges or wait reduction. All state is
 * static and shared, so actions and actionCount must be filled by findAllMatches or queueTile
 * before drawActions reads them.
 */
final class EquipmentTable {

	// states
	public static int currentState;
	private static int frameCounter;
	private static int pendingCount;

	// === board data ===
	public static int boardType;
	public static int boardRows;
	public static int rows;
	public static int[][] grid;
	private static byte[][] cellDirections;
	private static int[][] actions;
	private static int actionCount;
	public static int[] cellSteps;
	/**
	 * Two spawn tables whose rows are {tile, weight}. savedFlags holds how many rows each table
	 * uses, and lastScores holds the sum of those rows' weights; setSpawnTable and setSpawnValue
	 * keep the three in step.
	 */
	private static byte[][][] savedGrids = new byte[2][][];
	private static byte[] savedFlags = new byte[2];
	private static int[] lastScores = new int[2];
	private static int pendingX;
	public static int selX;
	public static int selY;
	public static int currentPlayer;
	public static int activeSlot;
	public static boolean actionPending;
	public static int dirtyFlags;
	public static int levelIndex;
	private static int bonus;
	private static int originX;
	private static int originY;
	private static int boardWidth;
	private static int boardHeight;
	private static int cellWidth;
	private static int cellHeight;
	private static int animNum;
	private static int animDen;
	private static int[] rowLengths;
	public static int frameCount;
	public static int[] cooldowns = new int[10];
	private static boolean[] flags;
	private static int[] actionCounts = new int[6];
	public static boolean dirty;
	private static int[] cursorImageIds = {
		32770, 32771
	};
	private static byte activeMask;
	private static boolean blinkFlag;
	public static int[] currentHp;
	public static int[] maxHp;
	public static int[][] charges;
	private static int[][] affinityPercent;
	public static int[] armor;
	private static int[] chargeCounts;
	public static int[][] cellWeights;
	public static boolean[] alive;
	public static int[][] cellLevels;
	private static int[][] cellOwners;
	private static short[][] frameBuffers = new short[16][];
	private static int spriteCount;
	private static Sprite[] sprites = new Sprite[20];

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
		savedGrids[index] = table;
		savedFlags[index] = count;
		lastScores[index] = 0;
		for (int j = 0; j < count; j++)
			lastScores[index] += savedGrids[index][j][1];

	}

	/**
	 * Finds the first row of table 0 whose tile equals key, swaps in the new weight and adjusts
	 * the total by the difference, so later rolls stay consistent. Example: raising a 20 to 30 in
	 * a 100 total makes 110. Nothing changes if key is absent.
	 */
	private static void setSpawnValue(int key, byte value) {
		for (int j = 0; j < savedFlags[0]; j++)
			if (savedGrids[0][j][0] == key) {
				lastScores[0] -= savedGrids[0][j][1];
				savedGrids[0][j][1] = value;
				lastScores[0] += value;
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
		int roll = 1 + ((GameCore.random.nextInt() & 0x7fffffff) % (lastScores[index] - 1 + 1));
		int j = 0;
		// Subtracts each weight in turn, and the row that takes roll to zero or below wins.
		// Example with kind 2 (weights 7, 6, 5, 4, 3, 2; total 27): a roll of 10 gives 10-7=3,
		// then 3-6=-3, so tile 13 is chosen.
		do {
			if (j >= savedFlags[index])
				break;
			if ((roll -= savedGrids[index][j][1]) <= 0)
				return savedGrids[index][j][0];
			j++;
		} while (true);
		// Reached only if the used rows' weights sum to less than roll, which cannot happen while
		// lastScores matches the first savedFlags rows.
		return -1;
	}

	/**
	 * Grid is indexed [rows][boardRows]. Every -1 cell is filled, then any runs found have their
	 * inner cells emptied, and the loop repeats. It ends only when findAllMatches records no
	 * actions, so the board starts without ready-made runs.
	 */
	private static void fillBoard() {
		do {
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < boardRows; col++)
					if (grid[row][col] == -1) {
						grid[row][col] = rollSpawnTile();
						// On board type 4, the cell at mapSlot(k), mapRank(k, maxHp[0]) for each
						// of the first maxHp[0] slots is rerolled until it differs from
						// actionCounts[k].
						if (boardType == 4) {
							for (int k = 0; k < maxHp[0]; k++) {
								int slotRow = mapSlot(k);
								int slotCol = mapRank(k, maxHp[0]);
								if (row == slotRow && col == slotCol)
									while (grid[row][col] == actionCounts[k])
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
							grid[startRow + s][startCol] = -1;
						else
							grid[startRow][startCol + s] = -1;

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
		cellWidth = boardWidth / rows;
		cellHeight = boardHeight / boardRows;
		// Filled only on the first call; later calls keep the existing array.
		if (rowLengths == null) {
			(rowLengths = new int[5])[0] = 0xff0000;
			rowLengths[3] = 65280;
			rowLengths[2] = 255;
			rowLengths[1] = 0xffff00;
			rowLengths[4] = 0x800080;
		}
	}

	/**
	 * The first pass empties every cell of every run. Because its loop rereads actionCount,
	 * actions queued by tile 10 during the pass are emptied in the same pass. The second pass
	 * shows popups when currentState is not 1 and applies the board's effect; fxPlayed keeps the
	 * per-type sounds from playing after a long-run effect has already played.
	 */
	public static void drawActions() {
		int fxPlayed = 0;
		for (int a = 0; a < actionCount; a++) {
			int row = actions[a][3];
			int col = actions[a][4];
			int steps = actions[a][5];
			for (int s = 0; s < (steps > 0 ? steps : -steps); s++)
				if (steps > 0)
					drawCell(row + s, col);
				else
					drawCell(row, col + s);

		}

		for (int a = 0; a < actionCount; a++) {
			int code = actions[a][0];
			int amount = actions[a][1];
			int charge = actions[a][2];
			int steps = actions[a][5];
			int row = actions[a][3];
			int col = actions[a][4];
			if (currentState != 1) {
				short[] arrowSprite = null;
				short[] overlaySprite = null;
				int variant = 0;
				// Runs of 5 and 4 choose different arrow and overlay sprite data by boardType.
				// Only a run of 4 plays sound 5 here, but both set fxPlayed.
				if ((steps > 0 ? steps : -steps) == 5) {
					arrowSprite = GameCore.getSpriteData(13);
					switch (boardType) {
						case 0:
							overlaySprite = GameCore.getSpriteData(15);
							break;

						case 1: // '\001'
						case 4: // '\004'
						case 5: // '\005'
						case 6: // '\006'
							overlaySprite = GameCore.getSpriteData(17);
							break;

						case 2: // '\002'
							overlaySprite = GameCore.getSpriteData(19);
							variant = 1;
							break;

						case 3: // '\003'
							overlaySprite = GameCore.getSpriteData(21);
							break;
					}
					fxPlayed = 1;
				} else if ((steps > 0 ? steps : -steps) == 4) {
					arrowSprite = GameCore.getSpriteData(12);
					switch (boardType) {
						case 0:
							overlaySprite = GameCore.getSpriteData(14);
							break;

						case 1: // '\001'
						case 4: // '\004'
						case 5: // '\005'
						case 6: // '\006'
							overlaySprite = GameCore.getSpriteData(16);
							break;

						case 2: // '\002'
							overlaySprite = GameCore.getSpriteData(18);
							variant = 2;
							break;

						case 3: // '\003'
							overlaySprite = GameCore.getSpriteData(20);
							break;
					}
					GameCore.playSound(5);
					fxPlayed = 1;
				}
				if (arrowSprite != null) {
					int baseY = computeY(a, false);
					GameCore.setFont(1);
					int width = GameCore.lastTextWidth;
					GameCore.setFont(0);
					GameCore.setColor(0);
					// The bound repeats the top of the 224-high layout plus 224, which is that
					// board's bottom edge. If the arrow and overlay text would pass it, baseY is
					// lifted by the overlay's measured height.
					if (overlaySprite != null && baseY >= ((GameCore.screenHeight + (131 + (GameCore.screenHeight - 374))) - 224 >> 1) + 224 - (width + GameCore.lastTextWidth))
						baseY -= width + GameCore.measureText(overlaySprite, GameCore.screenWidth) * GameCore.lastTextWidth;
					addSprite(arrowSprite, 1, 0, GameCore.screenWidth >> 1, baseY, 0, -1, 15, 0, 4);
					if (overlaySprite != null) {
						GameCore.setFont(1);
						int y = baseY + GameCore.lastTextWidth;
						addSprite(overlaySprite, 0, variant, GameCore.screenWidth >> 1, y, 0, -1, 15, 0, 4);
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

				case 1: // '\001'
				{
					// Living tiles drain currentHp[0] by amount × charge, one point at a time, and
					// stop at zero. Every multiple of 10 still above zero shows a message and a
					// sprite. Example: hp 23 with count 5 ends at 18 and shows one message, at 20.
					if (isLiving(code) && currentHp[0] > 0) {
						int count = amount * charge;
						while (count > 0 && currentHp[0] > 0) {
							count--;
							currentHp[0]--;
							if (currentHp[0] > 0 && currentHp[0] % 10 == 0) {
								GameCore.showMessage(40, (new StringBuffer()).append("").append(currentHp[0]).toString());
								addSprite(GameCore.getSpriteData(23), 0, 0, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 0, -1, 30, 0, 0);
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

				case 2: // '\002'
					if (fxPlayed == 0)
						GameCore.playSound(0);
					switch (code) {
						case 19:
							// Codes 19 to 21 add amount × 1, 3 or 5 to charge 0. Codes 22 and 23
							// add amount / 3 to charges 1 and 2; the integer division means an
							// amount of 2 adds nothing.
							charges[currentPlayer][0] += amount;
							break;

						case 20:
							charges[currentPlayer][0] += amount * 3;
							break;

						case 21:
							charges[currentPlayer][0] += amount * 5;
							break;

						case 22:
							charges[currentPlayer][1] += amount / 3;
							break;

						case 23:
							charges[currentPlayer][2] += amount / 3;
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

				case 3: // '\003'
				{
					// Code 30 only costs one hit point. Otherwise a 4-run heals 1 and a 5-run
					// heals 2, both capped at maxHp[0].
					if (code == 30) {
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
					switch (code) {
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
					int k = kind;
					if (charges[0][k] > 0) {
						addCharges(0, k, -(steps > 0 ? steps : -steps));
						if (charges[0][k] == 0) {
							int y2 = originY + (boardHeight >> 1);
							addSprite(GameCore.getSpriteData(24), 1, 0, GameCore.screenWidth >> 1, y2, 0, -1, 30, 0, 0);
							GameCore.setFont(1);
							int y3 = y2 + GameCore.lastTextWidth;
							addSprite(GameCore.getSpriteData(25), 1, 0, GameCore.screenWidth >> 1, y3, 0, -1, 30, 0, 0);
						}
					}
					break;
				}

				case 4: // '\004'
					// A 4-run calls reduceWait(1) and a 5-run calls reduceWait(2); other runs play
					// this type's sound unless one already played.
					if ((steps > 0 ? steps : -steps) == 4)
						reduceWait(1);
					else if ((steps > 0 ? steps : -steps) == 5)
						reduceWait(2);
					else if (fxPlayed == 0)
						GameCore.playSound(0);
					break;

				case 5: // '\005'
					// A run along the second index that starts in column 0 turns its first cell
					// into tile 18 and adds one to chargeCounts[0].
					if (steps < 0 && col == 0) {
						setCell(row, col, 18);
						chargeCounts[0]++;
					}
					if ((steps > 0 ? steps : -steps) == 4)
						reduceWait(1);
					else if ((steps > 0 ? steps : -steps) == 5)
						reduceWait(2);
					else if (fxPlayed == 0)
						GameCore.playSound(6);
					break;

				case 6: // '\006'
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
									GameCore.showMessage(40, (new StringBuffer()).append("").append(currentHp[0]).toString());
									addSprite(GameCore.getSpriteData(22), 0, 0, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 0, 1, 30, 0, 0);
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
	private static void drawCell(int row, int col) {
		int value = grid[row][col];
		if (grid[row][col] != -1) {
			spawnCellEffect(row, col, 0, encodeSlot(grid[row][col]));
			setCell(row, col, -1);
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
		if (row >= 0 && row < rows && col >= 0 && col < boardRows && grid[row][col] != -1)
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
		if ((tile = grid[row][col]) != -1) {
			actions[actionCount][0] = tile;
			actions[actionCount][5] = 1;
			actions[actionCount][1] = tile == 10 ? 5 : tile >= 12 && tile <= 17 ? 0 : 1;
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
	 * PlayerTable.getCost, and basic effects add cellOwners. Triggers then run for every nonzero
	 * cellLevels entry of currentPlayer, but only for entries of activeSlot at level 1 or 2.
	 */
	private static void applyAction(int index) {
		if ((actions[index][5] > 0 ? actions[index][5] : -actions[index][5]) > 2) {
			int code = actions[index][0];
			int bonusValue = 0;
			if (code == 9 || code == 10)
				bonusValue = getDefense(currentPlayer);
			else if (code == 8)
				bonusValue = PlayerTable.getCost(currentPlayer);
			else if (isBasicEffect(code))
				bonusValue = cellOwners[currentPlayer][code];
			actions[index][1] += bonusValue;
		}
		int k;
		for (k = 0; k < 10; k++)
			if (cellLevels[currentPlayer][k] != 0)
				applyTrigger(k, currentPlayer, index);

		int level;
		for (k = 0; k < 10; k++)
			if ((level = cellLevels[activeSlot][k]) != 0)
				switch (level) {
					case 1: // '\001'
					case 2: // '\002'
						applyTrigger(k, activeSlot, index);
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
		// chargeCounts[activeSlot] for living tiles, and to armor for code 8. Each of these shows
		// a popup first.
		if (isBasicEffect(code = actions[index][0])) {
			drawScorePopup(index);
			addCharges(currentPlayer, actions[index][0], actions[index][1]);
		} else if (isLiving(code)) {
			drawScorePopup(index);
			int amount;
			applyRegen(amount = actions[index][1]);
			chargeCounts[activeSlot] += amount;
		} else if (code == 8) {
			drawScorePopup(index);
			armor[currentPlayer] += actions[index][1];
		}
	}

	/**
	 * x starts at the centre of the run's first cell along actions[index][3]. Only positive
	 * lengths above 1 shift it by half the length in cells. Example: originX 8, 28-pixel cells,
	 * row 2 and length 3 give 8 + 56 + 14 + 28 = 106.
	 */
	private static void drawScorePopup(int index) {
		int x = originX + actions[index][3] * cellWidth + (cellWidth / 2);
		int y;
		if ((y = actions[index][5]) > 1)
			x += cellWidth * (y / 2);
		int posX = x;
		int baseY = computeY(index, true);
		addSprite(GameCore.renderText((new StringBuffer()).append("+").append(actions[index][1]).toString()), 2, encodeSlot(actions[index][0]), posX, baseY - GameCore.lastTextWidth / 2, 0, 1, 
				15, 0, 4);
	}

	private static boolean isValidTile(int tile) {
		if (tile == -1)
			return false;
		return true;
	}

	/**
	 * Sets numerator and denominator to the same value.
	 */
	private static void setSelection(int value) {
		animDen = value;
		animNum = value;
	}

	/**
	 * The base is amount × multiplier, times 300 for living tiles, the affinity percent for basic
	 * effects, and 100 otherwise. A 5-run then adds 10000 and a 4-run adds 5000. For index 0,
	 * level multipliers scale the whole score, bonus included. Example: level 4, code 2, amount 2,
	 * affinity 40, 4-run gives (80 + 5000) × 5 = 25400. When extra is positive, the result becomes
	 * pendingX plus a jitter of up to extra × 100 either way, floored at 0.
	 */
	private static int computeScore(int index, int action, int extra) {
		int amount = actions[action][1] * actions[action][2];
		int kind;
		int score;
		if (isLiving(kind = actions[action][0]))
			score = amount * 300;
		else if (isBasicEffect(kind))
			score = amount * affinityPercent[index][kind];
		else
			score = amount * 100;
		if ((actions[action][5] > 0 ? actions[action][5] : -actions[action][5]) >= 5)
			score += 10000;
		else if ((actions[action][5] > 0 ? actions[action][5] : -actions[action][5]) >= 4)
			score += 5000;
		if (index == 0) {
			int baseScore = score;
			int code = kind;
			int multiplier = 1;
			switch (levelIndex) {
				case 3: // '\003'
				case 59: // ';'
					switch (code) {
						case 8: // '\b'
							multiplier = 3;
							break;
					}
					break;

				case 4: // '\004'
					switch (code) {
						case 0: // '\0'
							multiplier = 0;
							break;

						case 2: // '\002'
							multiplier = 5;
							break;

						case 8: // '\b'
							multiplier = 2;
							break;
					}
					break;

				case 42: // '*'
				case 70: // 'F'
					switch (code) {
						case 8: // '\b'
							multiplier = 5;
							break;
					}
					break;

				case 71: // 'G'
					switch (code) {
						case 8: // '\b'
							multiplier = 0;
							break;
					}
					break;
			}
			score = baseScore * multiplier;
		}
		if (extra > 0) {
			int jitter = (-extra * 100) + ((GameCore.random.nextInt() & 0x7fffffff) % ((extra * 100 - -extra * 100) + 1));
			score = 0 >= pendingX + jitter ? 0 : pendingX + jitter;
		}
		return score;
	}

	/**
	 * Stores the requirement's five stats in cellSteps. Returns true as soon as any stat exceeds
	 * the matching charge, and false only when every charge covers its stat.
	 */
	public static boolean meetsRequirement(int index, int requirement) {
		cellSteps = ItemTable.getStats(requirement);
		for (int k = 0; k < 5; k++)
			if (cellSteps[k] > charges[index][k])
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
			if ((item = cellWeights[index][k]) != -1) {
				int stats[] = ItemTable.getStats(item);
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
		activeMask = 0;
		blinkFlag = false;
		setChoice(0, 0);
	}

	/**
	 * Results are stored only in menuState 1 or 3. Board type 0 saves a record, passing true when
	 * canSave is false; other types set flag 0x8000. The position then depends on whether
	 * boardType is 0, and dirtyFlags -1 sets every bit.
	 */
	public static void finishGame() {
		GameCore.refresh();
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
		GameCore.setMode(1, false);
		actionPending = true;
		if (boardType == 0)
			GameCore.setPosition(819, 194);
		else
			GameCore.setPosition(154, 194);
		dirtyFlags = -1;
		GameCore.showScreen(70);
	}
}
