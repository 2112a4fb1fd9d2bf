/*
 * Checks JusticeLedger's custody rules through ledger values that each operation returns. Tests
 * keep earlier ledgers in local variables and use them again after deriving new ones, including
 * after a failed operation. Refusals are RuntimeExceptions whose message is a `brivavio.error.`
 * code, which `error` strips. The static helpers and `JUDGE` are also used by JusticeDataTest to
 * build its fixture.
 */
package pt.brivavio.custody;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.brivavio.domain.JusticeLedger.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import pt.brivavio.domain.JusticeLedger;

/** The custody rules: geometry, capacity, revisions, occupancy, serving, reductions, releases, history. */
class JusticeLedgerTest {
    /**
     * Used as the judge of every sentence and decision built here.
     */
    static final UUID JUDGE = UUID.randomUUID();

    /**
     * Builds the area with `Area.between` in the overworld from two corner points.
     */
    static Area area(int x1, int y1, int z1, int x2, int y2, int z2) {
        return Area.between("minecraft:overworld", new Point(x1, y1, z1), new Point(x2, y2, z2));
    }

    /** A 1x2x1 cell with its spawn at the bottom. */
    static Cell cell(int x, int y, int z, int capacity) {
        return new Cell(UUID.randomUUID(), "Cell", area(x, y, z, x, y + 1, z), new Point(x, y, z), capacity);
    }

    /** A prison over (0,0,0)-(15,3,15) released at (0,10,0). */
    static Prison prison(Cell... cells) {
        return new Prison(UUID.randomUUID(), "Keep", area(0, 0, 0, 15, 3, 15), new Point(0, 10, 0), List.of(cells), 0);
    }

    /**
     * Starts at time 1,000 with the given length, and with served time, reduction and revision at
     * zero.
     */
    static Sentence sentence(UUID player, Prison prison, Cell cell, long ticks) {
        return new Sentence(UUID.randomUUID(), player, "Convict", prison.id(), cell.id(), JUDGE, "Judge", "Theft", 1_000, ticks, 0, 0, 0);
    }

    /**
     * An emergency release decision for any sentence id, used to fill history.
     */
    static Decision released(UUID sentence, UUID player) {
        return new Decision(UUID.randomUUID(), sentence, player, "Convict", JUDGE, "Judge", EMERGENCY_RELEASE, "Amnesty", 0, 10, 0, 0);
    }

    /**
     * Accepts any RuntimeException and fails the test if none is thrown.
     */
    static String error(Executable action) {
        return assertThrows(RuntimeException.class, action).getMessage().replace("brivavio.error.", "");
    }

    @Test
    void geometryAndCapacityAreBounded() {
        // This size is accepted; raising the top y from 15 to 16 crosses the limit.
        area(0, 0, 0, 1023, 15, 1023);
        assertEquals("area_size", error(() -> area(0, 0, 0, 1023, 16, 1023)));
        // 17 places is refused; the file test's cells hold 16.
        assertEquals("capacity", error(() -> cell(1, 0, 1, 17)));
        // A one-block-high cell is refused for its spawn, while `cell` always builds two-high
        // ones.
        assertEquals("cell_spawn", error(() -> new Cell(UUID.randomUUID(), "C", area(1, 0, 1, 1, 0, 1), new Point(1, 0, 1), 1)));
        // The release point (1,1,1) lies inside the prison's area.
        assertEquals("release_inside", error(() -> new Prison(UUID.randomUUID(), "K", area(0, 0, 0, 1, 1, 1), new Point(1, 1, 1), List.of(), 0)));
        // This cell reaches y = 4, above the prison's top at y = 3.
        assertEquals("cell_area", error(() -> prison(cell(15, 3, 15, 1))));
        // Cells spanning y 0–1 and y 1–2 share the block (1,1,1).
        assertEquals("overlap", error(() -> prison(cell(1, 0, 1, 1), cell(1, 1, 1, 1))));
        List<Cell> cells = new ArrayList<>();
        // Positions never collide: x = i % 16, y alternates between 0 and 2 every 16 cells, and z
        // advances every 32. MAX_CELLS + 1 cells therefore trip only the count.
        for (int i = 0; i <= MAX_CELLS; i++) cells.add(cell(i % 16, i / 16 % 2 * 2, i / 32, 1));
        assertEquals("capacity", error(() -> prison(cells.toArray(Cell[]::new))));

        JusticeLedger ledger = JusticeLedger.empty().putPrison(prison());
        // Shares the corner block (15,3,15) with the first prison.
        Prison corner = new Prison(UUID.randomUUID(), "Corner", area(15, 3, 15, 20, 5, 20), new Point(30, 0, 0), List.of(), 0);
        JusticeLedger one = ledger;
        assertEquals("overlap", error(() -> one.putPrison(corner)));
        // The same coordinates in another dimension do not overlap.
        Prison nether = new Prison(UUID.randomUUID(), "Nether", new Area("minecraft:the_nether", new Point(0, 0, 0), new Point(15, 3, 15)), new Point(0, 10, 0), List.of(), 0);
        assertEquals(2, ledger.putPrison(nether).prisons().size());
        // Fills the ledger to MAX_PRISONS with one-block prisons from x = 101 on, so adding the
        // nether prison is refused on count.
        for (int i = 1; i < MAX_PRISONS; i++) {
            ledger = ledger.putPrison(new Prison(UUID.randomUUID(), "P", area(100 + i, 0, 0, 100 + i, 0, 0), new Point(100 + i, 5, 0), List.of(), 0));
        }
        JusticeLedger full = ledger;
        assertEquals("capacity", error(() -> full.putPrison(nether)));
    }

