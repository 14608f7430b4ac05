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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The whole game: menus, the Sudoku board, the tutorial, the solver, saves and sounds.
public final class GameView extends GameCanvas
  implements Runnable, PlayerListener, CommandListener
{
  /**
   * Colours as 0xRRGGBB for Graphics.setColor; index 18 fills menu and dialog backgrounds.
   */
  public static final int[] palette = { 16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
    6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
    14548992, 2398040, 1074326, 12044388 };
  public static long frameTick;
  public static int frameSkip;
  private static boolean forceRedraw = false;
  public boolean redrawPending;
  public boolean fireHeld;
  public boolean backgroundDirty;
  public boolean hasExtraOptions;
  public Command okCommand;
  public Command backCommand;
  public Sprite currentScene;
  public SpriteAnimator animator;
  public Sprite dialog;
  public SpriteAnimator gameLogic;
  public static long startTime;
  public static long lastFrameTime;
  public static int frameCount = 0;
  private static boolean suspended;
  private static boolean[] dirtyFlags = { false, false, false, false };

  public static String[] labels;

  public static int keysPressed = 0;
  public static int keysHeld = 0;
  public static boolean transitioning;

  public static int stage;
  public static int nextState;

  public static int level = 1;
  public int frameCounter;

  public static Board board = new Board();

  public static Graphics screenGraphics;

  public static Image backgroundImage;
  public static Graphics boardGraphics;
  public Image backgroundImage2;
  public Image aboutImage;
  public static int alphaLevel = 127;
  public static int playerScore;
  public static int opponentScore;

  public int[] cellColors;
  public byte cursorX2;
  public static Sprite fontTheme;
  public static Sprite fontNormal;
  public String subtitle;
  public String headerText;

  public static boolean selectionChanged;
  public static boolean soundEnabled;

  public static boolean isPaused;
  public static boolean fullRedraw;
  public static boolean completed;
  public static boolean fadeOut;

  public static boolean isSoundOn;
  public static int difficultyLevel;

  public static Image logoImage;
  public static Image bboxImage;

  public static int currentMenu;
  public static int activeScreen;
  public static int bonusPoints;
  public static int menuBase;
  public static boolean firstRun = true;
  public boolean inGame;
  public boolean menuDirty;
  public boolean dialogPending;
  public int lastKey;
  public int cursor;

  public static int cursorX;
  public static int cursorY;
  public static int boardY;
  public static int phase;
  public static int score;
  public static int actionType;
  public static boolean gameOver;
  public boolean boardLocked;

  public static int animTick;
  public static int bestTime;

  public int moveState;
  public int clueCount;

  public static long hintTime;

  public static int leftAlign = 0;
  public static int centerAlign = 1;
  public static int levelHard = 2;
  public static int cellEmpty = 0;
  public static int bottomAlign = 3;
  public static int countdown;
  private static boolean loaded = false;
  public static char[] charBuffer;
  public static int[] digitValues;
  public static int[] colorBuffer;
  public static int[] gridNotes;
  public static int currentTrack;
	public boolean fastMode = true;

	private static RecordStore recordStore = null;
	private static RecordEnumeration recordEnum = null;

    public int[][] gridCells;

	public int menuIndex;

    public int[] levelPlays;

	public int[] bestTimes;

    public int[] heights;

    public int[] alphas;

    public int[] mistakeCounts;

    public int[] averageScores;

	public byte cursorY2;

	public byte cursorDir;  // font theme

	public byte cursorMode;
	public static Sprite bodyFont;

	public static Sprite fontCaption;
	public static Sprite iconSprites;

    public static SpriteAnimator cursorSprite;

    public static Sprite babeSprites;
	public static SpriteAnimator babeView;
	public static boolean audioReady = false;
    public static boolean canInteract;

    public static final int[] levelTable = {5, 0, 0, 0, 1, 15, 2, 30, 3, 45, 4, 0, 2, 0, 3, 0};

    public static boolean animating = false;

	public short[][] tileLayer;
	public short[][] tileFlags;

    public static int boardOffset;

    public int bestScore;

    public short[] columnX;

    public short[] rowY;

    public static long elapsedMillis;

    public int actionCount;

    public int[] boxValues;

    public int boxIndex;

    public int correctCount;

	public boolean autoAdvance;

    public boolean inputLocked;

    public Image buttonImage;

    public static int[] colorPalette = {12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159, 15576159,
            14927682, 14869595, 10919935, 16050276, 14536535};

    private static int[] bufferA;

    private static int[] bufferB;

    private static int[] bufferC;

    private static int[] boxMask;

    private static byte[] byteBuffer;

    public boolean creditsStarted;

    public boolean isIdle;
	public static boolean hardMode;
	public static int currentLevel;
	public static String[] serviceUrls = {"URL-MI3", "URL-RF06", "URL-KIKO"};
	public static int menuItemCount;
	public static boolean bonusEnabled = false;
	public static int skipDirection = 0;
	public int animStep;
	public int lastX;
	public int bgIndex;
	public String hintText;
	public int messageTimer;
	public static int startCount;
    // title and bottom caption of the current menu
    public String playerNameBuffer, inputBuffer;
    // text lines of the menu and their values
    public String[] menuLabels, menuItems;
    public static boolean cheatEnabled = false;
    /**
     * Splash slide offset in pixels, halved each frame.
     */
    public int scrollOffset;
    public static boolean pendingSave = false;
    public static boolean cursorVisible = false;
    public static int lastKey2 = 0;
    public boolean boardChanged;
    public int noteMode, targetCol, pieceAtTarget;
    /**
     * lastScrollTime is the time of the last key input. endTime is the x centre of the
     * sideways-scrolling splash entry.
     */
    public static long lastScrollTime, endTime;
  public static boolean debugMode;
  public static boolean exitRequested = false;
  public byte dirX;
  public byte dirY;
  public int lastY;
  public byte bonusValue;
  public boolean boxComplete;
  public boolean confirmPending;
  public boolean hasSave;
  public static int MARK_NONE = 0;
  public long lastMoveTime;
    /**
     * Widths of the ten grid lines. The 2-pixel lines at indices 0, 3, 6 and 9 fall on the 3x3
     * block borders.
     */
    public static final int[] rowHeights = {2, 1, 1, 2, 1, 1, 2, 1, 1, 2};
    private int[][] cellCounts;
    public static int cellSmall = 1;
    public static int cellFilled = 1;
    public static int cellLocked = 2;
    public static int cellError = 4;
    public static int alternateIconId = 5;
    public static boolean resetFlag = false;
    public static boolean stateFlag = false;
    public static int MARK_BASIC = 1;
    public static int MARK_STRONG = 2;
    public static int MARK_SPECIAL = 3;
    private static int dataOffset;
    private static int dataPosition;
    public static boolean musicOn = true;
    public static int gridSize;
    public static int gridMax;
    public int[] separators;
    public static int scrollStep;
    public static int pressCount;
    /**
     * The slot index is the track number used by playSound; currentTrack -1 means none.
     */
    private static Player[] players = new Player[10];
    public static Random random = new Random();

  // The menu table: a menu's header word is its item count | parent menu << 8 | index in the parent << 16;
  // each item word is string id | next menu << 8 | argument << 16 | option table << 24.
  public static int[] dataTable = {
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
  public static int[] keyCodeMap = { 0, 1, 2, -1, 4, 5, 6, 7, 8, 9, 10, 11, -1, 13, 14, 15, 16, 17, 18, 19,
    20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33 | 34 << 8, -1, 35, 36 | 37 << 8, -1, 38, 39,
    40, 41, 200, -1, 201, 202, 203, 204 };

  // The sound pack and its entry offsets, read by loadOffsets.
  private static byte[] packData;
  private static int[] packOffsets;

  public GameView()
  {
    super(false);
    setFullScreenMode(true);
    Display.getDisplay(GloftPSDK.instance).setCurrent(this);
    screenGraphics = getGraphics();

    columnX = new short[9];
    rowY = new short[9];
    cellColors = new int[5];
    levelPlays = new int[5];
    bestTimes = new int[5];
    heights = new int[5];
    alphas = new int[5];
    mistakeCounts = new int[5];
    averageScores = new int[5];
    boxValues = new int[3];
    separators = new int[20];

    try
    {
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
    readSaveFlags();

    changeState(22);
  }

  public void run()
  {
    startTime = lastFrameTime = System.currentTimeMillis();
    while (stage != -1)
    {
      if (suspended) lastFrameTime = System.currentTimeMillis(); else nextFrame();

      long wait = 50 - (System.currentTimeMillis() - lastFrameTime);
      try
      {
        Thread.sleep(wait > 5 ? wait : 5);
      }
      catch (InterruptedException e)
      {
      }
    }
    releaseResources();
    GloftPSDK.exitApp();
  }

  // One frame: the current state, the flush to the screen and the frame clocks.
  final void nextFrame()
  {
    synchronized (this)
    {
      // States 22 and 23 show the two start logos for a moment each, then the game loads its logo.
      if (stage >= 22 && ++frameCount > 15)
      {
        frameCount = 0;
        if (stage == 22) changeState(23);
        else
        {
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
      keysPressed = 0;
    }
    flushGraphics();
  }

  protected synchronized void keyPressed(int keyCode)
  {
    int bit = getKeyBit(keyCode);
    keysPressed |= bit;
    keysHeld |= bit;
  }

  protected synchronized void keyReleased(int keyCode)
  {
    keysHeld &= ~getKeyBit(keyCode);
  }

  // Bits 0-4 the directions and fire, 7-15 keys 1-9, then 0, *, #, the right and the left soft key.
  private final int getKeyBit(int keyCode)
  {
    if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) return 0x80 << (keyCode - KEY_NUM1);
    switch (keyCode)
    {
    case KEY_NUM0: return 0x10000;
    case KEY_STAR: return 0x20000;
    case KEY_POUND: return 0x40000;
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
  public final int getBitCount()
  {
    for (int n = 1; n <= 9; n++)
    {
      if (keysPressed == 1 << (n + 6)) return n;
    }
    return 0;
  }

  // The host pauses the MIDlet: the music and the game clock stop.
  public void hideNotify()
  {
    suspended = true;
    stopSound(currentTrack);
  }

  public void showNotify()
  {
    keysPressed = keysHeld = 0;
    forceRedraw = menuDirty = dialogPending = true;
    suspended = false;
  }

  public void commandAction(Command command, Displayable displayable)
  {
    if (command == okCommand) keysPressed |= 0x80000;
    if (command == backCommand) keysPressed |= 0x100000;
  }

  private final byte[] readAll(String name) throws IOException
  {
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
      int count = packData[0] & 0xFF | (packData[1] & 0xFF) << 8;
      packOffsets = new int[count];
      for (int i = 0; i < count; i++)
      {
        int p = 2 + 4 * i;
        packOffsets[i] = 2 + 4 * count + (packData[p] & 0xFF | (packData[p + 1] & 0xFF) << 8
            | (packData[p + 2] & 0xFF) << 16 | (packData[p + 3] & 0xFF) << 24);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // Entry idx of the sound pack (pack 1, the only one).
  public final byte[] readResource(int idx, int pack)
  {
    byte[] data = new byte[packOffsets[idx + 1] - packOffsets[idx]];
    System.arraycopy(packData, packOffsets[idx], data, 0, data.length);
    return data;
  }

  // The string table /lang<n>.txt: UTF-8, one string per line.
  public final void loadText(int lang)
  {
    try
    {
      String text = new String(readAll("/lang" + lang + ".txt"), "UTF-8");
      int count = 0;
      for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) count++;
      labels = new String[count];
      for (int i = 0, start = 0; i < count; i++)
      {
        int end = text.indexOf('\n', start);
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
    return Image.createImage("/bg_" + (n + 1) + ".png");
  }


  // Runs one frame of the current screen state.
  private final void processState()
  {
    Graphics graphics = screenGraphics;
    String[] strings = labels;
    // An exception ends only the current frame; it is printed and the next frame starts again.
    try
    {
      switch (stage)
      {
      case 1:
        // The splash plays until its animator reaches frame 3, then the scene is dropped and
        // memory reclaimed.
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
          frameCounter = -10;
          changeState(4);
        }return;
      case 2:
        // frameCounter rises by 10 per frame, so from 0 this runs for ten frames.
        if (frameCounter < 100)
        {
          loadResources();
          drawBoard();
          frameCounter += 10; return;
        }
        changeState(5);

        return;
      case 4:
        loadResources();

        frameCounter = 0;

        graphics.setColor(palette[18]);
        graphics.setClip(0, 0, 128, 149);
        graphics.fillRect(0, 0, 128, 149);
        fontNormal.drawMultilineText(graphics, strings[124], 64, 74, 3);
        drawSoftLabels(graphics, strings[79], strings[78]);

        // Any of these keys leaves the screen; only the 0x80810 group sets isHalfLevel, the
        // 0x100000 bit alone does not.
        if ((keysPressed & 0x180810) != 0)
        {
          if ((keysPressed & 0x80810) != 0) {
            soundEnabled = true;
          }
          currentTrack = -1;

          // Cleared so the press that left this screen is not seen again in the next state.
          keysPressed = keysHeld = 0;
          boardGraphics = null;

          onKeyPressed(1);
          changeState(2);
        }
        return;
      case 5:
        if (backgroundImage != null)
        {
          backgroundImage = null;
          System.gc();
        }
        if ((aboutImage != null) && (!inGame))
        {
          aboutImage = null;
          System.gc();
        }

        processInput();
        // processInput may change screenMode, so the menu is drawn only if this state is still
        // active.
        if (stage == 5)
        {
          if (!firstRun) {
            openMenu(currentMenu, menuBase);
            drawScreen();
          } else {
            drawSplash();
            startPlayer(1);
          }
        }return;
      case 6:
      case 11:
        fadeOut = true;
        if (frameCounter < 100)
        {
          drawBoard();
          // true for mode 6, false for mode 11.
          changeScreen(stage == 6);
          frameCounter += 10; return;
        }
        board.level = level;

        // Mode 11 goes to state 7 unless level is 4; level 5 also gets phase 10, and the rest go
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
        // Requires exactly the 0x80000 bit with no other key held.
        if ((keysPressed == 524288) && (completed))
        {
          activeScreen = 0;
          onKeyPressed(13);
          if (currentMenu == 13)
            changeState(19);
          else {
            changeState(10);
          }
        }

        updateGame();
        // This does not return, so the check below can still move to state 10 in the same frame.
        // A full level-7 grid is a typed puzzle, not a won game: its * check shows string 192.
        if (board.emptyCount == 0 && level != 7)
        {
          changeState(8);
        }
        if ((fullRedraw) && (actionType != 1) && ((keysPressed & 0x20000) != 0))
        {
          if ((actionType != 3) || (phase != 7))
          {
            if ((level != 6) && (level != 7))
            {
              onKeyPressed(21);
            }
            else
            {
              animTick = 0;
              bestTime = 0;
              onKeyPressed(90);
            }

            changeState(10);
          }
        }return;
      case 8:
        board.hintIndex = -1;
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
          // Anchor 20 is TOP | LEFT.
          graphics.drawImage(backgroundImage, 0, 0, 20);

          if (level != 6) {
            drawParticles(graphics);
            animator.draw(0, 0, 0, true);
          }

          drawStatus();

          int s_increased = 0;

          // strings[100] shows when the low four bits of frameTick are 0 to 7, half of every 16
          // ticks.
          if ((frameTick & 0xF) > 7L)
          {
            drawSoftKeyLabels(null, null, null, false);
          }
          else {
            drawSoftKeyLabels(null, strings[100], null, false);
          }

          if ((keysPressed & 0x810) != 0)
          {
            loaded = false;
            changeState(9);
          }
        }return;
      case 9:
        // Drawing errors are ignored here so the key check below still runs.
        try
        {
          if ((0x0 | level) != 6)
          {
            updateSlide();
            drawDialog(backgroundImage2, subtitle, leftAlign, cellEmpty);
            if (subtitle != null) {
              fontNormal.selectColor(0);
            }

            drawSoftLabels(graphics, null, strings[104]);
          }
        }
        catch (Exception ex)
        {
        }

        // Level 6 skips the drawing above and always goes on to state 18.
        if (((keysPressed & 0x80810) == 0) && ((0x0 | level) != 6))
          break;
        changeState(18);
        return;
      case 10:
        if ((currentMenu == 21) && (level == 3))
        {
          updateSlide();
          headerText = strings[123];
          drawDialog(backgroundImage, null, levelHard, cellEmpty);
          if (keysPressed != 0) changeState(7);
          return;
        }processInput();

        if (stage != 10) break;
        if (currentMenu == 21) { buildMenu();
        }
        else if (currentMenu == 90)
        {
          headerText = (level == 7 ? strings[186] : strings[94]);
          drawDialog(backgroundImage, null, levelHard, bottomAlign);
          drawSoftLabels(graphics, strings[79], strings[78]);

          if ((keysPressed & 0x80810) != 0)
          {
            board.solverStarted = 0;
            // gameOver is true when any of the first three words of errorMarks is nonzero.
            gameOver = (Board.errorMarks[0] | Board.errorMarks[1] | Board.errorMarks[2]) != 0;

            setPhase(9);
            changeState(7);
            animTick = 0;
          }
          else if ((keysPressed & 0x100000) != 0)
          {
            changeState(7);
          }
        } else {
          if ((currentMenu == 100) || (currentMenu == 105) || (currentMenu == 60) || (currentMenu == 62) || (currentMenu == 91))
          {
            openMenu(currentMenu, menuBase);
            drawScreen();
          } else {
            paintMenu();
          }
        }if (stage == 10) break; System.gc();

        System.gc();

        frameSkip = 0;

        return;
      case 12:
        updateSlide();
        drawDialog(backgroundImage, subtitle, centerAlign, cellEmpty);
        drawSoftLabels(graphics, null, strings[104]);

        if ((keysPressed & 0x80810) != 0)
        {
          changeState(7);
        }return;
      case 13:
        // The dataTable entry at currentMenu + menuOffset + 1 picks the prompt and what confirming
        // does.
        int needsText = ((dataTable[(currentMenu + bonusPoints + 1)] == 133) || (nextState == 18) ? 1 : 0);
        int isSpecial = dataTable[(currentMenu + bonusPoints + 1)] == 160 ? 1 : 0;
        int textIndex;
        if (needsText != 0)
        {
          textIndex = (level == 6 ? 101 : 134);
        }
        else {
          if (isSpecial != 0) textIndex = 167; else {
            textIndex = 198;
          }
        }
        updateSlide();
        headerText = strings[textIndex];

        drawDialog(nextState == 18 ? backgroundImage2 : backgroundImage, null, levelHard, bottomAlign);

        drawSoftLabels(graphics, strings[79], strings[78]);

        if ((keysPressed & 0x80810) != 0)
        {
          clueCount = 0;

          animTick = 0;

          keysHeld = 0;

          if (dataTable[(currentMenu + bonusPoints + 1)] == 42)
          {
            saveGame(2);
            resetGame();
            onKeyPressed(1);
            changeState(5);
            // frameCounter 1 makes state 14 repaint the full screen on its first pass and then
            // move straight to nextState.
            frameCounter = 1;
            changeState(14);
            if ((0x0 | level) >= 7) {
              bonusPoints = 2;
            }
          }
          else if (needsText != 0)
          {
            if (level == 8) level = 7;

            changeState(6);
          }
          else if (isSpecial != 0)
          {
            boardLocked = true;

            moveState = 4;

            // Both counts start at 0 so the loop below counts from zero.
            board.emptyStart = (board.emptyCount = 0);

            // Count the empty cells and copy the given cells into the working grid.
            for (int row = 0; row < 9; row++) {
              for (int col = 0; col < 9; col++) {
                if (board.givenValues[col][row] == 0) board.emptyCount++;
                // The value is narrowed through byte, so only its low 8 bits are kept,
                // sign-extended.
                board.cellValues[col][row] = (short)(byte)board.givenValues[col][row];
              }
            }

            Board.errorMarks[0] = 0;
            Board.errorMarks[1] = 0;
            Board.errorMarks[2] = 0;

            board.selectionX = 0;
            board.selectionY = 0;

            // emptyStart records how many cells were empty when the board was set up.
            board.emptyStart = board.emptyCount;

            drawBoard(false);
            highlightLinked(cursorX, cursorY, true);
            changeState(7);
            setPhase(1);
            // Keeps moveState at 4 whatever the calls above left in it.
            moveState = 4;
            drawSoftKeys();
          }
        }
        else if ((keysPressed & 0x100000) != 0)
        {
          animTick = 0;

          keysHeld = 0;

          if (nextState == 18)
          {
            changeState(5);
            onKeyPressed(1);
            frameCounter = 1;
            changeState(14);
            if ((0x0 | level) >= 7) bonusPoints = 2;
          }
          else {
            changeState(10);
          }
        }return;
      case 14:
        if (frameCounter <= 1)
        {
          // frameCounter 1 repaints from the top (clip from y 0); 0 repaints only the bottom 17
          // rows from y 132, or 31 rows from y 118 when heading to state 20.
          int clipY = (frameCounter == 1 ? 0 : 132);

          if ((nextState == 20) && (frameCounter == 0)) clipY = 118;

          graphics.setClip(0, clipY, 128, 149 - clipY);

          if (currentMenu == 60) graphics.drawImage(aboutImage, 0, 0, 20); else {
            graphics.setColor(palette[18]);
            graphics.fillRect(0, 0, 128, 149);
          }

          if ((lastKey == 74) || (lastKey == 62) || (lastKey == 91))
          {
            graphics.setClip(0, 0, 128, 149);
            graphics.setColor(palette[18]);
            graphics.fillRect(0, 116, 128, 33);
          }

          // Anchor 17 is TOP | HCENTER, centring the text on x 64.
          fontNormal.drawText(graphics, strings[125], 64, 125, 17);

          frameCounter = 0;
          changeState(nextState);
          transitioning = true;
        }
        else {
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
            // The part after '#' is used on screens 60 and 74, on 91 at difficultyLevel 2 and on
            // 100 at difficultyLevel 4; every other case takes the part before it.
            if ((activeScreen != 60) && (activeScreen != 74) && ((difficultyLevel != 2) || (activeScreen != 91)) && ((difficultyLevel != 4) || (activeScreen != 100)))
            {
              label = label.substring(0, hashIndex);
            }
            else
            {
              label = label.substring(hashIndex + 1);
            }
          }

          if ((activeScreen == 60) || (activeScreen == 100) || (activeScreen == 105))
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

          // The label shows on 7 of every 15 frames (remainders 8 to 14), so it blinks.
          if (frameCounter % 15 > 7) fontNormal.drawText(graphics, label, 64, 125, 17);

          frameCounter += 1;
          // After 140 frames the pending nextState is entered and large images are released.
          if (frameCounter > 140)
          {
            saveGame(0);
            if ((activeScreen == 91) && (fadeOut))
            {
              forceRedraw = true;
              refreshBoard();
            }if (!fadeOut)
            {
              backgroundImage2 = null;
            }if (aboutImage != null)
            {
              aboutImage = null;
              System.gc();
            }
            lastKey = -1;
            changeState(nextState);
            frameCounter = 0;
            transitioning = true;
          }
        }

        graphics.setClip(0, 0, 128, 149);
        selectionChanged = false; return;
      case 15:
        drawLabels(strings[196], strings[105], strings[104], palette[18]);
        if ((keysPressed & 0x80810) != 0)
          changeState(-1);
        if ((keysPressed & 0x100000) != 0)
        {
          bonusPoints = 8;
          changeState(nextState);
        }
        return;
      case 16:
        drawScrollingText();
        drawSoftLabels(graphics, strings[105], null);
        if ((keysPressed & 0x100000) != 0)
        {
          charBuffer = null;
          digitValues = null;
          colorBuffer = null;
          gridNotes = null;
          System.gc();
          changeState(5);
        }return;
      case 17:
        startPlayer(1);
        String label1 = null;
        String label2 = null;
        String label3 = null;
        int showSkip = 0;

        // hiddenMask starts at 127 (0x7F), which has neither 0x2000 nor 0x4000 set, so these
        // prompts show while those bits stay clear.
        if ((level == 3) && ((0x2000 & alphaLevel) == 0))
        {
          showSkip = 1;
          label1 = strings[171];
          label2 = strings[104];
        }
        else if ((level == 4) && ((0x4000 & alphaLevel) == 0))
        {
          showSkip = 1;
          label1 = strings[172];
          label2 = strings[104];
        }
        else if ((level >= 7) && (fireHeld))
        {
          label1 = strings[189];
          label2 = strings[104];
          label3 = strings[105];
        }
        else if (redrawPending)
        {
          label1 = strings[173];
          label2 = strings[104];
          label3 = strings[105];
        }

        if (menuDirty)
        {
          drawLabels(label1, label3, label2, palette[18]);

          menuDirty = false;
        }

        if ((keysPressed & 0x80810) != 0)
        {
          if (showSkip != 0)
            changeState(5);
          else {
            // Clears the flag that raised this prompt so it is not offered again.
            if ((0x0 | level) >= 7) fireHeld = false; else {
              redrawPending = false;
            }
            changeState(6);
          }return;
        }
        // The back key leaves only for non-skip prompts; skip prompts ignore it.
        if (((keysPressed & 0x100000) == 0) || (showSkip != 0)) break;
        changeState(5); return;
      case 18:
        // With both scores at 0 there is nothing to show, so the game is reset and saved before
        // leaving.
        if ((playerScore == 0) && (opponentScore == 0))
        {
          resetGame();
          saveGame(2);

          if (level == 5)
          {
            changeState(5);
            frameCounter = 1;
            changeState(14);
            onKeyPressed(1);
            if ((0x0 | level) >= 7) bonusPoints = 2;
          }
          else {
            changeState(13);
          }return;
        }

        graphics.setClip(0, 0, 128, 149);
        graphics.drawImage(backgroundImage2, 0, 0, 20);
        drawBanner(45, 70, 2205126);

        if (playerScore > 0)
        {
          // Scores up to 11 use strings[158] and show playerScore - 4; higher ones use
          // strings[159] and show playerScore - 11. For example 6 shows 2 and 15 shows 4.
          fontNormal.drawMultilineText(graphics, new StringBuffer().append(strings[174]).append(":^").append(playerScore <= 11 ? strings[158] : strings[159]).append(" ").append(playerScore <= 11 ? playerScore - 4 : playerScore - 11).toString(), 64, 56, 17);

          // Confirming clears playerScore, so the next frame shows the opponent text instead.
          if ((keysPressed & 0x80810) != 0)
          {
            playerScore = 0;
            if (opponentScore > 0) startPlayer(4);
          }
        }
        else {
          fontNormal.drawMultilineText(graphics, new StringBuffer().append(strings[175]).append(":^").append(opponentScore == 1 ? strings[54] : strings[55]).toString(), 64, 56, 17);

          if ((keysPressed & 0x80810) != 0) { opponentScore = 0;
          }
        }
        drawParticles(graphics);
        drawBars(1);
        drawSoftLabels(graphics, null, strings[104]);
        return;
      case 19:
        // isBoardTurn is 1 when nextState is 7 while fadeOut is set, or 20 while it is not; it
        // decides whether countdown runs up or down below.
        int isBoardTurn = nextState == (fadeOut ? 7 : 20) ? 1 : 0;
        dialogPending = true;
        paintMenu();
        // Any key leaves at once. Otherwise counting up leaves once countdown reaches 4, and
        // counting down leaves once it drops below 0; from 3 that takes two frames up or five
        // frames down.
        if ((keysPressed != 0) || ((isBoardTurn != 0) && (countdown >= 4)) || ((isBoardTurn == 0) && (countdown < 0)))
        {
          // The step after this block still runs, so countdown leaves this state at 4 or 2.
          countdown = 3;
          if (fadeOut)
          {
            changeState(isBoardTurn != 0 ? 10 : 7);
          }
          else
          {
            changeState(isBoardTurn != 0 ? 21 : 20);
            if (isBoardTurn == 0)
            {
              onKeyPressed(116);
              menuBase = cursor;

              menuDirty = false;
            }
          }
        }
        countdown += (isBoardTurn != 0 ? 1 : -1);

        return;
      case 20:
        System.out.println("!!! s_keyPressed = " + keysPressed + "DEF.OK = " + 524288);
        if ((keysPressed & 0x80000) != 0)
        {
          changeState(19);
          onKeyPressed(122);
        }
        else
        {
          processInput();
          if (stage == 20)
          {
            openMenu(116, menuBase);
            drawMenu(false);
            // Sound is switched on and saved once when this menu is first shown with it off.
            if ((isSoundOn ? 0 : 1) != 0)
            {
              isSoundOn = true;

              saveGame(0);
            }
          }
        }return;
      case 21:
        if ((keysPressed & 0x100000) != 0)
        {
          changeState(19);
          break;
        }
        processInput();
        if (stage != 21) break;
        paintMenu(); return;
      case 22:
        graphics.setColor(16777215);

        graphics.fillRect(0, 0, 128, 149);
        // Loaded on first use and kept in the static field for later frames.
        if (logoImage == null) logoImage = Image.createImage("/net.png");

        // Anchor 3 is HCENTER | VCENTER, so the image is centred on (64, 74).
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
     * Runs the setup for newState, then moves the stage being left into nextState. Inside the
     * switch, stage still holds that old state.
     */
    public final void changeState(int newState) {
        switch (newState) {
            case 5:
                if (fadeOut) {
                    fontNormal.setImageColor(1, 20);
                    fontNormal.ensureImage(1, 0, -1, -1);
                    bodyFont.setImageColor(0, 0);
                }

                fadeOut = false;

                menuDirty = true;
                transitioning = true;

                fontNormal.selectColor(0);

                if (currentScene != null) {
                    currentScene = null;
                    animator = null;
                    System.gc();
                }

                // Only when leaving stage 14, 15 or 17 is backgroundImage2 kept.
                if (stage != 15 && stage != 14 && stage != 17) {
                    backgroundImage2 = null;
                }

				if (stage == 16) {
					firstRun = true;
				}

                break;

            case 6:
				// Leaving stage 5 for 6 goes to 17 instead in two cases: when a saved game exists
				// for this level range, or when level 3 or 4 is still locked. Bits 0x2000 and
				// 0x4000 are set in case 9 by finishing level 2 or level 3, which are pairs 6 and
				// 7 of levelTable.
				if (stage == 5
						&& (redrawPending && level <= 4 || fireHeld && level >= 7
						|| level == 3 && (0x2000 & alphaLevel) == 0
						|| level == 4 && (0x4000 & alphaLevel) == 0)) {

					changeState(17);
					// The recursive call has already set stage and nextState; returning skips the
					// shared tail, which would overwrite them.
					return;
				}

            // Case 6 falls through to here when it does not redirect.
            case 11:
                if (currentMenu != 13) {
                    startPlayer(8);
                }

                frameCounter = 0;
                menuIndex = 0;
                break;

            case 7:
                firstRun = false;
                currentMenu = -1;

                if (aboutImage != null) {
                    aboutImage = null;
                    System.gc();
                }

                drawSoftKeys();

				animTick = 0;

				autoAdvance = true;
                break;

            case 8:
                canInteract = false;

                menuIndex = 0;

                moveState = 4;

                if (level == 6) {
                    drawBoard(true);
                    setPhase(1);
                } else {
                    highlightLinked(cursorX, cursorY, false);

                    actionType = 3;

                    setPhase(7);
                }

                cursorY = 0;
                cursorX = 0;

                drawSoftKeyLabels(null, null, null, false);
                break;

			case 9: {
				int _time = (int) (elapsedMillis / 1000L);

				// each pair in levelTable is (level, time limit in minutes, 0 = none); meeting it sets an unlock bit
				for (int i = 0; i < levelTable.length / 2; i++) {
					// Pair i sets bit i + 7. For example, pair 2, (1, 15), sets bit 9 when level 1
					// is finished in under 900 seconds. A bit that is already set is not awarded
					// again.
					if (level == levelTable[2 * i] && (_time < levelTable[2 * i + 1] * 60 ||
							levelTable[2 * i + 1] == 0) && (alphaLevel & 1 << i + 8 - 1) == 0) {

						alphaLevel |= 1 << i + 8 - 1;

						// The first six pairs give playerScore 8 to 13; the last two give
						// opponentScore 1 or 2.
						if (i < levelTable.length / 2 - 2) {
							playerScore = i + 8;
						} else {
							opponentScore = i + 8 - 13;
						}
					}
				}

				if (level > 4 && level < 7) {
					subtitle = null;
					headerText = labels[163];
				} else {
					if (level < 7) {
						// A first play always sets the best time, whatever bestTimes held.
						if (_time < bestTimes[level] || levelPlays[level] == 0) {
							bestTimes[level] = _time;
						}

						heights[level] += _time;
						alphas[level] += _time;
						levelPlays[level]++;
						mistakeCounts[level] += actionCount;

						if (boxIndex != 0) {
							// Running mean of the percentage correct, in integer steps: an old
							// mean of 80 over one play plus 90 now gives (80 + 90) / 2 = 85.
							averageScores[level] =
								(averageScores[level] * (levelPlays[level] - 1) + correctCount * 100 /
									boxIndex) / levelPlays[level];
						}

						redrawPending = false;
					} else {
						fireHeld = false;
					}

					board.emptyStart = 0;

					subtitle = labels[82] + "         " + formatTime(elapsedMillis / 1000L) + "" + "^"
						+ labels[120] + "       " + actionCount + "" + "^"
						+ labels[122] + " " + (boxIndex != 0 ? correctCount * 100 / boxIndex : 0) + "%";

					headerText = getString(75) + getString(83 + randomBelow(5));
				}

				saveGame(1);

				if (currentScene != null) {
					currentScene.releaseImage(0);
					currentScene = null;
					animator = null;
					System.gc();
				}

                break;
			}

            case 10:
				menuDirty = true;
				dialogPending = true;
				break;

            case 12:
                firstRun = false;

                currentMenu = -1;

				if (level == 6) {
					headerText = labels[92];
					subtitle = labels[93];
					break;
				}

				if (level == 7) {
					headerText = labels[184];
					subtitle = null;
					break;
				}

				if (level == 4) {
					animTick = 0;
					headerText = labels[132];
				} else {
					// The level number goes just after the first colon. With no colon, indexOf
					// gives -1 and the number goes in front of the whole label.
					int colon = labels[66].indexOf(":");
					headerText = labels[66].substring(0, colon + 1) + " " + board.puzzleNumber + labels[66].substring(colon + 1);
				}

				subtitle = getString(67) + ": " + getString(51 + level) + "^" + getString(69) +
					": " + (81 - boxIndex) + "^" + getString(71) + ": " + score;

                break;

            case 14:
                if (level == 14) {
                    return;
                }

                if (frameCounter == 100) {
                }

                break;

            case 16:
				creditsStarted = false;
				isIdle = false;
				firstRun = false;
				startPlayer(8);
				break;

			case 17:
				menuDirty = true;
				break;

			case 18:
				firstRun = false;

				if (playerScore == 0 && opponentScore == 0) {
					break;
				}

				startPlayer(4);
				break;

			case 19:
				// Coming from stage 7 with fadeOut, or from 20 without it, the countdown starts at
				// 0; otherwise it starts at 5.
				if (stage == (fadeOut ? 7 : 20)) {
					countdown = 0;
					break;
				}

				countdown = 5;
				break;

			default:
				break;
		}

		inputLocked = false;

        frameSkip = 0;

		nextState = stage;
		stage = newState;

		// Stage 19 keeps animTick and bestTime running across the change.
		if (newState != 19) {
			animTick = 0;
			bestTime = 0;
		}
	}


    /**
     * Loads only once. On failure aboutImage stays null and the next call tries again; case 7 of
     * changeState drops it.
     */
    public final void loadAboutImage() {
        if (aboutImage != null) {
            return;
        }

        try {
            aboutImage = Image.createImage("/about.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public final void loadFonts(byte b) {
		cursorDir = b;

		fontTheme = null;
        fontTheme = new Sprite();
        // Maps b to a file digit from 1 to 6: 0 gives 6, 1 gives 1 and 6 gives 1 again.
        fontTheme.loadResourceFile("/font_01_0" + ((cursorDir + 6 - 1) % 6 + 1),
				false);
		fontTheme.resetImages(5);
		fontTheme.setImageColor(0, 14);
		fontTheme.setImageColor(1, 8);
		fontTheme.setImageColor(2, 9);
		fontTheme.setImageColor(3, 10);

		for (int i = 0; i <= 3; i++) {
			fontTheme.ensureImage(i, 0, -1, -1);
		}
	}


    /**
     * Each listed value of frameCounter loads one piece, so the loading is spread over many
     * frames. The null checks stop a later pass from loading the same piece again.
     */
    public final void loadResources() {
        switch (frameCounter) {
            case -20:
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
				difficultyLevel = 0;
				saveGame(0);

                boardOffset = 10;

                boardY = 17;

                // Nine positions, 12 pixels apart, with one extra pixel after each group of three.
                // For i = 3, the offset is 37, giving columnX 47 and rowY 54.
                for (int i = 0; i < 3 * 3; i++) {
                    int _temp = i * 12 + i / 3 * 1;
                    columnX[i] = (short) (_temp + boardOffset);
                    rowY[i] = (short) (_temp + boardY);
                }

                if (iconSprites == null) {
                    iconSprites = new Sprite();
                    iconSprites.loadFromResource("/icon");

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
                    loadFonts(cursorDir);
                    break;
                }
                break;
            case 20:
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
                    // This uses bodyFont, which frame 50 loads, so this step must stay after it.
                    bodyFont.setImageColor(0, 0);
                    babeSprites.ensureImage(0, 0, -1, -1);
                    babeView = new SpriteAnimator(babeSprites);
                    break;
                }
                break;
            case 70:
                if (buttonImage == null) {
                    try {
                        buttonImage = Image.createImage("/frame.png");
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                break;
            case 80:
                if (tileLayer == null) {
                    tileLayer = board.buildLayer(0, 0);
                    tileFlags = board.buildLayer(501, 0);
                    break;
                }
                break;
        }
    }


    /**
     * Drops every shared resource for garbage collection. board, labels and the fonts are used
     * elsewhere in this class without null checks, so changeState and the save methods must not
     * run after this call.
     */
    public final void releaseResources() {
        hasExtraOptions = false;

        gridCells = (int[][]) null;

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

        colorPalette = null;
        charBuffer = null;
        digitValues = null;
        colorBuffer = null;
        gridNotes = null;
        dataTable = null;

        dirtyFlags = null;
        byteBuffer = null;
        boxMask = null;
        bufferC = null;
        bufferA = null;
        bufferB = null;

        backgroundImage = null;

        backgroundImage2 = null;

        boardGraphics = null;

        screenGraphics = null;

        board = null;

        System.gc();
    }


    // stores value big-endian at offset and returns the offset just past it
    public final int writeInt(byte[] data, int value, int offset) {
        // For 0x01020304 the bytes written are 01 02 03 04.
        data[offset] = (byte) ((value & 0xFF000000) >> 24);

        data[offset + 1] = (byte) ((value & 0xFF0000) >> 16);

        data[offset + 2] = (byte) ((value & 0xFF00) >> 8);

        data[offset + 3] = (byte) (value & 0xFF);

        return offset + 4;
    }


    public final int readInt(byte[] data, int offset) {
        // Each byte is masked after shifting to undo its sign extension; without the masks a byte
        // such as 0xFF would set every higher bit.
        return data[offset] << 24 & 0xFF000000 |
                data[offset + 1] << 16 & 0xFF0000 |
                data[offset + 2] << 8 & 0xFF00 |
                data[offset + 3] & 0xFF;
    }


    // section 0: settings, 1: statistics, 2: current game (slot at 149, or 442 from level 7), 3: all of them
    public final void writeSaveData(byte[] data, int section) {
        switch (section) {
            case 0:
                // Byte 0 holds cursorX2 in its low four bits and finished in bit 4.
                data[0] = cursorX2;

                data[0] = (byte) (data[0] & 0xF);

                data[0] = (byte) (data[0] | (byte) ((isSoundOn ? 1 : 0) << 4));

                data[1] = cursorY2;

                data[1] = (byte) (data[1] & 0xF);

                // The shift applies to the whole sum, so audioReady lands in bit 4 (0x10) and
                // musicOn2 in bit 5 (0x20); both on gives 3 << 4 = 0x30.
                data[1] = (byte) (data[1] | (byte) ((isPaused ? 1 : 0) * 2 + (audioReady ? 1 : 0) << 4));

                data[2] = cursorDir;

                data[3] = cursorMode;

                data[4] = (byte) (difficultyLevel + 1);

                return;

            case 1: {
                // Five levels of seven ints take 140 bytes, 5 to 144, and alphaLevel follows at
                // 145. From level 5 on, the per-level block is left as it is and only alphaLevel
                // is rewritten.
                int offset = 5;

                if (level >= 5) {
                    offset = 145;
                } else {
                    for (int i = 0; i < 5; i++) {
                        offset = writeInt(data, cellColors[i], offset);
                        offset = writeInt(data, levelPlays[i], offset);
                        offset = writeInt(data, bestTimes[i], offset);
                        offset = writeInt(data, heights[i], offset);
                        offset = writeInt(data, alphas[i], offset);
                        offset = writeInt(data, mistakeCounts[i], offset);
                        offset = writeInt(data, averageScores[i], offset);
                    }
                }

                writeInt(data, alphaLevel, offset);
                return;
            }

            case 2: {
                // Writing a slot also refreshes hasAlert or fireHeld, which changeState uses to
                // send the player to stage 17.
                boolean hasPending = board.emptyStart > 0;
                int offset;

                if (level >= 7) {
                    fireHeld = hasPending;
                    offset = 442;
                } else {
                    redrawPending = hasPending;
                    offset = 149;
                }

                data[offset++] = (byte) board.emptyStart;

                data[offset++] = (byte) level;

                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 9; j++) {
                        // high bit marks a cell that is not fixed
                        if (board.solution[i][j] > 0) {
                            data[offset] =
                                    (byte) (board.solution[i][j] | (board.givenValues[i][j] > 0 ? 0 : 128));
                        } else {
                            data[offset] = 0;
                        }

                        offset++;

                        // The cell's 16-bit cellValues entry follows as two bytes, high byte
                        // first.
                        data[offset++] =
                                (byte) ((board.cellValues[i][j] & 0xFF00) >> 8);

                        data[offset++] =
                                (byte) (board.cellValues[i][j] & 0xFF);
                    }
                }

                offset = writeInt(data, (int) (elapsedMillis / 1000L), offset);
                offset = writeInt(data, score, offset);

                offset = writeInt(data, actionCount, offset);

                for (int i = 0; i < 3; i++) {
                    offset = writeInt(data, boxValues[i], offset);
                }

                offset = writeInt(data, correctCount, offset);

                offset = writeInt(data, board.puzzleNumber, offset);

                offset = writeInt(data, boxIndex, offset);

                for (int i = 0; i < 3; i++) {
                    offset = writeInt(data, Board.errorMarks[i], offset);
                }

                break;
            }

            case 3:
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
                cursorX2 = (byte) (data[0] & 0xF);

                isSoundOn = data[0] >> 4 != 0;

                cursorY2 = (byte) (data[1] & 0xF);

                isPaused = (data[1] & 0x20) != 0;
                audioReady = (data[1] & 0x10) != 0;

                cursorDir = data[2];

                cursorMode = data[3];

                difficultyLevel = data[4] - 1;

				// e.g. 3 turns on both advancedMode and fastMode, 1 turns on neither, and 5 turns
				// on only advancedMode.
				hasExtraOptions = cursorY2 > 2;
				fastMode = cursorY2 % 3 == 0;

                return;

            case 1: {
                int offset = 5;

                for (int i = 0; i < 5; i++) {
                    cellColors[i] = readInt(data, offset);
                    offset += 4;
                    levelPlays[i] = readInt(data, offset);
                    offset += 4;
                    bestTimes[i] = readInt(data, offset);
                    offset += 4;
                    heights[i] = readInt(data, offset);
                    offset += 4;
                    alphas[i] = readInt(data, offset);
                    offset += 4;
                    mistakeCounts[i] = readInt(data, offset);
                    offset += 4;
                    averageScores[i] = readInt(data, offset);
                    offset += 4;
                }

                // OR keeps unlock bits already set in memory, so a load never clears one.
                alphaLevel |= readInt(data, offset);

                return;
            }

            case 2: {
                int i;
                // The slot is picked from the level in memory before level is replaced from the
                // record, so the caller must set level on the right side of 7 first.
                int start = i = level >= 7 ? 442 : 149;

                bestScore = -10000;

                board.clear();
                board.state = 1;

                // Skips the pending-count byte, which is read from start near the end.
                i++;

                level = data[i];
                board.level = level;

                i++;

                int[][] _gridData = new int[9][9];

                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        board.solution[row][col] = 0xFF & data[i];

                        i++;

                        _gridData[row][col] = (0xFF & data[i]) << 8;

                        i++;

                        _gridData[row][col] |= 0xFF & data[i];

                        i++;

                        // Bit 7 clear marks a fixed cell, whose value becomes both its fixed and
                        // its shown value. Otherwise the low five bits keep the value and the cell
                        // stays open.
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
                                _gridData[row][col] >= 0 && _gridData[row][col] < 10) {
                            board.setValue(row, col, _gridData[row][col]);
                        } else {
                            board.cellValues[row][col] = (short) _gridData[row][col];
                        }
                    }
                }

                // Counted only once cellValues is final for every cell.
                board.emptyCount = 0;

                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        if (board.cellValues[row][col] <= 0) {
                            board.emptyCount++;
                        }
                    }
                }

                board.emptyStart = 0xFF & data[start];

                // The time was stored in whole seconds, so any fraction from before the save is
                // gone.
                elapsedMillis = readInt(data, i) * 1000;

                i += 4;
                score = readInt(data, i);

                i += 4;
                actionCount = readInt(data, i);

                i += 4;

                for (int j = 0; j < 3; j++) {
                    boxValues[j] = readInt(data, i);

                    i += 4;
                }

                correctCount = readInt(data, i);

                i += 4;

                board.puzzleNumber = readInt(data, i);

                i += 4;

                boxIndex = readInt(data, i);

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
        // Levels 5 and 6 have no game slot, so their current game is never stored.
        if (section == 2 && (level == 6 || level == 5)) {
            return;
        }

        // One record holds two game slots of 293 bytes each: 2 header bytes, 81 cells of 3 bytes
        // and 12 ints. The slot at 149 ends at 441 and the one at 442 ends at 734, which gives the
        // 735-byte record. Any field added to section 2 changes this size.
        byte[] data = new byte[735];

        try {
            recordEnum.rebuild();
            recordEnum.reset();

            // An existing record is patched in place, so the sections not being written keep their
            // bytes; only the first save starts from a zeroed buffer. setRecord writes 735 bytes,
            // which relies on every record having been added at that length.
            if (recordEnum.hasNextElement()) {
                int record = recordEnum.nextRecordId();

                byte[] bytes = recordStore.getRecord(record);

                writeSaveData(bytes, section);

                recordStore.setRecord(record, bytes, 0, 735);
            } else {
                writeSaveData(data, section);

                recordStore.addRecord(data, 0, 735);
            }
        } catch (Exception exception) {
            // Failures are only logged; the caller gets no sign that nothing was stored.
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

                // These are the pending-count bytes of the two game slots. A nonzero count marks a
                // saved game that can be resumed.
                if (bytes[149] != 0) {
                    redrawPending = true;
                }

                if (bytes[442] != 0) {
                    fireHeld = true;
                }
            }
        } catch (Exception exception) {
            System.out.println("" + exception + ": load game data failed");
        }
    }

	public final void loadGameData(int value) {
		try {
			// rebuild() makes the enumeration reflect records added since it was created. Only the
			// first record is used, and an empty store loads nothing. rebuild() alone need not rewind
			// (MicroEmulator's does not), so reset() returns to the first record.
			recordEnum.rebuild();
			recordEnum.reset();
			if (recordEnum.hasNextElement()) {
				int recordId = recordEnum.nextRecordId();
				byte[] data;
				// A record that is not exactly 735 bytes is not read. It is overwritten with a
				// freshly written blank block, and the value argument goes unused.
				if ((data = recordStore.getRecord(recordId)).length != 735) {
					// the stored record has the wrong size: replace it with a fresh one
					byte[] blank = new byte[735];
					this.writeSaveData(blank, 3);
					recordStore.setRecord(recordId, blank, 0, 735);
				} else {
					this.readSaveData(data, value);
				}

				return;
			}

			return;
		} catch (Exception e) {
			// Any failure is only logged; the current state is left as it is.
			System.out.println(new StringBuffer().append("").append(e)
					.append(": load game data failed").toString());
			return;
		}
	}

	public final String getString(int key) {
		// key must be a valid index into strings.
		return labels[key];
	}

	public final void onKeyPressed(int value) {
		boolean flag = firstRun;
		// firstRun is recomputed on every menu change. The player is started only when it turns
		// from true to false and no fade-out is running.
		firstRun = value == 1 || value == 46 && stage == 5
				|| value == 71 || value == 25 || value == 31 || value == 107;
		if (!firstRun && flag && !fadeOut) {
			this.startPlayer(8);
		}
		bonusPoints = 0;
		if (value == 60) {
			menuBase = this.cursorX2;
		} else if (value == 31 && fireHeld) {
			bonusPoints = 1;
		} else if (value == 74) {
			// pageCount is 1-based (case 74 stores menuBase + 1), so a count of 3 preselects
			// option 2. A count of 0 preselects option 0.
			menuBase = this.cursorMode > 0 ? this.cursorMode - 1 : 0;
		} else if (value == 62) {
			if (!fadeOut) {
				this.backgroundImage2 = null;
			}

			menuBase = this.cursorDir;
		} else if (value == 21) {
			currentLevel = 0;
		} else if (value == 1 && redrawPending) {
			// Preselects the last entry of menu 1.
			bonusPoints = (dataTable[1] & 0xff) - 1;
		} else if (value == 100) {
			menuBase = isPaused ? 0 : 1;
		} else if (value == 105) {
			menuBase = audioReady ? 0 : 1;
		} else if (value == 91) {
			if (!fadeOut) {
				this.backgroundImage2 = null;
			}

			menuBase = this.cursorY2;
		} else {
			menuBase = 0;
		}

		// Both of these read the previous currentMenu, so they must run before it is overwritten.
		backgroundDirty = value != 122 && currentMenu != 122;
		activeScreen = currentMenu;
		currentMenu = value;
		menuDirty = true;
	}

	public final int countMenuItems() {
		// The low byte of the menu header holds the item count. Each state check below hides one
		// entry.
		menuItemCount = dataTable[currentMenu] & 0xff;
		// some entries are hidden depending on the current state
		if (!redrawPending && currentMenu == 1) {
			menuItemCount--;
		}
		if (!fireHeld && currentMenu == 31) {
			menuItemCount--;
		}
		if (!hardMode && currentMenu == 53) {
			menuItemCount--;
		}
		return menuItemCount;
	}

	/**
	 * Items start right after the menu header. Adding menuItemCount before the modulo keeps the
	 * index non-negative for offsets down to -menuItemCount: with 5 items, offset -1 gives (5 - 1)
	 * % 5 = 4. A count of zero would divide by zero.
	 */
	public static final int menuItemAt(int offset) {
		return dataTable[currentMenu + 1 + (menuItemCount + offset) % menuItemCount] & 0xff;
	}

	public final void processInput() {
		Calendar calendar;
		// Bonus items need both a current date in or after October 2006 and bit 0x2000 of
		// featureMask.
		bonusEnabled = ((calendar = Calendar.getInstance()).get(Calendar.YEAR) > 2006
				|| calendar.get(Calendar.YEAR) == 2006 && calendar.get(Calendar.MONTH) + 1 >= 10)
				&& (0x2000 & alphaLevel) != 0;
		countMenuItems();
		// react only when at most one key was newly pressed
		if (menuItemCount != 0 && (keysPressed & keysPressed - 1) == 0) {
			int optionTable;
			// The entry's top byte, when positive, indexes a table whose first word is the number
			// of option values. Zero or negative means the entry has no options.
			int optionCount = (optionTable = dataTable[currentMenu + bonusPoints + 1] >> 24) > 0
					? dataTable[optionTable] : 0;
			if (currentMenu == 21 && (keysPressed & 0x4103) != 0) {
				frameSkip = 0;
				inputLocked = false;
			}
			if (optionCount > 0 && (keysPressed & 0x140c) != 0
					|| optionCount == 0 && menuItemCount > 0 && (keysPressed & 0x4103) != 0) {
				menuDirty = true;
				backgroundDirty = currentMenu != 122;
			}
			if (optionCount > 0) {
				// previous option value
				if ((keysPressed & 0x404) != 0) {
					// Adding optionCount before subtracting keeps the value non-negative: with 3
					// options, 0 wraps to 2.
					menuBase = (menuBase + optionCount - 1) % optionCount;
					if (currentMenu == 74 || currentMenu == 62 || currentMenu == 91 || currentMenu == 116) {
						frameCounter = 0;
						this.changeState(14);
					}
				// next option value
				} else if ((keysPressed & 0x1008) != 0) {
					menuBase = (menuBase + 1) % optionCount;
					if (currentMenu == 74 || currentMenu == 62 || currentMenu == 91 || currentMenu == 116) {
						frameCounter = 0;
						this.changeState(14);
					}
				}
			}
			// scrolling of long pages while a key is held
			if (bestTime > 0) {
				if ((keysHeld & 0x101) != 0 && animTick > 0) {
					animTick -= 34;
					menuDirty = true;
				}
				if ((keysHeld & 0x4002) != 0 && animTick < bestTime) {
					animTick += 34;
					menuDirty = true;
				}
			}
			// previous menu item
			if ((keysPressed & 0x101) != 0) {
				if (currentMenu == 13) {
					if (bonusPoints == 3 && level == 5) {
						bonusPoints -= 2;
					} else if (bonusPoints == 3 && level == 6 || !redrawPending && currentMenu == 1 && bonusPoints == 0) {
						bonusPoints--;
					}
				}
				bonusPoints = (bonusPoints + menuItemCount - 1) % menuItemCount;
				// Item 199 is skipped once when bonus items are disabled. This assumes two such
				// items are never adjacent.
				if (!bonusEnabled && menuItemAt(bonusPoints) == 199) {
					bonusPoints = (bonusPoints + menuItemCount - 1) % menuItemCount;
					skipDirection = -1;
				}
				// Moving the selection clears a -1 or -2 notice set by the hint menu.
				currentLevel = 0;
			// next menu item
			} else if ((keysPressed & 0x4002) != 0) {
				if (currentMenu == 13) {
					if (bonusPoints == 0 && level == 5) {
						bonusPoints += 2;
					} else if (bonusPoints == 1 && level == 6 || !redrawPending && currentMenu == 1 && bonusPoints == menuItemCount - 2) {
						bonusPoints++;
					}
				}
				bonusPoints = (bonusPoints + 1) % menuItemCount;
				if (!bonusEnabled && menuItemAt(bonusPoints) == 199) {
					bonusPoints = (bonusPoints + 1) % menuItemCount;
					skipDirection = 1;
				}
				currentLevel = 0;
			}
			// Menu 116 treats the back bit as confirmation, so its back press goes to the switch
			// below rather than to menuBack.
			if ((keysPressed & 0x80810) == 0 && (currentMenu != 116 || (keysPressed & 0x100000) == 0)) {
				// back key
				if ((keysPressed & 0x100000) != 0) {
					if (currentMenu == 62 && cursorDir != menuBase) {
						this.loadFonts(cursorDir);
					}
					if (currentMenu == 74 || (currentMenu == 91 || currentMenu == 62) && !fadeOut) {
						backgroundImage2 = null;
					}
					if (aboutImage != null) {
						aboutImage = null;
						System.gc();
					}
					menuBack();
				}
			} else {
				// A zero header means the menu has no entries, so it returns to the screen it was
				// opened from.
				if (dataTable[currentMenu] == 0) {
					onKeyPressed(activeScreen);
					return;
				}
				// each entry packs: next menu (bits 8-15), argument (bits 16-23) and item id (bits 0-7)
				int nextMenu = (dataTable[currentMenu + bonusPoints + 1] & 0xff00) >> 8;
				int argument = (dataTable[currentMenu + bonusPoints + 1] & 0xff0000) >> 16;
				int itemId = dataTable[currentMenu + bonusPoints + 1] & 0xff;
				switch (currentMenu) {
					case 1:
						if (itemId == 62) {
							level = 1;
							this.changeState(11);
						}
						if (itemId == 88) {
							animTick = 0;
							level = 6;
							this.changeState(6);
						}
						if (itemId == 108) {
							level = 5;
							this.changeState(6);
							autoAdvance = true;
							animTick = 0;
						}
						if (itemId == 63) {
							lastKey = -1;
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
						if (itemId == 199) {
							this.changeState(20);
							frameCounter = 1;
							this.changeState(14);
							firstRun = false;
							this.startPlayer(8);
						}
						break;
					case 13:
						if (itemId == 60) {
							this.changeState(19);
							animTick = 0;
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
								animTick = 0;
								menuDirty = true;
								this.changeState(15);
							}
							break;
						}
						animTick = 0;
						this.changeState(13);
						break;
					case 21:
						{
							animTick = 0;
							// Costs are 2, 4 and 10 points for items 0, 1 and 2. The score may
							// never go below zero.
							int cost = bonusPoints == 2 ? 10 : (bonusPoints + 1) * 2;
							if (score - cost >= 0) {
								// A first-item hint on a filled cell only raises notice -1 and
								// costs nothing.
								if (bonusPoints == 0 && board.givenValues[cursorX][cursorY] > 0) {
									currentLevel = -1;
									inputLocked = false;
									frameSkip = 0;
									return;
								}
								score -= cost;
								actionCount++;
								actionType = bonusPoints + 1;
								if (actionType == 2) {
									// reveal a random empty cell
									hintTime = 0L;
									this.highlightLinked(cursorX, cursorY, false);
									int cell;
									// The search starts at a random cell and walks forward,
									// wrapping at 81. It never ends unless at least one cell is
									// empty. Cell 40 maps to column 4, row 4.
									for (cell = randomBelow(81); (board.variant == 0 ? board.givenValues[cell % 9][cell / 9]
											: (int) board.cellValues[cell % 9][cell / 9]) > 0; cell = (cell + 1) % 81) {}
									moveState = 4;
									cursorX = cell % 9;
									cursorY = cell / 9;
									this.setCell(cursorX, cursorY, 0);
									this.resetCell(cursorX, cursorY);
									cursorSprite.setPosition(columnX[cursorX], rowY[cursorY]);
									this.setPhase(7);
									this.handleKey(0, true);
								} else {
									messageTimer = 40;
								}
								if (actionType == 1) {
									// build the text listing the candidates of the current cell
									byte[] candidates = board.candidates(cursorX, cursorY);
									hintText = "";
									int candidateCount = 0;
									for (int digit = 1; digit <= 9; digit++) {
										if (candidates[digit] != 0) {
											candidateCount++;
										}
									}
									// With no candidates left, the solution digit is shown
									// instead.
									if (candidateCount == 0) {
										hintText = new StringBuffer().append(hintText).append(board.solution[cursorX][cursorY]).toString();
									} else {
										// For candidates 3, 5 and 7 this builds "3, 5^" +
										// strings[137] + " 7". For 2 and 8 it builds "2 " +
										// strings[137] + " 8". The first entry never gets a
										// separator.
										int index = 0;
										for (int digit = 1; digit <= 9; digit++) {
											if (candidates[digit] != 0) {
												if (++index == candidateCount && candidateCount > 1) {
													if (candidateCount > 2) {
														hintText = new StringBuffer().append(hintText).append("^").toString();
														hintText = new StringBuffer().append(hintText).append(labels[137])
																.toString();
													} else {
														hintText = new StringBuffer().append(hintText).append(" ")
																.append(labels[137]).toString();
													}
												}
												if (index == 1) {
													hintText = new StringBuffer().append(hintText).append(digit).toString();
												} else {
													hintText = new StringBuffer().append(hintText).append(index == candidateCount ? " " : ", ")
															.append(digit).toString();
												}
											}
										}
									}
									if (candidateCount > 1) {
										hintText = new StringBuffer().append(hintText).append(labels[77]).toString();
									} else {
										hintText = new StringBuffer().append(hintText).append(labels[190]).toString();
									}
									moveState = 4;
									this.handleKey(cursorX2 == 2 ? 12 : 16, true);
									this.setPhase(3);
									this.startPlayer(2);
									this.changeState(7);
									return;
								}
								clueCount = 0;
								if (actionType == 3) {
									animStep = 0;
									this.highlightLinked(cursorX, cursorY, false);
									cursorY = 0;
									cursorX = 0;
									completed = false;
									fullRedraw = false;
									canInteract = false;
									this.setPhase(7);
									this.refreshBoard();
								}
								if (actionType > 0) {
									// Hint 1 has already returned, so this starts player 3 or 4.
									this.startPlayer(2 + actionType - 1);
								}
								this.changeState(7);
								break;
							}
							// not enough points for this hint
							currentLevel = -2;
							inputLocked = false;
							frameSkip = 0;
							return;
						}
					case 25:
						level = argument;
						this.changeState(6);
						animTick = 0;
						break;
					case 31:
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
						lastKey = -1;
						if (itemId == 60) {
							this.changeState(19);
							animTick = 0;
						}
						if (itemId != 64 && itemId != 130) {
							if (itemId == 138) {
								soundEnabled = !soundEnabled;
								menuDirty = true;
								startCount = 0;
								this.stopSound(currentTrack);
							}
						} else {
							frameCounter = 1;
							this.changeState(14);
						}
						if (phase == 3 && cursorX2 == 0 && moveState == 4) {
							this.setPhase(1);
						}
						break;
					case 60:
						{
							cursorX2 = (byte) menuBase;
							menuBack();
							int key = 0;
							if (phase == 3) {
								switch (cursorX2) {
									// On page 0 of mode 3 with moveState 4, the key stays 0 and
									// phase 1 is set instead.
									case 0:
										if (phase == 3) {
											if (moveState == 4) {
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
							this.handleKey(key, true);
							frameCounter = 100;
							this.changeState(14);
							break;
						}
					case 62:
						cursorDir = (byte) menuBase;
						if (fadeOut) {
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
						if (bonusPoints == 0) {
							cursorMode = 0;
							this.saveGame(0);
							menuBack();
							break;
						}
						frameCounter = 1;
						this.changeState(14);
						break;
					case 74:
						if ((1 << cursor & alphaLevel) != 0) {
							cursorMode = (byte) (menuBase + 1);
							// pageCount is 1-based; pageIndex is its 0-based counterpart.
							bgIndex = cursorMode - 1;
							menuBack();
							frameCounter = 100;
							this.changeState(14);
							selectionChanged = true;
						}
						break;
					case 91:
						cursorY2 = (byte) menuBase;
						// Example: index 3 gives upperSlot true and evenSlot true; index 4 gives
						// true and false.
						hasExtraOptions = cursorY2 > 2;
						fastMode = cursorY2 % 3 == 0;
						menuBack();
						frameCounter = 100;
						this.changeState(14);
						break;
					case 100:
						isPaused = menuBase == 0;
						this.saveGame(0);
						menuBack();
						frameCounter = 100;
						this.changeState(14);
						break;
					case 105:
						audioReady = menuBase == 0;
						if (audioReady) {
							boardLocked = true;
						}
						this.saveGame(0);
						menuBack();
						frameCounter = 100;
						this.changeState(14);
						break;
					case 107:
						if (itemId == 211) {
							menuBase = 0;
						}
						break;
					case 116:
						if ((keysPressed & 0x100810) != 0 && serviceUrls[menuBase] != null && !serviceUrls[menuBase].equals("") && !serviceUrls[menuBase].equals("no")) {
							try {
								// platformRequest returning true means the MIDlet must exit before
								// the request can be handled.
								if (((MIDlet) GloftPSDK.instance).platformRequest(serviceUrls[menuBase])) {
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
						// parent. firstRun is set after it because onKeyPressed recomputes the
						// flag.
						onKeyPressed(116);
						menuBack();
						firstRun = true;
						break;
					default:
						break;
				}
				// Cases that return above never follow the entry's next-menu link.
				if (nextMenu != 0) {
					onKeyPressed(nextMenu);
					return;
				}
			}
		}
	}

	public final void menuBack() {
		if (stage != 10 && (currentMenu == 38 || currentMenu == 60 || currentMenu == 62)) {
			boardGraphics = null;
		}
		// Menus 13 and 21 have no parent entry. Leaving them changes the game state instead.
		if (currentMenu != 13 && currentMenu != 21) {
			// the parent menu and the item to select there are packed in the menu header
			if (dataTable[currentMenu] >> 8 != 0) {
				// The parent menu is in bits 8-15 of the header; the item to select there is in
				// bits 16 and up.
				int parentMenu = dataTable[currentMenu] >> 8 & 0xff;
				int parentIndex = dataTable[currentMenu] >> 16;
				if (parentMenu == 107 && fadeOut) {
					parentMenu = 13;
				} else if (parentMenu == 46 && fadeOut) {
					parentMenu = 53;
					parentIndex++;
				}
				if (parentMenu == 46 && !fadeOut) {
					parentIndex--;
				}
				// onKeyPressed resets menuIndex to 0, so the parent's item index has to be set
				// after this call.
				onKeyPressed(parentMenu);
				bonusPoints = parentIndex;
			}
		} else {
			if (currentMenu == 13) {
				this.changeState(19);
			} else {
				this.changeState(7);
			}
			activeScreen = 0;
		}
		menuDirty = true;
		dialogPending = true;
	}

	public final String formatTime(long seconds) {
		int minutes = (int) (seconds / 60L);
		int rest = (int) (seconds % 60L);
		// For example, 125 seconds gives "02:05" and 6000 seconds gives "100:00". From 1000
		// minutes on, "999+" is shown, except in menu 38.
		if (minutes >= 1000 && currentMenu != 38) {
			return "999+";
		}
		return new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(rest < 10 ? "0" : "")
				.append(rest).toString();
	}

    public final void openMenu(int menuType, int item) {
        String[] P_STRINGS = labels;
        // Re-selecting the same menu and item returns early, so the scroll position and redraw
        // flags are kept.
        if (lastKey == menuType && item == cursor) {
            return;
        }
        if (menuType != -1) {
            inGame = menuType == 60 || menuType == 38 || menuType == 100
                    || menuType == 105 || menuType == 110;
            switch (menuType) {
                case 60:
                    playerNameBuffer = P_STRINGS[129];
                    inputBuffer = P_STRINGS[112 + item];
                    if (item == 0) {
                        menuLabels = new String[]{
                                    P_STRINGS[57]
                                };
                    } else if (item == 1) {
                        menuLabels = new String[]{
                                    P_STRINGS[58]
                                };
                    } else if (item == 2) {
                        menuLabels = new String[]{
                                    P_STRINGS[59]
                                };
                    }
                    animTick = 0;
                    // compute # lines
                    int lineCount = 1;
                    int markerCount = 0;
                    // Each run of '^' adds one line, but only when some character follows it. For
                    // example, "a^b" and "a^^b" each count 2 lines, and a trailing '^' adds none.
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
                        bestTime = 17 * (lineCount - 4 + ((lineCount - 4) % 2));
                    } else {
                        bestTime = 0;
                    }
                    break;
                case 110:
                    playerNameBuffer = P_STRINGS[213];
                    inputBuffer = P_STRINGS[217 + item];
                    menuItems = null;
                    if (item == 0) {
                        menuLabels = new String[]{
                                    P_STRINGS[214]
                                };
                    } else if (item == 1) {
                        menuLabels = new String[]{
                                    P_STRINGS[215]
                                };
                    } else if (item == 2) {
                        menuLabels = new String[]{
                                    P_STRINGS[216]
                                };
                    }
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
                        // Here the scroll uses the font height plus 4 per line, with no rounding.
                        // For example, a 13 px font and 6 lines give 34.
                        bestTime = (Sprite.font.getHeight() + 4) * (lineCount - 4);
                    } else {
                        bestTime = 0;
                    }
                    animTick = 0;
                    break;
                case 38:
                    menuItems = new String[7];
                    playerNameBuffer = P_STRINGS[63];
                    inputBuffer = P_STRINGS[51 + item];
                    menuLabels = new String[]{
                                P_STRINGS[116],
                                P_STRINGS[117],
                                P_STRINGS[118],
                                P_STRINGS[119],
                                P_STRINGS[120],
                                P_STRINGS[121],
                                P_STRINGS[122]
                            };
                    menuItems[0] = formatTime(heights[item]);
                    menuItems[1] = cellColors[item] + "";
                    menuItems[2] = levelPlays[item] + "";
                    // The average is guarded against zero plays.
                    int tmp = (levelPlays[item] > 0) ? alphas[item] / levelPlays[item] : 0;
                    menuItems[3] = formatTime(tmp);
                    menuItems[4] = mistakeCounts[item] + "";
                    tmp = bestTimes[item];
                    // A best time of 0 means none is recorded, so a fixed string is shown instead
                    // of a time.
                    menuItems[5] = (tmp == 0) ? P_STRINGS[110] : formatTime(tmp);
                    menuItems[6] = averageScores[item] + "%";
                    if ((menuLabels.length + menuItems.length) > 4) {
                        // For the statistics page this is always 17 * (7 + 7 - 4) = 170.
                        bestTime = 17 * ((menuLabels.length + menuItems.length) - 4);
                    } else {
                        bestTime = 0;
                    }
                    animTick = 0;
                    break;
                case 74:
                    playerNameBuffer = P_STRINGS[107];

                    // Items 0-3 are numbered 1-4 in the first group, items 4-10 are numbered 1-7
                    // in the second, and later items restart at 1. For example, item 5 shows
                    // string 158 with " 2".
                    if (item + 1 <= 4) {
                        inputBuffer = P_STRINGS[157] + " " + (item + 1);
                    } else if (item + 1 <= 11) {
                        inputBuffer = P_STRINGS[158] + " " + (item + 1 - 4);
                    } else {
                        inputBuffer = P_STRINGS[159] + " " + (item + 1 - 11);
                    }
                    menuLabels = null;
                    bestTime = 0;
                    animTick = 0;
                    break;

                case 91:
                    playerNameBuffer = P_STRINGS[128];

                    inputBuffer = P_STRINGS[131] + " " + (item + 1);
                    menuLabels = null;
                    bestTime = 0;
                    animTick = 0;
                    break;
                case 62:
                    playerNameBuffer = P_STRINGS[127];
                    // Items are lettered from 'A', so item 0 gives 'A' and item 2 gives 'C'.
                    inputBuffer = P_STRINGS[81] + ' ' + (char) (65 + item);
                    menuLabels = null;
                    bestTime = 0;
                    animTick = 0;
                    break;
                case 100:
                case 105:
                    playerNameBuffer = menuType == 105 ? P_STRINGS[207] : P_STRINGS[195];

                    inputBuffer = (item == 0) ? P_STRINGS[139] : P_STRINGS[140];
                    menuLabels = new String[]{
                                P_STRINGS[dataTable[currentMenu + 1] & 0xff]
                            };
                    animTick = 0;
                    // compute # lines
                    lineCount = 1;
                    markerCount = 0;
                    // This count differs from the one above: only runs of two or more '^' count,
                    // adding one line per caret after the first. For example, "a^^^b" counts 3
                    // lines.
                    for (int i = 0; i < menuLabels[0].length(); i++) {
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
                        bestTime = 17 * (lineCount - 4 + ((lineCount - 4) % 2));
                    } else {
                        bestTime = 0;
                    }
                    break;
                case 116:
                    // The top byte of the selected entry gives the offset of a nested list inside
                    // STRING_TITLE_MENU.
                    playerNameBuffer = P_STRINGS[dataTable[(dataTable[currentMenu + bonusPoints + 1] >> 24) + menuBase + 1]];

                    break;
            }
        }


        // Only menu 38 has a value column. drawScreen draws menuItems[i] next to every label
        // whenever the array is non-null.
        if (menuType != 38) {
            menuItems = null;
        }
        this.lastKey = menuType;
        this.cursor = item;
        // notify to redraw the menu
        menuDirty = true;
        dialogPending = true;
    }

    public final void drawScreen() {
        String[] P_STRINGS = labels;
        animating = lastKey == 62;
        cheatEnabled = lastKey == 91;
        // a level that is not unlocked yet
        boolean isLocked = (1 << cursor & alphaLevel) == 0 && lastKey == 74;
        if (inGame) {
            Sprite.font.getHeight();
        }
        // On screen 110 everything counts as locked, which hides the OK soft key.
        if (currentMenu == 110) {
            isLocked = true;
        }

        if (menuDirty) {

            screenGraphics.setClip(0, 0, 128, 149);

            if ((lastKey == 74 && !isLocked)
                    || lastKey == 91 || lastKey == 62) {

                try {
                    // On the level list, a dirty flag drops the cached picture so the one for the
                    // new cursor is loaded.
                    if (lastKey == 74 && backgroundDirty) {
                        backgroundImage2 = null;
                    }
                    if (backgroundImage2 == null) {
                        chooseNextTile();
                        backgroundImage2 = loadImage(lastKey != 74 ? bgIndex : cursor);
                        transitioning = true;
                    }
                    System.gc();
                    if (lastKey == 62) {
                        // cursorMode is put back after loadFonts, so the font reload leaves it as
                        // it was.
                        byte savedMode = this.cursorDir;
                        if (backgroundDirty) {
                            loadFonts((byte) cursor);
                        }
                        this.cursorDir = savedMode;
                    }
                    Thread.yield();
                    screenGraphics.setClip(0, 20, 128, 111);
                    screenGraphics.drawImage(backgroundImage2, 0, 0, 20);

                    screenGraphics.setClip(0, 0, 128, 149);
                } catch (Exception e) {
                    System.out.println("change bg error");
                }
            } else {
                if (inGame) {
                    loadAboutImage();
                    screenGraphics.setClip(0, 0, 128, 149);
                    screenGraphics.drawImage(aboutImage, 0, 0, 20);
                }
            }

            if (lastKey == 62) {
                drawBoardCells();
            } else if (lastKey == 91) {
                drawBoardCells();
            } else if (menuLabels != null) {
                // scroll bar
                if (bestTime > 0) {
                    screenGraphics.setClip(0, 0, 128, 149);
                    screenGraphics.setColor(palette[16]);
                    screenGraphics.drawLine(125, 27, 125, 113);
                    // The track runs from 27 to 113 (86 px) and the thumb is 10 px, leaving 76 px
                    // of travel. For example, animTick 34 of 68 puts the thumb at 27 + 38 = 65.
                    screenGraphics.drawRect(124, 27 + (animTick * 76) / bestTime, 2, 10);
                }

                int notifcolWidth = 29;
                if (lastKey == 105) {
                    notifcolWidth = 40;
                }
                for (int i = 0; i < menuLabels.length; i++) {
                    // Rows are 17 px apart and move up by animTick. Menus 100, 105 and 110 are
                    // centred at x 65 (TOP|HCENTER); the others are left-aligned at x 12.
                    fontNormal.drawMultilineText(screenGraphics, menuLabels[i], 1 + (lastKey == 100 || lastKey == 105 || lastKey == 110 ? 64 : 11), notifcolWidth - animTick + (lastKey == 38 ? i * 17 : 0) + i * 17, 16 | (lastKey == 100 || lastKey == 105 || lastKey == 110 ? 1 : 4));

                    if (menuItems != null) {
                        // Values are right-aligned at x 116. menuItems needs at least as many
                        // entries as menuLabels.
                        fontNormal.drawText(screenGraphics, menuItems[i], 116, notifcolWidth - animTick + (lastKey == 38 ? i * 17 : 0) + i * 17, 24);
                    }
                }

            }

            screenGraphics.setClip(0, 0, 128, 149);
            if (!inGame) {
                screenGraphics.setClip(0, 20, 128, 111);
                boolean extraOptions = (cursor > 2);
                drawBackground(screenGraphics, lastKey == 91 ? extraOptions : hasExtraOptions);
                if (cursor == cursorMode - 1 && lastKey == 74) {
                    iconSprites.drawFrame(screenGraphics, 67, 118, 122);
                }

                screenGraphics.setClip(0, 0, 128, 149);
                // command bar
                screenGraphics.setColor(palette[18]);
                screenGraphics.fillRect(0, 0, 128, 19);
                screenGraphics.fillRect(0, 132, 128, 17);
                screenGraphics.setColor(palette[16]);
                screenGraphics.setColor(palette[16]);
                screenGraphics.drawLine(0, 131, 129, 131);
            }
            screenGraphics.setColor(palette[16]);
            screenGraphics.drawLine(0, 19, 129, 19);
            fontNormal.drawText(screenGraphics, playerNameBuffer, 64, 1, 5);
            // command buttons
            screenGraphics.setColor(16777215);
            drawSoftLabels(screenGraphics, P_STRINGS[105], lastKey != 38
                    && !isLocked ? P_STRINGS[104] : null);

            transitioning = true;
            menuDirty = false;
            backgroundDirty = false;
        }

        // The locked overlay is drawn every frame, not only when the menu is dirty, so the text
        // can blink. It shows on 16 of every 24 frames.
        if (lastKey == 74 && isLocked) {
            // dim
            screenGraphics.setColor(palette[18]);
            screenGraphics.fillRect(0, 20, 128, 112);

            iconSprites.drawFrame(screenGraphics, 74, 58, 36);

            // blinking text
            if ((frameTick % 24) > 7) {
                fontNormal.drawMultilineText(screenGraphics, P_STRINGS[169 + cursor], 64, 74, 3);
            }
        }

        boolean textBar32 = (inputBuffer != null);
        if (textBar32) {
            screenGraphics.setClip(0, 0, 128, 149);
        }

        // dark bands at top and bottom
        screenGraphics.setClip(0, 0, 128, 149);
        screenGraphics.setColor(palette[18]);
        screenGraphics.fillRect(0, 0, 128, 27);
        screenGraphics.fillRect(0, 114, 128, 35);
        screenGraphics.setColor(palette[16]);

        screenGraphics.setColor(palette[16]);
        screenGraphics.drawLine(0, 27, 129, 27);
        screenGraphics.drawLine(0, 113, 129, 113);
        // command buttons
        if (lastKey == 38 || lastKey == 110) {
            drawSoftLabels(screenGraphics, P_STRINGS[105], null);
        } else {
            drawSoftLabels(screenGraphics, P_STRINGS[105], lastKey != 38
                    && !isLocked ? P_STRINGS[104] : null);
        }

        if (playerNameBuffer != null) {
            fontNormal.drawText(screenGraphics, playerNameBuffer, 64, 13, 3);
        }
        if (inputBuffer != null) {
            fontNormal.drawText(screenGraphics, inputBuffer, 64, 132, 3);
            // The icon cycles through frames 60, 61 and 62, two frames each.
            iconSprites.drawFrame(screenGraphics, 60 + (int) frameTick % 6 / 2, 64, 129);
        }
        // cleanup
        animating = cheatEnabled = false;
    }

    public final void drawSoftLabels(Graphics graphics, String cancelText, String okText) {
        String[] P_STRINGS = labels;
        // Outside stage 4, strings 78 and 79 are shown as the standard labels 104 and 105.
        if (stage != 4) {
            if (okText != null && okText.equals(P_STRINGS[78])) {
                okText = P_STRINGS[104];
            }
            if (cancelText != null && cancelText.equals(P_STRINGS[79])) {
                cancelText = P_STRINGS[105];
            }
        }
        fontNormal.selectColor(0);
        if (cancelText != null) {
            // The standard labels are drawn as icons. Other text is left-aligned at x 2 for cancel
            // and right-aligned at x 126 for OK.
            if (cancelText.equals(P_STRINGS[104])) {
                iconSprites.drawFrame(graphics, 78, 9, 145 + 3 - 1);
            } else if (cancelText.equals(P_STRINGS[105])) {
                iconSprites.drawFrame(graphics, 75, 9, 145 + 3 - 1);
            } else {
                fontNormal.drawText(graphics, cancelText, 2, 145 + 2, 0x04 | Graphics.BOTTOM);
            }
        }
        if (okText != null) {
            if (okText.equals(P_STRINGS[104])) {
                iconSprites.drawFrame(graphics, 78, 126, 145 + 3 - 1);
            } else if (okText.equals(P_STRINGS[105])) {
                iconSprites.drawFrame(graphics, 75, 126, 145 + 3 - 1);
            } else {
                fontNormal.drawText(graphics, okText, 126, 145 + 2, 0x08 | Graphics.BOTTOM);
            }
        }
    }

    public final void drawSplash() {
        String[] P_STRINGS = labels;
        pendingSave = true;
        // The cursor animation is set up only once, so it is not restarted every frame.
        if (cursorSprite.animId != 18) {
            cursorSprite.setAnimId(18);
            cursorSprite.looping = true;
            cursorSprite.setPosition(64, 107);
        }
        countMenuItems();
        try {
            if (menuDirty) {
                if (backgroundImage2 == null) {
                    backgroundImage2 = Image.createImage("/splash.png");

                    System.gc();
                    transitioning = true;
                }

                if (dialog == null) {
                    dialog = new Sprite();

                    dialog.loadFromResource("/splash");

                    dialog.ensureImage(0, 0, -1, -1);

                    gameLogic = new SpriteAnimator(dialog);
                    gameLogic.setAnimId(0);
                    gameLogic.setPosition(64, 81);
                    gameLogic.looping = true;

                    System.gc();
                    transitioning = true;
                }
            }

        } catch (Exception e) {
            System.out.println("Error Run " + e);
            e.printStackTrace();
            new StringBuffer().append("Error Run: ").append(e).toString();
        }
        if (fontCaption.colorIndex != 0) {
            fontCaption.selectColor(11);
            fontCaption.ensureImage(0, 0, -1, -1);
            fontCaption.releaseImage(1);
            transitioning = true;
        }
        // full picture
        screenGraphics.setClip(0, 0, 128, 149);
        screenGraphics.drawImage(backgroundImage2, 0, 0, 0 | 0x14);

        gameLogic.draw(0, 0, 0, true);

        screenGraphics.setClip(0, 86, 128, 47);
        int arrow = bonusPoints;
        // handle input scroll
        if ((0 != (keysPressed & 0x101)) && scrollOffset == 0) {
            scrollOffset = -4;
        }
        if ((0 != (keysPressed & 0x4002)) && scrollOffset == 0) {
            scrollOffset = 4;
        }
        // During the first frame of a slide, the neighbouring entry is highlighted.
        if (scrollOffset > 2) {
            arrow = bonusPoints - 1;
        }
        if (scrollOffset < -2) {
            arrow = bonusPoints + 1;
        }
        // Three entries are drawn at rest and five during a slide, so the entry sliding in is
        // covered.
        for (int i = (scrollOffset == 0 ? -1 : -2); i < (scrollOffset == 0 ? 2 : 3); i++) {
            Sprite font8A = (i == arrow - bonusPoints
                    ? fontNormal
                    : fontCaption);
            // selected entry
            if (i == arrow - bonusPoints) {
                font8A.selectColor(0);
                cursorVisible = true;
            } else {
                cursorVisible = false;
            }

            int offset = i;
            // Adding menuCount keeps the index non-negative when the row offset is negative. For
            // example, with menuCount 5, bonusPoints 0 and i = -1, the index is 4, the last entry.
            // menuCount must not be 0.
            int stringId = dataTable[currentMenu + 1 + (offset + menuItemCount + bonusPoints) % menuItemCount] & 0xff;
            String text = P_STRINGS[stringId];
            if (currentMenu == 46 && stringId == 138) {
                text += ": " + (soundEnabled ? P_STRINGS[139] : P_STRINGS[140]);
            }
            int textX = 64;

            // Rows are 18 px apart, and rows below the centre are one pixel higher. At rest, i =
            // -1 gives y 89, i = 0 gives 107 and i = 1 gives 124.
            int pageV = 106 + scrollOffset + i * 18 - (i > 0 ? 1 : 0);
            pageV++;
            boolean isCurrent1 = false;
            if (stringId == 199 && bonusEnabled) {
                int stringWidth = fontNormal.getTextWidth(P_STRINGS[199]);
                // the entry scrolls sideways when it does not fit
                isCurrent1 = (stringWidth >> 1) + (isSoundOn ? 0 : 24) >= 63;

                if (i == arrow - bonusPoints) {
                    if (!isSoundOn) {
                        if ((int) (frameTick % 8) < 4) {
                            iconSprites.drawFrame(screenGraphics, 81, (isCurrent1 ? 106 : 64 + (stringWidth >> 1) + 3), -4 + pageV);
                        }
                    }
                    font8A.selectColor(20);
                    if (isCurrent1) {
                        endTime += (fullRedraw ? -1 : 1) * 1;
                        // endTime is the text centre and moves one pixel per frame. Moving right,
                        // it turns when the left edge reaches 25; moving left, it turns when the
                        // right edge reaches 103. For example, a 100 px text travels between x 75
                        // and 53.
                        if ((!fullRedraw) && (endTime - (stringWidth >> 1) >= 25) || (fullRedraw) && (endTime + (stringWidth >> 1) <= 103)) {
                            fullRedraw = !fullRedraw;
                        }
                        textX = (int) endTime;
                        screenGraphics.setClip(23, 80, 82, 57);
                    }

                } else {
                    // While the entry is not selected, its centre is reset to 64 and it starts
                    // moving left.
                    endTime = 64;
                    fullRedraw = true;
                }
            }
            // Without bonusEnabled, entry 199 shows its neighbour's text: the previous entry
            // above the centre, the next one below it.
            if (!bonusEnabled) {
                if (stringId == 199) {
                    lastKey2 = currentMenu + 1 + (offset + menuItemCount + bonusPoints) % menuItemCount;
                    if (i == -1 || i == -2) {
                        text = P_STRINGS[dataTable[lastKey2 - 1] & 0xff];
                    } else if (i == 1 || i == 2) {
                        text = P_STRINGS[dataTable[lastKey2 + 1] & 0xff];
                    }
                }
            }

            font8A.drawText(screenGraphics, text, textX, pageV, 3);
            // marker beside entries that are not unlocked yet
            if ((i == arrow - bonusPoints) && ((stringId == 54 && (0 == (alphaLevel & 0x2000))) || (stringId == 55 && (0 == (alphaLevel & 0x4000))))) {
                iconSprites.drawFrame(screenGraphics, 74, 6, -6 + pageV);
            }
        }

        fontNormal.selectColor(0);

        screenGraphics.setClip(0, 0, 128, 149);

        cursorSprite.draw(0, 0, 0, true);

        scrollOffset = scrollOffset / 2;

        // Screen 1 has no back key.
        drawSoftLabels(screenGraphics, currentMenu == 1
                ? null : P_STRINGS[105], P_STRINGS[104]);
        menuDirty = false;
        pendingSave = false;
    }

    public final void drawLabels(String descBuffer, String okText, String cancelText, int message) {
        screenGraphics.setClip(0, 0, 128, 149);
        screenGraphics.drawImage(backgroundImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setColor(0);
        // Black lines on every second row dim the picture behind the message.
        for (int i = 0; i <= 149; i += 2) {
            screenGraphics.drawLine(0, i, 128, i);
        }
        drawBanner(64, 73, message);
        if (descBuffer != null) {
            fontNormal.drawMultilineText(screenGraphics, descBuffer, 64, 69, 1 | 16);
        }
        if (okText != null) {
            fontNormal.drawText(screenGraphics, okText, 2, 135, 4 | 32);
        }
        if (cancelText != null) {
            fontNormal.drawText(screenGraphics, cancelText, 126, 135, 8 | 32);
        }
    }

    public final void drawBoardCells() {
        Graphics g = screenGraphics;

        short[][] temp = board.cellValues;

        board.cellValues = tileFlags;
        g.setClip(0, 19, 128, 113);

        byte tmpDir = cursorY2;
        if (lastKey == 91) {
            cursorY2 = (byte) cursor;
            hasExtraOptions = (cursorY2 > 2);
            fastMode = ((cursorY2 % 3) == 0);
        }

        // draw tiles
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                int state;
                // Cell states: 0 when the flag is not positive; 1 when the layer value is
                // positive; 5 when the flag differs from the layer's low five bits; 2 when they
                // match.
                if (tileFlags[y][x] > 0) {
                    if (tileLayer[y][x] > 0) {
                        state = 1;
                    } else if (tileFlags[y][x] != (tileLayer[y][x] & 0x1f)) {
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
        if (lastKey == 91) {
            cursorY2 = tmpDir;
            hasExtraOptions = (cursorY2 > 2);
            fastMode = ((cursorY2 % 3) == 0);
        }
        board.cellValues = temp;

    }

    public final void updateGame() {
        // The 0x100000 key only acts in phases 1, 3 (unless actionType is 1) and 8, and only while
        // clueCount is non-zero. It swaps the stored value at (noteMode, targetCol) with the
        // board's value and moves the cursor there.
        if ((keysPressed & 0x100000) != 0 && clueCount != 0
                && ((phase == 1 || phase == 3 && actionType != 1) || phase == 8)) {
            // drawSoftKeys runs only when moveState first becomes 4, not on every repeat.
            if (canInteract && moveState != 4) {
                moveState = 4;
                drawSoftKeys();
            }
            moveState = 4;
            highlightLinked(cursorX, cursorY, false);
            cursorX = noteMode;
            cursorY = targetCol;
            highlightLinked(cursorX, cursorY, true);
            int last = pieceAtTarget;
            int lastMove = clueCount;
            pieceAtTarget = board.cellValues[cursorX][cursorY];
            clueCount = 1;

            // A negative stored value is written in two steps, first 0 and then the value, and the
            // next phase becomes 1 instead of 8.
            if (last >= 0) {
                setCell(noteMode, targetCol, last);
            } else {
                setCell(noteMode, targetCol, 0);
                setCell(noteMode, targetCol, last);
            }

            // A repeated press toggles clueCount between 1 and 2; any other non-zero value becomes
            // 1.
            if (lastMove == 1) {
                clueCount = 2;
            }

            setPhase(last < 0 ? 1 : 8);
            handleKey(0, true);
        } else {
            if (phase == 10 && keyCodeMap[menuIndex] >= 0) {
                updateSlide();
            }
            handleInput();
            if (level == 5) {
                processState2();
            }

            updateState();
        }

        if ((keysPressed & 0x040000) != 0 && canInteract) {
            drawSoftKeys();
        }

        // Phases 9 and 10 skip the board refresh and the cursor; phase 1 in stage 8 hides only the
        // cursor.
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
            lastScrollTime = elapsedMillis;
        } else {
            // save after five seconds without input
            if ((((elapsedMillis - lastScrollTime)) / 1000 > 5)) {
                if (boardChanged) {
                    lastScrollTime = elapsedMillis;
                    saveGame(2);
                    boardChanged = false;
                }
            }
        }

    }

  // Switch to a new menu state, running that state's entry actions.
  public final void changeState2(int state) {
    switch (state) {
      case 3:
      // Repaints only the area around the first cell and then restores the full 128x149 clip,
      // because screenGraphics is shared.
      screenGraphics.setClip(columnX[0] - 4, rowY[0] - 4, 44, 44);
      screenGraphics.drawImage(backgroundImage, 0, 0, 20);
      screenGraphics.setClip(0, 0, 128, 149);
      highlightRegion(0, 0, 8, 8, 0, false, MARK_NONE);
      lastMoveTime = elapsedMillis;
      break;
      case 10:
      case 18:
      screenGraphics.setClip(columnX[0] - 4, rowY[0] - 4, 121, 33);
      screenGraphics.drawImage(backgroundImage, 0, 0, 20);
      screenGraphics.setClip(0, 0, 128, 149);
      break;
      case 12:
      lastMoveTime = elapsedMillis;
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
      handleKey(0, true);
      highlightLinked(cursorX, cursorY, true);
      setPhase(1);
      break;
      case 37:
      drawSoftKeyLabels(null, null, null, true);
      setPhase(1);
      break;
      case 39:
      // The first entry only arms confirmPending. A second entry while it is armed redirects to
      // state 37; case 41 does the same with 42.
      if (confirmPending) {
        changeState2(37);
        return;
      }
      confirmPending = true;
      break;
      case 40:
      // menuIndex still holds the previous state during this switch, so this tests whether the
      // jump to 40 came from 39. States that redirect return early and let the nested call set
      // menuIndex.
      if (menuIndex == 39) {
        changeState2(37);
        return;
      }
      break;
      case 41:
      if (confirmPending) {
        changeState2(42);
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
    menuIndex = state;
  }

  // Apply label lookup, auto-advance, and special prompt rules for the active menu state.
  public final void processState2() {

    if (menuIndex > 47) {
      return;
    }
    // The low byte selects the header label and bits 8–15 select the alternate label used by
    // states 33 and 36. For example, 0x1234 gives label 52 and hint 18. An entry of -1 means no
    // header. States above 47 were filtered out above.
    int entry = keyCodeMap[menuIndex];
    int keyAction = entry & 255;
    int actionHint = (entry & 65280) >> 8;
    if (entry == -1) {
      headerText = null;
    } else {
      headerText = labels[keyAction];
    }
    // A new header restarts animTick, so the timed key wait in phase 10 counts from when the
    // prompt appears.
    if (null != headerText && autoAdvance) {
      animTick = 0;
      autoAdvance = false;
    }
    switch (menuIndex) {
      case 34:
      if (phase == 1 && cursorX == 0 && cursorY == 0) {
        changeState2(menuIndex + 1);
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
          changeState2(40);
        } else {
          changeState2(menuIndex + 1);
        }
      }
      break;
      case 33:
      case 36:
      if (cursorX2 == 0) {
        headerText = labels[actionHint];
      }
      break;
      case 43:
      if (phase == 1 && (cursorX > 2 || cursorY > 2)) {
        changeState2(menuIndex + 1);
        setPhase(10);
      }
      break;
      case 38:
      if (0 != keysPressed && phase == 10 && board.cellValues[cursorX][cursorY] != board.solution[cursorX][cursorY]) {
        changeState2(37);
        autoAdvance = true;
      }
      default:
      break;
    }
    if (menuIndex < 44) {
      clueCount = 0;
    }
  }

  // Pick a background tile that differs from the previous one and is enabled in the mask.
  public final void chooseNextTile() {

    if (debugMode && cursorMode == 0) {
      bgIndex = 3;
    } else if (cursorMode > 0) {
      bgIndex = cursorMode - 1;
    } else {
      int previous;
      previous = bgIndex;
      // Walks forward mod 13 from a random start until it finds a tile that differs from the
      // current one and whose bit is set in alphaLevel. With alphaLevel 127 only tiles 0–6
      // qualify. If no tile but the current one is enabled, this loop never ends.
      for (bgIndex = randomBelow(13); (previous == bgIndex || 0 == ((1 << bgIndex) & alphaLevel)); bgIndex = (bgIndex + 1) % 13) {
        ;
      }
    }
  }

  // Load per-level art and board/UI state before a new scene begins.
  public final void changeScreen(boolean newGame) {
    try {
      System.gc();
      // frameCounter selects one loading step (10, 30, 40, 50, 70). Any exception in a step is
      // swallowed.
      switch (frameCounter) {
        case 10:
        gameLogic = null; dialog = null;
        resetGame();
        fontNormal.setImageColor(1, 8);
        bodyFont.setImageColor(0, 8);
        elapsedMillis = 0;
        if (newGame) {
          // Levels 5 and 6 never write save slot 2.
          if (level != 5 && level != 6) {
            saveGame(2);
          }
          board.setLevel(level);
          bestScore = -10000;
          actionCount = 0;
          boxValues[0] = boxValues[1] = boxValues[2] = 0;
          correctCount = 0;
          elapsedMillis = 0;
          boxIndex = board.emptyCount;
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
          // counts is indexed by level, so it needs at least five entries.
          if (level <= 4) {
            cellColors[level]++;
            saveGame(3);
          }
        } else {
          loadGameData(2);
        }
        boardLocked = true;
        board.hintIndex = -1;
        // hardMode is off only for levels 3, 5, 6 and 7.
        if (level != 6 && level != 3 && level != 5 && level != 7) {
          hardMode = true;
        } else {
          hardMode = false;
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
          canInteract = false;
          setPhase(10);
        } else if (level == 6 || level == 7) {
          fullRedraw = true;
          canInteract = false;
        } else if (level == 3) {
          fullRedraw = false;
          canInteract = true;
        } else {
          fullRedraw = true;
          canInteract = true;
        }
        chooseNextTile();
        debugMode = false;
        backgroundImage2 = null;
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
   * Drops image and buffer references and empties the board. boardGraphics and backgroundImage
   * stay null until reassigned.
   */
  public final void resetGame() {
    hasSave = false;
    confirmPending = false;
    loaded = false;
    completed = true;
    clueCount = 0;
    moveState = 4;
    boxIndex = 0;
    score = 0;
    hintTime = 0;
    activeScreen = 0;
    boardGraphics = null;
    lastKey = -1;
    backgroundImage = null;
    dirY = dirX = 0;
    actionType = 0;
    bufferA = bufferB = bufferC = null;
    boxMask = null;
    byteBuffer = null;
    board.clear();
    System.gc();
  }

  // Write a value, count newly correct cells, and mark the board dirty.
  public final void setCell(int col, int row, int value) {
    bestScore = value;
    lastX = col;
    lastY = row;
    // Negative values (candidate marks) are stored directly; drawBoard shows them as candidates.
    if (value < 0) {
      board.cellValues[col][row] = (short) value;
    }
    if (moveState == 4 && value != 0) {
      int bit = (col * 9 + row);
      // Bit index is col*9+row (0..80) across three ints. For example, col 8, row 8 gives 80,
      // which is word 2, bit 16. A cell adds to correctCount only when its first entry is its
      // solution value; the bits are cleared when a new game starts.
      if (board.solution[col][row] == value && (boxValues[bit / 32] & (1 << (bit % 32))) == 0) {
        correctCount++;
      }
      int[] clueProgress = boxValues;
      clueProgress[bit / 32] |= 1 << (bit % 32);
    }
    if (moveState != 4 && board.cellValues[col][row] <= 0) {
      board.setCandidate(col, row, value, moveState);
    } else {
      board.setValue(lastX, lastY, value);
    }
    boardChanged = true;
    boxComplete = true;

  }

  public final void resetCell(int col, int row) {

    // Going through setCell keeps the correct-cell count current. Copying into givenValues makes
    // the cell fixed, so input paths reject further edits.
    setCell(col, row, (byte) board.solution[col][row]);
    board.givenValues[col][row] = board.solution[col][row];
  }

  // Switch input modes and prepare board state for that mode.
  public final void setPhase(int newPhase) {
    switch (newPhase) {
      case 1:
      if (boxComplete) {
        boxComplete = false;
        boardLocked = true;
      }
      if (phase == 8) {
        if (level == 5 && menuIndex == 37 && board.cellValues[cursorX][cursorY] != 0) {
          refreshBoard();
          setPhase(10);
          return;
        } else {
          int delayedCount;
          delayedCount = board.delayedCount;
          // Replays each pending cell: the queue must have room for pendingCount plus delayedCount
          // entries.
          for (int index = 0; index < delayedCount; index++) {
            board.pendingCells[board.pendingCount++] = board.delayed[index * 2];
            board.removeDelayed(index);
          }
        }
      } else if (phase == 7 && stage != 8 || actionType == 1) {
        if (actionType == 1) {
          moveState = 4;
        }
        drawSoftKeys();
      }
      actionType = 0;
      bonusValue = 5;
      dirX = dirY = 0;
      break;
      case 3:
      if (level == 5 && menuIndex == 34) {
        keysPressed = 0;
        changeState2(menuIndex - 1);
        setPhase(10);
        return;
      }
      handleKey(2 == cursorX2 ? 12 : 16, true);
      break;
      case 7:
      dirX = dirY = 0;
      animStep = 1;
      moveState = 4;
      break;
      case 2:
      if (level == 5 && (menuIndex == 33 || menuIndex == 32)) {
        cursorY = cursorX = 0;
        dirX = dirY = 0;
        return;
      }
      animStep = 3;
      break;
      case 10:
      frameSkip = 0;
      break;
      case 8:
      hintTime = 0;
      // moveState 0..2 steps forward and returns to value entry instead of staying in phase 8.
      if (moveState <= 2) {
        moveState += 1;
        setPhase(3);
        return;
      }
      if (moveState == 3) {
        // Soft keys are drawn as if in normal mode, then moveState 3 is restored.
        moveState = 4;
        drawSoftKeys();
        moveState = 3;
      }
      break;
      default:
      break;
    }
    phase = newPhase;
  }

  public final void saveSelection() {
    if (moveState == 4 || moveState == 0) {
      clueCount = 1;
      noteMode = cursorX;
      targetCol = cursorY;
      pieceAtTarget = board.cellValues[cursorX][cursorY];
    }
  }

  // Process one frame of gameplay, animation, hint, and full-screen board actions.
  public final void handleInput() {
    switch (phase) {
      case 1:
      handleKey(0, true);
      int mirrorDir;
      moveState = 4;
      completed = true;
      // moveState was just set to 4, so this always yields 0, which enters the alternate entry
      // mode.
      if (canInteract && (keysPressed & 262144) != 0) {
        if (board.givenValues[cursorX][cursorY] <= 0) {
          moveState = (moveState + 1) % 5;
          setPhase(3);
        } else {
          handleKey(11, true);
          setPhase(8);
        }
      } else {
        // When cursorX2 is nonzero, bits 256/16384/1024/4096 also move the cursor. Hence the 21775
        // mask below, which is 15|256|1024|4096|16384.
        mirrorDir = cursorX2 == 0 ? 1 : 0;
        if ((keysHeld & (1 | (mirrorDir != 0 ? 0 : 256))) != 0) {
          dirY = -1;
          // Wraps around: 0 minus 1 plus 9 gives 8.
          cursorY = (--cursorY + 9) % 9;
        } else if ((keysHeld & (2 | (mirrorDir != 0 ? 0 : 16384))) != 0) {
          dirY = 1;
          cursorY = ++cursorY % 9;
        } else if ((keysHeld & (4 | (mirrorDir != 0 ? 0 : 1024))) != 0) {
          dirX = -1;
          cursorX = (--cursorX + 9) % 9;
        } else if ((keysHeld & (8 | (mirrorDir != 0 ? 0 : 4096))) != 0) {
          dirX = 1;
          cursorX = ++cursorX % 9;
        }
        if ((keysHeld & (mirrorDir != 0 ? 15 : 21775)) != 0) {
          setPhase(2);
        } else if ((keysPressed & 65536) != 0) {
          if (level == 5 && menuIndex == 34) {
            changeState2(menuIndex - 1);
            setPhase(10);
            keysPressed = 0;
          } else {
            if (board.givenValues[cursorX][cursorY] <= 0) {
              saveSelection();
              handleKey(10, false);
              setCell(cursorX, cursorY, 0);
            } else {
              handleKey(11, true);
            }
            setPhase(8);
          }
        } else if (mirrorDir != 0) {
            if ((keysPressed & 130944) == 0) {
            } else if (board.givenValues[cursorX][cursorY] > 0) {
              handleKey(11, true);
              setPhase(8);
            } else if ((keysPressed & (keysPressed - 1)) == 0) {
              setPhase(3);
              handleInput();

            }

        } else if ((keysPressed & 2064) == 0) {

        } else {
          if ((board.cellValues[cursorX][cursorY] != 0 || board.givenValues[cursorX][cursorY] < 0) && board.cellValues[cursorX][cursorY] != board.givenValues[cursorX][cursorY]) {
            saveSelection();
            setCell(cursorX, cursorY, 0);

            setPhase(3);


          } else {
            if (board.givenValues[cursorX][cursorY] > 0) {
              handleKey(11, true);

              setPhase(8);


            } else {
              setPhase(3);
            }
          }
        }
      }
      break;
      case 2:
      animStep += -1;
      if (animStep == 0) {
        if (actionType != 3) {
          highlightShifted(cursorX, cursorY);
        }
        setPhase(1);
      }
      // setPhase(2) sets animStep to 3 and each frame decrements it before drawing, so the sprite
      // trails by 6, then 3, then 0 pixels.
      cursorSprite.setPosition(columnX[cursorX] - 3 * dirX * animStep, rowY[cursorY] - 3 * dirY * animStep);
      break;
      case 3:
      if (actionType == 1 && (keysPressed & 1048576) != 0) {
        setPhase(1);
      }
      if ((keysPressed & 262144) != 0 && canInteract) {
        moveState = moveState == 4 ? 0 : 4;
        if (moveState == 4) {
          setPhase(1);
        } else {
          handleKey(2 == cursorX2 ? 12 : 16, true);
        }

      } else {
        bestScore = -10000;
        if (cursorX2 == 2) {
          if ((keysPressed & 65536) != 0) {
            moveState = 4;

            if (canInteract) {
              setPhase(1);
              drawSoftKeys();
            }
          }
          if ((keysPressed & 1028) != 0) {

            bonusValue += 9;

          }
          if ((keysPressed & 4104) != 0) {

            bonusValue += 1;

          }
          // Cycles through 0..9; adding 9 mod 10 steps down by one. setPhase(1) resets the value
          // to 5.
          bonusValue %= 10;
          if ((keysPressed & 2064) == 0) {

          } else if (bonusValue == 0 && moveState >= 4) {

            setPhase(1);

          } else {
            saveSelection();
            // Clearing first lets the second write go through the normal value path.
            setCell(cursorX, cursorY, 0);
            setCell(cursorX, cursorY, bonusValue);

            handleKey(9, false);

            setPhase(8);

          }
        } else if ((keysPressed & 65408) == 0) {
          if ((keysPressed & 65536) != 0) {
            if (cursorX2 == 0 || moveState != 4) {
              saveSelection();
              handleKey(10, false);
              setCell(cursorX, cursorY, 0);

            }
            setPhase(8);
          }
        } else {
          int bit;
          // Requires a single key press that maps to a value; getBitCount must return more than 0.
          if ((keysPressed & (keysPressed - 1)) == 0 && (bit = getBitCount()) > 0) {
            saveSelection();
            if (cursorX2 == 0 || moveState != 4) {
              setCell(cursorX, cursorY, 0);
            }
            setCell(cursorX, cursorY, bit);
            handleKey(9, false);
            setPhase(8);
          }
        }
      }
      break;
      default:
      break;
      case 8:
      // Phase 8 ends early once the cursor animation has finished and nothing is queued, or when
      // not in moveState 4. actionType 2 always stays for the timer.
      if ((cursorSprite.finished && board.delayedCount == 0) || moveState != 4) {
        if (actionType == 2) {
        } else {
          setPhase(1);
          break;
        }
      }
      // Waits until a key is pressed or the 27th frame (hintTime 0..26), whichever comes first. In
      // state 37 keys are ignored and only the timer ends it. A key ends it at once and is
      // replayed in phase 1 in the same frame.
      if ((keysPressed == 0 || menuIndex == 37) && hintTime++ != 26) {
      } else {
        setPhase(1);
        if (keysPressed != 0 && menuIndex != 37) {
          handleInput();
        }

      }
      break;
      case 7:
      if (actionType == 2) {
        hintTime += 1;
      } else {
        if (1 == animStep) {
          // Only empty-player cells already holding the correct value get locked as given.
          if (board.cellValues[cursorX][cursorY] == board.solution[cursorX][cursorY] && board.givenValues[cursorX][cursorY] == 0) {
            resetCell(cursorX, cursorY);
          }
        } else if (0 == animStep) {
          // X advances fastest and Y steps when X wraps, covering all 81 cells. Each cell takes
          // two frames (advance, then check at animStep 1), so 162 frames in all.
          cursorX = ++cursorX % 9;

          cursorY = 0 == cursorX ? ++cursorY : cursorY;

          dirX = 1;
          animStep = 2;
          if (cursorY >= 9) {
            cursorX = cursorY = 0;
            if (stage == 7) {
              handleKey(0, true);

              highlightLinked(0, 0, true);

            }
            // After the sweep, level 7 turns into level 8 with fresh scoring and correctness
            // state.
            if (level == 7) {
              level = 8;
              boardLocked = true;
              hardMode = true;
              actionCount = 0;
              boxValues[0] = boxValues[1] = boxValues[2] = 0;
              correctCount = 0;
              elapsedMillis = 0;
              boxIndex = board.emptyCount;
              canInteract = true;
              iconSprites.drawFrame(boardGraphics, 32, 75, 0);
            }
            setPhase(1);
            if (stage == 7) {
              completed = true;
              fullRedraw = true;
              canInteract = true;
              drawSoftKeys();
            }
          }
        }
        --animStep;
      }
      break;
      case 9:
      fullRedraw = false;
      completed = false;
      boolean solved;
      solved = level == 7;
      if (!gameOver && (!solved || 0 != board.emptyCount)) {
        clueCount = 0;
        if (hasSave) {
          if (0 == frameSkip) {
            refreshBoard();
          }
          // One error selects label 162 and more than one selects 99. Leaving requires key bit
          // 524288, or 2064 once animTick reaches bestTime minus 4.
          if (board.solutionCount >= 1 && !solved) {
            updateSlide();
            headerText = labels[1 == board.solutionCount ? 162 : 99];
            drawDialog(backgroundImage, null, centerAlign, cellEmpty);
            drawSoftLabels(screenGraphics, null, labels[104]);
            drawSoftKeyLabels(null, null, null, false);
            if ((524288 & keysPressed) == 0) {
              if ((2064 & keysPressed) == 0 || animTick < bestTime - 4) {
                break;
              }
            }
            bestTime = 0;
            animTick = 0;
            board.emptyCount = 0;
            changeState(8);
            return;
          } else if (1 == board.solutionCount && solved) {
            cursorX = cursorY = 0;
            actionType = 3;
            setPhase(7);
            return;
          }
          headerText = labels[188];
          if (board.solutionCount > 1 && solved) {
            headerText = labels[187];
          } else if (board.solutionCount == 0) {
            headerText = labels[188];
          }
          updateSlide();
          drawDialog(backgroundImage, null, centerAlign, cellEmpty);
          drawSoftLabels(screenGraphics, null, labels[104]);
          if ((keysPressed & 526352) != 0) {
            hasSave = false;
            fullRedraw = true;
            setPhase(1);
            return;
          }
        } else {
          hasSave = board.solveStep();
          updateSlide();
          headerText = labels[97];
          drawDialog(backgroundImage, labels[98], centerAlign, cellEmpty);
          if (hasSave) {
            inputLocked = false;
            frameSkip = 0;
            return;
          }
        }
      } else {
        updateSlide();
        if (solved && 0 == board.emptyCount) {

          headerText = labels[192];
        } else {
          headerText = solved ? labels[188] : labels[95];
        }
        drawDialog(backgroundImage, labels[96], centerAlign, cellEmpty);
        drawSoftLabels(screenGraphics, null, labels[104]);
        if ((keysPressed & 526352) != 0) {
          fullRedraw = true;
          setPhase(1);
        }
      }
      break;
      case 10:
      if (menuIndex == 3 || menuIndex == 12) {
        // States 3 and 12 stamp lastMoveTime on entry and move on after 3000 ms of elapsedMillis.
        if (elapsedMillis - lastMoveTime >= 3000L) {
          hintTime = 0;
          changeState2(menuIndex + 1);
          inputLocked = false;
          frameSkip = 0;
          transitioning = true;
        }
      } else if (animTick >= bestTime && (keysPressed & -524289) != 0) {
        animTick = 0;
        keysHeld = 0;
        // After state 47, menuIndex becomes 48, which processState2 ignores, and normal play
        // begins.
        if (menuIndex < 47) {
          changeState2(menuIndex + 1);
          inputLocked = false;
          frameSkip = 0;
        } else {
          menuIndex += 1;
          setPhase(1);
          fullRedraw = true;
          canInteract = true;
          hardMode = true;
          boardLocked = true;
          drawSoftKeys();
          iconSprites.drawFrame(boardGraphics, 32, 75, 0);
        }
        autoAdvance = true;
        animTick = 0;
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
          int bit = (row * 9 + col);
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

    public final void handleKey(int key, boolean looping) {

        // Below moveState 4, key 9 does nothing, and keys 16 and 12 become animation ids offset by
        // moveState, counting up from 20 and from 24.
        if (moveState < 4) {

            if (key == 9) {
                return;
            } else if (key == 16) {
                key = 20 + moveState;
            } else if (key == 12) {
                key = 24 + moveState;
            }

        }

        if (key == 9) {
            startPlayer(Board.lastWriteClashed && level != 3 ? 9 : 6);
        } else if (key == 11) {
            startPlayer(5);
        } else if (key == 10) {
            // Key 10 plays and animates only in moveState 4.
            if (moveState != 4) {
                return;
            }
            startPlayer(7);
        }

        cursorSprite.looping = looping;
        // The key value doubles as the cursor animation id, shown on the current cursor cell.
        cursorSprite.setAnimId(key);
        cursorSprite.setPosition(columnX[cursorX], rowY[cursorY]);

    }

    public final void updateState() {

        switch (actionType) {
            case 1:
                completed = false;
                break;
            case 2:
                // Fires when hintTime is 39: marks the cursor's linked cells and moves to phase 1.
                if (hintTime == 39) {
                    highlightLinked(cursorX, cursorY, true);
                    setPhase(1);
                    return;
                }
                break;
            case 3:
                // Post-decrement counts 40 down to 0, and the call that sees 0 resets the timer to
                // 40. paintOverlay shows the message when the timer reads 39 and wipes it at 20.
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

        // Level 5 shows no soft keys until menuIndex reaches 42.
        if ((level == 5) && (menuIndex < 42)) {
            return;
        }

        String[] softKeys = new String[3];

        if (backgroundImage != null) {

            boardGraphics = backgroundImage.getGraphics();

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

                if (canInteract) {
                    softKeys[1] = "#:";
                }

                softKeys[2] = "0:";

            }

            if ((level == 5) && (menuIndex < 42)) {
                softKeys[2] = null;
            }

            drawSoftKeyLabels(softKeys[0], softKeys[1], softKeys[2], true);

            int i = 0;

            // On level 6 only the third slot's icon is drawn.
            if (level == 6) {
                i = 2;
            }

            for (; i < 3; i++) {

                int dx = 0;

                if (softKeys[i] != null) {

                    // Only the exact strings get an icon, so the level 7 label, with text after
                    // "*:", gets none.
                    if (softKeys[i].equals("*:")) {

                        // Each icon sits 12 pixels right of its label: 18 becomes 30, 80 or 90
                        // becomes 92 or 102, and "#:" gets one extra pixel (37 or 67).
                        iconSprites.drawFrame(boardGraphics, 68, 30, 141);

                    } else if (softKeys[i].equals("#:")) {

                        int frame = (moveState == 4) ? 69 : 70;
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

    public final void drawSoftKeyLabels(final String lsk, final String rsk, final String csk, final boolean updateStatus) {

        // Restores the 20-pixel bottom bar from the background before new labels go on it.
        boardGraphics.setClip(0, 129, 128, 20);
        boardGraphics.drawImage(backgroundImage2, 0, 0, 20);

        boardGraphics.setClip(0, 0, 128, 149);
        fontNormal.selectColor(8);

        if (lsk != null) {
            fontNormal.drawText(boardGraphics, lsk, 18, 133, 20);
        }

        if (rsk != null) {
            fontNormal.drawText(boardGraphics, rsk, (stage == 8) ? 64 : (level == 3) ? 24 : 54, 133, 0x10 | ((stage == 8) ? 1 : 4));
        }

        if (csk != null) {
            fontNormal.drawText(boardGraphics, csk, (level == 3) ? 80 : 90, 133, 20);
        }

        if (updateStatus) {
            drawSoftKeyBar(boardGraphics);
        }

        fontNormal.selectColor(0);

    }

    public final void drawSoftKeyBar(Graphics g) {

        g.setClip(0, 0, 128, 149);

        iconSprites.drawFrame(g, 35, 126, 147);

    }

    public final void paintOverlay() {

        screenGraphics.setClip(0, 0, 128, 149);

        final int MASK = 0xf;
        final int HALF_MASK = MASK >> 1;

        if ((menuIndex == 21) || ((menuIndex >= 33) && (menuIndex <= 34))) {
            // Blinks between frames 33 and 34, switching every 8 clock ticks.
            iconSprites.drawFrame(screenGraphics, ((frameTick & MASK) > HALF_MASK) ? 33 : 34, columnX[(menuIndex == 21) ? 2 : 0], rowY[(menuIndex == 21) ? 2 : 0]);
        }

        if ((menuIndex == 34) || (menuIndex == 37)) {

            String str;

            screenGraphics.setClip(8, 132 - (Sprite.font.getHeight() / 2) + 2, 112, 149);

            if (menuIndex == 34) {
                str = labels[193];
                if ((cursorX2 == 1) || (cursorX2 == 2)) {
                    str = labels[194];
                }
            } else {
                str = labels[164];
            }

            Sprite font = fontNormal;
            // The returned width is discarded; the branch below reads Sprite.maxLineWidth instead.
            font.getTextWidth(str);

            int x;

            // Text wider than the bar scrolls across it; shorter text is centred
            if (Sprite.textWidth > 112) {
                // Moves 6 pixels every second frame and wraps after 128 plus the text width. With
                // a 150-pixel text, x runs from 120 down to -156 and then starts again at 120.
                x = 120 - (((++frameSkip) >> 1) * 6) % (128 + Sprite.textWidth);
            } else {
                x = 64 - (Sprite.textWidth / 2);
            }

            font.selectColor(8);
            font.drawText(screenGraphics, str, x, 137, 6);
            font.selectColor(0);

            screenGraphics.setClip(0, 0, 128, 149);
            drawSoftKeyBar(boardGraphics);

        }

        switch (actionType) {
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

        // The status line is hidden in phase 9 and during actionType 1. On level 5 it is also
        // hidden until menuIndex passes 47, unless stage is 8.
        if (phase != 9 && (level != 5 || stage == 8 || menuIndex > 47) && actionType != 1) {
            drawStatus();
        }

        if ((clueCount != 0) && (stage == 7) && (actionType != 1) && (phase != 9)) {
            iconSprites.drawFrame(screenGraphics, (clueCount == 1) ? 72 : 73, 1, 141);
        }

    }

    public final void drawCellWithMark(Graphics g, int col, int row, boolean marked) {

        if (fastMode) {
            // In fastMode the mark is ignored and digits always use colour 8.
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

        // Centres the digit in the 11-pixel cell: 1 + 5 from the left and 5 from the top.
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

        // Repaints the bare cell first; type 0 draws no digit, so only the candidates appear.
        drawCell(boardGraphics, col, row, 0, false);

        // Up to four candidates sit in a 2x2 layout at offsets (3,0), (8,0), (3,6) and (8,6); a
        // zero slot is left empty.
        if (c0 != 0) {
            fontCaption.drawText(boardGraphics, String.valueOf(c0), x + 3, y + 0, Graphics.TOP | Graphics.HCENTER);
        }

        if (c1 != 0) {
            fontCaption.drawText(boardGraphics, String.valueOf(c1), x + 8, y + 0, Graphics.TOP | Graphics.HCENTER);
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

            g.fillRect(8, py, 113, rowHeights[i]);
            g.fillRect(px, 15, rowHeights[i], 113);

            // Each line is 11 pixels past the previous one plus its own width. Starting at 8, the
            // lines fall at 8, 21, 33, 45, 58, 70, 82, 95, 107 and 119 and end at 121, so 9 cells
            // and 14 pixels of lines span exactly 113.
            px += 11 + rowHeights[i];
            py += 11 + rowHeights[i];

        }

        g.setColor(oldColor);

    }

    public final void drawCell(Graphics g, int col, int row, int type, boolean flag) {

        if ((level == 3) && (type == 5)) {
            type = 2;
        }

        int color = -1;

        if (!fastMode) {
            switch (type) {
                case 0:
                case 2:

                    // Types 0 and 2 get palette colour 0 unless cursorY2 % 3 is 2, in which case
                    // the background shows through.
                    if (cursorY2 % 3 != 2) {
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

        // Clipping to the 11x11 cell lets the full-size background and block images be drawn at
        // their own origins while only this cell's slice changes. The clip is left set, so callers
        // that draw elsewhere reset it.
        g.setClip(columnX[col], rowY[row], 11, 11);

        // Without a palette colour the cell shows the background image
        if (color == -1) {
            g.drawImage(backgroundImage2, 0, 0, 20);
        } else {
            g.setColor(c);
            g.fillRect(columnX[col], rowY[row], 11, 11);
        }

        if (!hasExtraOptions) {
            // The block overlay is anchored one pixel above and to the left of the first cell of
            // this cell's 3x3 block.
            g.drawImage(buttonImage, columnX[(col / 3) * 3] - 1, rowY[(row / 3) * 3] - 1, 20);
        }

        // Type 0 never draws a digit, and neither does a value of 0 or less.
        if (board.cellValues[col][row] > 0) {

            if (type != 0) {

                if (fastMode) {

                    // In fastMode the digit colour carries the type instead of the cell fill: 9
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
                    drawCellWithMark(g, col, row, flag);
                }

            }

        }

    }

    public final void drawCellState(Graphics g, int col, int row, int type) {

        // A negative value means the cell holds candidates rather than a digit.
        if (board.cellValues[col][row] < 0) {

            drawCandidates(col, row);

        } else {

            // A cell is related when it shares the cursor's column, row or 3x3 block. On level 4
            // it is also related when both are on the main diagonal, or both are on the
            // anti-diagonal where col + row is 8.
            boolean flag = (col == cursorX) || (row == cursorY) || ((col / 3 == cursorX / 3) && (row / 3 == cursorY / 3));

            if(level == 4) {
                flag |= (col == row && cursorX == cursorY) || ((col + row == 8) && (cursorX + cursorY == 8));
            }
            
            drawCell(g, col, row, type, flag);

        }
    }

    public final void highlightLinked(int col, int row, boolean strong) {

        if (fastMode) {
            return;
        }

        boardGraphics.setClip(0, 0, 128, 149);

        for (int i = 0; i < 9; i++) {

            if (col != i) {
                drawCellWithMark(boardGraphics, i, row, strong);
            }
            if (row != i) {
                drawCellWithMark(boardGraphics, col, i, strong);
            }
            drawCellWithMark(boardGraphics, ((col / 3) * 3) + (i % 3), ((row / 3) * 3) + (i / 3), strong);

            if (level == 4) {
                // When unmarking, both diagonals are repainted whatever the cell, so diagonal
                // marks are cleared. When marking, only the diagonal the cell lies on is
                // repainted.
                if ((col == row) || !strong) {
                    drawCellWithMark(boardGraphics, i, i, strong);
                }
                if ((col + row == 8) || !strong) {
                    drawCellWithMark(boardGraphics, i, 8 - i, strong);
                }

            }
            
        }

    }

    public final void highlightShifted(int x, int y) {

        if (fastMode) {
            return;
        }

        if ((dirX == 0) && (dirY == 0)) {
            return;
        }

        // Previous cursor cell, one step back against the move and wrapping on the 9-wide board.
        // Adding 9 keeps the operand non-negative for steps of -1..1, so x=0 with dirX=1 gives
        // x2=8.
        int x2 = (x + 9 - dirX) % 9;
        int y2 = (y + 9 - dirY) % 9;

        int blockX = (x / 3) * 3;
        int blockY = (y / 3) * 3;
        int blockX2 = (x2 / 3) * 3;
        int blockY2 = (y2 / 3) * 3;

        boardGraphics.setClip(0, 0, 128, 149);

        for (int i = 0; i < 9; i++) {

            // Row cells inside the cursor's block columns are skipped. If the block is unchanged
            // they stay marked as block members; if it changed, the block pass below repaints
            // them.
            if (dirY != 0 && (i < blockX || i >= blockX + 3)) {
                drawCellWithMark(boardGraphics, i, y, true);
                drawCellWithMark(boardGraphics, i, y2, false);
            }
            if (dirX != 0 && (i < blockY || i >= blockY + 3)) {
                drawCellWithMark(boardGraphics, x, i, true);
                drawCellWithMark(boardGraphics, x2, i, false);
            }
            // The block pass runs only when the move crossed into another 3x3 block. It marks the
            // new block and unmarks the old one, leaving the cursor cell itself alone.
            if ((blockX != blockX2) || (blockY != blockY2)) {

                int tx = blockX + (i % 3);
                int ty = blockY + (i / 3);
                int tx2 = blockX2 + (i % 3);
                int ty2 = blockY2 + (i / 3);
                if (!(tx == x && ty == y)) {
                    drawCellWithMark(boardGraphics, tx, ty, true);
                }
                if ((tx2 != x) && (ty2 != y)) {
                    drawCellWithMark(boardGraphics, tx2, ty2, false);
                }
            }

        }

        if (level == 4) {

            boolean strong;
            boolean strong2;

            strong = (x == y);
            strong2 = (x + y == 8);

            for (int i = 0; i < 9; i++) {

                if (i != x) {
                    if (i != y) {
                        if ((i / 3 != x / 3) || (i / 3 != y / 3)) {
                            drawCellWithMark(boardGraphics, i, i, strong);
                        }
                    }

                    if (8 - i != y) {
                        if ((i / 3 != x / 3) || ((8 - i) / 3 != y / 3)) {
                            drawCellWithMark(boardGraphics, i, 8 - i, strong2);
                        }
                    }

                }

                // Centre cell (4,4) lies on both diagonals, so it is re-marked whenever the cursor
                // is on either one, after the diagonal repaint may have unmarked it.
                if (strong || strong2) {
                    drawCellWithMark(boardGraphics, 4, 4, true);
                }

            }

        }

    }

    public final void updateSlide() {

        if (!inputLocked) {

            if (keysPressed != 0) {
                keysPressed = 0;
                inputLocked = true;
            }

        }

        // Steps of 28 toward 0 or bestTime. The check comes before the step, so animTick can end
        // up to 27 below 0 or past bestTime (bestTime 50 gives 0, 28, 56). Reaching bestTime
        // clears the keys.
        if (bestTime > 0) {

            if ((keysPressed & 0x101) != 0) {

                if (animTick > 0) {
                    animTick -= 28;
                }

            }

            if ((keysPressed & 0x4812) != 0) {

                if (animTick < bestTime) {
                    animTick += 28;
                    if (animTick >= bestTime) {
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

        // The theme font colour switches only at exactly frame 10, and back only at frame 90.
        if (frameCounter == 10) {
            fontTheme.setImageColor(4, 0);
        }

        for (int i = 0; i < 9; i++) {
            screenGraphics.fillRect(columnX[3 + (i % 3)], rowY[3 + (i / 3)], 11, 11);
        }

        drawSoftLabels(screenGraphics, null, labels[111]);

        // One centre-block digit appears per 10 frames, in reading order. At frameCounter 35
        // digits 1 to 3 show; at 90 all nine do.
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

    public final void drawBanner(int i, int i0, int color0) {

        screenGraphics.setColor(color0);
        // Fills only the rows strictly between the two white lines at i and i + i0.
        screenGraphics.fillRect(0, i + 1, 128, i0 - 1);

        screenGraphics.setColor(palette[0]);
        screenGraphics.drawLine(0, i, 128, i);
        screenGraphics.drawLine(0, i + i0, 128, i + i0);
        
    }

    public final void drawDialog(Image image, String title, int frame, int style) {
        int lineCount = 1;
        if (headerText == null) {
            animTick = bestTime = 0;
        } else {
            // a "^^" pair starts a new line
            for (int i = 0, state = 0; i < headerText.length(); i++) {
                if (state == 2) {
                    state = 0;
                    lineCount++;
                }
                if (headerText.charAt(i) == '^') {
                    if (state == 0) {
                        state = 1;
                    } else
                        state = 2;
                } else {
                    state = 0;
                }
            }
            // Scroll range in pixels, 14 per line beyond the first two, rounded down to an even
            // count. 5 or 4 lines give 28, 6 lines give 56. Up to 3 lines never scroll.
            if (lineCount > 3)
                bestTime = 14 * ((lineCount / 2 - 1) * 2);
            else
                bestTime = 0;
        }
        screenGraphics.setClip(0, 0, 128, 149);
        // With style cellFilled and the cursor in row 4 or lower, the box's bottom edge moves up
        // from 135 to 61.
        int textDone = 0, pad = 0, bottom = style == cellFilled && cursorY > 3 ? 61 : 135, spareA = 0, spareB = 0, boxX = style == alternateIconId ? 9 : 4;
        int titleY = bottom - Sprite.textHeight - 1, labelY = titleY + pad + 2, boxY = Sprite.textHeight + 3, textHeight = Sprite.textHeight, spareC = 0, blockWidth = Sprite.textWidth + 4;
        if (title != null) {
            // The return value is unused. The call feeds the Sprite.textHeight and
            // Sprite.maxLineWidth values read just after, so keep it ahead of them.
            fontNormal.getTextWidth(title);
            titleY = bottom - Sprite.textHeight;
            labelY = titleY + pad + 2;
            boxY = Sprite.textHeight + 1;
        }
        if (headerText != null) {
            bodyFont.getTextWidth(headerText);
            textHeight = Sprite.textHeight;
            blockWidth = Sprite.textWidth + 4;
        }
        if (stage == 9) {
            titleY = 1;
            boxY = bottom;
        }
        int spareD = 0, spareE = 0;
        int boxWidth = style == cellError || style == alternateIconId ? 96 : 118;
        if (style == cellError)
            boxX = 2;
        else if (style == alternateIconId)
            boxX = 29;
        // Text appears 5 characters per frame. A 23-character text is fully shown when frameSkip
        // reaches 5, because 25 >= 23.
        if (headerText != null)
            textDone = frameSkip * 5 >= headerText.length() ? 1 : 0;
        // Only the first frame repaints the whole backdrop. For style cellError, later frames
        // repaint just the lower-right quarter.
        if (frameSkip == 0) {
            if (image != null)
                screenGraphics.drawImage(image, 0, 0, 0|Graphics.LEFT|Graphics.TOP);
        } else if (style == cellError && image != null) {
            screenGraphics.setClip(64, 74, 64, 74);
            screenGraphics.drawImage(image, 0, 0, 0|Graphics.LEFT|Graphics.TOP);
        }
        if (style == cellFilled || (frameSkip == 0 && style >= cellError)) {
            if (style == cellFilled)
                drawBars(2);
            else
                drawBars(0);
            if (style == cellFilled) {
                screenGraphics.setClip(0, 21 + 107, 128, 21);
                screenGraphics.drawImage(backgroundImage2, 0, 0, 0|Graphics.LEFT|Graphics.TOP);
                fontNormal.selectColor(8);
                fontNormal.drawText(screenGraphics, labels[191], 127, 141, 0|Graphics.VCENTER|Graphics.RIGHT);
                screenGraphics.setClip(0, 0, 128, 149);
                drawSoftLabels(screenGraphics, labels[105], null);
            }
        } else {
            drawBars(1);
        }
        if (frameSkip == 0) {
            if (style < cellError)
                babeView.setAnimId(style == cellFilled ? 1 + frame * 2 : 0 + frame * 2);
            else
                babeView.setAnimId(2);
            babeView.setPosition(128, bottom);
            babeView.looping = true;
        }
        
        if (style < bottomAlign && title != null && (frameSkip == 0 || style == cellFilled)) {
            drawBanner(titleY, boxY, 2205126);
            if (style == cellLocked) {
                screenGraphics.setColor(palette[16]);
                // The option rows are 17 px tall. bonusPoints 2 puts the bar at titleY + 55.
                screenGraphics.fillRect(0, titleY + 21 + bonusPoints * 17, 116, 17);
            }
            fontNormal.selectColor(0);
            fontNormal.drawText(screenGraphics, title, 4, labelY, 0|Graphics.LEFT|Graphics.TOP);
            if (stage == 12 && (level <= 4 )) {
                fontNormal.selectColor(0);
                fontNormal.drawText(screenGraphics, title, 4, labelY, 0|Graphics.LEFT|Graphics.TOP);
                fontNormal.selectColor(0);
            }
        }
        if (headerText != null) {
            int scrollTop = style == alternateIconId ? 15 : 132 - textHeight;
            int boxTop = scrollTop;
            if (style == alternateIconId || currentMenu == 21 || stage == 13)
                boxTop = bottom - 46 - textHeight - 4;
            if (stage == 12)
                boxTop = bottom - 46 - textHeight - 7;
            if (stage == 9)
                boxTop = bottom - 46 - textHeight - 7;
            screenGraphics.setColor(16777215);
            if (style == alternateIconId || stage == 12 || stage == 9 || currentMenu == 21 || stage == 13) {
                boxX = 128 - blockWidth - 5;
                boxWidth = blockWidth;
            }
            screenGraphics.fillRoundRect(boxX + 1, boxTop - 1, blockWidth, textHeight, 8, 8);
            screenGraphics.setColor(0);
            screenGraphics.drawRoundRect(boxX, boxTop - 1, blockWidth, textHeight, 8, 8);
            if (style == cellError)
                iconSprites.drawFrame(screenGraphics, 43, boxX + blockWidth, boxTop + textHeight - 8);
            else
                iconSprites.drawFrame(screenGraphics, 66, boxX + blockWidth - 8, boxTop + textHeight - 1);
            // If inputLocked is still set from an earlier call, the typing jumps to its last step.
            // The flag is set on every call that gets here, so the text only keeps typing if it is
            // cleared between frames.
            if (headerText != null && inputLocked && frameSkip * 5 < headerText.length()) {
                frameSkip = headerText.length() / 5;
                textDone = 1;
            }
            inputLocked = true;
            if (bestTime > 0) {
                screenGraphics.setClip(boxX, scrollTop - 4, boxWidth, 42);
                screenGraphics.setColor(4345690);
                screenGraphics.drawLine(boxX + boxWidth - 3, scrollTop, boxX + boxWidth - 3, scrollTop + 32);
                // extraCount is positive in this branch, so the division is safe. The 4 px thumb
                // travels 0 to 28 px down a 32 px track as animTick goes from 0 to extraCount.
                screenGraphics.drawRect(boxX + boxWidth - 4, (scrollTop + (int) (animTick * 28 / bestTime)), 2, 4);
            }
            screenGraphics.setClip(8 + boxX - 4, boxTop, 128, textHeight);
            // The text is shifted up by animTick pixels and clipped to the box, which gives the
            // scrolling.
            bodyFont.drawText(screenGraphics, (textDone != 0 ? headerText : headerText.substring(0, frameSkip * 5)), 8 + boxX - 4, boxTop - animTick, 0|Graphics.LEFT|Graphics.TOP);
            screenGraphics.setClip(0, 0, 128, 149);
            // This holds on the last partial step, e.g. frameSkip 4 for 23 characters, which shows
            // 20 of them.
            if (frameSkip == headerText.length() / 5) {
                babeView.setAnimId(1 + frame * 2);
                babeView.setPosition(128, bottom);
                babeView.looping = true;
            }
            // The "more" icon blinks, shown 8 of every 16 frames, once the text is complete and
            // scrolled to the end.
            if (textDone != 0 && (frameSkip & 0xf) > 7 && animTick >= bestTime)
                iconSprites.drawFrame(screenGraphics, 3, boxX + blockWidth - 7, boxTop + textHeight - 20);
        }
        // This counter drives typing and blinking. Reset it to 0 to restart a dialog with a full
        // repaint.
        frameSkip++;
        babeView.draw(0, 0, 0, true);
    }

    
    public final void paintBackground(Graphics graphics) {
        try {
            // Loaded once and cached. Set it to null to pick up a new bgIndex.
            if (backgroundImage2 == null)
                backgroundImage2 = loadImage(bgIndex);
        } catch (Exception e) {
        }
        graphics.drawImage(backgroundImage2, 0, 0, 0|Graphics.LEFT|Graphics.TOP);
        drawBackground(graphics, hasExtraOptions);
    }


    //repaint grid
    public final void refreshBoard() {
        if (backgroundImage != null && !forceRedraw) {
            if (actionType == 3 && phase == 7) {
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
                // Cell indexes here are x + y * 9, so 13 decodes to column 4, row 1 and 40 to the
                // centre cell (4, 4).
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
            // -10000 means no candidate drawing is pending. It is reset after each refresh.
            if (bestScore != -10000 && (moveState != 4 || bestScore < 0)) {
                drawCandidates(lastX, lastY);
                if (moveState == 3 && phase == 8)
                    moveState = 4;
            }
            bestScore = -10000;
            int delayedCount = board.delayedCount;
            // delayed holds pairs of (cell index, countdown). A cell that reaches 0 moves to
            // pendingCells, so the next refresh draws its final state.
            for (int index = 0; index < delayedCount; index++) {
                if (level == 3) {
                    board.delayed[index * 2 + 1] = 0;
                } else {
                    // step 0..3 picks frames 2..5 and step 4..6 picks frames 4..2, so the cell
                    // pulses up and back down every 7 ticks. Level 3 zeroes the countdown, so its
                    // cells finish at once.
                    int step = board.delayed[index * 2 + 1] % 7;
                    int cellX = board.delayed[index * 2] % 9;
                    int cellY = board.delayed[index * 2] / 9;
                    if (fastMode)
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
            screenGraphics.drawImage(backgroundImage, 0, 0, 0|Graphics.LEFT|Graphics.TOP);
            byte[] cellBits = board.candidates(cursorX, cursorY);
            Object image = null;
            int filled = 0;
            for (int index = 0; index < 9 && filled <= 3; index++) {
                if (cellBits[index] != 0)
                    filled++;
            }
            if (actionType == 1) {
                headerText = null;
                drawDialog(backgroundImage, (filled < 3 ? "" : "") + getString(76) + hintText, cellSmall, cellFilled);
            }
            if (boardLocked && audioReady && hardMode) {
            	board.findHint();
                boardLocked = false;
            }
            if (board.hintIndex != -1 && audioReady && actionType == 0 && hardMode) {
                // Unlike pendingCells, hintIndex stores x * 9 + y, so 13 decodes to column 1, row
                // 4.
                int hintX = board.hintIndex / 9;
                int hintY = board.hintIndex % 9;
                if (hintX != cursorX || hintY != cursorY || (phase != 8 && moveState == 4)) {
                    screenGraphics.setClip(0, 0, 128, 149);
                    screenGraphics.setColor(11392743);
                    screenGraphics.drawRect(columnX[hintX] + 1, rowY[hintY] + 1, 8, 8);
                    screenGraphics.drawRect(columnX[hintX] + 2, rowY[hintY] + 2, 6, 6);
                }
            }
        } else { // init draw grid
            try {
            	// This is cleared before the rebuild. If the rebuild throws after backgroundImage
            	// exists, the next call takes the incremental path and does not retry.
            	forceRedraw = false;
                if (backgroundImage == null)
                    backgroundImage = Image.createImage(128, 149);
                // The incremental path above draws through this Graphics into the 128x149
                // off-screen image. Each refresh then copies that image to the screen.
                boardGraphics = backgroundImage.getGraphics(); //to draw grid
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
                String message = "Error loadImage: bg_" + bgIndex + 1 + e;
            }
        }
    }

  
    public final void drawCursorFrame(int x, int y) {
        if (!isPaused)
            return;
        screenGraphics.setColor(colorPalette[bgIndex]);
        screenGraphics.drawRect(x - 2, boardY - 1, 14, 110); //Y
        screenGraphics.drawRect(x - 1, boardY - 2, 12, 112);
        screenGraphics.drawRect(boardOffset - 1, y - 2, 110, 14);//X
        screenGraphics.drawRect(boardOffset - 2, y - 1, 112, 12);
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
        if ((moveState != 4 && board.cellValues[cursorX][cursorY] > 0)
                || (actionType == 2 && hintTime % 7L < 4L && hintTime > 0L)) {
            if (cursorY2 == 1 || cursorY2 == 4) {
                screenGraphics.setColor(16777215);
                screenGraphics.setClip(x, y, 11, 11);
                screenGraphics.fillRect(x, y, 11, 11);
            } else {
                screenGraphics.setClip(x, y, 11, 11);
                screenGraphics.drawImage(backgroundImage2, 0, 0, 0|Graphics.LEFT|Graphics.TOP);
            }
            if (!hasExtraOptions)
                screenGraphics.drawImage(buttonImage, columnX[cursorX / 3 * 3] - 1, rowY[cursorY / 3 * 3] - 1, 0|Graphics.LEFT|Graphics.TOP);
        } else if (actionType == 2) {
            drawCell(screenGraphics, cursorX, cursorY, 1, true);
        }
        if (actionType == 3) {
            screenGraphics.setClip(x - 2, y - 2, 13, 13);
            screenGraphics.drawImage(backgroundImage, -1, -1, 0|Graphics.LEFT|Graphics.TOP);
            screenGraphics.setClip(0, 0, 128, 149);
            fontTheme.selectColor(8);
            if (board.cellValues[cursorX][cursorY] > 0)
                fontTheme.drawText(screenGraphics, "" + board.cellValues[cursorX][cursorY], x + 5 - 1, y + 5 - 1, 3);
        } else {
            screenGraphics.setClip(0, 0, 128, 149);
            if (actionType != 1)
                drawCursorFrame(cursorSprite.x, cursorSprite.y);
            if (actionType != 2)
                cursorSprite.draw(0, 0, 0, true);
            if (phase == 2) {
                if (dirX != 0)
                    iconSprites.drawFrame(screenGraphics, dirX > 0 ? 2 : 4, cursorSprite.x, cursorSprite.y);
                if (dirY != 0)
                    iconSprites.drawFrame(screenGraphics, dirY > 0 ? 3 : 1, cursorSprite.x, cursorSprite.y);
            }
        }
        // Leaves the clip on the 111x111 board for whatever draws next, unless the bonus number
        // needs the full screen.
        screenGraphics.setClip(boardOffset, boardY, 111, 111);
        if (cursorX2 == 2 && phase == 3 && bonusValue != 0) {
            screenGraphics.setClip(0, 0, 128, 149);
            fontCaption.drawText(screenGraphics, "" + bonusValue, x + 11, y - 6, 0|Graphics.TOP|Graphics.HCENTER);
        }
    }

    public final void buildMenu() {
        subtitle = "";
        if (frameSkip == 0) {
            // The low byte of dataTable[currentScreen] is an entry count, followed by that many
            // string ids.
            for (int index = 0; index < (dataTable[currentMenu] & 0xff); index++)
                subtitle += getString(dataTable[currentMenu + index + 1] & 0xff) + "^";
            if (currentLevel == -1)
                headerText = labels[136];
            else if (currentLevel == -2)
                headerText = labels[156];
            else {
                headerText = getString(72 + bonusPoints);
            }
            // bonusPoints 0, 1 and 2 map to 2, 4 and 10.
            subtitle = labels[71] + ": " + score + "^" + subtitle + getString(70) + ": " + (bonusPoints == 2 ? 10 : (bonusPoints + 1) * 2);
        }
        drawDialog(backgroundImage, subtitle, currentMenu == 21 ? centerAlign : levelHard,
                cellLocked);
        drawSoftLabels(screenGraphics, labels[105], labels[104]);
    }
    
    // popup menu
    public final void paintMenu() {
        resetFlag = true;
        // Every call with countdown of 4 or less repaints, so each opening step shows. After that
        // the menu redraws only when menuDirty is set.
        if (countdown <= 4)
            menuDirty = true;
        if (menuDirty) {
            if (dialogPending) {
                if (fadeOut) {
                    screenGraphics.setClip(0, 0, 128, 149);
                    screenGraphics.drawImage(backgroundImage2, 0, 0, 0|Graphics.LEFT|Graphics.TOP);
                    screenGraphics.setClip(columnX[0] - 2, rowY[0] - 2, (columnX[8] + 11) + 4 - columnX[0], (rowY[8] + 11) + 4 - rowY[0]);
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0|Graphics.LEFT|Graphics.TOP);
                } else {
                    drawMenu(true);
                }
            }
            countMenuItems();
            // The popup opens from the centre, growing 32 px wide and 37 px tall per countdown
            // step. At countdown 2 it is 64x74, and it is clamped to the screen and to zero.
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
            int spare = 0;
            fontNormal.drawText(screenGraphics, labels[currentMenu==53?46:43], 64, 22, 0|Graphics.TOP|Graphics.HCENTER);
            int menuIndex;
            int labelId;
            for (int index = 0; index < menuItemCount; index++) {
                menuIndex = index;
                // On screen 13, level 5 skips entries 1 and 2, and level 6 skips entry 2. For
                // level 5, rows 0, 1 and 2 show entries 0, 3 and 4.
                if (currentMenu == 13) {
                    if (index >= 1 && level == 5)
                        menuIndex = index + 2;
                    else if (index >= 2 && level == 6)
                        menuIndex = index + 1;
                }
                if (menuIndex < 7) {
                    labelId = dataTable[currentMenu + menuIndex + 1] & 0xff;
                    String s1;
                    s1 = labels[labelId];
                    // The auto-save entry is found by its text, not its id, and shows the current
                    // on/off value.
                    if (s1.equals(labels[138]))
                        s1 += ": " + (soundEnabled ? labels[139] : labels[140]);
                    // The highlight compares with the remapped entry number but is drawn on the
                    // row index.
                    if (bonusPoints == menuIndex) {
                        screenGraphics.setColor(palette[16]);
                        screenGraphics.fillRect(11, 36 + index * 13, 106, 13);
                    }
                    fontNormal.drawText(screenGraphics, s1, 64, 37 + index * 13, 0|Graphics.TOP|Graphics.HCENTER);
                }
            }
            if (dialogPending) {
                screenGraphics.setClip(0, 0, 128, 149);
            if (fadeOut) {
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
                    fontNormal.drawText(screenGraphics, s1, 64, 0, 0|Graphics.TOP|Graphics.HCENTER);
                }
            drawSoftLabels(screenGraphics, labels[105], labels[104]);
                // Cleared here, so the header and soft keys are drawn once per pending dialog.
                dialogPending = false;
            }
            menuDirty = false;
        }
        resetFlag = false;
    }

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
                        // cellValues is switched to solution for this draw and restored to givenValues
                        // right after, so the board keeps showing the givens.
                        GameView.board.cellValues[i][j] = (byte)GameView.board.solution[i][j];
                        drawCell(screenGraphics, i, j, (GameView.board.givenValues[i][j] > 0) ? 1 : 2, true);
                        GameView.board.cellValues[i][j] = (byte)GameView.board.givenValues[i][j];
                    }
                }
                else if (n6 >= GameView.MARK_STRONG && (i >= 3 || j >= 3) && GameView.board.givenValues[i][j] == n5) {
                    drawCell(screenGraphics, i, j, ((GameView.frameTick & 0xfL) <= 7L && b) ? 0 : 1, true);
                }
            }
        }
        for (int k = 0; k < 3; ++k) {
            for (int l = 0; l < 3; ++l) {
                // Inside the top-left block, empty cells in range whose cells entry differs from
                // n5 get n5 drawn and crossed out.
                if (n6 >= GameView.MARK_STRONG && k >= n && k <= n3 && l >= n2 && l <= n4 && GameView.board.cellValues[k][l] == 0 && GameView.board.solution[k][l] != n5) {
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
        board.cellValues[x][y] = (byte)value;
        drawCell(screenGraphics, x, y, (board.givenValues[x][y] <= 0) ? 2 : 1, true);
        board.cellValues[x][y] = (byte)board.givenValues[x][y];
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
            GameView.fontNormal.drawMultilineText(screenGraphics, s, 64, 17, 17);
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
                    n2 += GameView.fontNormal.lineOffset + Sprite.font.getHeight();
                    n3 = j + 1;
                    if (substring.charAt(j + 1) != '^') {
                        ++n9;
                    }
                }
                else if (char2 != ' ') {
                    GameView.fontNormal.getTextWidth(substring.substring(this.separators[2 * n9], this.separators[2 * n9 + 1]));
                    final int maxLineWidth = Sprite.textWidth;
                    GameView.fontNormal.getTextWidth(substring.substring(n3, j));
                    // The return value of getTextWidth is ignored; each width is read from
                    // SpriteFont.maxLineWidth after the call, first for the whole line and then
                    // for the text before this character. Right-aligned pages use x = n + prefix -
                    // line, so the line ends at n: a 40 px line, a 10 px prefix and n 124 give 94.
                    // Left-aligned pages use x = n + prefix.
                    GameView.digitValues[GameView.gridSize] = n + (b ? (Sprite.textWidth - maxLineWidth) : Sprite.textWidth);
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
            GameView.lastScrollTime = GameView.elapsedMillis;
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
    
    public final void drawBackground(final Graphics graphics, final boolean b) {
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
                switch (GameView.menuBase) {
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
        GameView.fontNormal.drawMultilineText(screenGraphics, this.playerNameBuffer, 64, 126, 17);
        screenGraphics.setColor(GameView.palette[20]);
        if (!b) {
            GameView.iconSprites.drawFrame(screenGraphics, 79, 1 + (int) (frameTick % 6L / 2L), 67);
            GameView.iconSprites.drawFrame(screenGraphics, 80, 127 - (int) (frameTick % 6L / 2L), 67);
            this.drawSoftLabels(screenGraphics, b2 ? GameView.labels[104] : null, null);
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
    public final void startPlayer(int track) {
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
                // The host may close a MIDI player at its end: a closed one is made again from its sound.
                if (players[track] != null && players[track].getState() == Player.CLOSED) {
                    players[track] = Manager.createPlayer(new ByteArrayInputStream(readResource(track, 1)), "audio/midi");
                }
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
