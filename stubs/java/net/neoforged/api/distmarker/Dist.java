// Stand-in for NeoForge 21.1's class of this name (only what the mod calls); not the real thing.
package net.neoforged.api.distmarker;

/** The physical side. */
public enum Dist {
    CLIENT, DEDICATED_SERVER
}
