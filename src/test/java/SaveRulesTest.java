/*
 * Drives the running game through Emulator's taps and menu rows to reach the start screen, then
 * works directly on the static fields of PartyManager, GameCore, ItemDatabase and RecordTable. The
 * game is one instance shared by all tests, so each test calls start and reaches the start screen,
 * directly or through newCharacter, before it changes anything. state(slot) joins every field a
 * slot record holds into one string, and clearMemory blanks those fields. Together they turn a
 * save, clear and load round trip into a single string comparison. Tests that load whole
 * characters clear memory at their end so later tests begin from blank data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the start-screen features rest on: slot records and the global record in the record store,
 * built-in characters, the shop's refusals, and how items enter the inventory and the equipment.
 */
public class SaveRulesTest {

    @Test
    public void emptySlotRecordLoadsNothingAndIsListedEmpty() throws Exception {
        Emulator.start();
        Emulator.home();
        Emulator.newCharacter(1, 2);
        // An empty byte stream written as slot 1's record leaves loadSlot nothing to read.
        GameCore.writeSlot(1, new ByteArrayOutputStream());
        // Changing gold after the write means a load that overwrote memory would show up as a
        // difference in the snapshot below.
        PartyManager.addGold(99);
        String live = state(1);
        PartyManager.loadSlot(1, true);
        assertEquals(live, state(1));

        // A slot marked used whose record is empty gets the defaults in the summaries.
        PartyManager.setSlotValid((byte) 1, 1);
        // loadAllSlots rebuilds the per-slot summaries that the slot list shows; the three
        // asserted values are what an empty but valid record yields.
        PartyManager.loadAllSlots();
        assertEquals("Sirian", PartyManager.slotNames[1]);
        assertEquals(1, PartyManager.slotLevels[1]);
        assertEquals(0, PartyManager.slotMoney[1]);

        // An unused slot is listed empty, and tapping it loads nothing.
        PartyManager.slotIndices[1] = -1;
        PartyManager.currentSlot = -1;
        Emulator.home();
        // Label 1 on the page this row opens belongs to slot 1, which must read as empty.
        Emulator.tapRow(0, 5);
        assertTrue(GameCore.menuLabels[1].endsWith("empty"));
        Emulator.tapRow(0, 1);
        assertEquals(-1, PartyManager.currentSlot);
    }

    @Test
    public void shopRefusesWhatCannotBePaidAndTakesNothing() throws Exception {
        Emulator.start();
        Emulator.newCharacter(1, 0);
        // Emptying stall 0 makes the visit stock it again, and the fixed seed makes that stock the
        // same on each run.
        ItemDatabase.slotCounts[0] = 0;
        GameCore.random.setSeed(7L);
        Emulator.home();
        Emulator.tapRow(0, 3);
        Emulator.tapRow(0, 0);
        Emulator.tapRow(0, 0);
        // Stock is read before the purchase attempt so a refused buy can be shown to take nothing
        // from the stall.
        int stock = ItemDatabase.slotCounts[0];
        // A price above zero cannot be paid by the new character, whose gold is asserted to be 0
        // below.
        assertTrue(ItemDatabase.getPrice(ItemDatabase.slots[0][0]) > 0);
        Emulator.tapRow(0, 0);
        // Message 4323 is the refusal; the tap in the middle of the screen dismisses it before the
        // checks.
        assertEquals(4323, GameCore.messageId);
        Emulator.tap(120, 200);
        assertEquals(0, PartyManager.slotMoney[1]);
        assertEquals(stock, ItemDatabase.slotCounts[0]);
        assertEquals(0, PartyManager.inventoryCount);

        // Forging needs the materials and 100 gold for each; a refusal deducts nothing.
        int code = ItemDatabase.makeCode(13, 0, 0);
        // Plenty of gold but no materials in the counters: refused, and the gold stays untouched.
        PartyManager.addGold(100000);
        assertFalse(ItemDatabase.tryForge(code, false));
        assertEquals(100000, PartyManager.slotMoney[1]);
        Arrays.fill(PartyManager.counters, 50);
        // Materials are now at 50 each, but 599 gold is short of the forge's price, so both gold
        // and counters must come through unchanged.
        PartyManager.slotMoney[1] = 599;
        assertFalse(ItemDatabase.tryForge(code, false));
        assertEquals(599, PartyManager.slotMoney[1]);
        assertArrayEquals(new int[] {50, 50, 50, 50, 50, 50, 50, 50, 50, 50}, PartyManager.counters);
        PartyManager.slotMoney[1] = 100000;
        // The same base with 4 as the last code part is refused even with gold and materials in
        // plenty.
        assertFalse(ItemDatabase.tryForge(ItemDatabase.makeCode(13, 0, 4), false));
        assertEquals(100000, PartyManager.slotMoney[1]);
    }

