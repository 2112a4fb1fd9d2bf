/*
 * Entry point that registers the justice and work blocks, a creative tab and network payloads,
 * then routes server game events into static services (JusticeService, CourtService, WorkService,
 * MoneySettlement, FinanceService). Block breaking, placing and right-clicking give WorkService
 * the first chance to handle the action; JusticeService then decides whether the player may
 * proceed. Explosions, pistons and fluids are stopped from changing blocks in protected areas.
 * Every server tick and the server stop fan out to all five services in a fixed order. Login,
 * respawn and dimension change all run the same three-service refresh.
 */
package pt.brivavio;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import pt.brivavio.block.BlockRegistry;
import pt.brivavio.block.JusticeDeskBlock;
import pt.brivavio.block.PrisonBarsBlock;
import pt.brivavio.block.PrisonControlBlock;
import pt.brivavio.block.PrisonDoorBlock;
import pt.brivavio.block.RegisterBookBlock;
import pt.brivavio.block.ReinforcedLockBlock;
import pt.brivavio.block.WorkStationBlock;
import pt.brivavio.network.JusticeNetwork;
import pt.brivavio.service.CourtService;
import pt.brivavio.service.FinanceService;
import pt.brivavio.service.JusticeService;
import pt.brivavio.service.MoneySettlement;
import pt.brivavio.service.WorkService;

/**
 * The loader builds this class once and passes the mod event bus to the constructor.
 */
