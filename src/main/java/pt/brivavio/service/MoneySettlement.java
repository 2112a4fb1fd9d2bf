/*
 * Moves money from a player's wallet to pay a due fine or bail charge, using a two-phase ledger:
 * pay records a PREPARED payment, and progress settles it once a debit receipt is saved to disk.
 * Settling bail also releases the prisoner and queues where they are sent. login and the periodic
 * tick resume PREPARED payments after a disconnect or crash without starting a new debit. tick
 * also cancels bail payments whose sentence ended before any money moved, and moves paid escrow
 * funds to the treasury. Per-server runtime state holds error keys and which payments were already
 * announced, and every public method except error and stop must run on the server thread.
 */
package pt.brivavio.service;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

import pt.brivavio.compat.JusticeNames;
import pt.brivavio.compat.JusticeNotifications;
import pt.brivavio.compat.JusticeTreasury;
import pt.brivavio.compat.JusticeWallet;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.FinanceLedger;
import pt.brivavio.domain.JusticeLedger;

/** Settles wallet payments on the server thread while saved receipts handle offline/crash recovery. */
public final class MoneySettlement {
    /**
     * One runtime state per server, weakly keyed; stop removes it so the next start begins empty.
     */
    private static final WeakHashMap<MinecraftServer, RuntimeState> RUNTIMES = new WeakHashMap<>();
    private static final Logger LOG = LogUtils.getLogger();

    private static final class RuntimeState {
        /**
         * Ids of payments already announced; Set.add returning false suppresses a repeat
         * notification.
         */
        final Set<UUID> notices = new HashSet<>();
        /**
         * Last error key per payment, read by error(server, payment) and cleared on success or
         * cancel.
         */
        final Map<UUID, String> errors = new HashMap<>();
        /**
         * Starts at Integer.MIN_VALUE so the first tick call, even at tick 0, is not treated as a
         * repeat.
         */
        int lastTick = Integer.MIN_VALUE;
        /**
         * Millisecond time of the last treasury warning; starts at 0.
         */
        long lastWarning;
    }

    private MoneySettlement() {}

    private static RuntimeState runtime(MinecraftServer server) {
        return RUNTIMES.computeIfAbsent(server, key -> new RuntimeState());
    }

    private static long now() {
        // Clamps a clock set before the epoch to 0 so stored times and the 30,000 ms warning gap
        // stay non-negative.
        return Math.max(0L, System.currentTimeMillis());
    }

    /**
     * All ledger reads and writes happen only on the server thread. Any other caller, or a null
     * server, gets "brivavio.error.thread".
     */
    private static void thread(MinecraftServer server) {
        if (server == null || !server.isSameThread()) {
            throw error("thread");
        }
    }

    public static String error(MinecraftServer server, UUID payment) {
        // Returns "" when no failure is recorded for the payment.
        return runtime(server).errors.getOrDefault(payment, "");
    }

    public static UUID pay(ServerPlayer payer, UUID chargeId) {
        MinecraftServer server = payer.getServer();
        thread(server);
        JusticeData data = JusticeData.get(server);
        FinanceLedger.Charge charge = data.finance().charges().get(chargeId);
        // Only DUE charges can be paid; an unknown id fails the same way.
        if (charge == null || !charge.status().equals("DUE")) {
            throw error("charge_missing");
        }
        // A fine must be paid by its own target; bail may be paid by anyone.
        if (charge.kind().equals("FINE") && !charge.target().equals(payer.getUUID())) {
            throw error("finance_payer");
        }
        FinanceLedger.Payment pending = data.finance().pending(chargeId);
        // One pending payment per charge: the same payer resumes it and gets the same id back, any
        // other payer is refused.
        if (pending != null) {
            if (!pending.payer().equals(payer.getUUID())) {
                throw error("payment_exists");
            }
            progress(server, pending.id(), true);
            return pending.id();
        }
        if (charge.kind().equals("BAIL")) {
            JusticeLedger.Sentence sentence = data.ledger().active().get(charge.target());
            // Bail is payable only while the sentence named on the charge is the target's active
            // one.
            if (sentence == null || !sentence.id().toString().equals(charge.sentence())) {
                throw error("bail_sentence");
            }
        }
        // Only a balance check; the wallet is debited later, inside PaymentReceipts.applyOnline.
        if (JusticeWallet.balance(payer, charge.currency()) < charge.amount()) {
            throw error("insufficient_funds");
        }
        UUID id = UUID.randomUUID();
        // The payment is recorded as PREPARED before any money moves, so a crash after the debit
        // can be settled from the saved receipt.
        FinanceLedger next = data.finance().prepare(id, chargeId, payer.getUUID(), JusticeNames.name(payer), payer.getGameProfile().getName(), now());
        data.replaceFinance(next);
        // Passing true lets progress debit right away while the payer is online.
        progress(server, id, true);
        return id;
    }