    @Test
    public void savedSlotReadsBackFieldForField() throws Exception {
        Emulator.start();
        Emulator.newCharacter(2, 1);
        // Every field that state reads is set to a value other than its default, so a field that
        // save or load skips would show as a difference.
        PartyManager.slotNames[2] = "Alderamine";
        PartyManager.slotPortrait[2] = 1;
        PartyManager.addGold(4321);
        PartyManager.gainExperience(30);
        PartyManager.slotHp[2] = 17;
        PartyManager.slotRank[2] = 3;
        PartyManager.slotGold[2] = 12;
        PartyManager.slotFlags[2] = 0x8005;
        PartyManager.addItem(ItemDatabase.makeCode(10, 2, 1));
        PartyManager.addItem(ItemDatabase.makeCode(62, 0, 0));
        PartyManager.addItem(ItemDatabase.makeCode(38, 0, 0));
        PartyManager.addCounter(7, 4);
        PartyManager.addKeyItem(3);
        GameCore.questFlags[4] = true;
        GameCore.questAltFlags[54] = true;
        GameCore.questExtraFlags[1] = true;
        GameCore.questValues[9] = 42;
        GameCore.worldCounter = 123456;
        GameCore.worldStage = 2;
        // firstRoom is used because some rooms keep zero bytes, and writing index 0 of such a room
        // would fail.
        GameCore.roomStates[firstRoom(GameCore.roomStateSizes)][0] = 5;
        GameCore.roomFlags[firstRoom(GameCore.roomFlagSizes)][0] = 6;
        GameCore.roomValues[firstRoom(GameCore.roomValueSizes)][0] = 7;
        GameCore.roomExtras[firstRoom(GameCore.roomExtraSizes)][0] = 8;
        GameCore.roomMarks[firstRoom(GameCore.roomMarkSizes)][0] = 9;
        GameCore.storyStage = 3;
        ItemDatabase.slots[4][1] = 1203;
        ItemDatabase.slotCounts[4] = 2;
        ItemDatabase.slotCarryCounts[3] = 1;
        RecordTable.roomStates[188] = -2;
        GameCore.pairs[99][1] = -300;
        GameCore.worldTimer = 77;
        GameCore.worldIndex = 4;
        GameCore.shorts[19] = 1000;
        GameCore.worldValue = -5;
        GameCore.saveMarker = 11;
        String saved = state(2);
        // The second argument is true here and in every loadSlot call in this class.
        PartyManager.saveSlot(2, true);

        clearMemory();
        // This check proves clearMemory changed something, so the equality after the load is not
        // met trivially.
        assertNotEquals(saved, state(2));
        // The load is made with slot 2 as the current slot, as it would be after picking that slot
        // in the list.
        PartyManager.currentSlot = 2;
        PartyManager.loadSlot(2, true);
        assertEquals(saved, state(2));
        clearMemory();
    }

