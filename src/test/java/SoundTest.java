import static org.junit.Assert.*;

import org.junit.Test;

// Sounds on their events, and none once Sound is switched off in the in-game options.
public class SoundTest extends GameHarness {
    static void moveTo(int c, int r) {
        while (GameView.cursorX != c) {
            press(RIGHT);
            frames(4);
        }
        while (GameView.cursorY != r) {
            press(DOWN);
            frames(4);
        }
    }

    // Types a key in play and returns the track it started.
    static int key(int code) throws Exception {
        for (int i = 0; i < 100 && GameView.currentTrack != -1; i++) {
            Thread.sleep(20);
        }
        press(code);
        int track = GameView.currentTrack;
        frames(30);
        return track;
    }

    @Test
    public void soundsOnEventsAndSilentWhenOff() throws Exception {
        toMainMenu(true);
        assertEquals("title", 1, GameView.currentTrack);
        press(FIRE, 2);
        assertEquals("leaving the title screens", 8, GameView.currentTrack);
        waitStage(12);
        frames(40);
        press(FIRE);
        waitStage(7);
        Board b = GameView.board;
        int given = 0, free = 0;
        for (int i = 80; i >= 0; i--) {
            if (b.givenValues[i % 9][i / 9] > 0) given = i; else free = i;
        }
        moveTo(given % 9, given / 9);
        assertEquals("error", 5, key(digit(b.solution[given % 9][given / 9])));
        moveTo(free % 9, free / 9);
        int c = free % 9, r = free / 9, clash = 0;
        assertEquals("digit placed", 6, key(digit(b.solution[c][r])));
        assertEquals("erase", 7, key(digit(0)));
        // A digit that a given in the same row or column already holds.
        for (int k = 0; k < 9; k++) {
            clash = Math.max(clash, Math.max(b.givenValues[k][r], b.givenValues[c][k]));
        }
        assertEquals("clashing digit", 9, key(digit(clash)));
        assertEquals("a sound played before plays again", 7, key(digit(0)));
        assertNoErrors();
        // Options (item 4) -> Sound (item 1) off; back to the in-game menu -> Main menu (item 5), confirmed.
        press(SOFT_RIGHT);
        waitStage(10);
        press(DOWN, 4);
        press(FIRE);
        assertEquals(53, GameView.currentMenu);
        press(DOWN);
        press(FIRE);
        assertFalse(GameView.soundEnabled);
        press(SOFT_LEFT);
        press(DOWN);
        press(FIRE);
        frames(3);
        press(FIRE);
        waitStage(5);
        int notes = TestSynth.notes;
        frames(5);
        Thread.sleep(200);
        assertEquals("no title music", -1, GameView.currentTrack);
        assertEquals(notes, TestSynth.notes);
        assertNoErrors();
    }
}