    public static void cancel(ServerPlayer payer, UUID id) {
        MinecraftServer server = payer.getServer();
        thread(server);
        JusticeData data = JusticeData.get(server);
        FinanceLedger.Payment payment = data.finance().payments().get(id);
        if (payment == null || !payment.payer().equals(payer.getUUID()) || !payment.status().equals("PREPARED")) {
            throw error("payment_missing");
        }
        // Once a receipt exists in memory or on disk the wallet has already been debited, so
        // cancelling would lose that money.
        if (PaymentReceipts.live(payer, payment) || PaymentReceipts.seen(server, payment)) {
            throw error("payment_applied");
        }
        data.replaceFinance(data.finance().cancelPayment(id, now()));
        runtime(server).errors.remove(id);
    }

    /** Settles a prepared payment once its debit receipt is saved, releasing the prisoner when bail is paid. */
    public static boolean progress(MinecraftServer server, UUID id, boolean authorizedOnlineDebit) {
        thread(server);
        JusticeData data = JusticeData.get(server);
        FinanceLedger.Payment payment = data.finance().payments().get(id);
        // Settled, cancelled or unknown payments return false without touching the error map.
        if (payment == null || !payment.status().equals("PREPARED")) {
            return false;
        }
        try {
            ServerPlayer payer = server.getPlayerList().getPlayer(payment.payer());
            // A saved receipt means the debit already happened, so the payment settles without
            // debiting again.
            boolean durable = PaymentReceipts.durable(server, payment);
            // A debit starts only for an online payer when the caller authorized it or a receipt
            // is already in memory; login and tick pass false, so they never start a new debit.
            if (!durable && payer != null && (authorizedOnlineDebit || PaymentReceipts.live(payer, payment))) {
                FinanceLedger.Charge offered = data.finance().charges().get(payment.charge());
                // With no receipt yet no money has moved, so a bail payment whose sentence ended
                // is cancelled; the thrown key is caught below and stored as bail_sentence.
                if (offered.kind().equals("BAIL") && !PaymentReceipts.live(payer, payment)) {
                    JusticeLedger.Sentence active = data.ledger().active().get(offered.target());
                    if (active == null || !active.id().toString().equals(offered.sentence())) {
                        data.replaceFinance(data.finance().cancelPayment(id, now()));
                        throw error("bail_sentence");
                    }
                }
                durable = PaymentReceipts.applyOnline(payer, payment);
            }
            if (!durable) {
                // The payment stays PREPARED and tick retries it every 20 ticks.
                runtime(server).errors.put(id, "brivavio.error.payment_pending");
                return false;
            }
            FinanceLedger next = data.finance().settle(id, now());
            FinanceLedger.Charge charge = next.charges().get(payment.charge());
            JusticeLedger custody = data.ledger();
            if (charge.kind().equals("BAIL")) {
                JusticeLedger.Sentence sentence = custody.active().get(charge.target());
                // If the sentence ended meanwhile, the debited payment still settles but nobody is
                // released.
                if (sentence == null || !sentence.id().toString().equals(charge.sentence())) {
                    data.replaceFinance(next);
                } else {
                    JusticeLedger.Prison prison = custody.prisons().get(sentence.prison());
                    JusticeLedger released = custody.judicialRelease(
                            charge.target(), charge.author(), charge.authorName(), "Authorized bail paid", now(), true);
                    // The release, the settled finance ledger and the prisoner's release point in
                    // the prison's dimension are written in one call.
                    data.replaceFinanceAndQueue(released, next, charge.target(), new JusticeData.ReleaseTarget(prison.area().dimension(), prison.release()));
                    ServerPlayer target = server.getPlayerList().getPlayer(charge.target());
                    if (target != null) {
                        JusticeService.login(target);
                    }
                }
            } else {
                data.replaceFinance(next);
            }
            runtime(server).errors.remove(id);
            // Only the first success per payment in this runtime notifies, so repeated progress
            // calls don't resend.
            if (runtime(server).notices.add(id)) {
                if (payer != null) {
                    JusticeNotifications.send(payer, "brivavio.notification.payment_paid");
                }
                ServerPlayer target = server.getPlayerList().getPlayer(charge.target());
                // Reference comparison skips the second notice when the payer paid their own bail.
                if (charge.kind().equals("BAIL") && target != null && target != payer) {
                    JusticeNotifications.send(target, "brivavio.notification.bail_paid");
                }
            }
            return true;
        } catch (RuntimeException | LinkageError failure) {
            runtime(server).errors.put(id, key(failure));
            return false;
        }
    }