    @Test
    public void builtInCharactersLoadThroughTheSaveLayout() throws Exception {
        Emulator.start();
        Emulator.home();
        GameCore.saveMarker = 0;
        // Record 3 holds a built-in character, which lands in slot 0 and becomes the current slot.
        PartyManager.loadSlot(3, true);
        assertEquals(0, PartyManager.currentSlot);
        assertTrue(PartyManager.slotIndices[0] != -1);
        assertEquals("Corin", PartyManager.slotNames[0]);
        assertEquals(1, PartyManager.slotClass[0]);
        assertEquals(3, PartyManager.slotLevels[0]);
        assertEquals(45, PartyManager.slotMoney[0]);
        assertEquals(50, PartyManager.slotProgress[0]);
        assertEquals(44, PartyManager.slotMaxHp[0]);
        // currentStats holds five stat ranks.
        assertArrayEquals(new byte[] {4, 1, 1, 3, 2}, PartyManager.currentStats);
        assertEquals(4, PartyManager.inventoryCount);
        assertArrayEquals(new int[] {1, 54, 38, 62}, Arrays.copyOf(PartyManager.inventory, 4));
        // Equipment slots hold inventory indices, with -1 for empty. For example, slot 0 holds
        // index 1 (item 54), slot 1 holds index 3 (item 62), slot 2 holds index 2 (item 38) and
        // slot 3 holds index 0 (item 1).
        assertArrayEquals(new byte[] {1, 3, 2, 0, -1, -1}, Arrays.copyOf(PartyManager.equipSlots, 6));
        assertEquals(2, PartyManager.learnedCount);
        assertArrayEquals(new int[] {5, 10}, Arrays.copyOf(PartyManager.learnedSpells, 2));
        assertEquals(2, PartyManager.activeSpellCount);
        assertTrue(GameCore.questFlags[2]);
        // The marker is the record's last byte: the whole world section lined up.
        assertEquals(1, GameCore.saveMarker);
        for (int record = 1; record < 3; record++) {
            /**
             * The marker is zeroed first, so reading 1 afterwards proves this record was read
             * through to its last byte.
             */
            GameCore.saveMarker = 0;
            PartyManager.loadSlot(3 + record, true);
            assertEquals(1, GameCore.saveMarker);
            assertTrue(PartyManager.slotNames[0].length() > 0);
        }
        clearMemory();
    }

    @Test
    public void globalRecordKeepsTheSoundSettings() throws Exception {
        Emulator.start();
        Emulator.home();
        // The slot marks are copied so the test can check that neither global load changes them.
        byte[] indices = PartyManager.slotIndices.clone();
        try {
            GameCore.setSoundOn(true);
            GameCore.setSoundLevel(4);
            PartyManager.saveGlobal();
            GameCore.setSoundOn(false);
            GameCore.setSoundLevel(1);
            PartyManager.loadGlobal();
            assertTrue(GameCore.isSoundOn());
            assertEquals(4, GameCore.soundLevel);
            assertArrayEquals(indices, PartyManager.slotIndices);

            // Without a global record the sound is off at level 0 and the slot marks stay.
            GameCore.writeSlot(3, new ByteArrayOutputStream());
            PartyManager.loadGlobal();
            assertFalse(GameCore.isSoundOn());
            assertEquals(0, GameCore.soundLevel);
            assertEquals(-1, GameCore.lastScene);
            assertArrayEquals(indices, PartyManager.slotIndices);
        } finally {
            // Writing the global record again in finally leaves one in the store even when an
            // assertion fails.
            PartyManager.saveGlobal();
        }
    }

    @Test
    public void addItemEquipsIntoTheMatchingEmptySlot() throws Exception {
        Emulator.start();
        Emulator.home();
        Emulator.newCharacter(1, 1);
        PartyManager.addItem(5);   // main hand, fighters only: kept, not worn
        PartyManager.addItem(0);   // either hand: slot 2
        PartyManager.addItem(2);   // either hand: slot 2 is taken, so slot 3
        PartyManager.addItem(8);   // either hand, both taken: kept, not worn
        PartyManager.addItem(54);  // body: slot 0
        assertEquals(5, PartyManager.inventoryCount);
        // The values are inventory indices. Slot 0 holds index 4 (item 54), slot 2 holds index 1
        // (item 0) and slot 3 holds index 2 (item 2). Items 5 and 8 are kept but not worn.
        assertArrayEquals(new byte[] {4, -1, 1, 2, -1, -1}, Arrays.copyOf(PartyManager.equipSlots, 6));

        // Two hands need both hand slots free; a shield in slot 2 sends the either-hand item to 3.
        Emulator.newCharacter(1, 1);
        PartyManager.addItem(33);  // shield: slot 2
        PartyManager.addItem(7);   // two hands: slot 3 is free but 2 is not, so not worn
        PartyManager.addItem(0);   // either hand: slot 3
        assertArrayEquals(new byte[] {-1, -1, 0, 2, -1, -1}, Arrays.copyOf(PartyManager.equipSlots, 6));
        Emulator.newCharacter(1, 1);
        PartyManager.addItem(7);
        PartyManager.addItem(33);
        // A worn two-hand item puts its index 0 in both hand slots, so the shield added after it
        // stays unworn.
        assertArrayEquals(new byte[] {-1, -1, 0, 0, -1, -1}, Arrays.copyOf(PartyManager.equipSlots, 6));

        // The hand lists take the two-hand and either-hand items as well as their own.
        PartyManager.addItem(1);
        PartyManager.addItem(0);
        // The inventory is now 7, 33, 1, 0. fillCandidates lists the indices that the chosen
        // category's slot can take.
        ItemDatabase.menuType = 0;
        ItemDatabase.category = 3;
        ItemDatabase.fillCandidates();
        // Slot 3 is offered index 0 (two-hand item 7), index 2 (item 1) and index 3 (either-hand
        // item 0), but not the shield.
        assertArrayEquals(new byte[] {0, 2, 3}, Arrays.copyOf(ItemDatabase.candidateIds, ItemDatabase.candidateCount));
        ItemDatabase.category = 2;
        ItemDatabase.fillCandidates();
        assertArrayEquals(new byte[] {0, 1, 3}, Arrays.copyOf(ItemDatabase.candidateIds, ItemDatabase.candidateCount));
    }

