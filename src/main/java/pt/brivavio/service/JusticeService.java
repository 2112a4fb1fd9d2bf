/*
 * Runs the custody side of the justice system: players open a screen at a prison control or
 * reinforced lock block, administrators click out areas, define prisons and cells, and sentence or
 * release players, while each server tick advances sentences, keeps inmates inside, delivers
 * releases and flushes data. Screen requests arrive at handle as JSON. They are checked against
 * the session's nonce and the data version, turned into a new ledger through JusticeLedger, stored
 * in JusticeData, and answered by send with a fresh snapshot. Per-server state that does not need
 * to survive a restart (sessions, click selections, offline and release-delivery markers) lives in
 * RuntimeState. Sentences and pending releases live in JusticeData. A session must be opened
 * before requests are accepted, and save operations need a complete click selection first.
 */
package pt.brivavio.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

import pt.brivavio.block.JusticeDeskBlock;
import pt.brivavio.block.PrisonControlBlock;
import pt.brivavio.block.ReinforcedLockBlock;
import pt.brivavio.block.WorkStationBlock;
import pt.brivavio.compat.JusticeNames;
import pt.brivavio.compat.JusticeNotifications;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.JusticeLedger;
import pt.brivavio.network.JusticeNetwork;

/**
 * Static-only service. Its runtime state is looked up per server through runtime(), and its
 * persistent state through JusticeData.get.
 */
public final class JusticeService {
    /**
     * Converts ledger points, sentences and decisions into JSON trees for the snapshot.
     */
    private static final Gson JSON = new Gson();
    /**
     * Weakly keyed by server so state does not outlive the server object. stop also removes the
     * entry explicitly.
     */
    private static final WeakHashMap<MinecraftServer, RuntimeState> RUNTIMES = new WeakHashMap<>();
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * sessions holds open screens and selections holds administrator clicks. offline holds players
     * whose logout was seen; tick skips them until login clears them. delivered holds players
     * already teleported for release whose completion checkpoint has not yet succeeded. lastTick
     * stops tick from running twice in the same server tick.
     */
    private static final class RuntimeState {
        final Map<UUID, Session> sessions = new HashMap<>();
        final Map<UUID, Selection> selections = new HashMap<>();
        final Set<UUID> offline = new HashSet<>();
        final Set<UUID> delivered = new HashSet<>();
        int lastTick = Integer.MIN_VALUE;
    }

    /**
     * One open screen, bound to the block and dimension it was opened from. nonce is replaced
     * after each successful change, so a request built from an older snapshot fails as stale. Page
     * indices are clamped by snapshot. error and message are one-shot and cleared by send after a
     * successful send. requestTick and requests implement the per-tick request limit.
     */
    private static final class Session {
        final String dimension;
        final BlockPos pos;
        final long openedAt;
        final int openedTick;
        final UUID sessionId = UUID.randomUUID();
        UUID nonce = UUID.randomUUID();
        int prisonPage;
        int activePage;
        int historyPage;
        String error = "";
        String message = "";
        int requestTick = Integer.MIN_VALUE;
        int requests;

        /**
         * Captures both a wall-clock start (nanoTime) and a tick start, because valid expires the
         * session on whichever limit is hit first. The position is stored as an immutable copy.
         */
        Session(ServerPlayer p, BlockPos pos) {
            dimension = JusticeService.dimension(p);
            this.pos = pos.immutable();
            openedAt = System.nanoTime();
            openedTick = p.getServer().getTickCount();
        }
    }

    /**
     * Corners a and b span an area. anchor is the block above the clicked one and serves as a
     * prison's release point or a cell's spawn. Any component may be null until clicked.
     */
    private record Selection(String dimension, JusticeLedger.Point a, JusticeLedger.Point b, JusticeLedger.Point anchor) {}

    private JusticeService() {}

    /**
     * Created lazily, so a call after stop() starts from an empty state.
     */
    private static RuntimeState runtime(MinecraftServer s) {
        return RUNTIMES.computeIfAbsent(s, key -> new RuntimeState());
    }

    /**
     * Rejects a null player, a player without a server, or a call from a thread other than the
     * server thread, by throwing the "thread" error key.
     */
    private static void thread(ServerPlayer p) {
        if (p == null || p.getServer() == null || !p.getServer().isSameThread()) {
            throw failure("thread");
        }
    }

    /**
     * Permission level 2 is required for every management action and for the full snapshot.
     */
    public static boolean administrator(ServerPlayer p) {
        return p.hasPermissions(2);
    }

    private static String dimension(ServerPlayer p) {
        return p.level().dimension().location().toString();
    }

    private static JusticeLedger.Point point(BlockPos p) {
        return new JusticeLedger.Point(p.getX(), p.getY(), p.getZ());
    }

    private static BlockPos pos(JusticeLedger.Point p) {
        return new BlockPos(p.x(), p.y(), p.z());
    }

    /**
     * Clamped so a negative clock reading never reaches the ledger.
     */
    private static long now() {
        return Math.max(0L, System.currentTimeMillis());
    }

    /**
     * The player must be standing at a valid block. Screens of the court, work and finance
     * services are closed first, so only this one stays open. Any earlier session is replaced,
     * which gives a new nonce and resets all pages to 0.
     */
    public static void open(ServerPlayer player, BlockPos anchor) {
        thread(player);
        if (!physical(player, anchor, dimension(player))) return;
        CourtService.closeSession(player);
        WorkService.closeSession(player);
        FinanceService.closeSession(player);
        RuntimeState r = runtime(player.getServer());
        r.sessions.put(player.getUUID(), new Session(player, anchor));
        send(player);
    }

