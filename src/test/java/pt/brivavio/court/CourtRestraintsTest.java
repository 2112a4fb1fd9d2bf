/*
 * Drives the CourtRestraints service on a live TestWorld server rather than the bare ledger.
 * Helpers write warrants straight into JusticeData's court ledger with a window measured from the
 * wall clock, put warrant papers carrying the id in custom data into an inventory slot, and equip
 * an escort with handcuffs one block from the spawn. Each test then calls apply or release and
 * checks the ledger's restraints, the target's movement speed (0.04 while held, 0.1 when free) and
 * what a server tick or a logout changes. Refusals surface as IllegalStateException with a
 * "brivavio.error." key.
 */
package pt.brivavio.court;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.brivavio.court.CourtJobsTest.court;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import pt.brivavio.TestWorld;
import pt.brivavio.block.BlockRegistry;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.CourtLedger;
import pt.brivavio.domain.JusticeLedger;
import pt.brivavio.service.CourtRestraints;

/** CourtRestraints: who may cuff and release, the five-minute and warrant caps, expiry, the escort leaving. */
class CourtRestraintsTest {
    /**
     * One hour in milliseconds, the unit of the warrant and restraint windows.
     */
    static final long HOUR = 3_600_000L;

    /** Records a warrant against the target, valid from now-ago to now+left. */
    static UUID warrant(TestWorld world, ServerPlayer target, long ago, long left) {
        // The window is placed around the present wall-clock time, so the warrant is valid at the
        // moment the test applies the restraint.
        long now = System.currentTimeMillis();
        UUID id = UUID.randomUUID();
        JusticeData data = JusticeData.get(world.server);
        // The warrant is unlinked (empty case id) and issued with the emergency authority, so no
        // case needs to exist.
        data.replaceCourt(data.court().issue(new CourtLedger.Warrant(id, target.getUUID(), "Target", UUID.randomUUID(), "Judge",
                CourtLedger.ADMIN_EMERGENCY, "Escaped", now - ago, now + left, "ACTIVE", "")));
        return id;
    }

    /** A warrant paper carrying the text in the holder's slot. */
    static void paper(ServerPlayer holder, int slot, String id) {
        ItemStack stack = new ItemStack(BlockRegistry.WARRANT.get());
        CompoundTag tag = new CompoundTag();
        // The paper holds the warrant id as plain text under "brivavio_warrant"; the text is
        // stored exactly as given, upper case included.
        tag.putString("brivavio_warrant", id);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        holder.getInventory().setItem(slot, stack);
    }

    /** A player with handcuffs in hand a block from the spawn. */
    static ServerPlayer escort(TestWorld world, String name, boolean op) {
        ServerPlayer player = world.join(name, op);
        // Slot 0 is the selected slot unless a test changes it, so the handcuffs start in hand.
        player.getInventory().setItem(0, new ItemStack(BlockRegistry.HANDCUFFS.get()));
        player.setPos(1.5, 64, 0.5);
        return player;
    }

    /**
     * Service refusals are all checked as IllegalStateException here, unlike the ledger tests,
     * which also expect argument errors.
     */
    static void fails(String key, Executable action) {
        assertEquals("brivavio.error." + key, assertThrows(IllegalStateException.class, action).getMessage());
    }

    static double speed(ServerPlayer player) {
        return player.getAttribute(Attributes.MOVEMENT_SPEED).getValue();
    }

