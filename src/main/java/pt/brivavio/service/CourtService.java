/*
 * Runs the server side of the court screen, opened either at a justice desk block or by holding a
 * warrant paper. It keeps one session per player per server, checks client JSON requests, applies
 * them to the court, finance and custody ledgers, and replies with a fresh JSON snapshot. open and
 * inspectWarrant create sessions after closing the other services' sessions, handle dispatches
 * operations, snapshot builds the paged view, and tick rechecks sessions every 20 ticks.
 * Ledger-changing requests must echo the nonce and data version from the last snapshot, and each
 * success rotates the nonce, so a replayed or outdated request is rejected as stale. Errors travel
 * as "brivavio.error.*" keys inside IllegalStateException messages and reach the client in the
 * next snapshot.
 */
package pt.brivavio.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.slf4j.Logger;

import pt.brivavio.block.BlockRegistry;
import pt.brivavio.block.JusticeDeskBlock;
import pt.brivavio.compat.CouncilAuthority;
import pt.brivavio.compat.JusticeIdentity;
import pt.brivavio.compat.JusticeNames;
import pt.brivavio.compat.JusticeNotifications;
import pt.brivavio.compat.JusticeWallet;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.CourtLedger;
import pt.brivavio.domain.FinanceAmounts;
import pt.brivavio.domain.FinanceLedger;
import pt.brivavio.domain.JusticeLedger;
import pt.brivavio.network.JusticeNetwork;

public final class CourtService {
    private static final Gson JSON = new Gson();
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Keyed weakly by server, so a server's runtime state can be collected once the server is
     * gone; stop also removes it explicitly.
     */
    private static final WeakHashMap<MinecraftServer, RuntimeState> RUNTIMES = new WeakHashMap<>();

    /**
     * Per-server state: open sessions by player UUID, and the last tick processed so that tick
     * does its work at most once per server tick even if called repeatedly.
     */
    private static final class RuntimeState {
        final Map<UUID, Session> sessions = new HashMap<>();
        int lastTick = Integer.MIN_VALUE;
    }

    /**
     * A desk session has desk set and document null; a warrant-view session has the reverse,
     * because open passes a null document and inspectWarrant a null desk. The page indexes are
     * clamped on every snapshot, requests and requestTick drive the per-tick rate limit, and error
     * and message are one-shot texts cleared after a successful send.
     */
    private static final class Session {
        final BlockPos desk; final UUID document; final String dimension; final long openedAt; final int openedTick;
        final UUID sessionId = UUID.randomUUID();
        UUID nonce = UUID.randomUUID();
        int casePage, warrantPage, prisonPage, requests, requestTick = Integer.MIN_VALUE; String error = "", message = "";
        /**
         * Records both nanoTime and the server tick count so that valid can bound the session age
         * by real time and by game ticks independently.
         */
        Session(ServerPlayer player, BlockPos desk, UUID document) { this.desk = desk == null ? null : desk.immutable(); this.document = document; this.dimension = dimension(player); this.openedAt = System.nanoTime(); this.openedTick = player.getServer().getTickCount(); }
    }

    /**
     * authority is "PRESIDENT", "ADMIN_EMERGENCY" or empty; warning holds an error key when the
     * council lookup failed.
     */
    private record Role(boolean admin, boolean judge, boolean president, String name, String authority, String warning) {}

    private CourtService() {}

    private static RuntimeState runtime(MinecraftServer server) { return RUNTIMES.computeIfAbsent(server, ignored -> new RuntimeState()); }
    private static String dimension(ServerPlayer player) { return player.level().dimension().location().toString(); }
    /**
     * Clamps a negative wall clock to zero so stored timestamps are never negative.
     */
    private static long now() { return Math.max(0L, System.currentTimeMillis()); }