    public static void closeSession(ServerPlayer p) {
        thread(p);
        runtime(p.getServer()).sessions.remove(p.getUUID());
    }

    /**
     * The player must be alive, in the session's dimension and within 8 blocks of the block centre
     * (squared distance 64), and the block must still be a prison control or reinforced lock.
     * Example: anchor (10,64,10), player at (18.5,64.5,10.5) gives 64 and is accepted; one block
     * farther is not.
     */
    private static boolean physical(ServerPlayer player, BlockPos anchor, String dim) {
        if (!player.isAlive() || !dimension(player).equals(dim) || player.distanceToSqr(anchor.getX() + .5, anchor.getY() + .5, anchor.getZ() + .5) > 64.0) return false;
        Block block = player.level().getBlockState(anchor).getBlock();
        return block instanceof PrisonControlBlock || block instanceof ReinforcedLockBlock;
    }

    /**
     * A null session is invalid. Otherwise the physical check applies, plus two age limits:
     * 300_000_000_000 ns is 300 seconds of wall time, and 6_000 ticks is five minutes at 20 ticks
     * per second.
     */
    private static boolean valid(ServerPlayer p, Session s) {
        return s != null
                && physical(p, s.pos, s.dimension)
                && System.nanoTime() - s.openedAt <= 300_000_000_000L
                && (long) p.getServer().getTickCount() - s.openedTick <= 6_000L;
    }

    /**
     * Failures here are shown as an action-bar message instead of propagating. Only loaded,
     * in-border blocks within 8 blocks of an alive administrator can be picked.
     */
    public static void select(ServerPlayer p, BlockPos clicked, boolean anchor) {
        thread(p);
        try {
            if (!administrator(p)) throw failure("permission");
            if (!p.isAlive() || p.distanceToSqr(clicked.getX() + .5, clicked.getY() + .5, clicked.getZ() + .5) > 64.0
                    || !p.level().hasChunkAt(clicked) || !p.level().getWorldBorder().isWithinBounds(clicked)) {
                throw failure("selection");
            }
            RuntimeState r = runtime(p.getServer());
            Selection old = r.selections.get(p.getUUID());
            String dim = dimension(p);
            // A selection from another dimension is discarded entirely, anchor included.
            if (old == null || !old.dimension().equals(dim)) old = new Selection(dim, null, null, null);
            // Clicks alternate between the first and second corner; the anchor is set separately.
            Selection next = anchor
                    ? new Selection(dim, old.a(), old.b(), point(clicked.above()))
                    : old.a() == null || old.b() != null ? new Selection(dim, point(clicked), null, old.anchor()) : new Selection(dim, old.a(), point(clicked), old.anchor());
            // Trace of corner clicks: empty, then click 1 sets a, click 2 sets b, and click 3
            // finds both set, so it restarts with a = clicked and b cleared. The anchor survives
            // all three.
            r.selections.put(p.getUUID(), next);
            // The anchor message reports y + 1 because the stored anchor is the block above the
            // clicked one.
            p.displayClientMessage(Component.translatable(anchor ? "brivavio.selection.anchor" : next.b() == null ? "brivavio.selection.first" : "brivavio.selection.second", clicked.getX(), anchor ? clicked.getY() + 1 : clicked.getY(), clicked.getZ()), true);
            // An open screen is refreshed only while its session is still valid, so clicking works
            // without a screen open.
            if (valid(p, r.sessions.get(p.getUUID()))) send(p);
        } catch (RuntimeException ex) {
            p.displayClientMessage(Component.translatable(errorKey(ex)), true);
        }
    }

