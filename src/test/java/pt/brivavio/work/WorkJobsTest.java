/*
 * Runs the work system end to end in a live test world. The Prison fixture builds a prison, one
 * cell, a work board and a sentenced inmate through the same requests the screens send. Each case
 * then places blocks, makes zones, accepts tasks and checks the WorkLedger held by JusticeData.
 * Every request goes through act, which opens the block's screen on the client, copies that
 * screen's nonce and version into the body and reads back any error key. For that reason the
 * acting player must stand within reach of the block before each call.
 */
package pt.brivavio.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

import pt.brivavio.TestWorld;
import pt.brivavio.block.BlockRegistry;
import pt.brivavio.client.JusticeScreen;
import pt.brivavio.client.WorkScreen;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.JusticeLedger;
import pt.brivavio.domain.WorkLedger;
import pt.brivavio.network.JusticeNetwork;

/** Jobs J26 to J29: the work board, tasks, gathering, and production with delivery. */
class WorkJobsTest {
    /**
     * The op sends every request from one block south of BOARD, so CONTROL must stay within reach
     * of that spot as well.
     */
    private static final BlockPos CONTROL = at(0, 64, -3), BOARD = at(-2, 64, 0);

    /** A prison (-6..6) released at (9,64,0), its cell, a board and Inmate sentenced, made by the op. */
    private static final class Prison implements AutoCloseable {
        /**
         * Each Prison owns its own TestWorld and closes it in close, so cases use it in
         * try-with-resources.
         */
        final TestWorld world = new TestWorld();
        /**
         * Field initialisers run in order, so the world exists before the op joins; inmate is
         * assigned later in the constructor, once the prison and cell exist.
         */
        final ServerPlayer op = world.join("Warden", true), inmate;
        final UUID prison;

        /**
         * Stone is put at the two spots later clicked as anchors. The prison is saved from a
         * selection anchored at the release point, a one-place cell is saved inside it, and only
         * then does Inmate join and get sentenced for the given minutes.
         */
        Prison(int minutes) {
            set(at(-5, 63, -5), Blocks.STONE.defaultBlockState());
            set(at(9, 63, 0), Blocks.STONE.defaultBlockState());
            set(CONTROL, BlockRegistry.PRISON_CONTROL.get().defaultBlockState());
            place(BlockRegistry.WORK_BOARD_ITEM.get(), BOARD);
            select(at(-6, 62, -6), at(6, 70, 6), at(9, 63, 0));
            ok(op, CONTROL, "save_prison", json("name", "Keep"));
            // The world holds only this prison, so the first key of the prisons map is its id.
            prison = data().ledger().prisons().keySet().iterator().next();
            select(at(-6, 64, -6), at(-4, 66, -4), at(-5, 63, -5));
            ok(op, CONTROL, "save_cell", json("prison", prison, "name", "Cell", "capacity", 1));
            inmate = world.join("Inmate", false);
            // getFirst is enough because the prison was just given its single cell.
            UUID cell = data().ledger().prisons().get(prison).cells().getFirst().id();
            ok(op, CONTROL, "sentence", json("player", inmate.getUUID(), "prison", prison, "cell", cell, "minutes", minutes, "reason", "Theft"));
            // Slot 8 becomes the inmate's selected slot, so tools given by hold go there and slot
            // 0 stays free for the work bundle that later checks read.
            inmate.getInventory().selected = 8;
        }

        JusticeData data() {
            return JusticeData.get(world.server);
        }

        WorkLedger work() {
            return data().work();
        }

        WorkLedger.Job job() {
            return work().active(inmate.getUUID());
        }

        void set(BlockPos pos, BlockState state) {
            world.server.overworld().setBlockAndUpdate(pos, state);
        }

        BlockState block(BlockPos pos) {
            return world.server.overworld().getBlockState(pos);
        }

        void tick(int ticks) {
            // Advances the server by the given count; timed production and cleaning are checked
            // against these counts.
            world.server.tickServer(ticks);
        }

