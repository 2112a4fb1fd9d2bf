/*
 * Holds an immutable record of prisons, their cells, each player's active sentence and an ordered
 * log of decisions, where every changing method returns a new ledger and leaves the old one as it
 * was. The full constructor checks the whole state and is used by restore, empty, the prison and
 * cell edits and sentence; the three-argument copy constructor reuses the prison map and skips
 * those checks for advance, reduce and the releases. Every decision goes through append, which
 * keeps at most MAX_HISTORY entries by dropping the oldest. Invalid input raises
 * IllegalArgumentException and conflicts with current state raise IllegalStateException, both
 * carrying a "brivavio.error." key.
 */
package pt.brivavio.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Immutable penal state: prisons own cells, cells hold active sentences up to their capacity. */
public final class JusticeLedger {
    /**
     * MAX_CELLS bounds the cells in one prison, and MAX_HISTORY is the log length at which append
     * starts discarding the oldest decision.
     */
    public static final int MAX_PRISONS = 128, MAX_CELLS = 64, MAX_ACTIVE = 4096, MAX_HISTORY = 2_000;
    /**
     * MAX_TICKS is the upper bound that ticks() applies to a sentence's originalTicks.
     */
    public static final long MAX_SENTENCE_TICKS = 51_840_000L, MAX_TICKS = MAX_SENTENCE_TICKS;
    public static final int MAX_AREA_EXTENT = 1024;
    public static final long MAX_AREA_VOLUME = 16_777_216L;
    /**
     * Bounds x and z only; Point allows y from -2048 to 2047.
     */
    private static final int HORIZONTAL_LIMIT = 29_999_984;
    /**
     * Accepts a lowercase "namespace:path" string with exactly one colon, since neither part may
     * contain one, and allows slashes only in the path.
     */
    private static final Pattern DIMENSION = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    public static final String SENTENCED = "SENTENCED", COMPLETED = "COMPLETED",
            EMERGENCY_RELEASE = "EMERGENCY_RELEASE", WORK_REDUCTION = "WORK_REDUCTION",
            BAIL_RELEASE = "BAIL_RELEASE", JUDICIAL_RELEASE = "JUDICIAL_RELEASE";

    public record Point(int x, int y, int z) {
        public Point { require(x >= -HORIZONTAL_LIMIT && x <= HORIZONTAL_LIMIT && z >= -HORIZONTAL_LIMIT
                && z <= HORIZONTAL_LIMIT && y >= -2_048 && y <= 2_047, "coordinates"); }
    }

    /**
     * Area is a box with inclusive corners, so min and max may be equal on an axis: min x 0 and
     * max x 0 gives width 1.
     */
    public record Area(String dimension, Point min, Point max) {
        public Area {
            require(dimension != null && dimension.length() <= 256 && DIMENSION.matcher(dimension).matches(), "dimension");
            notNull(min); notNull(max);
            // The extents are computed in long, and because && stops at the first failing test,
            // the volume is only multiplied once each extent is known to be at most 1024. 1024 by
            // 16 by 1024 gives exactly 16,777,216 and passes, while 1024 by 17 by 1024 fails with
            // "area_size".
            long width = ((long) max.x() - min.x()) + 1, height = ((long) max.y() - min.y()) + 1, depth = ((long) max.z() - min.z()) + 1;
            require(width > 0 && height > 0 && depth > 0, "area");
            require(width <= MAX_AREA_EXTENT && height <= MAX_AREA_EXTENT && depth <= MAX_AREA_EXTENT
                    && width * height * depth <= MAX_AREA_VOLUME, "area_size");
        }

        /**
         * Sorts each axis so the corners can be given in any order: (5,70,-3) and (1,64,2) become
         * min (1,64,-3) and max (5,70,2).
         */
        public static Area between(String dimension, Point first, Point second) {
            notNull(first); notNull(second);
            return new Area(dimension, new Point(Math.min(first.x(), second.x()), Math.min(first.y(), second.y()),
                    Math.min(first.z(), second.z())), new Point(Math.max(first.x(), second.x()),
                    Math.max(first.y(), second.y()), Math.max(first.z(), second.z())));
        }

