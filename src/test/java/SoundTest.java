import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

// Job 11: the title music at the title splash, the game music in play, stopped by Sound Off and by '0'.
public class SoundTest {

    @Test
    public void musicPlaysAtTheTitleAndInPlayAndStopsOnSoundOffAndPause() {
        Phone.start();
        // Screen 5 is the title splash.
        Phone.waitFor("the title music", () -> MemEngine.currentScreen == 5 && playing());
        Phone.key(Phone.FIRE);
        Phone.waitForScreen("the main menu", 6);
        Phone.choose("Settings");
        // RIGHT turns the sound Off, and the left soft key saves that, so the player is released.
        Phone.key(Phone.RIGHT);
        Phone.leftSoftKey();
        assertNull("Sound Off stops it", music());

        Phone.choose("Settings");
        // Turned back On, so the game music can start.
        Phone.key(Phone.RIGHT);
        Phone.leftSoftKey();
        Phone.newGame("One player", "Easy");
        Phone.waitFor("the game music", () -> playing());
        Phone.key(Phone.PAUSE);
        assertNull("'0' stops it", music());
    }

    // A started player whose media time runs: its MIDI sequencer plays.
    private static boolean playing() {
        Player music = music();
        // STARTED alone is not enough; the media time must also advance.
        return music != null && music.getState() == Player.STARTED && music.getMediaTime() > 0;
    }

    private static Player music() {
        try {
            Field player = SoundPlayer.class.getDeclaredField("player");
            player.setAccessible(true);
            return (Player) player.get(MemEngine.sound);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
