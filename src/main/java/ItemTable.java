/*
 * Holds the per-item rules of a turn-based battle on a shared tile grid: icon frames, text ids,
 * stat and cooldown rows, placement checks, AI-style use chances, use effects and drawing.
 * canPlace and getUseChance judge an item before it is used. useItem applies it, and any id
 * without a case there goes on to applyEffect. Both read and change the static grid, charges, hp,
 * action points and effect lists in EquipmentTable for currentPlayer and opponent, and many
 * effects queue cells and then call resolveActions once. drawItem stacks a name button, a row from
 * drawStatRow, an optional cooldown line and a description box that it opens only while
 * textBoxShown is false.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Item rules keyed by item id: category, stat row, cooldown, placement checks, use effects,
 * availability checks and drawing. The arrays it hands out and the flags it keeps are static, so
 * all callers share them.
 */
final class ItemTable {
    /**
     * Starts at -1, the same value canPlace turns down as no item.
     */
    public static int selectedItem = -1;
    /**
     * drawItem opens the description text box only while this is false and then sets it to true,
     * so later frames redraw the same panel until the flag is set false again.
     */
    static boolean textBoxShown = false;
    /**
     * One row per item id. Columns 0 to 4 hold the five stat values, and columns 5 and 6 hold the
     * two cooldowns that getCooldown and drawItem pick between.
     */
    static byte[][] itemData;

    /**
     * Maps an item id to a sprite frame number. Ids grouped under one return share a frame, for
     * example 2, 16, 18 and 53 all give 48.
     */
    public static int getIconFrame(int item) {
        switch (item) {
            case 0: return 42;
            case 1:
            case 5:
            case 6:
            case 17:
            case 19:
            case 26:
            case 31:
            case 32:
            case 36:
            case 39:
            case 40:
            case 43:
            case 47:
            case 59:
            case 62:
            case 63:
            case 65:
            case 67:
            case 76:
            case 78:
            case 95:
            case 98:
            case 105:
            case 106:
            case 109:
            case 113:
            case 115:
            case 118:
            case 119:
            case 121:
            case 125:
            case 130:
            case 132:
                return 47;
            case 2:
            case 16:
            case 18:
            case 53:
                return 48;
            case 3:
                return 67;
            case 4:
            case 66:
                return 78;
            case 7:
            case 27:
            case 64:
            case 77:
            case 82:
            case 102:
            case 103:
            case 108:
            case 123:
            case 128:
                return 52;
            case 8:
            case 29:
            case 54:
            case 60:
            case 93:
            case 101:
            case 122:
                return 61;
            case 9:
            case 10:
            case 24:
            case 73:
            case 85:
            case 127:
                return 55;
            case 11:
            case 45:
            case 50:
            case 72:
            case 81:
                return 64;
            case 12:
            case 70:
                return 53;
            case 13:
                return 79;
            case 14:
            case 97:
            case 131:
                return 50;
            case 15:
            case 100:
                return 57;
            case 20:
            case 112:
                return 73;
            case 21:
            case 37:
            case 38:
            case 58:
            case 83:
                return 60;
            case 22:
            case 23:
            case 25:
            case 92:
                return 56;
            case 28:
            case 71:
            case 88:
            case 114:
                return 59;
            case 30:
                return 70;
            case 33:
            case 34:
                return 62;
            case 35:
            case 74:
            case 75:
                return 66;
            case 41:
            case 42:
            case 48:
            case 87:
            case 120:
                return 54;
            case 44:
                return 43;
            case 46:
            case 96:
                return 65;
            case 49:
            case 117:
            case 124:
            case 126:
            case 129:
                return 51;
            case 51:
            case 55:
                return 72;
            case 52:
                return 80;
            case 56:
                return 49;
            case 57:
            case 69:
                return 71;
            case 61:
                return 77;
            case 68:
            case 91:
            case 94:
                return 58;
            case 79:
            case 89:
                return 69;
            case 80:
                return 74;
            case 84:
                return 44;
            case 86:
                return 45;
            case 90:
                return 75;
            case 99:
                return 68;
            case 104:
                return 76;
            case 107:
                return 81;
            case 110:
            case 111:
                return 63;
            case 116:
                return 46;
        }
        // Any id without a case, including negative ids and ids above 132, falls through to 59,
        // the frame that 28, 71, 88 and 114 give explicitly.
        return 59;
    }

    /**
     * The name string id is item + 3904, so item 5 reads string 3909; drawItem uses the same
     * offset with getText for the character form.
     */
    public static String getName(int item){
        return GameCore.getString(item + 3904);
    }

    /**
     * Copies the first five columns of the item's row into EquipmentTable.itemStats and returns that
     * shared array. The next call overwrites it, so a caller that needs the values later must copy
     * them first.
     */
    public static int[] getChargeCost(int item){
        // Each signed byte widens into the int array with its sign kept, so a stored -3 reads back
        // as -3.
        for (int stat = 0; stat < 5; stat++) {
            EquipmentTable.itemStats[stat] = itemData[item][stat];
        }

        return EquipmentTable.itemStats;
    }

    /**
     * Side 0 reads cooldown column 5. Any other side, negative values included, reads column 6.
     */
    public static int getCooldown(int item, int side) {
        return itemData[item][side == 0 ? 5 : 6];
    }

    /**
     * Checks whether item can be placed for side. -1 is never placeable. The item is refused if
     * any of the side's 10 effect kinds is 16 or 17, if EquipmentTable.lacksCharges says the side's
     * charges cannot pay the item's cost, or if the matching entry in EquipmentTable.spellCooldowns
     * for side is non-zero.
     */
    public static boolean canPlace(int side, int item) {
        if (item == -1) {
            return false;
        }
        // Scans the side's ten effect kind slots in order and stops at the first 16 or 17. Items
        // 33, 34, 109 and 119 add kind 16 and item 43 adds kind 17, so those effects block the
        // affected side here.
        int effect = 0;
        while (effect < 10) {
            switch (EquipmentTable.effectKinds[side][effect]) {
                case 16:
                case 17:
                    return false;
            }
            ++effect;
        }
        // Charges are checked only after the effect scan passes, and the cooldown only after
        // charges pass, so each later check runs only for a side that cleared the earlier ones.
        if (EquipmentTable.lacksCharges(side, item)) {
            return false;
        }
        // The index comes from side's spell ids and is used on side's own cooldown row.
        int index = findSlot(side, item);
        if (EquipmentTable.spellCooldowns[side][index] != 0) {
            return false;
        }
        return true;
    }

    /**
     * A linear search over the member's five spell id slots. The first matching position wins, so
     * a duplicate id resolves to the lowest slot, and -1 comes back when no slot holds itemId.
     */
    public static int findSlot(int member, int itemId) {
        int result = -1;
        for (int pos = 0; pos < 5; ++pos) {
            if (EquipmentTable.spellIds[member][pos] != itemId) continue;
            result = pos;
            break;
        }
        return result;
    }

