import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;

/**
 * Game canvas: draws the menus, the info pages, the splash menu and the board,
 * and steps the game once per frame.
 */
public final class GameView extends GameCanvas implements Runnable, PlayerListener, CommandListener {

    // palette used by the drawing code
    public final static int[] COLORS = new int[]{
        16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
        6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
        14548992, 2398040, 1074326, 12044388
    };
    // frame counter, drives blinking and small animations
    public static long frameTick;
    private static boolean forceRedraw = false;
    public boolean redrawPending, backgroundDirty, hasExtraOptions;
    public boolean fastMode = true;
    // Command buttons
    public Command SOFT_KEY_LEFT, SOFT_KEY_BACK;
    public Sprite currentScene;
    // splash sprite sheet
    public Sprite dialog;
    // animator of the splash sprite
    public SpriteAnimator gameLogic;
    private static RecordEnumeration recordEnum = null;
    public static long startTime;
    // all strings
    public static String[] P_STRINGS;
    // key input from user
    public static int keysPressed = 0;
    public static boolean transitioning;
    public static int stage;
    public static int level = 1;
    public int menuIndex;

    public static Board board = new Board();
    public static Graphics screenGraphics;
    public Image backgroundImage, aboutImage;
    public static int alphaLevel = 127;
    public int[] cellColors;
    public int[] levelPlays;
    public int[] bestTimes;
    public int[] heights, alphas, mistakeCounts, averageScores;
    public byte pageIndex;

    public byte cursorDir, cursorMode, levelCount;
    public static Sprite fontNormal, fontCaption;
    public static Sprite iconSprites;
    public static SpriteAnimator cursorSprite;
    public static boolean AUTOSAVE;
    public static boolean musicOn2;
    public static boolean bounceDirection, canInteract, flashing, isSoundOn;
    public static int currentScreen, bonusPoints, imageIndex, menuCount;
    public static boolean active = true;
    public boolean inGame;
    public static boolean exitRequested = false;
    // title and bottom caption of the current menu
    public String playerNameBuffer, inputBuffer;
    // text lines of the menu and their values
    public String[] menuLabels, menuItems;
    public boolean menuDirty, dialogPending;
    public int lastKey, cursor;
    public static boolean cheatEnabled = false;
    public static boolean animating = false;
    /**
     * Splash slide offset in pixels, halved each frame.
     */
    public int scrollOffset;
    public static boolean pendingSave = false;
    public static boolean cursorVisible = false;
    public static int lastKey2 = 0;
    /**
     * 9x9 grids indexed [y][x].
     */
    public short[][] tileLayer, tileFlags;

    // cursor on board x,y
    public static int cursorX, cursorY;
    public static int phase;
    public int bgIndex;
    public static int actionType;
    public static long elapsedMillis;
    /**
     * Current scroll of the menu text, from 0 to bestTime.
     */
    public static int animTick;
    public static int bestTime;
    public boolean boardChanged;
    public int moveState, clueCount, noteMode, targetCol, pieceAtTarget;
    /**
     * lastScrollTime is the time of the last key input. endTime is the x centre of the
     * sideways-scrolling splash entry.
     */
    public static long lastScrollTime, endTime;

    public final void setMenu(int menuType, int item) {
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
                                P_STRINGS[STRING_TITLE_MENU[currentScreen + 1] & 0xff]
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
                    playerNameBuffer = P_STRINGS[STRING_TITLE_MENU[(STRING_TITLE_MENU[currentScreen + bonusPoints + 1] >> 24) + imageIndex + 1]];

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
        animating = lastKey == 62;
        cheatEnabled = lastKey == 91;
        // a level that is not unlocked yet
        boolean isLocked = (1 << cursor & alphaLevel) == 0 && lastKey == 74;
        if (inGame) {
            Sprite.font.getHeight();
        }
        // On screen 110 everything counts as locked, which hides the OK soft key.
        if (currentScreen == 110) {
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
                        backgroundImage = null;
                    }
                    if (backgroundImage == null) {
                        chooseNextTile();
                        backgroundImage = loadImage(lastKey != 74 ? bgIndex : cursor);
                        transitioning = true;
                    }
                    System.gc();
                    if (lastKey == 62) {
                        // cursorMode is put back after loadFonts, so the font reload leaves it as
                        // it was.
                        byte savedMode = this.cursorMode;
                        if (backgroundDirty) {
                            loadFonts((byte) cursor);
                        }
                        this.cursorMode = savedMode;
                    }
                    Thread.yield();
                    screenGraphics.setClip(0, 20, 128, 111);
                    screenGraphics.drawImage(backgroundImage, 0, 0, 20);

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
                    screenGraphics.setColor(COLORS[16]);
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
                if (cursor == levelCount - 1 && lastKey == 74) {
                    iconSprites.drawFrame(screenGraphics, 67, 118, 122);
                }

                screenGraphics.setClip(0, 0, 128, 149);
                // command bar
                screenGraphics.setColor(COLORS[18]);
                screenGraphics.fillRect(0, 0, 128, 19);
                screenGraphics.fillRect(0, 132, 128, 17);
                screenGraphics.setColor(COLORS[16]);
                screenGraphics.setColor(COLORS[16]);
                screenGraphics.drawLine(0, 131, 129, 131);
            }
            screenGraphics.setColor(COLORS[16]);
            screenGraphics.drawLine(0, 19, 129, 19);
            fontNormal.drawText(screenGraphics, playerNameBuffer, 64, 1, 5);
            // command buttons
            screenGraphics.setColor(16777215);
            drawSoftKeyRow(screenGraphics, P_STRINGS[105], lastKey != 38
                    && !isLocked ? P_STRINGS[104] : null);