    /**
     * "close" is honoured even without a valid session. Any other operation on an invalid or
     * expired session drops it and tells the client the screen is closed.
     */
    public static void handle(ServerPlayer p, String operation, String raw) {
        thread(p);
        RuntimeState r = runtime(p.getServer());
        Session s = r.sessions.get(p.getUUID());
        if ("close".equals(operation)) {
            r.sessions.remove(p.getUUID());
            return;
        }
        if (!valid(p, s)) {
            r.sessions.remove(p.getUUID());
            closed(p, "brivavio.error.session");
            return;
        }
        // At most 32 requests per session in a single tick.
        int tick = p.getServer().getTickCount();
        if (s.requestTick != tick) {
            s.requestTick = tick;
            s.requests = 0;
        }
        // Requests beyond 32 in the same tick are dropped with no reply. The counter restarts when
        // the tick number changes.
        if (++s.requests > 32) return;
        try {
            // Input over 8,192 characters, input that is not JSON, or JSON that is not an object
            // all end in the catch below and are reported as an error key.
            if (raw == null || raw.length() > 8_192) throw failure("request");
            JsonObject request = JsonParser.parseString(raw).getAsJsonObject();
            JusticeData data = JusticeData.get(p.getServer());
            JusticeLedger before = data.ledger();
            JusticeLedger next = before;
            if ("refresh".equals(operation)) {
                // keys with no allowed names accepts only an empty object. "refresh" is the one
                // operation open to non-administrators.
                keys(request);
                send(p);
                return;
            }
            if (!administrator(p)) throw failure("permission");
            if ("page".equals(operation)) {
                keys(request, "kind", "index");
                String kind = text(request, "kind", 16);
                // Any index from 0 to 512 is accepted here. snapshot then clamps it to the last
                // existing page.
                int index = (int) number(request, "index", 0, 512);
                switch (kind) {
                    case "prisons" -> s.prisonPage = index;
                    case "active" -> s.activePage = index;
                    case "history" -> s.historyPage = index;
                    default -> throw failure("request");
                }
                send(p);
                return;
            }
            // Optimistic check: the nonce must be this session's current one and the version must
            // equal the stored data version. A change saved meanwhile by any session therefore
            // makes this request stale.
            if (!uuid(request, "nonce").equals(s.nonce) || number(request, "version", 0, Long.MAX_VALUE) != data.version()) throw failure("stale");
            switch (operation) {
                case "save_prison" -> {
                    keys(request, "id", "name", "nonce", "version");
                    Selection selection = selection(p);
                    JusticeLedger.Area area = JusticeLedger.Area.between(selection.dimension(), selection.a(), selection.b());
                    ServerLevel level = level(p.getServer(), area.dimension());
                    validateArea(level, area);
                    // The release point must be a safe standing spot and must lie outside the
                    // prison area it belongs to.
                    if (!safe(level, p, selection.anchor()) || area.contains(selection.anchor())) throw failure("release_point");
                    UUID id = optionalId(request, "id");
                    JusticeLedger.Prison old = before.prisons().get(id);
                    // An omitted or empty id creates a new prison with no cells and revision 0. An
                    // existing id keeps that prison's cells and revision and replaces its name,
                    // area and release point.
                    next = before.putPrison(new JusticeLedger.Prison(id, text(request, "name", 48), area, selection.anchor(), old == null ? List.of() : old.cells(), old == null ? 0 : old.revision()));
                }
                case "save_cell" -> {
                    keys(request, "prison", "id", "name", "capacity", "nonce", "version");
                    Selection selection = selection(p);
                    UUID prison = uuid(request, "prison");
                    JusticeLedger.Area area = JusticeLedger.Area.between(selection.dimension(), selection.a(), selection.b());
                    ServerLevel level = level(p.getServer(), area.dimension());
                    validateArea(level, area);
                    if (!safe(level, p, selection.anchor())) throw failure("cell_spawn");
                    // capacity must be 1 to 16. Whether the prison id exists is left to putCell.
                    next = before.putCell(prison, new JusticeLedger.Cell(optionalId(request, "id"), text(request, "name", 48), area, selection.anchor(), (int) number(request, "capacity", 1, 16)));
                }
                case "remove_cell" -> { keys(request, "prison", "cell", "nonce", "version"); next = before.removeCell(uuid(request, "prison"), uuid(request, "cell")); }
                case "remove_prison" -> { keys(request, "prison", "nonce", "version"); next = before.removePrison(uuid(request, "prison")); }
                case "sentence" -> {
                    keys(request, "player", "prison", "cell", "minutes", "reason", "nonce", "version");
                    UUID who = uuid(request, "player");
                    ServerPlayer target = p.getServer().getPlayerList().getPlayer(who);
                    // Only an online, living, non-spectator player can be sentenced.
                    if (target == null || !target.isAlive() || target.isSpectator()) throw failure("player_offline");
                    JusticeLedger.Prison prison = prison(before, uuid(request, "prison"));
                    JusticeLedger.Cell cell = cell(prison, uuid(request, "cell"));
                    ServerLevel level = level(p.getServer(), prison.area().dimension());
                    // Loads the spawn chunk so that safe(), which rejects unloaded chunks, can
                    // judge the cell spawn.
                    level.getChunk(pos(cell.spawn()));
                    if (!safe(level, target, cell.spawn())) throw failure("cell_spawn");
                    // Minutes 1 to 43,200 are converted to ticks at 1,200 per minute. Example: 5
                    // minutes gives 6,000 ticks; the maximum gives 51,840,000, well within a long.
                    next = before.sentence(new JusticeLedger.Sentence(UUID.randomUUID(), who, JusticeNames.name(target), prison.id(), cell.id(), p.getUUID(), JusticeNames.name(p), text(request, "reason", 300), now(), Math.multiplyExact(number(request, "minutes", 1, 43_200), 1_200L), 0, 0, 0));
                    // The sentence is stored before the target is moved, and arrive reads the
                    // stored sentence from the new ledger. The method returns here, skipping the
                    // shared save path below.
                    data.replace(next);
                    s.nonce = UUID.randomUUID();
                    arrive(target, next.active().get(who), next);
                    JusticeNotifications.send(target, "brivavio.notification.sentenced");
                    s.message = "brivavio.message.sentenced";
                    send(p);
                    return;
                }
                case "release" -> {
                    keys(request, "player", "reason", "nonce", "version");
                    UUID who = uuid(request, "player");
                    JusticeLedger.Sentence sentence = before.active().get(who);
                    // Only a player with an active sentence can be released. A missing prison also
                    // fails the request, through prison().
                    if (sentence == null) throw failure("sentence_missing");
                    JusticeLedger.Prison prison = prison(before, sentence.prison());
                    next = before.release(who, p.getUUID(), JusticeNames.name(p), text(request, "reason", 300), now());
                    // The release target is queued together with the new ledger. An offline player
                    // is moved when login finds the queued entry.
                    data.replaceAndQueue(next, who, new JusticeData.ReleaseTarget(prison.area().dimension(), prison.release()));
                    s.nonce = UUID.randomUUID();
                    ServerPlayer target = p.getServer().getPlayerList().getPlayer(who);
                    if (target != null) deliverRelease(target, data);
                    s.message = "brivavio.message.released";
                    send(p);
                    return;
                }
                default -> throw failure("request");
            }
            // Shared save path for the prison and cell operations: store, rotate the nonce, then
            // report success.
            data.replace(next);
            s.nonce = UUID.randomUUID();
            s.message = "brivavio.message.saved";
            send(p);
        } catch (RuntimeException ex) {
            s.error = errorKey(ex);
            send(p);
        }
    }

