/*
 * Drives the justice desk's CourtScreen through Kit. In one test a citizen files an accusation; in
 * the other a judge issues a warrant whose paper, held in hand, opens a document view. Each test
 * presses widgets by translation key and checks the single Action the client sends, the court
 * ledger stored in JusticeData, and the text drawn afterwards. After filing, the citizen's session
 * is closed, and a replay of its earlier snapshot must not reopen it. The warrant test then moves
 * the held slot away and ticks the server, which must close the paper view.
 */
package pt.brivavio.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.brivavio.screens.Kit.MC;
import static pt.brivavio.screens.Kit.press;
import static pt.brivavio.screens.Kit.shows;
import static pt.brivavio.screens.Kit.t;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

import pt.brivavio.TestWorld;
import pt.brivavio.block.BlockRegistry;
import pt.brivavio.client.CourtScreen;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.CourtLedger;

/** J31: the justice desk's court view and the warrant-paper view. */
class CourtScreenTest {
    @Test
    void citizenFilesACaseAtTheDesk() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer alice = world.join("Alice", false);
            // Kit.open places the desk at Kit.BLOCK, attaches the client to Alice and right-clicks
            // with the empty slot 8.
            Kit.open(world, alice, BlockRegistry.JUSTICE_DESK.get());
            Screen screen = assertInstanceOf(CourtScreen.class, MC.screen);
            assertTrue(shows("gui.brivavio.court.authority_citizen"));
            Kit.write("gui.brivavio.court.accusation", "Stole my sheep");
            // Kept for the replay check at the end: this snapshot belongs to a session that will
            // be closed by then.
            JsonObject before = Kit.state();
            JsonObject action = Kit.send("court_file", "gui.brivavio.court.file");

            // Alice never chooses an accused, yet the action names Bob, the only other player
            // joined.
            assertEquals(bob.getUUID().toString(), action.get("accused").getAsString());
            // Only one case exists, so the first value is the one just filed.
            CourtLedger.CaseFile filed = JusticeData.get(world.server).court().cases().values().iterator().next();
            assertEquals("Stole my sheep", filed.accusation());
            assertEquals(alice.getUUID(), filed.complainant());
            // The reply updates the open screen in place instead of opening a new one.
            assertSame(screen, MC.screen);
            assertTrue(shows("gui.brivavio.court.case_entry", "Bob", t("gui.brivavio.court.status_open")));
            assertTrue(shows("brivavio.message.case_filed"));
            Kit.closeAndIgnoreReplay(alice, before);
        }
    }

    @Test
    void issuedWarrantPaperOpensTheDocumentViewWhileHeld() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer judge = world.join("Judge", true);
            Kit.open(world, judge, BlockRegistry.JUSTICE_DESK.get());
            press("gui.brivavio.court.warrants");
            Kit.write("gui.brivavio.court.warrant_reason", "Escaped the mine");
            Kit.type("gui.brivavio.court.hours", "2");
            // The hours box holds "2", and the action carries it as the number 2.
            assertEquals(2, Kit.send("court_warrant", "gui.brivavio.court.emergency_issue_warrant").get("hours").getAsInt());
            CourtLedger.Warrant warrant = JusticeData.get(world.server).court().warrants().values().iterator().next();
            assertEquals(bob.getUUID(), warrant.accused());
            // 2 hours times 3,600,000 ms per hour gives 7,200,000 ms between issue and expiry.
            assertEquals(2 * 3_600_000L, warrant.expiresAt() - warrant.issuedAt());
            Screen desk = MC.screen;

            // Scans the inventory from slot 0 for the warrant paper the judge now holds.
            int slot = 0;
            while (!judge.getInventory().getItem(slot).is(BlockRegistry.WARRANT.get())) slot++;
            judge.getInventory().selected = slot;
            // Using the paper opens a fresh CourtScreen, distinct from the desk's screen kept
            // above.
            judge.gameMode.useItem(judge, judge.level(), judge.getMainHandItem(), InteractionHand.MAIN_HAND);
            assertNotSame(desk, assertInstanceOf(CourtScreen.class, MC.screen));
            assertTrue(shows("gui.brivavio.court.document_valid") && Kit.texts().contains("Escaped the mine"));
            // Moves to the next hotbar slot, wrapping 8 back to 0, so the paper is no longer in
            // the main hand.
            judge.getInventory().selected = (slot + 1) % 9;
            // After a server second the paper's session is expected to report open false and the
            // client closes the view.
            world.server.tickServer(20);
            assertNull(MC.screen, "open: false closes the paper view");
        }
    }
}
