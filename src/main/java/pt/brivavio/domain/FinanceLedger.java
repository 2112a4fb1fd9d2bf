/*
 * Keeps an immutable ledger of fine and bail charges and of the payments made against them; each
 * change that alters data builds a fresh State, whose constructor rechecks every cross-record rule
 * before a new ledger is returned. Charges start DUE and close as PAID, REVOKED or EXPIRED, while
 * payments move from PREPARED to PAID in ESCROW, then to CROWN, or from PREPARED to CANCELLED. The
 * expected call order is issueFine or offerBail, then prepare, settle and transferred. reconcile
 * expires bail whose sentence is no longer active in a JusticeLedger. Every failed check throws
 * IllegalArgumentException carrying a message key.
 */
package pt.brivavio.domain;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Immutable records for fines, bail and their payments,
 * including Crown treasury disposition.
 */
public final class FinanceLedger {
    /**
     * Cap on a single charge. Ten such amounts (9e18) still fit in a long, but eleven exceed
     * Long.MAX_VALUE, so any sum over many payments uses addExact.
     */
    public static final long MAX_AMOUNT = 900_000_000_000_000_000L;
    /**
     * Enforced by copy when a State is built, so no ledger can hold more charges than this.
     */
    public static final int MAX_CHARGES = 4096;
    public static final int MAX_PAYMENTS = 8192;
    public static final String FINE = "FINE";
    public static final String BAIL = "BAIL";
    public static final String DUE = "DUE";
    public static final String PAID = "PAID";
    public static final String REVOKED = "REVOKED";
    public static final String EXPIRED = "EXPIRED";
    public static final String PREPARED = "PREPARED";
    public static final String CANCELLED = "CANCELLED";
    public static final String ESCROW = "ESCROW";
    public static final String CROWN = "CROWN";

    /**
     * One fine or bail demand, plus its closing data once it leaves DUE; caseId and sentence are
     * UUID strings or empty.
     */
    public record Charge(UUID id, String kind, String caseId, String sentence,
                         UUID target, String targetName, UUID author, String authorName,
                         String authority, String reason, String currency, long amount,
                         long issuedAt, String status, long closedAt, String closedBy,
                         String closedName, String closedAuthority, String closingReason) {
        public Charge {
            nn(id); nn(target); nn(author);
            require(Set.of(FINE, BAIL).contains(nn(kind)), "finance_kind");
            optionalUuid(caseId); optionalUuid(sentence); name(targetName); name(authorName);
            FinanceLedger.authority(authority); prose(reason, 800);
            FinanceLedger.currency(currency); FinanceLedger.amount(amount);
            require(issuedAt >= 0 && closedAt >= 0, "date");
            // A fine must name a case and no sentence, and a bail the reverse, so exactly one of
            // the two references is set.
            require(kind.equals(FINE) ? !caseId.isEmpty() && sentence.isEmpty()
                    : caseId.isEmpty() && !sentence.isEmpty(), "finance_reference");
            require(Set.of(DUE, PAID, REVOKED, EXPIRED).contains(nn(status)), "finance_status");
            optionalUuid(closedBy); text(closedName, 0, 64, false);
            text(closedAuthority, 0, 32, false); text(closingReason, 0, 300, true);
            // An open charge carries no trace of closing: zero time and four empty strings.
            if (status.equals(DUE)) {
                require(closedAt == 0 && closedBy.isEmpty() && closedName.isEmpty()
                        && closedAuthority.isEmpty() && closingReason.isEmpty(), "finance_status");
            } else {
                // Any closed charge needs a non-blank reason and cannot close before it was
                // issued.
                require(closedAt >= issuedAt, "date"); prose(closingReason, 300);
                // Expiry applies only to bail and is done by reconcile, which records no actor.
                if (status.equals(EXPIRED)) {
                    require(kind.equals(BAIL) && closedBy.isEmpty() && closedName.isEmpty()
                            && closedAuthority.isEmpty(), "finance_status");
                } else {
                    // PAID and REVOKED need an actor; only a revocation records the court
                    // authority, and a payment leaves it empty.
                    require(!closedBy.isEmpty(), "finance_status"); name(closedName);
                    if (status.equals(REVOKED)) FinanceLedger.authority(closedAuthority);
                    else require(closedAuthority.isEmpty(), "finance_status");
                }
            }
        }
    }

