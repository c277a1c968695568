// Stand-in for com.mojang.blaze3d.vertex.PoseStack: plain, written from Arcana Hub's callers alone.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of translations: pushPose copies the top, popPose drops it. */
public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new float[3]);
    }

    public void pushPose() { stack.push(stack.peek().clone()); }
    public void popPose() { stack.pop(); }

    public void translate(float x, float y, float z) {
        float[] top = stack.peek();
        top[0] += x;
        top[1] += y;
        top[2] += z;
    }

    /** The current offset {x, y, z}. */
    public float[] offset() { return stack.peek().clone(); }
}
