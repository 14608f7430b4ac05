import static org.junit.Assert.*;

import org.junit.Test;

// The * key in play opens hint menu 21: candidates (2 points), reveal a cell (4), check the grid (10).
public class HintTest extends PlayHarness {
    static void hint(int item) {
        press(STAR);
        assertEquals(10, GameView.stage);
        assertEquals(21, view.currentMenu);
        press(DOWN, item);
        press(FIRE);
    }

    @Test
    public void hintsCostPointsAndFollowTheirRules() {
        toMainMenu(false);
        startLevel(0);
        Board b = GameView.board;
        assertEquals(40, GameView.score);
        moveTo(cell(0, true));
        hint(0); // candidates of a given: refused for free
        assertEquals(10, GameView.stage);
        assertEquals(GameView.labels[136], view.dialogText);
        assertEquals(40, GameView.score);
        press(SOFT_LEFT);
        assertEquals(7, GameView.stage);

        int e = cell(0, false);
        moveTo(e);
        hint(0);
        assertEquals(7, GameView.stage);
        assertEquals(38, GameView.score);
        byte[] c = b.candidates(e % 9, e / 9);
        for (int d = 1; d <= 9; d++) {
            assertEquals(view.hintText + " " + d, c[d] != 0, view.hintText.indexOf("" + d) >= 0);
        }
        assertTrue(view.hintText.indexOf("" + solution(e)) >= 0);
        press(SOFT_LEFT); // leave the entry the hint opened

        int open = b.emptyCount;
        hint(1); // reveal: a random open cell gets its solution as a given
        waitPhase1();
        assertEquals(34, GameView.score);
        assertEquals(open - 1, b.emptyCount);
        int r = GameView.cursorX + 9 * GameView.cursorY;
        assertEquals(solution(r), b.cellValues[r % 9][r / 9]);
        assertEquals(solution(r), b.givenValues[r % 9][r / 9]);

        int w = cell(e + 1, false);
        moveTo(e);
        press(digit(solution(e)));
        moveTo(w);
        press(digit(solution(w) % 9 + 1));
        frames(30);
        hint(2); // check: right entries become givens, wrong ones stay open
        assertEquals(24, GameView.score);
        waitPhase1();
        assertEquals(solution(e), b.givenValues[e % 9][e / 9]);
        assertEquals(0, b.givenValues[w % 9][w / 9]);
        assertEquals(solution(w) % 9 + 1, b.cellValues[w % 9][w / 9]);
        assertEquals(3, view.hintsUsed);
        assertNoErrors();

        leaveGame();
        startLevel(2);
        assertEquals(10, GameView.score);
        hint(2);
        assertEquals(0, GameView.score);
        waitPhase1();
        hint(0); // not enough points
        assertEquals(10, GameView.stage);
        assertEquals(-2, GameView.hintNotice);
        assertEquals(GameView.labels[156], view.dialogText);
        assertEquals(0, GameView.score);
        press(DOWN); // moving clears the notice
        assertEquals(0, GameView.hintNotice);
        press(SOFT_LEFT);
        assertEquals(7, GameView.stage);
        assertNoErrors();

        leaveGame();
        GameView.unlockMask |= 0x2000; // level 3 unlocked
        startLevel(3);
        assertEquals(0, GameView.score);
        press(STAR); // no hints at level 3
        assertEquals(7, GameView.stage);
        assertNoErrors();
    }
}
