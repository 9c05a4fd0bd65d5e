import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: a frame table (width, height and draw offset of every frame) plus the animation
 * lists that Sprite plays. GameCore.resources holds one per resource id.
 *
 * Placeholder art: flat rectangles, no drawn art. Each frame is drawn as a rectangle of its size
 * at (x + offsetX, y + offsetY), filled with a colour that is a function of the frame number only,
 * so neighbouring frames (for example the board tile kinds 0 to 16) get clearly different colours.
 * A frame marked "outline" in the table is drawn as a 2-pixel border instead, for highlights drawn
 * over other frames. Frames of zero width or height draw nothing.
 *
 * The tables are read from the plain text file /sheets.txt; its header describes the format.
 */
final class SpriteSheet {

    // The text of /sheets.txt, read on the first load and kept.
    private static String sheetsText;

    short[] frameWidths;
    short[] frameHeights;
    private short[] offsetsX;
    private short[] offsetsY;
    private boolean[] outlines;

    // Animation n: its frames in order, the ticks each frame is shown, and whether it loops.
    // Read by Sprite; an animation with no frames is null.
    short[][] animFrames;
    short[] animTicks;
    boolean[] animLoops;

    private SpriteSheet() {
    }

    // -- Frame table --

    int frameWidth(int frame) {
        return frame >= 0 && frame < frameWidths.length ? frameWidths[frame] : 0;
    }

    int frameHeight(int frame) {
        return frame >= 0 && frame < frameHeights.length ? frameHeights[frame] : 0;
    }

    int offsetX(int frame) {
        return frame >= 0 && frame < offsetsX.length ? offsetsX[frame] : 0;
    }

    int offsetY(int frame) {
        return frame >= 0 && frame < offsetsY.length ? offsetsY[frame] : 0;
    }

    // Callers pre-decode frames before play; flat placeholders have nothing to decode.
    void prepare(int frame) {
    }

    // -- Drawing --

