import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameView extends GameCanvas implements Runnable, PlayerListener, CommandListener {
    public static final int[] palette = {
        16777215, 16752022, 13622169, 16739424, 11068282,
        16768988, 16760505, 8355711, 0, 6524457,
        12396544, 13480104, 1214463, 7855479, 6579813,
        5592405, 16221745, 10066329, 1074035, 11912580,
        14548992, 2398040, 1074326, 12044388
    };
    /**
     * Blinking uses frameTick & 0xF; above 7 is the second half of each 16-frame cycle.
     */
    public static long frameTick;
    public static int frameSkip;
    public boolean backgroundDirty;
    public Command backCommand;
    public static long startTime;
    public static long lastFrameTime;
    public static String[] labels;
    public int[][] gridCells;
    public static boolean transitioning;
    public static int stage;
    public int menuIndex;
    public static Board board = new Board();
    public static Graphics screenGraphics;
    public static Image backgroundImage;
    public Image backgroundImage2;
    public Image aboutImage;
    public int[] cellColors;
    public byte pageNumber;
    public static SpriteFont fontNormal;
    public static SpriteFont iconSprites;
    public String headerText;
    public static boolean soundEnabled;
    public static boolean completed;
    public static boolean debugMode;
    public static String[] serviceUrls = {"URL-MI3", "URL-RF06", "URL-KIKO"};
    public static int imageIndex;
    public String playerNameBuffer;
    public boolean menuDirty;
    public int cursor;
    public static boolean stateFlag = false;
    public static int stateValue;
    /**
     * Pixel origin of each board column and row, indexed 0 to 8.
     */
    public short[] columnX;
    public short[] rowY;
    public static int phase;
    public static long elapsedMillis;
    public static int cellSmall = 1;
    public static int cellError = 4;
    public static int alternateIconId = 5;
    public Image buttonImage;
    /**
     * The code compares these levels with < and >, so their order matters.
     */
    public static int MARK_NONE = 0;
    public static int MARK_BASIC = 1;
    public static int MARK_STRONG = 2;
    public static int MARK_SPECIAL = 3;
    private static int[] bufferA;
    private static int[] bufferB;
    private static int[] bufferC;
    private static int[] boxMask;
    private static byte[] byteBuffer;
    private static int dataOffset;
    private static int dataPosition;
    private static boolean loaded = false;
    public static boolean musicOn = true;
    public static char[] charBuffer;
    public static int[] digitValues;
    public static int[] colorBuffer;
    public static int[] gridNotes;
    public static int gridSize;
    public static int gridMax;
    public boolean creditsStarted;
    public boolean isIdle;
    public static long lastActionTime;
    public static long endTime;
    public int[] separators;
    public static int scrollStep;
    public static int pressCount;
    public static int currentTrack;
    public static int startCount;
    /**
     * The slot index is the track number used by playSound; currentTrack -1 means none.
     */
    private static Player[] players = new Player[10];
    public static Random random = new Random();

    // Highlights a block of cells, blinking on odd frame phases when requested
    public final void highlightRegion(final int n, final int n2, final int n3, final int n4, final int n5, final boolean b, final int n6) {
        // n, n2 to n3, n4 is an inclusive column and row range; n5 is the value involved, b
        // enables blinking and n6 is a MARK_ level. Levels above MARK_BASIC also frame the
        // top-left 3x3 block in red.
        if (n6 > GameView.MARK_BASIC) {
            this.drawRegionFrame(0, 0, 2, 2, 16711680);
        }
        // MARK_BASIC frames the range in red and MARK_STRONG in green; MARK_SPECIAL draws no range
        // frame.
        if (n6 > GameView.MARK_NONE && n6 != GameView.MARK_SPECIAL) {
            this.drawRegionFrame(n, n2, n3, n4, (n6 == GameView.MARK_BASIC) ? 16711680 : 65280);
        }
        for (int i = n; i <= n3; ++i) {
            for (int j = n2; j <= n4; ++j) {
                if (n6 <= GameView.MARK_BASIC) {
                    if ((GameView.frameTick & 0xfL) > 7L && b) {
                        drawCell(screenGraphics, i, j, 0, true);
                    }
                    else {
                        // displayValues is switched to cells for this draw and restored to values
                        // right after, so the board keeps showing values.
                        GameView.board.displayValues[i][j] = (byte)GameView.board.cells[i][j];
                        drawCell(screenGraphics, i, j, (GameView.board.values[i][j] > 0) ? 1 : 2, true);
                        GameView.board.displayValues[i][j] = (byte)GameView.board.values[i][j];
                    }
                }
                else if (n6 >= GameView.MARK_STRONG && (i >= 3 || j >= 3) && GameView.board.values[i][j] == n5) {
                    drawCell(screenGraphics, i, j, ((GameView.frameTick & 0xfL) <= 7L && b) ? 0 : 1, true);
                }
            }
        }
        for (int k = 0; k < 3; ++k) {
            for (int l = 0; l < 3; ++l) {
                // Inside the top-left block, empty cells in range whose cells entry differs from
                // n5 get n5 drawn and crossed out.
                if (n6 >= GameView.MARK_STRONG && k >= n && k <= n3 && l >= n2 && l <= n4 && GameView.board.displayValues[k][l] == 0 && GameView.board.cells[k][l] != n5) {
                    if (b) {
                        this.markCell(k, l, n5, true);
                    }
                    else {
                        this.markCell(k, l, n5, false);
                    }
                }
            }
        }
    }
    
    public final void drawRegionFrame(final int n, final int n2, final int n3, final int n4, final int rgb) {
        final short n5 = columnX[n];
        final short n6 = rowY[n2];
        // Each cell is 11 px, with 1 px between cells and 1 more px at every third boundary.
        // Columns 0..8 give 99 + 8 + 2 = 109; columns 0..2 give 33 + 2 + 0 = 35.
        final int n7 = 11 * (n3 - n + 1) + 1 * (n3 - n) + 1 * ((n3 - n) / 3);
        final int n8 = 11 * (n4 - n2 + 1) + 1 * (n4 - n2) + 1 * ((n4 - n2) / 3);
        screenGraphics.setColor(rgb);
        // The plain rectangle sits 1 px outside the region and the rounded one 2 px outside.
        screenGraphics.drawRect(n5 - 1, n6 - 1, n7 + 1, n8 + 1);
        screenGraphics.drawRoundRect(n5 - 2, n6 - 2, n7 + 2, n8 + 2, 2, 2);
    }
    
    public final void drawStepOverlay() {
        // Steps 3 and 12 repaint the whole 128 x 149 screen; step 12 then redraws the board with
        // MARK_NONE.
        if (this.menuIndex == 3 || this.menuIndex == 12) {
            screenGraphics.setClip(0, 0, 128, 149);
            screenGraphics.drawImage(GameView.backgroundImage, 0, 0, 20);
            if (this.menuIndex == 12) {
                this.highlightRegion(0, 0, 8, 8, 0, false, MARK_NONE);
            }
            screenGraphics.setClip(0, 0, 128, 149);
            this.drawBars(0);
        }
        if (this.menuIndex > 15 && this.menuIndex <= 36) {
            this.drawRegionFrame(0, 0, 2, 2, 16711680);
        }
        if (phase == 10) {
            switch (this.menuIndex) {
                case 8: {
                    this.highlightRegion(0, 0, 8, 0, 0, true, MARK_BASIC);
                    break;
                }
                case 9: {
                    this.highlightRegion(0, 0, 0, 8, 0, true, MARK_BASIC);
                    break;
                }
                case 10: {
                    this.highlightRegion(0, 0, 2, 2, 0, true, MARK_BASIC);
                    break;
                }
                case 15: {
                    // Step 15 blinks the block frame by painting the background over it on
                    // alternate half-cycles.
                    if ((GameView.frameTick & 0xfL) > 7L) {
                        screenGraphics.setClip((int)(columnX[0] - 2), (int)(rowY[0] - 2), (int)columnX[3], (int)rowY[3]);
                        screenGraphics.drawImage(GameView.backgroundImage, 0, 0, 20);
                        screenGraphics.setClip(0, 0, 128, 149);
                        break;
                    }
                    this.drawRegionFrame(0, 0, 2, 2, 16711680);
                    break;
                }
                case 19: {
                    this.highlightRegion(0, 0, 8, 1, 1, true, MARK_STRONG);
                    break;
                }
                case 20: {
                    this.highlightRegion(1, 0, 1, 8, 1, true, MARK_STRONG);
                    break;
                }
                case 21: {
                    this.highlightRegion(0, 0, 8, 1, 1, true, MARK_SPECIAL);
                    this.highlightRegion(1, 0, 1, 8, 1, true, MARK_SPECIAL);
                    break;
                }
                case 22: {
                    this.highlightRegion(0, 0, 8, 1, 1, false, MARK_SPECIAL);
                    this.highlightRegion(1, 0, 1, 8, 1, false, MARK_SPECIAL);
                    // Here frameSkip acts as a one-shot flag: the full repaint runs once, then
                    // 1000 stops it repeating.
                    if (GameView.frameSkip == 0) {
                        screenGraphics.setClip(0, 0, 128, 149);
                        screenGraphics.drawImage(GameView.backgroundImage, 0, 0, 20);
                        this.drawBars(0);
                        GameView.frameSkip = 1000;
                    }
                    drawCell(screenGraphics, 2, 2, ((GameView.frameTick & 0xfL) > 7L) ? 2 : 0, true);
                    break;
                }
                case 25: {
                    this.highlightRegion(0, 0, 0, 8, 2, true, MARK_STRONG);
                    break;
                }
                case 26: {
                    this.highlightRegion(0, 0, 0, 8, 2, false, MARK_SPECIAL);
                    drawCell(screenGraphics, 1, 2, ((GameView.frameTick & 0xfL) > 7L) ? 2 : 0, true);
                    break;
                }
                case 28: {
                    this.highlightRegion(0, 0, 8, 0, 9, true, MARK_STRONG);
                    break;
                }
                case 29: {
                    screenGraphics.setClip((int)(columnX[0] - 2), (int)(rowY[0] - 2), 121, 33);
                    screenGraphics.drawImage(GameView.backgroundImage, 0, 0, 20);
                    screenGraphics.setClip(0, 0, 128, 149);
                    this.highlightRegion(0, 0, 8, 0, 9, false, MARK_SPECIAL);
                    drawCell(screenGraphics, 0, 1, ((GameView.frameTick & 0xfL) > 7L) ? 2 : 0, true);
                    break;
                }
            }
        }
        if (this.menuIndex != 3 && this.menuIndex != 12 && this.headerText != null) {
            // Steps 9, 20, 25 and 26 use alternateIconId instead of cellError.
            this.drawDialog(GameView.backgroundImage, null, GameView.cellSmall, (this.menuIndex == 9 || this.menuIndex == 20 || this.menuIndex == 25 || this.menuIndex == 26) ? GameView.alternateIconId : GameView.cellError);
        }
    }
    
    // Redraws a cell with a temporary value and crosses it out in red
    public final void markCell(int x, int y, int value, boolean flag) {
        board.displayValues[x][y] = (byte)value;
        drawCell(screenGraphics, x, y, (board.values[x][y] <= 0) ? 2 : 1, true);
        board.displayValues[x][y] = (byte)board.values[x][y];
        // Without blinking the cross is always drawn; with it, only on frames 8 to 15 of every 16.
        if ((frameTick & 0xfL) > 7L || !flag) {
            final short n3 = columnX[x];
            final short n4 = rowY[y];
            screenGraphics.setColor(16711680);
            screenGraphics.drawLine((int)(n3 + 9), (int)(n4 + 1), (int)(n3 + 1), (int)(n4 + 9));
            screenGraphics.drawLine((int)(n3 + 1), (int)(n4 + 1), (int)(n3 + 9), (int)(n4 + 9));
        }
    }
    
    // First call sets up the particles; later calls move and draw them
    private static final void drawParticles(final Graphics graphics) {
        final Random random = new Random();
        if (!GameView.loaded) {
            GameView.bufferA = new int[50];
            GameView.bufferB = new int[50];
            GameView.bufferC = new int[50];
            GameView.boxMask = new int[50];
            GameView.byteBuffer = new byte[50];
            for (int i = 0; i < 50; ++i) {
                // x starts in -126..126 and y in -59..59, because nextInt() % 100 keeps the sign
                // of nextInt. Fall speed is 3 to 5 pixels per frame.
                GameView.bufferA[i] = random.nextInt() % 100 * 128 / 100;
                GameView.bufferB[i] = random.nextInt() % 100 * -60 / 100;
                GameView.bufferC[i] = 3 + (randomBelow(100) * 3) / 100;
                GameView.boxMask[i] = 1 + (random.nextInt() % 100) * 4 / 100;
                // boxMask ends up -1, 0 or 1 and is each particle's own sideways drift.
                GameView.boxMask[i] = random.nextInt() % 2;
                GameView.byteBuffer[i] = (byte)(random.nextInt() % 2);
            }
            GameView.loaded = true;
        }
        else {
            // With musicOn false the particles stay put but are still drawn, in a new random
            // colour each frame.
            if (GameView.musicOn) {
                if (GameView.dataPosition > 1) {
                    --GameView.dataPosition;
                }
                else {
                    // The hold time 2 + nextInt() % 8 ranges from -5 to 9, and any value of 1 or
                    // less draws a new shared drift on the next frame. The loop rejects 0, so the
                    // drift is always -1 or +1.
                    GameView.dataPosition = 2 + random.nextInt() % 8;
                    GameView.dataOffset = random.nextInt() % 2;
                    while (GameView.dataOffset == 0) {
                        GameView.dataOffset = random.nextInt() % 2;
                    }
                }
            }
            for (int j = 0; j < 50; ++j) {
                if (GameView.musicOn) {
                    final int[] bufferA = GameView.bufferA;
                    final int n = j;
                    bufferA[n] += GameView.boxMask[j] + GameView.dataOffset;
                    final int[] bufferB = GameView.bufferB;
                    final int n2 = j;
                    // Only y wraps, at the 149-pixel screen height. Java % keeps negatives
                    // negative, so a particle starting above the top falls into view before it
                    // wraps.
                    bufferB[n2] = (bufferB[n2] + GameView.bufferC[j]) % 149;
                }
                graphics.setColor(randomBelow(255), randomBelow(255), randomBelow(255));
                graphics.fillRect(GameView.bufferA[j], GameView.bufferB[j], 3, 3);
            }
        }
    }
    
    public final void drawScrollingText() {
        if (!this.creditsStarted) {
            this.loadAboutImage();
            // scrollStep starts at -1 so the first increment shows page 0.
            GameView.scrollStep = -1;
            GameView.pressCount = 14;
            this.creditsStarted = true;
            GameView.endTime = 0L;
        }
        // endTime counts the frames left on the current page: 30 for text pages and 40 for the
        // title page. Page n cycles through labels 141 to 154.
        if (GameView.endTime == 0L) {
            GameView.endTime = 30L;
            ++GameView.scrollStep;
            this.isIdle = false;
            if (GameView.scrollStep % GameView.pressCount == 0) {
                GameView.endTime = 40L;
            }
        }
        final int n = GameView.scrollStep % GameView.pressCount;
        final String s = GameView.labels[n + 141];
        if (n == 0) {
            screenGraphics.setClip(0, 0, 128, 149);
            screenGraphics.drawImage(this.aboutImage, 0, 0, 20);
            GameView.fontNormal.drawTextBlock(screenGraphics, s, 64, 17, 17);
            GameView.endTime -= 1L;
            return;
        }
        final boolean b;
        // Even pages are right-aligned to x 124 and built upward from y 119; odd pages are
        // left-aligned from x 4, y 5.
        this.prepareScrollText(s, (b = ((n & 0x1) == 0x0)) ? 124 : 4, b ? 119 : 5, b);
    }
    
    // Lines are separated by '^'; the first call lays out the characters, later calls draw them
    public final void prepareScrollText(final String s, final int n, int n2, final boolean b) {
        final String substring = s.substring(0, s.length() - 1);
        int n3 = 0;
        int n4 = 0;
        final int n5 = b ? -1 : 1;
        // The first call after isIdle is cleared only lays out the page; nothing is drawn until
        // the next call.
        if (!this.isIdle) {
            // These arrays hold 200 entries, so a page may have at most 200 non-space characters.
            GameView.charBuffer = new char[200];
            GameView.digitValues = new int[200];
            GameView.colorBuffer = new int[200];
            GameView.gridNotes = new int[200];
            int n7 = 0;
            this.separators[0] = 0;
            // separators holds [start, end) pairs, one per line. A run of '^' ends a line at its
            // first '^' and starts the next after its last. With its final character dropped, the
            // text must not begin or end with '^', because charAt(i - 1) and charAt(i + 1) are
            // read unguarded.
            for (int i = 0; i < substring.length(); ++i) {
                if (substring.charAt(i) == '^') {
                    if (substring.charAt(i - 1) != '^') {
                        final int[] separators = this.separators;
                        ++n7;
                        separators[n7] = i;
                    }
                    if (substring.charAt(i + 1) != '^') {
                        final int[] separators2 = this.separators;
                        ++n7;
                        separators2[n7] = i + 1;
                    }
                    // Right-aligned pages move the start y up one line per '^', so the block grows
                    // upward from the y passed in.
                    if (b) {
                        n2 -= GameView.fontNormal.lineOffset + (GameView.fontNormal.heights[0] & 0xFF);
                    }
                }
            }
            final int[] separators3 = this.separators;
            ++n7;
            separators3[n7] = substring.length();
            GameView.gridSize = 0;
            int n9 = 0;
            for (int j = 0; j < substring.length(); ++j) {
                final char char2;
                if ((char2 = substring.charAt(j)) == '^') {
                    n2 += GameView.fontNormal.lineOffset + SpriteFont.font.getHeight();
                    n3 = j + 1;
                    if (substring.charAt(j + 1) != '^') {
                        ++n9;
                    }
                }
                else if (char2 != ' ') {
                    GameView.fontNormal.getTextWidth(substring.substring(this.separators[2 * n9], this.separators[2 * n9 + 1]));
                    final int maxLineWidth = SpriteFont.maxLineWidth;
                    GameView.fontNormal.getTextWidth(substring.substring(n3, j));
                    // The return value of getTextWidth is ignored; each width is read from
                    // SpriteFont.maxLineWidth after the call, first for the whole line and then
                    // for the text before this character. Right-aligned pages use x = n + prefix -
                    // line, so the line ends at n: a 40 px line, a 10 px prefix and n 124 give 94.
                    // Left-aligned pages use x = n + prefix.
                    GameView.digitValues[GameView.gridSize] = n + (b ? (SpriteFont.maxLineWidth - maxLineWidth) : SpriteFont.maxLineWidth);
                    GameView.colorBuffer[GameView.gridSize] = n2;
                    GameView.charBuffer[GameView.gridSize] = char2;
                    // The start is one to three multiples of 156 pixels beyond the target, on the
                    // side given by n5. A target of 94 on a right-aligned page starts at -62, -218
                    // or -374.
                    GameView.gridNotes[GameView.gridSize] = n5 * 156 * (1 + randomBelow(3)) + GameView.digitValues[GameView.gridSize];
                    // gridMax is the character whose start is furthest out in the n5 direction,
                    // measured from 0. scrollLabels uses it to decide when the page has settled.
                    if ((GameView.gridNotes[GameView.gridSize] - n4) * n5 > 0) {
                        n4 = GameView.gridNotes[GameView.gridSize];
                        GameView.gridMax = GameView.gridSize;
                    }
                    ++GameView.gridSize;
                }
            }
            this.isIdle = true;
        }
        else {
            screenGraphics.setClip(0, 0, 128, 149);
            screenGraphics.drawImage(this.aboutImage, 0, 0, 20);
            this.scrollLabels(substring, n, n2, b);
        }
    }
    
    // Slides the characters toward their targets, showing random digits while still far away
    public final void scrollLabels(final String s, final int n, final int n2, final boolean b) {
        final int n3 = b ? -30 : 30;
        final int n4 = b ? -1 : 1;
        // The page timer only counts down once the gridMax character shows its real letter. Until
        // then lastActionTime keeps being refreshed.
        if ((GameView.gridNotes[GameView.gridMax] - GameView.digitValues[GameView.gridMax] + 7 * n3) * n4 <= 0) {
            GameView.endTime -= 1L;
        }
        else {
            GameView.lastActionTime = GameView.elapsedMillis;
        }
        for (int i = 0; i < GameView.gridSize; ++i) {
            final int n5 = b ? min(GameView.gridNotes[i], GameView.digitValues[i]) : max(GameView.gridNotes[i], GameView.digitValues[i]);
            final String text = ((GameView.gridNotes[i] - GameView.digitValues[i] + 7 * n3) * n4 > 0) ? String.valueOf(randomBelow(10)) : String.valueOf(GameView.charBuffer[i]);
            GameView.fontNormal.drawText(screenGraphics, text, n5, GameView.colorBuffer[i], 20);
            // For right-aligned pages the start lies left of the target and rises by 30 per frame.
            // Drawing uses min(start, target), so a character stops at its target while this value
            // runs on to target + 210. Those seven extra steps keep it a random digit for about
            // seven frames after it lands. Left-aligned pages mirror this with max and -210.
            GameView.gridNotes[i] = (b ? min(GameView.gridNotes[i] - n3, GameView.digitValues[i] - 7 * n3) : max(GameView.gridNotes[i] - n3, GameView.digitValues[i] - 7 * n3));
        }
    }
    
    public final void drawBars(final int n) {
        if (GameView.stage == 13) {
            screenGraphics.setClip(0, 129, 128, 20);
            screenGraphics.drawImage(this.backgroundImage2, 0, 0, 20);
            screenGraphics.setClip(0, 0, 128, 149);
        }
        screenGraphics.setColor(GameView.palette[18]);
        // The header covers rows 0 to 13 and the footer rows 136 to 148, each edged by a white
        // line.
        screenGraphics.fillRect(0, 0, 128, 14);
        screenGraphics.fillRect(0, 136, 128, 13);
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(0, 14, 129, 14);
        screenGraphics.drawLine(0, 136, 129, 136);
        if (GameView.completed && GameView.stage == 7) {
            this.drawSoftKeyBar(screenGraphics);
        }
    }
    
    public final void drawBoardLayer(final Graphics graphics, final boolean b) {
        if (b) {
            this.drawGrid(graphics);
            return;
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                // One button image per 3x3 block, placed 1 px up and left of the block's first
                // cell.
                graphics.drawImage(this.buttonImage, columnX[i * 3] - 1, rowY[j * 3] - 1, 20);
            }
        }
    }
    
    public final void drawMenu(final boolean b) {
        // Service URLs are reread from the application properties on every call. The entry under
        // cursor counts as available only if it is present, non-empty and not "no"; cursor must be
        // 0..2.
        GameView.serviceUrls[0] = ((MIDlet) GloftPSDK.instance).getAppProperty("URL-MI3");
        GameView.serviceUrls[1] = ((MIDlet) GloftPSDK.instance).getAppProperty("URL-RF06");
        GameView.serviceUrls[2] = ((MIDlet) GloftPSDK.instance).getAppProperty("URL-KIKO");
        final boolean b2 = GameView.serviceUrls[this.cursor] != null && !GameView.serviceUrls[this.cursor].equals("") && !GameView.serviceUrls[this.cursor].equals("no");
        // A reload needs both menuDirty and backgroundDirty. The old image is released and gc runs
        // before the next loads, so two are not held at once.
        if (this.menuDirty && this.backgroundDirty) {
            this.backgroundImage2 = null;
            System.gc();
            try {
                switch (GameView.imageIndex) {
                    case 0: {
                        this.backgroundImage2 = Image.createImage("/dd.png");
                        break;
                    }
                    case 1: {
                        this.backgroundImage2 = Image.createImage("/ff.png");
                        break;
                    }
                    case 2: {
                        this.backgroundImage2 = Image.createImage("/kk.png");
                        break;
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            this.backgroundDirty = false;
            GameView.transitioning = true;
        }
        screenGraphics.setClip(0, 0, 128, 149);
        screenGraphics.setColor(GameView.palette[18]);
        screenGraphics.fillRect(0, 0, 128, 149);
        screenGraphics.drawImage(this.backgroundImage2, 64, 15, 17);
        GameView.fontNormal.drawTextBlock(screenGraphics, this.playerNameBuffer, 64, 126, 17);
        screenGraphics.setColor(GameView.palette[20]);
        if (!b) {
            GameView.iconSprites.drawFrame(screenGraphics, 79, 1 + (int) (frameTick % 6L / 2L), 67);
            GameView.iconSprites.drawFrame(screenGraphics, 80, 127 - (int) (frameTick % 6L / 2L), 67);
            this.drawSoftKeyLabel(screenGraphics, b2 ? GameView.labels[104] : null, null);
            GameView.iconSprites.drawFrame(screenGraphics, 35, 126, 147);
        }
        this.menuDirty = false;
    }
    
    public final void loadSounds() {
        try {
            // Resource i becomes players[i]. Any exception ends the loop and leaves later slots
            // null, which playSound skips.
            for (int i = 0; i < 10; i++) {
                byte[] data = readResource(i, 1);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                players[i] = Manager.createPlayer(stream, "audio/midi");
                stream.close();
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // Track 1 is not restarted once it has started more than once
    public final void playSound(int track) {
        // Track 1 starts only when nothing or track 0 is current, and not once it has started
        // twice. Any other track resets startCount.
        if (soundEnabled && (track != 1 || currentTrack <= 0)) {
            if (track == 1) {
                if (startCount > 1) {
                    return;
                }
            } else {
                startCount = 0;
            }
            try {
                // The current track is stopped first, so only one player runs at a time.
                stopSound(currentTrack);
                if (players[track] != null) {
                    players[track].addPlayerListener(this);
                    // realize and prefetch come before getControl, since controls are obtained
                    // from a realized player. A null VolumeControl makes setLevel throw and lands
                    // in the catch.
                    players[track].realize();
                    players[track].prefetch();
                    VolumeControl control = (VolumeControl) players[track].getControl("VolumeControl");
                    control.setLevel(50);
                    players[track].start();
                    currentTrack = track;
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopSound(track);
                currentTrack = -1;
            }
        }
    }
    
    public final void stopSound(int track) {
        if (track >= 0 && players[track] != null) {
            try {
                // The listener is removed first so this stop does not deliver a "stopped" event
                // back into playerUpdate, which would call stopSound again.
                players[track].removePlayerListener(this);
                try {
                    if (players[track].getState() == Player.STARTED) {
                        players[track].stop();
                        if (players[track].getState() != Player.PREFETCHED) {
                            // yield gives the player a chance to reach the next state before it is
                            // checked.
                            Thread.yield();
                        }
                    }
                    if (players[track].getState() == Player.PREFETCHED) {
                        players[track].deallocate();
                        if (players[track].getState() != Player.REALIZED) {
                            Thread.yield();
                        }
                    }
                    VolumeControl control = (VolumeControl) players[track].getControl("VolumeControl");
                    control.setLevel(50);
                } catch (MediaException e) {
                    e.printStackTrace();
                }
                // currentTrack is cleared even when track was not the current one.
                currentTrack = -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            // These strings are the PlayerListener event names. End of media, error and stop all
            // clear the current track, and starts of players[1] are counted for playSound.
            // stopSound acts on currentTrack, which need not be the player that sent the event.
            if (!event.equals("endOfMedia") && !event.equals("error")) {
                if (event.equals("stopped")) {
                    stopSound(currentTrack);
                    currentTrack = -1;
                } else if (event.equals("started") && player == players[1]) {
                    startCount++;
                }
            } else {
                stopSound(currentTrack);
                currentTrack = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            currentTrack = -1;
        }
    }
    
    /**
     * bound must be above 0, since 0 throws ArithmeticException; randomBelow(10) normally yields 0
     * to 9.
     */
    public static final int randomBelow(int bound) {
        int value = random.nextInt();
        return (value >= 0 ? value : -value) % bound;
    }
    
    public static final int min(int a, int b) {
        if (a <= b) {
            return a;
        }
        return b;
    }
    
    public static final int max(int a, int b) {
        if (a >= b) {
            return a;
        }
        return b;
    }
}