    public record Payment(UUID id, UUID charge, UUID payer, String payerName,
                          String accountName, String currency, long amount, String memo,
                          long preparedAt, String status, long settledAt,
                          String destination, long transferredAt) {
        public Payment {
            nn(id); nn(charge); nn(payer); name(payerName);
            // Account names are 1 to 16 ASCII letters, digits or underscores.
            require(accountName != null && accountName.matches("[A-Za-z0-9_]{1,16}"), "finance_account");
            FinanceLedger.currency(currency); FinanceLedger.amount(amount); text(memo, 1, 256, false);
            require(preparedAt >= 0 && settledAt >= 0 && transferredAt >= 0, "date");
            require(Set.of(PREPARED, PAID, CANCELLED).contains(nn(status)), "finance_status");
            // PREPARED has no settlement; CANCELLED reuses settledAt as the cancel time; PAID sits
            // either in ESCROW with no transfer time or at CROWN with a transfer time no earlier
            // than settlement.
            if (status.equals(PREPARED)) require(settledAt == 0 && destination != null
                    && destination.isEmpty() && transferredAt == 0, "finance_status");
            else if (status.equals(CANCELLED)) require(settledAt >= preparedAt
                    && destination != null && destination.isEmpty() && transferredAt == 0,
                    "finance_status");
            else require(settledAt >= preparedAt && (destination.equals(ESCROW)
                    && transferredAt == 0 || destination.equals(CROWN)
                    && transferredAt >= settledAt), "finance_status");
        }
    }

    /**
     * Both maps are copied into unmodifiable insertion-ordered maps, then checked as a whole, so a
     * State that exists always satisfies these cross-record rules.
     */
    public record State(Map<UUID, Charge> charges, Map<UUID, Payment> payments) {
        public State {
            charges = copy(charges, MAX_CHARGES);
            payments = copy(payments, MAX_PAYMENTS);
            Set<String> cases = new HashSet<>();
            Set<String> bails = new HashSet<>();
            Set<UUID> charged = new HashSet<>();
            Map<String, Long> reserves = new LinkedHashMap<>();
            for (Map.Entry<UUID, Charge> e : charges.entrySet()) {
                Charge c = e.getValue(); require(e.getKey().equals(c.id()), "reference");
                // Each case may hold one fine of any status, but a sentence may collect many
                // closed bail offers and only one DUE one.
                if (c.kind().equals(FINE)) require(cases.add(c.caseId()), "duplicate");
                else if (c.status().equals(DUE)) require(bails.add(c.sentence()), "bail_exists");
            }
            Set<UUID> paidCharges = new HashSet<>();
            for (Map.Entry<UUID, Payment> e : payments.entrySet()) {
                Payment p = e.getValue(); Charge c = charges.get(p.charge());
                // A payment must match its charge's amount and currency exactly and cannot be
                // prepared before the charge was issued.
                require(e.getKey().equals(p.id()) && c != null && p.amount() == c.amount()
                        && p.currency().equals(c.currency()) && p.preparedAt() >= c.issuedAt(),
                        "finance_reference");
                // Only the fined person may pay a fine; bail may be paid by anyone.
                if (c.kind().equals(FINE)) require(c.target().equals(p.payer()), "finance_payer");
                // Cancelled payments are ignored here, so a charge may gather many cancelled
                // attempts but at most one live payment, whose status must agree with the
                // charge's.
                if (!p.status().equals(CANCELLED)) {
                    require(charged.add(c.id()), "payment_exists");
                    require(p.status().equals(PAID) ? c.status().equals(PAID)
                            : c.status().equals(DUE), "finance_status");
                }
                if (p.status().equals(PAID)) {
                    paidCharges.add(c.id());
                    // The paid charge's closing fields must mirror the payment: payer as actor,
                    // settlement time as close time and payer name. settle writes them this way.
                    require(c.closedBy().equals(p.payer().toString())
                            && c.closedAt() == p.settledAt()
                            && c.closedName().equals(p.payerName()), "finance_reference");
                }
                // Summing held funds per currency fails on overflow
                if (p.status().equals(PREPARED) || p.status().equals(PAID)
                        && p.destination().equals(ESCROW)) {
                    // Because && binds tighter than ||, this counts PREPARED payments and PAID
                    // ones still in escrow; money already at CROWN and cancelled payments are left
                    // out.
                    reserves.merge(p.currency(), p.amount(), Math::addExact);
                }
            }
            // Together with the loop above, each PAID charge has exactly one PAID payment, and no
            // other charge has any.
            for (Charge c : charges.values())
                require(c.status().equals(PAID) == paidCharges.contains(c.id()), "finance_reference");
        }
    }

