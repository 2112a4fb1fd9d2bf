/*
 * Runs the server side of a finance and records screen opened at a justice desk or a register
 * book, keeping one session per player in a per-server map. open() creates the session and pushes
 * a first snapshot. handle() checks the session, rate-limits and validates each JSON request, then
 * changes page indexes or applies a payment, bail, revocation or release to JusticeData.
 * snapshot() turns the ledgers into a paged JSON view, and send() ships it and clears the
 * session's one-shot error and message. tick() refreshes every live session once a second and
 * closes any that have expired or moved out of reach.
 */
package pt.brivavio.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import pt.brivavio.block.JusticeDeskBlock;
import pt.brivavio.block.RegisterBookBlock;
import pt.brivavio.compat.JusticeNames;
import pt.brivavio.compat.JusticeNotifications;
import pt.brivavio.compat.JusticeTreasury;
import pt.brivavio.compat.JusticeWallet;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.CourtLedger;
import pt.brivavio.domain.FinanceAmounts;
import pt.brivavio.domain.FinanceLedger;
import pt.brivavio.domain.JusticeLedger;
import pt.brivavio.network.JusticeNetwork;

/**
 * Static-only service whose public methods that take a player reject calls made off that player's
 * server thread.
 */
public final class FinanceService {
	private static final Gson JSON = new Gson();
	/**
	 * Entries are dropped by stop() or once the server object is no longer strongly reachable, so
	 * sessions never outlive their server.
	 */
	private static final WeakHashMap<MinecraftServer, RuntimeState> RUNTIMES = new WeakHashMap<>();

	private static final class RuntimeState {
		final Map<UUID, Session> sessions = new HashMap<>();
		/**
		 * Starting at MIN_VALUE lets the first tick() call through, and later calls in the same
		 * server tick are skipped.
		 */
		int lastTick = Integer.MIN_VALUE;
	}

	private static final class Session {
		/**
		 * Age is tracked both in wall time (openedAt) and in server ticks (openedTick), so valid()
		 * can end a session on either clock.
		 */
		final BlockPos pos; final String dimension; final long openedAt = System.nanoTime(); final int openedTick;
		/**
		 * sessionId stays fixed for the session's life, while nonce is replaced after every
		 * successful action.
		 */
		final boolean book; final UUID sessionId = UUID.randomUUID(); UUID nonce = UUID.randomUUID();
		/**
		 * Page indexes come from the client unchecked beyond 0..1024 and are clamped to the real
		 * page count on each snapshot.
		 */
		int chargePage; int recordPage; int sentencePage; int auditPage;
		/**
		 * requestTick and requests drive the per-tick limit in handle(); error and message are
		 * shown once and then cleared by send().
		 */
		int requestTick = -1; int requests; String error = ""; String message = "";

		Session(ServerPlayer player, BlockPos pos, boolean book) {
			// An immutable copy is kept so a caller that later mutates its BlockPos cannot move
			// the session.
			this.pos = pos.immutable(); this.dimension = dim(player);
			this.openedTick = player.getServer().getTickCount();
			this.book = book;
		}
	}

	private FinanceService() { }

	private static RuntimeState runtime(MinecraftServer server) { return RUNTIMES.computeIfAbsent(server, ignored -> new RuntimeState()); }
	/**
	 * Throws the brivavio.error.thread exception for a null player, a player with no server, or a
	 * call from another thread.
	 */
	private static void thread(ServerPlayer player) {
		if (player == null || player.getServer() == null || !player.getServer().isSameThread()) throw error("thread");
	}
	private static String dim(ServerPlayer player) { return player.level().dimension().location().toString(); }
	/**
	 * Clamped so a clock before the epoch never stores a negative timestamp.
	 */
	private static long now() { return Math.max(0L, System.currentTimeMillis()); }

