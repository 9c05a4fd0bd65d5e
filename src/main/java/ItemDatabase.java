/*
 * Packs each item into one int code: base id in the two lowest digits, quality in the hundreds
 * digit, category from the thousands up, with codes 10000 to 10027 standing for special items read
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
     * above the day count minus one, so day 12 stops at 17 (index 3) and allows qualities 0 to 2;
     * past 36 days the cap stays 6.
     */
    private static byte[] qualityLevelCaps = {1, 5, 11, 17, 24, 30, 36};
    /**
     * Percent factors applied by getPrice, indexed by the quality digit 0 to 6.
     */
    private static short[] qualityMultipliers = {100, 105, 110, 125, 165, 220, 250};
    /**
     * Percent factors applied by getPrice, indexed by category 0 to 4; a larger category would run
     * past the end.
     */
    private static short[] tierMultipliers = {100, 105, 110, 150, 190};
    /**
     * Same lookup as qualityLevelCaps but caps the rolled category; with no entry above the day
     * count the cap stays 4.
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
     * tryForge reads this at category + 1, which stays within bounds because category 4 is
     * rejected first.
     */
    static byte[] tierCosts = {1, 1, 2, 5, 10};
    static byte[] weaponDamage;
    // indexed by base - 54
    private static short[] armorValues = {2, 10, 15, 20, 20, 30, 35, 15, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6};
    // indexed by base - 33
    private static short[] shieldTurns = {5, 6, 6, 5, 5};
    /**
     * getGuardAmount reads this at base - 33, so it covers the five tree bases 33 to 37.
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
     * Added by getDamage per category; qualityBonuses below is added once there and twice in
     * getGuardAmount.
     */
    private static byte[] tierDamageBonuses = {0, 1, 2, 2, 2};
    private static byte[] qualityBonuses = {0, 0, 2, 1, 3, 5, 2};
    /**
     * Added to shelf life per quality, so quality 1 shortens it by one and quality 5 lengthens it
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
     * Shelf life of special items, read by getActionCost at code - 10000, parallel to specialDamage
     * above.
     */
    private static byte[] specialActionCosts = {
            6, 12, 8, 6, 15, 100, 9, 3, 50, 50,
            8, 9, 15, 18, 99, 22, 10, 8, 9, 12,
            12, 6, 4, 100, 10, 12, 4, 9
    };

    /**
     * pickItem keeps a base only when the day count lies within minLevels[base]..maxLevels[base], both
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

    static {
        byte[] tierCostSteps = {0, 0, 2, 5, 10};
        int[] iconIds = {83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83};
    }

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
     * 40 with category 3 gives 40 * 150 / 100 = 60, then quality 4 gives 60 * 165 / 100 = 99.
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
        // Special items report 51 days, which getEquipSlotStringId maps to its own string.
        if (isSpecial(code)) return 51;
        return baseEquipSlots[code % 100];
    }

    // string id of the label for a day index
    private static int getColorStringId(int code) {
        // Accepts day indexes 0 to 5, with 4 and 5 sharing a label; any other index throws
        // ArrayIndexOutOfBoundsException.
        return new int[]{233, 234, 235, 236, 237, 237}[code];
    }

    // string id for the growth days value
    private static int getEquipSlotStringId(int code) {
        // Four growth-day values have their own strings; any other count n maps to string n + 167,
        // so 10 days gives 177.
        int _days;
        if ((_days = getEquipSlot(code)) == 2) return 364;
        if (_days == 3) return 363;
        if (_days == 50) return 362;
        if (_days == 51) return 365;
        return _days + 167;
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
     * Two special codes have fixed yields; a vegetable gets potionAmounts[base - 38] plus its
     * category, so base 40 in category 2 yields 15 + 2 = 17, and everything else yields 0.
     */
    private static int getEffectAmount(int code) {
        if (code == 10014 || code == 10027)
            return code == 10014 ? 9999 : 12;

        int _base = code % 100;
        int _tier = code / 1000;
        int _harvest = 0;

        if (isPotion(_base) && (_harvest = potionAmounts[_base - 38]) > 0)
            _harvest += _tier;

        return _harvest;
    }

    /**
     * Kind 12 bases start at 10, kind 13 at 4, and trees take shieldTurns[base - 33]; the
     * category is added, so base 35 in category 1 gives 6 + 1 = 7. Other kinds return 0.
     */
    private static int getBonus(int code) {
        int _base = code % 100;
        int _tier = code / 1000;
        int _type;

        if ((_type = getItemKind(_base)) != 12
                && _type != 13
                && _type != 2)
            return 0;

        short _bonus = _type == 12 ? (short) 10 : (short) 4;
        if (_type == 2) _bonus = shieldTurns[_base - 33];

        return _bonus + _tier;
    }

    private static int getStartActionPoints(int code) {
        if (code == -1) return 0;

        int _base = code % 100;
        int _quality = code / 100 % 10;
        int _bonus;

        // These five bases return their raw decay rate, ignoring quality; the same five get a
        // decay note in getNoteText.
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
     * Specials read specialActionCosts; bases below 54 take actionCosts, minus the category for
     * vegetables, plus the quality offset, so a rate of 8 on base 40 with category 2 and quality 5
     * gives 8 - 2 + 2 = 8. Bases 54 and above have no shelf life and return 0.
     */
    private static int getActionCost(int code) {
        if (isSpecial(code)) return specialActionCosts[code - 10000];

        int _base = code % 100;
        int _quality = code / 100 % 10;
        int _tier = code / 1000;
        int _bonus;

        return _base < 54
                ? (_bonus = actionCosts[_base]) - (isPotion(_base) ? _tier : 0) + qualityOffsets[_quality]
                : 0;
    }

    /**
     * Specials read specialDamage by offset; kind 0 bases add the category and quality bonuses to
     * weaponDamage, so category 3 and quality 4 add 2 + 3. Other kinds return 0.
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
     * Only trees count: guardAmounts plus twice the category plus twice the quality bonus, so base
     * 34, category 2, quality 5 gives 15 + 4 + 10 = 29.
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
     * category 1 and quality 2 gives 15 + 1 + 2 = 18.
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
     * Only quality 3 earns a bonus, and only in categories 2, 3 and 4 (1, 2 and 4).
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
     * The return keeps the result only for quality 6, so only quality 6 with category 3 (1) or
     * category 4 (2) is nonzero; every other code returns 0.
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
     * For base 75 each quality 0 to 5 pays 2 on exactly one season index (quality 0 on 5, 1 on 1,
     * 2 on 0, 3 on 2, 4 on 3, 5 on 4) and quality 6 on all of them; the second switch then scales
     * by category + 1, so quality 3, season 2, category 2 gives 2 * 3 = 6.
     */
    public static int getStartBonus(int code, int season) {
        int _bonus = 0;
        int _base = code % 100;
        int _quality = code / 100 % 10;
        int _tier = code / 1000;

        if (75 == _base) {
            switch (_quality) {
                case 0:
                    if (season == 5) _bonus = 2;
                    break;
                case 1:
                    if (season == 1) _bonus = 2;
                    break;
                case 2:
                    if (season == 0) _bonus = 2;
                    break;
                case 3:
                    if (season == 2) _bonus = 2;
                    break;
                case 4:
                    if (season == 3) _bonus = 2;
                    break;
                case 5:
                    if (season == 4) _bonus = 2;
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
            // getBonusText shows with the decay string.
            if (season == 5)
                return getStartActionPoints(code);
        }

        return 0;
    }

    /**
     * Base 74 pays 4 when the quality matches its one day index (1 on 1, 2 on 0, 3 on 2, 4 on 3, 5
     * on 4), quality 6 pays 2 on days 0 to 4, quality 0 pays nothing, and the total is scaled by
     * category + 1: quality 2, day 0, category 4 gives 20.
     */
    public static int getColorMaxBonus(int code, int day) {
        int _bonus = 0;
        int _base = code % 100;
        int _quality = code / 100 % 10;
        int _tier = code / 1000;

        if (74 == _base) {
            switch (_quality) {
                case 1:
                    if (day == 1) _bonus = 4;
                    break;
                case 2:
                    if (day == 0) _bonus = 4;
                    break;
                case 3:
                    if (day == 2) _bonus = 4;
                    break;
                case 4:
                    if (day == 3) _bonus = 4;
                    break;
                case 5:
                    if (day == 4) _bonus = 4;
                    break;
                case 6:
                    if (day <= 4 && day >= 0) _bonus = 2;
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
     * Same pattern as getColorMaxBonus for base 76 with a bonus of 2 per matching day; quality 6
     * pays 1 on every index, though getBonusText only lists indexes below 5.
     */
    public static int getStatBonus(int code, int day) {
        int _bonus = 0;
        int _base = code % 100;
        int _quality = code / 100 % 10;
        int _tier = code / 1000;

        if (76 == _base) {
            switch (_quality) {
                case 1:
                    if (day == 1) _bonus = 2;
                    break;
                case 2:
                    if (day == 0) _bonus = 2;
                    break;
                case 3:
                    if (day == 2) _bonus = 2;
                    break;
                case 4:
                    if (day == 3) _bonus = 2;
                    break;
                case 5:
                    if (day == 4) _bonus = 2;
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
     * Fails for an empty item or when any of the ten status entries of recipeId is 11, 16 or 17;
     * otherwise succeeds only if the action points cover the item's shelf life.
     */
    public static boolean canPlace(int recipeId, int itemType) {
        if (itemType == -1) return false;

        int _i = 0;
        while (_i < 10) {
            switch (EquipmentTable.effectKinds[recipeId][_i]) {
                case 11:
                case 16:
                case 17:
                    return false;
                default:
                    _i++;
                    break;
            }
        }
        return EquipmentTable.armor[recipeId] >= 0 + getActionCost(itemType);
    }

    // icon frame for the item
    public static int getIconFrame(int _id) {
        // Returns a frame index into sprite sheet 10, which draw also uses for the icon height;
        // regular codes choose by kind, kind 0 bases have frames per base, and special codes are
        // listed one by one with 28 as the fallback.
        if (_id < 10000) {
            int _crop;
            if (getItemKind(_crop = _id % 100) == 1) return 19;
            else if(getItemKind(_crop) == 3) return 20;
            else if(getItemKind(_crop) == 4) return 21;
            else if(getItemKind(_crop) == 6
                    || getItemKind(_crop) == 7
                    || getItemKind(_crop) == 8) return 22;
            else if(getItemKind(_crop) == 2) return 23;
            else if(getItemKind(_crop) == 9
                    || getItemKind(_crop) == 10
                    || getItemKind(_crop) == 11
                    || getItemKind(_crop) == 12) return 25;
            else if(getItemKind(_crop) == 13) return 63;
            else if(getItemKind(_crop) == 0 ) {
                if(_crop == 5
                        || _crop == 18
                        || _crop == 25) return 37;
                else if(_crop == 10) return 32;
                else if(_crop == 7
                        || _crop == 28) return 31;
                else if(_crop == 12
                        || _crop == 20
                        || _crop == 21
                        || _crop == 27) return 34;
                else if(_crop == 0
                        || _crop == 2
                        || _crop == 11
                        || _crop == 15) return 27;
                else if(_crop == 3) return 28;
                else return 30;
            } else return 0;
        } else {
            if(_id == 10000
                    || _id == 10004
                    || _id == 10006
                    || _id == 10012
                    || _id == 10015
                    || _id == 10018
                    || _id == 10019
                    || _id == 10021
                    || _id == 10024) return 29;
            else if(_id == 10007) return 33;
            else if(_id == 10026
                    || _id == 10014) return 38;
            else if(_id == 10002) return 39;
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

        // Base names start at string 583, quality words at 187 + quality and category words at 183
        // + category; quality and category 0 add no word.
        itemName += GameCore.getString(_base + 583);

        // word order of the quality and category prefixes depends on the language
        switch (GameCore.language) {
            // Language 0 puts both words before the name, category first; languages 1 and 5 append
            // quality then category; 2 to 4 append category then quality; any other language gets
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
     * Category 4 can never be consumed. Each of the ten counters must cover tierCosts[category +
     * 1] times forgeMaterials[base][i], multiplied by 5 for counters 7 to 9, and the money must cover
     * the summed cost times 100: category 1 with a shape entry of 3 at counter 8 costs 2 * 5 * 3 =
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
     * _i is a fixed base or a range selector, _tier only switches the day filter off when it
     * is -1, and the last argument becomes the category of the returned code; a quality or last
     * argument of 9 asks for a random value scaled by days.
     */
    public static int pickItem(int _i, int _tier, int days, int quality, int _base) {
        boolean _defaultSlot = _tier == -1;
        int[] _range;
        // The category cap is found like the quality cap below, then rollWeighted draws with table
        // 0: on day 12 the cap is 2 and the weights 2500, 500 and 100 make category 0 come up 2500
        // times in 3100.
        if(_base == 9) {
            _base = 4;
            int _number;
            for(_number = 0; _number < 5; _number++)
                if(tierLevelCaps[_number] > days) {
                    _base = _number - 1;
                    break;
                }
            _base = rollWeighted(_base, 0);
        }
        // Quality is drawn uniformly from 0 to the cap taken from qualityLevelCaps.
        if(quality == 9) {
            quality = 6;
            int _number;
            for(_number = 0; _number < 7; _number++)
                if(qualityLevelCaps[_number] > days) {
                    quality = _number - 1;
                    break;
                }
            quality = (GameCore.random.nextInt() & 0x7fffffff) % (quality + 1);
        }
        // Any selector other than 80 to 86 or -1 is taken as the base itself and returned with no
        // filtering.
        if(!(_i >= 80 && _i <= 86) && _i != -1)
            return makeCode(_i, quality, _base);
        // 80-86 and -1 pick a random base from a range
        switch(_i) {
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
        // With the filter on, a base passes only if the day count is within its min and max days
        // and its season id is -1; after a full lap with no match the result is -1.
        if(!_defaultSlot)
            while(true) {
                if((days >= minLevels[_pick] && days <= maxLevels[_pick])
                        && (requiredClasses[_pick] == -1 || -1 == requiredClasses[_pick])) break;
                if(++_pick > _range[1]) _pick = _range[0];
                if(_pick == _start) return -1;
            }
        return makeCode(_pick, quality, _base);
    }

    public static int rollOutcome() {
        // Draws an index from 0 to 9 with table 2, whose weights add up to 247.
        return rollWeighted(9, 2);
    }

    public static int rollNearby(int maxDay) {
        // Picks a day count uniformly in a window around maxDay, low bound maxDay - 2 but at least
        // 1 and high bound maxDay + 2 but at most 50 (maxDay 10 gives 8 to 12), then a random item
        // of any base with random quality and category for that day.
        return pickItem(-1, -1, (maxDay > 3 ? maxDay - 2 : 1) + (GameCore.random.nextInt() & 0x7fffffff) % ((maxDay < 48 ? maxDay + 2 : 50) - (maxDay > 3 ? maxDay - 2 : 1) + 1), 9, 9);
    }

    public static int getUseCost(int itemId) {
        // Returns the shelf life that canPlace compares with action points.
        return 0 + getActionCost(itemId);
    }

    public static short[] getNameChars(int itemId) {
        return GameCore.toChars(getDisplayName(itemId));
    }

    /**
     * Runs the item's own effect first, chosen by base for regular codes and by the full code for
     * specials, then a roll for plantable and tree items, then the shared battle steps.
     * canInteract is cleared at the start and ends up holding the roll result.
     */
    public static void performAction(int itemType) {
        int _rollPositive = 0;
        int _extra = 0;
        int _rollNegative = 0;
        EquipmentTable.canInteract = false;
        // Special codes keep their full value in the switch, so they never collide with the base
        // cases.
        switch(itemType < 10000 ? itemType % 100 : itemType) {
            case 42:
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 2, getEffectAmount(itemType));
                break;
            case 45:
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 4, getEffectAmount(itemType));
                break;
            case 43:
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 2, getEffectAmount(itemType));
                break;
            case 44:
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 1, getEffectAmount(itemType));
                break;
            case 41:
                EquipmentTable.addCharges(EquipmentTable.currentPlayer, 0, getEffectAmount(itemType));
                break;
            case 38:
            case 39:
            case 40:
                EquipmentTable.heal(EquipmentTable.currentPlayer, getEffectAmount(itemType));
                break;
            case 46:
                // Each of bases 46 to 50 passes a different power of two as the targetId of
                // queueItem.
                queueItem(itemType, 1);
                break;
            case 48:
                queueItem(itemType, 8);
                break;
            case 47:
                queueItem(itemType, 4);
                break;
            case 49:
                queueItem(itemType, 2);
                break;
            case 50:
                queueItem(itemType, 16);
                break;
            case 10024: {
                int part = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 12, GameCore.toChars(getDisplayName(itemType)));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 1);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 0);
                break;
            }
            case 10014: {
                int _hit = getEffectAmount(itemType);
                EquipmentTable.addEffect(EquipmentTable.opponent, 24, 1, GameCore.toChars(getDisplayName(itemType)));
                EquipmentTable.applyDamage(EquipmentTable.opponent, _hit, true);
                break;
            }
            case 10016: {
                int part = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 8, GameCore.toChars(getDisplayName(itemType)));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 3);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 0);
                break;
            }
            case 10027:
                EquipmentTable.applyDamage(EquipmentTable.opponent, getEffectAmount(itemType), true);
                break;
            case 10005:
                EquipmentTable.applyDamage(EquipmentTable.opponent, EquipmentTable.maxHp[EquipmentTable.opponent] * 99 / 100, true);
                break;
            case 10025: {
                int part = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 6, GameCore.toChars(getDisplayName(itemType)));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 2);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 0);
                break;
            }
            case 10020: {
                int part = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 6, GameCore.toChars(getDisplayName(itemType)));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 1);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 0);
                break;
            }
            case 10002:
                EquipmentTable.addEffect(EquipmentTable.currentPlayer, 25, 8, GameCore.toChars(getDisplayName(itemType)));
                break;
            case 10007: {
                int part = EquipmentTable.addEffect(EquipmentTable.opponent, 4, 21, GameCore.toChars(getDisplayName(itemType)));
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 1);
                EquipmentTable.addEffectEntry(EquipmentTable.opponent, part, 0);
                break;
            }
            case 51:
            case 52:
            case 53: {
                int _hit = getEffectAmount(itemType);
                // The handler value is twice the bonus plus one, the same form queueItem uses for
                // its count.
                int _handler = (getBonus(itemType) << 1) + 1;
                int part = EquipmentTable.addEffect(EquipmentTable.opponent, 4, _handler, GameCore.toChars(getDisplayName(itemType)));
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
        if(isWeapon(itemType)) {
            _rollPositive = getDamage(itemType);
            _rollPositive += EquipmentTable.getModifiedValue(EquipmentTable.currentPlayer, _rollPositive);
            EquipmentTable.canInteract = 0 + (GameCore.random.nextInt() & 0x7fffffff) % 100 <= PartyManager.getHealth(EquipmentTable.currentPlayer);
        } else if(isShield(itemType)) {
            _extra = getGuardAmount(itemType);
            _rollNegative = getBonus(itemType);
            EquipmentTable.canInteract = 0 + (GameCore.random.nextInt() & 0x7fffffff) % 100 <= PartyManager.getStrength(EquipmentTable.currentPlayer);
        }
        // A passed roll doubles the values that are then shown and applied.
        if(EquipmentTable.canInteract) {
            _rollPositive <<= 1;
            _extra <<= 1;
        }
        EquipmentTable.showItemBanner(EquipmentTable.currentPlayer, itemType, _rollPositive, EquipmentTable.canInteract);
        EquipmentTable.applyPassiveDamage();
        EquipmentTable.applyBonusTick(itemType);
        // Plantable items hit the target with the rolled value, then regen runs and the actor's
        // effects expire; trees instead add an effect on the actor sized by twice their bonus.
        if(isWeapon(itemType)) {
            EquipmentTable.applyDamage(EquipmentTable.opponent, _rollPositive, false);
            EquipmentTable.applyRegen(_rollPositive);
            EquipmentTable.expireEffects(EquipmentTable.currentPlayer);
        } else if(isShield(itemType)) {
            int _hit = _rollNegative << 1;
            int _handler = 0;
            int _actor = EquipmentTable.currentPlayer;
            int part = EquipmentTable.addEffect(_actor, 6, _hit, GameCore.toChars(getDisplayName(itemType)));
            EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, part, _handler);
            EquipmentTable.addEffectEntry(EquipmentTable.currentPlayer, part, _extra);
        }
    }

    /**
     * Returns the input array itself when it fits; otherwise it drops characters from the end
     * until the rest fits in maxWidth minus the width of "..." and returns a new array with "..."
     * appended.
     */
    public static short[] truncateChars(short[] chars, int maxWidth) {
        short[] _chars = chars;
        int _char = _chars.length;
        int ellipsisWidth = maxWidth - GameCore.stringWidth("...");
        short[] result = _chars;
        if(GameCore.measure(_chars) > maxWidth) {
            do
            _char--;
            while(GameCore.measureRange(_chars, 0, _char) > ellipsisWidth);
            String truncated = GameCore.glyphsToString(_chars).substring(0, _char) + "...";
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
     * id is an item code, or a rank when alt is set. flag selects the compact one-row layout,
     * flag2 adds the price column and flag3 a variant with its own strings and frame 83. The
     * vertical position in _vLeft moves down as each part is drawn, and in compact mode slotWidth
     * walks right past each symbol and number.
     */
    public static void draw(Graphics graphics, int id, int x, int y, int width, boolean alt, boolean flag, boolean flag2, boolean flag3) {
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        int _order = 1;
        int _iconId = 0;
        int _icon = 0;
        int _width = 0;
        int slotWidth = x;
        int[] _frameOrder = {0, 2, 3, 1, 4};
        SpriteSheet symbols = GameCore.resources[22];
        // Icon width is frame 16's width plus the absolute x offset of frame 9; a row is as tall
        // as the taller of a text line and those icons, plus 2.
        int iconWidth = GameCore.resources[22].frameWidth(16) + (GameCore.resources[22].offsetX(9) > 0 ? GameCore.resources[22].offsetX(9) : -GameCore.resources[22].offsetX(9));
        int rowIconHeight = (GameCore.resources[22].frameHeight(9) >= GameCore.resources[22].frameHeight(27) ? GameCore.resources[22].frameHeight(9) : GameCore.resources[22].frameHeight(27)) - GameCore.resources[22].offsetY(9);
        int typeIconHeight = GameCore.resources[10].frameHeight(getIconFrame(id));
        int symbolWidth = GameCore.resources[22].frameWidth(36);
        int rowHeight = (GameCore.lineHeight >= rowIconHeight ? GameCore.lineHeight : rowIconHeight) + 2;
        int _vLeft = y;
        // Full card only: a header button with the name sized to its wrapped lines plus 10, with
        // _vLeft moved 5 pixels less than that plus 10 below its top.
        if(!flag) {
            short[] _name = alt ? GameCore.getText(id + 809) : GameCore.toChars(getDisplayName(id));
            if(flag3) _name = GameCore.getText(id + 765);
            PagedMenu.drawButton(graphics, 2, x, y, width, GameCore.lineHeight * GameCore.countLines(_name, width - 10) + 10, 0x664B4B, 12, true, _name, 3);
            _vLeft = y + (GameCore.lineHeight * GameCore.countLines(_name, width - 10) + 5 + 10);
            int frame = alt ? getRankIconFrame(id) : getIconFrame(id);
            if(flag3) frame = 83;
            x += 5;
            int iconY = _vLeft - 1;
            // Regular item icons are centred in the row under the header; ranking icons sit just
            // above that line.
            if(!alt) iconY = _vLeft + (GameCore.lineHeight + (flag2 && !flag3 ? rowHeight : rowHeight - GameCore.lineHeight) - typeIconHeight - 5) / 2;
            GameCore.drawIcon(graphics, frame, x + 2, iconY);
            x -= 5;
        }
        // _order is the number of stat columns: 1 shows the amount, 2 adds shelf life before it, 3
        // adds the bonus after it, and 0 shows bonus text instead. _width adds up the digit widths
        // for the compact layout.
        if(!alt && !flag3) {
            switch(getCategoryKind(id)) {
                case 0:
                    _order = 2;
                    break;
                case 1:
                    _order = 1;
                    break;
                case 2:
                    _order = 3;
                    break;
                case 3:
                    _order = 2;
                    break;
                case 4:
                    _order = 2;
                    break;
                case 5:
                    _order = 3;
                    break;
                case 7:
                    _order = 3;
                    break;
                case 8:
                    _order = 0;
                    break;
                default:
                    break;
            }
            _iconId = getFrameId(id, !flag);
            if(_order > 0) {
                _icon = getAmount(id);
                if(_order > 1) _width = 0 + GameCore.stringWidth("" + getActionCost(id));
                _width += GameCore.stringWidth("" + _icon);
                if(_order > 2) _width += GameCore.stringWidth("" + getBonus(id));
            }
        }
        // Rankings show their rating; otherwise the shop list (menuType 2, set by refillSlot)
        // shows the full price and every other list the profit.
        int value = alt ? getRating(id) : menuType == 2 ? getPrice(id) : getProfit(id);
        int columnWidth;
        // Compact mode centres the row: from the width it subtracts 2-pixel gaps, one symbol per
        // column (plus one for the price), the digit widths and the price text, and halves the
        // rest as the left margin. The full card instead spaces columns at width / (_order + 1).
        if(flag) {
            columnWidth = (width
                    - (((_order << 1) - 1 - (flag2 ? 0 : 2)) << 1)
                    - symbolWidth * (flag2 ? _order + 1 : _order)
                    - _width
                    - (flag2 ? GameCore.stringWidth("" + value) : 0)) >> 1;
            slotWidth += columnWidth;
            _vLeft += (GameCore.lineHeight >= GameCore.resources[22].frameHeight(36) ? GameCore.lineHeight : GameCore.resources[22].frameHeight(36)) - GameCore.lineHeight;
        } else columnWidth = width / (_order + 1);

        if(!alt && !flag3 && !flag) {
            x += 5;
            int season = getRequiredClass(id);
            String seasonText = GameCore.getString(getEquipSlotStringId(id));
            // On short screens with the price shown, the season name is appended to the
            // growth-days text here; on tall screens it is drawn centred at the bottom instead.
            if (GameCore.screenHeight < GameCore.panelLimit && flag2)
                seasonText = seasonText + (!alt && !flag3 && season != -1 ? " (" + GameCore.getString(season + 366) + ")" : "");
            GameCore.drawText(graphics, GameCore.toChars(seasonText), x + 2 + iconWidth + 2 + 5, _vLeft, 20);
            x -= 5;
            _vLeft += GameCore.lineHeight;
        }
        if(flag2 && !flag3) {
            int _id = flag ? 39 : 17;
            x += 5;
            // The symbol is right-aligned within a symbolWidth cell at the walking x in compact
            // mode, or placed after the icon on the card.
            symbols.draw(
                    graphics,
                    _id,
                    flag ? slotWidth + symbolWidth - symbols.frameWidth(_id) : x + 2 + iconWidth + 2 + 5,
                    _vLeft + (flag ? GameCore.getBaselineOffset() - symbols.frameHeight(_id) : 0),
                    0
            );
            int _hAlign = slotWidth + (symbolWidth + 2);
            String _digits = "" + value;
            GameCore.drawText(
                    graphics,
                    GameCore.toChars(_digits),
                    flag ? _hAlign : x + 6 + (iconWidth << 1) + 5,
                    _vLeft,
                    20
            );
            // Moves the compact cursor past the number plus a 2-pixel gap, ready for the next
            // column.
            slotWidth = _hAlign + (GameCore.stringWidth(_digits) + 2);
            x -= 5;
        }
        int tagId = 801;
        if(!flag && !flag3) {
            _vLeft += flag2 && !flag3 ? rowHeight : rowHeight - GameCore.lineHeight;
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
            if(alt) tagId = 808;
            if(tagId != 806) _vLeft = GameCore.drawHeading(graphics, x, _vLeft, width, GameCore.measureRows(tagId, width) * GameCore.lineHeight, tagId, 17);
        }

        if(!alt && !flag3) {
            if(_order > 0) {
                int _num = 1;
                int _id;
                if(_order > 1) {
                    _id = flag ? 34 : 9;
                    symbols.draw(
                            graphics,
                            _id,
                            flag ? slotWidth + symbolWidth - symbols.frameWidth(_id) : x + columnWidth - iconWidth,
                            _vLeft + (flag ? GameCore.getBaselineOffset() - symbols.frameHeight(_id) : 0),
                            0
                    );
                    int _hAlign = slotWidth + (symbolWidth + 2);
                    GameCore.drawText(
                            graphics,
                            GameCore.toChars("" + getActionCost(id)),
                            flag ? _hAlign : x + columnWidth + 2,
                            _vLeft,
                            20
                    );
                    slotWidth = _hAlign + (GameCore.stringWidth("" + getActionCost(id)) + 2);
                    _num++;
                }
                // The amount icon's sheet and frame both depend on the kind and layout, from
                // getIconSheetId and getFrameId.
                SpriteSheet iconSheet = GameCore.resources[getIconSheetId(id, !flag)];
                iconSheet.draw(graphics, _iconId, flag ? slotWidth + symbolWidth - iconSheet.frameWidth(_iconId) : x + _num * columnWidth - iconWidth, _vLeft + (flag ? GameCore.getBaselineOffset() - iconSheet.frameHeight(_iconId) : 0), 0);
                int _hAlign = slotWidth + (symbolWidth + 2);
                GameCore.drawText(graphics, GameCore.toChars("" + _icon), flag ? _hAlign : x + _num * columnWidth + 2, _vLeft, 20);
                slotWidth = _hAlign + (GameCore.stringWidth("" + _icon) + 2);
                _num++;
                // The third column does not advance slotWidth because nothing is drawn after it.
                if(_order > 2) {
                    _id = flag ? 35 : 16;
                    symbols.draw(graphics, _id, flag ? slotWidth + symbolWidth - symbols.frameWidth(_id) : x + _num * columnWidth - iconWidth, _vLeft + (flag ? GameCore.getBaselineOffset() - symbols.frameHeight(_id) : 0), 0);
                    String _str = "" + getBonus(id);
                    GameCore.drawText(graphics, GameCore.toChars(_str), flag ? slotWidth + (symbolWidth + 2) : x + _num * columnWidth + 2, _vLeft, 20);
                }
                _vLeft += rowHeight;
            } else {
                if(!flag) {
                    String _b;
                    short[] _chars = GameCore.toChars((_b = getBonusText(id)));
                    // Draws the held-back heading only when the item has bonus text.
                    if(tagId == 806 && !_b.equals("")) {
                        _vLeft = GameCore.drawHeading(graphics, x, _vLeft, width, GameCore.measureRows(tagId, width) * GameCore.lineHeight, tagId, 17);
                        _vLeft += 2;
                    }
                    GameCore.drawTextBox(graphics, _chars, x, _vLeft, width, GameCore.lineHeight * GameCore.countLines(_chars, width), 0, 20);
                    _vLeft += GameCore.lineHeight * GameCore.countLines(_chars, width);
                }
            }
            if(!flag) {
                // getNoteText must run before hasBadge is read, since it resets and sets the flag
                // for this item.
                short[] _chars = GameCore.toChars(getNoteText(id));
                if(hasBadge) {
                    int bottomPadding = 7;
                    int _top = GameCore.drawHeading(graphics, x, _vLeft, width, GameCore.measureRows(805, width) * GameCore.lineHeight, 805, 17);
                    if(isSpecial(id)) {
                        // ItemTable.textBoxShown makes the note box draw once; later calls only draw the panel and
                        // move _vLeft.
                        if(!ItemTable.textBoxShown) {
                            GameCore.showTextBox(x, _top, width, GameCore.screenHeight - 34 - bottomPadding - _top, id - 10000 + 737, 20);
                            ItemTable.textBoxShown = true;
                        }
                    } else {
                        if(!ItemTable.textBoxShown) {
                            // The box reaches down to a fixed margin above the screen bottom,
                            // keeping one more line free when a season name will be drawn at the
                            // bottom of a tall screen.
                            GameCore.showTextBox(x, _top, width, (GameCore.screenHeight - 10 - bottomPadding - 34 - _top - (getRequiredClass(id) != -1 && (GameCore.screenHeight >= GameCore.panelLimit) ? GameCore.lineHeight : 0)), _chars, 20);
                            ItemTable.textBoxShown = true;
                        }
                    }
                    GameCore.drawTextPanel(graphics);
                    // Sets _vLeft to the box's bottom edge whether or not the box was drawn this
                    // time.
                    _vLeft = _top + (GameCore.screenHeight - 10 - bottomPadding - 34 - _top - (getRequiredClass(id) != -1 && (GameCore.screenHeight >= GameCore.panelLimit) ? GameCore.lineHeight : 0));
                }
            }
        }
        if(!flag) {
            int season = getRequiredClass(id);
            // Tall screens draw the season name here, centred by anchor 17, matching the space
            // kept free above.
            if(!alt && !flag3 && season != -1 && GameCore.screenHeight >= GameCore.panelLimit && flag2) {
                GameCore.drawText(graphics, GameCore.getText(season + 366), x + (width >> 1), _vLeft, 17);
                _vLeft += GameCore.lineHeight;
            }
            if(flag3) _vLeft += rowHeight;
            if(alt || flag3) {
                // Rankings and the flag3 variant end with a description read at id + 352 or id +
                // 783.
                short[] _text = alt ? GameCore.getText(id + 352) : GameCore.getText(id + 783);
                GameCore.drawTextBox(graphics, _text, x, _vLeft, width, GameCore.lineHeight * GameCore.countLines(_text, width - 10), 0, 20);
            }
        }
    }

    /**
     * Builds the note text and sets hasBadge when there is one. Specials and the five decay bases
     * return at once; bases 46 to 53 add a yield note, and a quality and category note may be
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
        // Only reached for a positive decay bonus; a zero bonus falls through with _value left at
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
            int _bonus = getBonus(id);
            if(_value > 0) {
                GameCore.setArg(12, _value + "");
                GameCore.setArg(13, _bonus + "");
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
            int _bonus = getBonus(id);
            if(_value > 0) {
                GameCore.setArg(12, _value + "");
                GameCore.setArg(13, _bonus + "");
                note += GameCore.getString(505) + "";
                hasBadge = true;
                _value = 0;
            }
        }
        _quality = id / 100 % 10;
        int _tier = id / 1000;
        // Quality 1 and 2 give 2, 5 or 10 for categories 2, 3 and 4, and quality 3 to 5 gives 1, 2
        // or 4. Quality 6 gives 1 or 2 for categories 3 and 4.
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
     * Visits day indexes 0 to 5 and joins each nonzero bonus with ", ". Base 75 uses string 371
     * with a day label, or 372 for index 5; base 74 uses 370; base 76 builds "+value name" from
     * string 162 + day for days 0 to 4. Code 2374 (base 74, quality 3, category 2) pays only on
     * day 2: 4 * 3 = 12.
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
    private static int getFrameId(int itemId, boolean mainIcon) {
        int[] _frameOrder = {0, 2, 3, 1, 4};
        switch(getCategoryKind(itemId)) {
            case 4:
                return (mainIcon ? 5 : 27) + _frameOrder[itemId % 100 - 41];
            case 7:
                return (mainIcon ? 5 : 27) + _frameOrder[itemId % 100 - 46];
            case 1:
            case 2:
                return mainIcon ? 24 : 36;
            case 3:
                return mainIcon ? 37 : 38;
            case 0:
            case 5:
                return mainIcon ? 7 : 33;
            case 6:
            case 8:
            default:
                return mainIcon ? 7 : 33;
        }
    }

    private static int getIconSheetId(int itemId, boolean mainIcon) {
        // Picks the sprite sheet for the amount icon: sheet 2 for kinds 4 and 7 on the full card,
        // sheet 22 otherwise.
        switch(getCategoryKind(itemId)) {
            case 4:
            case 7:
                return mainIcon ? 2 : 22;
            case 6:
            case 8:
            default:
                return 22;
        }
    }

    /**
     * Special codes are kind 0; regular codes are sorted by their crop kind, with kinds 9 and 12
     * ending in 6 and 7.
     */
    private static int getCategoryKind(int itemId) {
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
     * 7 show their harvest yield; kinds 6 and 8 show nothing.
     */
    private static int getAmount(int _id) {
        switch(getCategoryKind(_id)) {
            case 0:
                return PartyManager.getSkillRank(_id, menuSide);
            case 1:
                return getArmorValue(_id);
            case 2:
                return getGuardAmount(_id);
            case 4:
            case 7:
                return getEffectAmount(_id);
            case 3:
                return getEffectAmount(_id);
            case 5:
                return getEffectAmount(_id);
            case 8:
                return 0;
            case 6:
            default:
                return 0;
        }
    }

    /**
     * Adds an effect of kind 9 to the actor with count 2 * bonus + 1 and entries 100, yield,
     * targetId; base 48 in category 1 has bonus 11, so the count is 23.
     */
    private static void queueItem(int itemId, int targetId) {
        int _amount = getEffectAmount(itemId);
        int _defCount = 0;
        _defCount = (getBonus(itemId) << 1) + 1;
        int part = EquipmentTable.addEffect(EquipmentTable.currentPlayer, 9, _defCount, GameCore.toChars(getDisplayName(itemId)));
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
        byte _limit = menuType == 0 && category == 6 ? (byte)10 : PartyManager.inventoryCount;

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
     * Removes the entry at _i, shifts the later entries left and shrinks the count. If _i is
     * inside the trailing carried region, that region also shrinks: with 10 entries and offset 3,
     * removing index 8 leaves 9 entries and offset 2.
     */
    public static int takeSlot(int _i, int slot) {
        short removed = slots[slot][_i];
        if(_i >= slotCounts[slot] - slotCarryCounts[slot]) slotCarryCounts[slot]--;
        for(; _i < slotCounts[slot] - 1; _i++) slots[slot][_i] = slots[slot][_i + 1];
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
        byte[] _data = null;
        GameCore.beginRecord("ar", GameCore.recordTags);
        _data = GameCore.readRecord(37);
        GameCore.endRecord();
        // the entry count is followed by one unused byte
        int _offset = 2;
        // Each record that follows takes 8 bytes: base, quality and category shorts, packed with
        // makeCode, then the chance short.
        short n = (short)(_data[0] & 0xFF);
        offers = new short[n][2];
        for(int i = 0; i < n; i++) {
            short _code = GameCore.readShort(_data, _offset);
            _offset += 2;
            short _quality = GameCore.readShort(_data, _offset);
            _offset += 2;
            short _tier = GameCore.readShort(_data, _offset);
            _offset += 2;
            offers[i][0] = (short)makeCode(_code, _quality, _tier);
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
                // in 101 and 0 never passes. The row's base, quality and category feed pickItem
                // with the day filter off and the player's current growth days.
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