        /**
         * Points carry no dimension, so this test compares coordinates only.
         */
        public boolean contains(Point point) {
            notNull(point);
            return point.x() >= min.x() && point.x() <= max.x() && point.y() >= min.y() && point.y() <= max.y()
                    && point.z() >= min.z() && point.z() <= max.z();
        }

        /**
         * For boxes, holding both corners is enough to hold the whole box, and the dimensions must
         * also match.
         */
        public boolean contains(Area other) {
            notNull(other);
            return dimension.equals(other.dimension()) && contains(other.min()) && contains(other.max());
        }

        /**
         * Bounds are inclusive, so boxes that only share a face count as intersecting, for example
         * this max x 10 against another min x 10.
         */
        public boolean intersects(Area other) {
            notNull(other);
            return dimension.equals(other.dimension()) && min.x() <= other.max().x() && max.x() >= other.min().x()
                    && min.y() <= other.max().y() && max.y() >= other.min().y()
                    && min.z() <= other.max().z() && max.z() >= other.min().z();
        }
    }

    public record Cell(UUID id, String name, Area area, Point spawn, int capacity) {
        public Cell {
            notNull(id); text(name, 48, "name"); notNull(area); notNull(spawn);
            require(capacity >= 1 && capacity <= 16, "capacity");
            // The block above the spawn must also lie in the area, so a spawn at area max y fails.
            // If spawn y is 2047 and inside the area, building the Point above throws
            // "coordinates" before "cell_spawn" can be reported.
            require(area.contains(spawn) && area.contains(new Point(spawn.x(), spawn.y() + 1, spawn.z())), "cell_spawn");
        }
    }

    public record Prison(UUID id, String name, Area area, Point release, List<Cell> cells, long revision) {
        public Prison {
            notNull(id); text(name, 48, "name"); notNull(area); notNull(release); notNull(cells);
            // Area.contains(Point) ignores the dimension, so a release point is rejected whenever
            // its coordinates fall inside the prison box.
            require(revision >= 0, "revision"); require(!area.contains(release), "release_inside");
            require(cells.size() <= MAX_CELLS, "capacity");
            // Each cell must have a distinct id, lie wholly inside the prison in the same
            // dimension, and not intersect any earlier cell; the pairwise scan stays small because
            // there are at most 64 cells.
            Set<UUID> ids = new HashSet<>(); List<Cell> copy = new ArrayList<>(cells.size());
            for (Cell cell : cells) {
                notNull(cell); require(ids.add(cell.id()), "duplicate");
                require(area.contains(cell.area()), "cell_area");
                for (Cell previous : copy) require(!cell.area().intersects(previous.area()), "overlap");
                copy.add(cell);
            }
            // Assigning the parameter in the compact constructor stores this unmodifiable copy as
            // the field.
            cells = List.copyOf(copy);
        }
    }

    public record Sentence(UUID id, UUID player, String playerName, UUID prison, UUID cell, UUID authority,
            String authorityName, String reason, long issuedAt, long originalTicks, long servedTicks,
            long reductionTicks, long revision) {
        public Sentence {
            notNull(id); notNull(player); notNull(prison); notNull(cell); notNull(authority);
            text(playerName, 64, "name"); text(authorityName, 64, "name"); text(reason, 300, "reason");
            require(issuedAt >= 0, "date"); ticks(originalTicks, servedTicks, reductionTicks);
            require(revision >= 0, "revision");
        }
        /**
         * For original 1000, served 300 and reduction 200 this returns 500; ticks() keeps the
         * result from going negative.
         */
        public long remainingTicks() { return originalTicks - servedTicks - reductionTicks; }
    }

