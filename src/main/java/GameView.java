/*
 * Runs a whole Sudoku game on a 128 by 149 pixel MIDP canvas. A thread in run calls nextFrame
 * about every 50 ms; nextFrame hands the frame to processState, which switches on the static stage
 * number, while changeState does each state's entry setup before switching. Key callbacks fold
 * presses into the keysPressed and keysHeld bit masks, which a frame reads and nextFrame then
 * clears. The board is kept in the off-screen boardImage, updated cell by cell through
 * boardGraphics and copied to the screen every frame with dialogs, cursor and overlays on top.
 * Settings, statistics and two game slots live in one 735-byte record, and sounds come from a
 * packed resource played through an array of Players.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The whole game: menus, the Sudoku board, the tutorial, the solver, saves and sounds.
public final class GameView extends GameCanvas
  implements Runnable, PlayerListener, CommandListener
{
  /**
   * Colour table read by index throughout the drawing code: index 18 fills the dark bands and
   * plain backgrounds, 16 draws separator lines and highlight bars, and drawCell takes indices 0,
   * 1, 5, 6 and 13 for its cell fills.
   */
  public static final int[] palette = { 16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
    6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
    14548992, 2398040, 1074326, 12044388 };
  /**
   * Counts processed frames and is incremented once per nextFrame. Blinking effects test its low
   * four bits, so (frameTick & 0xF) > 7 is true for 8 frames and then false for the next 8.
   */
  public static long frameTick;
  /**
   * Frames since the current dialog or prompt began. drawDialog reveals five characters per step
   * of it and repaints its backdrop only while it is 0; changeState, setPhase(10) and several
   * input paths reset it, and drawStepOverlay parks it at 1000 as a one-shot flag.
   */
  public static int dialogFrame;
  /**
   * When true, refreshBoard rebuilds boardImage from scratch instead of updating changed cells;
   * showNotify and the grid-style branch of state 14 set it, and the rebuild clears it again.
   */
  private static boolean forceRedraw = false;
  /**
   * True while the game slot at record offset 149 holds an unfinished game. readSaveFlags sets it
   * from the record, writeSaveData section 2 refreshes it, and countMenuItems hides the last entry
   * of menu 1 while it is false.
   */
  public boolean savedGameExists;
  /**
   * The same flag for the slot at offset 442, which is used from level 7 up; countMenuItems hides
   * the last entry of menu 31 while it is false.
   */
  public boolean savedPuzzleExists;
  /**
   * Asks drawScreen and drawMoreGames to drop and reload their background picture on the next full
   * redraw. enterMenu and processInput set it except when menu 122 is involved, and the redraw
   * clears it.
   */
  public boolean backgroundDirty;
  /**
   * Derived from gridStyle > 2 wherever gridStyle changes. True makes drawGridOverlay draw the
   * full line grid; false draws the block frame picture around each 3x3 block instead.
   */
  public boolean showGridLines;
  /**
   * commandAction turns this command into the 0x80000 key bit and backCommand into 0x100000, so
   * commands reach the same input code as the soft keys.
   */
  public Command okCommand;
  public Command backCommand;
  /**
   * Sprite sheet and animator of a full-screen animation: the logo in state 1, or the win
   * animation loaded by loadGameStep. Both are set to null together when the images are no longer
   * needed.
   */
  public Sprite currentScene;
  public SpriteAnimator animator;
  /**
   * Sprite sheet and animator of the animation on the splash screen, created on the first full
   * drawSplash redraw and dropped by loadGameStep when a game starts.
   */
  public Sprite splashSprite;
  public SpriteAnimator splashAnimator;
  public static long startTime;
  /**
   * Time the previous frame ended. run paces the next frame from it and nextFrame adds the gap to
   * elapsedMillis during play; while suspended, run keeps moving it forward so the pause never
   * counts as play time.
   */
  public static long lastFrameTime;
  /**
   * Frame counter of the two start logos in states 22 and 23; each logo stays for 16 frames before
   * nextFrame moves on.
   */
  public static int frameCount = 0;
  /**
   * Set by hideNotify and cleared by showNotify. While it is true, run skips nextFrame entirely,
   * so no state, input, drawing or play time is processed.
   */
  private static boolean suspended;
  private static boolean[] dirtyFlags = { false, false, false, false };

  /**
   * String table indexed by string id. menuTable entries, tutorialTexts and the drawing code all
   * hold indices into it; loadText fills it from /lang0.txt in the first loading step.
   */
  public static String[] labels;

  /**
   * Key bits pressed since the previous frame, in the layout of getKeyBit. nextFrame clears it
   * after every frame so each press acts once; code that wants to swallow a press clears it
   * earlier.
   */
  public static int keysPressed = 0;
  /**
   * Key bits currently held down: keyPressed sets a bit and keyReleased clears it. Cursor movement
   * and page scrolling read this mask so a held key repeats on every frame.
   */
  public static int keysHeld = 0;
  /**
   * Marks a frame that loaded resources or repainted the whole screen. nextFrame leaves such a
   * frame out of elapsedMillis and clears the flag when the frame ends.
   */
  public static boolean transitioning;

  /**
   * Current screen state that processState dispatches on; changeState is the normal way to change
   * it, and -1 ends the loop in run and exits.
   */
  public static int stage;
  /**
   * The state that was current before the last changeState. States 13, 14, 15 and 19 read it to
   * decide where to return to and what to draw behind them.
   */
  public static int previousStage;

  /**
   * Game mode of the current or last game. Levels 1 to 4 have statistics and use the slot at 149;
   * 5 runs the tutorial steps; 7 is a grid that is typed in and becomes 8 once the check sweep
   * accepts it. saveGame never writes a slot for levels 5 and 6.
   */
  public static int level = 1;
  /**
   * Multi-purpose frame counter. Loading states 2, 6 and 11 step it by 10 to pick their loading
   * step, state 14 uses it as a blink timer, and the negative values -20 and -10 select the first
   * resource-loading steps.
   */
  public int frameCounter;

  /**
   * The puzzle model. Its arrays are indexed [column][row]: givenValues holds the fixed clues,
   * cellValues the current entries with negative values drawn as candidate cells, and solution the
   * answer.
   */
  public static Board board = new Board();

  /**
   * Graphics of the canvas back buffer; whatever is drawn here appears when nextFrame calls
   * flushGraphics.
   */
  public static Graphics screenGraphics;

  /**
   * Off-screen copy of the background, grid and every cell. refreshBoard creates it, updates
   * changed cells through boardGraphics and copies it to the screen every frame; many dialogs also
   * use it as their backdrop.
   */
  public static Image boardImage;
  public static Graphics boardGraphics;
  /**
   * Background picture currently loaded: a numbered background, the splash picture or a more-games
   * picture. Cells with no fill colour and erased bands are repainted by clipping to the area and
   * drawing this picture.
   */
  public Image backdropImage;
  /**
   * Picture behind the text pages and the credits, loaded once by loadAboutImage and dropped again
   * when those pages close.
   */
  public Image aboutImage;
  /**
   * Unlock bits. Bits 0 to 12 enable background pictures 0 to 12 for chooseBackground and page 74;
   * bits 7 to 14 are awarded through levelTable in changeState(9), where bit 13 (0x2000) unlocks
   * level 3 and bit 14 (0x4000) level 4. Loading ORs the stored mask into it.
   */
  public static int unlockMask = 127;
  /**
   * Set by changeState(9) to the reward just earned: newBackground 8 to 13 for a background,
   * newLevel 1 or 2 for a level. State 18 announces each one and clears it on confirm; both at 0
   * means nothing to announce.
   */
  public static int newBackground;
  public static int newLevel;

  /**
   * Per-level statistics indexed 0 to 4, stored as section 1 of the record and shown on page 38.
   * Only games of levels up to 4 update them.
   */
  public int[] gamesStarted;
  /**
   * Input scheme 0 to 2 chosen on page 60. In mode 0 only direction keys move the cursor and a
   * digit key writes at once; modes 1 and 2 also move with keys 2, 4, 6 and 8 and open value entry
   * with fire or key 5, and mode 2 picks the digit with left and right.
   */
  public byte controlMode;
  /**
   * Digit font for the numbers in cells; loadNumberFont replaces it whenever numberFont changes.
   */
  public static Sprite fontTheme;
  /**
   * Main font for labels, menus, soft keys and the status line, loaded in loading step -10.
   */
  public static Sprite fontNormal;
  /**
   * Title and body text for drawDialog and the prompts; '^' characters inside them separate lines.
   */
  public String dialogTitle;
  public String dialogText;

  /**
   * Set when a background is picked on page 74, so state 14 redraws the page with the new picture
   * before it blinks its confirmation label.
   */
  public static boolean selectionChanged;
  /**
   * While false startPlayer plays nothing. The first prompt of state 4 turns it on for the confirm
   * keys, and entry 138 in the option menus toggles it.
   */
  public static boolean soundEnabled;

  /**
   * Draws the row and column guide rectangles of drawCursorFrame; chosen on page 100 and saved in
   * bit 5 of record byte 1.
   */
  public static boolean showGuides;
  /**
   * During play it lets the * key open the hint or check menu and shows the *: soft label;
   * drawSplash reuses it as the current direction of the sideways-scrolling entry.
   */
  public static boolean fullRedraw;
  /**
   * In state 7 the 0x80000 key opens the in-game menu only while this is true, and drawBars draws
   * the menu icon only then; sweeps and the solver clear it.
   */
  public static boolean menuKeyEnabled;
  /**
   * True from the start of a game until state 5 is entered again. Menus read it to know whether
   * they sit over the board, return to play or lead back to the main menu.
   */
  public static boolean gameActive;

  /**
   * Set the first time the more-games screen is drawn and saved in bit 4 of record byte 0; while
   * false the splash entry shows a blinking marker.
   */
  public static boolean moreGamesSeen;
  /**
   * Stored in record byte 4 with one added, so 0 is written as 1 and read back as 0; state 14
   * reads it when choosing between the halves of its label.
   */
  public static int difficultyLevel;

  /**
   * Pictures of the two start states 22 and 23, each loaded on first use.
   */
  public static Image logoImage;
  public static Image bboxImage;

  /**
   * Offset in menuTable of the current menu's header word, or -1 during play; previousMenu is the
   * menu that was current before the last enterMenu.
   */
  public static int currentMenu;
  public static int previousMenu;
  /**
   * Row selected in the current menu, counted from 0; selectedOption is the value chosen in a
   * menu's option list, such as a background or font index.
   */
  public static int selectedItem;
  public static int selectedOption;
  /**
   * True while the menu is drawn as the list on the splash picture rather than as a page or popup.
   * enterMenu recomputes it for each menu, and state 5 chooses drawSplash or openMenu by it.
   */
  public static boolean splashMenu = true;
  /**
   * True while the shown menu is one of the text pages 60, 38, 100, 105 or 110, which draw on
   * aboutImage instead of a background picture.
   */
  public boolean textPage;
  /**
   * menuDirty asks the current menu or dialog to redraw; dialogPending also asks paintMenu to
   * repaint the picture underneath before drawing the popup.
   */
  public boolean menuDirty;
  public boolean dialogPending;
  /**
   * Menu and option that openMenu last laid out. openMenu returns at once when asked for the same
   * pair, so setting shownMenu to -1 forces a fresh layout.
   */
  public int shownMenu;
  public int shownOption;

  /**
   * Cursor cell, column 0 to 8 and row 0 to 8; board arrays take them as [cursorX][cursorY].
   */
  public static int cursorX;
  public static int cursorY;
  /**
   * Top pixel of the board, 17 after loading; with boardX it places columnX and rowY.
   */
  public static int boardY;
  /**
   * Sub-state of play read by handleInput: 1 cursor idle, 2 cursor sliding, 3 choosing a value, 7
   * cell-by-cell sweep, 8 short pause after an entry, 9 solver or check dialog, 10 tutorial text.
   * setPhase runs the entry actions of each.
   */
  public static int phase;
  /**
   * Hint points. loadGameStep sets the starting amount per level and each hint bought in menu 21
   * subtracts its cost.
   */
  public static int score;
  /**
   * Active hint: 0 none, 1 candidate text, 2 a revealed cell that blinks, 3 a sweep that locks
   * correct cells. Menu 21 sets it to the chosen row plus one; setPhase(1) resets it.
   */
  public static int hintType;
  /**
   * Set before the solve or check of page 90 starts; phase 9 reports the conflict instead of
   * solving while it is true.
   */
  public static boolean hasClashes;
  /**
   * Asks refreshBoard to run board.findHint again before drawing the hint marker; set after
   * entries and when the marker is switched on.
   */
  public boolean hintStale;

  /**
   * Pixel offset of scrolled page or dialog text; textScrollMax is the largest offset, and 0 means
   * the text fits. changeState resets both except when entering state 19.
   */
  public static int textScroll;
  public static int textScrollMax;

  /**
   * Entry mode: 4 writes values, 0 to 3 write pencil marks into candidate slot 0 to 3 through
   * board.setCandidate. After a pencil entry setPhase(8) moves on to the next slot up to 3, and
   * the # key switches between 4 and 0.
   */
  public int markSlot;
  /**
   * 0 when no undo is available; 1 or 2 while the 0x100000 key can swap back the last change, with
   * a different soft-key icon for each.
   */
  public int undoState;

  /**
   * Frame counter of hints and pauses: it times the blink of a revealed cell and ends phase 8
   * after 27 frames without a key.
   */
  public static long hintTime;

  /**
   * Poses and styles passed to drawDialog. A pose picks the character animation, pose * 2 while
   * typing or pose * 2 + 1 once the text is out; styleMessage and styleConfirm are the plain and
   * question layouts.
   */
  public static int poseWin = 0;
  public static int poseTalk = 1;
  public static int poseAsk = 2;
  public static int styleMessage = 0;
  public static int styleConfirm = 3;
  /**
   * Size step of the popup animation of state 19 and paintMenu; the visible area is 32 * countdown
   * by 37 * countdown pixels, growing from 0 to 4 and shrinking from 5 to below 0.
   */
  public static int countdown;
  /**
   * False until drawParticles has created its arrays; resetGame and leaving the win screen clear
   * it so the next call starts fresh particles.
   */
  private static boolean particlesReady = false;
  /**
   * Per-character layout of the current credits page: the letter, its resting x, its y and its
   * current x.
   */
  public static char[] creditChars;
  public static int[] creditTargetX;
  public static int[] creditY;
  public static int[] creditX;
  /**
   * Index in players of the track now playing, or -1 when none; startPlayer sets it and stopSound
   * clears it.
   */
  public static int currentTrack;
	/**
	 * Derived from gridStyle % 3 == 0. In this style cells get no fill colour, the cell type is
	 * shown by the digit colour, and row, column and block highlighting is skipped.
	 */
	public boolean plainCells = true;

	/**
	 * The record store named sudoku, opened or created by the constructor. Only its first record
	 * is ever read or written, and recordEnum is rebuilt before each use so it sees records added
	 * since.
	 */
	private static RecordStore recordStore = null;
	private static RecordEnumeration recordEnum = null;

    public int[][] gridCells;

	/**
	 * Index of the current tutorial step, 0 to 47, into tutorialTexts and the step switches; 48
	 * marks the tutorial as finished.
	 */
	public int tutorialStep;

    public int[] gamesSolved;

	public int[] bestTimes;

    public int[] totalTimes;

    public int[] solveTimeSums;

    public int[] hintTotals;

    public int[] averageScores;

	/**
	 * Grid style 0 to 5 from page 91, stored in the low four bits of record byte 1; showGridLines
	 * and plainCells are derived from it.
	 */
	public byte gridStyle;

	/**
	 * Index 0 to 5 of the digit font, saved in record byte 2; loadNumberFont maps it to a resource
	 * file.
	 */
	public byte numberFont;  // font theme

	/**
	 * 0 picks a random background for each game; 1 to 13 fixes background backgroundChoice - 1.
	 * Saved in record byte 3.
	 */
	public byte backgroundChoice;
	/**
	 * Font of the body text in dialogs, loaded in loading step 50.
	 */
	public static Sprite bodyFont;

	/**
	 * Small font for pencil marks, the picked digit of control mode 2 and the splash rows that are
	 * not selected.
	 */
	public static Sprite fontCaption;
	/**
	 * Frames for icons, arrows, markers and the cursor animations.
	 */
	public static Sprite iconSprites;

    /**
     * Animator on iconSprites that draws the cell cursor during play and the pointer of the splash
     * menu, animation 18.
     */
    public static SpriteAnimator cursorSprite;

    /**
     * Character sprite drawn at the right of dialogs; drawDialog picks its animation from the pose
     * and style.
     */
    public static Sprite babeSprites;
	public static SpriteAnimator babeView;
	/**
	 * Draws a frame around board.hintIndex during play; chosen on page 105 and saved in bit 4 of
	 * record byte 1.
	 */
	public static boolean showHintMarker = false;
    /**
     * Lets the # key switch to pencil marks and shows the #: soft key; off during the tutorial, on
     * level 6 and while a grid is still being typed in.
     */
    public static boolean pencilAllowed;

    public static final int[] levelTable = {5, 0, 0, 0, 1, 15, 2, 30, 3, 45, 4, 0, 2, 0, 3, 0};

    /**
     * Set by drawScreen while a font or grid-style preview is drawn and cleared again at its end.
     */
    public static boolean previewingFont = false;

	/**
	 * Sample grids for the font and grid previews, built once by board.buildLayer in loading step
	 * 80; drawPreviewGrid takes givens from the first and entries from the second.
	 */
	public short[][] previewGivens;
	public short[][] previewValues;

    /**
     * Left pixel of the board, 10 after loading.
     */
    public static int boardX;

    /**
     * Value of the last setCell call; -10000 means nothing pending, and refreshBoard redraws the
     * last cell as candidates when the entry was a pencil mark or a negative value.
     */
    public int lastValue;

    /**
     * Pixel x of each column and y of each row, filled in loading step -10.
     */
    public short[] columnX;

    public short[] rowY;

    /**
     * Play time of the current game in milliseconds. nextFrame adds to it only in state 7; it is
     * saved as whole seconds and checked against the time limits of levelTable.
     */
    public static long elapsedMillis;

    /**
     * Hints taken in the current game, added to hintTotals when the game is solved.
     */
    public int hintsUsed;

    /**
     * 81-bit set over three ints, bit col * 9 + row, of cells that have had a value entered;
     * setCell uses it so only a cell's first entry can count towards correctCount.
     */
    public int[] enteredCells;

    /**
     * Number of empty cells when the game started; the accuracy shown at the end is correctCount *
     * 100 / openCellsAtStart.
     */
    public int openCellsAtStart;

    /**
     * Cells whose first entry was their solution value.
     */
    public int correctCount;

	/**
	 * Set when a tutorial step or play begins, so updateTutorialStep restarts textScroll for the
	 * new text.
	 */
	public boolean stepChanged;

    /**
     * Cleared by changeState and by each tutorial step change. updateScroll sets it when it
     * swallows a key press and drawDialog sets it after drawing text; while it is set, an
     * unfinished text is shown whole.
     */
    public boolean inputLocked;

    /**
     * Frame picture drawn around each 3x3 block when grid lines are off.
     */
    public Image blockFrameImage;

    /**
     * Guide colour per background, read as guideColors[bgIndex]; 13 entries for backgrounds 0 to
     * 12.
     */
    public static int[] guideColors = {12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159, 15576159,
            14927682, 14869595, 10919935, 16050276, 14536535};

    /**
     * Position, fall speed and own sideways drift of the 50 win-screen particles, created by
     * drawParticles.
     */
    private static int[] particleX;

    private static int[] particleY;

    private static int[] particleSpeed;

    private static int[] particleDrift;

    private static byte[] byteBuffer;

    /**
     * creditsStarted is false until drawScrollingText has set up the credits; pageLaidOut is false
     * until prepareScrollText has laid out the current page.
     */
    public boolean creditsStarted;

    public boolean pageLaidOut;
	/**
	 * Allows the hint marker in the current game; finishing the tutorial and accepting a typed
	 * grid also turn it on.
	 */
	public static boolean hintMarkerAllowed;
	/**
	 * Message of the hint menu: 0 the chosen hint's text, -1 a refused candidate hint on a fixed
	 * cell, -2 too few points. Moving in the menu resets it to 0.
	 */
	public static int hintNotice;
	/**
	 * drawMoreGames replaces these with the application properties of the same names; confirming
	 * on menu 116 opens the selected one through platformRequest. A null, empty or "no" value
	 * disables the entry.
	 */
	public static String[] serviceUrls = {"URL-MI3", "URL-RF06", "URL-KIKO"};
	/**
	 * Visible entries of the current menu, computed by countMenuItems; menuItemAt and the
	 * wrap-around of selectedItem divide by it.
	 */
	public static int menuItemCount;
	/**
	 * Recomputed on each processInput; while false the splash list passes over entry 199 and shows
	 * a neighbour's text in its row.
	 */
	public static boolean moreGamesEnabled = false;
	public static int skipDirection = 0;
	/**
	 * Frame countdown for animations: the cursor slide of phase 2 starts at 3, and the sweep of
	 * phase 7 alternates between 1 and 0 for each cell.
	 */
	public int animStep;
	/**
	 * Cell of the last setCell call; refreshBoard redraws its candidates after a pencil entry.
	 */
	public int lastX;
	/**
	 * 0-based index of the background in use, 0 to 12; it also selects the guide colour.
	 */
	public int bgIndex;
	/**
	 * Text of a candidate hint, built in menu 21 and shown by refreshBoard after string 76.
	 */
	public String hintText;
	/**
	 * Frame timer of the check-sweep message: updateState counts it down from 40, paintOverlay
	 * draws the message at 39 and erases it at 20.
	 */
	public int messageTimer;
	/**
	 * Number of started events from players[1]; startPlayer will not start track 1 again once this
	 * is above 1, and starting any other track resets it.
	 */
	public static int startCount;
    // title and bottom caption of the current menu
    public String menuTitle, menuCaption;
    // text lines of the menu and their values
    public String[] menuLabels, menuValues;
    public static boolean previewingGrid = false;
    /**
     * Vertical pixel offset of the splash list while it slides: a key sets it to 4 or -4 and
     * drawSplash halves it every frame.
     */
    public int scrollOffset;
    /**
     * Flags set by drawSplash while it draws the rows of its list.
     */
    public static boolean drawingMenuList = false;
    public static boolean rowIsSelected = false;
    public static int rowEntryIndex = 0;
    /**
     * Set by setCell; updateGame writes the game slot after five idle seconds while it is set.
     */
    public boolean boardChanged;
    /**
     * Cell and value that the 0x100000 key swaps back, recorded by saveUndo and updated by each
     * swap.
     */
    public int undoCol, undoRow, undoValue;
    /**
     * lastInputTime is the time of the last key input. endTime is the x centre of the
     * sideways-scrolling splash entry.
     */
    public static long lastInputTime, endTime;
  /**
   * With backgroundChoice 0 it forces background 3; loadGameStep clears it after picking the
   * background.
   */
  public static boolean debugMode;
  public static boolean exitRequested = false;
  /**
   * Last cursor step on each axis, -1, 0 or 1; phase 2 slides the cursor sprite against it and
   * highlightShifted uses it to find the previous cell.
   */
  public byte dirX;
  public byte dirY;
  public int lastY;
  /**
   * Digit chosen with left and right in control mode 2, 0 to 9; setPhase(1) puts it back to 5, and
   * confirming 0 in value mode cancels the entry.
   */
  public byte pickedDigit;
  /**
   * Set by setCell; setPhase(1) turns it into hintStale so the marker is recomputed after an
   * entry.
   */
  public boolean cellWritten;
  /**
   * Tutorial flag: steps 39 and 41 set it on their first entry and redirect on their second.
   */
  public boolean confirmPending;
  /**
   * True once board.solveStep reports that the solver is done; phase 9 then shows the result
   * instead of stepping again.
   */
  public boolean solverDone;
  /**
   * Levels for highlightRegion: NONE only draws cells, BASIC frames the range in red, STRONG
   * frames it in green plus the top-left block in red and crosses out digits, SPECIAL does the
   * same as STRONG without the range frame.
   */
  public static int MARK_NONE = 0;
  /**
   * elapsedMillis when tutorial step 3 or 12 began; phase 10 moves on 3000 ms later.
   */
  public long stepStartTime;
    /**
     * Thickness of the ten grid lines: 2 pixels at block edges and 1 inside; drawGrid steps 11
     * pixels plus the width of each line.
     */
    public static final int[] lineWidths = {2, 1, 1, 2, 1, 1, 2, 1, 1, 2};
    private int[][] cellCounts;
    /**
     * More drawDialog poses and styles: styleHint draws over the board with bars and a footer,
     * styleMenu adds a selection bar, and the two tutorial styles use a narrower box on the left
     * or the right.
     */
    public static int poseTutor = 1;
    public static int styleHint = 1;
    public static int styleMenu = 2;
    public static int styleTutorial = 4;
    public static int styleTutorialRight = 5;
    /**
     * Set while paintMenu runs.
     */
    public static boolean paintingMenu = false;
    public static boolean stateFlag = false;
    public static int MARK_BASIC = 1;
    public static int MARK_STRONG = 2;
    public static int MARK_SPECIAL = 3;
    /**
     * sharedDrift is the sideways step added to every particle, 1 or -1; driftHold counts the
     * frames until a new one is drawn.
     */
    private static int sharedDrift;
    private static int driftHold;
    /**
     * When false drawParticles leaves the particles where they are.
     */
    public static boolean particlesMove = true;
    /**
     * creditCharCount is the number of characters on the current credits page; creditFarthestChar
     * is the one that starts furthest from its place.
     */
    public static int creditCharCount;
    public static int creditFarthestChar;
    /**
     * Start and end indices of the lines of a credits page, stored in pairs from index 0;
     * prepareScrollText measures each line between them.
     */
    public int[] separators;
    /**
     * Credits page counter, -1 before the first page; the page shown is creditsPage modulo
     * creditsPageCount, so the pages repeat.
     */
    public static int creditsPage;
    public static int creditsPageCount;
    /**
     * The slot index is the track number used by startPlayer; currentTrack -1 means none.
     */
    private static Player[] players = new Player[10];
    /**
     * Shared generator behind randomBelow.
     */
    public static Random random = new Random();

  // The menu table: a menu's header word is its item count | parent menu << 8 | index in the parent << 16;
  // each item word is string id | next menu << 8 | argument << 16 | option table << 24.
  public static int[] menuTable = {
    0,
    11, 45 | 25 << 8, 108, 182 | 31 << 8, 88, 46 | 46 << 8, 210 | 107 << 8, 63 | 38 << 8, 199 | 116 << 8, 47, 56, 62,
    7, 60, 65 | 60 << 8, 160, 133, 46 | 53 << 8, 42, 47,
    3, 48, 49, 50,
    5 | 1 << 8, 51, 52 | 1 << 16, 53 | 2 << 16, 54 | 3 << 16, 55 | 4 << 16,
    2 | 1 << 8 | 2 << 16, 183 | 7 << 16, 62,
    0, 0, 0, 0,
    1 | 1 << 8 | 6 << 16, 63 | 40 << 24, 5,
    0, 0, 0, 0, 0,
    6 | 1 << 8 | 4 << 16, 64 | 62 << 8, 130 | 91 << 8, 195 | 100 << 8, 207 | 105 << 8, 89 | 71 << 8, 138,
    6 | 13 << 8 | 4 << 16, 60, 138, 64 | 62 << 8, 130 | 91 << 8, 195 | 100 << 8, 207 | 105 << 8,
    1 | 107 << 8 | 1 << 16, 65 | 112 << 24,
    1 | 46 << 8 | 1 << 16, 64 | 64 << 24, 6,
    0, 0, 0, 0, 0, 0,
    2 | 46 << 8 | 5 << 16, 90, 91 | 74 << 8,
    1 | 71 << 8 | 1 << 16, 89 | 76 << 24, 13,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0,
    1 | 46 << 8 | 2 << 16, 130 | 93 << 24, 6,
    0, 0, 0, 0, 0, 0,
    1 | 46 << 8 | 3 << 16, 197 | 102 << 24, 2,
    0, 0,
    1 | 46 << 8 | 4 << 16, 208 | 102 << 24,
    2 | 1 << 8 | 5 << 16, 211 | 110 << 8, 65 | 60 << 8,
    1 | 107 << 8, 211 | 112 << 24, 3,
    0, 0, 0,
    1 | 1 << 8 | 7 << 16, 199 | 118 << 24, 3, 205, 206, 209,
    2, 60, 42 };

  // The tutorial steps 0-47: the string of the step's text | the one for control mode 0 << 8; -1 is no text.
  public static int[] tutorialTexts = { 0, 1, 2, -1, 4, 5, 6, 7, 8, 9, 10, 11, -1, 13, 14, 15, 16, 17, 18, 19,
    20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33 | 34 << 8, -1, 35, 36 | 37 << 8, -1, 38, 39,
    40, 41, 200, -1, 201, 202, 203, 204 };

  // The sound pack and its entry offsets, read by loadOffsets.
  private static byte[] packData;
  /**
   * Absolute start of each sound in packData: the stored offset plus the header size. With 10
   * entries the header is 2 + 4 * 10 = 42 bytes, so a stored offset of 0 becomes 42.
   */
  private static int[] packOffsets;

  /**
   * Makes the canvas full screen and current on the MIDlet's display, allocates the arrays for
   * five levels of statistics and the layout, opens the record store, restores settings and
   * statistics, reads the saved-game flags and enters the first logo state.
   */
  public GameView()
  {
    // false keeps key events flowing to keyPressed and keyReleased instead of suppressing them for
    // getKeyStates.
    super(false);
    setFullScreenMode(true);
    Display.getDisplay(GloftPSDK.instance).setCurrent(this);
    screenGraphics = getGraphics();

    columnX = new short[9];
    rowY = new short[9];
    gamesStarted = new int[5];
    gamesSolved = new int[5];
    bestTimes = new int[5];
    totalTimes = new int[5];
    solveTimeSums = new int[5];
    hintTotals = new int[5];
    averageScores = new int[5];
    enteredCells = new int[3];
    separators = new int[20];

    try
    {
      // true creates the store on first run; when opening fails both fields stay null and later
      // record calls fail inside their own try blocks.
      recordStore = RecordStore.openRecordStore("sudoku", true);
      recordEnum = recordStore.enumerateRecords(null, null, false);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Settings and statistics come back before loading step -10 saves the settings.
    loadGameData(1);
    loadGameData(0);
    // Only sets the two saved-game flags to true when a slot's first byte is non-zero.
    readSaveFlags();

    // State 22 shows the first logo; nextFrame then advances to 23 and from there to loading.
    changeState(22);
  }

  public void run()
  {
    // startTime is set once; lastFrameTime is the pacing reference of every later frame.
    startTime = lastFrameTime = System.currentTimeMillis();
    while (stage != -1)
    {
      // While suspended only the clock moves, so no frame work, input or play time happens.
      if (suspended) lastFrameTime = System.currentTimeMillis(); else nextFrame();

      // Aims for 50 ms per frame: a frame that took 30 ms sleeps 20 ms, and one that took 48 ms or
      // more still sleeps 5 ms.
      long wait = 50 - (System.currentTimeMillis() - lastFrameTime);
      try
      {
        Thread.sleep(wait > 5 ? wait : 5);
      }
      catch (InterruptedException e)
      {
      }
    }
    // Reached after changeState(-1); the large references are dropped before the app exits.
    releaseResources();
    GloftPSDK.exitApp();
  }

  // One frame: the current state, the flush to the screen and the frame clocks.
  final void nextFrame()
  {
    // The key callbacks are synchronized on this object too, so keysPressed and keysHeld cannot
    // change while a frame reads them.
    synchronized (this)
    {
      // States 22 and 23 show the two start logos for a moment each, then the game loads its logo.
      if (stage >= 22 && ++frameCount > 15)
      {
        frameCount = 0;
        if (stage == 22) changeState(23);
        else
        {
          // frameCounter -20 selects the first loading step: sound offsets, strings and the logo
          // animation.
          frameCounter = -20;
          loadResources();
          changeState(1);
        }
      }
      processState();
      frameTick++;
      long now = System.currentTimeMillis();
      // A frame that loaded or redrew everything (transitioning) is not counted as play time.
      if (stage == 7 && !transitioning) elapsedMillis += now - lastFrameTime;
      lastFrameTime = now;
      transitioning = false;
      // Each press is seen by one frame only, while keysHeld keeps held keys.
      keysPressed = 0;
    }
    // Copies the back buffer to the display outside the lock, so key callbacks are not held up
    // while it runs.
    flushGraphics();
  }

  protected synchronized void keyPressed(int keyCode)
  {
    // Unmapped keys give 0 and change nothing.
    int bit = getKeyBit(keyCode);
    keysPressed |= bit;
    keysHeld |= bit;
  }

  protected synchronized void keyReleased(int keyCode)
  {
    // Releases clear only keysHeld, so a press and release within one frame still leave the bit in
    // keysPressed.
    keysHeld &= ~getKeyBit(keyCode);
  }

  // Bits 0-4 the directions and fire, 7-15 keys 1-9, then 0, *, #, the right and the left soft key.
  private final int getKeyBit(int keyCode)
  {
    // Digit keys map to bit (key - 1) + 7: key 1 is 0x80, key 5 is 0x800 and key 9 is 0x8000.
    // Digit and special keys are tested before game actions, so key 2 stays a digit bit rather
    // than UP.
    if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) return 0x80 << (keyCode - KEY_NUM1);
    switch (keyCode)
    {
    case KEY_NUM0: return 0x10000;
    case KEY_STAR: return 0x20000;
    case KEY_POUND: return 0x40000;
    // -7 and -6 are soft-key codes of the handset platform, mapped to 0x80000 and 0x100000.
    case -7: return 0x80000;
    case -6: return 0x100000;
    }
    switch (getGameAction(keyCode))
    {
    case UP: return 0x1;
    case DOWN: return 0x2;
    case LEFT: return 0x4;
    case RIGHT: return 0x8;
    case FIRE: return 0x10;
    }
    return 0;
  }

  // The digit of the single digit key pressed, or 0.
  public final int pressedDigit()
  {
    for (int n = 1; n <= 9; n++)
    {
      // Only a press of exactly one key counts: key 3 alone gives 0x200, which equals 1 << 9; key
      // 3 together with fire gives another mask and the result is 0.
      if (keysPressed == 1 << (n + 6)) return n;
    }
    return 0;
  }

  // The host pauses the MIDlet: the music and the game clock stop.
  public void hideNotify()
  {
    // stopSound also sets currentTrack to -1; showNotify does not restart the music, the next
    // startPlayer call does.
    suspended = true;
    stopSound(currentTrack);
  }

  public void showNotify()
  {
    // Keys pressed before the pause are dropped, and the flags make the board, the menu and any
    // popup repaint completely on the next frame.
    keysPressed = keysHeld = 0;
    forceRedraw = menuDirty = dialogPending = true;
    suspended = false;
  }

  public void commandAction(Command command, Displayable displayable)
  {
    // Commands become the same bits as the soft keys, so processState does not need to tell them
    // apart.
    if (command == okCommand) keysPressed |= 0x80000;
    if (command == backCommand) keysPressed |= 0x100000;
  }

  private final byte[] readAll(String name) throws IOException
  {
    // Reads the whole resource into memory in 1 KB chunks until read reports no more data.
    InputStream in = getClass().getResourceAsStream(name);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    in.close();
    return out.toByteArray();
  }

  // /pack1.dat holds the ten sounds: a little-endian u16 count, that many u32 offsets, then the entries.
  public final void loadOffsets()
  {
    try
    {
      packData = readAll("/pack1.dat");
      // Count is a little-endian 16-bit value: bytes 0A 00 give 10.
      int count = packData[0] & 0xFF | (packData[1] & 0xFF) << 8;
      packOffsets = new int[count];
      for (int i = 0; i < count; i++)
      {
        int p = 2 + 4 * i;
        // Each stored offset is relative to the end of the offset table and is made absolute here.
        packOffsets[i] = 2 + 4 * count + (packData[p] & 0xFF | (packData[p + 1] & 0xFF) << 8
            | (packData[p + 2] & 0xFF) << 16 | (packData[p + 3] & 0xFF) << 24);
      }
    }
    catch (Exception e)
    {
      // On failure the arrays keep their earlier values, null on first use, and later readResource
      // calls throw inside callers that catch Exception.
      e.printStackTrace();
    }
  }

  // Entry idx of the sound pack (pack 1, the only one).
  public final byte[] readResource(int idx, int pack)
  {
    // An entry ends where the next one begins, so packOffsets needs an entry at idx + 1. The pack
    // argument is not used.
    byte[] data = new byte[packOffsets[idx + 1] - packOffsets[idx]];
    System.arraycopy(packData, packOffsets[idx], data, 0, data.length);
    return data;
  }

  // The string table /lang<n>.txt: UTF-8, one string per line.
  public final void loadText(int lang)
  {
    try
    {
      // The resource is decoded as UTF-8.
      String text = new String(readAll("/lang" + lang + ".txt"), "UTF-8");
      int count = 0;
      // Counts newline characters: text after the last newline does not become a string, so a file
      // of two lines each ending in a newline gives a count of 2.
      for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) count++;
      labels = new String[count];
      for (int i = 0, start = 0; i < count; i++)
      {
        int end = text.indexOf('\n', start);
        // A carriage return before a newline stays part of the string.
        labels[i] = text.substring(start, end);
        start = end + 1;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // Background picture n, 0 to 12.
  public final Image loadImage(int n) throws IOException
  {
    // Resources are numbered from 1: n 0 loads /bg_1.png and n 12 loads /bg_13.png.
    return Image.createImage("/bg_" + (n + 1) + ".png");
  }


  // Runs one frame of the current screen state.
  private final void processState()
  {
    // Each case draws its screen and reads keysPressed; exceptions are caught and printed so a
    // failing frame does not stop the loop.
    Graphics graphics = screenGraphics;
    String[] strings = labels;
    try
    {
      switch (stage)
      {
      case 1:
        // Logo animation: drawn until the animator's frameTick reaches 3, then the sprite is freed
        // and the sound prompt of state 4 follows.
        if (animator.frameTick < 3)
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 128, 149);
          animator.draw(0, 0, 0, true);
          frameCounter = -15;
        }
        else
        {
          currentScene = null;
          animator = null;
          System.gc();
          // -10 makes the first loadResources call of state 4 run the font and layout step.
          frameCounter = -10;
          changeState(4);
        }return;
      case 2:
        if (frameCounter < 100)
        {
          // One loading step per frame: frameCounter 0, 10, ... 90, each picking its case in
          // loadResources.
          loadResources();
          // The loading screen fills one centre cell per step as a progress bar.
          drawBoard();
          frameCounter += 10; return;
        }
        // After ten steps the main menu opens.
        changeState(5);

        return;
      case 4:
        loadResources();

        frameCounter = 0;

        // Asks whether to play sound, string 124, on a plain background with the two soft labels.
        graphics.setColor(palette[18]);
        graphics.setClip(0, 0, 128, 149);
        graphics.fillRect(0, 0, 128, 149);
        fontNormal.drawMultilineText(graphics, strings[124], 64, 74, 3);
        drawSoftLabels(graphics, strings[79], strings[78]);

        // Any of these keys leaves the screen; only the 0x80810 group sets soundEnabled, the
        // 0x100000 bit alone does not.
        if ((keysPressed & 0x180810) != 0)
        {
          if ((keysPressed & 0x80810) != 0) {
            soundEnabled = true;
          }
          currentTrack = -1;

          keysPressed = keysHeld = 0;
          // Drops the board graphics so the next game creates them afresh.
          boardGraphics = null;

          // enterMenu(1) sets up the main menu before the loading state 2 begins.
          enterMenu(1);
          changeState(2);
        }
        return;
      case 5:
        // Back on the menu the board picture is freed, and so is the about picture unless a text
        // page is shown.
        if (boardImage != null)
        {
          boardImage = null;
          System.gc();
        }
        if ((aboutImage != null) && (!textPage))
        {
          aboutImage = null;
          System.gc();
        }

        processInput();
        // processInput may change stage, so the menu is drawn only if this state is still
        // active.
        if (stage == 5)
        {
          if (!splashMenu) {
            // openMenu lays out the page only when menu or option changed; drawScreen then paints
            // it.
            openMenu(currentMenu, selectedOption);
            drawScreen();
          } else {
            drawSplash();
            // Track 1 is the menu music; startPlayer leaves it alone once it is running.
            startPlayer(1);
          }
        }return;
      case 6:
      case 11:
        // State 6 starts a new game of level and state 11 resumes the saved one. Both load over
        // ten frames with frameCounter 0 to 90, drawing the loading board each frame; loadGameStep
        // does work at 10, 30, 40, 50 and 70.
        gameActive = true;
        if (frameCounter < 100)
        {
          drawBoard();
          // true for stage 6, false for stage 11.
          loadGameStep(stage == 6);
          frameCounter += 10; return;
        }
        // Copies the level into the board; a resumed game took it from the record.
        board.level = level;

        // Stage 11 goes to state 7 unless level is 4; level 5 also gets phase 10, and the rest go
        // to state 12.
        if ((stage != 6) && (level != 4))
        {
          changeState(7);
        }
        else
        {
          if (level == 5)
          {
            changeState(7);
            setPhase(10);
          }
          else {
            changeState(12);
          }
        }return;
      case 7:
        // The 0x80000 key alone opens the in-game menu 13; state 19 animates the popup open first.
        if ((keysPressed == 0x80000) && (menuKeyEnabled))
        {
          previousMenu = 0;
          enterMenu(13);
          if (currentMenu == 13)
            changeState(19);
          else {
            changeState(10);
          }
        }

        // Runs one frame of play: input, tutorial, hints, board and cursor drawing, and the idle
        // save.
        updateGame();
        // This does not return, so the check below can still move to state 10 in the same frame.
        // A full level-7 grid is a typed puzzle, not a won game: its * check shows string 192.
        if (board.emptyCount == 0 && level != 7)
        {
          changeState(8);
        }
        // The * key opens the hint menu 21, or on levels 6 and 7 the confirm page 90 for solving
        // or checking. It is ignored while fullRedraw is off, while a candidate hint is shown and
        // during a check sweep.
        if ((fullRedraw) && (hintType != 1) && ((keysPressed & 0x20000) != 0))
        {
          if ((hintType != 3) || (phase != 7))
          {
            if ((level != 6) && (level != 7))
            {
              enterMenu(21);
            }
            else
            {
              textScroll = 0;
              textScrollMax = 0;
              enterMenu(90);
            }

            changeState(10);
          }
        }return;
      case 8:
        // Clearing the hint index hides the marker on the finished board.
        board.hintIndex = -1;
        // The win state first runs the check sweep that changeState(8) set up; once it returns to
        // phase 1 the win animation starts with track 0.
        if (phase == 7)
        {
          updateGame();
          if (phase == 1)
          {
            startPlayer(0);

            hintTime = 0L;
          }return;
        }
        if (phase == 1)
        {
          graphics.setClip(0, 0, 128, 149);
          // Phase 1 of the win state copies the board picture and draws the particles and the win
          // animation over it, except on level 6.
          graphics.drawImage(boardImage, 0, 0, 20);

          if (level != 6) {
            drawParticles(graphics);
            animator.draw(0, 0, 0, true);
          }

          drawStatus();

          // The soft label blinks every 8 frames.
          if ((frameTick & 0xF) > 7L)
          {
            drawSoftKeyLabels(null, null, null, false);
          }
          else {
            drawSoftKeyLabels(null, strings[100], null, false);
          }

          // Fire or key 5 moves to the results dialog and makes the particles start again there.
          if ((keysPressed & 0x810) != 0)
          {
            particlesReady = false;
            changeState(9);
          }
        }return;
      case 9:
        try
        {
          // Level 6 shows no results and goes straight to state 18.
          if (level != 6)
          {
            updateScroll();
            drawDialog(backdropImage, dialogTitle, poseWin, styleMessage);
            if (dialogTitle != null) {
              fontNormal.selectColor(0);
            }

            drawSoftLabels(graphics, null, strings[104]);
          }
        }
        catch (Exception ex)
        {
        }

        // Results stay until a confirm key; level 6 moves on at once.
        if (((keysPressed & 0x80810) == 0) && (level != 6))
          break;
        // State 18 announces rewards or, when there are none, resets the game and asks what to do
        // next.
        changeState(18);
        return;
      case 10:
        // Level 3 shows string 123 instead of the hint menu, and any key returns to play.
        if ((currentMenu == 21) && (level == 3))
        {
          updateScroll();
          dialogText = strings[123];
          drawDialog(boardImage, null, poseAsk, styleMessage);
          if (keysPressed != 0) changeState(7);
          return;
        }processInput();

        // processInput may have left state 10; the rest draws only while it is still current.
        if (stage != 10) break;
        // Menu 21 is the hint menu, drawn as a dialog with its costs and points.
        if (currentMenu == 21) { drawHintMenu();
        }
        else if (currentMenu == 90)
        {
          // Page 90 asks to check or solve: level 7 shows string 186 and the others 94. Confirming
          // resets the solver and starts phase 9.
          dialogText = (level == 7 ? strings[186] : strings[94]);
          drawDialog(boardImage, null, poseAsk, styleConfirm);
          drawSoftLabels(graphics, strings[79], strings[78]);

          if ((keysPressed & 0x80810) != 0)
          {
            board.solverStarted = 0;
            // hasClashes is true when any of the first three words of errorMarks is nonzero.
            hasClashes = (Board.errorMarks[0] | Board.errorMarks[1] | Board.errorMarks[2]) != 0;

            setPhase(9);
            changeState(7);
            textScroll = 0;
          }
          else if ((keysPressed & 0x100000) != 0)
          {
            changeState(7);
          }
        } else {
          // Option pages are full screens; the other menus are popups drawn by paintMenu.
          if ((currentMenu == 100) || (currentMenu == 105) || (currentMenu == 60) || (currentMenu == 62) || (currentMenu == 91))
          {
            openMenu(currentMenu, selectedOption);
            drawScreen();
          } else {
            paintMenu();
          }
        }if (stage == 10) break; System.gc();

        // Reached only after processInput left state 10: memory is collected and the next dialog
        // starts typing from its first frame.
        System.gc();

        dialogFrame = 0;

        return;
      case 12:
        updateScroll();
        // Intro dialog of a new game with the level, clue count and points as its title; a confirm
        // key starts play.
        drawDialog(boardImage, dialogTitle, poseTalk, styleMessage);
        drawSoftLabels(graphics, null, strings[104]);

        if ((keysPressed & 0x80810) != 0)
        {
          changeState(7);
        }return;
      case 13:
        // The menuTable entry at currentMenu + selectedItem + 1 picks the prompt and what confirming
        // does.
        boolean needsText = (menuTable[(currentMenu + selectedItem + 1)] == 133) || (previousStage == 18);
        boolean isSpecial = menuTable[(currentMenu + selectedItem + 1)] == 160;
        // Prompt choice: restart uses 101 on level 6 and 134 otherwise, clearing the entries uses
        // 167, and the remaining item, quitting, uses 198.
        int textIndex;
        if (needsText)
        {
          textIndex = (level == 6 ? 101 : 134);
        }
        else {
          if (isSpecial) textIndex = 167; else {
            textIndex = 198;
          }
        }
        updateScroll();
        dialogText = strings[textIndex];

        // The confirmation asked after the results (previousStage 18) draws over the background
        // picture; the in-game ones draw over the board.
        drawDialog(previousStage == 18 ? backdropImage : boardImage, null, poseAsk, styleConfirm);

        drawSoftLabels(graphics, strings[79], strings[78]);

        if ((keysPressed & 0x80810) != 0)
        {
          // Confirming drops undo and any held key so nothing carries into the next state.
          undoState = 0;

          textScroll = 0;

          keysHeld = 0;

          // Item 42 quits to the main menu: the slot is written first, then the board is cleared.
          if (menuTable[(currentMenu + selectedItem + 1)] == 42)
          {
            saveGame(2);
            resetGame();
            // changeState(5) runs the menu entry setup and makes 5 the previousStage that state 14
            // returns to.
            enterMenu(1);
            changeState(5);
            // frameCounter 1 makes state 14 repaint the full screen on its first pass and then
            // move straight to previousStage.
            frameCounter = 1;
            changeState(14);
            // Levels 7 and up return with the third main-menu row selected.
            if (level >= 7) {
              selectedItem = 2;
            }
          }
          else if (needsText)
          {
            // A confirmed typed grid (level 8) restarts as level 7.
            if (level == 8) level = 7;

            // State 6 starts a new game of the same level.
            changeState(6);
          }
          else if (isSpecial)
          {
            // Clearing the entries copies the givens back into cellValues and counts the empty
            // cells, so emptyStart equals the new emptyCount.
            hintStale = true;

            markSlot = 4;

            board.emptyStart = (board.emptyCount = 0);

            // Count the empty cells and copy the given cells into the working grid.
            for (int row = 0; row < 9; row++) {
              for (int col = 0; col < 9; col++) {
                if (board.givenValues[col][row] == 0) board.emptyCount++;
                board.cellValues[col][row] = (short)(byte)board.givenValues[col][row];
              }
            }

            Board.errorMarks[0] = 0;
            Board.errorMarks[1] = 0;
            Board.errorMarks[2] = 0;

            board.selectionX = 0;
            board.selectionY = 0;

            board.emptyStart = board.emptyCount;

            // Repaints every cell in boardImage and marks the cursor's row, column and block
            // again.
            drawBoard(false);
            highlightLinked(cursorX, cursorY, true);
            changeState(7);
            setPhase(1);
            // Keeps markSlot at 4 whatever the calls above left in it.
            markSlot = 4;
            drawSoftKeys();
          }
        }
        else if ((keysPressed & 0x100000) != 0)
        {
          // Declining returns to the in-game menu, or after the results to the main menu through
          // state 14.
          textScroll = 0;

          keysHeld = 0;

          if (previousStage == 18)
          {
            changeState(5);
            enterMenu(1);
            frameCounter = 1;
            changeState(14);
            if (level >= 7) selectedItem = 2;
          }
          else {
            changeState(10);
          }
        }return;
      case 14:
        if (frameCounter <= 1)
        {
          // frameCounter 1 repaints the whole screen; 0 repaints only the band from y 132, or 118
          // when returning to the more-games state, writes string 125 and returns at once.
          int clipY = (frameCounter == 1 ? 0 : 132);

          if ((previousStage == 20) && (frameCounter == 0)) clipY = 118;

          graphics.setClip(0, clipY, 128, 149 - clipY);

          // Page 60 sits on the about picture; other pages get a plain fill.
          if (currentMenu == 60) graphics.drawImage(aboutImage, 0, 0, 20); else {
            graphics.setColor(palette[18]);
            graphics.fillRect(0, 0, 128, 149);
          }

          // Picture pages also get their bottom band cleared from y 116.
          if ((shownMenu == 74) || (shownMenu == 62) || (shownMenu == 91))
          {
            graphics.setClip(0, 0, 128, 149);
            graphics.setColor(palette[18]);
            graphics.fillRect(0, 116, 128, 33);
          }

          fontNormal.drawText(graphics, strings[125], 64, 125, 17);

          frameCounter = 0;
          // transitioning keeps this repaint frame out of play time.
          changeState(previousStage);
          transitioning = true;
        }
        else {
          // selectionChanged redraws the page with the newly chosen background first.
          if (selectionChanged) {
            backgroundDirty = false;
            drawScreen();
          }

          graphics.setClip(0, 132, 128, 17);
          String label = strings[126];

          int hashIndex = label.indexOf('#');

          // The label holds two variants split by '#'.
          if (hashIndex >= 0)
          {
            // The second half is used after pages 60 and 74, after page 91 with difficultyLevel 2
            // and after page 100 with difficultyLevel 4; every other page shows the first half.
            if ((previousMenu != 60) && (previousMenu != 74) && ((difficultyLevel != 2) || (previousMenu != 91)) && ((difficultyLevel != 4) || (previousMenu != 100)))
            {
              label = label.substring(0, hashIndex);
            }
            else
            {
              label = label.substring(hashIndex + 1);
            }
          }

          if ((previousMenu == 60) || (previousMenu == 100) || (previousMenu == 105))
          {
            graphics.drawImage(aboutImage, 0, 0, 20);
          }
          else {
            graphics.setColor(palette[18]);
            graphics.fillRect(0, 132, 128, 17);
          }

          graphics.setClip(0, 0, 128, 149);
          graphics.setColor(palette[18]);
          graphics.fillRect(0, 116, 128, 33);

          // The label blinks: it is drawn while frameCounter % 15 is 8 to 14.
          if (frameCounter % 15 > 7) fontNormal.drawText(graphics, label, 64, 125, 17);

          frameCounter += 1;
          // After 140 frames the pending previousStage is entered and large images are released.
          if (frameCounter > 140)
          {
            // Writes the settings once, at the end of the confirmation; from frameCounter 100 that
            // is 41 frames.
            saveGame(0);
            // A grid-style change during play forces boardImage to be rebuilt with the new style.
            if ((previousMenu == 91) && (gameActive))
            {
              forceRedraw = true;
              refreshBoard();
            }if (!gameActive)
            {
              backdropImage = null;
            }if (aboutImage != null)
            {
              aboutImage = null;
              System.gc();
            }
            shownMenu = -1;
            changeState(previousStage);
            frameCounter = 0;
            transitioning = true;
          }
        }

        graphics.setClip(0, 0, 128, 149);
        selectionChanged = false; return;
      case 15:
        // Exit prompt, string 196. Confirm sets stage -1, which ends run.
        drawConfirmDialog(strings[196], strings[105], strings[104], palette[18]);
        if ((keysPressed & 0x80810) != 0)
          changeState(-1);
        if ((keysPressed & 0x100000) != 0)
        {
          // Back returns to the previous state with row 8 selected, the exit entry of the main
          // menu.
          selectedItem = 8;
          changeState(previousStage);
        }
        return;
      case 16:
        // Credits: drawScrollingText runs the pages; back frees their arrays and returns to the
        // menu.
        drawScrollingText();
        drawSoftLabels(graphics, strings[105], null);
        if ((keysPressed & 0x100000) != 0)
        {
          creditChars = null;
          creditTargetX = null;
          creditY = null;
          creditX = null;
          System.gc();
          changeState(5);
        }return;
      case 17:
        // Prompt before a game starts: a locked level 3 or 4 (bit 0x2000 or 0x4000 clear) gets a
        // notice that a confirm key closes, and a level with a saved game asks whether to replace
        // it.
        startPlayer(1);
        String label1 = null;
        String label2 = null;
        String label3 = null;
        boolean showSkip = false;

        // unlockMask starts at 127 (0x7F), which has neither 0x2000 nor 0x4000 set, so these
        // prompts show while those bits stay clear.
        if ((level == 3) && ((0x2000 & unlockMask) == 0))
        {
          showSkip = true;
          label1 = strings[171];
          label2 = strings[104];
        }
        else if ((level == 4) && ((0x4000 & unlockMask) == 0))
        {
          showSkip = true;
          label1 = strings[172];
          label2 = strings[104];
        }
        else if ((level >= 7) && (savedPuzzleExists))
        {
          label1 = strings[189];
          label2 = strings[104];
          label3 = strings[105];
        }
        else if (savedGameExists)
        {
          label1 = strings[173];
          label2 = strings[104];
          label3 = strings[105];
        }

        // The prompt is drawn once after entering and then stays on screen until a key.
        if (menuDirty)
        {
          drawConfirmDialog(label1, label3, label2, palette[18]);

          menuDirty = false;
        }

        if ((keysPressed & 0x80810) != 0)
        {
          if (showSkip)
            changeState(5);
          else {
            // Starting anyway clears the flag of the slot that will be overwritten, so
            // changeState(6) does not come back here.
            if (level >= 7) savedPuzzleExists = false; else {
              savedGameExists = false;
            }
            changeState(6);
          }return;
        }
        // Back returns to the menu; the locked-level notice closes only on confirm.
        if (((keysPressed & 0x100000) == 0) || (showSkip)) break;
        changeState(5); return;
      case 18:
        // With no rewards pending the game is reset and its slot written; the tutorial (level 5)
        // returns to the main menu and other levels ask about playing again through state 13.
        if ((newBackground == 0) && (newLevel == 0))
        {
          resetGame();
          saveGame(2);

          if (level == 5)
          {
            changeState(5);
            frameCounter = 1;
            changeState(14);
            enterMenu(1);
            if (level >= 7) selectedItem = 2;
          }
          else {
            changeState(13);
          }return;
        }

        graphics.setClip(0, 0, 128, 149);
        graphics.drawImage(backdropImage, 0, 0, 20);
        // Reward banner over the background picture, one reward per screen.
        drawBanner(45, 70, 2205126);

        if (newBackground > 0)
        {
          // Scores up to 11 use strings[158] and show newBackground - 4; higher ones use
          // strings[159] and show newBackground - 11. For example 6 shows 2 and 15 shows 4.
          fontNormal.drawMultilineText(graphics, new StringBuffer().append(strings[174]).append(":^").append(newBackground <= 11 ? strings[158] : strings[159]).append(" ").append(newBackground <= 11 ? newBackground - 4 : newBackground - 11).toString(), 64, 56, 17);

          // Confirming clears newBackground, so the next frame shows the opponent text instead.
          if ((keysPressed & 0x80810) != 0)
          {
            newBackground = 0;
            // When a level reward follows, its sound starts.
            if (newLevel > 0) startPlayer(4);
          }
        }
        else {
          // newLevel 1 shows string 54 and 2 shows 55, the menu 25 entries for levels 3 and 4.
          fontNormal.drawMultilineText(graphics, new StringBuffer().append(strings[175]).append(":^").append(newLevel == 1 ? strings[54] : strings[55]).toString(), 64, 56, 17);

          if ((keysPressed & 0x80810) != 0) { newLevel = 0;
          }
        }
        drawParticles(graphics);
        drawBars(1);
        drawSoftLabels(graphics, null, strings[104]);
        return;
      case 19:
        // isBoardTurn is true when previousStage is 7 while gameActive is set, or 20 while it is not; it
        // decides whether countdown runs up or down below.
        boolean isBoardTurn = previousStage == (gameActive ? 7 : 20);
        // The popup repaints its background every frame while it grows or shrinks.
        dialogPending = true;
        paintMenu();
        if ((keysPressed != 0) || (isBoardTurn && (countdown >= 4)) || (!isBoardTurn && (countdown < 0)))
        {
          countdown = 3;
          // After opening, play goes to the menu state 10; after closing, back to play. Without a
          // game the popup over the more-games screen moves between states 21 and 20 the same way.
          if (gameActive)
          {
            changeState(isBoardTurn ? 10 : 7);
          }
          else
          {
            changeState(isBoardTurn ? 21 : 20);
            if (!isBoardTurn)
            {
              // Returning to the more-games screen restores menu 116 with the option it was
              // showing.
              enterMenu(116);
              selectedOption = shownOption;

              menuDirty = false;
            }
          }
        }
        countdown += (isBoardTurn ? 1 : -1);

        return;
      case 20:
        System.out.println("!!! s_keyPressed = " + keysPressed + "DEF.OK = " + 524288);
        // The 0x80000 key opens popup 122 over the more-games screen.
        if ((keysPressed & 0x80000) != 0)
        {
          changeState(19);
          enterMenu(122);
        }
        else
        {
          processInput();
          if (stage == 20)
          {
            // Lays out menu 116 so its title follows the selected option, then draws the screen.
            openMenu(116, selectedOption);
            drawMoreGames(false);
            if (!moreGamesSeen)
            {
              moreGamesSeen = true;

              saveGame(0);
            }
          }
        }return;
      case 21:
        // Popup menu over the more-games screen; back closes it through state 19.
        if ((keysPressed & 0x100000) != 0)
        {
          changeState(19);
          break;
        }
        processInput();
        if (stage != 21) break;
        paintMenu(); return;
      case 22:
        // First start logo, /net.png, centred on a filled screen; state 23 shows /bbox.png the
        // same way.
        graphics.setColor(16777215);

        graphics.fillRect(0, 0, 128, 149);
        if (logoImage == null) logoImage = Image.createImage("/net.png");

        graphics.drawImage(logoImage, 64, 74, 3);

        return;
      case 23:
        graphics.setColor(16777215);

        graphics.fillRect(0, 0, 128, 149);
        if (bboxImage == null) bboxImage = Image.createImage("/bbox.png");

        graphics.drawImage(bboxImage, 64, 74, 3);

        return;
      default:
      }return;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

    /**
     * Runs the setup for newState, then moves the stage being left into previousStage. Inside the
     * switch, stage still holds that old state.
     */
    public final void changeState(int newState) {
        switch (newState) {
            case 5:
                // Leaving a game restores the font colours that loadGameStep changed.
                if (gameActive) {
                    fontNormal.setImageColor(1, 20);
                    fontNormal.ensureImage(1, 0, -1, -1);
                    bodyFont.setImageColor(0, 0);
                }

                gameActive = false;

                // The menu redraws fully on entry, and the frame is left out of play time.
                menuDirty = true;
                transitioning = true;

                fontNormal.selectColor(0);

                // Frees the logo or win animation.
                if (currentScene != null) {
                    currentScene = null;
                    animator = null;
                    System.gc();
                }

                // Only when leaving stage 14, 15 or 17 is backdropImage kept.
                if (stage != 15 && stage != 14 && stage != 17) {
                    backdropImage = null;
                }

				// Coming back from the credits shows the splash list again.
				if (stage == 16) {
					splashMenu = true;
				}

                break;

            case 6:
				// A new game from the main menu first passes through state 17 when it would
				// overwrite a saved game or when level 3 or 4 is still locked.
				if (stage == 5
						&& (savedGameExists && level <= 4 || savedPuzzleExists && level >= 7
						|| level == 3 && (0x2000 & unlockMask) == 0
						|| level == 4 && (0x4000 & unlockMask) == 0)) {

					changeState(17);
					// The recursive call has already set stage and previousStage; returning skips the
					// shared tail, which would overwrite them.
					return;
				}

            // Case 6 falls through here when no prompt is needed.
            case 11:
                if (currentMenu != 13) {
                    // Sound 8 plays for a new game, except when restarting from the in-game menu
                    // 13.
                    startPlayer(8);
                }

                frameCounter = 0;
                tutorialStep = 0;
                break;

            case 7:
                // Play has no current menu, and freeing the about picture makes room for the
                // board.
                splashMenu = false;
                currentMenu = -1;

                if (aboutImage != null) {
                    aboutImage = null;
                    System.gc();
                }

                // Draws the soft-key icons into boardImage.
                drawSoftKeys();

				textScroll = 0;

				stepChanged = true;
                break;

            case 8:
                // The win begins: pencil marks are off and the cursor restarts at the top-left for
                // the sweep.
                pencilAllowed = false;

                tutorialStep = 0;

                markSlot = 4;

                // Level 6 skips the sweep and shows the win at once; other levels first lock their
                // correct cells through hintType 3 in phase 7.
                if (level == 6) {
                    drawBoard(true);
                    setPhase(1);
                } else {
                    highlightLinked(cursorX, cursorY, false);

                    hintType = 3;

                    setPhase(7);
                }

                cursorY = 0;
                cursorX = 0;

                drawSoftKeyLabels(null, null, null, false);
                break;

			case 9: {
				// Whole seconds of play; the limits of levelTable are in minutes.
				int seconds = (int) (elapsedMillis / 1000L);

				// each pair in levelTable is (level, time limit in minutes, 0 = none); meeting it sets an unlock bit
				for (int i = 0; i < levelTable.length / 2; i++) {
					if (level == levelTable[2 * i] && (seconds < levelTable[2 * i + 1] * 60 ||
							levelTable[2 * i + 1] == 0) && (unlockMask & 1 << i + 7) == 0) {

						unlockMask |= 1 << i + 7;

						// The first six pairs give newBackground 8 to 13; the last two give
						// newLevel 1 or 2.
						if (i < levelTable.length / 2 - 2) {
							newBackground = i + 8;
						} else {
							newLevel = i - 5;
						}
					}
				}

				// Levels 5 and 6 show string 163 and record no statistics.
				if (level > 4 && level < 7) {
					dialogTitle = null;
					dialogText = labels[163];
				} else {
					if (level < 7) {
						// A faster time, or the first solve of the level, becomes the best time.
						if (seconds < bestTimes[level] || gamesSolved[level] == 0) {
							bestTimes[level] = seconds;
						}

						totalTimes[level] += seconds;
						// Both sums take the time; page 38 shows totalTimes as the total and
						// divides solveTimeSums by the games solved for the average.
						solveTimeSums[level] += seconds;
						gamesSolved[level]++;
						hintTotals[level] += hintsUsed;

						if (openCellsAtStart != 0) {
							// Running mean of the accuracy: with an average of 80 over one game
							// and 100 now, (80 * 1 + 100) / 2 gives 90.
							averageScores[level] =
								(averageScores[level] * (gamesSolved[level] - 1) + correctCount * 100 /
									openCellsAtStart) / gamesSolved[level];
						}

						// The solved game no longer counts as saved.
						savedGameExists = false;
					} else {
						savedPuzzleExists = false;
					}

					// emptyStart 0 makes the next slot write mark the slot as holding no game.
					board.emptyStart = 0;

					// Title of time, hints and accuracy on three lines; 40 correct first entries
					// of 50 open cells show 80%.
					dialogTitle = labels[82] + "         " + formatTime(elapsedMillis / 1000L) + "^"
						+ labels[120] + "       " + hintsUsed + "^"
						+ labels[122] + " " + (openCellsAtStart != 0 ? correctCount * 100 / openCellsAtStart : 0) + "%";

					// String 75 followed by one of strings 83 to 87 chosen at random.
					dialogText = getString(75) + getString(83 + randomBelow(5));
				}

				// Writes the statistics and unlock bits.
				saveGame(1);

				if (currentScene != null) {
					// Releases the win animation's image before the sprite is dropped.
					currentScene.releaseImage(0);
					currentScene = null;
					animator = null;
					System.gc();
				}

                break;
			}

            case 10:
				// The menu and its background repaint on the first frame.
				menuDirty = true;
				dialogPending = true;
				break;

            case 12:
                // Intro text per level: strings 92 and 93 for level 6, 184 for level 7, 132 for
                // level 4, and string 66 with the puzzle number for the others.
                splashMenu = false;

                currentMenu = -1;

				if (level == 6) {
					dialogText = labels[92];
					dialogTitle = labels[93];
					break;
				}

				if (level == 7) {
					dialogText = labels[184];
					dialogTitle = null;
					break;
				}

				if (level == 4) {
					textScroll = 0;
					dialogText = labels[132];
				} else {
					// The number is put after the first colon of string 66; with no colon indexOf
					// gives -1 and the number comes first.
					int colon = labels[66].indexOf(":");
					dialogText = labels[66].substring(0, colon + 1) + " " + board.puzzleNumber + labels[66].substring(colon + 1);
				}

				// 81 - openCellsAtStart is the number of clues.
				dialogTitle = getString(67) + ": " + getString(51 + level) + "^" + getString(69) +
					": " + (81 - openCellsAtStart) + "^" + getString(71) + ": " + score;

                break;

            case 14:
                if (level == 14) {
                    return;
                }

                break;

            case 16:
				// Credits restart from their first page.
				creditsStarted = false;
				pageLaidOut = false;
				splashMenu = false;
				startPlayer(8);
				break;

			case 17:
				menuDirty = true;
				break;

			case 18:
				splashMenu = false;

				// Sound 4 plays only when a reward is pending.
				if (newBackground == 0 && newLevel == 0) {
					break;
				}

				startPlayer(4);
				break;

			case 19:
				// Coming from stage 7 with gameActive, or from 20 without it, the countdown starts at
				// 0; otherwise it starts at 5.
				if (stage == (gameActive ? 7 : 20)) {
					countdown = 0;
					break;
				}

				countdown = 5;
				break;

			default:
				break;
		}

		// Every state starts with input unlocked and dialog typing from the beginning.
		inputLocked = false;

        dialogFrame = 0;

		previousStage = stage;
		stage = newState;

		// Stage 19 keeps textScroll and textScrollMax running across the change.
		if (newState != 19) {
			textScroll = 0;
			textScrollMax = 0;
		}
	}


    public final void loadAboutImage() {
        // Loads only when absent; a failed load leaves it null and is tried again on the next
        // call.
        if (aboutImage != null) {
            return;
        }

        try {
            aboutImage = Image.createImage("/about.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public final void loadNumberFont(byte fontIndex) {
		numberFont = fontIndex;

		// The old font is dropped before the new one loads, so both are not held together.
		fontTheme = null;
        fontTheme = new Sprite();
        // Index 0 to 5 maps to file 1 to 6 by (n + 5) % 6 + 1: 0 loads /font_01_06, 1 loads
        // /font_01_01 and 5 loads /font_01_05.
        fontTheme.loadResourceFile("/font_01_0" + ((numberFont + 6 - 1) % 6 + 1),
				false);
		// Prepares five colour slots and builds images for the four colours that cells use: 14, 8,
		// 9 and 10.
		fontTheme.resetImages(5);
		fontTheme.setImageColor(0, 14);
		fontTheme.setImageColor(1, 8);
		fontTheme.setImageColor(2, 9);
		fontTheme.setImageColor(3, 10);

		for (int i = 0; i <= 3; i++) {
			fontTheme.ensureImage(i, 0, -1, -1);
		}
	}


    public final void loadResources() {
        // One step per frame, chosen by frameCounter: -20 and -10 run from the logo states and 0
        // to 90 from loading state 2; values without their own case do nothing.
        switch (frameCounter) {
            case -20:
                // Sound offsets and strings come first because everything later draws text or
                // plays sound.
                loadOffsets();
                loadText(0);

                currentScene = new Sprite();
                currentScene.loadFromResource("/logo");

                animator = new SpriteAnimator(currentScene);
                animator.setAnimId(0);
                animator.setPosition(64, 57);
				animator.looping = false;
                break;
            case -10:
				// Writes the settings, which creates the record when the store is still empty.
				difficultyLevel = 0;
				saveGame(0);

                boardX = 10;

                boardY = 17;

                for (int i = 0; i < 9; i++) {
                    // Each column and row lies 12 pixels after the previous one, plus one at each
                    // block edge: index 3 is 36 + 1 = 37 pixels in and index 8 is 96 + 2 = 98, so
                    // columnX runs from 10 to 108.
                    int offset = i * 12 + i / 3;
                    columnX[i] = (short) (offset + boardX);
                    rowY[i] = (short) (offset + boardY);
                }

                if (iconSprites == null) {
                    iconSprites = new Sprite();
                    iconSprites.loadFromResource("/icon");

                    // The cursor animator is created once, together with the icons.
                    cursorSprite = new SpriteAnimator(iconSprites);
                }

                if (fontNormal == null) {
                    fontNormal = new Sprite();
                    fontNormal.loadResourceFile("/font_02", false);
                    fontNormal.resetImages(2);
                    fontNormal.setImageColor(0, 0);
                    fontNormal.setImageColor(1, 20);
                    fontNormal.ensureImage(-1, 0, -1, -1);
                    fontNormal.lineOffset = -1;
                    break;
                }
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            default:
                break;
            case 10:
                if (fontTheme == null) {
                    // Step 10 loads the digit font chosen in the settings.
                    loadNumberFont(numberFont);
                    break;
                }
                break;
            case 20:
                // Step 20 is a frame with no work.
                return;
            case 30:
                if (fontCaption == null) {
                    fontCaption = new Sprite();
                    fontCaption.loadResourceFile("/font_03", false);
                }

                if (null != fontCaption) {
                    fontCaption.resetImages(2);
                    fontCaption.setImageColor(1, 8);
                    fontCaption.setImageColor(0, 11);
                    fontCaption.ensureImage(-1, 0, -1, -1);
                    break;
                }
                break;
            case 40:
                // Step 40 creates the ten sound players; nothing plays yet.
                loadSounds();
                currentTrack = -1;
                break;
            case 50:
                if (bodyFont == null) {
                    bodyFont = new Sprite();
                    bodyFont.loadFromResource("/font_05");
                    bodyFont.lineOffset = 0;
                    break;
                }
                break;
            case 60:
                if (babeSprites == null) {
                    babeSprites = new Sprite();
                    babeSprites.loadFromResource("/babe");
                    // Step 60 sets a colour on bodyFont, so it relies on step 50 having loaded it.
                    bodyFont.setImageColor(0, 0);
                    babeSprites.ensureImage(0, 0, -1, -1);
                    babeView = new SpriteAnimator(babeSprites);
                    break;
                }
                break;
            case 70:
                if (blockFrameImage == null) {
                    try {
                        blockFrameImage = Image.createImage("/frame.png");
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                break;
            case 80:
                if (previewGivens == null) {
                    // Step 80 builds the preview grids once.
                    previewGivens = board.buildLayer(0, 0);
                    previewValues = board.buildLayer(501, 0);
                    break;
                }
                break;
        }
    }


    public final void releaseResources() {
        // Drops every large static reference before exit so memory can be collected; the view
        // cannot draw after this.
        showGridLines = false;

        gridCells = null;

        labels = null;

        columnX = null;

        rowY = null;

        averageScores = null;

        fontNormal = null;
        fontTheme = null;
        iconSprites = null;
        fontCaption = null;
        cursorSprite = null;

        currentTrack = -1;

        bodyFont = null;
        babeSprites = null;

        babeView = null;

        guideColors = null;
        creditChars = null;
        creditTargetX = null;
        creditY = null;
        creditX = null;
        menuTable = null;

        dirtyFlags = null;
        byteBuffer = null;
        particleDrift = null;
        particleSpeed = null;
        particleX = null;
        particleY = null;

        boardImage = null;

        backdropImage = null;

        boardGraphics = null;

        screenGraphics = null;

        board = null;

        System.gc();
    }


    // stores value big-endian at offset and returns the offset just past it
    public final int writeInt(byte[] data, int value, int offset) {
        // For 0x01020304 the bytes written are 01, 02, 03 and 04.
        data[offset] = (byte) ((value & 0xFF000000) >> 24);

        data[offset + 1] = (byte) ((value & 0xFF0000) >> 16);

        data[offset + 2] = (byte) ((value & 0xFF00) >> 8);

        data[offset + 3] = (byte) (value & 0xFF);

        return offset + 4;
    }


    public final int readInt(byte[] data, int offset) {
        // Each byte is masked after shifting, so bytes FF FF FF FE read back as -2 and every int
        // written by writeInt comes back unchanged.
        return data[offset] << 24 & 0xFF000000 |
                data[offset + 1] << 16 & 0xFF0000 |
                data[offset + 2] << 8 & 0xFF00 |
                data[offset + 3] & 0xFF;
    }


    // section 0: settings, 1: statistics, 2: current game (slot at 149, or 442 from level 7), 3: all of them
    public final void writeSaveData(byte[] data, int section) {
        // Record layout: bytes 0 to 4 settings, 5 to 144 statistics, 145 to 148 unlockMask, then
        // two game slots of 293 bytes at 149 and 442 ending at 735. A slot holds 2 header bytes,
        // 81 cells of 3 bytes and 12 ints.
        switch (section) {
            case 0:
                // Byte 0 holds controlMode in its low four bits and moreGamesSeen in bit 4.
                data[0] = controlMode;

                data[0] = (byte) (data[0] & 0xF);

                data[0] = (byte) (data[0] | (moreGamesSeen ? 1 : 0) << 4);

                data[1] = gridStyle;

                data[1] = (byte) (data[1] & 0xF);

                // The shift applies to the whole sum, so showHintMarker lands in bit 4 (0x10) and
                // showGuides in bit 5 (0x20); both on gives 3 << 4 = 0x30.
                data[1] = (byte) (data[1] | (showGuides ? 1 : 0) * 2 + (showHintMarker ? 1 : 0) << 4);

                data[2] = numberFont;

                data[3] = backgroundChoice;

                // Stored one higher than the value.
                data[4] = (byte) (difficultyLevel + 1);

                return;

            case 1: {
                // Five levels of seven ints take 140 bytes, 5 to 144, and unlockMask follows at
                // 145. From level 5 on, the per-level block is left as it is and only unlockMask
                // is rewritten.
                int offset = 5;

                if (level >= 5) {
                    offset = 145;
                } else {
                    for (int i = 0; i < 5; i++) {
                        offset = writeInt(data, gamesStarted[i], offset);
                        offset = writeInt(data, gamesSolved[i], offset);
                        offset = writeInt(data, bestTimes[i], offset);
                        offset = writeInt(data, totalTimes[i], offset);
                        offset = writeInt(data, solveTimeSums[i], offset);
                        offset = writeInt(data, hintTotals[i], offset);
                        offset = writeInt(data, averageScores[i], offset);
                    }
                }

                writeInt(data, unlockMask, offset);
                return;
            }

            case 2: {
                // Writing a slot also refreshes savedGameExists or savedPuzzleExists, which changeState uses to
                // send the player to stage 17.
                boolean hasPending = board.emptyStart > 0;
                int offset;

                if (level >= 7) {
                    savedPuzzleExists = hasPending;
                    offset = 442;
                } else {
                    savedGameExists = hasPending;
                    offset = 149;
                }

                // The slot's first byte is emptyStart, which readSaveFlags tests to decide whether
                // the slot holds a game; the second is the level.
                data[offset++] = (byte) board.emptyStart;

                data[offset++] = (byte) level;

                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 9; j++) {
                        // high bit marks a cell that is not fixed
                        if (board.solution[i][j] > 0) {
                            // Cell byte: the solution digit, with bit 7 set when the cell is open;
                            // 0 when the cell has no solution.
                            data[offset] =
                                    (byte) (board.solution[i][j] | (board.givenValues[i][j] > 0 ? 0 : 128));
                        } else {
                            data[offset] = 0;
                        }

                        offset++;

                        // cellValues goes in as 16 bits, high byte first, so negative values keep
                        // all their bits.
                        data[offset++] =
                                (byte) ((board.cellValues[i][j] & 0xFF00) >> 8);

                        data[offset++] =
                                (byte) (board.cellValues[i][j] & 0xFF);
                    }
                }

                // Then 12 ints: seconds, score, hints, the three entered-cell words, correct
                // count, puzzle number, open cells and the three error-mark words.
                offset = writeInt(data, (int) (elapsedMillis / 1000L), offset);
                offset = writeInt(data, score, offset);

                offset = writeInt(data, hintsUsed, offset);

                for (int i = 0; i < 3; i++) {
                    offset = writeInt(data, enteredCells[i], offset);
                }

                offset = writeInt(data, correctCount, offset);

                offset = writeInt(data, board.puzzleNumber, offset);

                offset = writeInt(data, openCellsAtStart, offset);

                for (int i = 0; i < 3; i++) {
                    offset = writeInt(data, Board.errorMarks[i], offset);
                }

                break;
            }

            case 3:
                // The order 1, 0, 2 writes every section.
                writeSaveData(data, 1);
                writeSaveData(data, 0);
                writeSaveData(data, 2);
                break;

            default:
                break;
        }
    }


    public final void readSaveData(byte[] data, int section) {
        switch (section) {
            case 0:
                // The low four bits are controlMode; any bit from 4 up counts as moreGamesSeen.
                controlMode = (byte) (data[0] & 0xF);

                moreGamesSeen = data[0] >> 4 != 0;

                gridStyle = (byte) (data[1] & 0xF);

                showGuides = (data[1] & 0x20) != 0;
                showHintMarker = (data[1] & 0x10) != 0;

                numberFont = data[2];

                backgroundChoice = data[3];

                // Undoes the +1 of writeSaveData.
                difficultyLevel = data[4] - 1;

				// e.g. 3 turns on both showGridLines and plainCells, 1 turns on neither, and 5 turns
				// on only showGridLines.
				showGridLines = gridStyle > 2;
				plainCells = gridStyle % 3 == 0;

                return;

            case 1: {
                int offset = 5;

                for (int i = 0; i < 5; i++) {
                    gamesStarted[i] = readInt(data, offset);
                    offset += 4;
                    gamesSolved[i] = readInt(data, offset);
                    offset += 4;
                    bestTimes[i] = readInt(data, offset);
                    offset += 4;
                    totalTimes[i] = readInt(data, offset);
                    offset += 4;
                    solveTimeSums[i] = readInt(data, offset);
                    offset += 4;
                    hintTotals[i] = readInt(data, offset);
                    offset += 4;
                    averageScores[i] = readInt(data, offset);
                    offset += 4;
                }

                // OR keeps the unlocks already earned in this run.
                unlockMask |= readInt(data, offset);

                return;
            }

            case 2: {
                int i;
                // The slot is chosen by the current level before level is replaced by the stored
                // one, so callers set level to 7 or higher to read the second slot.
                int start = i = level >= 7 ? 442 : 149;

                // No pending candidate redraw after loading.
                lastValue = -10000;

                board.clear();
                board.state = 1;

                i++;

                level = data[i];
                board.level = level;

                i++;

                int[][] storedValues = new int[9][9];

                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        // Open cells keep only the low five bits of their byte as the solution;
                        // fixed cells copy it into givenValues and cellValues.
                        board.solution[row][col] = 0xFF & data[i];

                        i++;

                        storedValues[row][col] = (0xFF & data[i]) << 8;

                        i++;

                        storedValues[row][col] |= 0xFF & data[i];

                        i++;

                        if ((board.solution[row][col] & 0x80) == 0) {
                            board.givenValues[row][col] = board.solution[row][col];
                            board.cellValues[row][col] = (short) (byte) board.givenValues[row][col];
                        } else {
                            board.solution[row][col] &= 0x1F;
                            board.givenValues[row][col] = 0;
                        }
                    }
                }

                // Open cells holding 0 to 9 go through setValue rather than being copied; every
                // other cell takes the stored 16-bit value directly.
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        if (board.givenValues[row][col] == 0 &&
                                storedValues[row][col] >= 0 && storedValues[row][col] < 10) {
                            board.setValue(row, col, storedValues[row][col]);
                        } else {
                            board.cellValues[row][col] = (short) storedValues[row][col];
                        }
                    }
                }

                // Empty and candidate cells, with values of 0 or below, both count as empty.
                board.emptyCount = 0;

                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        if (board.cellValues[row][col] <= 0) {
                            board.emptyCount++;
                        }
                    }
                }

                // emptyStart comes back from the first byte of the slot.
                board.emptyStart = 0xFF & data[start];

                // Stored seconds back to milliseconds.
                elapsedMillis = readInt(data, i) * 1000;

                i += 4;
                score = readInt(data, i);

                i += 4;
                hintsUsed = readInt(data, i);

                i += 4;

                for (int j = 0; j < 3; j++) {
                    enteredCells[j] = readInt(data, i);

                    i += 4;
                }

                correctCount = readInt(data, i);

                i += 4;

                board.puzzleNumber = readInt(data, i);

                i += 4;

                openCellsAtStart = readInt(data, i);

                i += 4;

                for (int j = 0; j < 3; j++) {
                    Board.errorMarks[j] = readInt(data, i);

                    i += 4;
                }

                return;
            }

            case 3:
                readSaveData(data, 1);
                readSaveData(data, 0);
                readSaveData(data, 2);
                break;

            default:
                break;
        }
    }


    public final void saveGame(int section) {
        // Games of levels 5 and 6 are never written to a slot.
        if (section == 2 && (level == 6 || level == 5)) {
            return;
        }

        // A new record is 735 zero bytes plus the requested section.
        byte[] data = new byte[735];

        try {
            recordEnum.rebuild();
            recordEnum.reset();

            if (recordEnum.hasNextElement()) {
                int record = recordEnum.nextRecordId();

                byte[] bytes = recordStore.getRecord(record);

                // Patches only the requested section into the stored bytes and writes them back in
                // place.
                writeSaveData(bytes, section);

                recordStore.setRecord(record, bytes, 0, 735);
            } else {
                writeSaveData(data, section);

                recordStore.addRecord(data, 0, 735);
            }
        } catch (Exception exception) {
            System.out.println("" + exception + ": save game failed");
        }
    }


    public final void readSaveFlags() {
        try {
            recordEnum.rebuild();
            recordEnum.reset();

            if (recordEnum.hasNextElement()) {
                int record = recordEnum.nextRecordId();

                byte[] bytes = recordStore.getRecord(record);

                // A slot's first byte is its emptyStart, so non-zero means cells were left
                // unfinished. These flags are only set here, never cleared.
                if (bytes[149] != 0) {
                    savedGameExists = true;
                }

                if (bytes[442] != 0) {
                    savedPuzzleExists = true;
                }
            }
        } catch (Exception exception) {
            System.out.println("" + exception + ": load game data failed");
        }
    }

	public final void loadGameData(int section) {
		try {
			// rebuild() makes the enumeration reflect records added since it was created. Only the
			// first record is used, and an empty store loads nothing. rebuild() alone need not rewind
			// (MicroEmulator's does not), so reset() returns to the first record.
			recordEnum.rebuild();
			recordEnum.reset();
			if (recordEnum.hasNextElement()) {
				int recordId = recordEnum.nextRecordId();
				byte[] data;
				if ((data = recordStore.getRecord(recordId)).length != 735) {
					// the stored record has the wrong size: replace it with a fresh one
					byte[] blank = new byte[735];
					this.writeSaveData(blank, 3);
					recordStore.setRecord(recordId, blank, 0, 735);
				} else {
					this.readSaveData(data, section);
				}

				return;
			}

			return;
		} catch (Exception e) {
			System.out.println(e + ": load game data failed");
			return;
		}
	}

	public final String getString(int key) {
		// key must be a valid index into labels.
		return labels[key];
	}

	public final void enterMenu(int menu) {
		boolean wasSplashMenu = splashMenu;
		// splashMenu is recomputed on every menu change. The player is started only when it turns
		// from true to false and no fade-out is running.
		splashMenu = menu == 1 || menu == 46 && stage == 5
				|| menu == 71 || menu == 25 || menu == 31 || menu == 107;
		if (!splashMenu && wasSplashMenu && !gameActive) {
			this.startPlayer(8);
		}
		selectedItem = 0;
		if (menu == 60) {
			// Page 60 opens on the current control mode.
			selectedOption = this.controlMode;
		} else if (menu == 31 && savedPuzzleExists) {
			// Menu 31 opens on its second row when a typed grid is saved.
			selectedItem = 1;
		} else if (menu == 74) {
			// backgroundChoice is 1-based (case 74 stores selectedOption + 1), so a count of 3 preselects
			// option 2. A count of 0 preselects option 0.
			selectedOption = this.backgroundChoice > 0 ? this.backgroundChoice - 1 : 0;
		} else if (menu == 62) {
			if (!gameActive) {
				// Outside a game the preview pages load their own background, so the old picture
				// is dropped.
				this.backdropImage = null;
			}

			selectedOption = this.numberFont;
		} else if (menu == 21) {
			// Opening the hint menu clears its notice.
			hintNotice = 0;
		} else if (menu == 1 && savedGameExists) {
			// With a saved game the main menu opens on its last row: for 11 entries, row 10.
			selectedItem = (menuTable[1] & 0xff) - 1;
		} else if (menu == 100) {
			// Yes/no pages: option 0 means on.
			selectedOption = showGuides ? 0 : 1;
		} else if (menu == 105) {
			selectedOption = showHintMarker ? 0 : 1;
		} else if (menu == 91) {
			if (!gameActive) {
				this.backdropImage = null;
			}

			selectedOption = this.gridStyle;
		} else {
			selectedOption = 0;
		}

		// Menu 122 is a popup over the more-games picture, so entering or leaving it keeps the
		// background.
		backgroundDirty = menu != 122 && currentMenu != 122;
		previousMenu = currentMenu;
		currentMenu = menu;
		menuDirty = true;
	}

	public final int countMenuItems() {
		// The entry hidden below is the last one of its menu in each case (62 in menus 1 and 31,
		// 207 in menu 53), so lowering the count hides it.
		menuItemCount = menuTable[currentMenu] & 0xff;
		// some entries are hidden depending on the current state
		if (!savedGameExists && currentMenu == 1) {
			menuItemCount--;
		}
		if (!savedPuzzleExists && currentMenu == 31) {
			menuItemCount--;
		}
		if (!hintMarkerAllowed && currentMenu == 53) {
			menuItemCount--;
		}
		return menuItemCount;
	}

	public static final int menuItemAt(int offset) {
		// Returns the string id of the entry offset rows from the first, wrapping: with 5 entries
		// offset 6 gives entry 1 and offset -1 gives entry 4. menuItemCount must not be 0.
		return menuTable[currentMenu + 1 + (menuItemCount + offset) % menuItemCount] & 0xff;
	}

	public final void processInput() {
		// Bonus items need both a current date in or after October 2006 and bit 0x2000 of
		// unlockMask.
		Calendar calendar = Calendar.getInstance();
		moreGamesEnabled = (calendar.get(Calendar.YEAR) > 2006
				|| calendar.get(Calendar.YEAR) == 2006 && calendar.get(Calendar.MONTH) + 1 >= 10)
				&& (0x2000 & unlockMask) != 0;
		countMenuItems();
		// react only when at most one key was newly pressed
		if (menuItemCount != 0 && (keysPressed & keysPressed - 1) == 0) {
			// The top byte of an entry is the index of an option list whose first word is its
			// count: entry 63 | 40 << 24 of menu 38 points at index 40, which holds 5, one option
			// per level of statistics.
			int optionTable = menuTable[currentMenu + selectedItem + 1] >> 24;
			int optionCount = optionTable > 0
					? menuTable[optionTable] : 0;
			// Moving in the hint menu restarts its dialog text.
			if (currentMenu == 21 && (keysPressed & 0x4103) != 0) {
				dialogFrame = 0;
				inputLocked = false;
			}
			// Option menus redraw on left and right, plain menus on up and down.
			if (optionCount > 0 && (keysPressed & 0x140c) != 0
					|| optionCount == 0 && menuItemCount > 0 && (keysPressed & 0x4103) != 0) {
				menuDirty = true;
				backgroundDirty = currentMenu != 122;
			}
			if (optionCount > 0) {
				// previous option value
				if ((keysPressed & 0x404) != 0) {
					// Wraps backwards: option 0 of 5 becomes 4.
					selectedOption = (selectedOption + optionCount - 1) % optionCount;
					// Picture pages pass through state 14 with frameCounter 0, which repaints the
					// caption band and returns, while the next frame loads the new picture.
					if (currentMenu == 74 || currentMenu == 62 || currentMenu == 91 || currentMenu == 116) {
						frameCounter = 0;
						this.changeState(14);
					}
				// next option value
				} else if ((keysPressed & 0x1008) != 0) {
					selectedOption = (selectedOption + 1) % optionCount;
					if (currentMenu == 74 || currentMenu == 62 || currentMenu == 91 || currentMenu == 116) {
						frameCounter = 0;
						this.changeState(14);
					}
				}
			}
			// scrolling of long pages while a key is held
			if (textScrollMax > 0) {
				// Moves 34 pixels, two rows, each frame while up or key 2 is held.
				if ((keysHeld & 0x101) != 0 && textScroll > 0) {
					textScroll -= 34;
					menuDirty = true;
				}
				if ((keysHeld & 0x4002) != 0 && textScroll < textScrollMax) {
					textScroll += 34;
					menuDirty = true;
				}
			}
			// previous menu item
			if ((keysPressed & 0x101) != 0) {
				if (currentMenu == 13) {
					// Menu 13 hides rows on the tutorial and on level 6, so the step is
					// pre-adjusted: on level 5 moving up from row 3 lands on row 0, and moving
					// down from row 0 lands on row 3.
					if (selectedItem == 3 && level == 5) {
						selectedItem -= 2;
					} else if (selectedItem == 3 && level == 6 || !savedGameExists && currentMenu == 1 && selectedItem == 0) {
						selectedItem--;
					}
				}
				// Wraps to the last row when moving up from row 0.
				selectedItem = (selectedItem + menuItemCount - 1) % menuItemCount;
				// Entry 199 is passed over while the bonus entries are off.
				if (!moreGamesEnabled && menuItemAt(selectedItem) == 199) {
					selectedItem = (selectedItem + menuItemCount - 1) % menuItemCount;
					skipDirection = -1;
				}
				hintNotice = 0;
			// next menu item
			} else if ((keysPressed & 0x4002) != 0) {
				if (currentMenu == 13) {
					if (selectedItem == 0 && level == 5) {
						selectedItem += 2;
					} else if (selectedItem == 1 && level == 6 || !savedGameExists && currentMenu == 1 && selectedItem == menuItemCount - 2) {
						selectedItem++;
					}
				}
				selectedItem = (selectedItem + 1) % menuItemCount;
				if (!moreGamesEnabled && menuItemAt(selectedItem) == 199) {
					selectedItem = (selectedItem + 1) % menuItemCount;
					skipDirection = 1;
				}
				hintNotice = 0;
			}
			// No confirm key was pressed, and menu 116 treats back as confirm, so this branch
			// handles only back.
			if ((keysPressed & 0x80810) == 0 && (currentMenu != 116 || (keysPressed & 0x100000) == 0)) {
				// back key
				if ((keysPressed & 0x100000) != 0) {
					// Leaving the font page without choosing reloads the saved font, which the
					// preview replaced.
					if (currentMenu == 62 && numberFont != selectedOption) {
						this.loadNumberFont(numberFont);
					}
					// Backgrounds loaded for previews outside a game are dropped.
					if (currentMenu == 74 || (currentMenu == 91 || currentMenu == 62) && !gameActive) {
						backdropImage = null;
					}
					if (aboutImage != null) {
						aboutImage = null;
						System.gc();
					}
					menuBack();
				}
			} else {
				// A header word of 0 marks an empty place in menuTable; confirming there returns
				// to previousMenu.
				if (menuTable[currentMenu] == 0) {
					enterMenu(previousMenu);
					return;
				}
				// each entry packs: next menu (bits 8-15), argument (bits 16-23) and item id (bits 0-7)
				int nextMenu = (menuTable[currentMenu + selectedItem + 1] & 0xff00) >> 8;
				int argument = (menuTable[currentMenu + selectedItem + 1] & 0xff0000) >> 16;
				int itemId = menuTable[currentMenu + selectedItem + 1] & 0xff;
				switch (currentMenu) {
					case 1:
						// Item 62 continues the saved game; level 1 only selects the first slot,
						// and loading replaces it with the stored level.
						if (itemId == 62) {
							level = 1;
							this.changeState(11);
						}
						if (itemId == 88) {
							// Item 88 starts level 6; item 108 starts the tutorial, level 5.
							textScroll = 0;
							level = 6;
							this.changeState(6);
						}
						if (itemId == 108) {
							level = 5;
							this.changeState(6);
							stepChanged = true;
							textScroll = 0;
						}
						if (itemId == 63) {
							// The statistics entry opens page 38 through nextMenu; -1 forces its
							// layout.
							shownMenu = -1;
							break;
						}
						if (itemId == 56) {
							this.changeState(16);
							break;
						}
						if (itemId == 47) {
							this.changeState(15);
							break;
						}
						// The more-games entry: state 20 becomes the previousStage of the repaint
						// state 14 with frameCounter 1.
						if (itemId == 199) {
							this.changeState(20);
							frameCounter = 1;
							this.changeState(14);
							splashMenu = false;
							this.startPlayer(8);
						}
						break;
					case 13:
						// In-game menu: 60 shows the controls page after the popup closes, 138
						// toggles sound, 47 asks to exit, and 42, 133 and 160 go through the
						// confirm state 13.
						if (itemId == 60) {
							this.changeState(19);
							textScroll = 0;
							break;
						}
						if (itemId != 42 && itemId != 133 && itemId != 160) {
							if (itemId == 138) {
								soundEnabled = !soundEnabled;
								menuDirty = true;
								this.stopSound(currentTrack);
								break;
							}
							if (itemId == 47) {
								textScroll = 0;
								menuDirty = true;
								this.changeState(15);
							}
							break;
						}
						textScroll = 0;
						this.changeState(13);
						break;
					case 21:
						{
							textScroll = 0;
							// Costs by row: row 0 costs 2, row 1 costs 4 and row 2 costs 10
							// points.
							int cost = selectedItem == 2 ? 10 : (selectedItem + 1) * 2;
							if (score - cost >= 0) {
								// A candidate hint on a fixed cell is refused with notice -1 and
								// costs nothing.
								if (selectedItem == 0 && board.givenValues[cursorX][cursorY] > 0) {
									hintNotice = -1;
									inputLocked = false;
									dialogFrame = 0;
									return;
								}
								score -= cost;
								hintsUsed++;
								hintType = selectedItem + 1;
								if (hintType == 2) {
									// reveal a random empty cell
									hintTime = 0L;
									this.highlightLinked(cursorX, cursorY, false);
									int cell;
									// Probes cells in order from a random start, wrapping at 81,
									// until one is open: with variant 0 open means no given,
									// otherwise no current value. Cell 40 is column 4, row 4.
									for (cell = randomBelow(81); (board.variant == 0 ? board.givenValues[cell % 9][cell / 9]
											: board.cellValues[cell % 9][cell / 9]) > 0; cell = (cell + 1) % 81) {}
									markSlot = 4;
									cursorX = cell % 9;
									cursorY = cell / 9;
									// Clears the cell, then writes its solution and fixes it.
									this.setCell(cursorX, cursorY, 0);
									this.revealCell(cursorX, cursorY);
									cursorSprite.setPosition(columnX[cursorX], rowY[cursorY]);
									// Phase 7 with hintType 2 only counts hintTime, which blinks
									// the cell until updateState ends it at 39.
									this.setPhase(7);
									this.setCursorAnim(0, true);
								} else {
									messageTimer = 40;
								}
								if (hintType == 1) {
									// build the text listing the candidates of the current cell
									byte[] candidates = board.candidates(cursorX, cursorY);
									hintText = "";
									int candidateCount = 0;
									for (int digit = 1; digit <= 9; digit++) {
										if (candidates[digit] != 0) {
											candidateCount++;
										}
									}
									// With no candidates left the solution digit is shown.
									if (candidateCount == 0) {
										hintText += board.solution[cursorX][cursorY];
									} else {
										// For candidates 3, 5 and 7 this builds "3, 5^" +
										// labels[137] + " 7". For 2 and 8 it builds "2 " +
										// labels[137] + " 8". The first entry never gets a
										// separator.
										int index = 0;
										for (int digit = 1; digit <= 9; digit++) {
											if (candidates[digit] != 0) {
												if (++index == candidateCount && candidateCount > 1) {
													if (candidateCount > 2) {
														hintText += "^";
														hintText += labels[137];
													} else {
														hintText += " " + labels[137];
													}
												}
												if (index == 1) {
													hintText += digit;
												} else {
													hintText += (index == candidateCount ? " " : ", ") + digit;
												}
											}
										}
									}
									// String 77 follows a list of candidates and 190 a single
									// value.
									if (candidateCount > 1) {
										hintText += labels[77];
									} else {
										hintText += labels[190];
									}
									markSlot = 4;
									// Phase 3 lets the player type into the hinted cell while the
									// text is shown.
									this.setCursorAnim(controlMode == 2 ? 12 : 16, true);
									this.setPhase(3);
									this.startPlayer(2);
									this.changeState(7);
									return;
								}
								undoState = 0;
								// The check sweep starts at the top-left with the menu key and the
								// star disabled; phase 7 then locks correct cells one by one.
								if (hintType == 3) {
									animStep = 0;
									this.highlightLinked(cursorX, cursorY, false);
									cursorY = 0;
									cursorX = 0;
									menuKeyEnabled = false;
									fullRedraw = false;
									pencilAllowed = false;
									this.setPhase(7);
									this.refreshBoard();
								}
								if (hintType > 0) {
									// Sound 3 for a revealed cell, 4 for the sweep.
									this.startPlayer(hintType + 1);
								}
								this.changeState(7);
								break;
							}
							// not enough points for this hint
							hintNotice = -2;
							inputLocked = false;
							dialogFrame = 0;
							return;
						}
					case 25:
						// The entry's argument is the level: entry 53 | 2 << 16 starts level 2.
						level = argument;
						this.changeState(6);
						textScroll = 0;
						break;
					case 31:
						// Item 183 starts a new typed grid (argument 7); the other item resumes
						// the saved one through state 11.
						if (itemId == 183) {
							level = argument;
							this.changeState(6);
							break;
						}
						level = 7;
						this.changeState(11);
						break;
					case 46:
					case 53:
						// Options menu, out of a game (46) or during one (53).
						shownMenu = -1;
						if (itemId == 60) {
							this.changeState(19);
							textScroll = 0;
						}
						if (itemId != 64 && itemId != 130) {
							if (itemId == 138) {
								soundEnabled = !soundEnabled;
								menuDirty = true;
								startCount = 0;
								this.stopSound(currentTrack);
							}
						} else {
							// Font and grid pages open through a full repaint in state 14.
							frameCounter = 1;
							this.changeState(14);
						}
						// Back in play, an open value entry in control mode 0 is closed.
						if (phase == 3 && controlMode == 0 && markSlot == 4) {
							this.setPhase(1);
						}
						break;
					case 60:
						{
							// The new mode applies at once, and the cursor animation changes with
							// it while value entry is open.
							controlMode = (byte) selectedOption;
							menuBack();
							int key = 0;
							if (phase == 3) {
								switch (controlMode) {
									// In control mode 0, in phase 3 with markSlot 4, the key stays 0 and
									// phase 1 is set instead.
									case 0:
										if (phase == 3) {
											if (markSlot == 4) {
												this.setPhase(1);
												break;
											}
											key = 16;
										}
										break;
									case 1:
										key = 16;
										break;
									case 2:
										key = 12;
										break;
									default:
										break;
								}
							}
							this.setCursorAnim(key, true);
							// frameCounter 100 makes state 14 blink its confirmation label for 41
							// frames before returning.
							frameCounter = 100;
							this.changeState(14);
							break;
						}
					case 62:
						// During a game the board is redrawn with the new digit font.
						numberFont = (byte) selectedOption;
						if (gameActive) {
							this.drawBoard(false);
							if (phase != 10) {
								this.highlightLinked(cursorX, cursorY, true);
							}
						}
						menuBack();
						frameCounter = 100;
						this.changeState(14);
						break;
					case 71:
						if (selectedItem == 0) {
							// Row 0 switches to random backgrounds; the other row opens the
							// picture list.
							backgroundChoice = 0;
							this.saveGame(0);
							menuBack();
							break;
						}
						frameCounter = 1;
						this.changeState(14);
						break;
					case 74:
						// Only unlocked backgrounds can be chosen; confirming a locked one does
						// nothing.
						if ((1 << shownOption & unlockMask) != 0) {
							backgroundChoice = (byte) (selectedOption + 1);
							// backgroundChoice is 1-based; bgIndex is its 0-based counterpart.
							bgIndex = backgroundChoice - 1;
							menuBack();
							frameCounter = 100;
							this.changeState(14);
							selectionChanged = true;
						}
						break;
					case 91:
						gridStyle = (byte) selectedOption;
						// Example: index 3 gives showGridLines true and plainCells true; index 4 gives
						// true and false.
						showGridLines = gridStyle > 2;
						plainCells = gridStyle % 3 == 0;
						menuBack();
						frameCounter = 100;
						this.changeState(14);
						break;
					case 100:
						showGuides = selectedOption == 0;
						this.saveGame(0);
						menuBack();
						frameCounter = 100;
						this.changeState(14);
						break;
					case 105:
						showHintMarker = selectedOption == 0;
						// Switching the marker on recomputes its cell.
						if (showHintMarker) {
							hintStale = true;
						}
						this.saveGame(0);
						menuBack();
						frameCounter = 100;
						this.changeState(14);
						break;
					case 107:
						if (itemId == 211) {
							// Item 211 opens its page at option 0.
							selectedOption = 0;
						}
						break;
					case 116:
						if ((keysPressed & 0x100810) != 0 && serviceUrls[selectedOption] != null && !serviceUrls[selectedOption].equals("") && !serviceUrls[selectedOption].equals("no")) {
							try {
								if (GloftPSDK.instance.platformRequest(serviceUrls[selectedOption])) {
									// platformRequest returns true when the MIDlet must exit
									// before the request can be handled, so the game ends.
									this.changeState(-1);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;
					case 122:
						if (itemId == 60) {
							this.changeState(19);
							break;
						}
						this.changeState(5);
						// This switches to menu 116 first, so menuBack leaves through that menu's
						// parent. splashMenu is set after it because enterMenu recomputes the
						// flag.
						enterMenu(116);
						menuBack();
						splashMenu = true;
						break;
					default:
						break;
				}
				// Bits 8 to 15 of the entry name a submenu, opened after the item's own action.
				if (nextMenu != 0) {
					enterMenu(nextMenu);
					return;
				}
			}
		}
	}

	public final void menuBack() {
		// Pages 38, 60 and 62 drop boardGraphics when left outside the in-game menu state.
		if (stage != 10 && (currentMenu == 38 || currentMenu == 60 || currentMenu == 62)) {
			boardGraphics = null;
		}
		if (currentMenu != 13 && currentMenu != 21) {
			// the parent menu and the item to select there are packed in the menu header
			if (menuTable[currentMenu] >> 8 != 0) {
				int parentMenu = menuTable[currentMenu] >> 8 & 0xff;
				int parentIndex = menuTable[currentMenu] >> 16;
				// Parents 107 and 46 belong to the main screen; during a game their counterparts
				// are 13 and 53. Page 62 stores parent 46, index 1: in a game it returns to row 2
				// of menu 53, otherwise to row 0 of menu 46.
				if (parentMenu == 107 && gameActive) {
					parentMenu = 13;
				} else if (parentMenu == 46 && gameActive) {
					parentMenu = 53;
					parentIndex++;
				}
				if (parentMenu == 46 && !gameActive) {
					parentIndex--;
				}
				// enterMenu resets selectedItem to 0, so the parent's item index has to be set
				// after this call.
				enterMenu(parentMenu);
				selectedItem = parentIndex;
			}
		} else {
			// The in-game menu and hint menu close back to play: 13 through the closing popup of
			// state 19, 21 directly.
			if (currentMenu == 13) {
				this.changeState(19);
			} else {
				this.changeState(7);
			}
			previousMenu = 0;
		}
		menuDirty = true;
		dialogPending = true;
	}

	public final String formatTime(long seconds) {
		int minutes = (int) (seconds / 60L);
		int rest = (int) (seconds % 60L);
		// Outside the statistics page, 1000 minutes or more show as 999+. 125 seconds give 02:05.
		if (minutes >= 1000 && currentMenu != 38) {
			return "999+";
		}
		return (minutes < 10 ? "0" : "") + minutes + ":" + (rest < 10 ? "0" : "") + rest;
	}

    public final void openMenu(int menuType, int item) {
        String[] strings = labels;
        if (shownMenu == menuType && item == shownOption) {
            return;
        }
        if (menuType != -1) {
            // Text pages are drawn on the about picture.
            textPage = menuType == 60 || menuType == 38 || menuType == 100
                    || menuType == 105 || menuType == 110;
            switch (menuType) {
                case 60:
                    menuTitle = strings[129];
                    // Controls page: caption 112 plus the mode, text 57, 58 or 59.
                    menuCaption = strings[112 + item];
                    if (item == 0) {
                        menuLabels = new String[]{
                                    strings[57]
                                };
                    } else if (item == 1) {
                        menuLabels = new String[]{
                                    strings[58]
                                };
                    } else if (item == 2) {
                        menuLabels = new String[]{
                                    strings[59]
                                };
                    }
                    textScroll = 0;
                    // compute # lines
                    int lineCount = 1;
                    int markerCount = 0;
                    // Each run of '^' counts one more line, added at the character after its first
                    // '^'.
                    for (int i = 0; i < menuLabels[0].length(); i++) {
                        if (markerCount == 1) {
                            lineCount++;
                        }
                        if (menuLabels[0].charAt(i) == '^') {
                            if (markerCount == 0) {
                                markerCount = 1;
                            } else {
                                markerCount = 2;
                            }
                        } else {
                            markerCount = 0;
                        }
                    }
                    if (lineCount > 4) {
                        // Rows are 17 pixels, and the excess over four lines is rounded up to an
                        // even count: 7 lines give 17 * 4 = 68, 6 lines give 17 * 2 = 34.
                        textScrollMax = 17 * (lineCount - 4 + ((lineCount - 4) % 2));
                    } else {
                        textScrollMax = 0;
                    }
                    break;
                case 110:
                    menuTitle = strings[213];
                    menuCaption = strings[217 + item];
                    menuValues = null;
                    if (item == 0) {
                        menuLabels = new String[]{
                                    strings[214]
                                };
                    } else if (item == 1) {
                        menuLabels = new String[]{
                                    strings[215]
                                };
                    } else if (item == 2) {
                        menuLabels = new String[]{
                                    strings[216]
                                };
                    }
                    // Here counting starts from the number of labels and each line is a font
                    // height plus 4 pixels.
                    lineCount = menuLabels.length;
                    markerCount = 0;
                    for (int i = 0; i < menuLabels[0].length(); i++) {
                        if (markerCount == 1) {
                            lineCount++;
                        }
                        if (menuLabels[0].charAt(i) == '^') {
                            if (markerCount == 0) {
                                markerCount = 1;
                            } else {
                                markerCount = 2;
                            }
                        } else {
                            markerCount = 0;
                        }
                    }
                    if (lineCount > 4) {
                        textScrollMax = (Sprite.font.getHeight() + 4) * (lineCount - 4);
                    } else {
                        textScrollMax = 0;
                    }
                    textScroll = 0;
                    break;
                case 38:
                    // Statistics page of level item: seven labels, each with its value.
                    menuValues = new String[7];
                    menuTitle = strings[63];
                    menuCaption = strings[51 + item];
                    menuLabels = new String[]{
                                strings[116],
                                strings[117],
                                strings[118],
                                strings[119],
                                strings[120],
                                strings[121],
                                strings[122]
                            };
                    menuValues[0] = formatTime(totalTimes[item]);
                    menuValues[1] = gamesStarted[item] + "";
                    menuValues[2] = gamesSolved[item] + "";
                    // Average time is the solve time sum over the games solved, 0 before any
                    // solve.
                    int tmp = (gamesSolved[item] > 0) ? solveTimeSums[item] / gamesSolved[item] : 0;
                    menuValues[3] = formatTime(tmp);
                    menuValues[4] = hintTotals[item] + "";
                    tmp = bestTimes[item];
                    menuValues[5] = (tmp == 0) ? strings[110] : formatTime(tmp);
                    menuValues[6] = averageScores[item] + "%";
                    // 14 rows give textScrollMax 17 * 10 = 170.
                    if ((menuLabels.length + menuValues.length) > 4) {
                        textScrollMax = 17 * ((menuLabels.length + menuValues.length) - 4);
                    } else {
                        textScrollMax = 0;
                    }
                    textScroll = 0;
                    break;
                case 74:
                    menuTitle = strings[107];

                    // Backgrounds are named in three groups: options 0 to 3 as string 157 with 1
                    // to 4, 4 to 10 as string 158 with 1 to 7, and 11 and 12 as string 159 with 1
                    // and 2. Option 5 shows string 158 and 2.
                    if (item + 1 <= 4) {
                        menuCaption = strings[157] + " " + (item + 1);
                    } else if (item + 1 <= 11) {
                        menuCaption = strings[158] + " " + (item + 1 - 4);
                    } else {
                        menuCaption = strings[159] + " " + (item + 1 - 11);
                    }
                    menuLabels = null;
                    textScrollMax = 0;
                    textScroll = 0;
                    break;

                case 91:
                    menuTitle = strings[128];

                    menuCaption = strings[131] + " " + (item + 1);
                    menuLabels = null;
                    textScrollMax = 0;
                    textScroll = 0;
                    break;
                case 62:
                    menuTitle = strings[127];
                    // Font options are lettered: option 2 shows C.
                    menuCaption = strings[81] + ' ' + (char) ('A' + item);
                    menuLabels = null;
                    textScrollMax = 0;
                    textScroll = 0;
                    break;
                case 100:
                case 105:
                    menuTitle = menuType == 105 ? strings[207] : strings[195];

                    menuCaption = (item == 0) ? strings[139] : strings[140];
                    menuLabels = new String[]{
                                strings[menuTable[currentMenu + 1] & 0xff]
                            };
                    textScroll = 0;
                    // compute # lines
                    lineCount = 1;
                    markerCount = 0;
                    for (int i = 0; i < menuLabels[0].length(); i++) {
                        // Here only a pair of '^' adds a line.
                        if (markerCount == 2) {
                            lineCount++;
                        }
                        if (menuLabels[0].charAt(i) == '^') {
                            if (markerCount == 0) {
                                markerCount = 1;
                            } else {
                                markerCount = 2;
                            }
                        } else {
                            markerCount = 0;
                        }
                    }
                    if (lineCount > 4) {
                        textScrollMax = 17 * (lineCount - 4 + ((lineCount - 4) % 2));
                    } else {
                        textScrollMax = 0;
                    }
                    break;
                case 116:
                    // The top byte of the selected entry gives the offset of a nested list inside
                    // menuTable.
                    menuTitle = strings[menuTable[(menuTable[currentMenu + selectedItem + 1] >> 24) + selectedOption + 1]];

                    break;
            }
        }


        // Only menu 38 has a value column. drawScreen draws menuValues[i] next to every label
        // whenever the array is non-null.
        if (menuType != 38) {
            menuValues = null;
        }
        this.shownMenu = menuType;
        this.shownOption = item;
        // notify to redraw the menu
        menuDirty = true;
        dialogPending = true;
    }

    public final void drawScreen() {
        String[] strings = labels;
        // The preview flags hold only while this page draws.
        previewingFont = shownMenu == 62;
        previewingGrid = shownMenu == 91;
        // a level that is not unlocked yet
        boolean isLocked = (1 << shownOption & unlockMask) == 0 && shownMenu == 74;
        if (currentMenu == 110) {
            isLocked = true;
        }

        // The page body is painted only when menuDirty; the bands, caption and lock notice below
        // repaint every frame.
        if (menuDirty) {

            screenGraphics.setClip(0, 0, 128, 149);

            if ((shownMenu == 74 && !isLocked)
                    || shownMenu == 91 || shownMenu == 62) {

                try {
                    // A changed background selection reloads the picture.
                    if (shownMenu == 74 && backgroundDirty) {
                        backdropImage = null;
                    }
                    if (backdropImage == null) {
                        chooseBackground();
                        // Font and grid previews use the background chosen for play; the
                        // background page loads the picture it shows.
                        backdropImage = loadImage(shownMenu != 74 ? bgIndex : shownOption);
                        transitioning = true;
                    }
                    System.gc();
                    if (shownMenu == 62) {
                        // numberFont is put back after loadNumberFont, so the font reload leaves it as
                        // it was.
                        byte savedFont = this.numberFont;
                        if (backgroundDirty) {
                            loadNumberFont((byte) shownOption);
                        }
                        this.numberFont = savedFont;
                    }
                    // Yields to other threads after the loads.
                    Thread.yield();
                    screenGraphics.setClip(0, 20, 128, 111);
                    screenGraphics.drawImage(backdropImage, 0, 0, 20);

                    screenGraphics.setClip(0, 0, 128, 149);
                } catch (Exception e) {
                    System.out.println("change bg error");
                }
            } else {
                if (textPage) {
                    loadAboutImage();
                    screenGraphics.setClip(0, 0, 128, 149);
                    screenGraphics.drawImage(aboutImage, 0, 0, 20);
                }
            }

            if (shownMenu == 62) {
                // Font and grid pages show a sample board.
                drawPreviewGrid();
            } else if (shownMenu == 91) {
                drawPreviewGrid();
            } else if (menuLabels != null) {
                // scroll bar
                if (textScrollMax > 0) {
                    screenGraphics.setClip(0, 0, 128, 149);
                    screenGraphics.setColor(palette[16]);
                    screenGraphics.drawLine(125, 27, 125, 113);
                    // The track runs from 27 to 113 (86 px) and the thumb is 10 px, leaving 76 px
                    // of travel. For example, textScroll 34 of 68 puts the thumb at 27 + 38 = 65.
                    screenGraphics.drawRect(124, 27 + (textScroll * 76) / textScrollMax, 2, 10);
                }

                // Text rows start at y 29, or 40 on the hint-marker page; on page 38 the extra
                // term puts rows 34 pixels apart.
                int firstRowY = 29;
                if (shownMenu == 105) {
                    firstRowY = 40;
                }
                for (int i = 0; i < menuLabels.length; i++) {
                    // Rows are 17 px apart and move up by textScroll. Menus 100, 105 and 110 are
                    // centred at x 65 (TOP|HCENTER); the others are left-aligned at x 12.
                    fontNormal.drawMultilineText(screenGraphics, menuLabels[i], 1 + (shownMenu == 100 || shownMenu == 105 || shownMenu == 110 ? 64 : 11), firstRowY - textScroll + (shownMenu == 38 ? i * 17 : 0) + i * 17, 16 | (shownMenu == 100 || shownMenu == 105 || shownMenu == 110 ? 1 : 4));

                    if (menuValues != null) {
                        // Values are right-aligned at x 116. menuValues needs at least as many
                        // entries as menuLabels.
                        fontNormal.drawText(screenGraphics, menuValues[i], 116, firstRowY - textScroll + (shownMenu == 38 ? i * 17 : 0) + i * 17, 24);
                    }
                }

            }

            screenGraphics.setClip(0, 0, 128, 149);
            if (!textPage) {
                screenGraphics.setClip(0, 20, 128, 111);
                // On page 91 the preview uses the grid lines of the option shown: options 3 to 5
                // have them.
                boolean extraOptions = (shownOption > 2);
                drawGridOverlay(screenGraphics, shownMenu == 91 ? extraOptions : showGridLines);
                // The background in use is marked with an icon.
                if (shownOption == backgroundChoice - 1 && shownMenu == 74) {
                    iconSprites.drawFrame(screenGraphics, 67, 118, 122);
                }

                screenGraphics.setClip(0, 0, 128, 149);
                // command bar
                screenGraphics.setColor(palette[18]);
                screenGraphics.fillRect(0, 0, 128, 19);
                screenGraphics.fillRect(0, 132, 128, 17);
                screenGraphics.setColor(palette[16]);
                screenGraphics.drawLine(0, 131, 129, 131);
            }
            screenGraphics.setColor(palette[16]);
            screenGraphics.drawLine(0, 19, 129, 19);
            fontNormal.drawText(screenGraphics, menuTitle, 64, 1, 5);
            // command buttons
            screenGraphics.setColor(16777215);
            drawSoftLabels(screenGraphics, strings[105], shownMenu != 38
                    && !isLocked ? strings[104] : null);

            transitioning = true;
            menuDirty = false;
            backgroundDirty = false;
        }

        // A locked background darkens the picture area and blinks its unlock condition, string 169
        // plus the option.
        if (shownMenu == 74 && isLocked) {
            // dim
            screenGraphics.setColor(palette[18]);
            screenGraphics.fillRect(0, 20, 128, 112);

            iconSprites.drawFrame(screenGraphics, 74, 58, 36);

            // blinking text
            if ((frameTick % 24) > 7) {
                fontNormal.drawMultilineText(screenGraphics, strings[169 + shownOption], 64, 74, 3);
            }
        }

        if (menuCaption != null) {
            screenGraphics.setClip(0, 0, 128, 149);
        }

        // dark bands at top and bottom
        screenGraphics.setClip(0, 0, 128, 149);
        screenGraphics.setColor(palette[18]);
        screenGraphics.fillRect(0, 0, 128, 27);
        screenGraphics.fillRect(0, 114, 128, 35);
        screenGraphics.setColor(palette[16]);
        screenGraphics.drawLine(0, 27, 129, 27);
        screenGraphics.drawLine(0, 113, 129, 113);
        // command buttons
        if (shownMenu == 38 || shownMenu == 110) {
            drawSoftLabels(screenGraphics, strings[105], null);
        } else {
            drawSoftLabels(screenGraphics, strings[105], shownMenu != 38
                    && !isLocked ? strings[104] : null);
        }

        if (menuTitle != null) {
            fontNormal.drawText(screenGraphics, menuTitle, 64, 13, 3);
        }
        if (menuCaption != null) {
            fontNormal.drawText(screenGraphics, menuCaption, 64, 132, 3);
            // The caption arrow cycles frames 60 to 62, changing every two frames.
            iconSprites.drawFrame(screenGraphics, 60 + (int) frameTick % 6 / 2, 64, 129);
        }
        // cleanup
        previewingFont = previewingGrid = false;
    }

    public final void drawSoftLabels(Graphics graphics, String cancelText, String okText) {
        String[] strings = labels;
        // Outside state 4 the labels 78 and 79 become 104 and 105, and those two are drawn as
        // icons 78 and 75 in the corners; other labels are drawn as text.
        if (stage != 4) {
            if (okText != null && okText.equals(strings[78])) {
                okText = strings[104];
            }
            if (cancelText != null && cancelText.equals(strings[79])) {
                cancelText = strings[105];
            }
        }
        fontNormal.selectColor(0);
        if (cancelText != null) {
            if (cancelText.equals(strings[104])) {
                iconSprites.drawFrame(graphics, 78, 9, 147);
            } else if (cancelText.equals(strings[105])) {
                iconSprites.drawFrame(graphics, 75, 9, 147);
            } else {
                fontNormal.drawText(graphics, cancelText, 2, 147, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        if (okText != null) {
            if (okText.equals(strings[104])) {
                iconSprites.drawFrame(graphics, 78, 126, 147);
            } else if (okText.equals(strings[105])) {
                iconSprites.drawFrame(graphics, 75, 126, 147);
            } else {
                fontNormal.drawText(graphics, okText, 126, 147, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }

    public final void drawSplash() {
        String[] strings = labels;
        drawingMenuList = true;
        // Puts the pointer animation under the list once.
        if (cursorSprite.animId != 18) {
            cursorSprite.setAnimId(18);
            cursorSprite.looping = true;
            cursorSprite.setPosition(64, 107);
        }
        countMenuItems();
        try {
            if (menuDirty) {
                if (backdropImage == null) {
                    backdropImage = Image.createImage("/splash.png");

                    System.gc();
                    transitioning = true;
                }

                if (splashSprite == null) {
                    splashSprite = new Sprite();

                    splashSprite.loadFromResource("/splash");

                    splashSprite.ensureImage(0, 0, -1, -1);

                    splashAnimator = new SpriteAnimator(splashSprite);
                    splashAnimator.setAnimId(0);
                    splashAnimator.setPosition(64, 81);
                    splashAnimator.looping = true;

                    System.gc();
                    transitioning = true;
                }
            }

        } catch (Exception e) {
            System.out.println("Error Run " + e);
            e.printStackTrace();
        }
        // Switches the caption font back to colour 11 after a game changed it.
        if (fontCaption.colorIndex != 0) {
            fontCaption.selectColor(11);
            fontCaption.ensureImage(0, 0, -1, -1);
            fontCaption.releaseImage(1);
            transitioning = true;
        }
        // full picture
        screenGraphics.setClip(0, 0, 128, 149);
        screenGraphics.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        splashAnimator.draw(0, 0, 0, true);

        screenGraphics.setClip(0, 86, 128, 47);
        int highlighted = selectedItem;
        // handle input scroll
        if ((0 != (keysPressed & 0x101)) && scrollOffset == 0) {
            scrollOffset = -4;
        }
        if ((0 != (keysPressed & 0x4002)) && scrollOffset == 0) {
            scrollOffset = 4;
        }
        if (scrollOffset > 2) {
            highlighted = selectedItem - 1;
        }
        if (scrollOffset < -2) {
            highlighted = selectedItem + 1;
        }
        for (int i = (scrollOffset == 0 ? -1 : -2); i < (scrollOffset == 0 ? 2 : 3); i++) {
            Sprite rowFont = (i == highlighted - selectedItem
                    ? fontNormal
                    : fontCaption);
            // selected entry
            if (i == highlighted - selectedItem) {
                rowFont.selectColor(0);
                rowIsSelected = true;
            } else {
                rowIsSelected = false;
            }

            // Adding menuItemCount keeps the index non-negative when the row offset is negative. For
            // example, with menuItemCount 5, selectedItem 0 and i = -1, the index is 4, the last entry.
            // menuItemCount must not be 0.
            int stringId = menuTable[currentMenu + 1 + (i + menuItemCount + selectedItem) % menuItemCount] & 0xff;
            String text = strings[stringId];
            if (currentMenu == 46 && stringId == 138) {
                text += ": " + (soundEnabled ? strings[139] : strings[140]);
            }
            int textX = 64;

            int textY = 107 + scrollOffset + i * 18 - (i > 0 ? 1 : 0);
            boolean scrollsSideways = false;
            if (stringId == 199 && moreGamesEnabled) {
                int stringWidth = fontNormal.getTextWidth(strings[199]);
                // the entry scrolls sideways when it does not fit
                scrollsSideways = (stringWidth >> 1) + (moreGamesSeen ? 0 : 24) >= 63;

                if (i == highlighted - selectedItem) {
                    if (!moreGamesSeen) {
                        if (frameTick % 8 < 4) {
                            iconSprites.drawFrame(screenGraphics, 81, (scrollsSideways ? 106 : 64 + (stringWidth >> 1) + 3), -4 + textY);
                        }
                    }
                    rowFont.selectColor(20);
                    if (scrollsSideways) {
                        endTime += fullRedraw ? -1 : 1;
                        if ((!fullRedraw) && (endTime - (stringWidth >> 1) >= 25) || (fullRedraw) && (endTime + (stringWidth >> 1) <= 103)) {
                            fullRedraw = !fullRedraw;
                        }
                        textX = (int) endTime;
                        screenGraphics.setClip(23, 80, 82, 57);
                    }

                } else {
                    endTime = 64;
                    fullRedraw = true;
                }
            }
            // Without moreGamesEnabled, entry 199 shows its neighbour's text: the previous entry
            // above the centre, the next one below it.
            if (!moreGamesEnabled) {
                if (stringId == 199) {
                    rowEntryIndex = currentMenu + 1 + (i + menuItemCount + selectedItem) % menuItemCount;
                    if (i == -1 || i == -2) {
                        text = strings[menuTable[rowEntryIndex - 1] & 0xff];
                    } else if (i == 1 || i == 2) {
                        text = strings[menuTable[rowEntryIndex + 1] & 0xff];
                    }
                }
            }

            rowFont.drawText(screenGraphics, text, textX, textY, 3);
            // marker beside entries that are not unlocked yet
            if ((i == highlighted - selectedItem) && ((stringId == 54 && (0 == (unlockMask & 0x2000))) || (stringId == 55 && (0 == (unlockMask & 0x4000))))) {
                iconSprites.drawFrame(screenGraphics, 74, 6, -6 + textY);
            }
        }

        fontNormal.selectColor(0);

        screenGraphics.setClip(0, 0, 128, 149);

        cursorSprite.draw(0, 0, 0, true);

        scrollOffset = scrollOffset / 2;

        drawSoftLabels(screenGraphics, currentMenu == 1
                ? null : strings[105], strings[104]);
        menuDirty = false;
        drawingMenuList = false;
    }

    public final void drawConfirmDialog(String question, String leftText, String rightText, int bannerColor) {
        screenGraphics.setClip(0, 0, 128, 149);
        screenGraphics.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setColor(0);
        for (int i = 0; i <= 149; i += 2) {
            screenGraphics.drawLine(0, i, 128, i);
        }
        drawBanner(64, 73, bannerColor);
        if (question != null) {
            fontNormal.drawMultilineText(screenGraphics, question, 64, 69, Graphics.HCENTER | Graphics.TOP);
        }
        if (leftText != null) {
            fontNormal.drawText(screenGraphics, leftText, 2, 135, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (rightText != null) {
            fontNormal.drawText(screenGraphics, rightText, 126, 135, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    public final void drawPreviewGrid() {
        Graphics g = screenGraphics;

        short[][] savedValues = board.cellValues;

        board.cellValues = previewValues;
        g.setClip(0, 19, 128, 113);

        byte savedStyle = gridStyle;
        if (shownMenu == 91) {
            gridStyle = (byte) shownOption;
            showGridLines = (gridStyle > 2);
            plainCells = ((gridStyle % 3) == 0);
        }

        // draw tiles
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                int state;
                if (previewValues[y][x] > 0) {
                    if (previewGivens[y][x] > 0) {
                        state = 1;
                    } else if (previewValues[y][x] != (previewGivens[y][x] & 0x1f)) {
                        state = 5;
                    } else {
                        state = 2;
                    }
                } else {
                    state = 0;
                }
                drawCell(g, y, x, state, true);
            }
        }
        if (shownMenu == 91) {
            gridStyle = savedStyle;
            showGridLines = (gridStyle > 2);
            plainCells = ((gridStyle % 3) == 0);
        }
        board.cellValues = savedValues;

    }

    public final void updateGame() {
        // The 0x100000 key only acts in phases 1, 3 (unless hintType is 1) and 8, and only while
        // undoState is non-zero. It swaps the stored value at (undoCol, undoRow) with the
        // board's value and moves the cursor there.
        if ((keysPressed & 0x100000) != 0 && undoState != 0
                && ((phase == 1 || phase == 3 && hintType != 1) || phase == 8)) {
            // drawSoftKeys runs only when markSlot first becomes 4, not on every repeat.
            if (pencilAllowed && markSlot != 4) {
                markSlot = 4;
                drawSoftKeys();
            }
            markSlot = 4;
            highlightLinked(cursorX, cursorY, false);
            cursorX = undoCol;
            cursorY = undoRow;
            highlightLinked(cursorX, cursorY, true);
            int storedValue = undoValue;
            int prevUndoState = undoState;
            undoValue = board.cellValues[cursorX][cursorY];
            undoState = 1;

            if (storedValue >= 0) {
                setCell(undoCol, undoRow, storedValue);
            } else {
                setCell(undoCol, undoRow, 0);
                setCell(undoCol, undoRow, storedValue);
            }

            // A repeated press toggles undoState between 1 and 2; any other non-zero value becomes
            // 1.
            if (prevUndoState == 1) {
                undoState = 2;
            }

            setPhase(storedValue < 0 ? 1 : 8);
            setCursorAnim(0, true);
        } else {
            if (phase == 10 && tutorialTexts[tutorialStep] >= 0) {
                updateScroll();
            }
            handleInput();
            if (level == 5) {
                updateTutorialStep();
            }

            updateState();
        }

        if ((keysPressed & 0x040000) != 0 && pencilAllowed) {
            drawSoftKeys();
        }

        if (phase != 9 && phase != 10) {
            refreshBoard();
        }
        if (level == 5 && phase == 10) {
            drawStepOverlay();
        }

        paintOverlay();

        if (phase != 9 && phase != 10) {
            if (phase != 1 || stage != 8) {
                drawCursor();
            }
        }
        if (keysPressed != 0) {
            lastInputTime = elapsedMillis;
        } else {
            // save after five seconds without input
            if ((elapsedMillis - lastInputTime) / 1000 > 5) {
                if (boardChanged) {
                    lastInputTime = elapsedMillis;
                    saveGame(2);
                    boardChanged = false;
                }
            }
        }

    }

  // Enters the given tutorial step, running its entry actions.
  public final void setTutorialStep(int step) {
    switch (step) {
      case 3:
      screenGraphics.setClip(columnX[0] - 4, rowY[0] - 4, 44, 44);
      screenGraphics.drawImage(boardImage, 0, 0, 20);
      screenGraphics.setClip(0, 0, 128, 149);
      highlightRegion(0, 0, 8, 8, 0, false, MARK_NONE);
      stepStartTime = elapsedMillis;
      break;
      case 10:
      case 18:
      screenGraphics.setClip(columnX[0] - 4, rowY[0] - 4, 121, 33);
      screenGraphics.drawImage(boardImage, 0, 0, 20);
      screenGraphics.setClip(0, 0, 128, 149);
      break;
      case 12:
      stepStartTime = elapsedMillis;
      break;
      case 22:
      setCell(2, 2, 1);
      drawCell(boardGraphics, 2, 2, 2, false);
      break;
      case 26:
      setCell(1, 2, 2);
      drawCell(boardGraphics, 1, 2, 2, false);
      break;
      case 29:
      setCell(0, 1, 9);
      drawCell(boardGraphics, 0, 1, 2, false);
      break;
      case 34:
      setCursorAnim(0, true);
      highlightLinked(cursorX, cursorY, true);
      setPhase(1);
      break;
      case 37:
      drawSoftKeyLabels(null, null, null, true);
      setPhase(1);
      break;
      case 39:
      if (confirmPending) {
        setTutorialStep(37);
        return;
      }
      confirmPending = true;
      break;
      case 40:
      // tutorialStep still holds the previous state during this switch, so this tests whether the
      // jump to 40 came from 39. States that redirect return early and let the nested call set
      // tutorialStep.
      if (tutorialStep == 39) {
        setTutorialStep(37);
        return;
      }
      break;
      case 41:
      if (confirmPending) {
        setTutorialStep(42);
        return;
      }
      confirmPending = true;
      break;
      case 43:
      drawSoftKeyLabels(null, null, null, true);
      setPhase(1);
      break;
      case 47:
      elapsedMillis = 0;
      break;
      default:
      break;
    }
    tutorialStep = step;
  }

  // Apply label lookup, auto-advance, and special prompt rules for the current tutorial step.
  public final void updateTutorialStep() {

    if (tutorialStep > 47) {
      return;
    }
    int entry = tutorialTexts[tutorialStep];
    int textId = entry & 0xff;
    int altTextId = (entry & 0xff00) >> 8;
    if (entry == -1) {
      dialogText = null;
    } else {
      dialogText = labels[textId];
    }
    // A new header restarts textScroll, so the timed key wait in phase 10 counts from when the
    // prompt appears.
    if (null != dialogText && stepChanged) {
      textScroll = 0;
      stepChanged = false;
    }
    switch (tutorialStep) {
      case 34:
      if (phase == 1 && cursorX == 0 && cursorY == 0) {
        setTutorialStep(tutorialStep + 1);
        setPhase(10);
      }
      break;
      case 37:
      if (cursorX != 0 || cursorY != 0 || phase == 2) {
        dirX = dirY = 0;
        cursorX = cursorY = 0;
        phase = 1;
      }
      if (phase == 10) {
        if (board.cellValues[cursorX][cursorY] == board.solution[cursorX][cursorY]) {
          setTutorialStep(40);
        } else {
          setTutorialStep(tutorialStep + 1);
        }
      }
      break;
      case 33:
      case 36:
      if (controlMode == 0) {
        dialogText = labels[altTextId];
      }
      break;
      case 43:
      if (phase == 1 && (cursorX > 2 || cursorY > 2)) {
        setTutorialStep(tutorialStep + 1);
        setPhase(10);
      }
      break;
      case 38:
      if (0 != keysPressed && phase == 10 && board.cellValues[cursorX][cursorY] != board.solution[cursorX][cursorY]) {
        setTutorialStep(37);
        stepChanged = true;
      }
      default:
      break;
    }
    if (tutorialStep < 44) {
      undoState = 0;
    }
  }

  // Pick a background tile that differs from the previous one and is enabled in the mask.
  public final void chooseBackground() {

    if (debugMode && backgroundChoice == 0) {
      bgIndex = 3;
    } else if (backgroundChoice > 0) {
      bgIndex = backgroundChoice - 1;
    } else {
      int previous = bgIndex;
      // Walks forward mod 13 from a random start until it finds a tile that differs from the
      // current one and whose bit is set in unlockMask. With unlockMask 127 only tiles 0–6
      // qualify. If no tile but the current one is enabled, this loop never ends.
      for (bgIndex = randomBelow(13); (previous == bgIndex || 0 == ((1 << bgIndex) & unlockMask)); bgIndex = (bgIndex + 1) % 13) {
        ;
      }
    }
  }

  // Load per-level art and board/UI state before a new scene begins.
  public final void loadGameStep(boolean newGame) {
    try {
      System.gc();
      switch (frameCounter) {
        case 10:
        splashAnimator = null; splashSprite = null;
        resetGame();
        fontNormal.setImageColor(1, 8);
        bodyFont.setImageColor(0, 8);
        elapsedMillis = 0;
        if (newGame) {
          if (level != 5 && level != 6) {
            saveGame(2);
          }
          board.setLevel(level);
          lastValue = -10000;
          hintsUsed = 0;
          enteredCells[0] = enteredCells[1] = enteredCells[2] = 0;
          correctCount = 0;
          elapsedMillis = 0;
          openCellsAtStart = board.emptyCount;
          switch (level) {
            case 1:
            score = 20;
            break;
            case 2:
            score = 10;
            break;
            case 3:
            score = 0;
            break;
            case 5:
            score = 100;
            break;
            default:
            score = 40;
            break;
          }
          // gamesStarted is indexed by level, so it needs at least five entries.
          if (level <= 4) {
            gamesStarted[level]++;
            saveGame(3);
          }
        } else {
          loadGameData(2);
        }
        hintStale = true;
        board.hintIndex = -1;
        // hintMarkerAllowed is off only for levels 3, 5, 6 and 7.
        if (level != 6 && level != 3 && level != 5 && level != 7) {
          hintMarkerAllowed = true;
        } else {
          hintMarkerAllowed = false;
        }
       break;

        case 30:
        fontCaption.selectColor(8);
        fontCaption.releaseImage(0);
        break;
        case 40:
        currentScene = new Sprite();
        currentScene.loadFromResource("/win");
        animator = new SpriteAnimator(currentScene);
        animator.setAnimId(0);
        animator.setPosition(64, 74);
        animator.looping = true;
        break;
        case 50:
        if (level == 5) {
          cursorY = cursorX = 4;
        } else {
          cursorY = cursorX = 0;
        }
        if (level == 5) {
          fullRedraw = false;
          pencilAllowed = false;
          setPhase(10);
        } else if (level == 6 || level == 7) {
          fullRedraw = true;
          pencilAllowed = false;
        } else if (level == 3) {
          fullRedraw = false;
          pencilAllowed = true;
        } else {
          fullRedraw = true;
          pencilAllowed = true;
        }
        chooseBackground();
        debugMode = false;
        backdropImage = null;
        System.gc();break;

        case 70:
        refreshBoard();
        setPhase(1);
        System.gc();
        
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Drops image and buffer references and empties the board. boardGraphics and boardImage
   * stay null until reassigned.
   */
  public final void resetGame() {
    solverDone = false;
    confirmPending = false;
    particlesReady = false;
    menuKeyEnabled = true;
    undoState = 0;
    markSlot = 4;
    openCellsAtStart = 0;
    score = 0;
    hintTime = 0;
    previousMenu = 0;
    boardGraphics = null;
    shownMenu = -1;
    boardImage = null;
    dirY = dirX = 0;
    hintType = 0;
    particleX = particleY = particleSpeed = null;
    particleDrift = null;
    byteBuffer = null;
    board.clear();
    System.gc();
  }

  // Write a value, count newly correct cells, and mark the board dirty.
  public final void setCell(int col, int row, int value) {
    lastValue = value;
    lastX = col;
    lastY = row;
    if (value < 0) {
      board.cellValues[col][row] = (short) value;
    }
    if (markSlot == 4 && value != 0) {
      int bit = col * 9 + row;
      // Bit index is col*9+row (0..80) across three ints. For example, col 8, row 8 gives 80,
      // which is word 2, bit 16. A cell adds to correctCount only when its first entry is its
      // solution value; the bits are cleared when a new game starts.
      if (board.solution[col][row] == value && (enteredCells[bit / 32] & (1 << (bit % 32))) == 0) {
        correctCount++;
      }
      enteredCells[bit / 32] |= 1 << (bit % 32);
    }
    if (markSlot != 4 && board.cellValues[col][row] <= 0) {
      board.setCandidate(col, row, value, markSlot);
    } else {
      board.setValue(lastX, lastY, value);
    }
    boardChanged = true;
    cellWritten = true;

  }

  public final void revealCell(int col, int row) {

    // Going through setCell keeps the correct-cell count current. Copying into givenValues makes
    // the cell fixed, so input paths reject further edits.
    setCell(col, row, (byte) board.solution[col][row]);
    board.givenValues[col][row] = board.solution[col][row];
  }

  // Switch input modes and prepare board state for that mode.
  public final void setPhase(int newPhase) {
    switch (newPhase) {
      case 1:
      if (cellWritten) {
        cellWritten = false;
        hintStale = true;
      }
      if (phase == 8) {
        if (level == 5 && tutorialStep == 37 && board.cellValues[cursorX][cursorY] != 0) {
          refreshBoard();
          setPhase(10);
          return;
        } else {
          int delayedCount = board.delayedCount;
          // Replays each pending cell: the queue must have room for pendingCount plus delayedCount
          // entries.
          for (int index = 0; index < delayedCount; index++) {
            board.pendingCells[board.pendingCount++] = board.delayed[index * 2];
            board.removeDelayed(index);
          }
        }
      } else if (phase == 7 && stage != 8 || hintType == 1) {
        if (hintType == 1) {
          markSlot = 4;
        }
        drawSoftKeys();
      }
      hintType = 0;
      pickedDigit = 5;
      dirX = dirY = 0;
      break;
      case 3:
      if (level == 5 && tutorialStep == 34) {
        keysPressed = 0;
        setTutorialStep(tutorialStep - 1);
        setPhase(10);
        return;
      }
      setCursorAnim(2 == controlMode ? 12 : 16, true);
      break;
      case 7:
      dirX = dirY = 0;
      animStep = 1;
      markSlot = 4;
      break;
      case 2:
      if (level == 5 && (tutorialStep == 33 || tutorialStep == 32)) {
        cursorY = cursorX = 0;
        dirX = dirY = 0;
        return;
      }
      animStep = 3;
      break;
      case 10:
      dialogFrame = 0;
      break;
      case 8:
      hintTime = 0;
      // markSlot 0..2 steps forward and returns to value entry instead of staying in phase 8.
      if (markSlot <= 2) {
        markSlot += 1;
        setPhase(3);
        return;
      }
      if (markSlot == 3) {
        // Soft keys are drawn as if in normal mode, then markSlot 3 is restored.
        markSlot = 4;
        drawSoftKeys();
        markSlot = 3;
      }
      break;
      default:
      break;
    }
    phase = newPhase;
  }

  public final void saveUndo() {
    if (markSlot == 4 || markSlot == 0) {
      undoState = 1;
      undoCol = cursorX;
      undoRow = cursorY;
      undoValue = board.cellValues[cursorX][cursorY];
    }
  }

  // Process one frame of gameplay, animation, hint, and full-screen board actions.
  public final void handleInput() {
    switch (phase) {
      case 1:
      setCursorAnim(0, true);
      boolean arrowsOnly;
      markSlot = 4;
      menuKeyEnabled = true;
      // markSlot was just set to 4, so this always yields 0, which enters the alternate entry
      // mode.
      if (pencilAllowed && (keysPressed & 262144) != 0) {
        if (board.givenValues[cursorX][cursorY] <= 0) {
          markSlot = (markSlot + 1) % 5;
          setPhase(3);
        } else {
          setCursorAnim(11, true);
          setPhase(8);
        }
      } else {
        // When controlMode is nonzero, bits 256/16384/1024/4096 also move the cursor. Hence the 21775
        // mask below, which is 15|256|1024|4096|16384.
        arrowsOnly = controlMode == 0;
        if ((keysHeld & (1 | (arrowsOnly ? 0 : 256))) != 0) {
          dirY = -1;
          cursorY = (cursorY + 8) % 9;
        } else if ((keysHeld & (2 | (arrowsOnly ? 0 : 16384))) != 0) {
          dirY = 1;
          cursorY = (cursorY + 1) % 9;
        } else if ((keysHeld & (4 | (arrowsOnly ? 0 : 1024))) != 0) {
          dirX = -1;
          cursorX = (cursorX + 8) % 9;
        } else if ((keysHeld & (8 | (arrowsOnly ? 0 : 4096))) != 0) {
          dirX = 1;
          cursorX = (cursorX + 1) % 9;
        }
        if ((keysHeld & (arrowsOnly ? 15 : 21775)) != 0) {
          setPhase(2);
        } else if ((keysPressed & 65536) != 0) {
          if (level == 5 && tutorialStep == 34) {
            setTutorialStep(tutorialStep - 1);
            setPhase(10);
            keysPressed = 0;
          } else {
            if (board.givenValues[cursorX][cursorY] <= 0) {
              saveUndo();
              setCursorAnim(10, false);
              setCell(cursorX, cursorY, 0);
            } else {
              setCursorAnim(11, true);
            }
            setPhase(8);
          }
        } else if (arrowsOnly) {
            if ((keysPressed & 130944) == 0) {
            } else if (board.givenValues[cursorX][cursorY] > 0) {
              setCursorAnim(11, true);
              setPhase(8);
            } else if ((keysPressed & (keysPressed - 1)) == 0) {
              setPhase(3);
              handleInput();

            }

        } else if ((keysPressed & 2064) == 0) {

        } else {
          if ((board.cellValues[cursorX][cursorY] != 0 || board.givenValues[cursorX][cursorY] < 0) && board.cellValues[cursorX][cursorY] != board.givenValues[cursorX][cursorY]) {
            saveUndo();
            setCell(cursorX, cursorY, 0);

            setPhase(3);


          } else {
            if (board.givenValues[cursorX][cursorY] > 0) {
              setCursorAnim(11, true);

              setPhase(8);


            } else {
              setPhase(3);
            }
          }
        }
      }
      break;
      case 2:
      animStep--;
      if (animStep == 0) {
        if (hintType != 3) {
          highlightShifted(cursorX, cursorY);
        }
        setPhase(1);
      }
      cursorSprite.setPosition(columnX[cursorX] - 3 * dirX * animStep, rowY[cursorY] - 3 * dirY * animStep);
      break;
      case 3:
      if (hintType == 1 && (keysPressed & 1048576) != 0) {
        setPhase(1);
      }
      if ((keysPressed & 262144) != 0 && pencilAllowed) {
        markSlot = markSlot == 4 ? 0 : 4;
        if (markSlot == 4) {
          setPhase(1);
        } else {
          setCursorAnim(2 == controlMode ? 12 : 16, true);
        }

      } else {
        lastValue = -10000;
        if (controlMode == 2) {
          if ((keysPressed & 65536) != 0) {
            markSlot = 4;

            if (pencilAllowed) {
              setPhase(1);
              drawSoftKeys();
            }
          }
          if ((keysPressed & 1028) != 0) {

            pickedDigit += 9;

          }
          if ((keysPressed & 4104) != 0) {

            pickedDigit += 1;

          }
          pickedDigit %= 10;
          if ((keysPressed & 2064) == 0) {

          } else if (pickedDigit == 0 && markSlot >= 4) {

            setPhase(1);

          } else {
            saveUndo();
            setCell(cursorX, cursorY, 0);
            setCell(cursorX, cursorY, pickedDigit);

            setCursorAnim(9, false);

            setPhase(8);

          }
        } else if ((keysPressed & 65408) == 0) {
          if ((keysPressed & 65536) != 0) {
            if (controlMode == 0 || markSlot != 4) {
              saveUndo();
              setCursorAnim(10, false);
              setCell(cursorX, cursorY, 0);

            }
            setPhase(8);
          }
        } else {
          int digit;
          // Requires a single key press that maps to a value; pressedDigit must return more than 0.
          if ((keysPressed & (keysPressed - 1)) == 0 && (digit = pressedDigit()) > 0) {
            saveUndo();
            if (controlMode == 0 || markSlot != 4) {
              setCell(cursorX, cursorY, 0);
            }
            setCell(cursorX, cursorY, digit);
            setCursorAnim(9, false);
            setPhase(8);
          }
        }
      }
      break;
      default:
      break;
      case 8:
      // Phase 8 ends early once the cursor animation has finished and nothing is queued, or when
      // not in markSlot 4. hintType 2 always stays for the timer.
      if ((cursorSprite.finished && board.delayedCount == 0) || markSlot != 4) {
        if (hintType == 2) {
        } else {
          setPhase(1);
          break;
        }
      }
      if ((keysPressed == 0 || tutorialStep == 37) && hintTime++ != 26) {
      } else {
        setPhase(1);
        if (keysPressed != 0 && tutorialStep != 37) {
          handleInput();
        }

      }
      break;
      case 7:
      if (hintType == 2) {
        hintTime += 1;
      } else {
        if (1 == animStep) {
          // Only open (non-given) cells already holding the correct value get locked as given.
          if (board.cellValues[cursorX][cursorY] == board.solution[cursorX][cursorY] && board.givenValues[cursorX][cursorY] == 0) {
            revealCell(cursorX, cursorY);
          }
        } else if (0 == animStep) {
          cursorX = (cursorX + 1) % 9;

          cursorY = cursorX == 0 ? cursorY + 1 : cursorY;

          dirX = 1;
          animStep = 2;
          if (cursorY >= 9) {
            cursorX = cursorY = 0;
            if (stage == 7) {
              setCursorAnim(0, true);

              highlightLinked(0, 0, true);

            }
            if (level == 7) {
              level = 8;
              hintStale = true;
              hintMarkerAllowed = true;
              hintsUsed = 0;
              enteredCells[0] = enteredCells[1] = enteredCells[2] = 0;
              correctCount = 0;
              elapsedMillis = 0;
              openCellsAtStart = board.emptyCount;
              pencilAllowed = true;
              iconSprites.drawFrame(boardGraphics, 32, 75, 0);
            }
            setPhase(1);
            if (stage == 7) {
              menuKeyEnabled = true;
              fullRedraw = true;
              pencilAllowed = true;
              drawSoftKeys();
            }
          }
        }
        --animStep;
      }
      break;
      case 9:
      fullRedraw = false;
      menuKeyEnabled = false;
      boolean ownPuzzle = level == 7;
      if (!hasClashes && (!ownPuzzle || 0 != board.emptyCount)) {
        undoState = 0;
        if (solverDone) {
          if (0 == dialogFrame) {
            refreshBoard();
          }
          // One solution selects label 162 and more than one selects 99. Leaving requires key bit
          // 524288, or 2064 once textScroll reaches textScrollMax minus 4.
          if (board.solutionCount >= 1 && !ownPuzzle) {
            updateScroll();
            dialogText = labels[1 == board.solutionCount ? 162 : 99];
            drawDialog(boardImage, null, poseTalk, styleMessage);
            drawSoftLabels(screenGraphics, null, labels[104]);
            drawSoftKeyLabels(null, null, null, false);
            if ((524288 & keysPressed) == 0) {
              if ((2064 & keysPressed) == 0 || textScroll < textScrollMax - 4) {
                break;
              }
            }
            textScrollMax = 0;
            textScroll = 0;
            board.emptyCount = 0;
            changeState(8);
            return;
          } else if (1 == board.solutionCount && ownPuzzle) {
            cursorX = cursorY = 0;
            hintType = 3;
            setPhase(7);
            return;
          }
          dialogText = labels[188];
          if (board.solutionCount > 1 && ownPuzzle) {
            dialogText = labels[187];
          } else if (board.solutionCount == 0) {
            dialogText = labels[188];
          }
          updateScroll();
          drawDialog(boardImage, null, poseTalk, styleMessage);
          drawSoftLabels(screenGraphics, null, labels[104]);
          if ((keysPressed & 526352) != 0) {
            solverDone = false;
            fullRedraw = true;
            setPhase(1);
            return;
          }
        } else {
          solverDone = board.solveStep();
          updateScroll();
          dialogText = labels[97];
          drawDialog(boardImage, labels[98], poseTalk, styleMessage);
          if (solverDone) {
            inputLocked = false;
            dialogFrame = 0;
            return;
          }
        }
      } else {
        updateScroll();
        if (ownPuzzle && 0 == board.emptyCount) {

          dialogText = labels[192];
        } else {
          dialogText = ownPuzzle ? labels[188] : labels[95];
        }
        drawDialog(boardImage, labels[96], poseTalk, styleMessage);
        drawSoftLabels(screenGraphics, null, labels[104]);
        if ((keysPressed & 526352) != 0) {
          fullRedraw = true;
          setPhase(1);
        }
      }
      break;
      case 10:
      if (tutorialStep == 3 || tutorialStep == 12) {
        // States 3 and 12 stamp stepStartTime on entry and move on after 3000 ms of elapsedMillis.
        if (elapsedMillis - stepStartTime >= 3000L) {
          hintTime = 0;
          setTutorialStep(tutorialStep + 1);
          inputLocked = false;
          dialogFrame = 0;
          transitioning = true;
        }
      } else if (textScroll >= textScrollMax && (keysPressed & ~0x80000) != 0) {
        textScroll = 0;
        keysHeld = 0;
        // After state 47, tutorialStep becomes 48, which updateTutorialStep ignores, and normal play
        // begins.
        if (tutorialStep < 47) {
          setTutorialStep(tutorialStep + 1);
          inputLocked = false;
          dialogFrame = 0;
        } else {
          tutorialStep += 1;
          setPhase(1);
          fullRedraw = true;
          pencilAllowed = true;
          hintMarkerAllowed = true;
          hintStale = true;
          drawSoftKeys();
          iconSprites.drawFrame(boardGraphics, 32, 75, 0);
        }
        stepChanged = true;
        textScroll = 0;
      }
      break;
    }
  }
  
  // Redraw every cell as given, entered, locked, candidate or empty.
  public final void drawBoard(boolean animate) {

    for (int col = 0; col < 9; col++) {
      for (int row = 0; row < 9; row++) {
        if (board.givenValues[col][row] > 0) {
          drawCell(boardGraphics, col, row, 1, animate);
        } else if (board.cellValues[col][row] > 0) {
          int bit = row * 9 + col;
          // errorMarks is indexed as row*9+col here. For example, col 2, row 1 gives bit 11 of
          // word 0. Error-marked cells get style 5, except on level 3.
          if ((Board.errorMarks[bit / 32] & (1 << (bit % 32))) == 0 || level == 3) {
            drawCell(boardGraphics, col, row, 2, animate);
          } else {
            drawCell(boardGraphics, col, row, 5, animate);
          }
        } else if (board.cellValues[col][row] < 0) {
          drawCandidates(col, row);
        } else if (board.givenValues[col][row] == 0) {
          drawCell(boardGraphics, col, row, 0, animate);
        }
      }
    }
  }

    public final void setCursorAnim(int animId, boolean looping) {

        // Below markSlot 4, animation 9 does nothing, and animations 16 and 12 become animation ids offset by
        // markSlot, counting up from 20 and from 24.
        if (markSlot < 4) {

            if (animId == 9) {
                return;
            } else if (animId == 16) {
                animId = 20 + markSlot;
            } else if (animId == 12) {
                animId = 24 + markSlot;
            }

        }

        if (animId == 9) {
            startPlayer(Board.lastWriteClashed && level != 3 ? 9 : 6);
        } else if (animId == 11) {
            startPlayer(5);
        } else if (animId == 10) {
            // Key 10 plays and animates only in markSlot 4.
            if (markSlot != 4) {
                return;
            }
            startPlayer(7);
        }

        cursorSprite.looping = looping;
        // The cursor animation, shown on the current cursor cell.
        cursorSprite.setAnimId(animId);
        cursorSprite.setPosition(columnX[cursorX], rowY[cursorY]);

    }

    public final void updateState() {

        switch (hintType) {
            case 1:
                menuKeyEnabled = false;
                break;
            case 2:
                if (hintTime == 39) {
                    highlightLinked(cursorX, cursorY, true);
                    setPhase(1);
                    return;
                }
                break;
            case 3:
                if (messageTimer-- == 0) {
                    messageTimer = 40;
                    return;
                }
                break;
            default:
                break;
        }

    }

    public final void drawStatus() {

        screenGraphics.setClip(0, 0, 128, 149);

        fontNormal.selectColor(8);

        if (level != 7) {
            fontNormal.drawText(screenGraphics, formatTime(elapsedMillis / 1000), 88, 0, 20);
        }

        fontNormal.drawText(screenGraphics, labels[135] + ":" + board.emptyCount, 8, 0, 20);
        fontNormal.selectColor(0);

    }

    public final void drawSoftKeys() {

        // Level 5 shows no soft keys until tutorialStep reaches 42.
        if ((level == 5) && (tutorialStep < 42)) {
            return;
        }

        String[] softKeys = new String[3];

        if (boardImage != null) {

            boardGraphics = boardImage.getGraphics();

            if (level == 6) {

                softKeys[0] = labels[106];
                softKeys[1] = null;
                softKeys[2] = "0:";

            } else if (level == 7) {

                softKeys[0] = "*: " + labels[185];
                softKeys[1] = null;
                softKeys[2] = "0:";

            } else {

                if (fullRedraw) {
                    softKeys[0] = "*:";
                }

                if (pencilAllowed) {
                    softKeys[1] = "#:";
                }

                softKeys[2] = "0:";

            }

            if ((level == 5) && (tutorialStep < 42)) {
                softKeys[2] = null;
            }

            drawSoftKeyLabels(softKeys[0], softKeys[1], softKeys[2], true);

            int i = 0;

            if (level == 6) {
                i = 2;
            }

            for (; i < 3; i++) {

                int dx = 0;

                if (softKeys[i] != null) {

                    if (softKeys[i].equals("*:")) {

                        iconSprites.drawFrame(boardGraphics, 68, 30, 141);

                    } else if (softKeys[i].equals("#:")) {

                        int frame = (markSlot == 4) ? 69 : 70;
                        dx = 1 + ((level == 3) ? 24 : 54);
                        dx += 12;
                        iconSprites.drawFrame(boardGraphics, frame, dx, 141);

                    } else if (softKeys[i].equals("0:")) {

                        dx = (level == 3) ? 80 : 90;
                        dx += 12;
                        iconSprites.drawFrame(boardGraphics, 71, dx, 141);

                    }

                }

            }

        }

    }

    public final void drawSoftKeyLabels(final String leftText, final String middleText, final String rightText, final boolean withMenuIcon) {

        boardGraphics.setClip(0, 129, 128, 20);
        boardGraphics.drawImage(backdropImage, 0, 0, 20);

        boardGraphics.setClip(0, 0, 128, 149);
        fontNormal.selectColor(8);

        if (leftText != null) {
            fontNormal.drawText(boardGraphics, leftText, 18, 133, 20);
        }

        if (middleText != null) {
            fontNormal.drawText(boardGraphics, middleText, (stage == 8) ? 64 : (level == 3) ? 24 : 54, 133, 0x10 | ((stage == 8) ? 1 : 4));
        }

        if (rightText != null) {
            fontNormal.drawText(boardGraphics, rightText, (level == 3) ? 80 : 90, 133, 20);
        }

        if (withMenuIcon) {
            drawMenuKeyIcon(boardGraphics);
        }

        fontNormal.selectColor(0);

    }

    public final void drawMenuKeyIcon(Graphics g) {

        g.setClip(0, 0, 128, 149);

        iconSprites.drawFrame(g, 35, 126, 147);

    }

    public final void paintOverlay() {

        screenGraphics.setClip(0, 0, 128, 149);

        if ((tutorialStep == 21) || ((tutorialStep >= 33) && (tutorialStep <= 34))) {
            iconSprites.drawFrame(screenGraphics, ((frameTick & 0xf) > 7) ? 33 : 34, columnX[(tutorialStep == 21) ? 2 : 0], rowY[(tutorialStep == 21) ? 2 : 0]);
        }

        if ((tutorialStep == 34) || (tutorialStep == 37)) {

            String str;

            screenGraphics.setClip(8, 132 - (Sprite.font.getHeight() / 2) + 2, 112, 149);

            if (tutorialStep == 34) {
                str = labels[193];
                if ((controlMode == 1) || (controlMode == 2)) {
                    str = labels[194];
                }
            } else {
                str = labels[164];
            }

            // The returned width is discarded; the branch below reads Sprite.textWidth instead.
            fontNormal.getTextWidth(str);

            int x;

            // Text wider than the bar scrolls across it; shorter text is centred
            if (Sprite.textWidth > 112) {
                x = 120 - (((++dialogFrame) >> 1) * 6) % (128 + Sprite.textWidth);
            } else {
                x = 64 - (Sprite.textWidth / 2);
            }

            fontNormal.selectColor(8);
            fontNormal.drawText(screenGraphics, str, x, 137, 6);
            fontNormal.selectColor(0);

            screenGraphics.setClip(0, 0, 128, 149);
            drawMenuKeyIcon(boardGraphics);

        }

        switch (hintType) {
            case 3:

                if (messageTimer == 39) {

                    boardGraphics.setClip(0, 0, 128, 149);
                    drawSoftKeyLabels(null, null, null, false);
                    fontNormal.selectColor(8);
                    fontNormal.drawText(boardGraphics, labels[61], 10, 132, 20);
                    fontNormal.selectColor(0);

                } else if (messageTimer == 20) {

                    drawSoftKeyLabels(null, null, null, false);

                }
                break;
            default:
                break;
        }

        // The status line is hidden in phase 9 and during hintType 1. On level 5 it is also
        // hidden until tutorialStep passes 47, unless stage is 8.
        if (phase != 9 && (level != 5 || stage == 8 || tutorialStep > 47) && hintType != 1) {
            drawStatus();
        }

        if ((undoState != 0) && (stage == 7) && (hintType != 1) && (phase != 9)) {
            iconSprites.drawFrame(screenGraphics, (undoState == 1) ? 72 : 73, 1, 141);
        }

    }

    public final void drawCellWithMark(Graphics g, int col, int row, boolean marked) {

        if (plainCells) {
            // In plainCells the mark is ignored and digits always use colour 8.
            drawCellNumber(g, col, row, 8);
        } else {
            drawCellNumber(g, col, row, marked ? 8 : 14);
        }

    }

    public final void drawCellNumber(Graphics g, int col, int row, int color) {

        fontTheme.selectColor(color);

        if (board.cellValues[col][row] <= 0) {
            return;
        }

        fontTheme.drawText(g, String.valueOf(board.cellValues[col][row]), 1 + columnX[col] + 5, rowY[row] + 5, 3);

    }

    public final void drawCandidates(int col, int row) {

        final int c0 = board.getCandidate(col, row, 0);
        final int c1 = board.getCandidate(col, row, 1);
        final int c2 = board.getCandidate(col, row, 2);
        final int c3 = board.getCandidate(col, row, 3);

        int x = columnX[col];
        int y = rowY[row];

        boardGraphics.setColor(0xff0000);

        drawCell(boardGraphics, col, row, 0, false);

        if (c0 != 0) {
            fontCaption.drawText(boardGraphics, String.valueOf(c0), x + 3, y, Graphics.TOP | Graphics.HCENTER);
        }

        if (c1 != 0) {
            fontCaption.drawText(boardGraphics, String.valueOf(c1), x + 8, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (c2 != 0) {
            fontCaption.drawText(boardGraphics, String.valueOf(c2), x + 3, y + 6, Graphics.TOP | Graphics.HCENTER);
        }
        if (c3 != 0) {
            fontCaption.drawText(boardGraphics, String.valueOf(c3), x + 8, y + 6, Graphics.TOP | Graphics.HCENTER);
        }

        boardGraphics.setClip(0, 0, 128, 149);

    }

    public final void drawGrid(final Graphics g) {

        int oldColor = g.getColor();

        g.setColor(0);
        int px = 8;
        int py = 15;

        for (int i = 0; i < 10; i++) {

            g.fillRect(8, py, 113, lineWidths[i]);
            g.fillRect(px, 15, lineWidths[i], 113);

            px += 11 + lineWidths[i];
            py += 11 + lineWidths[i];

        }

        g.setColor(oldColor);

    }

    public final void drawCell(Graphics g, int col, int row, int type, boolean marked) {

        if ((level == 3) && (type == 5)) {
            type = 2;
        }

        int color = -1;

        if (!plainCells) {
            switch (type) {
                case 0:
                case 2:

                    // Types 0 and 2 get palette colour 0 unless gridStyle % 3 is 2, in which case
                    // the background shows through.
                    if (gridStyle % 3 != 2) {
                        color = 0;
                    }
                    break;
                case 1:
                    color = 13;
                    break;
                case 3:

                    color = 5;
                    break;
                case 4:
                    color = 6;
                    break;
                case 5:
                    color = 1;
                    break;
                default:
                    break;
            }

        }

        int c = 0x86FFFFFF;

        if (color != -1) {
            c = palette[color];
        }

        g.setClip(columnX[col], rowY[row], 11, 11);

        // Without a palette colour the cell shows the background image
        if (color == -1) {
            g.drawImage(backdropImage, 0, 0, 20);
        } else {
            g.setColor(c);
            g.fillRect(columnX[col], rowY[row], 11, 11);
        }

        if (!showGridLines) {
            g.drawImage(blockFrameImage, columnX[(col / 3) * 3] - 1, rowY[(row / 3) * 3] - 1, 20);
        }

        if (board.cellValues[col][row] > 0) {

            if (type != 0) {

                if (plainCells) {

                    // In plainCells the digit colour carries the type instead of the cell fill: 9
                    // for type 1, 10 for type 5, and 8 otherwise.
                    int highlight = 8;

                    switch (type) {
                        case 1:
                            highlight = 9;
                            break;
                        case 5:
                            highlight = 10;
                            break;
                        default:
                            break;
                    }

                    drawCellNumber(g, col, row, highlight);

                } else {
                    drawCellWithMark(g, col, row, marked);
                }

            }

        }

    }

    public final void drawCellState(Graphics g, int col, int row, int type) {

        if (board.cellValues[col][row] < 0) {

            drawCandidates(col, row);

        } else {

            boolean related = (col == cursorX) || (row == cursorY) || ((col / 3 == cursorX / 3) && (row / 3 == cursorY / 3));

            if(level == 4) {
                related |= (col == row && cursorX == cursorY) || ((col + row == 8) && (cursorX + cursorY == 8));
            }
            
            drawCell(g, col, row, type, related);

        }
    }

    public final void highlightLinked(int col, int row, boolean marked) {

        if (plainCells) {
            return;
        }

        boardGraphics.setClip(0, 0, 128, 149);

        for (int i = 0; i < 9; i++) {

            if (col != i) {
                drawCellWithMark(boardGraphics, i, row, marked);
            }
            if (row != i) {
                drawCellWithMark(boardGraphics, col, i, marked);
            }
            drawCellWithMark(boardGraphics, ((col / 3) * 3) + (i % 3), ((row / 3) * 3) + (i / 3), marked);

            if (level == 4) {
                if ((col == row) || !marked) {
                    drawCellWithMark(boardGraphics, i, i, marked);
                }
                if ((col + row == 8) || !marked) {
                    drawCellWithMark(boardGraphics, i, 8 - i, marked);
                }

            }
            
        }

    }

    public final void highlightShifted(int x, int y) {

        if (plainCells) {
            return;
        }

        if ((dirX == 0) && (dirY == 0)) {
            return;
        }

        // Previous cursor cell, one step back against the move and wrapping on the 9-wide board.
        // Adding 9 keeps the operand non-negative for steps of -1..1, so x=0 with dirX=1 gives
        // prevX=8.
        int prevX = (x + 9 - dirX) % 9;
        int prevY = (y + 9 - dirY) % 9;

        int blockX = (x / 3) * 3;
        int blockY = (y / 3) * 3;
        int prevBlockX = (prevX / 3) * 3;
        int prevBlockY = (prevY / 3) * 3;

        boardGraphics.setClip(0, 0, 128, 149);

        for (int i = 0; i < 9; i++) {

            if (dirY != 0 && (i < blockX || i >= blockX + 3)) {
                drawCellWithMark(boardGraphics, i, y, true);
                drawCellWithMark(boardGraphics, i, prevY, false);
            }
            if (dirX != 0 && (i < blockY || i >= blockY + 3)) {
                drawCellWithMark(boardGraphics, x, i, true);
                drawCellWithMark(boardGraphics, prevX, i, false);
            }
            if ((blockX != prevBlockX) || (blockY != prevBlockY)) {

                int tx = blockX + (i % 3);
                int ty = blockY + (i / 3);
                int prevTx = prevBlockX + (i % 3);
                int prevTy = prevBlockY + (i / 3);
                if (!(tx == x && ty == y)) {
                    drawCellWithMark(boardGraphics, tx, ty, true);
                }
                if ((prevTx != x) && (prevTy != y)) {
                    drawCellWithMark(boardGraphics, prevTx, prevTy, false);
                }
            }

        }

        if (level == 4) {

            boolean onDiagonal;
            boolean onAntiDiagonal;

            onDiagonal = (x == y);
            onAntiDiagonal = (x + y == 8);

            for (int i = 0; i < 9; i++) {

                if (i != x) {
                    if (i != y) {
                        if ((i / 3 != x / 3) || (i / 3 != y / 3)) {
                            drawCellWithMark(boardGraphics, i, i, onDiagonal);
                        }
                    }

                    if (8 - i != y) {
                        if ((i / 3 != x / 3) || ((8 - i) / 3 != y / 3)) {
                            drawCellWithMark(boardGraphics, i, 8 - i, onAntiDiagonal);
                        }
                    }

                }

                if (onDiagonal || onAntiDiagonal) {
                    drawCellWithMark(boardGraphics, 4, 4, true);
                }

            }

        }

    }

    public final void updateScroll() {

        if (!inputLocked) {

            if (keysPressed != 0) {
                keysPressed = 0;
                inputLocked = true;
            }

        }

        // Steps of 28 toward 0 or textScrollMax. The check comes before the step, so textScroll can end
        // up to 27 below 0 or past textScrollMax (textScrollMax 50 gives 0, 28, 56). Reaching textScrollMax
        // clears the keys.
        if (textScrollMax > 0) {

            if ((keysPressed & 0x101) != 0) {

                if (textScroll > 0) {
                    textScroll -= 28;
                }

            }

            if ((keysPressed & 0x4812) != 0) {

                if (textScroll < textScrollMax) {
                    textScroll += 28;
                    if (textScroll >= textScrollMax) {
                        keysPressed = 0;
                    }
                }

            }

        }

    }

    public final void drawBoard() {

        screenGraphics.setColor(palette[18]);
        screenGraphics.fillRect(0, 0, 128, 149);

        screenGraphics.setColor(0x0021A5C6);

        if (frameCounter == 10) {
            fontTheme.setImageColor(4, 0);
        }

        for (int i = 0; i < 9; i++) {
            screenGraphics.fillRect(columnX[3 + (i % 3)], rowY[3 + (i / 3)], 11, 11);
        }

        drawSoftLabels(screenGraphics, null, labels[111]);

        final int start = frameCounter / 10;

        if (frameCounter > 0) {

            for (int i = 1; i <= start; i++) {

                screenGraphics.setColor(palette[16]);
                screenGraphics.fillRect(columnX[3 + ((i - 1) % 3)], rowY[3 + ((i - 1) / 3)], 11, 11);

                fontTheme.selectColor(0);
                fontTheme.drawText(screenGraphics, String.valueOf(i), columnX[3 + ((i - 1) % 3)] + 1 + 5, rowY[3 + ((i - 1) / 3)] + 5, 3);

            }

        }

        if (frameCounter == 90) {
            fontTheme.setImageColor(4, -1);
        }

    }

    public final void drawBanner(int y, int height, int color) {

        screenGraphics.setColor(color);
        // Fills only the rows strictly between the two white lines at i and i + height.
        screenGraphics.fillRect(0, y + 1, 128, height - 1);

        screenGraphics.setColor(palette[0]);
        screenGraphics.drawLine(0, y, 128, y);
        screenGraphics.drawLine(0, y + height, 128, y + height);
        
    }

    public final void drawDialog(Image image, String title, int pose, int style) {
        int lineCount = 1;
        if (dialogText == null) {
            textScroll = textScrollMax = 0;
        } else {
            // a "^^" pair starts a new line
            for (int i = 0, state = 0; i < dialogText.length(); i++) {
                if (state == 2) {
                    state = 0;
                    lineCount++;
                }
                if (dialogText.charAt(i) == '^') {
                    if (state == 0) {
                        state = 1;
                    } else
                        state = 2;
                } else {
                    state = 0;
                }
            }
            if (lineCount > 3)
                textScrollMax = 14 * ((lineCount / 2 - 1) * 2);
            else
                textScrollMax = 0;
        }
        screenGraphics.setClip(0, 0, 128, 149);
        // With style styleHint and the cursor in row 4 or lower, the box's bottom edge moves up
        // from 135 to 61.
        boolean textDone = false;
        int bottom = style == styleHint && cursorY > 3 ? 61 : 135, boxX = style == styleTutorialRight ? 9 : 4;
        int titleY = bottom - Sprite.textHeight - 1, labelY = titleY + 2, bannerHeight = Sprite.textHeight + 3, textHeight = Sprite.textHeight, blockWidth = Sprite.textWidth + 4;
        if (title != null) {
            // The return value is unused. The call feeds the Sprite.textHeight and
            // Sprite.textWidth values read just after, so keep it ahead of them.
            fontNormal.getTextWidth(title);
            titleY = bottom - Sprite.textHeight;
            labelY = titleY + 2;
            bannerHeight = Sprite.textHeight + 1;
        }
        if (dialogText != null) {
            bodyFont.getTextWidth(dialogText);
            textHeight = Sprite.textHeight;
            blockWidth = Sprite.textWidth + 4;
        }
        if (stage == 9) {
            titleY = 1;
            bannerHeight = bottom;
        }
        int boxWidth = style == styleTutorial || style == styleTutorialRight ? 96 : 118;
        if (style == styleTutorial)
            boxX = 2;
        else if (style == styleTutorialRight)
            boxX = 29;
        // Text appears 5 characters per frame. A 23-character text is fully shown when dialogFrame
        // reaches 5, because 25 >= 23.
        if (dialogText != null)
            textDone = dialogFrame * 5 >= dialogText.length();
        // Only the first frame repaints the whole backdrop. For style styleTutorial, later frames
        // repaint just the lower-right quarter.
        if (dialogFrame == 0) {
            if (image != null)
                screenGraphics.drawImage(image, 0, 0, Graphics.LEFT|Graphics.TOP);
        } else if (style == styleTutorial && image != null) {
            screenGraphics.setClip(64, 74, 64, 74);
            screenGraphics.drawImage(image, 0, 0, Graphics.LEFT|Graphics.TOP);
        }
        if (style == styleHint || (dialogFrame == 0 && style >= styleTutorial)) {
            if (style == styleHint)
                drawBars(2);
            else
                drawBars(0);
            if (style == styleHint) {
                screenGraphics.setClip(0, 128, 128, 21);
                screenGraphics.drawImage(backdropImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                fontNormal.selectColor(8);
                fontNormal.drawText(screenGraphics, labels[191], 127, 141, Graphics.VCENTER|Graphics.RIGHT);
                screenGraphics.setClip(0, 0, 128, 149);
                drawSoftLabels(screenGraphics, labels[105], null);
            }
        } else {
            drawBars(1);
        }
        if (dialogFrame == 0) {
            if (style < styleTutorial)
                babeView.setAnimId(style == styleHint ? 1 + pose * 2 : pose * 2);
            else
                babeView.setAnimId(2);
            babeView.setPosition(128, bottom);
            babeView.looping = true;
        }
        
        if (style < styleConfirm && title != null && (dialogFrame == 0 || style == styleHint)) {
            drawBanner(titleY, bannerHeight, 2205126);
            if (style == styleMenu) {
                screenGraphics.setColor(palette[16]);
                // The option rows are 17 px tall. selectedItem 2 puts the bar at titleY + 55.
                screenGraphics.fillRect(0, titleY + 21 + selectedItem * 17, 116, 17);
            }
            fontNormal.selectColor(0);
            fontNormal.drawText(screenGraphics, title, 4, labelY, Graphics.LEFT|Graphics.TOP);
            if (stage == 12 && (level <= 4 )) {
                fontNormal.selectColor(0);
                fontNormal.drawText(screenGraphics, title, 4, labelY, Graphics.LEFT|Graphics.TOP);
                fontNormal.selectColor(0);
            }
        }
        if (dialogText != null) {
            int scrollTop = style == styleTutorialRight ? 15 : 132 - textHeight;
            int boxTop = scrollTop;
            if (style == styleTutorialRight || currentMenu == 21 || stage == 13)
                boxTop = bottom - 46 - textHeight - 4;
            if (stage == 12)
                boxTop = bottom - 46 - textHeight - 7;
            if (stage == 9)
                boxTop = bottom - 46 - textHeight - 7;
            screenGraphics.setColor(16777215);
            if (style == styleTutorialRight || stage == 12 || stage == 9 || currentMenu == 21 || stage == 13) {
                boxX = 128 - blockWidth - 5;
                boxWidth = blockWidth;
            }
            screenGraphics.fillRoundRect(boxX + 1, boxTop - 1, blockWidth, textHeight, 8, 8);
            screenGraphics.setColor(0);
            screenGraphics.drawRoundRect(boxX, boxTop - 1, blockWidth, textHeight, 8, 8);
            if (style == styleTutorial)
                iconSprites.drawFrame(screenGraphics, 43, boxX + blockWidth, boxTop + textHeight - 8);
            else
                iconSprites.drawFrame(screenGraphics, 66, boxX + blockWidth - 8, boxTop + textHeight - 1);
            if (dialogText != null && inputLocked && dialogFrame * 5 < dialogText.length()) {
                dialogFrame = dialogText.length() / 5;
                textDone = true;
            }
            inputLocked = true;
            if (textScrollMax > 0) {
                screenGraphics.setClip(boxX, scrollTop - 4, boxWidth, 42);
                screenGraphics.setColor(4345690);
                screenGraphics.drawLine(boxX + boxWidth - 3, scrollTop, boxX + boxWidth - 3, scrollTop + 32);
                // textScrollMax is positive in this branch, so the division is safe. The 4 px thumb
                // travels 0 to 28 px down a 32 px track as textScroll goes from 0 to textScrollMax.
                screenGraphics.drawRect(boxX + boxWidth - 4, scrollTop + textScroll * 28 / textScrollMax, 2, 4);
            }
            screenGraphics.setClip(8 + boxX - 4, boxTop, 128, textHeight);
            // The text is shifted up by textScroll pixels and clipped to the box, which gives the
            // scrolling.
            bodyFont.drawText(screenGraphics, (textDone ? dialogText : dialogText.substring(0, dialogFrame * 5)), 8 + boxX - 4, boxTop - textScroll, Graphics.LEFT|Graphics.TOP);
            screenGraphics.setClip(0, 0, 128, 149);
            // This holds on the last partial step, e.g. dialogFrame 4 for 23 characters, which shows
            // 20 of them.
            if (dialogFrame == dialogText.length() / 5) {
                babeView.setAnimId(1 + pose * 2);
                babeView.setPosition(128, bottom);
                babeView.looping = true;
            }
            if (textDone && (dialogFrame & 0xf) > 7 && textScroll >= textScrollMax)
                iconSprites.drawFrame(screenGraphics, 3, boxX + blockWidth - 7, boxTop + textHeight - 20);
        }
        dialogFrame++;
        babeView.draw(0, 0, 0, true);
    }

    
    public final void paintBackground(Graphics graphics) {
        try {
            if (backdropImage == null)
                backdropImage = loadImage(bgIndex);
        } catch (Exception e) {
        }
        graphics.drawImage(backdropImage, 0, 0, Graphics.LEFT|Graphics.TOP);
        drawGridOverlay(graphics, showGridLines);
    }


    //repaint grid
    public final void refreshBoard() {
        if (boardImage != null && !forceRedraw) {
            if (hintType == 3 && phase == 7) {
                boolean highlight = stage == 8;
                if (board.cellValues[cursorX][cursorY] == board.solution[cursorX][cursorY]) {
                    // right answer
                    drawCell(boardGraphics, cursorX, cursorY, 1, highlight);
                    Board.setErrorMark(cursorX, cursorY, false);
                } else if (board.cellValues[cursorX][cursorY] > 0) {
                    // wrong answer
                    drawCell(boardGraphics, cursorX, cursorY, 5, false);
                    Board.setErrorMark(cursorX, cursorY, true);
                }
            }
            for (int index = 0; index < board.pendingCount; index++) {
                int cellX = board.pendingCells[index] % 9;
                int cellY = board.pendingCells[index] / 9;
                int state = 2;
                if (board.givenValues[cellX][cellY] > 0) {
                    state = 1;
                } else if ((Board.errorMarks[board.pendingCells[index] / 32] & (1 << (board.pendingCells[index]) % 32)) != 0 && level != 3) {
                    state = 5;
                }
                drawCellState(boardGraphics, cellX, cellY, state);
            }
            board.pendingCount = 0;
            if (lastValue != -10000 && (markSlot != 4 || lastValue < 0)) {
                drawCandidates(lastX, lastY);
                if (markSlot == 3 && phase == 8)
                    markSlot = 4;
            }
            lastValue = -10000;
            int delayedCount = board.delayedCount;
            for (int index = 0; index < delayedCount; index++) {
                if (level == 3) {
                    board.delayed[index * 2 + 1] = 0;
                } else {
                    int step = board.delayed[index * 2 + 1] % 7;
                    int cellX = board.delayed[index * 2] % 9;
                    int cellY = board.delayed[index * 2] / 9;
                    if (plainCells)
                        drawCell(boardGraphics, cellX, cellY, step < 4 ? 0 : 5, true);
                    else
                        drawCell(boardGraphics, cellX, cellY, step < 4 ? 2 + step : 5 - (step - 3), true);
                    board.delayed[index * 2 + 1]--;
                }
                if (board.delayed[index * 2 + 1] == 0) {
                    board.pendingCells[board.pendingCount++] = board.delayed[index * 2];
                    board.removeDelayed(index);
                }
            }
            screenGraphics.setClip(0, 0, 128, 149);
            screenGraphics.drawImage(boardImage, 0, 0, Graphics.LEFT|Graphics.TOP);
            if (hintType == 1) {
                dialogText = null;
                drawDialog(boardImage, getString(76) + hintText, poseTutor, styleHint);
            }
            if (hintStale && showHintMarker && hintMarkerAllowed) {
            	board.findHint();
                hintStale = false;
            }
            if (board.hintIndex != -1 && showHintMarker && hintType == 0 && hintMarkerAllowed) {
                int hintX = board.hintIndex / 9;
                int hintY = board.hintIndex % 9;
                if (hintX != cursorX || hintY != cursorY || (phase != 8 && markSlot == 4)) {
                    screenGraphics.setClip(0, 0, 128, 149);
                    screenGraphics.setColor(11392743);
                    screenGraphics.drawRect(columnX[hintX] + 1, rowY[hintY] + 1, 8, 8);
                    screenGraphics.drawRect(columnX[hintX] + 2, rowY[hintY] + 2, 6, 6);
                }
            }
        } else { // init draw grid
            try {
            	// This is cleared before the rebuild. If the rebuild throws after boardImage
            	// exists, the next call takes the incremental path and does not retry.
            	forceRedraw = false;
                if (boardImage == null)
                    boardImage = Image.createImage(128, 149);
                boardGraphics = boardImage.getGraphics(); //to draw grid
                paintBackground(boardGraphics);
                if (level != 5 && level != 7) {
                    iconSprites.drawFrame(boardGraphics, 32, 75, 4);
                }
                drawBoard(false);
                if ((phase != 10 || level != 5))
                    highlightLinked(cursorX, cursorY, true); //highlight
                boardGraphics.setClip(0, 0, 128, 149);
            } catch (Exception e) {
                System.out.println("Error Run " + e);
                e.printStackTrace();
            }
        }
    }

  
    public final void drawCursorFrame(int x, int y) {
        if (!showGuides)
            return;
        screenGraphics.setColor(guideColors[bgIndex]);
        screenGraphics.drawRect(x - 2, boardY - 1, 14, 110); //Y
        screenGraphics.drawRect(x - 1, boardY - 2, 12, 112);
        screenGraphics.drawRect(boardX - 1, y - 2, 110, 14);//X
        screenGraphics.drawRect(boardX - 2, y - 1, 112, 12);
        // diagonals
        if (level == 4 && ((cursorX == cursorY || cursorX + cursorY == 8))) {
            for (int i = 0; i < 9; i++) {
                if (cursorX == cursorY) {
                	screenGraphics.drawRect(columnX[i] - 2, rowY[i] - 2, 14, 14);
                	screenGraphics.drawRect(columnX[i] - 1, rowY[i] - 1, 12, 12);
                }
                if (cursorX + cursorY == 8) {
                	screenGraphics.drawRect(columnX[i] - 2, rowY[8 - i] - 2, 14, 14);
                	screenGraphics.drawRect(columnX[i] - 1, rowY[8 - i] - 1, 12, 12);
                }
            }
    	}
    }

    //paint highlight cursor
    public final void drawCursor() {
        int x = columnX[cursorX];
        int y = rowY[cursorY];
        if ((markSlot != 4 && board.cellValues[cursorX][cursorY] > 0)
                || (hintType == 2 && hintTime % 7L < 4L && hintTime > 0L)) {
            if (gridStyle == 1 || gridStyle == 4) {
                screenGraphics.setColor(16777215);
                screenGraphics.setClip(x, y, 11, 11);
                screenGraphics.fillRect(x, y, 11, 11);
            } else {
                screenGraphics.setClip(x, y, 11, 11);
                screenGraphics.drawImage(backdropImage, 0, 0, Graphics.LEFT|Graphics.TOP);
            }
            if (!showGridLines)
                screenGraphics.drawImage(blockFrameImage, columnX[cursorX / 3 * 3] - 1, rowY[cursorY / 3 * 3] - 1, Graphics.LEFT|Graphics.TOP);
        } else if (hintType == 2) {
            drawCell(screenGraphics, cursorX, cursorY, 1, true);
        }
        if (hintType == 3) {
            screenGraphics.setClip(x - 2, y - 2, 13, 13);
            screenGraphics.drawImage(boardImage, -1, -1, Graphics.LEFT|Graphics.TOP);
            screenGraphics.setClip(0, 0, 128, 149);
            fontTheme.selectColor(8);
            if (board.cellValues[cursorX][cursorY] > 0)
                fontTheme.drawText(screenGraphics, "" + board.cellValues[cursorX][cursorY], x + 4, y + 4, 3);
        } else {
            screenGraphics.setClip(0, 0, 128, 149);
            if (hintType != 1)
                drawCursorFrame(cursorSprite.x, cursorSprite.y);
            if (hintType != 2)
                cursorSprite.draw(0, 0, 0, true);
            if (phase == 2) {
                if (dirX != 0)
                    iconSprites.drawFrame(screenGraphics, dirX > 0 ? 2 : 4, cursorSprite.x, cursorSprite.y);
                if (dirY != 0)
                    iconSprites.drawFrame(screenGraphics, dirY > 0 ? 3 : 1, cursorSprite.x, cursorSprite.y);
            }
        }
        screenGraphics.setClip(boardX, boardY, 111, 111);
        if (controlMode == 2 && phase == 3 && pickedDigit != 0) {
            screenGraphics.setClip(0, 0, 128, 149);
            fontCaption.drawText(screenGraphics, "" + pickedDigit, x + 11, y - 6, Graphics.TOP|Graphics.HCENTER);
        }
    }

    public final void drawHintMenu() {
        dialogTitle = "";
        if (dialogFrame == 0) {
            // The low byte of menuTable[currentMenu] is an entry count, followed by that many
            // string ids.
            for (int index = 0; index < (menuTable[currentMenu] & 0xff); index++)
                dialogTitle += getString(menuTable[currentMenu + index + 1] & 0xff) + "^";
            if (hintNotice == -1)
                dialogText = labels[136];
            else if (hintNotice == -2)
                dialogText = labels[156];
            else {
                dialogText = getString(72 + selectedItem);
            }
            // selectedItem 0, 1 and 2 map to 2, 4 and 10.
            dialogTitle = labels[71] + ": " + score + "^" + dialogTitle + getString(70) + ": " + (selectedItem == 2 ? 10 : (selectedItem + 1) * 2);
        }
        drawDialog(boardImage, dialogTitle, currentMenu == 21 ? poseTalk : poseAsk,
                styleMenu);
        drawSoftLabels(screenGraphics, labels[105], labels[104]);
    }
    
    // popup menu
    public final void paintMenu() {
        paintingMenu = true;
        if (countdown <= 4)
            menuDirty = true;
        if (menuDirty) {
            if (dialogPending) {
                if (gameActive) {
                    screenGraphics.setClip(0, 0, 128, 149);
                    screenGraphics.drawImage(backdropImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                    screenGraphics.setClip(columnX[0] - 2, rowY[0] - 2, (columnX[8] + 11) + 4 - columnX[0], (rowY[8] + 11) + 4 - rowY[0]);
                    screenGraphics.drawImage(boardImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                } else {
                    drawMoreGames(true);
                }
            }
            countMenuItems();
            int width = min(32 * countdown, 128);
            int height = min(37 * countdown, 149);
            width = max(0, width);
            height = max(0, height);
            screenGraphics.setClip(64 - width / 2, 74 - height / 2, width, height);
            screenGraphics.setColor(palette[18]);
            screenGraphics.fillRect(10, 18, 107, 115);
            screenGraphics.setColor(palette[16]);
            screenGraphics.drawRect(10, 18, 107, 115);
            screenGraphics.drawRect(10 + 1, 18 + 1, 107, 113);
            screenGraphics.drawLine(10 + 1, 35, 115, 35);
            fontNormal.drawText(screenGraphics, labels[currentMenu==53?46:43], 64, 22, Graphics.TOP|Graphics.HCENTER);
            int entry;
            int labelId;
            for (int index = 0; index < menuItemCount; index++) {
                entry = index;
                // On menu 13, level 5 skips entries 1 and 2, and level 6 skips entry 2. For
                // level 5, rows 0, 1 and 2 show entries 0, 3 and 4.
                if (currentMenu == 13) {
                    if (index >= 1 && level == 5)
                        entry = index + 2;
                    else if (index >= 2 && level == 6)
                        entry = index + 1;
                }
                if (entry < 7) {
                    labelId = menuTable[currentMenu + entry + 1] & 0xff;
                    String s1 = labels[labelId];
                    // The Sound entry is found by its text, not its id, and shows the current
                    // on/off value.
                    if (s1.equals(labels[138]))
                        s1 += ": " + (soundEnabled ? labels[139] : labels[140]);
                    if (selectedItem == entry) {
                        screenGraphics.setColor(palette[16]);
                        screenGraphics.fillRect(11, 36 + index * 13, 106, 13);
                    }
                    fontNormal.drawText(screenGraphics, s1, 64, 37 + index * 13, Graphics.TOP|Graphics.HCENTER);
                }
            }
            if (dialogPending) {
                screenGraphics.setClip(0, 0, 128, 149);
            if (gameActive) {
                    String s1;
                    switch (level) {
                    case 5:
                        s1 = labels[108];
                        break;
                    case 6:
                    	s1 = labels[88];
                    	break;
                    case 7: case 8:
                        s1 = labels[182];
                        break;
                    default:
                        s1 = labels[166] + ": " + board.puzzleNumber;
                        break;
                    }
                    fontNormal.selectColor(8);
                    fontNormal.drawText(screenGraphics, s1, 64, 0, Graphics.TOP|Graphics.HCENTER);
                }
            drawSoftLabels(screenGraphics, labels[105], labels[104]);
                dialogPending = false;
            }
            menuDirty = false;
        }
        paintingMenu = false;
    }

    // Highlights a block of cells, blinking on odd frame phases when requested
    public final void highlightRegion(final int fromCol, final int fromRow, final int toCol, final int toRow, final int digit, final boolean blink, final int mark) {
        // fromCol, fromRow to toCol, toRow is an inclusive column and row range; digit is the value
        // involved, blink enables blinking and mark is a MARK_ level. Levels above MARK_BASIC also frame the
        // top-left 3x3 block in red.
        if (mark > GameView.MARK_BASIC) {
            this.drawRegionFrame(0, 0, 2, 2, 16711680);
        }
        if (mark > GameView.MARK_NONE && mark != GameView.MARK_SPECIAL) {
            this.drawRegionFrame(fromCol, fromRow, toCol, toRow, (mark == GameView.MARK_BASIC) ? 16711680 : 65280);
        }
        for (int i = fromCol; i <= toCol; ++i) {
            for (int j = fromRow; j <= toRow; ++j) {
                if (mark <= GameView.MARK_BASIC) {
                    if ((GameView.frameTick & 0xfL) > 7L && blink) {
                        drawCell(screenGraphics, i, j, 0, true);
                    }
                    else {
                        // cellValues is switched to solution for this draw and restored to givenValues
                        // right after, so the board keeps showing the givens.
                        GameView.board.cellValues[i][j] = (byte)GameView.board.solution[i][j];
                        drawCell(screenGraphics, i, j, (GameView.board.givenValues[i][j] > 0) ? 1 : 2, true);
                        GameView.board.cellValues[i][j] = (byte)GameView.board.givenValues[i][j];
                    }
                }
                else if (mark >= GameView.MARK_STRONG && (i >= 3 || j >= 3) && GameView.board.givenValues[i][j] == digit) {
                    drawCell(screenGraphics, i, j, ((GameView.frameTick & 0xfL) <= 7L && blink) ? 0 : 1, true);
                }
            }
        }
        for (int k = 0; k < 3; ++k) {
            for (int l = 0; l < 3; ++l) {
                // Inside the top-left block, empty cells in range whose solution entry differs from
                // digit get digit drawn and crossed out.
                if (mark >= GameView.MARK_STRONG && k >= fromCol && k <= toCol && l >= fromRow && l <= toRow && GameView.board.cellValues[k][l] == 0 && GameView.board.solution[k][l] != digit) {
                    this.markCell(k, l, digit, blink);
                }
            }
        }
    }
    
    public final void drawRegionFrame(final int fromCol, final int fromRow, final int toCol, final int toRow, final int rgb) {
        final short x = columnX[fromCol];
        final short y = rowY[fromRow];
        final int width = 11 * (toCol - fromCol + 1) + (toCol - fromCol) + (toCol - fromCol) / 3;
        final int height = 11 * (toRow - fromRow + 1) + (toRow - fromRow) + (toRow - fromRow) / 3;
        screenGraphics.setColor(rgb);
        screenGraphics.drawRect(x - 1, y - 1, width + 1, height + 1);
        screenGraphics.drawRoundRect(x - 2, y - 2, width + 2, height + 2, 2, 2);
    }
    
    public final void drawStepOverlay() {
        if (this.tutorialStep == 3 || this.tutorialStep == 12) {
            screenGraphics.setClip(0, 0, 128, 149);
            screenGraphics.drawImage(GameView.boardImage, 0, 0, 20);
            if (this.tutorialStep == 12) {
                this.highlightRegion(0, 0, 8, 8, 0, false, MARK_NONE);
            }
            screenGraphics.setClip(0, 0, 128, 149);
            this.drawBars(0);
        }
        if (this.tutorialStep > 15 && this.tutorialStep <= 36) {
            this.drawRegionFrame(0, 0, 2, 2, 16711680);
        }
        if (phase == 10) {
            switch (this.tutorialStep) {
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
                    if ((GameView.frameTick & 0xfL) > 7L) {
                        screenGraphics.setClip(columnX[0] - 2, rowY[0] - 2, columnX[3], rowY[3]);
                        screenGraphics.drawImage(GameView.boardImage, 0, 0, 20);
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
                    // Here dialogFrame acts as a one-shot flag: the full repaint runs once, then
                    // 1000 stops it repeating.
                    if (GameView.dialogFrame == 0) {
                        screenGraphics.setClip(0, 0, 128, 149);
                        screenGraphics.drawImage(GameView.boardImage, 0, 0, 20);
                        this.drawBars(0);
                        GameView.dialogFrame = 1000;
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
                    screenGraphics.setClip(columnX[0] - 2, rowY[0] - 2, 121, 33);
                    screenGraphics.drawImage(GameView.boardImage, 0, 0, 20);
                    screenGraphics.setClip(0, 0, 128, 149);
                    this.highlightRegion(0, 0, 8, 0, 9, false, MARK_SPECIAL);
                    drawCell(screenGraphics, 0, 1, ((GameView.frameTick & 0xfL) > 7L) ? 2 : 0, true);
                    break;
                }
            }
        }
        if (this.tutorialStep != 3 && this.tutorialStep != 12 && this.dialogText != null) {
            // Steps 9, 20, 25 and 26 use styleTutorialRight instead of styleTutorial.
            this.drawDialog(GameView.boardImage, null, GameView.poseTutor, (this.tutorialStep == 9 || this.tutorialStep == 20 || this.tutorialStep == 25 || this.tutorialStep == 26) ? GameView.styleTutorialRight : GameView.styleTutorial);
        }
    }
    
    // Redraws a cell with a temporary value and crosses it out in red
    public final void markCell(int x, int y, int value, boolean blink) {
        board.cellValues[x][y] = (byte)value;
        drawCell(screenGraphics, x, y, (board.givenValues[x][y] <= 0) ? 2 : 1, true);
        board.cellValues[x][y] = (byte)board.givenValues[x][y];
        if ((frameTick & 0xfL) > 7L || !blink) {
            final short left = columnX[x];
            final short top = rowY[y];
            screenGraphics.setColor(16711680);
            screenGraphics.drawLine(left + 9, top + 1, left + 1, top + 9);
            screenGraphics.drawLine(left + 1, top + 1, left + 9, top + 9);
        }
    }
    
    // First call sets up the particles; later calls move and draw them
    private static final void drawParticles(final Graphics graphics) {
        final Random random = new Random();
        if (!GameView.particlesReady) {
            GameView.particleX = new int[50];
            GameView.particleY = new int[50];
            GameView.particleSpeed = new int[50];
            GameView.particleDrift = new int[50];
            GameView.byteBuffer = new byte[50];
            for (int i = 0; i < 50; ++i) {
                GameView.particleX[i] = random.nextInt() % 100 * 128 / 100;
                GameView.particleY[i] = random.nextInt() % 100 * -60 / 100;
                GameView.particleSpeed[i] = 3 + (randomBelow(100) * 3) / 100;
                GameView.particleDrift[i] = 1 + (random.nextInt() % 100) * 4 / 100;
                // particleDrift ends up -1, 0 or 1 and is each particle's own sideways drift.
                GameView.particleDrift[i] = random.nextInt() % 2;
                GameView.byteBuffer[i] = (byte)(random.nextInt() % 2);
            }
            GameView.particlesReady = true;
        }
        else {
            // With particlesMove false the particles stay put but are still drawn, in a new random
            // colour each frame.
            if (GameView.particlesMove) {
                if (GameView.driftHold > 1) {
                    --GameView.driftHold;
                }
                else {
                    GameView.driftHold = 2 + random.nextInt() % 8;
                    GameView.sharedDrift = random.nextInt() % 2;
                    while (GameView.sharedDrift == 0) {
                        GameView.sharedDrift = random.nextInt() % 2;
                    }
                }
            }
            for (int j = 0; j < 50; ++j) {
                if (GameView.particlesMove) {
                    GameView.particleX[j] += GameView.particleDrift[j] + GameView.sharedDrift;
                    GameView.particleY[j] = (GameView.particleY[j] + GameView.particleSpeed[j]) % 149;
                }
                graphics.setColor(randomBelow(255), randomBelow(255), randomBelow(255));
                graphics.fillRect(GameView.particleX[j], GameView.particleY[j], 3, 3);
            }
        }
    }
    
    public final void drawScrollingText() {
        if (!this.creditsStarted) {
            this.loadAboutImage();
            // creditsPage starts at -1 so the first increment shows page 0.
            GameView.creditsPage = -1;
            GameView.creditsPageCount = 14;
            this.creditsStarted = true;
            GameView.endTime = 0L;
        }
        // endTime counts the frames left on the current page: 30 for text pages and 40 for the
        // title page. Page 0 to 13 shows labels 141 to 154.
        if (GameView.endTime == 0L) {
            GameView.endTime = 30L;
            ++GameView.creditsPage;
            this.pageLaidOut = false;
            if (GameView.creditsPage % GameView.creditsPageCount == 0) {
                GameView.endTime = 40L;
            }
        }
        final int page = GameView.creditsPage % GameView.creditsPageCount;
        final String text = GameView.labels[page + 141];
        if (page == 0) {
            screenGraphics.setClip(0, 0, 128, 149);
            screenGraphics.drawImage(this.aboutImage, 0, 0, 20);
            GameView.fontNormal.drawMultilineText(screenGraphics, text, 64, 17, 17);
            GameView.endTime -= 1L;
            return;
        }
        final boolean rightAligned = (page & 1) == 0;
        this.prepareScrollText(text, rightAligned ? 124 : 4, rightAligned ? 119 : 5, rightAligned);
    }
    
    // Lines are separated by '^'; the first call lays out the characters, later calls draw them
    public final void prepareScrollText(final String pageText, final int x, int y, final boolean rightAligned) {
        final String text = pageText.substring(0, pageText.length() - 1);
        int lineStart = 0;
        int farthestX = 0;
        final int dir = rightAligned ? -1 : 1;
        // The first call after pageLaidOut is cleared only lays out the page; nothing is drawn until
        // the next call.
        if (!this.pageLaidOut) {
            GameView.creditChars = new char[200];
            GameView.creditTargetX = new int[200];
            GameView.creditY = new int[200];
            GameView.creditX = new int[200];
            int boundCount = 0;
            this.separators[0] = 0;
            for (int i = 0; i < text.length(); ++i) {
                if (text.charAt(i) == '^') {
                    if (text.charAt(i - 1) != '^') {
                        this.separators[++boundCount] = i;
                    }
                    if (text.charAt(i + 1) != '^') {
                        this.separators[++boundCount] = i + 1;
                    }
                    if (rightAligned) {
                        y -= GameView.fontNormal.lineOffset + (GameView.fontNormal.heights[0] & 0xFF);
                    }
                }
            }
            this.separators[++boundCount] = text.length();
            GameView.creditCharCount = 0;
            int line = 0;
            for (int j = 0; j < text.length(); ++j) {
                final char c = text.charAt(j);
                if (c == '^') {
                    y += GameView.fontNormal.lineOffset + Sprite.font.getHeight();
                    lineStart = j + 1;
                    if (text.charAt(j + 1) != '^') {
                        ++line;
                    }
                }
                else if (c != ' ') {
                    GameView.fontNormal.getTextWidth(text.substring(this.separators[2 * line], this.separators[2 * line + 1]));
                    final int lineWidth = Sprite.textWidth;
                    GameView.fontNormal.getTextWidth(text.substring(lineStart, j));
                    // The return value of getTextWidth is ignored; each width is read from
                    // Sprite.textWidth after the call, first for the whole line and then
                    // for the text before this character. Right-aligned pages use x = x + prefix -
                    // line, so the line ends at x: a 40 px line, a 10 px prefix and x 124 give 94.
                    // Left-aligned pages use x = x + prefix.
                    GameView.creditTargetX[GameView.creditCharCount] = x + (rightAligned ? (Sprite.textWidth - lineWidth) : Sprite.textWidth);
                    GameView.creditY[GameView.creditCharCount] = y;
                    GameView.creditChars[GameView.creditCharCount] = c;
                    // The start is one to three multiples of 156 pixels beyond the target, on the
                    // side given by dir. A target of 94 on a right-aligned page starts at -62, -218
                    // or -374.
                    GameView.creditX[GameView.creditCharCount] = dir * 156 * (1 + randomBelow(3)) + GameView.creditTargetX[GameView.creditCharCount];
                    // creditFarthestChar is the character whose start is furthest out in the dir direction,
                    // measured from 0. scrollLabels uses it to decide when the page has settled.
                    if ((GameView.creditX[GameView.creditCharCount] - farthestX) * dir > 0) {
                        farthestX = GameView.creditX[GameView.creditCharCount];
                        GameView.creditFarthestChar = GameView.creditCharCount;
                    }
                    ++GameView.creditCharCount;
                }
            }
            this.pageLaidOut = true;
        }
        else {
            screenGraphics.setClip(0, 0, 128, 149);
            screenGraphics.drawImage(this.aboutImage, 0, 0, 20);
            this.scrollLabels(text, x, y, rightAligned);
        }
    }
    
    // Slides the characters toward their targets, showing random digits while still far away
    public final void scrollLabels(final String pageText, final int x, final int y, final boolean rightAligned) {
        final int step = rightAligned ? -30 : 30;
        final int dir = rightAligned ? -1 : 1;
        // The page timer only counts down once the creditFarthestChar character shows its real letter. Until
        // then lastInputTime keeps being refreshed.
        if ((GameView.creditX[GameView.creditFarthestChar] - GameView.creditTargetX[GameView.creditFarthestChar] + 7 * step) * dir <= 0) {
            GameView.endTime -= 1L;
        }
        else {
            GameView.lastInputTime = GameView.elapsedMillis;
        }
        for (int i = 0; i < GameView.creditCharCount; ++i) {
            final int drawX = rightAligned ? min(GameView.creditX[i], GameView.creditTargetX[i]) : max(GameView.creditX[i], GameView.creditTargetX[i]);
            final String text = ((GameView.creditX[i] - GameView.creditTargetX[i] + 7 * step) * dir > 0) ? String.valueOf(randomBelow(10)) : String.valueOf(GameView.creditChars[i]);
            GameView.fontNormal.drawText(screenGraphics, text, drawX, GameView.creditY[i], 20);
            GameView.creditX[i] = (rightAligned ? min(GameView.creditX[i] - step, GameView.creditTargetX[i] - 7 * step) : max(GameView.creditX[i] - step, GameView.creditTargetX[i] - 7 * step));
        }
    }
    
    public final void drawBars(final int n) {
        if (GameView.stage == 13) {
            screenGraphics.setClip(0, 129, 128, 20);
            screenGraphics.drawImage(this.backdropImage, 0, 0, 20);
            screenGraphics.setClip(0, 0, 128, 149);
        }
        screenGraphics.setColor(GameView.palette[18]);
        screenGraphics.fillRect(0, 0, 128, 14);
        screenGraphics.fillRect(0, 136, 128, 13);
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(0, 14, 129, 14);
        screenGraphics.drawLine(0, 136, 129, 136);
        if (GameView.menuKeyEnabled && GameView.stage == 7) {
            this.drawMenuKeyIcon(screenGraphics);
        }
    }
    
    public final void drawGridOverlay(final Graphics graphics, final boolean gridLines) {
        if (gridLines) {
            this.drawGrid(graphics);
            return;
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                graphics.drawImage(this.blockFrameImage, columnX[i * 3] - 1, rowY[j * 3] - 1, 20);
            }
        }
    }
    
    public final void drawMoreGames(final boolean asBackdrop) {
        GameView.serviceUrls[0] = GloftPSDK.instance.getAppProperty("URL-MI3");
        GameView.serviceUrls[1] = GloftPSDK.instance.getAppProperty("URL-RF06");
        GameView.serviceUrls[2] = GloftPSDK.instance.getAppProperty("URL-KIKO");
        final boolean urlAvailable = GameView.serviceUrls[this.shownOption] != null && !GameView.serviceUrls[this.shownOption].equals("") && !GameView.serviceUrls[this.shownOption].equals("no");
        if (this.menuDirty && this.backgroundDirty) {
            this.backdropImage = null;
            System.gc();
            try {
                switch (GameView.selectedOption) {
                    case 0: {
                        this.backdropImage = Image.createImage("/dd.png");
                        break;
                    }
                    case 1: {
                        this.backdropImage = Image.createImage("/ff.png");
                        break;
                    }
                    case 2: {
                        this.backdropImage = Image.createImage("/kk.png");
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
        screenGraphics.drawImage(this.backdropImage, 64, 15, 17);
        GameView.fontNormal.drawMultilineText(screenGraphics, this.menuTitle, 64, 126, 17);
        screenGraphics.setColor(GameView.palette[20]);
        if (!asBackdrop) {
            GameView.iconSprites.drawFrame(screenGraphics, 79, 1 + (int) (frameTick % 6L / 2L), 67);
            GameView.iconSprites.drawFrame(screenGraphics, 80, 127 - (int) (frameTick % 6L / 2L), 67);
            this.drawSoftLabels(screenGraphics, urlAvailable ? GameView.labels[104] : null, null);
            GameView.iconSprites.drawFrame(screenGraphics, 35, 126, 147);
        }
        this.menuDirty = false;
    }
    
    public final void loadSounds() {
        try {
            // Resource i becomes players[i]. Any exception ends the loop and leaves later slots
            // null, which startPlayer skips.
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
    public final void startPlayer(int track) {
        if (soundEnabled && (track != 1 || currentTrack <= 0)) {
            if (track == 1) {
                if (startCount > 1) {
                    return;
                }
            } else {
                startCount = 0;
            }
            try {
                stopSound(currentTrack);
                // The host may close a MIDI player at its end: a closed one is made again from its sound.
                if (players[track] != null && players[track].getState() == Player.CLOSED) {
                    players[track] = Manager.createPlayer(new ByteArrayInputStream(readResource(track, 1)), "audio/midi");
                }
                if (players[track] != null) {
                    players[track].addPlayerListener(this);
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
                players[track].removePlayerListener(this);
                try {
                    if (players[track].getState() == Player.STARTED) {
                        players[track].stop();
                        if (players[track].getState() != Player.PREFETCHED) {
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
                currentTrack = -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            // These strings are the PlayerListener event names. End of media, error and stop all
            // clear the current track, and starts of players[1] are counted for startPlayer.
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
