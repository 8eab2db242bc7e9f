// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package com.mojang.blaze3d.systems;

/** Holds the shader colour; GuiGraphics multiplies it into the texture pixels it blits. */
public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};

    private RenderSystem() {}

    public static void setShaderColor(float r, float g, float b, float a) {
        // Set at once from any thread; the game queues the call when it is not on the render
        // thread.
        SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() { return SHADER_COLOR; }
}
