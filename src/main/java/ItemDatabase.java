/*
 * Packs each item into one int code: base id in the two lowest digits, quality in the hundreds
 * digit, tier from the thousands up, with codes 10000 to 10027 standing for special items read
 * by offset instead. The many small getters unpack a code and look it up in the static tables, and
 * getItemKind sorts base ids into kinds that decide which formula applies. performAction turns an
 * item code into battle effects through EquipmentTable, and draw lays out an item card or a compact row
 * with GameCore sprites and strings. Shop slots share the slots, slotCounts and slotCarryCounts arrays:
 * loadOffers must fill offers before refillSlot rolls a slot's contents and then calls
 * fillCandidates. getNoteText writes hasBadge, and draw reads it straight after, so those two
 * calls must stay in that order.
 */
import javax.microedition.lcdui.Graphics;

final class ItemDatabase {

    public static int selectedEquipment = -1;
    public static int lastItemId = -1;
    public static int lastPlotId = -1;
    public static int lastSlot = -1;
    /**
     * Passed to PartyManager.getSkillRank by getAmount and reset to 0 whenever refillSlot opens a
     * slot.
     */
    public static int menuSide = 0;
    public static int selectedEffect = 0;
    /**
     * Written only by getNoteText and read by draw right after calling it, so it always reflects
     * the item whose note was last built.
     */
    private static boolean hasBadge = false;
    public static int lastTargetId = -1;

    /**
     * pickItem caps the random quality with this table: the cap is the index of the first entry
     * above the level minus one, so level 12 stops at 17 (index 3) and allows qualities 0 to 2;
     * past level 36 the cap stays 6.
     */
    private static byte[] qualityLevelCaps = {1, 5, 11, 17, 24, 30, 36};
    /**
     * Percent factors applied by getPrice, indexed by the quality digit 0 to 6.
     */
    private static short[] qualityMultipliers = {100, 105, 110, 125, 165, 220, 250};
    /**
     * Percent factors applied by getPrice, indexed by tier 0 to 4; a larger tier would run
     * past the end.
     */
    private static short[] tierMultipliers = {100, 105, 110, 150, 190};
    /**
     * Same lookup as qualityLevelCaps but caps the rolled tier; with no entry above the
     * level the cap stays 4.
     */
    private static byte[] tierLevelCaps = {1, 5, 11, 17, 24};

    /**
     * Static arrays without initialisers stay null until assigned; these are indexed by base id
     * (code % 100).
     */
    static short[] baseEquipSlots;
    static byte[] requiredClasses;
    static short[] basePrices;
    static byte[][] forgeMaterials;
    /**
     * tryForge reads this at tier + 1, which stays within bounds because tier 4 is
     * rejected first.
     */
    static byte[] tierCosts = {1, 1, 2, 5, 10};
    static byte[] weaponDamage;
    // indexed by base - 54
    private static short[] armorValues = {2, 10, 15, 20, 20, 30, 35, 15, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6};
    // indexed by base - 33
    private static short[] shieldTurns = {5, 6, 6, 5, 5};
    /**
     * getGuardAmount reads this at base - 33, so it covers the five shield bases 33 to 37.
     */
    private static short[] guardAmounts = {10, 15, 20, 25, 60};
    /**
     * Per-base rate read by getActionCost and, for five listed bases, returned directly by
     * getStartActionPoints.
     */
    static byte[] actionCosts;
    // indexed by base - 38
    private static byte[] potionAmounts = {5, 10, 15, 5, 5, 5, 5, 5, 3, 3, 3, 3, 3, 2, 5, 10};
    /**
     * Added by getDamage per tier; qualityBonuses below is added once there and twice in
     * getGuardAmount.
     */
    private static byte[] tierDamageBonuses = {0, 1, 2, 2, 2};
    private static byte[] qualityBonuses = {0, 0, 2, 1, 3, 5, 2};
    /**
     * Added to the action cost per quality, so quality 1 shortens it by one and quality 5 lengthens it
     * by two.
     */
    private static byte[] qualityOffsets = {0, -1, 0, 0, 1, 2, 1};

    // indexed by code - 10000
    private static short[] specialDamage = {
            5, 12, 0, 5, 18, 0, 12, 3, 50, 999,
            10, 9, 16, 22, 9999, 28, 9, 8, 9, 15,
            15, 6, 4, 100, 11, 12, 10, 12
    };
    /**
     * Action cost of special items, read by getActionCost at code - 10000, parallel to specialDamage
     * above.
     */
    private static byte[] specialActionCosts = {
            6, 12, 8, 6, 15, 100, 9, 3, 50, 50,
            8, 9, 15, 18, 99, 22, 10, 8, 9, 12,
            12, 6, 4, 100, 10, 12, 4, 9
    };

    /**
     * pickItem keeps a base only when the level lies within minLevels[base]..maxLevels[base], both
     * inclusive.
     */
    static byte[] minLevels;
    static byte[] maxLevels;

    /**
     * Returned by getRankIconFrame and used as the icon frame when draw shows a ranking entry.
     */
    private static int[] rankIconFrames = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    /**
     * Returned by getRating for ranks 0 to 9; any other rank yields 0.
     */
    private static int[] ratingValues = {10, 50, 100, 250, 500, 1000, 2000, 1, 2, 2};

    /**
     * category, candidateCount, candidateIds and menuType form the list state that fillCandidates
     * rebuilds; candidateCount ends as the number of entries filled.
     */
    static int category;
    static int candidateCount;
    static byte[] candidateIds;
    static byte menuType;

    /**
     * Weight tables for rollWeighted; a larger weight makes that index more likely, and a zero
     * weight is never picked.
     */
    private static int[] weights0 = new int[]{2500, 500, 100, 10, 1};
    private static int[] weights1 = new int[]{0, 50, 25, 15, 10};
    private static int[] weights2 = new int[]{64, 32, 16, 8, 4, 2, 1, 40, 40, 40};

    /**
     * Ten shop slots, each holding up to 50 item codes; slotCounts[s] is the number in use and
     * slotCarryCounts[s] the count of trailing entries that refillSlot carries into the following
     * slot.
     */
    public static short[][] slots = new short[10][50];
    public static byte[] slotCounts = new byte[10];
    public static byte[] slotCarryCounts = new byte[10];
    public static int currentSlot;

    /**
     * Number of offer rows owned by each slot; slot s starts at the sum of the sizes before it, so
     * slot 2 covers rows 29 to 45, and all slots together need 182 rows.
     */
    private static byte[] slotSizes = {14, 15, 17, 17, 17, 17, 12, 33, 13, 27};

    public static byte[] tierOf = {0, 0, 0, 1, 1, 1, 2, 3, 4, 5};

    /**
     * One row per offer: [0] is a packed item code and [1] a chance in percent; null until
     * loadOffers runs.
     */
    public static short[][] offers;

    // packed item code: base + quality * 100 + tier * 1000
    static int makeCode(int base, int quality, int tier) {
        // The parts only round-trip through getBase, getQuality and getTier when base is below
        // 100 and quality below 10; for example base 12, quality 3, tier 2 gives 2312.
        return base + quality * 100 + tier * 1000;
    }

    static int getBase(int code) { return code % 100; }
    static int getQuality(int code) { return code / 100 % 10; }
    static int getTier(int code) { return code / 1000; }

    /**
     * Each multiply is followed by an integer divide, so rounding happens twice: a base price of
     * 40 with tier 3 gives 40 * 150 / 100 = 60, then quality 4 gives 60 * 165 / 100 = 99.
     * Special codes always cost 0.
     */
    static int getPrice(int code) {
        if (isSpecial(code)) return 0;
        return basePrices[code % 100]
                * tierMultipliers[code / 1000] / 100
                * qualityMultipliers[code / 100 % 10] / 100;
    }

    /**
     * Roughly a quarter of the price, rounded half up, never below 1: price 99 gives (49 + 1) / 2
     * = 25, and price 0 or 1 gives 1.
     */
    static int getProfit(int code) {
        return (getPrice(code) / 2 + 1) / 2 > 0
                ? (getPrice(code) / 2 + 1) / 2 : 1;
    }

