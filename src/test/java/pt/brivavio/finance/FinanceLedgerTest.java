/*
 * Tests the rules of FinanceLedger directly, without a world. Each change returns a ledger that
 * the test keeps, so later checks can start again from an earlier state, and a change with nothing
 * to do returns the same instance. Refusals throw IllegalArgumentException whose message is a
 * brivavio.error key. A charge starts as due through issueFine or offerBail. prepare records one
 * pending payment for it, settle marks it paid and puts the amount in escrow, and transferred
 * moves the amount from escrow to the crown. cancelPayment and revoke are the other exits, and
 * reconcile expires bail against a JusticeLedger.
 */
package pt.brivavio.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import pt.brivavio.domain.FinanceLedger;
import pt.brivavio.domain.JusticeLedger;

/** The rules of fines, bail, payments and escrow in FinanceLedger. */
class FinanceLedgerTest {
    /**
     * Random ids, fixed for the class; only TARGET may pay the fines made by fine.
     */
    private static final UUID TARGET = UUID.randomUUID(), JUDGE = UUID.randomUUID(), FRIEND = UUID.randomUUID();

    /**
     * Fines for TARGET, issued by JUDGE with ADMIN_EMERGENCY authority and paid in emeralds.
     */
    private static FinanceLedger fine(FinanceLedger ledger, UUID id, UUID caseId, long amount, long at) {
        return ledger.issueFine(id, caseId, TARGET, "Thief", JUDGE, "Judge", "ADMIN_EMERGENCY", "Theft", "EMERALD", amount, at);
    }

    /**
     * Bail of 4 emeralds on a sentence, offered with PRESIDENT authority at time 100.
     */
    private static FinanceLedger bail(FinanceLedger ledger, UUID id, UUID sentence) {
        return ledger.offerBail(id, sentence, TARGET, "Thief", JUDGE, "Judge", "PRESIDENT", "Bail", "EMERALD", 4, 100);
    }

    private static void refused(String key, Executable change) {
        assertEquals("brivavio.error." + key, assertThrows(IllegalArgumentException.class, change).getMessage());
    }

    @Test
    void chargeMovesFromDueToPaidThroughOnePreparedPaymentAndEscrowToCrown() {
        UUID charge = UUID.randomUUID(), payment = UUID.randomUUID(), again = UUID.randomUUID();
        FinanceLedger due = fine(FinanceLedger.empty(), charge, UUID.randomUUID(), 5, 100);
        // The payment time is never before the issue time, and the charge closes at settlement.
        FinanceLedger prepared = due.prepare(payment, charge, TARGET, "Thief", "Thief", 90);
        assertEquals(100, prepared.payments().get(payment).preparedAt());
        assertEquals(payment, prepared.pending(charge).id());
        // While one payment is prepared, a second payment or a revoke is refused with
        // payment_exists.
        refused("payment_exists", () -> prepared.prepare(again, charge, TARGET, "Thief", "Thief", 110));
        refused("payment_exists", () -> prepared.revoke(charge, JUDGE, "Judge", "ADMIN_EMERGENCY", "No", 110));
        // Nothing is held before settlement.
        assertEquals(0, prepared.escrow("EMERALD"));

        // Settling at 95 closes the charge at 100, and the payer's UUID string is stored as
        // closedBy.
        FinanceLedger paid = prepared.settle(payment, 95);
        FinanceLedger.Charge closed = paid.charges().get(charge);
        assertEquals("PAID", closed.status());
        assertEquals(100, closed.closedAt());
        assertEquals(TARGET.toString(), closed.closedBy());
        assertEquals("ESCROW", paid.payments().get(payment).destination());
        assertNull(paid.pending(charge));
        assertEquals(5, paid.escrow("EMERALD"));
        assertEquals(0, paid.escrow("CHRONICLES"));
        // Settling again changes nothing and returns the same ledger.
        assertSame(paid, paid.settle(payment, 120));
        refused("payment_exists", () -> paid.prepare(again, charge, TARGET, "Thief", "Thief", 120));
        refused("payment_exists", () -> paid.revoke(charge, JUDGE, "Judge", "ADMIN_EMERGENCY", "No", 120));

        // The transfer moves the 5 emeralds out of escrow and marks the payment's destination as
        // CROWN.
        FinanceLedger crown = paid.transferred(payment, 130);
        assertEquals("CROWN", crown.payments().get(payment).destination());
        assertEquals(0, crown.escrow("EMERALD"));
        assertSame(crown, crown.transferred(payment, 140));
        // A payment that was never settled has no funds to transfer.
        refused("payment_unfunded", () -> prepared.transferred(payment, 130));
    }

