/*
 * Persists one server's justice state to a single compressed NBT file in the world folder and
 * caches one instance per server. That state is the custody ledger, the court, work and finance
 * ledgers, and a queue of release targets keyed by player. get, run on the server thread, loads
 * the file or starts empty. The replace methods all go through commit, which reconciles work and
 * finance against the new custody ledger, cross-checks every ledger, writes the file, and only
 * then swaps the fields and advances the version. replaceProgress and completedInMemory change
 * memory only and set a dirty flag that flush later writes. Loading accepts formats 1 to 4 through
 * a strict JSON reader, a court migration and a per-field shape check, then runs the same
 * cross-checks.
 */
package pt.brivavio.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import pt.brivavio.domain.CourtLedger;
import pt.brivavio.domain.FinanceLedger;
import pt.brivavio.domain.JusticeLedger;
import pt.brivavio.domain.WorkLedger;

public final class JusticeData {
    /**
     * Upper bound on the UTF-8 JSON payload. load checks it directly, while write lowers it by
     * 4096 bytes for each prepared finance entry.
     */
    private static final int MAX_LEDGER_BYTES = 12_000_000;
    /**
     * Weak keys let a server object that is no longer referenced drop its cached instance; drop
     * removes an entry explicitly.
     */
    private static final WeakHashMap<MinecraftServer, JusticeData> LOADED = new WeakHashMap<>();
    private static final Gson JSON = new Gson();

    /**
     * Target path; write refuses with a storage error while this is null.
     */
    private Path file;
    private JusticeLedger ledger = JusticeLedger.empty();
    private CourtLedger court = CourtLedger.empty();
    private WorkLedger work = WorkLedger.empty();
    private FinanceLedger finance = FinanceLedger.empty();
    /**
     * Always an immutable map (Map.of or Map.copyOf), so callers of pendingReleases cannot alter
     * it and every change builds a new copy.
     */
    private Map<UUID, ReleaseTarget> pendingReleases = Map.of();
    /**
     * Revision stored with each write; nextVersion wraps it to 0 after Long.MAX_VALUE.
     */
    private long version;
    /**
     * Set by the in-memory update methods and cleared by commit and by a successful flush.
     */
    private boolean dirty;

    public record ReleaseTarget(String dimension, JusticeLedger.Point point) {
        public ReleaseTarget {
            // Validates dimension and point through the Area constructor
            new JusticeLedger.Area(dimension, point, point);
        }
    }
    /**
     * Record component names are the JSON keys, and validateShape demands exactly these keys.
     * Format 1 uses this shape, and every newer format is narrowed back into it after reading.
     */
    private record Stored(Map<UUID, JusticeLedger.Prison> prisons, Map<UUID, JusticeLedger.Sentence> active, List<JusticeLedger.Decision> history, Map<UUID, ReleaseTarget> pendingReleases) {}
    /**
     * Formats 2, 3 and 4 each add one trailing component: court, then work, then finance.
     */
    private record StoredV2(Map<UUID, JusticeLedger.Prison> prisons, Map<UUID, JusticeLedger.Sentence> active, List<JusticeLedger.Decision> history, Map<UUID, ReleaseTarget> pendingReleases, CourtLedger.State court) {}
    private record StoredV3(Map<UUID, JusticeLedger.Prison> prisons, Map<UUID, JusticeLedger.Sentence> active, List<JusticeLedger.Decision> history, Map<UUID, ReleaseTarget> pendingReleases, CourtLedger.State court, WorkLedger.State work) {}
    private record StoredV4(Map<UUID, JusticeLedger.Prison> prisons, Map<UUID, JusticeLedger.Sentence> active, List<JusticeLedger.Decision> history, Map<UUID, ReleaseTarget> pendingReleases, CourtLedger.State court, WorkLedger.State work, FinanceLedger.State finance) {}
    /**
     * Result of load, carrying the revision read from the file.
     */
    private record Loaded(JusticeLedger ledger, CourtLedger court, WorkLedger work, FinanceLedger finance, Map<UUID, ReleaseTarget> releases, long revision) {}

