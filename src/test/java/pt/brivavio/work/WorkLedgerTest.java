/*
 * Checks WorkLedger as a plain value with no game world. Every call returns a ledger, so several
 * cases branch from one starting ledger and check rules, zones, nodes, jobs and sentence credits
 * in turn. base builds a configured ledger with three 10 by 10 zones in one prison. fails asserts
 * that a call throws with the given brivavio.error message key. Quantities are kept small so that
 * limits are reached in one or two steps.
 */
package pt.brivavio.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import pt.brivavio.domain.JusticeLedger.Area;
import pt.brivavio.domain.JusticeLedger.Point;
import pt.brivavio.domain.WorkLedger;
import pt.brivavio.domain.WorkLedger.Job;
import pt.brivavio.domain.WorkLedger.Node;
import pt.brivavio.domain.WorkLedger.Rule;
import pt.brivavio.domain.WorkLedger.Rules;
import pt.brivavio.domain.WorkLedger.Zone;

/** The rules of WorkLedger that jobs J26 to J29 rest on. */
class WorkLedgerTest {
    private static final String DIM = "minecraft:overworld";
    /**
     * S is the sentence every accept ties its job to; A and B are players.
     */
    private static final UUID PRISON = UUID.randomUUID(), MINE = UUID.randomUUID(), SHOP = UUID.randomUUID(),
            STORE = UUID.randomUUID(), A = UUID.randomUUID(), B = UUID.randomUUID(), S = UUID.randomUUID();

    private static Point pt(int x, int z) {
        // All points sit at y 64, so only x and z vary.
        return new Point(x, 64, z);
    }

    private static Area area(int x, int z) {
        // Bounds are inclusive: area(9, 9) shares only its corner column at x and z 9 with area(0,
        // 0), and the overlap check still rejects it.
        return new Area(DIM, new Point(x, 64, z), new Point(x + 9, 66, z + 9));
    }

    private static Node node(UUID zone, int x, int z, String resource) {
        // Every node starts READY with stone as its block, whatever its resource.
        return new Node(UUID.randomUUID(), zone, pt(x, z), resource, "minecraft:stone", "READY");
    }

    /** A mine at 0..9, a workshop at 20..29 and a warehouse at 40..49, with the given quantities. */
    private static WorkLedger base(int mining, int carpentry, int smithing, int transport) {
        // The cap is 50 %; mining, carpentry, smithing and transport quantities come from the
        // arguments, while farming and cleaning stay fixed.
        Rules rules = new Rules(50, List.of(new Rule("MINING", mining, 3_600), new Rule("FARMING", 32, 4_800),
                new Rule("CARPENTRY", carpentry, 2_400), new Rule("CLEANING", 10, 6_000),
                new Rule("SMITHING", smithing, 6_000), new Rule("TRANSPORT", transport, 3_600)));
        // Zones are handed in at revision 0 and stored at revision 1.
        return WorkLedger.empty().configure(rules).putZone(new Zone(MINE, PRISON, "Mine", "MINE", area(0, 0), 0))
                .putZone(new Zone(SHOP, PRISON, "Shop", "WORKSHOP", area(20, 0), 0))
                .putZone(new Zone(STORE, PRISON, "Store", "WAREHOUSE", area(40, 0), 0));
    }

    private static WorkLedger accept(WorkLedger ledger, UUID player, UUID zone, String kind) {
        // The last argument, 5, acts as the accept time; the cancel and finish cases show that a
        // job never ends before it.
        return ledger.accept(UUID.randomUUID(), player, S, PRISON, zone, kind, 5);
    }

    private static void fails(String key, Executable call) {
        // Only the message is compared, so any RuntimeException subtype passes.
        assertEquals("brivavio.error." + key, assertThrows(RuntimeException.class, call).getMessage());
    }

