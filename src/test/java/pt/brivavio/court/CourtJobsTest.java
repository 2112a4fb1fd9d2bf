/*
 * Tests the court desk end to end: filing and hearing cases, convicting into a prison cell or
 * fining, issuing and reading warrant papers, refusing bad requests, and handcuffing. Players
 * reach the desk through desk(), which attaches the client to them and right-clicks the block. act
 * then sends Actions carrying the open screen's nonce and version. Assertions check both the
 * screen state the client holds and the ledgers in JusticeData.
 */
package pt.brivavio.court;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.brivavio.TestWorld.act;

import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import pt.brivavio.TestWorld;
import pt.brivavio.block.BlockRegistry;
import pt.brivavio.client.CourtScreen;
import pt.brivavio.client.FinanceScreen;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.CourtLedger;
import pt.brivavio.domain.FinanceLedger;
import pt.brivavio.domain.JusticeLedger;
import pt.brivavio.network.JusticeNetwork;

/** Jobs J13 to J16: cases, verdicts, warrants with their paper, handcuffs. */
class CourtJobsTest {
    /**
     * Every test places and uses the desk here.
     */
    static final BlockPos DESK = new BlockPos(0, 64, 2);

    /** Places the desk (once) and right-clicks it as the player, with the client attached to them. */
    static void desk(TestWorld world, ServerPlayer player) {
        // The block is set only when missing, so repeated calls within one test reuse the same
        // desk.
        if (!world.server.overworld().getBlockState(DESK).is(BlockRegistry.JUSTICE_DESK.get())) {
            world.server.overworld().setBlockAndUpdate(DESK, BlockRegistry.JUSTICE_DESK.get().defaultBlockState());
        }
        // Attaching before the click makes the screen the server opens appear on this player's
        // client, where state() and act read it.
        Minecraft.getInstance().attach(player);
        player.gameMode.useItemOn(DESK, Direction.NORTH);
    }

    /** The snapshot the attached client's court screen holds. */
    static JsonObject state() {
        // Fails the test unless the open screen is the court screen; reading a warrant paper opens
        // it too.
        return assertInstanceOf(CourtScreen.class, Minecraft.getInstance().screen).currentState();
    }

    /** Sends an Action from the attached client with the screen's nonce and version; gives the new state. */
    static String error(JsonObject state) {
        // Throws if the state has no error entry, so each call also asserts that the request was
        // refused.
        return state.get("error").getAsString();
    }

    static CourtLedger court(TestWorld world) {
        return JusticeData.get(world.server).court();
    }

    /** Files a case by the complainant against the accused and has the judge hear it; gives its id. */
    static UUID heardCase(TestWorld world, ServerPlayer complainant, ServerPlayer accused, ServerPlayer judge) {
        desk(world, complainant);
        act("court_file", "accused", accused.getUUID(), "accusation", "Took the bread");
        // Picks the first OPEN case in the ledger. That is the one just filed, as long as earlier
        // cases in the test have left OPEN.
        UUID id = court(world).cases().values().stream().filter(c -> c.status().equals("OPEN")).findFirst().orElseThrow().id();
        desk(world, judge);
        act("court_hear", "case", id);
        return id;
    }

    /** A prison at x,z 10..20 with one cell (spawn 12,64,12 on stone); gives {prison, cell}. */
    static UUID[] prison(TestWorld world) {
        String dim = "minecraft:overworld";
        // Stone under the cell spawn 12,64,12; convicting into this cell needs ground there, as
        // the cell_spawn refusal shows once it is removed.
        world.server.overworld().setBlockAndUpdate(new BlockPos(12, 63, 12), Blocks.STONE.defaultBlockState());
        // The cell spans x and z 11..13 and y 63..66, inside the prison's 10..20 by 60..70.
        JusticeLedger.Cell cell = new JusticeLedger.Cell(UUID.randomUUID(), "Cell A",
                new JusticeLedger.Area(dim, new JusticeLedger.Point(11, 63, 11), new JusticeLedger.Point(13, 66, 13)),
                new JusticeLedger.Point(12, 64, 12), 2);
        JusticeLedger.Prison prison = new JusticeLedger.Prison(UUID.randomUUID(), "Keep",
                new JusticeLedger.Area(dim, new JusticeLedger.Point(10, 60, 10), new JusticeLedger.Point(20, 70, 20)),
                new JusticeLedger.Point(5, 64, 5), List.of(cell), 0);
        JusticeData data = JusticeData.get(world.server);
        // putPrison returns a ledger, which replace installs in the world's JusticeData.
        data.replace(data.ledger().putPrison(prison));
        return new UUID[] {prison.id(), cell.id()};
    }