    /**
     * Rejects calls off the server thread, or with no player or server, with the
     * "brivavio.error.thread" key.
     */
    private static void thread(ServerPlayer player) { if (player == null || player.getServer() == null || !player.getServer().isSameThread()) throw failure("thread"); }
    /**
     * Operators at permission level 2 are always judges; the elected president is a judge too. If
     * the council lookup throws, no president is known, so only operators can judge and the
     * warning key is set. A player who is both gets the "PRESIDENT" authority.
     */
    private static Role role(ServerPlayer player) {
        boolean admin = player.hasPermissions(2); CouncilAuthority.President president = null; String warning = "";
        if (CouncilAuthority.loaded()) try { president = CouncilAuthority.governor(player.getServer(), now()); } catch (RuntimeException | LinkageError unavailable) { warning = "brivavio.error.council_unavailable"; }
        boolean elected = president != null && president.id().equals(player.getUUID());
        boolean judge = admin || elected;
        return new Role(admin, judge, elected, president == null ? "" : president.name(), elected ? "PRESIDENT" : admin ? "ADMIN_EMERGENCY" : "", warning);
    }
    /**
     * Throws through judge when the player may not judge, otherwise returns the authority string
     * recorded on decisions.
     */
    public static String judicialAuthority(ServerPlayer player) { thread(player); Role current = role(player); judge(current); return current.authority(); }

    /**
     * Silently does nothing unless the player stands at a real desk. Any earlier court session is
     * replaced, which resets the pages and issues a new nonce.
     */
    public static void open(ServerPlayer player, BlockPos desk) {
        thread(player); if (!physical(player, desk, dimension(player))) return;
        JusticeService.closeSession(player); WorkService.closeSession(player); FinanceService.closeSession(player);
        runtime(player.getServer()).sessions.put(player.getUUID(), new Session(player, desk, null));
        send(player);
    }

    public static void closeSession(ServerPlayer player) { thread(player); runtime(player.getServer()).sessions.remove(player.getUUID()); }
    /**
     * Distance is measured from the block centre, and 64 is the squared distance, so the limit is
     * 8 blocks; the block must still be a JusticeDeskBlock.
     */
    private static boolean physical(ServerPlayer player, BlockPos pos, String dimension) { return player.isAlive() && dimension(player).equals(dimension) && player.distanceToSqr(pos.getX()+0.5,pos.getY()+0.5,pos.getZ()+0.5) <= 64.0 && player.level().getBlockState(pos).getBlock() instanceof JusticeDeskBlock; }
    // Sessions expire after five minutes or 6000 ticks, and require the desk nearby or the warrant in hand.
    private static boolean valid(ServerPlayer player, Session session) { return session != null && player.isAlive() && dimension(player).equals(session.dimension) && System.nanoTime() - session.openedAt <= 300_000_000_000L && (long) player.getServer().getTickCount() - session.openedTick <= 6_000L && (session.desk != null ? physical(player, session.desk, session.dimension) : session.document != null && holding(player, session.document)); }

    /**
     * Only warrant items with a string tag count, and the tag must be a canonical UUID: an
     * upper-case form parses but fails the round-trip comparison and yields null.
     */
    private static UUID paperId(ItemStack stack) {
        if (!stack.is(BlockRegistry.WARRANT.get())) return null; CustomData custom = stack.get(DataComponents.CUSTOM_DATA); if (custom == null) return null;
        CompoundTag tag = custom.copyTag(); if (!tag.contains("brivavio_warrant", Tag.TAG_STRING)) return null;
        try { String raw = tag.getString("brivavio_warrant"); UUID id = UUID.fromString(raw); return id.toString().equals(raw) ? id : null; } catch (IllegalArgumentException invalid) { return null; }
    }
    /**
     * Either hand counts, so a warrant in the off hand keeps a warrant-view session valid.
     */
    private static boolean holding(ServerPlayer player, UUID id) { return id.equals(paperId(player.getMainHandItem())) || id.equals(paperId(player.getOffhandItem())); }
    /**
     * The paper must be held and its id must still exist in the court ledger. The resulting
     * session has no desk, so handle allows it only court_close and court_refresh.
     */
    public static void inspectWarrant(ServerPlayer player, ItemStack stack) {
        thread(player); UUID id = paperId(stack); if (id == null || !holding(player, id) || !JusticeData.get(player.getServer()).court().warrants().containsKey(id)) { player.displayClientMessage(Component.translatable("brivavio.error.warrant_invalid"), false); return; }
        JusticeService.closeSession(player); WorkService.closeSession(player); FinanceService.closeSession(player);
        runtime(player.getServer()).sessions.put(player.getUUID(), new Session(player, null, id)); send(player);
    }

