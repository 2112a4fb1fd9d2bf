// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, and a few a job needs
// (a log, dirt, water and lava), registered under their vanilla ids.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.PushReaction;

public final class Blocks
{
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(2.0F, 6.0F)));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().strength(3.0F, 6.0F)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(Properties.of().strength(3.5F, 6.0F)));
    public static final Block ANDESITE = register("andesite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIORITE = register("diorite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block GRANITE = register("granite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F, 0.5F)));
    public static final Block FARMLAND = register("farmland", new Block(Properties.of().strength(0.6F, 0.6F)));
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().strength(2.0F, 2.0F)));
    public static final Block IRON_ORE = register("iron_ore", new Block(Properties.of().strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(Properties.of().strength(4.5F, 3.0F)));
    public static final Block COAL_ORE = register("coal_ore", new Block(Properties.of().strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block(Properties.of().strength(4.5F, 3.0F)));
    /**
     * A plain Block here, unlike the game's magma, cactus and campfire block classes, so none of
     * their contact damage or other behaviour applies.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().strength(0.5F, 0.5F)));
    public static final Block CACTUS = register("cactus", new Block(Properties.of().strength(0.4F, 0.4F).pushReaction(PushReaction.DESTROY)));
    public static final Block CAMPFIRE = register("campfire", new Block(Properties.of().strength(2.0F, 2.0F)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(Properties.of().strength(2.0F, 2.0F)));
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.of().noCollission().pushReaction(PushReaction.DESTROY)));
    /**
     * A plain Block with a liquid property here, not the game's liquid block, so the water never
     * flows or spreads.
     */
    public static final Block WATER = register("water", new Block(Properties.of().liquid("water").pushReaction(PushReaction.DESTROY)));
    public static final Block LAVA = register("lava", new Block(Properties.of().liquid("lava").pushReaction(PushReaction.DESTROY)));

    static
    {
        BuiltInRegistries.BLOCK.bindTag(BlockTags.LOGS, OAK_LOG);
    }

    private Blocks()
    {
    }

    private static Block register(String id, Block block)
    {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), block);
    }

    /** Loads the class, which registers every vanilla block. */
    public static void bootstrap()
    {
    }
}
