/*
 * Compares the board as text, each cell's shown value followed by g for a given, before leaving
 * and after coming back; for level 4 the score and puzzle number must also match, and for level 7
 * the count of open cells.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// A game left through the in-game menu comes back with its grid, entries and pencil marks:
// levels 0-4 through the main menu's Continue, the own puzzle (level 7) through menu 31.
public class ContinueTest extends PlayHarness {
    static String grid() {
        Board b = GameView.board;
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 81; i++) {
            s.append(b.cellValues[i % 9][i / 9]).append(b.givenValues[i % 9][i / 9] != 0 ? "g " : " ");
        }
        return s.toString();
    }

    @Test
    public void continueRestoresTheGame() {
        toMainMenu(false);
        GameView.unlockMask |= 0x4000; // level 4 unlocked
        startLevel(4);
        int e = cell(0, false), f = cell(e + 1, false);
        moveTo(e);
        // solution(e) % 9 + 1 is never the solution (9 becomes 1), so a wrong entry is saved too.
        press(digit(solution(e) % 9 + 1));
        moveTo(f);
        press(POUND); // pencil marks 2 and 5
        press(digit(2));
        press(digit(5));
        press(POUND);
        frames(30);
        // Marks 2 and 5 go into slots 0 and 1, giving the word 2 + 5*10 = 52, which is stored
        // negated.
        assertEquals(-52, GameView.board.cellValues[f % 9][f / 9]);
        String saved = grid();
        int score = GameView.score, num = GameView.board.puzzleNumber;
        leaveGame();
        // The live board is empty after leaving, so the grid seen after Continue cannot be left
        // over from play.
        assertEquals(81, GameView.board.emptyCount);
        assertEquals(10, GameView.selectedItem); // Continue
        press(FIRE);
        assertEquals(11, GameView.stage);
        intro(); // level 4 shows its intro again
        assertEquals(4, GameView.level);
        assertEquals(saved, grid());
        assertEquals(score, GameView.score);
        assertEquals(num, GameView.board.puzzleNumber);
        assertNoErrors();

        leaveGame();
        press(DOWN, 3); // Create, item 2
        press(FIRE);
        assertEquals(31, view.currentMenu);
        assertFalse(view.savedPuzzleExists);
        press(FIRE); // New puzzle
        intro();
        assertEquals(7, GameView.level);
        press(digit(3));
        moveTo(40);
        press(digit(7));
        frames(30);
        saved = grid();
        // Two digits have been entered on the otherwise empty grid, so 81 - 2 = 79 cells are open.
        assertEquals(79, GameView.board.emptyCount);
        leaveGame();
        assertTrue(view.savedPuzzleExists);
        assertEquals(2, GameView.selectedItem);
        press(FIRE);
        assertEquals(31, view.currentMenu);
        // Once a puzzle is saved, Continue comes first in menu 31, so FIRE resumes the game
        // instead of starting a new puzzle.
        assertEquals(1, GameView.selectedItem); // Continue preselected
        press(FIRE);
        assertEquals(11, GameView.stage);
        waitStage(7);
        assertEquals(7, GameView.level);
        assertEquals(saved, grid());
        assertNoErrors();
    }
}
