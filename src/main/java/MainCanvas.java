/*
 * Runs a full-screen game canvas as a numbered state machine. tick() runs once per frame: it
 * routes keys through handleInput(), advances the current state (blank, logo, staged loading,
 * session start, play, menus and title, credits), then calls repaintAndWait(), which blocks until
 * paint() has drawn the matching state. Loading is spread over twenty advanceLoad() steps that
 * pull images, tables, level bytes and sounds from jar resources while a progress bar fills. Most
 * fields are static and shared with Builder, CodeLabel and Player; layout() writes screen-derived
 * sizes into all three. keyPressed() stores mapped game codes in pendingKey, and demo scripts
 * replay synthetic keys from the scripts table; progress is saved as comma-separated text in the
 * "st" record store and the language byte in "opt".
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas: loading, drawing, input, demo scripts, sounds and storage.
 */
public class MainCanvas extends FullCanvas {

    // represents the midlet that created us
    public GMIDlet midlet;

    // instance of ourself so other classes can refer to us
    public static MainCanvas instance;
    /**
     * Set in the constructor together with instance; repaintAndWait() and startDemo() go through
     * this reference.
     */
    public static MainCanvas activeCanvas;

    // input keys we are watching for
    public static volatile byte pendingKey;
    /**
     * tick() copies pendingKey here after each frame's logic, so the next handleInput() can tell a
     * held key (same non-zero code twice) from a fresh press.
     */
    public static volatile byte lastKey;

    /**
     * layout() sets this to zero, and its background entries use the negated value as a vertical
     * position.
     */
    public static short offsetX;

    /** Images used in the game, indexed by file number. */
    public static final Image[] images = new Image[28];

    /**
     * Always equal to screenWidth after layout(); divided by 20 to get barStep.
     */
    public static int fullWidth;

    // loading progress bar
    public static int barCount;
    /**
     * Pixels added to the progress bar per load step; the bar width is barStep * loadStep, so with
     * twenty steps a 128-pixel screen (barStep 6) ends at 120 pixels.
     */
    public static int barStep;
    /**
     * Left edge of the progress bar, fixed at zero by layout().
     */
    public static int barX;

    /**
     * Cached screen size; layout() compares it with getWidth()/getHeight() and skips recomputation
     * when nothing changed, so the zero starting value makes the first call do the work.
     */
    public static short screenWidth;
    public static short screenHeight;

    /**
     * Half the screen size, rounded down; used for centred text, the load bar row and script text
     * positions.
     */
    public static short centerX;
    public static short centerY;
    /**
     * Soft key sprites are placed so their bottom edge sits on this row, one pixel above the
     * screen bottom.
     */
    public static short bottomY;
    /**
     * Left soft key sprites start one pixel in from the left edge.
     */
    public static short leftX;
    /**
     * Right soft key sprites end one pixel in from the right edge.
     */
    public static short rightX;

    /**
     * Also feeds Builder.boardRows as rowHeight + 1.
     */
    public static short rowHeight;
    /**
     * Fixed at 6 by layout().
     */
    public static short rowPadding;

    /** The sprite IDs of the soft key labels. */
    public static final int[] softKeySprites = {75, 76, 2, 74};

    /** Sprite rectangles (x, y, width, height) inside their images. */
    public static short[][] spriteData;

    /** Sprite animation instructions. */
    public static short[][] animData;

    /** Used for reading and writing the save data. */
    public static String saveData;

    /** Current parse position in the save data. */
    public static int parsePos;

    /** Current active font. */
    public static int fontId;

    /** A StringBuffer used to create Strings. */
    public static StringBuffer textBuffer = new StringBuffer();

    // credits scroll
    public int scrollY;
    /**
     * Index of the first credit line drawn; advanceScroll() raises it by one each time the text
     * has moved up a full 12-pixel line.
     */
    public int scrollCount;
    /**
     * Number of credit lines after padding, taken from Builder.creditLineCount() in
     * startCredits().
     */
    public int maxScroll;
    /**
     * How many 12-pixel lines fit on the screen; both the padding and the scroll stop are derived
     * from it.
     */
    public int visibleLines;

    /** Holds which of game states we are currently in. */
    public static int state;

    /** General timers and counters. */
    public int frameCounter;
    /**
     * Counts load steps from 0 to 20; paint() turns it into the percentage and bar width,
     * advanceLoad() dispatches on it.
     */
    public int loadStep;

    /** Our pseudo random number generator */
    public static final Random random = new Random(System.currentTimeMillis());

    /**
     * Set at the start of tick(); the debug overlay shows frameTime minus this as the logic time.
     */
    public static long frameStartTime;
    /**
     * Set after the frame's logic, just before painting.
     */
    public static long frameTime;
    /**
     * Given the same value as frameTime; the overlay subtracts it from frameEndTime to show
     * painting time.
     */
    public static long lastFrameTime;
    /**
     * Set after repaintAndWait() returns, so it marks the end of painting.
     */
    public static long frameEndTime;

    /**
     * Persisted as the eleventh field of the save string and read back by readBoolField().
     */
    public static boolean musicEnabled = true;

    /** Key simulated by the demo script. */
    public static byte scriptKey = 0;

    /** Demo script state. */
    public static int scriptWait = 0;
    /**
     * Index of the next entry in the current script row; set to -1 by the end command so the
     * following increment restarts the script at 0.
     */
    public static int scriptPos = 0;
    /**
     * Row of the scripts table being played; nextTrack() advances it modulo 14.
     */
    public static int currentTrack = 0;
    /**
     * While true, state 4 runs handleScript() before Builder.step() each frame.
     */
    public static boolean scriptActive = false;
    /**
     * When false, text commands 31 and 37 are skipped; startScript() and the end command 32 clear
     * it to replay a script silently.
     */
    public static boolean showTexts = true;
    /**
     * True for the frame in which the script issued a key; handleScript() uses it so a real key 1
     * only skips a silent script when no scripted press is pending.
     */
    public static boolean scriptPressed = false;

    /** Demo scripts: key presses, waits, texts and board changes. */
    public static final short[][] scripts = {
            {
                    37, 82,
                    5, 31, 95, 5, 5, 30, 3, 3, 3, 31, 96,
                    2, 31, 97, 5, 5, 2, 31, 98, 3, 2, 5, 2,
                    3, 2, 5, 2, 30, 5, 31, 99, 3, 3, 2, 3,
                    2, 5, 2, 3, 2, 31, 100, 30, 50, 31, 101, 31, 102, 32
            },

            {
                    37, 83,
                    5, 31, 103, 3, 3, 2, 5, 2, 5, 5, 5, 5, 2,
                    3, 3, 3, 2, 5, 5, 2, 3, 3, 2, 3, 3, 2, 5, 5, 2, 30,
                    10, 31, 104, 30, 3, 2, 30, 20, 31, 105, 32
            },

            {
                    37, 84,
                    5, 31, 106, 31, 107, 5, 5, 5, 2, 3, 2, 30, 20, 2,
                    3, 2, 30, 50, 31, 108, 30, 10, 31, 109,
                    3, 3, 3, 2, 5, 2, 30, 50, 31, 110, 30, 40, 32
            },

            {
                    37, 85,
                    5, 31, 111, 31, 112, 2, 5, 2, 3, 2, 5, 2, 30, 50, 31,
                    113, 3, 3, 3, 2, 5, 2, 3, 2, 5, 2, 30,
                    15, 2, 30, 10, 5, 5, 5, 5, 2, 3, 3, 3, 2, 5, 5, 5, 2, 3, 3, 3, 2, 30, 15, 2, 30, 15, 32
            },

            {
                    33, 0, 1,
                    33, 0, 3,
                    37, 86,
                    5, 31, 114, 31, 115, 31, 116, 31, 117, 5, 5, 5, 2, 3, 2, 5, 2, 3, 2, 31,
                    118,
                    3, 30, 30, 31, 119, 3, 2, 3, 3, 2, 5, 2, 3, 2, 30, 10, 5, 30, 30, 32
            },

            {
                    37, 87,
                    5, 31, 120, 31, 121, 3, 3,
                    2, 5, 2, 3, 2, 5, 2, 30, 20, 2, 30,
                    10, 31, 122, 5, 5, 5, 2, 5, 2, 3, 2,
                    5, 2, 30, 40, 32
            },

            {
                    37, 88,
                    5, 31, 123, 2, 30, 10, 3, 2, 5,
                    2, 30, 10, 31, 124, 2, 5, 2, 5, 5, 2, 3,
                    3, 2, 30, 45, 32
            },

            {
                    37, 89,
                    5, 31, 125, 31, 126, 5, 5, 2, 3, 3, 2,
                    5, 5, 2, 3, 3, 2, 30, 50, 32
            },

            {
                    37, 90,
                    5, 31, 127, 31, 128, 30, 10, 31, 129
            },

            {
                    37, 91,
                    5, 31, 130, 31, 131
            },

            {
                    34, 3, 2,
                    34, 2, 4,
                    37, 92,
                    5, 31, 132, 30, 12, 31, 133, 3, 3, 2,
                    5, 2, 3, 2, 5, 2, 31, 134, 30, 45,
                    5, 5, 2, 5, 2, 3, 2, 5, 2, 30, 10,
                    2, 30, 5, 31, 135, 31, 136, 1, 30,
                    5, 3, 1, 30, 15, 32
            },

            {
                    36, 2, 3, 37, 141, 93,
                    31, 137, 2, 5, 2, 30, 15,
                    2, 30, 15, 1, 30, 20, 32
            },

            {
                    35, 2, 3, 37, 141, 93,
                    31, 138, 2, 5, 2, 30, 15,
                    2, 30, 15, 1, 30, 50, 32
            },

            {
                    37, 94,
                    5, 31, 139, 31, 140
            }
    };

    /** Sounds loaded from the "m" resource. */
    public static final Sound[] sounds = new Sound[11];

    /** Tells us whether sound is enabled or not. */
    public static boolean soundOn;
    /**
     * Index of the last sound requested through playSound(); the constructor starts it at
     * Integer.MAX_VALUE.
     */
    public static int currentSound;

    /** Holds the number of languages the game currently supports. */
    public static int languageCount = -1;

    /** The index of the currently used language. */
    public static int languageIndex = -1;

    /** All the languages the game supports. */
    public static String[] languageCodes;
    /**
     * Display names read from each found language file, stored in the same compacted order as
     * languageCodes.
     */
    public static String[] languageNames;

    /** Array of game texts. */
    public static String[] texts;
    /**
     * Set from the "portalJadURL" key (as an application property name) or directly from
     * "portalURL" in the language list.
     */
    public static String portalUrl;

    /** Demo version settings. */
    public static boolean demoMode;
    /**
     * One entry per found language, filled from "demoMsg__" keys; loadTexts() copies the current
     * language's entry after the last text.
     */
    public static String[] demoMessages;
    /**
     * One entry per found language, filled from "demoURL__" keys.
     */
    public static String[] demoUrls;

    /**
     * Cleared by resetPending(), which also wipes the save data.
     */
    public static boolean resetPending = false;

    /**
     * When set, drawLeftSoftKey() ignores its index and draws text 22 in the bottom-left corner.
     */
    public static boolean fadeOut = false;

    /** The cheat code entered by the player. */
    public int cheatCode;
    /**
     * Number of digits packed into cheatCode so far, from 0 to 4.
     */
    public int cheatDigits;

    /** Whether the cheats are unlocked and the cheat box is shown. */
    public static boolean cheatUnlocked = false;
    /**
     * Hides every debug overlay in paint() when false; cheat command 1284 toggles it.
     */
    public static boolean debugVisible = true;
    /**
     * True between a '#' press and the '*' that ends or the key that cancels cheat code entry.
     */
    public boolean cheatEntry;

    /**
     * Flipped by each '0' key press once cheats are unlocked.
     */
    public static boolean zeroToggle = false;

