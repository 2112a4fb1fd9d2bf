/*
 * Checks what the mod registers at load, what /justice answers, what /justice blocks hands out and
 * to whom, and that the tool tooltips are translated. Each test opens its own TestWorld in
 * try-with-resources. That way the server stops and the client detaches even when an assertion
 * fails.
 */
package pt.brivavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

import pt.brivavio.block.BlockRegistry;

/** Jobs J1 to J4: loading, /justice, /justice blocks and the tooltips. */
class StartTest {
    /**
     * Counts only ids whose namespace is the mod's, so vanilla entries in the same registry do not
     * change the totals.
     */
    private static long count(Iterable<ResourceLocation> ids) {
        long n = 0;
        for (ResourceLocation id : ids) {
            if (id.getNamespace().equals(BrivaVioMod.ID)) n++;
        }
        return n;
    }

    @Test
    void loadingRegistersContentTabAndPayloads() {
        try (TestWorld world = new TestWorld()) {
            assertEquals(13, count(BuiltInRegistries.BLOCK.keySet()));
            assertEquals(17, count(BuiltInRegistries.ITEM.keySet()));
            var tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath("brivavio", "laws_justice"));
            // The tab lists 17 entries, matching the mod's item count checked just above.
            assertEquals(17, tab.getDisplayItems().size());
            assertEquals(TestWorld.text("itemGroup.brivavio"), tab.getDisplayName().getString());
            assertTrue(PayloadRegistrar.TO_SERVER.containsKey(ResourceLocation.fromNamespaceAndPath("brivavio", "action")));
            assertTrue(PayloadRegistrar.TO_CLIENT.containsKey(ResourceLocation.fromNamespaceAndPath("brivavio", "snapshot")));
        }
    }

    @Test
    void justiceCommandHelpsAnyPlayer() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer player = world.join("Visitor", false);
            world.command(player, "/justice");
            String help = TestWorld.last(player);
            assertEquals(TestWorld.text("brivavio.command.help"), help);
            // A help text equal to the translation yet unequal to the raw key proves the language
            // entry exists; a missing entry would render as the key itself.
            assertNotEquals("brivavio.command.help", help);
        }
    }

    @Test
    void blocksCommandGivesFifteenItemsToOpsOnly() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = world.join("Warden", true);
            // Leave six free slots: nine of the fifteen items are dropped.
            for (int slot = 0; slot < 30; slot++) {
                op.getInventory().setItem(slot, new ItemStack(Items.EMERALD, 64));
            }
            world.command(op, "/justice blocks");
            List<Item> given = new ArrayList<>();
            // Slots 30 to 35 are the six left free; the rest of the fifteen items must appear
            // among the op's dropped stacks, so 6 + 9 = 15.
            for (int slot = 30; slot < 36; slot++) {
                given.add(op.getInventory().getItem(slot).getItem());
            }
            op.dropped.forEach(stack -> given.add(stack.getItem()));
            assertEquals(15, given.size());
            assertEquals(9, op.dropped.size());
            // The handout leaves out the warrant and the work bundle but includes the warehouse
            // post's item.
            assertFalse(given.contains(BlockRegistry.WARRANT.get()));
            assertFalse(given.contains(BlockRegistry.WORK_BUNDLE.get()));
            assertTrue(given.contains(BlockRegistry.WAREHOUSE_POST_ITEM.get()));

            ServerPlayer guest = world.join("Guest", false);
            world.command(guest, "/justice blocks");
            // A non-op gets nothing: the selected slot stays empty and nothing is dropped.
            assertTrue(guest.getInventory().getSelected().isEmpty());
            assertTrue(guest.dropped.isEmpty());
        }
    }

    @Test
    void toolItemsShowTheirTooltips() {
        try (TestWorld world = new TestWorld()) {
            for (Item item : List.of(BlockRegistry.AREA_SELECTOR.get(), BlockRegistry.HANDCUFFS.get(),
                    BlockRegistry.WORK_BUNDLE.get(), BlockRegistry.WARRANT.get())) {
                List<Component> lines = new ItemStack(item).getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL);
                // At least two lines means the name plus one added line. No line may still show a
                // raw item.brivavio key.
                assertTrue(lines.size() >= 2, item.toString());
                for (Component line : lines) {
                    assertFalse(line.getString().startsWith("item.brivavio"), line.getString());
                }
            }
        }
    }
}
