/*
 * Holds global timing and debug flags in static fields, defaulting to a frame delay of 20 with
 * debug info on and pause and vibration off. setTiming overwrites the delay and elapsed time
 * together.
 */
import javax.microedition.lcdui.Graphics;

public final class GameTiming {
    public static boolean showDebugInfo;
    public static boolean paused;
    public static boolean vibrateEnabled;
    public static long frameDelay;
    public static long elapsedTime;

    public static void setTiming(final long frameDelay, final long elapsedTime) {
        GameTiming.frameDelay = frameDelay;
        GameTiming.elapsedTime = elapsedTime;
    }

    public static void drawDebug(final Graphics graphics, final GameScreen screen, final int x, final int y) {
        if (GameTiming.showDebugInfo) {
            screen.getWidth();
            screen.getHeight();
        }
    }

    static {
        GameTiming.showDebugInfo = true;
        GameTiming.paused = false;
        GameTiming.vibrateEnabled = false;
        GameTiming.frameDelay = 20L;
        GameTiming.elapsedTime = 0L;
    }
}
