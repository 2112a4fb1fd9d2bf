/*
 * Checks how JusticeData reads, refuses and writes the compressed NBT file that holds the ledger
 * JSON. `payload` builds that JSON for a given format from the shared `LEDGER` and `CONVICTION`
 * constants. `write` wraps it in a root with `format`, `revision` and `ledger` entries at
 * `data/laws_justice.dat` under the temp directory, and lets a test alter the root first.
 * `failure` returns the message of the IllegalStateException that `JusticeData.read` throws. Each
 * test writes the same path, so every `write` call replaces the previous file.
 */
package pt.brivavio.custody;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static pt.brivavio.custody.JusticeLedgerTest.JUDGE;
import static pt.brivavio.custody.JusticeLedgerTest.cell;
import static pt.brivavio.custody.JusticeLedgerTest.prison;
import static pt.brivavio.custody.JusticeLedgerTest.sentence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.CourtLedger;
import pt.brivavio.domain.FinanceLedger;
import pt.brivavio.domain.JusticeLedger;
import pt.brivavio.domain.JusticeLedger.Cell;
import pt.brivavio.domain.JusticeLedger.Decision;
import pt.brivavio.domain.JusticeLedger.Point;
import pt.brivavio.domain.JusticeLedger.Prison;
import pt.brivavio.domain.JusticeLedger.Sentence;
import pt.brivavio.domain.WorkLedger;

/** The ledger file: formats 1 to 4, what it refuses, and writes that fail without harm. */
class JusticeDataTest {
    private static final Gson GSON = new Gson();
    /**
     * `HELD` is still serving at the end of `LEDGER`; `FREED` was released early.
     */
    private static final UUID HELD = UUID.randomUUID(), FREED = UUID.randomUUID();
    /**
     * A two-block cell at (1,0,1) with room for 4, which both sentences share.
     */
    private static final Cell CELL = cell(1, 0, 1, 4);
    private static final Prison KEEP = prison(CELL);
    private static final Sentence PAST = sentence(FREED, KEEP, CELL, 100);
    /** A prison, a sentence released at 40 of 100 ticks and one being served (50 of 200). */
    private static final JusticeLedger LEDGER = JusticeLedger.empty().putPrison(KEEP).sentence(PAST).advance(FREED, 40, 1)
            .release(FREED, JUDGE, "Judge", "Amnesty", 2).sentence(sentence(HELD, KEEP, CELL, 200)).advance(HELD, 50, 3);
    /** A conviction to the released sentence; format 4 stores its length, formats 2 and 3 lack it. */
    private static final CourtLedger.CaseFile CONVICTION = new CourtLedger.CaseFile(UUID.randomUUID(), UUID.randomUUID(), "Victim",
            FREED, "Convict", "Theft", List.of(), CourtLedger.CONVICTED, 1, 1, JUDGE.toString(), "Judge",
            CourtLedger.ADMIN_EMERGENCY, "Guilty", 1, PAST.id().toString());

    /**
     * JUnit gives each test a fresh directory, so files from one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * The format decides which sections exist: 1 has prisons, active, history and an empty
     * pendingReleases; 2 adds court, 3 adds work, 4 adds finance. `length` decides whether the
     * conviction row carries `originalTicks`.
     */
    private static String payload(int format, boolean length) {
        JsonObject out = new JsonObject();
        out.add("prisons", GSON.toJsonTree(LEDGER.prisons()));
        out.add("active", GSON.toJsonTree(LEDGER.active()));
        out.add("history", GSON.toJsonTree(LEDGER.history()));
        out.add("pendingReleases", new JsonObject());
        // A court state holding only the conviction, with the other two maps empty.
        JsonObject court = GSON.toJsonTree(new CourtLedger.State(Map.of(CONVICTION.id(), CONVICTION), Map.of(), Map.of())).getAsJsonObject();
        // The row is looked up by the id's text, because Gson writes map keys as strings.
        JsonObject row = court.getAsJsonObject("cases").getAsJsonObject(CONVICTION.id().toString());
        // 100 matches `PAST`'s length, so a format that stores the length agrees with the sentence
        // it points to.
        if (length) row.addProperty("originalTicks", 100);
        else row.remove("originalTicks");
        if (format >= 2) out.add("court", court);
        if (format >= 3) out.add("work", GSON.toJsonTree(WorkLedger.empty().state()));
        if (format >= 4) out.add("finance", GSON.toJsonTree(FinanceLedger.empty().state()));
        return out.toString();
    }

