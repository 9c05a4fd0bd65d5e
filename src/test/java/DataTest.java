import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The data the game loads at its start, seen where the code reads it (records of ar.txt). */
public class DataTest {

    @Test
    public void everyTableIsLoadedAtStart() throws Exception {
        Emulator.start();
        assertEquals(133, ItemTable.itemData.length);
        assertEquals(77, ItemDatabase.baseEquipSlots.length);
        assertEquals(77, ItemDatabase.requiredClasses.length);
        assertEquals(77, ItemDatabase.basePrices.length);
        assertEquals(77, ItemDatabase.forgeMaterials.length);
        assertNotNull(ItemDatabase.weaponDamage);
        assertNotNull(ItemDatabase.actionCosts);
        assertEquals(77, ItemDatabase.maxLevels.length);
        assertEquals(50, PartyManager.levelThresholds.length);
        assertEquals(68, PartyManager.levelUpTable.length);
        assertEquals(182, ItemDatabase.offers.length);
        assertEquals(72, GameCore.levelResources.length);
        assertEquals(189, GameCore.roomMarks.length);
        assertNotNull(GameCore.getString(4300));
        assertFalse(PartyManager.isFirstRun());
    }

    @Test
    public void byteMatrixRecordsAreReadRowByRow() throws Exception {
        Emulator.start();
        // Board map record 0: its last row has walls at both ends.
        byte[][] map = PartyManager.readByteMatrix(0);
        assertEquals(18, map[7][0]);
        assertEquals(-1, map[7][1]);
        // Record 13, spell 4: cooldown 1 for the player, 2 for the enemy.
        assertEquals(1, ItemTable.getCooldown(4, 0));
        assertEquals(2, ItemTable.getCooldown(4, 1));
    }

    @Test
    public void shortMatrixRecordsFeedSpellsAndEnemies() throws Exception {
        Emulator.start();
        // Record 23: class 0 learns spell 31 first.
        assertEquals(31, PartyManager.levelUpTable[0][0]);
        // Record 24, level 1: 30 hit points and spell 37 first.
        GameCore.loadEnemy(1);
        assertEquals(30, GameCore.enemyHitPoints());
        assertEquals(37, GameCore.enemySkills[0]);
        assertEquals(241, GameCore.levelResources[1]);
    }

    @Test
    public void arrayRecordsAreReadAfterTheirCount() throws Exception {
        Emulator.start();
        // Record 14 (slot per base): base 7 is two-handed; record 15 (class per base): base 5
        // belongs to class 0.
        assertEquals(50, ItemDatabase.getEquipSlot(7));
        assertEquals(0, ItemDatabase.getRequiredClass(5));
        // Record 22: XP over 20 passes level 1.
        assertEquals(20, PartyManager.levelThresholds[1]);
        // Record 25: the first room keeps 2 state bytes.
        assertEquals(2, GameCore.roomStates[0].length);
    }

    @Test
    public void shopOffersArePackedIntoItemCodes() throws Exception {
        Emulator.start();
        assertEquals(ItemDatabase.makeCode(0, 0, 0), ItemDatabase.offers[0][0]);
        assertEquals(90, ItemDatabase.offers[0][1]);
    }
}
