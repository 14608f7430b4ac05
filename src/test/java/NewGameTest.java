import static org.junit.Assert.*;

import org.junit.Test;

// New game at levels 0-4 from the main menu, with the overwrite prompt once a game is saved.
public class NewGameTest extends GameHarness {
    @Test
    public void newGameAtEachLevel() {
        toMainMenu(false);
        GameView.alphaLevel |= 0x6000; // levels 3 and 4 unlocked
        for (int lv = 0; lv <= 4; lv++) {
            if (lv > 0) {
                assertTrue("saved", view.redrawPending);
                press(DOWN); // from the preselected Continue to New game
            }
            press(FIRE);
            assertEquals(25, view.currentMenu);
            press(DOWN, lv);
            press(FIRE);
            if (lv > 0) {
                assertEquals(17, GameView.stage);
                if (lv == 1) { // back keeps the saved game
                    press(SOFT_LEFT);
                    assertEquals(5, GameView.stage);
                    assertTrue(view.redrawPending);
                    press(FIRE);
                    assertEquals(17, GameView.stage);
                }
                press(FIRE);
                assertFalse(view.redrawPending);
            }
            assertEquals(6, GameView.stage);
            waitStage(12);
            for (int i = 0; i < 5 && GameView.stage == 12; i++) press(FIRE);
            assertEquals(7, GameView.stage);
            Board b = GameView.board;
            assertEquals(lv, GameView.level);
            assertEquals(lv, b.level);
            int[] g = new int[81];
            int givens = 0;
            for (int i = 0; i < 81; i++) {
                int given = b.playerValues[i % 9][i / 9], s = b.solution[i % 9][i / 9];
                assertTrue(given == 0 || given == s);
                assertEquals(given, b.cellValues[i % 9][i / 9]);
                g[i] = s;
                givens += given > 0 ? 1 : 0;
            }
            for (int i = 0; i < 81; i++) {
                assertTrue("solution valid at " + i, fits(g, i, g[i], lv == 4));
                g[i] = b.playerValues[i % 9][i / 9];
            }
            assertTrue(givens >= 17 && givens < 81);
            assertEquals("solutions", 1, solutions(g, 0, lv == 4));
            // leave through the in-game menu: Main menu saves the game
            press(SOFT_RIGHT);
            waitStage(10);
            press(DOWN, 5);
            press(FIRE);
            press(FIRE);
            waitStage(5);
            frames(2);
        }
        assertNoErrors();
    }

    // Number of solutions of g (cell col+9*row, 0 open), counting stops at 2.
    static int solutions(int[] g, int i, boolean diagonals) {
        if (i == 81) return 1;
        if (g[i] != 0) return solutions(g, i + 1, diagonals);
        int n = 0;
        for (int d = 1; d <= 9 && n < 2; d++) {
            if (fits(g, i, d, diagonals)) {
                g[i] = d;
                n += solutions(g, i + 1, diagonals);
                g[i] = 0;
            }
        }
        return n;
    }

    static boolean fits(int[] g, int i, int d, boolean diagonals) {
        int c = i % 9, r = i / 9;
        for (int j = 0; j < 81; j++) {
            int cj = j % 9, rj = j / 9;
            if (j != i && g[j] == d && (c == cj || r == rj || c / 3 == cj / 3 && r / 3 == rj / 3
                    || diagonals && (c == r && cj == rj || c + r == 8 && cj + rj == 8))) return false;
        }
        return true;
    }
}
