import javax.microedition.lcdui.Canvas;

// Steps shared by the play tests: start a level from the main menu, move the cursor, leave a game.
public abstract class PlayHarness extends GameHarness {
    static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    // From the main menu: New game, level lv, through the intro into play.
    static void startLevel(int lv) {
        if (view.savedGameExists) press(DOWN); // Continue is preselected; wrap to New game
        press(FIRE);
        press(DOWN, lv);
        press(FIRE);
        if (GameView.stage == 17) press(FIRE); // overwrite the saved game
        intro();
    }

    static void intro() {
        waitStage(12);
        for (int i = 0; i < 5 && GameView.stage == 12; i++) press(FIRE);
        waitStage(7);
    }

    // In-game menu, item Main menu, confirmed.
    static void leaveGame() {
        press(SOFT_RIGHT);
        waitStage(10);
        press(DOWN, 5);
        press(FIRE);
        press(FIRE);
        waitStage(5);
        frames(2);
    }

    static void moveTo(int cell) {
        for (int i = 0; i < 40 && GameView.cursorX + 9 * GameView.cursorY != cell; i++) {
            int x = cell % 9, y = cell / 9;
            press(GameView.cursorX < x ? RIGHT : GameView.cursorX > x ? LEFT : GameView.cursorY < y ? DOWN : UP);
            frames(2);
        }
    }

    // The first cell from index from on that is a given (or open).
    static int cell(int from, boolean given) {
        while ((GameView.board.givenValues[from % 9][from / 9] != 0) != given) from++;
        return from;
    }

    static int solution(int cell) {
        return GameView.board.solution[cell % 9][cell / 9];
    }

    static void waitPhase1() {
        for (int i = 0; i < 400 && GameView.phase != 1; i++) frames(1);
    }
}
