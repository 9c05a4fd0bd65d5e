/*
 * Lays out, draws and drives a list menu whose rows are label cells held as glyph arrays.
 * configure must run first: it stores the item arrays, sizes rows and columns, places the scroll
 * arrows and their touch boxes, and clamps the scroll position. On each frame a caller runs
 * pollInput and then paint. pollInput turns pointer hits into injected key bits in the shared
 * GameCore key sets, then reads those keys to move cursor or scrollRow and to fire action codes.
 * paint draws the rows starting at scrollRow. The static fields, including the itemFlags badge
 * array, are shared by every menu, and menus coordinate focus with each other through
 * GameCore.menus.
 */
import javax.microedition.lcdui.Graphics;

// Scrollable menu widget.
// Modes 1 and 4: bordered button rows (mode 4 adds item details per row).
// Mode 0: bar-style rows.
// Modes 2 and 3: a single item flanked by arrows.
// Handles pointer hit-testing and key navigation.
final class PagedMenu {

    // -- Static Fields --

    static byte[] itemFlags;
    /**
     * Sheet used for the list scroll arrows, the compact-mode markers, the tiled background and
     * drawRowBarSprites; it is static, so every menu draws from the same sheet.
     */
    static SpriteSheet sprites;
    /**
     * Time of the last key-driven step, shared by all menus. Steps need 500 ms since this time,
     * and pollInput zeroes it when no key is held so that a fresh press acts at once.
     */
    private static long lastRepeatTime;
    /**
     * While set, a tap on a row does not inject the fire keys; pollInput clears it after its
     * pointer handling on every poll that gets that far.
     */
    public static boolean clickPending;
    /**
     * When false, a tap inside this menu takes focus from the other open menus; when true, the
     * others keep their focus.
     */
    public static boolean inTouchMode;
    /**
     * Set by select; the next fire press in pollInput then repaints the canvas and waits 100 ms
     * before it runs the action.
     */
    private static boolean repaintPending;
    /**
     * Position in GameCore.menus of the menu last tapped while inTouchMode was false.
     */
    public static int activeIndex;

    // -- Instance Fields --

    int cursor;
    /**
     * Per-item value handed to the mode 4 renderer chosen by itemTypes; it is indexed by item, not
     * by cell.
     */
    int[] itemValues;
    /**
     * Mode 4 detail renderer for each item: 0 uses ItemDatabase.draw, 1 uses
     * ItemTable.drawStatRow, and any other value draws a level badge.
     */
    private int[] itemTypes;
    /**
     * Action code for each item, run through GameCore.performAction on fire; a non-zero code makes
     * pollInput return -3.
     */
    private int[] actionCodes;
    /**
     * Action code for each item, run whenever the cursor moves, either through select or through a
     * key step.
     */
    private int[] secondaryActions;
    /**
     * Optional text colour for each cell, read with the same running index as cells.
     */
    int[] cellTextColors;
    private int[] itemIcons;
    /**
     * Left x of each column relative to left, with one more entry than there are columns, so
     * column c spans entries c to c+1. It stays null when there is one column, no icons and no
     * extra column.
     */
    private int[] columnOffsets;
    /**
     * Anchor for each column; when set, mode 1 draws each cell into a box as wide as its column
     * instead of as truncated text.
     */
    private int[] columnAnchors;
    private boolean[] itemChecked;
    /**
     * Label glyphs in row-major order, with columns entries per row; when null the menu neither
     * draws nor reacts to input.
     */
    private short[][] cells;
    /**
     * Fixed width for each column, or -1 to have the column measured from its text.
     */
    private int[] fixedColumnWidths;
    private byte mode;
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Centre points of the previous and next arrows, set by layout; in the compact modes they sit
     * left and right of the label rather than above and below it.
     */
    private int upArrowY;
    private int upArrowX;
    private int downArrowY;
    private int downArrowX;
    /**
     * Bit 0x10 pins the rows to the top when all items fit, instead of centring them vertically.
     */
    private int flags;
    private int leftPad;
    private int rightPad;
    /**
     * Vertical gap from top to the first row; it is also used to centre the rows and the arrow
     * area.
     */
    private int offsetY;
    /**
     * Rows drawn at once: at most itemCount, and exactly 1 in the compact modes.
     */
    private int visibleRows;
    private int columns;
    private int rowHeight;
    private int cellWidth;
    private int markerWidth;
    /**
     * Space between rows: 2 in the bordered modes 1 and 4, otherwise 1.
     */
    private int rowGap;
    private int itemCount;
    private int columnCount;
    /**
     * Index into GameCore.resources for item icons; the value 10 draws through GameCore.drawIcon
     * instead.
     */
    private int iconSet;
    /**
     * In modes 0, 2 and 3 this is the widest label in pixels, at least 80; in modes 1 and 4 it is
     * the row width. It sets the bar width, the compact arrow positions and the pointer hit width.
     */
    int labelWidth;
    /**
     * Index of the first visible item; clampScroll keeps the cursor inside the visible window.
     */
    private int scrollRow;
    private int[] itemTints;
    /**
     * Set by pollInput when that poll moved the cursor.
     */
    boolean changed;
    boolean focused = true;
    boolean active;
    /**
     * True only when there are cells and exactly one column; it lets key steps wrap from one end
     * of the list to the other.
     */
    private boolean wraps;
    private boolean hasScrollBar = false;
    private boolean scrolledBack = false;
    private boolean scrolledForward = false;
    /**
     * True only while select runs a secondary action.
     */
    boolean activating = false;
    /**
     * Cursor as it was when the current pointer press started, or -1 between presses;
     * non-touchable menus use it to require a tap on the row that was already selected.
     */
    private int lastCursorValue = -1;
    /**
     * Arrow touched on the last poll: -2 previous, -3 next, -1 none. It keeps a held arrow from
     * firing on every poll.
     */
    private byte lastArrowHit;
    private int arrowSize;
    /**
     * Key bits added by injectKeys; they are removed from the key sets again at the start of the
     * next pollInput.
     */
    private long injectedKeys;
    /**
     * When true, one tap on a row fires it; when false, the row must already be selected when the
     * press starts.
     */
    boolean touchable = true;
    /**
     * True while the pointer is over a row; in touchable list menus the cursor row is highlighted
     * only then.
     */
    private boolean hovering;
    /**
     * Top-left corners of the touch boxes for the previous and next arrows; each box is arrowSize
     * pixels square.
     */
    private int prevArrowX;
    private int nextArrowX;
    private int prevArrowY;
    private int nextArrowY;
    /**
     * Polls since the pointer went down; a held arrow repeats every 10 ticks.
     */
    private int pointerTicks;
    /**
     * Adds a 34-pixel column after the text columns. Tapping it on the selected row injects key
     * mask 2 instead of fire, and firing then leaves the cursor in place.
     */
    public boolean hasExtraColumn;