    /**
     * A Decision stores the sentence counters as they were when the action was taken.
     */
    public record Decision(UUID id, UUID sentence, UUID player, String playerName, UUID authority, String authorityName,
            String action, String reason, long at, long originalTicks, long servedTicks, long reductionTicks) {
        public Decision {
            notNull(id); notNull(sentence); notNull(player); notNull(authority); text(playerName, 64, "name");
            text(authorityName, 64, "name"); text(reason, 300, "reason"); require(at >= 0, "date");
            ticks(originalTicks, servedTicks, reductionTicks);
            require(SENTENCED.equals(action) || COMPLETED.equals(action) || EMERGENCY_RELEASE.equals(action)
                    || WORK_REDUCTION.equals(action) || BAIL_RELEASE.equals(action)
                    || JUDICIAL_RELEASE.equals(action), "action");
            // SENTENCED needs no served or reduced time, COMPLETED needs nothing left, and the
            // three release actions need some time left, so a sentence with original 100 and
            // served 100 cannot be recorded as released.
            require(!SENTENCED.equals(action) || servedTicks == 0 && reductionTicks == 0, "history");
            require(!COMPLETED.equals(action) || servedTicks + reductionTicks == originalTicks, "history");
            require((!EMERGENCY_RELEASE.equals(action) && !BAIL_RELEASE.equals(action)
                    && !JUDICIAL_RELEASE.equals(action)) || servedTicks + reductionTicks < originalTicks, "history");
            // The stored reduction is the running total after the reduction, so it must be
            // positive.
            require(!WORK_REDUCTION.equals(action) || reductionTicks > 0, "history");
        }
    }

    /**
     * Active sentences are keyed by player id, which allows one active sentence per player, and
     * history runs oldest first.
     */
    private final Map<UUID, Prison> prisons; private final Map<UUID, Sentence> active; private final List<Decision> history;

    private JusticeLedger(Map<UUID, Prison> prisons, Map<UUID, Sentence> active, List<Decision> history) {
        notNull(prisons); notNull(active); notNull(history);
        require(prisons.size() <= MAX_PRISONS && active.size() <= MAX_ACTIVE && history.size() <= MAX_HISTORY, "capacity");
        // The LinkedHashMap copies keep the iteration order of the input maps.
        LinkedHashMap<UUID, Prison> prisonCopy = new LinkedHashMap<>(); Set<UUID> cellIds = new HashSet<>();
        for (Map.Entry<UUID, Prison> entry : prisons.entrySet()) {
            notNull(entry.getKey()); Prison prison = notNull(entry.getValue());
            require(entry.getKey().equals(prison.id()), "reference");
            // Prisons in different dimensions never intersect, so only those sharing a dimension
            // can clash.
            for (Prison previous : prisonCopy.values()) require(!prison.area().intersects(previous.area()), "overlap");
            // Cell ids must be unique across all prisons, not only within one.
            for (Cell cell : prison.cells()) require(cellIds.add(cell.id()), "duplicate");
            prisonCopy.put(entry.getKey(), prison);
        }
        LinkedHashMap<UUID, Sentence> activeCopy = new LinkedHashMap<>(); Set<UUID> sentenceIds = new HashSet<>();
        Map<UUID, Integer> occupancy = new HashMap<>();
        for (Map.Entry<UUID, Sentence> entry : active.entrySet()) {
            notNull(entry.getKey()); Sentence sentence = notNull(entry.getValue());
            require(entry.getKey().equals(sentence.player()), "reference");
            // Sentences with no time left are never stored as active; advance and reduce remove
            // them instead.
            require(sentence.remainingTicks() > 0, "completed_active");
            require(sentenceIds.add(sentence.id()), "duplicate");
            Prison prison = prisonCopy.get(sentence.prison()); require(prison != null, "prison_missing");
            Cell cell = findCell(prison, sentence.cell()); require(cell != null, "cell_missing");
            // Counts sentences per cell id: with capacity 2, a third sentence in the same cell
            // brings the count to 3 and fails with "cell_full".
            int occupied = occupancy.merge(cell.id(), 1, Integer::sum);
            require(occupied <= cell.capacity(), "cell_full"); activeCopy.put(entry.getKey(), sentence);
        }
        // Runs after activeCopy is built because the history checks compare decisions against the
        // active sentences.
        validateHistory(history, activeCopy);
        this.prisons = Collections.unmodifiableMap(prisonCopy); this.active = Collections.unmodifiableMap(activeCopy);
        this.history = List.copyOf(history);
    }

