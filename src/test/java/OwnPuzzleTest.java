import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Create (menu 31) -> New puzzle (level 7): the typed puzzle is checked, and only a puzzle with one
// solution becomes a level-8 game.
public class OwnPuzzleTest extends GameHarness {
    // * and OK on the "Is your puzzle ready?" dialog start the check (phase 9).
    static void check() {
        press(Canvas.KEY_STAR);
        assertEquals(90, view.currentMenu);
        assertEquals(GameView.labels[186], view.dialogText);
        press(FIRE);
        assertEquals(9, view.phase);
    }

    @Test
    public void ownPuzzleIsCheckedThenPlayable() {
        toMainMenu(false);
        press(DOWN, 2);
        press(FIRE);
        assertEquals(31, view.currentMenu);
        frames(2);
        press(FIRE);
        waitStage(12);
        assertEquals(7, view.level);
        frames(2);
        press(FIRE);
        waitStage(7);
        String p = ".......1.4.........2...........5.4.7..8...3....1.9....3..4..2...5.1........8.6...";
        // A full grid typed in stays a puzzle at level 7; its check says the grid is full.
        SolverTest.enter("693784512487512936125963874932651487568247391741398625319475268856129743274836159");
        assertEquals(0, GameView.board.emptyCount);
        assertEquals(7, GameView.stage);
        assertEquals(7, view.level);
        check();
        assertEquals(GameView.labels[192], view.dialogText);
        press(FIRE);
        assertEquals(1, view.phase);
        assertNoErrors();
        // Without its last clue the puzzle has several solutions: refused, back to typing.
        for (int i = 0; i < 81; i++) {
            if (p.charAt(i) == '.' || i >= 77) SolverTest.typeAt(i, 0);
        }
        check();
        for (int i = 0; i < 600 && !GameView.labels[187].equals(view.dialogText); i++) frames(1);
        assertEquals(GameView.labels[187], view.dialogText);
        press(FIRE);
        assertEquals(1, view.phase);
        assertEquals(7, view.level);
        assertEquals(65, GameView.board.emptyCount);

        SolverTest.typeAt(77, 6);
        check();
        for (int i = 0; i < 800 && view.level == 7; i++) frames(1);
        assertEquals(8, view.level);
        frames(5);
        assertEquals(1, view.phase);
        assertEquals(64, view.openCellsAtStart);
        for (int i = 0; i < 81; i++) {
            int given = p.charAt(i) == '.' ? 0 : p.charAt(i) - '0';
            assertEquals("cell " + i, given, GameView.board.givenValues[i % 9][i / 9]);
            assertEquals("cell " + i, given, GameView.board.cellValues[i % 9][i / 9]);
        }
        // Givens are locked; an open cell takes a digit.
        SolverTest.typeAt(7, 5);
        assertEquals(1, GameView.board.cellValues[7][0]);
        int d = GameView.board.solution[0][0];
        SolverTest.typeAt(0, d);
        assertEquals(d, GameView.board.cellValues[0][0]);
        assertEquals(63, GameView.board.emptyCount);
        assertNoErrors();
    }
}
