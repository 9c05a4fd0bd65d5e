/**
 * Keeps per-character combat state in parallel static arrays indexed by character: hit points,
 * charge slots, stats and a ten-slot table of active effects, each slot holding a kind, a
 * duration, a permanence flag and a data array. addEffect places effects into free slots, and
 * removeEffect clears a slot and also compacts that character's packed cost list. The stat getters
 * fold matching effects into base values. Damage and healing change currentHp and queue floating
 * sprites, stacked through the per-character kinds offset. Several scoring helpers rank rows of
 * actions, and a ready-bit mask tracks which slots are usable.
 */
final class EquipmentTable {

	// Sets one bit per usable skill or item slot; true when a slot has just become usable
	private static boolean updateReadyMask() {
		byte previous = activeMask;
		int i;
		for (i = 0; i < 5; i++) {
			if (SkillBook.isUsable(0, skillSlots[0][i]))
				activeMask |= 1 << i;
			else
				activeMask &= ~(1 << i);
		}
		// The loop leaves i at 5, so item slot 3 sets bit 5 and, after the increment, item slot 2
		// sets bit 6.
		if (ItemDatabase.isUsable(0, itemSlots[0][3]))
			activeMask |= 1 << i;
		else
			activeMask &= ~(1 << i);
		i++;
		if (ItemDatabase.isUsable(0, itemSlots[0][2]))
			activeMask |= 1 << i;
		else
			activeMask &= ~(1 << i);
		// Only bits that went from 0 to 1 count: previous 0b0000001 and now 0b0000011 gives
		// ~previous & activeMask = 0b10, so the result is true. Bits that only cleared give false.
		if ((~previous & activeMask) != 0)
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
		case 0: // '\0'
			k = 2;
			break;

		case 1: // '\001'
			k = 5;
			break;

		case 2: // '\002'
			k = 1;
			break;

		case 3: // '\003'
			k = 6;
			break;

		case 4: // '\004'
			k = 0;
			break;

		case 5: // '\005'
			k = 7;
			break;
		}
		return k;
	}

	private static int unitScore(int i) {
		// All scorers start from the product of columns 1 and 2. Column 5 adds 100 when its
		// absolute value is at least 5, or 50 when it is exactly 4. Example: 3*4=12, a living type
		// gives 36, and column 5 = -5 gives 136.
		int k = actions[i][1] * actions[i][2];
		if (isLiving(actions[i][0]))
			k *= 3;
		if ((actions[i][5] <= 0 ? -actions[i][5] : actions[i][5]) >= 5)
			k += 0x64;
		else if ((actions[i][5] <= 0 ? -actions[i][5] : actions[i][5]) >= 4)
			k += 0x32;
		return k;
	}

	private static int unitScoreByType(int i) {
		int j = actions[i][1] * actions[i][2];
		switch (actions[i][0]) {
		// Type 20 doubles the product and type 21 triples it. Types 22 and 23 square it and then
		// scale it, by 150 and by 750: a product of 2 with type 22 gives 2*2*150 = 600.
		case 20: // '\024'
			j <<= 1;
			break;

		case 21: // '\025'
			j *= 3;
			break;

		case 22: // '\026'
			j *= j * 0x96;
			break;

		case 23: // '\027'
			j *= j * 0x96 * 5;
			break;
		}
		if ((actions[i][5] <= 0 ? -actions[i][5] : actions[i][5]) >= 5)
			j += 0x64;
		else if ((actions[i][5] <= 0 ? -actions[i][5] : actions[i][5]) >= 4)
			j += 0x32;
		return j;
	}

	/**
	 * Columns 0 and 1 give 2, and columns 4 and 5 give 6. Columns 2 and 3 give 4 when j exceeds 3,
	 * otherwise 5. Any other i gives 0.
	 */
	private static int mapRank(int i, int j) {
		int k = 0;
		switch (i) {
		case 0: // '\0'
		case 1: // '\001'
			k = 2;
			break;

		case 2: // '\002'
		case 3: // '\003'
			if (j > 3)
				k = 4;
			else
				k = 5;
			break;

		case 4: // '\004'
		case 5: // '\005'
			k = 6;
			break;
		}
		return k;
	}

	private static int unitScoreUnlocked(int i) {
		int k = actions[i][1] * actions[i][2];
		if ((actions[i][5] >= 0 ? actions[i][5] : -actions[i][5]) >= 5)
			k += 0x64;
		else if ((actions[i][5] >= 0 ? actions[i][5] : -actions[i][5]) >= 4)
			k += 0x32;
		// The bonus is added before this multiply, so it is scaled as well: 12+50 = 62 becomes
		// 6200 when column 4 is 0.
		if (actions[i][4] == 0)
			k *= 100;
		return k;
	}

	private static int unitScoreNegated(int i) {
		int k = actions[i][1] * actions[i][2];
		// The bonus is added after the negation, so a living row with product 12 and bonus 100
		// scores -1200+100 = -1100.
		if (isLiving(actions[i][0]))
			k *= -100;
		if ((actions[i][5] <= 0 ? -actions[i][5] : actions[i][5]) >= 5)
			k += 0x64;
		else if ((actions[i][5] <= 0 ? -actions[i][5] : actions[i][5]) >= 4)
			k += 0x32;
		return k;
	}

	private static int unitScoreBase(int i) {
		int j = actions[i][1] * actions[i][2];
		int k = j;
		if ((actions[i][5] <= 0 ? -actions[i][5] : actions[i][5]) >= 5)
			k += 0x64;
		else if ((actions[i][5] <= 0 ? -actions[i][5] : actions[i][5]) >= 4)
			k += 0x32;
		return k;
	}

	public static int addEffect(int i, int j, int k, short[] ai) {
		// Same as the five-argument form with permanent set to false.
		return addEffect(i, j, k, ai, false);
	}

	public static int addEffect(int charIndex, int effectKind, int duration, short[] data, boolean permanent) {
		// First pass: while any slot holds kind 14, kinds 5 and 0x22 are refused with -1 before
		// anything changes.
		for (int l = 0; l < 10; l++) {
			switch (cellLevels[charIndex][l]) {
			case 14: // '\016'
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
			if (cellLevels[charIndex][l] == effectKind) {
				short[] ai1 = animations[charIndex][l];
				short[] ai2 = data;
				boolean flag = ai1.length == ai2.length;
				if (flag)
					for (int i1 = 0; i1 < ai1.length; i1++)
						if (ai1[i1] != ai2[i1]) {
							flag = false;
							break;
						}

				if (flag) {
					if (duration != 0 && !permanent && duration <= cellStates[charIndex][l])
						return -1;
					removeEffect(charIndex, l, false);
					break;
				}
			}

		// Third pass: the first slot with level 0 is free. The data array is stored by reference
		// and the slot index is returned, or -1 when all ten slots are taken.
		for (int l = 0; l < 10; l++)
			if (cellLevels[charIndex][l] == 0) {
				cellLevels[charIndex][l] = effectKind;
				cellStates[charIndex][l] = duration;
				effectPermanent[charIndex][l] = permanent;
				animations[charIndex][l] = data;
				if (GameCore.pendingKey == 70)
					GameCore.playSound(4);
				return l;
			}

		return -1;
	}

	/**
	 * Clears one slot. flag chooses whether sound 7 plays, which addEffect turns off when it
	 * replaces a slot.
	 */
	private static void removeEffect(int i, int j, boolean flag) {
		cellLevels[i][j] = 0;
		cellStates[i][j] = 0;
		effectPermanent[i][j] = false;
		animations[i][j] = null;
		// Cost entries are stored as [slot, length, values...] and end at -1
		for (int k = 0; k < 100;) {
			int l = cellCosts[i][k];
			if (l == -1)
				break;
			int i1 = cellCosts[i][k + 1];
			if (l == j) {
				// Example with [3,2,a,b,5,1,c,-1,...] while removing slot 5: the first entry moves
				// k to 4, then j1 = 4+2+1 = 7. Elements 7..99 shift to 4..96, and 97..99 are
				// refilled with -1.
				int j1 = k + 2 + i1;
				System.arraycopy(cellCosts[i], j1, cellCosts[i], k, 100 - j1);
				for (int k1 = (100 - j1) + k; k1 < 100; k1++)
					cellCosts[i][k1] = -1;

				break;
			}
			k += i1 + 2;
		}

		if (flag)
			GameCore.playSound(7);
	}

	public static void removeEffectById(int i, int j) {
		// Removes every slot of that kind, not just the first, and plays the sound once per slot.
		for (int k = 0; k < 10; k++)
			if (cellLevels[i][k] == j)
				removeEffect(i, k, true);

	}

	public static void removeNonPermanent(int i) {
		for (int j = 0; j < 10; j++)
			if (cellLevels[i][j] != 0 && !effectPermanent[i][j])
				removeEffect(i, j, true);

	}

	public static void applyDamage(int i, int j, boolean flag) {
		// With flag false the amount only accumulates in chargeCounts and HP is untouched.
		if (!flag) {
			chargeCounts[i] += j;
			return;
		}
		// Only j minus the computeDrain part reaches HP. Example: j=30 and k=10 take 20 HP and
		// display 30, icon 49 and then 20.
		int k = computeDrain(i, j);
		int l = j - k;
		currentHp[i] -= l;
		currentHp[i] = 0 >= currentHp[i] ? 0 : currentHp[i];
		drawDamageNumbers(i, j, 0, k, l);
		// This also fires when HP was already 0 before the hit.
		if (currentHp[i] <= 0)
			trySpawnEffect(i);
	}

	public static void heal(int i, int j) {
		// k ends up as the amount actually restored. At 90/100, a heal of 25 briefly makes 115,
		// then k = 25-15 = 10 and HP is capped at 100. At full HP nothing is drawn.
		int k = j;
		currentHp[i] += j;
		if (currentHp[i] > maxHp[i]) {
			k -= currentHp[i] - maxHp[i];
			currentHp[i] = maxHp[i];
		}
		if (k != 0) {
			GameCore.setTextMode(0);
			GameCore.setTextFlags(0);
			int l = panelX(i);
			int i1 = panelY();
			int j1 = i != 0 ? 2 : 1;
			addSprite(GameCore.renderText("+" + k), 0, 0, l, i1, 0, 0, 10, kinds[i], j1);
			// Each queued sprite raises this character's offset by 10, so the next floating number
			// does not overlap it.
			kinds[i] += 10;
		}
	}

	private static int getDefense(int i) {
		// Effects stack in slot order, so percentages apply to the running total. Kind 8: 50 with
		// 20% and +5 gives 50+10+5 = 65. Kind 31 adds a fifth of its value, for example 30*2/10 =
		// 6. Negative totals clamp to 0.
		int j = attackPower[i];
		for (int k = 0; k < 10; k++) {
			int l = cellLevels[i][k];
			if (l == 8) {
				int i1 = getEffectValue(i, k, 0);
				int j1 = getEffectValue(i, k, 1);
				j += j * i1 / 100 + j1;
			} else if (l == 31) {
				int k1 = getEffectValue(i, k, 0);
				j += k1 * 2 / 10;
			}
		}

		if (j <= 0)
			return 0;
		return j;
	}

	public static int getAttack(int i) {
		// Kinds 6 and 0x22 add value 0 as a percent plus value 1 as a flat amount. Kind 23 adds
		// value 0 flat. The result never goes below 0.
		int j = agility[i];
		for (int k = 0; k < 10; k++) {
			int l = cellLevels[i][k];
			if (l == 6) {
				int i1 = getEffectValue(i, k, 0);
				int j1 = getEffectValue(i, k, 1);
				j += j * i1 / 100 + j1;
			} else if (l == 23) {
				int k1 = getEffectValue(i, k, 0);
				j += k1;
			} else if (l == 0x22) {
				int l1 = getEffectValue(i, k, 0);
				int i2 = getEffectValue(i, k, 1);
				j += j * l1 / 100 + i2;
			}
		}

		if (j <= 0)
			return 0;
		return j;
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
			switch (cellLevels[charIndex][l]) {
			case 7: // '\007'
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

	public static void expireEffects(int i) {
		for (int j = 0; j < 10; j++)
			switch (cellLevels[i][j]) {
			case 7: // '\007'
				removeEffect(i, j, true);
				break;

			// The kind 15 value 0 names the character whose charges drain. Each of its five slots
			// loses rank*50/100, truncated toward zero, so rank 3 removes 1, and addCharges stops
			// at 0.
			case 15: // '\017'
				int crop = ItemDatabase.lastCropId;
				int actor = i;
				int rank = PartyManager.getSkillRank(crop, actor);
				int owner = getEffectValue(i, j, 0);
				for (int k = 0; k < 5; k++)
					addCharges(owner, k, -(rank * 50) / 100);

				removeEffect(i, j, true);
				break;
			}

	}

	/**
	 * minValue must equal value 0 exactly; it is not a lower bound.
	 */
	public static boolean hasEffectWithValue(int charIndex, int level, int minValue) {
		boolean found = false;
		for (int l = 0; l < 10; l++)
			if (level == cellLevels[charIndex][l] && minValue == getEffectValue(charIndex, l, 0)) {
				found = true;
				break;
			}

		return found;
	}

	public static boolean hasEffect(int charIndex, int level) {
		boolean found = false;
		for (int l = 0; l < 10; l++)
			if (level == cellLevels[charIndex][l]) {
				found = true;
				break;
			}

		return found;
	}

	private static int getChance(int i) {
		// The default is 50. A kind 12 slot replaces it rather than adding, so the last such slot
		// wins. The result is capped at 75, with no lower bound.
		int j = 50;
		for (int k = 0; k < 10; k++)
			switch (cellLevels[i][k]) {
			case 12: // '\f'
				j = getEffectValue(i, k, 0);
				break;

			default:
				break;
			}

		if (75 <= j)
			j = 75;
		return j;
	}

	/**
	 * In applyDamage, crit carries the drained part and critDmg carries the HP actually lost. miss
	 * is passed as 0 there.
	 */
	private static void drawDamageNumbers(int char_idx, int val, int miss, int crit, int critDmg) {
		int x = panelX(char_idx);
		int y = panelY();
		GameCore.setTextMode(0);
		GameCore.setTextFlags(0);
		int rank = char_idx != 0 ? 2 : 1;
		// Text mode 1 is set only to measure the width of the large label, then reset.
		GameCore.setTextMode(1);
		int valLabelW = GameCore.textWidth("" + val) >> 1;
		GameCore.setTextMode(0);
		GameCore.setTextFlags(0);
		int labelX = x;
		// The right edge is screenWidth rounded down to even, minus 5. Example: width 240,
		// half-label 10 and x=232 gives 242 > 235, so labelX = 235-10-1 = 224.
		if (x - valLabelW < 5)
			labelX = 5 + valLabelW + 1;
		else if (x + valLabelW > (GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 1) - 5)
			labelX = ((GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 1) - 5) - valLabelW - 1;
		addSprite(GameCore.renderText("" + val), 1, 0, labelX, y, 0, 0, 10, kinds[char_idx], rank);
		kinds[char_idx] += 10;
		// The icons clamp and reuse x itself, so the final number is drawn at the x the last icon
		// produced.
		if (miss > 0) {
			int halfW = GameCore.iconWidth(48) >> 1;
			if (x - halfW < 5)
				x = 5 + halfW + 1;
			else if (x + halfW > (GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 1) - 5)
				x = ((GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 1) - 5) - halfW - 1;
			addSprite(GameCore.iconSprite(48), 0, 0, x, y, 0, 0, 10, kinds[char_idx], rank);
			kinds[char_idx] += 10;
		}
		if (crit > 0) {
			int halfW = GameCore.iconWidth(49) >> 1;
			if (x - halfW < 5)
				x = 5 + halfW + 1;
			else if (x + halfW > (GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 1) - 5)
				x = ((GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 1) - 5) - halfW - 1;
			addSprite(GameCore.iconSprite(49), 0, 0, x, y, 0, 0, 10, kinds[char_idx], rank);
			kinds[char_idx] += 10;
		}
		// The second number appears only when some of the damage was drained.
		if (val != critDmg) {
			addSprite(GameCore.renderText("" + critDmg), 1, 0, x, y, 0, 0, 10, kinds[char_idx], rank);
			kinds[char_idx] += 10;
		}
	}

	private static void initMoveGrid() {
		// The table is built once. Later calls return at once because the array is already
		// non-null.
		if (blockedCells != null)
			return;
		blockedCells = new boolean[36][36];
		blockedCells[0][17] = true;
		blockedCells[0][16] = true;
		blockedCells[0][15] = true;
		blockedCells[0][14] = true;
		blockedCells[0][13] = true;
		blockedCells[0][12] = true;
		blockedCells[0][0] = true;
		blockedCells[3][17] = true;
		blockedCells[3][16] = true;
		blockedCells[3][15] = true;
		blockedCells[3][14] = true;
		blockedCells[3][13] = true;
		blockedCells[3][12] = true;
		blockedCells[3][3] = true;
		blockedCells[2][17] = true;
		blockedCells[2][16] = true;
		blockedCells[2][15] = true;
		blockedCells[2][14] = true;
		blockedCells[2][13] = true;
		blockedCells[2][12] = true;
		blockedCells[2][2] = true;
		blockedCells[1][17] = true;
		blockedCells[1][16] = true;
		blockedCells[1][15] = true;
		blockedCells[1][14] = true;
		blockedCells[1][13] = true;
		blockedCells[1][12] = true;
		blockedCells[1][1] = true;
		blockedCells[2][17] = true;
		blockedCells[2][16] = true;
		blockedCells[2][15] = true;
		blockedCells[2][14] = true;
		blockedCells[2][13] = true;
		blockedCells[2][12] = true;
		blockedCells[2][2] = true;
		blockedCells[4][17] = true;
		blockedCells[4][16] = true;
		blockedCells[4][15] = true;
		blockedCells[4][14] = true;
		blockedCells[4][13] = true;
		blockedCells[4][12] = true;
		blockedCells[4][4] = true;
		blockedCells[5][5] = true;
		blockedCells[6][6] = true;
		blockedCells[7][7] = true;
		blockedCells[8][8] = true;
		blockedCells[9][10] = true;
		blockedCells[9][9] = true;
		blockedCells[10][10] = true;
		blockedCells[10][9] = true;
		blockedCells[12][17] = true;
		blockedCells[12][16] = true;
		blockedCells[12][15] = true;
		blockedCells[12][14] = true;
		blockedCells[12][13] = true;
		blockedCells[12][12] = true;
		blockedCells[12][4] = true;
		blockedCells[12][1] = true;
		blockedCells[12][2] = true;
		blockedCells[12][3] = true;
		blockedCells[12][0] = true;
		blockedCells[13][17] = true;
		blockedCells[13][16] = true;
		blockedCells[13][15] = true;
		blockedCells[13][14] = true;
		blockedCells[13][13] = true;
		blockedCells[13][12] = true;
		blockedCells[13][4] = true;
		blockedCells[13][1] = true;
		blockedCells[13][2] = true;
		blockedCells[13][3] = true;
		blockedCells[13][0] = true;
		blockedCells[14][17] = true;
		blockedCells[14][16] = true;
		blockedCells[14][15] = true;
		blockedCells[14][14] = true;
		blockedCells[14][13] = true;
		blockedCells[14][12] = true;
		blockedCells[14][4] = true;
		blockedCells[14][1] = true;
		blockedCells[14][2] = true;
		blockedCells[14][3] = true;
		blockedCells[14][0] = true;
		blockedCells[15][17] = true;
		blockedCells[15][16] = true;
		blockedCells[15][15] = true;
		blockedCells[15][14] = true;
		blockedCells[15][13] = true;
		blockedCells[15][12] = true;
		blockedCells[15][4] = true;
		blockedCells[15][1] = true;
		blockedCells[15][2] = true;
		blockedCells[15][3] = true;
		blockedCells[15][0] = true;
		blockedCells[16][17] = true;
		blockedCells[16][16] = true;
		blockedCells[16][15] = true;
		blockedCells[16][14] = true;
		blockedCells[16][13] = true;
		blockedCells[16][12] = true;
		blockedCells[16][4] = true;
		blockedCells[16][1] = true;
		blockedCells[16][2] = true;
		blockedCells[16][3] = true;
		blockedCells[16][0] = true;
		blockedCells[17][17] = true;
		blockedCells[17][16] = true;
		blockedCells[17][15] = true;
		blockedCells[17][14] = true;
		blockedCells[17][13] = true;
		blockedCells[17][12] = true;
		blockedCells[17][4] = true;
		blockedCells[17][1] = true;
		blockedCells[17][2] = true;
		blockedCells[17][3] = true;
		blockedCells[17][0] = true;
		blockedCells[19][19] = true;
		blockedCells[20][20] = true;
		blockedCells[21][21] = true;
		blockedCells[22][22] = true;
		blockedCells[23][23] = true;
		blockedCells[24][24] = true;
		blockedCells[25][25] = true;
		blockedCells[26][26] = true;
		blockedCells[27][27] = true;
		blockedCells[28][28] = true;
		blockedCells[29][29] = true;
		blockedCells[30][30] = true;
		blockedCells[31][31] = true;
		blockedCells[32][32] = true;
		blockedCells[33][33] = true;
		blockedCells[34][34] = true;
		blockedCells[35][35] = true;
	}

	public static boolean isBlocked(int i) {
		if (18 == i)
			return true;
		return false;
	}

	public static boolean isBasicEffect(int i) {
		switch (i) {
		case 0: // '\0'
		case 1: // '\001'
		case 2: // '\002'
		case 3: // '\003'
		case 4: // '\004'
			return true;
		}
		return false;
	}

	/**
	 * Used by unitScore, which triples, and unitScoreNegated, which multiplies by -100.
	 */
	private static boolean isLiving(int i) {
		switch (i) {
		case 7: // '\007'
		case 9: // '\t'
		case 10: // '\n'
		case 0x1e: // '\036'
			return true;
		}
		return false;
	}

	/**
	 * Maps 12..17 to 2..7. Any other input gives 0.
	 */
	private static int effectTier(int i) {
		int k = 0;
		switch (i) {
		case 12: // '\f'
			k = 2;
			break;

		case 13: // '\r'
			k = 3;
			break;

		case 14: // '\016'
			k = 4;
			break;

		case 15: // '\017'
			k = 5;
			break;

		case 16: // '\020'
			k = 6;
			break;

		case 17: // '\021'
			k = 7;
			break;
		}
		return k;
	}

	private static boolean[][] blockedCells;

	public static int boardRows;

	private static int[][] actions;

	private static int[] lastScores = new int[2];

	private static int waitTicks;

	public static int selKind;

	private static int maxDistance;

	private static boolean blinkFlag;

	private static int[] actionFlags;

	private static Sprite activeSprite;

	private static Sprite[] arrowSprites = new Sprite[4];

	public static int[] cooldowns = new int[10];

	private static boolean[] flags;

	private static int[] actionCounts = new int[6];

	private static int[] cursorImageIds = { 32770, 32771 };

	private static boolean paused = false;

	/**
	 * Bits 0..4 are skill slots and bits 5..6 are item slots 3 and 2, as set by updateReadyMask.
	 */
	private static byte activeMask;

	private static boolean dirty;

	private static short[][] frameSets;

	public static int[] currentHp;

	public static int[] maxHp;

	public static int[][] charges;

	public static int[][] bonusCounts;

	public static int[] armor;

	private static int[] chargeCounts;

	private static int[] attackPower;

	private static int[] agility;

	public static int[][] itemSlots;

	public static int[][] skillSlots;

	/**
	 * Per character, ten effect slots holding an effect kind, where 0 means the slot is free.
	 * addEffect and removeEffect keep them in step with cellStates, effectPermanent and
	 * animations.
	 */
	public static int[][] cellLevels;

	/**
	 * Stored duration per slot. addEffect compares it against a new duration to refuse an equal or
	 * shorter reapplication.
	 */
	private static int[][] cellStates;

	private static boolean[][] effectPermanent;

	/**
	 * Per character, a 100-int packed list of [slot, length, values...] entries that ends at the
	 * first -1.
	 */
	private static int[][] cellCosts;

	private static short[][][] animations;

	/**
	 * Per character, the running offset handed to addSprite, raised by 10 for each floating
	 * sprite.
	 */
	private static int[] kinds;

	private static short[][] frameBuffers = new short[16][];

	private static Sprite[] sprites = new Sprite[20];

}
