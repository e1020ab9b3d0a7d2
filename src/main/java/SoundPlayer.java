import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI tunes through MMAPI. The game loads one tune at a time, always into slot
 * 0, and play() starts the tune loaded last.
 */
class SoundPlayer {

    Player[] players = new Player[1];

    int slot = 0;

    int loops = 1;

    // The options screen's sound switch; sound is on until it is turned off there.
    boolean enabled = true;

    public void load(int slot, String path) {
        stop(slot);
        if (players[slot] != null) {
            players[slot].close();
            players[slot] = null;
        }
        this.slot = slot;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            players[slot] = Manager.createPlayer(in, "audio/midi");
            players[slot].realize();
        } catch (Exception e) {
            // A phone without a MIDI device plays the game silently.
            players[slot] = null;
        }
    }

    public void play(int loops) {
        this.loops = loops;
        if (enabled) {
            start();
        }
    }

    // The loop count can only change while the player is stopped.
    void start() {
        Player player = players[slot];
        try {
            if (player != null) {
                player.stop();
                player.setLoopCount(loops);
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public void stop(int slot) {
        try {
            if (players[slot] != null) {
                players[slot].stop();
            }
        } catch (Exception e) {
        }
    }

    public void enable() {
        enabled = true;
        start();
    }

    public void disable() {
        enabled = false;
        stop(slot);
    }

    public void close() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