    /**
     * `change` runs after the standard entries are set, so damage cases can overwrite `format` or
     * `ledger`.
     */
    private Path write(int format, long revision, String json, Consumer<CompoundTag> change) throws IOException {
        CompoundTag root = new CompoundTag();
        root.putInt("format", format);
        root.putLong("revision", revision);
        // Format 1 keeps the ledger as a string, the others as UTF-8 bytes; both are read.
        if (format == 1) root.putString("ledger", json);
        else root.putByteArray("ledger", json.getBytes(StandardCharsets.UTF_8));
        change.accept(root);
        Path file = dir.resolve("data/laws_justice.dat");
        // Creates the `data` directory the first time a test writes.
        Files.createDirectories(file.getParent());
        NbtIo.writeCompressed(root, file);
        return file;
    }

    private static String failure(Path file) {
        return assertThrows(IllegalStateException.class, () -> JusticeData.read(file)).getMessage();
    }

    @Test
    void readsFormatsOneToFourAndRewritesOlderOnesAsFour() throws IOException {
        // Revision 7 is used throughout, and only format 4 gets a stored length, matching what
        // each format is expected to hold.
        for (int format = 1; format <= 4; format++) {
            JusticeData data = JusticeData.readState(write(format, 7, payload(format, format == 4), r -> {}));
            assertEquals(List.of(7L, LEDGER.prisons(), LEDGER.active(), LEDGER.history()),
                    List.of(data.version(), data.ledger().prisons(), data.ledger().active(), data.ledger().history()));
            // Formats 2 and 3 take a conviction's length from the sentence's decisions.
            assertEquals(format == 1 ? List.of() : List.of(100L), data.court().cases().values().stream().map(CourtLedger.CaseFile::originalTicks).toList());
        }
        // A format 2 file is read, then written back through `replace`.
        Path file = write(2, 7, payload(2, false), r -> {});
        JusticeData data = JusticeData.readState(file);
        data.replace(data.ledger().advance(HELD, 5, 4));
        CompoundTag rewritten = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        // The rewrite raises the format to 4 and the revision from 7 to 8.
        assertEquals(List.of(4, 8L), List.of(rewritten.getInt("format"), rewritten.getLong("revision")));
        // 50 ticks served before plus the 5 just added gives 55.
        assertEquals(55, JusticeData.read(file).active().get(HELD).servedTicks());
        // The length that was derived on reading is now stored in the file.
        assertEquals(100, JusticeData.readState(file).court().cases().get(CONVICTION.id()).originalTicks());
        // A stored length is refused in format 3 and a missing one in format 4, so its presence
        // must match the format.
        assertEquals("brivavio.error.data", failure(write(3, 7, payload(3, true), r -> {})));
        assertEquals("brivavio.error.data", failure(write(4, 7, payload(4, false), r -> {})));
    }

    @Test
    void refusesDamagedFilesAsDataErrors() throws IOException {
        // `held` is HELD's id in quotes, as it appears as a JSON key.
        String good = payload(4, true), held = "\"" + HELD + "\"";
        // Each damage is applied to an otherwise valid format 4 file, and its label is the
        // assertion message.
        Map<String, Consumer<CompoundTag>> damage = new HashMap<>();
        damage.put("format 5", r -> r.putInt("format", 5));
        damage.put("malformed UTF-8", r -> r.putByteArray("ledger", new byte[] {'{', (byte) 0xC3, '(', '}'}));
        damage.put("trailing value", r -> r.putString("ledger", good + " {}"));
        // The same key appears twice in the top-level object.
        damage.put("repeated key", r -> r.putString("ledger", good.replace("{\"prisons\":", "{\"prisons\":{},\"prisons\":")));
        damage.put("null", r -> r.putString("ledger", good.replace("\"pendingReleases\":{}", "\"pendingReleases\":null")));
        // The active map's key for HELD is upper-cased; `UUID.toString` always writes lower case,
        // so this text form is refused.
        damage.put("upper-case id", r -> r.putString("ledger", good.replace(held + ":", held.toUpperCase() + ":")));
        // Queues a release point for HELD, who still has an active sentence.
        damage.put("prisoner's release", r -> r.putString("ledger", good.replace("\"pendingReleases\":{}",
                "\"pendingReleases\":{" + held + ":{\"dimension\":\"minecraft:overworld\",\"point\":{\"x\":0,\"y\":64,\"z\":0}}}")));
        // With 200 of 200 ticks served, an active sentence would already be complete.
        damage.put("ledger rule", r -> r.putString("ledger", good.replace("\"servedTicks\":50", "\"servedTicks\":200")));
        for (Map.Entry<String, Consumer<CompoundTag>> entry : damage.entrySet()) {
            assertEquals("brivavio.error.data", failure(write(4, 1, good, entry.getValue())), entry.getKey());
        }
        // Replaces the last written file with text that is not NBT at all.
        Path file = dir.resolve("data/laws_justice.dat");
        Files.writeString(file, "not a ledger");
        assertEquals("brivavio.error.data", failure(file));
    }