    /**
     * Reuses the previous prison map and runs no checks. Its callers only remove a sentence or
     * replace one with the same prison and cell, so occupancy cannot grow.
     */
    private JusticeLedger(JusticeLedger previous, LinkedHashMap<UUID, Sentence> changed, List<Decision> history) {
        prisons = previous.prisons; active = Collections.unmodifiableMap(changed); this.history = List.copyOf(history);
    }

    public static JusticeLedger empty() {
        return new JusticeLedger(Map.of(), Map.of(), List.of());
    }

    /**
     * Sends persisted state through the full checks, so bad data throws instead of producing a
     * ledger.
     */
    public static JusticeLedger restore(Map<UUID, Prison> prisons, Map<UUID, Sentence> active, List<Decision> history) {
        return new JusticeLedger(prisons, active, history);
    }

    /**
     * The maps are unmodifiable views and history is an immutable list.
     */
    public Map<UUID, Prison> prisons() { return prisons; }
    public Map<UUID, Sentence> active() { return active; }
    public List<Decision> history() { return history; }

    /**
     * A new prison must arrive with revision 0 and is stored at 1. An existing one must carry the
     * stored revision and have no active sentences: stored 3 with 3 supplied saves 4, and 2
     * supplied fails with "stale". The full constructor then checks overlap with the other
     * prisons, since put replaces the old version under the same key.
     */
    public JusticeLedger putPrison(Prison prison) {
        notNull(prison); Prison previous = prisons.get(prison.id());
        if (previous == null) {
            require(prison.revision() == 0, "revision"); require(prisons.size() < MAX_PRISONS, "capacity");
            prison = new Prison(prison.id(), prison.name(), prison.area(), prison.release(), prison.cells(), 1);
        } else {
            // idle runs first, so "prison_active" is reported before "stale".
            idle(prison.id()); state(prison.revision() == previous.revision(), "stale");
            prison = new Prison(prison.id(), prison.name(), prison.area(), prison.release(), prison.cells(),
                    next(previous.revision()));
        }
        LinkedHashMap<UUID, Prison> changed = new LinkedHashMap<>(prisons); changed.put(prison.id(), prison);
        return new JusticeLedger(changed, active, history);
    }

    /**
     * Replaces the cell with the same id at its position, or appends it if there is none. The
     * prison's current revision is passed on so putPrison's revision check passes and the revision
     * is increased.
     */
    public JusticeLedger putCell(UUID prisonId, Cell cell) {
        notNull(cell); Prison prison = prison(prisonId); idle(prisonId);
        ArrayList<Cell> cells = new ArrayList<>(prison.cells());
        int index = -1; for (int i = 0; i < cells.size(); i++) if (cells.get(i).id().equals(cell.id())) { index = i; break; }
        if (index < 0) cells.add(cell); else cells.set(index, cell);
        // Building the Prison checks the edited cell list again for count, containment and
        // overlap.
        return putPrison(new Prison(prison.id(), prison.name(), prison.area(), prison.release(), cells, prison.revision()));
    }

    public JusticeLedger removeCell(UUID prisonId, UUID cellId) {
        notNull(cellId); Prison prison = prison(prisonId); idle(prisonId);
        ArrayList<Cell> cells = new ArrayList<>(prison.cells());
        // removeIf returns false when no cell matched, which turns into "cell_missing".
        state(cells.removeIf(cell -> cell.id().equals(cellId)), "cell_missing");
        return putPrison(new Prison(prison.id(), prison.name(), prison.area(), prison.release(), cells, prison.revision()));
    }

    /**
     * Unlike putPrison, removal needs no revision match, only that no active sentence points at
     * the prison.
     */
    public JusticeLedger removePrison(UUID prisonId) {
        prison(prisonId); idle(prisonId); LinkedHashMap<UUID, Prison> changed = new LinkedHashMap<>(prisons);
        changed.remove(prisonId); return new JusticeLedger(changed, active, history);
    }