    @Test
    public void removingAnItemKeepsTheEquipmentPointingAtTheSameItems() throws Exception {
        Emulator.start();
        Emulator.newCharacter(1, 0);
        PartyManager.addItem(54);  // 0: body
        PartyManager.addItem(38);  // 1: slot 2
        PartyManager.addItem(62);  // 2: head
        PartyManager.addItem(1);   // 3: slot 3
        PartyManager.addItem(55);  // 4: body taken, not worn
        // Removing index 1 empties slot 2, and each equipment entry above index 1 drops by one so
        // it still names the same item.
        PartyManager.removeItem(1);
        assertArrayEquals(new int[] {54, 62, 1, 55}, Arrays.copyOf(PartyManager.inventory, PartyManager.inventoryCount));
        assertArrayEquals(new byte[] {0, 1, -1, 2, -1, -1}, Arrays.copyOf(PartyManager.equipSlots, 6));
        // Index 4 is past the last of the four items, so nothing is removed.
        PartyManager.removeItem(4);
        assertEquals(4, PartyManager.inventoryCount);
        // Selling index 0 adds the item's profit to gold that started at 0, empties body slot 0
        // and shifts the other entries down again.
        PartyManager.sellItem(0);
        assertEquals(ItemDatabase.getProfit(54), PartyManager.slotMoney[1]);
        assertArrayEquals(new int[] {62, 1, 55}, Arrays.copyOf(PartyManager.inventory, PartyManager.inventoryCount));
        assertArrayEquals(new byte[] {-1, 0, -1, 1, -1, -1}, Arrays.copyOf(PartyManager.equipSlots, 6));
    }

    @Test
    public void newCharacterTakesNothingFromThePreviousCharactersGear() throws Exception {
        Emulator.start();
        Emulator.newCharacter(1, 0);
        // The ring is worn at once in slot 5, which holds inventory index 0.
        PartyManager.addItem(ItemDatabase.makeCode(76, 4, 4));  // ring: +10 to stat 3, worn
        assertEquals(0, PartyManager.equipSlots[5]);
        Emulator.tapRow(0, 4);
        Emulator.tap(120, 200);
        Emulator.newCharacter(2, 0);
        // Fighter: 28 base HP + level 1 x (growth 4 + rank 0 of stat 3).
        assertEquals(32, PartyManager.slotMaxHp[2]);
        assertEquals(-1, PartyManager.equipSlots[5]);
    }

    private static int firstRoom(int[] sizes) {
        // Returns the first room with a nonzero size. If every size is zero, the loop runs past
        // the end of the array.
        int room = 0;
        while (sizes[room] == 0) {
            room++;
        }
        return room;
    }