    /**
     * Enables the frame timing overlay; toggled by cheat command 1287.
     */
    public static boolean showTimers = false;
    /**
     * Enables the last key code overlay; toggled by cheat command 1288.
     */
    public static boolean showKeys = false;

    /** Index of the demo message in the text array. */
    public static int textEnd = 0;
    /**
     * Length of the fourth string array read by loadTexts(); startCredits() adds it to 143 to find
     * the first credit text.
     */
    public static int helpCount;
    /**
     * Number of credit texts, including the version lines added by buildVersionText().
     */
    public static int creditCount;

    /** Last key code, shown when key display is on. */
    public static int keyCode = 0;

    /** Used to make sure we're finished painting. */
    public static volatile boolean paintPending;

    /** Tracks whether game is in foreground. */
    public boolean visible;
    /**
     * Set by hideNotify(); waitForShow() consumes it and waits until the canvas is visible again.
     */
    public boolean hideRequested;

    /**
     * Held by loadTextFile() while texts is rebuilt.
     */
    public final Object textLock = new Object();

    /**
     * Yields the current thread.
     */
    public static void yieldThread() {
        Thread.yield();
    }

    /**
     * Initializes the canvas: loads sprite data, saved state and the first image.
     */
    public MainCanvas(GMIDlet midlet) {
        // Both static references point at this canvas before anything that might call back into
        // static helpers.
        activeCanvas = this;
        currentSound = Integer.MAX_VALUE;
        this.midlet = midlet;
        instance = this;
        // Every text helper draws with fontId, so a font is chosen before any text is measured.
        fontId = FONT_LARGE;

        // Each row holds four shorts (x, y, width, height); the rows 74 to 76 are then overwritten
        // with fixed rectangles because softKeySprites refers to them.
        spriteData = readShortTable("c", 4);

        spriteData[74][SPR_X] = 0;
        spriteData[74][SPR_Y] = 0;
        spriteData[74][SPR_WIDTH] = 8;
        spriteData[74][SPR_HEIGHT] = 7;

        spriteData[75][SPR_X] = 8;
        spriteData[75][SPR_Y] = 0;
        spriteData[75][SPR_WIDTH] = 11;
        spriteData[75][SPR_HEIGHT] = 9;

        spriteData[76][SPR_X] = 19;
        spriteData[76][SPR_Y] = 0;
        spriteData[76][SPR_WIDTH] = 13;
        spriteData[76][SPR_HEIGHT] = 9;

        // Progress counters are zeroed first so that loadGameState() can overwrite them from the
        // save record when one exists.
        Builder.paused = false;
        Builder.reset();
        Builder.unlockedTrials = 0;
        Builder.unlockedPuzzles = 0;
        Builder.unlockedLevels = 0;
        loadGameState();
        // Only images[0] is needed yet: the logo state draws sprites 0 and 1, and drawSprite()
        // takes both from images[0].
        images[0] = loadImage(0);
        // Sizes must be known before the first frame because drawCentered() uses screenWidth and
        // screenHeight.
        layout();
    }

    /**
     * Synchronized, and it draws only while paintPending is set, so repaints the system starts on
     * its own leave the screen untouched.
     */
    public synchronized void paint(Graphics g) {
        // only paint when a repaint was requested by repaintAndWait()
        if (!paintPending) {
            return;
        }

        // Builder's drawing helpers use this stored Graphics, so it is replaced at every paint.
        Builder.graphics = g;

        switch (state) {
            case 0: // start
            {
                fillScreen(g, 255, 255, 255);
                break;
            }

            case 1: // logo
            {
                fillScreen(g, 0xff, 0xff, 0xff);

                // tick() counts frameCounter up to 36 in the logo state; sprite 1 shows for frames
                // 0 to 18 and sprite 0 for the rest.
                if (frameCounter > 18) {
                    drawCentered(g, 0);
                } else {
                    drawCentered(g, 1);
                }

                break;
            }

            case 2: // load state
            {
                // Starting colour of the top bar row; each lower row is 15 darker in red and
                // green.
                int red = 0xff;
                int green = 0xdd;
                int blue = 0x00;

                // Three bands from 0xd0c87e down to 0xe8dc97; see drawColorBar() for how the band
                // colours are stepped.
                drawGradient(g, 0, 0, screenWidth, screenHeight, 0xd0c87e, 0xe8dc97, 3, true);

                short yCoord = centerY;

                if (Builder.fontsReady != 0) {
                    fontId = FONT_MEDIUM;
                    clearText();
                    appendTextIndex(26);
                    appendText(" ");
                    // Twenty load steps map to 0-100 percent; at loadStep 7 the label ends in
                    // "35%".
                    appendInt(loadStep * 100 / 20);
                    appendText("%");
                    drawTextAt(g, centerX, yCoord, Graphics.HCENTER);
                    new StringBuffer()
                            .append("m_loading_count=")
                            .append(loadStep)
                            .append(",  percents=")
                            .append(loadStep * 100 / 20)
                            .toString();
                }

                clipToScreen(g);

                // draw progress bar
                for (int i = 0; i < MainCanvas.barCount; i++) {
                    // With barCount 5 the bar is five one-pixel rows at centerY+16 to centerY+20,
                    // red going 255, 240, 225, 210, 195; the three inner rows are one pixel wider
                    // than the outer two.
                    g.setColor(red, green, blue);
                    g.fillRect(
                            barX,
                            yCoord + 16 + i,
                            (barStep * loadStep) + ((i != 0 && i != MainCanvas.barCount - 1) ? 1 : 0),
                            1);

                    // load bar gradient
                    red -= 15;
                    green -= 15;
                }

                break;
            }

            // These states draw nothing and leave the previous frame on screen.
            case 3:
            case 7:
                break;

            case 4:
                Builder.paint(g);
                break;

            case 5: {
                // The first matching branch decides the background; phase 127 is set when loading
                // finishes, so the first two frames after it show only the plain gradient.
                if (Builder.phase == 127 && frameCounter <= 1) {
                    drawGradient(g, 0, 0, screenWidth, screenHeight, 0xd0c87e, 0xe8dc97, 3, true);
                } else if (Builder.mode == 6) {
                    drawTitle(g);
                } else if (Builder.levelType == Builder.TITLE) {
                    Builder.paint(g);
                } else if (Builder.levelType == Builder.TRIAL) {
                    Builder.paint(g);
                } else if (Builder.kind == 8) {
                    Builder.paint(g);
                } else if (Builder.kind == 9) {
                    Builder.paint(g);
                } else if (Builder.mode == 6 && frameCounter <= 1) {
                    drawTitle(g);
                } else if (frameCounter <= 1) {
                    Builder.paint(g);
                }

                // Drawn after whichever branch ran, so the overlay sits on top in every state 5
                // frame.
                Builder.paintOverlay(g);
                break;
            }

            case 6: // credits
                drawTitle(g);
                drawLeftSoftKey(g, 1);
                break;

            default: // unknown state
                // Any unknown state fills the screen with magenta.
                fillScreen(g, 0xff, 0x00, 0xff);

                break;
        }

        // cheat modes
        if (cheatUnlocked && debugVisible) {
            // draw cheat digits
            int count = 0;
            // The longest message is 'C', '#' and four digits, six characters, so ten slots are
            // enough.
            char[] msg = new char[10];
            msg[count++] = 'C';

            if (cheatEntry) {
                msg[count++] = '#';

                // Each digit sits in its own byte with the first digit highest; with cheatDigits 2
                // and cheatCode 0x0307 the loop starts at shift 8, writes '3', then shift 0 writes
                // '7', giving "C#37".
                for (int shift = (cheatDigits * 8) - 8, i = 0; i < cheatDigits; i++) {
                    int val = (cheatCode >> shift) & 0xff;
                    msg[count++] = (char) ('0' + val);
                    shift -= 8;
                }
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x00ff00);
            g.drawChars(msg, 0, count, 0, 0, 0);
        }

        // frame timing display
        if (cheatUnlocked && debugVisible && showTimers) {
            short timeX = screenWidth;
            short timeY = centerY;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            g.fillRect(timeX - 30, timeY, 30, 50);
            g.setColor(0xffffff);
            g.drawString("t:" + GMIDlet.frameDelay, timeX, timeY, Graphics.TOP | Graphics.RIGHT);
            // Each line is placed one font height below the previous one, right-aligned to the
            // screen edge.
            int lineY = timeY + g.getFont().getHeight();
            g.drawString(
                    "l:" + (int) (MainCanvas.frameTime - MainCanvas.frameStartTime),
                    timeX,
                    lineY,
                    Graphics.TOP | Graphics.RIGHT);
            lineY += g.getFont().getHeight();
            g.drawString(
                    "p:" + (int) (MainCanvas.frameEndTime - MainCanvas.lastFrameTime),
                    timeX,
                    lineY,
                    Graphics.TOP | Graphics.RIGHT);
            g.getFont().getHeight();
        }

        // key code display
        if (MainCanvas.showKeys && debugVisible) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            g.fillRect(0, 20, 30, 25);
            g.setColor(0x00ff00);
            g.drawString("k:" + MainCanvas.keyCode, 0, 20, Graphics.TOP | Graphics.LEFT);
        }

