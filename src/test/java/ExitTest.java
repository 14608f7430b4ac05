import static org.junit.Assert.*;

import org.junit.Test;

// Exit from the main menu. Under MicroEmulator (no --quit) notifyDestroyed does not call System.exit: it destroys
// the MIDlet and starts the emulator's launcher, so the run loop's exit path can run in the test JVM. After that the
// canvas is no longer shown and flushGraphics would wait forever, so no frame is stepped once stage is -1.
public class ExitTest extends GameHarness {
    @Test
    public void exitQuestionCancelledThenConfirmed() throws Exception {
        toMainMenu(false);
        press(UP, 2);
        assertEquals(8, view.selectedItem);
        press(FIRE);
        assertEquals(15, GameView.stage);
        frames(2);
        press(SOFT_LEFT);
        assertEquals(5, GameView.stage);
        assertEquals(1, GameView.currentMenu);
        assertEquals(8, view.selectedItem);
        frames(2);
        press(FIRE);
        assertEquals(15, GameView.stage);
        frames(2);
        assertNoErrors();
        // Confirm: one frame only. The paused run loop sees stage -1 and ends the MIDlet.
        view.keyPressed(FIRE);
        view.nextFrame();
        assertEquals(-1, GameView.stage);
        for (int i = 0; i < 100 && GloftPSDK.instance != null; i++) {
            Thread.sleep(20);
        }
        assertNull("exitApp ran", GloftPSDK.instance);
        assertNull("destroyApp ran", GloftPSDK.gameScreen);
        assertNull("releaseResources ran", GameView.labels);
        assertNoErrors();
    }
}