    private static int getRating(int rank) {
        return (rank < 0 || rank >= 10) ? 0 : ratingValues[rank];
    }

    static int getRequiredClass(int code) {
        // The -1 check keeps an empty code from indexing requiredClasses with -1, since -1 % 100 is -1
        // in Java.
        if (isSpecial(code) || code == -1) return -1;
        return requiredClasses[code % 100];
    }

    static int getEquipSlot(int code) {
        // Special items report slot 51, which getEquipSlotStringId maps to its own string.
        if (isSpecial(code)) return 51;
        return baseEquipSlots[code % 100];
    }

    // string id of the label for a color index
    private static int getColorStringId(int color) {
        // Accepts color indexes 0 to 5, with 4 and 5 sharing a label; any other index throws
        // ArrayIndexOutOfBoundsException.
        return new int[]{233, 234, 235, 236, 237, 237}[color];
    }

    // string id for the equipment slot value
    private static int getEquipSlotStringId(int code) {
        // Four slot values have their own strings; any other value n maps to string n + 167,
        // so slot 10 gives 177.
        int _slot;
        if ((_slot = getEquipSlot(code)) == 2) return 364;
        if (_slot == 3) return 363;
        if (_slot == 50) return 362;
        if (_slot == 51) return 365;
        return _slot + 167;
    }

    // special items use codes 10000-10027
    private static boolean isSpecial(int code) {
        return code >= 10000 && code <= 10027;
    }

    /**
     * Apart from the four listed special codes, any special code also counts, because its code %
     * 100 is 0 to 27; regular codes need a base below 33.
     */
    public static boolean isWeapon(int code) {
        switch (code) {
            case 10002:
            case 10005:
            case 10014:
            case 10027:
                return false;
            default:
                return code % 100 < 33;
        }
    }

    /**
     * True for bases 33 to 37, the same range getItemKind maps to kind 2.
     */
    private static boolean isShield(int code) {
        return code % 100 < 38 && code % 100 > 32;
    }

    // groups base ids into item kinds
    private static int getItemKind(int base) {
        // Ranges: 0-32 kind 0, 33-37 kind 2, 38-40 kind 10, 41-45 kind 11, 46-50 kind 12, 51-53
        // kind 13, 54-61 kind 1, 62-67 kind 3, 68-73 kind 4, 74 kind 6, 75 kind 7, 76 and above
        // kind 8; kinds 5 and 9 never come back.
        if (base < 33) return 0;
        if (base < 38) return 2;
        if (base < 41) return 10;
        if (base < 46) return 11;
        if (base < 51) return 12;
        if (base < 54) return 13;
        if (base < 62) return 1;
        if (base < 68) return 3;
        if (base < 74) return 4;
        if (base < 75) return 6;
        if (base < 76) return 7;
        return 8;
    }

    /**
     * Bases 38 to 53, covering kinds 10 to 13, the only bases potionAmounts indexes.
     */
    private static boolean isPotion(int base) {
        return base < 54 && base > 37;
    }

    /**
     * Two special codes have fixed amounts; a potion gets potionAmounts[base - 38] plus its
     * tier, so base 40 in tier 2 gives 15 + 2 = 17, and everything else gives 0.
     */
    private static int getEffectAmount(int code) {
        if (code == 10014 || code == 10027)
            return code == 10014 ? 9999 : 12;

        int _base = code % 100;
        int _tier = code / 1000;
        int _amount = 0;

        if (isPotion(_base) && (_amount = potionAmounts[_base - 38]) > 0)
            _amount += _tier;

        return _amount;
    }

    /**
     * Kind 12 bases start at 10, kind 13 at 4, and shields take shieldTurns[base - 33]; the
     * tier is added, so base 35 in tier 1 gives 6 + 1 = 7. Other kinds return 0.
     */
    private static int getEffectTurns(int code) {
        int _base = code % 100;
        int _tier = code / 1000;
        int _type;

        if ((_type = getItemKind(_base)) != 12
                && _type != 13
                && _type != 2)
            return 0;

        int _turns = _type == 12 ? 10 : 4;
        if (_type == 2) _turns = shieldTurns[_base - 33];

        return _turns + _tier;
    }

    private static int getStartActionPoints(int code) {
        if (code == -1) return 0;

        int _base = code % 100;
        int _quality = code / 100 % 10;
        int _bonus;

        // These five bases return their raw action cost, ignoring quality; the same five get a
        // string 372 note in getNoteText.
        if (_base == 5
                || _base == 10
                || _base == 18
                || _base == 25
                || _base == 28)
            return actionCosts[_base];

        // Base 75 is the only kind 7 base: quality 0 yields 2, any other quality yields 1.
        if (getItemKind(_base) == 7) {
            _bonus = 0;
            switch (_quality) {
                case 0:
                    _bonus += 2;
                    break;
                case 6:
                    _bonus++;
                    break;
                default:
                    _bonus = 1;
                    break;
            }
            return _bonus;
        }

        return 0;
    }

    /**
     * Specials read specialActionCosts; bases below 54 take actionCosts, minus the tier for
     * potions, plus the quality offset, so a rate of 8 on base 40 with tier 2 and quality 5
     * gives 8 - 2 + 2 = 8. Bases 54 and above have no action cost and return 0.
     */
    private static int getActionCost(int code) {
        if (isSpecial(code)) return specialActionCosts[code - 10000];

        int _base = code % 100;
        int _quality = code / 100 % 10;
        int _tier = code / 1000;

        return _base < 54
                ? actionCosts[_base] - (isPotion(_base) ? _tier : 0) + qualityOffsets[_quality]
                : 0;
    }

    /**
     * Specials read specialDamage by offset; kind 0 bases add the tier and quality bonuses to
     * weaponDamage, so tier 3 and quality 4 add 2 + 3. Other kinds return 0.
     */
    public static int getDamage(int code) {
        if (isSpecial(code)) return specialDamage[code - 10000];

        int _base = code % 100;
        int _quality = code / 100 % 10;
        int _tier = code / 1000;

        return getItemKind(_base) == 0
                ? weaponDamage[_base] + tierDamageBonuses[_tier] + qualityBonuses[_quality]
                : 0;
    }

    /**
     * Only shields count: guardAmounts plus twice the tier plus twice the quality bonus, so base
     * 34, tier 2, quality 5 gives 15 + 4 + 10 = 29.
     */
    private static int getGuardAmount(int code) {
        int _base = code % 100;
        int _quality = code / 100 % 10;
        int _tier = code / 1000;

        return getItemKind(_base) == 2
                ? guardAmounts[_base - 33] + (_tier << 1) + 2 * qualityBonuses[_quality]
                : 0;
    }

    /**
     * Kinds 1, 3 and 4 span bases 54 to 73, matching the 20 entries of armorValues; base 56 with
     * tier 1 and quality 2 gives 15 + 1 + 2 = 18.
     */
    public static int getArmorValue(int code) {
        int _base = code % 100;
        int _quality = code / 100 % 10;
        int _tier = code / 1000;
        int _type;

        return (_type = getItemKind(_base)) == 1
                || _type == 3
                || _type == 4
                ? armorValues[_base - 54] + _tier + _quality
                : 0;
    }

    /**
     * Only quality 3 earns a bonus, and only in tiers 2, 3 and 4 (1, 2 and 4).
     */
    public static int getLuckBonus(int code) {
        int _quality = code / 100 % 10;
        int _tier = code / 1000;

        if (_quality == 3) {
            switch (_tier) {
                case 2:
                    return 1;
                case 3:
                    return 2;
                case 4:
                    return 4;
            }
        }

        return 0;
    }

    /**
     * The return keeps the result only for quality 6, so only quality 6 with tier 3 (1) or
     * tier 4 (2) is nonzero; every other code returns 0.
     */
    public static int getMaxHealthBonus(int code) {
        int _quality = code / 100 % 10;
        int _tier = code / 1000;
        int _bonus = 0;

        switch (_quality) {
            case 1:
            case 2:
                switch (_tier) {
                    case 2:
                        _bonus = 2;
                        break;
                    case 3:
                        _bonus = 5;
                        break;
                    case 4:
                        _bonus = 10;
                        break;
                }
                break;
            case 3:
            case 4:
            case 5:
                switch (_tier) {
                    case 2:
                        _bonus = 1;
                        break;
                    case 3:
                        _bonus = 2;
                        break;
                    case 4:
                        _bonus = 4;
                        break;
                }
            case 6:
                switch (_tier) {
                    case 3:
                        _bonus = 1;
                        break;
                    case 4:
                        _bonus = 2;
                        break;
                }
                break;
        }

        return _quality == 6 ? _bonus : 0;
    }

