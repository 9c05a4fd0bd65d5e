import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The start-screen features as a user drives them: taps on the rows of the start
 * menu and of the pages it opens, soft keys, and a restart of the game between save and load.
 */
public class StartScreenTest {

    // Rows of the start menu.
    private static final int QUESTS = 0;
    private static final int SHOP = 3;
    private static final int SAVE = 4;
    private static final int LOAD = 5;
    private static final int SOUND = 6;

    @Test
    public void newCharacterStartsAtLevelOneWithItsClassStatsAndFirstSpell() throws Exception {
        Emulator.newCharacter(1, 3);
        assertEquals(1, PartyManager.currentSlot);
        assertEquals(3, PartyManager.slotClass[1]);
        assertEquals(1, PartyManager.slotLevels[1]);
        assertEquals(0, PartyManager.slotMoney[1]);
        assertArrayEquals(new byte[] {1, 3, 4, 1, 2}, PartyManager.currentStats);
        // Healer: 27 base HP + level 1 x (growth 3 + rank 0 of stat 3).
        assertEquals(30, PartyManager.slotMaxHp[1]);
        assertEquals(30, PartyManager.slotHp[1]);
        assertEquals(1, PartyManager.learnedCount);
        assertEquals(PartyManager.levelUpTable[3 * 17][0], PartyManager.learnedSpells[0]);
        assertEquals(1, PartyManager.activeSpellCount);
        assertEquals(0, PartyManager.activeSpells[0]);
        assertEquals(0, PartyManager.inventoryCount);
        // The slot is stored at once and the start menu is back.
        assertEquals(1, PartyManager.slotIndices[1]);
        assertTrue(GameCore.openSlotStream(1).available() > 300);
        assertEquals(7, Emulator.field(GameCore.menus[0], "itemCount"));
    }

