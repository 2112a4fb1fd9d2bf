/*
 * Exercises the court ledger as a value: every operation returns a CourtLedger, so the tests keep
 * earlier ledgers such as `filed` and `heard` and branch several outcomes from them without one
 * affecting another. Small builders make a case, evidence, a warrant and a restraint with fixed
 * parties. Each refusal is checked for both its exception type and its error key. The tests cover
 * the open, heard and decided states of a case, evidence limits, warrant windows tied to cases,
 * and restraints that execute a warrant and expire.
 */
package pt.brivavio.court;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import pt.brivavio.domain.CourtLedger;
import pt.brivavio.domain.CourtLedger.CaseFile;
import pt.brivavio.domain.CourtLedger.Evidence;
import pt.brivavio.domain.CourtLedger.Restraint;
import pt.brivavio.domain.CourtLedger.Warrant;
import pt.brivavio.domain.JusticeLedger;

/** The court ledger's rules: case states and dates, evidence, warrant windows and restraints. */
class CourtLedgerTest {
    /**
     * Fresh ids per run: ALICE accuses, BOB is accused or wanted, and J acts as the judge in
     * hearings, decisions, warrants and restraints.
     */
    static final UUID ALICE = UUID.randomUUID(), BOB = UUID.randomUUID(), J = UUID.randomUUID();
    /**
     * The authority every successful call passes; the text "CITIZEN" is refused with
     * court_authority.
     */
    static final String ADMIN = CourtLedger.ADMIN_EMERGENCY;
    static final Class<IllegalStateException> STATE = IllegalStateException.class;
    static final Class<IllegalArgumentException> ARG = IllegalArgumentException.class;

    /**
     * A case filed at `at` with status "OPEN", no evidence and every decision field zero or empty,
     * ready for `hear`.
     */
    static CaseFile open(UUID id, long at) {
        return new CaseFile(id, ALICE, "Alice", BOB, "Bob", "Took the bread", List.of(), "OPEN", at, 0, "", "", "", "", 0, "");
    }

    /**
     * Each call makes a new evidence id, so only reusing the same object triggers the duplicate
     * check.
     */
    static Evidence evidence(long at) {
        return new Evidence(UUID.randomUUID(), ALICE, "Alice", "Seen", at);
    }

    /**
     * An ACTIVE warrant against BOB signed by J; an empty caseId leaves it unlinked, and a case id
     * string ties it to that case.
     */
    static Warrant warrant(UUID id, long from, long to, String caseId) {
        return new Warrant(id, BOB, "Bob", J, "Judge", ADMIN, "Escaped", from, to, "ACTIVE", caseId);
    }

    /**
     * BOB held by J under the given warrant, anchored in the overworld at (0,64,0) for the window
     * from..to.
     */
    static Restraint restraint(UUID warrant, long from, long to) {
        return new Restraint(BOB, J, warrant, "minecraft:overworld", new JusticeLedger.Point(0, 64, 0), from, to);
    }

    /**
     * Errors carry the message "brivavio.error." plus a key, so a matching key with the wrong
     * exception type still fails the test.
     */
    static void fails(Class<? extends Throwable> type, String key, Executable action) {
        assertEquals("brivavio.error." + key, assertThrows(type, action).getMessage());
    }

