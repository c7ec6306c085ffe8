import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as a handset would, and plays it with key
 * presses. Each test class runs in its own JVM, so each starts a fresh game.
 */
public final class Handset {

    public interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet once and waits for the title menu. */
    public static GameScreen start() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "test"});
                }
            });
            host.setDaemon(true);
            host.start();
        }
        waitFor(new Condition() {
            public boolean holds() {
                return MenuManager.isShowing(5) && TileMap.currentLevel == 18;
            }
        }, 30000);
        return screen();
    }

    public static GameScreen screen() {
        return (GameScreen) display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases the key of a game action (Canvas.UP, Canvas.FIRE, ...). */
    public static void press(int gameAction) throws InterruptedException {
        hold(gameAction, 2);
    }

    /** Presses and releases the key of a game action the given number of times. */
    public static void press(int gameAction, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(gameAction);
        }
    }

    /**
     * Holds the key of a game action for the given number of frames, then releases it for three:
     * timed by the game's frames, so that a slow frame cannot merge two presses into one.
     */
    public static void hold(int gameAction, int frames) throws InterruptedException {
        int code = screen().getKeyCode(gameAction);
        display().keyPressed(code);
        frames(frames);
        display().keyReleased(code);
        frames(3);
    }

    /** Presses a soft key: the host hands the screen's command with this label to its listener. */
    public static void command(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(screen())) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, screen());
            }
        }
    }

    /** Waits until the game loop has run the given number of frames. */
    public static void frames(int n) throws InterruptedException {
        final int end = GameScreen.frameCount + n;
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.frameCount >= end;
            }
        }, 10000);
    }

    /** Waits until the condition holds, failing after the given time. */
    public static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            Thread.sleep(20);
        }
    }

    /** Stops the game loop, so a test can drive the game's parts one step at a time. */
    public static void stopLoop() throws InterruptedException {
        GameScreen game = screen();
        Thread loop = game.thread;
        game.hideNotify();
        if (loop != null) {
            loop.join(2000);
        }
    }

    /** Starts the game loop again. */
    public static void startLoop() {
        screen().showNotify();
    }
}
