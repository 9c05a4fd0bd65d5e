/*
 * Keeps two bounded display queues and a per-player effect store for a turn-based board. Up to 16
 * floating texts live as nine-short records in spriteData, with their strings in frameBuffers, and
 * up to 20 sprites are placed on a cell grid. Callers add texts with addSprite, advance them once
 * per tick with updateSprites, which ORs each text's dirty mask into dirtyFlags while it moves or
 * expires, and then draw them with drawSprites. Each player has ten effect slots: cellLevels gives
 * each slot's effect type, and cellCosts holds flat records (code, count, then count arguments)
 * that addEffectEntry appends to and getEffectValue reads by position. The hit, absorb, regen and
 * tick handlers walk a player's ten slots, pick the types they handle, and read that slot's
 * arguments to scale hits, heal, damage or absorb.
 */
import javax.microedition.lcdui.Graphics;

final class EquipmentTable {

    public static int bestRow;
    public static int bestCol;

    /**
     * Grid geometry read by addText; cell positions are measured from originX and from the bottom
     * edge originY + boardHeight.
     */
    private static int cellWidth;
    private static int cellHeight;
    private static int originX;
    private static int originY;
    /**
     * Board sprites; the first spriteCount entries are live and removeText nulls each slot it
     * frees.
     */
    private static Sprite[] sprites = new Sprite[20];
    private static short[][] frameBuffers = new short[16][];
    // nine shorts per floating text: font, color, x, y, dx, dy, steps left, delay, dirty mask
    private static short[] spriteData = new short[144];
    /**
     * Number of live floating-text records, from 0 to 16; record i starts at spriteData[i * 9] and
     * its string is frameBuffers[i].
     */
    private static int pendingBonuses = 0;
    private static int spriteCount;

    static void addSprite(short[] text, int font, int color, int x, int y, int dx, int dy, int ticks, int delay, int dirtyMask) {
        // The vertical band is top = (2 * screenHeight - 467) >> 1 and bottom = top + 224; for a
        // 320-pixel-high screen that gives 86 and 310.
        addSpriteClipped(text, font, color, x, y, dx, dy, ticks, delay, dirtyMask,
                Engine.screenHeight + (131 + (Engine.screenHeight - 374)) - 224 >> 1,
                (Engine.screenHeight + (131 + (Engine.screenHeight - 374)) - 224 >> 1) + 224);
    }

    private static void addSpriteClipped(short[] text, int font, int color, int x, int y, int dx, int dy, int ticks, int delay, int dirtyMask, int top, int bottom) {
        // A full queue drops the oldest text, index 0, so the new one always fits at the end.
        if (pendingBonuses == 16) {
            removeSprite(0);
        }

        int offset = pendingBonuses * 9;
        pendingBonuses++;
        frameBuffers[offset / 9] = text;
        // fontHeight depends on the current font, so the text's own font is selected for the
        // measurement and the caller's font is put back afterwards.
        int previousFont = Engine.currentFont;
        Engine.setFont(font);
        // shorten the movement so the text stays between top and bottom
        int steps = ticks;
        // Moving down, with y = 100, dy = 2, ticks = 100, fontHeight = 10 and bottom = 150, the
        // full run would end at 310, so steps becomes (150 - 100 - 10) / 2 = 20.
        if (dy > 0 && ticks * dy + y + Engine.fontHeight > bottom) {
            steps = (bottom - y - Engine.fontHeight) / dy;
        } else if (dy < 0 && y + ticks * dy < top) {
            steps = -(y - top) / dy;
        }

        Engine.setFont(previousFont);
        spriteData[offset] = (short) font;
        spriteData[offset + 1] = (short) color;
        spriteData[offset + 2] = (short) x;
        spriteData[offset + 3] = (short) y;
        spriteData[offset + 4] = (short) dx;
        spriteData[offset + 5] = (short) dy;
        spriteData[offset + 6] = (short) steps;
        spriteData[offset + 7] = (short) delay;
        spriteData[offset + 8] = (short) dirtyMask;
    }

