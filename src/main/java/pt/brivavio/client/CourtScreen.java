/*
 * Shows a server-sent court snapshot as a scrollable GUI and sends the player's actions back as
 * named requests. receive parses JSON on the calling thread, then on the client thread closes,
 * updates or replaces the screen, and accept swaps in a newer snapshot while carrying typed text
 * over in drafts. Each init lays the whole screen out again: the builder methods queue draw
 * lambdas in paintings, register widgets with their unscrolled y in bodyWidgets and return the
 * next free y. render replays those lambdas under a scissor shifted by scroll, and positionWidgets
 * moves the widgets to match. request sets waiting, which disables action buttons until the next
 * snapshot or a 200-tick timeout; a snapshot of kind "warrant" switches to a read-only document
 * layout with no tabs.
 */
package pt.brivavio.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import pt.brivavio.domain.CourtLedger;
import pt.brivavio.network.JusticeNetwork;

public final class CourtScreen extends Screen {
    /**
     * JUDGMENT gets a tab button only for judges, and accept moves back to CASES when judge rights
     * disappear.
     */
    private enum Tab { CASES, EVIDENCE, JUDGMENT, WARRANTS }
    /**
     * Pairs a scrolling widget with its y in unscrolled content coordinates; positionWidgets
     * subtracts scroll from that y.
     */
    private record BodyWidget(AbstractWidget widget, int y) {}

    /**
     * Draw calls queued while laying out and replayed in insertion order inside the body viewport,
     * so a background queued first paints under the text queued after it; init clears the list so
     * a rebuild does not draw everything twice.
     */
    private final List<Consumer<GuiGraphics>> paintings = new ArrayList<>();
    private final List<BodyWidget> bodyWidgets = new ArrayList<>();
    /**
     * Live text boxes keyed by their draft key; they are recreated on every init, while drafts
     * outlives rebuilds and snapshot swaps so typed text is not lost.
     */
    private final Map<String, EditBox> inputs = new HashMap<>();
    private final Map<String, MultiLineEditBox> multiline = new HashMap<>();
    /**
     * Seeded in the constructor with defaults for the minutes, hours and fine boxes, which read
     * their starting value from here.
     */
    private final Map<String, String> drafts = new HashMap<>();
    /**
     * Current snapshot; the constructor stores a deep copy, and accept stores the received object
     * itself.
     */
    private JsonObject data;
    private Tab tab = Tab.CASES;
    /**
     * Selected row ids, with "" meaning nothing is selected; normalize replaces any id missing
     * from the snapshot with the first row's id.
     */
    private String selectedCase = "";
    private String selectedWarrant = "";
    private String selectedPlayer = "";
    private String selectedPrison = "";
    private String selectedCell = "";
    /**
     * Lowercased, stripped filter that is applied to the cases of the current server page only
     * when the search button is pressed.
     */
    private String search = "";
    /**
     * Key "action:id" of the button armed for a second click; tab switches, case or warrant
     * selection, picker changes and paging clear it.
     */
    private String confirmation = "";
    /**
     * Translation key shown in the footer; error selects the red colour.
     */
    private String notice = "";
    /**
     * Panel rectangle; bodyTop and bodyBottom bound the scrolling viewport, and contentHeight is
     * the laid-out body height that scrolling is limited by.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;
    private int bodyTop;
    private int bodyBottom;
    private int scroll;
    private int contentHeight;
    /**
     * ticks drives the refresh cadence; waitTicks counts ticks since the last request that set
     * waiting.
     */
    private int ticks;
    private int waitTicks;
    /**
     * waiting is true from a request until the next snapshot or the timeout; refreshing records
     * whether that pending request was a refresh.
     */
    private boolean waiting;
    private boolean refreshing;
    private boolean error;

    /**
     * notice and normalize run before the first init so the footer and the selections already
     * match the snapshot.
     */
    public CourtScreen(JsonObject snapshot) {
        super(tr("title"));
        this.data = snapshot.deepCopy();
        this.drafts.put("minutes", "30");
        this.drafts.put("hours", "24");
        this.drafts.put("fine_amount", "20.00");
        notice();
        normalize();
    }

    /**
     * Returns a deep copy so a caller cannot change the snapshot this screen lays out from.
     */
    public JsonObject currentState() {
        return data.deepCopy();
    }

