/*
 * Item that cuffs or uncuffs another player on a main-hand right click. The server checks that
 * both are server players in the same level within 3 blocks, then calls
 * CourtService.releaseHandcuffs when sneaking and CourtService.applyHandcuffs otherwise. The
 * client only reports success and leaves the decision to the server.
 */
package pt.brivavio.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import pt.brivavio.service.CourtService;

public final class HandcuffsItem extends Item {
    public HandcuffsItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player actor,
            LivingEntity target, InteractionHand hand) {
        // Off-hand use and non-player targets return PASS, so other interactions can still handle
        // the click.
        if (hand != InteractionHand.MAIN_HAND || !(target instanceof Player)) {
            return InteractionResult.PASS;
        }
        // Checked on both sides, so a self-click fails on the client as well.
        if (actor.getUUID().equals(target.getUUID())) {
            return InteractionResult.FAIL;
        }
        if (!actor.level().isClientSide) {
            // 9.0 is the squared distance, so the limit is 3 blocks; CourtRestraints.nearby
            // applies the same limit again.
            if (!(actor instanceof ServerPlayer player)
                    || !(target instanceof ServerPlayer targetPlayer)
                    || player.serverLevel() != targetPlayer.serverLevel()
                    || player.distanceToSqr(targetPlayer) > 9.0D) {
                return InteractionResult.FAIL;
            }
            // Sneaking selects release; the release tooltip line describes this mode.
            if (player.isShiftKeyDown()) {
                CourtService.releaseHandcuffs(player, targetPlayer);
            } else {
                CourtService.applyHandcuffs(player, targetPlayer);
            }
        }
        return InteractionResult.sidedSuccess(actor.level().isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.brivavio.handcuffs.tooltip")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.brivavio.handcuffs.tooltip.release")
                .withStyle(ChatFormatting.GOLD));
    }
}
