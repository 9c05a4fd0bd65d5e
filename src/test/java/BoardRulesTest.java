import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules that the use of spells and equipment in battle rests on, checked during the hero's move of
 * a running quest.
 */
public class BoardRulesTest {

    @Test
    public void spellIsRefusedShortOfChargesOnItsOwnSidesCooldownAndUnderASilence() throws Exception {
        BattleTest.startQuest(1, 1); // hero spell 31 and enemy spell 37 each cost 3 of charge 2
        assertEquals(31, EquipmentTable.spellIds[0][0]);
        assertEquals(37, EquipmentTable.spellIds[1][0]);
        assertFalse(ItemTable.canPlace(0, 31)); // no charges yet
        EquipmentTable.charges[0][2] = 3;
        EquipmentTable.charges[1][2] = 3;
        assertTrue(ItemTable.canPlace(0, 31));
        assertTrue(ItemTable.canPlace(1, 37));
        // A cooldown counts for the side whose spell it is, whoever is on move (the hero is).
        EquipmentTable.spellCooldowns[1][0] = 2;
        assertTrue(ItemTable.canPlace(0, 31));
        assertFalse(ItemTable.canPlace(1, 37));
        EquipmentTable.spellCooldowns[1][0] = 0;
        EquipmentTable.spellCooldowns[0][0] = 2;
        assertFalse(ItemTable.canPlace(0, 31));
        assertTrue(ItemTable.canPlace(1, 37));
        EquipmentTable.spellCooldowns[0][0] = 0;
        // An effect of kind 16 or 17 on a side silences its spells only.
        EquipmentTable.effectKinds[0][9] = 16;
        assertFalse(ItemTable.canPlace(0, 31));
        assertTrue(ItemTable.canPlace(1, 37));
        EquipmentTable.effectKinds[0][9] = 17;
        assertFalse(ItemTable.canPlace(0, 31));
        EquipmentTable.effectKinds[0][9] = 0;
        EquipmentTable.charges[0][2] = 2;
        assertFalse(ItemTable.canPlace(0, 31)); // one charge short
    }

    @Test
    public void equipmentNeedsActionPointsCoveringItsCostAndNoBlockingEffect() throws Exception {
        BattleTest.startQuest(3, 1);
        int item = EquipmentTable.equippedItems[0][3];
        int actionCost = ItemDatabase.getUseCost(item);
        EquipmentTable.actionPoints[0] = actionCost - 1;
        assertFalse(ItemDatabase.canPlace(0, item));
        EquipmentTable.actionPoints[0] = actionCost;
        assertTrue(ItemDatabase.canPlace(0, item));
        assertFalse(ItemDatabase.canPlace(0, -1));
        for (int kind : new int[] {11, 16, 17}) {
            EquipmentTable.effectKinds[0][9] = kind;
            assertFalse(ItemDatabase.canPlace(0, item));
        }
        EquipmentTable.effectKinds[0][9] = 0;
        assertTrue(ItemDatabase.canPlace(0, item));
    }

    @Test
    public void chargeShieldsEachTakeTheirShareOfAHitAndABlockCoversNoMoreThanTheHit() throws Exception {
        BattleTest.startQuest(1, 1);
        ItemTable.useItem(96); // the hero's shield on charge 2 (slot 0), covering 100% of a hit
        ItemTable.useItem(46); // another on charge 4 (slot 1)
        EquipmentTable.charges[0][2] = 10;
        EquipmentTable.charges[0][4] = 10;
        int hp = EquipmentTable.currentHp[0];
        EquipmentTable.applyDamage(0, 30, true);
        assertEquals(hp - 10, EquipmentTable.currentHp[0]); // 10 + 10 taken up
        assertEquals(0, EquipmentTable.charges[0][2] + EquipmentTable.charges[0][4]);
        ItemTable.useItem(96);
        EquipmentTable.charges[0][2] = 10;
        EquipmentTable.effectKinds[0][9] = 29; // a full block after the shield
        EquipmentTable.applyDamage(0, 30, true);
        assertEquals(hp - 10, EquipmentTable.currentHp[0]);
    }

    @Test(timeout = 30000)
    public void spell59ClearsAChargeTileAndDoesNothingOnABoardWithout() throws Exception {
        BattleTest.startQuest(1, 1);
        int[][] grid = EquipmentTable.grid;
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                grid[x][y] = 5;
            }
        }
        int[] damage = (int[]) Emulator.get(EquipmentTable.class, "pendingDamage"); // dealt at the turn's end
        int dealt = damage[1];
        ItemTable.useItem(59);
        assertEquals(dealt, damage[1]);
        grid[2][3] = 1;
        EquipmentTable.charges[1][1] = 4;
        ItemTable.useItem(59);
        assertEquals(-1, grid[2][3]);
        assertEquals(dealt + 4, damage[1]);
    }
}
