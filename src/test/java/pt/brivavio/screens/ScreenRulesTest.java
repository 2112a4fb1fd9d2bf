/*
 * Pins down the rules all justice screens share. Invalid input is refused on the client, with no
 * Action sent and a local error drawn. Risky actions need a confirming second press, which a tab
 * switch disarms. Long lists page on the server, while rows within a page scroll on the screen. A
 * lost request leads to a timed wait and a resend. Snapshots reach only the screen of their own
 * kind, and the client remembers a bounded number of closed sessions. Actions are captured through
 * Kit.sent. Client-side timers are advanced by ticking the screen directly, whereas server pushes
 * come from server ticks.
 */
package pt.brivavio.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.brivavio.screens.Kit.MC;
import static pt.brivavio.screens.Kit.labels;
import static pt.brivavio.screens.Kit.press;
import static pt.brivavio.screens.Kit.sent;
import static pt.brivavio.screens.Kit.shows;
import static pt.brivavio.screens.Kit.t;
import static pt.brivavio.screens.Kit.type;

import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import pt.brivavio.TestWorld;
import pt.brivavio.block.BlockRegistry;
import pt.brivavio.client.JusticeClientSessions;
import pt.brivavio.data.JusticeData;
import pt.brivavio.network.JusticeNetwork;

/** The rules the screens rest on: local checks, confirmations, paging, the wait, routing. */
class ScreenRulesTest {
    /** Presses the buttons: nothing is sent and the local error shows. */
    private static void refused(String error, String... buttons) {
        // An empty capture proves the check ran on the client, since nothing reached the network.
        assertEquals(List.of(), sent(true, () -> {
            for (String button : buttons) press(button);
        }));
        assertTrue(shows(error), error + " in " + Kit.texts());
    }

    private static void tick(int times) {
        // Advances only the screen's own timers, without running a server tick.
        for (int i = 0; i < times; i++) MC.screen.tick();
    }