    public static void login(ServerPlayer player) {
        thread(player.getServer());
        JusticeData data = JusticeData.get(player.getServer());
        // The values are snapshotted because progress replaces the finance ledger while the loop
        // runs.
        for (FinanceLedger.Payment payment : List.copyOf(data.finance().payments().values())) {
            if (payment.payer().equals(player.getUUID()) && payment.status().equals("PREPARED")) {
                progress(player.getServer(), payment.id(), false);
            }
        }
    }

    public static void tick(MinecraftServer server) {
        thread(server);
        RuntimeState state = runtime(server);
        int tick = server.getTickCount();
        // A second call in the same server tick does nothing.
        if (state.lastTick == tick) {
            return;
        }
        state.lastTick = tick;
        // Work runs every 20 ticks: tick 40 continues, tick 41 returns.
        if (tick % 20 != 0) {
            return;
        }
        JusticeData data = JusticeData.get(server);
        for (FinanceLedger.Payment payment : List.copyOf(data.finance().payments().values())) {
            // Skips payments that are not PREPARED or that settle on this retry; only failed
            // retries fall through.
            if (!payment.status().equals("PREPARED") || progress(server, payment.id(), false)) {
                continue;
            }
            FinanceLedger.Charge charge = data.finance().charges().get(payment.charge());
            if (charge != null && charge.kind().equals("BAIL")) {
                JusticeLedger.Sentence sentence = data.ledger().active().get(charge.target());
                // While the bail sentence is still active the payment is left for the next retry.
                if (sentence != null && sentence.id().toString().equals(charge.sentence())) {
                    continue;
                }
                // The sentence is over: drop the bail payment unless its debit receipt already exists.
                try {
                    ServerPlayer player = server.getPlayerList().getPlayer(payment.payer());
                    if (player == null || !PaymentReceipts.live(player, payment)) {
                        if (!PaymentReceipts.seen(server, payment)) {
                            data.replaceFinance(data.finance().cancelPayment(payment.id(), now()));
                        }
                    }
                } catch (RuntimeException unavailable) {
                    // A receipt that can't be read leaves the payment PREPARED and records the
                    // error for the next pass.
                    state.errors.put(payment.id(), key(unavailable));
                }
            }
        }
        // Treasury transfers run every 100 ticks (tick 200 yes, tick 220 no) and only once the
        // treasury is loaded; until then PAID escrow funds stay held.
        if (tick % 100 != 0 || !JusticeTreasury.loaded()) {
            return;
        }
        for (FinanceLedger.Payment payment : List.copyOf(data.finance().payments().values())) {
            if (!payment.status().equals("PAID") || !payment.destination().equals("ESCROW")) {
                continue;
            }
            try {
                // Marked transferred only after the credit succeeds; a thrown credit leaves the
                // payment in ESCROW for the next 100-tick pass.
                JusticeTreasury.credit(server, payment);
                data.replaceFinance(data.finance().transferred(payment.id(), now()));
                state.errors.remove(payment.id());
            } catch (RuntimeException | LinkageError failure) {
                state.errors.put(payment.id(), "brivavio.error.finance_treasury");
                // The log warning is limited to one per 30,000 ms, while each failing payment
                // still gets its error key.
                if (now() - state.lastWarning > 30_000L) {
                    state.lastWarning = now();
                    LOG.warn("Paid justice funds remain secured until the public treasury accepts their receipt", failure);
                }
            }
        }
    }

    public static void stop(MinecraftServer server) {
        RUNTIMES.remove(server);
    }

    /**
     * A message that already holds a brivavio.error. key passes through. Anything else,
     * including a null message, becomes finance_storage.
     */
    private static String key(Throwable error) {
        String message = error.getMessage();
        // "brivavio.error.bail_sentence" is kept as it is; a NullPointerException with no message
        // becomes finance_storage.
        return message != null && message.startsWith("brivavio.error.") ? message : "brivavio.error.finance_storage";
    }

    /**
     * For example, "payment_missing" becomes "brivavio.error.payment_missing".
     */
    private static IllegalStateException error(String key) {
        return new IllegalStateException("brivavio." + "error" + '.' + key);
    }
}