    @Test
    void casesAreFiledWithEvidenceHeardAndAcquitted() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer alice = world.join("Alice", false);
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer judge = world.join("Judge", true);
            desk(world, alice);
            // The complainant is no op, so the view is not a judge's.
            assertFalse(state().get("judge").getAsBoolean());
            JsonObject filed = act("court_file", "accused", bob.getUUID(), "accusation", "Took the bread");
            assertEquals("brivavio.message.case_filed", filed.get("message").getAsString());
            JsonObject row = filed.getAsJsonArray("cases").get(0).getAsJsonObject();
            assertEquals("OPEN", row.get("status").getAsString());
            UUID id = UUID.fromString(row.get("id").getAsString());
            // The complainant adds the evidence; its author name is checked at the end.
            act("court_evidence", "case", id, "text", "The baker saw it");
            // A citizen cannot hear the case.
            assertEquals("brivavio.error.court_authority", error(act("court_hear", "case", id)));

            desk(world, judge);
            // With no council in play, the op judges under ADMIN_EMERGENCY.
            assertEquals("ADMIN_EMERGENCY", state().get("authorityKind").getAsString());
            act("court_hear", "case", id);
            assertEquals("HEARING", court(world).cases().get(id).status());
            // Acquitting a HEARING case answers court_saved and records the judge's UUID and the
            // authority on the file.
            assertEquals("brivavio.message.court_saved", act("court_acquit", "case", id, "reason", "No proof").get("message").getAsString());
            CourtLedger.CaseFile file = court(world).cases().get(id);
            assertEquals("ACQUITTED", file.status());
            assertEquals("Alice", file.evidence().getFirst().authorName());
            assertEquals(judge.getUUID().toString(), file.judge());
            assertEquals("ADMIN_EMERGENCY", file.authorityKind());
        }
    }

    @Test
    void verdictsSendTheAccusedToACellOrFineThem() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer alice = world.join("Alice", false);
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer judge = world.join("Judge", true);
            UUID[] keep = prison(world);
            UUID first = heardCase(world, alice, bob, judge);
            // 10 minutes become 12,000 ticks at 20 ticks a second (10 × 60 × 20).
            JsonObject after = act("court_convict", "case", first, "prison", keep[0], "cell", keep[1], "minutes", 10, "reason", "Theft");
            assertEquals("brivavio.message.court_decided", after.get("message").getAsString());
            JusticeLedger.Sentence sentence = JusticeData.get(world.server).ledger().active().get(bob.getUUID());
            assertEquals(12_000L, sentence.originalTicks());
            assertEquals(keep[1], sentence.cell());
            CourtLedger.CaseFile convicted = court(world).cases().get(first);
            assertEquals("CONVICTED", convicted.status());
            assertEquals(sentence.id().toString(), convicted.sentence());
            // The accused now stands on the cell's spawn point, and the case refers to the
            // sentence by its id.
            assertEquals(new BlockPos(12, 64, 12), bob.blockPosition());
            // endsWith is used because the chat line carries the notification title before the
            // body.
            assertTrue(TestWorld.last(bob).endsWith(TestWorld.text("brivavio.notification.sentenced")));

            UUID second = heardCase(world, alice, bob, judge);
            act("court_fine", "case", second, "amount", "20", "reason", "Slander");
            assertEquals("FINED", court(world).cases().get(second).status());
            // The ledger holds only this charge, so the iterator's first value is it; the amount
            // "20" is charged in emeralds.
            FinanceLedger.Charge charge = JusticeData.get(world.server).finance().charges().values().iterator().next();
            assertEquals("FINE", charge.kind());
            assertEquals(second.toString(), charge.caseId());
            assertEquals("EMERALD", charge.currency());
            assertEquals(20L, charge.amount());
            assertTrue(TestWorld.last(bob).endsWith(TestWorld.text("brivavio.notification.fined")));

            // The desk's way into the finance view.
            act("court_finance");
            assertInstanceOf(FinanceScreen.class, Minecraft.getInstance().screen);
        }
    }

    @Test
    void warrantsAreIssuedCopiedRevokedAndReadFromThePaper() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer judge = world.join("Judge", true);
            desk(world, judge);
            JsonObject issued = act("court_warrant", "accused", bob.getUUID(), "reason", "Escaped", "hours", 24);
            assertEquals("brivavio.message.warrant_issued", issued.get("message").getAsString());
            CourtLedger.Warrant warrant = court(world).warrants().values().iterator().next();
            assertEquals("ACTIVE", warrant.status());
            // 24 hours in milliseconds: 24 × 3,600,000 = 86,400,000.
            assertEquals(24L * 3_600_000L, warrant.expiresAt() - warrant.issuedAt());
            ItemStack paper = judge.getMainHandItem();
            // The paper lands in the judge's main hand, with the warrant id under brivavio_warrant
            // in its custom data.
            assertEquals(warrant.id().toString(), paper.get(DataComponents.CUSTOM_DATA).copyTag().getString("brivavio_warrant"));

            // Using the paper opens the court screen on a warrant view that reports the warrant
            // valid.
            judge.gameMode.useItem(judge, judge.level(), paper, InteractionHand.MAIN_HAND);
            JsonObject view = state();
            assertEquals("warrant", view.get("kind").getAsString());
            assertTrue(view.get("valid").getAsBoolean());

            desk(world, judge);
            // A copy puts a second warrant paper in the judge's inventory.
            assertEquals("brivavio.message.warrant_copied", act("court_copy", "warrant", warrant.id()).get("message").getAsString());
            assertEquals(2, judge.getInventory().countItem(BlockRegistry.WARRANT.get()));
            act("court_revoke", "warrant", warrant.id());
            assertEquals("REVOKED", court(world).warrants().get(warrant.id()).status());

            // The paper still points to the now revoked warrant. Reading it shows the warrant
            // invalid, with a warrant_inactive warning rather than an error.
            judge.gameMode.useItem(judge, judge.level(), judge.getMainHandItem(), InteractionHand.MAIN_HAND);
            view = state();
            assertFalse(view.get("valid").getAsBoolean());
            assertEquals("brivavio.error.warrant_inactive", view.get("warning").getAsString());
        }
    }

    @Test
    void theDeskRefusesStaleRequestsStrangersAndBadVerdictsWithoutChangingAnything() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer judge = world.join("Judge", true);
            UUID[] keep = prison(world);
            UUID id = heardCase(world, world.join("Alice", false), bob, judge);
            long version = JusticeData.get(world.server).version();
            JsonObject stale = new JsonObject();
            stale.addProperty("case", id.toString());
            stale.addProperty("reason", "No proof");
            // A random nonce is refused as stale, even though the version is current.
            stale.addProperty("nonce", UUID.randomUUID().toString());
            stale.addProperty("version", version);
            JusticeNetwork.request("court_acquit", stale);
            assertEquals("brivavio.error.stale", error(state()));
            // The next refusals go through act with a valid nonce: a fractional emerald amount, a
            // cell spawn with no ground, and an accused UUID that belongs to no online player.
            assertEquals("brivavio.error.finance_amount", error(act("court_fine", "case", id, "amount", "2.5", "reason", "Slander")));
            world.server.overworld().setBlockAndUpdate(new BlockPos(12, 63, 12), Blocks.AIR.defaultBlockState());
            assertEquals("brivavio.error.cell_spawn", error(act("court_convict", "case", id, "prison", keep[0], "cell", keep[1], "minutes", 10, "reason", "Theft")));
            assertEquals("brivavio.error.player_offline", error(act("court_file", "accused", UUID.randomUUID(), "accusation", "Gone")));
            // The data version and the case status are unchanged, so none of the refused requests
            // wrote anything.
            assertEquals(version, JusticeData.get(world.server).version());
            assertEquals("HEARING", court(world).cases().get(id).status());

            // Someone outside the case neither sees it nor adds to it.
            desk(world, world.join("Carol", false));
            // A player who is neither party nor judge gets an empty case list. Their evidence is
            // refused as if the case did not exist.
            assertEquals(0, state().getAsJsonArray("cases").size());
            assertEquals("brivavio.error.case_missing", error(act("court_evidence", "case", id, "text", "Hearsay")));
        }
    }

    @Test
    void handcuffsWithThePaperRestrainSlowAndPullUntilTheEscortReleases() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer judge = world.join("Judge", true);
            desk(world, judge);
            // The one-hour warrant's paper lands in slot 0, the slot the comment below keeps.
            act("court_warrant", "accused", bob.getUUID(), "reason", "Escaped", "hours", 1);
            UUID warrant = court(world).warrants().keySet().iterator().next();
            // The paper stays in slot 0; the handcuffs are held in slot 1.
            judge.getInventory().setItem(1, new ItemStack(BlockRegistry.HANDCUFFS.get()));
            judge.getInventory().selected = 1;
            bob.setPos(2.5, 64, 0.5);
            // Using the cuffs on the accused restrains them with the judge as escort, marks the
            // warrant EXECUTED and sets movement speed to 0.04.
            judge.interactOn(bob, InteractionHand.MAIN_HAND);
            assertEquals(judge.getUUID(), court(world).restraints().get(bob.getUUID()).escort());
            assertEquals("EXECUTED", court(world).warrants().get(warrant).status());
            assertEquals(0.04, bob.getAttribute(Attributes.MOVEMENT_SPEED).getValue(), 1e-9);
            assertTrue(TestWorld.last(bob).endsWith(TestWorld.text("brivavio.notification.cuffed")));

            // Six blocks away along +x, a tick pulls the prisoner back toward the escort.
            bob.setPos(6.5, 64, 0.5);
            world.server.tickServer();
            // Only x changes: velocity -0.08 on x and 0 on z, since the offset lies along x alone.
            assertEquals(-0.08, bob.getDeltaMovement().x, 1e-9);
            assertEquals(0.0, bob.getDeltaMovement().z, 1e-9);

            // Using the cuffs again while sneaking releases the prisoner: the restraint is removed
            // and speed returns to 0.1.
            judge.setShiftKeyDown(true);
            bob.setPos(2.5, 64, 0.5);
            judge.interactOn(bob, InteractionHand.MAIN_HAND);
            assertTrue(court(world).restraints().isEmpty());
            assertEquals(0.1, bob.getAttribute(Attributes.MOVEMENT_SPEED).getValue(), 1e-9);

        }
    }
}