    /**
     * For base 75 each quality 0 to 5 pays 2 on exactly one color index (quality 0 on 5, 1 on 1,
     * 2 on 0, 3 on 2, 4 on 3, 5 on 4) and quality 6 on all of them; the second switch then scales
     * by tier + 1, so quality 3, color 2, tier 2 gives 2 * 3 = 6.
     */
    public static int getStartBonus(int code, int color) {
        int _bonus = 0;
        int _base = code % 100;
        int _quality = code / 100 % 10;
        int _tier = code / 1000;

        if (75 == _base) {
            switch (_quality) {
                case 0:
                    if (color == 5) _bonus = 2;
                    break;
                case 1:
                    if (color == 1) _bonus = 2;
                    break;
                case 2:
                    if (color == 0) _bonus = 2;
                    break;
                case 3:
                    if (color == 2) _bonus = 2;
                    break;
                case 4:
                    if (color == 3) _bonus = 2;
                    break;
                case 5:
                    if (color == 4) _bonus = 2;
                    break;
                case 6:
                    _bonus = 2;
                    break;
                default:
                    break;
            }
            switch (_tier) {
                case 1:
                    _bonus <<= 1;
                    break;
                case 2:
                    _bonus *= 3;
                    break;
                case 3:
                    _bonus <<= 2;
                    break;
                case 4:
                    _bonus *= 5;
                    break;
            }
            return _bonus;
        } else {
            // Other bases only report a value for index 5, taken from getStartActionPoints, which
            // getBonusText shows with string 372.
            if (color == 5)
                return getStartActionPoints(code);
        }

        return 0;
    }

    /**
     * Base 74 pays 4 when the quality matches its one color index (1 on 1, 2 on 0, 3 on 2, 4 on 3, 5
     * on 4), quality 6 pays 2 on colors 0 to 4, quality 0 pays nothing, and the total is scaled by
     * tier + 1: quality 2, color 0, tier 4 gives 20.
     */
    public static int getColorMaxBonus(int code, int color) {
        int _bonus = 0;
        int _base = code % 100;
        int _quality = code / 100 % 10;
        int _tier = code / 1000;

        if (74 == _base) {
            switch (_quality) {
                case 1:
                    if (color == 1) _bonus = 4;
                    break;
                case 2:
                    if (color == 0) _bonus = 4;
                    break;
                case 3:
                    if (color == 2) _bonus = 4;
                    break;
                case 4:
                    if (color == 3) _bonus = 4;
                    break;
                case 5:
                    if (color == 4) _bonus = 4;
                    break;
                case 6:
                    if (color <= 4 && color >= 0) _bonus = 2;
                    break;
                default:
                    break;
            }
            switch (_tier) {
                case 1:
                    _bonus <<= 1;
                    break;
                case 2:
                    _bonus *= 3;
                    break;
                case 3:
                    _bonus <<= 2;
                    break;
                case 4:
                    _bonus *= 5;
                    break;
            }
            return _bonus;
        }

        return 0;
    }

    /**
     * Same pattern as getColorMaxBonus for base 76 with a bonus of 2 per matching stat; quality 6
     * pays 1 on every index, though getBonusText only lists indexes below 5.
     */
    public static int getStatBonus(int code, int stat) {
        int _bonus = 0;
        int _base = code % 100;
        int _quality = code / 100 % 10;
        int _tier = code / 1000;

        if (76 == _base) {
            switch (_quality) {
                case 1:
                    if (stat == 1) _bonus = 2;
                    break;
                case 2:
                    if (stat == 0) _bonus = 2;
                    break;
                case 3:
                    if (stat == 2) _bonus = 2;
                    break;
                case 4:
                    if (stat == 3) _bonus = 2;
                    break;
                case 5:
                    if (stat == 4) _bonus = 2;
                    break;
                case 6:
                    _bonus = 1;
                    break;
                default:
                    break;
            }
            switch (_tier) {
                case 1:
                    _bonus <<= 1;
                    break;
                case 2:
                    _bonus *= 3;
                    break;
                case 3:
                    _bonus <<= 2;
                    break;
                case 4:
                    _bonus *= 5;
                    break;
            }
            return _bonus;
        }

        return 0;
    }

    public static int getRankIconFrame(int rank) {
        // No bounds check: ranks outside 0 to 9 throw ArrayIndexOutOfBoundsException.
        return rankIconFrames[rank];
    }

    /**
     * Fails for an empty item or when any of the ten status entries of side is 11, 16 or 17;
     * otherwise succeeds only if the action points cover the item's action cost.
     */
    public static boolean canPlace(int side, int code) {
        if (code == -1) return false;

        int _i = 0;
        while (_i < 10) {
            switch (EquipmentTable.effectKinds[side][_i]) {
                case 11:
                case 16:
                case 17:
                    return false;
                default:
                    _i++;
                    break;
            }
        }
        return EquipmentTable.actionPoints[side] >= 0 + getActionCost(code);
    }

    // icon frame for the item
    public static int getIconFrame(int code) {
        // Returns a frame index into sprite sheet 10, which draw also uses for the icon height;
        // regular codes choose by kind, kind 0 bases have frames per base, and special codes are
        // listed one by one with 28 as the fallback.
        if (code < 10000) {
            int _base;
            if (getItemKind(_base = code % 100) == 1) return 19;
            else if(getItemKind(_base) == 3) return 20;
            else if(getItemKind(_base) == 4) return 21;
            else if(getItemKind(_base) == 6
                    || getItemKind(_base) == 7
                    || getItemKind(_base) == 8) return 22;
            else if(getItemKind(_base) == 2) return 23;
            else if(getItemKind(_base) == 9
                    || getItemKind(_base) == 10
                    || getItemKind(_base) == 11
                    || getItemKind(_base) == 12) return 25;
            else if(getItemKind(_base) == 13) return 63;
            else if(getItemKind(_base) == 0 ) {
                if(_base == 5
                        || _base == 18
                        || _base == 25) return 37;
                else if(_base == 10) return 32;
                else if(_base == 7
                        || _base == 28) return 31;
                else if(_base == 12
                        || _base == 20
                        || _base == 21
                        || _base == 27) return 34;
                else if(_base == 0
                        || _base == 2
                        || _base == 11
                        || _base == 15) return 27;
                else if(_base == 3) return 28;
                else return 30;
            } else return 0;
        } else {
            if(code == 10000
                    || code == 10004
                    || code == 10006
                    || code == 10012
                    || code == 10015
                    || code == 10018
                    || code == 10019
                    || code == 10021
                    || code == 10024) return 29;
            else if(code == 10007) return 33;
            else if(code == 10026
                    || code == 10014) return 38;
            else if(code == 10002) return 39;
            else return 28;
        }
    }

    public static String getDisplayName(int code) {
        // Special names are read from string 821 plus the offset inside the special range.
        if (isSpecial(code))
            return GameCore.getString(code + 821 - 10000);

        int _base = code % 100;
        int _quality = code / 100 % 10;
        int _tier = code / 1000;
        String itemName = "";

        // Base names start at string 583, quality words at 187 + quality and tier words at 183
        // + tier; quality and tier 0 add no word.
        itemName += GameCore.getString(_base + 583);

        // word order of the quality and tier prefixes depends on the language
        switch (GameCore.language) {
            // Language 0 puts both words before the name, tier first; languages 1 and 5 append
            // quality then tier; 2 to 4 append tier then quality; any other language gets
            // the bare name.
            case 0:
                if (_quality > 0)
                    itemName = GameCore.getString(_quality + 188 - 1) + " " + itemName;
                if (_tier > 0)
                    itemName = GameCore.getString(_tier + 184 - 1) + " " + itemName;
                break;
            case 1:
            case 5:
                if (_quality > 0)
                    itemName = itemName + " " + GameCore.getString(_quality + 188 - 1);
                if (_tier > 0)
                    itemName = itemName + " " + GameCore.getString(_tier + 184 - 1);
                break;
            case 2:
            case 3:
            case 4:
                if (_tier > 0)
                    itemName = itemName + " " + GameCore.getString(_tier + 184 - 1);
                if (_quality > 0)
                    itemName = itemName + " " + GameCore.getString(_quality + 188 - 1);
                break;
            default:
                break;
        }

        return itemName;
    }

