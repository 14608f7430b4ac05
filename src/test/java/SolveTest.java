/*
 * Plays a level-2 game with one wrong entry and one hint, corrects every cell, then checks the
 * result dialog, stored statistics, rewards and that level 3 can start. Setting the clock by hand
 * makes the time exact.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Filling the grid ends the game: sweep (stage 8), result (9) with time, hints and accuracy,
// statistics, unlock reward (18).
public class SolveTest extends PlayHarness {
    @Test
    public void finishingLevel2ShowsTheResultAndUnlocksLevel3() {
        toMainMenu(false);
        startLevel(2);
        Board b = GameView.board;
        int n = b.emptyCount;
        assertEquals(0, GameView.unlockMask & 0x2000);
        int first = cell(0, false);
        moveTo(first);
        // d % 9 + 1 always differs from d: 9 becomes 1, 4 becomes 5.
        press(digit(solution(first) % 9 + 1)); // a wrong first entry never counts as correct
        press(STAR); // one hint: reveal a cell
        press(DOWN);
        press(FIRE);
        waitPhase1();
        for (int y = 0; y < 9; y++) {
            for (int k = 0; k < 9; k++) {
                // Snake order keeps each moveTo short; cellValues is indexed [column][row].
                int i = y * 9 + (y % 2 == 0 ? k : 8 - k);
                if (b.cellValues[i % 9][i / 9] != solution(i)) {
                    assertEquals(7, GameView.stage);
                    moveTo(i);
                    press(digit(solution(i)));
                }
            }
        }
        assertEquals(8, GameView.stage);
        waitPhase1();
        // 125000 ms is 125 s, shown as 02:05 and stored as the best time.
        GameView.elapsedMillis = 125000;
        press(FIRE);
        assertEquals(9, GameView.stage);
        String[] l = GameView.labels;
        // Integer division: n = 45 gives 4400 / 45 = 97.
        int accuracy = (n - 1) * 100 / n;
        assertTrue(view.dialogText, view.dialogText.startsWith(l[75]));
        // In the pattern, " +" allows any run of spaces and "\\^" matches a literal caret between
        // lines.
        assertTrue(view.dialogTitle, view.dialogTitle.matches(l[82] + " +02:05\\^" + l[120] + " +1\\^" + l[122] + " " + accuracy + "%"));
        assertEquals(1, view.gamesSolved[2]);
        assertEquals(125, view.bestTimes[2]);
        assertEquals(1, view.hintTotals[2]);
        assertEquals(accuracy, view.averageScores[2]);
        assertFalse(view.savedGameExists); // nothing left to continue
        assertTrue((GameView.unlockMask & 0x2000) != 0);
        frames(2);
        press(FIRE);
        assertEquals(18, GameView.stage); // rewards: a background, then level 3
        assertEquals(11, GameView.newBackground);
        assertEquals(1, GameView.newLevel);
        // This FIRE clears the background reward; two more reach the new-game question.
        press(FIRE);
        assertEquals(0, GameView.newBackground);
        press(FIRE);
        press(FIRE);
        assertEquals(13, GameView.stage); // new game?
        assertEquals(l[134], view.dialogText);
        press(SOFT_LEFT);
        waitStage(5);
        frames(2);
        startLevel(3); // now open
        assertEquals(3, GameView.level);
        assertNoErrors();
    }
}
