/*
 * Declares the mod's blocks and their placeable items as deferred entries in two registers for the
 * "brivavio" namespace, and connects both registers to the mod event bus. Each block takes its
 * settings from metalProperties, and some blocks replace the sound. Each block item's supplier
 * fetches its block through get(), so an item can be built only after the block registry has been
 * filled. The seven work stations share one block class and differ only by the kind string that
 * the station helper passes on. register must run during mod setup, before the registry events
 * fire, or none of these entries will exist.
 */
package pt.brivavio.block;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import pt.brivavio.item.AreaSelectorItem;
import pt.brivavio.item.HandcuffsItem;
import pt.brivavio.item.WarrantItem;
import pt.brivavio.item.WorkBundleItem;

/**
 * Holds every block and item of the "brivavio" namespace. Entries are only suppliers until
 * register(bus) hands both registers to the event bus.
 */
public final class BlockRegistry {
    /**
     * Blocks and items go into separate registers. NeoForge fills the block registry before the
     * item registry, which is why the item suppliers below can call get() on their blocks.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("brivavio");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("brivavio");

    /**
     * The door uses the same hard, piston-proof metal properties as the bars and the lock. Its
     * item further down is a DoubleHighBlockItem because a door is two blocks tall.
     */
    public static final DeferredBlock<PrisonDoorBlock> PRISON_DOOR = BLOCKS.register(
            "prison_door",
            () -> new PrisonDoorBlock(metalProperties())
    );

    public static final DeferredBlock<PrisonBarsBlock> PRISON_BARS = BLOCKS.register(
            "prison_bars",
            () -> new PrisonBarsBlock(metalProperties())
    );

    public static final DeferredBlock<ReinforcedLockBlock> REINFORCED_LOCK = BLOCKS.register(
            "reinforced_lock",
            () -> new ReinforcedLockBlock(metalProperties())
    );

    /**
     * Calling sound() on the shared properties replaces the METAL sound, because the last setting
     * wins; every other setting stays the same.
     */
    public static final DeferredBlock<PrisonControlBlock> PRISON_CONTROL = BLOCKS.register(
            "prison_control",
            () -> new PrisonControlBlock(metalProperties().sound(net.minecraft.world.level.block.SoundType.DEEPSLATE))
    );

    public static final DeferredBlock<RegisterBookBlock> REGISTER_BOOK = BLOCKS.register(
            "register_book",
            () -> new RegisterBookBlock(metalProperties().sound(net.minecraft.world.level.block.SoundType.WOOD))
    );

    /**
     * This supplier runs only when the item registry is filled, and by then REGISTER_BOOK.get()
     * already returns the constructed block.
     */
    public static final DeferredItem<BlockItem> REGISTER_BOOK_ITEM = ITEMS.register(
            "register_book",
            () -> new BlockItem(REGISTER_BOOK.get(), new Item.Properties())
    );

    public static final DeferredBlock<JusticeDeskBlock> JUSTICE_DESK = BLOCKS.register(
            "justice_desk",
            () -> new JusticeDeskBlock(metalProperties().sound(net.minecraft.world.level.block.SoundType.WOOD))
    );

    /**
     * DoubleHighBlockItem places the upper half of the door along with the lower half.
     */
    public static final DeferredItem<DoubleHighBlockItem> PRISON_DOOR_ITEM = ITEMS.register(
            "prison_door",
            () -> new DoubleHighBlockItem(PRISON_DOOR.get(), new Item.Properties())
    );

    public static final DeferredItem<BlockItem> PRISON_BARS_ITEM = ITEMS.register(
            "prison_bars",
            () -> new BlockItem(PRISON_BARS.get(), new Item.Properties())
    );

    public static final DeferredItem<BlockItem> REINFORCED_LOCK_ITEM = ITEMS.register(
            "reinforced_lock",
            () -> new BlockItem(REINFORCED_LOCK.get(), new Item.Properties())
    );

    public static final DeferredItem<BlockItem> PRISON_CONTROL_ITEM = ITEMS.register(
            "prison_control",
            () -> new BlockItem(PRISON_CONTROL.get(), new Item.Properties())
    );

    /**
     * stacksTo(1) limits a stack to a single item. The handcuffs, warrant and work bundle entries
     * below use the same limit.
     */
    public static final DeferredItem<AreaSelectorItem> AREA_SELECTOR = ITEMS.register(
            "area_selector",
            () -> new AreaSelectorItem(new Item.Properties().stacksTo(1))
    );

