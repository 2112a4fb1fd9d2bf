/*
 * Runs the custody features end to end, with the test client attached to a player. A warden builds
 * a stone floor and a prison control, uses the area selector to mark corners and an anchor, and
 * opens the JusticeScreen; actions go out through JusticeNetwork.request as JSON carrying the
 * nonce and version of the latest snapshot, and the screen's next snapshot is read back. On that
 * setup the tests cover prison and cell administration, sentences served over server ticks,
 * emergency release online and offline, the prisoner's restricted view, blocked interactions and
 * NeoForge events around the prison, and the ledger file data/laws_justice.dat surviving logout,
 * stop and restart. Later steps depend on earlier ones: a cell needs a saved prison, and a
 * sentence needs both.
 */
package pt.brivavio.custody;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.brivavio.TestWorld.last;
import static pt.brivavio.TestWorld.text;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import org.junit.jupiter.api.Test;

import pt.brivavio.TestWorld;
import pt.brivavio.block.BlockRegistry;
import pt.brivavio.client.JusticeScreen;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.CourtLedger;
import pt.brivavio.domain.JusticeLedger;
import pt.brivavio.network.JusticeNetwork;

/**
 * Jobs J5 to J12. On a stone floor the prison spans (2,63,2)-(6,67,6), released at (-2,64,0); its
 * cell spans (3,63,3)-(4,65,4) with the spawn (3,64,3). The warden stands at (3.5,64,0.5) by the
 * prison control at (3,64,-1), with the client attached.
 */
class CustodyJobsTest {
    private static final BlockPos CONTROL = new BlockPos(3, 64, -1);
    /**
     * CELL is the centre of the cell's spawn block (3,64,3), and RELEASE the centre of (-2,64,0),
     * the block above the anchor clicked at (-2,63,0).
     */
    private static final Vec3 CELL = new Vec3(3.5, 64, 3.5), RELEASE = new Vec3(-1.5, 64, 0.5);

    private static ServerPlayer warden(TestWorld world) {
        ServerLevel level = world.server.overworld();
        BlockState stone = Blocks.STONE.defaultBlockState();
        // A 21 by 21 stone floor at y 63 gives every selection click below a block to hit.
        for (int x = -10; x <= 10; x++) for (int z = -10; z <= 10; z++) level.setBlockAndUpdate(new BlockPos(x, 63, z), stone);
        // The prison's and the cell's upper corners get stone blocks, since the selection clicks
        // target those exact positions.
        level.setBlockAndUpdate(new BlockPos(6, 67, 6), stone);
        level.setBlockAndUpdate(new BlockPos(4, 65, 4), stone);
        level.setBlockAndUpdate(CONTROL, BlockRegistry.PRISON_CONTROL.get().defaultBlockState());
        ServerPlayer op = world.join("Warden", true);
        op.teleportTo(3.5, 64, 0.5);
        op.getInventory().setItem(0, new ItemStack(BlockRegistry.AREA_SELECTOR.get()));
        // The client is attached to the warden, so screens and requests below act as the warden
        // until another player is attached.
        Minecraft.getInstance().attach(op);
        return op;
    }

    private static void click(ServerPlayer p, int x, int y, int z, boolean sneak) {
        // Sneaking is held only for this one click; a sneaking click with the selector sets the
        // anchor instead of a corner.
        p.setShiftKeyDown(sneak);
        p.gameMode.useItemOn(new BlockPos(x, y, z));
        p.setShiftKeyDown(false);
    }

    private static JsonObject screen() {
        // Fails the test unless the open screen is a JusticeScreen; its current state is the
        // latest snapshot from the server.
        return assertInstanceOf(JusticeScreen.class, Minecraft.getInstance().screen).currentState();
    }

    /** Sends an Action (JSON with ' for ") with the nonce and version of {@code from}; gives the next snapshot. */
    private static JsonObject send(String operation, String json, JsonObject from) {
        // Tests write JSON with single quotes inside Java strings; they are turned into double
        // quotes before parsing.
        JsonObject body = JsonParser.parseString(json.replace('\'', '"')).getAsJsonObject();
        body.add("nonce", from.get("nonce"));
        // Taking the nonce and version from an older snapshot makes the server refuse the action
        // as stale.
        body.add("version", from.get("version"));
        JusticeNetwork.request(operation, body);
        return screen();
    }