    static void drawSprites(Graphics graphics) {
        for (int index = 0; index < pendingBonuses; index++) {
            int offset = index * 9;
            // A text still waiting out its delay is not drawn.
            if (spriteData[offset + 7] <= 0) {
                Engine.setFont(spriteData[offset]);
                Engine.setColor(spriteData[offset + 1]);
                int lines = Engine.countLines(frameBuffers[index], Engine.screenWidth);
                int height = lines * Engine.fontHeight;
                // The clip is reset to the full screen because earlier drawing may have left a
                // narrower clip that would cut the text.
                graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                // The box is one screen wide and starts half a screen left of the stored x, so
                // that x is the horizontal centre of the text.
                Engine.drawTextBox(graphics, frameBuffers[index], spriteData[offset + 2] - Engine.screenWidth / 2,
                        spriteData[offset + 3], Engine.screenWidth, height, 0, 3);
            }
        }
    }

    static void updateSprites() {
        for (int index = 0; index < pendingBonuses; index++) {
            int offset = index * 9;
            // The delay counts down first, and the text neither moves nor uses up steps until it
            // reaches zero.
            if (spriteData[offset + 7] > 0) {
                spriteData[offset + 7]--;
            } else {
                short dx = spriteData[offset + 4];
                short dy = spriteData[offset + 5];
                spriteData[offset + 2] += dx;
                spriteData[offset + 3] += dy;
                // Only a text that actually moved marks its areas dirty; a stationary one adds its
                // mask only when it expires.
                if (dx != 0 || dy != 0) {
                    dirtyFlags |= spriteData[offset + 8];
                }

                spriteData[offset + 6]--;
                // Steps start at the clipped count from addSpriteClipped, so a text moves steps +
                // 1 times before it is removed.
                if (spriteData[offset + 6] < 0) {
                    dirtyFlags |= spriteData[offset + 8];
                    removeSprite(index);
                }
            }
        }
    }

    private static void removeSprite(int index) {
        if (pendingBonuses > 0) {
            // Shifts every later nine-short record back by one record, keeping the live records
            // packed at the front.
            for (int position = 9 * (index + 1); position < 9 * pendingBonuses; position++) {
                spriteData[position - 9] = spriteData[position];
            }

            for (int entry = index + 1; entry < pendingBonuses; entry++) {
                frameBuffers[entry - 1] = frameBuffers[entry];
            }

            pendingBonuses--;
        }
    }

    static void clearSprites() {
        // Removing from the end means no records need to be shifted.
        while (pendingBonuses > 0) {
            removeSprite(pendingBonuses - 1);
        }
    }

    public static void addText(int column, int row, int frame, byte style) {
        // As with floating texts, a full list drops the oldest sprite.
        if (spriteCount == 20) {
            removeText(0);
        }

        // The sheet is loaded the first time it is needed and then shared by every sprite made
        // afterwards.
        if (Engine.spriteSheets[24] == null) {
            Engine.loadSpriteSheet(24);
        }

        Sprite sprite = new Sprite(Engine.spriteSheets[24]);
        // Rows count upward from the bottom edge; row 0 gets the top y originY + boardHeight -
        // cellHeight, so it sits in the lowest cell.
        sprite.setPosition(originX + column * cellWidth, originY + boardHeight - row * cellHeight - cellHeight);
        sprite.setFrame((short) frame);
        sprite.style = style;
        sprites[spriteCount] = sprite;
        spriteCount++;
    }

    private static void removeText(int index) {
        for (int entry = index + 1; entry < spriteCount; entry++) {
            sprites[entry - 1] = sprites[entry];
        }

        spriteCount--;
        sprites[spriteCount] = null;
    }

    private static void clearTexts() {
        while (spriteCount > 0) {
            sprites[spriteCount - 1] = null;
            spriteCount--;
        }
    }

    private static int boardRows;
    private static int boardHeight;

    private static int boardCols;

    private static boolean[] flags;

