import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Play at level 0: cursor in the three control modes, digits, erasing, pencil marks, undo, clash
// marks, the clock and the idle autosave.
public class PlayTest extends GameHarness {
    static Board b;

    // One key, then the frames the cursor slide or the entry needs to settle back in phase 1.
    static void key(int code) {
        press(code);
        for (int i = 0; i < 40 && GameView.phase != 1; i++) view.nextFrame();
    }

    static void moveTo(int c, int r) {
        while (GameView.cursorX != c) key(RIGHT);
        while (GameView.cursorY != r) key(DOWN);
    }

    // The first empty cell, index col+9*row.
    static int empty() {
        for (int i = 0; i < 81; i++) {
            if (b.cellValues[i % 9][i / 9] == 0) return i;
        }
        return -1;
    }

    static boolean marked(int bit) {
        return (Board.errorMarks[bit / 32] & 1 << bit % 32) != 0;
    }

    @Test
    public void play() throws Exception {
        toMainMenu(false);
        press(FIRE);
        press(FIRE); // New game, level 0
        waitStage(12);
        for (int i = 0; i < 5 && GameView.stage == 12; i++) press(FIRE);
        assertEquals(7, GameView.stage);
        b = GameView.board;
        frames(5);

        // cursor: arrows in every mode, keys 2/4/6/8 as well in mixed and joystick mode
        for (int mode = 0; mode < 3; mode++) {
            view.controlMode = (byte) mode;
            moveTo(4, 4);
            key(RIGHT);
            key(DOWN);
            assertEquals(5, GameView.cursorX);
            assertEquals(5, GameView.cursorY);
            key(LEFT);
            key(UP);
            assertEquals(4, GameView.cursorX);
            assertEquals(4, GameView.cursorY);
            if (mode > 0) {
                key(digit(6));
                key(digit(8));
                assertEquals(5, GameView.cursorX);
                assertEquals(5, GameView.cursorY);
                key(digit(4));
                key(digit(2));
                assertEquals(4, GameView.cursorX);
                assertEquals(4, GameView.cursorY);
            }
        }
        // typing: keypad mode writes the digit at once, mixed mode after 5, joystick mode picks
        // the digit with left/right from 5 and confirms with fire
        int[] cells = new int[3];
        for (int mode = 0; mode < 3; mode++) {
            view.controlMode = (byte) mode;
            int i = cells[mode] = empty(), c = i % 9, r = i / 9, s = b.solution[c][r];
            moveTo(c, r);
            if (mode == 1) press(digit(5));
            if (mode == 2) {
                press(FIRE);
                for (int k = 5; k != s; k = (k + 1) % 10) press(RIGHT);
                key(FIRE);
            } else {
                key(digit(s));
            }
            assertEquals("mode " + mode, s, b.cellValues[c][r]);
            assertEquals(c, GameView.cursorX);
            assertEquals(r, GameView.cursorY);
        }
        int c0 = cells[0] % 9, r0 = cells[0] / 9, c2 = cells[2] % 9, r2 = cells[2] / 9, s2 = b.solution[c2][r2];

        // undo (left soft key) goes back to the last entry and restores it; pressed again it redoes
        view.controlMode = 0;
        moveTo(c0, r0);
        key(SOFT_LEFT);
        assertEquals(c2, GameView.cursorX);
        assertEquals(r2, GameView.cursorY);
        assertEquals(0, b.cellValues[c2][r2]);
        assertEquals(2, view.undoState);
        key(SOFT_LEFT);
        assertEquals(s2, b.cellValues[c2][r2]);
        assertEquals(1, view.undoState);

        // 0 erases an entry
        moveTo(c0, r0);
        key(digit(0));
        assertEquals(0, b.cellValues[c0][r0]);

        // # then four digits: candidate slots 0..3, markSlot counting up, back to 4 after
        press(Canvas.KEY_POUND);
        assertEquals(0, view.markSlot);
        for (int k = 0; k < 4; k++) {
            press(digit(k + 1));
            if (k < 3) assertEquals(k + 1, view.markSlot);
        }
        frames(30);
        assertEquals(4, view.markSlot);
        assertEquals(1, GameView.phase);
        for (int k = 0; k < 4; k++) assertEquals(k + 1, b.getCandidate(c0, r0, k));

        // a digit that clashes with a given of its row is marked, and the given flashes
        int i = empty(), c = i % 9, r = i / 9, g = 0;
        while (b.givenValues[g][r] == 0) g++;
        moveTo(c, r);
        press(digit(b.givenValues[g][r]));
        int bit = r * 9 + c;
        assertTrue(marked(bit));
        assertTrue(b.delayedCount > 0);
        assertEquals(g + 9 * r, b.delayed[0]);
        frames(30);
        key(digit(0));
        assertFalse(marked(bit));

        // the clock runs in play, through the real time between frames, and stops in the menu
        // (the paused run loop also restamps lastFrameTime every 50 ms, so not all of it counts)
        long t = GameView.elapsedMillis, real = System.currentTimeMillis();
        for (int k = 0; k < 10; k++) {
            Thread.sleep(10);
            frames(1);
        }
        real = System.currentTimeMillis() - real;
        assertTrue(GameView.elapsedMillis - t >= 30 && GameView.elapsedMillis - t <= real + 20);
        press(SOFT_RIGHT);
        waitStage(10);
        t = GameView.elapsedMillis;
        Thread.sleep(100);
        frames(2);
        assertEquals(t, GameView.elapsedMillis);
        press(FIRE); // Resume
        waitStage(7);
        frames(30);

        // idle autosave: not before 6 s without keys, then the slot is written (the new game
        // was already saved at its start, so the flag is cleared here to see it set again)
        key(digit(b.solution[c][r]));
        assertTrue(view.boardChanged);
        view.savedGameExists = false;
        GameView.elapsedMillis += 5500;
        frames(1);
        assertFalse(view.savedGameExists);
        GameView.elapsedMillis += 1000;
        frames(1);
        assertTrue(view.savedGameExists);
        assertFalse(view.boardChanged);
        String grid = java.util.Arrays.deepToString(b.cellValues) + java.util.Arrays.deepToString(b.solution);
        long saved = GameView.elapsedMillis / 1000 * 1000;
        b.clear();
        GameView.elapsedMillis = 0;
        view.loadGameData(2);
        assertEquals(grid, java.util.Arrays.deepToString(b.cellValues) + java.util.Arrays.deepToString(b.solution));
        assertEquals(saved, GameView.elapsedMillis);
        assertNoErrors();
    }
}