    /**
     * Order matters: close needs no valid session, the rate limit runs before parsing, refresh and
     * paging skip the nonce check, and only then are the stale check and the operations applied.
     */
    public static void handle(ServerPlayer player, String operation, String raw) {
        thread(player); RuntimeState state = runtime(player.getServer()); Session session = state.sessions.get(player.getUUID());
        // Always accepted, even with no or an expired session, and no reply is sent.
        if ("court_close".equals(operation)) { state.sessions.remove(player.getUUID()); return; }
        // A missing session also fails valid, so the client always gets a closed payload here.
        if (!valid(player, session)) { state.sessions.remove(player.getUUID()); closed(player, "brivavio.error.session"); return; }
        // Allows at most 32 requests per tick: the counter resets when the tick changes, and the
        // 33rd and later requests in the same tick are dropped without a reply.
        int tick = player.getServer().getTickCount(); if (session.requestTick != tick) { session.requestTick = tick; session.requests = 0; } if (++session.requests > 32) return;
        try {
            if (raw == null || raw.length() > 8192) throw failure("request");
            // Malformed JSON, or JSON that is not an object, throws a runtime exception without a
            // brivavio key, which errorKey reports as "brivavio.error.request".
            JsonObject object = JsonParser.parseString(raw).getAsJsonObject();
            // keys with no allowed names means refresh must carry an empty object.
            if ("court_refresh".equals(operation)) { keys(object); send(player); return; }
            // Warrant-view sessions end here: every other operation needs a desk.
            if (session.desk == null) throw failure("session");
            JusticeData data = JusticeData.get(player.getServer()); CourtLedger court = data.court(); Role current = role(player);
            if ("court_page".equals(operation)) {
                // Paging needs no nonce; the index may run past the last page because snapshot
                // clamps it. Only judges may page prisons.
                keys(object, "kind", "index"); int page = (int) number(object, "index", 0, 512);
                switch (text(object, "kind", 16, false)) { case "cases" -> session.casePage = page; case "warrants" -> session.warrantPage = page; case "prisons" -> { judge(current); session.prisonPage = page; } default -> throw failure("request"); } send(player); return;
            }
            // Every later operation must echo the nonce and data version of the last snapshot; a
            // mismatch means the client acted on an outdated view.
            if (!uuid(object, "nonce").equals(session.nonce) || number(object, "version", 0, Long.MAX_VALUE) != data.version()) throw failure("stale");
            if ("court_finance".equals(operation)) { keys(object, "nonce", "version"); FinanceService.open(player, session.desk); return; }
            // Works for judges only, and the case must exist. The accused is looked up among
            // online players. The nonce is rotated before the inspection, so a repeat needs the
            // new snapshot.
            if ("court_identity".equals(operation)) { keys(object, "case", "nonce", "version"); judge(current); CourtLedger.CaseFile file = visible(court, uuid(object, "case"), player, current); ServerPlayer accused = player.getServer().getPlayerList().getPlayer(file.accused()); session.nonce = UUID.randomUUID(); JusticeIdentity.inspect(player, accused); session.message = "brivavio.message.identity_checked"; send(player); return; }
            // Operations that fall through the switch set next and are committed together below.
            CourtLedger next = court;
            switch (operation) {
                // Any session holder may file, but the accused must be online; the case starts as
                // "OPEN" with empty decision fields.
                case "court_file" -> { keys(object, "accused", "accusation", "nonce", "version"); ServerPlayer accused = player.getServer().getPlayerList().getPlayer(uuid(object, "accused")); if (accused == null) throw failure("player_offline"); next = court.file(new CourtLedger.CaseFile(UUID.randomUUID(), player.getUUID(), JusticeNames.name(player), accused.getUUID(), JusticeNames.name(accused), text(object, "accusation", 800, true), List.of(), "OPEN", now(), 0, "", "", "", "", 0, "")); }
                // Judges and the case's parties may add evidence; its timestamp is never earlier
                // than the case's openedAt.
                case "court_evidence" -> { keys(object, "case", "text", "nonce", "version"); CourtLedger.CaseFile file = visible(court, uuid(object, "case"), player, current); next = court.evidence(file.id(), new CourtLedger.Evidence(UUID.randomUUID(), player.getUUID(), JusticeNames.name(player), text(object, "text", 1200, true), Math.max(now(), file.openedAt()))); }
                case "court_hear" -> { keys(object, "case", "nonce", "version"); judge(current); next = court.hear(uuid(object, "case"), player.getUUID(), JusticeNames.name(player), current.authority(), now()); }
                case "court_acquit" -> { keys(object, "case", "reason", "nonce", "version"); judge(current); next = court.decide(uuid(object, "case"), player.getUUID(), JusticeNames.name(player), current.authority(), text(object, "reason", 800, true), "", false, now()); }
                // The amount text, up to 22 characters, is parsed in the current wallet currency.
                // Court and finance ledgers are replaced in one replaceFinance call together with
                // the unchanged custody ledger. The accused is notified only if online.
                case "court_fine" -> { keys(object, "case", "amount", "reason", "nonce", "version"); judge(current); CourtLedger.CaseFile file = visible(court, uuid(object, "case"), player, current); String reason = text(object, "reason", 800, true); long at = now(); String currency = JusticeWallet.currentCurrency(); long amount = FinanceAmounts.parse(text(object, "amount", 22, false), currency); next = court.decideFine(file.id(), player.getUUID(), JusticeNames.name(player), current.authority(), reason, at); FinanceLedger finance = data.finance().issueFine(UUID.randomUUID(), file.id(), file.accused(), file.accusedName(), player.getUUID(), JusticeNames.name(player), current.authority(), reason, currency, amount, at); data.replaceFinance(data.ledger(), next, finance); session.nonce = UUID.randomUUID(); session.message = "brivavio.message.fine_issued"; ServerPlayer target = player.getServer().getPlayerList().getPlayer(file.accused()); if (target != null) JusticeNotifications.send(target, "brivavio.notification.fined"); send(player); return; }
                // Minutes 1 to 43,200 become ticks at 1,200 per minute, e.g. 30 minutes gives
                // 36,000 ticks. The sentence reason has line breaks turned into spaces, while the
                // court verdict keeps them. Custody and court are replaced together; the accused
                // is moved and notified only if online.
                case "court_convict" -> { keys(object, "case", "prison", "cell", "minutes", "reason", "nonce", "version"); judge(current); CourtLedger.CaseFile file = visible(court, uuid(object, "case"), player, current); JusticeLedger custody = data.ledger(); JusticeLedger.Prison prison = custody.prisons().get(uuid(object, "prison")); if (prison == null) throw failure("prison_missing"); JusticeLedger.Cell cell = prison.cells().stream().filter(candidate -> candidate.id().equals(uuid(object, "cell"))).findFirst().orElseThrow(() -> failure("cell_missing")); ServerPlayer accused = player.getServer().getPlayerList().getPlayer(file.accused()); JusticeService.validateCell(player.getServer(), prison, cell, accused); String verdict = text(object, "reason", 300, true); String reason = verdict.replace('\r', ' ').replace('\n', ' '); JusticeLedger.Sentence sentence = new JusticeLedger.Sentence(UUID.randomUUID(), file.accused(), file.accusedName(), prison.id(), cell.id(), player.getUUID(), JusticeNames.name(player), reason, now(), Math.multiplyExact(number(object, "minutes", 1, 43_200), 1_200L), 0, 0, 0); next = court.decidePrison(file.id(), player.getUUID(), JusticeNames.name(player), current.authority(), verdict, sentence.id().toString(), sentence.originalTicks(), now()); data.replace(custody.sentence(sentence), next); session.nonce = UUID.randomUUID(); session.message = "brivavio.message.court_decided"; if (accused != null) { JusticeService.transferToCell(accused); JusticeNotifications.send(accused, "brivavio.notification.sentenced"); } send(player); return; }
                // Hours 1 to 168 become milliseconds at 3,600,000 per hour, e.g. 24 hours expires
                // 86,400,000 ms after now. The accused need not be online if any case names them.
                // The related case is optional, and the issuing player receives a paper.
                case "court_warrant" -> { keys(object, "accused", "reason", "hours", "case", "nonce", "version"); judge(current); UUID accused = uuid(object, "accused"); String name = accusedName(player.getServer(), court, accused); String related = optionalUuid(object, "case"); long at = now(); long expires = Math.addExact(at, Math.multiplyExact(number(object, "hours", 1, 168), 3_600_000L)); CourtLedger.Warrant warrant = new CourtLedger.Warrant(UUID.randomUUID(), accused, name, player.getUUID(), JusticeNames.name(player), current.authority(), text(object, "reason", 300, true), at, expires, "ACTIVE", related); data.replaceCourt(court.issue(warrant)); session.nonce = UUID.randomUUID(); givePaper(player, warrant.id()); session.message = "brivavio.message.warrant_issued"; send(player); return; }
                case "court_revoke" -> { keys(object, "warrant", "nonce", "version"); judge(current); next = court.revoke(uuid(object, "warrant")); }
                // Any warrant still in the ledger can be copied, whatever its status.
                case "court_copy" -> { keys(object, "warrant", "nonce", "version"); judge(current); UUID id = uuid(object, "warrant"); if (!court.warrants().containsKey(id)) throw failure("warrant_missing"); session.nonce = UUID.randomUUID(); givePaper(player, id); session.message = "brivavio.message.warrant_copied"; send(player); return; }
                default -> throw failure("request");
            }
            // Shared commit for filing, evidence, hearing, acquittal and revocation; the nonce
            // rotates only after the ledger is replaced.
            data.replaceCourt(next); session.nonce = UUID.randomUUID(); session.message = operation.equals("court_file") ? "brivavio.message.case_filed" : operation.equals("court_evidence") ? "brivavio.message.evidence_saved" : "brivavio.message.court_saved"; send(player);
        } catch (RuntimeException rejected) { session.error = errorKey(rejected); send(player); }
    }

