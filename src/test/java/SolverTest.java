import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Main menu item Solver (level 6): a typed puzzle is solved over frames after * and the confirm.
public class SolverTest extends GameHarness {
    // Types the digits of p (81 chars, '.' = empty) with the arrow and number keys.
    static void enter(String p) {
        for (int i = 0; i < 81; i++) {
            if (p.charAt(i) != '.') typeAt(i, p.charAt(i) - '0');
        }
        frames(30);
    }

    // Moves the cursor to cell i (column i % 9, row i / 9) and types d.
    static void typeAt(int i, int d) {
        while (view.cursorY != i / 9) press(view.cursorY < i / 9 ? DOWN : UP);
        while (view.cursorX != i % 9) press(view.cursorX < i % 9 ? RIGHT : LEFT);
        frames(2);
        press(digit(d));
        frames(2);
    }

    // * opens the confirm dialog (menu 90); OK starts phase 9. Returns the text shown when it ends.
    static String solve(String confirmText) {
        press(Canvas.KEY_STAR);
        assertEquals(90, view.currentMenu);
        assertEquals(confirmText, view.dialogText);
        press(FIRE);
        int waiting = 0;
        for (int i = 0; i < 600 && GameView.labels[97].equals(view.dialogText); i++, waiting++) frames(1);
        frames(2);
        assertEquals(7, GameView.stage);
        assertEquals(9, view.phase);
        solveFrames = waiting;
        return view.dialogText;
    }
    static int solveFrames;

    // From the solved grid (stage 8) through "Solve another puzzle?" to a new empty grid.
    static void another() {
        press(FIRE);
        waitStage(8);
        frames(5);
        press(FIRE);
        waitStage(13);
        frames(2);
        assertEquals(GameView.labels[101], view.dialogText);
        press(FIRE);
        waitStage(12);
        frames(2);
        press(FIRE);
        waitStage(7);
        assertEquals(81, GameView.board.emptyCount);
    }

    @Test
    public void solverFindsOneSeveralNoneAndRefusesClashes() {
        toMainMenu(false);
        press(DOWN, 3);
        press(FIRE);
        waitStage(12);
        frames(2);
        assertEquals(6, view.level);
        press(FIRE);
        waitStage(7);
        String p = ".......1.4.........2...........5.4.7..8...3....1.9....3..4..2...5.1........8.6...";
        enter(p);
        assertEquals(64, GameView.board.emptyCount);
        assertEquals(GameView.labels[162], solve(GameView.labels[94]));
        assertTrue("search sliced over frames", solveFrames > 3);
        short[][] g = GameView.board.cellValues;
        for (int u = 0; u < 27; u++) {
            int seen = 0;
            for (int k = 0; k < 9; k++) {
                int c = u < 9 ? u : u < 18 ? k : (u - 18) % 3 * 3 + k % 3;
                int r = u < 9 ? k : u < 18 ? u - 9 : (u - 18) / 3 * 3 + k / 3;
                seen |= 1 << g[c][r];
            }
            assertEquals("unit " + u, 0x3FE, seen);
        }
        for (int i = 0; i < 81; i++) {
            assertTrue(p.charAt(i) == '.' || p.charAt(i) - '0' == g[i % 9][i / 9]);
        }
        another();

        enter("1................................................................................");
        assertEquals(GameView.labels[99], solve(GameView.labels[94]));
        another();

        // Row 0 needs a 9 in its last cell, but that column already has one.
        enter("12345678.........9...............................................................");
        assertEquals(GameView.labels[188], solve(GameView.labels[94]));
        press(FIRE);
        assertEquals(1, view.phase);

        enter(".........1.......................................................................");
        assertEquals(GameView.labels[95], solve(GameView.labels[94]));
        assertEquals(0, solveFrames);
        press(FIRE);
        assertEquals(1, view.phase);
        assertEquals(7, GameView.stage);
        assertNoErrors();
    }
}