    /**
     * Throws a thread error off the server thread. If no file exists, the instance starts empty at
     * version 0 and nothing is written until the first commit. If loading throws, computeIfAbsent
     * records no mapping, so the next call tries again.
     */
    public static JusticeData get(MinecraftServer server) {
        if (!server.isSameThread()) throw error("thread", null);
        return LOADED.computeIfAbsent(server, s -> {
            Path path = s.getWorldPath(LevelResource.ROOT).resolve("data/laws_justice.dat");
            if (Files.notExists(path)) {
                JusticeData data = new JusticeData();
                data.file = path;
                return data;
            }
            return readState(path);
        });
    }

    /**
     * Does not flush, so in-memory changes still marked dirty are lost and the next get reloads
     * from disk.
     */
    public static void drop(MinecraftServer server) {
        LOADED.remove(server);
    }

    public JusticeLedger ledger() {
        return ledger;
    }

    public CourtLedger court() {
        return court;
    }

    public WorkLedger work() {
        return work;
    }

    public FinanceLedger finance() {
        return finance;
    }

    public long version() {
        return version;
    }

    public Map<UUID, ReleaseTarget> pendingReleases() {
        return pendingReleases;
    }

    /**
     * Runs the full load with all cross-checks, yet returns only the custody ledger.
     */
    public static JusticeLedger read(Path path) {
        return load(path).ledger();
    }

    /**
     * Builds an instance from a file without registering it in the per-server cache.
     */
    public static JusticeData readState(Path path) {
        Loaded loaded = load(path);
        JusticeData data = new JusticeData();
        data.file = path;
        data.ledger = loaded.ledger();
        data.court = loaded.court();
        data.work = loaded.work();
        data.finance = loaded.finance();
        data.pendingReleases = loaded.releases();
        data.version = loaded.revision();
        return data;
    }

    /**
     * Each replace variant passes the unchanged parts through to commit, so they are still
     * reconciled and validated against the new custody ledger.
     */
    public void replace(JusticeLedger next) {
        commit(next, court, work, finance, pendingReleases);
    }

    public void replace(JusticeLedger next, CourtLedger nextCourt) {
        commit(next, nextCourt, work, finance, pendingReleases);
    }

    public void replaceCourt(CourtLedger nextCourt) {
        commit(ledger, nextCourt, work, finance, pendingReleases);
    }

    public void replaceWork(WorkLedger next) { commit(ledger, court, next, finance, pendingReleases); }
    public void replaceWork(JusticeLedger next, WorkLedger nextWork) { commit(next, court, nextWork, finance, pendingReleases); }
    /**
     * The pending map is copied so the current one stays untouched if commit throws; put replaces
     * any earlier target for the same player.
     */
    public void replaceWorkAndQueue(JusticeLedger next, WorkLedger nextWork, UUID player, ReleaseTarget target) {
        Map<UUID, ReleaseTarget> changed = new HashMap<>(pendingReleases);
        changed.put(player, target);
        commit(next, court, nextWork, finance, changed);
    }
    public void replaceFinance(FinanceLedger next) { commit(ledger, court, work, next, pendingReleases); }
    public void replaceFinance(JusticeLedger next, CourtLedger nextCourt, FinanceLedger nextFinance) { commit(next, nextCourt, work, nextFinance, pendingReleases); }
    public void replaceFinanceAndQueue(JusticeLedger next, FinanceLedger nextFinance, UUID player, ReleaseTarget target) {
        Map<UUID, ReleaseTarget> changed = new HashMap<>(pendingReleases);
        changed.put(player, target);
        commit(next, court, work, nextFinance, changed);
    }

    public void replaceAndQueue(JusticeLedger next, UUID player, ReleaseTarget target) {
        Map<UUID, ReleaseTarget> changed = new HashMap<>(pendingReleases);
        changed.put(player, target);
        commit(next, court, work, finance, changed);
    }

    /**
     * Returns early for an unknown player, which avoids a write and a version bump.
     */
    public void completeRelease(UUID player) {
        if (!pendingReleases.containsKey(player)) return;
        Map<UUID, ReleaseTarget> changed = new HashMap<>(pendingReleases);
        changed.remove(player);
        commit(ledger, court, work, finance, changed);
    }

    // Updates the ledger in memory only; persisted on the next flush
    public void replaceProgress(JusticeLedger next) {
        // Checks only releases and work, without reconciling work or checking court or finance,
        // and leaves the version as is.
        Objects.requireNonNull(next);
        validateReleases(next, pendingReleases);
        validateWork(next, work);
        ledger = next;
        dirty = true;
    }

