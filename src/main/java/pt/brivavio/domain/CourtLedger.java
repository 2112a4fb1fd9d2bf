/*
 * Keeps court cases, arrest warrants and player restraints as one immutable snapshot. Every
 * mutator copies the affected map, changes one entry and passes all three maps to with(), which
 * builds a new State and so reruns every record and cross-reference check before a new ledger
 * exists. A case moves from OPEN to HEARING through hear(), then to CONVICTED, ACQUITTED or FINED
 * through decide(), decidePrison() or decideFine(). Evidence is accepted only before that last
 * step. Warrants start ACTIVE and become REVOKED through revoke() or EXECUTED through restrain(),
 * which also records a restraint keyed by the restrained player.
 */
package pt.brivavio.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Civil-court and warrant lifecycle. Prison convictions retain the duration of the conviction. */
public final class CourtLedger {
    /**
     * State enforces these capacities through copy(), and CaseFile enforces MAX_EVIDENCE. A full
     * ledger rejects any further insertion with a capacity error instead of evicting an entry.
     */
    public static final int MAX_CASES = 256, MAX_EVIDENCE = 16, MAX_WARRANTS = 1024, MAX_RESTRAINTS = 256;
    /**
     * Seven days, 604,800,000 ms, is the longest allowed gap between a warrant's issuedAt and its
     * expiresAt.
     */
    public static final long MAX_WARRANT_MILLIS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Five minutes, 300,000 ms. State also keeps every restraint inside its warrant's window.
     */
    public static final long MAX_RESTRAINT_MILLIS = 5L * 60L * 1000L;
    public static final String OPEN = "OPEN", HEARING = "HEARING", ACQUITTED = "ACQUITTED", CONVICTED = "CONVICTED", FINED = "FINED";
    public static final String ACTIVE = "ACTIVE", EXECUTED = "EXECUTED", REVOKED = "REVOKED";
    public static final String PRESIDENT = "PRESIDENT", ADMIN_EMERGENCY = "ADMIN_EMERGENCY";

    /**
     * CaseFile requires an evidence time to be no earlier than the case's openedAt and, once the
     * case is decided, no later than its decidedAt. The text may hold line breaks because text()
     * lets newline and carriage return through for the key "evidence".
     */
    public record Evidence(UUID id, UUID author, String authorName, String text, long at) {
        public Evidence {
            nonNull(id); nonNull(author); CourtLedger.text(authorName, 1, 64, "name"); CourtLedger.text(text, 1, 1200, "evidence"); require(at >= 0, "date");
        }
    }

