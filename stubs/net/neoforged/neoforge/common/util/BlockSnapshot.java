// Stand-in for NeoForge's BlockSnapshot: a position a placement replaces.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;

public record BlockSnapshot(BlockPos getPos)
{
}
