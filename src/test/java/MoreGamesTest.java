import static org.junit.Assert.*;


import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// More games (main menu item 7, bonus only): state 20 shows three games, OK hands the game's link from the JAD to
// the host; the right soft key opens popup 122 (state 21).
public class MoreGamesTest extends GameHarness {
    static volatile String request; // what the host was asked to open

    static void game(int key, int game) throws InterruptedException {
        press(key);
        waitStage(20);
        frames(1);
        assertEquals(game, GameView.selectedOption);
        assertEquals(GameView.labels[GameView.menuTable[119 + game]], view.menuTitle);
        assertNotNull(view.backdropImage);
        request = null;
        press(FIRE);
        for (int i = 0; i < 200 && request == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(20, GameView.stage);
    }

    @Test
    public void moreGames() throws Exception {
        // The host reports the link that platformRequest hands it as a message.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                request = text.substring(text.indexOf("http"));
            }
        });
        toMainMenu(false);
        // Without the bonus bit the item is skipped.
        press(DOWN, 7);
        assertEquals(8, GameView.selectedItem);
        GameView.unlockMask |= 0x2000;
        press(UP);
        assertEquals(7, GameView.selectedItem);
        assertEquals(199, GameView.menuItemAt(7));
        assertFalse(GameView.moreGamesSeen);
        press(FIRE);
        waitStage(20);
        frames(1);
        assertEquals(116, GameView.currentMenu);
        // The first visit is remembered (no more "new" mark on the item).
        assertTrue(GameView.moreGamesSeen);
        game(RIGHT, 1);
        assertEquals("http://localhost:8080/games/two.html", request);
        game(RIGHT, 2);
        assertEquals("http://localhost:8080/games/three.html", request);
        game(RIGHT, 0);
        assertEquals("http://localhost:8080/games/one.html", request);
        game(LEFT, 2);

        // Popup: Resume and back both return to the same game; Main menu leaves to item 7.
        press(SOFT_RIGHT);
        waitStage(21);
        assertEquals(122, GameView.currentMenu);
        press(FIRE);
        waitStage(20);
        frames(1);
        assertEquals(2, GameView.selectedOption);
        press(SOFT_RIGHT);
        waitStage(21);
        press(SOFT_LEFT);
        waitStage(20);
        press(SOFT_RIGHT);
        waitStage(21);
        press(DOWN);
        press(FIRE);
        assertEquals(5, GameView.stage);
        assertEquals(1, GameView.currentMenu);
        assertEquals(7, GameView.selectedItem);
        frames(2);
        assertNoErrors();
    }
}