    /**
     * Which fields are filled depends on status. Judge fields, verdict and sentence stay empty
     * while OPEN, and judge fields are required from HEARING on. A decided case needs a verdict,
     * and only CONVICTED takes a sentence id or a nonzero originalTicks. judge and sentence hold
     * UUID text, where empty means absent.
     */
    public record CaseFile(UUID id, UUID complainant, String complainantName, UUID accused, String accusedName, String accusation,
            List<Evidence> evidence, String status, long openedAt, long heardAt, String judge, String judgeName, String authorityKind,
            String verdict, long decidedAt, String sentence, long originalTicks) {
        /**
         * Fills in originalTicks as 0, the only value allowed outside CONVICTED. evidence() uses
         * this constructor, which is consistent because it only runs on OPEN or HEARING cases.
         */
        public CaseFile(UUID id, UUID complainant, String complainantName, UUID accused, String accusedName, String accusation,
                List<Evidence> evidence, String status, long openedAt, long heardAt, String judge, String judgeName, String authorityKind,
                String verdict, long decidedAt, String sentence) {
            this(id, complainant, complainantName, accused, accusedName, accusation, evidence, status, openedAt, heardAt, judge,
                    judgeName, authorityKind, verdict, decidedAt, sentence, 0L);
        }

        public CaseFile {
            // The upper bound is 30*24*60*60*20 = 51,840,000. decidePrison applies the same bound
            // and additionally rejects 0.
            require(originalTicks >= 0 && originalTicks <= 30L * 24L * 60L * 60L * 20L && (CONVICTED.equals(status) || originalTicks == 0),
                    "case_duration");
            nonNull(id); nonNull(complainant); nonNull(accused);
            text(complainantName, 1, 64, "name"); text(accusedName, 1, 64, "name"); text(accusation, 1, 800, "accusation");
            nonNull(evidence); require(evidence.size() <= MAX_EVIDENCE, "capacity");
            Set<UUID> ids = new HashSet<>();
            // Evidence ids must be unique within the case, and no item may be dated before the
            // case was opened.
            for (Evidence item : evidence) { nonNull(item); require(ids.add(item.id()), "duplicate"); require(item.at() >= openedAt, "date"); }
            // The list is copied so that later changes to the caller's list cannot reach the
            // record. judgeName only gets a length check here, and the non-OPEN branch below
            // narrows it to a non-blank name.
            evidence = List.copyOf(evidence); optionalUuid(judge); optionalUuid(sentence); text(judgeName, 0, 64, "name");
            text(verdict, 0, 800, "verdict"); require(openedAt >= 0 && heardAt >= 0 && decidedAt >= 0, "date");
            require(Set.of(OPEN, HEARING, ACQUITTED, CONVICTED, FINED).contains(nonNull(status)), "case_status");
            if (OPEN.equals(status)) {
                // authorityKind needs its own null check because authority() runs only in the
                // other branch. An OPEN case must carry an empty authority.
                require(heardAt == 0 && decidedAt == 0 && judge.isEmpty() && judgeName.isEmpty() && authorityKind != null
                        && authorityKind.isEmpty() && verdict.isEmpty() && sentence.isEmpty(), "case_state");
            } else {
                require(!judge.isEmpty(), "case_state"); text(judgeName, 1, 64, "name"); authority(authorityKind);
                // hear() satisfies this rule by recording the later of now and openedAt.
                require(heardAt >= openedAt, "date");
                if (HEARING.equals(status)) {
                    require(decidedAt == 0 && verdict.isEmpty() && sentence.isEmpty(), "case_state");
                } else {
                    require(decidedAt >= heardAt, "date"); text(verdict, 1, 800, "verdict");
                    require(CONVICTED.equals(status) ? !sentence.isEmpty() : sentence.isEmpty(), "case_state");
                    // decide() raises decidedAt to the newest evidence time so that this check
                    // passes.
                    for (Evidence item : evidence) require(item.at() <= decidedAt, "date");
                }
            }
        }
    }

    /**
     * caseId is either empty or canonical case-UUID text. State checks that the linked case exists
     * and accuses the same player.
     */
    public record Warrant(UUID id, UUID accused, String accusedName, UUID author, String authorName, String authorityKind,
            String reason, long issuedAt, long expiresAt, String status, String caseId) {
        public Warrant {
            nonNull(id); nonNull(accused); nonNull(author); text(accusedName, 1, 64, "name"); text(authorName, 1, 64, "name");
            authority(authorityKind); text(reason, 1, 300, "reason"); optionalUuid(caseId);
            // For example, issuedAt 1,000 allows any expiresAt from 1,001 to 604,801,000.
            require(issuedAt >= 0 && expiresAt > issuedAt && expiresAt - issuedAt <= MAX_WARRANT_MILLIS, "warrant_duration");
            require(Set.of(ACTIVE, EXECUTED, REVOKED).contains(nonNull(status)), "warrant_status");
        }
    }

    public record Restraint(UUID player, UUID escort, UUID warrant, String dimension, JusticeLedger.Point anchor, long appliedAt, long expiresAt) {
        public Restraint {
            nonNull(player); nonNull(escort); nonNull(warrant); require(!player.equals(escort), "self_restraint");
            // The Area is built only to run its constructor checks on dimension and anchor, with
            // the anchor as both corners, and is then discarded.
            new JusticeLedger.Area(dimension, anchor, anchor); require(appliedAt >= 0 && expiresAt > appliedAt
                    && expiresAt - appliedAt <= MAX_RESTRAINT_MILLIS, "restraint_duration");
        }
    }