    /**
     * Like commit, this reconciles work and finance and takes the next version, but it validates
     * only the release queue and writes nothing until flush.
     */
    public void completedInMemory(JusticeLedger next, UUID player, ReleaseTarget target) {
        Objects.requireNonNull(next);
        Map<UUID, ReleaseTarget> changed = new HashMap<>(pendingReleases);
        changed.put(player, target);
        Map<UUID, ReleaseTarget> copy = Map.copyOf(changed);
        validateReleases(next, copy);
        long revision = nextVersion();
        ledger = next;
        // The current time is clamped to at least 0 before reconciling.
        work = work.reconcile(next, Math.max(0, System.currentTimeMillis()));
        finance = finance.reconcile(next, Math.max(0, System.currentTimeMillis()));
        pendingReleases = copy;
        version = revision;
        dirty = true;
    }

    /**
     * Nothing here assigns a field before write returns, so any validation or I/O failure leaves
     * memory exactly as it was, dirty flag included.
     */
    private void commit(JusticeLedger next, CourtLedger nextCourt, WorkLedger nextWork, FinanceLedger nextFinance, Map<UUID, ReleaseTarget> releases) {
        Objects.requireNonNull(next);
        Objects.requireNonNull(nextCourt);
        long revision = nextVersion();
        // Copying first lets validation and the write both see the same immutable snapshot of the
        // queue.
        Map<UUID, ReleaseTarget> copy = Map.copyOf(releases);
        validateReleases(next, copy);
        // Work and finance are reconciled before the checks, so validation judges the versions
        // that will actually be stored.
        nextWork = Objects.requireNonNull(nextWork).reconcile(next, Math.max(0, System.currentTimeMillis()));
        nextFinance = Objects.requireNonNull(nextFinance).reconcile(next, Math.max(0, System.currentTimeMillis()));
        validateCourt(next, nextCourt);
        // Compares against the current court to pick out cases that this commit newly marks as
        // convicted.
        validateNewVerdicts(court, next, nextCourt);
        validateWork(next, nextWork);
        validateFinance(next, nextCourt, nextFinance);
        // Compares against the current finance ledger to find payments that become PAID in this
        // commit.
        validateNewFinancialDecisions(court, finance, nextCourt, nextFinance);
        write(next, nextCourt, nextWork, nextFinance, copy, revision);
        ledger = next;
        court = nextCourt;
        work = nextWork;
        finance = nextFinance;
        pendingReleases = copy;
        version = revision;
        dirty = false;
    }

    /**
     * Writes with the current version and no validation. If write throws, dirty stays true and a
     * later flush tries again.
     */
    public void flush() {
        if (dirty) {
            write(ledger, court, work, finance, pendingReleases, version);
            dirty = false;
        }
    }