    /**
     * A new sentence must belong to a player with no active sentence, start with zero served time,
     * reduction and revision, and use an id not found among active sentences or retained history.
     */
    public JusticeLedger sentence(Sentence sentence) {
        notNull(sentence); state(!active.containsKey(sentence.player()), "already_sentenced");
        require(active.size() < MAX_ACTIVE, "capacity"); require(sentence.servedTicks() == 0 && sentence.reductionTicks() == 0
                        && sentence.revision() == 0, "sentence");
        state(active.values().stream().noneMatch(value -> value.id().equals(sentence.id()))
                && history.stream().noneMatch(value -> value.sentence().equals(sentence.id())), "duplicate");
        LinkedHashMap<UUID, Sentence> changed = new LinkedHashMap<>(active); changed.put(sentence.player(), sentence);
        // The full constructor is used here because a new sentence must be checked for an existing
        // prison and cell and for cell capacity; the SENTENCED decision is dated issuedAt.
        return new JusticeLedger(prisons, changed, append(decision(sentence, sentence.authority(), sentence.authorityName(),
                SENTENCED, sentence.reason(), sentence.issuedAt())));
    }

    /**
     * Returns the same ledger when the player has no sentence or onlineTicks is 0. Credited time
     * is capped at what remains: with 500 left and 800 online, served rises by 500, the sentence
     * is removed and COMPLETED is recorded at now.
     */
    public JusticeLedger advance(UUID player, long onlineTicks, long now) {
        notNull(player); require(onlineTicks >= 0, "ticks"); require(now >= 0, "date");
        Sentence previous = active.get(player); if (previous == null || onlineTicks == 0) return this;
        long served = previous.servedTicks() + Math.min(onlineTicks, previous.remainingTicks());
        // The revision stops at Long.MAX_VALUE, whereas next() throws at that value.
        long revision = previous.revision() == Long.MAX_VALUE ? Long.MAX_VALUE : previous.revision() + 1;
        Sentence updated = new Sentence(previous.id(), previous.player(), previous.playerName(), previous.prison(),
                previous.cell(), previous.authority(), previous.authorityName(), previous.reason(), previous.issuedAt(),
                previous.originalTicks(), served, previous.reductionTicks(), revision);
        LinkedHashMap<UUID, Sentence> changed = new LinkedHashMap<>(active);
        // Putting an existing key into a LinkedHashMap keeps its position, and the history is left
        // unchanged.
        if (updated.remainingTicks() > 0) { changed.put(player, updated); return new JusticeLedger(this, changed, history); }
        changed.remove(player);
        return new JusticeLedger(this, changed, append(decision(updated, updated.authority(), updated.authorityName(),
                COMPLETED, updated.reason(), now)));
    }

    /**
     * The cap on total reduction is originalTicks times maximumPercent / 100, with the division
     * rounding down. For original 1000 at 25 percent the cap is 250, so with 200 already granted
     * the budget is 50 and a request of 80 grants 50 if at least 50 remains. The product cannot
     * overflow a long because original is at most MAX_TICKS.
     */
    public JusticeLedger reduce(UUID player, long requestedTicks, int maximumPercent, long now) {
        notNull(player); require(requestedTicks > 0, "work_reward"); require(maximumPercent >= 0 && maximumPercent <= 100, "work_cap");
        require(now >= 0, "date"); Sentence previous = active.get(player); state(previous != null, "sentence_missing");
        long budget = Math.max(0, previous.originalTicks() * maximumPercent / 100 - previous.reductionTicks());
        long amount = Math.min(Math.min(requestedTicks, budget), previous.remainingTicks());
        // A used-up budget or a maximumPercent of 0 leaves amount at 0 and raises "work_cap" as a
        // state conflict.
        state(amount > 0, "work_cap");
        Sentence updated = new Sentence(previous.id(), previous.player(), previous.playerName(), previous.prison(),
                previous.cell(), previous.authority(), previous.authorityName(), previous.reason(), previous.issuedAt(),
                previous.originalTicks(), previous.servedTicks(), previous.reductionTicks() + amount,
                previous.revision() == Long.MAX_VALUE ? Long.MAX_VALUE : previous.revision() + 1);
        LinkedHashMap<UUID, Sentence> changed = new LinkedHashMap<>(active);
        // WORK_REDUCTION is logged first with a fixed reason; if nothing remains, COMPLETED
        // follows with the same time and counters.
        List<Decision> decisions = append(decision(updated, updated.authority(), updated.authorityName(),
                WORK_REDUCTION, "Community service", now));
        if (updated.remainingTicks() > 0) {
            changed.put(player, updated);
        } else {
            changed.remove(player);
            // The two-argument append adds to the list that already holds the reduction entry, and
            // each call trims the list back to MAX_HISTORY.
            decisions = append(decisions, decision(updated, updated.authority(), updated.authorityName(), COMPLETED,
                    updated.reason(), now));
        }
        return new JusticeLedger(this, changed, decisions);
    }