    @Test
    void caseMovesFromOpenToHearingToOneDecisionWithDatesKeptInOrder() {
        UUID id = UUID.randomUUID();
        CourtLedger filed = CourtLedger.empty().file(open(id, 1_000));
        // Filing a second case under an id already present is a state error, not an argument
        // error.
        fails(STATE, "duplicate", () -> filed.file(open(id, 1_000)));
        fails(STATE, "hearing_required", () -> filed.decide(id, J, "Judge", ADMIN, "No", "", false, 2_000));
        fails(ARG, "court_authority", () -> filed.hear(id, J, "Judge", "CITIZEN", 2_000));

        // A hearing before the filing (clock moved back) is dated at the filing.
        CourtLedger heard = filed.hear(id, J, "Judge", ADMIN, 500);
        assertEquals(1_000, heard.cases().get(id).heardAt());
        // A second hearing on an already heard case is refused with case_hearing.
        fails(STATE, "case_hearing", () -> heard.hear(id, J, "Judge", ADMIN, 2_000));
        // Evidence added during the hearing, later than the decision's clock, moves the decision date.
        CourtLedger late = heard.evidence(id, evidence(5_000));
        // The decision clock reads 3_000 but the latest evidence is dated 5_000, so decidedAt
        // comes out as 5_000, the later of the two.
        assertEquals(5_000, late.decide(id, J, "Judge", ADMIN, "No", "", false, 3_000).cases().get(id).decidedAt());

        // The same `heard` ledger still accepts a decision even though `late` was derived from it,
        // since each call returns a new ledger.
        CourtLedger acquitted = heard.decide(id, J, "Judge", ADMIN, "No", "", false, 3_000);
        assertEquals("ACQUITTED", acquitted.cases().get(id).status());
        // Once decided, the case refuses further evidence with case_resolved.
        fails(STATE, "case_resolved", () -> acquitted.evidence(id, evidence(4_000)));
        // A conviction needs a sentence.
        fails(ARG, "case_state", () -> heard.decide(id, J, "Judge", ADMIN, "No", "", true, 3_000));

        String sentence = UUID.randomUUID().toString();
        // A prison term of 0 ticks is refused with case_duration.
        fails(ARG, "case_duration", () -> heard.decidePrison(id, J, "Judge", ADMIN, "Yes", sentence, 0, 3_000));
        CaseFile convicted = heard.decidePrison(id, J, "Judge", ADMIN, "Yes", sentence, 12_000, 3_000).cases().get(id);
        assertEquals("CONVICTED", convicted.status());
        assertEquals(12_000, convicted.originalTicks());
        assertEquals(sentence, convicted.sentence());
        // Deciding a fine on the same heard case clears the sentence id and the tick count, unlike
        // the prison decision above.
        CaseFile fined = heard.decideFine(id, J, "Judge", ADMIN, "Pay", 3_000).cases().get(id);
        assertEquals("FINED", fined.status());
        assertEquals("", fined.sentence());
        assertEquals(0, fined.originalTicks());

        // Two convictions cannot share one sentence.
        UUID other = UUID.randomUUID();
        CourtLedger both = heard.decidePrison(id, J, "Judge", ADMIN, "Yes", sentence, 12_000, 3_000)
                .file(open(other, 1_000)).hear(other, J, "Judge", ADMIN, 2_000);
        // Reusing a sentence id across cases is an argument error with key duplicate, unlike the
        // state error for a duplicate case id.
        fails(ARG, "duplicate", () -> both.decidePrison(other, J, "Judge", ADMIN, "Yes", sentence, 600, 3_000));
    }

    @Test
    void evidenceIsLimitedUniqueAndNeverOlderThanTheCase() {
        UUID id = UUID.randomUUID();
        CourtLedger filed = CourtLedger.empty().file(open(id, 1_000));
        // A case cannot be filed already holding evidence; evidence only comes in through
        // `evidence` after filing.
        fails(ARG, "case_state", () -> CourtLedger.empty().file(
                new CaseFile(id, ALICE, "Alice", BOB, "Bob", "Took", List.of(evidence(1_000)), "OPEN", 1_000, 0, "", "", "", "", 0, "")));
        // Evidence dated 999 falls before the filing at 1_000 and is refused with date; 1_000
        // itself is accepted.
        fails(ARG, "date", () -> filed.evidence(id, evidence(999)));
        Evidence first = evidence(1_000);
        CourtLedger one = filed.evidence(id, first);
        CourtLedger ledger = filed;
        fails(STATE, "duplicate", () -> one.evidence(id, first));
        // Starting from `filed`, not `one`, the loop adds MAX_EVIDENCE - 1 items dated 1_001
        // upward, leaving room for exactly one more.
        for (int i = 1; i < CourtLedger.MAX_EVIDENCE; i++) ledger = ledger.evidence(id, evidence(1_000 + i));
        // Adding `first` here is allowed because this ledger never held it; it fills the case to
        // 16, so MAX_EVIDENCE is 16.
        ledger = ledger.evidence(id, first);
        assertEquals(16, ledger.cases().get(id).evidence().size());
        CourtLedger full = ledger;
        // The seventeenth item is refused with capacity, whatever its date.
        fails(ARG, "capacity", () -> full.evidence(id, evidence(2_000)));
    }