	/**
	 * A squared distance of 64.0 means within 8 blocks of the block's centre. The block must still
	 * be the recorded kind, so swapping a desk for a book, or the reverse, fails the check.
	 */
	private static boolean physical(ServerPlayer player, BlockPos pos, boolean book) {
		return player.isAlive() && player.distanceToSqr(pos.getCenter()) <= 64.0 && (book
			? player.level().getBlockState(pos).getBlock() instanceof RegisterBookBlock
			: player.level().getBlockState(pos).getBlock() instanceof JusticeDeskBlock);
	}

	/**
	 * Valid while in the same dimension, physically in reach, and under both caps of 300 seconds
	 * and 6000 ticks. For example, opened at tick 1000, the session is still valid at tick 7000
	 * but invalid at tick 7001.
	 */
	private static boolean valid(ServerPlayer player, Session session) {
		return session != null && dim(player).equals(session.dimension)
			&& System.nanoTime() - session.openedAt <= 300_000_000_000L
			&& player.getServer().getTickCount() - session.openedTick <= 6000L
			&& physical(player, session.pos, session.book);
	}

	/**
	 * The block decides book or desk mode. If the block is neither, physical() fails and nothing
	 * happens. Sessions in the justice, court and work services are closed first.
	 */
	public static void open(ServerPlayer player, BlockPos pos) {
		thread(player);
		boolean book = player.level().getBlockState(pos).getBlock() instanceof RegisterBookBlock;
		if (!physical(player, pos, book)) return;
		JusticeService.closeSession(player); CourtService.closeSession(player); WorkService.closeSession(player);
		runtime(player.getServer()).sessions.put(player.getUUID(), new Session(player, pos, book));
		send(player);
	}

	public static void closeSession(ServerPlayer player) {
		thread(player); runtime(player.getServer()).sessions.remove(player.getUUID());
	}

	/**
	 * An empty string means no judicial authority. Failures are swallowed so that snapshot() still
	 * renders for ordinary players.
	 */
	private static String authority(ServerPlayer player) {
		try { return CourtService.judicialAuthority(player); }
		catch (RuntimeException | LinkageError noAuthority) { return ""; }
	}