    public static final DeferredItem<BlockItem> JUSTICE_DESK_ITEM = ITEMS.register(
            "justice_desk",
            () -> new BlockItem(JUSTICE_DESK.get(), new Item.Properties())
    );

    public static final DeferredItem<HandcuffsItem> HANDCUFFS = ITEMS.register(
            "handcuffs",
            () -> new HandcuffsItem(new Item.Properties().stacksTo(1))
    );

    public static final DeferredItem<WarrantItem> WARRANT = ITEMS.register(
            "warrant",
            () -> new WarrantItem(new Item.Properties().stacksTo(1))
    );

    /**
     * The second argument is the kind that WorkStationBlock stores and uses to pick its shape.
     * Only BOARD, DELIVERY and WORKSHOP have their own shapes, so MINE, FARM, YARD and WAREHOUSE
     * all get the default two-box shape.
     */
    public static final DeferredBlock<WorkStationBlock> WORK_BOARD = station("work_board", "BOARD");
    public static final DeferredBlock<WorkStationBlock> DELIVERY_BOX = station("delivery_box", "DELIVERY");
    public static final DeferredBlock<WorkStationBlock> MINING_POST = station("mining_post", "MINE");
    public static final DeferredBlock<WorkStationBlock> AGRICULTURAL_POST = station("agricultural_post", "FARM");
    public static final DeferredBlock<WorkStationBlock> WORKSHOP_TABLE = station("workshop_table", "WORKSHOP");
    public static final DeferredBlock<WorkStationBlock> MAINTENANCE_POST = station("maintenance_post", "YARD");
    public static final DeferredBlock<WorkStationBlock> WAREHOUSE_POST = station("warehouse_post", "WAREHOUSE");
    /**
     * Each station item is registered under the same name as its block, so the item and block ids
     * match.
     */
    public static final DeferredItem<BlockItem> WORK_BOARD_ITEM = stationItem("work_board", WORK_BOARD);
    public static final DeferredItem<BlockItem> DELIVERY_BOX_ITEM = stationItem("delivery_box", DELIVERY_BOX);
    public static final DeferredItem<BlockItem> MINING_POST_ITEM = stationItem("mining_post", MINING_POST);
    public static final DeferredItem<BlockItem> AGRICULTURAL_POST_ITEM = stationItem("agricultural_post", AGRICULTURAL_POST);
    public static final DeferredItem<BlockItem> WORKSHOP_TABLE_ITEM = stationItem("workshop_table", WORKSHOP_TABLE);
    public static final DeferredItem<BlockItem> MAINTENANCE_POST_ITEM = stationItem("maintenance_post", MAINTENANCE_POST);
    public static final DeferredItem<BlockItem> WAREHOUSE_POST_ITEM = stationItem("warehouse_post", WAREHOUSE_POST);
    public static final DeferredItem<WorkBundleItem> WORK_BUNDLE = ITEMS.register(
            "work_bundle",
            () -> new WorkBundleItem(new Item.Properties().stacksTo(1)));

    /**
     * Registers a WorkStationBlock under name. The supplier captures kind and passes it to the
     * constructor when the registry event creates the block.
     */
    private static DeferredBlock<WorkStationBlock> station(String name, String kind) {
        return BLOCKS.register(name, () -> new WorkStationBlock(metalProperties().sound(net.minecraft.world.level.block.SoundType.WOOD), kind));
    }

    /**
     * Takes the DeferredBlock handle rather than the block itself, because the block does not
     * exist yet when this runs during class initialisation. The block.get() call waits inside the
     * supplier.
     */
    private static DeferredItem<BlockItem> stationItem(String name, DeferredBlock<WorkStationBlock> block) {
        return ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    private BlockRegistry() {
    }

    /**
     * Builds a new Properties on every call, so a caller can change the sound without affecting
     * other blocks. Destroy time is 6.0 and explosion resistance is 3,600,000. Drops need the
     * correct tool, noOcclusion stops the block from hiding the faces of neighbouring blocks, and
     * PushReaction.BLOCK stops pistons from moving it.
     */
    private static BlockBehaviour.Properties metalProperties() {
        return BlockBehaviour.Properties.of()
                .strength(6.0F, 3_600_000.0F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK);
    }

    /**
     * Call this once from the mod constructor with the mod event bus. Each register subscribes to
     * that bus and adds its entries when the matching registry event fires.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