    @Test
    public void boughtItemIsEquippedAndTakenIntoTheBattle() throws Exception {
        Emulator.newCharacter(0, 0);
        PartyManager.addGold(1000);
        openStall(0);
        int code = ItemDatabase.slots[0][0];
        Emulator.tapRow(0, 0);
        assertEquals(1, PartyManager.inventoryCount);
        assertEquals(code, PartyManager.inventory[0]);
        int slot = handSlot(code);
        assertEquals(code, PartyManager.getEquippedItem(slot));

        Emulator.home();
        Emulator.tapRow(0, QUESTS);
        Emulator.tapRow(0, 0);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCore.gameState == 68 && GameCore.loadStep > 11;
            }
        }, 300));
        Emulator.tap(120, 200);
        assertEquals(70, GameCore.gameState);
        for (int i = 0; i < 6; i++) {
            assertEquals(PartyManager.getEquippedItem(i), EquipmentTable.equippedItems[0][i]);
        }
        assertEquals(code, EquipmentTable.equippedItems[0][slot]);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.tapRow(0, 1);
        assertEquals(2, GameCore.gameState);
    }

    @Test
    public void shopBuysAtTheShownPriceSellsAndForges() throws Exception {
        Emulator.newCharacter(2, 2);
        PartyManager.addGold(5000);
        // Stall 8 lies below the visible rows: the list is scrolled by key before the tap.
        openStall(8);
        assertEquals(8, ItemDatabase.currentSlot);
        assertEquals(39, GameCore.gameState);
        // The buy list shows prices (ItemDatabase.draw shows getPrice while menuType is 2).
        assertEquals(2, ItemDatabase.menuType);
        int stock = ItemDatabase.slotCounts[8];
        int code = ItemDatabase.slots[8][0];
        Emulator.tapRow(0, 0);
        assertEquals(5000 - ItemDatabase.getPrice(code), PartyManager.slotMoney[2]);
        assertEquals(stock - 1, ItemDatabase.slotCounts[8]);
        assertEquals(code, PartyManager.getEquippedItem(handSlot(code)));
        assertEquals(stock - 1, Emulator.field(GameCore.menus[0], "itemCount"));

        // Forge: the upgrade is paid from the counters and 100 gold per material used.
        Arrays.fill(PartyManager.counters, 50);
        int gold = PartyManager.slotMoney[2];
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.tapRow(0, 2);
        Emulator.tapRow(0, handSlot(code));
        Emulator.tapRow(0, 0);
        int used = 0;
        for (int i = 0; i < 10; i++) {
            used += 50 - PartyManager.counters[i];
        }
        assertTrue(used > 0);
        assertEquals(code + 1000, PartyManager.inventory[0]);
        assertEquals(gold - 100 * used, PartyManager.slotMoney[2]);

        // Sell: the category list holds the item, and selling pays its profit and unequips it.
        gold = PartyManager.slotMoney[2];
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.tapRow(0, 1);
        Emulator.tapRow(0, handSlot(code));
        assertEquals(1, ItemDatabase.candidateCount);
        Emulator.tapRow(0, 0);
        assertEquals(gold + ItemDatabase.getProfit(code + 1000), PartyManager.slotMoney[2]);
        assertEquals(0, PartyManager.inventoryCount);
        assertEquals(-1, PartyManager.equipSlots[handSlot(code)]);
        assertEquals(0, Emulator.field(GameCore.menus[0], "itemCount"));
    }

    @Test
    public void savedCharacterLoadsAfterARestart() throws Exception {
        Emulator.newCharacter(0, 2);
        PartyManager.addGold(800);
        openStall(0);
        Emulator.tapRow(0, 0);
        Emulator.home();
        Emulator.tapRow(0, SAVE);
        assertEquals(4325, GameCore.messageId);
        Emulator.tap(120, 200);
        String saved = character(0);

        restart();
        assertEquals(0, PartyManager.currentSlot);
        assertEquals(saved, character(0));

        // Another character is played; the load page lists slot 1 by name and level and brings
        // the saved one back on a tap.
        Emulator.newCharacter(1, 1);
        Emulator.tapRow(0, LOAD);
        assertTrue(GameCore.menuLabels[0].endsWith("Sirian 1"));
        Emulator.tapRow(0, 0);
        assertEquals(0, PartyManager.currentSlot);
        assertEquals(saved, character(0));
    }

    @Test
    public void soundSettingsAreKeptAndHonoured() throws Exception {
        Emulator.start();
        Emulator.home();
        GameCore.setSoundOn(false);
        GameCore.setSoundLevel(0);
        Emulator.tapRow(0, SOUND);
        Emulator.tapRow(0, 0);
        Emulator.tapRow(0, 1);
        Emulator.tapRow(0, 1);
        assertTrue(GameCore.isSoundOn());
        assertEquals(2, GameCore.soundLevel);
        assertEquals(GameCore.getString(4307), GameCore.menuLabels[0]);
        GameCore.playingSound = -1;
        GameCore.playSound(5);
        assertEquals(5, GameCore.playingSound);

        restart();
        assertTrue(GameCore.isSoundOn());
        assertEquals(2, GameCore.soundLevel);

        Emulator.home();
        Emulator.tapRow(0, SOUND);
        Emulator.tapRow(0, 0);
        assertFalse(GameCore.isSoundOn());
        GameCore.playSound(6);
        GameCore.playSound(0x8001, -1);
        assertEquals(5, GameCore.playingSound);
        assertEquals(-1, GameCore.playingMusic);
        restart();
        assertFalse(GameCore.isSoundOn());
        assertEquals(2, GameCore.soundLevel);
    }

    // New character page -> slot row -> class row.
    // Shop -> Buy -> stall, scrolling the stall list by key when the row is out of view; the stall
    // is restocked from a fixed seed.
    private static void openStall(int stall) throws Exception {
        ItemDatabase.slotCounts[stall] = 0;
        if (stall > 0) {
            ItemDatabase.slotCarryCounts[stall - 1] = 0;
        }
        GameCore.random.setSeed(7L);
        Emulator.home();
        Emulator.tapRow(0, SHOP);
        Emulator.tapRow(0, 0);
        PagedMenu menu = GameCore.menus[0];
        while (stall >= Emulator.field(menu, "scrollRow") + Emulator.field(menu, "visibleRows")) {
            Emulator.key(GameCore.canvas.getKeyCode(Canvas.DOWN));
            Emulator.frames(14);
        }
        Emulator.tapRow(0, stall);
    }

    // The equipment slot an item goes to, which is also its category row on the sell and forge pages.
    private static int handSlot(int code) {
        int category = ItemDatabase.getEquipSlot(code);
        return category == 50 || category == 51 ? 2 : category;
    }

    // The game closes and starts again: everything in memory is lost, and the engine's start-up
    // reads the global record, the slot summaries and the first used slot back from the store.
    private static void restart() {
        for (int slot = 0; slot < 3; slot++) {
            PartyManager.resetSlot(slot);
            PartyManager.slotIndices[slot] = -1;
        }
        PartyManager.currentSlot = -1;
        PartyManager.inventoryCount = 0;
        Arrays.fill(PartyManager.inventory, 0);
        Arrays.fill(PartyManager.equipSlots, (byte) -1);
        Arrays.fill(PartyManager.counters, 0);
        Arrays.fill(PartyManager.currentStats, (byte) 0);
        Arrays.fill(PartyManager.learnedSpells, 0);
        PartyManager.learnedCount = 0;
        PartyManager.activeSpellCount = 0;
        GameCore.setSoundOn(false);
        GameCore.setSoundLevel(0);
        GameCore.loadSaves();
    }

    private static String character(int slot) {
        return PartyManager.slotNames[slot] + " class " + PartyManager.slotClass[slot] + " level " + PartyManager.slotLevels[slot]
                + " gold " + PartyManager.slotMoney[slot] + " hp " + PartyManager.slotHp[slot] + "/" + PartyManager.slotMaxHp[slot]
                + " stats " + Arrays.toString(PartyManager.currentStats) + " items " + PartyManager.inventoryCount + " "
                + Arrays.toString(PartyManager.inventory) + " equip " + Arrays.toString(PartyManager.equipSlots)
                + " spells " + PartyManager.learnedCount + " " + Arrays.toString(PartyManager.learnedSpells);
    }
}