	/**
	 * The order of checks is close, validity, rate limit, size, parse, and then the operation. Any
	 * RuntimeException thrown after the rate limit becomes the session's error and is sent back in
	 * a fresh snapshot.
	 */
	public static void handle(ServerPlayer player, String operation, String raw) {
		thread(player);
		RuntimeState state = runtime(player.getServer());
		Session session = state.sessions.get(player.getUUID());
		// Closing is honoured even for an expired or missing session, and sends no reply.
		if (operation.equals("finance_close")) { state.sessions.remove(player.getUUID()); return; }
		if (!valid(player, session)) { state.sessions.remove(player.getUUID()); closed(player); return; }
		int tick = player.getServer().getTickCount();
		// The counter resets on the first request seen in a new server tick.
		if (session.requestTick != tick) { session.requestTick = tick; session.requests = 0; }
		// At most 24 requests per session each tick; the rest are silently dropped.
		if (++session.requests > 24) return;
		try {
			// Malformed JSON or a non-object body throws a RuntimeException here or just below,
			// which is reported as the generic request error.
			if (raw == null || raw.length() > 8192) throw error("request");
			JsonObject request = JsonParser.parseString(raw).getAsJsonObject();
			// keys() with no expected names requires an empty object for a refresh.
			if (operation.equals("finance_refresh")) { keys(request); send(player); return; }
			if (operation.equals("finance_page")) {
				keys(request, "kind", "index");
				// Any index from 0 to 1024 is accepted here; snapshot() later pulls it back to the
				// last existing page.
				int index = (int) number(request, "index", 0, 1024);
				switch (text(request, "kind", 16)) {
					case "charges" -> session.chargePage = index;
					case "records" -> session.recordPage = index;
					case "sentences" -> session.sentencePage = index;
					case "audit" -> session.auditPage = index;
					default -> throw error("request");
				}
				send(player); return;
			}
			JusticeData data = JusticeData.get(player.getServer());
			// Actions must carry the current nonce and data version, so replayed or outdated requests are rejected.
			if (!uuid(request, "nonce").equals(session.nonce) || number(request, "version", 0, Long.MAX_VALUE) != data.version())
				throw error("stale");
			// Book sessions can refresh and page, but every action is refused once the nonce and
			// version checks pass.
			if (session.book) throw error("records_readonly");
			switch (operation) {
				// Returns before the nonce rotation and send below, because control passes to the
				// court screen at the same position.
				case "finance_court" -> { keys(request, "nonce", "version"); CourtService.open(player, session.pos); return; }
				case "finance_pay" -> {
					keys(request, "charge", "nonce", "version");
					UUID payment = MoneySettlement.pay(player, uuid(request, "charge"));
					// A payment failure is read back from MoneySettlement after pay() returns, so
					// either the error or the paid message is set, never both.
					String failure = MoneySettlement.error(player.getServer(), payment);
					if (!failure.isEmpty()) session.error = failure;
					else session.message = "brivavio.message.payment_paid";
				}
				case "finance_cancel" -> { keys(request, "payment", "nonce", "version"); MoneySettlement.cancel(player, uuid(request, "payment")); session.message = "brivavio.message.payment_cancelled"; }
				case "finance_bail" -> {
					keys(request, "sentence", "amount", "reason", "nonce", "version");
					// Called directly rather than through authority(), so a player without
					// authority gets its exception as the reported error.
					String authority = CourtService.judicialAuthority(player); UUID id = uuid(request, "sentence");
					// The sentence must be currently active; otherwise the bail_sentence error is
					// raised.
					JusticeLedger.Sentence sentence = data.ledger().active().values().stream().filter(value -> value.id().equals(id)).findFirst().orElseThrow(() -> error("bail_sentence"));
					// The amount is at most 22 characters and is parsed in whatever currency the
					// wallet currently uses, and that same currency is recorded on the offer.
					String currency = JusticeWallet.currentCurrency(); long amount = FinanceAmounts.parse(text(request, "amount", 22), currency); String reason = text(request, "reason", 300);
					// offerBail yields a new finance ledger that replaces the stored one.
					data.replaceFinance(data.finance().offerBail(UUID.randomUUID(), id, sentence.player(), sentence.playerName(), player.getUUID(), JusticeNames.name(player), authority, reason, currency, amount, now()));
					// Only an online prisoner is notified.
					ServerPlayer prisoner = player.getServer().getPlayerList().getPlayer(sentence.player()); if (prisoner != null) JusticeNotifications.send(prisoner, "brivavio.notification.bail_offered");
					session.message = "brivavio.message.bail_offered";
				}
				case "finance_revoke" -> {
					keys(request, "charge", "reason", "nonce", "version");
					String authority = CourtService.judicialAuthority(player);
					data.replaceFinance(data.finance().revoke(uuid(request, "charge"), player.getUUID(), JusticeNames.name(player), authority, text(request, "reason", 300), now()));
					session.message = "brivavio.message.charge_revoked";
				}
				case "finance_release" -> {
					keys(request, "sentence", "reason", "nonce", "version");
					String authority = CourtService.judicialAuthority(player); UUID id = uuid(request, "sentence");
					JusticeLedger.Sentence sentence = data.ledger().active().values().stream().filter(value -> value.id().equals(id)).findFirst().orElseThrow(() -> error("bail_sentence"));
					JusticeLedger.Prison prison = data.ledger().prisons().get(sentence.prison());
					String reason = text(request, "reason", 300);
					// The ADMIN_EMERGENCY authority takes the plain release path; every other
					// authority goes through judicialRelease.
					JusticeLedger next = authority.equals("ADMIN_EMERGENCY")
						? data.ledger().release(sentence.player(), player.getUUID(), JusticeNames.name(player), reason, now())
						: data.ledger().judicialRelease(sentence.player(), player.getUUID(), JusticeNames.name(player), reason, now(), false);
					// The ledger change and a release-target entry for the prisoner are stored
					// together, using the prison area's dimension and release point.
					data.replaceFinanceAndQueue(next, data.finance(), sentence.player(), new JusticeData.ReleaseTarget(prison.area().dimension(), prison.release()));
					ServerPlayer released = player.getServer().getPlayerList().getPlayer(sentence.player());
					if (released != null) { JusticeService.login(released); JusticeNotifications.send(released, "brivavio.notification.judicial_release"); }
					session.message = "brivavio.message.judicial_release";
				}
				default -> throw error("request");
			}
			// The client must use this new nonce from the fresh snapshot, so a repeated click with
			// the old nonce is rejected as stale.
			session.nonce = UUID.randomUUID(); send(player);
		} catch (RuntimeException rejected) { session.error = key(rejected); send(player); }
	}

