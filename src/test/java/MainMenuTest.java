import static org.junit.Assert.*;

import org.junit.Test;

// The main carousel (menu 1), the level carousel (menu 25) with its locked levels, and "Continue".
public class MainMenuTest extends GameHarness {
    static int item() {
        return GameView.menuTable[GameView.currentMenu + 1 + view.selectedItem] & 0xff;
    }

    @Test
    public void carouselLocksAndContinue() {
        toMainMenu(false);
        assertEquals("sound answered No", -1, GameView.currentTrack);
        // No saved game: Continue (the last item, 62) is hidden; More games (199) is skipped while locked.
        assertEquals(10, view.menuItemCount);
        press(DOWN);
        assertEquals(108, item());
        press(UP, 2);
        assertEquals(56, item());
        press(UP, 2);
        assertEquals(6, view.selectedItem);
        press(DOWN);
        assertEquals(47, item());
        press(DOWN, 2);
        assertEquals(0, view.selectedItem);
        press(FIRE);
        assertEquals(25, GameView.currentMenu);
        press(SOFT_LEFT);
        assertEquals(1, GameView.currentMenu);
        assertEquals(0, view.selectedItem);
        press(FIRE);
        // Levels 3 and 4 are refused with the state-17 prompt; back is ignored there, OK returns to the menu.
        for (int i = 3; i <= 4; i++) {
            press(DOWN, i);
            press(FIRE);
            assertEquals(17, GameView.stage);
            frames(3);
            press(SOFT_LEFT);
            assertEquals(17, GameView.stage);
            press(FIRE);
            assertEquals(5, GameView.stage);
            assertEquals(25, GameView.currentMenu);
            frames(2);
            press(UP, i);
        }
        assertNoErrors();
        // Unlocked, level 3 starts.
        GameView.unlockMask |= 0x2000;
        press(DOWN, 3);
        press(FIRE);
        assertEquals(6, GameView.stage);
        waitStage(12);
        frames(40);
        press(FIRE);
        waitStage(7);
        // Back to the main menu through the in-game menu: now Continue is shown and preselected.
        press(SOFT_RIGHT);
        waitStage(10);
        press(UP, 2);
        assertEquals(42, item());
        press(FIRE);
        assertEquals(13, GameView.stage);
        frames(3);
        press(FIRE);
        waitStage(5);
        frames(2);
        assertEquals(1, GameView.currentMenu);
        assertEquals(11, view.menuItemCount);
        assertEquals(62, item());
        press(FIRE);
        assertEquals(11, GameView.stage);
        waitStage(7);
        assertEquals(3, GameView.level);
        assertNoErrors();
    }
}
