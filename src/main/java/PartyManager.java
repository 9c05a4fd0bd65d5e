/*
 * Keeps the active character's state in static fields, derives combat figures from class tables,
 * stat values and equipped items, and saves and loads that state through GameCore's slot storage.
 * Inventory, equipment, spells, counters and key items exist once for the loaded character, while
 * the slot-indexed arrays hold per-slot summaries; most methods index these with currentSlot,
 * which must already be 0 to 2. loadCharacter starts a fresh character, gainExperience raises the
 * level and learns spells from levelUpTable, and addItem and removeItem keep equipSlots pointing
 * at the right inventory entries. saveSlot writes a fixed field sequence, and loadSlot,
 * loadAllSlots and readSlotGold read that same sequence back, so any change to the layout must be
 * made in all four. levelThresholds and levelUpTable start null and must be assigned before
 * gainExperience or loadCharacter run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final class PartyManager {

    static int[] spriteIds = {258, 259, 260, 261};
    static int[][] portraitSheets = {{66, 74}, {68, 76}, {70, 78}, {72, 80}};
    static String[] femaleNames = {"Kiesha", "Artema", "Lycene", "Rycella", "Isharya",
                                    "Sekhma", "Saraphine", "Bethriane", "Gwynnyth", "Tempest"};
    static String[] maleNames = {"Sirian", "Jormungard", "Oberron", "Sholto", "Goethe",
                                  "Ehlarion", "Artos", "Galad", "Christof", "Nikolas"};
    static int[] levelThresholds;
    /**
     * Starting values for the five stats, one row per class, copied into currentStats by
     * loadCharacter. The other methods use stat 0 for health, 1 for spell power and the wisdom
     * rank, 2 for agility and spirit, 3 for max HP growth, and 4 for luck.
     */
    static byte[][] classBaseStats = {{1, 4, 2, 1, 3}, {4, 1, 1, 3, 2}, {2, 1, 1, 4, 3}, {1, 3, 4, 1, 2}};
    /**
     * computeMaxHp adds baseHealth to level times (growth rate plus the rank of stat 3). Example:
     * class 0 at level 1 with stat 3 at 3 (rank 1) gets 28 + 1 * (4 + 1) = 33.
     */
    static int[] baseHealth = {28, 29, 30, 27};
    static int[] growthRates = {4, 4, 5, 3};
    /**
     * primaryStatA and primaryStatB name, per class, the two stat indices that getBaseStat raises
     * by one point for every five levels.
     */
    private static int[] primaryStatA = {1, 0, 3, 2};
    private static int[] primaryStatB = {4, 3, 4, 1};
    static int[] baseMana = {14, 13, 16, 15};
    static int[] manaGrowth = {17, 16, 17, 14};
    /**
     * The class's flat attack base, which getAttack adds before the rank terms.
     */
    static int[] classBaseAttack = {25, 0xf, 0xf, 0x1e};
    /**
     * Holds 17 rows per class, starting at row class*17: column 0 is a spell id and column 1 is
     * the level at which it is learned.
     */
    static short[][] levelUpTable;
    /**
     * Ascending limits for toRank, which returns the index of the first limit at or above the
     * value. A value above the last limit (99) also gives rank 0.
     */
    private static byte[] rankThresholds = {2, 5, 9, 14, 20, 27, 35, 44, 0x36, 0x41, 0x63};
    public static byte[] currentStats = new byte[5];
    /**
     * Holds up to five indices into learnedSpells, packed at the front in activation order, with
     * -1 in unused entries.
     */
    public static byte[] activeSpells = {-1, -1, -1, -1, -1};
    public static int activeSpellCount = 0;
    public static int[] learnedSpells = new int[20];
    /**
     * Parallel to learnedSpells; true while that learned entry has a place in activeSpells.
     */
    public static boolean[] spellActive = new boolean[20];
    public static int learnedCount = 0;
    public static int lastLearnedSpell = -1;
    /**
     * Holds an inventory index per equipment slot, or -1 when empty, and never an item id. The
     * code uses entries 0 to 5; entry 5 carries stat bonuses, and an item of type 50 fills entries
     * 2 and 3 with the same index.
     */
    public static byte[] equipSlots = {-1, -1, -1, -1, -1, -1, -1};
    public static int[] inventory = new int[24];
    public static byte inventoryCount = 0;
    public static int[] counters = new int[10];
    public static int[] keyItems = new int[10];
    public static byte keyItemCount = 0;
    /**
     * Holds one byte per save slot, stored in the global record; -1 marks a slot that loadAllSlots
     * skips, and setSlotValid writes other values.
     */
    static byte[] slotIndices = {-1, -1, -1};
    /**
     * Indexes every slot-based array in the character methods, so it must be set to 0, 1 or 2
     * before any of them runs; -1 would throw.
     */
    static byte currentSlot = -1;
    static byte[] slotClass = new byte[3];
    static byte[] slotPortrait = new byte[3];
    static String[] slotNames = new String[3];
    static byte[] slotLevels = new byte[3];
    static int[] slotMoney = new int[3];
    static int[] slotProgress = new int[3];
    static int[] slotHp = new int[3];
    static int[] slotMaxHp = new int[3];
    static boolean[][] slotQuestFlags = new boolean[3][];
    static int[] slotQuestFlagCounts = new int[3];
    static int[] slotRank = new int[3];
    static boolean[] slotReady = new boolean[3];
    static short[] slotGold = new short[3];
    static int[] slotFlags = new int[3];
    static boolean saveLoaded = false;
    static boolean pendingSave = false;
    /**
     * Used as the menu labels in showQuestList; the length of the array sets the number of menu
     * entries.
     */
    private static String[] levelFileNames = {"01_Rat_O_Phobia.dat", "02_Rescue_The_Farmers.dat", "03_Cryes_Problem.dat", "04_Flaming_Joes.dat", "05_Trouble_In_The_Town_Square.dat", "06_Goblin_Raiders.dat", "07_Defeat_The_Troll.dat", "08_Defend_Verloren.dat", "09_Speak_To_Matt_Derrell.dat", "10_The_Goblin_Boss.dat", "11_A_Door_For_A_Key.dat", "12_Explore_The_Tower.dat", "13_Goblinses!.dat", "14_Ruby_Rescue.dat", "15_The_Royal_Door.dat", "16_Fight_Your_Way_To_King_Godd.dat", "17_King_Godd.dat", "18_The_Orcs_Below.dat", "19_Find_The_Orc_King.dat", "20_The_Fallen_Shaman.dat", "21_The_Fallen_Orc.dat", "22_The_Fallen_Berzerker.dat", "23_The_Fallen_Wolf_Master.dat", "24_The_Fallen_Chieftain.dat", "25_The_Sigil_Stones.dat", "26_The_Shadowbringer.dat", "27_The_Sealed_Catacombs.dat", "28_Grip_Of_The_Hammer.dat", "29_Head_of_the_Hammer.dat", "30_Laurella_Lost.dat", "31_The_Hunt.dat", "32_Deeper_into_the_Dungeon.dat", "33_Raltheias_Journal.dat", "34_Defeat_the_Lich.dat", "35_Forging_the_Hammer.dat", "36_Shatter_the_Ritual_Stone.dat", "37_Defeat_the_First_Necromancer.dat", "38_Defeat_the_Second_Necromancer.dat", "39_Defeat_the_Third_Necromancer.dat", "40_Exit_the_Catacombs.dat", "41_The_Dark_Dwarven_Laboratory.dat", "42_Find_the_Southern_Lever.dat", "43_Find_the_Eastern_Lever.dat", "44_Find_the_Western_Lever.dat", "45_Escape_the_Laboratory.dat", "46_Help_Brek.dat", "47_Find_Laurella.dat", "48_Free_the_Farmer.dat", "49_Escape_the_Arena.dat", "50_The_Iron_Golem.dat", "51_Free_the_Prisoners.dat", "52_Defeat_the_Dark_Elven_Boss.dat", "53_Raltheia.dat", "54_Gorgon.dat", "55_The_Daemon_Gorgon.dat"};

    /**
     * Parses a record laid out as a row count byte, a column count byte, then rows*cols value
     * bytes in row-major order. Example: bytes {2, 3, a, b, c, d, e, f} give {{a, b, c}, {d, e,
     * f}}.
     */
    public static byte[][] readByteMatrix(int recordId) {
        GameCore.beginRecord("ar", GameCore.recordTags);
        byte[] record = GameCore.readRecord(recordId);
        // The record bytes are parsed only after endRecord, so all other work stays outside the
        // begin/end bracket.
        GameCore.endRecord();
        int pos = 0;
        // Masking with 0xff reads each count as unsigned, so a dimension ranges from 0 to 255, and
        // 0 gives an empty matrix.
        short rows = (short)(record[pos++] & 0xff);
        short cols = (short)(record[pos++] & 0xff);
        byte[][] matrix = new byte[rows][cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                matrix[row][col] = record[pos++];
            }
        }
        return matrix;
    }

    /**
     * Has the same header as readByteMatrix, but each value takes two bytes decoded by
     * GameCore.readShort, so a 2 by 3 matrix uses 2 + 12 bytes.
     */
    public static short[][] readShortMatrix(int recordId) {
        GameCore.beginRecord("ar", GameCore.recordTags);
        byte[] record = GameCore.readRecord(recordId);
        GameCore.endRecord();
        int pos = 0;
        short rows = (short)(record[pos++] & 0xff);
        short cols = (short)(record[pos++] & 0xff);
        short[][] matrix = new short[rows][cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // pos moves by 2 after each value because readShort takes the offset as a
                // parameter and does not advance it.
                matrix[row][col] = GameCore.readShort(record, pos);
                pos += 2;
            }
        }
        return matrix;
    }

    /**
     * Parses a one-dimensional array: a count byte, an ignored byte, then count value bytes.
     * Example: {3, x, 7, 8, 9} gives {7, 8, 9}.
     */
    public static byte[] readByteArray(int recordId) {
        GameCore.beginRecord("ar", GameCore.recordTags);
        byte[] record = GameCore.readRecord(recordId);
        GameCore.endRecord();
        int pos = 0;
        short count = (short)(record[pos++] & 0xff);
        // the second header byte is skipped
        pos++;
        byte[] values = new byte[count];
        for (int i = 0; i < count; i++) {
            values[i] = record[pos++];
        }
        return values;
    }

    /**
     * Has the same header as readByteArray, with two bytes per value read through
     * GameCore.readShort.
     */
    public static short[] readShortArray(int recordId) {
        GameCore.beginRecord("ar", GameCore.recordTags);
        byte[] record = GameCore.readRecord(recordId);
        GameCore.endRecord();
        int pos = 0;
        short count = (short)(record[pos++] & 0xff);
        // the second header byte is skipped
        pos++;
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = GameCore.readShort(record, pos);
            pos += 2;
        }
        return values;
    }

    /**
     * This resets the current slot to a new level-1 character of the given class. Row heroClass*17 of
     * levelUpTable is the class's first spell; it is learned and put in the active list.
     */
    public static void loadCharacter(int heroClass) {
        // All the slot writes below go to currentSlot, which the caller must set first.
        slotClass[currentSlot] = (byte)heroClass;
        slotLevels[currentSlot] = 1;
        activeSpellCount = 0;
        learnedCount = 0;
        slotMoney[currentSlot] = 0;
        // learnedCount was just reset, so this spell lands at learned index 0, and learnSpell
        // already activates it because activeSpellCount is 0. The call to activateSpell(0) that
        // follows then finds spellActive[0] set and changes nothing.
        learnSpell(levelUpTable[heroClass * 17][0]);
        activateSpell(0);
        for (int i = 0; i < 5; i++) {
            currentStats[i] = classBaseStats[heroClass][i];
        }
        // Only entries 0 to 5 are cleared, which are the entries the other methods read.
        for (int i = 0; i < 6; i++) {
            equipSlots[i] = -1;
        }
        // This must run after the stats are copied and the equipment cleared, because computeMaxHp
        // reads stat 3 through getStatTotal, which also looks at equipment slot 5.
        slotMaxHp[currentSlot] = slotHp[currentSlot] = computeMaxHp();
        inventoryCount = 0;
        keyItemCount = 0;
        for (int i = 0; i < 10; i++) {
            counters[i] = 0;
        }
    }

    public static int getAgility() {
        return getStatTotal(2);
    }

    public static int getAgilityRank() {
        return toRank(getStatTotal(2));
    }

    /**
     * Doubles the rank, the same weighting getAttack gives the chosen stat.
     */
    public static int getStatRank(int stat) {
        return toRank(getStatTotal(stat)) << 1;
    }

    /**
     * Player 0 is the loaded character; other player values read GameCore's baseAttack and
     * baseStats instead. Example for player 0: class 0, chosen stat total 4 (rank 1) and agility
     * 10 (rank 3) give 25 + 2 + 3 plus the slot-5 item's bonus for that stat.
     */
    public static int getAttack(int stat, int player) {
        if (player == 0) {
            return classBaseAttack[slotClass[currentSlot]] + (toRank(getStatTotal(stat)) << 1) + toRank(getStatTotal(2)) + ItemDatabase.getColorMaxBonus(getEquippedItem(5), stat);
        }
        return GameCore.baseAttack[stat] + (toRank(GameCore.baseStats[stat]) << 1) + toRank(GameCore.baseStats[2]);
    }

    /**
     * Index 5 is not a stat, so it takes toRank(0), which is 0, plus getEquipBonus. Indices 0 to 4
     * take half the stat's rank, rounded down, plus the slot-5 item's start bonus for that index.
     * Example: a stat at 10 has rank 3, which adds 1.
     */
    public static int getDefense(int stat, int player) {
        if (player == 0) {
            return toRank(stat < 5 ? getStatTotal(stat) : 0) / 2 + (stat == 5 ? getEquipBonus() : ItemDatabase.getStartBonus(getEquippedItem(5), stat));
        }
        return toRank(GameCore.baseStats[stat]) / 2;
    }

    public static int getMagic(int stat, int player) {
        if (player == 0) {
            return toRank(getStatTotal(stat));
        }
        return toRank(GameCore.baseStats[stat]);
    }

    public static int getLuckRank(int player) {
        if (player == 0) {
            return toRank(getStatTotal(4));
        }
        return toRank(GameCore.baseStats[4]);
    }

    public static int getWisdomRank(int player) {
        if (player == 0) {
            return toRank(getStatTotal(1));
        }
        return toRank(GameCore.baseStats[1]);
    }

    /**
     * Adds the index-5 start bonus of the items in equipment slots 2, 3 and 5.
     */
    public static int getEquipBonus() {
        int bonus = 0 + ItemDatabase.getStartBonus(getEquippedItem(2), 5);
        // Slot 3 is skipped when it holds a type 50 item, because addItem puts such an item in
        // both slots 2 and 3 and it would otherwise count twice.
        if (equipSlots[3] != -1 && getItemType(equipSlots[3]) != 50) {
            bonus += ItemDatabase.getStartBonus(getEquippedItem(3), 5);
        }
        return bonus + ItemDatabase.getStartBonus(getEquippedItem(5), 5);
    }

    /**
     * Returns the rank of stat 0 plus each equipped item's max-health bonus. It uses the same slot
     * 3 rule as getEquipBonus so that a two-slot item counts once.
     */
    public static int getMaxHealth(int player) {
        if (player == 0) {
            int total = 0;
            for (int i = 0; i < 6; i++) {
                if (getEquippedItem(i) != -1 && (i != 3 || ItemDatabase.getEquipSlot(getEquippedItem(i)) != 50)) {
                    total += ItemDatabase.getMaxHealthBonus(getEquippedItem(i));
                }
            }
            return toRank(getStatTotal(0)) + total;
        }
        return toRank(GameCore.baseStats[0]);
    }

    public static int getHealth(int player) {
        if (player == 0) {
            return getStatTotal(0);
        }
        return GameCore.baseStats[0];
    }

    public static int getStrength(int player) {
        if (player == 0) {
            return getStatTotal(3);
        }
        return GameCore.baseStats[3];
    }

    /**
     * Unlike the other figures, this is the raw stat 4 value plus item luck bonuses, not a rank.
     * Other players read item ids straight from EquipmentTable.equippedItems, while player 0 goes
     * through inventory indices.
     */
    public static int getLuck(int player) {
        int luck;
        if (player == 0) {
            luck = getStatTotal(4);
            for (int i = 0; i < 6; i++) {
                if (getEquippedItem(i) != -1 && (i != 3 || ItemDatabase.getEquipSlot(getEquippedItem(i)) != 50)) {
                    luck += ItemDatabase.getLuckBonus(getEquippedItem(i));
                }
            }
        } else {
            luck = GameCore.baseStats[4];
            for (int i = 0; i < 6; i++) {
                if (EquipmentTable.equippedItems[player][i] != -1 && (i != 3 || ItemDatabase.getEquipSlot(EquipmentTable.equippedItems[player][i]) != 50)) {
                    luck += ItemDatabase.getLuckBonus(EquipmentTable.equippedItems[player][i]);
                }
            }
        }
        return luck;
    }

    public static int getSpirit(int player) {
        int spirit;
        if (player == 0) {
            spirit = getStatTotal(2);
        } else {
            spirit = GameCore.baseStats[2];
        }
        return spirit;
    }

    /**
     * Weapons add the luck rank of the given player to the item damage; other items return the
     * damage alone.
     */
    public static int getSkillRank(int item, int player) {
        if (ItemDatabase.isWeapon(item)) {
            return getLuckRank(player) + ItemDatabase.getDamage(item);
        }
        return ItemDatabase.getDamage(item);
    }

    /**
     * Adds the armor values of equipment slots 0, 1 and 4 to stat 1. For player 0 each empty slot
     * is skipped; other players also add GameCore.bonusValue.
     */
    public static int getSpellPower(int player) {
        int power;
        if (player == 0) {
            power = 0 + getStatTotal(1);
            byte index0;
            if ((index0 = equipSlots[0]) != -1) {
                power += ItemDatabase.getArmorValue(inventory[index0]);
            }
            byte index1;
            if ((index1 = equipSlots[1]) != -1) {
                power += ItemDatabase.getArmorValue(inventory[index1]);
            }
            byte index4;
            if ((index4 = equipSlots[4]) != -1) {
                power += ItemDatabase.getArmorValue(inventory[index4]);
            }
        } else {
            power = 0 + (GameCore.baseStats[1] + ItemDatabase.getArmorValue(EquipmentTable.equippedItems[player][0]) + ItemDatabase.getArmorValue(EquipmentTable.equippedItems[player][1]) + ItemDatabase.getArmorValue(EquipmentTable.equippedItems[player][4])) + GameCore.bonusValue;
        }
        return power;
    }

    /**
     * A stored value of 0 or below reads as 1. Example: -5 returns 1. gainExperience relies on
     * this to restore a positive HP on level up.
     */
    public static int getCurrentHp() {
        int hp = slotHp[currentSlot];
        if (hp <= 0) {
            return 1;
        }
        return hp;
    }

    public static int computeMaxHp() {
        byte slotClassValue = slotClass[currentSlot];
        int health;
        // Example: class 2 at level 5 with stat 3 at 15 (rank 4) gives 30 + 5 * (5 + 4) = 75. A
        // result of 0 or below becomes 1.
        if ((health = baseHealth[slotClassValue] + slotLevels[currentSlot] * (growthRates[slotClassValue] + toRank(getStatTotal(3)))) <= 0) {
            return 1;
        }
        return health;
    }

    public static int getBaseStat(int index) {
        // Example: class 0 has primaries 1 and 4, so at level 12 stats 1 and 4 each gain 12 / 5 =
        // 2 while the other stats stay as stored.
        return currentStats[index] + (index != primaryStatA[slotClass[currentSlot]] && index != primaryStatB[slotClass[currentSlot]] ? 0 : slotLevels[currentSlot] / 5);
    }

    /**
     * Only equipment slot 5 adds a per-stat bonus; the other slots feed their own figures through
     * getEquipBonus, getMaxHealth, getLuck and getSpellPower.
     */
    public static int getStatTotal(int index) {
        int extra = 0;
        if (equipSlots[5] != -1) {
            extra = ItemDatabase.getStatBonus(getEquippedItem(5), index);
        }
        return getBaseStat(index) + extra;
    }

    /**
     * Example: 10 passes 2, 5 and 9 and stops at 14, so the rank is 3; any value of 2 or less,
     * including negatives, is rank 0.
     */
    public static int toRank(int value) {
        for (int i = 0; i < rankThresholds.length; i++) {
            if (value <= rankThresholds[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A spell already in the list is ignored. A new one goes at the end unmarked, then
     * activateSpell marks it and adds it if fewer than five are active. There is no bound check
     * against the 20-entry arrays.
     */
    private static void learnSpell(int spell) {
        for (int i = 0; i < learnedCount; i++) {
            if (learnedSpells[i] == spell) {
                return;
            }
        }
        learnedSpells[learnedCount] = spell;
        spellActive[learnedCount] = false;
        learnedCount++;
        if (activeSpellCount < 5) {
            activateSpell(learnedCount - 1);
        }
    }

    /**
     * An entry is queued at most once; spellActive is the marker that stops duplicates. It does
     * nothing once five are active.
     */
    public static void activateSpell(int spellIndex) {
        if (activeSpellCount < 5 && !spellActive[spellIndex]) {
            activeSpells[activeSpellCount] = (byte)spellIndex;
            spellActive[spellIndex] = true;
            activeSpellCount++;
        }
    }

    /**
     * spellActive is cleared even when the entry was not active, so it can be queued again later.
     */
    public static void removeFromActive(int spellIndex) {
        // Entries after the match shift one place left, keeping the list packed. Because
        // activateSpell never queues the same index twice, at most one entry matches.
        for (int i = 0; i < activeSpellCount; i++) {
            if (activeSpells[i] == spellIndex) {
                for (int j = i + 1; j < activeSpellCount; j++) {
                    activeSpells[j - 1] = activeSpells[j];
                }
                activeSpellCount--;
                // The freed last entry goes back to -1, so saveSlot writes only real indices and
                // -1 in the unused entries.
                activeSpells[activeSpellCount] = -1;
            }
        }
        spellActive[spellIndex] = false;
    }

    public static boolean canEquip(int item) {
        int requiredClass;
        // An item whose required class is -1 can be equipped by any class.
        if ((requiredClass = ItemDatabase.getRequiredClass(item)) != -1 && requiredClass != slotClass[currentSlot]) {
            return false;
        }
        return true;
    }

    /**
     * The item is stored whenever there is room and is then equipped only if the class allows it
     * and a matching slot is free; at 24 items the call does nothing. A type other than 50 and 51
     * is used directly as the equipSlots index.
     */
    public static void addItem(int item) {
        if (inventoryCount < 24) {
            inventory[inventoryCount] = item;
            inventoryCount++;
            int type = ItemDatabase.getEquipSlot(item);
            if (!canEquip(item)) {
                return;
            }
            if (type != 51 && type != 50) {
                if (equipSlots[type] == -1) {
                    equipSlots[type] = (byte)(inventoryCount - 1);
                    return;
                }
            } else if (type == 50) {
                // A type 50 item needs both slot 2 and slot 3 free, and then takes both with the
                // same inventory index.
                if (equipSlots[3] == -1 && equipSlots[2] == -1) {
                    equipSlots[3] = (byte)(inventoryCount - 1);
                    equipSlots[2] = (byte)(inventoryCount - 1);
                    return;
                }
            } else {
                // A type 51 item fills slot 2 first and falls back to slot 3; if both are taken it
                // stays unequipped.
                if (equipSlots[2] == -1) {
                    equipSlots[2] = (byte)(inventoryCount - 1);
                    return;
                }
                if (equipSlots[3] == -1) {
                    equipSlots[3] = (byte)(inventoryCount - 1);
                }
            }
        }
    }

    /**
     * An index outside 0 to inventoryCount-1 does nothing.
     */
    public static void removeItem(int index) {
        if (index >= 0 && index <= inventoryCount - 1) {
            // Slots holding the removed item are cleared before the shift. Otherwise the
            // renumbering below could point them at the wrong item.
            for (int i = 0; i < 6; i++) {
                if (equipSlots[i] == index) {
                    equipSlots[i] = -1;
                }
            }
            // Each later item moves down one place, and any slot that pointed at it is renumbered.
            // Example: removing index 1 from [A, B, C] with slot 2 at index 2 leaves [A, C] with
            // slot 2 at index 1.
            for (int i = index; i < inventoryCount - 1; i++) {
                for (int j = 0; j < 6; j++) {
                    if (equipSlots[j] == i + 1) {
                        equipSlots[j] = (byte)i;
                    }
                }
                inventory[i] = inventory[i + 1];
            }
            inventoryCount--;
        }
    }

    public static void sellItem(int index) {
        // The profit is read before removeItem runs, because the removal shifts the items that
        // follow down over this index.
        slotMoney[currentSlot] += ItemDatabase.getProfit(inventory[index]);
        removeItem(index);
    }

    public static void addGold(int amount) {
        slotMoney[currentSlot] += amount;
    }

    /**
     * Raises at most one level per call, and only while the level is below 50 and the progress is
     * strictly above levelThresholds at the current level. Example: at level 3 with threshold 100,
     * a progress of 100 stays at level 3 and 101 reaches level 4. Returns whether a level was
     * gained.
     */
    public static boolean gainExperience(int amount) {
        byte slotClassValue = slotClass[currentSlot];
        slotProgress[currentSlot] += amount;
        boolean leveled = false;
        if (slotLevels[currentSlot] < 50 && slotProgress[currentSlot] > levelThresholds[slotLevels[currentSlot]]) {
            slotLevels[currentSlot]++;
            leveled = true;
            // Max HP is not recomputed here; the stored HP is only raised to at least 1.
            slotHp[currentSlot] = getCurrentHp();
            lastLearnedSpell = -1;
            // Every row in the class's 17-row block that matches the new level is learned.
            // lastLearnedSpell ends as the last matching spell, or -1 if none matched.
            for (int i = 0; i < 17; i++) {
                if (slotLevels[currentSlot] == levelUpTable[slotClassValue * 17 + i][1]) {
                    learnSpell(levelUpTable[slotClassValue * 17 + i][0]);
                    lastLearnedSpell = levelUpTable[slotClassValue * 17 + i][0];
                }
            }
        }
        return leveled;
    }

    public static void addKeyItem(int item) {
        keyItems[keyItemCount] = item;
        keyItemCount++;
    }

    /**
     * Removes only the first matching entry and shifts the later ones down. An item that is not
     * held leaves the list unchanged.
     */
    public static void removeKeyItem(int item) {
        for (int i = 0; i < keyItemCount; i++) {
            if (keyItems[i] == item) {
                for (int j = i + 1; j < keyItemCount; j++) {
                    keyItems[j - 1] = keyItems[j];
                }
                keyItemCount--;
                return;
            }
        }
    }

    public static void addCounter(int index, int amount) {
        counters[index] += amount;
    }

    public static void damageHealth(short amount) {
        // HP may go to zero or below here; getCurrentHp and computeMaxHp report such values as 1.
        slotHp[currentSlot] -= amount;
    }

    /**
     * Restoring health charges the missing HP to slotMoney, one point per HP. For example, max 40 and
     * current 25 costs 15.
     */
    public static void restoreHealth() {
        slotMoney[currentSlot] -= slotMaxHp[currentSlot] - slotHp[currentSlot];
        slotHp[currentSlot] = slotMaxHp[currentSlot];
    }

    public static int getItemType(int index) {
        return ItemDatabase.getEquipSlot(inventory[index]);
    }

    /**
     * Returns the item id in the given equipment slot by looking up its inventory index, or -1 for
     * an empty slot.
     */
    public static int getEquippedItem(int slot) {
        if (equipSlots[slot] != -1) {
            return inventory[equipSlots[slot]];
        }
        return -1;
    }

    /**
     * Returns true only when the app has no Internal-Version property and the first three bytes of
     * saves.dat do not match the marker. An exception on either check counts as a missing value.
     */
    static boolean isFirstRun() {
        boolean hasVersion = true;
        try {
            if (GameCore.midlet.getAppProperty("Internal-Version") == null) {
                hasVersion = false;
            }
        } catch (Exception e) {
            hasVersion = false;
        }
        if (!hasVersion) {
            try {
                InputStream stream = GameCore.openResource("saves.dat");
                byte b1 = (byte)stream.read();
                byte b2 = (byte)stream.read();
                byte b3 = (byte)stream.read();
                stream.close();
                // "YES" marker
                if (b1 == 89 && b2 == 69 && b3 == 83) {
                    hasVersion = true;
                }
            } catch (Exception e) {}
        }
        return !hasVersion;
    }

    static void showQuestList() {
        // The menu starts 40 pixels down and is 91 pixels shorter than the screen: 40 above, plus
        // 10 + 7 + 34 below.
        GameCore.setMenuArea(0, 40, GameCore.screenWidth, GameCore.screenHeight - 10 - 7 - 0x22 - 40);
        GameCore.menuMode = 1;
        // Every scene gets action ACTION_QUEST, and its name is taken from the file list above.
        GameCore.menuItemActions = new int[GameCore.menuCount = levelFileNames.length];
        GameCore.menuLabels = new String[GameCore.menuCount];
        for (int i = 0; i < GameCore.menuCount; i++) {
            GameCore.menuLabels[i] = levelFileNames[i];
            GameCore.menuItemActions[i] = GameCore.ACTION_QUEST;
        }
        GameCore.layoutMenu();
        GameCore.setSoftKeys(135, 136);
    }

    /**
     * Nothing happens when any open menu's pollInput returns -3. Otherwise holding the right soft
     * key or clear moves the game to state 2, the start screen.
     */
    static void updateQuestList() {
        // A menu that returns -3 has handled this frame's input, so the soft key check is skipped.
        for (int i = 0; i < GameCore.openMenuCount; i++) {
            if (GameCore.menus[i].pollInput() == -3) {
                return;
            }
        }
        if (GameCore.keyHeld(GameCore.KEY_RIGHT_SOFT | GameCore.KEY_CLEAR)) {
            GameCore.setState(2);
        }
    }

    static void paintQuestList(Graphics graphics) {
        // Draws the backdrop first, then each open menu centred on half the screen width.
        GameCore.drawBackdrop(graphics, 0xa0);
        for (int i = 0; i < GameCore.openMenuCount; i++) {
            GameCore.menus[i].paint(graphics, GameCore.screenWidth >> 1);
        }
    }

    /**
     * Writes the global record to storage slot 3 as six bytes in this order: sound level, sound
     * on, last scene, and the three slotIndices. loadGlobal reads back the same order. On any
     * exception nothing is stored and the method returns quietly.
     */
    public static void saveGlobal() {
        DataOutputStream stream = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            (stream = new DataOutputStream(buffer)).writeByte(GameCore.soundLevel);
            stream.writeByte(GameCore.isSoundOn() ? 1 : 0);
            stream.writeByte(GameCore.lastScene);
            for (int i = 0; i < 3; i++) {
                stream.writeByte(slotIndices[i]);
            }
            GameCore.writeSlot(3, buffer);
        } catch (Throwable e) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable e2) {}
            return;
        }
        try {
            stream.close();
        } catch (Throwable e) {}
    }

    public static void loadGlobal() {
        DataInputStream stream = null;
        // A missing or empty record sets sound off, sound level 0 and no last scene, and leaves
        // slotIndices as they were.
        ByteArrayInputStream buffer = GameCore.openSlotStream(3);
        try {
            if (buffer == null || buffer.available() == 0) {
                GameCore.setSoundLevel(0);
                GameCore.setSoundOn(false);
                GameCore.lastScene = -1;
                return;
            }
            GameCore.setSoundLevel((stream = new DataInputStream(buffer)).readByte());
            GameCore.setSoundOn(stream.readByte() == 1);
            GameCore.lastScene = stream.readByte();
            for (int i = 0; i < 3; i++) {
                slotIndices[i] = stream.readByte();
            }
        } catch (Exception e) {} finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable e) {}
        }
    }

    /**
     * Writes one slot record made of a fixed 300-byte prefix (character, inventory, spells, slot
     * summary and flag count) and, when FLAG_COUNT is positive, a world block followed by
     * saveMarker. With withWorld false, the world bytes are copied from the record already stored
     * instead of from the live state.
     */
    public static void saveSlot(int slot, boolean withWorld) {
        DataOutputStream stream = null;
        try {
            ByteArrayOutputStream buffer;
            byte[] existing = null;
            int existingLength = 0;
            ByteArrayInputStream oldStream;
            if ((oldStream = GameCore.openSlotStream(slot)) != null && oldStream.available() != 0) {
                long skipped;
                boolean done = false;
                // skip returns fewer than 1000 only at the end of the data, so the total is the
                // record length. Example: 2345 bytes skip as 1000, 1000, 345.
                while (!done) {
                    if ((skipped = oldStream.skip(1000)) < 1000) {
                        done = true;
                    }
                    existingLength += (int)skipped;
                }
                existing = new byte[existingLength];
                // reset goes back to the stream's mark, which for a fresh ByteArrayInputStream is
                // where it began, so the read below copies the whole record.
                oldStream.reset();
                DataInputStream reader;
                (reader = new DataInputStream(oldStream)).read(existing, 0, existingLength);
                reader.close();
                oldStream.close();
            }
            (stream = new DataOutputStream(buffer = new ByteArrayOutputStream())).writeByte(slotClass[slot]);
            stream.writeByte(slotPortrait[slot]);
            byte[] nameBytes = new byte[11];
            if (slotNames[slot] != null) {
                // The first byte keeps the full name length and the next ten keep the low byte of
                // each character. loadSlot reads back nameBytes[0] characters from those ten, so
                // the round trip holds for names of up to ten characters in the single-byte range.
                nameBytes[0] = (byte)slotNames[slot].length();
                for (int i = 0; i < 10 && i < slotNames[slot].length(); i++) {
                    nameBytes[i + 1] = (byte)slotNames[slot].charAt(i);
                }
            }
            stream.write(nameBytes);
            stream.writeByte(slotLevels[slot]);
            stream.writeInt(slotMoney[slot]);
            stream.writeInt(slotProgress[slot]);
            stream.writeInt(slotHp[slot]);
            stream.writeInt(slotMaxHp[slot]);
            stream.writeInt(slotRank[slot]);
            for (int i = 0; i < 5; i++) {
                stream.writeByte(currentStats[i]);
            }
            for (int i = 0; i < 6; i++) {
                stream.writeByte(equipSlots[i]);
            }
            for (int i = 0; i < 24; i++) {
                stream.writeInt(inventory[i]);
            }
            stream.writeByte(inventoryCount);
            for (int i = 0; i < 10; i++) {
                stream.writeInt(counters[i]);
            }
            for (int i = 0; i < 5; i++) {
                stream.writeByte(activeSpells[i]);
            }
            stream.writeByte(activeSpellCount);
            for (int i = 0; i < 20; i++) {
                stream.writeInt(learnedSpells[i]);
            }
            stream.writeByte(learnedCount);
            for (int i = 0; i < 20; i++) {
                stream.writeByte(spellActive[i] ? 1 : 0);
            }
            stream.writeBoolean(slotReady[slot]);
            stream.writeShort(slotGold[slot]);
            stream.writeInt(slotFlags[slot]);
            stream.writeInt(GameCore.FLAG_COUNT);
            // The count is noted for the slot even on the path that keeps the old world bytes.
            slotQuestFlagCounts[slot] = GameCore.FLAG_COUNT;
            // The world section is written only when FLAG_COUNT is positive. With a count of 0 the
            // record ends right after the flag count, so nothing is written after it, not even the
            // end marker.
            if (GameCore.FLAG_COUNT > 0) {
                // 300 is the size of the prefix written above, so a change to any field before
                // this point must also change this offset.
                if (!withWorld) {
                    // keep the world data already stored after the first 300 bytes
                    stream.write(existing, 300, existingLength - 300);
                } else {
                    // The world block writes FLAG_COUNT quest flags, while loadSlot reads
                    // storedFlagCount of them. These two sizes must agree for the rest of the
                    // block to line up.
                    slotQuestFlags[slot] = new boolean[GameCore.FLAG_COUNT];
                    for (int i = 0; i < GameCore.FLAG_COUNT; i++) {
                        stream.writeByte(GameCore.questFlags[i] ? 1 : 0);
                        slotQuestFlags[slot][i] = GameCore.questFlags[i];
                    }
                    slotQuestFlagCounts[slot] = GameCore.FLAG_COUNT;
                    stream.writeInt(GameCore.worldCounter);
                    stream.writeByte(GameCore.worldStage);
                    for (int i = 0; i < 189; i++) {
                        for (int j = 0; j < GameCore.roomStateSizes[i]; j++) {
                            stream.writeByte(GameCore.roomStates[i][j]);
                        }
                    }
                    for (int i = 0; i < 189; i++) {
                        for (int j = 0; j < GameCore.roomFlagSizes[i]; j++) {
                            stream.writeByte(GameCore.roomFlags[i][j]);
                        }
                    }
                    for (int i = 0; i < 189; i++) {
                        for (int j = 0; j < GameCore.roomValueSizes[i]; j++) {
                            stream.writeByte(GameCore.roomValues[i][j]);
                        }
                    }
                    for (int i = 0; i < GameCore.FLAG_COUNT; i++) {
                        stream.writeByte(GameCore.questAltFlags[i] ? 1 : 0);
                    }
                    for (int i = 0; i < GameCore.FLAG_COUNT; i++) {
                        stream.writeByte(GameCore.questExtraFlags[i] ? 1 : 0);
                    }
                    for (int i = 0; i < GameCore.FLAG_COUNT; i++) {
                        stream.writeByte(GameCore.questValues[i]);
                    }
                    stream.writeByte(keyItemCount);
                    for (int i = 0; i < 10; i++) {
                        stream.writeInt(keyItems[i]);
                    }
                    stream.writeByte(GameCore.storyStage);
                    // A placeholder short that loadSlot reads and discards, which keeps the later
                    // fields at matching offsets.
                    stream.writeShort(0);
                    for (int i = 0; i < 10; i++) {
                        for (int j = 0; j < 50; j++) {
                            stream.writeShort(ItemDatabase.slots[i][j]);
                        }
                    }
                    for (int i = 0; i < 10; i++) {
                        stream.writeByte(ItemDatabase.slotCounts[i]);
                    }
                    for (int i = 0; i < 189; i++) {
                        stream.writeByte(RecordTable.roomStates[i]);
                    }
                    for (int i = 0; i < 189; i++) {
                        for (int j = 0; j < GameCore.roomExtraSizes[i]; j++) {
                            stream.writeByte(GameCore.roomExtras[i][j]);
                        }
                    }
                    for (int i = 0; i < 189; i++) {
                        for (int j = 0; j < GameCore.roomMarkSizes[i]; j++) {
                            stream.writeByte(GameCore.roomMarks[i][j]);
                        }
                    }
                    for (int i = 0; i < 100; i++) {
                        for (int j = 0; j < 2; j++) {
                            stream.writeShort(GameCore.pairs[i][j]);
                        }
                    }
                    stream.writeInt(GameCore.worldTimer);
                    stream.writeByte(GameCore.worldIndex);
                    for (int i = 0; i < 20; i++) {
                        stream.writeShort(GameCore.shorts[i]);
                    }
                    stream.writeShort(GameCore.worldValue);
                    for (int i = 0; i < 10; i++) {
                        stream.writeByte(ItemDatabase.slotCarryCounts[i]);
                    }
                }
                stream.writeByte(GameCore.saveMarker);
            }
            GameCore.writeSlot(slot, buffer);
        } catch (Throwable e) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable e2) {}
            return;
        }
        try {
            stream.close();
        } catch (Throwable e) {}
    }

    /**
     * Reads a record in saveSlot's order. The character fields always go into the shared globals,
     * and the summary fields into slot; the world block is read only when withWorld is set and the
     * stored flag count is positive. For slot 0 to 2 currentSlot is left as it was.
     */
    public static void loadSlot(int slot, boolean withWorld) {
        DataInputStream stream = null;
        boolean fromBuiltIn = false;
        ByteArrayInputStream buffer;
        // slots 3 and up come from the built-in save records
        if (slot >= 3) {
            fromBuiltIn = true;
            GameCore.beginRecord("sv", GameCore.saveRecordTags);
            // Built-in record n is loaded as slot n+3, always into slot 0, which becomes the
            // current slot and is marked valid with index 1.
            buffer = new ByteArrayInputStream(GameCore.readRecord(slot - 3));
            GameCore.endRecord();
            currentSlot = 0;
            slot = 0;
            setSlotValid(currentSlot, 1);
        } else {
            buffer = GameCore.openSlotStream(slot);
        }
        try {
            if (buffer == null || buffer.available() == 0) {
                return;
            }
            stream = new DataInputStream(buffer);
            slotClass[slot] = stream.readByte();
            if (fromBuiltIn) {
                // Resets spells, inventory and counters before the record overwrites them, because
                // loadCharacter works on currentSlot, which is 0 at this point.
                loadCharacter(slotClass[0]);
            }
            slotPortrait[slot] = stream.readByte();
            byte[] nameBytes = new byte[11];
            stream.read(nameBytes);
            // A length byte of 0 or below gives an empty name.
            if (nameBytes[0] > 0) {
                slotNames[slot] = new String(nameBytes, 1, nameBytes[0]);
            } else {
                slotNames[slot] = "";
            }
            slotLevels[slot] = stream.readByte();
            slotMoney[slot] = stream.readInt();
            slotProgress[slot] = stream.readInt();
            slotHp[slot] = stream.readInt();
            slotMaxHp[slot] = stream.readInt();
            slotRank[slot] = stream.readInt();
            for (int i = 0; i < 5; i++) {
                currentStats[i] = stream.readByte();
            }
            for (int i = 0; i < 6; i++) {
                equipSlots[i] = stream.readByte();
            }
            for (int i = 0; i < 24; i++) {
                inventory[i] = stream.readInt();
            }
            inventoryCount = stream.readByte();
            for (int i = 0; i < 10; i++) {
                counters[i] = stream.readInt();
            }
            for (int i = 0; i < 5; i++) {
                activeSpells[i] = stream.readByte();
            }
            activeSpellCount = stream.readByte();
            for (int i = 0; i < 20; i++) {
                learnedSpells[i] = stream.readInt();
            }
            learnedCount = stream.readByte();
            for (int i = 0; i < 20; i++) {
                spellActive[i] = stream.readByte() == 1;
            }
            // The stored ready flag is discarded here; loadAllSlots is where slotReady is filled.
            stream.readBoolean();
            slotGold[slot] = stream.readShort();
            slotFlags[slot] = stream.readInt();
            int storedFlagCount = stream.readInt();
            slotQuestFlagCounts[slot] = storedFlagCount;
            if (storedFlagCount > 0 && withWorld) {
                for (int i = 0; i < storedFlagCount; i++) {
                    GameCore.questFlags[i] = stream.readByte() == 1;
                }
                GameCore.worldCounter = stream.readInt();
                GameCore.worldStage = stream.readByte();
                for (int i = 0; i < 189; i++) {
                    for (int j = 0; j < GameCore.roomStateSizes[i]; j++) {
                        GameCore.roomStates[i][j] = stream.readByte();
                    }
                }
                for (int i = 0; i < 189; i++) {
                    for (int j = 0; j < GameCore.roomFlagSizes[i]; j++) {
                        GameCore.roomFlags[i][j] = stream.readByte();
                    }
                }
                for (int i = 0; i < 189; i++) {
                    for (int j = 0; j < GameCore.roomValueSizes[i]; j++) {
                        GameCore.roomValues[i][j] = stream.readByte();
                    }
                }
                // These three arrays use the live GameCore.FLAG_COUNT rather than the count stored
                // in the record, which saveSlot always writes as 55 entries.
                for (int i = 0; i < GameCore.FLAG_COUNT; i++) {
                    GameCore.questAltFlags[i] = stream.readByte() == 1;
                }
                for (int i = 0; i < GameCore.FLAG_COUNT; i++) {
                    GameCore.questExtraFlags[i] = stream.readByte() == 1;
                }
                for (int i = 0; i < GameCore.FLAG_COUNT; i++) {
                    GameCore.questValues[i] = stream.readByte();
                }
                keyItemCount = stream.readByte();
                for (int i = 0; i < 10; i++) {
                    keyItems[i] = stream.readInt();
                }
                GameCore.storyStage = stream.readByte();
                stream.readShort();
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 50; j++) {
                        ItemDatabase.slots[i][j] = stream.readShort();
                    }
                }
                for (int i = 0; i < 10; i++) {
                    ItemDatabase.slotCounts[i] = stream.readByte();
                }
                for (int i = 0; i < 189; i++) {
                    RecordTable.roomStates[i] = stream.readByte();
                }
                for (int i = 0; i < 189; i++) {
                    for (int j = 0; j < GameCore.roomExtraSizes[i]; j++) {
                        GameCore.roomExtras[i][j] = stream.readByte();
                    }
                }
                for (int i = 0; i < 189; i++) {
                    for (int j = 0; j < GameCore.roomMarkSizes[i]; j++) {
                        GameCore.roomMarks[i][j] = stream.readByte();
                    }
                }
                for (int i = 0; i < 100; i++) {
                    for (int j = 0; j < 2; j++) {
                        GameCore.pairs[i][j] = stream.readShort();
                    }
                }
                GameCore.worldTimer = stream.readInt();
                GameCore.worldIndex = stream.readByte();
                for (int i = 0; i < 20; i++) {
                    GameCore.shorts[i] = stream.readShort();
                }
                GameCore.worldValue = stream.readShort();
                for (int i = 0; i < 10; i++) {
                    ItemDatabase.slotCarryCounts[i] = stream.readByte();
                }
                GameCore.saveMarker = stream.readByte();
            }
        } catch (Exception e) {} finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable e) {}
        }
    }

    /**
     * Walks the record prefix up to the gold short at byte offset 290 of a built-in record (slot 3
     * and up) and returns it. It returns 0 for slots 0 to 2, an empty record or a read error.
     */
    public static short readSlotGold(int slot) {
        DataInputStream stream = null;
        short gold = 0;
        if (slot >= 3) {
            GameCore.beginRecord("sv", GameCore.saveRecordTags);
            byte[] record = GameCore.readRecord(slot - 3);
            ByteArrayInputStream buffer = new ByteArrayInputStream(record);
            GameCore.endRecord();
            try {
                if (buffer.available() != 0) {
                    (stream = new DataInputStream(buffer)).readByte();
                    stream.readByte();
                    stream.read(new byte[11]);
                    stream.readByte();
                    stream.readInt();
                    stream.readInt();
                    stream.readInt();
                    stream.readInt();
                    stream.readInt();
                    for (int i = 0; i < 5; i++) {
                        stream.readByte();
                    }
                    for (int i = 0; i < 6; i++) {
                        stream.readByte();
                    }
                    for (int i = 0; i < 24; i++) {
                        stream.readInt();
                    }
                    stream.readByte();
                    for (int i = 0; i < 10; i++) {
                        stream.readInt();
                    }
                    for (int i = 0; i < 5; i++) {
                        stream.readByte();
                    }
                    stream.readByte();
                    for (int i = 0; i < 20; i++) {
                        stream.readInt();
                    }
                    stream.readByte();
                    for (int i = 0; i < 20; i++) {
                        stream.readByte();
                    }
                    stream.readBoolean();
                    gold = stream.readShort();
                }
            } catch (Exception e) {} finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Throwable e) {}
            }
            return gold;
        }
        return 0;
    }

    /**
     * Fills a slot's summary with defaults: class 0, level 1, the first entry of maleNames as
     * name, rank 2, and no quest flags. loadAllSlots calls it before reading, so fields not read
     * from storage keep these values.
     */
    public static void resetSlot(int slot) {
        slotClass[slot] = 0;
        slotPortrait[slot] = 0;
        slotNames[slot] = maleNames[0];
        slotLevels[slot] = 1;
        slotMoney[slot] = 0;
        slotProgress[slot] = 0;
        slotHp[slot] = 0;
        slotMaxHp[slot] = 0;
        slotQuestFlagCounts[slot] = 0;
        slotQuestFlags[slot] = null;
        slotRank[slot] = 2;
        slotReady[slot] = false;
        slotGold[slot] = 0;
        slotFlags[slot] = 0;
    }

    /**
     * Rebuilds the summary of each of the three slots for display. The shared character fields are
     * read and thrown away so the stream stays aligned with saveSlot's layout, and the globals are
     * left untouched.
     */
    public static void loadAllSlots() {
        DataInputStream stream = null;
        for (int slot = 0; slot < 3; slot++) {
            resetSlot(slot);
            if (slotIndices[slot] != -1) {
                ByteArrayInputStream buffer = GameCore.openSlotStream(slot);
                try {
                    if (buffer == null || buffer.available() == 0) {
                        continue;
                    }
                    stream = new DataInputStream(buffer);
                    slotClass[slot] = stream.readByte();
                    slotPortrait[slot] = stream.readByte();
                    byte[] nameBytes = new byte[11];
                    stream.read(nameBytes);
                    if (nameBytes[0] > 0) {
                        // A name length of 0 keeps the default name set by resetSlot.
                        slotNames[slot] = new String(nameBytes, 1, nameBytes[0]);
                    }
                    slotLevels[slot] = stream.readByte();
                    slotMoney[slot] = stream.readInt();
                    slotProgress[slot] = stream.readInt();
                    slotHp[slot] = stream.readInt();
                    slotMaxHp[slot] = stream.readInt();
                    slotRank[slot] = stream.readInt();
                    for (int i = 0; i < 5; i++) {
                        stream.readByte();
                    }
                    for (int i = 0; i < 6; i++) {
                        stream.readByte();
                    }
                    for (int i = 0; i < 24; i++) {
                        stream.readInt();
                    }
                    stream.readByte();
                    for (int i = 0; i < 10; i++) {
                        stream.readInt();
                    }
                    for (int i = 0; i < 5; i++) {
                        stream.readByte();
                    }
                    stream.readByte();
                    for (int i = 0; i < 20; i++) {
                        stream.readInt();
                    }
                    stream.readByte();
                    for (int i = 0; i < 20; i++) {
                        stream.readByte();
                    }
                    slotReady[slot] = stream.readBoolean();
                    slotGold[slot] = stream.readShort();
                    slotFlags[slot] = stream.readInt();
                    // The summary keeps the raw quest flag bytes that come right after the flag
                    // count. For a stored count of 0, slotQuestFlags stays null.
                    slotQuestFlagCounts[slot] = stream.readInt();
                    if (slotQuestFlagCounts[slot] > 0) {
                        slotQuestFlags[slot] = new boolean[slotQuestFlagCounts[slot]];
                        for (int i = 0; i < slotQuestFlagCounts[slot]; i++) {
                            slotQuestFlags[slot][i] = stream.readByte() == 1;
                        }
                    }
                } catch (Exception e) {} finally {
                    try {
                        if (stream != null) {
                            stream.close();
                            // Clearing the reference keeps the finally block of a later slot,
                            // including one skipped by continue, from closing this stream again.
                            stream = null;
                        }
                    } catch (Throwable e) {}
                }
            }
        }
    }

    /**
     * Values outside 0 to 2 are ignored. The index stored here reaches storage only when
     * saveGlobal runs.
     */
    public static void setSlotValid(byte slot, int index) {
        if (slot >= 0 && slot < 3) {
            slotIndices[slot] = (byte)index;
        }
    }

    static {
        int[] unusedIds = {167, 168, 169, 170, 171, 172};
        int[] unusedIds2 = {162, 163, 164, 165, 166};
    }
}
