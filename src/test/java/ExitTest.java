/*
 * Presses the Exit soft key, then checks that the game is no longer the current MIDlet and that
 * GameScreen.loader is null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitCommandStopsTheLoaderAndEndsTheMidlet() throws Exception {
        Handset.start();
        Handset.command("Exit");
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof test);
            }
        }, 5000);
        assertNull(GameScreen.loader);
    }
}
