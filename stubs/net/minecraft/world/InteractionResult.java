// Stand-in for Minecraft's InteractionResult: how a use ended.
package net.minecraft.world;

public enum InteractionResult
{
    SUCCESS, CONSUME, PASS, FAIL;

    /** SUCCESS on the client, which swings the arm, and CONSUME on the server. */
    public static InteractionResult sidedSuccess(boolean clientSide)
    {
        return clientSide ? SUCCESS : CONSUME;
    }

    public boolean consumesAction()
    {
        return this == SUCCESS || this == CONSUME;
    }
}