    @Test
    void rulesNeedSixDistinctKindsWithinBounds() {
        List<Rule> tasks = Rules.defaults().tasks();
        // Five rules instead of six are rejected.
        fails("work_rules", () -> new Rules(50, tasks.subList(0, 5)));
        List<Rule> twice = new ArrayList<>(tasks);
        // Repeating the first kind in the sixth place keeps six rules, but they are no longer
        // distinct.
        twice.set(5, tasks.getFirst());
        fails("work_rules", () -> new Rules(50, twice));
        // A cap above 100 % is rejected.
        fails("work_cap", () -> new Rules(101, tasks));
        fails("work_quantity", () -> new Rule("MINING", 0, 1));
        // Quantities 0 and 4 097 are both out of range.
        fails("work_quantity", () -> new Rule("MINING", 4_097, 1));
        fails("work_reward", () -> new Rule("MINING", 1, 51_840_001));
        // Only the known kinds are accepted.
        fails("work_kind", () -> new Rule("FISHING", 1, 1));
    }

    @Test
    void acceptingNeedsAnOpenCapAMatchingZoneAndRoom() {
        WorkLedger ledger = base(64, 16, 8, 16);
        // The job copies the mining rule: quantity 64 and 3 600 ticks.
        Job job = accept(ledger, A, MINE, "MINING").active(A);
        assertEquals(64, job.quantity());
        assertEquals(3_600, job.reductionTicks());
        fails("work_active", () -> accept(accept(ledger, A, MINE, "MINING"), A, MINE, "MINING"));
        // A MINE zone does not take farming.
        fails("work_zone", () -> accept(ledger, A, MINE, "FARMING"));
        // A prison id that is not the zone's prison is rejected like a wrong zone.
        fails("work_zone", () -> ledger.accept(UUID.randomUUID(), A, S, UUID.randomUUID(), MINE, "MINING", 5));
        // A 0 % cap leaves no room for any reward.
        fails("work_cap", () -> accept(ledger.configure(new Rules(0, ledger.rules().tasks())), A, MINE, "MINING"));

        // At the limit the finished job with the oldest finish goes; with every job active, none.
        Map<UUID, Job> finished = new LinkedHashMap<>(), active = new LinkedHashMap<>();
        UUID oldest = null;
        for (int i = 0; i < WorkLedger.MAX_JOBS; i++) {
            // The job built at i = 2 000 finishes at 1 while every other finishes at 10 + i, which
            // makes it the oldest.
            Job done = new Job(UUID.randomUUID(), UUID.randomUUID(), S, PRISON, MINE, "MINING", 64, 3_600, 0, 0, 0,
                    WorkLedger.CANCELLED, List.of(), 0, 0, i == 2_000 ? 1 : 10 + i, 0);
            finished.put(done.id(), done);
            if (i == 2_000) oldest = done.id();
            Job open = new Job(UUID.randomUUID(), UUID.randomUUID(), S, PRISON, MINE, "MINING", 64, 3_600, 0, 0, 0,
                    WorkLedger.ACTIVE, List.of(), 0, 0, 0, 0);
            active.put(open.id(), open);
        }
        // restore fills the ledger with MAX_JOBS finished jobs without going through accept.
        WorkLedger full = WorkLedger.restore(new WorkLedger.State(ledger.zones(), Map.of(), finished, ledger.rules(), Map.of()));
        WorkLedger next = accept(full, A, MINE, "MINING");
        // One job is evicted and one added, so the count stays at MAX_JOBS.
        assertEquals(WorkLedger.MAX_JOBS, next.jobs().size());
        assertFalse(next.jobs().containsKey(oldest));
        assertTrue(next.jobs().containsKey(next.active(A).id()));
        WorkLedger busy = WorkLedger.restore(new WorkLedger.State(ledger.zones(), Map.of(), active, ledger.rules(), Map.of()));
        // With every slot held by an active job nothing can be evicted, so accept fails with
        // capacity.
        fails("capacity", () -> accept(busy, A, MINE, "MINING"));
    }