    // Writes to a temporary file, syncs it, then atomically replaces the target
    private void write(JusticeLedger next, CourtLedger nextCourt, WorkLedger nextWork, FinanceLedger nextFinance, Map<UUID, ReleaseTarget> releases, long revision) {
        // The temporary file sits beside the target with .tmp appended, e.g. laws_justice.dat.tmp.
        if (file == null) throw error("storage", null);
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            String serialized = JSON.toJson(new StoredV4(next.prisons(), next.active(), next.history(), releases, nextCourt.state(), nextWork.state(), nextFinance.state()));
            byte[] encoded = serialized.getBytes(StandardCharsets.UTF_8);
            // Example: with 3 prepared finance entries the payload may be at most 12,000,000 − 3 ×
            // 4096 = 11,987,712 bytes.
            if (encoded.length > MAX_LEDGER_BYTES - nextFinance.preparedCount() * 4096L) throw error("capacity", null);
            CompoundTag tag = new CompoundTag();
            // New writes always use format 4, so an older file is upgraded on its first write.
            tag.putInt("format", 4);
            tag.putLong("revision", revision);
            tag.putByteArray("ledger", encoded);
            NbtIo.writeCompressed(tag, temp);
            force(temp);
            // The target is replaced in one step, so readers see either the old file or the
            // complete new one.
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // Syncing the parent directory makes the rename itself durable on POSIX file systems.
            if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) forceDirectory(file.getParent());
        } catch (IOException | RuntimeException failure) {
            // The temporary file is removed on failure, and the cause is wrapped as a storage
            // error.
            try { Files.deleteIfExists(temp); } catch (IOException ignored) {}
            throw error("storage", failure);
        }
    }

    private static Loaded load(Path path) {
        try {
            // Files over 16 MiB on disk are rejected, and the NBT accounter caps the decompressed
            // size at the same figure.
            if (!Files.isRegularFile(path) || Files.size(path) > 16 * 1024 * 1024) throw error("data", null);
            CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.create(16 * 1024 * 1024));
            // The root must hold exactly these three keys, an int format from 1 to 4, a
            // non-negative long revision, and the ledger as either a string or a byte array.
            if (!root.getAllKeys().equals(Set.of("format", "revision", "ledger")) || !root.contains("format", Tag.TAG_INT) || root.getInt("format") < 1 || root.getInt("format") > 4 || !root.contains("revision", Tag.TAG_LONG) || root.getLong("revision") < 0 || (!root.contains("ledger", Tag.TAG_STRING) && !root.contains("ledger", Tag.TAG_BYTE_ARRAY))) throw error("data", null);
            String text;
            if (root.contains("ledger", Tag.TAG_BYTE_ARRAY)) {
                byte[] encoded = root.getByteArray("ledger");
                if (encoded.length > MAX_LEDGER_BYTES) throw error("data", null);
                // The REPORT actions make malformed UTF-8 throw instead of being replaced, and
                // that failure becomes a data error.
                text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(encoded)).toString();
            } else {
                text = root.getString("ledger");
                // The string form is measured in UTF-8 bytes so both storage forms share one
                // limit.
                if (text.getBytes(StandardCharsets.UTF_8).length > MAX_LEDGER_BYTES) throw error("data", null);
            }
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setLenient(false);
            JsonElement tree = readJson(reader, 0);
            // Trailing content after the root value is rejected.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw error("data", null);
            // Must run before validateShape, which rejects any object whose keys differ from the
            // record components. Format 1 has no court to migrate, and format 4 is skipped.
            if (root.getInt("format") == 2 || root.getInt("format") == 3) migrateCourtDuration(tree);
            Stored stored;
            CourtLedger court;
            WorkLedger work = WorkLedger.empty();
            FinanceLedger finance = FinanceLedger.empty();
            // Ledgers that an older format lacks keep their empty defaults.
            if (root.getInt("format") == 1) {
                validateShape(tree, Stored.class);
                stored = JSON.fromJson(tree, Stored.class);
                court = CourtLedger.empty();
            } else if (root.getInt("format") == 2) {
                validateShape(tree, StoredV2.class);
                StoredV2 v2 = JSON.fromJson(tree, StoredV2.class);
                stored = new Stored(v2.prisons(), v2.active(), v2.history(), v2.pendingReleases());
                court = CourtLedger.restore(v2.court());
            } else if (root.getInt("format") == 3) {
                validateShape(tree, StoredV3.class);
                StoredV3 v3 = JSON.fromJson(tree, StoredV3.class);
                stored = new Stored(v3.prisons(), v3.active(), v3.history(), v3.pendingReleases());
                court = CourtLedger.restore(v3.court());
                work = WorkLedger.restore(v3.work());
            } else {
                validateShape(tree, StoredV4.class);
                StoredV4 v4 = JSON.fromJson(tree, StoredV4.class);
                stored = new Stored(v4.prisons(), v4.active(), v4.history(), v4.pendingReleases());
                court = CourtLedger.restore(v4.court());
                work = WorkLedger.restore(v4.work());
                finance = FinanceLedger.restore(v4.finance());
            }
            // Restored ledgers face the same cross-checks as a commit, except the checks that
            // compare against a previous state.
            JusticeLedger ledger = JusticeLedger.restore(stored.prisons(), stored.active(), stored.history());
            Map<UUID, ReleaseTarget> releases = Map.copyOf(stored.pendingReleases());
            validateReleases(ledger, releases);
            validateCourt(ledger, court);
            validateWork(ledger, work);
            validateFinance(ledger, court, finance);
            return new Loaded(ledger, court, work, finance, releases, root.getLong("revision"));
        } catch (IOException | RuntimeException failure) {
            throw error("data", failure);
        }
    }

    // Strict JSON reader that rejects duplicate keys, nulls, deep nesting and oversized arrays
    private static JsonElement readJson(JsonReader reader, int depth) throws IOException {
        // Depth starts at 0 and any value deeper than 32 levels fails.
        if (depth > 32) throw error("data", null);
        return switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                reader.beginObject();
                JsonObject object = new JsonObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    // A repeated key fails instead of silently overwriting the earlier value.
                    if (object.has(key)) throw error("data", null);
                    object.add(key, readJson(reader, depth + 1));
                }
                reader.endObject();
                yield object;
            }
            case BEGIN_ARRAY -> {
                reader.beginArray();
                JsonArray array = new JsonArray();
                while (reader.hasNext()) {
                    // The size is checked before each add, so an array may hold up to 100,001
                    // elements.
                    if (array.size() > 100_000) throw error("data", null);
                    array.add(readJson(reader, depth + 1));
                }
                reader.endArray();
                yield array;
            }
            case STRING -> new JsonPrimitive(reader.nextString());
            // Numbers stay exact as BigDecimal so validateShape can test them for exact integers.
            case NUMBER -> new JsonPrimitive(new BigDecimal(reader.nextString()));
            case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
            // Covers JSON null and any other token.
            default -> throw error("data", null);
        };
    }

    // Older formats lack originalTicks on court cases; fill it from the matching sentence or decision
    private static void migrateCourtDuration(JsonElement tree) {
        // Cases that are not convicted get 0. A convicted case takes originalTicks from the active
        // sentence with the same id, and falls back to history only if that gave 0; a later match
        // overwrites an earlier one. A missing member surfaces as a runtime exception, which load
        // reports as a data error. Since validateCourt skips duration checks when originalTicks is
        // 0, unmatched cases still load.
        if (!tree.isJsonObject()) throw error("data", null);
        JsonObject root = tree.getAsJsonObject();
        JsonObject cases = root.getAsJsonObject("court").getAsJsonObject("cases");
        for (Map.Entry<String, JsonElement> entry : cases.entrySet()) {
            JsonObject row = entry.getValue().getAsJsonObject();
            if (row.has("originalTicks")) throw error("data", null);
            long ticks = 0;
            if ("CONVICTED".equals(row.get("status").getAsString())) {
                String id = row.get("sentence").getAsString();
                for (Map.Entry<String, JsonElement> active : root.getAsJsonObject("active").entrySet()) {
                    JsonObject sentence = active.getValue().getAsJsonObject();
                    if (id.equals(sentence.get("id").getAsString())) ticks = sentence.get("originalTicks").getAsLong();
                }
                if (ticks == 0) {
                    for (JsonElement raw : root.getAsJsonArray("history")) {
                        JsonObject decision = raw.getAsJsonObject();
                        if (id.equals(decision.get("sentence").getAsString())) ticks = decision.get("originalTicks").getAsLong();
                    }
                }
            }
            row.addProperty("originalTicks", ticks);
        }
    }

    /**
     * Walks the JSON tree against declared generic types. Maps must have UUID keys, lists check
     * each item, strings and UUIDs must be JSON strings, and records need exactly their component
     * keys. Any other type, including booleans, is rejected.
     */
    private static void validateShape(JsonElement value, Type type) {
        if (value == null || value.isJsonNull()) throw error("data", null);
        if (type instanceof ParameterizedType parameterized) {
            if (parameterized.getRawType() == Map.class) {
                if (!value.isJsonObject() || parameterized.getActualTypeArguments()[0] != UUID.class) throw error("data", null);
                for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                    canonicalUuid(entry.getKey());
                    validateShape(entry.getValue(), parameterized.getActualTypeArguments()[1]);
                }
            } else if (parameterized.getRawType() == List.class) {
                if (!value.isJsonArray()) throw error("data", null);
                for (JsonElement item : value.getAsJsonArray()) validateShape(item, parameterized.getActualTypeArguments()[0]);
            } else {
                throw error("data", null);
            }
            return;
        }
        Class<?> kind = (Class<?>) type;
        if (kind == String.class || kind == UUID.class) {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw error("data", null);
            if (kind == UUID.class) canonicalUuid(value.getAsString());
        } else if (kind == long.class || kind == int.class) {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw error("data", null);
            // longValueExact throws on a nonzero fraction or on overflow, so 1.5 fails while 1.0
            // passes as 1. For int fields 2147483648 also fails.
            long number = value.getAsBigDecimal().longValueExact();
            if (kind == int.class && (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE)) throw error("data", null);
        } else if (kind.isRecord() && value.isJsonObject()) {
            Set<String> fields = new HashSet<>();
            for (RecordComponent component : kind.getRecordComponents()) {
                fields.add(component.getName());
                // A missing component yields null here, which the first check rejects.
                validateShape(value.getAsJsonObject().get(component.getName()), component.getGenericType());
            }
            if (!fields.equals(value.getAsJsonObject().keySet())) throw error("data", null);
        } else {
            throw error("data", null);
        }
    }

    private static void canonicalUuid(String text) {
        // UUID.fromString accepts forms such as uppercase hex that toString would not produce, so
        // the round trip requires the canonical lowercase form.
        if (!UUID.fromString(text).toString().equals(text)) throw error("data", null);
    }

    private static void validateReleases(JusticeLedger ledger, Map<UUID, ReleaseTarget> releases) {
        // Queued releases and active sentences share one cap of 4096. A player may not have both,
        // because the active map is keyed by player.
        if ((long) releases.size() + ledger.active().size() > 4_096L) throw error("capacity", null);
        for (Map.Entry<UUID, ReleaseTarget> entry : releases.entrySet()) if (entry.getKey() == null || entry.getValue() == null || ledger.active().containsKey(entry.getKey())) throw error("data", null);
    }

    private static void validateCourt(JusticeLedger custody, CourtLedger court) {
        // Maps each sentence id from active sentences and history to its player. A convicted case
        // that references a known sentence must name that player as accused, and a nonzero
        // originalTicks must equal the sentence's. Unknown sentence ids pass here.
        Map<UUID, UUID> players = new HashMap<>();
        for (JusticeLedger.Sentence sentence : custody.active().values()) players.put(sentence.id(), sentence.player());
        for (JusticeLedger.Decision decision : custody.history()) players.put(decision.sentence(), decision.player());
        for (CourtLedger.CaseFile file : court.cases().values()) {
            if (!"CONVICTED".equals(file.status())) continue;
            UUID player = players.get(UUID.fromString(file.sentence()));
            if (player != null && !player.equals(file.accused())) throw error("case_reference", null);
            for (JusticeLedger.Sentence sentence : custody.active().values()) if (sentence.id().toString().equals(file.sentence()) && file.originalTicks() != 0 && file.originalTicks() != sentence.originalTicks()) throw error("case_reference", null);
            for (JusticeLedger.Decision decision : custody.history()) if (decision.sentence().toString().equals(file.sentence()) && file.originalTicks() != 0 && file.originalTicks() != decision.originalTicks()) throw error("case_reference", null);
        }
    }

    private static void validateWork(JusticeLedger custody, WorkLedger work) {
        // Each work zone must lie inside the area of the prison it names.
        for (WorkLedger.Zone zone : work.zones().values()) {
            JusticeLedger.Prison prison = custody.prisons().get(zone.prison());
            if (prison == null || !prison.area().contains(zone.area())) throw error("work_zone", null);
        }
        for (JusticeLedger.Sentence sentence : custody.active().values()) {
            WorkLedger.Credit credit = work.credits().get(sentence.id());
            // Every active sentence's reductionTicks must match its credit. With no credit the
            // reduction must be 0, and a reduction of 600 needs a credit of 600 ticks for the same
            // player.
            if (credit == null ? sentence.reductionTicks() != 0 : (!credit.player().equals(sentence.player()) || credit.ticks() != sentence.reductionTicks())) throw error("work_credit", null);
        }
        for (WorkLedger.Job job : work.jobs().values()) {
            // Only ACTIVE jobs are checked, and each must point at the player's current sentence
            // and prison.
            if (!"ACTIVE".equals(job.status())) continue;
            JusticeLedger.Sentence sentence = custody.active().get(job.player());
            if (sentence == null || !sentence.id().equals(job.sentence()) || !sentence.prison().equals(job.prison())) throw error("work_sentence", null);
        }
    }

    private static void validateFinance(JusticeLedger custody, CourtLedger court, FinanceLedger finance) {
        // A FINE charge must match a FINED case in accused, judge, authority and verdict. For
        // other charges, a DUE charge with no pending payment must reference the target's current
        // active sentence. A PAID one must not, so its sentence has to leave the active map in the
        // same commit.
        for (FinanceLedger.Charge charge : finance.charges().values()) {
            if (charge.kind().equals("FINE")) {
                CourtLedger.CaseFile file = court.cases().get(UUID.fromString(charge.caseId()));
                if (file == null || !file.status().equals("FINED") || !file.accused().equals(charge.target()) || !file.judge().equals(charge.author().toString()) || !file.authorityKind().equals(charge.authority()) || !file.verdict().equals(charge.reason())) throw error("finance_case", null);
            } else {
                if (charge.status().equals("DUE") && finance.pending(charge.id()) == null) {
                    JusticeLedger.Sentence sentence = custody.active().get(charge.target());
                    if (sentence == null || !sentence.id().toString().equals(charge.sentence())) throw error("bail_sentence", null);
                }
                if (charge.status().equals("PAID")) {
                    JusticeLedger.Sentence sentence = custody.active().get(charge.target());
                    if (sentence != null && sentence.id().toString().equals(charge.sentence())) throw error("bail_atomic", null);
                }
            }
        }
        // Every FINED case needs a FINE charge, so a fine verdict and its charge must be stored
        // together.
        for (CourtLedger.CaseFile file : court.cases().values()) if (file.status().equals("FINED") && finance.charges().values().stream().noneMatch(c -> c.kind().equals("FINE") && c.caseId().equals(file.id().toString()))) throw error("fine_atomic", null);
    }

    // A payment may only become PAID if it already existed, was not cancelled and kept its details
    private static void validateNewFinancialDecisions(CourtLedger previous, FinanceLedger previousFinance, CourtLedger next, FinanceLedger nextFinance) {
        // The old payment is taken from the ledger before the commit, so a payment created and
        // paid in the same commit fails, as does any change of amount, payer, currency or memo.
        for (FinanceLedger.Payment payment : nextFinance.payments().values()) if (payment.status().equals("PAID")) {
            FinanceLedger.Payment old = previousFinance.payments().get(payment.id());
            if (old == null || old.status().equals("CANCELLED") || !old.charge().equals(payment.charge()) || !old.payer().equals(payment.payer()) || old.amount() != payment.amount() || !old.currency().equals(payment.currency()) || !old.memo().equals(payment.memo())) throw error("payment_atomic", null);
        }
    }

    private static void validateNewVerdicts(CourtLedger previous, JusticeLedger custody, CourtLedger next) {
        // Only cases that become CONVICTED in this commit are checked. Each needs its sentence
        // active for the accused in the new custody ledger, so a verdict without its sentence
        // throws court_atomic. Cases already convicted are skipped, so a later release does not
        // fail them.
        for (CourtLedger.CaseFile file : next.cases().values()) {
            if (!"CONVICTED".equals(file.status())) continue;
            CourtLedger.CaseFile old = previous.cases().get(file.id());
            if (old != null && "CONVICTED".equals(old.status())) continue;
            UUID id = UUID.fromString(file.sentence());
            boolean present = custody.active().values().stream().anyMatch(sentence -> sentence.id().equals(id) && sentence.player().equals(file.accused()));
            if (!present) throw error("court_atomic", null);
        }
    }

    private long nextVersion() {
        return version == Long.MAX_VALUE ? 0 : version + 1;
    }

    private static void force(Path path) throws IOException {
        // Flushes the temporary file's content and metadata to disk before the rename.
        try (FileChannel c = FileChannel.open(path, StandardOpenOption.WRITE)) {
            c.force(true);
        }
    }

    private static void forceDirectory(Path path) throws IOException {
        try (FileChannel c = FileChannel.open(path, StandardOpenOption.READ)) {
            c.force(true);
        }
    }

    private static IllegalStateException error(String key, Throwable cause) {
        // The message is a key such as brivavio.error.data; the cause, if any, is kept.
        return new IllegalStateException("brivavio.error." + key, cause);
    }
}