    // Effects that are not handled here are resolved by applyEffect.
    public static void useItem(int item) {
        // Each case returns straight after its effect, so no case falls through into the next; the
        // ids handled here and the ids handled in applyEffect are disjoint.
        switch (item) {
            case 1: {
                // Damage is half the count of tile 0 with integer division, so 7 such tiles deal
                // 3. The tiles stay on the board, unlike item 26, which clears them.
                EquipmentTable.applyDamage(EquipmentTable.opponent, EquipmentTable.countTiles(0) / 2, false);
                return;
            }
            case 2: {
                // The count is taken before replaceTile clears tile 0. The bonus is a quarter of
                // it, so 11 tiles give 2, and fewer than 4 tiles add no effect at all. The kind 8
                // effect gets the entries 0 and amount.
                int count = EquipmentTable.countTiles(0);
                replaceTile(0, -1);
                int amount;
                if ((amount = count / 4) > 0) {
                    int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 8, 0, GameCore.getText(3906), true);
                    EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                    EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, amount);
                }
                return;
            }
            case 3: {
                // Each of the fourteen rounds in scatterTiles picks its own random start, so the
                // same cell can be chosen again and fewer than fourteen cells may end up changed.
                scatterTiles(16254, 0, 14);
                return;
            }
            case 4: {
                // Takes 10 from each of the opponent's five charge stats. getUseChance offers this
                // item only when those stats sum to at least 20.
                for (int stat = 0; stat < 5; ++stat) {
                    EquipmentTable.addCharges(EquipmentTable.opponent, stat, -10);
                }
                return;
            }
            case 5: {
                // Fixed 3 damage, then the current player's alive flag is set and the screen is
                // redrawn; getUseChance gives this item a fixed 100.
                EquipmentTable.applyDamage(EquipmentTable.opponent, 3, false);
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                GameCore.redraw();
                return;
            }
            case 7: {
                // The tile 3 count is doubled, so 4 tiles give 8. It is read before replaceTile
                // clears those tiles, and no kind 6 effect is added when the count is 0.
                int count = EquipmentTable.countTiles(3);
                replaceTile(3, -1);
                int amount;
                if ((amount = count << 1) > 0) {
                    int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 6, 0, GameCore.getText(3911));
                    EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                    EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, amount);
                }
                return;
            }
            case 11: {
                // One turn plus one for every 5 tiles of type 9 or 10. For example 4 + 8 = 12
                // gives 1 + 2 = 3. The value passed to addEffect is doubled to 6.
                int duration = 1 + (EquipmentTable.countTiles(9) + EquipmentTable.countTiles(10)) / 5;
                replaceTile(9, -1);
                replaceTile(10, -1);
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 5, duration << 1, GameCore.getText(3915));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 11);
                return;
            }
            case 12: {
                // A kind 6 effect of duration 7 on the opponent, whose entries are -75 then 0.
                // Items 27 and 45 put their value in the second entry instead.
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 6, 7, GameCore.getText(3916));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, -75);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                // Bit value 1 marks member 0 and 2 marks the other member; item 90 sets both with
                // 3 because it changes both sides.
                EquipmentTable.dirtyFlags |= (EquipmentTable.opponent == 0 ? 1 : 2);
                return;
            }
            case 13: {
                // Every tile 2 on the board becomes one point of the current player's charge stat
                // 0, so 5 tiles give +5. The count is taken before the tiles are cleared.
                int count = EquipmentTable.countTiles(2);
                replaceTile(2, -1);
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 0, count);
                return;
            }
            case 14: {
                // A kind 7 effect of duration 1 with the entries 0, 50 and 1. Item 97 builds the
                // same kind with its drained stat in the first entry instead.
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 7, 1, GameCore.getText(3918));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 50);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 1);
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                return;
            }
            case 15: {
                // The stat is read before scatterTiles runs, so the turn-ending test sees its
                // value from before the item was used.
                int statValue = EquipmentTable.charges[EquipmentTable.currentPlayer][0];
                // A mask of -1 accepts every cell, so each of the three rounds places tile 10 on
                // the first cell it scans.
                scatterTiles(-1, 10, 3);
                if (statValue >= 25) {
                    EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                }
                return;
            }
            case 16: {
                // The bonus is the missing hp divided by 25, so max 100 and current 30 give 70 /
                // 25 = 2. getUseChance offers this item only when max hp over current hp is at
                // least 4.
                int amount = (EquipmentTable.maxHp[EquipmentTable.currentPlayer] - EquipmentTable.currentHp[EquipmentTable.currentPlayer]) / 25;
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 8, 0, GameCore.getText(3920), true);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, amount);
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                return;
            }
            case 17: {
                EquipmentTable.applyDamage(EquipmentTable.opponent, 8, false);
                // Reveals the 3x3 block around the cursor using EquipmentTable.neighborOffsets. Cells off the
                // board are skipped, so edge and corner cursors reveal fewer cells.
                for (int offset = 0; offset < 9; ++offset) {
                    int row = EquipmentTable.cursorX + EquipmentTable.neighborOffsets[offset][0];
                    int col = EquipmentTable.cursorY + EquipmentTable.neighborOffsets[offset][1];
                    if (row < 0 || row >= EquipmentTable.boardCols || col < 0 || col >= EquipmentTable.boardRows) continue;
                    EquipmentTable.queueTile(row, col);
                }
                // Runs once after all in-board neighbours are queued, and after the 8 damage has
                // been applied.
                EquipmentTable.resolveActions();
                return;
            }
            case 18: {
                // A kind 8 effect of duration 13 whose entries are 100 then 0. Item 20 builds a
                // kind 20 effect the same way with 25.
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 8, 13, GameCore.getText(3922));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 100);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                return;
            }
            case 19: {
                EquipmentTable.applyDamage(EquipmentTable.opponent, 10, false);
                // Every row index from 0 to boardCols - 1 queues two cells, at the second index
                // boardRows - 1 and boardRows - 2, so 2 * boardCols cells are resolved together
                // after the 10 damage.
                for (int row = 0; row < EquipmentTable.boardCols; ++row) {
                    EquipmentTable.queueTile(row, EquipmentTable.boardRows - 1);
                    EquipmentTable.queueTile(row, EquipmentTable.boardRows - 2);
                }
                EquipmentTable.resolveActions();
                return;
            }
            case 20: {
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 20, 13, GameCore.getText(3924));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 25);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                return;
            }
            case 21: {
                EquipmentTable.actionPoints[EquipmentTable.currentPlayer] += 50;
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                return;
            }
            case 30: {
                int newTile = 0;
                // Steps the cursor cell along a fixed chain: 12 to 14, 13 to 15, 14 to 16, 15 to
                // 17 onwards to 17, anything else to 13. Repeated use on another tile gives 13,
                // 15, 17 and then stays at 17. getTargetMask returns -1 for this item.
                switch (EquipmentTable.grid[EquipmentTable.cursorX][EquipmentTable.cursorY]) {
                    case 12: {
                        newTile = 14;
                        break;
                    }
                    case 13: {
                        newTile = 15;
                        break;
                    }
                    case 14: {
                        newTile = 16;
                        break;
                    }
                    case 15:
                    case 16:
                    case 17: {
                        newTile = 17;
                        break;
                    }
                    default: {
                        newTile = 13;
                    }
                }
                EquipmentTable.setCell(EquipmentTable.cursorX, EquipmentTable.cursorY, newTile);
                return;
            }
            case 31: {
                // Damage is 5 plus a third of the current player's charge stat 2, so a stat of 10
                // deals 5 + 3 = 8.
                int amount = 5 + EquipmentTable.charges[EquipmentTable.currentPlayer][2] / 3;
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                GameCore.redraw();
                return;
            }
            case 46: {
                // The stat is read before the effect is added. The first entry, 46, is the value
                // that items 47, 62, 65, 67, 73, 75 and 76 look for with
                // hasEffectWithValue(currentPlayer, 10, 46) to double their amount. The alive flag
                // is set only when the stat is 13 or less.
                int statValue = EquipmentTable.charges[EquipmentTable.currentPlayer][4];
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 10, 0, GameCore.getText(3950));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 46);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 4);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 100);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 2);
                if (statValue <= 13) {
                    EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                }
                return;
            }
            case 47: {
                // The multiplier starts at 1, becomes 2 when the user holds the kind 10 effect
                // with 46, then doubles for an opponent kind 5 effect and again for an opponent
                // kind 11 effect with 69. All three give 8, so 6 tiles deal 48. The count is taken
                // before replaceTile turns tile 2 into tile 4.
                int count = EquipmentTable.countTiles(2);
                int multiplier = 1;
                if (EquipmentTable.hasEffectWithValue(EquipmentTable.currentPlayer, 10, 46)) {
                    multiplier = 2;
                }
                if (EquipmentTable.hasEffect(EquipmentTable.opponent, 5)) {
                    multiplier <<= 1;
                }
                if (EquipmentTable.hasEffectWithValue(EquipmentTable.opponent, 11, 69)) {
                    multiplier <<= 1;
                }
                int amount = count * multiplier;
                replaceTile(2, 4);
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                return;
            }
            case 52: {
                // Adds 4 to the opponent's charge stat 0 and then compares it with the opponent's
                // first bonus count. A match of 12 deals 12 damage and takes 6 charges back.
                EquipmentTable.addCharges(EquipmentTable.opponent, 0, 4);
                // The test is exact equality, so a stat above or below the bonus count takes the
                // second branch and sets the alive flag and dirty bit instead.
                if (EquipmentTable.charges[EquipmentTable.opponent][0] == EquipmentTable.bonusCounts[EquipmentTable.opponent][0]) {
                    EquipmentTable.applyDamage(EquipmentTable.opponent, EquipmentTable.bonusCounts[EquipmentTable.opponent][0], false);
                    EquipmentTable.addCharges(EquipmentTable.opponent, 0, -(EquipmentTable.bonusCounts[EquipmentTable.opponent][0] / 2));
                    return;
                }
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                EquipmentTable.dirtyFlags |= (EquipmentTable.opponent == 0 ? 1 : 2);
                return;
            }
            case 57: {
                // A kind 11 effect of duration 6 with no entries. Item 69 adds the same kind with
                // the entry 69 that the damage multipliers test for.
                EquipmentTable.addEffect(EquipmentTable.opponent, 11, 6, GameCore.getText(3961));
                return;
            }
            case 62: {
                // The same multiplier steps as item 47, counting tile 0 and then turning it into
                // tile 4.
                int count = EquipmentTable.countTiles(0);
                int multiplier = 1;
                if (EquipmentTable.hasEffectWithValue(EquipmentTable.currentPlayer, 10, 46)) {
                    multiplier = 2;
                }
                if (EquipmentTable.hasEffect(EquipmentTable.opponent, 5)) {
                    multiplier <<= 1;
                }
                if (EquipmentTable.hasEffectWithValue(EquipmentTable.opponent, 11, 69)) {
                    multiplier <<= 1;
                }
                int amount = count * multiplier;
                replaceTile(0, 4);
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                return;
            }
            case 65: {
                // The same multiplier steps as item 47, counting tile 1 and then turning it into
                // tile 4.
                int count = EquipmentTable.countTiles(1);
                int multiplier = 1;
                if (EquipmentTable.hasEffectWithValue(EquipmentTable.currentPlayer, 10, 46)) {
                    multiplier = 2;
                }
                if (EquipmentTable.hasEffect(EquipmentTable.opponent, 5)) {
                    multiplier <<= 1;
                }
                if (EquipmentTable.hasEffectWithValue(EquipmentTable.opponent, 11, 69)) {
                    multiplier <<= 1;
                }
                int amount = count * multiplier;
                replaceTile(1, 4);
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                return;
            }
            case 66: {
                // A kind 9 effect of duration 8 on the opponent, with the entries 0, 1 and 63 in
                // that order.
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 9, 8, GameCore.getText(3970));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 1);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 63);
                return;
            }
            case 67: {
                // The same multiplier steps as item 47, counting tile 3 and then turning it into
                // tile 4.
                int count = EquipmentTable.countTiles(3);
                int multiplier = 1;
                if (EquipmentTable.hasEffectWithValue(EquipmentTable.currentPlayer, 10, 46)) {
                    multiplier = 2;
                }
                if (EquipmentTable.hasEffect(EquipmentTable.opponent, 5)) {
                    multiplier <<= 1;
                }
                if (EquipmentTable.hasEffectWithValue(EquipmentTable.opponent, 11, 69)) {
                    multiplier <<= 1;
                }
                int amount = count * multiplier;
                replaceTile(3, 4);
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                return;
            }
            case 68: {
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 4, 5);
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                return;
            }
            case 73: {
                // Healing is capped at the missing hp, and so is the stat that gets spent.
                // Example: stat 3 = 10, missing 6 and item 46's kind 10 effect give heal 20, healed 6
                // and spent 6. Without that effect, healed and spent are both 6 as well.
                int missing = EquipmentTable.maxHp[EquipmentTable.currentPlayer] - EquipmentTable.currentHp[EquipmentTable.currentPlayer];
                int heal = EquipmentTable.charges[EquipmentTable.currentPlayer][3];
                if (EquipmentTable.hasEffectWithValue(EquipmentTable.currentPlayer, 10, 46)) {
                    heal <<= 1;
                }
                int spent = EquipmentTable.charges[EquipmentTable.currentPlayer][3] <= missing ? EquipmentTable.charges[EquipmentTable.currentPlayer][3] : missing;
                int healed = heal <= missing ? heal : missing;
                EquipmentTable.heal(EquipmentTable.currentPlayer, healed);
                EquipmentTable.charges[EquipmentTable.currentPlayer][3] -= spent;
                return;
            }
            case 74: {
                int equipped;
                // Runs ItemDatabase.performAction for the item in equip slot 3 and redraws. When
                // that slot holds -1, it returns without any change.
                if ((equipped = EquipmentTable.equippedItems[EquipmentTable.currentPlayer][3]) == -1) return;
                ItemDatabase.performAction(equipped);
                GameCore.redraw();
                return;
            }
            case 69: {
                // The duration is 4 plus an eighth of charge stat 3, and it is passed doubled: a
                // stat of 17 gives 4 + 2 = 6, passed as 12. The entry 69 is the marker that items
                // 47, 62, 65, 67, 75 and 76 test on the opponent.
                int duration = 4 + EquipmentTable.charges[EquipmentTable.currentPlayer][3] / 8;
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 11, duration << 1, GameCore.getText(3973));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 69);
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                return;
            }
            case 70: {
                // Counts tile 2 among the in-board cells of the 3x3 block while queuing them. The
                // grid is read before resolveActions runs, so each count reflects the board as it
                // was before the use.
                int hits = 0;
                for (int offset = 0; offset < 9; ++offset) {
                    int row = EquipmentTable.cursorX + EquipmentTable.neighborOffsets[offset][0];
                    int col = EquipmentTable.cursorY + EquipmentTable.neighborOffsets[offset][1];
                    if (row < 0 || row >= EquipmentTable.boardCols || col < 0 || col >= EquipmentTable.boardRows) continue;
                    if (EquipmentTable.grid[row][col] == 2) {
                        ++hits;
                    }
                    EquipmentTable.queueTile(row, col);
                }
                EquipmentTable.resolveActions();
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 6, 21, GameCore.getText(3974));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, hits * -25);
                int secondSlot = EquipmentTable.addEffect(EquipmentTable.opponent, 8, 21, GameCore.getText(3974));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, secondSlot, 0);
                // Both effects are added even with no hits, and then carry 0. Three hits give -75
                // in the kind 6 effect and -3 in the kind 8 effect, both with duration 21.
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, secondSlot, -hits);
                return;
            }
            case 71: {
                // The cursor tile is read before setCell clears it and is then used directly as an
                // index into the opponent's charges. Half is removed with integer division, so a
                // stat of 9 loses 4.
                int tile = EquipmentTable.grid[EquipmentTable.cursorX][EquipmentTable.cursorY];
                int half = EquipmentTable.charges[EquipmentTable.opponent][tile] / 2;
                EquipmentTable.setCell(EquipmentTable.cursorX, EquipmentTable.cursorY, -1);
                EquipmentTable.addCharges(EquipmentTable.opponent, tile, -half);
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                EquipmentTable.dirtyFlags |= (EquipmentTable.opponent == 0 ? 1 : 2);
                return;
            }
            case 72: {
                // Two effects of duration 6: kind 5 on the opponent with entry 72, and kind 7 on
                // the user with the entries 0 and 100.
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 5, 6, GameCore.getText(3976));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 72);
                int ownSlot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 7, 6, GameCore.getText(3976));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, ownSlot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, ownSlot, 100);
                return;
            }
            case 75: {
                int first;
                int second;
                // Needs items in both equip slots 2 and 3, otherwise it returns with no change.
                // Skill ranks 3 and 2 with the user's kind 10 effect holding 46 give (3 + 2) * 2 =
                // 10 damage. A total of 0 or less deals nothing.
                if ((first = EquipmentTable.equippedItems[EquipmentTable.currentPlayer][2]) == -1) return;
                if ((second = EquipmentTable.equippedItems[EquipmentTable.currentPlayer][3]) == -1) return;
                int total = PartyManager.getSkillRank(first, EquipmentTable.currentPlayer) + PartyManager.getSkillRank(second, EquipmentTable.currentPlayer);
                int multiplier = 1;
                if (EquipmentTable.hasEffectWithValue(EquipmentTable.currentPlayer, 10, 46)) {
                    multiplier = 2;
                }
                if (EquipmentTable.hasEffect(EquipmentTable.opponent, 5)) {
                    multiplier <<= 1;
                }
                if (EquipmentTable.hasEffectWithValue(EquipmentTable.opponent, 11, 69)) {
                    multiplier <<= 1;
                }
                int amount;
                if ((amount = total * multiplier) > 0) {
                    EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                }
                return;
            }
            case 76: {
                int count = EquipmentTable.countTiles(4);
                // The base multiplier here is 2, or 4 with the user's kind 10 effect holding 46,
                // before the two opponent doublings. So 6 tiles of type 4 deal 12 alone and 48
                // with all three conditions.
                int multiplier = 2;
                if (EquipmentTable.hasEffectWithValue(EquipmentTable.currentPlayer, 10, 46)) {
                    multiplier = 4;
                }
                if (EquipmentTable.hasEffect(EquipmentTable.opponent, 5)) {
                    multiplier <<= 1;
                }
                if (EquipmentTable.hasEffectWithValue(EquipmentTable.opponent, 11, 69)) {
                    multiplier <<= 1;
                }
                int amount = count * multiplier;
                replaceTile(4, -1);
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                return;
            }
            case 77: {
                // Five times the tile 4 count goes into a kind 6 effect, so 3 tiles give 15. The
                // count is taken before the tiles are cleared, and a count of 0 adds no effect.
                int count = EquipmentTable.countTiles(4);
                replaceTile(4, -1);
                int amount;
                if ((amount = count * 5) > 0) {
                    int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 6, 0, GameCore.getText(3981));
                    EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                    EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, amount);
                }
                return;
            }
            case 78: {
                // Damage is 1 plus a fifth of the user's attack, so an attack of 12 deals 3. After
                // that, removeNonPermanent runs on the user.
                int amount = 1 + EquipmentTable.getAttack(EquipmentTable.currentPlayer) / 5;
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                EquipmentTable.removeNonPermanent(EquipmentTable.currentPlayer);
                return;
            }
            case 79: {
                EquipmentTable.setCell(EquipmentTable.cursorX, EquipmentTable.cursorY, 8);
                return;
            }
            case 80: {
                // Takes up to 5 action points from the opponent: 3 available moves 3 and leaves 0,
                // while 8 moves 5 and leaves 3. Nothing is added when 0 is taken.
                int stolen = EquipmentTable.actionPoints[EquipmentTable.opponent] <= 5 ? EquipmentTable.actionPoints[EquipmentTable.opponent] : 5;
                EquipmentTable.actionPoints[EquipmentTable.opponent] -= stolen;
                if (stolen > 0) {
                    EquipmentTable.actionPoints[EquipmentTable.currentPlayer] += stolen;
                }
                return;
            }
            case 81: {
                // The duration is 2 plus a seventh of charge stat 1, passed doubled: a stat of 14
                // gives 4, passed as 8.
                int duration = 2 + EquipmentTable.charges[EquipmentTable.currentPlayer][1] / 7;
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 5, duration << 1, GameCore.getText(3985));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 81);
                GameCore.redraw();
                return;
            }
            case 82: {
                int duration = 5 + EquipmentTable.charges[EquipmentTable.currentPlayer][1] / 6;
                // The duration is passed as twice the value plus one, an odd number, as in items
                // 84 and 103: a stat of 6 gives 5 + 1 = 6, passed as 13.
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 12, (duration << 1) + 1, GameCore.getText(3986));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 75);
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                return;
            }
            case 83: {
                // Half the tile 8 count becomes action points, so 9 tiles give 4. The count is
                // taken before replaceTile turns those tiles into tile 3.
                int amount = EquipmentTable.countTiles(8) / 2;
                replaceTile(8, 3);
                if (amount > 0) {
                    EquipmentTable.actionPoints[EquipmentTable.currentPlayer] += amount;
                }
                return;
            }
            case 84: {
                int duration = 5 + EquipmentTable.charges[EquipmentTable.currentPlayer][2] / 6;
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 13, (duration << 1) + 1, GameCore.getText(3988));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 5);
                // The third entry stores the opponent's member index, as item 88's kind 15 and
                // item 50's kind 19 effects also do.
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, EquipmentTable.opponent);
                return;
            }
            case 85: {
                // Heals the user by the count of tile 8, taken before those tiles are cleared; no
                // heal call is made when the count is 0.
                int count = EquipmentTable.countTiles(8);
                replaceTile(8, -1);
                if (count > 0) {
                    EquipmentTable.heal(EquipmentTable.currentPlayer, count);
                }
                return;
            }
            case 86: {
                // The duration is 8 plus a sixth of charge stat 1, doubled. While the user holds
                // this kind 14 effect, getUseChance for item 45 gives 0 when this user is its
                // target. Effects 5 and 34 are then removed from the user.
                int duration = 8 + EquipmentTable.charges[EquipmentTable.currentPlayer][1] / 6;
                EquipmentTable.addEffect(EquipmentTable.currentPlayer, 14, duration << 1, GameCore.getText(3990));
                EquipmentTable.removeEffectById(EquipmentTable.currentPlayer, 5);
                EquipmentTable.removeEffectById(EquipmentTable.currentPlayer, 34);
                return;
            }
            case 87: {
                replaceTile(1, 8);
                return;
            }
            case 88: {
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 15, 0, GameCore.getText(3992));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, EquipmentTable.opponent);
                return;
            }
            case 89: {
                scatterTiles(16223, 8, 15);
                return;
            }
            case 90: {
                // Half the opponent's attack moves over as a pair of opposite kind 6 effects of
                // duration 10: an attack of 9 gives -4 to the opponent and +4 to the user. An
                // attack below 2 adds neither, but the alive flag is still set.
                int half = EquipmentTable.getAttack(EquipmentTable.opponent) / 2;
                if (half > 0) {
                    int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 6, 10, GameCore.getText(3994));
                    EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                    EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, -half);
                    int ownSlot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 6, 10, GameCore.getText(3994));
                    EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, ownSlot, 0);
                    EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, ownSlot, half);
                    // The value 3 combines the per-member bits 1 and 2, because both sides'
                    // effects changed.
                    EquipmentTable.dirtyFlags |= 3;
                }
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                return;
            }
            case 91: {
                // Needs an item in equip slot 2. The bonus is a tenth of the user's attack plus
                // one, so an attack of 25 adds 3 to each of the five charge stats.
                if (EquipmentTable.equippedItems[EquipmentTable.currentPlayer][2] == -1) {
                    return;
                }
                int bonus = EquipmentTable.getAttack(EquipmentTable.currentPlayer) / 10 + 1;
                for (int stat = 0; stat < 5; ++stat) {
                    EquipmentTable.addCharges(EquipmentTable.currentPlayer, stat, bonus);
                }
                return;
            }
            case 92: {
                // The count is the missing hp divided by 25, so when less than 25 hp is missing,
                // no tile is placed.
                scatterTiles(16191, 10, (EquipmentTable.maxHp[EquipmentTable.currentPlayer] - EquipmentTable.currentHp[EquipmentTable.currentPlayer]) / 25);
                return;
            }
            case 93: {
                // Queues the in-board 3x3 block around every tile 8. The whole grid is scanned
                // before the single resolveActions call, and close tile 8 cells can queue the same
                // cell more than once.
                for (int row = 0; row < EquipmentTable.boardCols; ++row) {
                    for (int col = 0; col < EquipmentTable.boardRows; ++col) {
                        if (EquipmentTable.grid[row][col] != 8) continue;
                        for (int offset = 0; offset < 9; ++offset) {
                            int nearRow = row + EquipmentTable.neighborOffsets[offset][0];
                            int nearCol = col + EquipmentTable.neighborOffsets[offset][1];
                            if (nearRow < 0 || nearRow >= EquipmentTable.boardCols || nearCol < 0 || nearCol >= EquipmentTable.boardRows) continue;
                            EquipmentTable.queueTile(nearRow, nearCol);
                        }
                    }
                }
                EquipmentTable.resolveActions();
                return;
            }
            case 94: {
                // Queues every cell equal to the cursor tile, whatever that value is. getUseChance
                // gives this item a random chance of only 1 to 5.
                int tile = EquipmentTable.grid[EquipmentTable.cursorX][EquipmentTable.cursorY];
                for (int row = 0; row < EquipmentTable.boardCols; ++row) {
                    for (int col = 0; col < EquipmentTable.boardRows; ++col) {
                        if (EquipmentTable.grid[row][col] != tile) continue;
                        EquipmentTable.queueTile(row, col);
                    }
                }
                EquipmentTable.resolveActions();
                return;
            }
            case 95: {
                // Each full 5 of charge stat 1 is one hit of 4, and the whole stat is then zeroed:
                // 17 gives 3 hits, 12 damage, and the remaining 2 are lost.
                int hits = EquipmentTable.charges[EquipmentTable.currentPlayer][1] / 5;
                EquipmentTable.charges[EquipmentTable.currentPlayer][1] = 0;
                for (int hit = 0; hit < hits; ++hit) {
                    EquipmentTable.applyDamage(EquipmentTable.opponent, 4, false);
                }
                return;
            }
            case 96: {
                // The first entry, 96, is what getUseChance tests with
                // hasEffectWithValue(currentPlayer, 10, 96), so the item is not offered while this
                // effect is active.
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 10, 0, GameCore.getText(4000));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 96);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 2);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 100);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 2);
                return;
            }
            case 97: {
                // The whole of charge stat 0 is read, zeroed and then placed in the first entry of
                // the kind 7 effect, so a stat of 20 becomes an entry of 20 and a stat of 0.
                int statValue = EquipmentTable.charges[EquipmentTable.currentPlayer][0];
                EquipmentTable.charges[EquipmentTable.currentPlayer][0] = 0;
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 7, 0, GameCore.getText(4001));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, statValue);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 1);
                return;
            }
            case 98: {
                // A third of the opponent's action points becomes damage, and all of them are
                // removed: 10 points deal 3. No damage or redraw happens when the third is 0.
                int amount = EquipmentTable.actionPoints[EquipmentTable.opponent] / 3;
                EquipmentTable.actionPoints[EquipmentTable.opponent] = 0;
                if (amount > 0) {
                    EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                    GameCore.redraw();
                }
                return;
            }
            case 99: {
                replaceTile(8, 2);
                return;
            }
            case 100: {
                EquipmentTable.setCell(EquipmentTable.cursorX, EquipmentTable.cursorY, 10);
                return;
            }
            default: {
                // Ids such as 0, 6, 8, 9 and 22 to 29 are handled in applyEffect.
                applyEffect(item);
                return;
            }
        }
    }

    /**
     * Turns every tile equal to from into to. Each cell's old tile value is passed to addCellSprite,
     * which has to happen after setCell. A to of -1 is used to clear the tiles.
     */
    private static void replaceTile(int from, int to) {
        // The grid is indexed [row][col] with row below boardCols and col below boardRows, as in
        // every scan in this class. Each cell is visited once, so a call with to equal to from
        // still ends.
        for (int row = 0; row < EquipmentTable.boardCols; ++row) {
            for (int col = 0; col < EquipmentTable.boardRows; ++col) {
                if (EquipmentTable.grid[row][col] != from) continue;
                // The old value is encoded before setCell overwrites the cell, because afterwards
                // grid holds to.
                byte tileValue = EquipmentTable.encodeSlot(EquipmentTable.grid[row][col]);
                EquipmentTable.setCell(row, col, to);
                EquipmentTable.addCellSprite(row, col, 1, tileValue);
            }
        }
    }

    // Places the tile on random matching cells; retries from a new start until each one is placed.
    private static void scatterTiles(int mask, int tile, int count) {
        // Each round picks a random start cell and scans the board in order, wrapping round, until
        // a cell passes the mask. A count of 0 or less places nothing.
        int placed = 0;
        while (placed < count) {
            boolean match = false;
            int total = EquipmentTable.boardCols * EquipmentTable.boardRows;
            // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder lies in 0 to
            // total - 1; the other random picks in this class use the same step.
            int startIndex = (GameCore.random.nextInt() & Integer.MAX_VALUE) % total;
            int tries = 0;
            int index = startIndex;
            while (tries < total) {
                // A flat index maps to [index / boardRows][index % boardRows]. With boardCols 6
                // and boardRows 8, total is 48, start 45 is cell [5][5], and the scan then visits
                // 46 and 47 before wrapping to 0.
                int row = index / EquipmentTable.boardRows;
                int col = index % EquipmentTable.boardRows;
                // A mask of -1 skips the tileBit test, so any cell matches, including one that
                // already holds tile.
                if (mask == -1 || (EquipmentTable.tileBit(EquipmentTable.grid[row][col]) & mask) != 0) {
                    EquipmentTable.setCell(row, col, tile);
                    match = true;
                    break;
                }
                index = (index + 1) % total;
                ++tries;
            }
            // A round counts only when a cell matched, so placed grows by at most one per round.
            if (match) {
                ++placed;
            }
        }
    }

    /**
     * Queues every cell holding type, then resolves them together in one resolveActions call.
     */
    private static void revealType(int type) {
        for (int row = 0; row < EquipmentTable.boardCols; ++row) {
            for (int col = 0; col < EquipmentTable.boardRows; ++col) {
                if (EquipmentTable.grid[row][col] == type) {
                    EquipmentTable.queueTile(row, col);
                }
            }
        }
        EquipmentTable.resolveActions();
    }

    /**
     * Returns -1 for ids 17, 30, 79 and 100, the listed masks for a few ids, and 0 for every
     * other id.
     */
    public static int getTargetMask(int item) {
        int mask = 0;
        switch (item) {
            case 22:
            case 71: {
                mask = 31;
                break;
            }
            case 70: {
                mask = 4;
                break;
            }
            case 60: {
                mask = 1;
                break;
            }
            case 17:
            case 30:
            case 79:
            case 100:
                return -1;
            case 94:
            case 104: {
                mask = 15;
                break;
            }
            case 101: {
                mask = 16;
                break;
            }
        }
        return mask;
    }

    public static int getUseChance(int item) {
        // Every case either returns a result or breaks to the final return of 50. The cases that
        // break (45, 46, 73, 96 and 112) do so only when their conditions pass.
        int chance = 50;
        switch (item) {
            case 1: {
                if (EquipmentTable.countTiles(0) < 5) {
                    chance = 0;
                }
                return chance;
            }
            case 4: {
                int sum = 0;
                for (int stat = 0; stat < 5; ++stat) {
                    sum += EquipmentTable.charges[EquipmentTable.opponent][stat];
                }
                if (sum < 20) {
                    chance = 0;
                }
                return chance;
            }
            case 5: {
                chance = 100;
                return chance;
            }
            case 9:
            case 122:
            case 123: {
                if (EquipmentTable.countTiles(9) + EquipmentTable.countTiles(10) < 4) {
                    chance = 0;
                }
                return chance;
            }
            case 10: {
                // Refused at full hp, because item 10 heals. Item 24 below uses the same test.
                if (EquipmentTable.currentHp[EquipmentTable.currentPlayer] == EquipmentTable.maxHp[EquipmentTable.currentPlayer]) {
                    chance = 0;
                }
                return chance;
            }
            case 16: {
                // The test uses integer division: max 100 with current 25 gives 4 and passes,
                // while current 26 gives 3 and is refused.
                if (EquipmentTable.maxHp[EquipmentTable.currentPlayer] / EquipmentTable.currentHp[EquipmentTable.currentPlayer] < 4) {
                    chance = 0;
                }
                return chance;
            }
            case 22:
            case 104: {
                int count0 = EquipmentTable.countTiles(0);
                int count3 = EquipmentTable.countTiles(3);
                int count2 = EquipmentTable.countTiles(2);
                int count4 = EquipmentTable.countTiles(4);
                int count1 = EquipmentTable.countTiles(1);
                // Picks the most common of the five tile types and records it in EquipmentTable.targetTileMask
                // as bits 1, 2, 4, 8 or 16. On a tie the type checked earlier stays. If no type
                // reaches 5, targetTileMask is set to 0.
                int best = count0;
                EquipmentTable.targetTileMask = 1;
                if (count0 < count3) {
                    best = count3;
                    EquipmentTable.targetTileMask = 8;
                }
                if (best < count2) {
                    best = count2;
                    EquipmentTable.targetTileMask = 4;
                }
                if (best < count4) {
                    best = count4;
                    EquipmentTable.targetTileMask = 16;
                }
                if (best < count1) {
                    best = count1;
                    EquipmentTable.targetTileMask = 2;
                }
                if (best < 5) {
                    chance = 0;
                    EquipmentTable.targetTileMask = 0;
                }
                return chance;
            }
            case 23: {
                if (EquipmentTable.countTiles(18) == 0) {
                    chance = 0;
                    return chance;
                }
                // Draws a chance from 10 to 50. It is reached only when at least one tile 18
                // exists, which is the tile that item 23 turns into tile 10.
                chance = 10 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % 41;
                return chance;
            }
            case 24: {
                if (EquipmentTable.currentHp[EquipmentTable.currentPlayer] == EquipmentTable.maxHp[EquipmentTable.currentPlayer]) {
                    chance = 0;
                }
                return chance;
            }
            case 40: {
                if (EquipmentTable.countTiles(2) < 10) {
                    chance = 0;
                }
                return chance;
            }
            case 45: {
                // Breaks to a chance of 50 only when the opponent has neither a kind 14 effect nor
                // a kind 5 effect holding 45, so item 45's own effect is not stacked.
                if (!EquipmentTable.hasEffect(EquipmentTable.opponent, 14) && !EquipmentTable.hasEffectWithValue(EquipmentTable.opponent, 5, 45))
                    break;
                chance = 0;
                return chance;
            }
            case 46: {
                // Needs charge stat 4 at 10 or more and no active kind 10 effect holding 46, so
                // item 46 is offered once until that effect ends.
                if (EquipmentTable.charges[EquipmentTable.currentPlayer][4] >= 10 && !EquipmentTable.hasEffectWithValue(EquipmentTable.currentPlayer, 10, 46))
                    break;
                chance = 0;
                return chance;
            }
            case 47: {
                if (EquipmentTable.countTiles(2) < 6) {
                    chance = 0;
                }
                return chance;
            }
            case 48: {
                if (EquipmentTable.countTiles(0) + EquipmentTable.countTiles(1) < 8) {
                    chance = 0;
                }
                return chance;
            }
            case 53: {
                if (EquipmentTable.countTiles(3) < 5) {
                    chance = 0;
                }
                return chance;
            }
            case 58: {
                if (EquipmentTable.charges[EquipmentTable.currentPlayer][3] < 5) {
                    chance = 0;
                }
                return chance;
            }
            case 62: {
                if (EquipmentTable.countTiles(0) < 6) {
                    chance = 0;
                }
                return chance;
            }
            case 63: {
                if (EquipmentTable.charges[EquipmentTable.currentPlayer][1] < 5) {
                    chance = 0;
                }
                return chance;
            }
            case 65: {
                if (EquipmentTable.countTiles(1) < 6) {
                    chance = 0;
                }
                return chance;
            }
            case 67: {
                if (EquipmentTable.countTiles(3) < 6) {
                    chance = 0;
                }
                return chance;
            }
            case 73: {
                // Offered only when hp is missing and charge stat 3 is at least 5, the stat that
                // item 73 spends to heal.
                if (EquipmentTable.currentHp[EquipmentTable.currentPlayer] != EquipmentTable.maxHp[EquipmentTable.currentPlayer] && EquipmentTable.charges[EquipmentTable.currentPlayer][3] >= 5)
                    break;
                chance = 0;
                return chance;
            }
            case 76:
            case 77: {
                if (EquipmentTable.countTiles(4) < 6) {
                    chance = 0;
                }
                return chance;
            }
            case 83: {
                if (EquipmentTable.countTiles(8) < 5) {
                    chance = 0;
                }
                return chance;
            }
            case 87: {
                if (EquipmentTable.countTiles(1) < 6) {
                    chance = 0;
                }
                return chance;
            }
            case 94: {
                // The chance is drawn again on each call, from 1 to 5.
                chance = 1 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % 5;
                return chance;
            }
            case 95: {
                if (EquipmentTable.charges[EquipmentTable.currentPlayer][1] < 10) {
                    chance = 0;
                }
                return chance;
            }
            case 96: {
                // Needs charge stat 2 at 10 or more and no active kind 10 effect holding 96.
                if (EquipmentTable.charges[EquipmentTable.currentPlayer][2] >= 10 && !EquipmentTable.hasEffectWithValue(EquipmentTable.currentPlayer, 10, 96))
                    break;
                chance = 0;
                return chance;
            }
            case 99: {
                if (EquipmentTable.countTiles(8) < 10) {
                    chance = 0;
                }
                return chance;
            }
            case 112: {
                // Needs hp below three quarters of max, computed as 3 * max / 4 in integers, so
                // max 100 requires hp 74 or less, with charge stat 0 not negative.
                if (EquipmentTable.currentHp[EquipmentTable.currentPlayer] < 3 * EquipmentTable.maxHp[EquipmentTable.currentPlayer] / 4 && EquipmentTable.charges[EquipmentTable.currentPlayer][0] >= 0)
                    break;
                chance = 0;
                return chance;
            }
            case 113: {
                if (EquipmentTable.charges[EquipmentTable.currentPlayer][4] < 8) {
                    chance = 0;
                }
                return chance;
            }
            case 116: {
                chance = 100;
                return chance;
            }
            case 121: {
                if (EquipmentTable.charges[EquipmentTable.currentPlayer][0] < 12) {
                    chance = 0;
                }
                return chance;
            }
            case 127: {
                if (EquipmentTable.charges[EquipmentTable.opponent][4] < 10) {
                    chance = 0;
                }
                return chance;
            }
            case 130: {
                // 100 while the opponent has a kind 24 effect, which item 115 adds; the same
                // condition raises item 130's damage from 5 to 30.
                if (EquipmentTable.hasEffect(EquipmentTable.opponent, 24)) {
                    chance = 100;
                    return chance;
                }
                chance = 0;
                return chance;
            }
        }
        // Ids without a case, and the cases that broke out of the switch, get the default 50.
        return chance;
    }

    public static void drawItem(Graphics graphics, int item, int mode, int y, int width, int height) {
        // Item + 3904 is the same text id that getName reads as a String.
        short[] text = GameCore.getText(item + 3904);
        // The button is sized for the wrapped name plus 10 pixels of padding: 2 lines at a line
        // height of 12 give 34.
        int nameHeight = GameCore.lineHeight * GameCore.countLines(text, width - 10) + 10;
        y += 2;
        int top = y;

        PagedMenu.drawButton(graphics, 2, 0, y, width, nameHeight, 0x664B4B, 0xC, true, text, Graphics.HCENTER | GameCore.VCENTER);

        y += nameHeight + 5;
        // drawItem passes false for showCooldown and -1 for minX, so no cooldown entry is drawn in
        // the row and no left limit applies; the cooldown shown here comes from the line below
        // instead.
        y = drawStatRow(graphics, item, 0, y, GameCore.screenWidth, false, -1);
        byte cooldown;
        // A cooldown line is drawn only when the chosen cooldown is positive.
        if ((cooldown = itemData[item][mode == 0 ? 5 : 6]) > 0) {
            y += 5;
            // The cooldown number is set as argument 27 before string 439 is converted and drawn,
            // centred at width / 2 with its bottom at y; y then moves down one line.
            GameCore.setArg(27, "" + cooldown);
            GameCore.drawText(graphics, GameCore.toChars(GameCore.getString(439)), width >> 1, y, Graphics.BOTTOM | Graphics.HCENTER);
            y += GameCore.lineHeight;
        }
        // The remaining height below the stat row goes to the description panel. Its text id is
        // getTextOffset(item).
        if (!textBoxShown) {
            // Whatever height is left, height minus the space used since top, goes to the box.
            // Because textBoxShown is checked first, the box keeps its first size and text on
            // later calls.
            GameCore.showTextBox(0, y, width, height - (y - top), getTextOffset(item), Graphics.TOP | Graphics.LEFT);
            textBoxShown = true;
        }
        // Runs on every call, including after the box was opened, so the panel is redrawn each
        // time.
        GameCore.drawTextPanel(graphics);
    }

    // Draws the item's stat values and, when asked, its cooldown; returns the bottom of the row.
    public static int drawStatRow(Graphics graphics, int item, int x, int y, int width, boolean showCooldown, int minX) {
        SpriteSheet glyphSet;
        // Only frame 0x1B's width is used for the gap after every stat icon, so the five stat
        // icons are laid out as if they were that wide.
        short iconWidth = (glyphSet = GameCore.resources[22]).frameWidths[0x1B];
        // The taller of frame 0x1B and the cooldown frame 0x23 sets iconHeight, and rowHeight is
        // the larger of that and the line height.
        short iconHeight = glyphSet.frameHeights[0x1B] >= glyphSet.frameHeights[0x23] ? glyphSet.frameHeights[0x1B] : glyphSet.frameHeights[0x23];
        int rowHeight = GameCore.lineHeight >= iconHeight ? GameCore.lineHeight : iconHeight;
        int cooldownColumn = 0;
        // Only on screen 0x46 with battle mode 0xA can the cooldown come from column 6. That happens
        // when the current slot's level in PartyManager.slotLevels is above 1.
        if (GameCore.gameState == 0x46 && EquipmentTable.currentState == 0xA) {
            cooldownColumn = PartyManager.slotLevels[PartyManager.currentSlot] > 1 ? 1 : 0;
        }
        byte cooldown = itemData[item][cooldownColumn != 0 ? 6 : 5];
        int[] widths = new int[6];
        int totalWidth = 0;
        // Measures each entry that will be drawn so the row can be centred. Stats of zero or less
        // are skipped, and the sixth entry is the cooldown.
        for (int entry = 0; entry <= 5; ++entry) {
            widths[entry] = 0;
            if (entry < 5) {
                if (itemData[item][entry] <= 0) continue;
                widths[entry] = iconWidth + 2 + GameCore.stringWidth(itemData[item][entry] + "") + 2;
            } else {
                if (!showCooldown || cooldown <= 0) continue;
                widths[entry] = glyphSet.frameWidths[0x23] + 2 + GameCore.stringWidth(cooldown + "") + 2;
            }
            totalWidth += widths[entry];
        }
        // Centres the measured entries: a width of 240 with a total of 100 moves x right by 70.
        x += (width - totalWidth) / 2;
        // A positive minX stops the centred row from starting left of it, and then starts it one
        // pixel after minX; minX of 0 or less turns the limit off.
        if (minX > 0 && x < minX) {
            x = 1 + minX;
        }
        // With rowHeight 16, line height 12 and a baseline offset of 9, bottom is y + 13 and text
        // is drawn with its bottom at y + 16; the return value is then y + 29.
        int bottom = y + (rowHeight - (GameCore.lineHeight - GameCore.getBaselineOffset()));
        int textOffset = GameCore.lineHeight - GameCore.getBaselineOffset();
        for (int entry = 0; entry <= 5; ++entry) {
            String label = null;
            if (entry < 5) {
                // This skip test must stay the same as the one in the measuring loop, or the drawn
                // row would no longer match the width used to centre it.
                if (itemData[item][entry] <= 0) continue;
                // Each stat icon uses frame 0x1B plus its column and is aligned by its own frame
                // height, so icons of different heights share one bottom line.
                glyphSet.draw(graphics, 0x1B + entry, x, bottom - glyphSet.frameHeights[0x1B + entry], 0);
                label = "" + itemData[item][entry];
            } else {
                if (!showCooldown || cooldown <= 0) continue;

                int remaining = cooldown;
                glyphSet.draw(graphics, 0x23, x, bottom - iconHeight, 0);
                // Subtracts the reserved amount of the first slot holding this item for the
                // selected member. It is shown as remaining/cooldown, or just as the cooldown before any
                // slots exist.
                for (int pos = 0; pos < 5; ++pos) {
                    if (EquipmentTable.spellIds == null || EquipmentTable.spellIds[GameCore.selectedMember][pos] != item) continue;
                    remaining -= EquipmentTable.spellCooldowns[GameCore.selectedMember][pos];
                    break;
                }
                // A cooldown of 5 with 3 held in the matching slot shows "2/5". With no matching
                // slot it shows "5/5", and with no spellIds array it shows "5".
                label = (EquipmentTable.spellIds == null ? "" : remaining + "/") + cooldown;
            }
            if (label == null) continue;

            // The text starts 2 pixels after its icon's width, frame 0x1B for stats and 0x23 for
            // the cooldown, and x then moves by the width measured for that entry.
            GameCore.drawText(graphics, GameCore.toChars(label), x + (entry < 5 ? iconWidth : glyphSet.frameWidths[0x23]) + 2, bottom + textOffset, Graphics.BOTTOM | Graphics.LEFT);
            x += widths[entry];
        }
        return bottom + rowHeight;
    }

    /**
     * Ids matched by neither this switch nor useItem leave the switch with no change.
     */
    private static void applyEffect(int item) {
        switch (item) {
            case 0: {
                // Adds 2 to the user's extraTurns counter.
                EquipmentTable.extraTurns[EquipmentTable.currentPlayer] += 2;
                return;
            }
            case 33: {
                // A kind 16 effect of duration 6 on the opponent, one of the two kinds that
                // canPlace refuses on.
                EquipmentTable.addEffect(EquipmentTable.opponent, 16, 6, GameCore.getText(3937));
                return;
            }
            case 29: {
                // Picks one of tile types 0 to 4 at random and resolves every cell holding it,
                // through revealType.
                revealType((GameCore.random.nextInt() & Integer.MAX_VALUE) % 5);
                return;
            }
            case 40: {
                // The damage equals the tile 2 count, read before those tiles are cleared;
                // getUseChance offers this item only at 10 or more such tiles.
                int count = EquipmentTable.countTiles(2);
                EquipmentTable.applyDamage(EquipmentTable.opponent, count, false);
                replaceTile(2, -1);
                return;
            }
            case 106: {
                EquipmentTable.applyDamage(EquipmentTable.opponent, 20, false);
                GameCore.redraw();
                return;
            }
            case 107: {
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 9, 17, GameCore.getText(4011));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 50);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 1);
                return;
            }
            case 125: {
                // A random one of the opponent's five charge stats is used in full. A stat of 9
                // deals 9 to the opponent and 4 to the user, then that stat is emptied.
                int stat = (GameCore.random.nextInt() & Integer.MAX_VALUE) % 5;
                int statValue = EquipmentTable.charges[EquipmentTable.opponent][stat];
                EquipmentTable.applyDamage(EquipmentTable.opponent, statValue, false);
                EquipmentTable.applyDamage(EquipmentTable.currentPlayer, statValue / 2, false);
                EquipmentTable.addCharges(EquipmentTable.opponent, stat, -statValue);
                return;
            }
            case 117: {
                // Two effects of duration 6 on the opponent: kind 4 with the entries 5 and 0, and
                // kind 34 with -50 and 0.
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 6, GameCore.getText(4021));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 5);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                int secondSlot = EquipmentTable.addEffect(EquipmentTable.opponent, 34, 6, GameCore.getText(4021));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, secondSlot, -50);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, secondSlot, 0);
                GameCore.redraw();
                return;
            }
            case 54: {
                int row;
                int col;
                do {
                    // Picks only interior cells, rows 1 to boardCols - 2 and columns 1 to
                    // boardRows - 2, and retries until the cell is not -1. Because the centre is
                    // interior, the nine neighbours below need no bounds check.
                    row = 1 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % (EquipmentTable.boardCols - 2);
                    col = 1 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % (EquipmentTable.boardRows - 2);
                } while (EquipmentTable.grid[row][col] == -1);
                // Queues all nine cells of the block, the centre included, and resolves them
                // together.
                for (int offset = 0; offset < 9; ++offset) {
                    EquipmentTable.queueTile(row + EquipmentTable.neighborOffsets[offset][0], col + EquipmentTable.neighborOffsets[offset][1]);
                }
                EquipmentTable.resolveActions();
                return;
            }
            case 39: {
                EquipmentTable.applyDamage(EquipmentTable.opponent, 999, false);
                GameCore.redraw();
                return;
            }
            case 109: {
                EquipmentTable.applyDamage(EquipmentTable.opponent, 40, false);
                // 40 damage, plus a kind 16 effect of duration 2, which canPlace refuses on.
                EquipmentTable.addEffect(EquipmentTable.opponent, 16, 2, GameCore.getText(4013));
                GameCore.redraw();
                return;
            }
            case 41: {
                // Like item 3, but with tile 2 and mask 251, over fourteen random rounds.
                scatterTiles(251, 2, 14);
                return;
            }
            case 6: {
                EquipmentTable.applyDamage(EquipmentTable.opponent, 3, false);
                EquipmentTable.applyDamage(EquipmentTable.currentPlayer, 1, false);
                return;
            }
            case 8: {
                // Six rounds, each scanning from a random start to the first cell that is not -1.
                // Nothing is resolved until all six are queued, so the grid is unchanged between
                // rounds and two rounds can queue the same cell.
                int total = EquipmentTable.boardCols * EquipmentTable.boardRows;
                for (int reveal = 0; reveal < 6; ++reveal) {
                    int index = (GameCore.random.nextInt() & Integer.MAX_VALUE) % total;
                    for (int tries = 0; tries < total; ++tries) {
                        int row = index / EquipmentTable.boardRows;
                        int col = index % EquipmentTable.boardRows;
                        if (EquipmentTable.grid[row][col] != -1) {
                            EquipmentTable.queueTile(row, col);
                            break;
                        }
                        index = (index + 1) % total;
                    }
                }
                EquipmentTable.resolveActions();
                return;
            }
            case 42: {
                // Ten rounds of tile 3 on any cell, since a mask of -1 skips the tileBit test.
                scatterTiles(-1, 3, 10);
                return;
            }
            case 43: {
                // Kind 17, which canPlace refuses on, and kind 18 with the entries 3 and 0, both
                // of duration 7 on the opponent.
                EquipmentTable.addEffect(EquipmentTable.opponent, 17, 7, GameCore.getText(3947));
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 18, 7, GameCore.getText(3947));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 3);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                return;
            }
            case 44: {
                for (int row = 0; row < EquipmentTable.boardCols; ++row) {
                    for (int col = 0; col < EquipmentTable.boardRows; ++col) {
                        // Clears every cell that EquipmentTable.isBlocked does not report as blocked, then
                        // ends the turn.
                        if (EquipmentTable.isBlocked(EquipmentTable.grid[row][col])) continue;
                        EquipmentTable.setCell(row, col, -1);
                    }
                }
                // The alive flag is set after every cell that isBlocked does not report has been
                // set to -1.
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                return;
            }
            case 9: {
                // Heals by the count of tiles 9 and 10 together, read before both types are
                // cleared; getUseChance offers this item only when that sum is at least 4.
                int count = EquipmentTable.countTiles(9) + EquipmentTable.countTiles(10);
                replaceTile(9, -1);
                replaceTile(10, -1);
                EquipmentTable.heal(EquipmentTable.currentPlayer, count);
                return;
            }
            case 10: {
                EquipmentTable.heal(EquipmentTable.currentPlayer, 3);
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                return;
            }
            case 24: {
                // Heals by twice the tile 2 count, so 4 tiles heal 8; the count is read before the
                // tiles are cleared.
                int amount = EquipmentTable.countTiles(2) << 1;
                replaceTile(2, -1);
                EquipmentTable.heal(EquipmentTable.currentPlayer, amount);
                return;
            }
            case 34: {
                // Kind 16 lands on both sides for duration 4, so canPlace refuses the user as well
                // as the opponent while it lasts. The opponent also gets kind 4 with the entries 4
                // and 0.
                EquipmentTable.addEffect(EquipmentTable.currentPlayer, 16, 4, GameCore.getText(3938));
                EquipmentTable.addEffect(EquipmentTable.opponent, 16, 4, GameCore.getText(3938));
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 4, GameCore.getText(3938));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 4);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                GameCore.redraw();
                return;
            }
            case 36: {
                // A random second index from 0 to boardRows - 1 is fixed. Every non-blocked cell
                // at that index is queued, from the last row up to row 0, then resolved, and 8
                // damage follows.
                int col = (GameCore.random.nextInt() & Integer.MAX_VALUE) % EquipmentTable.boardRows;
                for (int row = EquipmentTable.boardCols - 1; row >= 0; --row) {
                    if (EquipmentTable.isBlocked(EquipmentTable.grid[row][col])) continue;
                    EquipmentTable.queueTile(row, col);
                }
                EquipmentTable.resolveActions();
                EquipmentTable.applyDamage(EquipmentTable.opponent, 8, false);
                GameCore.redraw();
                return;
            }
            case 22: {
                // Every cell holding the cursor's tile becomes tile 9. Charge stat 0 is read
                // before the change, and the alive flag is set only when it is 25 or more.
                int tile = EquipmentTable.grid[EquipmentTable.cursorX][EquipmentTable.cursorY];
                int statValue = EquipmentTable.charges[EquipmentTable.currentPlayer][0];
                replaceTile(tile, 9);
                if (statValue >= 25) {
                    EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                }
                return;
            }
            case 23: {
                // Scans from a random start for the first tile 18 and turns it into tile 10. When
                // there is no such tile, nothing changes, but the alive flag is still set;
                // getUseChance gives 0 in that case.
                int total = EquipmentTable.boardRows * EquipmentTable.boardCols;
                int index = (GameCore.random.nextInt() & Integer.MAX_VALUE) % total;
                for (int tries = 0; tries < total; ++tries) {
                    int row = index / EquipmentTable.boardRows;
                    int col = index % EquipmentTable.boardRows;
                    if (EquipmentTable.grid[row][col] == 18) {
                        EquipmentTable.setCell(row, col, 10);
                        break;
                    }
                    index = (index + 1) % total;
                }
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                return;
            }
            case 122: {
                // Two separate passes, so the scan for tile 10 sees the board after tile 9 cells
                // have been resolved.
                revealType(9);
                revealType(10);
                return;
            }
            case 25: {
                int statValue = EquipmentTable.charges[EquipmentTable.currentPlayer][0];
                // Sets one random cell to tile 10 whatever it held. The alive flag needs charge
                // stat 0 of 12 or more, read before the change.
                EquipmentTable.setCell((GameCore.random.nextInt() & Integer.MAX_VALUE) % EquipmentTable.boardCols, (GameCore.random.nextInt() & Integer.MAX_VALUE) % EquipmentTable.boardRows, 10);
                if (statValue >= 12) {
                    EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                }
                return;
            }
            case 26: {
                // Half the tile 0 count, read before the tiles are cleared, becomes damage: 9
                // tiles deal 4.
                int amount = EquipmentTable.countTiles(0) / 2;
                replaceTile(0, -1);
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                return;
            }
            case 27: {
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 6, 6, GameCore.getText(3931));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 50);
                return;
            }
            case 28: {
                // Sets the opponent's charge stat 1 directly to 0, without addCharges, then turns
                // every tile 3 into tile 1.
                EquipmentTable.charges[EquipmentTable.opponent][1] = 0;
                replaceTile(3, 1);
                return;
            }
            case 32: {
                EquipmentTable.applyDamage(EquipmentTable.opponent, 6, false);
                // 6 damage to the opponent and 6 charges into the user's stat 0.
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 0, 6);
                return;
            }
            case 35: {
                int rank;
                int equipped = EquipmentTable.equippedItems[EquipmentTable.currentPlayer][3];
                if (equipped == -1) return;
                if ((rank = PartyManager.getSkillRank(equipped, EquipmentTable.currentPlayer)) <= 0) return;
                // The rank is dealt as two separate hits, so rank 4 gives two hits of 4; item 118
                // deals the same total as one hit of 8.
                EquipmentTable.applyDamage(EquipmentTable.opponent, rank, false);
                EquipmentTable.applyDamage(EquipmentTable.opponent, rank, false);
                return;
            }
            case 37: {
                EquipmentTable.actionPoints[EquipmentTable.currentPlayer] += 10;
                return;
            }
            case 38: {
                int count = EquipmentTable.countTiles(8);
                replaceTile(8, -1);
                // The tile 8 count, read before those tiles are cleared, is added to action points
                // even when it is 0.
                EquipmentTable.actionPoints[EquipmentTable.currentPlayer] += count;
                return;
            }
            case 45: {
                // Kind 5 holding 45 is what item 129 checks to double its amount, and what
                // getUseChance checks to keep item 45 from stacking. A kind 6 effect with the
                // entries 0 and 100 comes with it, both of duration 8.
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 5, 8, GameCore.getText(3949));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 45);
                int secondSlot = EquipmentTable.addEffect(EquipmentTable.opponent, 6, 8, GameCore.getText(3949));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, secondSlot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, secondSlot, 100);
                return;
            }
            case 48: {
                // Tile 0 is turned into tile 4 first, then tile 1, so both end up as tile 4
                // whatever the order.
                replaceTile(0, 4);
                replaceTile(1, 4);
                return;
            }
            case 49: {
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 20, GameCore.getText(3953));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 1);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                return;
            }
            case 50: {
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 19, 6, GameCore.getText(3954));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 5);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, EquipmentTable.opponent);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 3);
                return;
            }
            case 51: {
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 5, 3, GameCore.getText(3955));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 51);
                // This kind 34 effect puts its value first (-100 then 0), as item 117 does, while
                // item 55 puts its -25 second.
                int secondSlot = EquipmentTable.addEffect(EquipmentTable.opponent, 34, 7, GameCore.getText(3955));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, secondSlot, -100);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, secondSlot, 0);
                return;
            }
            case 53: {
                // The tile 3 count, read before the tiles are cleared, goes into the second entry
                // of a kind 8 effect of duration 7, even when it is 0.
                int count = EquipmentTable.countTiles(3);
                replaceTile(3, -1);
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 8, 7, GameCore.getText(3957));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, count);
                return;
            }
            case 55: {
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 34, 11, GameCore.getText(3959));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, -25);
                return;
            }
            case 56: {
                // Multiplication comes before division: charge stat 4 of 12 gives 9 + 24 / 8 = 12.
                // Unlike most durations here, this one is not doubled.
                int duration = 9 + 2 * EquipmentTable.charges[EquipmentTable.currentPlayer][4] / 8;
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 8, duration, GameCore.getText(3960));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, -4);
                return;
            }
            case 58: {
                int statValue = EquipmentTable.charges[EquipmentTable.currentPlayer][3];
                // All of charge stat 3 moves into action points, then the same amount is taken
                // from the stat.
                EquipmentTable.actionPoints[EquipmentTable.currentPlayer] += statValue;
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 3, -statValue);
                return;
            }
            case 59: {
                // The first draw is discarded.
                GameCore.random.nextInt();
                // The scan wraps around until it finds a marked tile, or stops where it began when
                // there is none. That tile is cleared and the other member's stat at that index is
                // applied.
                int total = EquipmentTable.boardRows * EquipmentTable.boardCols;
                int index = (GameCore.random.nextInt() & Integer.MAX_VALUE) % total;
                int first = index;
                boolean found = false;
                do {
                    int row = index / EquipmentTable.boardRows;
                    int col = index % EquipmentTable.boardRows;
                    int tile;
                    if (EquipmentTable.isBasicEffect(tile = EquipmentTable.grid[row][col])) {
                        // The tile is read before setCell clears the cell and then serves as the
                        // charge index. Setting found ends the loop, so at most one cell changes.
                        EquipmentTable.setCell(row, col, -1);
                        EquipmentTable.applyDamage(EquipmentTable.opponent, EquipmentTable.charges[EquipmentTable.opponent][tile], false);
                        found = true;
                    }
                    ++index;
                    index %= total;
                } while (!found && index != first);
                return;
            }
            case 60: {
                int hits = 0;
                for (int offset = 0; offset < 9; ++offset) {
                    int row = EquipmentTable.cursorX + EquipmentTable.neighborOffsets[offset][0];
                    int col = EquipmentTable.cursorY + EquipmentTable.neighborOffsets[offset][1];
                    if (row < 0 || row >= EquipmentTable.boardCols || col < 0 || col >= EquipmentTable.boardRows) continue;
                    if (EquipmentTable.grid[row][col] == 0) {
                        ++hits;
                    }
                    EquipmentTable.queueTile(row, col);
                }
                EquipmentTable.resolveActions();
                // 6 damage, doubled once for each hit after the first: 0 or 1 tile 0 in the block
                // deal 6, and 3 deal 24.
                int amount = 6;
                for (int step = 0; step < hits - 1; ++step) {
                    amount <<= 1;
                }
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                return;
            }
            case 61: {
                // Adds 5 to charge stats 0, 3, 2 and 1; stat 4 gets nothing.
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 0, 5);
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 3, 5);
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 2, 5);
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 1, 5);
                return;
            }
            case 63: {
                // Damage is 8 plus a fifth of charge stat 1, so a stat of 10 deals 10;
                // getUseChance needs a stat of at least 5.
                int amount = 8 + EquipmentTable.charges[EquipmentTable.currentPlayer][1] / 5;
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                GameCore.redraw();
                return;
            }
            case 64: {
                // Twice the tile 4 count goes into a kind 6 effect of duration 0, like item 7 does
                // with tile 3; a count of 0 adds no effect.
                int count = EquipmentTable.countTiles(4);
                replaceTile(4, -1);
                int amount;
                if ((amount = count << 1) > 0) {
                    int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 6, 0, GameCore.getText(3968));
                    EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                    EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, amount);
                }
                return;
            }
            case 101: {
                int hits = 0;
                // Queues the whole line through the cursor at second index cursorY, then the cross
                // line at first index cursorX. Every tile 4 among them adds 6 damage, so 3 such
                // tiles deal 18.
                for (int row = 0; row < EquipmentTable.boardCols; ++row) {
                    if (EquipmentTable.grid[row][EquipmentTable.cursorY] == 4) {
                        ++hits;
                    }
                    EquipmentTable.queueTile(row, EquipmentTable.cursorY);
                }
                for (int col = 0; col < EquipmentTable.boardRows; ++col) {
                    // The cursor cell was already counted and queued in the first loop, so it is
                    // skipped here to avoid counting it twice.
                    if (col == EquipmentTable.cursorY) continue;
                    if (EquipmentTable.grid[EquipmentTable.cursorX][col] == 4) {
                        ++hits;
                    }
                    EquipmentTable.queueTile(EquipmentTable.cursorX, col);
                }
                EquipmentTable.resolveActions();
                EquipmentTable.applyDamage(EquipmentTable.opponent, hits * 6, false);
                return;
            }
            case 102: {
                // Tile 0 turns into tile 3, and five times the old count becomes a kind 6 effect
                // of duration 20: 4 tiles give 20.
                int count = EquipmentTable.countTiles(0);
                replaceTile(0, 3);
                if (count > 0) {
                    int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 6, 20, GameCore.getText(4006));
                    EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                    EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, count * 5);
                }
                return;
            }
            case 103: {
                // The duration is 10 plus an eighth of charge stat 2, passed as 2d + 1. The
                // opponent's whole attack is mirrored as +power for the user and -power for the
                // opponent; an attack of 0 or less adds nothing.
                int duration = 10 + EquipmentTable.charges[EquipmentTable.currentPlayer][2] / 8;
                int power = EquipmentTable.getAttack(EquipmentTable.opponent);
                if (power > 0) {
                    int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 6, (duration << 1) + 1, GameCore.getText(4007));
                    EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                    EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, power);
                    slot = EquipmentTable.addEffect(EquipmentTable.opponent, 6, (duration << 1) + 1, GameCore.getText(4007));
                    EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                    EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, -power);
                }
                return;
            }
            case 104: {
                int tile = EquipmentTable.grid[EquipmentTable.cursorX][EquipmentTable.cursorY];
                // The cursor tile is the charge index, and half of the opponent's stat moves to
                // the user: 11 moves 5 and leaves 6.
                int half = EquipmentTable.charges[EquipmentTable.opponent][tile] / 2;
                EquipmentTable.addCharges(EquipmentTable.opponent, tile, -half);
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, tile, half);
                return;
            }
            case 105: {
                // Every cell that isBasicEffect accepts is cleared and adds 2 damage, so 7 such
                // cells deal 14.
                int amount = 0;
                for (int row = 0; row < EquipmentTable.boardCols; ++row) {
                    for (int col = 0; col < EquipmentTable.boardRows; ++col) {
                        if (!EquipmentTable.isBasicEffect(EquipmentTable.grid[row][col])) continue;
                        amount += 2;
                        EquipmentTable.setCell(row, col, -1);
                    }
                }
                // The only damage call in this class that passes true as the last argument.
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, true);
                return;
            }
            case 108: {
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 23, 21, GameCore.getText(4012));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                return;
            }
            case 110: {
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 11, GameCore.getText(4014));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 10);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                GameCore.redraw();
                return;
            }
            case 111: {
                // A kind 4 effect with the entries 3 and 0, and a duration of 201, far longer than
                // any other here.
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 201, GameCore.getText(4015));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 3);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                return;
            }
            case 112: {
                // Charge stat 0 is drained in full, dealt as damage and healed to the user by the
                // same amount: 8 takes 8, deals 8 and heals 8.
                int statValue = EquipmentTable.charges[EquipmentTable.opponent][0];
                EquipmentTable.addCharges(EquipmentTable.opponent, 0, -statValue);
                EquipmentTable.applyDamage(EquipmentTable.opponent, statValue, false);
                EquipmentTable.heal(EquipmentTable.currentPlayer, statValue);
                return;
            }
            case 113: {
                // Damage is 3 plus charge stat 4, and that whole amount, 3 more than the stat
                // held, is passed to addCharges as a loss; getUseChance needs a stat of at least
                // 8.
                int amount = 3 + EquipmentTable.charges[EquipmentTable.currentPlayer][4];
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 4, -amount);
                return;
            }
            case 114: {
                int stat3 = EquipmentTable.charges[EquipmentTable.opponent][3];
                int stat0 = EquipmentTable.charges[EquipmentTable.opponent][0];
                int stat1 = EquipmentTable.charges[EquipmentTable.opponent][1];
                int stat2 = EquipmentTable.charges[EquipmentTable.opponent][2];
                int stat4 = EquipmentTable.charges[EquipmentTable.opponent][4];
                // Damage is 30 percent of the opponent's five stats combined, multiplied before
                // dividing: a sum of 23 deals 69 / 10 = 6. Then each stat is emptied.
                int amount = 3 * (stat3 + stat0 + stat1 + stat2 + stat4) / 10;
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                EquipmentTable.addCharges(EquipmentTable.opponent, 0, -stat0);
                EquipmentTable.addCharges(EquipmentTable.opponent, 1, -stat1);
                EquipmentTable.addCharges(EquipmentTable.opponent, 2, -stat2);
                EquipmentTable.addCharges(EquipmentTable.opponent, 3, -stat3);
                EquipmentTable.addCharges(EquipmentTable.opponent, 4, -stat4);
                GameCore.redraw();
                return;
            }
            case 115: {
                // The kind 24 effect that item 130 and its use chance check for is added only when
                // the opponent has no kind 25 effect; the 10 damage is dealt either way.
                if (!EquipmentTable.hasEffect(EquipmentTable.opponent, 25)) {
                    EquipmentTable.addEffect(EquipmentTable.opponent, 24, 11, GameCore.getText(4019));
                }
                EquipmentTable.applyDamage(EquipmentTable.opponent, 10, false);
                GameCore.redraw();
                return;
            }
            case 116: {
                // Sets the opponent's hp to 0 directly instead of calling applyDamage, then sets
                // that side's dirty bit. getUseChance gives this item a fixed 100.
                EquipmentTable.currentHp[EquipmentTable.opponent] = 0;
                EquipmentTable.dirtyFlags |= (EquipmentTable.opponent == 0 ? 1 : 2);
                return;
            }
            case 118: {
                int equipped = EquipmentTable.equippedItems[EquipmentTable.currentPlayer][3];
                if (equipped == -1) return;
                int rank = PartyManager.getSkillRank(equipped, EquipmentTable.currentPlayer);
                if (rank <= 0) return;
                // One hit of twice the skill rank of the item in equip slot 3; an empty slot or a
                // rank of 0 or less returns without damage.
                EquipmentTable.applyDamage(EquipmentTable.opponent, rank << 1, false);
                GameCore.redraw();
                return;
            }
            case 119: {
                int statValue = EquipmentTable.charges[EquipmentTable.opponent][2];
                // Damage falls as the opponent's charge stat 2 rises, with a floor of 1: a stat of
                // 7 deals 13, and 20 or more deals 1. A kind 16 effect of duration 2 follows.
                int amount = 20 - statValue;
                amount = amount > 0 ? 20 - statValue : 1;
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                EquipmentTable.addEffect(EquipmentTable.opponent, 16, 2, GameCore.getText(4023));
                GameCore.redraw();
                return;
            }
            case 120: {
                // The first index is drawn from 0 to boardCols - 2 and the second from 1 to
                // boardRows - 1, so row + 1 and col - 1 stay on the board for the 2x2 block of
                // tile 0.
                int row = (GameCore.random.nextInt() & Integer.MAX_VALUE) % (EquipmentTable.boardCols - 1);
                int col = 1 + (GameCore.random.nextInt() & Integer.MAX_VALUE) % (EquipmentTable.boardRows - 1);
                EquipmentTable.setCell(row, col, 0);
                EquipmentTable.setCell(row + 1, col, 0);
                EquipmentTable.setCell(row, col - 1, 0);
                EquipmentTable.setCell(row + 1, col - 1, 0);
                return;
            }
            case 121: {
                int statValue = EquipmentTable.charges[EquipmentTable.currentPlayer][0];
                // Damage is 25 plus a quarter of charge stat 0, and the stat is then emptied: 20
                // deals 30. getUseChance needs a stat of at least 12.
                int amount = 25 + statValue / 4;
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 0, -statValue);
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                GameCore.redraw();
                return;
            }
            case 123: {
                // Ten times the count of tiles 9 and 10 becomes a kind 6 effect of duration 10;
                // unlike items 9 and 11, those tiles stay on the board.
                int count = EquipmentTable.countTiles(9) + EquipmentTable.countTiles(10);
                int amount = count * 10;
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 6, 10, GameCore.getText(4027));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, amount);
                return;
            }
            case 124: {
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 0, GameCore.getText(4028));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 2);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                return;
            }
            case 126: {
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 20, GameCore.getText(4030));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 6);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                GameCore.redraw();
                return;
            }
            case 127: {
                int statValue;
                // Heals the user by twice the opponent's charge stat 4, which is then emptied: 6
                // heals 12. getUseChance needs that stat to be at least 10.
                int amount = (statValue = EquipmentTable.charges[EquipmentTable.opponent][4]) << 1;
                EquipmentTable.heal(EquipmentTable.currentPlayer, amount);
                EquipmentTable.addCharges(EquipmentTable.opponent, 4, -statValue);
                return;
            }
            case 128: {
                // Two effects of duration 24 on the user: kind 6 with the entries 50 and 0, and
                // kind 21 with 0 and 5, then the alive flag is set.
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 6, 24, GameCore.getText(4032));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 50);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                int secondSlot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 21, 24, GameCore.getText(4032));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, secondSlot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, secondSlot, 5);
                EquipmentTable.alive[EquipmentTable.currentPlayer] = true;
                return;
            }
            case 129: {
                int amount = 5;
                // The kind 4 amount doubles from 5 to 10 when the opponent carries item 45's kind
                // 5 effect holding 45.
                if (EquipmentTable.hasEffectWithValue(EquipmentTable.opponent, 5, 45)) {
                    amount = 10;
                }
                int slot = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 8, GameCore.getText(4033));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, amount);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, slot, 0);
                GameCore.redraw();
                return;
            }
            case 130: {
                int amount = 5;
                // 30 damage instead of 5 while the opponent has item 115's kind 24 effect, the
                // same condition that sets the use chance to 100.
                if (EquipmentTable.hasEffect(EquipmentTable.opponent, 24)) {
                    amount = 30;
                }
                EquipmentTable.applyDamage(EquipmentTable.opponent, amount, false);
                GameCore.redraw();
                return;
            }
            case 131: {
                int slot = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 22, 21, GameCore.getText(4035));
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, slot, 0);
                return;
            }
            case 132: {
                EquipmentTable.applyDamage(EquipmentTable.opponent, 999, false);
                // The break leaves the switch and ends the method, just as the return in the other
                // cases does.
                break;
            }
        }
    }

    /**
     * Description text ids start 4037 above item 0, so item 5 reads text 4042. This follows
     * straight on from the name ids 3904 to 4036 that getName uses for items 0 to 132.
     */
    public static int getTextOffset(int item) {
        return item + 4037;
    }
}
