import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

// Main game screen: Sudoku board, menus, input, and turn flow.
public final class GameView extends GameCanvas implements Runnable, PlayerListener, CommandListener {

  // RGB colour table.
  public static final int[] palette = {
    16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0, 6524457,
    12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
    14548992, 2398040, 1074326, 12044388
  };
  public static int frameSkip;
  private static boolean forceRedraw = false;
  public Command leftCommand;
  public Command backCommand;
  public Sprite currentScene;
  public SpriteAnimator animator;
  public Sprite dialog;
  public SpriteAnimator gameLogic;
  private static RecordStore recordStore = null;
  public static long startTime;
  public static long lastFrameTime;
  public static int tickCount = 0;
  public static String[] labels;
  public static int keysPressed = 0;
  public static int keysHeld = 0;
  public static boolean reached6;
  public static int stage;
  public static int level = 1;
  public int frameCounter;
  public int menuIndex;
  public static Board board = new Board();
  public static Graphics screenGraphics;
  public static Image backgroundImage;
  public static Graphics boardGraphics;
  public Image backgroundImage2;
  public static int alphaLevel = 127;
  public int[] counts;
  public byte cursorX2;
  public byte cursorMode;
  public static Sprite menuFont;
  public static Sprite fontNormal;
  public static Sprite bodyFont;
  public static Sprite fontCaption;
  public static Sprite iconSprites;
  public static SpriteAnimator cursorSprite;
  public String headerText;
  public static boolean hardMode;
  public static boolean fullRedraw;
  public static boolean canInteract;
  public static boolean completed;
  public static boolean debugMode;
  public static boolean paused;
  public static int activeScreen;
  public static boolean soundEnabled = true;
  public int lastKey;
  public static boolean exitRequested = false;
  public static int cursorX;
  public static int cursorY;
  public int animStep;
  public byte dirX;
  public byte dirY;
  public int lastX;
  public int lastY;
  public int bestScore;
  public byte bonusValue;
  public short[] columnX;
  public short[] rowY;
  public static int phase;
  public int bgIndex;
  public static int score;
  public static int actionType;
  public static boolean gameOver;
  public static long elapsedMillis;
  public int actionCount;
  public int[] boxValues;
  public int boxIndex;
  public int correctCount;
  public boolean boardLocked;
  public boolean boxComplete;
  public boolean confirmPending;
  public boolean autoAdvance;
  public static int animTick;
  public static int bestTime;
  public boolean boardChanged;
  public boolean hasSave;
  public int moveState;
  public int clueCount;
  public int noteMode;
  public int hintCount;
  public int maxLen;
  public static long hintTime;
  public static int centerAlign = 1;
  public static int cellEmpty = 0;
  public boolean inputLocked;
  public static int rangeStyle = 0;
  public long lastMoveTime;
  private static int[] bufferA;
  private static int[] bufferB;
  private static int[] bufferC;
  private static int[] boxMask;
  private static byte[] byteBuffer;
  private static boolean loaded = false;