    /**
     * Writes the canonical UUID string that paperId expects; when the inventory is full the paper
     * is dropped at the player.
     */
    private static void givePaper(ServerPlayer player, UUID id) {
        ItemStack stack = new ItemStack(BlockRegistry.WARRANT.get()); CompoundTag tag = new CompoundTag(); tag.putString("brivavio_warrant", id.toString()); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }
    /**
     * Prefers the online player's current name, then the name stored on any case against that
     * UUID, else fails with "player_offline".
     */
    private static String accusedName(MinecraftServer server, CourtLedger court, UUID accused) { ServerPlayer player = server.getPlayerList().getPlayer(accused); if (player != null) return JusticeNames.name(player); return court.cases().values().stream().filter(file -> file.accused().equals(accused)).map(CourtLedger.CaseFile::accusedName).findFirst().orElseThrow(() -> failure("player_offline")); }
    /**
     * When the council lookup failed, the error says so instead of reporting missing authority.
     */
    private static void judge(Role role) { if (!role.judge()) throw failure(role.warning().isEmpty() ? "court_authority" : "council_unavailable"); }
    /**
     * Missing and forbidden cases give the same "case_missing" key, so the reply does not reveal
     * whether a case exists to non-parties.
     */
    private static CourtLedger.CaseFile visible(CourtLedger court, UUID id, ServerPlayer player, Role role) { CourtLedger.CaseFile file = court.cases().get(id); if (file == null || !(role.judge() || file.accused().equals(player.getUUID()) || file.complainant().equals(player.getUUID()))) throw failure("case_missing"); return file; }

