/*
 * Iron-type door whose use replaces DoorBlock's own hand-opening rule. JusticeService.canUseDoor
 * decides, for each player and position, whether a use toggles the door.
 */
package pt.brivavio.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.phys.BlockHitResult;

import pt.brivavio.service.JusticeService;

public final class PrisonDoorBlock extends DoorBlock {
    public static final MapCodec<PrisonDoorBlock> CODEC = simpleCodec(PrisonDoorBlock::new);

    public PrisonDoorBlock(BlockBehaviour.Properties properties) {
        // BlockSetType.IRON supplies the iron door sounds and the set-type flags.
        super(BlockSetType.IRON, properties);
    }

    @Override
    public MapCodec<PrisonDoorBlock> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer actor && JusticeService.canUseDoor(actor, pos)) {
            setOpen(actor, level, state, pos, !state.getValue(OPEN));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.FAIL;
    }
}
