/*
 * Starts the MIDlet, waits for the first splash to move on by itself to screen 2, skips with FIRE
 * to the main menu, then checks its six items and that images were loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// Job 1: the splash screens, the loading screen, then the main menu.
public class StartTest {

    @Test
    public void startShowsTheSplashScreensThenLoadsAndShowsTheMainMenu() {
        Phone.start();
        Phone.waitFor("the second splash after 3 s", () -> MemEngine.currentScreen == 2);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen("the main menu", 6);
        assertEquals(Arrays.asList("Play", "Best results", "Settings", "Help", "About", "Exit"), Phone.lines());
        assertTrue(Phone.game.imagesLoaded);
    }
}
