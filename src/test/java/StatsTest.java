import static org.junit.Assert.*;

import org.junit.Test;

// Statistics (main menu item 6, menu 38): one page per level 0-4, turned with left/right.
public class StatsTest extends GameHarness {
    static void page(int key, int level) {
        press(key);
        frames(1);
        assertEquals(level, GameView.selectedOption);
        assertEquals(GameView.labels[51 + level], view.menuCaption);
    }

    @Test
    public void statisticsPerLevel() {
        toMainMenu(false);
        // Level 1: total time, started, solved, summed time, mistakes, best time, accuracy.
        view.totalTimes[1] = 3725;
        view.gamesStarted[1] = 6;
        view.gamesSolved[1] = 4;
        view.solveTimeSums[1] = 500;
        view.hintTotals[1] = 2;
        view.bestTimes[1] = 125;
        view.averageScores[1] = 75;
        view.totalTimes[4] = 60000;
        press(DOWN, 6);
        assertEquals(6, GameView.selectedItem);
        press(FIRE);
        frames(1);
        assertEquals(38, GameView.currentMenu);
        assertEquals(GameView.labels[51], view.menuCaption);
        // No games: no division by zero, no best time.
        assertArrayEquals(new String[] {"00:00", "0", "0", "00:00", "0", GameView.labels[110], "0%"}, view.menuValues);
        page(RIGHT, 1);
        assertArrayEquals(new String[] {"62:05", "6", "4", "02:05", "2", "02:05", "75%"}, view.menuValues);
        page(LEFT, 0);
        page(LEFT, 4);
        // Here 1000 minutes and more are shown in full, not as "999+".
        assertEquals("1000:00", view.menuValues[0]);
        page(RIGHT, 0);
        page(RIGHT, 1);
        page(RIGHT, 2);
        page(RIGHT, 3);
        // The page is longer than the screen: a held key scrolls it.
        view.keyPressed(DOWN);
        frames(3);
        view.keyReleased(DOWN);
        assertTrue(GameView.textScroll > 0 && GameView.textScroll <= GameView.textScrollMax);
        press(SOFT_LEFT);
        assertEquals(1, GameView.currentMenu);
        assertEquals(6, GameView.selectedItem);
        assertNoErrors();
    }
}
