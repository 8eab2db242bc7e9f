// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;

/** A component that more components can be appended to. */
public class MutableComponent implements Component {
    private final Object contents;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(Object contents) { this.contents = contents; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public Object getContents() { return contents; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(contents instanceof TranslatableContents t ? t.resolve() : (String) contents);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /**
     * Gives the resolved text; Minecraft's toString prints a debug form with contents, siblings
     * and style.
     */
    @Override
    public String toString() { return getString(); }
}
