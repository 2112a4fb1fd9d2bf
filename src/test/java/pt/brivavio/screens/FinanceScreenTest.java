/*
 * Tests the FinanceScreen in its two entry points: the desk's finance view for a judge, and the
 * register book's read-only view for an ordinary player. Prisoners are set up directly in the
 * ledger with Kit.sentence, and the tests then check both the Actions sent and the FinanceLedger
 * or JusticeLedger inside JusticeData. One test shows that the prisoner picker is rebuilt from a
 * pushed snapshot even while a box has focus. Another shows that the book refuses a hand-built
 * payment request without closing, and closes once its reader walks away.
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

import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import pt.brivavio.TestWorld;
import pt.brivavio.block.BlockRegistry;
import pt.brivavio.client.CourtScreen;
import pt.brivavio.client.FinanceScreen;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.FinanceLedger;
import pt.brivavio.domain.JusticeLedger;
import pt.brivavio.network.JusticeNetwork;

/** J32: the desk's finance view and the register book's read-only view. */
class FinanceScreenTest {
    @Test
    void judgeOffersBailFromTheDeskFinanceView() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer judge = world.join("Judge", true);
            // Bob serves 20 minutes in a one-cell prison, which makes him the prisoner the
            // authority tab lists.
            Kit.sentence(world, Kit.prison(world, "Keep", 1, 1), bob, 20);
            Kit.open(world, judge, BlockRegistry.JUSTICE_DESK.get());
            assertInstanceOf(CourtScreen.class, MC.screen);
            press("gui.brivavio.court.finance");
            Screen screen = assertInstanceOf(FinanceScreen.class, MC.screen);
            press("gui.brivavio.finance.authority");
            assertTrue(Kit.texts().contains("Bob"));
            Kit.type("gui.brivavio.finance.amount_emeralds", "5");
            Kit.write("gui.brivavio.finance.reason", "Good conduct");
            JsonObject before = Kit.state();
            // Offering bail needs a second, confirming press, and only that confirmation sends the
            // one finance_bail Action.
            Kit.send("finance_bail", "gui.brivavio.finance.offer_bail", "gui.brivavio.finance.confirm_bail");

            FinanceLedger.Charge bail = JusticeData.get(world.server).finance().charges().values().iterator().next();
            // Typing "5" in the emerald amount box stores a charge of 5 against Bob, of kind BAIL.
            assertEquals(List.of("BAIL", bob.getUUID(), 5L), List.of(bail.kind(), bail.target(), bail.amount()));
            assertSame(screen, MC.screen);
            assertTrue(shows("brivavio.message.bail_offered"));
            Kit.closeAndIgnoreReplay(judge, before);
        }
    }

    @Test
    void aPrisonerWhoseSentenceEndsWhileTypingLeavesThePicker() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer carl = world.join("Carl", false);
            ServerPlayer judge = world.join("Judge", true);
            // Capacity 2 lets Bob and Carl share the single cell, so the picker starts with two
            // prisoners.
            JusticeLedger.Prison keep = Kit.prison(world, "Keep", 2, 1);
            Kit.sentence(world, keep, bob, 20);
            Kit.sentence(world, keep, carl, 20);
            Kit.open(world, judge, BlockRegistry.JUSTICE_DESK.get());
            press("gui.brivavio.court.finance");
            press("gui.brivavio.finance.authority");
            EditBox amount = Kit.widget(EditBox.class, "gui.brivavio.finance.amount_emeralds");
            // Clicking two pixels inside the box focuses it, as a player about to type would.
            MC.screen.mouseClicked(amount.getX() + 2, amount.getY() + 2, 0);
            assertTrue(amount.isFocused() && Kit.labels().contains("Bob"));
            JusticeData data = JusticeData.get(world.server);
            // Bob is released straight through the ledger, not through this screen, so only a
            // pushed snapshot can tell the client.
            data.replace(data.ledger().release(bob.getUUID(), judge.getUUID(), "Judge", "Served", System.currentTimeMillis()));
            world.server.tickServer(20);
            // Although the amount box keeps focus, the picker drops Bob and offers Carl. The
            // labels are printed if the check fails.
            assertTrue(Kit.labels().contains("Carl") && !Kit.labels().contains("Bob"), Kit.labels().toString());
        }
    }

    @Test
    void registerBookShowsTheRecordsReadOnly() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer carol = world.join("Carol", false);
            Kit.sentence(world, Kit.prison(world, "Keep", 1, 1), bob, 20);
            // Carol is not an operator, so the book opens in its read-only form.
            Kit.open(world, carol, BlockRegistry.REGISTER_BOOK.get());
            Screen screen = assertInstanceOf(FinanceScreen.class, MC.screen);
            // No charges exist yet, so the book shows its empty-records line, and the fines tab is
            // absent from the buttons.
            assertTrue(shows("gui.brivavio.finance.book_title") && shows("gui.brivavio.finance.no_records"));
            assertFalse(Kit.labels().contains(Kit.t("gui.brivavio.finance.fines")));
            press("gui.brivavio.finance.audit");
            // The audit tab lists Bob's sentencing entry from the justice history, not only
            // finance records.
            assertTrue(Kit.texts().contains("Bob") && shows("gui.brivavio.history_action.sentenced"));
            List<JsonObject> refresh = Kit.sent(true, () -> press("gui.brivavio.finance.refresh"));
            // A refresh sends only its operation name, with no nonce, version or other field.
            assertEquals("{\"op\":\"finance_refresh\"}", refresh.getFirst().toString());

            // Builds a finance_pay request by hand from the held snapshot's nonce and version plus
            // a random charge id. The book itself offers no pay button.
            JsonObject pay = Kit.state();
            pay.keySet().retainAll(List.of("nonce", "version"));
            pay.addProperty("charge", UUID.randomUUID().toString());
            JusticeNetwork.request("finance_pay", pay);
            // The refusal arrives as an error on the same screen rather than closing it.
            assertSame(screen, MC.screen);
            assertTrue(shows("brivavio.error.records_readonly"));
            // Carol moves some 20 blocks from the book at Kit.BLOCK, so the next server second is
            // expected to close her view.
            carol.setPos(20.5, 64, 20.5);
            world.server.tickServer(20);
            assertNull(MC.screen, "open: false closes the book");
        }
    }
}