            transitioning = true;
            menuDirty = false;
            backgroundDirty = false;
        }

        // The locked overlay is drawn every frame, not only when the menu is dirty, so the text
        // can blink. It shows on 16 of every 24 frames.
        if (lastKey == 74 && isLocked) {
            // dim
            screenGraphics.setColor(COLORS[18]);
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
        screenGraphics.setColor(COLORS[18]);
        screenGraphics.fillRect(0, 0, 128, 27);
        screenGraphics.fillRect(0, 114, 128, 35);
        screenGraphics.setColor(COLORS[16]);

        screenGraphics.setColor(COLORS[16]);
        screenGraphics.drawLine(0, 27, 129, 27);
        screenGraphics.drawLine(0, 113, 129, 113);
        // command buttons
        if (lastKey == 38 || lastKey == 110) {
            drawSoftKeyRow(screenGraphics, P_STRINGS[105], null);
        } else {
            drawSoftKeyRow(screenGraphics, P_STRINGS[105], lastKey != 38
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

    public final void drawSoftKeyRow(Graphics graphics, String cancelText, String okText) {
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
        pendingSave = true;
        // The cursor animation is set up only once, so it is not restarted every frame.
        if (cursorSprite.animId != 18) {
            cursorSprite.setAnimId(18);
            cursorSprite.looping = true;
            cursorSprite.setPosition(64, 107);
        }
        computeOptionCount();
        try {
            if (menuDirty) {
                if (backgroundImage == null) {
                    backgroundImage = Image.createImage("/splash.png");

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
        screenGraphics.drawImage(backgroundImage, 0, 0, 0 | 0x14);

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
            int stringId = STRING_TITLE_MENU[currentScreen + 1 + (offset + menuCount + bonusPoints) % menuCount] & 0xff;
            String text = P_STRINGS[stringId];
            if (currentScreen == 46 && stringId == 138) {
                text += ": " + (AUTOSAVE ? P_STRINGS[139] : P_STRINGS[140]);
            }
            int textX = 64;

            // Rows are 18 px apart, and rows below the centre are one pixel higher. At rest, i =
            // -1 gives y 89, i = 0 gives 107 and i = 1 gives 124.
            int pageV = 106 + scrollOffset + i * 18 - (i > 0 ? 1 : 0);
            pageV++;
            boolean isCurrent1 = false;
            if (stringId == 199 && exitRequested) {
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
                        endTime += (bounceDirection ? -1 : 1) * 1;
                        // endTime is the text centre and moves one pixel per frame. Moving right,
                        // it turns when the left edge reaches 25; moving left, it turns when the
                        // right edge reaches 103. For example, a 100 px text travels between x 75
                        // and 53.
                        if ((!bounceDirection) && (endTime - (stringWidth >> 1) >= 25) || (bounceDirection) && (endTime + (stringWidth >> 1) <= 103)) {
                            bounceDirection = !bounceDirection;
                        }
                        textX = (int) endTime;
                        screenGraphics.setClip(23, 80, 82, 57);
                    }

                } else {
                    // While the entry is not selected, its centre is reset to 64 and it starts
                    // moving left.
                    endTime = 64;
                    bounceDirection = true;
                }
            }
            // Without exitRequested, entry 199 shows its neighbour's text: the previous entry
            // above the centre, the next one below it.
            if (!exitRequested) {
                if (stringId == 199) {
                    lastKey2 = currentScreen + 1 + (offset + menuCount + bonusPoints) % menuCount;
                    if (i == -1 || i == -2) {
                        text = P_STRINGS[STRING_TITLE_MENU[lastKey2 - 1] & 0xff];
                    } else if (i == 1 || i == 2) {
                        text = P_STRINGS[STRING_TITLE_MENU[lastKey2 + 1] & 0xff];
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
        drawSoftKeyRow(screenGraphics, currentScreen == 1
                ? null : P_STRINGS[105], P_STRINGS[104]);
        menuDirty = false;
        pendingSave = false;
    }

    public final void drawMessage(String descBuffer, String okText, String cancelText, int message) {
        screenGraphics.setClip(0, 0, 128, 149);
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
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

        short[][] temp = board.cells;

        board.cells = tileFlags;
        g.setClip(0, 19, 128, 113);

        byte tmpDir = cursorDir;
        if (lastKey == 91) {
            cursorDir = (byte) cursor;
            hasExtraOptions = (cursorDir > 2);
            fastMode = ((cursorDir % 3) == 0);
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
            cursorDir = tmpDir;
            hasExtraOptions = (cursorDir > 2);
            fastMode = ((cursorDir % 3) == 0);
        }
        board.cells = temp;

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
            pieceAtTarget = board.cells[cursorX][cursorY];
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
            if (phase == 10 && RANGE_FETCH[menuIndex] >= 0) {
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
}
