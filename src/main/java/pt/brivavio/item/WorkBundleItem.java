/*
 * Plain item whose only behaviour is two translated tooltip lines under the work_bundle keys.
 */
package pt.brivavio.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class WorkBundleItem extends Item {
    public WorkBundleItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            List<Component> lines, TooltipFlag flags) {
        // The lines carry no style, so they use the tooltip's default colour.
        lines.add(Component.translatable("item.brivavio.work_bundle.tooltip"));
        lines.add(Component.translatable("item.brivavio.work_bundle.tooltip.delivery"));
    }
}
