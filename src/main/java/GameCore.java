import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: the game's canvas, its frame loop, input, and the state every other class reads.
 * Everything the other classes touch is static; the one instance is the canvas on screen.
 */
public class GameCore extends Canvas implements Runnable {

    static MIDlet midlet;
    static GameCore canvas;
    static boolean running;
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
    static long keysDown;
    static long keysPressed;
    static long keysReleased;
    // 0 none, 1 press, 2 drag (held), 3 release.
    static int pointerState;
    static int pointerX;
    static int pointerY;
    private static long physicalDown;
    private static long pendingPressed;
    private static long pendingReleased;
    private static final int[] pointerQueue = new int[48];
    private static int pointerQueued;
    private static boolean pointerHeld;

    GameCore() {
        setFullScreenMode(true);
        canvas = this;
    }

    void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            try {
                readInput();
                update();
                frameCount++;
                repaint();
                serviceRepaints();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            long wait = 40L - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 5L ? wait : 5L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // Runs the update of the current screen once per frame.
    static void update() {
    }

    protected void paint(Graphics g) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    // ---- input ----

    // Moves the key and pointer events that arrived since the last frame into the fields the
    // callers read: a press is seen in one frame, a held pointer is a drag until its release.
    private static synchronized void readInput() {
        keysPressed = pendingPressed;
        keysReleased = pendingReleased;
        keysDown = physicalDown | pendingPressed;
        pendingPressed = 0L;
        pendingReleased = 0L;
        if (pointerQueued > 0) {
            pointerState = pointerQueue[0];
            pointerX = pointerQueue[1];
            pointerY = pointerQueue[2];
            pointerQueued--;
            System.arraycopy(pointerQueue, 3, pointerQueue, 0, pointerQueued * 3);
        } else {
            pointerState = pointerHeld ? 2 : 0;
        }
    }

    static long mapKeyMask(long keys) {
        return keys;
    }

    static long keyBit(int keyCode, int gameAction) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1L << (keyCode - 48);
        }
        switch (keyCode) {
        case 42:
            return 1024L;
        case 35:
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
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            action = 0;
        }
        return keyBit(keyCode, action);
    }

    protected void keyPressed(int keyCode) {
        long bit = bitOf(keyCode);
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
        keysDown = 0L;
        keysPressed = 0L;
        keysReleased = 0L;
        pendingPressed = 0L;
        pendingReleased = 0L;
        pointerState = 0;
        pointerQueued = 0;
    }
}