    public static int currentPlayer;
    public static int[] currentHp;
    public static int[] maxHp;
    public static int[][] charges;
    public static int[][] slotValues;
    public static int[] playerValues;
    public static int levelIndex;
    /**
     * Accumulated dirty masks, ORed in by updateSprites whenever a floating text moves or expires.
     */
    public static int dirtyFlags;

    /**
     * Effect type of each of a player's ten slots, indexed [player][slot]; the slot number is also
     * the key used to look up that slot's arguments in cellCosts.
     */
    public static int[][] cellLevels;
    private static int[][] cellStates;
    private static boolean[][] effectPermanent;
    /**
     * Per-player flat effect records: code, argument count, then the arguments; a code of -1 marks
     * free space for addEffectEntry.
     */
    private static int[][] cellCosts;

    // per hit: [0] kind, [1] amount
    private static int[][] pendingHits;

    public static int selY;
    /**
     * Also used as a player index, by applyBonusTick and applyPassiveHeal.
     */
    public static int activeSlot;
    private static int animTicks;

    private static int activeCount;

    /**
     * Turns an item type into effects on the player; addEffect returns the code that
     * addEffectEntry then appends values to, in the order the handlers read them.
     */
    private static void applyItem(int player, int itemType) {
        if (itemType == 0) {
            return;
        }
        switch (itemType) {
            case 1:
                playerValues[player] = -9999;
                return;
            case 2:
                {
                    // Every item's effects carry the text at index itemType + 87, so item 2 uses
                    // text 89.
                    int first = addEffect(player, 2, 0, Engine.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, first, 1);
                    addEffectEntry(player, first, 0);
                    addEffectEntry(player, first, 1);
                    int second = addEffect(player, 1, 0, Engine.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, second, 1);
                    addEffectEntry(player, second, 0);
                    addEffectEntry(player, second, 4);
                    return;
                }
            case 3:
                {
                    int effect = addEffect(player, 1, 0, Engine.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, effect, 1);
                    addEffectEntry(player, effect, 0);
                    addEffectEntry(player, effect, 1);
                    return;
                }
            case 4:
                {
                    int effect = addEffect(player, 26, 0, Engine.getText(itemType + 88 - 1), true);
                    // Values land at argument positions 0, 1 and so on in call order, so here 25
                    // becomes argument 0 and 10 becomes argument 1.
                    addEffectEntry(player, effect, 25);
                    addEffectEntry(player, effect, 10);
                    return;
                }
            case 5:
                {
                    int effect = addEffect(player, 3, 0, Engine.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, effect, 5);
                    addEffectEntry(player, effect, 0);
                    addEffectEntry(player, effect, 100);
                    return;
                }
            case 6:
                addEffectEntry(player, addEffect(player, 31, 0, Engine.getText(itemType + 88 - 1), true), 0);
                return;
            case 7:
                {
                    addEffect(player, 29, 0, Engine.getText(itemType + 88 - 1), true);
                    return;
                }
            case 8:
                {
                    int first = addEffect(player, 2, 0, Engine.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, first, 1);
                    addEffectEntry(player, first, 0);
                    addEffectEntry(player, first, 4);
                    int second = addEffect(player, 1, 0, Engine.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, second, 1);
                    addEffectEntry(player, second, 0);
                    addEffectEntry(player, second, 1);
                    return;
                }
            case 9:
                {
                    addEffectEntry(player, addEffect(player, 27, 0, Engine.getText(itemType + 88 - 1), true), -3);
                    int effect = addEffect(player, 28, 0, Engine.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, effect, 31);
                    addEffectEntry(player, effect, 3);
                    return;
                }
            case 10:
                {
                    int effect = addEffect(player, 30, 0, Engine.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, effect, 1);
                    addEffectEntry(player, effect, 0);
                    return;
                }
            case 11:
                addEffectEntry(player, addEffect(player, 12, 0, Engine.getText(itemType + 88 - 1), true), 75);
                return;
            case 12:
                {
                    int effect = addEffect(player, 3, 0, Engine.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, effect, 1);
                    addEffectEntry(player, effect, 0);
                    addEffectEntry(player, effect, 100);
                    return;
                }
            case 13:
                {
                    int first = addEffect(player, 32, 0, Engine.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, first, 1);
                    addEffectEntry(player, first, 0);
                    addEffectEntry(player, first, 64);
                    int second = addEffect(player, 32, 0, Engine.getText(itemType + 88 - 1), true);
                    addEffectEntry(player, second, 5);
                    addEffectEntry(player, second, 0);
                    addEffectEntry(player, second, 128);
                    return;
                }
            case 14:
                {
                    // This one effect takes no argument values.
                    addEffect(player, 33, 1, Engine.getText(itemType + 88 - 1), true);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Runs one pending hit through the effect in a single slot; depending on the slot type it
     * damages or heals the player, rewrites the hit's amount, or removes the effect.
     */
    private static void applyHitEffect(int slot, int player, int hitIndex) {
        int kind = pendingHits[hitIndex][0];
        int amount = pendingHits[hitIndex][1];
        switch (cellLevels[player][slot]) {
            case 1:
                {
                    int factor = getEffectValue(player, slot, 0);
                    int bonus = getEffectValue(player, slot, 1);
                    int mask = getEffectValue(player, slot, 2);
                    // Arguments 0, 1 and 2 are factor, bonus and a kind mask; for example amount
                    // 10, factor 2 and bonus 3 deal 23.
                    if ((kindMask(kind) & mask) != 0) {
                        applyDamage(player, factor * amount + bonus, false);
                        return;
                    }
                    break;
                }
            case 2:
                {
                    int factor = getEffectValue(player, slot, 0);
                    int bonus = getEffectValue(player, slot, 1);
                    int mask = getEffectValue(player, slot, 2);
                    if ((kindMask(kind) & mask) != 0) {
                        heal(player, factor * amount + bonus);
                        return;
                    }
                    break;
                }
            case 9:
                {
                    int percent = getEffectValue(player, slot, 0);
                    int bonus = getEffectValue(player, slot, 1);
                    int mask = getEffectValue(player, slot, 2);
                    int before = pendingHits[hitIndex][1];
                    // Scales the hit when the mask is -1 or overlaps the hit's kind and the kind
                    // is a damage kind, or when the mask is 63 and the kind is a damage kind or 8;
                    // amount 10, percent 50 and bonus -3 give 2.
                    if ((mask == -1 || (mask & kindMask(kind)) != 0) && isDamageKind(kind) || mask == 63 && (isDamageKind(kind) || kind == 8)) {
                        pendingHits[hitIndex][1] = pendingHits[hitIndex][1] * percent / 100 + bonus;
                    }
                    // a hit that did damage never drops to zero
                    if (before > 0 && pendingHits[hitIndex][1] <= 0) {
                        pendingHits[hitIndex][1] = 1;
                        return;
                    }
                    break;
                }
            case 17:
            case 18:
                // The effect is removed only when removesEffect accepts the hit's kind.
                if (removesEffect(kind)) {
                    int removedSlot = slot;
                    removeEffect(player, slot, true);
                    return;
                }
                break;
            case 32:
                {
                    int factor = getEffectValue(player, slot, 0);
                    int bonus = getEffectValue(player, slot, 1);
                    int mask = getEffectValue(player, slot, 2);
                    if ((kindMask(kind) & mask) != 0) {
                        heal(player, amount * factor + bonus);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Returns how much of the incoming damage the player's slots take up, using charge shields
     * (type 10) and full blocks (type 29).
     */
    private static int absorbDamage(int player, int damage) {
        int absorbed = 0;
        for (int slot = 0; slot < 10; slot++) {
            switch (cellLevels[player][slot]) {
                case 10:
                    {
                        int chargeIndex = getEffectValue(player, slot, 1);
                        int bonus = getEffectValue(player, slot, 2);
                        // Argument 1 chooses the charge, argument 3 is the percentage of damage
                        // covered and argument 2 is a flat bonus; damage 40, 50% and bonus 5 give
                        // a limit of 25.
                        int limit = damage * getEffectValue(player, slot, 3) / 100 + bonus;
                        // Absorbs the smaller of the charge and the limit; with a charge of 10
                        // against a limit of 25 it absorbs 10, and the shield is removed because
                        // it could not cover the limit.
                        if ((absorbed = charges[player][chargeIndex] <= limit ? charges[player][chargeIndex] : limit) < limit) {
                            int removedSlot = slot;
                            removeEffect(player, slot, true);
                        }
                        addCharge(player, chargeIndex, -absorbed);
                        break;
                    }
                case 29:
                    // Type 29 blocks the whole hit unless the player also has effect 24.
                    if (!hasEffect(player, 24)) {
                        absorbed += damage;
                    }
                    break;
                default:
                    break;
            }
        }
        return absorbed;
    }

    /**
     * Type-20 slots of the current player heal amount * percent / 100 + bonus; amount 50 at 20%
     * with no bonus heals 10, and non-positive results are skipped.
     */
    public static void applyRegen(int amount) {
        for (int slot = 0; slot < 10; slot++) {
            switch (cellLevels[currentPlayer][slot]) {
                case 20:
                    int percent = getEffectValue(currentPlayer, slot, 0);
                    int bonus = getEffectValue(currentPlayer, slot, 1);
                    int healed = amount * percent / 100 + bonus;
                    if (healed > 0) {
                        heal(currentPlayer, healed);
                    }
            }
        }

    }

    /**
     * Runs only for plantable items, and reads its type-21 slots from the row indexed by
     * activeSlot.
     */
    public static void applyBonusTick(int itemId) {
        if (!ItemDatabase.isPlantable(itemId)) {
            return;
        }

        for (int slot = 0; slot < 10; slot++) {
            switch (cellLevels[activeSlot][slot]) {
                case 21:
                    int percent = getEffectValue(activeSlot, slot, 0);
                    int bonus = getEffectValue(activeSlot, slot, 1);
                    // The damage scales with the current player's maximum HP; maxHp 200 at 5% with
                    // no bonus deals 10.
                    int damage = maxHp[currentPlayer] * percent / 100 + bonus;
                    if (damage > 0) {
                        applyDamage(currentPlayer, damage, false);
                    }
            }
        }
    }

    public static void applyPassiveHeal() {
        for (int slot = 0; slot < 10; slot++) {
            switch (cellLevels[currentPlayer][slot]) {
                case 22:
                    // Each type-22 slot of the current player deals the sum of its first two
                    // arguments as damage to the player indexed by activeSlot.
                    int damage = getEffectValue(currentPlayer, slot, 0) + getEffectValue(currentPlayer, slot, 1);
                    applyDamage(activeSlot, damage, false);
            }
        }

    }

    /**
     * For each type-26 slot, argument 0 is a percent chance to reset the player's HP to argument 1
     * and show two messages.
     */
    private static void trySpawnEffect(int player) {
        for (int slot = 0; slot < 10; slot++) {
            switch (cellLevels[player][slot]) {
                case 26:
                    int chance = getEffectValue(player, slot, 0);
                    int restoredHp = getEffectValue(player, slot, 1);
                    // Masking the sign bit keeps the random value non-negative, so the roll falls
                    // in 0 to 99 and a chance of 100 or more always succeeds.
                    if (0 + (Engine.random.nextInt() & Integer.MAX_VALUE) % 100 < chance) {
                        currentHp[player] = restoredHp;
                        Engine.setFont(0);
                        Engine.setColor(0);
                        // In landscape both messages mark dirty mask 3; otherwise they mark
                        // nothing.
                        int dirtyMask = Engine.screenHeight < Engine.screenWidth ? 3 : 0;
                        addSprite(Engine.getText(50), 1, 0, Engine.screenWidth >> 1,
                                Engine.screenHeight >> 1, 0, -1, 15, 0, dirtyMask);
                        // Font 1 is selected so that fontHeight, which sets the second message's
                        // offset two lines below the first, comes from that font.
                        Engine.setFont(1);
                        addSprite(Engine.getText(51), 0, 0, Engine.screenWidth >> 1,
                                (Engine.screenHeight >> 1) + (Engine.fontHeight << 1), 0, -1, 15, 0, dirtyMask);
                    }
            }
        }

    }

    /**
     * Draws icon frame 35 and the cell's level number side by side, centred within width and
     * sharing one bottom line.
     */
    public static void drawLevelBadge(Graphics graphics, int column, int row, int x, int y, int width) {
        SpriteSheet sheet = Engine.spriteSheets[22];
        short iconWidth = sheet.frameWidths[35];
        short iconHeight = sheet.frameHeights[35];
        int lineHeight = Engine.fontHeight >= iconHeight ? Engine.fontHeight : iconHeight;
        int level;
        short[] label;
        int labelWidth;
        // Cell states 1 and 2 map to level 1 and states 3 and 4 to level 2; state 0 gives level 0,
        // which shows text 381 instead of a number.
        if ((level = (cellStates[row][column] + 1) / 2) == 0) {
            label = Engine.getText(381);
            labelWidth = Engine.getTextWidth(381);
        } else {
            String text = "" + level;
            label = Engine.toText(text);
            labelWidth = Engine.getStringWidth(text);
        }

        // The icon, two label widths of padding and the label are centred together; width 100,
        // icon 16 and label 20 start the icon 30 pixels in.
        int left = x + (width - (iconWidth + 2 + labelWidth + 2)) / 2;
        int baseline = y + lineHeight;
        // Moves the text so its baseline lines up with the bottom of the icon.
        int textOffset = Engine.fontHeight - Engine.getBaselineOffset();
        sheet.drawFrame(graphics, 35, left, baseline - iconHeight, 0);
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
        Engine.drawText(graphics, label, left + iconWidth + 2, baseline + textOffset, 36);
    }


    /**
     * Appends value to the record for effectCode, or starts a new record at the first free code;
     * records are visited by jumping count + 2 cells at a time, within the first 100 cells.
     */
    public static void addEffectEntry(int player, int effectCode, int value) {
        for (int index = 0; index < 100; index++) {
            int code = cellCosts[player][index];       //  effect code slot
            // A free cell may hold a negative count, so it is treated as zero.
            int count = 0 >= cellCosts[player][index + 1] ? 0 : cellCosts[player][index + 1];   //  effect arg count slot
            // Skips a record that belongs to another code; adding count + 1 here plus the loop's
            // increment lands on the next record's code cell.
            if (code != -1 && code != effectCode) {
                index += count + 1;
            } else {
                // On an empty list, adding code 3 with 5 and then 0 leaves 3, 2, 5, 0 at the
                // front, and a later code starts at cell 4.
                cellCosts[player][index] = effectCode;
                count++;
                cellCosts[player][index + 1] = count;
                cellCosts[player][index + 1 + count] = value;
                break;
            }
        }

    }

    /**
     * Overwrites argument number argument of the record for effectCode, and does nothing if no
     * record with that code is found.
     */
    private static void setEffectValue(int player, int effectCode, int argument, int value) {
        if (effectCode != -1) {
            for (int index = 0; index < 100; index++) {
                int code = cellCosts[player][index];        //  effect code slot
                int count = cellCosts[player][index + 1];   //  effect arg count slot
                if (code == effectCode) {
                    cellCosts[player][index + 2 + argument] = value;
                    break;
                }

                index += count + 1;
            }
        }

    }

    /**
     * Reads argument number argument of the record for effectCode, with 0 meaning the first
     * appended value, and returns 0 when no record has that code.
     */
    private static int getEffectValue(int player, int effectCode, int argument) {
        int value = 0;

        for (int index = 0; index < 100; index++) {
            int code = cellCosts[player][index];        //  effect code slot
            int count = cellCosts[player][index + 1];   //  effect arg count slot
            if (code == effectCode) {
                value = cellCosts[player][index + 2 + argument];
                break;
            }

            index += count + 1;
        }

        return value;
    }

}
