/*
 * Walks each item of the in-game menu at level 0, opening the menu anew through menu() for each
 * step. One correct digit is first typed into the first open cell e, so Resume can show the entry
 * kept and Restart can show it cleared. Restart, Exit, New game and Main menu each pass through a
 * confirmation stage (13 or 15), where back returns to stage 10. Main menu comes last because it
 * leaves a saved game behind.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The right soft key in play opens menu 13: resume, controls, restart, new game, options, main menu, exit.
public class InGameMenuTest extends PlayHarness {
    static void menu() {
        press(SOFT_RIGHT);
        waitStage(10);
        assertEquals(13, view.currentMenu);
    }

    @Test
    public void inGameMenuItems() {
        toMainMenu(false);
        startLevel(0);
        Board b = GameView.board;
        // e is the index col+9*row, so the cell arrays are read as [e % 9][e / 9].
        int e = cell(0, false), num = b.puzzleNumber;
        moveTo(e);
        press(digit(solution(e)));
        frames(30);
        menu();
        press(FIRE); // Resume
        waitStage(7);
        assertEquals(solution(e), b.cellValues[e % 9][e / 9]);

        menu();
        press(DOWN);
        press(FIRE); // Controls
        assertEquals(60, view.currentMenu);
        press(RIGHT);
        press(FIRE); // mode 1, saved, back in menu 13 on Controls
        assertEquals(1, view.controlMode);
        waitStage(10);
        assertEquals(13, view.currentMenu);
        assertEquals(1, GameView.selectedItem);

        press(DOWN);
        press(FIRE); // Restart asks first
        assertEquals(13, GameView.stage);
        assertEquals(GameView.labels[167], view.dialogText);
        press(SOFT_LEFT);
        assertEquals(10, GameView.stage);
        int open = b.emptyCount;
        // Back left the cursor on Restart, so the first FIRE asks again and the second one
        // confirms.
        press(FIRE);
        press(FIRE); // the entries are cleared, the puzzle stays
        assertEquals(7, GameView.stage);
        // Only the digit typed into e is erased, so exactly one more cell is open.
        assertEquals(open + 1, b.emptyCount);
        assertEquals(0, b.cellValues[e % 9][e / 9]);
        assertEquals(num, b.puzzleNumber);

        menu();
        // The reopened menu starts on Resume (item 0), so four steps down lands on Options (item
        // 4); the later counts of 2, 3 and 5 follow the same order.
        press(DOWN, 4);
        press(FIRE); // Options
        assertEquals(53, view.currentMenu);
        boolean sound = GameView.soundEnabled;
        press(DOWN);
        press(FIRE);
        assertEquals(!sound, GameView.soundEnabled);
        press(SOFT_LEFT);
        assertEquals(13, view.currentMenu);
        assertEquals(4, GameView.selectedItem);
        press(DOWN, 2);
        press(FIRE); // Exit asks
        assertEquals(15, GameView.stage);
        press(SOFT_LEFT);
        assertEquals(10, GameView.stage);
        // A second back, from the menu itself, leaves it the same way Resume does.
        press(SOFT_LEFT); // back resumes
        waitStage(7);
        assertNoErrors();

        menu();
        press(DOWN, 3);
        press(FIRE); // New game asks
        assertEquals(13, GameView.stage);
        assertEquals(GameView.labels[134], view.dialogText);
        press(FIRE);
        assertEquals(6, GameView.stage);
        intro();
        assertEquals(0, GameView.level);
        // A fresh game has all its non-given cells open again.
        assertEquals(b.emptyStart, b.emptyCount);

        menu();
        press(DOWN, 5);
        press(FIRE); // Main menu asks, then saves
        assertEquals(13, GameView.stage);
        assertEquals(GameView.labels[198], view.dialogText);
        press(FIRE);
        waitStage(5);
        assertEquals(1, view.currentMenu);
        assertTrue(view.savedGameExists);
        assertEquals(10, GameView.selectedItem); // Continue preselected
        assertNoErrors();
    }
}
