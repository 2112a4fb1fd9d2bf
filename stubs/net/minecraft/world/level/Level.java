// Stand-in for Minecraft's Level: an in-memory block map (air by default) with the build height
// -64..319, a fixed world border and every chunk loaded.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements BlockGetter
{
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final WorldBorder border = new WorldBorder();

    protected Level(ResourceKey<Level> dimension, boolean clientSide)
    {
        this.dimension = dimension;
        this.isClientSide = clientSide;
    }

    public ResourceKey<Level> dimension()
    {
        return dimension;
    }

    public abstract MinecraftServer getServer();

    public abstract List<? extends Player> players();

    /**
     * This range is fixed for every dimension here, whereas the game takes it from the dimension
     * type, so the Nether also spans -64..319.
     */
    public int getMinBuildHeight()
    {
        return -64;
    }

    public int getMaxBuildHeight()
    {
        return 320;
    }

    public boolean isOutsideBuildHeight(BlockPos pos)
    {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    public WorldBorder getWorldBorder()
    {
        return border;
    }

    /**
     * Every position counts as loaded here, unlike the game, which answers false for unloaded
     * chunks.
     */
    public boolean hasChunkAt(BlockPos pos)
    {
        return true;
    }

    public LevelChunk getChunk(BlockPos pos)
    {
        return new LevelChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos)
    {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Sets the state; false outside the build height or when nothing changes. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags)
    {
        // The flags are ignored here. No neighbour updates, shape updates or block entity changes
        // happen, as they would in the game.
        if (isOutsideBuildHeight(pos) || getBlockState(pos).equals(state)) return false;
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos.immutable(), state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state)
    {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean moving)
    {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * The drop flag is ignored here. Nothing drops and no break effect plays, unlike the game.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop)
    {
        return removeBlock(pos, false);
    }

    public boolean isEmptyBlock(BlockPos pos)
    {
        return getBlockState(pos).isAir();
    }

    /** A sound or particle effect at a position (2001 is a block breaking); nothing to show here. */
    public void levelEvent(int type, BlockPos pos, int data)
    {
    }

    /** True when no block's collision shape meets the box (other entities are not counted). */
    public boolean noCollision(Entity entity, AABB box)
    {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
        {
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos).move(pos.getX(), pos.getY(), pos.getZ());
            for (AABB part : shape.toAabbs()) if (part.intersects(box)) return false;
        }
        return true;
    }

    /** The spot above the highest block that blocks motion (a solid or fluid block) in that column. */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos)
    {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--)
        {
            BlockPos at = new BlockPos(pos.getX(), y, pos.getZ());
            BlockState state = getBlockState(at);
            if (!state.getCollisionShape(this, at).isEmpty() || !state.getFluidState().isEmpty()) return at.above();
        }
        return new BlockPos(pos.getX(), getMinBuildHeight(), pos.getZ());
    }
}