    // -- Methods --

    final void configure(int left, int top, int width, int height, byte mode,
                         int itemCount, int columnCount, short[][] cells, int[] itemIcons, boolean focused,
                         int iconSet, byte[] newItemFlags, int[] itemValues, int[] itemTypes,
                         boolean[] itemChecked, int[] actionCodes, int[] secondaryActions, boolean active,
                         int flags, int cursor, int[] columnAnchors, int[] fixedColumnWidths, boolean wrap,
                         int[] itemTints) {
        // Everything derived later (widths, rows, arrows, scroll) depends on the arrays and sizes
        // stored here, so configure must run before any other call. It sets the cursor to the
        // given value and leaves scrollRow as it was, for clampScroll to fit.
        this.hasScrollBar = false;

        // apply parameters
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.mode = mode;
        this.itemCount = itemCount;
        this.columnCount = columnCount;
        this.itemIcons = itemIcons;
        this.focused = focused;
        // itemFlags is static, so this replaces the badge flags for every menu.
        itemFlags = newItemFlags;
        this.itemTints = itemTints;
        this.cells = cells;
        this.cursor = 0;
        lastRepeatTime = System.currentTimeMillis();
        this.columnOffsets = null;
        this.iconSet = iconSet;
        this.actionCodes = actionCodes;
        this.secondaryActions = secondaryActions;
        // With icons but no flags, a zero-filled array is made, so paint finds flag 0 (no badge)
        // for each item.
        if (itemFlags == null && this.itemIcons != null) {
            itemFlags = new byte[this.itemCount];
            for (int index = 0; index < this.itemCount; index++)
                itemFlags[index] = 0;
        }
        // per-item arrays
        this.itemValues = itemValues;
        this.itemTypes = itemTypes;
        this.itemChecked = itemChecked;
        this.active = active;
        this.flags = flags;
        this.cursor = cursor;
        this.columnAnchors = columnAnchors;
        this.fixedColumnWidths = fixedColumnWidths;

        this.markerWidth = 1;
        if (this.mode == 1 || this.mode == 4)
            this.rowGap = 2;
        else
            this.rowGap = 1;

        // row and cell sizes
        computeWidths();
        this.leftPad = 1;
        this.rightPad = 1;
        // Columns share the inner width equally after 27 pixels are taken for icons; for example,
        // width 240 with icons and 2 columns gives (240 - 1 - 1 - 27) / 2 = 105.
        this.cellWidth = (this.width - this.leftPad - this.rightPad - (this.itemIcons != null ? 27 : 0)) / this.columnCount;
        // An inactive menu gets rows one pixel taller.
        int baseHeight = 33;
        if (!this.active)
            baseHeight++;

        // Mode 4 rows hold two text lines. With baseHeight 33 and lineHeight 20, the taller of 31
        // and 36 is taken and 2 is added, giving 38; mode 1 gives 31 and the other modes give 33.
        if (this.mode == 4)
            this.rowHeight = (baseHeight - 2 < 2 * (GameCore.lineHeight - 2) ? 2 * (GameCore.lineHeight - 2) : baseHeight - 2) + 2;
        else if (this.mode == 1)
            this.rowHeight = baseHeight - 2;
        else
            this.rowHeight = baseHeight;
        // The compact modes show one row, centred vertically.
        if (this.mode == 2 || this.mode == 3) {
            this.visibleRows = 1;
            this.offsetY = (this.height - this.rowHeight) >> 1;
        } else {
            // Rows that fit when each row but the last is followed by a gap: height 200, rowHeight
            // 33 and gap 1 give 201 / 34 = 5.
            this.visibleRows = (this.height + this.rowGap) / (this.rowHeight + this.rowGap);
            this.visibleRows = this.visibleRows <= this.itemCount ? this.visibleRows : this.itemCount;
            // When the items overflow, room is made for the arrows. With hasScrollBar, 34 pixels
            // go to a column on the right; otherwise 80 pixels of height are set aside, so height
            // 200 gives 121 / 34 = 3 rows and offsetY = (201 - 102) / 2 = 49.
            if (this.visibleRows < this.itemCount) {
                if (this.hasScrollBar && this.itemCount > this.visibleRows) {
                    this.rightPad += 34;
                    this.cellWidth -= 34;
                    if (this.mode != 0)
                        labelWidth -= 34;
                } else {
                    // leave room for the scroll arrows above and below
                    this.visibleRows = (this.height - 80 + this.rowGap) / (this.rowHeight + this.rowGap);
                    this.visibleRows = this.visibleRows <= this.itemCount ? this.visibleRows : this.itemCount;
                    this.offsetY = (this.height + this.rowGap - this.visibleRows * (this.rowHeight + this.rowGap)) / 2;
                }
            } else if ((this.flags & 0x10) != 0) {
                if (this.mode == 1 || this.mode == 4)
                    this.offsetY = this.rowGap;
                else
                    this.offsetY = 0;
            } else {
                // All items fit, so the block of rows is centred: 3 rows of 33 with gap 1 in
                // height 200 give (200 - 99 - 2) >> 1 = 49.
                this.offsetY = (this.height - this.visibleRows * this.rowHeight - (this.visibleRows - 1) * this.rowGap) >> 1;
            }
        }
        // column count and wrapping
        this.columns = this.columnCount;
        this.wraps = this.cells == null ? false : (this.columns == 1 ? true : false);

        // column layout
        int availableWidth = this.width;
        if (this.hasScrollBar)
            availableWidth -= 3;

        int totalColumns = this.columns;
        if (this.hasExtraColumn)
            totalColumns = this.columns + 1;

        // Column offsets are built when there is more than one column or an icon gutter; a single
        // column with no icons uses cellWidth in paint.
        if (totalColumns != 1 || this.itemIcons != null) {
            this.columnOffsets = new int[totalColumns + 1];
            int size = 0;
            int[] maxWidths = new int[totalColumns];
            for (int col = totalColumns - 1; col >= 0; col--)
                maxWidths[col] = 0;

            // cells is read row-major, with columns entries per row. Both branches need cells to
            // hold at least itemCount * columnCount entries. A fixedColumnWidths value of -1 means the
            // column is measured from its text.
            for (int cell = this.itemCount * this.columnCount - 1; cell >= 0; cell--) {
                int col = cell % this.columns;
                size = this.fixedColumnWidths == null || this.fixedColumnWidths[col] == -1 ? GameCore.measure(this.cells[cell]) : this.fixedColumnWidths[col];
                // Each measured width gets the one-pixel markerWidth added.
                size += this.markerWidth;
                if (size > maxWidths[col])
                    maxWidths[col] = size;
            }

            // The extra column is fixed at 34 pixels.
            if (this.hasExtraColumn)
                maxWidths[this.columns] = 34;

            size = 0;
            for (int col = 0; col < totalColumns; col++)
                size += maxWidths[col];

            // Icon gutter of 31 + leftPad + 3 + 1, which is 36 pixels with leftPad 1.
            int iconSpace = this.itemIcons == null ? 0 : 31 + this.leftPad + 3 + 1;
            // Example: two columns measured at 50 and 30, width 240, icons present: 240 - 1 - 1 -
            // 80 - 36 = 122 spare pixels, so column 0 becomes 172. The spare value is negative
            // when the text is wider than the menu.
            size = availableWidth - this.leftPad - this.rightPad - size - iconSpace;
            // the remaining space goes to the first column
            for (int col = 0; col <= 0; col++)
                maxWidths[col] += size;

            // Each offset is the gutter plus the widths of all earlier columns; the example above
            // gives offsets 36, 208 and 238.
            for (int col = totalColumns; col > 0; col--) {
                this.columnOffsets[col] = iconSpace;
                for (int prev = 0; prev < col; prev++)
                    this.columnOffsets[col] += maxWidths[prev];
            }

            this.columnOffsets[0] = iconSpace;
        }
        // layout places the arrows and calls updateArrows; clampScroll then fits scrollRow to the
        // new visibleRows.
        layout();
        clampScroll();
        this.arrowSize = 34;
        // updateArrows runs again now that arrowSize is 34, because the call inside layout used
        // the earlier arrowSize.
        updateArrows();
    }