    @Test
    void zonesNeverOverlapAndKeepTheirShape() {
        WorkLedger ledger = base(64, 16, 8, 16);
        Zone mine = ledger.zones().get(MINE);
        // Storing a new zone raises its revision from 0 to 1.
        assertEquals(1, mine.revision());
        fails("overlap", () -> ledger.putZone(new Zone(UUID.randomUUID(), PRISON, "Edge", "FARM", area(9, 9), 0)));
        Area nether = new Area("minecraft:the_nether", mine.area().min(), mine.area().max());
        // The same box in another dimension does not overlap, so a fourth zone is added.
        assertEquals(4, ledger.putZone(new Zone(UUID.randomUUID(), PRISON, "Deep", "MINE", nether, 0)).zones().size());
        // A new zone must arrive with revision 0.
        fails("revision", () -> ledger.putZone(new Zone(UUID.randomUUID(), PRISON, "New", "FARM", area(60, 0), 1)));

        // The edit sends the current revision, 1, and is stored at 2; sending 1 again afterwards
        // is stale.
        WorkLedger renamed = ledger.putZone(new Zone(MINE, PRISON, "Quarry", "MINE", mine.area(), 1));
        assertEquals("Quarry", renamed.zones().get(MINE).name());
        assertEquals(2, renamed.zones().get(MINE).revision());
        fails("stale", () -> renamed.putZone(new Zone(MINE, PRISON, "Pit", "MINE", mine.area(), 1)));
        // A zone's type cannot change.
        fails("work_zone_fixed", () -> ledger.putZone(new Zone(MINE, PRISON, "Pit", "FARM", mine.area(), 1)));
        // A zone with an active job cannot be edited.
        fails("work_zone_busy", () -> accept(ledger, A, MINE, "MINING").putZone(new Zone(MINE, PRISON, "Pit", "MINE", mine.area(), 1)));
    }

    @Test
    void nodesBelongToTheirZoneAndFollowPlacements() {
        WorkLedger ledger = base(64, 16, 8, 16);
        // A mine takes stone nodes, not logs.
        fails("work_resource", () -> ledger.commission(MINE, List.of(node(MINE, 2, 2, "LOG"))));
        // x 15 lies outside the mine's range of 0 to 9.
        fails("work_zone", () -> ledger.commission(MINE, List.of(node(MINE, 15, 2, "STONE"))));
        // A node that names another zone is rejected.
        fails("work_resource", () -> ledger.commission(MINE, List.of(node(SHOP, 21, 2, "LOG"))));
        // Two nodes at the same point are rejected.
        fails("duplicate", () -> ledger.commission(MINE, List.of(node(MINE, 2, 2, "STONE"), node(MINE, 2, 2, "STONE"))));
        Node stone = node(MINE, 1, 1, "STONE");
        // A node handed in as SPENT cannot be commissioned.
        fails("work_resource", () -> ledger.commission(MINE, List.of(new Node(stone.id(), MINE, pt(1, 1), "STONE", "minecraft:stone", "SPENT"))));

        WorkLedger ready = ledger.commission(MINE, List.of(stone));
        // A placement in another dimension matches no node and returns the very same ledger.
        assertSame(ready, ready.placed("minecraft:the_nether", pt(1, 1), false));
        // With false the ready node becomes SPENT; with true the spent node becomes REFILLABLE.
        WorkLedger spent = ready.placed(DIM, pt(1, 1), false);
        assertEquals("SPENT", spent.nodes().get(stone.id()).state());
        WorkLedger refill = spent.placed(DIM, pt(1, 1), true);
        assertEquals("REFILLABLE", refill.nodes().get(stone.id()).state());

        // A refill becomes ready again under its id; a spent node stays spent.
        List<Node> scan = List.of(node(MINE, 1, 1, "STONE"), node(MINE, 3, 3, "STONE"));
        // The scan finds point (1, 1) under a fresh id, but the ledger keeps the old id and adds
        // (3, 3), giving two nodes.
        WorkLedger again = refill.commission(MINE, scan);
        assertEquals("READY", again.nodes().get(stone.id()).state());
        assertEquals(2, again.nodes().size());
        // Without a refill, a new commission leaves the spent node spent.
        assertEquals("SPENT", spent.commission(MINE, scan).nodes().get(stone.id()).state());
        // A zone with an active job cannot be commissioned again.
        fails("work_zone_busy", () -> accept(ready, A, MINE, "MINING").commission(MINE, scan));
    }

