/*
 * Runs the finance flows end to end in a TestWorld. Players right-click a justice desk, prison
 * control or register book, then the test sends named actions through TestWorld.act or presses
 * screen buttons by label. It checks the outcome in FinanceLedger and JusticeLedger through
 * JusticeData, in inventories, in player positions and in the NBT files saved on disk. use must
 * come before act, because it attaches the client to the acting player. The helpers build on each
 * other: fine files, hears and fines a case, prison builds a floor, a prison and a cell, and
 * imprison sentences a player into that cell.
 */
package pt.brivavio.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.brivavio.TestWorld.act;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import pt.brivavio.TestWorld;
import pt.brivavio.block.BlockRegistry;
import pt.brivavio.client.FinanceScreen;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.FinanceLedger;
import pt.brivavio.domain.JusticeLedger;

/** Jobs J19 to J22: fines, bail and releases, payment recovery and the register book. */
class FinanceJobsTest {
    /**
     * The desk and the prison control both sit on the stone floor that prison lays from x -3 to 8
     * and z -4 to 4.
     */
    private static final BlockPos DESK = new BlockPos(-2, 64, -2);
    private static final BlockPos CONTROL = new BlockPos(-2, 64, 2);

    @Test
    void fineIsPaidWithEmeraldsAtTheDeskFinanceView() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer judge = world.join("Judge", true), thief = world.join("Thief", false);
            // A fine of 5 emeralds, so 4 emeralds are not enough and the first attempt fails with
            // no debit.
            UUID charge = fine(world, judge, thief, "5");
            thief.getInventory().setItem(3, new ItemStack(Items.EMERALD, 4));
            finance(thief);
            assertEquals("brivavio.error.insufficient_funds", act("finance_pay", "charge", charge).get("error").getAsString());
            // With 3 more emeralds in another slot the thief holds 7, and 2 remain after paying 5,
            // so the debit draws on more than one slot.
            thief.getInventory().setItem(8, new ItemStack(Items.EMERALD, 3));
            // Paying takes two presses: the first turns the button into a "Click again to pay"
            // confirmation, and the second pays.
            press("Pay ");
            press("Click again to pay");
            assertEquals("brivavio.message.payment_paid", TestWorld.screenState().get("message").getAsString());
            assertEquals(2, thief.getInventory().countItem(Items.EMERALD));
            FinanceLedger ledger = finances(world);
            assertEquals("PAID", ledger.charges().get(charge).status());
            FinanceLedger.Payment payment = ledger.payments().values().iterator().next();
            // A settled payment is held in escrow first, so the emerald escrow equals the 5 paid.
            assertEquals("ESCROW", payment.destination());
            assertEquals(5, ledger.escrow("EMERALD"));
            // The receipt is read back from the thief's saved player file, keyed by the payment
            // id.
            CompoundTag saved = NbtIo.readCompressed(playerFile(world, thief), NbtAccounter.unlimitedHeap());
            assertTrue(receipts(saved).contains(payment.id().toString()));
        }
    }

    @Test
    void bailIsOfferedRevokedAndPaidAndJudgesRelease() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer judge = world.join("Judge", true), thief = world.join("Thief", false), friend = world.join("Friend", false);
            prison(world, judge);
            imprison(world, judge, thief);
            finance(judge);
            // After the release the thief stands at the prison's release point, 0 64 3.
            assertEquals("brivavio.message.judicial_release", act("finance_release", "sentence", sentence(world, thief), "reason", "Pardon").get("message").getAsString());
            // An op judges with ADMIN_EMERGENCY authority, which releases as an emergency.
            assertEquals("EMERGENCY_RELEASE", JusticeData.get(world.server).ledger().history().getLast().action());
            assertTrue(JusticeData.get(world.server).ledger().active().isEmpty());
            assertEquals(new BlockPos(0, 64, 3), thief.blockPosition());

            // The thief is jailed again for the bail part of the test.
            imprison(world, judge, thief);
            finance(judge);
            act("finance_bail", "sentence", sentence(world, thief), "amount", "4", "reason", "Bail");
            // This is the only charge at this point, since this world has no fine.
            UUID first = finances(world).charges().keySet().iterator().next();
            assertEquals("brivavio.message.charge_revoked", act("finance_revoke", "charge", first, "reason", "Too low").get("message").getAsString());
            assertEquals("REVOKED", finances(world).charges().get(first).status());
            // After the revoke a new bail on the same sentence is accepted, and the revoked charge
            // stays on record, so the due one is picked out by status.
            act("finance_bail", "sentence", sentence(world, thief), "amount", "4", "reason", "Bail");
            UUID bail = finances(world).charges().values().stream().filter(c -> c.status().equals("DUE")).findFirst().orElseThrow().id();

            // The friend, not the prisoner, pays the bail, and the payment releases the prisoner
            // as BAIL_RELEASE.
            friend.getInventory().setItem(0, new ItemStack(Items.EMERALD, 4));
            finance(friend);
            assertEquals("brivavio.message.payment_paid", act("finance_pay", "charge", bail).get("message").getAsString());
            assertEquals(0, friend.getInventory().countItem(Items.EMERALD));
            assertEquals("PAID", finances(world).charges().get(bail).status());
            JusticeLedger custody = JusticeData.get(world.server).ledger();
            assertTrue(custody.active().isEmpty());
            assertEquals("BAIL_RELEASE", custody.history().getLast().action());
            assertEquals(new BlockPos(0, 64, 3), thief.blockPosition());
        }
    }

    @Test
    void preparedPaymentsAreCancelledOrSettledFromTheirSavedReceipt() throws Exception {
        // Declared outside the first world so the restarted world can check the same charge,
        // payment and host.
        Path folder;
        UUID charge, payment;
        GameProfile host;
        try (TestWorld world = new TestWorld()) {
            folder = world.folder;
            ServerPlayer judge = world.join("Judge", true), owner = world.join("Owner", false);
            // The payer hosts the world: their data is saved as Data.Player in level.dat.
            host = owner.getGameProfile();
            // Making the owner the singleplayer host is what moves the owner's saved data into
            // level.dat.
            world.server.setSingleplayerProfile(host);
            charge = fine(world, judge, owner, "5");
            owner.getInventory().setItem(0, new ItemStack(Items.EMERALD, 7));
            // A damaged level.dat: the receipt cannot be read, so nothing is debited.
            Path level = Files.createDirectories(world.folder.resolve("level.dat"));
            finance(owner);
            assertEquals("brivavio.error.finance_storage", act("finance_pay", "charge", charge).get("error").getAsString());
            // The directory is removed and the server ticks, and the owner still holds all 7
            // emeralds.
            Files.delete(level);
            world.server.tickServer(20);
            assertEquals(7, owner.getInventory().countItem(Items.EMERALD));
            // Cancelling also takes two presses, and afterwards the charge is due again while the
            // payment stays on record as cancelled.
            press("Cancel payment");
            press("Click again to cancel");
            assertEquals("brivavio.message.payment_cancelled", TestWorld.screenState().get("message").getAsString());
            assertEquals("DUE", finances(world).charges().get(charge).status());
            assertEquals("CANCELLED", finances(world).payments().values().iterator().next().status());

            // The judge's file, saved first, fails: the debit is taken but its receipt is not saved.
            Path blocked = Files.createDirectories(playerFile(world, judge));
            // The pending payment can no longer be cancelled once its debit is applied, and 7
            // minus 5 leaves 2.
            assertEquals("brivavio.error.finance_storage", act("finance_pay", "charge", charge).get("error").getAsString());
            payment = finances(world).pending(charge).id();
            assertEquals("brivavio.error.payment_applied", act("finance_cancel", "payment", payment).get("error").getAsString());
            world.server.tickServer(20);
            assertEquals(2, owner.getInventory().countItem(Items.EMERALD));
            // Even after 20 ticks the payment stays prepared while its receipt is unsaved.
            assertEquals("PREPARED", finances(world).payments().get(payment).status());
            // The blocking directory is removed before the world closes, so the stop can save the
            // receipt.
            Files.delete(blocked);
        }

        // Restarted on the same folder, the receipt saved at the stop settles it at the next tick.
        try (TestWorld again = new TestWorld(folder)) {
            // The same host must be set again so the receipt is looked up in level.dat's
            // Data.Player.
            again.server.setSingleplayerProfile(host);
            again.server.tickServer(20);
            assertEquals("PAID", finances(again).charges().get(charge).status());
            assertEquals("PAID", finances(again).payments().get(payment).status());
            CompoundTag saved = NbtIo.readCompressed(folder.resolve("level.dat"), NbtAccounter.unlimitedHeap());
            assertTrue(receipts(saved.getCompound("Data").getCompound("Player")).contains(payment.toString()));
        }
    }

    @Test
    void registerBookShowsRecordsButRefusesActions() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer judge = world.join("Judge", true), thief = world.join("Thief", false);
            UUID charge = fine(world, judge, thief, "5");
            // The register book is placed beside the desk that fine already set up.
            BlockPos book = new BlockPos(2, 64, -2);
            world.server.overworld().setBlockAndUpdate(book, BlockRegistry.REGISTER_BOOK.get().defaultBlockState());
            use(thief, book);
            JsonObject view = TestWorld.screenState();
            assertTrue(view.get("book").getAsBoolean());
            // The book lists no payable charges, yet it still shows the fine as a record with its
            // payment state.
            assertEquals(0, view.getAsJsonArray("charges").size());
            JsonObject record = view.getAsJsonArray("records").get(0).getAsJsonObject();
            assertEquals("FINED", record.get("status").getAsString());
            assertEquals("DUE", record.get("paymentStatus").getAsString());
            // A pay action from the book view is refused, and the charge stays due.
            assertEquals("brivavio.error.records_readonly", act("finance_pay", "charge", charge).get("error").getAsString());
            assertEquals("DUE", finances(world).charges().get(charge).status());
        }
    }

    // --- players at the desk ---

    /** Attaches the client to the player and right-clicks the block. */
    private static void use(ServerPlayer player, BlockPos pos) {
        // Detaching and then attaching switches the client to this player before the block is
        // used.
        Minecraft.getInstance().detach();
        Minecraft.getInstance().attach(player);
        player.gameMode.useItemOn(pos);
    }

    /** Opens the desk's court view, then its finance view. */
    private static void finance(ServerPlayer player) {
        use(player, DESK);
        act("court_finance");
        // The assertion checks that the court_finance action opened the finance screen.
        assertInstanceOf(FinanceScreen.class, Minecraft.getInstance().screen);
    }

    private static void press(String label) {
        // Picks the first button whose label starts with the given text and presses it, and throws
        // if none matches.
        Minecraft.getInstance().screen.children().stream()
                .filter(widget -> widget instanceof AbstractButton && widget.getMessage().getString().startsWith(label))
                .map(AbstractButton.class::cast).findFirst().orElseThrow().onPress();
    }

    /** A case filed, heard and fined by the judge at the desk; returns the fine's charge. */
    private static UUID fine(TestWorld world, ServerPlayer judge, ServerPlayer accused, String amount) {
        // The desk is placed on each call, so fine works in a world without a prison.
        world.server.overworld().setBlockAndUpdate(DESK, BlockRegistry.JUSTICE_DESK.get().defaultBlockState());
        use(judge, DESK);
        act("court_file", "accused", accused.getUUID(), "accusation", "Theft");
        // The id of the first case in the desk view is taken, which is right because this is the
        // only case filed here.
        String file = TestWorld.screenState().getAsJsonArray("cases").get(0).getAsJsonObject().get("id").getAsString();
        act("court_hear", "case", file);
        act("court_fine", "case", file, "amount", amount, "reason", "Fined for theft");
        // Detaching leaves the client free for whichever player uses a block next.
        Minecraft.getInstance().detach();
        // The fine's charge is found by the case id it was issued for.
        return finances(world).charges().values().stream().filter(c -> c.caseId().equals(file)).findFirst().orElseThrow().id();
    }

    /** A prison (x 2..6, z -2..2, release point 0 64 3) with one cell, saved at the prison control. */
    private static void prison(TestWorld world, ServerPlayer judge) {
        var level = world.server.overworld();
        // Lays a stone floor at y 63 under the desk, the control, the prison area and the release
        // point.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-3, 63, -4), new BlockPos(8, 63, 4))) level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(CONTROL, BlockRegistry.PRISON_CONTROL.get().defaultBlockState());
        level.setBlockAndUpdate(DESK, BlockRegistry.JUSTICE_DESK.get().defaultBlockState());
        // The area selector goes into the selected slot so the clicks in select use it.
        judge.getInventory().setItem(judge.getInventory().selected, new ItemStack(BlockRegistry.AREA_SELECTOR.get()));
        // Prison corners 2 63 -2 and 6 66 2, with its point at 0 63 3; a player released there
        // stands at 0 64 3.
        select(judge, new BlockPos(2, 63, -2), new BlockPos(6, 66, 2), new BlockPos(0, 63, 3));
        use(judge, CONTROL);
        act("save_prison", "name", "Gaol");
        // Cell corners 3 64 -1 and 5 65 1, with its floor at 4 63 0; a prisoner in the cell stands
        // at 4 64 0.
        select(judge, new BlockPos(3, 64, -1), new BlockPos(5, 65, 1), new BlockPos(4, 63, 0));
        act("save_cell", "prison", gaol(world).id(), "name", "Cell", "capacity", 2);
    }

    /**
     * Two plain clicks set the corners, and a shift-click sets the third point; shift is released
     * afterwards.
     */
    private static void select(ServerPlayer judge, BlockPos a, BlockPos b, BlockPos floor) {
        judge.gameMode.useItemOn(a);
        judge.gameMode.useItemOn(b);
        judge.setShiftKeyDown(true);
        judge.gameMode.useItemOn(floor);
        judge.setShiftKeyDown(false);
    }

    private static void imprison(TestWorld world, ServerPlayer judge, ServerPlayer prisoner) {
        use(judge, CONTROL);
        // A 10-minute sentence into the first cell, checked by the prisoner standing on the cell
        // floor.
        act("sentence", "player", prisoner.getUUID(), "prison", gaol(world).id(), "cell", gaol(world).cells().getFirst().id(), "minutes", 10, "reason", "Theft");
        assertEquals(new BlockPos(4, 64, 0), prisoner.blockPosition());
    }

    private static JusticeLedger.Prison gaol(TestWorld world) {
        // Takes the first prison, the only one that prison saves.
        return JusticeData.get(world.server).ledger().prisons().values().iterator().next();
    }

    private static String sentence(TestWorld world, ServerPlayer prisoner) {
        // Looks up the prisoner's active sentence, so it only works while the prisoner is held.
        return JusticeData.get(world.server).ledger().active().get(prisoner.getUUID()).id().toString();
    }

    private static FinanceLedger finances(TestWorld world) {
        return JusticeData.get(world.server).finance();
    }

    private static Path playerFile(TestWorld world, ServerPlayer player) {
        // Player data is saved as playerdata/<uuid>.dat under the world folder.
        return world.folder.resolve("playerdata").resolve(player.getUUID() + ".dat");
    }

    /** The payment receipts in a player's saved data. */
    private static java.util.Set<String> receipts(CompoundTag saved) {
        // Receipts are the keys of the brivavio_payments tag under NeoForgeData and
        // PlayerPersisted.
        return saved.getCompound("NeoForgeData").getCompound("PlayerPersisted").getCompound("brivavio_payments").getAllKeys();
    }
}