	/**
	 * For an invalid session this returns only kind, protocol and open=false, and leaves removing
	 * the session to handle() or tick().
	 */
	public static JsonObject snapshot(ServerPlayer player) {
		thread(player); Session session = runtime(player.getServer()).sessions.get(player.getUUID());
		JsonObject root = new JsonObject(); root.addProperty("kind", "finance"); root.addProperty("protocol", 4); root.addProperty("open", valid(player, session));
		if (!valid(player, session)) return root;
		// Judge status needs a judicial authority and a desk, so an authority reading a book sees
		// the public view.
		root.addProperty("session", session.sessionId.toString()); JusticeData data = JusticeData.get(player.getServer()); String authority = authority(player); boolean judge = !authority.isEmpty() && !session.book;
		root.addProperty("book", session.book); root.addProperty("judge", judge); root.addProperty("authorityKind", judge ? authority : "");
		root.addProperty("self", player.getUUID().toString()); root.addProperty("nonce", session.nonce.toString()); root.addProperty("version", data.version());
		root.addProperty("currency", JusticeWallet.currentCurrency()); root.addProperty("treasury", JusticeTreasury.loaded());
		// If the balance lookup throws, the snapshot reports wallet=false instead of failing.
		try { root.addProperty("balance", JusticeWallet.balance(player, JusticeWallet.currentCurrency())); root.addProperty("wallet", true); }
		catch (RuntimeException | LinkageError ignored) { root.addProperty("wallet", false); }
		if (!session.error.isEmpty()) root.addProperty("error", session.error); if (!session.message.isEmpty()) root.addProperty("message", session.message);
		JsonObject pages = new JsonObject();
		// Judges see every charge; others see their own charges plus any bail still DUE. The list
		// is ordered newest first, with ties broken by id.
		List<FinanceLedger.Charge> charges = data.finance().charges().values().stream()
			.filter(charge -> judge || charge.target().equals(player.getUUID()) || charge.kind().equals("BAIL") && charge.status().equals("DUE"))
			.sorted(Comparator.comparing(FinanceLedger.Charge::issuedAt).reversed().thenComparing(FinanceLedger.Charge::id)).toList();
		// Example: 13 charges at 6 per page give a last index of 2, so a stored index of 5 becomes
		// 2.
		session.chargePage = page(session.chargePage, charges.size(), 6); pages.add("charges", pageInfo(session.chargePage, charges.size(), 6));
		JsonArray rows = new JsonArray();
		// Book sessions receive charge paging info but no charge rows.
		if (!session.book) for (FinanceLedger.Charge charge : slice(charges, session.chargePage, 6)) {
			JsonObject row = JSON.toJsonTree(charge).getAsJsonObject();
			// A charge with a pending payment from someone else is marked busy and is not payable
			// for this player.
			FinanceLedger.Payment pending = data.finance().pending(charge.id()); boolean mine = pending != null && pending.payer().equals(player.getUUID());
			row.addProperty("busy", pending != null); row.addProperty("mine", mine);
			row.addProperty("payable", charge.status().equals("DUE") && (charge.kind().equals("BAIL") || charge.target().equals(player.getUUID())) && (pending == null || mine));
			if (mine) { row.addProperty("payment", pending.id().toString()); row.addProperty("paymentError", MoneySettlement.error(player.getServer(), pending.id())); }
			// The destination comes from the first PAID payment found for this charge.
			data.finance().payments().values().stream().filter(payment -> payment.charge().equals(charge.id()) && payment.status().equals("PAID")).findFirst().ifPresent(payment -> row.addProperty("destination", payment.destination()));
			rows.add(row);
		}
		root.add("charges", rows);
		// Only decided cases are listed, with the most recent decision first.
		List<CourtLedger.CaseFile> cases = data.court().cases().values().stream().filter(value -> Set.of("CONVICTED", "FINED", "ACQUITTED").contains(value.status())).sorted(Comparator.comparing(CourtLedger.CaseFile::decidedAt).reversed().thenComparing(CourtLedger.CaseFile::id)).toList();
		session.recordPage = page(session.recordPage, cases.size(), 6); pages.add("records", pageInfo(session.recordPage, cases.size(), 6));
		JsonArray records = new JsonArray();
		for (CourtLedger.CaseFile value : slice(cases, session.recordPage, 6)) {
			JsonObject row = new JsonObject(); row.addProperty("id", value.id().toString()); row.addProperty("name", value.accusedName()); row.addProperty("uuid", value.accused().toString());
			row.addProperty("judge", value.judgeName()); row.addProperty("authority", value.authorityKind()); row.addProperty("status", value.status()); row.addProperty("reason", value.verdict()); row.addProperty("date", value.decidedAt()); row.addProperty("sentence", value.sentence()); row.addProperty("originalTicks", value.originalTicks());
			// A charge is linked to a case when its caseId text equals the case's UUID string; the
			// first match is used.
			data.finance().charges().values().stream().filter(charge -> charge.caseId().equals(value.id().toString())).findFirst().ifPresent(charge -> { row.addProperty("amount", charge.amount()); row.addProperty("currency", charge.currency()); row.addProperty("paymentStatus", charge.status()); });
			records.add(row);
		}
		root.add("records", records);
		// The full decision history is paged here, newest first.
		List<JusticeLedger.Decision> audit = data.ledger().history().stream().sorted(Comparator.comparing(JusticeLedger.Decision::at).reversed().thenComparing(JusticeLedger.Decision::id)).toList();
		session.auditPage = page(session.auditPage, audit.size(), 6); pages.add("audit", pageInfo(session.auditPage, audit.size(), 6));
		JsonArray auditRows = new JsonArray(); for (JusticeLedger.Decision value : slice(audit, session.auditPage, 6)) auditRows.add(JSON.toJsonTree(value));
		root.add("audit", auditRows);
		JsonArray active = new JsonArray();
		// Non-judges get an empty sentence list and no sentences entry in pages.
		if (judge) {
			List<JusticeLedger.Sentence> sentences = data.ledger().active().values().stream().sorted(Comparator.comparing(JusticeLedger.Sentence::playerName).thenComparing(JusticeLedger.Sentence::id)).toList();
			session.sentencePage = page(session.sentencePage, sentences.size(), 8); pages.add("sentences", pageInfo(session.sentencePage, sentences.size(), 8));
			for (JusticeLedger.Sentence value : slice(sentences, session.sentencePage, 8)) active.add(JSON.toJsonTree(value));
			root.addProperty("emeraldEscrow", data.finance().escrow("EMERALD")); root.addProperty("chroniclesEscrow", data.finance().escrow("CHRONICLES"));
		}
		root.add("sentences", active); root.add("pages", pages); return root;
	}