    /**
     * Input of null or longer than 512 * 1024 = 524288 characters, or JSON that is not an object,
     * is dropped without a message; every screen change is queued through mc.execute onto the
     * client thread.
     */
    public static void receive(String json) {
        if (json == null || json.length() > 512 * 1024) {
            return;
        }
        JsonObject snapshot;
        try { snapshot = JsonParser.parseString(json).getAsJsonObject(); } catch (RuntimeException malformed) { return; }
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // An explicit "open": false closes a court screen and shows any error key as a chat
            // message; a snapshot without an "open" field is treated as open.
            if (snapshot.has("open") && !flag(snapshot, "open")) {
                if (mc.screen instanceof CourtScreen) {
                    mc.setScreen(null);
                }
                if (mc.player != null && !str(snapshot, "error").isBlank()) {
                    mc.player.displayClientMessage(Component.translatable(str(snapshot, "error")), false);
                }
                return;
            }
            if (mc.player == null || mc.level == null) {
                return;
            }
            // A snapshot of the same kind updates the open screen in place, keeping tab, scroll,
            // selections and drafts; a different kind, such as "warrant" against a court snapshot,
            // replaces the screen.
            if (mc.screen instanceof CourtScreen current && str(current.data, "kind").equals(str(snapshot, "kind"))) {
                current.accept(snapshot);
            } else {
                mc.setScreen(new CourtScreen(snapshot));
            }
        });
    }

    private void accept(JsonObject snapshot) {
        // Computed before data is replaced because it compares the old snapshot with the new one:
        // a plain refresh while a box has focus, with unchanged judge, admin and nonce and no
        // error or message, swaps the data but skips the rebuild, so the cursor and focus stay
        // where they are.
        boolean editing = !waiting && editing()
                && flag(snapshot, "judge") == judge()
                && flag(snapshot, "admin") == admin()
                && str(snapshot, "nonce").equals(str(data, "nonce"))
                && str(snapshot, "error").isBlank()
                && str(snapshot, "message").isBlank();
        // Drafts are saved before the swap because a rebuild recreates every box from drafts.
        remember();
        data = snapshot;
        waiting = false;
        waitTicks = 0;
        notice();
        normalize();
        // Without judge rights the JUDGMENT tab gets no button, so staying on it would leave a
        // page that cannot be left by tab.
        if (!judge() && tab == Tab.JUDGMENT) {
            tab = Tab.CASES;
        }
        if (!editing) {
            rebuild();
        }
    }

    /**
     * True when any single-line or multi-line box has focus; it postpones automatic refreshes and
     * rebuilds and lets the paging keys reach the box.
     */
    private boolean editing() {
        return inputs.values().stream().anyMatch(AbstractWidget::isFocused)
                || multiline.values().stream().anyMatch(AbstractWidget::isFocused);
    }

    private boolean document() { return str(data, "kind").equals("warrant"); }
    private boolean judge() { return flag(data, "judge"); }
    private boolean admin() { return flag(data, "admin"); }
    /**
     * An ADMIN_EMERGENCY authority switches action labels to their emergency variants and the role
     * line to red.
     */
    private boolean emergency() { return str(data, "authorityKind").equals("ADMIN_EMERGENCY"); }

    /**
     * Precedence is error, then message, then warning, and only error turns the text red; for
     * example a blank error with message "m" and warning "w" shows "m" in the normal colour.
     */
    private void notice() {
        notice = str(data, "error");
        error = !notice.isBlank();
        if (!error) notice = str(data, "message");
        if (notice.isBlank()) notice = str(data, "warning");
    }

    /**
     * Every court key is looked up under the gui.brivavio.court. prefix, with args passed to the
     * translation.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.brivavio.court." + key, args);
    }
    /**
     * Tolerant readers: a missing field, JSON null or a value Gson cannot convert yields "", 0 or
     * false instead of an exception, so a malformed field blanks out during layout rather than
     * aborting it.
     */
    private static String str(JsonObject o, String k) { try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; } catch (RuntimeException e) { return ""; } }
    private static long num(JsonObject o, String k) { try { return o.has(k) ? o.get(k).getAsLong() : 0L; } catch (RuntimeException e) { return 0L; } }
    private static boolean flag(JsonObject o, String k) { try { return o.has(k) && o.get(k).getAsBoolean(); } catch (RuntimeException e) { return false; } }
    /**
     * A missing or wrongly typed field gives a fresh empty container, so lookups can be chained
     * without null checks.
     */
    private static JsonObject object(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject(); }
    private static JsonArray array(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }
    /**
     * Non-object elements are skipped, so a stray number or string in an array does not stop the
     * loops that lay out rows.
     */
    private static List<JsonObject> rows(JsonArray array) { List<JsonObject> result = new ArrayList<>(); for (JsonElement e : array) if (e.isJsonObject()) result.add(e.getAsJsonObject()); return result; }
    /**
     * No match gives an empty object, which callers test with isEmpty rather than against null.
     */
    private static JsonObject find(JsonArray choices, String id) { for (JsonObject e : rows(choices)) if (str(e, "id").equals(id)) return e; return new JsonObject(); }
    private JsonObject caseFile() { return find(array(data, "cases"), selectedCase); }
    private JsonObject prison() { return find(array(data, "prisons"), selectedPrison); }
    private JsonObject warrant() { return find(array(data, "warrants"), selectedWarrant); }

    /**
     * Online players come first, then accused people from the listed cases who are not already
     * present; the LinkedHashMap keeps that order and putIfAbsent keeps the player's name for a
     * shared id. For players [A] and cases accusing B and A, the options are A with the player
     * name, then B.
     */
    private JsonArray accusedOptions() {
        Map<String, String> names = new LinkedHashMap<>();
        for (JsonObject p : rows(array(data, "players"))) names.put(str(p, "id"), str(p, "name"));
        for (JsonObject c : rows(array(data, "cases"))) names.putIfAbsent(str(c, "accused"), str(c, "accusedName"));
        JsonArray result = new JsonArray();
        names.forEach((id, name) -> { JsonObject option = new JsonObject(); option.addProperty("id", id); option.addProperty("name", name); result.add(option); });
        return result;
    }

    /**
     * Prisons are checked before cells because the cell list is read from the selected prison; an
     * empty list leaves the selection at "".
     */
    private void normalize() {
        if (find(array(data, "cases"), selectedCase).isEmpty()) selectedCase = first(array(data, "cases"));
        if (find(array(data, "warrants"), selectedWarrant).isEmpty()) selectedWarrant = first(array(data, "warrants"));
        if (find(accusedOptions(), selectedPlayer).isEmpty()) selectedPlayer = first(accusedOptions());
        if (find(array(data, "prisons"), selectedPrison).isEmpty()) selectedPrison = first(array(data, "prisons"));
        if (find(array(prison(), "cells"), selectedCell).isEmpty()) selectedCell = first(array(prison(), "cells"));
    }
    /**
     * Yields the id of the first element, or "" for an empty array.
     */
    private static String first(JsonArray array) { return array.isEmpty() ? "" : str(array.get(0).getAsJsonObject(), "id"); }

    /**
     * Copies live widget text into drafts; it has to run before clearWidgets discards the boxes.
     */
    private void remember() {
        inputs.forEach((key, box) -> drafts.put(key, box.getValue()));
        multiline.forEach((key, box) -> drafts.put(key, box.getValue()));
    }
    private String draft(String key) { return drafts.getOrDefault(key, ""); }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty because render paints its own dimming fill over the whole screen.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}

    /**
     * waitTicks reaches 201 on the 201st tick after a request, which ends the wait, shows the
     * connection-wait error and rebuilds so the action buttons become usable again.
     */
    @Override public void tick() {
        ticks++;
        if (waiting && ++waitTicks > 200) {
            waiting = false;
            error = true;
            notice = "gui.brivavio.connection_wait";
            remember();
            rebuild();
        }
        // In court mode a refresh is requested every 100 ticks, skipped while a request is pending
        // or a box has focus.
        if (!document() && ticks % 100 == 0 && !waiting && !editing()) {
            request("court_refresh", new JsonObject());
        }
        super.tick();
    }

    /**
     * Two-column layouts start at a panel width of 640; on a 700-wide screen pw is min(810, 688) =
     * 688, which is wide.
     */
    private boolean wide() { return pw >= 640; }
    /**
     * Panels under 300 high move the tabs up and drop the subtitle line.
     */
    private boolean shortScreen() { return ph < 300; }

    @Override protected void init() {
        // Cleared here because rebuild calls clearWidgets and then init, and each builder refills
        // these collections.
        paintings.clear(); bodyWidgets.clear(); inputs.clear(); multiline.clear();
        // The panel keeps a 6-pixel margin on each side, is capped at 810 by 436 and is centred.
        pw = Math.min(810, width - 12); ph = Math.min(436, height - 12); px = (width - pw) / 2; py = (height - ph) / 2;
        int tabsY = py + (shortScreen() ? 38 : 58);
        if (!document()) {
            List<Tab> tabs = judge() ? List.of(Tab.CASES, Tab.EVIDENCE, Tab.JUDGMENT, Tab.WARRANTS) : List.of(Tab.CASES, Tab.EVIDENCE, Tab.WARRANTS);
            // Tabs share the width left after 17-pixel side margins and 4-pixel gaps; for pw 688
            // and four tabs each is (688 - 34 - 12) / 4 = 160 wide.
            int tw = (pw - 34 - (tabs.size() - 1) * 4) / tabs.size();
            for (int i = 0; i < tabs.size(); i++) {
                Tab value = tabs.get(i);
                button(px + 17 + i * (tw + 4), tabsY, tw, 20, tr(value.name().toLowerCase(Locale.ROOT)), () -> { tab = value; scroll = 0; confirmation = ""; rebuild(); }, value == tab, false);
            }
        }
        bodyTop = document() ? tabsY : tabsY + 28; bodyBottom = py + ph - 40;
        int x = px + 17, y = bodyTop, w = pw - 34;
        // Each builder starts at bodyTop and returns the first free y below its content, and that
        // difference becomes contentHeight.
        int bottom = document() ? document(x, y, w) : switch (tab) {
            case CASES -> cases(x, y, w);
            case EVIDENCE -> evidence(x, y, w);
            case JUDGMENT -> judgment(x, y, w);
            case WARRANTS -> warrants(x, y, w);
        };
        contentHeight = bottom - y;
        // Clamped again because the rebuilt content may be shorter than the old scroll position
        // allows.
        scroll = Math.clamp(scroll, 0, maximumScroll());
        positionWidgets();
        // Footer buttons are added with body false, so positionWidgets never moves or hides them.
        button(px + pw - 91, py + ph - 28, 74, 19, Component.translatable("gui.brivavio.close"), this::onClose, false, false);
        if (!document()) button(px + pw - 172, py + ph - 28, 75, 19, Component.translatable("gui.brivavio.refresh"), () -> request("court_refresh", new JsonObject()), false, false).active = !waiting;
    }

    private void rebuild() { clearWidgets(); init(); }

    /**
     * Draws a 38-high role panel and returns the y below it plus a 12-pixel gap.
     */
    private int authority(int x, int y, int w) {
        int top = y, h = 38; paintings.add(g -> JusticeTheme.panel(g, x, top, w, h));
        Component role = emergency() ? tr("authority_emergency") : flag(data, "president") ? tr("authority_president", str(data, "presidentName")) : tr("authority_citizen");
        label(role, x + 11, y + 9, w - 22, emergency() ? JusticeTheme.RED : JusticeTheme.GOLD, true);
        label(tr(emergency() ? "emergency_audited" : judge() ? "president_live" : "citizen_rights"), x + 11, y + 23, w - 22, JusticeTheme.MUTED, false);
        return y + h + 12;
    }

    private int cases(int x, int y, int w) {
        CourtButton payments = bodyButton(x, y, w, 25, tr("finance"), () -> request("court_finance", new JsonObject()), true); payments.active = !waiting;
        y += 36; y = authority(x, y, w);
        // Wide layouts put a 308-wide list on the left and the filing form in the remaining width,
        // returning the lower bottom of the two columns; narrow ones stack them 14 pixels apart.
        if (wide()) { int lw = 308; return Math.max(caseList(x, y, lw), fileForm(x + lw + 14, y, w - lw - 14)); }
        return fileForm(x, caseList(x, y, w) + 14, w);
    }

    private int caseList(int x, int y, int w) {
        label(tr("case_register"), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 21;
        field("search", tr("search"), x, y, w - 67, 60);
        // The search box text takes effect only when this button is pressed, which stores it
        // lowercased and rebuilds.
        CourtButton b = bodyButton(x + w - 61, y + 15, 61, 25, tr("search_apply"), () -> { search = draft("search").strip().toLowerCase(Locale.ROOT); rebuild(); }, false); b.active = !waiting;
        y += 51; y = serverPager("cases", x, y, w);
        List<JsonObject> cases = rows(array(data, "cases")); int visible = 0;
        for (JsonObject c : cases) {
            // Case-insensitive substring match against accused name, complainant name and
            // accusation joined with spaces.
            if (!search.isBlank() && !(str(c, "accusedName") + " " + str(c, "complainantName") + " " + str(c, "accusation")).toLowerCase(Locale.ROOT).contains(search)) continue;
            String id = str(c, "id"); Component text = tr("case_entry", str(c, "accusedName"), tr("status_" + str(c, "status").toLowerCase(Locale.ROOT)));
            bodyButton(x, y, w, 32, text, () -> { selectedCase = id; confirmation = ""; rebuild(); }, id.equals(selectedCase)); y += 39; visible++;
        }
        if (visible == 0) y = paragraph(tr("no_cases"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        // The selected case is summarised even when the filter hides its list entry.
        if (!caseFile().isEmpty()) y = caseSummary(x, y + 5, w, caseFile());
        return y;
    }

    private int fileForm(int x, int y, int w) {
        label(tr("file_title"), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 22;
        y = paragraph(tr("file_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 10;
        y = picker("accused", accusedOptions(), selectedPlayer, x, y, w, id -> selectedPlayer = id);
        y = multifield("accusation", tr("accusation"), x, y, w, 800, 76);
        // Filing needs a selected accused; the accusation is sent as typed, up to the box limit of
        // 800 characters.
        CourtButton file = bodyButton(x, y, w, 24, tr("file"), () -> { JsonObject p = new JsonObject(); p.addProperty("accused", selectedPlayer); p.addProperty("accusation", draft("accusation")); request("court_file", p); }, true); file.active = !waiting && !selectedPlayer.isBlank();
        return y + 33;
    }

    private int caseSummary(int x, int y, int w, JsonObject c) {
        // The parchment height is worked out before drawing from the wrapped accusation, 79 plus
        // 12 per line, so three lines give 115.
        int top = y; List<FormattedCharSequence> lines = font.split(Component.literal(str(c, "accusation")), Math.max(1, w - 26)); int height = 79 + lines.size() * 12;
        paintings.add(g -> JusticeTheme.parchment(g, x, top, w, height));
        label(Component.literal(str(c, "accusedName")), x + 12, y + 10, w - 24, JusticeTheme.INK, true);
        label(tr("complainant", str(c, "complainantName")), x + 12, y + 26, w - 24, 0xff736144, false);
        label(tr("filed_at", date(num(c, "openedAt"))), x + 12, y + 41, w - 24, 0xff736144, false);
        // paragraph returns the y after its last line, which places the verdict block below the
        // accusation.
        y = paragraph(Component.literal(str(c, "accusation")), x + 12, y + 60, w - 24, JusticeTheme.INK) + 18;
        if (!str(c, "verdict").isBlank()) {
            label(tr("verdict_record"), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 18;
            y = paragraph(Component.literal(str(c, "verdict")), x + 3, y, w - 6, JusticeTheme.LIGHT) + 12;
        }
        return y;
    }

    private int casePicker(int x, int y, int w) {
        JsonArray choices = new JsonArray();
        for (JsonObject c : rows(array(data, "cases"))) {
            // Display names are resolved to plain strings here, such as the accused name, a dot
            // and the translated status.
            JsonObject p = new JsonObject(); p.addProperty("id", str(c, "id")); p.addProperty("name", str(c, "accusedName") + " · " + tr("status_" + str(c, "status").toLowerCase(Locale.ROOT)).getString()); choices.add(p);
        }
        y = serverPager("cases", x, y, w); return picker("selected_case", choices, selectedCase, x, y, w, id -> selectedCase = id);
    }

    private int evidence(int x, int y, int w) {
        y = casePicker(x, y, w); JsonObject c = caseFile(); if (c.isEmpty()) return paragraph(tr("select_case"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        // Wide layouts split the width into two equal columns with a 14-pixel gap; the returned
        // bottom is the lower of the two.
        if (wide()) { int lw = (w - 14) / 2; return Math.max(evidenceList(x, y, lw, c), evidenceForm(x + lw + 14, y, w - lw - 14, c)); }
        return evidenceForm(x, evidenceList(x, y, w, c) + 14, w, c);
    }

    private int evidenceList(int x, int y, int w, JsonObject c) {
        label(tr("evidence_register"), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 22; List<JsonObject> evidence = rows(array(c, "evidence"));
        if (evidence.isEmpty()) return paragraph(tr("no_evidence"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        for (JsonObject e : evidence) {
            // Each evidence card is 44 high plus 12 per wrapped line of text.
            int top = y, h = 44 + font.split(Component.literal(str(e, "text")), w - 24).size() * 12; paintings.add(g -> JusticeTheme.parchment(g, x, top, w, h));
            label(Component.literal(str(e, "authorName")), x + 11, y + 9, w - 22, JusticeTheme.INK, true);
            label(Component.literal(date(num(e, "at"))), x + 11, y + 24, w - 22, 0xff7d6d51, false);
            paragraph(Component.literal(str(e, "text")), x + 11, y + 41, w - 22, JusticeTheme.INK); y += h + 11;
        }
        return y;
    }

    private int evidenceForm(int x, int y, int w, JsonObject c) {
        label(tr("evidence_title"), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 22;
        y = paragraph(tr("evidence_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 11;
        y = multifield("evidence", tr("evidence_text"), x, y, w, 1200, 88);
        // Submitting evidence needs an OPEN or HEARING case with fewer than
        // CourtLedger.MAX_EVIDENCE entries.
        CourtButton submit = bodyButton(x, y, w, 24, tr("evidence_submit"), () -> { JsonObject p = new JsonObject(); p.addProperty("case", selectedCase); p.addProperty("text", draft("evidence")); request("court_evidence", p); }, true); submit.active = !waiting && unresolved(c) && array(c, "evidence").size() < CourtLedger.MAX_EVIDENCE;
        y += 32; if (!unresolved(c)) y = paragraph(tr("case_resolved"), x + 3, y, w - 6, JusticeTheme.MUTED) + 10;
        return y;
    }
    private static boolean unresolved(JsonObject c) { return str(c, "status").equals("OPEN") || str(c, "status").equals("HEARING"); }

    private int judgment(int x, int y, int w) {
        y = authority(x, y, w); y = casePicker(x, y, w); JsonObject c = caseFile();
        if (c.isEmpty()) return paragraph(tr("select_case"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        if (wide()) { int lw = (w - 14) / 2; return Math.max(judgmentRecord(x, y, lw, c), verdictForm(x + lw + 14, y, w - lw - 14, c)); }
        return verdictForm(x, judgmentRecord(x, y, w, c) + 14, w, c);
    }

    private int judgmentRecord(int x, int y, int w, JsonObject c) {
        y = caseSummary(x, y, w, c) + 10;
        label(tr("hearing_title"), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 21;
        y = paragraph(tr("hearing_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 11;
        if (num(c, "heardAt") > 0) { label(tr("heard_at", date(num(c, "heardAt"))), x + 3, y, w - 6, JusticeTheme.LIGHT, false); y += 21; }
        // The identity button appears only when the snapshot sets identityAvailable.
        if (flag(data, "identityAvailable")) {
            CourtButton inspect = bodyButton(x, y, w, 24, tr("identity"), () -> { JsonObject p = new JsonObject(); p.addProperty("case", selectedCase); request("court_identity", p); }, false);
            inspect.active = !waiting; y += 34;
        }
        CourtButton hear = bodyButton(x, y, w, 24, tr(emergency() ? "emergency_hear" : "hear"), () -> { JsonObject p = new JsonObject(); p.addProperty("case", selectedCase); request("court_hear", p); }, true);
        // Holding a hearing is enabled only for a judge on a case whose status is OPEN.
        hear.active = !waiting && judge() && str(c, "status").equals("OPEN"); return y + 33;
    }

    private int verdictForm(int x, int y, int w, JsonObject c) {
        label(tr("verdict_title"), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 21;
        y = multifield("verdict_reason", tr("verdict_reason"), x, y, w, 800, 76);
        boolean heard = str(c, "status").equals("HEARING");
        CourtButton acquit = bodyButton(x, y, w, 24, tr(emergency() ? "emergency_acquit" : "acquit"), () -> confirm("acquit:" + selectedCase, () -> { JsonObject p = new JsonObject(); p.addProperty("case", selectedCase); p.addProperty("reason", draft("verdict_reason")); request("court_acquit", p); }), false);
        // Acquitting, convicting and fining need HEARING status and a second click on the same
        // button; the armed button shows its confirm label.
        acquit.active = !waiting && judge() && heard; if (confirmation.equals("acquit:" + selectedCase)) acquit.setMessage(tr("confirm_acquit"));
        // Picking a prison clears the cell, so normalize selects the first cell of the new prison.
        y += 35; y = serverPager("prisons", x, y, w); y = picker("prison", array(data, "prisons"), selectedPrison, x, y, w, id -> { selectedPrison = id; selectedCell = ""; normalize(); });
        y = picker("cell", array(prison(), "cells"), selectedCell, x, y, w, id -> selectedCell = id); y = field("minutes", tr("minutes"), x, y, w, 5);
        CourtButton convict = bodyButton(x, y, w, 24, tr(emergency() ? "emergency_convict" : "convict"), () -> confirm("convict:" + selectedCase, () -> {
            // For a conviction the stripped reason is limited to 300 characters here, although the
            // box accepts 800.
            if (draft("verdict_reason").strip().length() > 300) { localError("gui.brivavio.court.convict_reason_limit"); return; }
            // Minutes must parse as an integer from 1 to 43200, which is 30 days; a bad number,
            // including a NumberFormatException from parsing, shows a local error and nothing is
            // sent.
            try { int minutes = Integer.parseInt(draft("minutes").strip()); if (minutes < 1 || minutes > 43200) throw new IllegalArgumentException(); JsonObject p = new JsonObject(); p.addProperty("case", selectedCase); p.addProperty("prison", selectedPrison); p.addProperty("cell", selectedCell); p.addProperty("minutes", minutes); p.addProperty("reason", draft("verdict_reason")); request("court_convict", p); } catch (RuntimeException invalid) { localError("gui.brivavio.minutes_invalid"); }
        }), true); convict.active = !waiting && judge() && heard && !selectedPrison.isBlank() && !selectedCell.isBlank(); if (confirmation.equals("convict:" + selectedCase)) convict.setMessage(tr("confirm_convict"));
        y += 33; y = paragraph(tr(heard ? "verdict_hint" : "hearing_required"), x + 3, y, w - 6, JusticeTheme.MUTED) + 16;
        // The fine amount is sent as the raw string without a check here, and the label depends on
        // the snapshot's currency.
        y = field("fine_amount", tr(str(data, "currency").equals("CHRONICLES") ? "fine_euros" : "fine_emeralds"), x, y, w, 22);
        CourtButton fine = bodyButton(x, y, w, 25, tr("fine"), () -> confirm("fine:" + selectedCase, () -> { JsonObject p = new JsonObject(); p.addProperty("case", selectedCase); p.addProperty("amount", draft("fine_amount")); p.addProperty("reason", draft("verdict_reason")); request("court_fine", p); }), true); fine.active = !waiting && judge() && heard; if (confirmation.equals("fine:" + selectedCase)) fine.setMessage(tr("confirm_fine"));
        return y + 35;
    }

    private int warrants(int x, int y, int w) {
        y = authority(x, y, w);
        // Judges get the issuing form beside or below the list, while others get only the help
        // text.
        if (wide()) { int lw = (w - 14) / 2; return Math.max(warrantList(x, y, lw), judge() ? warrantForm(x + lw + 14, y, w - lw - 14) : warrantHelp(x + lw + 14, y, w - lw - 14)); }
        return judge() ? warrantForm(x, warrantList(x, y, w) + 14, w) : warrantHelp(x, warrantList(x, y, w) + 14, w);
    }

    private int warrantList(int x, int y, int w) {
        label(tr("warrant_register"), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 22; y = serverPager("warrants", x, y, w); List<JsonObject> warrants = rows(array(data, "warrants"));
        if (warrants.isEmpty()) return paragraph(tr("no_warrants"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        for (JsonObject warrant : warrants) { String id = str(warrant, "id"); bodyButton(x, y, w, 31, tr("warrant_entry", str(warrant, "accusedName"), tr("warrant_" + str(warrant, "status").toLowerCase(Locale.ROOT))), () -> { selectedWarrant = id; confirmation = ""; rebuild(); }, id.equals(selectedWarrant)); y += 38; }
        JsonObject warrant = warrant();
        if (!warrant.isEmpty()) {
            y = paperWarrant(x, y + 4, w, warrant, false);
            if (judge()) {
                // Revoking is enabled only for ACTIVE warrants; the label is chosen from
                // confirmation while the button is built.
                CourtButton revoke = bodyButton(x, y, w, 23, tr(confirmation.equals("revoke:" + selectedWarrant) ? "confirm_revoke" : "revoke"), () -> confirm("revoke:" + selectedWarrant, () -> { JsonObject p = new JsonObject(); p.addProperty("warrant", selectedWarrant); request("court_revoke", p); }), false); revoke.active = !waiting && str(warrant,"status").equals("ACTIVE"); y += 31;
                CourtButton copy = bodyButton(x, y, w, 23, tr("copy_warrant"), () -> { JsonObject p = new JsonObject(); p.addProperty("warrant", selectedWarrant); request("court_copy", p); }, false); copy.active = !waiting; y += 31;
            }
        }
        return y;
    }

    private int warrantForm(int x, int y, int w) {
        label(tr("warrant_issue_title"), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 22;
        y = picker("accused", accusedOptions(), selectedPlayer, x, y, w, id -> selectedPlayer = id); y = multifield("warrant_reason", tr("warrant_reason"), x, y, w, 300, 64); y = field("hours", tr("hours"), x, y, w, 3);
        // Hours must be an integer from 1 to 168, which is 7 days; otherwise a local error is
        // shown and no request goes out.
        CourtButton issue = bodyButton(x, y, w, 24, tr(emergency() ? "emergency_issue_warrant" : "issue_warrant"), () -> { try { int hours = Integer.parseInt(draft("hours").strip()); if (hours < 1 || hours > 168) throw new IllegalArgumentException(); JsonObject p = new JsonObject(); p.addProperty("accused", selectedPlayer); p.addProperty("reason", draft("warrant_reason")); p.addProperty("hours", hours); request("court_warrant", p); } catch (RuntimeException invalid) { localError("gui.brivavio.court.hours_invalid"); } }, true); issue.active = !waiting && judge() && !selectedPlayer.isBlank();
        y += 34; return warrantHelp(x, y, w);
    }

    private int warrantHelp(int x, int y, int w) { y = paragraph(tr("warrant_help"), x + 3, y, w - 6, JusticeTheme.MUTED) + 13; return paragraph(tr("warrant_limit"), x + 3, y, w - 6, JusticeTheme.GOLD) + 12; }

    private int document(int x, int y, int w) {
        // The paper is at most 570 wide and centred in the body.
        JsonObject warrant = object(data, "warrant"); int paperWidth = Math.min(w, 570), paperX = x + (w - paperWidth) / 2; int end = paperWarrant(paperX, y, paperWidth, warrant, true);
        end = paragraph(tr(flag(data, "valid") ? "document_valid" : "document_invalid"), paperX + 12, end + 3, paperWidth - 24, flag(data, "valid") ? JusticeTheme.GREEN : JusticeTheme.RED) + 14;
        if (!str(data, "warning").isBlank()) end = paragraph(Component.translatable(str(data, "warning")), paperX + 12, end, paperWidth - 24, JusticeTheme.MUTED) + 12;
        return end;
    }

    private int paperWarrant(int x, int y, int w, JsonObject warrant, boolean full) {
        // The full document starts at 274 high and the list copy at 218, plus 12 per reason line
        // wrapped to the paper width less 36.
        int top = y, h = full ? 274 : 218; int reasonLines = font.split(Component.literal(str(warrant, "reason")), Math.max(1, w - 36)).size(); h += reasonLines * 12;
        int paperH = h; paintings.add(g -> { JusticeTheme.parchment(g, x, top, w, paperH); seal(g, x + w - 36, top + paperH - 37, 12); JusticeTheme.border(g, x + 7, top + 7, w - 14, paperH - 14, 0xffae986d); });
        if (full) { paintings.add(g -> JusticeTheme.scales(g, x + w / 2, top + 31, 1)); centered(tr("document_title"), x + w / 2, y + 54, w - 26, JusticeTheme.INK, true); y += 79; }
        else { label(tr("document_title"), x + 15, y + 12, w - 30, JusticeTheme.INK, true); y += 36; }
        label(tr("document_accused"), x + 16, y, w - 32, 0xff75603f, false); y += 16; label(Component.literal(str(warrant, "accusedName")), x + 16, y, w - 32, JusticeTheme.INK, true); y += 23;
        y = paragraph(Component.literal(str(warrant, "reason")), x + 16, y, w - 32, JusticeTheme.INK) + 15;
        label(tr("document_issued", date(num(warrant, "issuedAt"))), x + 16, y, w - 32, 0xff75603f, false); y += 17;
        label(tr("document_expires", date(num(warrant, "expiresAt"))), x + 16, y, w - 32, 0xff75603f, false); y += 21;
        label(tr("document_author", str(warrant, "authorName")), x + 16, y, w - 32, JusticeTheme.INK, true); y += 16;
        label(tr(str(warrant, "authorityKind").equals("ADMIN_EMERGENCY") ? "document_emergency" : "document_president"), x + 16, y, w - 32, 0xff75603f, false); y += 21;
        label(tr("warrant_" + str(warrant, "status").toLowerCase(Locale.ROOT)), x + 16, y, w - 68, 0xff7d362c, true);
        // Returning the lower of the text bottom and the paper bottom keeps the next element from
        // overlapping either one.
        return Math.max(y + 26, top + paperH) + 12;
    }

    private static void seal(GuiGraphics g, int cx, int cy, int radius) {
        // Fills the disc row by row with half-width floor(sqrt(r*r - yy*yy)); for radius 12 that
        // is 12 at the centre row and 0 at the top and bottom rows.
        for (int yy = -radius; yy <= radius; yy++) { int half = (int) Math.sqrt(radius * radius - yy * yy); g.fill(cx - half, cy + yy, cx + half + 1, cy + yy + 1, 0xff6f2b31); }
        JusticeTheme.diamond(g, cx, cy, 8, 0xff973e3e); g.fill(cx - 1, cy - 6, cx + 2, cy + 6, 0xffe3b977); g.fill(cx - 6, cy - 3, cx + 7, cy - 1, 0xffe3b977); g.fill(cx - 5, cy + 5, cx + 6, cy + 7, 0xffe3b977);
        for (int side : new int[] { -1, 1 }) { int xx = cx + side * 4; g.fill(xx, cy - 1, xx + 1, cy + 3, 0xffe3b977); g.fill(xx - 2, cy + 2, xx + 3, cy + 3, 0xffe3b977); }
    }

    private int serverPager(String kind, int x, int y, int w) {
        // The page index is zero-based and comes from pages.<kind>; with fewer than two pages no
        // pager is drawn and y is returned unchanged.
        JsonObject page = object(object(data, "pages"), kind); int index = (int) num(page, "index"), total = Math.max(1, (int) num(page, "total")); if (total < 2) return y;
        // Arrows ask the server for another page; nothing is paged on the client.
        CourtButton prev = bodyButton(x, y, 29, 20, Component.literal("‹«"), () -> page(kind, index - 1), false); prev.active = !waiting && index > 0;
        centered(tr("server_page", index + 1, total), x + w / 2, y + 6, w - 70, JusticeTheme.GOLD, false);
        CourtButton next = bodyButton(x + w - 29, y, 29, 20, Component.literal("»›"), () -> page(kind, index + 1), false); next.active = !waiting && index + 1 < total; return y + 29;
    }
    private void page(String kind, int index) { confirmation = ""; JsonObject p = new JsonObject(); p.addProperty("kind", kind); p.addProperty("index", index); request("court_page", p); }

    /**
     * The left arrow steps back and both the name button and the right arrow step forward,
     * wrapping with floorMod. With three options at index 0, back gives floorMod(-1, 3) = 2; with
     * no selection the index is -1, so forward gives option 0 and back gives option 1. The buttons
     * are disabled on an empty list, which keeps options.get from running on it.
     */
    private int picker(String key, JsonArray choices, String selected, int x, int y, int w, Consumer<String> select) {
        label(tr(key), x + 3, y, w - 6, JusticeTheme.MUTED, false); y += 15; List<JsonObject> options = rows(choices); int current = -1; for (int i = 0; i < options.size(); i++) if (str(options.get(i), "id").equals(selected)) current = i; int index = current;
        String name = current < 0 ? tr("none").getString() : str(options.get(current), "name"); CourtButton prev = bodyButton(x, y, 24, 22, Component.literal("‹"), () -> { select.accept(str(options.get(Math.floorMod(index - 1, options.size())), "id")); confirmation = ""; rebuild(); }, false); prev.active = !waiting && !options.isEmpty();
        CourtButton mid = bodyButton(x + 28, y, w - 56, 22, Component.literal(name), () -> { select.accept(str(options.get(Math.floorMod(index + 1, options.size())), "id")); confirmation = ""; rebuild(); }, true); mid.active = !waiting && !options.isEmpty(); mid.setTooltip(Tooltip.create(Component.literal(name)));
        CourtButton next = bodyButton(x + w - 24, y, 24, 22, Component.literal("›"), () -> { select.accept(str(options.get(Math.floorMod(index + 1, options.size())), "id")); confirmation = ""; rebuild(); }, false); next.active = !waiting && !options.isEmpty(); return y + 32;
    }

    private int field(String key, Component title, int x, int y, int w, int max) {
        // The borderless box sits 6 pixels inside a painted 25-high panel and starts from the
        // saved draft; it is registered with y + 6 so it scrolls with its panel.
        label(title, x + 3, y, w - 6, JusticeTheme.MUTED, false); y += 15; EditBox box = new EditBox(font, x + 6, y + 6, w - 12, 19, title); box.setMaxLength(max); box.setValue(draft(key)); box.setBordered(false); box.setTextColor(JusticeTheme.LIGHT); box.setTooltip(Tooltip.create(title));
        int top = y; paintings.add(g -> JusticeTheme.panel(g, x, top, w, 25)); inputs.put(key, box); addRenderableWidget(box); bodyWidgets.add(new BodyWidget(box, y + 6)); return y + 33;
    }

    private int multifield(String key, Component title, int x, int y, int w, int max, int h) {
        label(title, x + 3, y, w - 6, JusticeTheme.MUTED, false); y += 15; MultiLineEditBox box = new MultiLineEditBox(font, x, y, w, h, Component.empty(), title); box.setCharacterLimit(max); box.setValue(draft(key)); box.setTooltip(Tooltip.create(title)); multiline.put(key, box); addRenderableWidget(box); bodyWidgets.add(new BodyWidget(box, y)); return y + h + 11;
    }

    /**
     * The first click arms the key and rebuilds to show the confirm label, and a second click on
     * the same key disarms it and runs the action; clicking another confirm button re-arms to that
     * button's key instead.
     */
    private void confirm(String key, Runnable action) { if (confirmation.equals(key)) { confirmation = ""; action.run(); } else { confirmation = key; rebuild(); } }
    /**
     * Reports a client-side check failure in the footer without sending anything.
     */
    private void localError(String key) { notice = key; error = true; rebuild(); }
    private void request(String op, JsonObject payload) {
        // While a request is pending, a new one goes out only if the pending one is a refresh and
        // the new one is not. Refresh, paging and close carry no nonce or version, and every other
        // operation sends the snapshot's nonce and version.
        if (waiting && (!refreshing || op.equals("court_refresh"))) return; remember(); if (!List.of("court_refresh", "court_page", "court_close").contains(op)) { payload.addProperty("nonce", str(data, "nonce")); payload.addProperty("version", num(data, "version")); }
        // A refresh does not rebuild, so an automatic refresh never takes focus from a box. Other
        // requests rebuild so their buttons show the disabled waiting state, and go out over a
        // pending refresh.
        waiting = true; refreshing = op.equals("court_refresh"); waitTicks = 0; JusticeNetwork.request(op, payload); if (!op.equals("court_refresh")) rebuild();
    }

    /**
     * The session is closed and court_close is sent before the screen itself closes.
     */
    @Override public void onClose() { JusticeClientSessions.close(data); JusticeNetwork.request("court_close", new JsonObject()); super.onClose(); }

    private void label(Component text, int x, int y, int w, int color, boolean bold) { paintings.add(g -> g.drawString(font, JusticeTheme.fit(font, text, Math.max(1, w), bold), x, y, color, false)); }
    private void centered(Component text, int x, int y, int w, int color, boolean bold) { paintings.add(g -> { Component fitted = JusticeTheme.fit(font, text, Math.max(1, w), bold); g.drawString(font, fitted, x - font.width(fitted) / 2, y, color, false); }); }
    /**
     * yy holds each line's own y for its lambda because y keeps changing in the loop; lines are 12
     * pixels apart.
     */
    private int paragraph(Component text, int x, int y, int w, int color) { for (FormattedCharSequence line : font.split(text, Math.max(1, w))) { int yy = y; paintings.add(g -> g.drawString(font, line, x, yy, color, false)); y += 12; } return y; }
    /**
     * Formats epoch milliseconds in the system time zone, and a formatting failure shows a dash.
     */
    private static String date(long epoch) { try { return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(epoch)); } catch (RuntimeException invalid) { return "—"; } }

    private CourtButton button(int x, int y, int w, int h, Component text, Runnable action, boolean selected, boolean body) {
        // Every button saves drafts before its action runs, because most actions rebuild and would
        // otherwise lose typed text.
        CourtButton b = addRenderableWidget(new CourtButton(x, y, w, h, text, () -> { remember(); action.run(); }, selected)); if (body) bodyWidgets.add(new BodyWidget(b, y)); return b;
    }
    private CourtButton bodyButton(int x, int y, int w, int h, Component text, Runnable action, boolean selected) { return button(x, y, w, h, text, action, selected, true); }
    /**
     * For 500 pixels of content in a 300-high viewport the limit is 200.
     */
    private int maximumScroll() { return Math.max(0, contentHeight - (bodyBottom - bodyTop)); }
    /**
     * A widget is shown only while it lies entirely inside the viewport, and a hidden one loses
     * focus so typing cannot go into an invisible box.
     */
    private void positionWidgets() { for (BodyWidget e : bodyWidgets) { AbstractWidget w = e.widget(); w.setY(e.y() - scroll); w.visible = w.getY() >= bodyTop && w.getY() + w.getHeight() <= bodyBottom; if (!w.visible) w.setFocused(false); } }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // A multi-line box under the cursor scrolls its own text first; otherwise a wheel step
        // inside the body moves 27 pixels, with a negative vertical amount scrolling down.
        for (MultiLineEditBox box : multiline.values()) if (box.visible && box.isMouseOver(mouseX, mouseY) && box.mouseScrolled(mouseX, mouseY, horizontal, vertical)) return true;
        if (mouseX >= px && mouseX < px + pw && mouseY >= bodyTop && mouseY < bodyBottom) { scroll = Math.clamp(scroll - (int) Math.round(vertical * 27), 0, maximumScroll()); positionWidgets(); return true; }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }
    /**
     * Key 267 pages down and 266 pages up by the viewport height less 25, at least 40 pixels, so a
     * 300-high viewport moves 275; while a box has focus the keys go to the default handling.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) { if ((key != 266 && key != 267) || editing()) return super.keyPressed(key, scan, modifiers); scroll = Math.clamp(scroll + (key == 267 ? 1 : -1) * Math.max(40, bodyBottom - bodyTop - 25), 0, maximumScroll()); positionWidgets(); return true; }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, 0xa00f0c10); JusticeTheme.frame(g, px, py, pw, ph);
        int titleY = py + (shortScreen() ? 17 : 18); JusticeTheme.scales(g, px + 33, py + (shortScreen() ? 23 : 30), 1);
        g.drawString(font, JusticeTheme.fit(font, tr(document() ? "document_title" : "title"), pw - 92, true), px + 58, titleY, JusticeTheme.GOLD, false);
        if (!shortScreen()) g.drawString(font, JusticeTheme.fit(font, tr(document() ? "document_subtitle" : "subtitle"), pw - 81, false), px + 58, py + 33, JusticeTheme.MUTED, false);
        // Body paintings are drawn translated up by scroll and clipped to the viewport, and
        // super.render then draws the widgets, which positionWidgets has already moved.
        g.fill(px + 14, bodyTop - 3, px + pw - 14, bodyBottom + 3, 0x331f1723); g.enableScissor(px + 14, bodyTop, px + pw - 14, bodyBottom); g.pose().pushPose(); g.pose().translate(0, -scroll, 0); for (Consumer<GuiGraphics> p : paintings) p.accept(g); g.pose().popPose(); g.disableScissor(); super.render(g, mouseX, mouseY, partial);
        // Thumb length is track squared over the larger of track and content, at least 17; a 300
        // track with 600 of content gives 150, moved by scroll * 150 / 300.
        if (maximumScroll() > 0) { int track = bodyBottom - bodyTop, thumb = Math.max(17, track * track / Math.max(track, contentHeight)), pos = scroll * (track - thumb) / Math.max(1, maximumScroll()); g.fill(px + pw - 12, bodyTop, px + pw - 10, bodyBottom, 0xff171c19); g.fill(px + pw - 12, bodyTop + pos, px + pw - 10, bodyTop + pos + thumb, JusticeTheme.GOLD); }
        // The footer shows the waiting text first, then the notice, then a default hint; its width
        // leaves room for the close and refresh buttons, or only the close button in document
        // mode.
        int nw = pw - (document() ? 112 : 193); Component text = waiting ? tr("waiting") : notice.isBlank() ? tr(document() ? "document_readonly" : "physical_only") : Component.translatable(notice);
        g.drawString(font, JusticeTheme.fit(font, text, nw, false), px + 17, py + ph - 22, error ? JusticeTheme.RED : JusticeTheme.MUTED, false);
        // The full text appears as a tooltip only when it is wider than the footer space.
        if (mouseX >= px + 17 && mouseX < px + 17 + nw && mouseY >= py + ph - 28 && mouseY < py + ph - 8 && font.width(text) > nw) g.renderTooltip(font, font.split(text, Math.min(300, pw - 28)), mouseX, mouseY);
    }

    private static final class CourtButton extends AbstractButton {
        private final Runnable action; private final boolean selected;
        private CourtButton(int x, int y, int w, int h, Component text, Runnable action, boolean selected) { super(x, y, w, h, text); this.action = action; this.selected = selected; setTooltip(Tooltip.create(text)); }
        /**
         * An inactive button ignores presses, so disabled actions cannot run from the keyboard
         * either.
         */
        @Override public void onPress() { if (active) action.run(); }
        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
            // The edge colour checks inactive first, then selected, then hover, so a disabled
            // selected button still looks disabled.
            int x = getX(), y = getY(); boolean hover = isHoveredOrFocused(); int edge = !active ? 0xff5b5652 : selected ? JusticeTheme.GOLD : hover ? 0xffd5bf8a : 0xff81775f;
            g.fill(x, y, x + width, y + height, 0xff191518); g.fill(x + 1, y + 1, x + width - 1, y + height - 1, !active ? 0xff302a2a : hover ? 0xff624047 : selected ? 0xff51343d : 0xff382c31); JusticeTheme.border(g, x, y, width, height, edge); g.fill(x + 2, y + 2, x + width - 2, y + 3, 0x335b6c53);
            if (selected) { JusticeTheme.diamond(g, x + 6, y + height / 2, 1, edge); JusticeTheme.diamond(g, x + width - 7, y + height / 2, 1, edge); }
            // Selected buttons fit their text to 18 pixels less than the width instead of 10,
            // leaving room for the two diamonds.
            Font font = Minecraft.getInstance().font; Component text = JusticeTheme.fit(font, getMessage(), Math.max(1, width - (selected ? 18 : 10)), selected);
            g.drawString(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2, !active ? 0xff867a75 : selected ? JusticeTheme.LIGHT : JusticeTheme.MUTED, false);
        }
        @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
    }
}