    private static JsonObject send(String operation, String json) {
        // Uses the current screen's snapshot, so the action passes the version check unless a test
        // supplies an older one.
        return send(operation, json, screen());
    }

    private static String error(JsonObject snapshot) {
        // An empty string stands for a snapshot with no error.
        return snapshot.has("error") ? snapshot.get("error").getAsString() : "";
    }

    private static void select(ServerPlayer op, boolean prison) {
        // For the prison the corners are (2,63,2) and (6,67,6) with the anchor at (-2,63,0); for
        // the cell the corners are (3,63,3) and (4,65,4), and the sneaking click at (3,63,3) sets
        // its spawn.
        click(op, prison ? 2 : 3, 63, prison ? 2 : 3, false);
        click(op, prison ? 6 : 4, prison ? 67 : 65, prison ? 6 : 4, false);
        click(op, prison ? -2 : 3, 63, prison ? 0 : 3, true);
    }

    /** Opens the control and saves the prison and its cell; gives their ids. */
    private static String[] build(ServerPlayer op) {
        // Opening the control first is what puts the JusticeScreen up for the sends that follow.
        op.gameMode.useItemOn(CONTROL);
        select(op, true);
        // The new prison is the first and only entry in the snapshot's prisons array.
        String prison = send("save_prison", "{'name':'Keep'}").getAsJsonArray("prisons").get(0).getAsJsonObject().get("id").getAsString();
        select(op, false);
        // The cell is saved under that prison with room for two inmates.
        JsonObject cell = send("save_cell", "{'prison':'" + prison + "','name':'C1','capacity':2}").getAsJsonArray("prisons")
                .get(0).getAsJsonObject().getAsJsonArray("cells").get(0).getAsJsonObject();
        return new String[] {prison, cell.get("id").getAsString()};
    }

    private static JsonObject sentence(ServerPlayer who, String[] ids, int minutes) {
        // Minutes convert to ticks at 1_200 per minute: one minute is served as 1_200 ticks, and
        // ten leave 12_000 - 5 after five ticks.
        return send("sentence", "{'player':'" + who.getUUID() + "','prison':'" + ids[0] + "','cell':'" + ids[1]
                + "','minutes':" + minutes + ",'reason':'Theft'}");
    }

    private static JsonObject release(ServerPlayer who) {
        return send("release", "{'player':'" + who.getUUID() + "','reason':'Amnesty'}");
    }

    private static JusticeLedger ledger(TestWorld world) {
        return JusticeData.get(world.server).ledger();
    }

    private static void assertAt(Vec3 expected, ServerPlayer p) {
        assertEquals(expected, p.position(), p.toString());
    }

    private static boolean notified(ServerPlayer p, String key) {
        // A notification arrives as the translated title, a colon and space, then the translated
        // key text.
        return p.messages.stream().anyMatch(m -> m.getString().equals(text("brivavio.notification.title") + ": " + text(key)));
    }