  // Switch to a new menu state, running that state's entry actions.
  public final void changeState2(int state) {
    switch (state) {
      case 3:
      // Repaints only the area around the first cell and then restores the full 128x149 clip,
      // because screenGraphics is shared.
      screenGraphics.setClip(columnX[0] - 4, rowY[0] - 4, 44, 44);
      screenGraphics.drawImage(backgroundImage, 0, 0, 20);
      screenGraphics.setClip(0, 0, 128, 149);
      drawCellRange(0, 0, 8, 8, 0, false, rangeStyle);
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
      // qualify. If alphaLevel has none of bits 0–12 set, this loop never ends.
      for (bgIndex = randomBelow(13); (previous == bgIndex || 0 == ((1 << bgIndex) & alphaLevel)); previous = bgIndex, bgIndex = (bgIndex + 1) % 13) {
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
        gameLogic = dialog = null;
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
          boxIndex = board.remaining;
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
            counts[level]++;
            saveGame(3);
          }
        } else {
          loadGameData(2);
        }
        boardLocked = true;
        board.focusIndex = -1;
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
    board.clearAll();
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
      // which is word 2, bit 16. A cell adds to correctCount only the first time it gets its
      // solution value; the bits are cleared when a new game starts.
      if (board.solution[col][row] == value && (boxValues[bit / 32] & (1 << (bit % 32))) == 0) {
        correctCount++;
      }
      int[] clueProgress = boxValues;
      clueProgress[bit / 32] |= 1 << (bit % 32);
    }
    if (moveState != 4 && board.cellValues[col][row] <= 0) {
      board.setCellValue(col, row, value, moveState);
    } else {
      board.setValue(lastX, lastY, value);
    }
    boardChanged = true;
    boxComplete = true;

  }

  public final void resetCell(int col, int row) {

    // Going through setCell keeps the correct-cell count current. Copying into playerValues makes
    // the cell fixed, so input paths reject further edits.
    setCell(col, row, (byte) board.solution[col][row]);
    board.playerValues[col][row] = board.solution[col][row];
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
          int cellCount;
          cellCount = board.cellCount;
          // Replays each pending cell: the queue must have room for queueSize plus cellCount
          // entries.
          for (int successes = 0; successes < cellCount; successes++) {
            board.queue[board.queueSize++] = board.queueSource[successes * 2];
            board.processCell(successes);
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
      hintCount = cursorY;
      maxLen = board.cellValues[cursorX][cursorY];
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
        if (board.playerValues[cursorX][cursorY] <= 0) {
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
            if (board.playerValues[cursorX][cursorY] <= 0) {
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
            } else if (board.playerValues[cursorX][cursorY] > 0) {
              handleKey(11, true);
              setPhase(8);
            } else if ((keysPressed & (keysPressed - 1)) == 0) {
              setPhase(3);
              handleInput();

            }

        } else if ((keysPressed & 2064) == 0) {

        } else {
          if ((board.cellValues[cursorX][cursorY] != 0 || board.playerValues[cursorX][cursorY] < 0) && board.cellValues[cursorX][cursorY] != board.playerValues[cursorX][cursorY]) {
            saveSelection();
            setCell(cursorX, cursorY, 0);

            setPhase(3);


          } else {
            if (board.playerValues[cursorX][cursorY] > 0) {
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
      if ((cursorSprite.finished && board.cellCount == 0) || moveState != 4) {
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
          if (board.cellValues[cursorX][cursorY] == board.solution[cursorX][cursorY] && board.playerValues[cursorX][cursorY] == 0) {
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
              boxIndex = board.remaining;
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
      if (!gameOver && (!solved || 0 != board.remaining)) {
        clueCount = 0;
        if (hasSave) {
          if (0 == frameSkip) {
            refreshBoard();
          }
          // One error selects label 162 and more than one selects 99. Leaving requires key bit
          // 524288, or 2064 once animTick reaches bestTime minus 4.
          if (board.errors >= 1 && !solved) {
            updateSlide();
            headerText = labels[1 == board.errors ? 162 : 99];
            drawDialog(backgroundImage, null, centerAlign, cellEmpty);
            drawLabel(screenGraphics, null, labels[104]);
            drawSoftKeyLabels(null, null, null, false);
            if ((524288 & keysPressed) == 0) {
              if ((2064 & keysPressed) == 0 || animTick < bestTime - 4) {
                break;
              }
            }
            bestTime = 0;
            animTick = 0;
            board.remaining = 0;
            changeState(8);
            return;
          } else if (1 == board.errors && solved) {
            cursorX = cursorY = 0;
            actionType = 3;
            setPhase(7);
            return;
          }
          headerText = labels[188];
          if (board.errors > 1 && solved) {
            headerText = labels[187];
          } else if (board.errors == 0) {
            headerText = labels[188];
          }
          updateSlide();
          drawDialog(backgroundImage, null, centerAlign, cellEmpty);
          drawLabel(screenGraphics, null, labels[104]);
          if ((keysPressed & 526352) != 0) {
            hasSave = false;
            fullRedraw = true;
            setPhase(1);
            return;
          }
        } else {
          hasSave = board.hasSavedGame();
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
        if (solved && 0 == board.remaining) {

          headerText = labels[192];
        } else {
          headerText = solved ? labels[188] : labels[95];
        }
        drawDialog(backgroundImage, labels[96], centerAlign, cellEmpty);
        drawLabel(screenGraphics, null, labels[104]);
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
          reached6 = true;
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
        if (board.playerValues[col][row] > 0) {
          drawCell(boardGraphics, col, row, 1, animate);
        } else if (board.cellValues[col][row] > 0) {
          int bit = (row * 9 + col);
          // lockedBits is indexed as row*9+col here. For example, col 2, row 1 gives bit 11 of
          // word 0. Locked cells get style 5, except on level 3.
          if ((Board.lockedBits[bit / 32] & (1 << (bit % 32))) == 0 || level == 3) {
            drawCell(boardGraphics, col, row, 2, animate);
          } else {
            drawCell(boardGraphics, col, row, 5, animate);
          }
        } else if (board.cellValues[col][row] < 0) {
          drawCandidates(col, row);
        } else if (board.playerValues[col][row] == 0) {
          drawCell(boardGraphics, col, row, 0, animate);
        }
      }
    }
  }
}
