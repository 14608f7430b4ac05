/*
 * Starts a new game at each of levels 0 to 4 from the main menu and checks the puzzle that comes
 * out. Every round ends with leaveGame, which saves the game. So from level 1 on, Continue is
 * preselected and the new game only starts after the state-17 overwrite prompt. Each board's
 * givens must match its solution, the solution must satisfy BoardTest.fits everywhere, and the
 * givens must have exactly one solution.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// New game at levels 0-4 from the main menu, with the overwrite prompt once a game is saved.
public class NewGameTest extends PlayHarness {
    @Test
    public void newGameAtEachLevel() {
        toMainMenu(false);
        GameView.unlockMask |= 0x6000; // levels 3 and 4 unlocked
        for (int lv = 0; lv <= 4; lv++) {
            if (lv > 0) {
                assertTrue("saved", view.savedGameExists);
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
                    assertTrue(view.savedGameExists);
                    press(FIRE);
                    assertEquals(17, GameView.stage);
                }
                press(FIRE);
                // Confirming the prompt drops the saved game before the intro starts.
                assertFalse(view.savedGameExists);
            }
            assertEquals(6, GameView.stage);
            intro();
            Board b = GameView.board;
            assertEquals(lv, GameView.level);
            assertEquals(lv, b.level);
            // g first holds the full solution, so each cell can be tested against the finished
            // grid.
            int[] g = new int[81];
            int givens = 0;
            for (int i = 0; i < 81; i++) {
                int given = b.givenValues[i % 9][i / 9], s = b.solution[i % 9][i / 9];
                assertTrue(given == 0 || given == s);
                assertEquals(given, b.cellValues[i % 9][i / 9]);
                g[i] = s;
                givens += given > 0 ? 1 : 0;
            }
            for (int i = 0; i < 81; i++) {
                // The last argument is true only at level 4. Once a cell is checked, it is set
                // back to its given, so g ends up as the puzzle itself.
                assertTrue("solution valid at " + i, BoardTest.fits(g, i, g[i], lv == 4));
                g[i] = b.givenValues[i % 9][i / 9];
            }
            // 17 is the least number of clues a standard sudoku with a unique solution can have,
            // and fewer than 81 means at least one cell is left to play.
            assertTrue(givens >= 17 && givens < 81);
            assertEquals("solutions", 1, BoardTest.count(g, lv == 4));
            leaveGame(); // Main menu saves the game
        }
        assertNoErrors();
    }
}