    @Test
    void onlyAFreeEscortWithCuffsAndAValidPaperMayCuffAFreeTargetNearby() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer carol = world.join("Carol", false);
            ServerPlayer guard = escort(world, "Guard", false);
            UUID forBob = warrant(world, bob, 0, HOUR);
            UUID forCarol = warrant(world, carol, 0, HOUR);
            paper(guard, 5, forCarol.toString());
            // The paper for Carol does not match Bob, and the upper-case copy of Bob's id is not
            // accepted either, so apply fails with warrant_invalid.
            paper(guard, 6, forBob.toString().toUpperCase());
            fails("warrant_invalid", () -> CourtRestraints.apply(guard, bob));
            // A correct paper in slot 7 is enough; it need not be held in hand.
            paper(guard, 7, forBob.toString());
            guard.setGameMode(GameType.CREATIVE);
            // An escort in creative mode is refused with restraint_target.
            fails("restraint_target", () -> CourtRestraints.apply(guard, bob));
            guard.setGameMode(GameType.SURVIVAL);
            bob.setPos(4.6, 64, 0.5);
            // With z equal, Bob at x 4.6 is 3.1 blocks from the guard at x 1.5 and too far; at x
            // 4.5 (3.0 blocks) the distance check passes.
            fails("restraint_target", () -> CourtRestraints.apply(guard, bob));
            bob.setPos(4.5, 64, 0.5);
            guard.getInventory().selected = 1;
            // Holding slot 1 instead of the handcuffs is refused with handcuffs_required.
            fails("handcuffs_required", () -> CourtRestraints.apply(guard, bob));
            guard.getInventory().selected = 0;
            // None of the refused attempts left a restraint behind.
            assertTrue(court(world).restraints().isEmpty());

            UUID[] keep = CourtJobsTest.prison(world);
            JusticeData data = JusticeData.get(world.server);
            JusticeLedger free = data.ledger();
            // Bob is given a prison sentence only to show that an imprisoned player cannot be
            // cuffed; the free ledger is then put back.
            data.replace(free.sentence(new JusticeLedger.Sentence(UUID.randomUUID(), bob.getUUID(), "Bob", keep[0], keep[1],
                    guard.getUUID(), "Guard", "Theft", 0, 1_200, 0, 0, 0)));
            fails("already_imprisoned", () -> CourtRestraints.apply(guard, bob));
            data.replace(free);

            CourtRestraints.apply(guard, bob);
            assertTrue(CourtRestraints.restricted(bob));
            fails("already_restrained", () -> CourtRestraints.apply(guard, bob));
            // A restrained player cannot lead another.
            bob.getInventory().setItem(0, new ItemStack(BlockRegistry.HANDCUFFS.get()));
            paper(bob, 1, forCarol.toString());
            carol.setPos(4.5, 64, 1.5);
            // Bob holds cuffs and a valid paper for Carol, who is in reach, yet a restrained
            // player cannot act as escort.
            fails("restraint_source", () -> CourtRestraints.apply(bob, carol));

