// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.multiplayer;

/** The world the client is in; only its presence matters to the mod. */
public class ClientLevel {
}