	/**
	 * The snapshot is built before clearing, so each error or message reaches the client exactly
	 * once.
	 */
	private static void send(ServerPlayer player) { JusticeNetwork.send(player, snapshot(player)); Session session = runtime(player.getServer()).sessions.get(player.getUUID()); if (session != null) { session.error = ""; session.message = ""; } }
	/**
	 * A minimal payload with no protocol or session fields, telling the client its session ended.
	 */
	private static void closed(ServerPlayer player) { JsonObject root = new JsonObject(); root.addProperty("kind", "finance"); root.addProperty("open", false); root.addProperty("error", "brivavio.error.session"); JusticeNetwork.send(player, root); }
	public static void logout(ServerPlayer player) { closeSession(player); }
	public static void stop(MinecraftServer server) { RUNTIMES.remove(server); }

	/**
	 * Runs its body once per server tick, and only every 20th tick. The entries are copied because
	 * the loop removes sessions while iterating.
	 */
	public static void tick(MinecraftServer server) {
		RuntimeState state = runtime(server); int tick = server.getTickCount(); if (state.lastTick == tick) return; state.lastTick = tick;
		if (tick % 20 != 0) return;
		for (Map.Entry<UUID, Session> entry : List.copyOf(state.sessions.entrySet())) {
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			if (player == null || !valid(player, entry.getValue())) { state.sessions.remove(entry.getKey()); if (player != null) closed(player); }
			else send(player);
		}
	}

