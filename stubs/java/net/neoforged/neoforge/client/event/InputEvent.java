// Stand-in for NeoForge 21.1's class of this name (only what the mod calls); not the real thing.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Raw input, posted on the game bus. */
public abstract class InputEvent extends Event {
    /** A key press, repeat or release (GLFW key code, scan code, action, modifiers). */
    public static class Key extends InputEvent {
        private final int key;
        private final int scanCode;
        private final int action;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            // modifiers is dropped here; NeoForge's Key event keeps it for getModifiers().
            this.action = action;
        }

        public int getKey() {
            return key;
        }

        public int getScanCode() {
            return scanCode;
        }

        public int getAction() {
            return action;
        }
    }
}