    // Replaces the first ten labels in the compact modes (2 and 3).
    final void loadCells(String[] texts) {
        // Other modes keep their labels. texts and cells must both hold at least ten entries, and
        // widths and arrow positions are recomputed because the new labels may differ in size.
        if (mode != 2 && mode != 3) {
            return;
        }
        int i = 0;
        while (i < 10) {
            cells[i] = GameCore.toChars(texts[i]);
            i++;
        }
        computeWidths();
        layout();
    }

    /**
     * Moves the cursor to an item and scrolls it into view; the call is ignored when there are no
     * cells or the index is outside 0 to itemCount - 1. The new item's secondary action runs at
     * once, with activating true for the length of that call.
     */
    final void select(int index) {
        if (cells == null) {
            return;
        }
        if (index < 0 || index >= itemCount) {
            return;
        }
        this.cursor = index;
        // Makes the next fire press in pollInput repaint first.
        repaintPending = true;
        clampScroll();
        if (secondaryActions != null) {
            activating = true;
            GameCore.performAction(secondaryActions[cursor]);
            activating = false;
        }
    }

    final void setState(boolean active, boolean focused) {
        this.focused = focused;
        this.active = active;
    }

    final int getCursor() {
        return cursor;
    }

    /**
     * Sets the arrow centres from the current layout, then the matching touch boxes. In the
     * compact modes the previous arrow sits 6 pixels left of a labelWidth-wide label centred in
     * the cell, and the next arrow sits 6 pixels right of it.
     */
    private void layout() {
        if (mode == 2 || mode == 3) {
            upArrowX = (cellWidth >> 1) + left - leftPad - markerWidth - labelWidth / 2 - 6;
            upArrowY = top + offsetY;
            if (upArrowY < top) {
                upArrowY = top;
            }
            downArrowX = (cellWidth >> 1) + left + leftPad + markerWidth + labelWidth / 2 + 6;
            downArrowY = top + offsetY;
            if (downArrowY < top) {
                downArrowY = top;
            }
        } else if (visibleRows < itemCount) {
            if (hasScrollBar) {
                upArrowX = left + width - rightPad / 2;
                upArrowY = top + offsetY + 17;
                downArrowX = upArrowX;
                downArrowY = top + offsetY + visibleRows * (rowHeight + rowGap) - rowGap - 17;
            } else {
                upArrowX = left + width / 2;
                upArrowY = top + 17;
                downArrowX = left + width / 2;
                downArrowY = top + 2 * offsetY + visibleRows * (rowHeight + rowGap) - rowGap - 17;
            }
        } else {
            upArrowX = 0;
            upArrowY = 0;
            downArrowX = 0;
            downArrowY = 0;
        }
        updateArrows();
    }

    /**
     * Keeps scrollRow at most itemCount - visibleRows and moves it just far enough to show the
     * cursor. Example: 10 items, 4 rows, scrollRow 2, cursor 7: since 7 >= 6, scrollRow becomes 4
     * and items 4 to 7 show.
     */
    private void clampScroll() {
        if (cells != null) {
            if (scrollRow > itemCount - visibleRows) {
                scrollRow = itemCount - visibleRows;
            }
        } else {
            scrollRow = 0;
        }
        if (cursor < scrollRow) {
            scrollRow = cursor;
            // A cursor of -1, left behind by a fire press in pollInput, would make scrollRow
            // negative; the floor keeps it at 0.
            if (scrollRow < 0) {
                scrollRow = 0;
            }
        }
        if (cursor >= scrollRow + visibleRows) {
            scrollRow = cursor - (visibleRows - 1);
            if (scrollRow < 0) {
                scrollRow = 0;
            }
        }
    }

    /**
     * Modes 1 and 4 use the full menu width in landscape and the screen width otherwise.
     */
    private void computeWidths() {
        if (mode == 4 || mode == 1) {
            if (GameCore.screenHeight < GameCore.screenWidth) {
                labelWidth = width;
            } else {
                labelWidth = GameCore.screenWidth;
            }
            return;
        }
        // Starts below any real width so that the first label sets the maximum. It reads one label
        // per item from the start of cells, so the text modes expect one column.
        labelWidth = Integer.MIN_VALUE;
        // Font and colour are set first because stringWidth measures with the current font.
        GameCore.setFont(0);
        GameCore.setTextColor(0);
        for (int i = 0; i < itemCount; i++) {
            int textWidth = GameCore.stringWidth(GameCore.glyphsToString(cells[i]));
            if (labelWidth < textWidth) {
                labelWidth = textWidth;
            }
        }
        // Bars are never narrower than 80 pixels, even for an empty list.
        if (labelWidth < 80) {
            labelWidth = 80;
        }
    }