    /**
     * Needs only the two corners, not the anchor, and both must be in the player's current
     * dimension.
     */
    public static JusticeLedger.Area selectedArea(ServerPlayer p) {
        thread(p);
        if (!administrator(p)) throw failure("permission");
        Selection s = runtime(p.getServer()).selections.get(p.getUUID());
        if (s == null || s.a() == null || s.b() == null || !s.dimension().equals(dimension(p))) throw failure("selection");
        return JusticeLedger.Area.between(s.dimension(), s.a(), s.b());
    }

    private static Selection selection(ServerPlayer p) {
        Selection s = runtime(p.getServer()).selections.get(p.getUUID());
        // Unlike selectedArea, this also requires the anchor, because every save uses it as a
        // release point or cell spawn.
        if (s == null || s.a() == null || s.b() == null || s.anchor() == null || !s.dimension().equals(dimension(p))) throw failure("selection");
        return s;
    }

    private static JusticeLedger.Prison prison(JusticeLedger ledger, UUID id) {
        JusticeLedger.Prison p = ledger.prisons().get(id);
        if (p == null) throw failure("prison_missing");
        return p;
    }

    private static JusticeLedger.Cell cell(JusticeLedger.Prison p, UUID id) {
        // Linear search over the prison's cells. An unknown id throws the "cell_missing" error
        // key.
        return p.cells().stream().filter(c -> c.id().equals(id)).findFirst().orElseThrow(() -> failure("cell_missing"));
    }

    /**
     * An invalid session yields only protocol and open=false. A non-administrator gets just their
     * own prison's public fields and their own sentence. An administrator gets paged prisons (4
     * per page, by name then id), up to 256 online players, active sentences newest first (16 per
     * page), and history in reverse stored order (16 per page).
     */
    public static JsonObject snapshot(ServerPlayer p) {
        thread(p);
        RuntimeState r = runtime(p.getServer());
        Session s = r.sessions.get(p.getUUID());
        JsonObject out = new JsonObject();
        out.addProperty("protocol", 1);
        out.addProperty("open", valid(p, s));
        if (!valid(p, s)) return out;
        out.addProperty("session", s.sessionId.toString());
        JusticeData data = JusticeData.get(p.getServer());
        JusticeLedger ledger = data.ledger();
        boolean admin = administrator(p);
        out.addProperty("admin", admin);
        out.addProperty("nonce", s.nonce.toString());
        out.addProperty("version", data.version());
        if (!s.error.isEmpty()) out.addProperty("error", s.error);
        if (!s.message.isEmpty()) out.addProperty("message", s.message);
        // Selections are exposed to administrators only. A missing selection still produces an
        // empty object.
        Selection selection = admin ? r.selections.get(p.getUUID()) : null;
        JsonObject selected = new JsonObject();
        if (selection != null) {
            selected.addProperty("dimension", selection.dimension());
            if (selection.a() != null) selected.add("a", JSON.toJsonTree(selection.a()));
            if (selection.b() != null) selected.add("b", JSON.toJsonTree(selection.b()));
            if (selection.anchor() != null) selected.add("anchor", JSON.toJsonTree(selection.anchor()));
        }
        out.add("selection", selected);
        JsonObject pages = new JsonObject();
        List<JusticeLedger.Prison> prisons = ledger.prisons().values().stream()
                .sorted(Comparator.comparing(JusticeLedger.Prison::name).thenComparing(JusticeLedger.Prison::id)).toList();
        JsonArray prisonRows = new JsonArray();
        if (admin) {
            // Clamped page is written back to the session. Example: 9 prisons at 4 per page gives
            // (9 - 1) / 4 = 2, so a stored index of 5 becomes 2.
            s.prisonPage = page(s.prisonPage, prisons.size(), 4);
            pages.add("prisons", pageMeta(s.prisonPage, prisons.size(), 4));
            for (JusticeLedger.Prison prison : slice(prisons, s.prisonPage, 4)) prisonRows.add(prisonJson(prison, ledger, true));
        } else {
            JusticeLedger.Sentence own = ledger.active().get(p.getUUID());
            if (own != null) prisonRows.add(prisonJson(prison(ledger, own.prison()), ledger, false));
        }
        out.add("prisons", prisonRows);
        JsonArray players = new JsonArray();
        if (admin) for (ServerPlayer player : p.getServer().getPlayerList().getPlayers().stream().limit(256).toList()) {
            JsonObject row = new JsonObject();
            row.addProperty("id", player.getUUID().toString());
            row.addProperty("name", JusticeNames.name(player));
            players.add(row);
        }
        out.add("players", players);
        JsonArray active = new JsonArray();
        if (admin) {
            List<JusticeLedger.Sentence> values = ledger.active().values().stream()
                    .sorted(Comparator.comparing(JusticeLedger.Sentence::issuedAt).reversed()).toList();
            s.activePage = page(s.activePage, values.size(), 16);
            pages.add("active", pageMeta(s.activePage, values.size(), 16));
            for (JusticeLedger.Sentence sentence : slice(values, s.activePage, 16)) active.add(sentenceJson(sentence, ledger));
        }
        out.add("active", active);
        JsonArray history = new JsonArray();
        if (admin) {
            // Copied first because Collections.reverse works in place.
            List<JusticeLedger.Decision> entries = new ArrayList<>(ledger.history());
            Collections.reverse(entries);
            s.historyPage = page(s.historyPage, entries.size(), 16);
            pages.add("history", pageMeta(s.historyPage, entries.size(), 16));
            for (JusticeLedger.Decision entry : slice(entries, s.historyPage, 16)) history.add(JSON.toJsonTree(entry));
        }
        out.add("history", history);
        out.add("pages", pages);
        JusticeLedger.Sentence self = ledger.active().get(p.getUUID());
        // JSON null means the viewer is not serving a sentence.
        out.add("self", self == null ? JsonNull.INSTANCE : sentenceJson(self, ledger));
        return out;
    }