    /**
     * Holds the cross-record rules that a single record cannot check. Every ledger change ends in
     * this constructor, so a change that breaks a rule throws instead of producing a ledger.
     */
    public record State(Map<UUID, CaseFile> cases, Map<UUID, Warrant> warrants, Map<UUID, Restraint> restraints) {
        public State {
            cases = copy(cases, MAX_CASES); warrants = copy(warrants, MAX_WARRANTS); restraints = copy(restraints, MAX_RESTRAINTS);
            Set<String> sentenceIds = new HashSet<>();
            for (Map.Entry<UUID, CaseFile> entry : cases.entrySet()) {
                CaseFile value = entry.getValue(); require(entry.getKey().equals(value.id()), "reference");
                // No two convicted cases may share a sentence id.
                if (CONVICTED.equals(value.status())) require(sentenceIds.add(value.sentence()), "duplicate");
            }
            for (Map.Entry<UUID, Warrant> entry : warrants.entrySet()) {
                Warrant value = entry.getValue(); require(entry.getKey().equals(value.id()), "reference");
                if (!value.caseId().isEmpty()) {
                    // UUID.fromString cannot fail here because Warrant already required canonical
                    // UUID text.
                    CaseFile linked = cases.get(UUID.fromString(value.caseId()));
                    require(linked != null && linked.accused().equals(value.accused()), "case_reference");
                }
            }
            Set<UUID> executed = new HashSet<>();
            for (Map.Entry<UUID, Restraint> entry : restraints.entrySet()) {
                // Restraints are keyed by the restrained player, so a player holds at most one
                // restraint.
                Restraint value = entry.getValue(); require(entry.getKey().equals(value.player()), "reference");
                Warrant warrant = warrants.get(value.warrant());
                // The warrant must be EXECUTED against the same player, and the restraint window
                // must lie inside the warrant's. A warrant from 1,000 to 5,000 allows a restraint
                // from 2,000 to 4,000 but not one ending at 6,000.
                require(warrant != null && EXECUTED.equals(warrant.status()) && warrant.accused().equals(value.player()),
                        "warrant_reference");
                require(value.appliedAt() >= warrant.issuedAt() && value.expiresAt() <= warrant.expiresAt(),
                        "restraint_duration");
                // Each warrant may back only one restraint.
                require(executed.add(value.warrant()), "duplicate");
            }
        }
    }

    private final State state;

    private CourtLedger(State state) { this.state = nonNull(state); }
    public static CourtLedger empty() { return new CourtLedger(new State(Map.of(), Map.of(), Map.of())); }
    public static CourtLedger restore(State state) { return new CourtLedger(nonNull(state)); }
    public State state() { return state; }
    /**
     * These are the unmodifiable maps built by copy(), so callers cannot change the ledger through
     * them.
     */
    public Map<UUID, CaseFile> cases() { return state.cases(); }
    public Map<UUID, Warrant> warrants() { return state.warrants(); }
    public Map<UUID, Restraint> restraints() { return state.restraints(); }

    /**
     * A new case must arrive OPEN with no evidence, and evidence is added later through
     * evidence(). A reused id is reported as a state conflict rather than an input fault.
     */
    public CourtLedger file(CaseFile file) {
        nonNull(file); require(OPEN.equals(file.status()) && file.evidence().isEmpty(), "case_state");
        valid(!cases().containsKey(file.id()), "duplicate");
        Map<UUID, CaseFile> next = new LinkedHashMap<>(cases()); next.put(file.id(), file);
        return with(next, warrants(), restraints());
    }