    @Test
    void justiceCapacityAndMinutesAreCheckedBeforeSending() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer op = world.join("Warden", true);
            Kit.prison(world, "Keep", 1, 1);
            Kit.open(world, op, BlockRegistry.PRISON_CONTROL.get());
            press("gui.brivavio.cells");
            // 0, 17 and a non-number are each refused as a capacity.
            for (String capacity : List.of("0", "17", "x")) {
                type("gui.brivavio.capacity", capacity);
                refused("gui.brivavio.capacity_invalid", "gui.brivavio.save_cell");
            }
            press("gui.brivavio.sentences");
            type("gui.brivavio.reason", "Theft");
            // 43201 is refused while 43200, tried below, is accepted; 43200 minutes is 30 days.
            for (String minutes : List.of("0", "43201", "ten")) {
                type("gui.brivavio.minutes", minutes);
                refused("gui.brivavio.minutes_invalid", "gui.brivavio.issue_sentence");
            }
            type("gui.brivavio.minutes", "43200");
            Kit.send("sentence", "gui.brivavio.issue_sentence");
            // 43,200 minutes × 1,200 ticks per minute = 51,840,000 ticks.
            assertEquals(43_200L * 1_200L, JusticeData.get(world.server).ledger().active().get(bob.getUUID()).originalTicks());
            assertTrue(shows("brivavio.message.sentenced"));
        }
    }

    @Test
    void justiceReleaseTakesTwoClicksAndATabSwitchDisarmsIt() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer op = world.join("Warden", true);
            Kit.sentence(world, Kit.prison(world, "Keep", 1, 1), bob, 10);
            Kit.open(world, op, BlockRegistry.PRISON_CONTROL.get());
            press("gui.brivavio.sentences");
            type("gui.brivavio.release_reason", "Pardoned");
            // The first press only arms the confirmation button and sends nothing.
            assertEquals(List.of(), sent(true, () -> press("gui.brivavio.release")));
            assertTrue(labels().contains(t("gui.brivavio.confirm_release")));
            press("gui.brivavio.overview");
            press("gui.brivavio.sentences");
            // Leaving the tab and returning removes the armed confirmation, so a later single
            // press cannot release.
            assertFalse(labels().contains(t("gui.brivavio.confirm_release")));
            JsonObject action = Kit.send("release", "gui.brivavio.release", "gui.brivavio.confirm_release");
            assertEquals("Pardoned", action.get("reason").getAsString());
            assertTrue(JusticeData.get(world.server).ledger().active().isEmpty());
        }
    }

    @Test
    void justicePagesFromTheServerAndWithinTheRowsScrolled() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = world.join("Warden", true);
            // P1 has 9 cells and P2 to P5 have one each. Five prisons need two server pages.
            Kit.prison(world, "P1", 1, 9);
            for (int i = 2; i <= 5; i++) Kit.prison(world, "P" + i, 1, 1);
            Kit.open(world, op, BlockRegistry.PRISON_CONTROL.get());
            press("gui.brivavio.prisons");
            // Page 1 of 2 reaches P4, and P5 waits on the second page.
            assertTrue(shows("gui.brivavio.server_page", 1, 2) && shows("P4") && !shows("P5"));
            List<JsonObject> page = sent(true, () -> press("»›"));
            // The index is zero-based: the second page is index 1.
            assertEquals("{\"kind\":\"prisons\",\"index\":1,\"op\":\"page\"}", page.getFirst().toString());
            assertTrue(shows("gui.brivavio.server_page", 2, 2) && shows("P5") && !shows("P1"));
            // The next-page button is inactive on the last page.
            assertFalse(Kit.widget(AbstractButton.class, "»›").active);
            press("‹«");
            press("gui.brivavio.cells");
            // Cell 8 is listed with 0 of capacity 1 but Cell 9 is not, so the cell rows are split
            // on the screen.
            assertTrue(labels().contains(t("gui.brivavio.cell_entry", "Cell 8", 0, 1)));
            assertFalse(labels().contains(t("gui.brivavio.cell_entry", "Cell 9", 0, 1)));
            // Paging the cell rows sends nothing to the server.
            assertEquals(List.of(), sent(true, () -> press("›")));
            assertTrue(shows("gui.brivavio.page", 2, 2), "the pager was scrolled into view");
            assertTrue(labels().contains(t("gui.brivavio.cell_entry", "Cell 9", 0, 1)));
        }
    }

    @Test
    void justiceWaitTimesOutAndTheRefreshSkipsTypingAndWaiting() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = world.join("Warden", true);
            Kit.open(world, op, BlockRegistry.PRISON_CONTROL.get());
            Screen screen = MC.screen;
            press("gui.brivavio.prisons");
            EditBox name = Kit.widget(EditBox.class, "gui.brivavio.prison_name");
            screen.mouseClicked(name.getX() + 2, name.getY() + 2, 0);
            "North".chars().forEach(c -> screen.charTyped((char) c, 0));
            world.server.tickServer(20);
            // The pushed snapshot keeps the same box instance, its focus and its typed text.
            assertSame(name, Kit.widget(EditBox.class, "gui.brivavio.prison_name"), "a pushed snapshot keeps the box");
            assertTrue(name.isFocused() && name.getValue().equals("North"));
            // While a box has focus, 80 screen ticks send no automatic refresh.
            assertEquals(List.of(), sent(true, () -> tick(80)));

            name.setFocused(false);
            // With deliver false, Actions are dropped and no reply comes. Across 280 ticks and a
            // refresh press, exactly one Action leaves.
            List<JsonObject> lost = sent(false, () -> {
                tick(280);
                press("gui.brivavio.refresh");
            });
            assertEquals(1, lost.size());
            assertTrue(shows("gui.brivavio.waiting"));
            // One more tick sends nothing and switches the waiting notice to the connection
            // notice.
            assertEquals(List.of(), sent(true, () -> tick(1)));
            assertTrue(shows("gui.brivavio.connection_wait"));
            // Within the next 39 ticks exactly one Action is resent and delivered, and its reply
            // clears the connection notice.
            assertEquals(1, sent(true, () -> tick(39)).size());
            assertFalse(shows("gui.brivavio.connection_wait"));
        }
    }

    @Test
    void courtHoursMinutesAndVerdictLengthAreCheckedBeforeSending() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer judge = world.join("Judge", true);
            Kit.prison(world, "Keep", 1, 1);
            Kit.open(world, judge, BlockRegistry.JUSTICE_DESK.get());
            press("gui.brivavio.court.warrants");
            Kit.write("gui.brivavio.court.warrant_reason", "Fled");
            // 0 and 169 hours are both refused for an emergency warrant.
            for (String hours : List.of("0", "169")) {
                type("gui.brivavio.court.hours", hours);
                refused("gui.brivavio.court.hours_invalid", "gui.brivavio.court.emergency_issue_warrant");
            }
            press("gui.brivavio.court.cases");
            Kit.write("gui.brivavio.court.accusation", "Arson");
            // Files a case so that the judgment tab has a hearing to convict in.
            press("gui.brivavio.court.file");
            press("gui.brivavio.court.judgment");
            press("gui.brivavio.court.emergency_hear");
            String[] convict = {"gui.brivavio.court.emergency_convict", "gui.brivavio.court.confirm_convict"};
            // 301 characters is refused as a verdict reason, while "Guilty" below passes.
            Kit.write("gui.brivavio.court.verdict_reason", "x".repeat(301));
            refused("gui.brivavio.court.convict_reason_limit", convict);
            Kit.write("gui.brivavio.court.verdict_reason", "Guilty");
            type("gui.brivavio.court.minutes", "43201");
            // The court's minutes box uses the same minutes_invalid key and limit as the prison
            // screen.
            refused("gui.brivavio.minutes_invalid", convict);
            type("gui.brivavio.court.minutes", "5");
            Kit.send("court_convict", convict);
            // 5 minutes × 1,200 = 6,000 ticks.
            assertEquals(5L * 1_200L, JusticeData.get(world.server).ledger().active().get(bob.getUUID()).originalTicks());
        }
    }

    @Test
    void workRulesNeedWholeNumbers() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = world.join("Warden", true);
            Kit.open(world, op, BlockRegistry.WORK_BOARD.get());
            press("gui.brivavio.work.rules");
            // An empty percent and a quantity of 1.5 are each refused as not being whole numbers.
            type("gui.brivavio.work.percent", "");
            refused("gui.brivavio.work.invalid_numbers", "gui.brivavio.work.save_policy");
            type("gui.brivavio.work.quantity", "1.5");
            type("gui.brivavio.work.percent", "10");
            refused("gui.brivavio.work.invalid_numbers", "gui.brivavio.work.save_policy");
            // The maximum percent is still 50, so neither refused save reached the server.
            assertEquals(50, JusticeData.get(world.server).work().rules().maximumPercent());
        }
    }

    @Test
    void snapshotsReachOnlyTheirScreenAndClosedSessionsAreRemembered() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = world.join("Warden", true);
            Kit.open(world, op, BlockRegistry.PRISON_CONTROL.get());
            Screen screen = MC.screen;
            // Each request's open-false reply is for another kind of screen, so this one must
            // stay.
            for (String op2 : List.of("work_refresh", "court_refresh", "finance_refresh")) JusticeNetwork.request(op2, new JsonObject());
            assertSame(screen, MC.screen, "another kind's open: false leaves this screen");
            // Truncated JSON must not close or replace the open screen.
            JusticeNetwork.send(op, "{\"kind\":\"court\",\"open\":");
            assertSame(screen, MC.screen, "a malformed snapshot is ignored");
        }
        // Runs after the world closes, against only the client's memory of closed sessions.
        JsonObject first = new JsonObject();
        first.addProperty("session", UUID.randomUUID().toString());
        JusticeClientSessions.close(first);
        JsonObject last = first;
        for (int i = 0; i < 256; i++) {
            last = new JsonObject();
            last.addProperty("session", UUID.randomUUID().toString());
            JusticeClientSessions.close(last);
        }
        // Of 257 sessions closed, the first is forgotten and accepted again, while the most recent
        // is still refused.
        assertTrue(JusticeClientSessions.accepts(first), "the oldest of 257 is forgotten");
        assertFalse(JusticeClientSessions.accepts(last));
    }
}