    /**
     * An invalid or missing session yields only protocol, kind and open=false.
     */
    public static JsonObject snapshot(ServerPlayer player) {
        thread(player); Session session = runtime(player.getServer()).sessions.get(player.getUUID()); JsonObject root = new JsonObject(); root.addProperty("protocol", 2); root.addProperty("kind", session != null && session.document != null ? "warrant" : "court");
        root.addProperty("open", valid(player, session)); if (!valid(player, session)) return root;
        root.addProperty("session", session.sessionId.toString()); JusticeData data = JusticeData.get(player.getServer()); CourtLedger court = data.court();
        // Warrant view: a warrant removed from the ledger closes the view, and an inactive one is
        // still shown, marked invalid with a warning.
        if (session.document != null) { CourtLedger.Warrant warrant = court.warrants().get(session.document); if (warrant == null) { root.addProperty("open", false); root.addProperty("error", "brivavio.error.warrant_invalid"); return root; } boolean valid = court.validWarrant(warrant.id(), warrant.accused(), now()); root.addProperty("valid", valid); root.add("warrant", JSON.toJsonTree(warrant)); if (!valid) root.addProperty("warning", "brivavio.error.warrant_inactive"); return root; }
        // The nonce and version sent here are what the next ledger-changing request must echo.
        Role current = role(player); root.addProperty("currency", JusticeWallet.currentCurrency()); root.addProperty("identityAvailable", JusticeIdentity.loaded()); root.addProperty("nonce", session.nonce.toString()); root.addProperty("version", data.version()); root.addProperty("admin", current.admin()); root.addProperty("judge", current.judge()); root.addProperty("president", current.president()); root.addProperty("presidentName", current.name()); root.addProperty("authorityKind", current.authority()); if (!current.warning().isEmpty()) root.addProperty("warning", current.warning()); if (!session.error.isEmpty()) root.addProperty("error", session.error); if (!session.message.isEmpty()) root.addProperty("message", session.message);
        // Judges see all cases, others only those where they are accused or complainant; newest
        // first, ties broken by id, 2 per page.
        JsonObject pages = new JsonObject(); List<CourtLedger.CaseFile> cases = court.cases().values().stream().filter(file -> current.judge() || file.accused().equals(player.getUUID()) || file.complainant().equals(player.getUUID())).sorted(Comparator.comparing(CourtLedger.CaseFile::openedAt).reversed().thenComparing(CourtLedger.CaseFile::id)).toList(); session.casePage = page(session.casePage, cases.size(), 2); pages.add("cases", pageInfo(session.casePage, cases.size(), 2)); JsonArray caseArray = new JsonArray(); slice(cases, session.casePage, 2).forEach(file -> caseArray.add(JSON.toJsonTree(file))); root.add("cases", caseArray);
        // Judges see every warrant; others see those against them or whose paper they hold; newest
        // first, 8 per page.
        List<CourtLedger.Warrant> warrants = court.warrants().values().stream().filter(entry -> current.judge() || entry.accused().equals(player.getUUID()) || holding(player, entry.id())).sorted(Comparator.comparing(CourtLedger.Warrant::issuedAt).reversed().thenComparing(CourtLedger.Warrant::id)).toList(); session.warrantPage = page(session.warrantPage, warrants.size(), 8); pages.add("warrants", pageInfo(session.warrantPage, warrants.size(), 8)); JsonArray warrantArray = new JsonArray(); slice(warrants, session.warrantPage, 8).forEach(entry -> warrantArray.add(JSON.toJsonTree(entry))); root.add("warrants", warrantArray);
        // Lists at most 256 online players as selectable accused.
        JsonArray players = new JsonArray(); for (ServerPlayer online : player.getServer().getPlayerList().getPlayers().stream().limit(256).toList()) { JsonObject item = new JsonObject(); item.addProperty("id", online.getUUID().toString()); item.addProperty("name", JusticeNames.name(online)); players.add(item); } root.add("players", players);
        // Only judges get prisons, sorted by name, 4 per page; each cell's occupancy counts active
        // sentences pointing at that cell.
        JsonArray prisons = new JsonArray(); if (current.judge()) { List<JusticeLedger.Prison> nodes = data.ledger().prisons().values().stream().sorted(Comparator.comparing(JusticeLedger.Prison::name)).toList(); session.prisonPage = page(session.prisonPage, nodes.size(), 4); pages.add("prisons", pageInfo(session.prisonPage, nodes.size(), 4)); for (JusticeLedger.Prison prison : slice(nodes, session.prisonPage, 4)) { JsonObject item = new JsonObject(); item.addProperty("id", prison.id().toString()); item.addProperty("name", prison.name()); JsonArray cells = new JsonArray(); for (JusticeLedger.Cell cell : prison.cells()) { JsonObject cellJson = new JsonObject(); cellJson.addProperty("id", cell.id().toString()); cellJson.addProperty("name", cell.name()); cellJson.addProperty("capacity", cell.capacity()); cellJson.addProperty("occupied", data.ledger().active().values().stream().filter(sentence -> sentence.cell().equals(cell.id())).count()); cells.add(cellJson); } item.add("cells", cells); prisons.add(item); } } root.add("prisons", prisons);
        // self carries the viewer's own active sentence, or JSON null.
        root.add("pages", pages); JusticeLedger.Sentence self = data.ledger().active().get(player.getUUID()); root.add("self", self == null ? JsonNull.INSTANCE : JSON.toJsonTree(self)); return root;
    }

