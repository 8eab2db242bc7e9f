// Stand-in for Minecraft 1.21.1's client class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** Text shown by a hovered widget, wrapped at 170 units. */
public class Tooltip {
    private final Component message;

    private Tooltip(Component message) { this.message = message; }

    public static Tooltip create(Component message) { return new Tooltip(message); }

    /**
     * Plain strings here drop styling the real tooltip keeps.
     */
    public List<String> toLines(Font font) { return font.wrapLines(message.getString(), 170); }
}
