// Stand-in for NeoForge 21.1's class of this name (only what the mod calls); not the real thing.
package net.neoforged.fml.event;

/** Marks events that are posted on a mod's own bus, never on the game bus. */
public interface IModBusEvent {
}
