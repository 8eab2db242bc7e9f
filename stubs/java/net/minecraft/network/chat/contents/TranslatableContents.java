// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package net.minecraft.network.chat.contents;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** A translation key and its arguments (components among them are resolved to their text). */
public class TranslatableContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }

    /** The translated text. */
    public String resolve() {
        Object[] a = new Object[args.length];
        for (int i = 0; i < a.length; i++) a[i] = args[i] instanceof Component c ? c.getString() : args[i];
        // Formats via String.format; Minecraft's parser accepts only %s, %n$s and %%.
        return I18n.get(key, a);
    }
}
