import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// game page
public final class GameView extends GameCanvas implements Runnable, PlayerListener, CommandListener {
    /**
     * These are 0xRRGGBB values passed straight to setColor. Indexes 16 and 18 are used below for
     * highlight bars and the menu, so reordering changes those colours.
     */
    public static final int[] palette = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
            6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
            14548992, 2398040, 1074326, 12044388};
    public static int frameSkip;
    private static boolean forceRedraw = false;
    public boolean redrawPending;
    public boolean hasExtraOptions;
    public boolean fastMode = true;
    public Command backCommand;
    public Sprite currentSprite;
    private static RecordStore recordStore = null;
    private static RecordEnumeration recordEnum = null;
    public static long startTime;
    private static boolean suspended;
    private int[][] cellCounts;
    public static String[] labels;
    public int[][] gridCells;
    public static int gameState;
    public static int level = 1;
    public static Board board = new Board();
    public static Graphics screenGraphics;
    public static Image backgroundImage;
    public static Graphics boardGraphics;
    public Image backgroundImage2;
    public int[] positions;
    public byte cursorX2;
    public byte cursorY2;
    public static Sprite fontTheme;
    public static Sprite fontNormal;
    public static Sprite bodyFont;
    public static Sprite fontCaption;
    public static Sprite iconSprites;
    public static AnimatedSprite cursorSprite;
    public static AnimatedSprite babeView;
    public String subtitle;
    public String headerText;
    public static boolean autoSave;
    public static boolean isPaused;
    public static boolean audioReady = false;
    public static boolean hardMode;
    public static boolean fullRedraw;
    public static boolean fadeOut;
    public static int currentLevel;
    public static int currentScreen;
    public static int bonusPoints;
    public static int menuCount;
    public boolean menuDirty;
    public boolean dialogPending;
    public static int cursorX;
    public static int cursorY;
    public static int boardOffset;
    public static int boardY;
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
    public boolean boardLocked;
    public static int animTick;
    public static int extraCount;
    public int moveState;
    public String messageText;
    public static long hintTime;
    /**
     * Several of these share values (1 and 2) and are compared by value. Passing cellSmall is
     * therefore the same as passing cellFilled, and centerAlign the same as cellSmall.
     */
    public static int centerAlign = 1;
    public static int levelHard = 2;
    public static int cellSmall = 1;
    public static int cellFilled = 1;
    public static int cellLocked = 2;
    public static int bottomAlign = 3;
    public static int cellError = 4;
    public static int alternateIconId = 5;
    public boolean inputLocked;
    public Image buttonImage;
    /**
     * Indexed by bgIndex, so it needs an entry for every background index in use.
     */
    public static int[] colorPalette = { // cursor frame colour per background
        12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159, 15576159, 14927682,
        14869595, 10919935, 16050276, 14536535};
    public static int countdown;
    public static boolean resetFlag = false;

    public final void drawDialog(Image image, String title, int frame, int style) {
        int lineCount = 1;
        if (headerText == null) {
            animTick = extraCount = 0;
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
                extraCount = 14 * ((lineCount / 2 - 1) * 2);
            else
                extraCount = 0;
        }
        screenGraphics.setClip(0, 0, 128, 149);
        // With style cellFilled and the cursor in row 4 or lower, the box's bottom edge moves up
        // from 135 to 61.
        int textDone = 0, pad = 0, bottom = style == cellFilled && cursorY > 3 ? 61 : 135, spareA = 0, spareB = 0, boxX = style == alternateIconId ? 9 : 4;
        int titleY = bottom - Sprite.textHeight - 1, labelY = titleY + pad + 2, boxY = Sprite.textHeight + 3, textHeight = Sprite.textHeight, spareC = 0, blockWidth = Sprite.maxLineWidth + 4;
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
            blockWidth = Sprite.maxLineWidth + 4;
        }
        if (gameState == 9) {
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
                drawSoftKeyPair(screenGraphics, labels[105], null);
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
            if (gameState == 12 && (level <= 4 )) {
                fontNormal.selectColor(0);
                fontNormal.drawText(screenGraphics, title, 4, labelY, 0|Graphics.LEFT|Graphics.TOP);
                fontNormal.selectColor(0);
            }
        }
        if (headerText != null) {
            int scrollTop = style == alternateIconId ? 15 : 132 - textHeight;
            int boxTop = scrollTop;
            if (style == alternateIconId || currentScreen == 21 || gameState == 13)
                boxTop = bottom - 46 - textHeight - 4;
            if (gameState == 12)
                boxTop = bottom - 46 - textHeight - 7;
            if (gameState == 9)
                boxTop = bottom - 46 - textHeight - 7;
            screenGraphics.setColor(16777215);
            if (style == alternateIconId || gameState == 12 || gameState == 9 || currentScreen == 21 || gameState == 13) {
                boxX = 128 - blockWidth - 5;
                boxWidth = textHeight;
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
            if (extraCount > 0) {
                screenGraphics.setClip(boxX, scrollTop - 4, boxWidth, 42);
                screenGraphics.setColor(4345690);
                screenGraphics.drawLine(boxX + boxWidth - 3, scrollTop, boxX + boxWidth - 3, scrollTop + 32);
                // extraCount is positive in this branch, so the division is safe. The 4 px thumb
                // travels 0 to 28 px down a 32 px track as animTick goes from 0 to extraCount.
                screenGraphics.drawRect(boxX + boxWidth - 4, (scrollTop + (int) (animTick * 28 / extraCount)), 2, 4);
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
            if (textDone != 0 && (frameSkip & 0xf) > 7 && animTick >= extraCount)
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
                boolean highlight = gameState == 8;
                if (board.values[cursorX][cursorY] == board.solution[cursorX][cursorY]) {
                    // right answer
                    drawCell(boardGraphics, cursorX, cursorY, 1, highlight);
                    Board.setHighlight(cursorX, cursorY, false);
                } else if (board.values[cursorX][cursorY] > 0) {
                    // wrong answer
                    drawCell(boardGraphics, cursorX, cursorY, 5, false);
                    Board.setHighlight(cursorX, cursorY, true);
                }
            }
            for (int index = 0; index < board.pendingCount; index++) {
                // Cell indexes here are x + y * 9, so 13 decodes to column 4, row 1 and 40 to the
                // centre cell (4, 4).
                int cellX = board.pendingCells[index] % 9;
                int cellY = board.pendingCells[index] / 9;
                int state = 2;
                if (board.grid[cellX][cellY] > 0) {
                    state = 1;
                } else if ((Board.flagBits[board.pendingCells[index] / 32] & (1 << (board.pendingCells[index]) % 32)) != 0 && level != 3) {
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
            byte[] cellBits = board.getCellBits(cursorX, cursorY);
            Object image = null;
            int filled = 0;
            for (int index = 0; index < 9 && filled <= 3; index++) {
                if (cellBits[index] != 0)
                    filled++;
            }
            if (actionType == 1) {
                headerText = null;
                drawDialog(backgroundImage, (filled < 3 ? "" : "") + getString(76) + messageText, cellSmall, cellFilled);
            }
            if (boardLocked && audioReady && hardMode) {
            	board.clearHint();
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
        if ((moveState != 4 && board.values[cursorX][cursorY] > 0)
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
            if (board.values[cursorX][cursorY] > 0)
                fontTheme.drawText(screenGraphics, "" + board.values[cursorX][cursorY], x + 5 - 1, y + 5 - 1, 3);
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
            for (int index = 0; index < (dataTable[currentScreen] & 0xff); index++)
                subtitle += getString(dataTable[currentScreen + index + 1] & 0xff) + "^";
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
        drawDialog(backgroundImage, subtitle, currentScreen == 21 ? centerAlign : levelHard,
                cellLocked);
        drawSoftKeyPair(screenGraphics, labels[105], labels[104]);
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
            computeOptionCount();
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
            fontNormal.drawText(screenGraphics, labels[currentScreen==53?46:43], 64, 22, 0|Graphics.TOP|Graphics.HCENTER);
            int menuIndex;
            int labelId;
            for (int index = 0; index < menuCount; index++) {
                menuIndex = index;
                // On screen 13, level 5 skips entries 1 and 2, and level 6 skips entry 2. For
                // level 5, rows 0, 1 and 2 show entries 0, 3 and 4.
                if (currentScreen == 13) {
                    if (index >= 1 && level == 5)
                        menuIndex = index + 2;
                    else if (index >= 2 && level == 6)
                        menuIndex = index + 1;
                }
                if (menuIndex < 7) {
                    labelId = dataTable[currentScreen + menuIndex + 1] & 0xff;
                    String s1;
                    s1 = labels[labelId];
                    // The auto-save entry is found by its text, not its id, and shows the current
                    // on/off value.
                    if (s1.equals(labels[138]))
                        s1 += ": " + (autoSave ? labels[139] : labels[140]);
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
                        s1 = labels[166] + ": " + board.counts;
                        break;
                    }
                    fontNormal.selectColor(8);
                    fontNormal.drawText(screenGraphics, s1, 64, 0, 0|Graphics.TOP|Graphics.HCENTER);
                }
            drawSoftKeyPair(screenGraphics, labels[105], labels[104]);
                // Cleared here, so the header and soft keys are drawn once per pending dialog.
                dialogPending = false;
            }
            menuDirty = false;
        }
        resetFlag = false;
    }
}