    @Test
    void progressStopsAtEachKindsLimit() {
        Node s1 = node(MINE, 1, 1, "STONE"), s2 = node(MINE, 2, 2, "STONE"), l1 = node(SHOP, 21, 1, "LOG"),
                l2 = node(SHOP, 22, 1, "LOG"), l3 = node(SHOP, 23, 1, "LOG"), i1 = node(SHOP, 21, 3, "IRON"),
                i2 = node(SHOP, 22, 3, "IRON"), i3 = node(SHOP, 23, 3, "IRON"), c1 = node(SHOP, 21, 5, "COAL"),
                c2 = node(SHOP, 22, 5, "COAL");
        // Quantities of 1 for mining, 6 for carpentry, 2 for smithing and 3 for transport make
        // each job fill within a few steps.
        WorkLedger ledger = base(1, 6, 2, 3).commission(MINE, List.of(s1, s2))
                .commission(SHOP, List.of(l1, l2, l3, i1, i2, i3, c1, c2));

        // Mining: one stone per node; a spent or foreign node, or a full job, takes nothing.
        WorkLedger mined = accept(ledger, A, MINE, "MINING").gather(A, s1.id(), 6);
        // A quantity of 1 means one stone fills the job.
        assertEquals(1, mined.active(A).output());
        assertEquals("SPENT", mined.nodes().get(s1.id()).state());
        // The job is already full, so even the ready s2 is refused.
        fails("work_ready", () -> mined.gather(A, s2.id(), 7));
        // After a cancel, a new job still cannot take s1 because it stays spent.
        fails("work_resource", () -> accept(mined.cancel(A, 7), A, MINE, "MINING").gather(A, s1.id(), 8));
        fails("work_resource", () -> accept(ledger, A, MINE, "MINING").gather(A, l1.id(), 6));
        // Mining has no production step.
        fails("work_inputs", () -> accept(ledger, A, MINE, "MINING").produce(A, 6));

        // Carpentry: a log while raw * 4 + output < quantity, four output each, capped at the quantity.
        WorkLedger logs = accept(ledger, A, SHOP, "CARPENTRY").gather(A, l1.id(), 6).gather(A, l2.id(), 6);
        // Iron is not a carpentry input.
        fails("work_resource", () -> logs.gather(A, i1.id(), 6));
        WorkLedger eight = base(1, 8, 8, 3).commission(SHOP, List.of(l1, l2, l3, c1, c2));
        // With quantity 8, two logs give 2 × 4 = 8, which is not below 8, so the third log is
        // refused.
        fails("work_resource", () -> accept(eight, A, SHOP, "CARPENTRY").gather(A, l1.id(), 6).gather(A, l2.id(), 6).gather(A, l3.id(), 6));
        WorkLedger sawn = logs.produce(A, 7);
        // The first produce turns one log into 4 output.
        assertEquals(4, sawn.active(A).output());
        // The second log yields 4 more, but the output is capped at the quantity, 6.
        assertEquals(6, sawn.produce(A, 8).active(A).output());
        // No raw logs are left to produce from.
        fails("work_inputs", () -> sawn.produce(A, 8).produce(A, 9));

        // Smithing: iron while raw + output < quantity, coal while fuel < quantity - output, one of each per piece.
        WorkLedger ore = accept(ledger, A, SHOP, "SMITHING").gather(A, i1.id(), 6);
        // Producing needs fuel as well as iron.
        fails("work_inputs", () -> ore.produce(A, 6));
        // A second iron gives 2 + 0, which is not below 2, so a third is refused.
        fails("work_resource", () -> ore.gather(A, i2.id(), 6).gather(A, i3.id(), 6));
        WorkLedger fuelled = ore.gather(A, c1.id(), 6);
        // One coal adds 8 fuel.
        assertEquals(8, fuelled.active(A).fuel());
        // Fuel 8 is not below 2 - 0, so more coal is refused.
        fails("work_resource", () -> fuelled.gather(A, c2.id(), 6));
        // With quantity 8, fuel 8 is not below 8 - 0, so a second coal is refused.
        fails("work_resource", () -> accept(eight, A, SHOP, "SMITHING").gather(A, c1.id(), 6).gather(A, c2.id(), 6));
        Job forged = fuelled.produce(A, 7).active(A);
        // Each piece uses one iron and one fuel: output 1, raw 0, fuel 8 - 1 = 7.
        assertEquals(List.of(1, 0, 7), List.of(forged.output(), forged.raw(), forged.fuel()));

        // Transport: posts in the zone, the second at least 6 blocks away; then the job is full.
        WorkLedger first = accept(ledger, A, STORE, "TRANSPORT").cargo(A, pt(40, 0), 6);
        // Picking up at the first post gives no output yet.
        assertEquals(0, first.active(A).output());
        fails("work_zone", () -> first.cargo(A, pt(60, 0), 7));
        // 5 blocks in x and 3 in z from the first post are not enough distance.
        fails("work_route", () -> first.cargo(A, pt(45, 3), 7));
        WorkLedger carried = first.cargo(A, new Point(46, 66, 0), 7);
        // A post 6 blocks away in x is accepted and fills the job at its quantity of 3.
        assertEquals(3, carried.active(A).output());
        // A full job takes no more cargo.
        fails("work_route", () -> carried.cargo(A, pt(49, 9), 8));
        // Cargo only counts for a transport job.
        fails("work_route", () -> accept(ledger, A, MINE, "MINING").cargo(A, pt(1, 1), 6));
    }