    @Test
    void revisionsGuardEditsAndSentencesPinThePrison() {
        Prison keep = prison();
        // A prison not yet stored must carry revision 0.
        assertEquals("revision", error(() -> JusticeLedger.empty().putPrison(new Prison(keep.id(), "K", keep.area(), keep.release(), List.of(), 1))));
        JusticeLedger ledger = JusticeLedger.empty().putPrison(keep);
        JusticeLedger first = ledger;
        // Putting the stored prison again with its old revision is refused as stale.
        assertEquals("stale", error(() -> first.putPrison(keep)));
        Cell a = cell(1, 0, 1, 1), b = cell(3, 0, 3, 1), renamed = new Cell(a.id(), "Renamed", a.area(), a.spawn(), 4);
        // Re-putting `a`'s id replaces it in place, so the order stays `[renamed, b]`, and the
        // three cell edits bring the revision to 4.
        ledger = ledger.putCell(keep.id(), a).putCell(keep.id(), b).putCell(keep.id(), renamed);
        assertEquals(List.of(renamed, b), ledger.prisons().get(keep.id()).cells());
        assertEquals(4, ledger.prisons().get(keep.id()).revision());
        Prison other = new Prison(UUID.randomUUID(), "Other", area(20, 0, 0, 30, 3, 10), new Point(20, 10, 0), List.of(), 0);
        JusticeLedger two = ledger.putPrison(other);
        // A cell id already used in one prison is refused in another.
        assertEquals("duplicate", error(() -> two.putCell(other.id(), new Cell(b.id(), "Copy", area(21, 0, 1, 21, 1, 1), new Point(21, 0, 1), 1))));

        UUID player = UUID.randomUUID();
        Prison current = two.prisons().get(keep.id());
        JusticeLedger held = two.sentence(sentence(player, current, b, 100));
        // With a sentence in cell `b`, every edit to its prison is refused, even to cell `a`.
        for (Executable edit : List.<Executable>of(() -> held.putPrison(current), () -> held.putCell(keep.id(), cell(5, 0, 5, 1)),
                () -> held.removeCell(keep.id(), a.id()), () -> held.removePrison(keep.id()))) {
            assertEquals("prison_active", error(edit));
        }
        // A prison without sentences can still be removed.
        assertEquals(1, held.removePrison(other.id()).prisons().size());
        // After the release, the same edits are allowed.
        JusticeLedger freed = held.release(player, JUDGE, "Judge", "Amnesty", 2_000);
        assertEquals(List.of(renamed), freed.removeCell(keep.id(), b.id()).prisons().get(keep.id()).cells());
        assertEquals(List.of(other.id()), List.copyOf(freed.removePrison(keep.id()).prisons().keySet()));
    }

