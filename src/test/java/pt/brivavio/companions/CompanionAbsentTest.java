/*
 * Tests how the court and finance features behave when a companion mod is missing, broken, or
 * refuses. Each test marks its companion loaded or unloaded through ModList.setLoaded and resets
 * the flag in finally. TestWorld.close does not reset it, so it would otherwise carry over into
 * later tests. Players act through a Desk, whose file, fine and pay helpers open the desk screens
 * and send Actions as the attached client.
 */
package pt.brivavio.companions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;

import pt.brivavio.TestWorld;
import pt.brivavio.compat.CouncilAuthority;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.FinanceLedger;
import pt.brivavio.service.MoneySettlement;
import pt.crownledger.api.CrownIncomeApi;
import pt.realmcouncil.CouncilData;
import pt.realmcouncil.domain.CouncilState;

/** How the mod answers when a companion mod is absent or answers wrongly. */
class CompanionAbsentTest {
    @Test
    void brokenCouncilWarnsAndLeavesJudgingToOps() {
        ModList.get().setLoaded("realmcouncil", true);
        try (TestWorld world = new TestWorld()) {
            Desk desk = new Desk(world);
            ServerPlayer judge = world.join("Judge", true), mayor = world.join("Mayor", false), citizen = world.join("Citizen", false);
            CompanionJobsTest.elect(world, mayor, "President Rosa");
            // The council is loaded but its state is cleared, so it counts as unavailable rather
            // than as having no president.
            CouncilData.get(world.server).state = null;
            String id = desk.file(mayor, citizen);
            JsonObject state = TestWorld.act("court_hear", "case", id);
            // The mayor gets a warning and an error with the same key and is not a judge. mayJudge
            // throws instead of answering false.
            assertEquals("brivavio.error.council_unavailable", state.get("warning").getAsString());
            assertEquals("brivavio.error.council_unavailable", state.get("error").getAsString());
            assertFalse(state.get("judge").getAsBoolean());
            IllegalStateException refused = assertThrows(IllegalStateException.class, () -> CouncilAuthority.mayJudge(mayor));
            assertEquals("brivavio.error.council_unavailable", refused.getMessage());

            // An op still judges while the council is down, under ADMIN_EMERGENCY, and the view
            // keeps the unavailable warning.
            desk.open(judge);
            state = TestWorld.act("court_hear", "case", id);
            assertEquals("brivavio.message.court_saved", state.get("message").getAsString());
            assertEquals("ADMIN_EMERGENCY", state.get("authorityKind").getAsString());
            assertEquals("brivavio.error.council_unavailable", state.get("warning").getAsString());
            assertTrue(CouncilAuthority.mayJudge(judge));

            // A mandate that has ended is no failure: the former president is simply no judge.
            long now = System.currentTimeMillis();
            // The mandate ran from now - 7,200,000 ms (two hours ago) to now - 3,600,000 ms (one
            // hour ago), so it is over when checked.
            CouncilData.get(world.server).state = new CouncilState(
                    new CouncilState.Mandate(mayor.getUUID(), "President Rosa", now - 7_200_000L, now - 3_600_000L, now - 7_000_000L));
            desk.open(mayor);
            state = TestWorld.act("court_acquit", "case", id, "reason", "Innocent");
            // An ended mandate gives the ordinary authority error with no warning, and mayJudge
            // answers false rather than throwing.
            assertEquals("brivavio.error.court_authority", state.get("error").getAsString());
            assertFalse(state.has("warning"));
            assertFalse(CouncilAuthority.mayJudge(mayor));
        } finally {
            ModList.get().setLoaded("realmcouncil", false);
        }
    }

