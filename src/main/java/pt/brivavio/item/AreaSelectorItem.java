/*
 * Item that passes a right-clicked block position to JusticeService.select on the server, together
 * with whether the player is sneaking, and adds two grey and gold tooltip lines from translation
 * keys.
 */
package pt.brivavio.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

import pt.brivavio.service.JusticeService;

public final class AreaSelectorItem extends Item {
    public AreaSelectorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The context's player can be null, so there is nobody to attribute a selection to and the
        // use fails.
        if (context.getPlayer() == null) {
            return InteractionResult.FAIL;
        }
        if (!context.getLevel().isClientSide && context.getPlayer() instanceof ServerPlayer player) {
            JusticeService.select(player, context.getClickedPos(), player.isShiftKeyDown());
        }
        // sidedSuccess gives SUCCESS on the client, which plays the arm swing, and CONSUME on the
        // server, so both sides agree the click was used.
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.brivavio.area_selector.tooltip")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.brivavio.area_selector.tooltip.anchor")
                .withStyle(ChatFormatting.GOLD));
    }
}