    // Renders the visible rows for the configured mode, with scroll arrows, icons and item badges.
    final void paint(Graphics g, int itemX) {
        // The clip is reset first because the drawing helpers narrow it.
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        // Compact menus draw nothing while GameCore.compactMenuState is 0.
        if (GameCore.compactMenuState == 0 && (mode == 2 || mode == 3)) {
            return;
        }
        // The bordered modes fill their whole rectangle with the background colour before drawing
        // the rows.
        if (mode == 1 || mode == 4) {
            g.setColor(0x15100D);
            g.fillRect(left, top, width, height);
        }
        int halfRow = rowHeight >> 1;
        int halfCell = cellWidth >> 1;
        GameCore.setTextColor(0);
        int textX = left + leftPad + markerWidth;
        if (cells != null) {
            if (canScrollUp() && (mode == 4 || mode == 1 || mode == 0))
                sprites.drawFrame(g, 49, upArrowX, upArrowY, 0);
            if (canScrollDown() && (mode == 4 || mode == 1 || mode == 0))
                sprites.drawFrame(g, 50, downArrowX, downArrowY, 0);

            // index walks cells row by row from the first visible item, so it advances by columns
            // for each row.
            int index = columns * scrollRow;
            int cellX = 0;
            int anchor = 0;
            for (int row = 0; row < visibleRows; row++) {
                int rowY = top + offsetY + row * (rowHeight + rowGap);
                // The last row's button reaches one extra gap down so that its bottom edge shows
                // below the row.
                int rowSpan = rowHeight + (row == visibleRows - 1 ? 2 * rowGap : rowGap);
                for (int col = 0; col < columns; col++) {
                    int colStart = col * cellWidth;
                    int colEnd = (col + 1) * cellWidth;
                    // With column offsets, column c uses its measured span instead of an equal
                    // cellWidth slice.
                    if (columnOffsets != null) {
                        colStart = columnOffsets[col];
                        colEnd = columnOffsets[col + 1];
                    }
                    if (cellTextColors != null)
                        GameCore.setTextColor(cellTextColors[index]);

                    if (cells[index] != null) {
                        switch (mode) {
                            // Mode 0 falls through into the compact case, so it also centres its
                            // text with anchor 3, at itemX when one is given.
                            case 0:
                                if (itemX != -1)
                                    textX = itemX;
                            case 2:
                            case 3:
                                if (itemX == -1)
                                    cellX = halfCell + textX + colStart;
                                else
                                    cellX = itemX;
                                anchor = 3;
                                break;
                            // The bordered modes draw from the column's left edge with anchor 6.
                            case 1:
                            case 4:
                                cellX = textX + colStart;
                                anchor = 6;
                                break;
                            default:
                                break;
                        }
                        // draw highlight on the selected row
                        if (row == cursor - scrollRow && (!touchable || hovering || isCompact())) {
                            switch (mode) {
                                case 0: {
                                    int barWidth = labelWidth + 12;
                                    drawRowBar(g, cellX - barWidth / 2, rowY + (rowHeight - 28) / 2, barWidth, focused, -1);
                                    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                                    break;
                                }
                                case 1:
                                    if (col == 0) {
                                        // Edge masks: 4 is the top only and 12 is top and bottom,
                                        // so only the last row gets a bottom edge. With a scroll
                                        // bar the button is 34 pixels narrower and gains the right
                                        // edge, giving 6 or 14.
                                        if (hasScrollBar && itemCount > visibleRows) {
                                            drawButton(g, 3, left, rowY - rowGap, width - 34, rowSpan, active ? 0x15100D : 0x664B4B, row == visibleRows - 1 ? 14 : 6, true, null, 0);
                                            break;
                                        }
                                        drawButton(g, 3, left, rowY - rowGap, width, rowSpan, active ? 0x15100D : 0x664B4B, row == visibleRows - 1 ? 12 : 4, true, null, 0);
                                    }
                                    break;
                                case 2: {
                                    int barWidth = labelWidth + 12;
                                    // Mode 2 highlights the cursor row with a sprite bar centred
                                    // on the label.
                                    drawRowBarSprites(g, cellX - barWidth / 2, rowY + (rowHeight - 28) / 2, barWidth, focused);
                                    break;
                                }
                                // Mode 3 marks the cursor with two frames placed 6 pixels outside
                                // the label.
                                case 3:
                                    sprites.drawFrame(g, 47, cellX - labelWidth / 2 - 6, rowY + halfRow, 0);
                                    sprites.drawFrame(g, 48, cellX + labelWidth / 2 + 6, rowY + halfRow, 0);
                                    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                                    break;
                                case 4:
                                    if (col == 0) {
                                        if (hasScrollBar && itemCount > visibleRows) {
                                            drawButton(g, 3, left, rowY - rowGap, width - 34, rowSpan, 0x664B4B, row == visibleRows - 1 ? 14 : 6, true, null, 0);
                                            break;
                                        }
                                        drawButton(g, 3, left, rowY - rowGap, width, rowSpan, 0x664B4B, row == visibleRows - 1 ? 12 : 4, true, null, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (mode) {
                                case 0: {
                                    int barWidth = labelWidth + 12;
                                    drawRowBar(g, cellX - barWidth / 2, rowY + (rowHeight - 28) / 2, barWidth, false, -1);
                                    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                                    break;
                                }
                                case 1:
                                    if (col == 0) {
                                        if (hasScrollBar && itemCount > visibleRows) {
                                            drawButton(g, 3, left, rowY - rowGap, width - 34, rowSpan, 0x15100D, row == visibleRows - 1 ? 14 : 6, true, null, 0);
                                            break;
                                        }
                                        drawButton(g, 3, left, rowY - rowGap, width, rowSpan, 0x15100D, row == visibleRows - 1 ? 12 : 4, true, null, 0);
                                    }
                                    break;
                                case 4:
                                    // Rows other than the cursor row in mode 4 use their own
                                    // colour, and are filled only when the item is checked.
                                    if (col == 0) {
                                        if (hasScrollBar && itemCount > visibleRows) {
                                            // itemChecked, itemTypes, itemValues and itemIcons are
                                            // indexed per row, not per cell, so they need
                                            // itemCount entries.
                                            drawButton(g, 3, left, rowY - rowGap, width - 34, rowSpan, itemChecked[scrollRow + row] ? 0x2C2B37 : 0x15100D, row == visibleRows - 1 ? 14 : 6, itemChecked[scrollRow + row], null, 0);
                                            break;
                                        }
                                        drawButton(g, 3, left, rowY - rowGap, width, rowSpan, itemChecked[scrollRow + row] ? 0x2C2B37 : 0x15100D, row == visibleRows - 1 ? 12 : 4, itemChecked[scrollRow + row], null, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (mode == 3) {
                            GameCore.setFont(0);
                            GameCore.setTextColor(1);
                        } else {
                            GameCore.setFont(0);
                            GameCore.setTextColor(0);
                        }
                        // Mode 4 centres the label on the screen. The label is truncated to twice
                        // the distance from left plus the larger of columnOffsets[0] and 34 to the
                        // screen centre, less 34 with a scroll bar; the detail drawn below it
                        // depends on itemTypes.
                        if (mode == 4) {
                            int textWidth;
                            if (columnOffsets != null)
                                textWidth = ((GameCore.screenWidth >> 1) - left - (columnOffsets[0] >= 34 ? columnOffsets[0] : 34) << 1) - (hasScrollBar && itemCount > visibleRows ? 34 : 0);
                            else
                                textWidth = cellWidth;
                            GameCore.drawText(g, ItemDatabase.truncateChars(cells[index], textWidth), (GameCore.screenWidth - (hasScrollBar && itemCount > visibleRows ? 34 : 0)) >> 1, rowY + halfRow, 33);
                            if (itemTypes[scrollRow + row] == 0) {
                                ItemDatabase.draw(g, itemValues[scrollRow + row], (GameCore.screenWidth - labelWidth) / 2 - ((hasScrollBar && itemCount > visibleRows ? 34 : 0) >> 1), (rowY - 2) + halfRow, labelWidth, false, true, GameCore.gameState != 70, false);
                            } else if (itemTypes[scrollRow + row] == 1) {
                                int statX = left + leftPad + 3 + 1 + 24;
                                ItemTable.drawStatRow(g, itemValues[scrollRow + row], (GameCore.screenWidth - labelWidth) / 2 - ((hasScrollBar && itemCount > visibleRows ? 34 : 0) >> 1), rowY + halfRow, labelWidth, true, statX);
                            } else {
                                // The badge variant is 1 when the cursor of the first open menu is
                                // above 1, and 0 otherwise.
                                EquipmentTable.drawLevelBadge(g, itemValues[scrollRow + row], GameCore.menus[0].getCursor() > 1 ? 1 : 0, (GameCore.screenWidth - labelWidth) / 2, (rowY - 2) + halfRow, labelWidth);
                            }
                        } else if (mode == 1) {
                            // A tint of 2 selects text colour 2, and any other tint except -1
                            // selects colour 1; the colour is set back to 0 after the cell.
                            if (itemTints != null && itemTints[index] != -1) {
                                switch (itemTints[index]) {
                                    case 1:
                                        GameCore.setFont(0);
                                        GameCore.setTextColor(1);
                                        break;
                                    case 2:
                                        GameCore.setFont(0);
                                        GameCore.setTextColor(2);
                                        break;
                                    default:
                                        GameCore.setFont(0);
                                        GameCore.setTextColor(1);
                                        break;
                                }
                            }

                            int textWidth;
                            if (columnOffsets != null)
                                textWidth = (GameCore.screenWidth >> 1) - left - (columnOffsets[0] >= 34 ? columnOffsets[0] : 34) << 1;
                            else
                                textWidth = cellWidth;
                            if (columnAnchors != null) {
                                GameCore.drawTextBox(g, cells[index], cellX, rowY, colEnd - colStart, rowHeight, 0, columnAnchors[col]);
                            } else {
                                GameCore.drawText(g, ItemDatabase.truncateChars(cells[index], textWidth), cellX, rowY + halfRow, anchor);
                            }
                            if (itemTints != null && itemTints[index] != -1) {
                                GameCore.setFont(0);
                                GameCore.setTextColor(0);
                            }
                        } else {
                            // The other modes draw the whole label at the computed point, shifted
                            // right by leftPad.
                            GameCore.drawText(g, cells[index], cellX + leftPad, rowY + halfRow, anchor);
                        }
                        GameCore.setFont(0);
                        GameCore.setTextColor(0);
                    }
                    index++;
                }
                // The extra-column marker is drawn only on the cursor row, centred in the column's
                // span.
                if (hasExtraColumn && row == cursor - scrollRow) {
                    int columnStart = columnOffsets[columns];
                    int columnSpan = columnOffsets[columns + 1] - columnStart;
                    int columnX = columnStart + left;
                    GameCore.resources[12].drawFrame(g, 61, columnX + (columnSpan - GameCore.resources[12].frameWidth(61) >> 1), rowY + (rowHeight - GameCore.resources[12].frameHeight(61) >> 1), 0);
                }
                // Icons are looked up per item; -1 means the row has no icon.
                if (itemIcons != null && itemIcons[scrollRow + row] != -1) {
                    if (iconSet == 10) {
                        GameCore.drawIcon(g, itemIcons[scrollRow + row], left + leftPad + 3 + 1, rowY + halfRow - 12);
                    } else {
                        GameCore.resources[iconSet].drawFrameWithFlag(g, itemIcons[scrollRow + row], left + leftPad + 3 + 1, rowY + halfRow - 13, 0, false);
                    }
                    // draw the item flag badge over the icon
                    if (itemFlags != null) {
                        int badgeX = left + leftPad + 3 + 1 + 6;
                        int badgeY = rowY + halfRow - 12 + 6;
                        // Flags 1 and 2 select different badge frames; other values draw no badge.
                        if (itemFlags[scrollRow + row] == 1) {
                            GameCore.resources[12].drawFrameWithFlag(g, 23, badgeX, badgeY, 0, false);
                        } else if (itemFlags[scrollRow + row] == 2) {
                            GameCore.resources[12].drawFrameWithFlag(g, 51, badgeX, badgeY, 0, false);
                        }
                    }
                }
            }
            GameCore.setTextColor(0);
        }
    }

    // Processes pointer and key navigation; returns the cursor index, -1 when inactive,
    // or -3 when the triggered action code is non-zero.
    final int pollInput() {
        // A menu without cells reports -1 and ignores input.
        if (cells == null) {
            return -1;
        }
        scrolledBack = false;
        scrolledForward = false;
        // Zeroing the repeat time lets the next key press act at once instead of waiting out the
        // 500 ms delay.
        if (!GameCore.anyKeyHeld()) {
            lastRepeatTime = 0L;
        }
        int previous = cursor;
        if (injectedKeys != 0L) {
            // Keys injected by injectKeys last exactly one poll. XOR with all ones is the bitwise
            // NOT, so this clears only the injected bits from the down, pressed and released sets.
            GameCore.keysDown &= injectedKeys ^ 0xffffffffffffffffL;
            GameCore.keysPressed &= injectedKeys ^ 0xffffffffffffffffL;
            GameCore.keysReleased &= injectedKeys ^ 0xffffffffffffffffL;
            injectedKeys = 0L;
        }
        // pointerTicks restarts whenever the pointer state is 0.
        if (GameCore.pointerState == 0) {
            pointerTicks = 0;
        }
        hovering = false;
        // Pointer states 1, 2 and 3 count as pointer activity. Only state 3 can fire a row, and
        // the arrows act only in states 1 and 2.
        if (GameCore.pointerState == 3 || GameCore.pointerState == 1 || GameCore.pointerState == 2) {
            // Records the cursor at the start of the press, before any row hit moves it.
            if (lastCursorValue == -1) {
                lastCursorValue = cursor;
            }
            int px = GameCore.pointerX;
            int py = GameCore.pointerY;
            // A press strictly inside the menu rectangle focuses this menu; a press outside leaves
            // an unfocused menu to return -1 below.
            if (px > left && px < left + width && py > top && py < top + height) {
                if (!inTouchMode) {
                    for (int i = 0; i < GameCore.openMenuCount; i++) {
                        // A list menu leaves compact menus focused, while a compact menu unfocuses
                        // all menus, itself included, before refocusing itself below.
                        if (isCompact() || !GameCore.menus[i].isCompact()) {
                            GameCore.menus[i].focused = false;
                        }
                        if (this == GameCore.menus[i]) {
                            activeIndex = i;
                        }
                    }
                }
                focused = true;
                GameCore.softKeyFocus = -1;
            }
            if (!focused) {
                return -1;
            }
            // Gives -2 when the pointer is strictly inside the previous arrow's box, else -3 when
            // it is inside the next arrow's box, else 0; the previous box wins where the two
            // overlap.
            int arrowHit = (px <= prevArrowX || px >= prevArrowX + arrowSize || py <= prevArrowY || py >= prevArrowY + arrowSize) ? px <= nextArrowX || px >= nextArrowX + arrowSize || py <= nextArrowY || py >= nextArrowY + arrowSize ? 0 : -3 : -2;
            if (arrowHit != 0 && GameCore.pointerState != 3) {
                switch (arrowHit) {
                case -2:
                    // A held arrow fires on first contact and then every 10 polls. Compact menus
                    // step left or right; list menus step up or down only while they can scroll.
                    if (lastArrowHit != -2 || pointerTicks % 10 == 0) {
                        if (isCompact()) {
                            injectKeys(GameCore.KEY_LEFT, GameCore.KEY_LEFT);
                        } else if (canScrollUp()) {
                            injectKeys(GameCore.KEY_UP, GameCore.KEY_UP);
                        }
                        lastArrowHit = -2;
                    }
                    break;

                case -3:
                    if (lastArrowHit != -3 || pointerTicks % 10 == 0) {
                        if (isCompact()) {
                            injectKeys(GameCore.KEY_RIGHT, GameCore.KEY_RIGHT);
                        } else if (canScrollDown()) {
                            injectKeys(GameCore.KEY_DOWN, GameCore.KEY_DOWN);
                        }
                        lastArrowHit = -3;
                    }
                    break;

                default:
                    break;
                }
            } else if (!isCompact()) {
                int rowsTop = top + offsetY;
                int rowsHeight = visibleRows * (rowHeight + rowGap) - rowGap;
                int hitRow = -1;
                int rowStride = rowHeight + rowGap;
                // A hit needs the pointer on a row, not in a gap. With stride 34 and rowHeight 33,
                // an offset of 70 gives 70 % 34 = 2, so the hit is row 2 + scrollRow; an offset of
                // 33 falls in the gap.
                if (py >= rowsTop && py <= rowsTop + rowsHeight && (py - rowsTop) % rowStride >= 0 && (py - rowsTop) % rowStride < rowHeight) {
                    hitRow = (py - rowsTop) / rowStride + scrollRow;
                }
                // List modes accept any x across labelWidth from left; the text modes accept the
                // centred label plus 6 pixels on each side.
                int hitLeft = mode == 4 || mode == 1 ? left : (cellWidth >> 1) + left - leftPad - markerWidth - labelWidth / 2 - 6;
                int hitWidth = labelWidth;
                if (mode != 1 && mode != 4) {
                    hitWidth += 12;
                }
                int hitColumn = -1;
                if (px > hitLeft && px < hitLeft + hitWidth) {
                    hitColumn = 0;
                }
                hovering = hitRow >= 0 && hitColumn >= 0;
                lastArrowHit = -1;
                if (hitRow != -1 && hitColumn != -1) {
                    // Any row hit selects that row and runs its secondary action, even while the
                    // press is still held.
                    select(hitRow);
                    if (GameCore.pointerState == 3) {
                        // Touchable menus fire on the tap unless clickPending or active is set.
                        // Other menus fire only when the row was already selected when the press
                        // began: with cursor 2, a tap on row 2 fires, while a tap on row 4 only
                        // selects it.
                        if (touchable) {
                            if (hasExtraColumn && hitRow == cursor && isInExtraColumn(px)) {
                                injectKeys(2L, 2L);
                            } else if (!clickPending && !active) {
                                injectKeys(GameCore.KEY_LEFT_SOFT | GameCore.KEY_FIRE, GameCore.KEY_LEFT_SOFT | GameCore.KEY_FIRE);
                            }
                        } else if (lastCursorValue == cursor && hitRow == cursor && hitColumn == 0) {
                            if (hasExtraColumn && hitRow == cursor && isInExtraColumn(px)) {
                                injectKeys(2L, 2L);
                            } else if (!clickPending) {
                                injectKeys(GameCore.KEY_LEFT_SOFT | GameCore.KEY_FIRE, GameCore.KEY_LEFT_SOFT | GameCore.KEY_FIRE);
                            }
                        }
                        // Clears the recorded cursor so that the next press records a new one.
                        lastCursorValue = -1;
                    }
                }
            }
            pointerTicks++;
        } else {
            lastArrowHit = -1;
            if (!focused) {
                return -1;
            }
        }
        clickPending = false;
        // An up step needs 500 ms since the last step. List menus scroll the window by one row
        // without moving the cursor; compact menus move the cursor when left is released.
        if ((!isCompact() && (GameCore.isKeyPressed(GameCore.KEY_UP) || GameCore.keyHeld(GameCore.KEY_UP)) && System.currentTimeMillis() - lastRepeatTime >= 500L) || (isCompact() && System.currentTimeMillis() - lastRepeatTime >= 500L && GameCore.keyReleased(GameCore.KEY_LEFT))) {
            lastRepeatTime = System.currentTimeMillis();
            scrolledBack = true;
            if (!isCompact()) {
                scrollRow--;
                if (scrollRow < 0) {
                    // Wrapping jumps to the last full window; otherwise the window stops at the
                    // top.
                    if (wraps) {
                        scrollRow = itemCount - visibleRows;
                    } else {
                        scrollRow = 0;
                    }
                }
            } else {
                // Compact wrapping turns cursor -1 into itemCount - 1.
                if (wraps) {
                    cursor--;
                    if (cursor < 0) {
                        cursor += itemCount;
                    }
                } else if (cursor > 0) {
                    cursor--;
                }
                clampScroll();
            }
            lastCursorValue = cursor;
        }
        if ((!isCompact() && (GameCore.isKeyPressed(GameCore.KEY_DOWN) || GameCore.keyHeld(GameCore.KEY_DOWN)) && System.currentTimeMillis() - lastRepeatTime >= 500L) || (isCompact() && System.currentTimeMillis() - lastRepeatTime >= 500L && GameCore.keyReleased(GameCore.KEY_RIGHT))) {
            lastRepeatTime = System.currentTimeMillis();
            scrolledForward = true;
            if (!isCompact()) {
                scrollRow++;
                // Past the end, wrapping returns to the top; otherwise the last full window stays.
                if (scrollRow + visibleRows > itemCount) {
                    if (wraps) {
                        scrollRow = 0;
                    } else {
                        scrollRow = itemCount - visibleRows;
                    }
                }
            } else {
                if (wraps) {
                    cursor++;
                    if (cursor >= itemCount) {
                        cursor -= itemCount;
                    }
                } else if (cursor < itemCount - 1) {
                    cursor++;
                }
                clampScroll();
            }
            lastCursorValue = cursor;
        }
        changed = cursor != previous;
        // Fire acts only on a poll that left the cursor where it started.
        if (actionCodes != null && GameCore.isKeyPressed(GameCore.KEY_LEFT_SOFT | GameCore.KEY_FIRE) && !changed) {
            // After a select, the canvas is repainted and the thread sleeps 100 ms before the
            // action runs.
            if (repaintPending) {
                GameCore.canvas.repaint();
                repaintPending = false;
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
            }

            GameCore.performAction(actionCodes[cursor]);

            int chosen = cursor;
            // Without an extra column the cursor is set to -1 after firing; with one it stays on
            // the chosen item.
            if (!hasExtraColumn)
                cursor = -1;

            return actionCodes[chosen] != 0 ? -3 : chosen;
        }
        // A key step runs the new item's secondary action and returns -3 when that code is
        // non-zero.
        if (secondaryActions != null && (scrolledBack || scrolledForward)) {
            GameCore.performAction(secondaryActions[cursor]);
            return secondaryActions[cursor] != 0 ? -3 : cursor;
        }
        return cursor;
    }

    private boolean isInExtraColumn(int x) {
        // The bounds are strict, so the column's edges themselves count as outside it.
        if (x > left + columnOffsets[columns] && x < left + columnOffsets[columns + 1])
            return true;
        return false;
    }

    final boolean canScrollUp() {
        // True when wrapping with more items than rows, or when scrollRow is above 0.
        return !(!(wraps && visibleRows < itemCount) && scrollRow <= 0);
    }

    final boolean canScrollDown() {
        // Also true while cells remain past the window, counted in cells: (scrollRow +
        // visibleRows) * columns is below cells.length.
        return !(!(wraps && visibleRows < itemCount) && (scrollRow + visibleRows) * columns >= cells.length);
    }

    /**
     * Fills an area with 80 by 40 tiles of frame 22 from sprites, clipped to the area, then
     * restores the full-screen clip.
     */
    public static void paintTiledBackground(Graphics g, int y, int areaWidth, int areaHeight) {
        g.setClip(0, y, areaWidth, areaHeight);
        for (int tileX = 0; tileX < areaWidth; tileX += 80) {
            for (int tileY = 0; tileY < areaHeight; tileY += 40)
                sprites.drawFrame(g, 22, tileX, y + tileY, 0);
        }
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }

    // edges: 1 = left, 2 = right, 4 = top, 8 = bottom
    public static void drawButton(Graphics g, int style, int x, int y, int w, int h, int color, int edges, boolean fill, short[] text, int textAlign) {
        int horizontalEdge;
        int verticalEdge;
        int topLeft;
        int topRight;
        int bottomLeft;
        int bottomRight;
        switch (style) {
            case 0:
                horizontalEdge = 1;
                verticalEdge = 0;
                topLeft = 2;
                topRight = 3;
                bottomLeft = 4;
                bottomRight = 5;
                break;

            case 2:
                horizontalEdge = 6;
                verticalEdge = 7;
                topLeft = 8;
                topRight = 9;
                bottomLeft = 10;
                bottomRight = 11;
                break;

            case 3:
                horizontalEdge = 56;
                verticalEdge = 57;
                topLeft = 52;
                topRight = 53;
                bottomLeft = 54;
                bottomRight = 55;
                break;

            case 4:
                horizontalEdge = 4;
                verticalEdge = 5;
                topLeft = 0;
                topRight = 1;
                bottomLeft = 2;
                bottomRight = 3;
                break;

            case 5:
                horizontalEdge = 10;
                verticalEdge = 11;
                topLeft = 6;
                topRight = 7;
                bottomLeft = 8;
                bottomRight = 9;
                break;

            default:
                horizontalEdge = 12;
                verticalEdge = 13;
                topLeft = 14;
                topRight = 15;
                bottomLeft = 16;
                bottomRight = 17;
                break;
        }

        SpriteSheet sheet = GameCore.resources[12];
        if (style == 4 || style == 5) {
            sheet = GameCore.resources[432];
        }

        g.setClip(x, y, w, h);

        if (fill) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }

        short edgeWidth = sheet.frameWidths[horizontalEdge];
        short edgeHeight = sheet.frameHeights[horizontalEdge];
        short sideWidth = sheet.frameWidths[verticalEdge];
        short sideHeight = sheet.frameHeights[verticalEdge];

        if ((edges & 4) != 0 || (edges & 8) != 0) {
            int edgeX = x;
            // w / edgeWidth + 1 tiles cover the width and the overhang is clipped; for example, w
            // 100 with 30-pixel tiles draws 4 tiles.
            for (int n = 0; n <= w / edgeWidth; n++) {
                if ((edges & 4) != 0) {
                    sheet.drawFrame(g, horizontalEdge, edgeX, y, 0);
                }
                if ((edges & 8) != 0) {
                    sheet.drawFrame(g, horizontalEdge, edgeX, (y + h) - edgeHeight, 0);
                }
                edgeX += edgeWidth;
            }
        }

        if ((edges & 1) != 0 || (edges & 2) != 0) {
            int edgeY = y;
            for (int n = 0; n <= h / sideHeight; n++) {
                if ((edges & 1) != 0) {
                    sheet.drawFrame(g, verticalEdge, x, edgeY, 0);
                }
                if ((edges & 2) != 0) {
                    sheet.drawFrame(g, verticalEdge, (x + w) - sideWidth, edgeY, 0);
                }
                edgeY += sideHeight;
            }
        }

        if ((edges & 1) != 0 && (edges & 4) != 0) {
            sheet.drawFrame(g, topLeft, x, y, 0);
        }
        if ((edges & 2) != 0 && (edges & 4) != 0) {
            sheet.drawFrame(g, topRight, x + w, y, 0);
        }
        if ((edges & 1) != 0 && (edges & 8) != 0) {
            sheet.drawFrame(g, bottomLeft, x, y + h, 0);
        }
        if ((edges & 2) != 0 && (edges & 8) != 0) {
            sheet.drawFrame(g, bottomRight, x + w, y + h, 0);
        }

        if (text != null) {
            // Text is inset by the side width, at least 5 pixels, on the left and right, and by 5
            // pixels at the top and bottom.
            GameCore.drawTextBox(g, text, x + (sideWidth >= 5 ? sideWidth : 5), y + 5, w - ((sideWidth >= 5 ? sideWidth : 5) << 1), h - 10, 0, textAlign);
        }

        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }

    /**
     * Draws length one-pixel columns, each 30 high, blending each channel linearly from fromColor
     * toward toColor. Red from 0 to 255 over 4 columns gives 0, 63, 127 and 191, so toColor itself
     * is not reached; length 0 draws nothing and performs no division.
     */
    public static void drawGradient(Graphics g, int x, int y, int length, int fromColor, int toColor) {
        int fromRed = fromColor >> 16 & 0xff;
        int fromGreen = fromColor >> 8 & 0xff;
        int fromBlue = fromColor & 0xff;
        int toRed = toColor >> 16 & 0xff;
        int toGreen = toColor >> 8 & 0xff;
        int toBlue = toColor & 0xff;

        for (int i = 0; i < length; i++) {
            int red = (toRed * i + fromRed * (length - i)) / length;
            int green = (toGreen * i + fromGreen * (length - i)) / length;
            int blue = (toBlue * i + fromBlue * (length - i)) / length;
            g.setColor(red << 16 | green << 8 | blue);
            g.fillRect(x, y, 1, 30);
            x++;
        }
    }

    /**
     * Modes 2 and 3 show one item between left and right arrows instead of a list.
     */
    public final boolean isCompact() {
        return mode == 2 || mode == 3;
    }

    // Injects a synthetic key press; it is cleared again on the next poll.
    private void injectKeys(long keys, long unused) {
        // The mask is mapped through GameCore.mapKeyMask and set in the pressed, down and released
        // sets at once, so a check against any of the three sets sees it.
        injectedKeys = GameCore.mapKeyMask(keys);
        GameCore.keysPressed |= injectedKeys;
        GameCore.keysDown |= injectedKeys;
        GameCore.keysReleased |= injectedKeys;
    }

    /**
     * Draws a bar 28 pixels high and barWidth wide: end caps at both ends, tiled top, bottom and
     * middle strips clipped to the bar, then end frames that depend on the highlight, and
     * optionally text by id centred with anchor 3.
     */
    public static void drawRowBar(Graphics g, int x, int y, int barWidth, boolean highlighted, int textId) {
        SpriteSheet sheet = GameCore.resources[12];
        short segmentWidth = sheet.frameWidths[28];
        // The tile count covers the bar width plus two cap widths, and one more tile is drawn for
        // the remainder, which the clip trims.
        int segments = (barWidth + (sheet.frameWidths[33] << 1)) / segmentWidth;
        int segmentX = x;

        sheet.drawFrame(g, 33, x, y + 14, 0);
        sheet.drawFrame(g, 34, x + barWidth, y + 14, 0);

        g.setClip(x, y, barWidth, 28);
        for (int n = 0; n < segments + 1; n++) {
            sheet.drawFrame(g, 28, segmentX, y, 0);
            sheet.drawFrame(g, 29, segmentX, y + 28, 0);
            sheet.drawFrame(g, highlighted ? 31 : 32, segmentX, y + 14, 0);
            segmentX += segmentWidth;
        }

        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);

        sheet.drawFrame(g, highlighted ? 38 : 40, x, y + 14, 0);
        sheet.drawFrame(g, highlighted ? 39 : 41, x + barWidth, y + 14, 0);

        if (textId >= 0)
            GameCore.drawTextBoxById(g, textId, x, y, barWidth, 28, 0, 3);
    }

    /**
     * Same shape as drawRowBar, but the height comes from frame 24, the sizes are read from
     * resources[12] and the frames are drawn from the static sprites sheet.
     */
    private static void drawRowBarSprites(Graphics g, int x, int y, int barWidth, boolean highlighted) {
        SpriteSheet sheet = GameCore.resources[12];
        short segmentWidth = sheet.frameWidths[28];
        short barHeight = sheet.frameHeights[24];
        int segments = (barWidth + (sheet.frameWidths[24] << 1)) / segmentWidth;
        int segmentX = x;

        sprites.drawFrame(g, highlighted ? 24 : 25, x, y + barHeight / 2, 0);
        sprites.drawFrame(g, highlighted ? 26 : 27, x + barWidth, y + barHeight / 2, 0);

        g.setClip(x, y, barWidth, barHeight);
        for (int n = 0; n < segments + 1; n++) {
            sprites.drawFrame(g, 28, segmentX, y, 0);
            sprites.drawFrame(g, 29, segmentX, y + barHeight, 0);
            sprites.drawFrame(g, highlighted ? 31 : 32, segmentX, y + barHeight / 2, 0);
            segmentX += segmentWidth;
        }

        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);

        sprites.drawFrame(g, highlighted ? 38 : 40, x, y + barHeight / 2, 0);
        sprites.drawFrame(g, highlighted ? 39 : 41, x + barWidth, y + barHeight / 2, 0);
    }

    // Updates the touch areas of the previous/next arrows.
    private void updateArrows() {
        // With all items visible, both boxes move to -34, so a non-negative pointer position never
        // falls strictly inside them.
        if (visibleRows >= itemCount) {
            prevArrowX = -34;
            prevArrowY = -34;
            nextArrowX = -34;
            nextArrowY = -34;
            return;
        }
        if (isCompact()) {
            // Mode 2 places the boxes 17 pixels further out from the arrow centres, mode 3 only 4
            // pixels.
            if (mode == 2) {
                prevArrowX = upArrowX - arrowSize + arrowSize / 2 - 17;
                nextArrowX = downArrowX - arrowSize / 2 + 17;
            } else {
                prevArrowX = upArrowX - arrowSize + arrowSize / 2 - 4;
                nextArrowX = downArrowX - arrowSize / 2 + 4;
            }
            prevArrowY = upArrowY;
            nextArrowY = downArrowY;
            return;
        }
        if (hasScrollBar) {
            prevArrowX = width - leftPad - arrowSize;
            prevArrowY = top + offsetY;
            nextArrowX = prevArrowX;
            nextArrowY = top + offsetY + (visibleRows - 1) * (rowHeight + rowGap);
            return;
        }
        // List arrows get boxes centred on the arrow x, one at the top of the menu and one against
        // its bottom edge.
        prevArrowX = upArrowX - arrowSize / 2;
        prevArrowY = top;
        nextArrowX = downArrowX - arrowSize / 2;
        nextArrowY = top + height - arrowSize;
    }

    /**
     * Gives focus to the menu at focusIndex among the open menus and takes it from all others; an
     * index outside that range unfocuses all of them.
     */
    public static void focusOnly(int focusIndex) {
        for (int i = 0; i < GameCore.openMenuCount; i++) {
            GameCore.menus[i].focused = focusIndex == i;
        }
    }
}
