/*
 * Runs the game's one full-screen canvas, whose frame thread reads buffered input, updates
 * whatever screen gameState names and repaints about every 40 ms. Its static fields are the state
 * the other classes read and write. The constructor loads fonts, texts, tables, common sheets and
 * saves and opens the start screen; start must be called afterwards to run the loop. Key and
 * pointer callbacks arrive on the platform's event thread and are staged under the class lock, and
 * readInput copies them once a frame, so a press is seen for one frame. Menu screens stage rows,
 * turn them into PagedMenu objects with layoutMenu and get the chosen row back through
 * performAction codes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine: the game's canvas, its frame loop, input, and the state every other class reads.
 * Everything the other classes touch is static; the one instance is the canvas on screen.
 */
public class GameCore extends Canvas implements Runnable {

    static MIDlet midlet;
    /**
     * Set by the constructor; redraw asks it for a repaint and only sets the mask while it is
     * still null.
     */
    static GameCore canvas;
    /**
     * Checked at the top of every frame in run, so clearing it ends the thread after the frame in
     * progress.
     */
    static boolean running;
    /**
     * Counted after update and before the repaint, so a paint in the same frame already sees the
     * new count.
     */
    static int frameCount;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static Random random = new Random();
    // The current screen: 1 and 2 the start screen, 39 shop, 32 in-board pause, 64 mini-game help,
    // 68 board loading, 70 board play.
    static int gameState = 2;

    // Input. Key bits: digits 0..9 are bits 0..9, '*' 10, '#' 11, left soft key 12, clear 13,
    // fire 14, left 15, right 16, up 17, down 18, right soft key 19.
    static final long KEY_LEFT_SOFT = 4096L;
    static final long KEY_CLEAR = 8192L;
    static final long KEY_FIRE = 16384L;
    static final long KEY_LEFT = 32768L;
    static final long KEY_RIGHT = 65536L;
    static final long KEY_UP = 131072L;
    static final long KEY_DOWN = 262144L;
    static final long KEY_RIGHT_SOFT = 524288L;
    /**
     * Rebuilt by readInput each frame from the physically held keys plus every key pressed since
     * the last frame, so a tap pressed and released between two frames still reads as held for one
     * frame.
     */
    static long keysDown;
    /**
     * Keys pressed since the previous frame, replaced by readInput each frame; press adds touch
     * presses to it for the current frame only.
     */
    static long keysPressed;
    /**
     * Keys released since the previous frame; like keysPressed it holds for one frame.
     */
    static long keysReleased;
    // 0 none, 1 press, 2 drag (held), 3 release.
    static int pointerState;
    /**
     * Position of the pointer event taken this frame; on frames with no queued event it keeps the
     * last position.
     */
    static int pointerX;
    static int pointerY;
    /**
     * Held-key bits kept by keyPressed and keyReleased on the event thread; clearInput leaves them
     * alone, so a key still held after a screen change is back in keysDown on the next frame.
     */
    private static long physicalDown;
    /**
     * Bits gathered between frames and ORed together, so two different keys pressed in one frame
     * both count; readInput zeroes them after copying.
     */
    private static long pendingPressed;
    private static long pendingReleased;
    /**
     * Room for 16 pointer events of three ints each (state, x, y); readInput takes one event a
     * frame from the front.
     */
    private static final int[] pointerQueue = new int[48];
    /**
     * Number of queued events, not of ints; event n starts at index n * 3.
     */
    private static int pointerQueued;
    /**
     * True from a press or drag until the release, so readInput reports a drag (2) on frames with
     * no new event while the pointer stays down.
     */
    private static boolean pointerHeld;