    @Test
    void warrantsHoldOnlyInsideTheirWindowAndWhileTheirCaseStands() {
        // The Warrant constructor itself rejects a window longer than MAX_WARRANT_MILLIS, before
        // any ledger is involved.
        fails(ARG, "warrant_duration", () -> warrant(UUID.randomUUID(), 0, CourtLedger.MAX_WARRANT_MILLIS + 1, ""));
        UUID id = UUID.randomUUID();
        CourtLedger ledger = CourtLedger.empty().issue(warrant(id, 1_000, 2_000, ""));
        // The window is half-open: valid at 1_000, not at 999 and not at 2_000.
        assertTrue(ledger.validWarrant(id, BOB, 1_000));
        assertFalse(ledger.validWarrant(id, BOB, 999));
        assertFalse(ledger.validWarrant(id, BOB, 2_000));
        assertFalse(ledger.validWarrant(id, ALICE, 1_500));
        CourtLedger revoked = ledger.revoke(id);
        assertFalse(revoked.validWarrant(id, BOB, 1_500));
        // A revoked warrant cannot be revoked again.
        fails(STATE, "warrant_inactive", () -> revoked.revoke(id));
        // Only ACTIVE warrants may be issued; an EXECUTED one is refused with warrant_status.
        fails(ARG, "warrant_status",
                () -> CourtLedger.empty().issue(new Warrant(id, BOB, "Bob", J, "Judge", ADMIN, "x", 0, 10, "EXECUTED", "")));

        // A warrant tied to a case: same accused, not once the case is acquitted or fined.
        UUID caseId = UUID.randomUUID();
        // Filing and hearing at time 0 keeps the case open, so the linked warrant below can be
        // issued.
        CourtLedger heard = CourtLedger.empty().file(open(caseId, 0)).hear(caseId, J, "Judge", ADMIN, 0);
        CourtLedger linked = heard.issue(warrant(id, 1_000, 2_000, caseId.toString()));
        assertTrue(linked.validWarrant(id, BOB, 1_500));
        // An acquittal dated 1_200 voids the linked warrant even at 1_500, still inside its
        // window.
        assertFalse(linked.decide(caseId, J, "Judge", ADMIN, "No", "", false, 1_200).validWarrant(id, BOB, 1_500));
        fails(STATE, "case_resolved", () -> heard.decideFine(caseId, J, "Judge", ADMIN, "Pay", 1)
                .issue(warrant(id, 1_000, 2_000, caseId.toString())));
        // A linked warrant must name the accused of its case; here it names ALICE instead of BOB.
        fails(ARG, "case_reference", () -> heard.issue(
                new Warrant(id, ALICE, "Alice", J, "Judge", ADMIN, "x", 0, 10, "ACTIVE", caseId.toString())));
        // Linking to a case the ledger does not hold is a state error.
        fails(STATE, "case_missing", () -> CourtLedger.empty().issue(warrant(id, 0, 10, caseId.toString())));
    }

    @Test
    void restraintsExecuteTheirWarrantOnceAndExpireInclusively() {
        // The Restraint constructor rejects a window longer than MAX_RESTRAINT_MILLIS.
        fails(ARG, "restraint_duration", () -> restraint(UUID.randomUUID(), 0, CourtLedger.MAX_RESTRAINT_MILLIS + 1));
        UUID id = UUID.randomUUID();
        CourtLedger ledger = CourtLedger.empty().issue(warrant(id, 1_000, 100_000));
        // At 500 the warrant (valid from 1_000) is not yet valid, so it cannot be executed.
        fails(STATE, "warrant_invalid", () -> ledger.restrain(restraint(id, 500, 1_500), 500));
        // A restraint starting at 2_000 while the clock reads 1_500 is refused with
        // restraint_duration.
        fails(ARG, "restraint_duration", () -> ledger.restrain(restraint(id, 2_000, 3_000), 1_500));
        // The restraint may not outlast its warrant.
        fails(ARG, "restraint_duration", () -> ledger.restrain(restraint(id, 99_000, 101_000), 99_500));

        CourtLedger cuffed = ledger.restrain(restraint(id, 2_000, 3_000), 2_000);
        // Applying the restraint moves its warrant from ACTIVE to EXECUTED.
        assertEquals("EXECUTED", cuffed.warrants().get(id).status());
        // BOB is already held, so a second restraint for him is refused even under the same
        // warrant.
        fails(STATE, "already_restrained", () -> cuffed.restrain(restraint(id, 2_000, 3_000), 2_000));
        // Released, the executed warrant cannot serve again and release leaves it executed.
        CourtLedger released = cuffed.releaseRestraint(BOB);
        assertTrue(released.restraints().isEmpty());
        assertEquals("EXECUTED", released.warrants().get(id).status());
        fails(STATE, "warrant_invalid", () -> released.restrain(restraint(id, 2_500, 3_000), 2_500));
        // Releasing someone not held returns the very same ledger instance.
        assertSame(released, released.releaseRestraint(BOB));

        // At 2_999 nothing is due, so `expire` returns the same instance; at 3_000, the
        // restraint's end, it is dropped.
        assertSame(cuffed, cuffed.expire(2_999));
        assertTrue(cuffed.expire(3_000).restraints().isEmpty());
        // Restore checks each restraint against the warrants given with it; here the named warrant
        // is still ACTIVE and the state is refused with warrant_reference.
        fails(ARG, "warrant_reference", () -> CourtLedger.restore(new CourtLedger.State(
                Map.of(), ledger.warrants(), Map.of(BOB, restraint(id, 2_000, 3_000)))));
    }

    /**
     * Shorthand for an unlinked warrant, used by the restraint test.
     */
    static Warrant warrant(UUID id, long from, long to) {
        return warrant(id, from, to, "");
    }
}