    /**
     * Clamps to the last page: with 5 records and size 2 the last index is (5-1)/2 = 2, so a
     * request for 7 becomes 2; no records gives 0.
     */
    private static int page(int requested, int total, int size) { return Math.min(Math.max(0, requested), Math.max(0, (total - 1) / size)); }
    /**
     * Rounds the page count up and reports at least one: 5 records at size 2 gives (5+1)/2 = 3
     * pages, 0 records gives 1.
     */
    private static JsonObject pageInfo(int index, int total, int size) { JsonObject object = new JsonObject(); object.addProperty("index", index); object.addProperty("total", Math.max(1, (total + size - 1) / size)); object.addProperty("records", total); return object; }
    /**
     * An index past the end yields an empty list rather than an exception.
     */
    private static <T> List<T> slice(List<T> values, int index, int size) { int from = Math.min(values.size(), index * size), to = Math.min(values.size(), from + size); return values.subList(from, to); }
    /**
     * The one-shot error and message are cleared only after a successful send. On failure the
     * client receives a closed payload with the storage error, while the session itself stays in
     * the map.
     */
    private static void send(ServerPlayer player) { try { JusticeNetwork.send(player, snapshot(player)); Session session = runtime(player.getServer()).sessions.get(player.getUUID()); if (session != null) { session.error = ""; session.message = ""; } } catch (RuntimeException error) { LOG.warn("Cannot send court state", error); closed(player, "brivavio.error.storage"); } }
    /**
     * Builds a minimal closed payload; send failures are swallowed because there is nothing left
     * to report to.
     */
    private static void closed(ServerPlayer player, String error) { JsonObject root = new JsonObject(); root.addProperty("kind", "court"); root.addProperty("protocol", 2); root.addProperty("open", false); root.addProperty("error", error); try { JusticeNetwork.send(player, root); } catch (RuntimeException ignored) {} }