    /**
     * The steps run in the order later ones need: fonts and lineHeight before any text is
     * measured, the screen size before menus are laid out, texts and tables before the saves and
     * the start screen that read them.
     */
    GameCore() {
        setFullScreenMode(true);
        canvas = this;
        loadingListener = this;
        fonts = new Font[] {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
        setFont(0);
        // lineHeight is the medium font's height at this point, because setFont(0) ran just above.
        hudOffset = lineHeight;
        // paint and sizeChanged overwrite these values when the canvas reports a different size.
        screenWidth = getWidth();
        screenHeight = getHeight();
        loadTexts();
        loadTables();
        loadCommonResources();
        loadSaves();
        setState(2);
    }

    // The global record, the slot summaries and the first slot in use, from the record store.
    static void loadSaves() {
        PartyManager.loadGlobal();
        PartyManager.loadAllSlots();
        // Counting down from slot 2 leaves currentSlot at the lowest slot in use: with slots 1 and
        // 2 in use it is set to 2 and then to 1. If no slot is in use, currentSlot keeps its
        // earlier value.
        for (int slot = 2; slot >= 0; slot--) {
            if (PartyManager.slotIndices[slot] != -1) {
                PartyManager.currentSlot = (byte) slot;
            }
        }
        // A negative currentSlot means no character is chosen, and no slot is read in full.
        if (PartyManager.currentSlot >= 0) {
            PartyManager.loadSlot(PartyManager.currentSlot, true);
        }
    }

    void start() {
        // running is set before the thread starts so the loop's first check passes.
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            // A RuntimeException in any step is printed and the loop goes on with the next frame,
            // so one failing frame does not stop the game.
            try {
                readInput();
                update();
                frameCount++;
                repaint();
                // serviceRepaints blocks until the requested paint has been done, so this loop
                // does not start the next update while that paint is still drawing the shared
                // state.
                serviceRepaints();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Each frame aims at 40 ms: a frame whose work took 28 ms sleeps 12 ms, and one that
            // took 38 ms or more sleeps the 5 ms floor, so the thread always yields to the event
            // thread. An interrupt during the sleep ends the thread.
            long wait = 40L - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 5L ? wait : 5L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---- screens ----
    // 1 and 2 the start screen, 3 the quest list, 32 the in-board pause menu, 39 the shop list,
    // 64 mini-game help, 68 board loading and the level intro, 70 board play, 71 a battle's result.

    static final int STATE_QUESTS = 3;
    static final int STATE_RESULT = 71;
    /**
     * Off-screen image of the canvas size, created in paint and replaced when the size changes.
     */
    private static Image buffer;
    private static Graphics bufferGraphics;
    /**
     * The screen to return to from the pause menu (32) or mini-game help (64); setState saves it
     * along with both soft-key text ids packed as left << 16 | right in returnSoftKeys.
     */
    private static int returnState;
    private static int returnSoftKeys;

    // Runs the update of the current screen once per frame.
    static void update() {
        // messageId is -1 when no message is up. While one is up it takes all input: only the soft
        // keys, fire or a pointer release close it, and the screen's update is skipped for as long
        // as it is shown.
        if (messageId != -1) {
            if (isKeyPressed(KEY_LEFT_SOFT | KEY_FIRE | KEY_RIGHT_SOFT) || pointerState == 3) {
                messageId = -1;
                // Clearing input also drops presses and pointer events queued behind the closing
                // one, so the screen below does not see them on the next frame.
                clearInput();
            }
            return;
        }
        // Touch is turned into key presses before the screen runs, so a tap on a soft-key label or
        // a touch area reaches the screen as a key press in this same frame.
        handleTouch();
        switch (gameState) {
        case 1:
        case 2:
            pollMenus();
            // On a sub-page (startPage not 0), clear or the right soft key rebuilds the main list;
            // on the main list these keys do nothing in this case.
            if (startPage != 0 && isKeyPressed(KEY_CLEAR | KEY_RIGHT_SOFT)) {
                showStartScreen();
            }
            break;
        case STATE_QUESTS:
            PartyManager.updateQuestList();
            break;
        case 32:
            pollMenus();
            // Clear or the right soft key leaves the pause menu for the screen saved in
            // returnState.
            if (isKeyPressed(KEY_CLEAR | KEY_RIGHT_SOFT)) {
                setState(returnState);
            }
            break;
        case 39:
            pollMenus();
            // Backing out of the shop list goes to the shop page of the start screen.
            if (isKeyPressed(KEY_CLEAR | KEY_RIGHT_SOFT)) {
                showShopPage();
            }
            break;
        case 64:
            // Any of the four keys or a pointer release starts the board; setState(70) restores
            // saved soft keys only when returnState is 70.
            if (isKeyPressed(KEY_LEFT_SOFT | KEY_FIRE | KEY_CLEAR | KEY_RIGHT_SOFT) || pointerState == 3) {
                setState(70);
            }
            break;
        case 68:
            // setState(68) starts loadStep at 1. While it is 11 or less, EquipmentTable.advance
            // runs once a frame; after that the level intro waits for the left soft key, fire or a
            // tap, and then the text panel is dropped and the encounter begins.
            if (loadStep <= 11) {
                EquipmentTable.advance();
            } else if (isKeyPressed(KEY_LEFT_SOFT | KEY_FIRE) || pointerState == 3) {
                panelText = null;
                EquipmentTable.initEncounter();
            }
            break;
        case 70:
            // The soft key labelled "Menu" (194) opens the pause menu.
            if (rightSoftKey == 194 && isKeyPressed(KEY_RIGHT_SOFT)) {
                setState(32);
                break;
            }
            EquipmentTable.update();
            break;
        case STATE_RESULT:
            // Closing the result frees the board's data and goes back to the start screen.
            if (isKeyPressed(KEY_LEFT_SOFT | KEY_FIRE | KEY_CLEAR | KEY_RIGHT_SOFT) || pointerState == 3) {
                EquipmentTable.reset();
                EquipmentTable.freeArrays();
                setState(2);
            }
            break;
        default:
            break;
        }
    }

    protected void paint(Graphics g) {
        // The screen is drawn into the buffer and copied in one drawImage, so a half-drawn frame
        // is never shown. A new buffer sets redrawMask to -1 so the board redraws every part into
        // it.
        if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            buffer = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = buffer.getGraphics();
            redrawMask = -1;
        }
        paintScreen(bufferGraphics);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Off the board, the message box is drawn straight onto the screen over the copied buffer
        // and never into the buffer, so the next paint after it closes shows the screen without
        // it.
        if (gameState != 70) {
            drawMessage(g, false);
        }
    }

    // Draws the current screen into the off-screen buffer; the board redraws only what changed.
    static void paintScreen(Graphics g) {
        // The clip is reset first because the buffer's Graphics is reused from frame to frame and
        // an earlier draw may have left a narrower clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        setFont(0);
        setTextColor(0);
        switch (gameState) {
        case 70:
            // The board paints through EquipmentTable and returns before drawSoftKeys.
            EquipmentTable.paint(g);
            return;
        case STATE_QUESTS:
            PartyManager.paintQuestList(g);
            break;
        case 68:
            drawBackdrop(g, 0xFF);
            if (loadStep <= 11) {
                g.setColor(0x664B4B);
                // The bar grows with loadStep out of 12: on a 240-wide screen step 6 gives (240 -
                // 40) * 6 / 12 = 100 pixels.
                g.fillRect(20, screenHeight / 2, (screenWidth - 40) * loadStep / 12, 10);
            } else {
                drawText(g, getText(panelTitle), screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
                // The level's sheet comes from levelResources and its frame 0 is drawn 25 pixels
                // left of centre under the title, only once that sheet is loaded.
                if (resources[levelResources[EquipmentTable.levelIndex]] != null) {
                    resources[levelResources[EquipmentTable.levelIndex]].drawFrame(g, 0, (screenWidth >> 1) - 25, 27 + lineHeight, 0);
                }
                drawTextPanel(g);
            }
            break;
        case 64:
            drawBackdrop(g, 0xFF);
            // The help text id follows the board type: type 1 uses text 1234, type 2 uses 1235,
            // and so on.
            drawTextBox(g, getText(1234 + EquipmentTable.boardType - 1), 10, 10, screenWidth - 20, screenHeight - 60, 0, Graphics.TOP | Graphics.HCENTER);
            break;
        case STATE_RESULT:
            drawBackdrop(g, 0xFF);
            drawTextBox(g, resultText(), 10, 40, screenWidth - 20, screenHeight - 100, 0, Graphics.TOP | Graphics.HCENTER);
            break;
        default:
            drawBackdrop(g, 0xFF);
            paintMenus(g);
            break;
        }
        drawSoftKeys(g);
    }

    static void setState(int state) {
        // Entering the pause menu or the mini-game help saves the screen and soft keys to return
        // to. Every change clears input and sets redrawMask to -1 before the new screen is built.
        if (state == 32 || state == 64) {
            returnState = gameState;
            returnSoftKeys = leftSoftKey << 16 | rightSoftKey;
        }
        gameState = state;
        clearInput();
        redrawMask = -1;
        switch (state) {
        case 1:
        case 2:
            showStartScreen();
            break;
        case STATE_QUESTS:
            clearMenu();
            PartyManager.showQuestList();
            break;
        case 32:
            beginMenu();
            addMenuRow(getString(4315), ACTION_RESUME);
            addMenuRow(getString(4316), ACTION_LEAVE);
            endMenu(154, 136);
            break;
        case 39:
            showShopList();
            break;
        case 68:
            loadStep = 1;
            setSoftKeys(154, 154);
            break;
        case 70:
            // Returning from the pause menu restores the board: its list is dropped, the saved
            // soft keys come back, every dirty flag is set and an action is marked pending.
            // returnState is zeroed so this restore happens once per pause.
            if (returnState == 70) {
                clearMenu();
                setSoftKeys(returnSoftKeys >> 16, returnSoftKeys & 0xFFFF);
                EquipmentTable.dirtyFlags = -1;
                EquipmentTable.actionPending = true;
                returnState = 0;
            }
            break;
        default:
            break;
        }
    }

    static void prepareScreenChange() {
        clearInput();
    }

    static void finishScreenChange() {
        redraw();
    }

    static void redraw() {
        // The mask is set even when no canvas exists yet; the repaint is requested only once the
        // constructor has set canvas.
        redrawMask = -1;
        if (canvas != null) {
            canvas.repaint();
        }
    }

    // A new board starts with no result, text panel, message or touch areas of the last one.
    static void resetView() {
        // touchAreas = 0 stops handleTouch from testing the old board's rectangles.
        resultFlags = 0;
        panelText = null;
        messageId = -1;
        touchAreas = 0;
        ItemTable.textBoxShown = false;
    }

    // ---- modal message, loading and result ----

    static int messageId = -1;
    static int activePopup = -1;
    static int popupPhase;
    static int credits;
    static int selectedMember;
    static int loadStep;
    static boolean loading;
    static GameCore loadingListener;
    static boolean dialogEnabled = true;
    static boolean resultEnabled;
    /**
     * Bits read by resultText: bit value 1 picks text 40 over 41, and bit value 4 adds text 4313
     * and, when a spell was learned, text 4314.
     */
    static int resultFlags;
    private static int panelTitle;
    /**
     * Copied by openResult so that resultText, which runs on every paint of the result screen,
     * reads the values from the moment the result opened.
     */
    private static int rewardGold;
    private static int rewardXp;

    // A message box over the current screen until a key or a tap closes it.
    static void showMessage(int id) {
        // A new id replaces any message already shown; nothing is queued.
        messageId = id;
    }

    static boolean isReady() {
        return messageId == -1;
    }

    static void drawMessage(Graphics g, boolean unused) {
        if (messageId == -1) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Font 0 is set before the lines are counted so the height matches the font the box is
        // drawn in.
        setFont(0);
        setTextColor(0);
        short[] text = getText(messageId);
        // Height is the wrapped line count times lineHeight plus 20: three lines in a 16-pixel
        // font give 68, and the box is centred with y = (screenHeight - 68) / 2.
        int h = countLines(text, screenWidth - 40) * lineHeight + 20;
        int y = (screenHeight - h) / 2;
        PagedMenu.drawButton(g, 2, 10, y, screenWidth - 20, h, 0x15100D, 15, true, text, Graphics.HCENTER | VCENTER);
    }

    static void showLoadingScreen() {
        redrawMask = -1;
    }

    static void refresh() {
        redraw();
    }

    // The title of the text box that the level intro shows over the loading screen.
    static void setPanelTitle(int id) {
        panelTitle = id;
    }

    static void openResult() {
        rewardGold = EquipmentTable.goldReward;
        rewardXp = EquipmentTable.xpReward;
        // setState(71) comes first because it clears input; the soft keys are set after it, since
        // setState leaves them alone for this screen.
        setState(STATE_RESULT);
        setSoftKeys(154, 135);
    }

    private static short[] resultText() {
        StringBuffer text = new StringBuffer(getString((resultFlags & 1) != 0 ? 40 : 41));
        // getString substitutes arguments when a text is fetched, so slots 12 and 13 must be set
        // before texts 4311 and 4312 are read. Slot 12 is then reused for the spell name, which is
        // safe only because 4311 has already been fetched.
        setArg(12, "" + rewardGold);
        setArg(13, "" + rewardXp);
        text.append('\n').append(getString(4311)).append('\n').append(getString(4312));
        if ((resultFlags & 4) != 0) {
            text.append('\n').append(getString(4313));
            if (PartyManager.lastLearnedSpell != -1) {
                setArg(12, getString(3904 + PartyManager.lastLearnedSpell));
                text.append('\n').append(getString(4314));
            }
        }
        return toChars(text.toString());
    }

    // Flags of the current slot's record (0x8000: a mini-game was played).
    static void setFlag(int mask, int value) {
        if (PartyManager.currentSlot >= 0) {
            // Bits are only ever set here, never cleared, and only those in both mask and value:
            // setFlag(0x8000, 0) changes nothing.
            PartyManager.slotFlags[PartyManager.currentSlot] |= mask & value;
        }
    }

    // ---- touch areas ----
    // The board defines up to five areas; a tap released in one presses its keys.

    static boolean animEnabled = true;
    static int touchEnabled = 1;
    static int menuState;
    static int menuIndex;
    static int dragState;
    static int inputMode = 1;
    static boolean inputModeActive;
    /**
     * -1 asks for every part of the screen to be redrawn; it is set on every screen change, on a
     * new buffer and by redraw.
     */
    static int redrawMask;
    static int stateFlags;
    /**
     * On the board, the soft key that a held pointer is over: 1 left, 2 right, 0 none. handleTouch
     * resets it at the start of each frame.
     */
    static int pressedSoftkey;
    static int hudOffset;
    static int aiScoreJitter = 1;
    static int miniGameType = -1;
    static int sceneResource = 0;
    static int autoSave;
    static boolean canSave = true;
    static int language;
    static int panelLimit = 360;
    private static int touchAreas;
    /**
     * x, y, width and height of each area; only the first touchAreas entries are tested.
     */
    private static final int[][] touchRects = new int[5][4];
    private static final long[] touchKeys = new long[5];

    static void setTouchAreaCount(int count) {
        touchAreas = count;
    }

    static void setTouchAreaCount(int count, boolean visible) {
        setTouchAreaCount(count);
    }

    static void setTouchArea(int id, int x, int y, int w, int h, long keys, long heldKeys, int style) {
        // id must be 0 to 4 because there are five slots; only the rectangle and the keys pressed
        // on release are stored.
        touchRects[id][0] = x;
        touchRects[id][1] = y;
        touchRects[id][2] = w;
        touchRects[id][3] = h;
        touchKeys[id] = keys;
    }

    static void clearButton(int id) {
        pressedSoftkey = 0;
    }

    static void hideButton(int id) {
    }

    // Once a frame: a released tap presses the keys of the last area defined under it; on the
    // other screens a tap on a soft-key label presses that soft key.
    static void handleTouch() {
        pressedSoftkey = 0;
        if (pointerState == 0) {
            return;
        }
        if (gameState == 70) {
            // Areas are scanned from the highest index down and the first hit wins, so an area
            // defined later takes the tap where two overlap. A press or drag over an area only
            // sets pressedSoftkey from its soft-key bits, the left one first.
            for (int area = touchAreas - 1; area >= 0; area--) {
                int[] rect = touchRects[area];
                if (pointerX >= rect[0] && pointerX < rect[0] + rect[2] && pointerY >= rect[1] && pointerY < rect[1] + rect[3]) {
                    if (pointerState == 3) {
                        press(touchKeys[area]);
                    } else {
                        pressedSoftkey = (touchKeys[area] & KEY_LEFT_SOFT) != 0 ? 1 : (touchKeys[area] & KEY_RIGHT_SOFT) != 0 ? 2 : 0;
                    }
                    return;
                }
            }
        } else if (pointerState == 3 && pointerY > screenHeight - 34) {
            if (pointerX < 80) {
                press(KEY_LEFT_SOFT);
            } else if (pointerX > screenWidth - 80) {
                press(KEY_RIGHT_SOFT);
            }
        }
    }

    // A key pressed by touch: down and pressed for this frame.
    private static void press(long keys) {
        // This changes only the current frame's state; readInput replaces keysPressed on the next
        // frame, so a touch press lasts one frame like a key press.
        keysPressed |= keys;
        keysDown |= keys;
    }

    // ---- loading and releasing for the board ----
    // Sheets are frame tables loaded on demand; sounds play nothing and texts are all loaded,
    // so most steps only mark what the board asked for.

    static void loadCommonResources() {
        // loadSheet skips sheets already loaded, so sheet 12, which loadInterface asks for again,
        // is read only once. Sheet 10 holds the icons that drawIcon draws, and each portrait pair
        // loads both of its sheets.
        loadSheet(10);
        loadSheet(12);
        loadSheet(22);
        PagedMenu.sprites = resources[12];
        for (int i = 0; i < PartyManager.portraitSheets.length; i++) {
            loadSheet(PartyManager.portraitSheets[i][0]);
            loadSheet(PartyManager.portraitSheets[i][1]);
        }
    }

    static void loadInterface(boolean landscape) {
        loadSheet(2);
        loadSheet(12);
    }

    static void loadSounds() {
    }

    static void loadTextBlock(int id) {
        getString(id);
    }

    static void loadLevelTexts(int level) {
        getString(1240 + level);
        getString(1384 + level);
    }

    static void releaseBank(int group) {
    }

    static void releaseBackground() {
        redrawMask = -1;
    }

    static void releaseTiles() {
    }

    static void releaseFonts() {
    }

    static void releaseTexts() {
        panelText = null;
    }

    static void releaseEffects() {
    }

    static void releaseBuffers() {
    }

    // The battle menu closes and play goes back to the board.
    static void closeMenu() {
        clearMenu();
        // 194 is the right soft key that update checks on the board to open the pause menu.
        setSoftKeys(819, 194);
    }

    // ---- the start screen and the screens it opens ----

    // Action codes of rows. 54 is a quest row of the quest list; 100 to 104 are the battle's.
    static final int ACTION_QUEST = 54;
    static final int ACTION_QUESTS = 200;
    static final int ACTION_MINIGAMES = 201;
    static final int ACTION_NEW_CHARACTER = 202;
    static final int ACTION_SHOP = 203;
    static final int ACTION_SAVE = 204;
    static final int ACTION_LOAD = 205;
    static final int ACTION_SOUND = 206;
    static final int ACTION_RESUME = 207;
    static final int ACTION_LEAVE = 208;
    static final int ACTION_MINIGAME = 210;
    static final int ACTION_SLOT = 211;
    static final int ACTION_CLASS = 212;
    static final int ACTION_LOAD_SLOT = 213;
    static final int ACTION_BUY = 214;
    static final int ACTION_SELL = 215;
    static final int ACTION_FORGE = 216;
    static final int ACTION_STALL = 217;
    static final int ACTION_CATEGORY = 218;
    static final int ACTION_SHOP_ROW = 219;
    static final int ACTION_SOUND_TOGGLE = 230;
    static final int ACTION_SOUND_LEVEL = 231;
    /**
     * 0 while the main list is shown; otherwise the ACTION code of the sub-page, or ACTION_SHOP on
     * the shop page.
     */
    private static int startPage;
    /**
     * The slot picked on the new-character page, kept until a class is chosen for it.
     */
    private static int newSlot;
    /**
     * 0, ACTION_BUY, ACTION_SELL or ACTION_FORGE; it decides what the shop list shows and what
     * choosing a row does.
     */
    private static int shopMode;

    static void showStartScreen() {
        // The list is rebuilt from scratch each time. performAction gets each row's action code
        // and reads the cursor for the row, so the order of rows here matters.
        startPage = 0;
        beginMenu();
        addMenuRow(getString(4300), ACTION_QUESTS);
        addMenuRow(getString(4301), ACTION_MINIGAMES);
        addMenuRow(getString(4302), ACTION_NEW_CHARACTER);
        addMenuRow(getString(4303), ACTION_SHOP);
        addMenuRow(getString(4304), ACTION_SAVE);
        addMenuRow(getString(4305), ACTION_LOAD);
        addMenuRow(getString(4306), ACTION_SOUND);
        endMenu(154, 154);
    }

    // Stages a list in the area under the title and above the soft keys.
    private static void beginMenu() {
        clearMenu();
        // The list sits below a 40-pixel title band and above 10 + 7 + 34 pixels at the bottom: on
        // a 320-high screen that leaves 320 - 51 - 40 = 229 pixels.
        setMenuArea(0, 40, screenWidth, screenHeight - 10 - 7 - 34 - 40);
        menuMode = 1;
        // The staged arrays hold 24 rows, the most a page built this way can add before endMenu.
        menuLabels = new String[24];
        menuItemActions = new int[24];
        menuValues = new int[24];
        menuKinds = new int[24];
        menuEnabled = new boolean[24];
    }

    private static void addMenuRow(String label, int action) {
        // A row's value is its position, and menuCount moves on only after the action is stored,
        // so all five arrays fill the same index.
        menuLabels[menuCount] = label;
        menuValues[menuCount] = menuCount;
        menuEnabled[menuCount] = true;
        menuItemActions[menuCount++] = action;
    }

    private static void endMenu(int left, int right) {
        layoutMenu();
        setSoftKeys(left, right);
    }

    private static void showPage(int page) {
        // performAction reads only the cursor's row index for these pages, so the row order here
        // gives that index its meaning: the third mini-game row calls setChoice(3, 1).
        startPage = page;
        beginMenu();
        switch (page) {
        case ACTION_MINIGAMES:
            for (int type = 1; type <= 6; type++) {
                setArg(12, "" + type);
                addMenuRow(getString(4328), ACTION_MINIGAME);
            }
            break;
        case ACTION_NEW_CHARACTER:
        case ACTION_LOAD:
            // Three save-slot rows show the slot number and the slot's name and level; an empty
            // slot uses text 4318, a slot in use 4317. On the load page the built-in characters
            // follow as rows 3 and up.
            for (int slot = 0; slot < 3; slot++) {
                setArg(12, "" + (slot + 1));
                setArg(13, PartyManager.slotNames[slot] + " " + PartyManager.slotLevels[slot]);
                addMenuRow(getString(PartyManager.slotIndices[slot] == -1 ? 4318 : 4317), page == ACTION_LOAD ? ACTION_LOAD_SLOT : ACTION_SLOT);
            }
            if (page == ACTION_LOAD) {
                for (int built = 0; built < builtInCount(); built++) {
                    setArg(12, "" + (built + 1));
                    addMenuRow(getString(4326), ACTION_LOAD_SLOT);
                }
            }
            break;
        case ACTION_CLASS:
            // The four class rows take texts 366 to 369, and the cursor row is the class passed to
            // loadCharacter.
            for (int heroClass = 0; heroClass < 4; heroClass++) {
                addMenuRow(getString(366 + heroClass), ACTION_CLASS);
            }
            break;
        case ACTION_SOUND:
            addMenuRow(getString(isSoundOn() ? 4307 : 4308), ACTION_SOUND_TOGGLE);
            setArg(12, "" + soundLevel);
            addMenuRow(getString(4309), ACTION_SOUND_LEVEL);
            break;
        case ACTION_STALL:
            for (int stall = 0; stall < 10; stall++) {
                setArg(12, "" + (stall + 1));
                addMenuRow(getString(4322), ACTION_STALL);
            }
            break;
        case ACTION_CATEGORY:
            for (int category = 0; category < 6; category++) {
                addMenuRow(getString(167 + category), ACTION_CATEGORY);
            }
            break;
        default:
            break;
        }
        endMenu(154, 136);
    }

    private static int builtInCount() {
        // Records 0, 1, 2 and so on of the sv pack are counted until the first missing id, so a
        // gap ends the count: with records 0, 1 and 3 the result is 2.
        beginRecord("sv", saveRecordTags);
        int count = 0;
        while (readRecord(count) != null) {
            count++;
        }
        endRecord();
        return count;
    }

    private static void showShopPage() {
        shopMode = 0;
        startPage = ACTION_SHOP;
        // gameState is set directly rather than through setState, so input is not cleared and no
        // return screen is saved; the page is a start-screen list with startPage set to
        // ACTION_SHOP.
        gameState = 2;
        beginMenu();
        addMenuRow(getString(4319), ACTION_BUY);
        addMenuRow(getString(4320), ACTION_SELL);
        addMenuRow(getString(4321), ACTION_FORGE);
        endMenu(154, 136);
    }

    // Screen 39: the current stall's stock to buy (ItemDatabase.refillSlot opens it), or the
    // inventory entries of a category to sell or forge, each row drawn by ItemDatabase.draw.
    private static void showShopList() {
        clearMenu();
        setMenuArea(0, 40, screenWidth, screenHeight - 10 - 7 - 34 - 40);
        // Mode 4 gives detail rows, and flag 16 goes to the PagedMenu. Unlike beginMenu's fixed
        // 24, the arrays are sized to the candidate count.
        menuMode = 4;
        menuFlags = 16;
        int count = ItemDatabase.candidateCount;
        menuLabels = new String[count];
        menuValues = new int[count];
        menuKinds = new int[count];
        menuEnabled = new boolean[count];
        menuItemActions = new int[count];
        for (int i = 0; i < count; i++) {
            // Buying lists the current stall's codes by row; selling and forging list inventory
            // codes through candidateIds, which maps each row to an inventory index.
            int code = shopMode == ACTION_BUY ? ItemDatabase.slots[ItemDatabase.currentSlot][i]
                    : PartyManager.inventory[ItemDatabase.candidateIds[i]];
            menuLabels[i] = ItemDatabase.getDisplayName(code);
            menuValues[i] = code;
            // Forge rows are enabled only when tryForge, called with true as its second argument,
            // accepts the code; buy and sell rows are always enabled.
            menuEnabled[i] = shopMode != ACTION_FORGE || ItemDatabase.tryForge(code, true);
            menuItemActions[i] = ACTION_SHOP_ROW;
            menuCount++;
        }
        layoutMenu();
        setSoftKeys(154, 136);
    }

    private static void shopRow(int row) {
        if (shopMode == ACTION_BUY) {
            int code = ItemDatabase.slots[ItemDatabase.currentSlot][row];
            int price = ItemDatabase.getPrice(code);
            // Money is checked before anything changes: with 100 gold and a price of 120, or with
            // 24 items already owned, message 4323 is shown and nothing is bought.
            if (PartyManager.slotMoney[PartyManager.currentSlot] < price || PartyManager.inventoryCount >= 24) {
                showMessage(4323);
                return;
            }
            PartyManager.slotMoney[PartyManager.currentSlot] -= price;
            PartyManager.addItem(ItemDatabase.takeSlot(row, ItemDatabase.currentSlot));
            ItemDatabase.fillCandidates();
        } else {
            int index = ItemDatabase.candidateIds[row];
            if (shopMode == ACTION_SELL) {
                PartyManager.sellItem(index);
            } else if (ItemDatabase.tryForge(PartyManager.inventory[index], false)) {
                PartyManager.inventory[index] += 1000;
            } else {
                showMessage(4324);
                return;
            }
            ItemDatabase.fillCandidates();
        }
        // The list is rebuilt after every completed purchase, sale or forge so that row indices
        // match the new candidates; the failure paths return before this with the old list.
        showShopList();
    }

    // Choices that need a character go to the new-character page while no slot is in use.
    private static boolean needCharacter() {
        if (PartyManager.currentSlot < 0) {
            showMessage(4327);
            showPage(ACTION_NEW_CHARACTER);
            return true;
        }
        return false;
    }

    static void performAction(int code) {
        // The row is the cursor of the topmost open menu, or 0 when none is open; each action
        // gives it its own meaning.
        int row = openMenuCount > 0 ? menus[openMenuCount - 1].cursor : 0;
        switch (code) {
        case ACTION_QUEST:
            // A quest row's cursor is also its level: loadEnemy fills the enemy fields for that
            // level and returns the board map passed to startGame.
            storyMode = true;
            EquipmentTable.startGame(row, loadEnemy(row));
            break;
        case 100:
        case 102:
            EquipmentTable.showItemMenu(code == 100);
            break;
        case 101:
        case 103:
            EquipmentTable.showSkillMenu(code == 101);
            break;
        case 104:
            EquipmentTable.confirmSelection();
            break;
        case ACTION_QUESTS:
            if (!needCharacter()) {
                setState(STATE_QUESTS);
            }
            break;
        case ACTION_MINIGAMES:
            if (!needCharacter()) {
                showPage(ACTION_MINIGAMES);
            }
            break;
        case ACTION_MINIGAME:
            EquipmentTable.setChoice(row + 1, 1);
            break;
        case ACTION_NEW_CHARACTER:
        case ACTION_LOAD:
        case ACTION_SOUND:
            showPage(code);
            break;
        case ACTION_SLOT:
            newSlot = row;
            showPage(ACTION_CLASS);
            break;
        case ACTION_CLASS:
            // The slot is made current and reset before the chosen class's data is loaded into it,
            // and it is marked valid before it and the global record are written.
            PartyManager.currentSlot = (byte) newSlot;
            PartyManager.resetSlot(newSlot);
            PartyManager.loadCharacter(row);
            PartyManager.setSlotValid((byte) newSlot, newSlot);
            PartyManager.saveSlot(newSlot, true);
            PartyManager.saveGlobal();
            showStartScreen();
            break;
        case ACTION_SAVE:
            if (!needCharacter()) {
                PartyManager.saveSlot(PartyManager.currentSlot, true);
                PartyManager.setSlotValid(PartyManager.currentSlot, PartyManager.currentSlot);
                PartyManager.saveGlobal();
                showStartScreen();
                showMessage(4325);
            }
            break;
        case ACTION_LOAD_SLOT:
            // Rows 0 to 2 are save slots and load only when in use; rows from 3 are built-in
            // characters and always load. Choosing an empty slot just rebuilds the load page.
            if (row >= 3 || PartyManager.slotIndices[row] != -1) {
                PartyManager.currentSlot = (byte) row;
                PartyManager.loadSlot(row, true);
                showStartScreen();
            } else {
                showPage(ACTION_LOAD);
            }
            break;
        case ACTION_SHOP:
            if (!needCharacter()) {
                showShopPage();
            }
            break;
        case ACTION_BUY:
            shopMode = ACTION_BUY;
            showPage(ACTION_STALL);
            break;
        case ACTION_SELL:
        case ACTION_FORGE:
            shopMode = code;
            showPage(ACTION_CATEGORY);
            break;
        case ACTION_STALL:
            ItemDatabase.refillSlot(row);
            break;
        case ACTION_CATEGORY:
            ItemDatabase.menuType = 0;
            ItemDatabase.category = row;
            ItemDatabase.fillCandidates();
            setState(39);
            break;
        case ACTION_SHOP_ROW:
            shopRow(row);
            break;
        case ACTION_SOUND_TOGGLE:
            setSoundOn(!isSoundOn());
            PartyManager.saveGlobal();
            showPage(ACTION_SOUND);
            break;
        case ACTION_SOUND_LEVEL:
            // The level steps through 1 to 5 and wraps: 5 % 5 + 1 gives 1, and from 0 it also goes
            // to 1.
            setSoundLevel(soundLevel % 5 + 1);
            PartyManager.saveGlobal();
            showPage(ACTION_SOUND);
            break;
        case ACTION_RESUME:
            setState(70);
            break;
        case ACTION_LEAVE:
            EquipmentTable.reset();
            EquipmentTable.freeArrays();
            setState(2);
            break;
        default:
            break;
        }
    }

    static void pollMenus() {
        // Every open menu, not just the top one, polls input each frame, lowest index first.
        for (int i = 0; i < openMenuCount; i++) {
            if (menus[i] != null) {
                menus[i].pollInput();
            }
        }
    }

    static void paintMenus(Graphics g) {
        for (int i = 0; i < openMenuCount; i++) {
            if (menus[i] != null) {
                menus[i].paint(g, screenWidth >> 1);
            }
        }
    }

    // The screen's backdrop at the given opacity, with the title of the start screen's pages.
    static void drawBackdrop(Graphics g, int alpha) {
        // At opacity 0xFF fillBox takes its plain fillRect path. The title, text 4310 in the large
        // font and colour 1, appears only on the start screen, pause menu and shop list, and font
        // and colour are set back to 0 afterwards.
        fillBox(g, 0, 0, screenWidth, screenHeight, alpha << 24 | 0x15100D);
        if (gameState == 1 || gameState == 2 || gameState == 32 || gameState == 39) {
            setFont(1);
            setTextColor(1);
            drawText(g, getText(4310), screenWidth >> 1, 20, Graphics.HCENTER | VCENTER);
            setFont(0);
            setTextColor(0);
        }
    }

    // The soft-key labels along the bottom edge.
    static void drawSoftKeys(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        setFont(0);
        setTextColor(0);
        drawText(g, getText(leftSoftKey), 4, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        drawText(g, getText(rightSoftKey), screenWidth - 4, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // A filled box; argb's top byte is its opacity.
    static void fillBox(Graphics g, int x, int y, int w, int h, int argb) {
        // An empty box (zero or negative width or height) draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        if ((argb >>> 24) == 0xFF) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        // A translucent box is drawn one line at a time with drawRGB and alpha processing, reusing
        // a single row of w pixels, so memory stays at w ints however tall the box is; an argb of
        // 0x8015100D draws the backdrop colour at about half opacity.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int line = 0; line < h; line++) {
            g.drawRGB(row, 0, w, x, y + line, w, 1, true);
        }
    }

    // ---- sound ----
    // Sound output is not implemented: playSound and stopMusic keep the state that
    // callers read and honour the settings, and play nothing.

    static int soundLevel;
    static int soundMode;
    static int playingSound = -1;
    static int playingMusic = -1;
    private static boolean soundOn;

    static boolean isSoundOn() {
        return soundOn;
    }

    static void setSoundOn(boolean on) {
        // soundMode is 3 when sound is on and 0 when it is off; turning sound off also forgets the
        // music track.
        soundOn = on;
        soundMode = on ? 3 : 0;
        if (!on) {
            stopMusic();
        }
    }

    static void setSoundLevel(int level) {
        soundLevel = level;
    }

    static void playSound(int id) {
        playSound(id, 1);
    }

    // Ids with bit 15 set are music tracks; loops -1 repeats for ever.
    static void playSound(int id, int loops) {
        if (!soundOn || soundLevel == 0) {
            return;
        }
        // Only the last requested id of each kind is kept, and nothing is kept while sound is off
        // or the level is 0.
        if ((id & 0x8000) != 0) {
            playingMusic = id;
        } else {
            playingSound = id;
        }
    }

    static void stopMusic() {
        playingMusic = -1;
    }

    protected void sizeChanged(int w, int h) {
        // Only the size is stored here; paint sees that the buffer no longer matches and makes a
        // new one.
        screenWidth = w;
        screenHeight = h;
    }


    // ---- text ----
    // Texts come from /texts.txt, one "<id> <text>" line each; "{n}" is argument slot n, filled by
    // setArg and substituted when the text is fetched. Glyphs are char codes.

    static final int VCENTER = 2;
    private static String[] texts;
    /**
     * Slots 0 to 63 for {n}. A slot keeps its value until it is set again, so a text fetched later
     * still sees older values.
     */
    private static final String[] args = new String[64];
    private static Font[] fonts;
    /**
     * Colour indices 0 to 6 for setTextColor; an index outside that range falls back to 0.
     */
    private static final int[] textColors = {0xFFFFFF, 0xFFD24A, 0xA0A0A0, 0xFF6A5A, 0x7AE07A, 0x7AAEFF, 0xE08AFF};
    static int currentFont;
    static int lineHeight;
    private static int textColor;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelAnchor;
    /**
     * null means no panel, and drawTextPanel draws nothing.
     */
    private static short[] panelText;

    static void loadTexts() {
        // Ids may go past 4400: an id of 4500 grows the table to 4600 entries. Lines that are
        // empty, start with '#', or have no space after a non-empty id are skipped, and a literal
        // backslash-n in a text becomes a line break.
        texts = new String[4400];
        String content = readResourceText("/texts.txt");
        int pos = 0;
        while (pos < content.length()) {
            int end = content.indexOf('\n', pos);
            if (end < 0) {
                end = content.length();
            }
            String line = content.substring(pos, end);
            pos = end + 1;
            int space = line.indexOf(' ');
            if (line.length() == 0 || line.charAt(0) == '#' || space <= 0) {
                continue;
            }
            int id = Integer.parseInt(line.substring(0, space));
            if (id >= texts.length) {
                String[] grown = new String[id + 100];
                System.arraycopy(texts, 0, grown, 0, texts.length);
                texts = grown;
            }
            texts[id] = replace(line.substring(space + 1), "\\n", "\n");
        }
    }

    // The whole of a resource file as text (UTF-8), with carriage returns dropped.
    static String readResourceText(String name) {
        StringBuffer buffer = new StringBuffer();
        try {
            InputStream stream = GameCore.class.getResourceAsStream(name);
            // Any failure, including a resource that cannot be found, is printed, and whatever was
            // read so far is returned, which is an empty string when the file is absent.
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            char[] chunk = new char[2048];
            int n;
            while ((n = reader.read(chunk, 0, chunk.length)) > 0) {
                for (int i = 0; i < n; i++) {
                    if (chunk[i] != '\r') {
                        buffer.append(chunk[i]);
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            System.out.println("missing resource " + name);
        }
        return buffer.toString();
    }

    private static String replace(String s, String from, String to) {
        // The search goes on after the inserted text, so replacements are not replaced again:
        // replacing 'a' with 'aa' in 'aa' gives 'aaaa' and ends.
        int at = s.indexOf(from);
        while (at >= 0) {
            s = s.substring(0, at) + to + s.substring(at + from.length());
            at = s.indexOf(from, at + to.length());
        }
        return s;
    }

    static String getString(int id) {
        // Unknown ids and ids outside the table give an empty string. Each {n} becomes args[n], or
        // empty when unset; a brace pair whose contents do not parse to a slot from 0 to 63 is
        // left as it is, and an unclosed brace ends the search. Search resumes after the inserted
        // value, so a value containing {n} is not expanded: with args[12] set to 5, 'Gold {12}'
        // becomes 'Gold 5'.
        if (texts == null) {
            loadTexts();
        }
        String text = id >= 0 && id < texts.length ? texts[id] : null;
        if (text == null) {
            return "";
        }
        int open = text.indexOf('{');
        while (open >= 0) {
            int close = text.indexOf('}', open);
            if (close < 0) {
                break;
            }
            String value = "";
            try {
                int slot = Integer.parseInt(text.substring(open + 1, close));
                value = args[slot] == null ? "" : args[slot];
            } catch (RuntimeException e) {
                open = text.indexOf('{', open + 1);
                continue;
            }
            text = text.substring(0, open) + value + text.substring(close + 1);
            open = text.indexOf('{', open + value.length());
        }
        return text;
    }

    static short[] getText(int id) {
        return toChars(getString(id));
    }

    static void setArg(int slot, String value) {
        args[slot] = value;
    }

    static short[] toChars(String text) {
        // Each char becomes one short glyph, and glyphsToString turns glyphs back into the same
        // chars.
        short[] glyphs = new short[text.length()];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = (short) text.charAt(i);
        }
        return glyphs;
    }

    static String glyphsToString(short[] glyphs) {
        if (glyphs == null) {
            return "";
        }
        char[] chars = new char[glyphs.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) glyphs[i];
        }
        return new String(chars);
    }

    // Font 0 normal, 1 large (titles, banners), 2 small (numbers on icons).
    static void setFont(int font) {
        // This also updates lineHeight, which the line and box layouts use, so any font change
        // must go through here; an index outside 0 to 2 falls back to font 0.
        currentFont = font >= 0 && font < fonts.length ? font : 0;
        lineHeight = fonts[currentFont].getHeight();
    }

    static void setTextColor(int color) {
        textColor = color >= 0 && color < textColors.length ? color : 0;
    }

    // Distance from the top of a text line to its baseline in the current font.
    static int getBaselineOffset() {
        return fonts[currentFont].getBaselinePosition();
    }

    static int stringWidth(String text) {
        return fonts[currentFont].stringWidth(text);
    }

    static int measure(short[] glyphs) {
        return stringWidth(glyphsToString(glyphs));
    }

    static int measureRange(short[] glyphs, int from, int to) {
        // from and to are char indices into the glyphs, with to exclusive.
        return stringWidth(glyphsToString(glyphs).substring(from, to));
    }

    static int getTextWidth(int id) {
        return measure(getText(id));
    }

    // Breaks a text into lines no wider than width: at line breaks, at spaces, and inside a
    // word only when the word alone is too wide.
    static Vector wrap(String text, int width) {
        // Each paragraph between line breaks is split separately. cut shrinks until the prefix
        // fits, and the line ends at the last space at or before cut with that space dropped; when
        // there is no space after position 0, the word is split at cut. A paragraph of one char
        // stays whole even if too wide. Empty text gives one empty line, and text ending in a line
        // break gives a trailing empty line.
        Vector lines = new Vector();
        Font font = fonts[currentFont];
        int start = 0;
        while (start <= text.length()) {
            int newline = text.indexOf('\n', start);
            String paragraph = text.substring(start, newline < 0 ? text.length() : newline);
            while (true) {
                if (font.stringWidth(paragraph) <= width || paragraph.length() <= 1) {
                    lines.addElement(paragraph);
                    break;
                }
                int cut = paragraph.length();
                while (cut > 1 && font.stringWidth(paragraph.substring(0, cut)) > width) {
                    cut--;
                }
                int space = paragraph.lastIndexOf(' ', cut);
                if (space > 0) {
                    lines.addElement(paragraph.substring(0, space));
                    paragraph = paragraph.substring(space + 1);
                } else {
                    lines.addElement(paragraph.substring(0, cut));
                    paragraph = paragraph.substring(cut);
                }
            }
            if (newline < 0) {
                break;
            }
            start = newline + 1;
        }
        return lines;
    }

    static int countLines(short[] glyphs, int width) {
        // Lines are counted in the current font, so the font must be set before measuring.
        return wrap(glyphsToString(glyphs), width).size();
    }

    static int measureRows(int id, int width) {
        return countLines(getText(id), width);
    }

    private static void drawLine(Graphics g, String text, int x, int y, int anchor) {
        // The anchor is applied here and the string is drawn TOP | LEFT, because MIDP's drawString
        // does not accept VCENTER for text. VCENTER raises the line by half lineHeight so y
        // becomes its middle; BASELINE uses the font's baseline position.
        Font font = fonts[currentFont];
        g.setFont(font);
        g.setColor(textColors[textColor]);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(text);
        }
        if ((anchor & VCENTER) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws one line of glyphs; anchors are MIDP's plus VCENTER (2).
    static void drawText(Graphics g, short[] glyphs, int x, int y, int anchor) {
        if (glyphs != null) {
            drawLine(g, glyphsToString(glyphs), x, y, anchor);
        }
    }

    // Draws glyphs wrapped to the box, from line firstLine on, aligned inside the box by anchor.
    static void drawTextBox(Graphics g, short[] glyphs, int x, int y, int w, int h, int firstLine, int anchor) {
        if (glyphs == null) {
            return;
        }
        Vector lines = wrap(glyphsToString(glyphs), w);
        // Vertical alignment counts only the lines from firstLine on: with 5 lines, firstLine 2,
        // lineHeight 16, h 100 and VCENTER, count is 3 and the first line starts at y + (100 - 48)
        // / 2 = y + 26. Lines past h are not clipped here.
        int count = lines.size() - firstLine;
        int lineY = y;
        if ((anchor & VCENTER) != 0) {
            lineY = y + (h - count * lineHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            lineY = y + h - count * lineHeight;
        }
        int lineX = x;
        int lineAnchor = Graphics.TOP | Graphics.LEFT;
        if ((anchor & Graphics.HCENTER) != 0) {
            lineX = x + w / 2;
            lineAnchor = Graphics.TOP | Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            lineX = x + w;
            lineAnchor = Graphics.TOP | Graphics.RIGHT;
        }
        for (int i = firstLine; i < lines.size(); i++) {
            drawLine(g, (String) lines.elementAt(i), lineX, lineY, lineAnchor);
            lineY += lineHeight;
        }
    }

    static void drawTextBoxById(Graphics g, int id, int x, int y, int w, int h, int firstLine, int anchor) {
        drawTextBox(g, getText(id), x, y, w, h, firstLine, anchor);
    }

    // Sets up the text panel that drawTextPanel paints every frame until another one replaces it.
    static void showTextBox(int x, int y, int w, int h, short[] glyphs, int anchor) {
        panelX = x;
        panelY = y;
        panelWidth = w;
        panelHeight = h;
        panelText = glyphs;
        panelAnchor = anchor;
    }

    static void showTextBox(int x, int y, int w, int h, int id, int anchor) {
        showTextBox(x, y, w, h, getText(id), anchor);
    }

    static void drawTextPanel(Graphics g) {
        if (panelText != null) {
            // The clip keeps the panel's text inside its box and is reset to the full screen
            // afterwards for the draws that follow.
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            drawTextBox(g, panelText, panelX, panelY, panelWidth, panelHeight, 0, panelAnchor);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // A section heading: text id wrapped in the box; returns the y below it.
    static int drawHeading(Graphics g, int x, int y, int w, int h, int id, int anchor) {
        // The returned y is y + h whatever the text's height.
        drawTextBox(g, getText(id), x, y, w, h, 0, anchor);
        return y + h;
    }

    // Icons are frames of sheet 10.
    static void drawIcon(Graphics g, int frame, int x, int y) {
        if (resources[10] != null) {
            resources[10].drawFrame(g, frame, x, y, 0);
        }
    }

    static void drawIcon(Graphics g, int frame, int x, int y, int anchor) {
        SpriteSheet sheet = resources[10];
        if (sheet == null) {
            return;
        }
        // RIGHT is tested before HCENTER. The frame's own size moves the position so the anchor
        // point lands where asked: RIGHT | BOTTOM with a 16 by 16 frame draws at (x - 16, y - 16).
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= sheet.frameWidth(frame);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= sheet.frameWidth(frame) / 2;
        }
        if ((anchor & VCENTER) != 0) {
            y -= sheet.frameHeight(frame) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= sheet.frameHeight(frame);
        }
        sheet.drawFrame(g, frame, x, y, 0);
    }

    // ---- art ----

    static SpriteSheet[] resources = new SpriteSheet[512];

    static void loadSheet(int id) {
        // Sheets are indexed by id, 0 to 511; a null entry means not loaded, so each sheet is read
        // once.
        if (resources[id] == null) {
            resources[id] = SpriteSheet.load(id);
        }
    }

    static void loadResource(int id, boolean preload, boolean single) {
        loadSheet(id);
    }


    // ---- menus ----
    // A screen stages its rows in the menu* fields and calls layoutMenu, which turns them into
    // the next live PagedMenu in menus[0..openMenuCount).

    static PagedMenu[] menus = new PagedMenu[4];
    /**
     * Number of live menus in menus; clearMenu resets it and layoutMenu adds one.
     */
    static int openMenuCount;
    /**
     * Rows staged so far and the index addMenuRow writes next; layoutMenu sets it back to 0.
     */
    static int menuCount;
    static String[] menuLabels;
    static int[] menuValues;
    static int[] menuKinds;
    static int[] menuIcons;
    static boolean[] menuEnabled;
    static int[] menuActions;
    static int[] menuItemActions;
    static int menuMode;
    static int menuFlags;
    static boolean menuVisible;
    static int menuSelection;
    static int compactMenuState = 1;
    static int softKeyFocus = -1;
    /**
     * Text ids of the soft-key labels drawn by drawSoftKeys, 154 on both until a screen sets them.
     */
    static int leftSoftKey = 154;
    static int rightSoftKey = 154;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;

    static void setMenuArea(int x, int y, int w, int h) {
        menuX = x;
        menuY = y;
        menuWidth = w;
        menuHeight = h;
    }

    // menuMode is the PagedMenu mode (1 bordered list, 3 compact row, 4 detail rows) and
    // menuFlags its flags. The staged rows are used up; the kinds and values stay readable for
    // the screen that built them.
    static void layoutMenu() {
        short[][] cells = new short[menuCount][];
        for (int i = 0; i < menuCount; i++) {
            // A null label becomes an empty row rather than failing.
            cells[i] = toChars(menuLabels[i] == null ? "" : menuLabels[i]);
        }
        boolean compact = menuMode == 2 || menuMode == 3;
        PagedMenu menu = new PagedMenu();
        // Detail rows get the extra column whose tap asks for the row's details (key 2).
        menu.hasExtraColumn = menuMode == 4;
        menu.configure(menuX, menuY, menuWidth, menuHeight, (byte) menuMode, menuCount, 1, cells,
                menuIcons, true, 10, null, menuValues, menuKinds, menuEnabled,
                compact ? null : menuItemActions, compact ? menuActions : null, false,
                menuFlags, 0, null, null, compact, null);
        // The array grows to two more than the open count, keeping the menus already there: with
        // four menus open, a fifth makes it six long.
        if (openMenuCount >= menus.length) {
            PagedMenu[] grown = new PagedMenu[openMenuCount + 2];
            System.arraycopy(menus, 0, grown, 0, menus.length);
            menus = grown;
        }
        menus[openMenuCount++] = menu;
        // Only the row count and the per-call arrays and flags are reset; labels, values, kinds
        // and enabled flags still refer to the arrays handed to the menu.
        menuCount = 0;
        menuIcons = null;
        menuActions = null;
        menuItemActions = null;
        menuFlags = 0;
        menuVisible = false;
    }

    static void clearMenu() {
        // Every menu is dropped, not only the top one, and PagedMenu.activeIndex goes back to 0.
        for (int i = 0; i < menus.length; i++) {
            menus[i] = null;
        }
        openMenuCount = 0;
        menuCount = 0;
        menuIcons = null;
        menuActions = null;
        menuItemActions = null;
        menuFlags = 0;
        menuVisible = false;
        PagedMenu.activeIndex = 0;
    }

    static void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }


    // ---- packs and records ----
    // A pack ("ar" data, "sv" built-in characters) is the plain text file /<name>.txt: a line
    // "record <id>" starts a record, and each following line "b|s|i <values>" appends the values
    // as bytes, big-endian shorts or big-endian ints.

    static int recordTags;
    static int saveRecordTags;
    /**
     * Parsed packs by name, kept for the whole run so each pack file is parsed once.
     */
    private static final Hashtable packs = new Hashtable();
    private static Hashtable openPack;

    static void beginRecord(String pack, int tags) {
        // The pack becomes the one readRecord reads from until endRecord, and it is parsed and
        // cached on first use.
        openPack = (Hashtable) packs.get(pack);
        if (openPack == null) {
            openPack = readPack(readResourceText("/" + pack + ".txt"));
            packs.put(pack, openPack);
        }
    }

    static Hashtable readPack(String content) {
        // A line 'record 5' followed by 's 300 -1' and 'b 7' makes record 5 the bytes 01 2C FF FF
        // 07, since 300 is 0x012C and write keeps only the low byte of each shift. Words split on
        // spaces and tabs, any kind other than i or s writes single bytes, and a repeated record
        // id replaces the earlier record.
        Hashtable records = new Hashtable();
        ByteArrayOutputStream record = null;
        int pos = 0;
        while (pos < content.length()) {
            int end = content.indexOf('\n', pos);
            if (end < 0) {
                end = content.length();
            }
            String line = content.substring(pos, end).trim();
            pos = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector words = new Vector();
            int start = 0;
            for (int i = 0; i <= line.length(); i++) {
                if (i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t') {
                    if (i > start) {
                        words.addElement(line.substring(start, i));
                    }
                    start = i + 1;
                }
            }
            String kind = (String) words.elementAt(0);
            if (kind.equals("record")) {
                record = new ByteArrayOutputStream();
                records.put(new Integer(Integer.parseInt((String) words.elementAt(1))), record);
                continue;
            }
            int size = kind.equals("i") ? 4 : kind.equals("s") ? 2 : 1;
            for (int i = 1; i < words.size(); i++) {
                int value = Integer.parseInt((String) words.elementAt(i));
                for (int shift = (size - 1) * 8; shift >= 0; shift -= 8) {
                    record.write(value >> shift);
                }
            }
        }
        return records;
    }

    static byte[] readRecord(int id) {
        // Returns null for an absent id and otherwise a fresh copy of the bytes on every call;
        // beginRecord must have selected a pack first.
        ByteArrayOutputStream record = (ByteArrayOutputStream) openPack.get(new Integer(id));
        return record == null ? null : record.toByteArray();
    }

    static void endRecord() {
        openPack = null;
    }

    static short readShort(byte[] data, int offset) {
        // Big-endian and signed: the bytes 0xFF 0xFE give -2.
        return (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
    }

    static InputStream openResource(String name) {
        return GameCore.class.getResourceAsStream("/" + name);
    }

    // Save slots 0..2 and the global record 3 are records 1..4 of the record store "saves".
    static ByteArrayInputStream openSlotStream(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("saves", true);
            // Record ids in a RecordStore start at 1, hence slot + 1; a slot past the last record,
            // or any store error, gives null.
            byte[] data = store.getNumRecords() > slot ? store.getRecord(slot + 1) : null;
            store.closeRecordStore();
            return data == null ? null : new ByteArrayInputStream(data);
        } catch (Exception e) {
            return null;
        }
    }

    static void writeSlot(int slot, ByteArrayOutputStream data) {
        try {
            RecordStore store = RecordStore.openRecordStore("saves", true);
            // Empty records are added until record slot + 1 exists: writing slot 3 into a store
            // with one record first adds three. Errors are printed, not thrown.
            while (store.getNumRecords() <= slot) {
                store.addRecord(new byte[0], 0, 0);
            }
            byte[] bytes = data.toByteArray();
            store.setRecord(slot + 1, bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save failed: " + e);
        }
    }

    // ---- tables ----
    // Records of the "ar" pack beside the board maps (0..12) and the shop offers (37).
    static final int RECORD_ITEM_DATA = 13;
    static final int RECORD_EQUIP_SLOTS = 14;
    static final int RECORD_REQUIRED_CLASSES = 15;
    static final int RECORD_BASE_PRICES = 16;
    static final int RECORD_FORGE_MATERIALS = 17;
    static final int RECORD_WEAPON_DAMAGE = 18;
    static final int RECORD_ACTION_COSTS = 19;
    static final int RECORD_MIN_LEVELS = 20;
    static final int RECORD_MAX_LEVELS = 21;
    static final int RECORD_LEVEL_THRESHOLDS = 22;
    static final int RECORD_LEVEL_UP_TABLE = 23;
    static final int RECORD_ENEMIES = 24;
    static final int RECORD_ROOM_SIZES = 25;

    // One row per level: the enemy and the board of that battle (see ar.txt, record 24).
    static short[][] enemyTable;
    static final int FLAG_COUNT = 55;
    static boolean[] questFlags = new boolean[FLAG_COUNT];
    static boolean[] questAltFlags = new boolean[FLAG_COUNT];
    static boolean[] questExtraFlags = new boolean[FLAG_COUNT];
    static byte[] questValues = new byte[FLAG_COUNT];
    static int worldCounter;
    static byte worldStage;
    static byte storyStage;
    static byte worldIndex;
    static int worldTimer;
    static short worldValue;
    static byte saveMarker;
    static int lastScene = -1;
    static short[][] pairs = new short[100][2];
    static short[] shorts = new short[20];
    static int[] roomStateSizes;
    static int[] roomFlagSizes;
    static int[] roomValueSizes;
    static int[] roomExtraSizes;
    static int[] roomMarkSizes;
    static byte[][] roomStates;
    static byte[][] roomFlags;
    static byte[][] roomValues;
    static byte[][] roomExtras;
    static byte[][] roomMarks;

    static void loadTables() {
        // Records of the ar pack are read through PartyManager's readers; the level thresholds are
        // widened from shorts to ints, and each level's sheet id is copied out of the enemy table
        // into levelResources.
        ItemTable.itemData = PartyManager.readByteMatrix(RECORD_ITEM_DATA);
        ItemDatabase.baseEquipSlots = PartyManager.readShortArray(RECORD_EQUIP_SLOTS);
        ItemDatabase.requiredClasses = PartyManager.readByteArray(RECORD_REQUIRED_CLASSES);
        ItemDatabase.basePrices = PartyManager.readShortArray(RECORD_BASE_PRICES);
        ItemDatabase.forgeMaterials = PartyManager.readByteMatrix(RECORD_FORGE_MATERIALS);
        ItemDatabase.weaponDamage = PartyManager.readByteArray(RECORD_WEAPON_DAMAGE);
        ItemDatabase.actionCosts = PartyManager.readByteArray(RECORD_ACTION_COSTS);
        ItemDatabase.minLevels = PartyManager.readByteArray(RECORD_MIN_LEVELS);
        ItemDatabase.maxLevels = PartyManager.readByteArray(RECORD_MAX_LEVELS);
        short[] thresholds = PartyManager.readShortArray(RECORD_LEVEL_THRESHOLDS);
        PartyManager.levelThresholds = new int[thresholds.length];
        for (int i = 0; i < thresholds.length; i++) {
            PartyManager.levelThresholds[i] = thresholds[i];
        }
        PartyManager.levelUpTable = PartyManager.readShortMatrix(RECORD_LEVEL_UP_TABLE);
        enemyTable = PartyManager.readShortMatrix(RECORD_ENEMIES);
        levelResources = new int[enemyTable.length];
        for (int i = 0; i < enemyTable.length; i++) {
            levelResources[i] = enemyTable[i][ENEMY_SHEET];
        }
        ItemDatabase.loadOffers();
        // Each of the first five rows of record 25 gives the sizes for one kind of room array;
        // bytes are read unsigned, so 200 stays 200 rather than -56.
        byte[][] sizes = PartyManager.readByteMatrix(RECORD_ROOM_SIZES);
        roomStateSizes = sizesOf(sizes[0]);
        roomFlagSizes = sizesOf(sizes[1]);
        roomValueSizes = sizesOf(sizes[2]);
        roomExtraSizes = sizesOf(sizes[3]);
        roomMarkSizes = sizesOf(sizes[4]);
        roomStates = roomsOf(roomStateSizes);
        roomFlags = roomsOf(roomFlagSizes);
        roomValues = roomsOf(roomValueSizes);
        roomExtras = roomsOf(roomExtraSizes);
        roomMarks = roomsOf(roomMarkSizes);
    }

    private static int[] sizesOf(byte[] row) {
        int[] sizes = new int[row.length];
        for (int i = 0; i < row.length; i++) {
            sizes[i] = row[i] & 0xFF;
        }
        return sizes;
    }

    private static byte[][] roomsOf(int[] sizes) {
        // Each room gets a zero-filled array of its listed size.
        byte[][] rooms = new byte[sizes.length][];
        for (int i = 0; i < sizes.length; i++) {
            rooms[i] = new byte[sizes[i]];
        }
        return rooms;
    }

    // ---- the enemy of the current level ----
    // Columns of a row of the enemy table.
    static final int ENEMY_CLASS = 0;
    /**
     * Stats, attack and skills are five-column spans from columns 2, 7 and 14; item chances and
     * specs are six-column spans from 19 and 25.
     */
    static final int ENEMY_HP = 1;
    static final int ENEMY_STATS = 2;
    static final int ENEMY_ATTACK = 7;
    static final int ENEMY_BONUS = 12;
    static final int ENEMY_EFFECT = 13;
    static final int ENEMY_SKILLS = 14;
    static final int ENEMY_ITEM_CHANCES = 19;
    static final int ENEMY_ITEM_SPECS = 25;
    static final int ENEMY_INITIATIVE = 31;
    static final int ENEMY_SHEET = 32;
    static final int ENEMY_MAP = 33;
    static final int ENEMY_BOSS = 34;
    static final int ENEMY_BONUS_ITEM = 35;

    /**
     * Sheet id for each level, indexed like enemyTable; the loading screen draws the level's
     * portrait from it.
     */
    static int[] levelResources;
    static int[] baseStats = new int[5];
    static int[] baseAttack = new int[5];
    static int bonusValue;
    static int enemyClass;
    static int enemyEffect;
    static int[] enemySkills = new int[5];
    static int[] enemyItemChances = new int[6];
    static int[] enemyItemSpecs = new int[6];
    static int[] initiative = new int[2];
    static boolean bossBattle;
    static boolean storyMode;
    static int bonusItem = -1;
    static int rewardRate = 4;
    static int rewardBase = 50;
    static int heroAppearance;
    private static int enemyHp;

    // Fills the enemy fields from the level's row; returns the board map of the level.
    static int loadEnemy(int level) {
        // level must be a row of enemyTable. Only initiative[1] is set from the row, and the rest
        // of initiative keeps its earlier value.
        short[] row = enemyTable[level];
        enemyClass = row[ENEMY_CLASS];
        enemyHp = row[ENEMY_HP];
        for (int i = 0; i < 5; i++) {
            baseStats[i] = row[ENEMY_STATS + i];
            baseAttack[i] = row[ENEMY_ATTACK + i];
            enemySkills[i] = row[ENEMY_SKILLS + i];
        }
        for (int i = 0; i < 6; i++) {
            enemyItemChances[i] = row[ENEMY_ITEM_CHANCES + i];
            enemyItemSpecs[i] = row[ENEMY_ITEM_SPECS + i];
        }
        bonusValue = row[ENEMY_BONUS];
        enemyEffect = row[ENEMY_EFFECT];
        initiative[1] = row[ENEMY_INITIATIVE];
        bossBattle = row[ENEMY_BOSS] != 0;
        bonusItem = row[ENEMY_BONUS_ITEM];
        return row[ENEMY_MAP];
    }

    static int enemyHitPoints() {
        return enemyHp;
    }

    static int appearanceFor(int heroClass) {
        return PartyManager.portraitSheets[heroClass][0];
    }

    // Gold for a won battle: ten per enemy level plus a random share.
    static int rollGoldReward() {
        // The mask clears the sign bit so the remainder is never negative: with enemyClass 3 the
        // result is 30 plus 0 to 15, so 30 to 45, and with enemyClass 0 it is 0.
        return enemyClass * 10 + (random.nextInt() & 0x7FFFFFFF) % (enemyClass * 5 + 1);
    }

    // The battle's own engine state starts clear: no popup, message, text panel or pending shift.
    static void prepareBattle() {
        activePopup = -1;
        popupPhase = 0;
        credits = 0;
        selectedMember = 0;
        panelText = null;
        ItemTable.textBoxShown = false;
        loading = false;
    }

    // ---- input ----

    // Moves the key and pointer events that arrived since the last frame into the fields the
    // callers read: a press is seen in one frame, a held pointer is a drag until its release.
    private static synchronized void readInput() {
        keysPressed = pendingPressed;
        keysReleased = pendingReleased;
        // pendingPressed is ORed in so a key pressed and released within one frame still reads as
        // held in this frame.
        keysDown = physicalDown | pendingPressed;
        pendingPressed = 0L;
        pendingReleased = 0L;
        if (pointerQueued > 0) {
            pointerState = pointerQueue[0];
            pointerX = pointerQueue[1];
            pointerY = pointerQueue[2];
            pointerQueued--;
            // The queue shifts down by one event: with three queued, the last two move to the
            // front.
            System.arraycopy(pointerQueue, 3, pointerQueue, 0, pointerQueued * 3);
        } else {
            pointerState = pointerHeld ? 2 : 0;
        }
    }

    static long mapKeyMask(long keys) {
        return keys;
    }

    static long keyBit(int keyCode, int gameAction) {
        // Digit keys map by their offset from KEY_NUM0, so '7' gives bit 7 (128). The codes -6,
        // -7, -8 and 8 are fixed to the soft keys and clear; any other key falls back to its game
        // action, and to 0 when none matches.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1L << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
        case KEY_STAR:
            return 1024L;
        case KEY_POUND:
            return 2048L;
        case -6:
            return KEY_LEFT_SOFT;
        case -7:
            return KEY_RIGHT_SOFT;
        case -8:
        case 8:
            return KEY_CLEAR;
        default:
            break;
        }
        switch (gameAction) {
        case FIRE:
            return KEY_FIRE;
        case LEFT:
            return KEY_LEFT;
        case RIGHT:
            return KEY_RIGHT;
        case UP:
            return KEY_UP;
        case DOWN:
            return KEY_DOWN;
        default:
            return 0L;
        }
    }

    private long bitOf(int keyCode) {
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code it does not know, so such
            // keys are matched by code alone.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            action = 0;
        }
        return keyBit(keyCode, action);
    }

    protected void keyPressed(int keyCode) {
        long bit = bitOf(keyCode);
        // This is the same lock that readInput and clearInput hold as static synchronized methods,
        // so a press cannot slip in between readInput's copy and its clear.
        synchronized (GameCore.class) {
            physicalDown |= bit;
            pendingPressed |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        long bit = bitOf(keyCode);
        synchronized (GameCore.class) {
            physicalDown &= ~bit;
            pendingReleased |= bit;
        }
    }

    protected void pointerPressed(int x, int y) {
        queuePointer(1, x, y);
    }

    protected void pointerDragged(int x, int y) {
        queuePointer(2, x, y);
    }

    protected void pointerReleased(int x, int y) {
        queuePointer(3, x, y);
    }

    private static synchronized void queuePointer(int state, int x, int y) {
        // pointerHeld follows the newest event even when the queue is full and the event itself is
        // dropped. A drag at the tail is overwritten by a new drag, so only the latest drag
        // position waits.
        pointerHeld = state != 3;
        if (state == 2 && pointerQueued > 0 && pointerQueue[(pointerQueued - 1) * 3] == 2) {
            pointerQueued--;
        }
        if (pointerQueued * 3 < pointerQueue.length) {
            pointerQueue[pointerQueued * 3] = state;
            pointerQueue[pointerQueued * 3 + 1] = x;
            pointerQueue[pointerQueued * 3 + 2] = y;
            pointerQueued++;
        }
    }

    static boolean isKeyPressed(long mask) {
        return (keysPressed & mask) != 0L;
    }

    static boolean keyHeld(long mask) {
        return (keysDown & mask) != 0L;
    }

    static boolean keyReleased(long mask) {
        return (keysReleased & mask) != 0L;
    }

    static boolean anyKeyHeld() {
        return keysDown != 0L;
    }

    static synchronized void clearInput() {
        // Both the frame state and the pending events and pointer queue are cleared, but not
        // physicalDown or pointerHeld, so keys still held show again on the next frame and a held
        // pointer reads as a drag.
        keysDown = 0L;
        keysPressed = 0L;
        keysReleased = 0L;
        pendingPressed = 0L;
        pendingReleased = 0L;
        pointerState = 0;
        pointerQueued = 0;
    }
}
