// Stand-in for NeoForge's IPayloadContext: who sent a payload, and the main-thread queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext
{
    Player player();

    /** Runs the task on the main thread; in the stand-in that is at once. */
    default CompletableFuture<Void> enqueueWork(Runnable task)
    {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