    public JusticeLedger release(UUID player, UUID actor, String actorName, String reason, long now) {
        return releaseAs(player, actor, actorName, reason, now, EMERGENCY_RELEASE);
    }

    public JusticeLedger judicialRelease(UUID player, UUID actor, String actorName, String reason,
            long now, boolean bail) {
        // The bail flag chooses between BAIL_RELEASE and JUDICIAL_RELEASE; both go through the
        // same path as an emergency release.
        return releaseAs(player, actor, actorName, reason, now, bail ? BAIL_RELEASE : JUDICIAL_RELEASE);
    }

    /**
     * Removes the sentence and logs the acting authority with the sentence's current counters.
     * Active sentences always have time left, which the Decision rules for release actions
     * require.
     */
    private JusticeLedger releaseAs(UUID player, UUID actor, String actorName, String reason,
            long now, String action) {
        notNull(player); notNull(actor); text(actorName, 64, "name"); text(reason, 300, "reason");
        require(now >= 0, "date"); Sentence sentence = active.get(player); state(sentence != null, "sentence_missing");
        LinkedHashMap<UUID, Sentence> changed = new LinkedHashMap<>(active); changed.remove(player);
        return new JusticeLedger(this, changed, append(decision(sentence, actor, actorName, action, reason, now)));
    }

    private Prison prison(UUID id) { notNull(id); Prison prison = prisons.get(id); state(prison != null, "prison_missing"); return prison; }
    /**
     * Passes only when no active sentence refers to the prison.
     */
    private void idle(UUID prison) { state(active.values().stream().noneMatch(value -> value.prison().equals(prison)), "prison_active"); }
    private List<Decision> append(Decision decision) { return append(history, decision); }
    /**
     * At MAX_HISTORY entries the sublist starts at 1, so 1999 are kept and the new decision brings
     * the total back to 2000.
     */
    private static List<Decision> append(List<Decision> previous, Decision decision) {
        ArrayList<Decision> result = new ArrayList<>(Math.min(MAX_HISTORY, previous.size() + 1));
        result.addAll(previous.subList(previous.size() == MAX_HISTORY ? 1 : 0, previous.size()));
        result.add(decision); return result;
    }
    private Decision decision(Sentence sentence, UUID authority, String authorityName, String action, String reason, long now) {
        // Draws new random ids until one is not found in this ledger's history.
        UUID id; do id = UUID.randomUUID(); while (hasDecision(id));
        return new Decision(id, sentence.id(), sentence.player(), sentence.playerName(), authority, authorityName,
                action, reason, now, sentence.originalTicks(), sentence.servedTicks(), sentence.reductionTicks());
    }
    private boolean hasDecision(UUID id) { return history.stream().anyMatch(value -> value.id().equals(id)); }

    private static Cell findCell(Prison prison, UUID cellId) {
        for (Cell cell : prison.cells()) if (cell.id().equals(cellId)) return cell; return null;
    }

