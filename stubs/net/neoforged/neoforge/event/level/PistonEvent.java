// Stand-in for NeoForge's PistonEvent.Pre and the piston's structure helper: the caller gives
// whether the piston extends or retracts and the blocks it would move and destroy.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PistonEvent extends Event
{
    private final Level level;
    private final BlockPos pos;
    private final Direction direction;
    private final PistonMoveType moveType;
    private final StructureResolver helper;

    protected PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType, StructureResolver helper)
    {
        this.level = level;
        this.pos = pos;
        this.direction = direction;
        this.moveType = moveType;
        this.helper = helper;
    }

    public Level getLevel()
    {
        return level;
    }

    public BlockPos getPos()
    {
        return pos;
    }

    public Direction getDirection()
    {
        return direction;
    }

    public PistonMoveType getPistonMoveType()
    {
        return moveType;
    }

    public BlockPos getFaceOffsetPos()
    {
        return pos.relative(direction);
    }

    public StructureResolver getStructureHelper()
    {
        return helper;
    }

    public static class Pre extends PistonEvent implements ICancellableEvent
    {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType, StructureResolver helper)
        {
            super(level, pos, direction, moveType, helper);
        }
    }

    public enum PistonMoveType
    {
        EXTEND(true), RETRACT(false);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend)
        {
            this.isExtend = isExtend;
        }
    }

    /** What the piston would move: resolve() is false when it cannot move at all. */
    public record StructureResolver(boolean movable, List<BlockPos> getToPush, List<BlockPos> getToDestroy)
    {
        /**
         * Returns the value given at construction; Minecraft's resolver works out from the level
         * which blocks move, and returns false when too many blocks or an immovable one stand in
         * the way.
         */
        public boolean resolve()
        {
            return movable;
        }
    }
}