    @Test
    void cellsHoldSentencesUpToTheirCapacity() {
        Cell pair = cell(1, 0, 1, 2), single = cell(3, 0, 3, 1);
        Prison keep = prison(pair, single);
        UUID p1 = UUID.randomUUID(), p2 = UUID.randomUUID(), p3 = UUID.randomUUID();
        Sentence first = sentence(p1, keep, pair, 100);
        // The two-place cell takes both sentences.
        JusticeLedger two = JusticeLedger.empty().putPrison(keep).sentence(first).sentence(sentence(p2, keep, pair, 100));
        assertEquals("cell_full", error(() -> two.sentence(sentence(p3, keep, pair, 100))));
        assertEquals(3, two.sentence(sentence(p3, keep, single, 100)).active().size());
        // A player with an active sentence cannot be sentenced again, even to a free cell.
        assertEquals("already_sentenced", error(() -> two.sentence(sentence(p1, keep, single, 100))));
        Decision start = two.history().getFirst();
        // The first history decision records the sentencing with the sentence's start time of
        // 1,000.
        assertEquals(List.of(SENTENCED, first.id(), 1_000L), List.of(start.action(), start.sentence(), start.at()));
        JusticeLedger done = two.advance(p1, 100, 5_000);
        // After completion, the sentence id is still in history, so reusing it is refused.
        assertEquals("duplicate", error(() -> done.sentence(first)));
    }

    @Test
    void servingAndWorkFinishSentencesWithinTheCap() {
        Cell c = cell(1, 0, 1, 4);
        Prison keep = prison(c);
        UUID player = UUID.randomUUID(), worker = UUID.randomUUID();
        JusticeLedger ledger = JusticeLedger.empty().putPrison(keep).sentence(sentence(player, keep, c, 100)).sentence(sentence(worker, keep, c, 10_000));
        // Advancing by zero returns the same ledger instance.
        assertSame(ledger, ledger.advance(player, 0, 1));
        Sentence served = ledger.advance(player, 30, 2_000).active().get(player);
        // 30 of 100 served leaves 70, and the revision becomes 1.
        assertEquals(List.of(30L, 70L, 1L), List.of(served.servedTicks(), served.remainingTicks(), served.revision()));
        JusticeLedger done = ledger.advance(player, 30, 2_000).advance(player, 500, 3_000);
        Decision completed = done.history().getLast();
        // Advancing 500 more completes the sentence, and the decision records served time capped
        // at the 100-tick length.
        assertEquals(List.of(COMPLETED, 100L, 3_000L), List.of(completed.action(), completed.servedTicks(), completed.at()));
        assertEquals(List.of(worker), List.copyOf(done.active().keySet()));

        // 25% of 10,000 allows 2,500 in all: 2,000, then 500 of 800, then nothing.
        JusticeLedger capped = done.reduce(worker, 2_000, 25, 4_000).reduce(worker, 800, 25, 4_000);
        assertEquals(2_500, capped.active().get(worker).reductionTicks());
        assertEquals(WORK_REDUCTION, capped.history().getLast().action());
        assertEquals("work_cap", error(() -> capped.reduce(worker, 1, 25, 4_000)));
        // `player`'s sentence has already completed and left the active map.
        assertEquals("sentence_missing", error(() -> capped.reduce(player, 1, 50, 4_000)));
        // 7,000 served plus 2,500 reduced leaves 500 ticks. The 100% reduction of 1,000 records
        // 3,000 in total, ending the sentence at 7,000 + 3,000 = 10,000.
        JusticeLedger finished = capped.advance(worker, 7_000, 5_000).reduce(worker, 1_000, 100, 6_000);
        List<Decision> tail = finished.history().subList(finished.history().size() - 2, finished.history().size());
        assertEquals(List.of(WORK_REDUCTION, COMPLETED), tail.stream().map(Decision::action).toList());
        assertEquals(List.of(7_000L, 3_000L), List.of(tail.get(1).servedTicks(), tail.get(1).reductionTicks()));
        assertTrue(finished.active().isEmpty());

        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        // The boolean chooses between a bail release (true) and a judicial release (false).
        JusticeLedger out = capped.sentence(sentence(a, keep, c, 100)).sentence(sentence(b, keep, c, 100)).advance(a, 40, 1)
                .release(a, JUDGE, "Judge", "Amnesty", 2).judicialRelease(b, JUDGE, "Judge", "Bail", 2, true).judicialRelease(worker, JUDGE, "Judge", "Appeal", 2, false);
        List<Decision> ends = out.history().subList(out.history().size() - 3, out.history().size());
        assertEquals(List.of(EMERGENCY_RELEASE, BAIL_RELEASE, JUDICIAL_RELEASE), ends.stream().map(Decision::action).toList());
        // The emergency release records `a`'s 40 served ticks, and the judicial release keeps
        // `worker`'s 2,500-tick reduction.
        assertEquals(List.of(40L, 2_500L), List.of(ends.getFirst().servedTicks(), ends.getLast().reductionTicks()));
        // A released player has no sentence left to release.
        assertEquals("sentence_missing", error(() -> out.release(a, JUDGE, "Judge", "Again", 3)));
    }