        /** The op clicks both corners (and the anchor, sneaking) with the area selector. */
        void select(BlockPos first, BlockPos second, BlockPos anchor) {
            // When an anchor is given it is clicked last, after both corners.
            hold(op, BlockRegistry.AREA_SELECTOR.get());
            for (BlockPos pos : anchor == null ? new BlockPos[]{first, second} : new BlockPos[]{first, second, anchor}) {
                // Sneaking is on only while the anchor is clicked, which is how the anchor click
                // differs from the corner clicks.
                op.setShiftKeyDown(pos == anchor);
                // The op stands on top of each clicked block so the block is within reach.
                op.teleportTo(pos.getX() + .5, pos.getY() + 1, pos.getZ() + .5);
                op.gameMode.useItemOn(pos, Direction.UP);
            }
            // Sneaking is switched off again so later clicks by the op are plain.
            op.setShiftKeyDown(false);
        }

        /** The op places a block from its hand, as the game places it. */
        void place(Item item, BlockPos pos) {
            hold(op, item);
            op.teleportTo(pos.getX() + .5, pos.getY() + 1, pos.getZ() + .5);
            // Using the item on the block below, on its top face, puts the new block at pos
            // itself.
            op.gameMode.useItemOn(pos.below(), Direction.UP);
        }

        /** Sends an Action with the nonce and version of the screen the block opened; gives its error. */
        String act(ServerPlayer player, BlockPos block, String operation, JsonObject body) {
            // The screen must be opened first, because the nonce and version are read from its
            // current state.
            open(player, block);
            JsonObject state = state();
            body.addProperty("nonce", state.get("nonce").getAsString());
            body.addProperty("version", state.get("version").getAsLong());
            JusticeNetwork.request(operation, body);
            // The state is read again after the request; an empty string means it has no error
            // key.
            state = state();
            return state.has("error") ? state.get("error").getAsString() : "";
        }

        void open(ServerPlayer player, BlockPos block) {
            // Only the op is moved, always beside the board; callers must place the inmate
            // themselves.
            if (player == op) go(op, BOARD.getX(), BOARD.getZ() + 1);
            Minecraft client = Minecraft.getInstance();
            // The client is switched to this player only when it currently belongs to someone
            // else.
            if (client.player != player) {
                client.detach();
                client.attach(player);
            }
            player.gameMode.useItemOn(block, Direction.NORTH);
        }

        void ok(ServerPlayer player, BlockPos block, String operation, JsonObject body) {
            // The operation name is the assertion message, so a failing step names itself.
            assertEquals("", act(player, block, operation, body), operation);
        }

        /** A zone made at the board from the op's selection, then commissioned. */
        UUID zone(String name, String type, BlockPos first, BlockPos second) {
            select(first, second, null);
            ok(op, BOARD, "work_zone", json("name", name, "type", type, "prison", prison));
            // Zones are found by name, so each case gives its zones distinct names; a missing one
            // makes orElseThrow fail.
            UUID id = work().zones().values().stream().filter(z -> z.name().equals(name)).findFirst().orElseThrow().id();
            // Commissioning right after creation makes the blocks already inside the zone its
            // ready nodes.
            ok(op, BOARD, "work_commission", json("zone", id));
            return id;
        }

        void accept(String kind, UUID zone) {
            // The inmate stands where the op stands, one block south of the board, before
            // accepting.
            go(inmate, BOARD.getX(), BOARD.getZ() + 1);
            ok(inmate, BOARD, "work_accept", json("zone", zone, "kind", kind));
        }

        @Override
        public void close() {
            world.close();
        }
    }