    /**
     * Non-administrators get only id, name and dimension, with an empty cell list. occupied counts
     * active sentences that point at each cell id.
     */
    private static JsonObject prisonJson(JusticeLedger.Prison p, JusticeLedger ledger, boolean admin) {
        JsonObject out = new JsonObject();
        out.addProperty("id", p.id().toString());
        out.addProperty("name", p.name());
        out.addProperty("dimension", p.area().dimension());
        JsonArray cells = new JsonArray();
        if (admin) {
            out.add("min", JSON.toJsonTree(p.area().min()));
            out.add("max", JSON.toJsonTree(p.area().max()));
            out.add("release", JSON.toJsonTree(p.release()));
            out.addProperty("revision", p.revision());
            for (JusticeLedger.Cell c : p.cells()) {
                JsonObject row = new JsonObject();
                row.addProperty("id", c.id().toString());
                row.addProperty("name", c.name());
                row.add("min", JSON.toJsonTree(c.area().min()));
                row.add("max", JSON.toJsonTree(c.area().max()));
                row.add("spawn", JSON.toJsonTree(c.spawn()));
                row.addProperty("capacity", c.capacity());
                row.addProperty("occupied", ledger.active().values().stream().filter(s -> s.cell().equals(c.id())).count());
                cells.add(row);
            }
        }
        out.add("cells", cells);
        return out;
    }

    /**
     * Adds the prison name, cell name and remaining ticks to the sentence's own fields. It throws
     * if the referenced prison or cell no longer exists.
     */
    private static JsonObject sentenceJson(JusticeLedger.Sentence s, JusticeLedger l) {
        JsonObject o = JSON.toJsonTree(s).getAsJsonObject();
        JusticeLedger.Prison p = prison(l, s.prison());
        o.addProperty("prisonName", p.name());
        o.addProperty("cellName", cell(p, s.cell()).name());
        o.addProperty("remainingTicks", s.remainingTicks());
        return o;
    }

    /**
     * Returns the index capped at the last page. With zero records, (0 - 1) / size truncates to 0,
     * so the result is page 0.
     */
    private static int page(int index, int count, int size) {
        return Math.min(index, Math.max(0, (count - 1) / size));
    }

    /**
     * total is a ceiling division with a floor of 1. Example: 17 records at 16 per page gives 2
     * pages, and 0 records gives 1.
     */
    private static JsonObject pageMeta(int index, int count, int size) {
        JsonObject o = new JsonObject();
        o.addProperty("index", index);
        o.addProperty("total", Math.max(1, (count + size - 1) / size));
        o.addProperty("records", count);
        return o;
    }