    private final State state;
    /**
     * Only reachable through empty, restore and with, all of which pass a State that has already
     * been validated.
     */
    private FinanceLedger(State state) { this.state = nn(state); }
    public static FinanceLedger empty() { return new FinanceLedger(new State(Map.of(), Map.of())); }
    public static FinanceLedger restore(State state) { return new FinanceLedger(state); }
    public State state() { return state; }
    public Map<UUID, Charge> charges() { return state.charges(); }
    public Map<UUID, Payment> payments() { return state.payments(); }
    /**
     * The State rules allow at most one PREPARED payment per charge, so the first match is the
     * only one; null means none is pending.
     */
    public Payment pending(UUID charge) {
        return payments().values().stream()
                .filter(p -> p.charge().equals(charge) && p.status().equals(PREPARED))
                .findFirst().orElse(null);
    }
    public long preparedCount() {
        return payments().values().stream().filter(p -> p.status().equals(PREPARED)).count();
    }
    /**
     * Sums paid money not yet moved to the treasury. The same amounts were already summed with
     * addExact in State alongside prepared ones, so this subset cannot overflow.
     */
    public long escrow(String currency) {
        currency(currency); long total = 0;
        for (Payment p : payments().values())
            if (p.currency().equals(currency) && p.status().equals(PAID)
                    && p.destination().equals(ESCROW)) total = Math.addExact(total, p.amount());
        return total;
    }