        // Clearing the flag is what releases the waiting loop in repaintAndWait().
        MainCanvas.paintPending = false;
    }

    /**
     * Maps device key codes to game keys and handles cheat code entry.
     */
    public void keyPressed(int keyCode) {
        // Stores the raw device code for the key overlay only while that overlay is enabled.
        if (showKeys) {
            MainCanvas.keyCode = keyCode;
        }

        if (cheatEntry) {
            // '*' ends entry: with cheats unlocked the code is run as a command, otherwise it is
            // compared with one fixed unlock value.
            if (keyCode == '*') {
                // done entering cheat, try this cheat
                if (cheatUnlocked) {
                    handleKeyCommand(cheatCode, cheatDigits);
                } else {
                    if (cheatCode == 0x506) {
                        // unlocks the cheats
                        cheatUnlocked = true;
                    }
                }

                cheatEntry = false;
                return;
            } else if (cheatDigits == 4
                    || (keyCode < '0' || keyCode > '9')) {
                // A fifth digit or any non-digit key cancels entry without running anything.
                cheatEntry = false;
                return;
            } else {
                // Digits are packed one per byte, so pressing 3 then 7 gives (3 << 8) | 7 = 775;
                // four digits fill all 32 bits.
                cheatCode <<= 8;
                cheatCode |= keyCode - '0';

                // keep count of the number of digits to display
                cheatDigits++;
                // Digits typed during entry return here and never reach the game key mapping
                // below.
                return;
            }
        }

        // start entering a cheat code
        if (keyCode == '#') {
            // Entry starts only when cheats are unlocked or Builder.menuMode is 1; in every case
            // the '#' press returns here.
            if (cheatUnlocked || Builder.menuMode == 1) {
                cheatCode = 0;
                cheatDigits = 0;
                cheatEntry = true;
            }

            return;
        }

        // The toggle does not return, so '0' still goes on to set pendingKey to 10.
        if (keyCode == '0' && cheatUnlocked) {
            if (zeroToggle) {
                zeroToggle = false;
            } else {
                zeroToggle = true;
            }
        }

        // Negative values are the FullCanvas arrow, select and soft key codes; keypad digits 2, 8,
        // 4, 6 and 5 produce the same game codes as -1, -2, -3, -4 and -5, while 1, 3, 7, 9 and 0
        // get their own codes.
        switch (keyCode) {
            case -7:
                MainCanvas.pendingKey = 14;
                return;
            case -6:
                MainCanvas.pendingKey = 13;
                return;
            case -5:
                MainCanvas.pendingKey = 1;
                return;
            case -4:
                MainCanvas.pendingKey = 3;
                return;
            case -3:
                MainCanvas.pendingKey = 5;
                return;
            case -2:
                MainCanvas.pendingKey = 4;
                return;
            case -1:
                MainCanvas.pendingKey = 2;
                return;
            case 0:
                MainCanvas.pendingKey = 0;
                return;
            case '#':
                MainCanvas.pendingKey = 12;
                break;
            case '*':
                MainCanvas.pendingKey = 11;
                return;
            case '0':
                MainCanvas.pendingKey = 10;
                return;
            case '1':
                MainCanvas.pendingKey = 6;
                return;
            case '2':
                MainCanvas.pendingKey = 2;
                return;
            case '3':
                MainCanvas.pendingKey = 7;
                return;
            case '4':
                MainCanvas.pendingKey = 5;
                return;
            case '5':
                MainCanvas.pendingKey = 1;
                return;
            case '6':
                MainCanvas.pendingKey = 3;
                return;
            case '7':
                MainCanvas.pendingKey = 8;
                return;
            case '8':
                MainCanvas.pendingKey = 4;
                return;
            case '9':
                MainCanvas.pendingKey = 9;
                return;
            default:
                break;
        }
    }

    /**
     * Overridden method so we can release pressed keys.
     */
    public void keyReleased(int keyCode) {
        // Any release clears the key, even if another key is still held.
        MainCanvas.pendingKey = 0;
    }

    /**
     * Configures the screen layout, sizes and positions when the screen size changes.
     */
    private void layout() {
        // tick() calls this on every logo frame, so the early return keeps repeated calls cheap
        // until the size actually changes.
        if (screenWidth == getWidth() && screenHeight == getHeight()) {
            return;
        }

        // set sizes
        screenWidth = (short) getWidth();
        // Sizes are kept as shorts; every derived value below comes from these two.
        screenHeight = (short) getHeight();

        // center
        centerX = (short) (MainCanvas.screenWidth / 2);
        centerY = (short) (MainCanvas.screenHeight / 2);
        MainCanvas.offsetX = 0;
        MainCanvas.fullWidth = MainCanvas.screenWidth;

        // loading progress bar: number of colors, start position
        MainCanvas.barCount = 5;
        MainCanvas.barX = 0;

        // menu
        MainCanvas.bottomY = (short) (MainCanvas.screenHeight - 1);
        MainCanvas.leftX = 1;
        MainCanvas.rightX = (short) (MainCanvas.screenWidth - 1);

        // texts
        MainCanvas.rowHeight = 16;
        MainCanvas.rowPadding = 6;

        // board sizes
        if (screenHeight > 120) {
            // Screens taller than 120 pixels get eight board rows, others seven; a 128-pixel
            // screen gets 8, a 120-pixel screen 7.
            Builder.rowPadding = 6;
            Builder.rowCount = 8;
        } else {
            Builder.rowPadding = 6;
            Builder.rowCount = 7;
        }

        Builder.cellHeight = 17;
        Builder.cellWidth = 17;
        Builder.borderWidth = 2;
        Builder.maxX = (short) (MainCanvas.screenWidth - 1);
        Builder.bottomLimit = (short) (MainCanvas.screenHeight - 10);
        Builder.topLimit = (short) (MainCanvas.screenHeight - 17);
        Builder.margin = 7;
        Builder.gap = 4;
        Builder.cols = 3;
        Builder.boardSize = 74;
        Builder.stepSize = 1;
        Builder.hudY = (short) (MainCanvas.screenHeight - 9);
        // Height of sprite 125 over 120 in 8.8 fixed point; a 30-pixel sprite gives 30 * 256 / 120
        // = 64, a quarter.
        CodeLabel.scale = (spriteData[125][SPR_HEIGHT] << 8) / 120;
        CodeLabel.bounds = new byte[]{-6, -4, 12, 8};
        Player.offsetX = -2;
        Player.offsetY = -2;
        Player.speed = 3;
        Player.groundY = (short) (MainCanvas.screenHeight - 40);
        Player.floorY = (short) (MainCanvas.screenHeight - 14);
        Player.startX = 30;
        Player.bounds = new byte[]{-5, -10, 10, 22};
        Player.frameStep = 2;
        // HUD positions are offsets from the screen centre and edges, so they follow the screen
        // size computed above.
        Builder.hudTop = MainCanvas.centerY + 24;
        Builder.hudHeight = MainCanvas.centerY + 10;

        Builder.hudRight = MainCanvas.screenWidth - 8;
        Builder.hudLeft = MainCanvas.screenWidth - 30;
        Builder.hudWidth = MainCanvas.screenWidth - 30;
        Builder.hudBottom = MainCanvas.screenWidth - 30;
        Builder.hudMargin = 52;
        Builder.hudFill = MainCanvas.screenWidth - 10;
        Builder.hudSpan = MainCanvas.screenHeight - 20;
        Builder.hudEdge = Builder.hudFill;
        Builder.hudGap = Builder.hudMargin + Builder.hudMargin / 2;
        // Integer division leaves a remainder; a 128-pixel width gives 6 per step and a full bar
        // of 120 pixels.
        MainCanvas.barStep = MainCanvas.fullWidth / 20; // progress bar
        Builder.boardCols = (short) (Builder.cellWidth / 5);
        Builder.boardRows = (short) (MainCanvas.rowHeight + 1);
        // Integer division: 74 / 18 gives 4.
        Builder.cellFit = Builder.boardSize / 18;
        Builder.boardTop = (short) (MainCanvas.screenHeight / 3);
        Builder.boardLeft = (short) (MainCanvas.screenHeight / 2);
        // These sizes are fractions of the screen height; at 128 pixels they are 7, 11, 11, 5, 4,
        // 10, 6 and 7, and the Player heights below are 21, 42 and 8.
        CodeLabel.rowHeight = (byte) (MainCanvas.screenHeight / 17);
        CodeLabel.boxHeight = (byte) (MainCanvas.screenHeight / 11);
        CodeLabel.boxGap = (byte) (MainCanvas.screenHeight / 11);
        CodeLabel.smallGap = (byte) (MainCanvas.screenHeight / 22);
        CodeLabel.tinyGap = (byte) (MainCanvas.screenHeight / 31);
        CodeLabel.titleHeight = (byte) (MainCanvas.screenHeight / 12);
        CodeLabel.itemGap = (byte) (MainCanvas.screenHeight / 19);
        CodeLabel.labelHeight = (byte) (MainCanvas.screenHeight / 17);
        Player.jumpHeight = (byte) (MainCanvas.screenHeight / 6);
        Player.maxHeight = (byte) (MainCanvas.screenHeight / 3);
        Player.stepHeight = (byte) (MainCanvas.screenHeight / 16);

        // per-screen background layouts; built here but not stored
        short[][][] layouts = {

                // screen 0
                {{4, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight,
                        0xd0, 0xc8, 0x7e, 0xe8, 0xdc, 0x97},
                        {1, 1, (short) (MainCanvas.centerX - MainCanvas.spriteData[142][SPR_WIDTH] / 2), 0, 1, 142}},

                // screen 1
                {{4, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight,
                        0xd0, 0xc8, 0x7e, 0xe8, 0xdc, 0x97}},

                // screen 2
                {{3, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight,
                        0xd0, 0xc8, 0x7e},
                        {3, 1, 0, (short) -MainCanvas.offsetX, 16, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {3, 1, 33, (short) -MainCanvas.offsetX, 12, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {3, 1, 60, (short) -MainCanvas.offsetX, 12, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {3, 1, 91, (short) -MainCanvas.offsetX, 13, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {1, 1, 0, (short) (MainCanvas.screenHeight - MainCanvas.spriteData[144][SPR_HEIGHT]), 1, 144},
                        {1, 1, 0, (short) -MainCanvas.offsetX, 1, 143}},

                // screen 3
                {{3, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight,
                        0xd0, 0xc8, 0x7e},
                        {3, 1, 0, (short) -MainCanvas.offsetX, 16, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {3, 1, 33, (short) -MainCanvas.offsetX, 12, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {3, 1, 60, (short) -MainCanvas.offsetX, 12, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {3, 1, 91, (short) -MainCanvas.offsetX, 13, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {1, 1, 0, (short) (MainCanvas.screenHeight - MainCanvas.spriteData[144][SPR_HEIGHT]), 1, 144},
                        {1, 1, 0, (short) -MainCanvas.offsetX, 1, 143}},

                // screen 4
                {{3, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight,
                        0xd0, 0xc8, 0x7e},
                        {3, 1, 0, (short) -MainCanvas.offsetX, 16, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {3, 1, 33, (short) -MainCanvas.offsetX, 12, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {3, 1, 60, (short) -MainCanvas.offsetX, 12, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {3, 1, 91, (short) -MainCanvas.offsetX, 13, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {1, 1, 0, (short) (MainCanvas.screenHeight - MainCanvas.spriteData[144][SPR_HEIGHT]), 1, 144},
                        {1, 1, 0, (short) -MainCanvas.offsetX, 1, 143}},

                // screen 5
                {{4, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight,
                        0xd0, 0xc8, 0x7e, 0xe8, 0xdc, 0x97}},

                // screen 6
                {{3, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight,
                        0xd0, 0xc8, 0x7e},
                        {3, 1, 0, (short) -MainCanvas.offsetX, 16, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {3, 1, 33, (short) -MainCanvas.offsetX, 12, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {3, 1, 60, (short) -MainCanvas.offsetX, 12, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {3, 1, 91, (short) -MainCanvas.offsetX, 13, MainCanvas.screenHeight, 0xaa, 0xbb, 0x77},
                        {1, 1, 0, (short) (MainCanvas.screenHeight - MainCanvas.spriteData[144][SPR_HEIGHT]), 1, 144},
                        {1, 1, 0, (short) -MainCanvas.offsetX, 1, 143}},

                // screen 7
                {{4, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight,
                        0xd0, 0xc8, 0x7e, 0xe8, 0xdc, 0x97}},

                // screen 8
                {{4, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight,
                        0xd0, 0xc8, 0x7e, 0xe8, 0xdc, 0x97}},

                // screen 9
                {{4, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight,
                        0xd0, 0xc8, 0x7e, 0xe8, 0xdc, 0x97}},

                // screen 10
                {{4, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight,
                        0xd0, 0xc8, 0x7e, 0xe8, 0xdc, 0x97}},

                // screen 11
                new short[0][],
                // screen 12
                new short[0][],
                // screen 13
                {{4, 0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight,
                        0x7d, 0xcc, 0xe0, 0x9e, 0xe5, 0xf9}}
        };
    }

    /**
     * Loads an image given its file number.
     */
    public static Image loadImage(int index) {
        try {
            // File names are zero-padded to two digits: index 7 opens "/07.png" and 27 opens
            // "/27.png"; any failure yields null for that slot.
            return Image.createImage("/" + ((index < 10) ? "0" : "") + index + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    // ----------------------------------------------------------------------
    // manip
    public static void clipToScreen(Graphics g) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    public static void fillScreen(Graphics g, int red, int green, int blue) {
        // The clip is reset first so the fill covers the whole screen whatever clip an earlier
        // draw left behind.
        clipToScreen(g);
        g.setColor(red, green, blue);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    public static void drawGradient(Graphics g, int x, int y, int width, int height, int color0, int color1, int nColors, boolean vertical) {
        // Splits each packed 0xRRGGBB colour into components; 0xd0c87e becomes 208, 200, 126.
        drawColorBar(g, x, y, width, height,
                (color0 >> 16) & 0xff,
                (color0 >> 8) & 0xff,
                (color0 >> 0) & 0xff,
                (color1 >> 16) & 0xff,
                (color1 >> 8) & 0xff,
                (color1 >> 0) & 0xff,
                nColors,
                vertical);
    }

    public static void drawColorBar(Graphics g, int x, int y, int width, int height, int r0, int g0, int b0, int r1, int g1, int b1, int nColors, boolean vertical) {
        // Steps are integer divisions, so the last band is r0 + dr * (nColors - 1), not r1; for
        // 0xd0c87e to 0xe8dc97 in 3 bands red goes 208, 216, 224. nColors must be positive.
        int dr = (r1 - r0) / nColors;
        int dg = (g1 - g0) / nColors;
        int db = (b1 - b0) / nColors;
        int band = ((vertical ? height : width) / nColors);

        for (int i = 0; i < nColors; i++) {
            int xx = x;
            int yy = y;

            g.setColor(r0 + (dr * i), g0 + (dg * i), b0 + (db * i));

            if (vertical) {
                yy += (band * i);
                // The last band takes the remainder: a 160-pixel height in 3 bands gives 53, 53
                // and 54 pixels.
                int h = i < nColors - 1 ? band : height - band * i;
                g.fillRect(xx, yy, width, h);
            } else {
                xx += (band * i);
                int w = i < nColors - 1 ? band : width - band * i;
                g.fillRect(xx, yy, w, height);
            }
        }
    }

    // ----------------------------------------------------------------------
    // draw

    public static void drawSprite(Graphics g, int index, int x, int y) {
        // Default form sets the clip to the sprite's own rectangle.
        drawSprite(g, index, x, y, 0, 0, true);
    }

    public static void drawSpriteClipped(Graphics g, int index, int x, int y, boolean clip) {
        drawSprite(g, index, x, y, 0, 0, clip);
    }

    public static void drawSpriteRegion(Graphics g, int index, int x, int y, int spriteX, int spriteY) {
        drawSprite(g, index, x, y, spriteX, spriteY, true);
    }

    /**
     * spriteX and spriteY trim the left and top of the sprite when clipping, for partly revealed
     * sprites.
     */
    public static void drawSprite(Graphics g, int index, int x, int y, int spriteX, int spriteY, boolean clip) {
        short sx = spriteData[index][SPR_X];
        short sy = spriteData[index][SPR_Y];
        short sw = spriteData[index][SPR_WIDTH];
        short sh = spriteData[index][SPR_HEIGHT];

        // With clip false the caller's clip is kept, and a sprite whose rectangle lies fully
        // outside it is skipped without drawing.
        if (!clip) {
            // skip sprites that lie outside the current clip
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            if (!(x + sw < clipX || x > clipX + clipWidth
                    || y + sh < clipY || y > clipY + clipHeight)) {
            } else {
                return;
            }
        }

        // pick the image holding this sprite
        Image image;

        // Sprite index ranges map to atlas images: 0-1 to images[0], 2-76 to 1, 77-81 to 4, 82-87
        // to 5, 88-93 to 6, 94-99 to 7, 100-101 to 8, 102-107 to 9, 108-109 to 10, 110-115 to 11,
        // 116-121 to 12, 122-141 to 13, 142 to 14 and higher to 20.
        if (index > 142) {
            image = images[20];
        } else if (index > 141) {
            image = images[14];
        } else if (index > 121) {
            image = images[13];
        } else if (index > 115) {
            image = images[12];
        } else if (index > 109) {
            image = images[11];
        } else if (index > 107) {
            image = images[10];
        } else if (index > 101) {
            image = images[9];
        } else if (index > 99) {
            image = images[8];
        } else if (index > 93) {
            image = images[7];
        } else if (index > 87) {
            image = images[6];
        } else if (index > 81) {
            image = images[5];
        } else if (index > 76) {
            image = images[4];
        } else if (index > 1) {
            image = images[1];
        } else {
            image = images[0];
        }

        // Clipping to the sprite rectangle is what hides the rest of the atlas when the whole
        // image is drawn below.
        if (clip) {
            g.setClip(x + spriteX,
                    y + spriteY,
                    sw - spriteX,
                    sh - spriteY);
        }

        // The atlas is shifted so the sprite's source corner lands on (x, y); sprite 75 at atlas
        // (8, 0) drawn at (1, 118) places the image at (-7, 118) with clip (1, 118, 11, 9).
        g.drawImage(image, x - sx, y - sy, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawCentered(Graphics g, int index) {
        // Centres by halving the leftover space; a 40-pixel sprite on a 128-pixel screen lands at
        // x 44.
        drawSprite(g, index,
                (MainCanvas.screenWidth - MainCanvas.spriteData[index][SPR_WIDTH]) >> 1,
                (MainCanvas.screenHeight - MainCanvas.spriteData[index][SPR_HEIGHT]) >> 1);
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height) {
        drawPanel(g, x, y, width, height, -1, -1, -1, -1);
    }

    public static void drawPanel(Graphics g, int startX, int startY, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
        // -1 in clipX means no clip was given; the extra pixel fits the outline, since the
        // rectangle outline covers width + 1 by height + 1 pixels.
        if (clipX == -1) {
            // clip to the box itself
            g.setClip(startX, startY, width + 1, height + 1);
        } else {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        // Layers are painted in order, dark fill, light inner fill, two rounded outlines, then an
        // inner rectangle, so each later layer covers the edge of the one before.
        g.setColor(0x896a4e);
        g.fillRect(startX + 1, startY + 1, width - 1, height - 1);
        g.setColor(0xffff93);
        g.fillRect(startX + 3, startY + 3, width - 5, height - 5);
        g.setColor(0x5e4534);
        g.drawRoundRect(startX, startY, width, height, 6, 6);
        g.drawRoundRect(startX + 2, startY + 2, width - 4, height - 4, 4, 4);
        g.setColor(0x896a4e);
        g.drawRect(startX + 3, startY + 3, width - 6, height - 6);
    }

    public static void drawLeftSoftKey(Graphics g, int index) {
        // While fadeOut is set the index is ignored and text 22 is drawn instead.
        if (MainCanvas.fadeOut) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

            Builder.drawText(FONT_LARGE,
                    texts[22],
                    0,
                    MainCanvas.screenHeight,
                    0,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

            return;
        }

        if (index < 0) {
            // ignore
            return;
        }

        // Index 4 draws text 22 rather than a sprite; valid indexes are otherwise 0 to 3 of
        // softKeySprites.
        if (index == 4) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            Builder.drawText(FONT_LARGE,
                    texts[22],
                    0,
                    MainCanvas.screenHeight,
                    0,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

            return;
        }

        int spriteId = MainCanvas.softKeySprites[index];

        // Index 2 shows text 3 instead of its sprite.
        if (index == 2) {
            drawTextIndex(g, 3, 0, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }

        // Bottom-aligns the sprite: sprite 75 is 9 pixels high, so with bottomY 127 it is drawn at
        // y 118.
        drawSprite(g, spriteId, MainCanvas.leftX, MainCanvas.bottomY - MainCanvas.spriteData[spriteId][SPR_HEIGHT]);
    }

    public static void drawRightSoftKey(Graphics g, int index) {
        // A negative index means no right soft key.
        if (index < 0) {
            return;
        }

        int spriteId = MainCanvas.softKeySprites[index];
        // Right-aligns against rightX: sprite 76 is 13 wide, so with rightX 127 it starts at x
        // 114.
        drawSprite(g,
                spriteId,
                MainCanvas.rightX - MainCanvas.spriteData[spriteId][SPR_WIDTH],
                MainCanvas.bottomY - MainCanvas.spriteData[spriteId][SPR_HEIGHT]);
    }

    // ----------------------------------------------------------------------
    // resources

    public static InputStream openResource(String filename) {
        // The leading "/" makes the name absolute from the jar root; getResourceAsStream returns
        // null when the resource is absent.
        return instance.getClass().getResourceAsStream("/" + filename);
    }

    public static byte[] readByteResource(String filename, int sz) {
        // Reads exactly sz bytes; a shorter resource makes readFully throw, and any failure, a
        // missing resource included, returns null.
        try {
            DataInputStream in = new DataInputStream(openResource(filename));
            byte[] result = new byte[sz];
            in.readFully(result);
            in.close();
            return result;
        } catch (Exception e) {
            new StringBuffer()
                    .append("Exception while loading byte array, ")
                    .append(e.toString())
                    .toString();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads in a 2D short array. If count is -1, each row's length is read from
     * the file; otherwise every row has count entries.
     */
    public static short[][] readShortTable(String filename, int count) {
        // Format: a big-endian short row count, then per row either count shorts or, when count is
        // -1, a short length followed by that many shorts; with count 4 and 3 rows the resource is
        // 2 + 24 bytes.
        new StringBuffer()
                .append("2DShort Array: ")
                .append(filename)
                .toString();

        try {
            DataInputStream in = new DataInputStream(openResource(filename));
            short rows = in.readShort();
            short[][] out = new short[rows][];
            new StringBuffer()
                    .append("array entries: ")
                    .append(rows)
                    .toString();

            for (int i = 0; i < rows; i++) {
                int len;

                if (count != -1) {
                    len = count;
                } else {
                    len = in.readShort();
                }

                out[i] = new short[len];

                for (int j = 0; j < len; j++) {
                    out[i][j] = in.readShort();
                }
            }

            in.close();
            return out;
        } catch (Exception e) {
            new StringBuffer()
                    .append("Exception while loading 2D short arrays, ")
                    .append(e.toString())
                    .toString();
        }

        return null;
    }

    private void advanceLoad() {
        // One step runs per frame, each after a 50 ms sleep, so paint() can show progress between
        // steps.
        sleepFrame();

        // still loading game?
        if (loadStep < 20) {
            if (loadStep == 0) {
                // Options and the language list come first because loadTextFile() and
                // loadTitleImage() index languageCodes with languageIndex.
                loadOptions();
                checkLogoResource();
                loadLanguages();
                loadFont();
                loadTextFile();
                loadTitleImage();
                Builder.initialize();
            } else if (loadStep < 14) {
                if (loadStep == 1) {
                    // free the logo image
                    images[0] = null;
                }

                // Steps 1 and 3 to 13 load the image with the same number; step 2 loads nothing.
                if (loadStep != 2) {
                    images[loadStep] = loadImage(loadStep);
                    new StringBuffer()
                            .append("Image: ")
                            .append(loadStep)
                            .append(", memory: ")
                            .append(GMIDlet.runtime.freeMemory())
                            .toString();
                }
            } else if (loadStep == 14) {
                // Animation rows have their own lengths, hence -1.
                animData = readShortTable("a", -1);
                new StringBuffer()
                        .append("Anims: ")
                        .append(loadStep)
                        .append(", memory: ")
                        .append(GMIDlet.runtime.freeMemory())
                        .toString();
            } else if (loadStep == 15) {
                // The resource length is taken from the array Builder already holds, so that array
                // must exist before this step.
                Builder.adventures = readByteResource("le", Builder.adventures.length);
                new StringBuffer()
                        .append("Adventures: ")
                        .append(loadStep)
                        .append(", memory: ")
                        .append(GMIDlet.runtime.freeMemory())
                        .toString();
            } else if (loadStep == 16) {
                Builder.puzzles = readByteResource("p", Builder.puzzles.length);
                new StringBuffer()
                        .append("Puzzles: ")
                        .append(loadStep)
                        .append(", memory: ")
                        .append(GMIDlet.runtime.freeMemory())
                        .toString();
            } else if (loadStep == 17) {
                Builder.timeTrials = readByteResource("tt", Builder.timeTrials.length);
                new StringBuffer()
                        .append("Time Trials: ")
                        .append(loadStep)
                        .append(", memory: ")
                        .append(GMIDlet.runtime.freeMemory())
                        .toString();
            } else if (loadStep == 18) {
                Builder.tutorials = readByteResource("t", Builder.tutorials.length);
                new StringBuffer()
                        .append("Tutorials: ")
                        .append(loadStep)
                        .append(", memory: ")
                        .append(GMIDlet.runtime.freeMemory())
                        .toString();
            } else if (loadStep == 19) {
                // sound effects
                loadSounds();
                new StringBuffer()
                        .append("Sounds: ")
                        .append(loadStep)
                        .append(", memory: ")
                        .append(GMIDlet.runtime.freeMemory())
                        .toString();
            }

            // After step 19 the counter reaches 20 and the next call takes the finishing branch
            // below.
            loadStep++;
        } else {
            // done loading.
            sleepFrame();

            // paint() checks phase 127 to draw a plain gradient for the first frames of state 5.
            Builder.phase = 127;

            // Saves the language option, then starts the title session.
            startDemo();
        }
    }

    // ----------------------------------------------------------------------
    // load/save

    /**
     * Delete the save record store and reset the progress.
     */
    public static void resetSaveData() {
        try {
            RecordStore.deleteRecordStore("st");
            // 127 is the same level value startSession() uses for the title.
            Builder.currentLevel = 127;
            Builder.unlockedTrials = 0;
            Builder.unlockedPuzzles = 0;
            Builder.unlockedLevels = 0;
            Builder.ammo = 0;
            Builder.keys = 0;
            Builder.stage = 0;
            Builder.lives = 0;
            Builder.health = 0;
            Builder.gems = 0;
            Builder.reset();
        } catch (Exception e) {
        }
    }

    /**
     * Checks whether the save record store exists.
     */
    public static boolean hasSaveRecord() {
        // listRecordStores() returns null when the suite has no stores; checking the name first
        // avoids creating "st" just to look.
        String[] recordNames = RecordStore.listRecordStores();

        if (recordNames == null) {
            return false;
        } else {
            for (int i = 0; i < recordNames.length; i++) {
                if ("st".equals(recordNames[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the first record of the save record store.
     */
    public static byte[] readSaveRecord() {
        byte[] data = null;

        try {
            // Record 1 is the only record writeRecord() ever adds or overwrites; any failure
            // leaves data null.
            RecordStore store = RecordStore.openRecordStore("st", true);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            // preferences not stored yet
        }

        return data;
    }

    /**
     * Reads save data.
     */
    public static void loadGameState() {
        // check if save data exists
        if (hasSaveRecord()) {
            MainCanvas.saveData = null;

            try {
                // A missing record makes the String constructor throw, which is caught and leaves
                // saveData null, so parsing is skipped.
                saveData = new String(readSaveRecord());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (MainCanvas.saveData != null) {
                // parsePos 0 tells the readers to start at the beginning of the string.
                MainCanvas.parsePos = 0;

                // collect numerical fields
                Builder.currentLevel = (byte) readIntField();
                Builder.stage = (byte) readIntField();
                Builder.gems = readIntField();
                Builder.keys = (byte) readIntField();
                Builder.ammo = (byte) readIntField();
                Builder.health = readIntField();
                Builder.lives = readIntField();
                Builder.unlockedLevels = (byte) readIntField();
                Builder.unlockedPuzzles = (byte) readIntField();
                Builder.unlockedTrials = (byte) readIntField();
                musicEnabled = readBoolField();

                for (int i = 0; i < 24; i++) {
                    Builder.levelTimes[i] = readIntField();
                }

                for (int i = 0; i < 60; i++) {
                    Builder.levelsCleared[i] = readBoolField();
                }
            }

            // The string is dropped after parsing so it does not stay in memory.
            MainCanvas.saveData = null;
            sleepFrame();
        }
    }

    public static int readIntField() {
        // Reads from just past the previous comma up to the next one; on "5,2,0," the first call
        // returns 5 with parsePos 1, the second returns 2 with parsePos 3.
        int start = (MainCanvas.parsePos == 0) ? 0 : MainCanvas.parsePos + 1;
        MainCanvas.parsePos = MainCanvas.saveData.indexOf(',', start);
        return Integer.parseInt(MainCanvas.saveData.substring(start, MainCanvas.parsePos));
    }

    public static boolean readBoolField() {
        // Any text other than exactly "true" reads as false.
        int start = (MainCanvas.parsePos == 0) ? 0 : MainCanvas.parsePos + 1;
        MainCanvas.parsePos = MainCanvas.saveData.indexOf(',', start);
        return MainCanvas.saveData.substring(start, MainCanvas.parsePos).equals("true");
    }

    /**
     * Writes the game state as a comma separated string to the record store.
     */
    public static void writeSaveData() {
        // Every field, the last included, is followed by a comma, which is what the readers search
        // for.
        MainCanvas.saveData = new StringBuffer()
                .append(Builder.currentLevel)
                .append(",").append(Builder.stage)
                .append(",").append(Builder.gems)
                .append(",").append(Builder.keys)
                .append(",").append(Builder.ammo)
                .append(",").append(Builder.health)
                .append(",").append(Builder.lives)
                .append(",").append(Builder.unlockedLevels)
                .append(",").append(Builder.unlockedPuzzles)
                .append(",").append(Builder.unlockedTrials)
                .append(",").append(musicEnabled)
                .append(",").toString();

        for (int i = 0; i < 24; i++) {
            // Each value rebuilds the whole string with one more "value," appended.
            MainCanvas.saveData = new StringBuffer()
                    .append(MainCanvas.saveData)
                    .append(Builder.levelTimes[i]).append(",")
                    .toString();
        }

        for (int i = 0; i < 60; i++) {
            MainCanvas.saveData = new StringBuffer()
                    .append(MainCanvas.saveData)
                    .append(Builder.levelsCleared[i]).append(",")
                    .toString();
        }

        // Stored as the platform's default byte encoding of the string in record 1 of "st".
        writeRecord("st", MainCanvas.saveData.getBytes());
    }

    // ----------------------------------------------------------------------

    public static int charWidth(char ch) {
        return Builder.charWidth(fontId, ch);
    }

    public static int drawChar(Graphics g, char ch, int x, int y) {
        clipToScreen(g);
        Builder.drawText(fontId, String.valueOf(ch), x, y, 0, 0);

        // Returns the width so callers can advance x after drawing one character.
        return Builder.charWidth(fontId, ch);
    }

    // ----------------------------------------------------------------------
    // string

    public static void clearText() {
        // The buffer is shared, so every clearText() discards text another caller may still be
        // building.
        MainCanvas.textBuffer.setLength(0);
    }

    public static void appendTextIndex(int index) {
        // A negative index, such as the -1 nextScriptArg() returns, appends nothing.
        if (index < 0) {
            // ignore
            return;
        }

        MainCanvas.textBuffer.append(texts[index]);
    }

    public static void appendText(String str) {
        MainCanvas.textBuffer.append(str);
    }

    public static void appendInt(int n) {
        MainCanvas.textBuffer.append(n);
    }

    public static int textWidth() {
        return Builder.textWidth(fontId, MainCanvas.textBuffer.toString());
    }

    public static void drawTextAt(Graphics g, int x, int y, int justify) {
        drawTextAt(g, x, y, justify, 0, 0);
    }

    public static void drawTextAt(Graphics g, int x, int y, int justify, int offset, int unused) {
        // Wraps against the full screen width whatever x is, then stacks lines downward one
        // lineHeight apart.
        String[] lines = wrapText(MainCanvas.textBuffer.toString(), MainCanvas.screenWidth, fontId);
        int lineSpacing = lineHeight(fontId);
        clipToScreen(g);

        for (int i = 0; i < lines.length; i++) {
            Builder.drawText(fontId, lines[i], x, y, offset, justify);
            y += lineSpacing;
        }

        clipToScreen(g);
    }

    public static int wrappedLineCount(int textIndex, int width) {
        return wrapText(texts[textIndex], width, fontId).length;
    }

    /**
     * Returns the number of pages needed for a wrapped text.
     */
    public static int wrappedPageCount(int textIndex, int width, int height) {
        // Forces fontId to FONT_LARGE as a side effect, changing the font for later text calls.
        fontId = FONT_LARGE;
        return pageCount(wrapText(texts[textIndex], width, fontId), width, height);
    }

    /**
     * Returns the number of pages needed for the given lines.
     */
    public static int pageCount(String[] lines, int width, int height) {
        fontId = FONT_LARGE;
        // Rounds the page count up: 25 lines with height 100 and 12-pixel lines fit 8 per page,
        // giving 3 + 1 = 4. height must be at least one line high or the division fails.
        int numLines = height / lineHeight(FONT_LARGE);
        return lines.length / numLines + ((lines.length % numLines > 0) ? 1 : 0);
    }

    public static int pageStartLine(int textIndex, int width, int height, int page) {
        if (page <= 0) {
            return 0;
        }

        return (height / lineHeight(fontId)) * page;
    }

    public static void drawTextBlock(Graphics g, int textIndex, int x, int y, int width, int height, int anchor) {
        drawTextBlockIndexed(g, textIndex, x, y, width, height, anchor, 0);
    }

    public static void drawTextBlock(Graphics g, int textIndex, int x, int y, int width, int height, int anchor, int page) {
        drawTextBlockIndexed(g, textIndex, x, y, width, height, anchor, pageStartLine(textIndex, width, height, page));
    }

    public static void drawTextBlockIndexed(Graphics g, int textIndex, int x, int y, int width, int height, int anchor, int startLine) {
        // A box with no width or height draws nothing.
        if (width > 0 && height > 0) {
            String[] lines = wrapText(texts[textIndex], width, fontId);
            drawTextLinesPage(g, lines, x, y, width, height, anchor, startLine);
        }
    }

    public static void drawTextLinesPage(Graphics g, String[] texts, int x, int y, int width, int height, int anchor, int startLine) {
        // height only limits how many lines are drawn; the clip is the whole screen, so long lines
        // are not cut at the box edge.
        if (width <= 0 || height <= 0) {
            return;
        }

        int lineSpacing = lineHeight(fontId);
        int numLines = height / lineSpacing;

        // Stops at the last line: with 20 lines, startLine 16 and 8 lines per page, only 4 are
        // drawn.
        if (startLine + numLines > texts.length) {
            numLines = texts.length - startLine;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < numLines; i++) {
            Builder.drawText(fontId, texts[i + startLine], x, y, 0, anchor);
            y += lineSpacing;
        }

        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    public static void drawTextLines(Graphics g, String[] lines, int x, int y, int height, int anchor, int page) {
        if (height <= 0) {
            return;
        }

        int lineSpacing = lineHeight(fontId);
        int numLines = height / lineSpacing;
        int startLine = numLines * page;

        if (startLine + numLines > lines.length) {
            numLines = lines.length - startLine;
        }

        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        for (int i = 0; i < numLines; i++) {
            Builder.drawText(fontId, lines[i + startLine], x, y, 0, anchor);
            y += lineSpacing;
        }

        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    public static void drawTextIndex(Graphics g, int textIndex, int x, int y, int anchor) {
        // Rebuilds the shared buffer from one text entry and draws it wrapped.
        clearText();
        appendTextIndex(textIndex);
        drawTextAt(g, x, y, anchor);
    }

    public static void drawTextString(Graphics g, String text, int x, int y, int anchor) {
        clearText();
        appendText(text);
        drawTextAt(g, x, y, anchor);
    }

    /**
     * Starts the scrolling credits screen.
     */
    public void startCredits() {
        // The bounds check keeps phases outside the image table from indexing past it.
        if (Builder.phase + 14 >= 0 && Builder.phase + 14 < images.length) {
            images[Builder.phase + 14] = null; // release map background
        }

        images[27] = loadImage(27);

        sleepFrame();

        // playSound() only plays index 5 when Builder.kind is 3 or 5.
        playSound(5);

        // Starting at the screen height makes the credits scroll in from below.
        scrollY = screenHeight;
        scrollCount = 0;
        int firstText = 143 + helpCount;
        int lastText = firstText + creditCount;
        visibleLines = screenHeight / lineHeight(FONT_LARGE);
        Builder.buildCredits(firstText, lastText, Builder.hudFill, Builder.hudSpan);
        // Padding to visibleLines + 2 matches the margin advanceScroll() uses for its stop line.
        Builder.creditLines = Builder.padLines(Builder.creditLines, visibleLines + 2);
        maxScroll = Builder.creditLineCount();
        Builder.resetSprites();
        state = 6;
        frameCounter = 0;
        // Everything is unlocked here, but it is only written to storage when the credits are left
        // in handleInput().
        Builder.unlockedLevels = 60;
        Builder.unlockedPuzzles = 20;
        Builder.unlockedTrials = 127;
    }

    private void advanceScroll() {
        // Moves up 2 pixels a frame; once above -10 the text jumps down 12 pixels and starts one
        // line later, so a position of -11 becomes 1 with scrollCount one higher.
        scrollY -= 2;

        if (scrollY < -10) {
            scrollY += 12;
            scrollCount++;

            // At the last scroll position the count is clamped and key 13 is injected, so the next
            // handleInput() leaves the credits.
            if (scrollCount >= maxScroll - visibleLines - 2) {
                scrollCount = maxScroll - visibleLines - 2;

                pendingKey = 13;
            }
        }
    }

    private void drawTitle(Graphics g) {
        // The same lines are drawn from line scrollCount at height scrollY, centred on the screen.
        drawGradient(g, 0, 0, MainCanvas.screenWidth, screenHeight, 0x7dcce0, 0x9ee5f9, 3, true);
        fontId = FONT_LARGE;
        clipToScreen(g);
        drawTextLinesPage(g, Builder.creditLines, centerX, scrollY, MainCanvas.screenWidth, MainCanvas.screenHeight,
                Graphics.HCENTER, scrollCount);
    }

    /*
     * Return the sine of a given angle in fixed point math.
     */
    public static int sinDegrees(int angle) {
        // clip to be positive
        while (angle < 0) {
            // Adds full turns until the angle is non-negative, then maps it into -180 to 179; 270
            // becomes -90.
            angle += 360;
        }

        angle = ((angle + 180) % 360) - 180;

        // parabolic approximation
        int y = (4 * angle);
        int abs = (angle < 0) ? -angle : angle;

        // Parabola 4a/180 - 4a|a|/180^2 in 8.8 fixed point, so 256 means 1; at 90 degrees 512 -
        // 256 = 256, at 30 degrees 170 - 28 = 142.
        y = ((y << 8) / 180) - ((y * abs) << 8) / 32400;
        return y;
    }

    /*
     * Returns the cosine of a given angle in fixed point math.
     */
    public static int cosDegrees(int angle) {
        return sinDegrees(angle - 90);
    }

    /**
     * Handles logic and input in all of the game states.
     */
    public void tick(long now) {
        frameStartTime = System.currentTimeMillis();

        // Input is handled before the state logic so a key pressed this frame acts this frame.
        handleInput();

        switch (state) {
            case 0:
                // State 0 shows one blank white frame before the logo.
                state = 1;
                break;

            case 1:
                // showing logo
                layout();
                frameCounter++;

                // Frames 0 to 36 show the logo; paint() swaps its sprite after frame 18.
                if (frameCounter > 36) {
                    frameCounter = 0;
                    startLoading();
                }

                break;

            case 2:
                // loading game
                advanceLoad();
                break;

            case 3:
                startSession();
                break;

            case 4:
                Builder.tick();
                frameCounter++;
                break;

            case 5:
                // In state 5 Builder.tick() runs only for kinds 8 and 9 or the title level, while
                // animate() runs every frame.
                if (Builder.kind == 8) {
                    Builder.tick();
                } else if (Builder.kind == 9) {
                    Builder.tick();
                } else if (Builder.levelType == Builder.TITLE) {
                    Builder.tick();
                }

                Builder.animate();
                frameCounter++;

                break;

            case 6:
                // credits
                advanceScroll();
                frameCounter++;
                break;

            default:
                break;
        }

        // Recorded after logic and before painting so the next frame's held-key test compares
        // against this frame's key.
        lastKey = pendingKey;
        MainCanvas.lastFrameTime = MainCanvas.frameTime = System.currentTimeMillis();
        // Blocks until paint() has run, so logic and drawing never overlap.
        repaintAndWait();
        frameEndTime = System.currentTimeMillis();

        // With cheats unlocked, Builder.pausedAuto re-applies the pause after every frame.
        if (cheatUnlocked && Builder.pausedAuto) {
            Builder.paused = true;
        }
    }

    /**
     * Handles the key presses for the current state.
     */
    private void handleInput() {
        // same key held since last frame?
        final boolean held = (pendingKey == lastKey) && (pendingKey != 0);

        // A fresh key press on the title level plays sound 0 when sound is on, the game is not
        // paused and the current sound's getState() returns 1.
        if (Builder.levelType == Builder.TITLE && soundOn && !GMIDlet.paused && !held && pendingKey != 0
                && sounds[currentSound].getState() == 1) {
            playSound(0);
        }

        switch (state) {
            case 0:
            case 1:
            case 2:
                // States 0 to 2 ignore keys.
                return;

            case 3:
            case 5:
                Builder.handleKeys(held);
                return;

            case 4:
                // handleScript() runs before Builder.step(), so a key it sets or clears is in
                // place for that step.
                if (scriptActive) {
                    handleScript();
                    Builder.step(held);
                    return;
                }

                Builder.step(held);
                return;

            case 6:
                // Key 13 leaves the credits: the unlocks from startCredits() are saved, then the
                // title session starts.
                if (MainCanvas.pendingKey == 13) {
                    // leave the credits
                    Builder.mode = 6;
                    state = 5;
                    Builder.stage = 0;
                    writeSaveData();
                    startSession();
                }
                break;

            case 7:
                return;

            default:
                break;
        }
    }

    /**
     * Resets the game and shows the title screen.
     */
    public static void startSession() {
        if (Builder.player != null) {
            // Clears only bit 0x100 of the player's flags, leaving the other bits as they were.
            Builder.player.flags &= ~0x100L;
        }

        // Sprites and board are cleared before the title level is entered.
        Builder.resetSprites();
        Builder.resetBoard();
        instance.frameCounter = 0;

        // Any running demo script stops with the session reset.
        scriptActive = false;
        Builder.screenMode = 127;
        Builder.currentLevel = 127;
        Builder.selection = 0;

        Builder.enterLevel(Builder.TITLE, 0, 0);

        Builder.setScreen(Builder.MAIN_MENU);

        Builder.mode = 5;

        sleepFrame();

        new StringBuffer()
                .append("Title-screen free heap: ")
                .append(GMIDlet.runtime.freeMemory())
                .toString();
    }

    // ----------------------------------------------------------------------
    // util

    /* @return whether two rectangles given by their corners overlap */
    public static boolean overlaps(int x1, int y1, int x2, int y2, int ox1, int oy1, int ox2, int oy2) {
        // Corners are inclusive, so touching rectangles overlap: (0, 0, 10, 10) and (10, 5, 20,
        // 15) share x 10 and return true.
        return y2 >= oy1 && y1 <= oy2 && x2 >= ox1 && x1 <= ox2;
    }

    /* @return whether two rectangles given by their corners overlap */
    public static boolean rectsOverlap(int[] a, int[] b) {
        return overlaps(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    /* @return whether two rectangles given by their corners overlap */
    public static boolean rectOverlap(int[] a, int x1, int y1, int x2, int y2) {
        return overlaps(a[0], a[1], a[2], a[3], x1, y1, x2, y2);
    }

    /* @return a non-negative value less than n */
    public static int randomBelow(int n) {
        // Shifting left then unsigned right clears the sign bit: -5 becomes 0x7FFFFFFB, which is
        // non-negative before the modulo. n must be positive.
        return (random.nextInt() << 1 >>> 1) % n;
    }

    /* @return a value within the range a to b (exclusive) */
    public static int randomRange(int a, int b) {
        // a is included and b excluded: (3, 7) gives 3 to 6; b must be greater than a.
        return randomBelow(b - a) + a;
    }

    /* @return a positive or negative value with magnitude less than n */
    public static int randomModulo(int n) {
        // Java's % keeps the sign of nextInt(), so results run from -(n - 1) to n - 1.
        return random.nextInt() % n;
    }

    /**
     * Causes the thread to sleep for 50 millis.
     */
    public static void sleepFrame() {
        try {
            // An interrupted sleep simply ends early.
            Thread.sleep(50L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Runs the demo script: simulates keys, shows texts and changes the board.
     */
    private void handleScript() {
        // Control keys are checked first in priority order; each returns without advancing the
        // script that frame.
        if (pendingKey == 14) {
            scriptKey = pendingKey;
            return;
        } else if (cheatUnlocked && pendingKey == 10) {
            scriptKey = pendingKey;
            return;
        } else if (cheatUnlocked && Builder.paused && pendingKey == 6 && pendingKey != lastKey) {
            scriptKey = pendingKey;
            return;
        } else if (cheatUnlocked && Builder.paused && pendingKey == 7 && pendingKey != lastKey) {
            // skip to next script
            nextTrack();
            Builder.paused = false;
            return;
        } else if (pendingKey == 13
                || (!MainCanvas.showTexts && !scriptPressed && pendingKey == 1)) {
            // skip script
            nextTrack();
            return;
        }

        // The script only advances while Builder.kind is 3 and the board is not paused.
        if (Builder.kind != 3) {
            return;
        }

        if (Builder.paused) {
            return;
        }

        // The scripted key lasts one frame and is cleared before the next command runs.
        MainCanvas.scriptPressed = false;
        scriptKey = 0;

        // One command runs each time the wait counter falls to zero or below; a wait of n means
        // the next command runs n frames later.
        if (--scriptWait <= 0) {
            if (MainCanvas.scriptPos < scripts[MainCanvas.currentTrack].length) {
                short command = scripts[MainCanvas.currentTrack][MainCanvas.scriptPos];

                switch (command) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        // simulated key press
                        scriptKey = (byte) command;
                        MainCanvas.scriptPressed = true;
                        MainCanvas.lastKey = 0;

                        if (command == 2) {
                            MainCanvas.scriptWait = 8;
                        } else {
                            MainCanvas.scriptWait = 3;
                        }

                        break;

                    case 30:
                        // wait command
                        MainCanvas.scriptWait = scripts[MainCanvas.currentTrack][++MainCanvas.scriptPos];
                        break;

                    case 31:
                        // With texts off the argument is not consumed and is read as the next
                        // command; every text index in the table is above 37, so it falls to
                        // default and costs one frame.
                        if (!MainCanvas.showTexts) {
                            break;
                        }

                        Builder.showBalloon(scripts[MainCanvas.currentTrack][++MainCanvas.scriptPos], 0);
                        MainCanvas.scriptWait = 3;
                        // If the next command is another 31, its text becomes Builder.nextText: in
                        // track 0 "31, 101, 31, 102" shows 101 with 102 queued.
                        Builder.nextText = nextScriptArg();
                        break;

                    case 32: // end of script
                        // Command 32 reloads the level for this track and restarts the script from
                        // position 0 with texts off.
                        showTexts = false;
                        Builder.enterLevel(Builder.levelType, MainCanvas.currentTrack, Builder.columnCount);
                        MainCanvas.scriptPos = -1;
                        break;

                    case 33:
                    case 34:
                    case 35:
                    case 36: {
                        // Commands 33 to 36 take a column and row; 33 resets that grid cell, 34 to
                        // 36 mark it with single bits 28, 29 and 30.
                        short x = scripts[MainCanvas.currentTrack][++MainCanvas.scriptPos];
                        short y = scripts[MainCanvas.currentTrack][++MainCanvas.scriptPos];

                        if (command == 33) {
                            Builder.grid[x][y].reset();
                            break;
                        }

                        if (command == 34) {
                            Builder.grid[x][y].markIfFree(268435456L);
                            break;
                        }

                        if (command == 35) {
                            Builder.grid[x][y].markIfFree(536870912L);
                            break;
                        }

                        if (command == 36) {
                            Builder.grid[x][y].markIfFree(1073741824L);
                        }

                        break;
                    }

                    case 37:
                        // show two lines of text
                        if (!MainCanvas.showTexts) {
                            break;
                        }

                        clearText();
                        appendTextIndex(scripts[MainCanvas.currentTrack][++MainCanvas.scriptPos]);
                        // Coordinates are 8.8 fixed point; subtraction binds before the shift, so
                        // the first line is placed at (centerY - 20) << 8, 20 pixels above the
                        // second.
                        Builder.spawnText(73, 3, centerX << 8, centerY - 20 << 8);

                        clearText();
                        appendTextIndex(scripts[MainCanvas.currentTrack][++MainCanvas.scriptPos]);
                        Builder.spawnText(74, 3, centerX << 8, centerY << 8);
                        MainCanvas.scriptWait = 25;
                        break;

                    default:
                        break;
                }

                // Moves past the command; arguments were already consumed by the pre-increments
                // above.
                MainCanvas.scriptPos++;
                return;
            }

            // reached end of script
            nextTrack();
            return;
        }

        // While the script is waiting, real keys other than 10 are swallowed.
        if (pendingKey != 10) {
            pendingKey = 0;
        }
    }

    public static int nextScriptArg() {
        // Consumes a following "31, text" pair and returns the text index, or -1 when the next
        // command is not 31.
        if (MainCanvas.scriptPos + 1 < scripts[MainCanvas.currentTrack].length
                && scripts[MainCanvas.currentTrack][MainCanvas.scriptPos + 1] == 31) {
            MainCanvas.scriptPos++;
            return scripts[MainCanvas.currentTrack][++MainCanvas.scriptPos];
        }

        return -1;
    }

    public static void startScript(int trackNo) {
        // Texts show only if no script was already running; a restart during a script plays
        // silently.
        currentTrack = trackNo;
        showTexts = true;

        if (scriptActive) {
            showTexts = false;
        }

        scriptActive = true;
        scriptWait = 0;
        scriptPos = 0;
        Builder.nextText = -1;
    }

    public static void nextTrack() {
        MainCanvas.scriptActive = false;
        pendingKey = 0;
        Builder.nextText = -1;

        // A script started from the help screen returns to the saved level and state 4 rather than
        // moving on.
        if (Builder.screenMode == Builder.HELP) {
            Builder.enterLevel(Builder.savedLevelType, Builder.savedLevel, Builder.columnCount);
            state = 4;
            return;
        }

        // Tracks 8, 9, 11, 12 and 13 are skipped: after 7 comes 10, and after 10 the skip wraps to
        // 0, which returns to the title session instead of playing track 0.
        MainCanvas.currentTrack = (MainCanvas.currentTrack + 1) % 14;
        boolean skipped = false;

        while (MainCanvas.currentTrack == 8 || MainCanvas.currentTrack == 9
                || MainCanvas.currentTrack == 11 || MainCanvas.currentTrack == 12
                || MainCanvas.currentTrack == 13) {
            MainCanvas.currentTrack = (MainCanvas.currentTrack + 1) % 14;
            skipped = true;
        }

        if (skipped && MainCanvas.currentTrack == 0) {
            state = 5;
            startSession();
            return;
        }

        // The menu shown is 35 plus the new track, so track 10 shows menu 45.
        Builder.showMenu(35 + MainCanvas.currentTrack);
    }

    /**
     * Loads the sounds from the "m" resource.
     */
    public static void loadSounds() {
        try {
            // The resource holds eleven entries, each a big-endian short length followed by that
            // many bytes; a failure leaves the remaining slots null, which playSound() and
            // stopSounds() skip.
            DataInputStream in = new DataInputStream(openResource("m"));

            for (int i = 0; i < 11; i++) {
                byte[] buffer = new byte[in.readShort()];
                in.readFully(buffer);
                sounds[i] = new Sound(buffer, 1);
                sounds[i].init(buffer, 1);
            }

            in.close();
            sleepFrame();
        } catch (Exception e) {
            new StringBuffer()
                    .append("Failed to load bytecode sounds: ")
                    .append(e.toString())
                    .toString();
        }
    }

    /**
     * Plays a sound; sound 0 loops, the others play once.
     */
    public static void playSound(int index) {
        // Sounds play only with sound on, and indexes above 4 only while Builder.kind is 3 or 5.
        if (soundOn && (Builder.kind == 3 || Builder.kind == 5 || index <= 4)) {
            // Everything is stopped first, so at most one sound plays at a time.
            stopSounds();

            // The index is recorded even when that slot is null.
            currentSound = index;

            try {
                if (sounds[currentSound] != null) {
                    Sound sound = sounds[currentSound];

                    if (currentSound == 0) {
                        sound.play(0);
                        return;
                    }

                    sound.play(1);
                }
            } catch (Exception e) {
                new StringBuffer()
                        .append("Couldn't play sound: ")
                        .append(e.toString())
                        .toString();
            }
        }
    }

    /**
     * Stops all sounds.
     */
    public static void stopSounds() {
        try {
            // An exception from one stop() ends the loop, leaving later sounds untouched.
            for (int i = 0; i < 11; i++) {
                if (sounds[i] != null) {
                    sounds[i].stop();
                }
            }
        } catch (Exception e) {
            new StringBuffer()
                    .append("Couldn't pause sound: ")
                    .append(e.toString())
                    .toString();
        }
    }

    // ----------------------------------------------------------------------

    private void checkLogoResource() {
        InputStream in = getClass().getResourceAsStream("/l");

        try {
            new DataInputStream(in);
        } catch (Exception e) {
            // file not supported
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void loadFont() {
        // Without a font file Builder keeps its own fonts.
        if (!Builder.hasFontFile()) {
            return;
        }

        InputStream in = getClass().getResourceAsStream(Builder.fontPath);
        new StringBuffer()
                .append("missing font file: ")
                .append(Builder.fontPath)
                .toString();

        // Any error while reading fonts is ignored.
        try {
            Builder.loadFonts(new DataInputStream(in));
        } catch (Exception e) {
            // file not supported
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private boolean loadLanguages() {
        // The "/lang" resource holds a string list of language codes, then UTF key/value settings
        // up to the end of the stream.
        InputStream in = getClass().getResourceAsStream("/lang");

        if (in == null) {
            // no localization files
            MainCanvas.languageCount = 0;
            languageCodes = null;
            languageNames = null;
            return false;
        }

        try {
            DataInputStream din = new DataInputStream(in);
            MainCanvas.languageCodes = GMIDlet.readStrings(din);
            MainCanvas.languageNames = new String[languageCodes.length];
            MainCanvas.languageCount = 0;

            // check that all files in the language list are there
            for (int i = 0; i < languageCodes.length; ++i) {
                // A code such as "en" is checked against "/text__en.txt".
                String filename = "/text__" + languageCodes[i] + ".txt";
                InputStream in2 = getClass().getResourceAsStream(filename);

                // Found languages are compacted to the front: with codes "en", "fr", "de" and no
                // French file, the codes become "en", "de" and languageCount 2.
                if (in2 == null) {
                    // language file not found
                    MainCanvas.languageCodes[i] = null;
                } else {
                    // language file found, read in language name from the text file
                    MainCanvas.languageCodes[MainCanvas.languageCount] = MainCanvas.languageCodes[i];
                    DataInputStream din2 = new DataInputStream(in2);
                    // Each text file begins with a short count and then the language's display
                    // name.
                    din2.readShort(); // text count
                    MainCanvas.languageNames[MainCanvas.languageCount] = din2.readUTF();
                    din2.close();
                    ++MainCanvas.languageCount;
                }
            }

            // Arrays are sized by the languages actually found.
            demoUrls = new String[MainCanvas.languageCount];
            demoMessages = new String[MainCanvas.languageCount];

            // read key/value settings until the end of the stream
            while (true) {
                // The loop only ends when readUTF() hits the end of the stream; the exception
                // lands in the catch below.
                String key = din.readUTF();

                // "demo" is a flag with no value following it.
                if ("demo".equals(key)) {
                    MainCanvas.demoMode = true;
                    continue;
                }

                String value = din.readUTF();
                int i;
                int keyLen = key.length();

                if ("portalJadURL".equals(key)) {
                    portalUrl = GMIDlet.instance.getAppProperty(value);
                } else if ("portalURL".equals(key)) {
                    portalUrl = value;
                }

                "bonusURL".equals(key);

                // Only keys exactly two characters longer than the prefix count, and the suffix
                // must match a code: "demoURL__en" sets the entry for "en".
                if (key.startsWith("demoURL__") && keyLen == "demoURL__".length() + 2) {
                    for (i = 0; i < MainCanvas.languageCount; i++) {
                        if (key.startsWith(languageCodes[i], keyLen - 2)) {
                            demoUrls[i] = value;
                        }
                    }
                }

                if (key.startsWith("demoMsg__") && keyLen == "demoMsg__".length() + 2) {
                    for (i = 0; i < MainCanvas.languageCount; i++) {
                        if (key.startsWith(languageCodes[i], keyLen - 2)) {
                            demoMessages[i] = value;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The normal end of the settings also arrives here, so the stream is closed,
            // languageIndex becomes 0 and the method returns false.
            try {
                in.close();
            } catch (Exception e1) {
                // ignore
            }

            // select first available language as default
            MainCanvas.languageIndex = 0;
            return false;
        } catch (Throwable e) {
            // Errors other than exceptions still close the stream before being rethrown.
            try {
                in.close();
            } catch (Exception e1) {
                // ignore
            }

            throw e;
        }
    }

    private void loadTexts(DataInputStream dis) {
        // Five string arrays are read in order; the credits get a version line added before they
        // are stored.
        String[] mainTexts = readStringArray(null, dis);
        String[] helpTexts = readStringArray(null, dis);
        String[] bonusTexts1 = readStringArray(null, dis);
        String[] bonusTexts2 = readStringArray(null, dis);
        String[] creditTexts = buildVersionText(readStringArray(null, dis), mainTexts[TEXT_VERSION]);

        // One extra slot holds the demo message: lengths 100, 20, 10, 13 and 30 give 174 slots,
        // textEnd 173, helpCount 13 and creditCount 30.
        MainCanvas.texts = new String[mainTexts.length + helpTexts.length
                + bonusTexts1.length + bonusTexts2.length + creditTexts.length + 1];

        int n;
        int off = 0;

        System.arraycopy(mainTexts, 0, texts, off, n = mainTexts.length);
        off += n;
        System.arraycopy(helpTexts, 0, texts, off, n = helpTexts.length);
        off += n;
        System.arraycopy(bonusTexts1, 0, texts, off, n = bonusTexts1.length);
        off += n;
        System.arraycopy(bonusTexts2, 0, texts, off, n = bonusTexts2.length);
        helpCount = n;
        off += n;
        System.arraycopy(creditTexts, 0, texts, off, n = creditTexts.length);
        creditCount = n;
        off += n;
        textEnd = off;
        // The demo message for the current language goes into the slot after the last text.
        texts[textEnd + 0] = demoMessages[MainCanvas.languageIndex]; // demo message
    }

    public static String[] readStringArray(String[] texts, DataInputStream dis) {
        // With no target array the freshly read one is returned; otherwise the strings are copied
        // into the target, which must be at least as long.
        String[] inputTexts = GMIDlet.readStrings(dis);

        if (texts == null) {
            texts = inputTexts;
        } else {
            for (int i = 0; i < inputTexts.length; ++i) {
                texts[i] = inputTexts[i];
            }
        }

        return texts;
    }

    private void loadTextFile() {
        // Without a language list the default "/text.txt" is used.
        String filename = "/text.txt";

        if (languageCodes != null) {
            filename = "/text__" + languageCodes[MainCanvas.languageIndex] + ".txt";
        }

        final InputStream in = getClass().getResourceAsStream(filename);
        new StringBuffer()
                .append("missing ")
                .append(filename)
                .toString();

        try {
            // The lock is held while texts is replaced; read errors are ignored.
            synchronized (textLock) {
                loadTexts(new DataInputStream(in));
            }
        } catch (Exception e) {
            // file not supported
        } finally {
            try {
                in.close();
            } catch (final Exception e) {
                // ignore
            }
        }
    }

    /**
     * Loads an image from a file.
     */
    public static Image loadImageFile(String imageName) {
        try {
            // Any failure returns null.
            return Image.createImage(imageName);
        } catch (Exception e) {
            new StringBuffer()
                    .append("Trouble creating image: ")
                    .append(imageName)
                    .append(", error: ")
                    .append(e.toString())
                    .toString();
        }

        return null;
    }

    // ----------------------------------------------------------------------
    // save

    private static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            // ignore
        }
    }

    private void resetSave() {
        // delete old saved data
        resetSaveData();
        deleteStore("opt");
    }

    /**
     * Reads the first record of a store; a store that cannot be read is deleted.
     */
    private static byte[] readRecord(String name) {
        RecordStore store = null;
        boolean corrupt = false;

        try {
            // Opened without creating, so a missing store throws and leads to the delete attempt
            // below.
            store = RecordStore.openRecordStore(name, /*canCreate:*/ false);
            // The finally block still runs after this return and closes the store; the store is
            // deleted only when an exception set corrupt.
            return store.getRecord(/*recordId:*/ 1);
        } catch (Exception e) {
            // record does not exist, or some other error
            corrupt = true;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    // ignore
                }
            }

            if (corrupt) {
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (RecordStoreException e) {
                    // ignore
                }
            }
        }

        return null;
    }

    /**
     * Writes the first record of a store; on failure the store is deleted.
     */
    private static void writeRecord(String name, byte[] buf) {
        RecordStore store = null;
        boolean corrupt = false;

        try {
            store = RecordStore.openRecordStore(name, /*canCreate:*/ true);

            // A fresh store gets its first record, which RMS numbers 1; later writes overwrite
            // record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(buf, 0, buf.length);
            } else {
                store.setRecord(/*recordId:*/ 1, buf, 0, buf.length);
            }
        } catch (Exception e) {
            // error
            corrupt = true;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }

                if (corrupt) {
                    // A failed write deletes the store so a later read finds no half-written data.
                    RecordStore.deleteRecordStore(name);
                }
            } catch (RecordStoreException e) {
                // ignore
            }
        }
    }

    private void loadOptions() {
        DataInputStream din;

        byte[] data = null;

        // The options record holds a single byte, the language index.
        if ((data = readRecord("opt")) != null) {
            din = new DataInputStream(new ByteArrayInputStream(data));

            try {
                MainCanvas.languageIndex = din.readByte();
            } catch (Exception e) {
                // error reading options
                deleteStore("opt");
            }
        }
    }

    public void saveOptions() {
        // Writes one byte, the language index, as the whole "opt" record.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(150);
        DataOutputStream dos = new DataOutputStream(buf);

        try {
            dos.writeByte(MainCanvas.languageIndex);
            writeRecord("opt", buf.toByteArray());
        } catch (Exception e) {
            // error saving options
        }
    }

    // ----------------------------------------------------------------------
    // private

    private boolean handleKeyCommand(int keyCode, int digits) {
        // Only two-digit codes are commands; the return value is true for every two-digit code,
        // known or not.
        if (digits != 2) {
            return false;
        }

        switch (keyCode) {
            case 258:
                Builder.kind = 8;
                Builder.showScreen(Builder.HELP);
                break;

            case 259:
                // unlock all levels
                if (isNotTitle()) {
                    Builder.enterLevel(Builder.ADVENTURE, 39, Builder.columnCount);
                    Builder.unlockedLevels = 60;
                    Builder.unlockedPuzzles = 20;
                    Builder.unlockedTrials = 127;
                    writeSaveData();
                }

                break;

            case 1284: // debug display
                // Cheat commands below flip a display flag each time they are entered.
                if (!MainCanvas.debugVisible) {
                    MainCanvas.debugVisible = true;
                } else {
                    MainCanvas.debugVisible = false;
                }

                break;

            case 1285: // reset save data
                resetSave();
                break;

            case 1287: // timer toggle
                if (!MainCanvas.showTimers) {
                    MainCanvas.showTimers = true;
                } else {
                    MainCanvas.showTimers = false;
                }

                break;

            case 1288: // key code display
                if (!MainCanvas.showKeys) {
                    MainCanvas.showKeys = true;
                } else {
                    MainCanvas.showKeys = false;
                }
                break;

            default:
                break;
        }

        return true;
    }

    public static String[] wrapText(String text, int width, int font) {
        // simple case, single line already fits
        if (Builder.textWidth(font, text) > width) {
            return wrapTextInto(new Vector(), text, width, font);
        } else {
            return new String[]{text};
        }
    }

    public static String[] wrapTextInto(Vector dst, String text, int width, int font) {
        // lastSpacePos starts the current line, last is the next word boundary and lastWidthLess
        // the previous boundary that fit; with 10-pixel characters and width 55, "aa bb cc dd"
        // becomes "aa bb" and "cc dd", the space at the break being skipped.
        int lastSpacePos = 0;
        int last = 1;
        int lastWidthLess = 1;

        while (lastSpacePos < last) {
            if (Builder.textWidth(font, text.substring(lastSpacePos, last)) >= width) {
                // shrink until the line fits
                while (Builder.textWidth(font, text.substring(lastSpacePos, lastWidthLess)) >= width) {
                    lastWidthLess--;
                }

                // no further space in the text
                if (text.indexOf(' ', lastWidthLess + 1) == -1) {
                    // break at the last space before the cut, if any
                    int i = lastWidthLess;

                    while (i > lastSpacePos) {
                        i--;

                        if (text.charAt(i) == ' ') {
                            break;
                        }
                    }

                    if (i > lastSpacePos + 1) {
                        lastWidthLess = i + 1;
                    }

                    dst.addElement(text.substring(lastSpacePos, lastWidthLess));
                    lastSpacePos = lastWidthLess;
                } else {
                    // break at the space and skip it
                    dst.addElement(text.substring(lastSpacePos, lastWidthLess));
                    lastSpacePos = lastWidthLess + 1;
                }
            } else {
                // The final segment is added only once last reaches the end of the text.
                if (last == text.length()) {
                    // rest of the string fits
                    dst.addElement(text.substring(lastSpacePos, last));
                    break;
                }
            }

            lastWidthLess = last;

            // Moves last to the next space, or to the end of the text when none is left.
            if ((last = text.indexOf(' ', last + 1)) == -1) {
                last = text.length();
                lastWidthLess = last;
            }
        }

        String[] rv = new String[dst.size()];
        dst.copyInto(rv);
        return rv;
    }

    public static void resetPending() {
        // Clears the flag before wiping the saved progress.
        MainCanvas.resetPending = false;
        MainCanvas.resetSaveData();
    }

    // ----------------------------------------------------------------------
    // mgmt routines

    /**
     * Requests a repaint and waits until paint() has run.
     */
    public static void repaintAndWait() {
        // The flag is set before repaint() so paint() accepts the request; serviceRepaints()
        // usually paints at once, and the loop polls every 10 ms in case paint() runs later.
        MainCanvas.paintPending = true;
        final MainCanvas canvas = MainCanvas.activeCanvas;
        canvas.repaint();
        canvas.serviceRepaints();

        try {
            while (MainCanvas.paintPending) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private static void clearPendingKey() {
        pendingKey = 0;
    }

    public void showNotify() {
        visible = true;
        currentMillisValue();
    }

    public void hideNotify() {
        // resumeIfNeeded() consumes this flag and waits for the canvas to come back.
        hideRequested = true;
        visible = false;
        currentMillisValue();
        GMIDlet.paused = true;

        // In play and credits the held key is dropped so it does not stay pressed after the
        // return.
        if (state == 4 || state == 6) {
            clearPendingKey();
        }
    }

    private boolean waitForShow() {
        // Polls every 100 ms until showNotify() sets visible; returns true only once per hide.
        if (hideRequested) {
            hideRequested = false;

            try {
                while (!visible) {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
            }

            return true;
        }

        return false;
    }

    public static int currentMillisValue() {
        // The long time is truncated to its low 32 bits.
        return (int) System.currentTimeMillis();
    }

    private void resumeGameState() {
        // After a hide, play opens the pause menu unless Builder.kind is 8, credits go back to the
        // title, and a trial in state 5 reopens the menu with item 3 selected.
        if (state == 4 && Builder.kind != 8) {
            Builder.setScreen(Builder.PAUSE_MENU);
        } else if (state == 6) {
            Builder.mode = 6;
            state = 5;
            startSession();
        } else if (state == 5 && Builder.levelType == Builder.TRIAL) {
            Builder.menuOpen = true;
            Builder.openMenu();
            Builder.selectItem(3);
            Builder.animate();
        }

        Builder.pauseTimer = 0;

        // Frame counting restarts for every state from 3 on.
        if (state >= 3) {
            frameCounter = 0;
        }
    }

    /*
     * Waits until the canvas is shown again after being hidden and resumes the game.
     */
    public void resumeIfNeeded() {
        if (waitForShow()) {
            // Clears the pause set by hideNotify(); on the title level nothing more is done.
            GMIDlet.paused = false;

            if (!isNotTitle()) {
                return;
            }

            resumeGameState();
        }
    }

    private static boolean isNotTitle() {
        if (Builder.levelType == Builder.TITLE) {
            return false;
        }

        return true;
    }

    private static String[] buildVersionText(String[] strings, String versionLabel) {
        // Adds two empty strings and a "label: version" line, the version taken from the
        // MIDlet-Version application property.
        return Builder.mergeStrings(strings, new String[]{
                "", "",
                versionLabel + ": " + GMIDlet.instance.getAppProperty("MIDlet-Version")
        });
    }

    public static int zero() {
        return 0;
    }

    /* @return the height of a line of text in the given font */
    public static int lineHeight(int font) {
        // Both built-in fonts use a fixed 12-pixel line; other fonts use Builder's size.
        int fontHeight = Builder.lineSize(font);

        if (font == FONT_LARGE || font == FONT_MEDIUM) {
            fontHeight = 12;
        }

        return fontHeight;
    }

    private static void startDemo() {
        // The language option is saved before the title session starts.
        activeCanvas.saveOptions();
        startSession();
    }

    public static void loadTitleImage() {
        // The lowercased language code picks the title image, "de" giving "/t__de.png"; without a
        // language list "/t.png" is used.
        String code = languageCodes == null ? null : (MainCanvas.languageCodes[MainCanvas.languageIndex]).toLowerCase();

        // The old image is released and a frame passes before the new one is created.
        titleImage = null;
        sleepFrame();
        titleImage = loadImageFile(code == null ? "/t.png" : "/t__" + code + ".png");
    }

    private static void startLoading() {
        state = 2;
    }

    // ----------------------------------------------------------------------
    // ux res
    public static Image titleImage = null;

    // fonts
    public static final int FONT_LARGE = 1;
    /**
     * Font ids passed to Builder; FONT_LARGE is 1 and this one is 0.
     */
    public static final int FONT_MEDIUM = 0;

    // sprite rectangle fields
    public static final int SPR_X = 0;
    /**
     * Offsets into each spriteData row, matching the four shorts per row read in the constructor.
     */
    public static final int SPR_Y = 1;
    public static final int SPR_WIDTH = 2;
    public static final int SPR_HEIGHT = 3;

    /**
     * Index in the first text array whose string labels the version line in the credits.
     */
    private static final int TEXT_VERSION = 27;

}
