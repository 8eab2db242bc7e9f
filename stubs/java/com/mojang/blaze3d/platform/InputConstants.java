// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/** GLFW key actions and keys, named as in options.txt ("key.keyboard.o"). */
public class InputConstants {
    /**
     * getKey returns UNKNOWN for an unrecognised name; the game's getKey throws an
     * IllegalArgumentException instead.
     */
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    public static final int REPEAT = 2;

    private static final Map<String, Integer> CODES = new HashMap<>();
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) {
            name(String.valueOf(c), Character.toUpperCase(c));
        }
        for (char c = '0'; c <= '9'; c++) {
            name(String.valueOf(c), c);
        }
        for (int i = 1; i <= 12; i++) {
            name("f" + i, 289 + i);
        }
        String[] names = { "space", "apostrophe", "comma", "minus", "period", "slash", "semicolon", "equal",
                "left.bracket", "backslash", "right.bracket", "grave.accent", "escape", "enter", "tab", "backspace",
                "insert", "delete", "right", "left", "down", "up", "page.up", "page.down", "home", "end",
                "left.shift", "left.control", "left.alt", "right.shift", "right.control", "right.alt" };
        int[] codes = { 32, 39, 44, 45, 46, 47, 59, 61, 91, 92, 93, 96, 256, 257, 258, 259,
                260, 261, 262, 263, 264, 265, 266, 267, 268, 269, 340, 341, 342, 344, 345, 346 };
        for (int i = 0; i < names.length; i++) {
            name(names[i], codes[i]);
        }
    }

    private static void name(String name, int code) {
        CODES.put("key.keyboard." + name, code);
        NAMES.put(code, "key.keyboard." + name);
    }

    public static final Key UNKNOWN = new Key("key.keyboard.unknown", Type.KEYSYM, -1);

    /** The key of an options.txt name such as "key.keyboard.o" or "key.mouse.left"; UNKNOWN if not known. */
    public static Key getKey(String name) {
        Integer code = CODES.get(name);
        if (code != null) {
            return new Key(name, Type.KEYSYM, code);
        }
        if (name.startsWith("key.mouse.")) {
            String rest = name.substring("key.mouse.".length());
            int button = switch (rest) {
                case "left" -> 0;
                case "right" -> 1;
                case "middle" -> 2;
                default -> rest.matches("\\d+") ? Integer.parseInt(rest) - 1 : -1;
            };
            return button < 0 ? UNKNOWN : Type.MOUSE.getOrCreate(button);
        }
        return UNKNOWN;
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            if (this == KEYSYM) {
                return value == -1 ? UNKNOWN : new Key(NAMES.getOrDefault(value, "key.keyboard." + value), this, value);
            }
            return new Key((this == MOUSE ? "key.mouse." : "scancode.") + (value + (this == MOUSE ? 1 : 0)), this, value);
        }
    }

    /** A key or mouse button: its type, its code and its options.txt name. */
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }
    }
}