    @Test
    void failedWritesLeaveFileAndStateAndFlushRetries() throws IOException {
        Path file = write(4, 3, payload(4, true), r -> {});
        JusticeData data = JusticeData.readState(file);
        JusticeLedger before = data.ledger(), advanced = before.advance(HELD, 10, 4);
        byte[] bytes = Files.readAllBytes(file);
        // A directory at the temporary sibling path makes every write through that path fail.
        Path blocker = Files.createDirectories(file.resolveSibling("laws_justice.dat.tmp").resolve("blocker"));
        // A failed `replace` reports a storage error and keeps both the revision and the same
        // ledger object.
        assertEquals("brivavio.error.storage", assertThrows(IllegalStateException.class, () -> data.replace(advanced)).getMessage());
        assertEquals(3, data.version());
        assertSame(before, data.ledger());
        // `replaceProgress` takes the change in memory without raising, and the failed `flush`
        // leaves the file's bytes untouched.
        data.replaceProgress(advanced);
        assertThrows(IllegalStateException.class, data::flush);
        assertArrayEquals(bytes, Files.readAllBytes(file));
        // Once the blocker is gone, `flush` writes the held progress.
        Files.delete(blocker);
        Files.delete(blocker.getParent());
        data.flush();
        JusticeData flushed = JusticeData.readState(file);
        // The revision stays at 3 while served time rises from 50 to 60, so progress writes do not
        // bump the revision.
        assertEquals(List.of(3L, 60L), List.of(flushed.version(), flushed.ledger().active().get(HELD).servedTicks()));

        // 4,096 prisoners and 2,000 decisions, in text that Gson writes six-fold, pass 12 MB of JSON.
        String name = "<".repeat(64), reason = "<".repeat(300);
        Map<UUID, Prison> prisons = new HashMap<>();
        Map<UUID, Sentence> active = new HashMap<>();
        // Four prisons at z = 0, 10, 20 and 30, each with 64 cells of capacity 16 at x = 0, 2, …,
        // 126.
        for (int z = 0; z < 4; z++) {
            List<Cell> cells = new ArrayList<>();
            for (int x = 0; x < 64; x++) cells.add(new Cell(UUID.randomUUID(), "C", JusticeLedgerTest.area(2 * x, 0, 10 * z, 2 * x, 1, 10 * z), new Point(2 * x, 0, 10 * z), 16));
            Prison prison = new Prison(UUID.randomUUID(), "P", JusticeLedgerTest.area(0, 0, 10 * z, 127, 1, 10 * z), new Point(0, 5, 10 * z), cells, 1);
            prisons.put(prison.id(), prison);
            // Prisoner i goes to cell i / 16, so 1,024 prisoners fill all 64 cells exactly to
            // capacity.
            for (int i = 0; i < 1_024; i++) {
                UUID player = UUID.randomUUID();
                active.put(player, new Sentence(UUID.randomUUID(), player, name, prison.id(), cells.get(i / 16).id(), JUDGE, name, reason, 0, 100, 0, 0, 0));
            }
        }
        List<Decision> history = new ArrayList<>();
        // History is filled to its limit, so the size comes from the text and not from a rule
        // break.
        for (int i = 0; i < JusticeLedger.MAX_HISTORY; i++) {
            history.add(new Decision(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), name, JUDGE, name, JusticeLedger.EMERGENCY_RELEASE, reason, 0, 100, 0, 0));
        }
        // `restore` builds the ledger directly instead of through `sentence`.
        JusticeLedger crowded = JusticeLedger.restore(prisons, active, history);
        IllegalStateException tooLarge = assertThrows(IllegalStateException.class, () -> data.replace(crowded));
        // `replace` wraps the capacity error as its cause, while `replaceAndQueue` below reports
        // it as its own message.
        assertEquals("brivavio.error.capacity", tooLarge.getCause().getMessage());
        JusticeData.ReleaseTarget target = new JusticeData.ReleaseTarget("minecraft:overworld", new Point(0, 64, 0));
        assertEquals("brivavio.error.capacity", assertThrows(IllegalStateException.class,
                () -> data.replaceAndQueue(crowded, UUID.randomUUID(), target)).getMessage());
        // After the refusals, a normal write still works and moves the revision from 3 to 4 both
        // in memory and on disk.
        data.replace(advanced.advance(HELD, 1, 5));
        assertEquals(List.of(4L, 4L), List.of(data.version(), JusticeData.readState(file).version()));
    }
}
