package com.lansafen.simplemusicplayer;

import net.minecraft.resources.ResourceLocation;

/**
 * Central registry for every custom PNG texture shipped with Simple Music Player.
 *
 * All textures live under {@code assets/simplemusicplayer/textures/icons/} and follow
 * the naming convention {@code <semantic_name>.png}.
 */
public final class MusicIcons {
    /**
     * Must match the mod's asset namespace, or none of these textures will resolve.
     */
    private static final String NS = "simplemusicplayer";

    /**
     * For example, ico("play") gives simplemusicplayer:textures/icons/play.png. Each name needs a
     * matching PNG in that folder.
     */
    private static ResourceLocation ico(String name) {
        return ResourceLocation.fromNamespaceAndPath(NS, "textures/icons/" + name + ".png");
    }

    // Transport
    public static final ResourceLocation PLAY        = ico("play");
    public static final ResourceLocation PAUSE       = ico("pause");
    public static final ResourceLocation PREV        = ico("prev");
    public static final ResourceLocation NEXT        = ico("next");

    // Playback modes / favorites
    public static final ResourceLocation SHUFFLE     = ico("shuffle");
    public static final ResourceLocation REPEAT      = ico("repeat");
    public static final ResourceLocation REPEAT_ONE  = ico("repeat_one");
    public static final ResourceLocation STAR        = ico("star");
    public static final ResourceLocation STAR_ON     = ico("star_on");
    public static final ResourceLocation DOTS        = ico("dots");

    // UI affordances
    public static final ResourceLocation MUSIC       = ico("music");
    public static final ResourceLocation HEART       = ico("heart");
    public static final ResourceLocation VOLUME      = ico("volume");
    public static final ResourceLocation VOLUME_OFF  = ico("volume_off");

    /**
     * Constants holder only; it is never instantiated.
     */
    private MusicIcons() {}
}