    /**
     * Appends one item to an OPEN or HEARING case and refuses an id already present. The date
     * check against openedAt happens when the rebuilt CaseFile is constructed.
     */
    public CourtLedger evidence(UUID caseId, Evidence entry) {
        CaseFile current = unresolved(caseId); nonNull(entry);
        valid(current.evidence().stream().noneMatch(item -> item.id().equals(entry.id())), "duplicate");
        ArrayList<Evidence> evidence = new ArrayList<>(current.evidence()); evidence.add(entry);
        return put(new CaseFile(current.id(), current.complainant(), current.complainantName(), current.accused(), current.accusedName(),
                current.accusation(), evidence, current.status(), current.openedAt(), current.heardAt(), current.judge(),
                current.judgeName(), current.authorityKind(), current.verdict(), current.decidedAt(), current.sentence()));
    }

    public CourtLedger hear(UUID caseId, UUID judge, String judgeName, String authorityKind, long now) {
        CaseFile current = unresolved(caseId); valid(OPEN.equals(current.status()), "case_hearing"); nonNull(judge);
        text(judgeName, 1, 64, "name"); authority(authorityKind); require(now >= 0, "date");
        // If a case was opened at 1,000 and now is 900, heardAt is recorded as 1,000.
        return put(new CaseFile(current.id(), current.complainant(), current.complainantName(), current.accused(), current.accusedName(),
                current.accusation(), current.evidence(), HEARING, current.openedAt(), Math.max(now, current.openedAt()), judge.toString(),
                judgeName, authorityKind, "", 0, ""));
    }

    public CourtLedger decide(UUID caseId, UUID judge, String judgeName, String authorityKind, String verdict, String sentenceId,
            boolean convicted, long now) {
        CaseFile current = unresolved(caseId); valid(HEARING.equals(current.status()), "hearing_required"); nonNull(judge);
        text(judgeName, 1, 64, "name"); authority(authorityKind); text(verdict, 1, 800, "verdict"); optionalUuid(sentenceId);
        // A conviction needs a sentence id, and an acquittal must have none.
        require(convicted ? !sentenceId.isEmpty() : sentenceId.isEmpty(), "case_state"); require(now >= 0, "date");
        // decidedAt is the latest of now, heardAt and every evidence time. A case heard at 5,000
        // with now at 4,000 and evidence at 6,000 gets decidedAt 6,000.
        long decidedAt = Math.max(now, current.heardAt());
        for (Evidence item : current.evidence()) decidedAt = Math.max(decidedAt, item.at());
        return put(new CaseFile(current.id(), current.complainant(), current.complainantName(), current.accused(), current.accusedName(),
                current.accusation(), current.evidence(), convicted ? CONVICTED : ACQUITTED, current.openedAt(), current.heardAt(),
                judge.toString(), judgeName, authorityKind, verdict, decidedAt, sentenceId));
    }

    public CourtLedger decidePrison(UUID caseId, UUID judge, String judgeName, String authorityKind, String verdict,
            String sentenceId, long originalTicks, long now) {
        require(originalTicks > 0 && originalTicks <= 30L * 24L * 60L * 60L * 20L, "case_duration");
        // decide() convicts with originalTicks 0, so the case is stored a second time with the
        // duration.
        CourtLedger decided = decide(caseId, judge, judgeName, authorityKind, verdict, sentenceId, true, now);
        CaseFile value = decided.cases().get(caseId);
        return decided.put(new CaseFile(value.id(), value.complainant(), value.complainantName(), value.accused(), value.accusedName(),
                value.accusation(), value.evidence(), value.status(), value.openedAt(), value.heardAt(), value.judge(),
                value.judgeName(), value.authorityKind(), value.verdict(), value.decidedAt(), value.sentence(), originalTicks));
    }