            // Only the escort or an op may release.
            carol.getInventory().setItem(0, new ItemStack(BlockRegistry.HANDCUFFS.get()));
            // Carol has handcuffs but is neither the escort nor an op, so she may not release Bob.
            fails("restraint_release", () -> CourtRestraints.release(carol, bob));
            ServerPlayer warden = escort(world, "Warden", true);
            CourtRestraints.release(warden, bob);
            assertFalse(CourtRestraints.restricted(bob));
            // Release restores the normal movement speed of 0.1.
            assertEquals(0.1, speed(bob), 1e-9);
            // A second release, even by the original escort, is refused with not_restrained.
            fails("not_restrained", () -> CourtRestraints.release(guard, bob));
        }
    }

    @Test
    void aRestraintLastsFiveMinutesAtMostNeverPastItsWarrantAndEndsWhenRunOut() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer carol = world.join("Carol", false);
            ServerPlayer guard = escort(world, "Guard", false);
            // Bob's warrant runs from an hour ago to an hour ahead; Carol's ends 60 seconds from
            // now.
            UUID longWarrant = warrant(world, bob, HOUR, HOUR);
            UUID shortWarrant = warrant(world, carol, HOUR, 60_000L);
            paper(guard, 1, longWarrant.toString());
            paper(guard, 2, shortWarrant.toString());
            CourtRestraints.apply(guard, bob);
            CourtRestraints.apply(guard, carol);
            CourtLedger.Restraint five = court(world).restraints().get(bob.getUUID());
            // Against the long warrant the restraint gets the full MAX_RESTRAINT_MILLIS.
            assertEquals(CourtLedger.MAX_RESTRAINT_MILLIS, five.expiresAt() - five.appliedAt());
            // Carol's warrant ends sooner than the cap, so her restraint ends exactly when the
            // warrant does.
            assertEquals(court(world).warrants().get(shortWarrant).expiresAt(), court(world).restraints().get(carol.getUUID()).expiresAt());

            // A restraint whose time has run out (restored as if saved earlier) is dropped at the next tick.
            long now = System.currentTimeMillis();
            // Applied 400 seconds ago and due 100 seconds ago, so it is already overdue.
            CourtLedger.Restraint ended = new CourtLedger.Restraint(bob.getUUID(), guard.getUUID(), longWarrant, "minecraft:overworld",
                    five.anchor(), now - 400_000L, now - 100_000L);
            Map<UUID, CourtLedger.Restraint> restraints = new HashMap<>(court(world).restraints());
            restraints.put(bob.getUUID(), ended);
            // Restoring the court replaces the ledger without expiring anything; the cases map is
            // empty.
            JusticeData.get(world.server).replaceCourt(CourtLedger.restore(new CourtLedger.State(Map.of(), court(world).warrants(), restraints)));
            // Restore alone does not end the overdue restraint, so Bob is still slowed until the
            // tick.
            assertEquals(0.04, speed(bob), 1e-9);
            world.server.tickServer();
            // One tick drops Bob's overdue restraint, restores his speed and sends the uncuffed
            // notification, while Carol's, still running, stays.
            assertFalse(court(world).restraints().containsKey(bob.getUUID()));
            assertTrue(court(world).restraints().containsKey(carol.getUUID()));
            assertEquals(0.1, speed(bob), 1e-9);
            assertTrue(TestWorld.last(bob).endsWith(TestWorld.text("brivavio.notification.uncuffed")));
        }
    }

    @Test
    void theRestraintEndsWhenTheEscortLeavesButSurvivesTheTargetLeaving() {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer bob = world.join("Bob", false);
            ServerPlayer guard = escort(world, "Guard", false);
            paper(guard, 1, warrant(world, bob, 0, HOUR).toString());
            CourtRestraints.apply(guard, bob);

            // The target logs out and back in: still restrained and slowed again.
            world.server.getPlayerList().remove(bob);
            // The target logging out leaves the restraint in the ledger.
            assertEquals(1, court(world).restraints().size());
            ServerPlayer back = world.join("Bob", false);
            // The rejoined player is a new ServerPlayer, yet the slowdown is applied to it again.
            assertEquals(0.04, speed(back), 1e-9);
            assertTrue(CourtRestraints.restricted(back));

            // The escort leaving for another dimension ends it.
            guard.teleportTo(world.server.getLevel(Level.NETHER), 0, 64, 0, 0, 0);
            // After the escort moves to the Nether the target stops counting as restricted at
            // once, while the ledger entry remains until the next tick.
            assertFalse(CourtRestraints.restricted(back));
            world.server.tickServer();
            // The tick removes the entry and the speed returns to 0.1.
            assertTrue(court(world).restraints().isEmpty());
            assertEquals(0.1, speed(back), 1e-9);

            // The escort logging out ends a restraint at once.
            guard.teleportTo(world.server.overworld(), 1.5, 64, 0.5, 0, 0);
            // The previous warrant was executed and cannot serve again, so a new one is issued for
            // the same player.
            paper(guard, 2, warrant(world, back, 0, HOUR).toString());
            // Placing the target at x 0.5 puts it one block from the escort, within reach.
            back.setPos(0.5, 64, 0.5);
            CourtRestraints.apply(guard, back);
            world.server.getPlayerList().remove(guard);
            // The escort's logout clears the restraint without waiting for a tick, and the target
            // is notified.
            assertTrue(court(world).restraints().isEmpty());
            assertEquals(0.1, speed(back), 1e-9);
            assertTrue(TestWorld.last(back).endsWith(TestWorld.text("brivavio.notification.uncuffed")));
        }
    }
}
