// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;

/** A piece of text: literal or translatable, with appended parts. */
public interface Component {
    /** The text with translations resolved and appended parts joined. */
    String getString();

    /** A {@link TranslatableContents} for translatable text, else the literal string. */
    Object getContents();

    /**
     * These components carry no Style, unlike Minecraft's.
     */
    static MutableComponent literal(String text) { return new MutableComponent(text); }

    static MutableComponent empty() { return new MutableComponent(""); }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }
}