    public CourtLedger decideFine(UUID caseId, UUID judge, String judgeName, String authorityKind, String verdict, long now) {
        // Decides the case as an acquittal with an empty sentence, then rewrites only the status
        // to FINED. Judge, verdict and decidedAt from decide() are kept.
        CourtLedger decided = decide(caseId, judge, judgeName, authorityKind, verdict, "", false, now);
        CaseFile value = decided.cases().get(caseId);
        return decided.put(new CaseFile(value.id(), value.complainant(), value.complainantName(), value.accused(), value.accusedName(),
                value.accusation(), value.evidence(), FINED, value.openedAt(), value.heardAt(), value.judge(), value.judgeName(),
                value.authorityKind(), value.verdict(), value.decidedAt(), "", 0));
    }

    public CourtLedger issue(Warrant warrant) {
        nonNull(warrant); require(ACTIVE.equals(warrant.status()), "warrant_status"); valid(!warrants().containsKey(warrant.id()), "duplicate");
        if (!warrant.caseId().isEmpty()) {
            // caseFile throws case_missing if the case is absent. OPEN, HEARING and CONVICTED
            // cases may be linked, but ACQUITTED and FINED cases may not.
            CaseFile linked = caseFile(UUID.fromString(warrant.caseId()));
            valid(!ACQUITTED.equals(linked.status()) && !FINED.equals(linked.status()), "case_resolved");
        }
        Map<UUID, Warrant> next = new LinkedHashMap<>(warrants()); next.put(warrant.id(), warrant);
        return with(cases(), next, restraints());
    }

    public CourtLedger revoke(UUID warrantId) {
        // Only an ACTIVE warrant can be revoked. Executed or already revoked warrants are a state
        // conflict.
        Warrant current = warrant(warrantId); valid(ACTIVE.equals(current.status()), "warrant_inactive");
        Map<UUID, Warrant> next = new LinkedHashMap<>(warrants()); next.put(warrantId, status(current, REVOKED));
        return with(cases(), next, restraints());
    }

    public CourtLedger restrain(Restraint restraint, long now) {
        // The checks run in this order: one restraint per player, a warrant usable at now, then a
        // restraint window that covers now. Marking the warrant EXECUTED makes validWarrant reject
        // it afterwards, so one warrant restrains at most once.
        nonNull(restraint); require(now >= 0, "date"); valid(!restraints().containsKey(restraint.player()), "already_restrained");
        valid(validWarrant(restraint.warrant(), restraint.player(), now), "warrant_invalid");
        require(restraint.appliedAt() <= now && restraint.expiresAt() > now, "restraint_duration");
        Warrant warrant = warrant(restraint.warrant());
        Map<UUID, Warrant> warrants = new LinkedHashMap<>(warrants()); warrants.put(warrant.id(), status(warrant, EXECUTED));
        Map<UUID, Restraint> restraints = new LinkedHashMap<>(restraints()); restraints.put(restraint.player(), restraint);
        return with(cases(), warrants, restraints);
    }

    public CourtLedger releaseRestraint(UUID player) {
        // Releasing a player who is not restrained returns this same ledger. The warrant stays
        // EXECUTED in either case.
        nonNull(player); if (!restraints().containsKey(player)) return this;
        Map<UUID, Restraint> next = new LinkedHashMap<>(restraints()); next.remove(player); return with(cases(), warrants(), next);
    }

    public CourtLedger expire(long now) {
        // Returns this when nothing is due, so no new State is built. A restraint whose expiresAt
        // equals now counts as due.
        require(now >= 0, "date"); if (restraints().values().stream().noneMatch(item -> item.expiresAt() <= now)) return this;
        Map<UUID, Restraint> next = new LinkedHashMap<>(restraints()); next.values().removeIf(item -> item.expiresAt() <= now);
        return with(cases(), warrants(), next);
    }

