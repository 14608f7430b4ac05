import static org.junit.Assert.*;

import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Options from the main menu (menu 46): each page changes its setting, which is saved (state 14 blinks, then back).
public class OptionsTest extends GameHarness {
    static byte[] saved; // the record the game wrote last

    static void select(int item) {
        for (int i = 0; i < 12 && GameView.selectedItem != item; i++) {
            press(DOWN);
        }
        assertEquals(item, GameView.selectedItem);
    }

    // Selects an item, confirms it and waits for the menu it leads to.
    static void open(int item, int menu) {
        select(item);
        press(FIRE);
        waitStage(5);
        frames(2);
        assertEquals(menu, GameView.currentMenu);
    }

    static void option(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
            waitStage(5);
            frames(2);
        }
    }

    // OK on an option page: the "saved" blink, then back to the given item of menu 46.
    static void confirm(int item) {
        saved = null;
        press(FIRE);
        assertEquals(14, GameView.stage);
        waitStage(5);
        frames(2);
        assertEquals(46, GameView.currentMenu);
        assertEquals(item, GameView.selectedItem);
        assertNotNull("saved", saved);
    }

    @Test
    public void optionsAreChangedAndSaved() throws Exception {
        final RecordStore store = RecordStore.openRecordStore("sudoku", true);
        store.addRecordListener(new RecordListener() {
            public void recordAdded(RecordStore s, int id) { recordChanged(s, id); }
            public void recordChanged(RecordStore s, int id) {
                try { saved = s.getRecord(id); } catch (Exception e) { throw new RuntimeException(e); }
            }
            public void recordDeleted(RecordStore s, int id) { }
        });
        toMainMenu(false);
        open(4, 46);

        // Number font: left/right reloads the font as a preview only, OK keeps it.
        open(0, 62);
        Sprite font = GameView.fontTheme;
        option(RIGHT, 2);
        assertEquals(2, GameView.selectedOption);
        assertNotSame(font, GameView.fontTheme);
        assertEquals(0, view.numberFont);
        confirm(0);
        assertEquals(2, view.numberFont);
        assertEquals(2, saved[2]);
        // Back after a preview restores the chosen font.
        open(0, 62);
        option(LEFT, 1);
        press(SOFT_LEFT);
        frames(2);
        assertEquals(46, GameView.currentMenu);
        assertEquals(2, view.numberFont);

        // Grid style: 3 and above draws grid lines, multiples of 3 are fast.
        open(1, 91);
        option(RIGHT, 3);
        confirm(1);
        assertEquals(3, view.gridStyle);
        assertTrue(view.showGridLines && view.plainCells);
        assertEquals(3, saved[1] & 0xf);
        open(1, 91);
        option(RIGHT, 1);
        confirm(1);
        assertTrue(view.showGridLines && !view.plainCells);

        // Guides and hint marker: On is option 0.
        open(2, 100);
        assertEquals(1, GameView.selectedOption);
        option(RIGHT, 1);
        confirm(2);
        assertTrue(GameView.showGuides);
        assertEquals(0x20, saved[1] & 0x20);
        open(3, 105);
        option(LEFT, 1);
        confirm(3);
        assertTrue(GameView.showHintMarker);
        assertEquals(0x30, saved[1] & 0x30);

        // Background: a locked one (bits 0-6 of unlockMask are set at first) is refused, an open one is kept 1-based.
        open(4, 71);
        open(1, 74);
        option(RIGHT, 7);
        assertEquals(7, view.shownOption);
        press(FIRE);
        frames(2);
        assertEquals(5, GameView.stage);
        assertEquals(74, GameView.currentMenu);
        assertEquals(0, view.backgroundChoice);
        option(LEFT, 1);
        press(FIRE);
        assertEquals(14, GameView.stage);
        waitStage(5);
        frames(2);
        assertEquals(71, GameView.currentMenu);
        assertEquals(7, view.backgroundChoice);
        assertEquals(7, saved[3]);
        // Random is 0.
        select(0);
        press(FIRE);
        frames(2);
        assertEquals(46, GameView.currentMenu);
        assertEquals(0, view.backgroundChoice);
        assertEquals(0, saved[3]);

        // Sound switch (off since the start question): on lets the menu music start, off stops it.
        select(5);
        press(FIRE);
        assertTrue(GameView.soundEnabled);
        assertEquals(1, GameView.currentTrack);
        press(FIRE);
        assertFalse(GameView.soundEnabled);
        assertEquals(-1, GameView.currentTrack);
        assertNoErrors();
    }
}
