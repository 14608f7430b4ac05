import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

// Starts the MIDlet under MicroEmulator's Headless host, in-process, and takes its frames over: the run loop is
// paused through hideNotify, and the tests step nextFrame() themselves with keys typed in between.
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameView view;
    // What the game prints to System.err (processState prints the exception that ends a frame).
    static final java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The sound providers are looked up (and cached) here, where the tests' class path is seen.
        javax.sound.midi.MidiSystem.getMidiDeviceInfo();
        System.setErr(new java.io.PrintStream(errors, true));
        Thread host = new Thread() {
            public void run() {
                try {
                    // The app properties (the more-games links) come from the JAD, as on a phone.
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--propertiesjad", "src/main/jad/sudoku.jad", "GloftPSDK"});
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 400 && (GloftPSDK.gameScreen == null || !GloftPSDK.gameScreen.isShown()); i++) {
            Thread.sleep(25);
        }
        view = GloftPSDK.gameScreen;
        view.hideNotify();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            view.nextFrame();
        }
    }

    // Types one key: pressed for one frame, then released.
    static void press(int keyCode) {
        view.keyPressed(keyCode);
        view.nextFrame();
        view.keyReleased(keyCode);
        view.nextFrame();
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    // Steps frames until the game is in the given state; fails after 600 frames.
    static void waitStage(int stage) {
        for (int i = 0; i < 600 && GameView.stage != stage; i++) {
            view.nextFrame();
        }
        org.junit.Assert.assertEquals("stage", stage, GameView.stage);
    }

    // From the start to the main menu, answering the sound question.
    static void toMainMenu(boolean sound) {
        waitStage(4);
        frames(2);
        press(sound ? FIRE : SOFT_LEFT);
        waitStage(5);
        frames(2);
    }

    // Fails when a frame ended in an exception since the last call.
    static void assertNoErrors() {
        String text = errors.toString();
        errors.reset();
        org.junit.Assert.assertFalse(text, text.indexOf("Exception") >= 0 || text.indexOf("Error") >= 0);
    }

    // Keys 0-9.
    static int digit(int n) {
        return Canvas.KEY_NUM0 + n;
    }
}