    /**
     * Returns a sublist view. An index past the end gives an empty list rather than an exception.
     */
    private static <T> List<T> slice(List<T> all, int index, int size) {
        int from = Math.min(all.size(), index * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /**
     * One-shot error and message are cleared only after the send succeeds. If building or sending
     * fails, the client gets a closed screen with the storage error, but the session itself
     * remains in the map.
     */
    private static void send(ServerPlayer p) {
        try {
            JusticeNetwork.send(p, snapshot(p).toString());
            Session s = runtime(p.getServer()).sessions.get(p.getUUID());
            if (s != null) {
                s.error = "";
                s.message = "";
            }
        } catch (RuntimeException ex) {
            LOG.warn("Unable to send Laws & Justice state", ex);
            closed(p, "brivavio.error.storage");
        }
    }

    /**
     * Minimal closed-screen payload. Send failures are ignored because there is no further channel
     * to report them on.
     */
    private static void closed(ServerPlayer p, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("protocol", 1);
        o.addProperty("open", false);
        o.addProperty("error", error);
        try { JusticeNetwork.send(p, o.toString()); } catch (RuntimeException ignored) { }
    }

    /**
     * Clears the offline mark so tick resumes this player. A queued release is delivered before
     * the sentence check, and a still-sentenced, living player is pulled back inside the prison if
     * outside it.
     */
    public static void login(ServerPlayer p) {
        thread(p);
        runtime(p.getServer()).offline.remove(p.getUUID());
        JusticeData data = JusticeData.get(p.getServer());
        if (data.pendingReleases().containsKey(p.getUUID())) deliverRelease(p, data);
        JusticeLedger.Sentence s = data.ledger().active().get(p.getUUID());
        if (s != null && p.isAlive()) contain(p, s, data.ledger());
    }

    /**
     * Drops the screen and selection and marks the player offline, so tick stops advancing their
     * sentence while away. The data is then flushed.
     */
    public static void logout(ServerPlayer p) {
        thread(p);
        RuntimeState r = runtime(p.getServer());
        r.sessions.remove(p.getUUID());
        r.selections.remove(p.getUUID());
        r.offline.add(p.getUUID());
        JusticeData.get(p.getServer()).flush();
    }

    /**
     * Runtime state and cached data are dropped even when the final flush throws.
     */
    public static void stop(MinecraftServer s) {
        try {
            JusticeData.get(s).flush();
        } finally {
            RUNTIMES.remove(s);
            JusticeData.drop(s);
        }
    }

    /**
     * The lastTick guard makes repeated calls in the same server tick do nothing. If the data
     * cannot be loaded, the error is logged once every 200 ticks and the tick is skipped.
     */
    public static void tick(MinecraftServer server) {
        RuntimeState r = runtime(server);
        int tick = server.getTickCount();
        if (r.lastTick == tick) return;
        r.lastTick = tick;
        JusticeData data;
        try {
            data = JusticeData.get(server);
        } catch (RuntimeException failure) {
            if (tick % 200 == 0) LOG.error("Custody data cannot be read; restore the world backup before using justice", failure);
            return;
        }
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            // Players marked offline but still listed are skipped, so their sentence does not
            // advance.
            if (r.offline.contains(p.getUUID())) continue;
            if (data.pendingReleases().containsKey(p.getUUID())) {
                // Already teleported: only retry the checkpoint every 100 ticks.
                if (!r.delivered.contains(p.getUUID()) || tick % 100 == 0) deliverRelease(p, data);
                continue;
            }
            JusticeLedger before = data.ledger();
            JusticeLedger.Sentence sentence = before.active().get(p.getUUID());
            if (sentence == null) continue;
            // Each online tick takes one tick off the sentence. The ledger decides whether it has
            // ended.
            JusticeLedger after = before.advance(p.getUUID(), 1L, now());
            if (after.active().containsKey(p.getUUID())) {
                data.replaceProgress(after);
                // Progress is stored through replaceProgress. Living inmates outside the prison
                // area are returned to their cell.
                if (p.isAlive()) contain(p, after.active().get(p.getUUID()), after);
                continue;
            }
            // The release point is read from the ledger the finished sentence came from.
            JusticeLedger.Prison prison = prison(before, sentence.prison());
            JusticeData.ReleaseTarget release = new JusticeData.ReleaseTarget(prison.area().dimension(), prison.release());
            try {
                data.replaceAndQueue(after, p.getUUID(), release);
            } catch (RuntimeException failure) {
                // If the durable queue write fails, the completion is kept in memory so the player
                // is still released, and the checkpoint is retried later.
                data.completedInMemory(after, p.getUUID(), release);
                LOG.error("Sentence completed; retrying its durable checkpoint", failure);
            }
            deliverRelease(p, data);
        }
        // Every 100 ticks (five seconds at 20 ticks per second) the data is flushed. A failure is
        // logged and progress stays in memory.
        if (tick % 100 == 0) {
            try {
                data.flush();
            } catch (RuntimeException failure) {
                LOG.error("Custody checkpoint failed; online progress is retained in memory", failure);
            }
        }
        // About once a second: a session whose player is gone or whose checks fail is removed, and
        // an online player is told the screen closed. Valid sessions receive a fresh snapshot. The
        // copy allows removal during iteration.
        if (tick % 20 == 0) for (Map.Entry<UUID, Session> entry : List.copyOf(r.sessions.entrySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            if (p == null || !valid(p, entry.getValue())) {
                r.sessions.remove(entry.getKey());
                if (p != null) closed(p, "brivavio.error.session");
            } else send(p);
        }
    }

    /**
     * The check uses the whole prison area, not the cell, so an inmate may move freely within the
     * prison.
     */
    private static void contain(ServerPlayer p, JusticeLedger.Sentence sentence, JusticeLedger ledger) {
        if (!inside(p, prison(ledger, sentence.prison()).area())) arrive(p, sentence, ledger);
    }

    /**
     * Loads the cell spawn chunk and takes a landing point inside the prison area, falling back to
     * the spawn itself. The player is dismounted, teleported to the block centre and given zero
     * fall distance.
     */
    private static void arrive(ServerPlayer p, JusticeLedger.Sentence sentence, JusticeLedger ledger) {
        JusticeLedger.Prison prison = prison(ledger, sentence.prison());
        ServerLevel target = level(p.getServer(), prison.area().dimension());
        JusticeLedger.Cell c = cell(prison, sentence.cell());
        target.getChunk(pos(c.spawn()));
        JusticeLedger.Point landing = landing(target, p, c.spawn(), prison.area(), true);
        p.stopRiding();
        p.teleportTo(target, landing.x() + .5, landing.y(), landing.z() + .5, p.getYRot(), p.getXRot());
        p.fallDistance = 0F;
    }

    /**
     * Area bounds are block coordinates, so the maximum face is max + 1. Example: area x 0..4
     * accepts a box spanning 4.2 to 4.8 but not 4.7 to 5.3.
     */
    private static boolean inside(ServerPlayer p, JusticeLedger.Area a) {
        if (!dimension(p).equals(a.dimension())) return false;
        AABB b = p.getBoundingBox();
        return b.minX >= a.min().x() && b.maxX <= a.max().x() + 1 && b.minY >= a.min().y() && b.maxY <= a.max().y() + 1
                && b.minZ >= a.min().z() && b.maxZ <= a.max().z() + 1;
    }

    /**
     * Works in two phases. A player already marked delivered only gets the completion retried.
     * Otherwise the player is moved and the completion attempted. In both phases, nothing happens
     * when no release is queued or the player is dead.
     */
    private static void deliverRelease(ServerPlayer p, JusticeData data) {
        JusticeData.ReleaseTarget release = data.pendingReleases().get(p.getUUID());
        if (release == null || !p.isAlive()) return;
        RuntimeState runtime = runtime(p.getServer());
        if (runtime.delivered.contains(p.getUUID())) {
            try {
                data.completeRelease(p.getUUID());
                runtime.delivered.remove(p.getUUID());
            } catch (RuntimeException failure) {
                LOG.warn("Release checkpoint will be retried", failure);
            }
            return;
        }
        ServerLevel target = p.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(release.dimension())));
        JusticeLedger.Point destination = null;
        if (target != null) {
            target.getChunk(pos(release.point()));
            // The landing must not lie inside any prison, and no unsafe fallback is allowed, so
            // null means no acceptable spot.
            destination = landing(target, p, release.point(), null, false);
        }
        // A missing dimension or no safe spot falls back to the overworld spawn. The topmost
        // motion-blocking, non-leaf block there is used, and that surface point is taken as is if
        // no safe landing is found near it.
        if (destination == null) {
            target = p.getServer().overworld();
            BlockPos spawn = target.getSharedSpawnPos();
            target.getChunk(spawn);
            BlockPos surface = target.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn);
            destination = landing(target, p, point(surface), null, false);
            if (destination == null) destination = point(surface);
        }
        p.stopRiding();
        p.teleportTo(target, destination.x() + .5, destination.y(), destination.z() + .5, p.getYRot(), p.getXRot());
        p.fallDistance = 0F;
        // Marked before the checkpoint. If completeRelease throws, tick keeps the mark and retries
        // only the checkpoint every 100 ticks instead of teleporting again.
        runtime.delivered.add(p.getUUID());
        try {
            data.completeRelease(p.getUUID());
            runtime.delivered.remove(p.getUUID());
        } catch (RuntimeException failure) {
            LOG.warn("Release checkpoint will be retried", failure);
        }
        // Any open screen is closed and the player notified, whether or not the checkpoint
        // succeeded.
        runtime(p.getServer()).sessions.remove(p.getUUID());
        closed(p, "");
        JusticeNotifications.send(p, "brivavio.notification.released");
    }

    /**
     * Keeps the origin if it is safe and allowed. With an area, allowed means inside that area;
     * without one, it means outside every prison. Otherwise the first allowed, loaded, safe point
     * in the search is returned. If none is found, the result is the origin when the fallback is
     * allowed and null when it is not.
     */
    private static JusticeLedger.Point landing(ServerLevel level, ServerPlayer p, JusticeLedger.Point origin,
            JusticeLedger.Area area, boolean allowUnsafeFallback) {
        if (safe(level, p, origin) && (area == null ? !protectedArea(level, pos(origin)) : area.contains(origin))) return origin;
        // Search outward in square rings, checking a few blocks above and below each column.
        for (int radius = 1; radius <= 6; radius++)
            for (int x = -radius; x <= radius; x++)
                for (int z = -radius; z <= radius; z++) {
                    // Skips columns inside the square, leaving only its ring. Ring r has 8r
                    // columns, so radii 1 to 6 give 168 columns, each tried at 7 heights.
                    if (Math.abs(x) != radius && Math.abs(z) != radius) continue;
                    for (int dy = -3; dy <= 3; dy++) {
                        JusticeLedger.Point next;
                        try {
                            next = new JusticeLedger.Point(origin.x() + x, origin.y() + dy, origin.z() + z);
                        } catch (RuntimeException ignored) {
                            continue;
                        }
                        // In area mode, the block above must also be inside the area so the
                        // player's head stays within it. Unloaded chunks are rejected rather than
                        // loaded.
                        if ((area == null ? !protectedArea(level, pos(next)) : area.contains(next) && area.contains(new JusticeLedger.Point(next.x(), next.y() + 1, next.z()))) && level.hasChunkAt(pos(next)) && safe(level, p, next)) return next;
                    }
                }
        return allowUnsafeFallback ? origin : null;
    }

    /**
     * The spot must be in a loaded chunk, from one block above the minimum build height to three
     * below the maximum. A 0.6-wide, 1.8-tall body centred on the block must be inside the border
     * and free of collisions. Feet and floor must hold no fluid, and the floor must be solid and
     * not magma, cactus or a campfire.
     */
    private static boolean safe(ServerLevel level, ServerPlayer p, JusticeLedger.Point point) {
        BlockPos at = pos(point);
        if (!level.hasChunkAt(at) || at.getY() < level.getMinBuildHeight() + 1 || at.getY() + 2 >= level.getMaxBuildHeight()) return false;
        AABB body = new AABB(point.x() + .2, point.y(), point.z() + .2, point.x() + .8, point.y() + 1.8, point.z() + .8);
        if (!level.getWorldBorder().isWithinBounds(body) || !level.noCollision(p, body) || !level.getFluidState(at).isEmpty() || !level.getFluidState(at.below()).isEmpty()) return false;
        BlockState floor = level.getBlockState(at.below());
        return !floor.getCollisionShape(level, at.below()).isEmpty() && !floor.is(Blocks.MAGMA_BLOCK)
                && !floor.is(Blocks.CACTUS) && !floor.is(Blocks.CAMPFIRE) && !floor.is(Blocks.SOUL_CAMPFIRE);
    }

    /**
     * An unknown dimension is reported as the "dimension" error key.
     */
    private static ServerLevel level(MinecraftServer server, String dimension) {
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension)));
        if (level == null) throw failure("dimension");
        return level;
    }

    /**
     * Both y bounds must lie within build height, and both corners inside the world border.
     */
    private static void validateArea(ServerLevel l, JusticeLedger.Area a) {
        if (a.min().y() < l.getMinBuildHeight() || a.max().y() >= l.getMaxBuildHeight()
                || !l.getWorldBorder().isWithinBounds(pos(a.min())) || !l.getWorldBorder().isWithinBounds(pos(a.max()))) {
            throw failure("area");
        }
    }

    /**
     * Loads the cell spawn chunk, then rejects a spawn where this player could not stand.
     */
    public static void validateCell(MinecraftServer server, JusticeLedger.Prison prison, JusticeLedger.Cell cell, ServerPlayer player) {
        ServerLevel target = level(server, prison.area().dimension());
        target.getChunk(pos(cell.spawn()));
        if (!safe(target, player, cell.spawn())) throw failure("cell_spawn");
    }

    /**
     * Moves a living sentenced player to their cell. Anyone else is left alone.
     */
    public static void transferToCell(ServerPlayer player) {
        thread(player);
        JusticeLedger ledger = JusticeData.get(player.getServer()).ledger();
        JusticeLedger.Sentence sentence = ledger.active().get(player.getUUID());
        if (sentence != null && player.isAlive()) arrive(player, sentence, ledger);
    }

    public static boolean imprisoned(ServerPlayer p) {
        return JusticeData.get(p.getServer()).ledger().active().containsKey(p.getUUID());
    }

    /**
     * Checks every prison in the ledger, matching both the level's dimension and the position.
     */
    public static boolean protectedArea(ServerLevel level, BlockPos at) {
        return JusticeData.get(level.getServer()).ledger().prisons().values().stream().anyMatch(prison ->
                prison.area().dimension().equals(level.dimension().location().toString())
                        && prison.area().contains(point(at)));
    }

    /**
     * Denied while the player is imprisoned or restricted by the court service.
     */
    public static boolean canBreak(ServerPlayer p, BlockPos at) {
        return !imprisoned(p) && !CourtService.restricted(p);
    }

    /**
     * Placing follows the same rule as breaking.
     */
    public static boolean canPlace(ServerPlayer p, BlockPos at) {
        return canBreak(p, at);
    }

    public static boolean canUseDoor(ServerPlayer p, BlockPos at) {
        return !imprisoned(p) && !CourtService.restricted(p);
    }

    /**
     * Inmates may interact only with prison control, reinforced lock, justice desk and work
     * station blocks. Everyone else is unrestricted here.
     */
    public static boolean canInteract(ServerPlayer p, BlockPos at) {
        if (!imprisoned(p)) return true;
        Block b = p.level().getBlockState(at).getBlock();
        return b instanceof PrisonControlBlock || b instanceof ReinforcedLockBlock || b instanceof JusticeDeskBlock
                || b instanceof WorkStationBlock;
    }

    /**
     * Rejects any key outside the allowed set. Missing keys pass here and are caught later by the
     * field readers.
     */
    private static void keys(JsonObject o, String... allowed) {
        if (!Set.of(allowed).containsAll(o.keySet())) throw failure("request");
    }

    /**
     * The value must be a JSON string. After stripping, it must be non-empty, at most max UTF-16
     * units long, and free of ISO control characters.
     */
    private static String text(JsonObject o, String k, int max) {
        JsonElement v = o.get(k);
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()) throw failure("request");
        String t = v.getAsString().strip();
        if (t.isEmpty() || t.length() > max || t.codePoints().anyMatch(Character::isISOControl)) throw failure("request");
        return t;
    }

    private static long number(JsonObject o, String k, long min, long max) {
        JsonElement v = o.get(k);
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) throw failure("request");
        long n;
        // Only exact integers fit. Example: 3.0 becomes 3, while 3.5 or a value beyond the range
        // of long becomes the request error.
        try { n = v.getAsBigDecimal().longValueExact(); } catch (ArithmeticException e) { throw failure("request"); }
        if (n < min || n > max) throw failure("request");
        return n;
    }

    /**
     * Reads the value as text of at most 36 characters. A malformed UUID becomes the request
     * error.
     */
    private static UUID uuid(JsonObject o, String k) {
        try { return UUID.fromString(text(o, k, 36)); } catch (IllegalArgumentException e) { throw failure("request"); }
    }

    /**
     * An absent key, JSON null or an empty string all mean "new" and produce a fresh random id.
     * Anything else must be a valid UUID.
     */
    private static UUID optionalId(JsonObject o, String k) {
        if (!o.has(k) || o.get(k).isJsonNull() || (o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isString() && o.get(k).getAsString().isEmpty())) return UUID.randomUUID();
        return uuid(o, k);
    }

    /**
     * The exception message is the translation key that errorKey later passes to the client.
     */
    private static IllegalStateException failure(String key) {
        return new IllegalStateException("brivavio.error." + key);
    }

    private static String errorKey(RuntimeException e) {
        String key = e.getMessage();
        // Only messages carrying the error-key prefix reach the client. Any other exception is
        // reported as the generic request error.
        return key != null && key.startsWith("brivavio.error.") ? key : "brivavio.error.request";
    }
}
