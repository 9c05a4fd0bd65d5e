/*
 * Runs the turn cycle of a grid-based battle board shared between two sides. `map` holds tile
 * codes indexed as [x][y], and every update moves the flow by writing a number into `state` that
 * other code dispatches on. `checkFirstTurn` clears bingo lines and fires the stage events,
 * `endTurn` settles pending damage and picks the next state for each map mode, and `selectCell`
 * and `readyBattleAction` handle choosing a cell and using an item. `onWin`, `onLose` and
 * `updateNetwork` connect the board to results, saving and two-player input. All state is static,
 * so only one board exists at a time.
 */
import javax.microedition.lcdui.Graphics;

final class EquipmentTable {

	/**
	 * Next step of the turn flow; each handler ends by writing a value here instead of calling the
	 * next step directly.
	 */
	public static int state;
	private static int question_idx;
	private static int initflag;
	private static int correct_num;
	public static int map_id;
	private static boolean[][] bingo_flag1;
	public static int rows;
	public static int columns;
	public static int[][] map;
	private static byte[][] map_feature;
	private static int[][] bingo_line;
	private static int n_bingo_line;
	private static int bingo_count;
	public static int[] animation_no;
	/**
	 * Two slots, matching the two sides indexed by `turn` and `target_side`.
	 */
	private static byte[][][] ani_aep = new byte[2][][];
	private static byte[] ani_direction = new byte[2];
	private static int anime_idx;
	private static int blink_timer;
	private static int anim_step;
	private static int anim_wait;
	private static int anim_x;
	private static int anim_y;
	public static int selected_x;
	public static int selected_y;
	public static int select_mask;
	public static int turn;
	public static int target_side;
	private static int turn_count;
	private static int turn_limit;
	private static boolean busy;
	public static boolean need_redraw;
	public static int repaint_flags;
	private static int cursor_x;
	private static int cursor_y;
	/**
	 * Nine [dx, dy] offsets: index 0 is the cell itself, followed by the eight neighbours in
	 * rotational order starting at (0, 1).
	 */
	public static byte[][] tab_around = {
			{ 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 }, { 1, -1 }, { 0, -1 }, { -1, -1 }, { -1, 0 }, { -1, 1 }
	};
	private static Sprite sprArrowA[] = new Sprite[4];
	public static int score;
	public static int clear_time;
	public static int[] chara_param_d = new int[10];
	private static boolean[] is_bingo_line;
	/**
	 * Per-target tile codes for map mode 4; an entry is negated once its target cell holds that
	 * code, so it is never counted twice.
	 */
	private static int[] line_send_num = new int[6];
	public static boolean attack;
	private static int[] player_poses = {
			32770, 32771
	};
	public static boolean paused;
	private static boolean pending_effect = false;
	private static short[][] message_table;
	public static int[] chara_param_b;
	public static int[] chara_param_f;
	public static int[][] is_on_map;
	public static int[][] chara_param_c;
	public static int[] chara_param_e;
	/**
	 * Damage queued for each side during a turn and applied in `endTurn`, which resets it to zero.
	 */
	private static int[] pending_damage;
	private static int[] counter_values;
	public static int[][] wait_select_damage;
	public static boolean[] special_bingo;
	public static int[] chara_slime_tap;
	public static int[][] chara_slime_tap_max;
	private static short[][][] chara_slime_ani;
	private static int[] chara_slime_status;
	private static Sprite[] spr = new Sprite[20];

