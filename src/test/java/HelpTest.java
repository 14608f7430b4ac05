import static org.junit.Assert.*;

import org.junit.Test;

// Help (main menu item 5, menu 107): Rules opens the three pages of menu 110, Controls the pages of menu 60.
public class HelpTest extends GameHarness {
    static void page(int key, int page, int menu, int title, int text) {
        press(key);
        frames(1);
        assertEquals(menu, GameView.currentMenu);
        assertEquals(page, GameView.selectedOption);
        assertEquals(GameView.labels[title + page], view.menuCaption);
        assertEquals(GameView.labels[text + page], view.menuLabels[0]);
    }

    @Test
    public void rulesAndControls() {
        toMainMenu(false);
        press(DOWN, 5);
        press(FIRE);
        frames(1);
        assertEquals(107, GameView.currentMenu);
        press(FIRE);
        frames(1);
        assertEquals(110, GameView.currentMenu);
        assertEquals(GameView.labels[214], view.menuLabels[0]);
        // Each rules page fits its four lines: a held DOWN does not scroll the text past its end.
        for (int p = 1; p <= 3; p++) {
            assertEquals(0, GameView.textScrollMax);
            view.keyPressed(DOWN);
            frames(10);
            view.keyReleased(DOWN);
            assertEquals(0, GameView.textScroll);
            page(RIGHT, p % 3, 110, 217, 214);
        }
        page(LEFT, 2, 110, 217, 214);
        // OK does nothing here; back returns to Rules.
        press(FIRE);
        assertEquals(110, GameView.currentMenu);
        press(SOFT_LEFT);
        assertEquals(107, GameView.currentMenu);
        assertEquals(0, GameView.selectedItem);

        press(DOWN);
        press(FIRE);
        frames(1);
        assertEquals(60, GameView.currentMenu);
        assertEquals(view.controlMode, GameView.selectedOption);
        assertEquals(0, GameView.textScrollMax);
        page(RIGHT, view.controlMode + 1, 60, 112, 57);
        press(SOFT_LEFT);
        assertEquals(107, GameView.currentMenu);
        assertEquals(1, GameView.selectedItem);
        assertNoErrors();
    }
}