    @Test
    void historyIsTrimmedAndRestoredOnlyWhenConsistent() {
        Cell c = cell(1, 0, 1, 1);
        Prison keep = prison(c);
        UUID player = UUID.randomUUID();
        List<Decision> past = new ArrayList<>();
        // MAX_HISTORY − 1 past decisions plus a sentencing and a release exceed the limit by one,
        // so the oldest past decision is dropped.
        for (int i = 1; i < MAX_HISTORY; i++) past.add(released(UUID.randomUUID(), player));
        JusticeLedger ledger = JusticeLedger.restore(Map.of(keep.id(), keep), Map.of(), past)
                .sentence(sentence(player, keep, c, 10)).release(player, JUDGE, "Judge", "Amnesty", 2_000);
        assertEquals(MAX_HISTORY, ledger.history().size());
        assertEquals(past.subList(1, past.size()), ledger.history().subList(0, past.size() - 1));
        // A trimmed history restores unchanged.
        assertEquals(ledger.history(), JusticeLedger.restore(ledger.prisons(), Map.of(), ledger.history()).history());

        Sentence open = sentence(player, keep, c, 10);
        JusticeLedger held = JusticeLedger.empty().putPrison(keep).sentence(open);
        Decision start = held.history().getFirst(), completed = held.advance(player, 10, 3_000).history().getLast();
        // Matches the real completion except for its reason.
        Decision otherReason = new Decision(UUID.randomUUID(), open.id(), player, "Convict", JUDGE, "Judge", COMPLETED, "Other", 3_000, 10, 10, 0);
        // 4 served plus 6 reduced equals the length of 10, so this active sentence is already
        // complete.
        Sentence finished = new Sentence(open.id(), player, "Convict", keep.id(), c.id(), JUDGE, "Judge", "Theft", 1_000, 10, 4, 6, 1);
        record Case(Map<UUID, Sentence> active, List<Decision> history, String error) {}
        // The cases, in order: completed but still active; started but neither active nor ended; a
        // second ending after completion; an ending that differs from the one the rules produce; a
        // repeated decision; an active sentence filed under the wrong player; and a finished
        // sentence still active.
        for (Case bad : List.of(new Case(Map.of(player, open), List.of(start, completed), "history"), new Case(Map.of(), List.of(start), "history"),
                new Case(Map.of(), List.of(start, completed, released(open.id(), player)), "history"), new Case(Map.of(), List.of(start, otherReason), "history"),
                new Case(Map.of(), List.of(start, start), "duplicate"), new Case(Map.of(UUID.randomUUID(), open), List.of(), "reference"),
                new Case(Map.of(player, finished), List.of(), "completed_active"))) {
            assertEquals(bad.error(), error(() -> JusticeLedger.restore(held.prisons(), bad.active(), bad.history())), bad.toString());
        }
        // A start followed by its matching completion restores.
        assertEquals(List.of(start, completed), JusticeLedger.restore(held.prisons(), Map.of(), List.of(start, completed)).history());
    }
}
