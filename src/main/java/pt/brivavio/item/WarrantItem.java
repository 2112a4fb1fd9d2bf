/*
 * Makes the warrant paper an item: using it on the server hands the held stack to
 * CourtService.inspectWarrant, and its tooltip gains one gray translated line.
 */
package pt.brivavio.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import pt.brivavio.service.CourtService;

public final class WarrantItem extends Item {
    public WarrantItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server reads the paper; CourtService decides what the holder may see.
        if (!level.isClientSide && player instanceof ServerPlayer holder) {
            CourtService.inspectWarrant(holder, stack);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, and it does so on
        // every use, because the outcome of the inspection is never consulted.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        // The line is the same for every stack and flag, and it is the second line that
        // StartTest's tooltip check counts on.
        tooltip.add(Component.translatable("item.brivavio.warrant.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }
}
