// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.sounds;

/** The game's sound manager; the client has no game sounds, so there is nothing to hold. */
public class SoundManager {
}
