import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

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
  public static int resetCounter;
  private static boolean forceRedraw = false;
  public boolean redrawPending;
  public boolean fireHeld;
  public boolean backgroundDirty;
  public boolean hasExtraOptions;
  public Command okCommand;
  public Command backCommand;
  public Sprite currentScene;
  public SpriteAnimator animator;
  public Sprite splashLayer;
  public SpriteAnimator splashSprites;
  public static long startTime;
  public static long lastFrameTime;
  public static int frameCount = 0;
  private static boolean exiting;
  private static boolean[] dirtyFlags = { false, false, false, false };

  public static String[] strings;

  public static int keyFlags = 0;
  public static int keysHeld = 0;
  public static boolean needsRepaint;

  public static int screenMode;
  public static int nextState;

  public static int level = 1;
  public int frameCounter;

  public static Board board = new Board();

  public static Graphics graphics;

  public static Image backgroundImage;
  public static Graphics boardGraphics;
  public Image backgroundImage2;
  public Image aboutImage;
  public static int hiddenMask = 127;
  public static int playerScore;
  public static int opponentScore;

  public int[] cellColors;
  public byte pageNumber;
  public static Sprite fontTheme;
  public static Sprite textRenderer2;
  public String subtitle;
  public String headerText;

  public static boolean gameWon;
  public static boolean isHalfLevel;

  public static boolean isPaused;
  public static boolean bounceDirection;
  public static boolean flashing;
  public static boolean fadeOut;

  public static boolean isSoundOn;
  public static int difficultyLevel;

  public static Image logoImage;
  public static Image bboxImage;

  public static int currentMenu;
  public static int activeScreen;
  public static int menuOffset;
  public static int menuBase;
  public static boolean firstRun = true;
  public boolean isWideMenu;
  public boolean needsLayout;
  public boolean layoutChanged;
  public int menuType;
  public int menuItem;

  public static int cursorRow;
  public static int cursorCol;
  public static int boardY;
  public static int turnPhase;
  public static int score;
  public static int subPhase;
  public static boolean gameOver;
  public boolean boardLocked;

  public static int animTick;
  public static int scrollLength;

  public int moveState;
  public int moveCount;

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
  public static int activeItem;

  // Runs one frame of the current screen state.
  private final void processState()
  {
    // An exception ends only the current frame; it is printed and the next frame starts again.
    try
    {
      switch (screenMode)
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
        textRenderer2.drawMultilineText(graphics, strings[124], 64, 74, 3);
        drawSoftLabels(graphics, strings[79], strings[78]);

        // Any of these keys leaves the screen; only the 0x80810 group sets isHalfLevel, the
        // 0x100000 bit alone does not.
        if ((keyFlags & 0x180810) != 0)
        {
          if ((keyFlags & 0x80810) != 0) {
            isHalfLevel = true;
          }
          activeItem = -1;

          // Cleared so the press that left this screen is not seen again in the next state.
          keyFlags = keysHeld = 0;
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
        if ((aboutImage != null) && (!isWideMenu))
        {
          aboutImage = null;
          System.gc();
        }

        processInput();
        // processInput may change screenMode, so the menu is drawn only if this state is still
        // active.
        if (screenMode == 5)
        {
          if (!firstRun) {
            openMenu(currentMenu, menuBase);
            updateMenu();
          } else {
            startNewGame();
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
          changeScreen(screenMode == 6);
          frameCounter += 10; return;
        }
        board.levelValue = level;

        // Mode 11 goes to state 7 unless level is 4; level 5 also gets phase 10, and the rest go
        // to state 12.
        if ((screenMode != 6) && (level != 4))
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
        if ((keyFlags == 524288) && (flashing))
        {
          activeScreen = 0;
          onKeyPressed(13);
          if (currentMenu == 13)
            changeState(19);
          else {
            changeState(10);
          }
        }

        updateAnimation();
        // This does not return, so the check below can still move to state 10 in the same frame.
        if (board.emptyCount == 0)
        {
          changeState(8);
        }
        if ((bounceDirection) && (subPhase != 1) && ((keyFlags & 0x20000) != 0))
        {
          if ((subPhase != 3) || (turnPhase != 7))
          {
            if ((level != 6) && (level != 7))
            {
              onKeyPressed(21);
            }
            else
            {
              animTick = 0;
              scrollLength = 0;
              onKeyPressed(90);
            }

            changeState(10);
          }
        }return;
      case 8:
        board.selectedCell = -1;
        if (turnPhase == 7)
        {
          updateAnimation();
          if (turnPhase == 1)
          {
            startPlayer(0);

            hintTime = 0L;
          }return;
        }
        if (turnPhase == 1)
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

          if ((keyFlags & 0x810) != 0)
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
              textRenderer2.selectColor(0);
            }

            drawSoftLabels(graphics, null, strings[104]);
          }
        }
        catch (Exception ex)
        {
        }

        // Level 6 skips the drawing above and always goes on to state 18.
        if (((keyFlags & 0x80810) == 0) && ((0x0 | level) != 6))
          break;
        changeState(18);
        return;
      case 10:
        if ((currentMenu == 21) && (level == 3))
        {
          updateSlide();
          headerText = strings[123];
          drawDialog(backgroundImage, null, levelHard, cellEmpty);
          if (keyFlags != 0) changeState(7);
          return;
        }processInput();

        if (screenMode != 10) break;
        if (currentMenu == 21) { buildMenu();
        }
        else if (currentMenu == 90)
        {
          headerText = (level == 7 ? strings[186] : strings[94]);
          drawDialog(backgroundImage, null, levelHard, bottomAlign);
          drawSoftLabels(graphics, strings[79], strings[78]);

          if ((keyFlags & 0x80810) != 0)
          {
            board.lockCount = 0;
            // gameOver is true when any of the first three pieceCounts is nonzero.
            gameOver = (Board.pieceCounts[0] | Board.pieceCounts[1] | Board.pieceCounts[2]) != 0;

            setPhase(9);
            changeState(7);
            animTick = 0;
          }
          else if ((keyFlags & 0x100000) != 0)
          {
            changeState(7);
          }
        } else {
          if ((currentMenu == 100) || (currentMenu == 105) || (currentMenu == 60) || (currentMenu == 62) || (currentMenu == 91))
          {
            openMenu(currentMenu, menuBase);
            updateMenu();
          } else {
            paintMenu();
          }
        }if (screenMode == 10) break; System.gc();

        System.gc();

        resetCounter = 0;

        return;
      case 12:
        updateSlide();
        drawDialog(backgroundImage, subtitle, centerAlign, cellEmpty);
        drawSoftLabels(graphics, null, strings[104]);

        if ((keyFlags & 0x80810) != 0)
        {
          changeState(7);
        }return;
      case 13:
        // The dataTable entry at currentMenu + menuOffset + 1 picks the prompt and what confirming
        // does.
        int needsText = ((dataTable[(currentMenu + menuOffset + 1)] == 133) || (nextState == 18) ? 1 : 0);
        int isSpecial = dataTable[(currentMenu + menuOffset + 1)] == 160 ? 1 : 0;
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

        if ((keyFlags & 0x80810) != 0)
        {
          moveCount = 0;

          animTick = 0;

          keysHeld = 0;

          if (dataTable[(currentMenu + menuOffset + 1)] == 42)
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
              menuOffset = 2;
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
                if (board.cells[col][row] == 0) board.emptyCount++;
                // The value is narrowed through byte, so only its low 8 bits are kept,
                // sign-extended.
                board.cellValues[col][row] = (short)(byte)board.cells[col][row];
              }
            }

            Board.pieceCounts[0] = 0;
            Board.pieceCounts[1] = 0;
            Board.pieceCounts[2] = 0;

            board.selectionX = 0;
            board.selectionY = 0;

            // emptyStart records how many cells were empty when the board was set up.
            board.emptyStart = board.emptyCount;

            setupBoard(false);
            highlightLinked(cursorRow, cursorCol, true);
            changeState(7);
            setPhase(1);
            // Keeps moveState at 4 whatever the calls above left in it.
            moveState = 4;
            drawSoftKeys();
          }
        }
        else if ((keyFlags & 0x100000) != 0)
        {
          animTick = 0;

          keysHeld = 0;

          if (nextState == 18)
          {
            changeState(5);
            onKeyPressed(1);
            frameCounter = 1;
            changeState(14);
            if ((0x0 | level) >= 7) menuOffset = 2;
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

          if ((menuType == 74) || (menuType == 62) || (menuType == 91))
          {
            graphics.setClip(0, 0, 128, 149);
            graphics.setColor(palette[18]);
            graphics.fillRect(0, 116, 128, 33);
          }

          // Anchor 17 is TOP | HCENTER, centring the text on x 64.
          textRenderer2.drawText(graphics, strings[125], 64, 125, 17);

          frameCounter = 0;
          changeState(nextState);
          needsRepaint = true;
        }
        else {
          if (gameWon) {
            backgroundDirty = false;
            updateMenu();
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
          if (frameCounter % 15 > 7) textRenderer2.drawText(graphics, label, 64, 125, 17);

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
            menuType = -1;
            changeState(nextState);
            frameCounter = 0;
            needsRepaint = true;
          }
        }

        graphics.setClip(0, 0, 128, 149);
        gameWon = false; return;
      case 15:
        drawLabels(strings[196], strings[105], strings[104], palette[18]);
        if ((keyFlags & 0x80810) != 0)
          changeState(-1);
        if ((keyFlags & 0x100000) != 0)
        {
          menuOffset = 8;
          changeState(nextState);
        }
        return;
      case 16:
        drawScrollingText();
        drawSoftLabels(graphics, strings[105], null);
        if ((keyFlags & 0x100000) != 0)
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
        if ((level == 3) && ((0x2000 & hiddenMask) == 0))
        {
          showSkip = 1;
          label1 = strings[171];
          label2 = strings[104];
        }
        else if ((level == 4) && ((0x4000 & hiddenMask) == 0))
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

        if (needsLayout)
        {
          drawLabels(label1, label3, label2, palette[18]);

          needsLayout = false;
        }

        if ((keyFlags & 0x80810) != 0)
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
        if (((keyFlags & 0x100000) == 0) || (showSkip != 0)) break;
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
            if ((0x0 | level) >= 7) menuOffset = 2;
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
          textRenderer2.drawMultilineText(graphics, new StringBuffer().append(strings[174]).append(":^").append(playerScore <= 11 ? strings[158] : strings[159]).append(" ").append(playerScore <= 11 ? playerScore - 4 : playerScore - 11).toString(), 64, 56, 17);

          // Confirming clears playerScore, so the next frame shows the opponent text instead.
          if ((keyFlags & 0x80810) != 0)
          {
            playerScore = 0;
            if (opponentScore > 0) startPlayer(4);
          }
        }
        else {
          textRenderer2.drawMultilineText(graphics, new StringBuffer().append(strings[175]).append(":^").append(opponentScore == 1 ? strings[54] : strings[55]).toString(), 64, 56, 17);

          if ((keyFlags & 0x80810) != 0) { opponentScore = 0;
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
        layoutChanged = true;
        paintMenu();
        // Any key leaves at once. Otherwise counting up leaves once countdown reaches 4, and
        // counting down leaves once it drops below 0; from 3 that takes two frames up or five
        // frames down.
        if ((keyFlags != 0) || ((isBoardTurn != 0) && (countdown >= 4)) || ((isBoardTurn == 0) && (countdown < 0)))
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
              menuBase = menuItem;

              needsLayout = false;
            }
          }
        }
        countdown += (isBoardTurn != 0 ? 1 : -1);

        return;
      case 20:
        System.out.println("!!! s_keyPressed = " + keyFlags + "DEF.OK = " + 524288);
        if ((keyFlags & 0x80000) != 0)
        {
          changeState(19);
          onKeyPressed(122);
        }
        else
        {
          processInput();
          if (screenMode == 20)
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
        if ((keyFlags & 0x100000) != 0)
        {
          changeState(19);
          break;
        }
        processInput();
        if (screenMode != 21) break;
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
}