    /**
     * Tier 4 can never be consumed. Each of the ten counters must cover tierCosts[tier +
     * 1] times forgeMaterials[base][i], multiplied by 5 for counters 7 to 9, and the money must cover
     * the summed cost times 100: tier 1 with a material entry of 3 at counter 8 costs 2 * 5 * 3 =
     * 30. All checks run before anything is deducted, so a failure leaves money and counters
     * unchanged; checkOnly stops right after the checks.
     */
    public static boolean tryForge(int code, boolean checkOnly) {
        int _tier = code / 1000;
        int _base = code % 100;
        if(_tier == 4) return false;
        int[] costs = new int[10];
        int totalMoney = 0;
        for(int _i = 0; _i < 10; _i++) {
            costs[_i] = tierCosts[_tier + 1] * (_i > 6 ? 5 : 1) * forgeMaterials[_base][_i];
            if(costs[_i] > PartyManager.counters[_i]) return false;
            totalMoney += costs[_i];
        }
        if((totalMoney *= 100) > PartyManager.slotMoney[PartyManager.currentSlot]) return false;
        if(checkOnly) return true;
        PartyManager.slotMoney[PartyManager.currentSlot] -= totalMoney;
        for(int _i = 0; _i < 10; _i++) PartyManager.counters[_i] -= costs[_i];
        return true;
    }

    /**
     * selector is a fixed base or a range selector, slot only switches the level filter off when it
     * is -1, and tier becomes the tier of the returned code; a quality or tier
     * of 9 asks for a random value scaled by level.
     */
    public static int pickItem(int selector, int slot, int level, int quality, int tier) {
        boolean noFilter = slot == -1;
        int[] _range;
        // The tier cap is found like the quality cap below, then rollWeighted draws with table
        // 0: at level 12 the cap is 2 and the weights 2500, 500 and 100 make tier 0 come up 2500
        // times in 3100.
        if(tier == 9) {
            tier = 4;
            int i;
            for(i = 0; i < 5; i++)
                if(tierLevelCaps[i] > level) {
                    tier = i - 1;
                    break;
                }
            tier = rollWeighted(tier, 0);
        }
        // Quality is drawn uniformly from 0 to the cap taken from qualityLevelCaps.
        if(quality == 9) {
            quality = 6;
            int i;
            for(i = 0; i < 7; i++)
                if(qualityLevelCaps[i] > level) {
                    quality = i - 1;
                    break;
                }
            quality = (GameCore.random.nextInt() & 0x7fffffff) % (quality + 1);
        }
        // Any selector other than 80 to 86 or -1 is taken as the base itself and returned with no
        // filtering.
        if(!(selector >= 80 && selector <= 86) && selector != -1)
            return makeCode(selector, quality, tier);
        // 80-86 and -1 pick a random base from a range
        switch(selector) {
            case 80:
                _range = new int[]{0, 32};
                break;
            case 81:
                _range = new int[]{54, 61};
                break;
            case 82:
                _range = new int[]{68, 73};
                break;
            case 83:
                _range = new int[]{62, 67};
                break;
            case 84:
                _range = new int[]{74, 76};
                break;
            case 85:
                _range = new int[]{33, 37};
                break;
            case 86:
                _range = new int[]{38, 53};
                break;
            case -1:
                _range = new int[]{0, 76};
                break;
            default:
                _range = new int[]{0, 76};
                break;
        }
        int _start;
        // Picks a random start inside the inclusive range, then scans forward and wraps at the
        // end.
        int _pick = _start = (_range[0] + (GameCore.random.nextInt() & 0x7fffffff) % (_range[1] - _range[0] + 1));
        // With the filter on, a base passes only if the level is within its min and max levels
        // and its required class is -1; after a full lap with no match the result is -1.
        if(!noFilter)
            while(true) {
                if((level >= minLevels[_pick] && level <= maxLevels[_pick])
                        && (requiredClasses[_pick] == -1 || -1 == requiredClasses[_pick])) break;
                if(++_pick > _range[1]) _pick = _range[0];
                if(_pick == _start) return -1;
            }
        return makeCode(_pick, quality, tier);
    }

    public static int rollOutcome() {
        // Draws an index from 0 to 9 with table 2, whose weights add up to 247.
        return rollWeighted(9, 2);
    }

    public static int rollNearby(int level) {
        // Picks a level uniformly in a window around level, low bound level - 2 but at least
        // 1 and high bound level + 2 but at most 50 (level 10 gives 8 to 12), then a random item
        // of any base with random quality and tier for that level.
        return pickItem(-1, -1, (level > 3 ? level - 2 : 1) + (GameCore.random.nextInt() & 0x7fffffff) % ((level < 48 ? level + 2 : 50) - (level > 3 ? level - 2 : 1) + 1), 9, 9);
    }

    public static int getUseCost(int itemId) {
        // Returns the action cost that canPlace compares with action points.
        return 0 + getActionCost(itemId);
    }

    public static short[] getNameChars(int itemId) {
        return GameCore.toChars(getDisplayName(itemId));
    }

