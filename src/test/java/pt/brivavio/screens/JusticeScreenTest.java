/*
 * Tests the prison control JusticeScreen. An operator marks an area and a release anchor with the
 * area selector, then saves a prison; the prison and cell editors stay in create mode through
 * pushed snapshots until saved; picker choices carry into the editors; a picker falls back when
 * its player leaves; and a prisoner sees only their own countdown. Prisons and sentences are
 * mostly set up with Kit, while the selector is driven through the player's game mode. The server
 * ledger in JusticeData is checked after each save.
 */
package pt.brivavio.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.brivavio.screens.Kit.MC;
import static pt.brivavio.screens.Kit.press;
import static pt.brivavio.screens.Kit.shows;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import pt.brivavio.TestWorld;
import pt.brivavio.block.BlockRegistry;
import pt.brivavio.client.JusticeScreen;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.JusticeLedger;

/** J30: the prison control screen, for the admin and for a prisoner. */
class JusticeScreenTest {
    @Test
    void adminSavesThePrisonSelectedAndTheScreenFollows() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = world.join("Warden", true);
            // The selector goes in slot 0 so that the useItemOn calls below act with it.
            op.getInventory().setItem(0, new ItemStack(BlockRegistry.AREA_SELECTOR.get()));
            op.gameMode.useItemOn(new BlockPos(1, 63, 1));
            op.gameMode.useItemOn(new BlockPos(4, 66, 4));
            Kit.put(world, new BlockPos(-2, 63, 0), Blocks.STONE);
            // Sneaking while using the selector on the stone at (-2,63,0) marks the release anchor
            // rather than a corner.
            op.setShiftKeyDown(true);
            op.gameMode.useItemOn(new BlockPos(-2, 63, 0));
            op.setShiftKeyDown(false);
            Kit.open(world, op, BlockRegistry.PRISON_CONTROL.get());
            Screen screen = assertInstanceOf(JusticeScreen.class, MC.screen);
            // The second corner clicked shows as point B.
            assertTrue(shows("gui.brivavio.point_b", "4, 66, 4"));
            press("gui.brivavio.prisons");
            Kit.type("gui.brivavio.prison_name", "Stone Keep");
            JsonObject before = Kit.state();
            // Kit.send also checks that the action echoes the held snapshot's nonce and version.
            assertEquals("Stone Keep", Kit.send("save_prison", "gui.brivavio.save_prison").get("name").getAsString());

            JusticeLedger.Prison saved = JusticeData.get(world.server).ledger().prisons().values().iterator().next();
            assertEquals("Stone Keep", saved.name());
            // The release point is one block above the stone clicked: (-2,63,0) becomes (-2,64,0).
            assertEquals(new JusticeLedger.Point(-2, 64, 0), saved.release());
            assertSame(screen, MC.screen);
            assertTrue(Kit.texts().contains("Stone Keep") && shows("brivavio.message.saved"), Kit.texts().toString());
            Kit.closeAndIgnoreReplay(op, before);