    private static InteractionResult use(ServerPlayer p, net.minecraft.world.item.Item item) {
        p.getInventory().setItem(0, new ItemStack(item));
        // Puts the item in slot 0 and uses it in the main hand, returning the interaction result.
        return p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    @Test
    void areaSelectorSetsCornersAndAnchorForOpsOnly() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = warden(world);
            op.gameMode.useItemOn(CONTROL);
            select(op, true);
            // The last three chat lines echo the two corners and the anchor; the anchor reads
            // (-2,64,0), one above the clicked floor block.
            assertEquals(List.of(text("brivavio.selection.first", 2, 63, 2), text("brivavio.selection.second", 6, 67, 6),
                    text("brivavio.selection.anchor", -2, 64, 0)), op.messages.subList(op.messages.size() - 3, op.messages.size())
                    .stream().map(m -> m.getString()).toList());
            click(op, 3, 63, 3, false);
            // A new first-corner click restarts the pair, so only corner a and the anchor remain;
            // the dimension field is dropped before comparing.
            assertEquals("{'a':{'x':3,'y':63,'z':3},'anchor':{'x':-2,'y':64,'z':0}}".replace('\'', '"'),
                    screen().getAsJsonObject("selection").toString().replace("\"dimension\":\"minecraft:overworld\",", ""));
            click(op, 10, 63, 10, false);
            // With (3,63,3) as the first corner, (10,63,10) as the second is refused with the
            // selection error.
            assertEquals(text("brivavio.error.selection"), last(op));

            ServerPlayer guest = world.join("Guest", false);
            guest.getInventory().setItem(0, new ItemStack(BlockRegistry.AREA_SELECTOR.get()));
            click(guest, 0, 63, 0, false);
            // A non-op using the selector gets the permission error.
            assertEquals(text("brivavio.error.permission"), last(guest));
        }
    }

    @Test
    void prisonAdministrationSavesEditsAndRemoves() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = warden(world);
            BlockState lock = BlockRegistry.REINFORCED_LOCK.get().defaultBlockState();
            world.server.overworld().setBlockAndUpdate(new BlockPos(3, 64, -9), lock);
            op.gameMode.useItemOn(new BlockPos(3, 64, -9), Direction.NORTH);
            // A reinforced lock far from the control opens no screen, while one next to the
            // control at (4,64,-1) does.
            assertNull(Minecraft.getInstance().screen);
            world.server.overworld().setBlockAndUpdate(new BlockPos(4, 64, -1), lock);
            op.gameMode.useItemOn(new BlockPos(4, 64, -1), Direction.NORTH);
            // This snapshot is kept so a later action can be sent with its outdated version.
            JsonObject first = screen();

            // No area has been selected in this test yet, so saving fails with selection.
            assertEquals("brivavio.error.selection", error(send("save_prison", "{'name':'Keep'}")));
            select(op, true);
            // An anchor at (4,63,4) lies inside the prison area and is refused as a release point.
            click(op, 4, 63, 4, true);
            assertEquals("brivavio.error.release_point", error(send("save_prison", "{'name':'Keep'}")));
            click(op, -2, 63, 0, true);
            JsonObject saved = send("save_prison", "{'name':'Keep'}");
            assertEquals("brivavio.message.saved", saved.get("message").getAsString());
            // Sending with the first snapshot's version after a save is refused as stale, and no
            // twin prison is created.
            assertEquals("brivavio.error.stale", error(send("save_prison", "{'name':'Twin'}", first)));
            String prison = saved.getAsJsonArray("prisons").get(0).getAsJsonObject().get("id").getAsString();

            select(op, false);
            // Capacity 17 is refused as a bad request; 16 is the largest accepted.
            assertEquals("brivavio.error.request", error(send("save_cell", "{'prison':'" + prison + "','name':'C1','capacity':17}")));
            send("save_cell", "{'prison':'" + prison + "','name':'C1','capacity':16}");
            select(op, true);
            send("save_prison", "{'id':'" + prison + "','name':'Stone Keep'}");
            JusticeLedger.Prison stored = ledger(world).prisons().get(UUID.fromString(prison));
            // The prison save, the cell save and the rename bring the prison to revision 3; the
            // rename keeps the cell and its capacity.
            assertEquals(List.of("Stone Keep", 3L, 16), List.of(stored.name(), stored.revision(), stored.cells().getFirst().capacity()));

            ServerPlayer convict = world.join("Convict", false);
            sentence(convict, new String[] {prison, stored.cells().getFirst().id().toString()}, 5);
            // A prison holding an inmate cannot be removed; after the release its cell and then
            // the prison itself can be.
            assertEquals("brivavio.error.prison_active", error(send("remove_prison", "{'prison':'" + prison + "'}")));
            release(convict);
            send("remove_cell", "{'prison':'" + prison + "','cell':'" + stored.cells().getFirst().id() + "'}");
            assertTrue(ledger(world).prisons().get(stored.id()).cells().isEmpty());
            assertEquals(0, send("remove_prison", "{'prison':'" + prison + "'}").getAsJsonArray("prisons").size());
            assertTrue(ledger(world).prisons().isEmpty());
        }
    }

    @Test
    void sentenceIsServedContainedAndCompleted() {
        try (TestWorld world = new TestWorld()) {
            String[] ids = build(warden(world));
            ServerPlayer convict = world.join("Convict", false);
            assertEquals("brivavio.message.sentenced", sentence(convict, ids, 1).get("message").getAsString());
            // Sentencing moves the convict to the cell spawn at once and notifies them.
            assertAt(CELL, convict);
            assertTrue(notified(convict, "brivavio.notification.sentenced"));

            world.server.tickServer(20);
            // Each server tick adds one served tick.
            assertEquals(20, ledger(world).active().get(convict.getUUID()).servedTicks());
            convict.teleportTo(0.5, 64, 0.5);
            world.server.tickServer();
            // A convict moved out of the cell is pulled back at the next tick.
            assertAt(CELL, convict);

            // 20 ticks, plus 1, plus 1_179 make 1_200, exactly the one-minute sentence.
            world.server.tickServer(1_200 - 21);
            JusticeLedger.Decision done = ledger(world).history().getLast();
            // Completion is recorded in the history as COMPLETED with the full 1_200 ticks, and
            // the convict goes to the release point.
            assertEquals(List.of(JusticeLedger.COMPLETED, 1_200L), List.of(done.action(), done.servedTicks()));
            assertTrue(ledger(world).active().isEmpty());
            assertAt(RELEASE, convict);
            assertTrue(notified(convict, "brivavio.notification.released"));
        }
    }

    @Test
    void emergencyReleaseMovesOnlineNowAndOfflineAtLogin() {
        try (TestWorld world = new TestWorld()) {
            String[] ids = build(warden(world));
            ServerPlayer online = world.join("Online", false), offline = world.join("Offline", false);
            sentence(online, ids, 10);
            sentence(offline, ids, 10);
            // This convict is offline when released, which is what the second half checks.
            world.server.getPlayerList().remove(offline);

            assertEquals("brivavio.message.released", release(online).get("message").getAsString());
            assertAt(RELEASE, online);
            release(offline);
            assertTrue(ledger(world).active().isEmpty());
            // The offline release still clears the active entry and is recorded as
            // EMERGENCY_RELEASE, but the move waits in pendingReleases.
            assertEquals(JusticeLedger.EMERGENCY_RELEASE, ledger(world).history().getLast().action());
            assertTrue(JusticeData.get(world.server).pendingReleases().containsKey(offline.getUUID()));

            ServerPlayer back = world.join("Offline", false);
            // On login the pending move is carried out and consumed.
            assertAt(RELEASE, back);
            assertTrue(notified(back, "brivavio.notification.released"));
            assertTrue(JusticeData.get(world.server).pendingReleases().isEmpty());
        }
    }

    @Test
    void prisonerSeesOnlyOwnPrisonAndSentence() {
        try (TestWorld world = new TestWorld()) {
            String[] ids = build(warden(world));
            ServerPlayer convict = world.join("Convict", false);
            sentence(convict, ids, 10);
            Minecraft.getInstance().detach();
            // The client now acts as the convict, so the next screen shows a prisoner's view.
            Minecraft.getInstance().attach(convict);
            world.server.tickServer(5);
            // An empty-handed convict using the control from the south opens the screen.
            convict.gameMode.useItemOn(CONTROL, Direction.SOUTH);
            JsonObject view = screen();
            assertFalse(view.get("admin").getAsBoolean());
            JsonObject prison = view.getAsJsonArray("prisons").get(0).getAsJsonObject();
            // A prisoner sees only these four fields of their prison, and its cells, the player
            // lists, history and selection come back empty.
            assertEquals(List.of("id", "name", "dimension", "cells"), List.copyOf(prison.keySet()));
            assertEquals(0, prison.getAsJsonArray("cells").size() + view.getAsJsonArray("players").size() + view.getAsJsonArray("active").size()
                    + view.getAsJsonArray("history").size() + view.getAsJsonObject("selection").size());
            // Ten minutes are 12_000 ticks; five ticks served leave 11_995.
            assertEquals(12_000 - 5, view.getAsJsonObject("self").get("remainingTicks").getAsLong());
            assertEquals("C1", view.getAsJsonObject("self").get("cellName").getAsString());
        }
    }

    @Test
    void prisonersAreBoundAndPrisonsProtected() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = warden(world);
            String[] ids = build(op);
            ServerLevel level = world.server.overworld();
            BlockState door = BlockRegistry.PRISON_DOOR.get().defaultBlockState();
            // The door at (3,64,5) and `inside` lie within the prison area (2..6 on x and z);
            // `plain` lies outside it.
            BlockPos doorPos = new BlockPos(3, 64, 5), plain = new BlockPos(-5, 63, -5), inside = new BlockPos(5, 63, 5);
            level.setBlockAndUpdate(doorPos, door);
            level.setBlockAndUpdate(doorPos.above(), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
            ServerPlayer convict = world.join("Convict", false);
            sentence(convict, ids, 10);

            // The convict cannot break the cell floor.
            assertFalse(convict.gameMode.destroyBlock(new BlockPos(3, 63, 3)));
            // Sneaking at the control skips its use and places the stone: the place event refuses it.
            convict.getInventory().setItem(0, new ItemStack(Items.STONE));
            convict.setShiftKeyDown(true);
            assertEquals(InteractionResult.FAIL, convict.gameMode.useItemOn(CONTROL, Direction.UP));
            convict.setShiftKeyDown(false);
            // The stone did not land on top of the control.
            assertTrue(level.isEmptyBlock(CONTROL.above()));
            assertEquals(InteractionResult.FAIL, convict.gameMode.useItemOn(doorPos, Direction.NORTH));
            // The convict's use of the door fails and it stays closed.
            assertFalse(level.getBlockState(doorPos).getValue(DoorBlock.OPEN));
            // A water bucket and an ender pearl are both refused while held in custody.
            assertEquals(List.of(InteractionResult.FAIL, InteractionResult.FAIL), List.of(use(convict, Items.WATER_BUCKET), use(convict, Items.ENDER_PEARL)));
            convict.getInventory().setItem(0, ItemStack.EMPTY);
            // Use of the control with an empty hand still works for the convict.
            assertEquals(InteractionResult.CONSUME, convict.gameMode.useItemOn(CONTROL, Direction.SOUTH));
            op.getInventory().setItem(0, ItemStack.EMPTY);
            op.gameMode.useItemOn(doorPos, Direction.NORTH);
            // The warden, with an empty hand, opens the same door.
            assertTrue(level.getBlockState(doorPos.above()).getValue(DoorBlock.OPEN));

            // A handcuffed suspect (an executed warrant, the warden escorting) is held the same way.
            ServerPlayer suspect = world.join("Suspect", false);
            long now = System.currentTimeMillis();
            var warrant = new CourtLedger.Warrant(UUID.randomUUID(), suspect.getUUID(), "Suspect", op.getUUID(), "Warden",
                    CourtLedger.ADMIN_EMERGENCY, "Escape", now - 1_000, now + 60_000, CourtLedger.EXECUTED, "");
            var restraint = new CourtLedger.Restraint(suspect.getUUID(), op.getUUID(), warrant.id(), "minecraft:overworld",
                    new JusticeLedger.Point(0, 64, 0), now - 1_000, now + 60_000);
            JusticeData.get(world.server).replaceCourt(CourtLedger.restore(new CourtLedger.State(Map.of(),
                    Map.of(warrant.id(), warrant), Map.of(suspect.getUUID(), restraint))));
            suspect.gameMode.useItemOn(doorPos, Direction.NORTH);
            // Unlike the convict, the restrained suspect opens the prison door, yet cannot break a
            // block outside the prison or throw a pearl.
            assertTrue(level.getBlockState(doorPos).getValue(DoorBlock.OPEN));
            assertFalse(suspect.gameMode.destroyBlock(plain));
            assertEquals(InteractionResult.FAIL, use(suspect, Items.ENDER_PEARL));

            // An explosion keeps only `plain` in its list; the block inside the prison and the
            // control are taken out.
            assertEquals(List.of(plain), NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, List.of(plain, inside, CONTROL))).getAffectedBlocks());
            BlockPos piston = new BlockPos(0, 64, 4);
            for (Direction side : List.of(Direction.EAST, Direction.WEST)) {
                // The piston at (0,64,4) pushing east would move its block from (1,64,4) to
                // (2,64,4), inside the prison, so that push is cancelled; pushing west stays
                // outside.
                assertEquals(side == Direction.EAST, NeoForge.EVENT_BUS.post(new PistonEvent.Pre(level, piston, side, PistonEvent.PistonMoveType.EXTEND,
                        new PistonEvent.StructureResolver(true, List.of(piston.relative(side)), List.of()))).isCanceled());
            }
            // A sticky piston facing west pulls a hook of slime blocks east; its end moves into the area.
            List<BlockPos> slime = List.of(new BlockPos(-1, 64, 4), new BlockPos(-1, 64, 5), new BlockPos(0, 64, 5), new BlockPos(1, 64, 5));
            assertTrue(NeoForge.EVENT_BUS.post(new PistonEvent.Pre(level, new BlockPos(1, 64, 4), Direction.WEST, PistonEvent.PistonMoveType.RETRACT,
                    new PistonEvent.StructureResolver(true, slime, List.of()))).isCanceled());
            for (BlockPos at : List.of(inside, plain)) {
                // Fluid turning into a block is cancelled inside the prison and allowed outside
                // it.
                assertEquals(at == inside, NeoForge.EVENT_BUS.post(new BlockEvent.FluidPlaceBlockEvent(level, at, Blocks.STONE.defaultBlockState())).isCanceled());
            }
        }
    }

    @Test
    void ledgerSurvivesRestartInItsFile() {
        Path folder;
        try (TestWorld world = new TestWorld()) {
            // The folder outlives the first world so the second world can load from it.
            folder = world.folder;
            sentence(world.join("Convict", false), build(warden(world)), 10);
            world.server.tickServer(30);
        }
        // The file is read directly, apart from any running world, to compare with what the
        // restarted world loads.
        JusticeLedger read = JusticeData.read(folder.resolve("data/laws_justice.dat"));
        try (TestWorld world = new TestWorld(folder)) {
            JusticeLedger ledger = ledger(world);
            assertEquals(List.of(read.prisons(), read.active()), List.of(ledger.prisons(), ledger.active()));
            assertEquals("Keep", ledger.prisons().values().iterator().next().name());
            // The 30 ticks served before shutdown survive the restart.
            assertEquals(30, ledger.active().values().iterator().next().servedTicks());
        }
    }

    @Test
    void loginHooksContainAndLogoutAndStopFlush() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = warden(world);
            ServerPlayer convict = world.join("Convict", false);
            sentence(convict, build(op), 10);
            // A respawned convict comes back in the cell, not at the world spawn.
            ServerPlayer reborn = world.server.getPlayerList().respawn(convict, false);
            assertAt(CELL, reborn);
            reborn.teleportTo(world.server.getLevel(Level.NETHER), 0.5, 64, 0.5, 0, 0);
            // The convict's teleport to the Nether is undone and they stay in the overworld cell.
            assertEquals(Level.OVERWORLD, reborn.level().dimension());
            assertAt(CELL, reborn);

            world.server.tickServer(42);
            Path file = world.folder.resolve("data/laws_justice.dat");
            world.server.getPlayerList().remove(reborn);
            // Logging out writes the ledger to the file, so the 42 served ticks can be read from
            // disk at once.
            assertEquals(42, JusticeData.read(file).active().get(reborn.getUUID()).servedTicks());
            ServerPlayer back = world.join("Convict", false);
            assertAt(CELL, back);
            // Another 8 ticks bring the served total to 50.
            world.server.tickServer(8);

            // The warden's session closed at logout, though the new warden stands within reach.
            world.server.getPlayerList().remove(op);
            ServerPlayer again = world.join("Warden", true);
            Minecraft.getInstance().attach(again);
            JusticeNetwork.request("refresh", new JsonObject());
            // The warden's old session ended at logout, so a refresh from the rejoined warden is
            // refused with the session error.
            assertEquals(text("brivavio.error.session"), last(again));
            JusticeData before = JusticeData.get(world.server);
            world.server.stopServer();
            // Stopping the server flushes the 50 ticks to disk, and JusticeData.get afterwards
            // returns a different instance.
            assertEquals(50, JusticeData.read(file).active().get(back.getUUID()).servedTicks());
            assertNotSame(before, JusticeData.get(world.server));
        }
    }
}
