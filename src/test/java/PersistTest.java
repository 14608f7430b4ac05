import static org.junit.Assert.*;

import org.junit.Test;

// Settings, statistics, unlocks and the saved-game flag come back when the game is started again. The record store
// is in memory, so the restart is a second GameView in the same JVM, with the static unlock mask set back first.
public class PersistTest extends GameHarness {
    @Test
    public void keptAcrossRestart() {
        toMainMenu(false);
        // Help (item 5) -> Controls (item 1) -> mode 1.
        press(DOWN, 5);
        press(FIRE);
        assertEquals(107, GameView.currentMenu);
        press(DOWN);
        press(FIRE);
        assertEquals(60, GameView.currentMenu);
        press(RIGHT);
        press(FIRE);
        assertEquals(1, view.controlMode);
        waitStage(5);
        // Unlocked Diagonal; a level-0 game started (counted and saved).
        GameView.unlockMask |= 0x4000;
        press(SOFT_LEFT);
        assertEquals(1, GameView.currentMenu);
        press(UP, 5);
        press(FIRE, 2);
        waitStage(12);
        assertTrue(view.savedGameExists);
        assertEquals(1, view.gamesStarted[0]);
        assertNoErrors();

        GameView.unlockMask = 127;
        GameView again = new GameView();
        view.hideNotify();
        assertEquals("control mode", 1, again.controlMode);
        assertEquals("games started", 1, again.gamesStarted[0]);
        assertEquals("unlocks", 0x4000, GameView.unlockMask & 0x4000);
        assertTrue("saved game", again.savedGameExists);
        // The start wrote difficultyLevel 0 (stored as 1): it reads back as 0.
        assertEquals("difficultyLevel", 0, GameView.difficultyLevel);
        assertNoErrors();
    }
}