	/**
	 * A bingo_count of exactly 5 with a nonzero map_id fires that map's event. Example for map 1
	 * on a 40-cell board with 35 cells already tile 7: free is 5, count is min(10, 5) = 5, and the
	 * loop places 4 more tile-7 cells at random cells that do not hold 7. Map 2 picks its y from
	 * turn_count / 2 up to rows - 1, so with turn_count 4 and rows 8 the six rows 2..7 are
	 * eligible. Clearing lines afterwards raises bingo_count by one, and the method always leaves
	 * state at 7.
	 */
	private static void checkFirstTurn(int phase) {
		if (phase == 0) {
			chara_slime_status[0] = chara_slime_status[1] = 0;
		}
		selected_x = selected_y = -1;
		if (bingo_count == 5 && map_id != 0) {
			short[] title = GameCanvas.getText(5);
			short[] message = null;
			int style = 0;
			switch (map_id) {
			case 1: {
				int free = columns * rows - getTileCount(7);
				int count = 10 <= free ? 10 : free;
				for (int n = 1; n < count; n++) {
					int x;
					int y;
					do {
						x = 0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (columns - 1 + 1);
						y = 0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (rows - 1 + 1);
					} while (map[x][y] == 7);
					setGridCell(x, y, 7);
				}
				message = GameCanvas.getText(6);
				break;
			}
			case 2:
				for (int n = 0; n < 2; n++) {
					int x;
					int y;
					int tile;
					do {
						x = 0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (columns - 1 + 1);
						y = turn_count / 2
								+ (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (rows - 1 - turn_count / 2 + 1);
					} while ((tile = map[x][y]) == 18 || tile == 22 || tile == 23);
					setGridCell(x, y, 23);
				}
				message = GameCanvas.getText(7);
				style = 1;
				break;
			case 3:
				chara_param_b[0] = chara_param_f[0];
				message = GameCanvas.getText(8);
				break;
			case 4:
			case 5:
			case 6:
				setupMode(5);
				message = GameCanvas.getText(9);
				break;
			default:
				break;
			}
			int y = GameCanvas.screenHeight >> 1;
			addSprite(title, 1, 0, GameCanvas.screenWidth >> 1, y, 0, -1, 15, 0, 0);
			GameCanvas.setFont(1);
			y += GameCanvas.fontHeight;
			addSprite(message, 0, style, GameCanvas.screenWidth >> 1, y, 0, -1, 15, 0, 0);
		}
		// The line search runs after the event, so tiles placed by the event count toward the
		// lines found here.
		findBingoLines();
		if (n_bingo_line > 0) {
			clearBingoLines();
			// the fifth bingo in normal mode drops a bonus tile next to the line
			if (++bingo_count == 5 && map_id == 0) {
				clear_time += 100;
				// The bonus tile goes at an offset taken from the sixth field of the first line
				// found; which branch runs depends on the sign of that offset.
				int offset = bingo_line[0][5] / 2 + 1;
				int x = bingo_line[0][3];
				int y = bingo_line[0][4];
				if (offset > 0) {
					setGridCell(x + offset, y, pickTile(1));
				} else {
					setGridCell(x, y - offset, pickTile(1));
				}
				special_bingo[turn] = true;
				short[] title = GameCanvas.getText(5);
				int textY = GameCanvas.screenHeight >> 1;
				addSprite(title, 1, 0, GameCanvas.screenWidth >> 1, textY, 0, -1, 15, 0, 0);
				GameCanvas.setFont(1);
				textY += GameCanvas.fontHeight;
				addSprite(GameCanvas.getText(10), 0, 0, GameCanvas.screenWidth >> 1, textY, 0, -1, 15, 0, 0);
				GameCanvas.setFont(0);
				GameCanvas.setTextColor(0);
				textY += GameCanvas.fontHeight;
				addSprite(GameCanvas.getText(11), 0, 0, GameCanvas.screenWidth >> 1, textY, 0, -1, 15, 0, 0);
				textY += GameCanvas.fontHeight;
				addSprite(GameCanvas.getText(14), 0, 0, GameCanvas.screenWidth >> 1, textY, 0, -1, 15, 0, 0);
			}
		}
		state = 7;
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
			if (isTurnFinished()) {
				for (int side = 0; side < 2; side++) {
					int before = pending_damage[side];
					if (pending_damage[side] != 0) {
						int damage = pending_damage[side];
						int remaining = pending_damage[side];
						// chance to reduce the incoming damage and trigger the counter skills
						if (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 < getCounterChance(side)) {
							int reduced = 1 >= (damage + 1) * getCounterRate(side) / 100 ? 1
									: (damage + 1) * getCounterRate(side) / 100;
							remaining = damage - reduced;
							// Every slot holding skill type 13 reacts to the reduction and
							// receives factor * reduced + bonus.
							for (int slot = 0; slot < 10; slot++) {
								switch (chara_slime_tap_max[side][slot]) {
								case 13: {
									int factor = getSkillParam(side, slot, 0);
									int bonus = getSkillParam(side, slot, 1);
									applyEffect(getSkillParam(side, slot, 2), factor * reduced + bonus, true);
									break;
								}
								default:
									break;
								}
							}
						}
						pending_damage[side] = remaining;
					}
					int after = pending_damage[side];
					if (before > 0 || after > 0) {
						// A counter can bring the damage to 0, for example damage 1 reduced by 1.
						// In that case nothing is shown and no type 19 skills fire.
						if (pending_damage[side] != 0) {
							int reducedBy = before - after;
							int guard;
							if ((guard = getGuardAmount(side, after)) > after) {
								guard = after;
							}
							int dealt = after - guard;
							chara_param_b[side] = 0 >= chara_param_b[side] - dealt ? 0 : chara_param_b[side] - dealt;
							pending_damage[side] = 0;
							showDamage(side, before, reducedBy, guard, dealt);
							if (chara_param_b[side] <= 0) {
								onDefeated(side);
							}
							// Type 19 slots fire only when the side survives the hit.
							if (chara_param_b[side] > 0) {
								for (int slot = 0; slot < 10; slot++) {
									switch (chara_slime_tap_max[side][slot]) {
									case 19: {
										int value = getSkillParam(side, slot, 0);
										playSkillEffect(getSkillParam(side, slot, 1), value, getSkillParam(side, slot, 2),
												chara_slime_ani[side][slot]);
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
				if ((result = checkResult()) == 0) {
					state = 14;
					return;
				}
				if (result == 1) {
					state = 15;
					return;
				}
				if (!hasMoves()) {
					state = 9;
					return;
				}
				if (pending_effect) {
					GameCanvas.playSound(2);
					pending_effect = false;
				}
				if (special_bingo[turn]) {
					special_bingo[turn] = false;
					state = 3;
					return;
				}
				state = 2;
				return;
			}
			state = 6;
			if (pending_effect) {
				GameCanvas.playSound(2);
				pending_effect = false;
				return;
			}
		} else {
			// In every non-battle mode, lines left on the board send the flow back to state 6
			// before any mode rule is applied.
			findBingoLines();
			if (n_bingo_line > 0) {
				state = 6;
				return;
			}
			switch (mode) {
			case 1:
				chara_param_b[0] -= pending_damage[0];
				pending_damage[0] = 0;
				if (chara_param_b[0] <= 0) {
					state = 14;
					turn_count++;
					return;
				}
				if (turn_count >= turn_limit) {
					state = 15;
					turn_count++;
					return;
				}
				if (!hasMoves()) {
					state = 9;
					return;
				}
				state = 2;
				return;
			case 2:
				// every second turn another row is filled from the top
				if (turn_count % 2 == 0) {
					// Filled rows advance down from the top. At turn_count 4, row 1 becomes tile
					// 18, and a cursor resting on that row is pushed one row down.
					int row = turn_count / 2 - 1;
					for (int x = 0; x < columns; x++) {
						setGridCell(x, row, 18);
					}
					if (cursor_y == row) {
						cursor_y++;
					}
				}
				// The stage ends in state 14 once turn_count reaches twice the row count or no
				// move is left.
				if (turn_count < 2 * rows && hasMoves()) {
					state = 2;
					return;
				}
				state = 14;
				turn_count++;
				return;
			case 3:
				if (chara_param_b[0] > 0 && turn_count < turn_limit) {
					boolean allEmpty = true;
					// State 14 is chosen when none of side 0's five `is_on_map` counts is
					// positive.
					for (int n = 0; n < 5; n++) {
						if (is_on_map[0][n] > 0) {
							allEmpty = false;
							break;
						}
					}
					if (allEmpty) {
						state = 14;
						turn_count++;
						return;
					}
					if (!hasMoves()) {
						state = 9;
						return;
					}
					state = 2;
					return;
				}
				state = 15;
				turn_count++;
				return;
			case 4:
				// Only the first chara_param_f[0] targets are checked. Each match lowers
				// chara_param_b[0] by one and shows text 52, plus text 53 with the remaining count
				// while it is still above zero.
				for (int n = 0; n < chara_param_f[0]; n++) {
					if (line_send_num[n] > 0) {
						int x = getTargetX(n);
						int y = getTargetY(n, chara_param_f[0]);
						if (map[x][y] == line_send_num[n]) {
							line_send_num[n] = -line_send_num[n];
							chara_param_b[0]--;
							addSprite(GameCanvas.getText(52), 1, 0, GameCanvas.screenWidth >> 1,
									(GameCanvas.screenHeight >> 1) + 37, 0, -1, 30, 0, 0);
							if (chara_param_b[0] > 0) {
								GameCanvas.setTextArg(40, "" + chara_param_b[0]);
								addSprite(GameCanvas.getText(53), 0, 0, GameCanvas.screenWidth >> 1,
										GameCanvas.screenHeight >> 1, 0, 1, 30, 0, 0);
							}
						}
					}
				}
				chara_param_b[0] -= pending_damage[0];
				pending_damage[0] = 0;
				if (chara_param_b[0] <= 0) {
					state = 14;
					turn_count++;
					return;
				}
				if (turn_count >= turn_limit) {
					state = 15;
					turn_count++;
					return;
				}
				if (!hasMoves()) {
					state = 9;
					return;
				}
				state = 2;
				return;
			case 5:
				chara_param_b[0] -= pending_damage[0];
				if (chara_param_b[0] <= 0) {
					state = 14;
					turn_count++;
					return;
				}
				if (turn_count >= turn_limit) {
					state = 15;
					turn_count++;
					return;
				}
				// At this point pending_damage[0] still holds the amount just subtracted, so the
				// remaining-count text appears only after a real hit.
				if (chara_param_b[0] > 0 && pending_damage[0] > 0) {
					GameCanvas.setTextArg(40, "" + chara_param_b[0]);
					addSprite(GameCanvas.getText(53), 0, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
							0, 1, 30, 0, 0);
				}
				pending_damage[0] = 0;
				if (!hasMoves()) {
					state = 9;
					return;
				}
				state = 2;
				return;
			case 6:
				chara_param_b[0] -= pending_damage[0];
				if (chara_param_b[0] <= 0) {
					state = 14;
					turn_count++;
					return;
				}
				if (turn_count >= turn_limit) {
					state = 15;
					turn_count++;
					return;
				}
				if (!hasMoves()) {
					state = 9;
					return;
				}
				state = 2;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Makes up to six passes. Each pass takes a random linear cell index (x = pos / rows, y = pos
	 * % rows) and scans forward cyclically to the first non-empty, non-special tile, which it
	 * clears with an effect. nothingRemoved stays false after any success, so the loop stops early
	 * only when the first pass finds nothing. In that case the board is refilled until a move
	 * exists. Mode 0 then also zeroes both sides' `is_on_map` counts and goes to state 8.
	 */
	private static void removeRandomTiles(int mode) {
		int total = columns * rows;
		boolean nothingRemoved = true;
		for (int n = 0; n < 6; n++) {
			int pos = 0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (total - 1 + 1);
			for (int k = 0; k < total; k++) {
				int x = pos / rows;
				int y = pos % rows;
				int tile;
				if ((tile = map[x][y]) != -1 && !isSpecialTile(tile)) {
					addTileEffect(x, y, 2, getTileColor(tile));
					setGridCell(x, y, -1);
					nothingRemoved = false;
					break;
				}
				pos = (pos + 1) % total;
			}
			if (nothingRemoved) {
				break;
			}
		}
		startTimer(2);
		if (nothingRemoved) {
			// nothing left to remove: rebuild the board until a move is possible
			do {
				fillBoard();
			} while (!hasMoves());
			if (mode == 0) {
				for (int n = 0; n < 5; n++) {
					is_on_map[0][n] = is_on_map[1][n] = 0;
				}
				state = 8;
				pending_effect = false;
			} else {
				state = 2;
			}
		}
		need_redraw = true;
	}

	/**
	 * Bit 1 of resultFlags marks the result; bit 4 is added when clear_time is a new record. In
	 * modes other than 0 the result screen opens only when resultEnabled is set; otherwise the
	 * game resets, saves and changes to scene 1.
	 */
	private static void onWin(int mode) {
		if (mode == 0) {
			GameCanvas.resultFlags = 0;
			stopBattle();
			GameCanvas.resultFlags |= 1;
			if (Stats.isNewRecord(clear_time)) {
				GameCanvas.resultFlags |= 4;
			}
			Stats.addScore(score);
			saveData();
			GameCanvas.openResult();
			return;
		}
		if (GameCanvas.resultEnabled) {
			GameCanvas.resultFlags = 0;
			stopBattle();
			GameCanvas.resultFlags |= 1;
			if (mode == 2) {
				// For example, rewardBase 50 with chara_slime_tap[1] at 7 gives clear_time 50 * 7
				// / 10 = 35, using integer division.
				clear_time = GameCanvas.rewardBase * chara_slime_tap[1] / 10;
			}
			if (Stats.isNewRecord(clear_time)) {
				GameCanvas.resultFlags |= 4;
			}
			Stats.addScore(score);
			saveData();
			GameCanvas.openResult();
			return;
		}
		GameCanvas.reset();
		saveData();
		GameCanvas.changeScene(1);
		GameCanvas.showMessage(46);
	}

	/**
	 * Sets bit 2 and ORs its flags into whatever resultFlags already holds, without clearing it
	 * first as `onWin` does.
	 */
	private static void onLose(int mode) {
		if (mode == 0) {
			stopBattle();
			GameCanvas.resultFlags |= 2;
			if (Stats.isNewRecord(clear_time)) {
				GameCanvas.resultFlags |= 4;
			}
			saveData();
			GameCanvas.openResult();
			return;
		}
		stopBattle();
		if (GameCanvas.resultEnabled && Stats.isNewRecord(clear_time)) {
			GameCanvas.resultFlags |= 4;
		}
		saveData();
		if (GameCanvas.resultEnabled) {
			GameCanvas.reset();
			GameCanvas.showDialog(29);
			return;
		}
		GameCanvas.reset();
		GameCanvas.changeScene(1);
		GameCanvas.showMessage(46);
	}

	/**
	 * With no players, this falls back to plain local input. Otherwise key mask 532480 opens the
	 * menu, or ends a pending attack. While an attack is pending, the method only syncs once
	 * Items.synced is set. A single player returns after polling, so `updateLocal` is reached only
	 * with two players or after an attack ends with player 0's command at 0.
	 */
	private static void updateNetwork() {
		updateAnimations();
		updateSprites();
		if (GameCanvas.playerCount == 0) {
			handleInput();
			return;
		}
		GameCanvas.menuIndex = -1;
		if (GameCanvas.isKeyPressed(532480L)) {
			if (!attack) {
				GameCanvas.openMenu();
				state = 3;
				need_redraw = true;
				return;
			}
			if (GameCanvas.playerCount > 1) {
				GameCanvas.players[1].waiting = false;
			}
			attack = false;
			if (GameCanvas.players[0].command != 0) {
				GameCanvas.setSoftKeys(154, 136);
				return;
			}
		} else {
			if (GameCanvas.playerCount > 1 && !attack) {
				if (GameCanvas.players[1].poll() == -3) {
					return;
				}
				if (GameCanvas.isKeyPressed(2L)) {
					attack = true;
					GameCanvas.setSoftKeys(154, 136);
					Items.synced = false;
					GameCanvas.players[1].waiting = true;
					return;
				}
			}
			if (attack) {
				if (Items.synced) {
					GameCanvas.sync();
				}
				return;
			}
			GameCanvas.players[0].poll();
			if (GameCanvas.playerCount == 1) {
				return;
			}
			boolean local = true;
			// Any local command above 1 makes the remote command be applied as non-local.
			if (GameCanvas.players[0].command > 1) {
				local = false;
			}
			if (GameCanvas.players[1].received) {
				// The remote value is treated as a move when the local command is 0 or 2, and as a
				// command otherwise.
				if (GameCanvas.players[0].command != 0 && GameCanvas.players[0].command != 2) {
					applyRemoteCommand(GameCanvas.players[1].command, local);
				} else {
					applyRemoteMove(GameCanvas.players[1].command);
				}
			}
		}
		updateLocal();
	}

	/**
	 * On turn 1 the cell is chosen by the same cyclic scan from a random start as in
	 * `removeRandomTiles`, taking the first cell whose flags meet select_mask; the state then
	 * moves to 12. On the player's turn, the cursor keys move within the board bounds and the
	 * confirm key 16384 selects the cursor cell.
	 */
	private static void selectCell() {
		if (turn == 1) {
			// the opponent picks a random matching cell
			int total = rows * columns;
			int pos = 0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (total - 1 + 1);
			for (int n = 0; n < total; n++) {
				int x = pos / rows;
				int y = pos % rows;
				if ((getTileFlags(map[x][y]) & select_mask) != 0) {
					selected_x = x;
					selected_y = y;
					break;
				}
				pos = (pos + 1) % total;
			}
			state = 12;
			return;
		}
		if (GameCanvas.isKeyPressed(131072L)) {
			if (cursor_y < rows - 1) {
				cursor_y++;
				need_redraw = true;
				return;
			}
		} else if (GameCanvas.isKeyPressed(262144L)) {
			if (cursor_y > 0) {
				cursor_y--;
				need_redraw = true;
				return;
			}
		} else if (GameCanvas.isKeyPressed(32768L)) {
			if (cursor_x > 0) {
				cursor_x--;
				need_redraw = true;
				return;
			}
		} else if (GameCanvas.isKeyPressed(65536L)) {
			if (cursor_x < columns - 1) {
				cursor_x++;
				need_redraw = true;
				return;
			}
		} else {
			if (GameCanvas.isKeyPressed(16384L)) {
				selected_x = cursor_x;
				selected_y = cursor_y;
				switch (select_mask) {
				// A mask of -1 accepts any cell, including tiles whose flags are 0, which the bit
				// test below would reject.
				case -1:
					state = 12;
					break;
				default:
					if ((getTileFlags(map[selected_x][selected_y]) & select_mask) != 0) {
						state = 12;
					}
					break;
				}
				need_redraw = true;
				return;
			}
			if (GameCanvas.isKeyPressed(532480L)) {
				selected_x = selected_y = -1;
				state = 4;
				return;
			}
		}
	}

	/**
	 * Runs across successive calls, with question_idx counting the phase. Phase 0 starts the
	 * item-name text off screen on the user's side and moves it by a fifth of the screen width per
	 * step. Phase 1 rolls the hit: a random value in 0..99 that is at most guard - accuracy shows
	 * text 45 at the target, with no charge cost paid and no item consumed. A negative difference
	 * can therefore never trigger it.
	 */
	private static void readyBattleAction() {
		if (question_idx == 0) {
			int side = turn;
			int item = Items.selected;
			GameCanvas.setFont(1);
			// Subtraction binds tighter than the shift, so the whole sum is halved. At
			// screenHeight 374 this is (374 + 131 - 224) >> 1 = 140, plus 80, giving 220.
			int y = (GameCanvas.screenHeight + (131 + (GameCanvas.screenHeight - 374)) - 224 >> 1) + 56 + 5 + 37 - 18;
			int x;
			int dx;
			if (side == 0) {
				x = -GameCanvas.screenWidth / 2;
				dx = GameCanvas.screenWidth / 5;
			} else {
				x = GameCanvas.screenWidth + GameCanvas.screenWidth / 2;
				dx = -GameCanvas.screenWidth / 5;
			}
			short[] name;
			addSprite(name = GameCanvas.encode(GameCanvas.decode(GameCanvas.getText(item + 3904)).toUpperCase()), 1, 0,
					x, y, dx, 0, 5, 0, 0);
			addSprite(name, 1, 0, GameCanvas.screenWidth / 2, y, 0, 0, 4, 5, 0);
			addSprite(name, 1, 0, GameCanvas.screenWidth / 2, y, dx, 0, 4, 10, 0);
			startTimer(15);
		} else if (question_idx == 1) {
			int slot = Items.getSlot(turn, Items.selected);
			int durability;
			if ((durability = Items.getDurability(Items.selected, turn)) > 0) {
				wait_select_damage[turn][slot] = durability;
			}
			int accuracy = Stats.getAccuracy(turn);
			int guard = Stats.getGuard(target_side);
			if (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 <= guard - accuracy) {
				GameCanvas.setFont(0);
				GameCanvas.setTextColor(0);
				int textX = getSideX(target_side);
				int textY = getSideY();
				short[] text = GameCanvas.getText(45);
				int halfWidth = GameCanvas.getTextWidth(45) >> 1;
				// keep the text inside the screen
				if (textX - halfWidth < 5) {
					textX = halfWidth + 5 + 1;
				} else if (textX + halfWidth > (GameCanvas.screenWidth >> 1) + (GameCanvas.screenWidth >> 1) - 5) {
					textX = (GameCanvas.screenWidth >> 1) + (GameCanvas.screenWidth >> 1) - 5 - halfWidth - 1;
				}
				addSprite(text, 0, 0, textX, textY, 0, 0, 10, 0, target_side == 0 ? 1 : 2);
			} else {
				if (durability == -1) {
					wait_select_damage[turn][slot] = -1;
				}
				int[] cost = Items.getCost(Items.selected);
				for (int strength = 0; strength < 5; strength++) {
					changeCharge(turn, strength, -cost[strength]);
				}
				Items.consume(Items.selected);
			}
			repaint_flags |= 8;
			state = 6;
			need_redraw = true;
			startTimer(1);
		}
		question_idx++;
	}

	/**
	 * Writes without a bounds check, so x must be below columns and y below rows.
	 */
	public static void setGridCell(int x, int y, int type) {
		map[x][y] = type;
	}

	/**
	 * Bit 1 of repaint_flags redraws the left half-panel and bit 2 the right one, each 131 +
	 * (screenHeight - 374) pixels tall. Each bit is cleared after drawing, so a panel is repainted
	 * only when flagged again.
	 */
	private static void drawPanels(Graphics graphics) {
		if ((repaint_flags & 1) != 0) {
			drawPanel(graphics, 0, 0, GameCanvas.screenWidth >> 1, 131 + (GameCanvas.screenHeight - 374));
			repaint_flags &= ~1;
		}
		if ((repaint_flags & 2) != 0) {
			drawPanel(graphics, 1, GameCanvas.screenWidth >> 1, GameCanvas.screenWidth >> 1,
					131 + (GameCanvas.screenHeight - 374));
			repaint_flags &= ~2;
		}
	}
}
