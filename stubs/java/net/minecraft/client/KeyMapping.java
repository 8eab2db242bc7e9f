// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

/** A named, rebindable key; presses in a world count as clicks that consumeClick() takes one at a time. */
public class KeyMapping {
    private final String name;
    private final String category;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** True if the key code (or, for scancode bindings, the scan code) is the bound key. */
    public boolean matches(int keyCode, int scanCode) {
        if (key.getType() == InputConstants.Type.KEYSYM) {
            return keyCode != -1 && key.getValue() == keyCode;
        }
        return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    /** Counts one click; the client calls this for a press of the bound key in a world. */
    public void click() {
        // An instance method here; the game's static click(Key) finds the mapping bound to that
        // key and raises its count.
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** The bound key's display name: the character for printable keys, else the words of its name. */
    public Component getTranslatedKeyMessage() {
        int v = key.getValue();
        // Printable keys show their US character whatever the keyboard layout; the game asks GLFW
        // for the layout's name.
        if (key.getType() == InputConstants.Type.KEYSYM && v > 32 && v <= 96) {
            return Component.literal(String.valueOf((char) v));
        }
        if (key.equals(InputConstants.UNKNOWN)) {
            return Component.literal("Not Bound");
        }
        StringBuilder sb = new StringBuilder();
        String[] parts = key.getName().split("\\.");
        for (int i = 2; i < parts.length; i++) {
            sb.append(i > 2 ? " " : "").append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
        }
        return Component.literal(sb.toString());
    }
}
