import static org.junit.Assert.*;

import org.junit.Test;

// Credits (main menu item 9, About): state 16 shows labels 141-154 one page after the other; back leaves.
public class CreditsTest extends GameHarness {
    @Test
    public void creditsToTheLastPageAndBack() {
        toMainMenu(false);
        while (GameView.selectedItem != 9) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(16, GameView.stage);
        // Every page settles and ends; the letters of a text page are its label without the last character.
        boolean[] seen = new boolean[14];
        for (int i = 0; i < 2000 && GameView.creditsPage < 14; i++) {
            frames(1);
            int page = GameView.creditsPage;
            seen[page % 14] = true;
            if (page > 0 && view.pageLaidOut) {
                String text = GameView.labels[141 + page];
                text = text.substring(0, text.length() - 1).replace(" ", "").replace("^", "");
                assertEquals(text, new String(GameView.creditChars, 0, GameView.creditCharCount));
            }
        }
        for (int page = 0; page < 14; page++) {
            assertTrue("page " + page, seen[page]);
        }
        press(SOFT_LEFT);
        assertEquals(5, GameView.stage);
        assertEquals(1, GameView.currentMenu);
        assertEquals(9, GameView.selectedItem);
        assertNull(GameView.creditChars);
        assertNoErrors();
    }
}