    @Test
    void identityCheckFailsWithoutTheCompanionOrTheHoldersOwnDocumentNearby() {
        try (TestWorld world = new TestWorld()) {
            Desk desk = new Desk(world);
            ServerPlayer judge = world.join("Judge", true), accused = world.join("Accused", false);
            // The accused holds their own document in the offhand before realmidentity is loaded,
            // so the failure below comes from the missing companion alone.
            accused.setItemInHand(InteractionHand.OFF_HAND, CompanionJobsTest.document(accused.getUUID(), "Ana Silva", "PT-0042"));
            String id = desk.file(judge, accused);
            // While the companion is absent, the view does not offer the check and a request for
            // it errors.
            assertFalse(TestWorld.screenState().get("identityAvailable").getAsBoolean());
            assertEquals("brivavio.error.identity", TestWorld.act("court_identity", "case", id).get("error").getAsString());

            ModList.get().setLoaded("realmidentity", true);
            // Another's document in the main hand is passed over for the holder's own in the offhand.
            accused.setItemInHand(InteractionHand.MAIN_HAND, CompanionJobsTest.document(UUID.randomUUID(), "Rui Sousa", "PT-0001"));
            assertEquals("brivavio.message.identity_checked", TestWorld.act("court_identity", "case", id).get("message").getAsString());
            // The judge receives a chat line built from the offhand document's name and serial.
            assertEquals(TestWorld.text("brivavio.message.identity_document", "Ana Silva", "PT-0042"), TestWorld.last(judge));

            accused.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            // Only another player's document is left, in the main hand, so the check fails.
            assertEquals("brivavio.error.identity", TestWorld.act("court_identity", "case", id).get("error").getAsString());

            accused.setItemInHand(InteractionHand.MAIN_HAND, CompanionJobsTest.document(accused.getUUID(), "Ana Silva", "PT-0042"));
            // The accused's own document is back in the main hand, but the accused stands 7 blocks
            // from the judge along x, and the check fails at that distance.
            accused.teleportTo(judge.getX() + 7.0D, judge.getY(), judge.getZ());
            assertEquals("brivavio.error.identity", TestWorld.act("court_identity", "case", id).get("error").getAsString());
        } finally {
            ModList.get().setLoaded("realmidentity", false);
        }
    }

    @Test
    void paidMoneyStaysInEscrowWhileTheTreasuryIsAbsentOrRefuses() {
        try (TestWorld world = new TestWorld()) {
            Desk desk = new Desk(world);
            ServerPlayer judge = world.join("Judge", true), accused = world.join("Accused", false);
            accused.getInventory().add(new ItemStack(Items.EMERALD, 10));
            desk.fine(judge, accused, "3");
            // Paid without the treasury: the view reports no treasury, and 100 ticks later the
            // charge still sits in ESCROW.
            assertFalse(desk.pay(accused).get("treasury").getAsBoolean());
            world.server.tickServer(100);
            assertEquals("ESCROW", Desk.charge(Desk.refresh("finance_refresh")).get("destination").getAsString());

            ModList.get().setLoaded("kingdomtreasury", true);
            // This is the only payment in the ledger; its id is the key that is pre-credited in
            // the treasury below.
            FinanceLedger.Payment payment = JusticeData.get(world.server).finance().payments().values().iterator().next();
            // The treasury already holds another record under this id, so it refuses the credit.
            CrownIncomeApi.credit(world.server, payment.id(), "EMERALD", 99L, accused.getUUID(), "Other");
            world.server.tickServer(100);
            // With the treasury loaded but refusing, the money stays in ESCROW and MoneySettlement
            // reports the treasury error for that payment.
            assertEquals("ESCROW", Desk.charge(Desk.refresh("finance_refresh")).get("destination").getAsString());
            assertEquals("brivavio.error.finance_treasury", MoneySettlement.error(world.server, payment.id()));
        } finally {
            ModList.get().setLoaded("kingdomtreasury", false);
        }
    }

    @Test
    void walletFailsWithoutACharacterOrWithoutTheChroniclesMod() {
        // cronicasrp is loaded but neither player gets a character profile, so the fine is charged
        // in CHRONICLES while paying it finds no profile.
        ModList.get().setLoaded("cronicasrp", true);
        try (TestWorld world = new TestWorld()) {
            Desk desk = new Desk(world);
            ServerPlayer judge = world.join("Judge", true), accused = world.join("Accused", false);
            accused.getInventory().add(new ItemStack(Items.EMERALD, 10));
            desk.fine(judge, accused, "5");
            JsonObject finance = desk.pay(accused);
            // Without a profile, payment fails with finance_profile and the view reports no
            // wallet.
            assertEquals("brivavio.error.finance_profile", finance.get("error").getAsString());
            assertFalse(finance.get("wallet").getAsBoolean());

            // The charge stays in CHRONICLES when the companion is gone; emeralds do not pay it.
            ModList.get().setLoaded("cronicasrp", false);
            // After unloading, the view's currency falls back to EMERALD, while the existing
            // charge keeps CHRONICLES and stays DUE. All 10 emeralds remain.
            finance = desk.pay(accused);
            assertEquals("brivavio.error.finance_wallet", finance.get("error").getAsString());
            assertEquals("EMERALD", finance.get("currency").getAsString());
            assertEquals("DUE", Desk.charge(finance).get("status").getAsString());
            assertEquals("CHRONICLES", Desk.charge(finance).get("currency").getAsString());
            assertEquals(10, accused.getInventory().countItem(Items.EMERALD));
        } finally {
            ModList.get().setLoaded("cronicasrp", false);
        }
    }
}
