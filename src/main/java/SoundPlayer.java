import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the game's music: /0.mid (title) or /1.mid (game), one looping MIDI player at a time.
public class SoundPlayer {

    private Player player;

    public void play(int id) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".mid"), "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        if (player == null) return;
        try {
            player.stop();
            player.close();
        } catch (Exception e) {
        }
        player = null;
    }
}