    private static BlockPos at(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    private static JsonObject state() {
        // Reads from whichever of the two screens is open; any other screen makes the cast throw.
        return Minecraft.getInstance().screen instanceof WorkScreen work ? work.currentState()
                : ((JusticeScreen) Minecraft.getInstance().screen).currentState();
    }

    private static void hold(ServerPlayer player, Item item) {
        // Overwrites the selected slot, which for the inmate the constructor set to 8.
        player.getInventory().setItem(player.getInventory().selected, new ItemStack(item));
    }

    private static void go(ServerPlayer player, int x, int z) {
        player.teleportTo(x + .5, 64, z + .5);
    }

    /**
     * Arguments alternate key and value, as in json("kind", "MINING", "quantity", 5). Numbers stay
     * numeric and anything else, such as a UUID, becomes its toString; an odd count throws on the
     * missing value.
     */
    private static JsonObject json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Number number) object.addProperty((String) pairs[i], number);
            else object.addProperty((String) pairs[i], pairs[i + 1].toString());
        }
        return object;
    }

    private static int bundles(ServerPlayer player) {
        // Counts bundles in every slot, so a duplicate given anywhere would raise the count.
        return player.getInventory().countItem(BlockRegistry.WORK_BUNDLE.get());
    }

    @Test
    void boardMakesZonesCommissionsAndPolicy() {
        // The constructor argument is the sentence length in minutes.
        try (Prison p = new Prison(10)) {
            p.set(at(3, 64, -5), Blocks.STONE.defaultBlockState());
            p.set(at(5, 65, -5), Blocks.COBBLESTONE.defaultBlockState());
            UUID mine = p.zone("Quarry", "MINE", at(2, 64, -6), at(6, 65, -2));
            assertEquals(p.prison, p.work().zones().get(mine).prison());
            // The stone and the cobblestone set inside the quarry bounds become its two nodes.
            assertEquals(2, p.work().nodes().size());
            // The board's state reports both nodes as ready for the first and only zone.
            assertEquals(2, state().getAsJsonArray("zones").get(0).getAsJsonObject().get("readyNodes").getAsInt());

            // A selection reaching out of the prison makes no zone.
            p.select(at(2, 64, 2), at(8, 65, 4), null);
            // The selection runs to x 8 while the prison ends at x 6, so no zone is made.
            assertEquals("brivavio.error.work_zone", p.act(p.op, BOARD, "work_zone", json("name", "Out", "type", "YARD", "prison", p.prison)));

            p.ok(p.op, BOARD, "work_policy", json("kind", "FARMING", "quantity", 5, "minutes", 3, "percent", 40));
            assertEquals(40, p.work().rules().maximumPercent());
            // 3 minutes are stored as 3 × 1 200 = 3 600 ticks.
            assertEquals(new WorkLedger.Rule("FARMING", 5, 3_600), p.work().rules().rule("FARMING"));
        }
    }

    @Test
    void prisonerAcceptsRecoversAndCancelsATask() {
        try (Prison p = new Prison(10)) {
            UUID mine = p.zone("Quarry", "MINE", at(2, 64, -6), at(6, 65, -2));
            // The op is not serving a sentence, so accepting fails with work_prisoner.
            assertEquals("brivavio.error.work_prisoner", p.act(p.op, BOARD, "work_accept", json("zone", mine, "kind", "MINING")));

            // The prisoner presses Accept on the board's screen.
            go(p.inmate, BOARD.getX(), BOARD.getZ() + 1);
            // The inmate opens the board's screen, and its Accept button is found by its
            // translated label and pressed.
            p.open(p.inmate, BOARD);
            String accept = TestWorld.text("gui.brivavio.work.accept");
            Minecraft.getInstance().screen.children().stream().filter(w -> w.getMessage().getString().equals(accept))
                    .map(AbstractButton.class::cast).findFirst().orElseThrow().onPress();
            WorkLedger.Job job = p.job();
            assertEquals(mine, job.zone());
            // The job is tied to the id of the inmate's active sentence.
            assertEquals(p.data().ledger().active().get(p.inmate.getUUID()).id(), job.sentence());
            ItemStack bundle = p.inmate.getInventory().getItem(0);
            assertTrue(bundle.is(BlockRegistry.WORK_BUNDLE.get()));
            // The bundle in slot 0 carries the job id under the brivavio_work custom data key.
            assertEquals(job.id().toString(), bundle.get(DataComponents.CUSTOM_DATA).copyTag().getString("brivavio_work"));

            // A lost bundle is given again, never twice.
            p.inmate.getInventory().setItem(0, ItemStack.EMPTY);
            p.ok(p.inmate, BOARD, "work_recover", json());
            // After recovery the screen state reports that the inmate holds a bundle.
            assertTrue(state().get("bundle").getAsBoolean());
            p.ok(p.inmate, BOARD, "work_recover", json());
            // The second recover, made while the bundle is held, still succeeds but leaves one
            // bundle.
            assertEquals(1, bundles(p.inmate));

            // Cancelling takes the bundle away and ends the active job, but the job stays in the
            // ledger as CANCELLED.
            p.ok(p.inmate, BOARD, "work_cancel", json());
            assertEquals(0, bundles(p.inmate));
            assertNull(p.job());
            assertEquals(WorkLedger.CANCELLED, p.work().jobs().get(job.id()).status());
            // With no active job there is nothing to recover.
            assertEquals("brivavio.error.work_missing", p.act(p.inmate, BOARD, "work_recover", json()));
        }
    }

    @Test
    void gatheringTakesReadyNodesWithTheRightTool() {
        try (Prison p = new Prison(10)) {
            BlockState stone = Blocks.STONE.defaultBlockState();
            CropBlock wheat = (CropBlock) Blocks.WHEAT;
            // Each block lies inside the zone made for it below: stones in the quarry, wheat in
            // the field, the ores and the table in the forge, and the floor in the yard.
            BlockPos stone1 = at(3, 64, -5), stone2 = at(5, 64, -5), ripe = at(-1, 64, -5), green = at(1, 64, -5),
                    iron = at(3, 64, 4), coal = at(5, 64, 4), table = at(4, 64, 6), floor = at(-2, 64, 4);
            p.set(stone1, stone);
            p.set(stone2, stone);
            p.set(floor, stone);
            p.set(ripe, wheat.getStateForAge(7));
            p.set(green, wheat.getStateForAge(3));
            p.set(iron, Blocks.IRON_ORE.defaultBlockState());
            p.set(coal, Blocks.COAL_ORE.defaultBlockState());
            p.place(BlockRegistry.WORKSHOP_TABLE_ITEM.get(), table);
            UUID mine = p.zone("Quarry", "MINE", at(2, 64, -6), at(6, 65, -2));
            UUID farm = p.zone("Field", "FARM", at(-3, 64, -6), at(1, 65, -2));
            UUID shop = p.zone("Forge", "WORKSHOP", at(2, 64, 2), at(6, 65, 6));
            UUID yard = p.zone("Yard", "YARD", at(-6, 64, 2), at(0, 65, 6));

            // The op breaking a node spends it; a survival op placing on it makes it refillable,
            // and the next commission makes it ready under the same id.
            UUID node = p.work().nodeAt("minecraft:overworld", new JusticeLedger.Point(5, 64, -5)).id();
            // The op breaks stone2 outside any job, so nothing is credited, yet the node is spent.
            p.op.gameMode.destroyBlock(stone2);
            assertEquals("SPENT", p.work().nodes().get(node).state());
            p.place(Items.STONE, stone2);
            assertEquals("REFILLABLE", p.work().nodes().get(node).state());
            p.ok(p.op, BOARD, "work_commission", json("zone", mine));
            assertEquals("READY", p.work().nodes().get(node).state());

            // Mining: stone broken with a pickaxe is taken and wears the pickaxe; with an axe, nothing.
            p.accept("MINING", mine);
            // Slot 8 now holds the pickaxe, and the inmate stands inside the quarry within reach
            // of both stones.
            hold(p.inmate, Items.IRON_PICKAXE);
            go(p.inmate, 4, -4);
            p.inmate.gameMode.destroyBlock(stone1);
            assertTrue(p.block(stone1).isAir());
            // One point of damage shows the break wore the pickaxe.
            assertEquals(1, p.inmate.getMainHandItem().getDamageValue());
            assertEquals(1, p.job().output());
            hold(p.inmate, Items.IRON_AXE);
            // With an axe the break is refused: the stone stays in place and the output stays at
            // 1.
            p.inmate.gameMode.destroyBlock(stone2);
            assertTrue(p.block(stone2).is(Blocks.STONE));
            assertEquals(1, p.job().output());
            p.ok(p.inmate, BOARD, "work_cancel", json());

            // Farming: only ripe wheat, replanted.
            p.accept("FARMING", farm);
            // The green wheat, at age 3, is left as it was, while the ripe wheat is harvested and
            // replanted at age 0.
            go(p.inmate, -1, -3);
            p.inmate.gameMode.destroyBlock(green);
            p.inmate.gameMode.destroyBlock(ripe);
            assertEquals(3, wheat.getAge(p.block(green)));
            assertEquals(0, wheat.getAge(p.block(ripe)));
            assertEquals(1, p.job().output());
            p.ok(p.inmate, BOARD, "work_cancel", json());

            // Smithing: iron and coal with a pickaxe, then 80 ticks at the workshop table.
            p.accept("SMITHING", shop);
            hold(p.inmate, Items.IRON_PICKAXE);
            go(p.inmate, 4, 3);
            p.inmate.gameMode.destroyBlock(iron);
            p.inmate.gameMode.destroyBlock(coal);
            assertTrue(p.block(coal).isAir());
            // The iron ore counts as one raw item, and the coal ore adds 8 fuel.
            assertEquals(1, p.job().raw());
            assertEquals(8, p.job().fuel());
            // Production starts at the table and completes at 80 ticks, so 79 ticks still show no
            // output.
            p.ok(p.inmate, table, "work_produce", json());
            p.tick(79);
            assertEquals(0, p.job().output());
            p.tick(1);
            assertEquals(1, p.job().output());
            p.ok(p.inmate, BOARD, "work_cancel", json());

            // Cleaning: a brush on an exposed block for 40 ticks.
            p.accept("CLEANING", yard);
            // Using the brush on the exposed floor block starts a clean that completes after 40
            // ticks.
            hold(p.inmate, Items.BRUSH);
            go(p.inmate, -2, 3);
            p.inmate.gameMode.useItemOn(floor, Direction.UP);
            p.tick(39);
            assertEquals(0, p.job().output());
            p.tick(1);
            assertEquals(1, p.job().output());
            // The clean costs the brush one point of wear.
            assertEquals(1, p.inmate.getMainHandItem().getDamageValue());
        }
    }

    @Test
    void workshopTransportAndDeliveryShortenAndEndTheSentence() {
        // A one-minute sentence is 1 200 ticks, so the 50 % cap set below allows 600 ticks.
        try (Prison p = new Prison(1)) {
            // The posts stand ten blocks apart at x -5 and 5, and the second delivery box sits
            // between them at x 0, all inside the store zone.
            BlockPos log = at(3, 64, -5), table = at(3, 64, -3), box = at(5, 64, -3), west = at(-5, 64, 5),
                    east = at(5, 64, 5), gate = at(0, 64, 5);
            p.set(log, Blocks.OAK_LOG.defaultBlockState());
            p.place(BlockRegistry.WORKSHOP_TABLE_ITEM.get(), table);
            p.place(BlockRegistry.DELIVERY_BOX_ITEM.get(), box);
            p.place(BlockRegistry.WAREHOUSE_POST_ITEM.get(), west);
            p.place(BlockRegistry.WAREHOUSE_POST_ITEM.get(), east);
            p.place(BlockRegistry.DELIVERY_BOX_ITEM.get(), gate);
            UUID shop = p.zone("Sawmill", "WORKSHOP", at(2, 64, -6), at(6, 65, -2));
            UUID store = p.zone("Store", "WAREHOUSE", at(-6, 64, 2), at(6, 65, 6));
            // Carpentry asks for 4 items, so a single log fills the job; the 60-minute reward far
            // exceeds the cap.
            p.ok(p.op, BOARD, "work_policy", json("kind", "CARPENTRY", "quantity", 4, "minutes", 60, "percent", 50));

            // Carpentry: a log broken with an axe; 40 ticks of production give four.
            p.accept("CARPENTRY", shop);
            hold(p.inmate, Items.IRON_AXE);
            go(p.inmate, 4, -4);
            p.inmate.gameMode.destroyBlock(log);
            assertEquals(1, p.job().raw());
            assertEquals(1, p.inmate.getMainHandItem().getDamageValue());
            p.ok(p.inmate, table, "work_produce", json());
            p.tick(39);
            assertEquals(0, p.job().output());
            p.tick(1);
            // One log gives four output after 40 ticks, exactly the quantity of 4.
            assertEquals(4, p.job().output());

            // Delivery needs the bundle, and reduces within the 50 % cap: 600 of the 1200 ticks.
            p.inmate.getInventory().setItem(0, ItemStack.EMPTY);
            // Without the bundle in the inventory, delivery is refused.
            assertEquals("brivavio.error.work_bundle", p.act(p.inmate, box, "work_deliver", json()));
            // Recovery works at the delivery box as well as at the board.
            p.ok(p.inmate, box, "work_recover", json());
            p.ok(p.inmate, box, "work_deliver", json());
            JusticeLedger.Sentence sentence = p.data().ledger().active().get(p.inmate.getUUID());
            // The 60-minute reward is cut to 600 ticks, half of the 1 200-tick sentence, and the
            // same amount is recorded as the sentence's credit.
            assertEquals(600, sentence.reductionTicks());
            assertEquals(600, p.work().credits().get(sentence.id()).ticks());
            // Delivery takes the bundle away.
            assertEquals(0, bundles(p.inmate));
            // The credit already fills the 50 % cap, so no further task can be accepted.
            assertEquals("brivavio.error.work_cap", p.act(p.inmate, BOARD, "work_accept", json("zone", store, "kind", "TRANSPORT")));

            // Transport between posts ten blocks apart; its delivery takes the rest of the sentence.
            p.ok(p.op, BOARD, "work_policy", json("kind", "TRANSPORT", "quantity", 2, "minutes", 60, "percent", 100));
            // Raising the cap to 100 % makes accepting possible again, and transport now asks for
            // 2 items.
            p.accept("TRANSPORT", store);
            go(p.inmate, -5, 4);
            // One cargo at each post, ten blocks apart, gives the two output the job needs.
            p.ok(p.inmate, west, "work_cargo", json());
            go(p.inmate, 5, 4);
            p.ok(p.inmate, east, "work_cargo", json());
            assertEquals(2, p.job().output());
            // The remaining time is read before delivery, because the sentence ends with it.
            long left = p.data().ledger().active().get(p.inmate.getUUID()).remainingTicks();
            go(p.inmate, 0, 4);
            p.ok(p.inmate, gate, "work_deliver", json());
            // The credit grows by exactly the remaining time, which is smaller than the 60-minute
            // reward.
            assertEquals(600 + left, p.work().credits().get(sentence.id()).ticks());
            // The sentence is no longer active, and the last history entry is COMPLETED.
            assertNull(p.data().ledger().active().get(p.inmate.getUUID()));
            assertEquals(JusticeLedger.COMPLETED, p.data().ledger().history().getLast().action());
            p.tick(1);
            // One tick later the inmate stands at the prison's release point.
            assertEquals(at(9, 64, 0), p.inmate.blockPosition());
        }
    }
}