    @Test
    void cancelledPaymentsFreeTheChargeAndNeverSettle() {
        UUID charge = UUID.randomUUID(), payment = UUID.randomUUID(), next = UUID.randomUUID();
        FinanceLedger prepared = fine(FinanceLedger.empty(), charge, UUID.randomUUID(), 5, 100)
                .prepare(payment, charge, TARGET, "Thief", "Thief", 100);
        FinanceLedger cancelled = prepared.cancelPayment(payment, 105);
        assertEquals("CANCELLED", cancelled.payments().get(payment).status());
        assertEquals("DUE", cancelled.charges().get(charge).status());
        // A cancelled payment can't settle, and cancelling it again is refused with
        // payment_exists.
        refused("payment_cancelled", () -> cancelled.settle(payment, 110));
        refused("payment_exists", () -> cancelled.cancelPayment(payment, 110));
        // A new payment may follow, and the cancelled one stays on record.
        FinanceLedger retried = cancelled.prepare(next, charge, TARGET, "Thief", "Thief", 110);
        // Both payments stay on record, but only the new one counts as prepared.
        assertEquals(2, retried.payments().size());
        assertEquals(1, retried.preparedCount());
        // With no pending payment the charge can be revoked, and the revoking authority is kept on
        // it.
        FinanceLedger revoked = cancelled.revoke(charge, JUDGE, "Judge", "PRESIDENT", "Pardoned", 120);
        assertEquals("REVOKED", revoked.charges().get(charge).status());
        assertEquals("PRESIDENT", revoked.charges().get(charge).closedAuthority());
        // A revoked charge takes no new payment, and unknown payment or charge ids are refused.
        refused("payment_exists", () -> revoked.prepare(next, charge, TARGET, "Thief", "Thief", 130));
        refused("payment_missing", () -> revoked.cancelPayment(UUID.randomUUID(), 130));
        refused("charge_missing", () -> revoked.prepare(next, UUID.randomUUID(), TARGET, "Thief", "Thief", 130));
    }

    @Test
    void finesBelongToTheirTargetAndCasesAndBailToOneSentenceAtATime() {
        UUID caseId = UUID.randomUUID(), sentence = UUID.randomUUID(), fine = UUID.randomUUID(), first = UUID.randomUUID();
        FinanceLedger fined = fine(FinanceLedger.empty(), fine, caseId, 5, 100);
        // A fine may only be paid by its target.
        refused("finance_payer", () -> fined.prepare(UUID.randomUUID(), fine, FRIEND, "Friend", "Friend", 100));
        // A second fine for the same case, or a reused charge id, is a duplicate.
        refused("duplicate", () -> fine(fined, UUID.randomUUID(), caseId, 7, 100));
        refused("duplicate", () -> fine(fined, fine, UUID.randomUUID(), 7, 100));

        FinanceLedger offered = bail(fined, first, sentence);
        // Anyone may pay bail.
        offered.prepare(UUID.randomUUID(), first, FRIEND, "Friend", "Friend", 100);
        // A sentence holds one open bail at a time; after the revoke a new one is allowed, making
        // three charges with the fine.
        refused("bail_exists", () -> bail(offered, UUID.randomUUID(), sentence));
        FinanceLedger revoked = offered.revoke(first, JUDGE, "Judge", "ADMIN_EMERGENCY", "Too low", 110);
        assertEquals(3, bail(revoked, UUID.randomUUID(), sentence).charges().size());
    }

    @Test
    void reconcileExpiresBailWhoseSentenceEndedUnlessAPaymentIsPrepared() {
        UUID charge = UUID.randomUUID(), payment = UUID.randomUUID();
        FinanceLedger offered = bail(FinanceLedger.empty(), charge, UUID.randomUUID());
        // The empty JusticeLedger has no active sentences, so the bail expires at 200 with no one
        // named as closer.
        FinanceLedger.Charge expired = offered.reconcile(JusticeLedger.empty(), 200).charges().get(charge);
        assertEquals("EXPIRED", expired.status());
        assertEquals("", expired.closedBy());
        assertEquals(200, expired.closedAt());
        FinanceLedger busy = offered.prepare(payment, charge, FRIEND, "Friend", "Friend", 100);
        // A prepared payment keeps the bail open, and reconcile leaves fines alone, returning the
        // same ledger in both cases.
        assertSame(busy, busy.reconcile(JusticeLedger.empty(), 200));
        FinanceLedger fined = fine(FinanceLedger.empty(), charge, UUID.randomUUID(), 5, 100);
        assertSame(fined, fined.reconcile(JusticeLedger.empty(), 200));
    }

    @Test
    void amountsCurrenciesAndHeldFundsStayWithinTheirBounds() {
        // The amount must be above zero and at most MAX_AMOUNT, the currency must be known, and
        // MAYOR is not an authority that may fine.
        refused("finance_amount", () -> fine(FinanceLedger.empty(), UUID.randomUUID(), UUID.randomUUID(), 0, 100));
        refused("finance_amount", () -> fine(FinanceLedger.empty(), UUID.randomUUID(), UUID.randomUUID(), FinanceLedger.MAX_AMOUNT + 1, 100));
        refused("finance_currency", () -> FinanceLedger.empty().issueFine(UUID.randomUUID(), UUID.randomUUID(), TARGET, "Thief",
                JUDGE, "Judge", "ADMIN_EMERGENCY", "Theft", "GOLD", 5, 100));
        refused("court_authority", () -> FinanceLedger.empty().issueFine(UUID.randomUUID(), UUID.randomUUID(), TARGET, "Thief",
                JUDGE, "Judge", "MAYOR", "Theft", "EMERALD", 5, 100));
        // Ten payments at the cap fit the per-currency sum of held funds; an eleventh overflows it.
        FinanceLedger ledger = FinanceLedger.empty();
        for (int i = 0; i < 11; i++) {
            UUID charge = UUID.randomUUID();
            FinanceLedger issued = fine(ledger, charge, UUID.randomUUID(), FinanceLedger.MAX_AMOUNT, 100);
            // Issuing the eleventh fine succeeds, and only preparing its payment overflows the
            // held sum, so just the first ten are kept in ledger.
            if (i < 10) ledger = issued.prepare(UUID.randomUUID(), charge, TARGET, "Thief", "Thief", 100);
            else assertThrows(ArithmeticException.class, () -> issued.prepare(UUID.randomUUID(), charge, TARGET, "Thief", "Thief", 100));
        }
    }
}
