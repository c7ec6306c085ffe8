import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Key presses timed by the game's frames rather than by the clock, so that a slow frame cannot
 * merge two presses into one: each key is held for some frames, then released for three.
 */
public final class Keys {

    /** Presses and releases the key of a game action the given number of times. */
    public static void press(int gameAction, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            hold(gameAction, 2);
        }
    }

    /** Holds the key of a game action for the given number of frames, then releases it. */
    public static void hold(int gameAction, int frames) throws InterruptedException {
        int code = Handset.screen().getKeyCode(gameAction);
        Handset.display().keyPressed(code);
        frames(frames);
        Handset.display().keyReleased(code);
        frames(3);
    }

    /** Presses a soft key: the host hands the screen's command with this label to its listener. */
    public static void command(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(Handset.screen())) {
            if (((Command) c).getLabel().equals(label)) {
                Handset.display().commandAction((Command) c, Handset.screen());
            }
        }
    }

    /** Waits until the game loop has run the given number of frames. */
    public static void frames(int n) throws InterruptedException {
        final int end = GameScreen.frameCount + n;
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.frameCount >= end;
            }
        }, 5000);
    }
}