    /**
     * Runs the item's own effect first, chosen by base for regular codes and by the full code for
     * specials, then a roll for weapon and shield items, then the shared battle steps.
     * canInteract is cleared at the start and ends up holding the roll result.
     */
    public static void performAction(int code) {
        int _damage = 0;
        int _guard = 0;
        int _guardTurns = 0;
        EquipmentTable.canInteract = false;
        // Special codes keep their full value in the switch, so they never collide with the base
        // cases.
        switch(code < 10000 ? code % 100 : code) {
            case 42:
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 2, getEffectAmount(code));
                break;
            case 45:
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 4, getEffectAmount(code));
                break;
            case 43:
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 2, getEffectAmount(code));
                break;
            case 44:
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 1, getEffectAmount(code));
                break;
            case 41:
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 0, getEffectAmount(code));
                break;
            case 38:
            case 39:
            case 40:
                EquipmentTable.heal(EquipmentTable.currentPlayer, getEffectAmount(code));
                break;
            case 46:
                // Each of bases 46 to 50 passes a different power of two as the targetId of
                // queueItem.
                queueItem(code, 1);
                break;
            case 48:
                queueItem(code, 8);
                break;
            case 47:
                queueItem(code, 4);
                break;
            case 49:
                queueItem(code, 2);
                break;
            case 50:
                queueItem(code, 16);
                break;
            case 10024: {
                int part = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 12, GameCore.toChars(getDisplayName(code)));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 1);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 0);
                break;
            }
            case 10014: {
                int _hit = getEffectAmount(code);
                EquipmentTable.addEffect(EquipmentTable.opponent, 24, 1, GameCore.toChars(getDisplayName(code)));
                EquipmentTable.applyDamage(EquipmentTable.opponent, _hit, true);
                break;
            }
            case 10016: {
                int part = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 8, GameCore.toChars(getDisplayName(code)));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 3);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 0);
                break;
            }
            case 10027:
                EquipmentTable.applyDamage(EquipmentTable.opponent, getEffectAmount(code), true);
                break;
            case 10005:
                EquipmentTable.applyDamage(EquipmentTable.opponent, EquipmentTable.maxHp[EquipmentTable.opponent] * 99 / 100, true);
                break;
            case 10025: {
                int part = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 6, GameCore.toChars(getDisplayName(code)));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 2);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 0);
                break;
            }
            case 10020: {
                int part = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 6, GameCore.toChars(getDisplayName(code)));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 1);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 0);
                break;
            }
            case 10002:
                EquipmentTable.addEffect(EquipmentTable.currentPlayer, 25, 8, GameCore.toChars(getDisplayName(code)));
                break;
            case 10007: {
                int part = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 21, GameCore.toChars(getDisplayName(code)));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 1);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 0);
                break;
            }
            case 51:
            case 52:
            case 53: {
                int _hit = getEffectAmount(code);
                // The _turns value is twice getEffectTurns plus one, the same form queueItem uses for
                // its _turns.
                int _turns = (getEffectTurns(code) << 1) + 1;
                int part = EquipmentTable.addEffect(EquipmentTable.opponent, 4, _turns, GameCore.toChars(getDisplayName(code)));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, _hit);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 0);
                break;
            }
            default:
                break;
        }
        // Because isWeapon is true for most special codes too, those specials also make this
        // roll after their own effect. The check passes when a draw from 0 to 99 is at most the
        // stat, so a health of 30 succeeds for 31 of the 100 values.
        if(isWeapon(code)) {
            _damage = getDamage(code);
            _damage += EquipmentTable.getModifiedValue(EquipmentTable.currentPlayer, _damage);
            EquipmentTable.canInteract = 0 + (GameCore.random.nextInt() & 0x7fffffff) % 100 <= PartyManager.getHealth(EquipmentTable.currentPlayer);
        } else if(isShield(code)) {
            _guard = getGuardAmount(code);
            _guardTurns = getEffectTurns(code);
            EquipmentTable.canInteract = 0 + (GameCore.random.nextInt() & 0x7fffffff) % 100 <= PartyManager.getStrength(EquipmentTable.currentPlayer);
        }
        // A passed roll doubles the values that are then shown and applied.
        if(EquipmentTable.canInteract) {
            _damage <<= 1;
            _guard <<= 1;
        }
        EquipmentTable.showItemBanner(EquipmentTable.currentPlayer, code, _damage, EquipmentTable.canInteract);
        EquipmentTable.applyPassiveDamage();
        EquipmentTable.applyBonusTick(code);
        // Weapon items hit the target with the rolled value, then regen runs and the actor's
        // effects expire; shields instead add an effect on the actor lasting twice their turns.
        if(isWeapon(code)) {
            EquipmentTable.applyDamage(EquipmentTable.opponent, _damage, false);
            EquipmentTable.applyRegen(_damage);
            EquipmentTable.expireEffects(EquipmentTable.currentPlayer);
        } else if(isShield(code)) {
            int _turns = _guardTurns << 1;
            int _percent = 0;
            int part = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 6, _turns, GameCore.toChars(getDisplayName(code)));
            EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, part, _percent);
            EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, part, _guard);
        }
    }

    /**
     * Returns the input array itself when it fits; otherwise it drops characters from the end
     * until the rest fits in maxWidth minus the width of "..." and returns a new array with "..."
     * appended.
     */
    public static short[] truncateChars(short[] chars, int maxWidth) {
        int length = chars.length;
        int ellipsisWidth = maxWidth - GameCore.stringWidth("...");
        short[] result = chars;
        if(GameCore.measure(chars) > maxWidth) {
            do
            length--;
            while(GameCore.measureRange(chars, 0, length) > ellipsisWidth);
            String truncated = GameCore.glyphsToString(chars).substring(0, length) + "...";
            result = GameCore.toChars(truncated);
        }
        return result;
    }

    /**
     * String form of truncateChars, using the same width rule.
     */
    public static String truncate(String s, int maxWidth) {
        short[] chars = GameCore.toChars(s);
        int length = chars.length;
        int ellipsisWidth = maxWidth - GameCore.stringWidth("...");
        if(GameCore.measure(chars) > maxWidth) {
            do
            length--;
            while(GameCore.measureRange(chars, 0, length) > ellipsisWidth);
            s = GameCore.glyphsToString(chars).substring(0, length) + "...";
        }
        return s;
    }

    /**
     * id is an item code, or a rank when isRank is set. compact selects the compact one-row layout,
     * showPrice adds the price column and flag3 a variant with its own strings and frame 83. The
     * vertical position in cursorY moves down as each part is drawn, and in compact mode cursorX
     * walks right past each symbol and number.
     */
    public static void draw(Graphics graphics, int id, int x, int y, int width, boolean isRank, boolean compact, boolean showPrice, boolean flag3) {
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        int columns = 1;
        int _amountFrame = 0;
        int _amount = 0;
        int _digitsWidth = 0;
        int cursorX = x;
        SpriteSheet symbols = GameCore.resources[22];
        // Icon width is frame 16's width plus the absolute x offset of frame 9; a row is as tall
        // as the taller of a text line and those icons, plus 2.
        int iconWidth = GameCore.resources[22].frameWidth(16) + (GameCore.resources[22].offsetX(9) > 0 ? GameCore.resources[22].offsetX(9) : -GameCore.resources[22].offsetX(9));
        int rowIconHeight = (GameCore.resources[22].frameHeight(9) >= GameCore.resources[22].frameHeight(27) ? GameCore.resources[22].frameHeight(9) : GameCore.resources[22].frameHeight(27)) - GameCore.resources[22].offsetY(9);
        int typeIconHeight = GameCore.resources[10].frameHeight(getIconFrame(id));
        int symbolWidth = GameCore.resources[22].frameWidth(36);
        int rowHeight = (GameCore.lineHeight >= rowIconHeight ? GameCore.lineHeight : rowIconHeight) + 2;
        int cursorY = y;
        // Full card only: a header button with the name sized to its wrapped lines plus 10, with
        // cursorY moved 5 pixels less than that plus 10 below its top.
        if(!compact) {
            short[] _name = isRank ? GameCore.getText(id + 809) : GameCore.toChars(getDisplayName(id));
            if(flag3) _name = GameCore.getText(id + 765);
            PagedMenu.drawButton(graphics, 2, x, y, width, GameCore.lineHeight * GameCore.countLines(_name, width - 10) + 10, 0x664B4B, 12, true, _name, Graphics.HCENTER | GameCore.VCENTER);
            cursorY = y + (GameCore.lineHeight * GameCore.countLines(_name, width - 10) + 5 + 10);
            int frame = isRank ? getRankIconFrame(id) : getIconFrame(id);
            if(flag3) frame = 83;
            x += 5;
            int iconY = cursorY - 1;
            // Regular item icons are centred in the row under the header; ranking icons sit just
            // above that line.
            if(!isRank) iconY = cursorY + (GameCore.lineHeight + (showPrice && !flag3 ? rowHeight : rowHeight - GameCore.lineHeight) - typeIconHeight - 5) / 2;
            GameCore.drawIcon(graphics, frame, x + 2, iconY);
            x -= 5;
        }
        // columns is the number of stat columns: 1 shows the amount, 2 adds action cost before it, 3
        // adds the turns after it, and 0 shows bonus text instead. _digitsWidth adds up the digit widths
        // for the compact layout.
        if(!isRank && !flag3) {
            switch(getDisplayKind(id)) {
                case 0:
                    columns = 2;
                    break;
                case 1:
                    columns = 1;
                    break;
                case 2:
                    columns = 3;
                    break;
                case 3:
                    columns = 2;
                    break;
                case 4:
                    columns = 2;
                    break;
                case 5:
                    columns = 3;
                    break;
                case 7:
                    columns = 3;
                    break;
                case 8:
                    columns = 0;
                    break;
                default:
                    break;
            }
            _amountFrame = getFrameId(id, !compact);
            if(columns > 0) {
                _amount = getAmount(id);
                if(columns > 1) _digitsWidth = 0 + GameCore.stringWidth("" + getActionCost(id));
                _digitsWidth += GameCore.stringWidth("" + _amount);
                if(columns > 2) _digitsWidth += GameCore.stringWidth("" + getEffectTurns(id));
            }
        }
        // Rankings show their rating; otherwise the shop list (menuType 2, set by refillSlot)
        // shows the full price and every other list the profit.
        int value = isRank ? getRating(id) : menuType == 2 ? getPrice(id) : getProfit(id);
        int columnWidth;
        // Compact mode centres the row: from the width it subtracts 2-pixel gaps, one symbol per
        // column (plus one for the price), the digit widths and the price text, and halves the
        // rest as the left margin. The full card instead spaces columns at width / (columns + 1).
        if(compact) {
            columnWidth = (width
                    - (((columns << 1) - 1 - (showPrice ? 0 : 2)) << 1)
                    - symbolWidth * (showPrice ? columns + 1 : columns)
                    - _digitsWidth
                    - (showPrice ? GameCore.stringWidth("" + value) : 0)) >> 1;
            cursorX += columnWidth;
            cursorY += (GameCore.lineHeight >= GameCore.resources[22].frameHeight(36) ? GameCore.lineHeight : GameCore.resources[22].frameHeight(36)) - GameCore.lineHeight;
        } else columnWidth = width / (columns + 1);

        if(!isRank && !flag3 && !compact) {
            x += 5;
            int requiredClass = getRequiredClass(id);
            String slotText = GameCore.getString(getEquipSlotStringId(id));
            // On short screens with the price shown, the required class name is appended to the
            // equipment slot text here; on tall screens it is drawn centred at the bottom instead.
            if (GameCore.screenHeight < GameCore.panelLimit && showPrice)
                slotText = slotText + (!isRank && !flag3 && requiredClass != -1 ? " (" + GameCore.getString(requiredClass + 366) + ")" : "");
            GameCore.drawText(graphics, GameCore.toChars(slotText), x + 2 + iconWidth + 2 + 5, cursorY, Graphics.TOP | Graphics.LEFT);
            x -= 5;
            cursorY += GameCore.lineHeight;
        }
        if(showPrice && !flag3) {
            int _id = compact ? 39 : 17;
            x += 5;
            // The symbol is right-aligned within a symbolWidth cell at the walking x in compact
            // mode, or placed after the icon on the card.
            symbols.draw(
                    graphics,
                    _id,
                    compact ? cursorX + symbolWidth - symbols.frameWidth(_id) : x + 2 + iconWidth + 2 + 5,
                    cursorY + (compact ? GameCore.getBaselineOffset() - symbols.frameHeight(_id) : 0),
                    0
            );
            int textX = cursorX + (symbolWidth + 2);
            String _digits = "" + value;
            GameCore.drawText(
                    graphics,
                    GameCore.toChars(_digits),
                    compact ? textX : x + 6 + (iconWidth << 1) + 5,
                    cursorY,
                    Graphics.TOP | Graphics.LEFT
            );
            // Moves the compact cursor past the number plus a 2-pixel gap, ready for the next
            // column.
            cursorX = textX + (GameCore.stringWidth(_digits) + 2);
            x -= 5;
        }
        int tagId = 801;
        if(!compact && !flag3) {
            cursorY += showPrice && !flag3 ? rowHeight : rowHeight - GameCore.lineHeight;
            // Picks a section heading by kind; rankings always use 808, and 806 (bases 74 to 76)
            // is held back until there is bonus text to show under it.
            switch(getItemKind(getBase(id))) {
                case 1:
                case 3:
                case 4:
                    tagId = 803;
                    break;
                case 6:
                case 7:
                case 8:
                    tagId = 806;
                    break;
                case 10:
                case 11:
                case 12:
                    tagId = 804;
                    break;
                case 2:
                    tagId = 807;
                    break;
                case 13:
                    tagId = 802;
                    break;
                default:
                    break;
            }
            if(isRank) tagId = 808;
            if(tagId != 806) cursorY = GameCore.drawHeading(graphics, x, cursorY, width, GameCore.measureRows(tagId, width) * GameCore.lineHeight, tagId, Graphics.TOP | Graphics.HCENTER);
        }

        if(!isRank && !flag3) {
            if(columns > 0) {
                int column = 1;
                int _id;
                if(columns > 1) {
                    _id = compact ? 34 : 9;
                    symbols.draw(
                            graphics,
                            _id,
                            compact ? cursorX + symbolWidth - symbols.frameWidth(_id) : x + columnWidth - iconWidth,
                            cursorY + (compact ? GameCore.getBaselineOffset() - symbols.frameHeight(_id) : 0),
                            0
                    );
                    int textX = cursorX + (symbolWidth + 2);
                    GameCore.drawText(
                            graphics,
                            GameCore.toChars("" + getActionCost(id)),
                            compact ? textX : x + columnWidth + 2,
                            cursorY,
                            Graphics.TOP | Graphics.LEFT
                    );
                    cursorX = textX + (GameCore.stringWidth("" + getActionCost(id)) + 2);
                    column++;
                }
                // The amount icon's sheet and frame both depend on the kind and layout, from
                // getIconSheetId and getFrameId.
                SpriteSheet iconSheet = GameCore.resources[getIconSheetId(id, !compact)];
                iconSheet.draw(graphics, _amountFrame, compact ? cursorX + symbolWidth - iconSheet.frameWidth(_amountFrame) : x + column * columnWidth - iconWidth, cursorY + (compact ? GameCore.getBaselineOffset() - iconSheet.frameHeight(_amountFrame) : 0), 0);
                int textX = cursorX + (symbolWidth + 2);
                GameCore.drawText(graphics, GameCore.toChars("" + _amount), compact ? textX : x + column * columnWidth + 2, cursorY, Graphics.TOP | Graphics.LEFT);
                cursorX = textX + (GameCore.stringWidth("" + _amount) + 2);
                column++;
                // The third column does not advance cursorX because nothing is drawn after it.
                if(columns > 2) {
                    _id = compact ? 35 : 16;
                    symbols.draw(graphics, _id, compact ? cursorX + symbolWidth - symbols.frameWidth(_id) : x + column * columnWidth - iconWidth, cursorY + (compact ? GameCore.getBaselineOffset() - symbols.frameHeight(_id) : 0), 0);
                    GameCore.drawText(graphics, GameCore.toChars("" + getEffectTurns(id)), compact ? cursorX + (symbolWidth + 2) : x + column * columnWidth + 2, cursorY, Graphics.TOP | Graphics.LEFT);
                }
                cursorY += rowHeight;
            } else {
                if(!compact) {
                    String bonusText;
                    short[] _chars = GameCore.toChars((bonusText = getBonusText(id)));
                    // Draws the held-back heading only when the item has bonus text.
                    if(tagId == 806 && !bonusText.equals("")) {
                        cursorY = GameCore.drawHeading(graphics, x, cursorY, width, GameCore.measureRows(tagId, width) * GameCore.lineHeight, tagId, Graphics.TOP | Graphics.HCENTER);
                        cursorY += 2;
                    }
                    GameCore.drawTextBox(graphics, _chars, x, cursorY, width, GameCore.lineHeight * GameCore.countLines(_chars, width), 0, Graphics.TOP | Graphics.LEFT);
                    cursorY += GameCore.lineHeight * GameCore.countLines(_chars, width);
                }
            }
            if(!compact) {
                // getNoteText must run before hasBadge is read, since it resets and sets the flag
                // for this item.
                short[] _chars = GameCore.toChars(getNoteText(id));
                if(hasBadge) {
                    int bottomPadding = 7;
                    int _top = GameCore.drawHeading(graphics, x, cursorY, width, GameCore.measureRows(805, width) * GameCore.lineHeight, 805, Graphics.TOP | Graphics.HCENTER);
                    if(isSpecial(id)) {
                        // ItemTable.textBoxShown makes the note box draw once; later calls only draw the panel and
                        // move cursorY.
                        if(!ItemTable.textBoxShown) {
                            GameCore.showTextBox(x, _top, width, GameCore.screenHeight - 34 - bottomPadding - _top, id - 10000 + 737, Graphics.TOP | Graphics.LEFT);
                            ItemTable.textBoxShown = true;
                        }
                    } else {
                        if(!ItemTable.textBoxShown) {
                            // The box reaches down to a fixed margin above the screen bottom,
                            // keeping one more line free when a class name will be drawn at the
                            // bottom of a tall screen.
                            GameCore.showTextBox(x, _top, width, (GameCore.screenHeight - 10 - bottomPadding - 34 - _top - (getRequiredClass(id) != -1 && (GameCore.screenHeight >= GameCore.panelLimit) ? GameCore.lineHeight : 0)), _chars, Graphics.TOP | Graphics.LEFT);
                            ItemTable.textBoxShown = true;
                        }
                    }
                    GameCore.drawTextPanel(graphics);
                    // Sets cursorY to the box's bottom edge whether or not the box was drawn this
                    // time.
                    cursorY = _top + (GameCore.screenHeight - 10 - bottomPadding - 34 - _top - (getRequiredClass(id) != -1 && (GameCore.screenHeight >= GameCore.panelLimit) ? GameCore.lineHeight : 0));
                }
            }
        }
        if(!compact) {
            int requiredClass = getRequiredClass(id);
            // Tall screens draw the class name here, centred by the HCENTER anchor, matching the space
            // kept free above.
            if(!isRank && !flag3 && requiredClass != -1 && GameCore.screenHeight >= GameCore.panelLimit && showPrice) {
                GameCore.drawText(graphics, GameCore.getText(requiredClass + 366), x + (width >> 1), cursorY, Graphics.TOP | Graphics.HCENTER);
                cursorY += GameCore.lineHeight;
            }
            if(flag3) cursorY += rowHeight;
            if(isRank || flag3) {
                // Rankings and the flag3 variant end with a description read at id + 352 or id +
                // 783.
                short[] _text = isRank ? GameCore.getText(id + 352) : GameCore.getText(id + 783);
                GameCore.drawTextBox(graphics, _text, x, cursorY, width, GameCore.lineHeight * GameCore.countLines(_text, width - 10), 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Builds the note text and sets hasBadge when there is one. Specials and the five action-cost bases
     * return at once; bases 46 to 53 add an amount note, and a quality and tier note may be
     * appended after it in the same string.
     */
    private static String getNoteText(int id) {
        String note = "";
        int _value = 0;
        int _quality = 0;
        hasBadge = false;
        if(isSpecial(id)) {
            note += GameCore.getString(id - 10000 + 737);
            if (note.length() > 0) {
                hasBadge = true;
                return note;
            }
            return note;
        }
        int _base = id % 100;
        // Only reached for a positive action-point bonus; a zero bonus falls through with _value left at
        // 0.
        if((_base == 5
                || _base == 10
                || _base == 18
                || _base == 25
                || _base == 28)
                && (_value = getStartActionPoints(id)) > 0
        ) {
            GameCore.setArg(12, _value + "");
            note += GameCore.getString(372);
            hasBadge = true;
            return note;
        }
        if(_base == 51
                || _base == 52
                || _base == 53) {
            _value = getAmount(id);
            int _turns = getEffectTurns(id);
            if(_value > 0) {
                GameCore.setArg(12, _value + "");
                GameCore.setArg(13, _turns + "");
                note += GameCore.getString(504) + "";
                hasBadge = true;
                _value = 0;
            }
        }
        if(
                _base == 46
                        || _base == 47
                        || _base == 48
                        || _base == 49
                        || _base == 50
        ) {
            _value = getAmount(id);
            int _turns = getEffectTurns(id);
            if(_value > 0) {
                GameCore.setArg(12, _value + "");
                GameCore.setArg(13, _turns + "");
                note += GameCore.getString(505) + "";
                hasBadge = true;
                _value = 0;
            }
        }
        _quality = id / 100 % 10;
        int _tier = id / 1000;
        // Quality 1 and 2 give 2, 5 or 10 for tiers 2, 3 and 4, and quality 3 to 5 gives 1, 2
        // or 4. Quality 6 gives 1 or 2 for tiers 3 and 4.
        switch(_quality) {
            case 1:
            case 2:
                switch(_tier) {
                    case 2:
                        _value = 2;
                        break;
                    case 3:
                        _value = 5;
                        break;
                    case 4:
                        _value = 10;
                        break;
                }
                break;
            case 3:
            case 4:
            case 5:
                switch(_tier) {
                    case 2:
                        _value = 1;
                        break;
                    case 3:
                        _value = 2;
                        break;
                    case 4:
                        _value = 4;
                        break;
                }
                break;
            case 6:
                switch(_tier) {
                    case 3:
                        _value = 1;
                        break;
                    case 4:
                        _value = 2;
                        break;
                }
                break;
        }
        // Any nonzero value appends the quality's note string, with the value passed as argument
        // 12.
        if(_value != 0) {
            hasBadge = true;
            GameCore.setArg(12, _value + "");
            int _id = 0;
            switch(_quality) {
                case 1:
                    _id = 373;
                    break;
                case 2:
                    _id = 374;
                    break;
                case 3:
                    _id = 375;
                    break;
                case 4:
                    _id = 376;
                    break;
                case 5:
                    _id = 377;
                    break;
                case 6:
                    _id = 378;
                    break;
                default:
                    _id = 0;
                    break;
            }
            note += GameCore.getString(_id) + "";
        }
        return note;
    }

    /**
     * Visits indexes 0 to 5 and joins each nonzero bonus with ", ". Base 75 uses string 371
     * with a color label, or 372 for index 5; base 74 uses 370; base 76 builds "+value name" from
     * string 162 + index for indexes 0 to 4. Code 2374 (base 74, quality 3, tier 2) pays only on
     * color 2: 4 * 3 = 12.
     */
    private static String getBonusText(int id) {
        String bonus = "";
        int _bonusValue = 0;
        for(int i = 0; i < 6; i++) {
            int _id = 0;
            if (id % 100 == 75) {
                _bonusValue = getStartBonus(id, i);
                if (_bonusValue != 0) {
                    _id = 371;
                    String _tag = bonus + (bonus.length() > 0 ? ", " : "");
                    if (i == 5) {
                        GameCore.setArg(12, _bonusValue + "");
                        bonus = _tag + (GameCore.getString(372) + "");
                        continue;
                    } else {
                        GameCore.setArg(12, _bonusValue + "");
                        GameCore.setArg(13, GameCore.getString(getColorStringId(i)));
                        bonus = _tag + (GameCore.getString(_id) + "");
                        continue;
                    }
                }
            }
            else if (id % 100 == 74) {
                _bonusValue = getColorMaxBonus(id, i);
                if (_bonusValue != 0) {
                    _id = 370;
                    String _tag = bonus + (bonus.length() > 0 ? ", " : "");
                    GameCore.setArg(12, _bonusValue + "");
                    GameCore.setArg(13, GameCore.getString(getColorStringId(i)));
                    bonus = _tag + (GameCore.getString(_id) + "");
                    continue;
                }
            }
            else if (id % 100 == 76) {
                _bonusValue = getStatBonus(id, i);
                if (_bonusValue != 0) {
                    String _tag = bonus + (bonus.length() > 0 ? ", " : "");
                    if (i < 5) bonus = _tag + ("+" + _bonusValue + " " + GameCore.getString(162 + i));
                }
            }
        }
        return bonus;
    }

    /**
     * Bases 41 to 45 and 46 to 50 take a frame offset from _frameOrder, so base 43 maps to index
     * 2, value 3, giving frame 8 on the card and 30 in compact rows. Other kinds use fixed pairs.
     */
    private static int getFrameId(int itemId, boolean fullCard) {
        int[] _frameOrder = {0, 2, 3, 1, 4};
        switch(getDisplayKind(itemId)) {
            case 4:
                return (fullCard ? 5 : 27) + _frameOrder[itemId % 100 - 41];
            case 7:
                return (fullCard ? 5 : 27) + _frameOrder[itemId % 100 - 46];
            case 1:
            case 2:
                return fullCard ? 24 : 36;
            case 3:
                return fullCard ? 37 : 38;
            case 0:
            case 5:
                return fullCard ? 7 : 33;
            case 6:
            case 8:
            default:
                return fullCard ? 7 : 33;
        }
    }

    private static int getIconSheetId(int itemId, boolean fullCard) {
        // Picks the sprite sheet for the amount icon: sheet 2 for kinds 4 and 7 on the full card,
        // sheet 22 otherwise.
        switch(getDisplayKind(itemId)) {
            case 4:
            case 7:
                return fullCard ? 2 : 22;
            case 6:
            case 8:
            default:
                return 22;
        }
    }

    /**
     * Special codes are kind 0; regular codes are sorted by their item kind, with kinds 9 and 12
     * ending in 6 and 7.
     */
    private static int getDisplayKind(int itemId) {
        if(itemId < 10000) itemId = itemId % 100;
        if(itemId >= 10000) return 0;
        switch(getItemKind(itemId)) {
            case 1:
            case 3:
            case 4:
                return 1;
            case 6:
            case 7:
            case 8:
                return 8;
            case 2:
                return 2;
            case 10:
                return 3;
            case 11:
                return 4;
            case 0:
                return 0;
            default:
                return 6;
            case 13:
                return 5;
            case 12:
                return 7;
        }
    }

    /**
     * Kind 0 items (including specials) read a skill rank for the side in menuSide; kinds 3, 4, 5 and
     * 7 show their effect amount; kinds 6 and 8 show nothing.
     */
    private static int getAmount(int code) {
        switch(getDisplayKind(code)) {
            case 0:
                return PartyManager.getSkillRank(code, menuSide);
            case 1:
                return getArmorValue(code);
            case 2:
                return getGuardAmount(code);
            case 4:
            case 7:
                return getEffectAmount(code);
            case 3:
                return getEffectAmount(code);
            case 5:
                return getEffectAmount(code);
            case 8:
                return 0;
            case 6:
            default:
                return 0;
        }
    }

    /**
     * Adds an effect of kind 9 to the actor with duration 2 * turns + 1 and entries 100, amount,
     * targetId; base 48 in tier 1 has 11 turns, so the duration is 23.
     */
    private static void queueItem(int itemId, int targetId) {
        int _amount = getEffectAmount(itemId);
        int _turns = (getEffectTurns(itemId) << 1) + 1;
        int part = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 9, _turns, GameCore.toChars(getDisplayName(itemId)));
        EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, part, 100);
        EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, part, _amount);
        EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, part, targetId);
    }

    // picks an index from 0 to maxTier, weighted by the chosen table
    private static int rollWeighted(int maxTier, int table) {
        // Draws a number from 1 to the total weight of indexes 0 to maxTier and subtracts weights
        // until it reaches zero or below. With table 0 and maxTier 2 the total is 3100: a draw of
        // 2700 passes index 0 (200 left) and stops at index 1 (-300).
        int weightTotal = 0;
        for(int i = 0; i <= maxTier; i++) {
            switch(table) {
                case 0:
                    weightTotal += weights0[i];
                    break;
                case 1:
                    weightTotal += weights1[i];
                    break;
                case 2:
                    weightTotal += weights2[i];
                    break;
                default:
                    break;
            }
        }
        int random = 0 + (GameCore.random.nextInt() & 0x7fffffff) % (weightTotal - 1 + 1) + 1;
        for(int i = 0; i <= maxTier; i++) {
            switch(table) {
                case 0:
                    random -= weights0[i];
                    break;
                case 1:
                    random -= weights1[i];
                    break;
                case 2:
                    random -= weights2[i];
                    break;
                default:
                    break;
            }
            if(random <= 0) return i;
        }
        return -1;
    }

    static void fillCandidates() {
        candidateCount = 0;
        candidateIds = new byte[34];
        // Counter lists (category 6) scan the 10 counters, key items (category 7) scan
        // keyItemCount, and all other lists scan the inventory. candidateIds holds at most 34
        // entries.
        byte _limit = menuType == 0 && category == 6 ? 10 : PartyManager.inventoryCount;

        // Shop lists scan nothing: the limit of -1 skips the loop, and the count is the current
        // slot's size.
        if(menuType == 2) {
            candidateCount = slotCounts[currentSlot];
            _limit = -1;
        }

        if(menuType == 0 && category == 7) _limit = PartyManager.keyItemCount;

        for(int i = 0; i < _limit; i++) {
            int itemType;

            // menuType 3 lists every index up to the limit without filtering.
            if(menuType == 3) {
                candidateIds[candidateCount] = (byte)i;
                candidateCount++;
                continue;
            }

            if(menuType == 0) {
                if(category != 6 && category != 7) {
                    // Items of type 50 or 51 match categories 2, 3, 50 and 51 as well as their own
                    // type.
                    if ((itemType = PartyManager.getItemType(i)) == category || (itemType == 50 || itemType == 51 ? (category == 2 || category == 3 || category == 50 || category == 51) : false)) {
                        candidateIds[candidateCount] = (byte) i;
                        candidateCount++;
                    }
                } else if(category == 6) {
                    if(PartyManager.counters[i] > 0) {
                        candidateIds[candidateCount] = (byte)i;
                        candidateCount++;
                    }
                } else {
                    candidateIds[candidateCount] = (byte)PartyManager.keyItems[i];
                    candidateCount++;
                }
            }
        }
    }

    /**
     * Removes the entry at index, shifts the later entries left and shrinks the count. If index is
     * inside the trailing carried region, that region also shrinks: with 10 entries and offset 3,
     * removing index 8 leaves 9 entries and offset 2.
     */
    public static int takeSlot(int index, int slot) {
        short removed = slots[slot][index];
        if(index >= slotCounts[slot] - slotCarryCounts[slot]) slotCarryCounts[slot]--;
        for(; index < slotCounts[slot] - 1; index++) slots[slot][index] = slots[slot][index + 1];
        slotCounts[slot]--;
        return removed;
    }

    public static boolean addSlot(int value, int slot) {
        // When the slot already holds 50 entries, the value is dropped and false is returned.
        if(slotCounts[slot] < 50) {
            slots[slot][slotCounts[slot]] = (short)value;
            slotCounts[slot]++;
            return true;
        }
        return false;
    }

    public static void loadOffers() {
        // Loads once; later calls return early and keep the cached table.
        if(offers != null) return;
        GameCore.beginRecord("ar", GameCore.recordTags);
        byte[] _data = GameCore.readRecord(37);
        GameCore.endRecord();
        // the entry count is followed by one unused byte
        int _offset = 2;
        // Each record that follows takes 8 bytes: base, quality and tier shorts, packed with
        // makeCode, then the chance short.
        short n = (short)(_data[0] & 0xFF);
        offers = new short[n][2];
        for(int i = 0; i < n; i++) {
            short _base = GameCore.readShort(_data, _offset);
            _offset += 2;
            short _quality = GameCore.readShort(_data, _offset);
            _offset += 2;
            short _tier = GameCore.readShort(_data, _offset);
            _offset += 2;
            offers[i][0] = (short)makeCode(_base, _quality, _tier);
            offers[i][1] = GameCore.readShort(_data, _offset);
            _offset += 2;
        }
    }

    /**
     * offers must already be loaded by loadOffers. The slot becomes the current shop list, and it
     * is rerolled only when empty, so a slot with stock keeps it.
     */
    public static void refillSlot(int slot) {
        menuSide = 0;
        currentSlot = slot;
        menuType = 2;
        if(slotCounts[slot] == 0) {
            for(int i = 0; i < 50; i++) slots[slot][i] = -1;
            slotCounts[slot] = 0;
            int _start = 0;
            // The slot's rows start after the rows of all lower slots, as slotSizes describes.
            for(int i = 0; i < slot; i++) {
                _start += slotSizes[i];
            }
            for(int i = _start; i < _start + slotSizes[slot]; i++) {
                // A draw from 0 to 100 must be below the chance, so a chance of 50 passes 50 times
                // in 101 and 0 never passes. The row's base, quality and tier feed pickItem
                // with the level filter off and the player's current level.
                if(0 + (GameCore.random.nextInt() & 0x7fffffff) % 101 < offers[i][1]) {
                    int _c = offers[i][0];
                    addSlot(pickItem(_c % 100, -1, PartyManager.slotLevels[PartyManager.currentSlot], _c / 100 % 10, _c / 1000), slot);
                }
            }
            // these slots also carry over the leftover entries of the previous slot
            if(slot == 1 || slot == 2 || slot == 4 || slot == 5) {
                // Index of the first trailing entry in the previous slot, the region takeSlot
                // keeps slotCarryCounts in step with.
                int _first = slotCounts[slot - 1] - slotCarryCounts[slot - 1];
                for(int i = 0; i < slotCarryCounts[slot - 1]; i++) {
                    addSlot(slots[slot - 1][_first + i], slot);
                }
            }
        }
        // Rebuilds the candidate list with menuType 2, so its count equals the slot size, before
        // showing the screen.
        fillCandidates();
        GameCore.setState(39);
    }
}
