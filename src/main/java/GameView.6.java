import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameView extends GameCanvas implements Runnable, PlayerListener, CommandListener {

    public static long clock;
    public static final int[] palette = {
        0x00FFFFFF, 0x00FF9D96, 0x00CFDB99, 0x00FF6C60, 0x00A8E37A, 0x00FFDFDC, 0x00FFBEB9, 0x007F7F7F,
        0x00000000, 0x00638E29, 0x00BD2800, 0x00CDB0A8, 0x001287FF, 0x0077DD77, 0x00646665, 0x00555555,
        0x00F78631, 0x00999999, 0x00106373, 0x00B5C584, 0x00DE0000, 0x00249758, 0x00106496, 0x00B7C864
    };
    public static int frameCount = 0;
    public static int stage;
    private static boolean forceRedraw = false;
    public static int keysPressed = 0;
    public static Board board = new Board();
    public static Graphics screenGraphics;
    public static Image backgroundImage;
    public static Graphics boardGraphics;
    public static Sprite fontTheme;
    public static Sprite fontNormal;
    public static Sprite fontCaption;
    public static Sprite iconSprites;
    public static SpriteAnimator cursorSprite;
    public static boolean fullRedraw;
    public static boolean canInteract;
    public static boolean completed;
    public static boolean finished;
    public static int cursorX;
    public static int cursorY;
    public static int phase;
    public static int actionType;
    public static long elapsedMillis;
    public static int animTick;
    public static int bestTime;
    public static int level = 1;
    public static long startTime;
    public static long hintTime;
    public static String[] labels;
    public Image buttonImage;
    public Image backgroundImage2;
    public int[] cellColors;
    /**
     * Widths of the ten grid lines. The 2-pixel lines at indices 0, 3, 6 and 9 fall on the 3x3
     * block borders.
     */
    public static final int[] rowHeights = {2, 1, 1, 2, 1, 1, 2, 1, 1, 2};
    public int frameCounter;
    public boolean backgroundDirty;
    public boolean advancedMode;
    public boolean fastMode = true;
    public boolean inputLocked;
    public int moveState;
    public int clueCount;
    public int hintCount;
    public int menuIndex;
    public Command backCommand;
    public int messageTimer;
    public byte pageNumber;
    public byte cursorY2;
    public static int frameSkip;
    public byte dirX;
    public byte dirY;
    public short columnX[];
    public short rowY[];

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
            startPlayer(Board.autoNotes && level != 3 ? 9 : 6);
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

        fontNormal.drawText(screenGraphics, labels[135] + ":" + board.count, 8, 0, 20);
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
            iconSprites.drawFrame(screenGraphics, ((clock & MASK) > HALF_MASK) ? 33 : 34, columnX[(menuIndex == 21) ? 2 : 0], rowY[(menuIndex == 21) ? 2 : 0]);
        }

        if ((menuIndex == 34) || (menuIndex == 37)) {

            String str;

            screenGraphics.setClip(8, 132 - (Sprite.font.getHeight() / 2) + 2, 112, 149);

            if (menuIndex == 34) {
                str = labels[193];
                if ((pageNumber == 1) || (pageNumber == 2)) {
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
            if (Sprite.maxLineWidth > 112) {
                // Moves 6 pixels every second frame and wraps after 128 plus the text width. With
                // a 150-pixel text, x runs from 120 down to -156 and then starts again at 120.
                x = 120 - (((++frameSkip) >> 1) * 6) % (128 + Sprite.maxLineWidth);
            } else {
                x = 64 - (Sprite.maxLineWidth / 2);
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

        if (board.values[col][row] <= 0) {
            return;
        }

        // Centres the digit in the 11-pixel cell: 1 + 5 from the left and 5 from the top.
        fontTheme.drawText(g, String.valueOf(board.values[col][row]), 1 + columnX[col] + 5, rowY[row] + 5, 3);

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

        if (!advancedMode) {
            // The block overlay is anchored one pixel above and to the left of the first cell of
            // this cell's 3x3 block.
            g.drawImage(buttonImage, columnX[(col / 3) * 3] - 1, rowY[(row / 3) * 3] - 1, 20);
        }

        // Type 0 never draws a digit, and neither does a value of 0 or less.
        if (board.values[col][row] > 0) {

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
        if (board.values[col][row] < 0) {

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

        drawTitle(screenGraphics, null, labels[111]);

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
}
