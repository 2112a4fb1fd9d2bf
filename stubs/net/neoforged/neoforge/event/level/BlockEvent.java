// Stand-in for NeoForge's BlockEvent: breaking, placing and fluids making blocks.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public abstract class BlockEvent extends Event
{
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state)
    {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel()
    {
        return level;
    }

    public BlockPos getPos()
    {
        return pos;
    }

    public BlockState getState()
    {
        return state;
    }

    public static class BreakEvent extends BlockEvent implements ICancellableEvent
    {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player)
        {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer()
        {
            return player;
        }
    }

    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent
    {
        private final Entity entity;

        public EntityPlaceEvent(Level level, BlockPos pos, BlockState placed, Entity entity)
        {
            // NeoForge's event also gives the block placed against and a block snapshot, which
            // this stub does not keep.
            super(level, pos, placed);
            this.entity = entity;
        }

        public Entity getEntity()
        {
            return entity;
        }
    }

    public static class EntityMultiPlaceEvent extends EntityPlaceEvent
    {
        private final List<BlockSnapshot> snapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> snapshots, Level level, BlockPos pos, BlockState placed, Entity entity)
        {
            super(level, pos, placed, entity);
            this.snapshots = List.copyOf(snapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots()
        {
            return snapshots;
        }
    }

    public static class FluidPlaceBlockEvent extends BlockEvent implements ICancellableEvent
    {
        /**
         * There is no getNewState, setNewState or fluid position here, unlike NeoForge, so a
         * listener cannot swap the block that the fluid makes.
         */
        public FluidPlaceBlockEvent(Level level, BlockPos pos, BlockState state)
        {
            super(level, pos, state);
        }
    }
}
