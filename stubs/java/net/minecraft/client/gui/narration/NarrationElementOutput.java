// Stand-in for Minecraft 1.21.1's client interface of this name (only what the mod calls); not the real thing.
package net.minecraft.client.gui.narration;

/** Where a widget would put its narration; the stand-in has no narrator, so nothing is asked of it. */
public interface NarrationElementOutput {
}
