import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Part of the GameView class. This part handles screen-state changes, font and image loading,
// and the reading and writing of saved game data.

public final class GameView extends GameCanvas
	implements Runnable, CommandListener, PlayerListener {

    public static final int[] textColors = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505,
            8355711, 0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035,
            11912580, 14548992, 2398040, 1074326, 12044388};

	public static int frameSkip;

    private static boolean initialized = false;

	public boolean hasAlert;
	public boolean fireHeld;

	public boolean advancedMode;
	public boolean fastMode = true;

	public Command backCommand;

	public Sprite currentScene;
	public SpriteAnimator animator;
	public SpriteAnimator gameLogic;

	private static RecordStore recordStore = null;
	private static RecordEnumeration recordEnum = null;

	public static long startTime;
	public static long lastFrameTime;

	private static boolean[] dirtyFlags = new boolean[]{false, false, false, false};

	public static String[] labels;

    public int[][] gridCells;

    public static int stepCount = 0;

    public static boolean transitioning;

    public static int stage;

    public static int nextState;

	public static int level = 1;

	public int frameCounter;

	public int menuIndex;

    public static Board board = new Board();

    public static Graphics screenGraphics;
    public static Image backgroundImage;
    public static Graphics boardGraphics;
    public Image backgroundImage2;
	public Image aboutImage;

	public static int alphaLevel = 0x7F;

	public static int playerScore;
    public static int opponentScore;

	public int[] cellColors;

    public int[] levelPlays;

	public int[] bestTimes;

    public int[] heights;

    public int[] alphas;

    public int[] mistakeCounts;

    public int[] averageScores;

	public byte cursorX2;

	public byte cursorY2;

	public byte cursorDir;  // font theme

	public byte cursorMode;

	public static Sprite fontTheme;

	public static Sprite fontNormal;
	public static Sprite bodyFont;

	public static Sprite fontCaption;
	public static Sprite iconSprites;

    public static SpriteAnimator cursorSprite;

    public static Sprite babeSprites;
	public static SpriteAnimator babeView;

	public String subtitle;
	public String headerText;

	public static boolean musicOn2;
	public static boolean audioReady = false;
    public static boolean canInteract;

    public static boolean optionEnabled;

    public static boolean fadeOut;
    public static boolean finished;

	public static int difficultyLevel;

    public static final int[] levelTable = {5, 0, 0, 0, 1, 15, 2, 30, 3, 45, 4, 0, 2, 0, 3, 0};

    public static int subScreen;

	public static boolean active = true;

	public boolean menuDirty;
	public boolean dialogPending;

    public static boolean animating = false;

	public short[][] tileLayer;
	public short[][] tileFlags;

	public static int cursorX;
    public static int cursorY;

    public static int boardOffset;
    public static int boardY;

    public int bestScore;

    public short[] columnX;

    public short[] rowY;

    public static int score;

    public static int actionType;

    public static long elapsedMillis;

    public int actionCount;

    public int[] boxValues;

    public int boxIndex;

    public int correctCount;

	public boolean autoAdvance;

    public static int animTick;

	public static int bestTime;

    public int moveState;

    public boolean inputLocked;

    public Image buttonImage;

    public static int[] colorPalette = {12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159, 15576159,
            14927682, 14869595, 10919935, 16050276, 14536535};

    public static int countdown;

    private static int[] bufferA;

    private static int[] bufferB;

    private static int[] bufferC;

    private static int[] boxMask;

    private static byte[] tempBytes;

    public static char[] charBuffer;

    public static int[] digitValues;

    public static int[] colorBuffer;

    public static int[] gridNotes;

    public boolean isCompleted;

    public boolean isIdle;

    public static int activeItem;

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
					active = true;
				}

                break;

            case 6:
				// Leaving stage 5 for 6 goes to 17 instead in two cases: when a saved game exists
				// for this level range, or when level 3 or 4 is still locked. Bits 0x2000 and
				// 0x4000 are set in case 9 by finishing level 2 or level 3, which are pairs 6 and
				// 7 of levelTable.
				if (stage == 5
						&& (hasAlert && level <= 4 || fireHeld && level >= 7
						|| level == 3 && (0x2000 & alphaLevel) == 0
						|| level == 4 && (0x4000 & alphaLevel) == 0)) {

					changeState(17);
					// The recursive call has already set stage and nextState; returning skips the
					// shared tail, which would overwrite them.
					return;
				}

            // Case 6 falls through to here when it does not redirect.
            case 11:
                if (subScreen != 13) {
                    startPlayer(8);
                }

                frameCounter = 0;
                menuIndex = 0;
                break;

            case 7:
                active = false;
                subScreen = -1;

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

						hasAlert = false;
					} else {
						fireHeld = false;
					}

					board.pendingCount = 0;

					subtitle = labels[82] + "         " + formatTime(elapsedMillis / 1000L) + "" + "^"
						+ labels[120] + "       " + actionCount + "" + "^"
						+ labels[122] + " " + correctCount * 100 / boxIndex + "%";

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
                active = false;

                subScreen = -1;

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
					headerText = labels[66].substring(0, colon + 1) + " " + board.levelNumber + labels[66].substring(colon + 1);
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
				isCompleted = false;
				isIdle = false;
				active = false;
				startPlayer(8);
				break;

			case 17:
				menuDirty = true;
				break;

			case 18:
				active = false;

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
                loadPlayers();
                activeItem = -1;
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
        advancedMode = false;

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

        activeItem = -1;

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
        tempBytes = null;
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

                data[0] = (byte) (data[0] | (byte) ((finished ? 1 : 0) << 4));

                data[1] = cursorY2;

                data[1] = (byte) (data[1] & 0xF);

                // The shift applies to the whole sum, so audioReady lands in bit 4 (0x10) and
                // musicOn2 in bit 5 (0x20); both on gives 3 << 4 = 0x30.
                data[1] = (byte) (data[1] | (byte) ((musicOn2 ? 1 : 0) * 2 + (audioReady ? 1 : 0) << 4));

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
                boolean hasPending = board.pendingCount > 0;
                int offset;

                if (level >= 7) {
                    fireHeld = hasPending;
                    offset = 442;
                } else {
                    hasAlert = hasPending;
                    offset = 149;
                }

                data[offset++] = (byte) board.pendingCount;

                data[offset++] = (byte) level;

                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 9; j++) {
                        // high bit marks a cell that is not fixed
                        if (board.values[i][j] > 0) {
                            data[offset] =
                                    (byte) (board.values[i][j] | (board.fixed[i][j] > 0 ? 0 : 128));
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

                offset = writeInt(data, board.levelNumber, offset);

                offset = writeInt(data, boxIndex, offset);

                for (int i = 0; i < 3; i++) {
                    offset = writeInt(data, Board.lineScores[i], offset);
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

                finished = data[0] >> 4 != 0;

                cursorY2 = (byte) (data[1] & 0xF);

                musicOn2 = (data[1] & 0x20) != 0;
                audioReady = (data[1] & 0x10) != 0;

                cursorDir = data[2];

                cursorMode = data[3];

                difficultyLevel = data[4];

				// e.g. 3 turns on both advancedMode and fastMode, 1 turns on neither, and 5 turns
				// on only advancedMode.
				advancedMode = cursorY2 > 2;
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
                        board.values[row][col] = 0xFF & data[i];

                        i++;

                        _gridData[row][col] = (0xFF & data[i]) << 8;

                        i++;

                        _gridData[row][col] |= 0xFF & data[i];

                        i++;

                        // Bit 7 clear marks a fixed cell, whose value becomes both its fixed and
                        // its shown value. Otherwise the low five bits keep the value and the cell
                        // stays open.
                        if ((board.values[row][col] & 0x80) == 0) {
                            board.fixed[row][col] = board.values[row][col];
                            board.cellValues[row][col] = (short) (byte) board.fixed[row][col];
                        } else {
                            board.values[row][col] &= 0x1F;
                            board.fixed[row][col] = 0;
                        }
                    }
                }

                // Open cells holding 0 to 9 go through placeNumber rather than being copied; every
                // other cell takes the stored 16-bit value directly.
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        if (board.fixed[row][col] == 0 &&
                                _gridData[row][col] >= 0 && _gridData[row][col] < 10) {
                            board.placeNumber(row, col, _gridData[row][col]);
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

                board.pendingCount = 0xFF & data[start];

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

                board.levelNumber = readInt(data, i);

                i += 4;

                boxIndex = readInt(data, i);

                i += 4;

                for (int j = 0; j < 3; j++) {
                    Board.lineScores[j] = readInt(data, i);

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

            if (recordEnum.hasNextElement()) {
                int record = recordEnum.nextRecordId();

                byte[] bytes = recordStore.getRecord(record);

                // These are the pending-count bytes of the two game slots. A nonzero count marks a
                // saved game that can be resumed.
                if (bytes[149] != 0) {
                    hasAlert = true;
                }

                if (bytes[442] != 0) {
                    fireHeld = true;
                }
            }
        } catch (Exception exception) {
            System.out.println("" + exception + ": load game data failed");
        }
    }
}