    /**
     * Restraint errors become a chat message using their translation key.
     */
    public static void applyHandcuffs(ServerPlayer actor, ServerPlayer target) { try { CourtRestraints.apply(actor, target); } catch (RuntimeException error) { actor.displayClientMessage(Component.translatable(errorKey(error)), false); } }
    /**
     * Same error handling as applying handcuffs.
     */
    public static void releaseHandcuffs(ServerPlayer actor, ServerPlayer target) { try { CourtRestraints.release(actor, target); } catch (RuntimeException error) { actor.displayClientMessage(Component.translatable(errorKey(error)), false); } }
    public static boolean restricted(ServerPlayer player) { return CourtRestraints.restricted(player); }
    public static void login(ServerPlayer player) { thread(player); CourtRestraints.login(player); }
    /**
     * Drops the court session so it does not outlive the connection.
     */
    public static void logout(ServerPlayer player) { thread(player); runtime(player.getServer()).sessions.remove(player.getUUID()); CourtRestraints.logout(player); }
    public static void stop(MinecraftServer server) { RUNTIMES.remove(server); }
    /**
     * Restraints tick every server tick; every 20 ticks sessions are rechecked over a copy so they
     * can be removed while iterating. Valid sessions get a fresh snapshot, and invalid ones are
     * removed with a closed message if the player is online.
     */
    public static void tick(MinecraftServer server) { RuntimeState state = runtime(server); int tick = server.getTickCount(); if (state.lastTick == tick) return; state.lastTick = tick; CourtRestraints.tick(server); if (tick % 20 == 0) for (Map.Entry<UUID, Session> entry : List.copyOf(state.sessions.entrySet())) { ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey()); if (player == null || !valid(player, entry.getValue())) { state.sessions.remove(entry.getKey()); if (player != null) closed(player, "brivavio.error.session"); } else send(player); } }

    /**
     * Only rejects unexpected keys; missing required keys fail later in the value readers.
     */
    private static void keys(JsonObject object, String... allowed) { if (!Set.of(allowed).containsAll(object.keySet())) throw failure("request"); }
    /**
     * Length is checked after stripping. Control characters are rejected, except CR and LF when
     * multiline is true.
     */
    private static String text(JsonObject object, String key, int max, boolean multiline) { JsonElement value = object.get(key); if (!(value instanceof JsonPrimitive primitive) || !primitive.isString()) throw failure("request"); String text = value.getAsString().strip(); if (text.isEmpty() || text.length() > max || text.codePoints().anyMatch(code -> Character.isISOControl(code) && (!multiline || code != '\n' && code != '\r'))) throw failure("request"); return text; }
    /**
     * Requires the canonical 36-character lower-case form; a parse failure is reported as
     * "brivavio.error.request".
     */
    private static UUID uuid(JsonObject object, String key) { try { String text = text(object, key, 36, false); UUID id = UUID.fromString(text); if (!id.toString().equals(text)) throw failure("request"); return id; } catch (IllegalArgumentException invalid) { throw failure("request"); } }
    /**
     * An absent key, JSON null or an empty string gives ""; anything else must be a valid UUID.
     */
    private static String optionalUuid(JsonObject object, String key) { return !object.has(key) || object.get(key).isJsonNull() || object.get(key).isJsonPrimitive() && object.get(key).getAsJsonPrimitive().isString() && object.get(key).getAsString().isEmpty() ? "" : uuid(object, key).toString(); }
    /**
     * Needs an exact integer: 3.0 is accepted as 3, while 2.5 or a value beyond long range is
     * rejected before the bounds check.
     */
    private static long number(JsonObject object, String key, long min, long max) { JsonElement value = object.get(key); if (!(value instanceof JsonPrimitive primitive) || !primitive.isNumber()) throw failure("request"); long result; try { result = value.getAsBigDecimal().longValueExact(); } catch (ArithmeticException invalid) { throw failure("request"); } if (result < min || result > max) throw failure("request"); return result; }
    private static IllegalStateException failure(String key) { return new IllegalStateException("brivavio.error." + key); }
    /**
     * Exceptions without a brivavio key, such as parse or arithmetic overflow errors, are reported
     * as "brivavio.error.request".
     */
    private static String errorKey(RuntimeException exception) { String message = exception.getMessage(); return message != null && message.startsWith("brivavio.error.") ? message : "brivavio.error.request"; }
}
