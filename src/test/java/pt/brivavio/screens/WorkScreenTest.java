/*
 * Drives the work screen in a running test world by pressing buttons, typing values and reading
 * what the screen shows. In the first case an op at the work board edits and saves the mining
 * rule, checks the result in JusticeData, and is then moved out of range so a refresh closes the
 * screen. In the second case a sentenced player opens a delivery box and sees only the prisoner
 * tabs and the time left.
 */
package pt.brivavio.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.brivavio.screens.Kit.MC;
import static pt.brivavio.screens.Kit.press;
import static pt.brivavio.screens.Kit.shows;

import java.util.List;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import pt.brivavio.TestWorld;
import pt.brivavio.block.BlockRegistry;
import pt.brivavio.client.WorkScreen;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.WorkLedger;

/** J33: the work stations' screen, with the admin's rules tab at the board and a prisoner's tabs elsewhere. */
class WorkScreenTest {
    @Test
    void adminSavesTheMiningRuleAtTheBoard() {
        // The world is closed by try-with-resources even when an assertion fails, so no server
        // outlives its case.
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = world.join("Warden", true);
            Kit.open(world, op, BlockRegistry.WORK_BOARD.get());
            Screen screen = assertInstanceOf(WorkScreen.class, MC.screen);
            // A fresh world has no zones yet, so the board first shows the empty-zones message.
            assertTrue(shows("gui.brivavio.work.no_zones"));
            press("gui.brivavio.work.rules");
            // Before any edit, the rules tab holds the mining defaults of 64 items and 3 minutes.
            assertEquals("64", Kit.widget(EditBox.class, "gui.brivavio.work.quantity").getValue());
            assertEquals("3", Kit.widget(EditBox.class, "gui.brivavio.work.minutes").getValue());
            Kit.type("gui.brivavio.work.quantity", "12");
            Kit.type("gui.brivavio.work.percent", "40");
            // The state is captured before the save and is handed over when the screen is closed
            // further down.
            JsonObject before = Kit.state();
            Kit.send("work_policy", "gui.brivavio.work.save_policy");

            WorkLedger.Rules rules = JusticeData.get(world.server).work().rules();
            assertEquals(40, rules.maximumPercent());
            // Minutes are kept as ticks: 3 minutes at 1 200 ticks each gives 3 600, and the typed
            // 12 replaces the default quantity of 64.
            assertEquals(new WorkLedger.Rule("MINING", 12, 3 * 1_200L), rules.rule("MINING"));
            // The save answers in the screen that is already open, and the typed quantity is still
            // in its box afterwards.
            assertSame(screen, MC.screen);
            assertTrue(shows("brivavio.message.work_policy_saved"));
            assertEquals("12", Kit.widget(EditBox.class, "gui.brivavio.work.quantity").getValue());
            Kit.closeAndIgnoreReplay(op, before);

            Kit.open(world, op, BlockRegistry.WORK_BOARD.get());
            // The op is moved far from the board at x and z 20.5, so the refresh that follows
            // comes back with the screen closed.
            op.setPos(20.5, 64, 20.5);
            press("gui.brivavio.refresh");
            assertNull(MC.screen, "open: false closes it");
        }
    }

    @Test
    void prisonerAwayFromTheBoardStartsOnProgressWithoutAdminTabs() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            // Bob is sentenced to 10 minutes, so his remaining time reads 0:10:00 and he has no
            // job yet.
            Kit.sentence(world, Kit.prison(world, "Keep", 1, 1), bob, 10);
            Kit.open(world, bob, BlockRegistry.DELIVERY_BOX.get());
            assertTrue(shows("gui.brivavio.work.no_job") && Kit.texts().contains("0:10:00"), Kit.texts().toString());
            // Away from the board a prisoner gets only these five buttons, with no rules tab.
            assertEquals(List.of("Tasks", "Progress", "History", "Close", "Refresh"), Kit.labels());
        }
    }
}
