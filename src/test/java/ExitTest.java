/*
 * Starts the MIDlet at its main menu, chooses Exit, then checks that the canvas loop stops and
 * that the emulator no longer runs MemEngine.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 10: the main menu's Exit ends the MIDlet.
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() {
        Phone.startAtMenu();
        Phone.choose("Exit");
        assertFalse(GameCanvas.running);
        // The emulator swaps MIDlets after Exit returns, so this polls for up to twenty seconds
        // rather than asserting at once.
        Phone.waitFor("the emulator's launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MemEngine));
    }
}
