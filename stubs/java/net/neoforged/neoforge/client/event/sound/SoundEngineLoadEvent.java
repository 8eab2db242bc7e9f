// Stand-in for NeoForge 21.1's class of this name (only what the mod calls); not the real thing.
package net.neoforged.neoforge.client.event.sound;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus each time the sound engine has been (re)started. */
public class SoundEngineLoadEvent extends Event implements IModBusEvent {
}