    /**
     * The case UUID is stored as its string form; the new charge is DUE with all closing fields
     * blank, as the Charge rules demand.
     */
    public FinanceLedger issueFine(UUID id, UUID caseId, UUID target, String targetName,
                                   UUID author, String authorName, String authority, String reason,
                                   String currency, long amount, long now) {
        return issue(new Charge(id, FINE, nn(caseId).toString(), "", target, targetName,
                author, authorName, authority, reason, currency, amount, now, DUE, 0, "", "", "", ""));
    }
    public FinanceLedger offerBail(UUID id, UUID sentence, UUID target, String targetName,
                                   UUID author, String authorName, String authority, String reason,
                                   String currency, long amount, long now) {
        return issue(new Charge(id, BAIL, "", nn(sentence).toString(), target, targetName,
                author, authorName, authority, reason, currency, amount, now, DUE, 0, "", "", "", ""));
    }
    /**
     * Only the ID is checked here; a second fine for the same case is rejected later by State with
     * the same key.
     */
    private FinanceLedger issue(Charge charge) {
        require(!charges().containsKey(charge.id()), "duplicate");
        Map<UUID, Charge> changed = new LinkedHashMap<>(charges()); changed.put(charge.id(), charge);
        return with(changed, payments());
    }
    /**
     * A charge with a prepared payment cannot be revoked until that payment is cancelled.
     */
    public FinanceLedger revoke(UUID id, UUID actor, String actorName,
                                String authority, String reason, long now) {
        Charge c = charge(id); require(c.status().equals(DUE) && pending(id) == null, "payment_exists");
        nn(actor); authority(authority); name(actorName); prose(reason, 300);
        return with(put(close(c, REVOKED, actor.toString(), actorName, authority, reason, now)), payments());
    }
    /**
     * preparedAt is raised to the charge's issue time if needed, e.g. now 5 with issuedAt 10 gives
     * 10, so State's preparedAt >= issuedAt check holds. For a fine, State also rejects any payer
     * other than the target.
     */
    public FinanceLedger prepare(UUID id, UUID charge, UUID payer, String payerName,
                                 String accountName, long now) {
        require(now >= 0, "date"); require(!payments().containsKey(id), "duplicate");
        Charge c = charge(charge);
        require(c.status().equals(DUE) && pending(charge) == null, "payment_exists");
        String memo = (c.kind().equals(FINE) ? "Fine — " : "Bail — ") + c.targetName();
        Payment p = new Payment(id, c.id(), payer, payerName, accountName, c.currency(),
                c.amount(), memo, Math.max(now, c.issuedAt()), PREPARED, 0, "", 0);
        Map<UUID, Payment> changed = new LinkedHashMap<>(payments()); changed.put(id, p);
        return with(charges(), changed);
    }
    /**
     * Settling an already paid payment returns the same ledger unchanged, while a cancelled one
     * fails with payment_cancelled.
     */
    public FinanceLedger settle(UUID id, long now) {
        require(now >= 0, "date"); Payment before = payment(id);
        if (before.status().equals(PAID)) return this;
        require(before.status().equals(PREPARED), "payment_cancelled");
        Charge c = charge(before.charge()); require(c.status().equals(DUE), "finance_status");
        // Settlement time never precedes preparation, which keeps both the Payment rule and the
        // charge's close time valid.
        long at = Math.max(now, before.preparedAt());
        Payment after = new Payment(before.id(), before.charge(), before.payer(), before.payerName(),
                before.accountName(), before.currency(), before.amount(), before.memo(),
                before.preparedAt(), PAID, at, ESCROW, 0);
        Map<UUID, Payment> changed = new LinkedHashMap<>(payments()); changed.put(id, after);
        // The charge and the payment change in one State so that the paired PAID rules are checked
        // together; neither change alone would pass.
        return with(put(close(c, PAID, before.payer().toString(), before.payerName(),
                "", "Voluntary payment", at)), changed);
    }
    /**
     * Calling this again after the money has reached CROWN returns the same ledger unchanged; the
     * transfer time is raised to the settlement time if needed.
     */
    public FinanceLedger transferred(UUID id, long now) {
        require(now >= 0, "date"); Payment p = payment(id);
        require(p.status().equals(PAID), "payment_unfunded");
        if (p.destination().equals(CROWN)) return this;
        Payment after = new Payment(p.id(), p.charge(), p.payer(), p.payerName(), p.accountName(),
                p.currency(), p.amount(), p.memo(), p.preparedAt(), PAID, p.settledAt(),
                CROWN, Math.max(now, p.settledAt()));
        Map<UUID, Payment> changed = new LinkedHashMap<>(payments()); changed.put(id, after);
        return with(charges(), changed);
    }
    /**
     * Only PREPARED payments can be cancelled, and settledAt records when. The charge stays DUE,
     * so a new payment can be prepared for it.
     */
    public FinanceLedger cancelPayment(UUID id, long now) {
        require(now >= 0, "date"); Payment p = payment(id);
        require(p.status().equals(PREPARED), "payment_exists");
        Payment after = new Payment(p.id(), p.charge(), p.payer(), p.payerName(), p.accountName(),
                p.currency(), p.amount(), p.memo(), p.preparedAt(), CANCELLED,
                Math.max(now, p.preparedAt()), "", 0);
        Map<UUID, Payment> changed = new LinkedHashMap<>(payments()); changed.put(id, after);
        return with(charges(), changed);
    }
    /**
     * Expires every DUE bail with no pending payment whose target has no active sentence, or a
     * different one, in custody.
     */
    public FinanceLedger reconcile(JusticeLedger custody, long now) {
        require(now >= 0, "date"); Map<UUID, Charge> changed = null;
        for (Charge c : charges().values()) {
            if (!c.kind().equals(BAIL) || !c.status().equals(DUE) || pending(c.id()) != null) continue;
            JusticeLedger.Sentence s = custody.active().get(c.target());
            if (s != null && s.id().toString().equals(c.sentence())) continue;
            // The copy is made only on the first expiry, so if nothing changes the same ledger
            // instance is returned.
            if (changed == null) changed = new LinkedHashMap<>(charges());
            changed.put(c.id(), close(c, EXPIRED, "", "", "", "Sentence ended", now));
        }
        return changed == null ? this : with(changed, payments());
    }
    private Charge charge(UUID id) {
        Charge c = charges().get(nn(id)); require(c != null, "charge_missing"); return c;
    }
    private Payment payment(UUID id) {
        Payment p = payments().get(nn(id)); require(p != null, "payment_missing"); return p;
    }
    /**
     * Rebuilds the charge with new status and closing fields; the close time is raised to the
     * issue time if needed so Charge accepts it.
     */
    private static Charge close(Charge c, String status, String actor, String name,
                                String authority, String reason, long now) {
        require(now >= 0, "date");
        return new Charge(c.id(), c.kind(), c.caseId(), c.sentence(), c.target(), c.targetName(),
                c.author(), c.authorName(), c.authority(), c.reason(), c.currency(), c.amount(),
                c.issuedAt(), status, Math.max(now, c.issuedAt()), actor, name, authority, reason);
    }
    private Map<UUID, Charge> put(Charge c) {
        Map<UUID, Charge> changed = new LinkedHashMap<>(charges()); changed.put(c.id(), c); return changed;
    }
    /**
     * Every change passes through here, so each one revalidates the whole ledger, at a cost that
     * grows with the number of records.
     */
    private FinanceLedger with(Map<UUID, Charge> charges, Map<UUID, Payment> payments) {
        return new FinanceLedger(new State(charges, payments));
    }
    /**
     * Null keys or values are rejected; insertion order is kept and the result cannot be modified.
     */
    private static <T> Map<UUID, T> copy(Map<UUID, T> supplied, int maximum) {
        require(supplied != null && supplied.size() <= maximum, "capacity");
        Map<UUID, T> result = new LinkedHashMap<>();
        for (Map.Entry<UUID, T> e : supplied.entrySet())
            result.put(nn(e.getKey()), nn(e.getValue()));
        return Collections.unmodifiableMap(result);
    }
    private static void currency(String currency) {
        require("EMERALD".equals(currency) || "CHRONICLES".equals(currency), "finance_currency");
    }
    private static void amount(long amount) {
        require(amount > 0 && amount <= MAX_AMOUNT, "finance_amount");
    }
    private static void authority(String kind) {
        require("PRESIDENT".equals(kind) || "ADMIN_EMERGENCY".equals(kind), "court_authority");
    }
    private static void name(String s) { text(s, 1, 64, false); }
    private static void prose(String s, int max) { text(s, 1, max, true); }
    /**
     * With min 0 an empty string passes; otherwise blank is rejected. Control characters fail
     * except CR and LF in prose, so "a\nb" passes as prose but fails as a name.
     */
    private static void text(String s, int min, int max, boolean prose) {
        require(s != null && s.length() >= min && s.length() <= max && (min == 0 || !s.isBlank())
                && s.codePoints().noneMatch(c -> Character.isISOControl(c)
                && (!prose || (c != '\n' && c != '\r'))), "finance_text");
    }
    /**
     * The round-trip check accepts only the canonical lowercase form, so an uppercase UUID string
     * fails even though UUID.fromString parses it.
     */
    private static void optionalUuid(String value) {
        require(value != null, "reference");
        if (!value.isEmpty()) require(UUID.fromString(value).toString().equals(value), "reference");
    }
    /**
     * Returns its argument so checks can be chained inline, as in nn(kind) inside contains.
     */
    private static <T> T nn(T value) { require(value != null, "invalid"); return value; }
    private static void require(boolean valid, String key) {
        // Failures carry a message key with the brivavio.error prefix.
        if (!valid) throw new IllegalArgumentException("brivavio.error." + key);
    }
}
