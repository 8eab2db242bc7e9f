// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package net.minecraft.sounds;

/** Sound categories with their own volume slider. */
public enum SoundSource {
    /**
     * Minecraft has more, such as RECORDS.
     */
    MASTER("master"), MUSIC("music");

    private final String name;

    SoundSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
