import static org.junit.Assert.*;

import org.junit.Test;

// The host pauses (pauseApp) and resumes (startApp) the game. While shown, the run loop steps the frames itself;
// while paused it only keeps its frame clock current, so the paused time is never counted as play.
public class PauseTest extends GameHarness {
    @Test
    public void pauseStopsMusicAndGameClock() throws Exception {
        toMainMenu(true);
        frames(2);
        assertEquals(1, GameView.currentTrack);
        GloftPSDK.instance.pauseApp();
        assertEquals(-1, GameView.currentTrack);
        long tick = GameView.frameTick;
        Thread.sleep(300);
        assertEquals("no frames while paused", tick, GameView.frameTick);
        GloftPSDK.instance.startApp();
        Thread.sleep(300);
        assertSame(view, GloftPSDK.gameScreen);
        assertTrue("frames again", GameView.frameTick > tick + 2);
        assertEquals("title music again", 1, GameView.currentTrack);
        view.hideNotify();
        assertEquals(-1, GameView.currentTrack);
        // A game at level 0.
        press(FIRE, 2);
        waitStage(12);
        frames(40);
        press(FIRE);
        waitStage(7);
        GloftPSDK.instance.pauseApp();
        long before = GameView.elapsedMillis;
        Thread.sleep(400);
        frames(1);
        assertTrue("paused time counted", GameView.elapsedMillis - before < 150);
        before = GameView.elapsedMillis;
        GloftPSDK.instance.startApp();
        Thread.sleep(400);
        view.hideNotify();
        assertTrue("play time not counted", GameView.elapsedMillis - before >= 300);
        assertEquals(7, GameView.stage);
        assertNoErrors();
    }
}