    /**
     * Replays the history in order, tracking opening entries by sentence id, closing entries by
     * sentence id, and each player's open sentence. Sentences whose SENTENCED entry was trimmed
     * away skip the comparisons against a start.
     */
    private static void validateHistory(List<Decision> history, Map<UUID, Sentence> active) {
        Set<UUID> decisions = new HashSet<>(); Map<UUID, Decision> started = new HashMap<>();
        Map<UUID, Decision> finished = new HashMap<>(); Map<UUID, Decision> openByPlayer = new HashMap<>();
        Map<UUID, Sentence> activeIds = new HashMap<>();
        for (Sentence sentence : active.values()) activeIds.put(sentence.id(), sentence);
        for (Decision entry : history) {
            notNull(entry); require(decisions.add(entry.id()), "duplicate");
            // Reductions are allowed only before the sentence closes and do not open or close
            // anything; when the start is still retained, player, name, original ticks and
            // authority must match it.
            if (WORK_REDUCTION.equals(entry.action())) {
                require(!finished.containsKey(entry.sentence()), "history");
                Decision start = started.get(entry.sentence());
                if (start != null) require(start.player().equals(entry.player())
                        && start.playerName().equals(entry.playerName())
                        && start.originalTicks() == entry.originalTicks()
                        && start.authority().equals(entry.authority()), "history");
                continue;
            }
            // A sentence id may open only once and never after it has closed, and a player may
            // have only one open sentence at a time. If the sentence is still active, the entry
            // must match it.
            if (SENTENCED.equals(entry.action())) {
                require(!finished.containsKey(entry.sentence())
                        && started.putIfAbsent(entry.sentence(), entry) == null, "history");
                require(openByPlayer.putIfAbsent(entry.player(), entry) == null, "history");
                Sentence sentence = activeIds.get(entry.sentence());
                if (sentence != null) require(matchesStart(entry, sentence), "history");
                continue;
            }
            // Every other action closes a sentence, which must no longer be active and may close
            // only once. The player's open entry, if there is one, must be this same sentence.
            require(!activeIds.containsKey(entry.sentence())
                    && finished.putIfAbsent(entry.sentence(), entry) == null, "history");
            Decision open = openByPlayer.remove(entry.player());
            require(open == null || open.sentence().equals(entry.sentence()), "history");
            Decision start = started.get(entry.sentence());
            if (start != null) require(start.player().equals(entry.player())
                    && start.playerName().equals(entry.playerName())
                    && start.originalTicks() == entry.originalTicks(), "history");
            // COMPLETED is written with the sentence's own authority and reason, so those must
            // equal the start entry; releases carry the actor's details instead and are not
            // compared.
            if (start != null && COMPLETED.equals(entry.action())) {
                require(start.authority().equals(entry.authority()) && start.authorityName().equals(entry.authorityName())
                        && start.reason().equals(entry.reason()), "history");
            }
        }
        // Any sentence still open at the end must be that player's current active sentence.
        for (Decision open : openByPlayer.values()) {
            Sentence sentence = active.get(open.player());
            require(sentence != null && sentence.id().equals(open.sentence()), "history");
        }
    }

    /**
     * Served time, reduction and revision are left out because they change after sentencing.
     */
    private static boolean matchesStart(Decision start, Sentence sentence) {
        return start.player().equals(sentence.player()) && start.playerName().equals(sentence.playerName())
                && start.authority().equals(sentence.authority()) && start.authorityName().equals(sentence.authorityName())
                && start.reason().equals(sentence.reason()) && start.at() == sentence.issuedAt()
                && start.originalTicks() == sentence.originalTicks();
    }

    /**
     * For original 100 and served 60 the reduction may be 0 to 40, which keeps remainingTicks at
     * or above zero.
     */
    private static void ticks(long original, long served, long reduction) {
        require(original >= 1 && original <= MAX_TICKS && served >= 0 && served <= original, "ticks");
        require(reduction >= 0 && reduction <= original - served, "reduction");
    }

    private static long next(long revision) { state(revision < Long.MAX_VALUE, "revision"); return revision + 1; }
    /**
     * Returns its argument so checks can be written inline, for example in the Prison lookup.
     */
    private static <T> T notNull(T value) { require(value != null, "invalid"); return value; }
    /**
     * Length counts UTF-16 units, and a string that is blank or contains any ISO control code
     * point is rejected.
     */
    private static void text(String value, int maximum, String error) {
        require(value != null && !value.isBlank() && value.length() <= maximum
                && value.codePoints().noneMatch(Character::isISOControl), error);
    }
    /**
     * IllegalArgumentException marks invalid input. state() uses IllegalStateException for
     * conflicts with the current ledger. Both messages are keys prefixed "brivavio.error.".
     */
    private static void require(boolean accepted, String error) {
        if (!accepted) throw new IllegalArgumentException("brivavio.error." + error);
    }
    private static void state(boolean accepted, String error) {
        if (!accepted) throw new IllegalStateException("brivavio.error." + error);
    }
}