            Kit.open(world, op, BlockRegistry.PRISON_CONTROL.get());
            // Moves the operator some 30 blocks from the control block before asking for a
            // refresh.
            op.setPos(30.5, 64, 30.5);
            press("gui.brivavio.refresh");
            // The refresh reply reports the session closed, the screen goes away, and the player's
            // last message is the session error.
            assertNull(MC.screen, "open: false closes it");
            assertEquals(Kit.t("brivavio.error.session"), TestWorld.last(op));
        }
    }

    /** The op marks corners a and b and, sneaking, the anchor above the stone put there; then a server second passes. */
    private static void select(TestWorld world, ServerPlayer op, BlockPos a, BlockPos b, BlockPos anchor) {
        op.getInventory().setItem(0, new ItemStack(BlockRegistry.AREA_SELECTOR.get()));
        // Selects slot 0 explicitly, because Kit.open leaves the empty slot 8 selected.
        op.getInventory().selected = 0;
        op.gameMode.useItemOn(a);
        op.gameMode.useItemOn(b);
        Kit.put(world, anchor, Blocks.STONE);
        op.setShiftKeyDown(true);
        op.gameMode.useItemOn(anchor);
        op.setShiftKeyDown(false);
        // One server second lets a snapshot reach the open editor, which must stay in create mode.
        world.server.tickServer(20);
    }

    @Test
    void newPrisonStaysNewThroughSnapshotsAndSaveCreatesIt() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = world.join("Warden", true);
            // One stored prison makes the editor start on an existing entry rather than a blank
            // one.
            Kit.prison(world, "Keep", 1, 1);
            Kit.open(world, op, BlockRegistry.PRISON_CONTROL.get());
            press("gui.brivavio.prisons");
            assertEquals("Keep", Kit.widget(EditBox.class, "gui.brivavio.prison_name").getValue(), "the editor shows the prison selected");
            press("gui.brivavio.new_prison");
            select(world, op, new BlockPos(-5, 63, 2), new BlockPos(-3, 65, 4), new BlockPos(-2, 63, 0));
            // The button still reads create after the snapshot, so the new-prison mode was not
            // replaced by the stored prison.
            assertTrue(shows("gui.brivavio.create_prison"), Kit.texts().toString());
            Kit.type("gui.brivavio.prison_name", "Prison D");
            // No id in the action means the server creates a prison; 2 prisons then exist, Keep
            // and Prison D.
            assertFalse(Kit.send("save_prison", "gui.brivavio.save_prison").has("id"));
            assertEquals(2, JusticeData.get(world.server).ledger().prisons().size(), Kit.texts().toString());
        }
    }

    @Test
    void newCellStaysNewThroughSnapshotsAndSaveCreatesIt() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = world.join("Warden", true);
            JusticeLedger.Prison keep = Kit.prison(world, "Keep", 1, 1);
            Kit.open(world, op, BlockRegistry.PRISON_CONTROL.get());
            press("gui.brivavio.cells");
            press("gui.brivavio.new_cell");
            // A one-block column (3,64,3)..(3,65,3), with the stone anchor just below it at
            // (3,63,3).
            select(world, op, new BlockPos(3, 64, 3), new BlockPos(3, 65, 3), new BlockPos(3, 63, 3));
            assertTrue(shows("gui.brivavio.create_cell"), Kit.texts().toString());
            Kit.type("gui.brivavio.cell_name", "Cell 2");
            assertFalse(Kit.send("save_cell", "gui.brivavio.save_cell").has("id"));
            // Keep started with one cell, so 2 means the save added a cell instead of overwriting
            // the first.
            assertEquals(2, JusticeData.get(world.server).ledger().prisons().get(keep.id()).cells().size(), Kit.texts().toString());
        }
    }

    @Test
    void pickersBringTheirEntryIntoTheEditors() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = world.join("Warden", true);
            // Keep gets two cells and Tower one, so each picker has more than one entry to choose
            // from.
            Kit.prison(world, "Keep", 1, 2);
            Kit.prison(world, "Tower", 1, 1);
            Kit.open(world, op, BlockRegistry.PRISON_CONTROL.get());
            press("gui.brivavio.sentences");
            press("Cell 1");
            press("gui.brivavio.cells");
            // A choice made in the sentences tab's cell picker is expected to carry into the cells
            // tab's editor.
            assertEquals("Cell 2", Kit.widget(EditBox.class, "gui.brivavio.cell_name").getValue());
            press("Keep");
            press("gui.brivavio.prisons");
            assertEquals("Tower", Kit.widget(EditBox.class, "gui.brivavio.prison_name").getValue());
        }
    }

    @Test
    void aSelectionThatFallsBackWhileTypingIsShown() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer op = world.join("Warden", true);
            Kit.prison(world, "Keep", 1, 1);
            Kit.open(world, op, BlockRegistry.PRISON_CONTROL.get());
            press("gui.brivavio.sentences");
            EditBox reason = Kit.widget(EditBox.class, "gui.brivavio.reason");
            // Focuses the reason box so the snapshot arrives while the player is typing.
            MC.screen.mouseClicked(reason.getX() + 2, reason.getY() + 2, 0);
            assertTrue(reason.isFocused() && Kit.labels().contains("Bob"));
            // Bob leaves the server, so the player picker loses its current choice and must fall
            // back to Warden.
            world.server.getPlayerList().remove(bob);
            world.server.tickServer(20);
            assertTrue(Kit.labels().contains("Warden") && !Kit.labels().contains("Bob"), Kit.labels().toString());
        }
    }

    @Test
    void prisonerSeesOnlyTheirSentenceCountingDown() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            // Kit stores 10 minutes as 10 × 1,200 = 12,000 ticks.
            Kit.sentence(world, Kit.prison(world, "Keep", 1, 1), bob, 10);
            Kit.open(world, bob, BlockRegistry.PRISON_CONTROL.get());
            assertTrue(shows("gui.brivavio.sentence_active") && Kit.texts().contains("Keep · Cell 1"));
            assertTrue(shows("gui.brivavio.duration_ms", 10, 0) && shows("gui.brivavio.own_status"));
            // A prisoner gets no prisons tab among the buttons.
            assertFalse(Kit.labels().contains(Kit.t("gui.brivavio.prisons")));
            // 40 ticks at 20 per second is 2 seconds, so 10:00 becomes 9:58.
            world.server.tickServer(40);
            assertTrue(shows("gui.brivavio.duration_ms", 9, 58), Kit.texts().toString());
        }
    }
}
