// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of 2D transforms; the z parts of translate and scale are ignored (draw order decides). */
public class PoseStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new AffineTransform()); }

    public void pushPose() { stack.push(new AffineTransform(stack.peek())); }

    public void popPose() { stack.pop(); }

    public void translate(float x, float y, float z) { stack.peek().translate(x, y); }

    public void scale(float x, float y, float z) { stack.peek().scale(x, y); }

    /** The current transform (GUI units to GUI units). */
    public AffineTransform last() { return stack.peek(); }
}