@Mod(BrivaVioMod.ID)
public final class BrivaVioMod
{
    /**
     * Namespace for every registry entry and translation key, so changing it renames all
     * registered content.
     */
    public static final String ID = "brivavio";
    /**
     * Tabs queued here only reach the game once TABS.register(bus) runs in the constructor.
     */
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);

    /**
     * Runs on class load, before the constructor, so the tab is queued before TABS is attached to
     * the bus.
     */
    static
    {
        // The icon and displayItems lambdas run only when the tab contents are built, by which
        // point the registry entries behind each get() exist.
        TABS.register("laws_justice", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.brivavio"))
                .icon(() -> new ItemStack(BlockRegistry.PRISON_CONTROL_ITEM.get()))
                .displayItems((parameters, out) ->
                {
                    out.accept(BlockRegistry.PRISON_DOOR_ITEM.get());
                    out.accept(BlockRegistry.PRISON_BARS_ITEM.get());
                    out.accept(BlockRegistry.REINFORCED_LOCK_ITEM.get());
                    out.accept(BlockRegistry.PRISON_CONTROL_ITEM.get());
                    out.accept(BlockRegistry.AREA_SELECTOR.get());
                    out.accept(BlockRegistry.JUSTICE_DESK_ITEM.get());
                    out.accept(BlockRegistry.REGISTER_BOOK_ITEM.get());
                    out.accept(BlockRegistry.HANDCUFFS.get());
                    out.accept(BlockRegistry.WARRANT.get());
                    // Work station items go between the warrant and the work bundle, which sets
                    // their order in the tab.
                    for(var item : workItems()) out.accept(item);
                    out.accept(BlockRegistry.WORK_BUNDLE.get());
                }).build());
    }

    /**
     * Shared by the creative tab and the /justice blocks command so both list the same work
     * stations; it builds a new list on each call because get() must be resolved after
     * registration.
     */
    private static java.util.List<net.minecraft.world.item.Item> workItems()
    {
        return java.util.List.of(BlockRegistry.WORK_BOARD_ITEM.get(), BlockRegistry.DELIVERY_BOX_ITEM.get(),
                BlockRegistry.MINING_POST_ITEM.get(), BlockRegistry.AGRICULTURAL_POST_ITEM.get(),
                BlockRegistry.WORKSHOP_TABLE_ITEM.get(), BlockRegistry.MAINTENANCE_POST_ITEM.get(),
                BlockRegistry.WAREHOUSE_POST_ITEM.get());
    }

    /**
     * Registration and payload listeners go on the mod bus, while gameplay listeners go on the
     * global NeoForge bus; addListener picks the event type from each method's parameter type.
     */
    public BrivaVioMod(IEventBus bus)
    {
        BlockRegistry.register(bus);
        TABS.register(bus);
        bus.addListener(JusticeNetwork::register);
        NeoForge.EVENT_BUS.addListener(BrivaVioMod::commands);
        NeoForge.EVENT_BUS.addListener(BrivaVioMod::login);
        NeoForge.EVENT_BUS.addListener(BrivaVioMod::logout);
        NeoForge.EVENT_BUS.addListener(BrivaVioMod::respawn);
        NeoForge.EVENT_BUS.addListener(BrivaVioMod::dimension);
        NeoForge.EVENT_BUS.addListener(BrivaVioMod::tick);
        NeoForge.EVENT_BUS.addListener(BrivaVioMod::stopped);
        NeoForge.EVENT_BUS.addListener(BrivaVioMod::breakBlock);
        NeoForge.EVENT_BUS.addListener(BrivaVioMod::placeBlock);
        NeoForge.EVENT_BUS.addListener(BrivaVioMod::interact);
        NeoForge.EVENT_BUS.addListener(BrivaVioMod::item);
        NeoForge.EVENT_BUS.addListener(BrivaVioMod::explosion);
        NeoForge.EVENT_BUS.addListener(BrivaVioMod::piston);
        NeoForge.EVENT_BUS.addListener(BrivaVioMod::fluid);
    }

    private static void commands(RegisterCommandsEvent event)
    {
        // Bare /justice sends the help text; returning 1 reports one success to Brigadier.
        event.getDispatcher().register(Commands.literal("justice").executes(context ->
        {
            context.getSource().sendSuccess(() -> Component.translatable("brivavio.command.help"), false);
            return 1;
        }).then(Commands.literal("blocks").requires(source -> source.hasPermission(2)).executes(context ->
        {
            // Give the executing player one of each mod block; drop what does not fit
            var p = context.getSource().getPlayerOrException();
            // getPlayerOrException throws when the source is not a player, such as the console,
            // and Brigadier turns that into a command error.
            for(var item : java.util.stream.Stream.concat(java.util.List.of(BlockRegistry.PRISON_DOOR_ITEM.get(),
                    BlockRegistry.PRISON_BARS_ITEM.get(), BlockRegistry.REINFORCED_LOCK_ITEM.get(),
                    BlockRegistry.PRISON_CONTROL_ITEM.get(), BlockRegistry.AREA_SELECTOR.get(),
                    BlockRegistry.JUSTICE_DESK_ITEM.get(), BlockRegistry.REGISTER_BOOK_ITEM.get(),
                    BlockRegistry.HANDCUFFS.get()).stream(), workItems().stream()).toList())
            {
                var stack = new ItemStack(item);
                // Inventory.add shrinks the stack by what it stored and returns false when some is
                // left, so only the remainder is dropped.
                if(!p.getInventory().add(stack)) p.drop(stack, false);
            }
            return 1;
        })));
    }

    /**
     * The instanceof check limits the refresh to server-side players.
     */
    private static void login(PlayerEvent.PlayerLoggedInEvent e)
    {
        if(e.getEntity() instanceof ServerPlayer p)
        {
            JusticeService.login(p);
            CourtService.login(p);
            MoneySettlement.login(p);
        }
    }

    /**
     * Teardown runs Finance, Work, Court, then Justice, a different order from login.
     */
    private static void logout(PlayerEvent.PlayerLoggedOutEvent e)
    {
        if(e.getEntity() instanceof ServerPlayer p)
        {
            FinanceService.logout(p);
            WorkService.logout(p);
            CourtService.logout(p);
            JusticeService.logout(p);
        }
    }

    /**
     * A respawn creates a new player entity, so the login refresh runs again for it.
     */
    private static void respawn(PlayerEvent.PlayerRespawnEvent e)
    {
        if(e.getEntity() instanceof ServerPlayer p)
        {
            JusticeService.login(p);
            CourtService.login(p);
            MoneySettlement.login(p);
        }
    }

    /**
     * Changing dimension moves the player to another level, so the same refresh as login is
     * repeated.
     */
    private static void dimension(PlayerEvent.PlayerChangedDimensionEvent e)
    {
        if(e.getEntity() instanceof ServerPlayer p)
        {
            JusticeService.login(p);
            CourtService.login(p);
            MoneySettlement.login(p);
        }
    }

    /**
     * Post fires after the server has ticked its levels; the services run in this order on every
     * tick.
     */
    private static void tick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e)
    {
        JusticeService.tick(e.getServer());
        CourtService.tick(e.getServer());
        WorkService.tick(e.getServer());
        MoneySettlement.tick(e.getServer());
        FinanceService.tick(e.getServer());
    }

    /**
     * Stop runs roughly in reverse of the tick order, starting with MoneySettlement and ending
     * with JusticeService.
     */
    private static void stopped(ServerStoppedEvent e)
    {
        MoneySettlement.stop(e.getServer());
        FinanceService.stop(e.getServer());
        WorkService.stop(e.getServer());
        CourtService.stop(e.getServer());
        JusticeService.stop(e.getServer());
    }

    /**
     * Non-server players are ignored, so breaks without a ServerPlayer pass through untouched.
     */
    private static void breakBlock(BlockEvent.BreakEvent e)
    {
        if(e.getPlayer() instanceof ServerPlayer p)
        {
            // When WorkService treats the break as a harvest, the real break is cancelled so the
            // block stays, and the justice check is skipped.
            if(WorkService.harvest(p, e.getPos()))
            {
                e.setCanceled(true);
                return;
            }
            // WorkService.destroyed hears only about breaks that JusticeService allows.
            if(!JusticeService.canBreak(p, e.getPos()))
            {
                e.setCanceled(true);
            }
            else WorkService.destroyed(p, e.getPos());
        }
    }

    private static void placeBlock(BlockEvent.EntityPlaceEvent e)
    {
        if(e.getEntity() instanceof ServerPlayer p)
        {
            // Starts from the clicked position; a multi-place is then allowed only if every
            // replaced position also passes.
            var allow = JusticeService.canPlace(p, e.getPos());
            // For example, if one of two positions fails canPlace, allow becomes false and neither
            // position is placed.
            if(e instanceof BlockEvent.EntityMultiPlaceEvent multi)
            {
                allow = allow && multi.getReplacedBlockSnapshots().stream()
                        .allMatch(snapshot -> JusticeService.canPlace(p, snapshot.getPos()));
            }
            if(!allow) e.setCanceled(true);
            else
            {
                // Placement is reported to WorkService only after the whole placement has been
                // allowed.
                WorkService.placed(p, e.getPos());
                if(e instanceof BlockEvent.EntityMultiPlaceEvent multi)
                {
                    for(var snapshot : multi.getReplacedBlockSnapshots()) WorkService.placed(p, snapshot.getPos());
                }
            }
        }
    }

    /**
     * A cleaning action takes priority over the justice check and skips it.
     */
    private static void interact(PlayerInteractEvent.RightClickBlock e)
    {
        if(e.getEntity() instanceof ServerPlayer p)
        {
            // The event fires once per hand, so limiting cleaning to the main hand stops it from
            // running twice on one click.
            if(e.getHand() == InteractionHand.MAIN_HAND && WorkService.clean(p, e.getPos()))
            {
                e.setCanceled(true);
                // SUCCESS tells the game the click was used up by the cleaning, not refused.
                e.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
            if(!JusticeService.canInteract(p, e.getPos()))
            {
                e.setCanceled(true);
                // FAIL marks the click as refused, so nothing further happens for that
                // interaction.
                e.setCancellationResult(InteractionResult.FAIL);
            }
        }
    }

    // Prisoners and restricted players may not use buckets or teleporting items
    private static void item(PlayerInteractEvent.RightClickItem e)
    {
        // The powder snow bucket is checked on its own because it does not extend BucketItem; the
        // ender pearl and chorus fruit are the teleporting items.
        if(e.getEntity() instanceof ServerPlayer p &&
                (JusticeService.imprisoned(p) || CourtService.restricted(p)) &&
                (e.getItemStack().getItem() instanceof BucketItem || e.getItemStack().is(net.minecraft.world.item.Items.POWDER_SNOW_BUCKET)
                        || e.getItemStack().is(net.minecraft.world.item.Items.ENDER_PEARL)
                        || e.getItemStack().is(net.minecraft.world.item.Items.CHORUS_FRUIT)))
        {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    // Explosions spare protected areas and all justice blocks
    private static void explosion(ExplosionEvent.Detonate e)
    {
        // Removing positions from the affected list keeps those blocks intact while the explosion
        // still goes off.
        if(e.getLevel() instanceof ServerLevel level)
        {
            e.getAffectedBlocks().removeIf(pos -> JusticeService.protectedArea(level, pos) ||
                    e.getLevel().getBlockState(pos).getBlock() instanceof PrisonDoorBlock ||
                    e.getLevel().getBlockState(pos).getBlock() instanceof PrisonControlBlock ||
                    e.getLevel().getBlockState(pos).getBlock() instanceof PrisonBarsBlock ||
                    e.getLevel().getBlockState(pos).getBlock() instanceof ReinforcedLockBlock ||
                    e.getLevel().getBlockState(pos).getBlock() instanceof JusticeDeskBlock ||
                    e.getLevel().getBlockState(pos).getBlock() instanceof WorkStationBlock ||
                    e.getLevel().getBlockState(pos).getBlock() instanceof RegisterBookBlock);
        }
    }

    private static void piston(PistonEvent.Pre e)
    {
        if(e.getLevel() instanceof ServerLevel level)
        {
            // Both the piston block and the cell in front of its face are checked, even when the
            // structure cannot be resolved.
            var protectedBlock = JusticeService.protectedArea(level, e.getPos()) || JusticeService.protectedArea(level, e.getFaceOffsetPos());
            var resolver = e.getStructureHelper();
            // Without a structure helper only those two positions decide, and when resolve() fails
            // the moved blocks are not checked either.
            if(resolver != null)
            {
                if(resolver.resolve())
                {
                    // Each moved block is checked at its current and destination position; a
                    // retracting piston pulls it against its facing. Blocks the move would destroy
                    // are checked in place.
                    protectedBlock = protectedBlock || resolver.getToPush().stream().anyMatch(p ->
                                    JusticeService.protectedArea(level, p) || JusticeService.protectedArea(level,
                                            p.relative(e.getPistonMoveType().isExtend ? e.getDirection() : e.getDirection().getOpposite())))
                            || resolver.getToDestroy().stream().anyMatch(p -> JusticeService.protectedArea(level, p));
                }
            }
            // Cancelling Pre stops the whole piston move, not single blocks.
            if(protectedBlock) e.setCanceled(true);
        }
    }

    /**
     * Covers fluids turning a cell into a block, such as lava meeting water, inside a protected
     * area.
     */
    private static void fluid(BlockEvent.FluidPlaceBlockEvent e)
    {
        if(e.getLevel() instanceof ServerLevel level && JusticeService.protectedArea(level, e.getPos()))
        {
            e.setCanceled(true);
        }
    }
}
