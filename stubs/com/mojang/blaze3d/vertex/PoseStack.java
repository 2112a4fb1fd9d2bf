// Stand-in for the game's matrix stack (com.mojang.blaze3d.vertex.PoseStack): a stack of 2D poses (translate and scale).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack
{
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack()
    {
        poses.push(new Pose());
    }

    /** Saves the current pose; the matching popPose restores it. */
    public void pushPose()
    {
        poses.push(poses.peek().copy());
    }

    public void popPose()
    {
        if (poses.size() == 1) throw new IllegalStateException("Pose stack underflow");
        poses.pop();
    }

    /** Moves the origin by (x, y, z) in the current, possibly scaled, units. */
    public void translate(float x, float y, float z)
    {
        Pose pose = poses.peek();
        pose.x += pose.scaleX * x;
        pose.y += pose.scaleY * y;
        pose.z += pose.scaleZ * z;
    }

    public void scale(float x, float y, float z)
    {
        Pose pose = poses.peek();
        pose.scaleX *= x;
        pose.scaleY *= y;
        pose.scaleZ *= z;
    }

    /** The current pose. */
    public Pose last()
    {
        return poses.peek();
    }

    /** A scale followed by a translation: screen = translation + scale * local. */
    public static final class Pose
    {
        private float x;
        private float y;
        private float z;
        private float scaleX = 1.0F;
        private float scaleY = 1.0F;
        private float scaleZ = 1.0F;

        private Pose copy()
        {
            Pose copy = new Pose();
            copy.x = x;
            copy.y = y;
            copy.z = z;
            copy.scaleX = scaleX;
            copy.scaleY = scaleY;
            copy.scaleZ = scaleZ;
            return copy;
        }

        public float transformX(float localX)
        {
            return x + scaleX * localX;
        }

        public float transformY(float localY)
        {
            return y + scaleY * localY;
        }

        public float scaleX()
        {
            return scaleX;
        }

        public float scaleY()
        {
            return scaleY;
        }
    }
}