	/**
	 * Returns the index clamped to the last page. For total 12 and size 6 the last index is 11/6 =
	 * 1; for total 0 it is 0.
	 */
	private static int page(int requested, int total, int size) { return Math.clamp(requested, 0, Math.max(0, (total - 1) / size)); }
	/**
	 * The page count is never below 1; for example, 13 records at 6 per page give 3 pages.
	 */
	private static JsonObject pageInfo(int index, int total, int size) { JsonObject info = new JsonObject(); info.addProperty("index", index); info.addProperty("total", Math.max(1, (total + size - 1) / size)); info.addProperty("records", total); return info; }
	/**
	 * The start is clamped, so a page beyond the end yields an empty sublist view.
	 */
	private static <T> List<T> slice(List<T> values, int page, int size) { int start = Math.min(values.size(), page * size); return values.subList(start, Math.min(values.size(), start + size)); }
	/**
	 * Rejects any key that is not expected; missing keys are caught later by the typed getters.
	 */
	private static void keys(JsonObject object, String... expected) { if (!Set.of(expected).containsAll(object.keySet())) throw error("request"); }
	/**
	 * Returns stripped text that is non-empty, within the maximum length, and free of control
	 * characters other than LF and CR.
	 */
	private static String text(JsonObject object, String key, int maximum) { JsonElement value = object.get(key); if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw error("request"); String text = value.getAsString().strip(); if (text.isEmpty() || text.length() > maximum || text.codePoints().anyMatch(point -> Character.isISOControl(point) && point != '\n' && point != '\r')) throw error("request"); return text; }
	/**
	 * Requires the canonical lowercase form. UUID.fromString accepts uppercase hex, but the
	 * round-trip comparison rejects it, and unparsable text throws and is reported as a request
	 * error.
	 */
	private static UUID uuid(JsonObject object, String key) { String text = text(object, key, 36); UUID value = UUID.fromString(text); if (!value.toString().equals(text)) throw error("request"); return value; }
	/**
	 * longValueExact accepts 1e3 as 1000 but throws on 2.5 or on values outside the long range,
	 * giving the generic request error.
	 */
	private static long number(JsonObject object, String key, long minimum, long maximum) { JsonElement value = object.get(key); if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw error("request"); long result = value.getAsBigDecimal().longValueExact(); if (result < minimum || result > maximum) throw error("request"); return result; }
	/**
	 * Only brivavio.error keys reach the client. Any other exception message becomes the
	 * generic request error.
	 */
	private static String key(RuntimeException rejected) { String value = rejected.getMessage(); return value != null && value.startsWith("brivavio.error.") ? value : "brivavio.error.request"; }
	/**
	 * The prefix makes key() pass this code through to the client unchanged.
	 */
	private static IllegalStateException error(String code) { return new IllegalStateException("brivavio.error." + code); }
}