    /**
     * Answers without throwing. The warrant window includes issuedAt but excludes expiresAt, so
     * with issuedAt 1,000 and expiresAt 2,000, a now of 2,000 is already invalid.
     */
    public boolean validWarrant(UUID warrantId, UUID player, long now) {
        if (warrantId == null || player == null || now < 0) return false;
        Warrant warrant = warrants().get(warrantId);
        if (warrant == null || !warrant.accused().equals(player) || !ACTIVE.equals(warrant.status())
                || now < warrant.issuedAt() || now >= warrant.expiresAt()) return false;
        // The lookup cannot return null because State requires every linked case to exist. An
        // acquittal or a fine voids the warrant.
        return warrant.caseId().isEmpty() || !Set.of(ACQUITTED, FINED).contains(cases().get(UUID.fromString(warrant.caseId())).status());
    }

    private CourtLedger put(CaseFile value) { Map<UUID, CaseFile> next = new LinkedHashMap<>(cases()); next.put(value.id(), value); return with(next, warrants(), restraints()); }
    private CourtLedger with(Map<UUID, CaseFile> cases, Map<UUID, Warrant> warrants, Map<UUID, Restraint> restraints) { return new CourtLedger(new State(cases, warrants, restraints)); }
    private CaseFile caseFile(UUID id) { nonNull(id); CaseFile value = cases().get(id); valid(value != null, "case_missing"); return value; }
    /**
     * Evidence, hearings and decisions accept only OPEN or HEARING cases, and a decided case gives
     * case_resolved.
     */
    private CaseFile unresolved(UUID id) { CaseFile value = caseFile(id); valid(OPEN.equals(value.status()) || HEARING.equals(value.status()), "case_resolved"); return value; }
    private Warrant warrant(UUID id) { nonNull(id); Warrant value = warrants().get(id); valid(value != null, "warrant_missing"); return value; }
    private static Warrant status(Warrant warrant, String status) {
        return new Warrant(warrant.id(), warrant.accused(), warrant.accusedName(), warrant.author(), warrant.authorName(),
                warrant.authorityKind(), warrant.reason(), warrant.issuedAt(), warrant.expiresAt(), status, warrant.caseId());
    }
    private static <T> Map<UUID, T> copy(Map<UUID, T> values, int limit) {
        nonNull(values); require(values.size() <= limit, "capacity"); LinkedHashMap<UUID, T> copy = new LinkedHashMap<>();
        for (Map.Entry<UUID, T> entry : values.entrySet()) copy.put(nonNull(entry.getKey()), nonNull(entry.getValue()));
        return Collections.unmodifiableMap(copy);
    }
    private static void authority(String value) { require(PRESIDENT.equals(value) || ADMIN_EMERGENCY.equals(value), "court_authority"); }
    /**
     * An empty value means absent. Otherwise the value must equal what UUID.toString produces, so
     * uppercase hex that parses is still rejected, and a parse failure is rethrown under the same
     * reference key.
     */
    private static void optionalUuid(String value) { nonNull(value); if (value.isEmpty()) return; try { require(UUID.fromString(value).toString().equals(value), "reference"); } catch (IllegalArgumentException exception) { throw new IllegalArgumentException("brivavio.error.reference", exception); } }
    /**
     * Newline and carriage return are allowed only for the keys evidence, accusation, verdict and
     * reason. For example, "a\nb" passes as an accusation but fails as a name, and a tab fails for
     * every key.
     */
    private static void text(String value, int minimum, int maximum, String key) { require(value != null && value.length() >= minimum && value.length() <= maximum && (minimum == 0 || !value.isBlank()) && value.codePoints().noneMatch(code -> Character.isISOControl(code) && (!key.equals("evidence") && !key.equals("accusation") && !key.equals("verdict") && !key.equals("reason") || code != '\n' && code != '\r')), key); }
    private static <T> T nonNull(T value) { require(value != null, "invalid"); return value; }
    /**
     * require signals bad input with IllegalArgumentException, and valid signals a conflict with
     * current state with IllegalStateException. Both use the "brivavio.error." prefix.
     */
    private static void require(boolean valid, String key) { if (!valid) throw new IllegalArgumentException("brivavio.error." + key); }
    private static void valid(boolean valid, String key) { if (!valid) throw new IllegalStateException("brivavio.error." + key); }
}