    // Everything a slot record holds, except slotReady, which loadSlot reads past (data.md §3.6).
    private static String state(int slot) {
        // Scalars are separated by spaces and arrays carry their own brackets, so neighbouring
        // values cannot run together into an equal string by accident.
        return PartyManager.slotClass[slot] + " " + PartyManager.slotPortrait[slot] + " " + PartyManager.slotNames[slot]
                + " " + PartyManager.slotLevels[slot] + " " + PartyManager.slotMoney[slot] + " " + PartyManager.slotProgress[slot]
                + " " + PartyManager.slotHp[slot] + " " + PartyManager.slotMaxHp[slot] + " " + PartyManager.slotRank[slot]
                + " " + PartyManager.slotGold[slot] + " " + PartyManager.slotFlags[slot]
                + Arrays.toString(PartyManager.currentStats) + Arrays.toString(Arrays.copyOf(PartyManager.equipSlots, 6))
                + Arrays.toString(PartyManager.inventory) + PartyManager.inventoryCount + Arrays.toString(PartyManager.counters)
                + Arrays.toString(PartyManager.activeSpells) + PartyManager.activeSpellCount + Arrays.toString(PartyManager.learnedSpells)
                + PartyManager.learnedCount + Arrays.toString(PartyManager.spellActive)
                + Arrays.toString(GameCore.questFlags) + GameCore.worldCounter + " " + GameCore.worldStage
                + Arrays.deepToString(GameCore.roomStates) + Arrays.deepToString(GameCore.roomFlags)
                + Arrays.deepToString(GameCore.roomValues) + Arrays.toString(GameCore.questAltFlags)
                + Arrays.toString(GameCore.questExtraFlags) + Arrays.toString(GameCore.questValues)
                + PartyManager.keyItemCount + Arrays.toString(PartyManager.keyItems) + GameCore.storyStage
                + Arrays.deepToString(ItemDatabase.slots) + Arrays.toString(ItemDatabase.slotCounts)
                + Arrays.toString(RecordTable.roomStates) + Arrays.deepToString(GameCore.roomExtras)
                + Arrays.deepToString(GameCore.roomMarks) + Arrays.deepToString(GameCore.pairs) + GameCore.worldTimer
                + " " + GameCore.worldIndex + Arrays.toString(GameCore.shorts) + GameCore.worldValue
                + Arrays.toString(ItemDatabase.slotCarryCounts) + " " + GameCore.saveMarker;
    }

    // All a slot record restores, cleared in memory (the shop stalls restock on their next visit).
    private static void clearMemory() {
        // resetSlot clears each of the three slots' summary fields.
        for (int slot = 0; slot < 3; slot++) {
            PartyManager.resetSlot(slot);
        }
        Arrays.fill(PartyManager.currentStats, (byte) 0);
        // -1 marks an empty equipment slot, as loading and addItem use it, and likewise an empty
        // active-spell entry and an empty stall place below.
        Arrays.fill(PartyManager.equipSlots, (byte) -1);
        Arrays.fill(PartyManager.inventory, 0);
        PartyManager.inventoryCount = 0;
        Arrays.fill(PartyManager.counters, 0);
        Arrays.fill(PartyManager.activeSpells, (byte) -1);
        PartyManager.activeSpellCount = 0;
        Arrays.fill(PartyManager.learnedSpells, 0);
        PartyManager.learnedCount = 0;
        Arrays.fill(PartyManager.spellActive, false);
        Arrays.fill(GameCore.questFlags, false);
        Arrays.fill(GameCore.questAltFlags, false);
        Arrays.fill(GameCore.questExtraFlags, false);
        Arrays.fill(GameCore.questValues, (byte) 0);
        GameCore.worldCounter = 0;
        GameCore.worldStage = 0;
        // All five per-room byte tables are zeroed room by room, since their rows have different
        // lengths.
        byte[][][] rooms = {GameCore.roomStates, GameCore.roomFlags, GameCore.roomValues, GameCore.roomExtras, GameCore.roomMarks};
        for (int i = 0; i < rooms.length; i++) {
            for (int room = 0; room < rooms[i].length; room++) {
                Arrays.fill(rooms[i][room], (byte) 0);
            }
        }
        PartyManager.keyItemCount = 0;
        Arrays.fill(PartyManager.keyItems, 0);
        GameCore.storyStage = 0;
        for (int stall = 0; stall < 10; stall++) {
            Arrays.fill(ItemDatabase.slots[stall], (short) -1);
        }
        Arrays.fill(ItemDatabase.slotCounts, (byte) 0);
        Arrays.fill(ItemDatabase.slotCarryCounts, (byte) 0);
        Arrays.fill(RecordTable.roomStates, (byte) 0);
        for (int i = 0; i < GameCore.pairs.length; i++) {
            Arrays.fill(GameCore.pairs[i], (short) 0);
        }
        GameCore.worldTimer = 0;
        GameCore.worldIndex = 0;
        Arrays.fill(GameCore.shorts, (short) 0);
        GameCore.worldValue = 0;
        // The marker is zeroed so the next load must set it again.
        GameCore.saveMarker = 0;
    }
}