    // Draws the frame with its offset applied. flags is always 0 in the callers and is not used.
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        int w = frameWidth(frame);
        int h = frameHeight(frame);
        if (w <= 0 || h <= 0) {
            return;
        }
        int color = g.getColor();
        g.setColor(colorOf(frame));
        fillFrame(g, frame, x + offsetsX[frame], y + offsetsY[frame], w, h);
        g.setColor(color);
    }

    void drawAt(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags);
    }

    void draw(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags);
    }

    // The callers always pass false; the frame is drawn as by drawFrame.
    void drawFrameWithFlag(Graphics g, int frame, int x, int y, int flags, boolean flag) {
        drawFrame(g, frame, x, y, flags);
    }

    // Fills the frame's rectangle at (x, y) in the current colour, or draws its border when the
    // frame is an outline. Sprite uses it to draw a frame in a colour of its own.
    void fillFrame(Graphics g, int frame, int x, int y, int w, int h) {
        if (outlines[frame] && w > 4 && h > 4) {
            g.fillRect(x, y, w, 2);
            g.fillRect(x, y + h - 2, w, 2);
            g.fillRect(x, y + 2, 2, h - 4);
            g.fillRect(x + w - 2, y + 2, 2, h - 4);
        } else {
            g.fillRect(x, y, w, h);
        }
    }

    /**
     * The colour of a frame number. There are 17 hues, evenly spaced, and frame f takes hue
     * (7 * f) mod 17, so frames 0 to 16 (the board tile kinds) all get their own hue and
     * consecutive frames land about 150 degrees apart. The brightness cycles over three levels
     * with f mod 3, which also separates frames whose hues are neighbours (they are 5 apart).
     * Example: frame 0 is red, frame 1 turns 148 degrees to green-cyan, frame 2 to violet.
     */
    static int colorOf(int frame) {
        if (frame < 0) {
            frame = -frame;
        }
        int hue = frame % 17 * 7 % 17 * 360 / 17;
        int value = 240 - frame % 3 * 45;
        int low = value * 35 / 100;
        int sector = hue / 60;
        int rise = low + (value - low) * (hue % 60) / 60;
        int fall = value - (value - low) * (hue % 60) / 60;
        int r;
        int gr;
        int b;
        switch (sector) {
            case 0:
                r = value;
                gr = rise;
                b = low;
                break;
            case 1:
                r = fall;
                gr = value;
                b = low;
                break;
            case 2:
                r = low;
                gr = value;
                b = rise;
                break;
            case 3:
                r = low;
                gr = fall;
                b = value;
                break;
            case 4:
                r = rise;
                gr = low;
                b = value;
                break;
            default:
                r = value;
                gr = low;
                b = fall;
                break;
        }
        return r << 16 | gr << 8 | b;
    }

    // -- Loading --

    /**
     * Reads sheet id from /sheets.txt. Returns null when no block lists the id or the file cannot
     * be read.
     */
    static SpriteSheet load(int id) {
        String text = readText("/sheets.txt");
        if (text == null) {
            return null;
        }
        // First pass: find the block and size the tables.
        int frameCount = 0;
        int animCount = 0;
        int blockStart = -1;
        int blockEnd = text.length();
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String[] words = words(text.substring(pos, end));
            if (words.length > 0) {
                if (words[0].equals("sheet")) {
                    if (blockStart >= 0) {
                        blockEnd = pos;
                        break;
                    }
                    for (int i = 1; i < words.length; i++) {
                        if (inRange(words[i], id)) {
                            blockStart = end;
                        }
                    }
                } else if (blockStart >= 0 && words[0].equals("frame") && words.length >= 6) {
                    int last = rangeLast(words[1]);
                    if (last + 1 > frameCount) {
                        frameCount = last + 1;
                    }
                } else if (blockStart >= 0 && words[0].equals("anim") && words.length >= 4) {
                    int n = Integer.parseInt(words[1]);
                    if (n + 1 > animCount) {
                        animCount = n + 1;
                    }
                }
            }
            pos = end + 1;
        }
        if (blockStart < 0) {
            return null;
        }

        // Second pass: fill the tables from the block's lines. Frames not listed stay 0 x 0.
        SpriteSheet sheet = new SpriteSheet();
        sheet.frameWidths = new short[frameCount];
        sheet.frameHeights = new short[frameCount];
        sheet.offsetsX = new short[frameCount];
        sheet.offsetsY = new short[frameCount];
        sheet.outlines = new boolean[frameCount];
        sheet.animFrames = new short[animCount][];
        sheet.animTicks = new short[animCount];
        sheet.animLoops = new boolean[animCount];
        pos = blockStart + 1;
        while (pos < blockEnd) {
            int end = text.indexOf('\n', pos);
            if (end < 0 || end > blockEnd) {
                end = blockEnd;
            }
            String[] words = words(text.substring(pos, end));
            if (words.length >= 6 && words[0].equals("frame")) {
                int first = rangeFirst(words[1]);
                int last = rangeLast(words[1]);
                boolean outline = words.length >= 7 && words[6].equals("outline");
                for (int f = first; f <= last; f++) {
                    sheet.frameWidths[f] = (short) Integer.parseInt(words[2]);
                    sheet.frameHeights[f] = (short) Integer.parseInt(words[3]);
                    sheet.offsetsX[f] = (short) Integer.parseInt(words[4]);
                    sheet.offsetsY[f] = (short) Integer.parseInt(words[5]);
                    sheet.outlines[f] = outline;
                }
            } else if (words.length >= 4 && words[0].equals("anim")) {
                int n = Integer.parseInt(words[1]);
                int count = 0;
                for (int i = 4; i < words.length; i++) {
                    count += rangeLast(words[i]) - rangeFirst(words[i]) + 1;
                }
                short[] frames = new short[count];
                count = 0;
                for (int i = 4; i < words.length; i++) {
                    for (int f = rangeFirst(words[i]); f <= rangeLast(words[i]); f++) {
                        frames[count++] = (short) f;
                    }
                }
                sheet.animLoops[n] = words[2].equals("loop");
                sheet.animTicks[n] = (short) Integer.parseInt(words[3]);
                sheet.animFrames[n] = frames;
            }
            pos = end + 1;
        }
        return sheet;
    }

    // The whole file as a String, read once and kept; null when it is missing.
    private static String readText(String name) {
        if (sheetsText != null) {
            return sheetsText;
        }
        InputStream in = SpriteSheet.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            char[] chunk = new char[1024];
            int n;
            while ((n = reader.read(chunk, 0, chunk.length)) > 0) {
                buffer.append(chunk, 0, n);
            }
            reader.close();
        } catch (IOException e) {
            return null;
        }
        sheetsText = buffer.toString();
        return sheetsText;
    }

    // Splits a line into words at spaces, tabs and '\r'; a '#' starts a comment.
    private static String[] words(String line) {
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        String[] found = new String[line.length() / 2 + 1];
        int count = 0;
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : ' ';
            boolean space = c == ' ' || c == '\t' || c == '\r';
            if (space && start >= 0) {
                found[count++] = line.substring(start, i);
                start = -1;
            } else if (!space && start < 0) {
                start = i;
            }
        }
        String[] result = new String[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    // "a-b" gives a and b; a single number n gives n for both.
    private static int rangeFirst(String word) {
        int dash = word.indexOf('-', 1);
        return Integer.parseInt(dash < 0 ? word : word.substring(0, dash));
    }

    private static int rangeLast(String word) {
        int dash = word.indexOf('-', 1);
        return Integer.parseInt(dash < 0 ? word : word.substring(dash + 1));
    }

    private static boolean inRange(String word, int id) {
        return id >= rangeFirst(word) && id <= rangeLast(word);
    }
}
