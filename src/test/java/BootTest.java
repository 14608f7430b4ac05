/*
 * Steps the boot frame by frame until stage 4, checking that stages 22, 23 and 1 were all passed;
 * the sound question is then answered with FIRE, which enables sound and leads to main menu 1 at
 * stage 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest extends GameHarness {
    @Test
    public void logoSoundQuestionLoadingMainMenu() {
        int[] seen = new int[30];
        for (int i = 0; i < 300 && GameView.stage != 4; i++) {
            seen[GameView.stage] = 1;
            view.nextFrame();
        }
        assertEquals(1, seen[22] + seen[23] + seen[1] - 2);
        assertEquals(4, GameView.stage);
        assertEquals("Enable sound?", GameView.labels[124]);
        frames(3);
        press(GameHarness.FIRE);
        assertTrue(GameView.soundEnabled);
        waitStage(5);
        assertEquals(1, view.currentMenu);
        assertNoErrors();
    }
}