    @Test
    void finishingCreditsTheSentenceWithinTheCaps() {
        Node s1 = node(MINE, 1, 1, "STONE"), s2 = node(MINE, 2, 2, "STONE");
        // With a mining quantity of 1, one stone completes the job.
        WorkLedger open = accept(base(1, 16, 8, 16).commission(MINE, List.of(s1, s2)), A, MINE, "MINING");
        // Nothing has been gathered yet, so finishing is refused.
        fails("work_incomplete", () -> open.finish(A, S, 100, 6));
        WorkLedger ready = open.gather(A, s1.id(), 6);
        // Finishing against a different sentence is refused as incomplete.
        fails("work_incomplete", () -> ready.finish(A, UUID.randomUUID(), 100, 7));
        fails("work_reward", () -> ready.finish(A, S, 0, 7));
        // The award must lie between 1 and the rule's 3 600 ticks.
        fails("work_reward", () -> ready.finish(A, S, 3_601, 7));

        // Finishing at time 4 still records 6, the time of the last gather.
        WorkLedger done = ready.finish(A, S, 3_600, 4);
        Job job = done.jobs().get(ready.active(A).id());
        assertEquals(WorkLedger.DONE, job.status());
        assertEquals(3_600, job.awardedTicks());
        assertEquals(6, job.finishedAt());
        assertNull(done.active(A));
        // The award is credited to sentence S.
        assertEquals(3_600, done.credits().get(S).ticks());

        // A second job on the sentence adds to its credit; another player cannot share it.
        WorkLedger second = accept(done, A, MINE, "MINING").gather(A, s2.id(), 9);
        // A second job on S adds 1 000 to 3 600, giving 4 600.
        assertEquals(4_600, second.finish(A, S, 1_000, 10).credits().get(S).ticks());
        // B's job cannot be credited to S, which belongs to A.
        fails("work_credit", () -> accept(done, B, MINE, "MINING").gather(B, s2.id(), 9).finish(B, S, 10, 10));
        WorkLedger.State state = second.state();
        // A restored credit of 51 840 000 ticks leaves no room for one more tick.
        fails("work_reward", () -> WorkLedger.restore(new WorkLedger.State(state.zones(), state.nodes(), state.jobs(),
                state.rules(), Map.of(S, new WorkLedger.Credit(S, A, 51_840_000)))).finish(A, S, 1, 10));
        // restore rejects a credit of 3 599 for S while its finished job holds 3 600.
        fails("work_credit", () -> WorkLedger.restore(new WorkLedger.State(state.zones(), state.nodes(), state.jobs(),
                state.rules(), Map.of(S, new WorkLedger.Credit(S, A, 3_599)))));

        // Cancelling closes the job with no award, and only once.
        WorkLedger cancelled = open.cancel(A, 3);
        // The cancel at time 3 still records 5, the accept time, since 3 is earlier.
        Job closed = cancelled.jobs().get(open.active(A).id());
        assertEquals(WorkLedger.CANCELLED, closed.status());
        assertEquals(5, closed.finishedAt());
        assertEquals(0, closed.awardedTicks());
        // A second cancel finds no active job and returns the same ledger.
        assertSame(cancelled, cancelled.cancel(A, 9));
    }
}
