// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.sounds;

/** Plays the game's background music; the client has none, so it only counts stop requests. */
public class MusicManager {
    private int stopCount;

    public void stopPlaying() {
        // Only counts here; Minecraft stops the playing music.
        stopCount++;
    }

    /** How often stopPlaying() was called. */
    public int getStopCount() {
        return stopCount;
    }
}
