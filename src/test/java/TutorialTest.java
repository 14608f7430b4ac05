import static org.junit.Assert.*;

import org.junit.Test;

// Main menu item Tutorial (level 5): the 48 steps (instance tutorialStep) with their texts (tutorialTexts),
// the timed steps 3 and 12, the interactive steps 34, 37 and 43, then free play.
public class TutorialTest extends GameHarness {
    static void waitStep(int step) {
        for (int i = 0; i < 60 && view.tutorialStep != step; i++) frames(1);
        assertEquals(step, view.tutorialStep);
        frames(1);
    }

    static void next(int step, int label) {
        press(FIRE);
        waitStep(step);
        assertEquals(GameView.labels[label], view.dialogText);
    }

    // From the first step to the answer step 37, checking each step's text.
    static void toStep37() {
        assertEquals(0, view.tutorialStep);
        assertEquals(GameView.labels[0], view.dialogText);
        for (int step = 1; step <= 33; step++) {
            if (step == 4 || step == 13) {
                // Steps 3 and 12 show no text, ignore keys and move on after 3000 ms.
                assertNull(view.dialogText);
                press(FIRE, 3);
                assertEquals(step - 1, view.tutorialStep);
                GameView.elapsedMillis += 3000;
                frames(1);
            } else {
                press(FIRE);
            }
            waitStep(step);
            // Step 33 shows its arrow-key variant (control mode 0).
            int label = step == 33 ? GameView.tutorialTexts[33] >> 8 : GameView.tutorialTexts[step] & 255;
            assertEquals("step " + step, step == 3 || step == 12 ? null : GameView.labels[label], view.dialogText);
        }
        press(FIRE);
        waitStep(34);
        assertEquals(4, view.cursorX);
        while (view.cursorX > 0) press(LEFT);
        while (view.cursorY > 0) press(UP);
        waitStep(35);
        assertEquals(GameView.labels[35], view.dialogText);
        next(36, 37);
        press(FIRE);
        waitStep(37);
        assertEquals(1, view.phase);
    }

    @Test
    public void tutorialWithWrongAndRightAnswerToFreePlay() {
        toMainMenu(false);
        press(DOWN);
        press(FIRE);
        waitStage(7);
        frames(2);
        assertEquals(5, view.level);
        toStep37();
        int d = GameView.board.solution[0][0];
        assertEquals(0, GameView.board.cellValues[0][0]);
        press(digit(d % 9 + 1));
        waitStep(38);
        assertEquals(d % 9 + 1, GameView.board.cellValues[0][0]);
        assertEquals(GameView.labels[38], view.dialogText);
        next(39, 39);
        press(FIRE);
        waitStep(37);
        press(digit(d));
        waitStep(40);
        assertEquals(d, GameView.board.cellValues[0][0]);
        assertEquals(GameView.labels[40], view.dialogText);
        // Step 41 ("right at the first try") is skipped after a wrong answer.
        next(42, 200);
        press(FIRE);
        waitStep(43);
        while (view.cursorX < 2) press(RIGHT);
        frames(2);
        assertEquals(43, view.tutorialStep);
        press(RIGHT);
        waitStep(44);
        next(45, 202);
        next(46, 203);
        next(47, 204);
        press(FIRE);
        frames(2);
        assertEquals(48, view.tutorialStep);
        assertEquals(1, view.phase);
        assertEquals(7, GameView.stage);

        int i = 0;
        while (GameView.board.cellValues[i % 9][i / 9] != 0) i++;
        SolverTest.typeAt(i, GameView.board.solution[i % 9][i / 9]);
        assertEquals(GameView.board.solution[i % 9][i / 9], GameView.board.cellValues[i % 9][i / 9]);

        // Back to the main menu and again from step 0: a right first answer shows step 41.
        press(SOFT_RIGHT);
        assertEquals(13, view.currentMenu);
        while (GameView.menuItemAt(view.selectedItem) != 42) press(DOWN);
        press(FIRE);
        press(FIRE);
        waitStage(5);
        frames(2);
        while (GameView.menuItemAt(view.selectedItem) != 108) press(DOWN);
        press(FIRE);
        waitStage(7);
        frames(2);
        toStep37();
        press(digit(GameView.board.solution[0][0]));
        waitStep(40);
        next(41, 41);
        next(42, 200);
        assertNoErrors();
    }
}
