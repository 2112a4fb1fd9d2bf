/*
 * Tests each companion mod's working path. It covers the identity check reading a held document
 * and a council president judging. It also covers paid fines moving from escrow to the treasury,
 * fines charged in cents from a character balance, and notifications. Each test marks its
 * companion loaded before opening the TestWorld and unmarks it in finally. document and elect also
 * serve CompanionAbsentTest.
 */
package pt.brivavio.companions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;

import pt.brivavio.TestWorld;
import pt.brivavio.compat.CouncilAuthority;
import pt.cronicasrp.ModAttachments;
import pt.cronicasrp.domain.CharacterProfile;
import pt.cronicasrp.network.ProfileNetwork;
import pt.crownledger.api.CrownIncomeApi;
import pt.realmcouncil.CouncilData;
import pt.realmcouncil.domain.CouncilState;

/** Jobs J17, J18, J23, J24 and J25, each with its companion mod loaded. */
class CompanionJobsTest {
    /** An identity document of the realmidentity companion, as held in a hand. */
    static ItemStack document(UUID owner, String name, String serial) {
        // The companion's data sits in the stack's custom data under a realmidentity_document
        // compound, holding the owner as a UUID string, the name and the serial.
        CompoundTag data = new CompoundTag(), tag = new CompoundTag();
        data.putString("owner", owner.toString());
        data.putString("name", name);
        data.putString("serial", serial);
        tag.put("realmidentity_document", data);
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** The council elects the player president now, for an hour. */
    static void elect(TestWorld world, ServerPlayer player, String name) {
        // The mandate starts at now - 60,000 ms and ends at now + 3,600,000 ms, so the player is
        // in office throughout the test; the third time is now - 30,000 ms.
        long now = System.currentTimeMillis();
        CouncilData.get(world.server).state = new CouncilState(
                new CouncilState.Mandate(player.getUUID(), name, now - 60_000L, now + 3_600_000L, now - 30_000L));
    }

    @Test
    void identityCheckShowsTheAccusedsDocument() {
        ModList.get().setLoaded("realmidentity", true);
        try (TestWorld world = new TestWorld()) {
            Desk desk = new Desk(world);
            ServerPlayer judge = world.join("Judge", true), accused = world.join("Accused", false);
            accused.setItemInHand(InteractionHand.MAIN_HAND, document(accused.getUUID(), "Ana Silva", "PT-0042"));
            String id = desk.file(judge, accused);
            // With realmidentity loaded, the desk view offers the check and reads the document in
            // the accused's main hand.
            assertTrue(TestWorld.screenState().get("identityAvailable").getAsBoolean());
            JsonObject state = TestWorld.act("court_identity", "case", id);
            assertEquals("brivavio.message.identity_checked", state.get("message").getAsString());
            // The judge, not the accused, gets the line with the document's name and serial.
            assertEquals(TestWorld.text("brivavio.message.identity_document", "Ana Silva", "PT-0042"), TestWorld.last(judge));
        } finally {
            ModList.get().setLoaded("realmidentity", false);
        }
    }

    @Test
    void councilPresidentJudgesWithPresidentAuthority() {
        ModList.get().setLoaded("realmcouncil", true);
        try (TestWorld world = new TestWorld()) {
            Desk desk = new Desk(world);
            ServerPlayer mayor = world.join("Mayor", false), citizen = world.join("Citizen", false);
            elect(world, mayor, "President Rosa");
            // The mayor is not an op, so judging power here comes from the mandate alone. The view
            // reports president, PRESIDENT authority and the mandate's name.
            JsonObject state = desk.open(mayor);
            assertTrue(state.get("president").getAsBoolean());
            assertEquals("PRESIDENT", state.get("authorityKind").getAsString());
            assertEquals("President Rosa", state.get("presidentName").getAsString());
            String id = desk.file(mayor, citizen);
            TestWorld.act("court_hear", "case", id);
            // The acquittal's view lists the case first, and the case record carries PRESIDENT as
            // the deciding authority.
            JsonObject file = TestWorld.act("court_acquit", "case", id, "reason", "Innocent").getAsJsonArray("cases").get(0).getAsJsonObject();
            assertEquals("ACQUITTED", file.get("status").getAsString());
            assertEquals("PRESIDENT", file.get("authorityKind").getAsString());
            assertTrue(CouncilAuthority.mayJudge(mayor));
            // A citizen without a mandate is no judge.
            assertFalse(CouncilAuthority.mayJudge(citizen));
        } finally {
            ModList.get().setLoaded("realmcouncil", false);
        }
    }

    @Test
    void paidEscrowIsCreditedToTheTreasuryEveryHundredTicks() {
        ModList.get().setLoaded("kingdomtreasury", true);
        try (TestWorld world = new TestWorld()) {
            Desk desk = new Desk(world);
            ServerPlayer judge = world.join("Judge", true), accused = world.join("Accused", false);
            accused.getInventory().add(new ItemStack(Items.EMERALD, 10));
            desk.fine(judge, accused, "3");
            JsonObject finance = desk.pay(accused);
            // With the treasury present, the view says so, yet the paid money first goes to
            // ESCROW.
            assertTrue(finance.get("treasury").getAsBoolean());
            assertEquals("ESCROW", Desk.charge(finance).get("destination").getAsString());
            // The first 100 ticks move the charge to CROWN. After another 100 ticks, the treasury
            // reports 3 emeralds of income, the fine's amount.
            world.server.tickServer(100);
            assertEquals("CROWN", Desk.charge(Desk.refresh("finance_refresh")).get("destination").getAsString());
            world.server.tickServer(100);
            assertEquals(3, CrownIncomeApi.income(world.server, "EMERALD"));
        } finally {
            ModList.get().setLoaded("kingdomtreasury", false);
        }
    }

    @Test
    void chroniclesChargesInCentsFromTheCharactersBalanceUnderCharacterNames() {
        ModList.get().setLoaded("cronicasrp", true);
        try (TestWorld world = new TestWorld()) {
            Desk desk = new Desk(world);
            ServerPlayer judge = world.join("Judge", true), accused = world.join("Accused", false);
            // The judge's profile holds 0 and the accused's 5,000 cents. Both carry character
            // names, which the court shows instead of account names.
            judge.setData(ModAttachments.PROFILE.get(), new CharacterProfile(true, "Juiz Costa", 0L));
            accused.setData(ModAttachments.PROFILE.get(), new CharacterProfile(true, "Ana Silva", 5_000L));
            accused.getInventory().add(new ItemStack(Items.EMERALD, 10));
            // The amount uses a comma as decimal mark; "12,50" becomes a charge of 1,250 cents.
            JsonObject court = desk.fine(judge, accused, "12,50");
            assertEquals("CHRONICLES", court.get("currency").getAsString());
            JsonObject file = court.getAsJsonArray("cases").get(0).getAsJsonObject();
            assertEquals("Ana Silva", file.get("accusedName").getAsString());
            assertEquals("Juiz Costa", file.get("complainantName").getAsString());
            JsonObject finance = desk.pay(accused);
            assertEquals(1_250L, Desk.charge(finance).get("amount").getAsLong());
            assertEquals("PAID", Desk.charge(finance).get("status").getAsString());
            // 5,000 - 1,250 = 3,750, the same on the attachment, in the finance view and in the
            // profile last sent to the client. The 10 emeralds stay untouched.
            assertEquals(3_750L, accused.getData(ModAttachments.PROFILE.get()).balance());
            assertEquals(3_750L, finance.get("balance").getAsLong());
            assertEquals(3_750L, ProfileNetwork.received(accused).balance());
            assertEquals(10, accused.getInventory().countItem(Items.EMERALD));
        } finally {
            ModList.get().setLoaded("cronicasrp", false);
        }
    }

    @Test
    void notificationsGoThroughTheCompanionElseToChat() {
        ModList.get().setLoaded("realmnotifications", true);
        try (TestWorld world = new TestWorld()) {
            Desk desk = new Desk(world);
            ServerPlayer judge = world.join("Judge", true), accused = world.join("Accused", false);
            String title = TestWorld.text("brivavio.notification.title"), body = TestWorld.text("brivavio.notification.fined");
            desk.fine(judge, accused, "2");
            // With the companion, the notification reaches chat as title and body on two lines;
            // without it, as one line joined by a colon.
            assertEquals(title + "\n" + body, TestWorld.last(accused));
            // Unloading mid-test shows the route is chosen per notification, not fixed when the
            // world starts.
            ModList.get().setLoaded("realmnotifications", false);
            desk.fine(judge, accused, "2");
            assertEquals(title + ": " + body, TestWorld.last(accused));
        } finally {
            ModList.get().setLoaded("realmnotifications", false);
        }
    }
}
