/*
 * Shows a prisoner's work state from a JSON snapshot and sends the player's actions back over
 * JusticeNetwork. receive parses the snapshot, then on the client thread opens the screen, updates
 * the open one through accept, or closes it. Each init builds the active tab in two forms: drawing
 * callbacks in content coordinates, replayed by render under a scissor and shifted by scroll, and
 * widgets moved by positionWidgets. Every action goes through request, which sets waiting until
 * the next snapshot or a timeout in tick. Typed text is copied into drafts before widgets are
 * rebuilt.
 */
package pt.brivavio.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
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
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import pt.brivavio.network.JusticeNetwork;

/** Prisoner-work interface. */
public final class WorkScreen extends Screen {
    /**
     * ZONES and RULES are offered only when the snapshot's admin flag is set; accept moves a
     * non-admin off them.
     */
    private enum Tab { TASKS, PROGRESS, ZONES, RULES, HISTORY }
    /**
     * y is the widget's unscrolled content position, so positionWidgets can subtract scroll from
     * it again after each scroll change.
     */
    private record BodyWidget(AbstractWidget widget, int y) {}

    /**
     * The constructor stores a deep copy, while accept stores the received object itself; every
     * tab reads its values from here on each rebuild.
     */
    private JsonObject data;
    private Tab tab = Tab.TASKS;
    /**
     * selectedZone and selectedPrison hold row ids that normalize resets when they vanish;
     * confirmation holds "cancel" while the cancel button waits for its second press.
     */
    private String selectedZone = "", selectedPrison = "", zoneType = "MINE", policyKind = "MINING", confirmation = "";
    /**
     * Filled during init and cleared at the start of each init, so it always matches the current
     * widgets; render replays it every frame.
     */
    private final List<Consumer<GuiGraphics>> paintings = new ArrayList<>();
    private final List<BodyWidget> bodyWidgets = new ArrayList<>();
    /**
     * Holds the current edit boxes by draft key and is rebuilt on every init; drafts outlives
     * rebuilds and is the source each new box is filled from.
     */
    private final Map<String, EditBox> inputs = new HashMap<>();
    private final Map<String, String> drafts = new HashMap<>();
    /**
     * px, py, pw and ph are the panel rectangle; bodyTop and bodyBottom bound the scrolling
     * viewport; contentHeight is the height of the tab's built content.
     */
    private int px, py, pw, ph, bodyTop, bodyBottom, scroll, contentHeight, waitTicks, ticks;
    /**
     * waiting is true from a request until the next snapshot or the 200-tick timeout; refreshing
     * tells request whether the pending call was only a refresh.
     */
    private boolean waiting, refreshing, error;
    private String notice = "";

    public WorkScreen(JsonObject snapshot) {
        super(tr("title")); data = snapshot.deepCopy();
        // A snapshot taken away from the board station opens on the progress tab instead of the
        // task list.
        if (!str(data, "station").equals("BOARD")) tab = Tab.PROGRESS;
        // policyDraft fills the rule fields before the first init builds them.
        normalize(); policyDraft(); notice();
    }

    /**
     * Returns a copy so callers cannot change the screen's snapshot.
     */
    public JsonObject currentState() { return data.deepCopy(); }

    public static void receive(String json) {
        // Null input and input longer than 524288 characters are ignored, as is any text that does
        // not parse to a JSON object.
        if (json == null || json.length() > 524288) return;
        JsonObject snapshot;
        try { snapshot = JsonParser.parseString(json).getAsJsonObject(); } catch (RuntimeException bad) { return; }
        Minecraft mc = Minecraft.getInstance();
        // Parsing runs on the calling thread; all screen changes are deferred to the client
        // thread.
        mc.execute(() -> {
            // A snapshot without a true open flag only closes this kind of screen and leaves any
            // other screen in place.
            if (!flag(snapshot, "open")) { if (mc.screen instanceof WorkScreen) mc.setScreen(null); return; }
            // No screen is opened or updated while there is no level or player.
            if (mc.level == null || mc.player == null) return;
            if (mc.screen instanceof WorkScreen current) current.accept(snapshot);
            else mc.setScreen(new WorkScreen(snapshot));
        });
    }

    private void accept(JsonObject snapshot) {
        // Widgets are kept only while the player is typing, nothing is pending, the admin flag and
        // nonce match the old snapshot, and there is no error; any other snapshot rebuilds the
        // screen.
        boolean preserveInputs = !waiting && inputs.values().stream().anyMatch(AbstractWidget::isFocused)
            && admin() == flag(snapshot, "admin") && str(data, "nonce").equals(str(snapshot, "nonce"))
            && str(snapshot, "error").isEmpty();
        // remember runs before data is replaced so text in the old boxes survives the rebuild;
        // clearing waiting here re-enables the action buttons.
        remember(); data = snapshot; waiting = false; waitTicks = 0; normalize(); notice();
        if (!admin() && (tab == Tab.ZONES || tab == Tab.RULES)) tab = Tab.PROGRESS;
        if (!preserveInputs) rebuild();
    }

    private boolean admin() { return flag(data, "admin"); }
    private JsonObject job() { return object(data, "job"); }
    private JsonObject self() { return object(data, "self"); }
    private JsonObject rules() { return object(data, "rules"); }
    private JsonObject zone() { return find(array(data, "zones"), selectedZone); }
    /**
     * A selected id missing from the new list falls back to the first row's id, or to an empty
     * string when the list is empty.
     */
    private void normalize() {
        if (find(array(data, "zones"), selectedZone).isEmpty()) selectedZone = first(array(data, "zones"));
        if (find(array(data, "prisons"), selectedPrison).isEmpty()) selectedPrison = first(array(data, "prisons"));
    }
    private static String first(JsonArray array) { return array.isEmpty() ? "" : str(array.get(0).getAsJsonObject(), "id"); }
    /**
     * A non-blank error takes priority and marks the footer red; otherwise the message is shown in
     * the normal color.
     */
    private void notice() { notice = str(data, "error"); error = !notice.isBlank(); if (!error) notice = str(data, "message"); }

    private static Component tr(String key, Object... args) { return Component.translatable("gui.brivavio.work." + key, args); }
    /**
     * A missing key, JSON null, or a value Gson cannot read as a string gives an empty string.
     */
    private static String str(JsonObject o, String k) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
        catch (RuntimeException bad) { return ""; }
    }
    /**
     * A missing or non-numeric value reads as 0, so counts and times default to zero.
     */
    private static long num(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsLong() : 0L; }
        catch (RuntimeException bad) { return 0L; }
    }
    private static boolean flag(JsonObject o, String k) {
        try { return o.has(k) && o.get(k).getAsBoolean(); }
        catch (RuntimeException bad) { return false; }
    }
    /**
     * A missing or wrongly typed member gives a new empty object that is not attached to data.
     */
    private static JsonObject object(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject(); }
    private static JsonArray array(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }
    /**
     * Elements that are not objects are skipped, so later code can read fields without type
     * checks.
     */
    private static List<JsonObject> rows(JsonArray array) { List<JsonObject> rows = new ArrayList<>(); for (JsonElement e : array) if (e.isJsonObject()) rows.add(e.getAsJsonObject()); return rows; }
    /**
     * Returns an empty object when no row matches; callers test isEmpty instead of null.
     */
    private static JsonObject find(JsonArray rows, String id) { for (JsonObject row : rows(rows)) if (str(row, "id").equals(id)) return row; return new JsonObject(); }
    private static Component kind(String key) { return tr("kind_" + key.toLowerCase(Locale.ROOT)); }
    private static Component type(String key) { return tr("zone_" + key.toLowerCase(Locale.ROOT)); }
    /**
     * taskList shows a rule only when this maps its kind to the selected zone's type; both
     * CARPENTRY and SMITHING map to WORKSHOP, and an unknown kind maps to an empty string.
     */
    private static String zoneFor(String kind) {
        return switch (kind) {
            case "MINING" -> "MINE"; case "FARMING" -> "FARM"; case "CARPENTRY", "SMITHING" -> "WORKSHOP";
            case "CLEANING" -> "YARD"; case "TRANSPORT" -> "WAREHOUSE"; default -> "";
        };
    }
    /**
     * Copies each live box's text into drafts under the same key; it runs before every rebuild and
     * before every button action.
     */
    private void remember() { inputs.forEach((key, box) -> drafts.put(key, box.getValue())); }
    private String draft(String key) { return drafts.getOrDefault(key, ""); }
    private void policyDraft() {
        // If several rules share the kind, the last one wins; if none match, the quantity and
        // minutes drafts keep their previous text.
        for (JsonObject r : rows(array(rules(), "tasks"))) if (str(r, "kind").equals(policyKind)) {
            drafts.put("quantity", Long.toString(num(r, "quantity")));
            // Ticks are shown as whole minutes at 1200 ticks each, rounded down and at least 1;
            // for example 3000 ticks gives 2.
            drafts.put("minutes", Long.toString(Math.max(1L, num(r, "reductionTicks") / 1_200L)));
        }
        drafts.put("percent", Long.toString(num(rules(), "maximumPercent")));
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty because render paints its own full-screen dim before the frame.
     */
    @Override public void renderBackground(GuiGraphics g, int x, int y, float partial) {}
    @Override public void tick() {
        ticks++;
        // After more than 200 ticks without a reply, the screen stops waiting, puts a translation
        // key into notice as an error, and rebuilds so the buttons work again.
        if (waiting && ++waitTicks > 200) { waiting = false; notice = "gui.brivavio.connection_wait"; error = true; remember(); rebuild(); }
        // Refreshes every 100 ticks, but not while a request is pending or while a text box has
        // focus.
        if (ticks % 100 == 0 && !waiting && inputs.values().stream().noneMatch(AbstractWidget::isFocused)) request("work_refresh", new JsonObject());
        super.tick();
    }

    @Override protected void init() {
        paintings.clear(); bodyWidgets.clear(); inputs.clear();
        // The panel is at most 810 by 436 and keeps at least 6 pixels of margin on each side of
        // smaller windows.
        pw = Math.min(810, width - 12); ph = Math.min(436, height - 12);
        px = (width - pw) / 2; py = (height - ph) / 2;
        // Short panels (under 300 pixels) move the tab row up because render then leaves out the
        // subtitle.
        int ty = py + (ph < 300 ? 38 : 58);
        List<Tab> tabs = admin() ? List.of(Tab.TASKS, Tab.PROGRESS, Tab.ZONES, Tab.RULES, Tab.HISTORY)
            : List.of(Tab.TASKS, Tab.PROGRESS, Tab.HISTORY);
        // Tabs share the inner width minus 4-pixel gaps; for example, 810 wide with five tabs
        // gives (810 - 34 - 16) / 5 = 152 each.
        int tw = (pw - 34 - ((tabs.size() - 1) * 4)) / tabs.size();
        for (int i = 0; i < tabs.size(); i++) { Tab t = tabs.get(i);
            // Switching tabs resets the scroll position and any pending cancel confirmation.
            button(px + 17 + i * (tw + 4), ty, tw, 20, tr(t.name().toLowerCase(Locale.ROOT)), () -> { tab = t; scroll = 0; confirmation = ""; rebuild(); }, t == tab, false); }
        bodyTop = ty + 28; bodyBottom = py + ph - 40;
        int x = px + 17, y = bodyTop, w = pw - 34;
        // Each builder returns the y just below its last element, so subtracting the starting y
        // gives the content height.
        contentHeight = switch (tab) {
            case TASKS -> tasks(x, y, w); case PROGRESS -> progress(x, y, w); case ZONES -> zones(x, y, w);
            case RULES -> policy(x, y, w); case HISTORY -> history(x, y, w);
        } - y;
        // Scroll is clamped again because the rebuilt content may be shorter than before.
        scroll = Math.clamp(scroll, 0, maximumScroll()); positionWidgets();
        // Close and refresh are not body widgets, so they stay fixed in the footer while the body
        // scrolls.
        button(px + pw - 91, py + ph - 28, 74, 19, net.minecraft.network.chat.Component.translatable("gui.brivavio.close"), this::onClose, false, false);
        button(px + pw - 172, py + ph - 28, 75, 19, net.minecraft.network.chat.Component.translatable("gui.brivavio.refresh"), () -> request("work_refresh", new JsonObject()), false, false);
    }

    /**
     * Removes every widget and runs init again, so all labels and button states are rebuilt from
     * data and drafts.
     */
    private void rebuild() { clearWidgets(); init(); }

    private int tasks(int x, int y, int w) {
        y = paragraph(tr("tasks_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        y = pager(x, y, w); List<JsonObject> zones = rows(array(data, "zones"));
        if (zones.isEmpty()) return paragraph(tr("no_zones"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        // From 640 pixels wide, zones sit in a 280-pixel left column beside the tasks, and the
        // content height is the taller of the two columns.
        if (w >= 640) { int lw = 280; return Math.max(zoneList(x, y, lw), taskList(x + lw + 14, y, w - lw - 14)); }
        y = zoneList(x, y, w) + 15; return taskList(x, y, w);
    }

    private int zoneList(int x, int y, int w) {
        label(tr("available_zones"), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 22;
        for (JsonObject z : rows(array(data, "zones"))) { String id = str(z, "id");
            // Choosing a zone drops any pending cancel confirmation and rebuilds to show that
            // zone's tasks.
            bodyButton(x, y, w, 31, Component.literal(str(z, "name")), () -> { selectedZone = id; confirmation = ""; rebuild(); }, id.equals(selectedZone));
            y += 38; }
        return y;
    }

    private int taskList(int x, int y, int w) {
        // With no selected zone, no task cards are drawn and the cap hint is skipped as well.
        JsonObject zone = zone(); if (zone.isEmpty()) return y;
        label(type(str(zone, "type")), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 24;
        for (JsonObject rule : rows(array(rules(), "tasks"))) { String kind = str(rule, "kind");
            if (!zoneFor(kind).equals(str(zone, "type"))) continue;
            // The card panel is 76 pixels tall; the accept button is placed just below it at y +
            // 78.
            int top = y; paintings.add((GuiGraphics g) -> JusticeTheme.panel(g, x, top, w, 76));
            label(kind(kind), x + 12, y + 9, w - 24, JusticeTheme.LIGHT, true);
            label(tr("objective", num(rule, "quantity")), x + 12, y + 26, w - 24, JusticeTheme.MUTED, false);
            label(tr("reward", time(num(rule, "reductionTicks"), true)), x + 12, y + 42, w - 24, JusticeTheme.GREEN, false);
            WorkButton accept = bodyButton(x + 8, y + 78, w - 16, 24, tr("accept"), () -> { JsonObject p = new JsonObject(); p.addProperty("zone", selectedZone); p.addProperty("kind", kind); request("work_accept", p); }, true);
            // Accept works only at the board station, with canWork set, no current job, and no
            // pending request.
            accept.active = !waiting && flag(data, "canWork") && job().isEmpty() && str(data, "station").equals("BOARD");
            // Each card takes 113 pixels, followed by a kind-specific hint paragraph.
            y += 113; y = paragraph(tr("hint_" + kind.toLowerCase(Locale.ROOT)), x + 4, y, w - 8, JusticeTheme.MUTED) + 17; }
        return paragraph(tr("cap_hint", num(rules(), "maximumPercent")), x + 3, y, w - 6, JusticeTheme.GOLD) + 12;
    }

    private int progress(int x, int y, int w) {
        if (self().isEmpty()) return paragraph(tr("no_sentence"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        JsonObject self = self(); int cw = (w - 9) / 2;
        stat(x, y, cw, tr("original"), time(num(self, "originalTicks"), true));
        stat(x + cw + 9, y, w - cw - 9, tr("served"), time(num(self, "servedTicks"), false));
        y += 56; stat(x, y, cw, tr("reduced"), time(num(self, "reductionTicks"), true));
        // Remaining time is original minus served minus reduced, floored at zero; for example
        // 72000 - 24000 - 12000 = 36000 ticks, shown as 0:30:00.
        stat(x + cw + 9, y, w - cw - 9, tr("remaining"), time(Math.max(0, num(self, "originalTicks") - num(self, "servedTicks") - num(self, "reductionTicks")), true));
        y += 69; JsonObject j = job(); if (j.isEmpty()) return paragraph(tr("no_job"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        label(kind(str(j, "kind")), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 23;
        // The goal is raised to at least 1 before dividing so a zero quantity cannot divide by
        // zero; bar also clamps the fraction.
        long goal = num(j, "quantity"), output = num(j, "output"); bar(x, y, w, (double) output / Math.max(1, goal), tr("job_progress", output, goal)); y += 40;
        if (num(j, "raw") > 0 || num(j, "fuel") > 0) { y = paragraph(tr("raw_supplies", num(j, "raw"), num(j, "fuel")), x + 3, y, w - 6, JusticeTheme.MUTED) + 12; }
        y = paragraph(tr("sealed_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        // Drawn only while processingTotal is positive, which also guards the division; the bar
        // fills with the completed share.
        if (num(data, "processingTotal") > 0) { bar(x, y, w, 1.0 - (double) num(data, "processingRemaining") / num(data, "processingTotal"), tr("producing", time(num(data, "processingRemaining"), true))); y += 40; }
        // Produce needs the workshop station, no processing in progress, some raw supply, and
        // output still below the goal.
        String station = str(data, "station"); if (station.equals("WORKSHOP")) { WorkButton b = bodyButton(x, y, w, 25, tr("produce"), () -> request("work_produce", new JsonObject()), true); b.active = !waiting && num(data, "processingRemaining") == 0 && num(j, "raw") > 0 && output < goal; y += 34; }
        // The label reads pickup while the job's route is empty and unload after that; the button
        // is enabled only for transport jobs whose route has fewer than two entries.
        if (station.equals("WAREHOUSE")) { WorkButton b = bodyButton(x, y, w, 25, tr(array(j, "route").isEmpty() ? "pickup" : "unload"), () -> request("work_cargo", new JsonObject()), true); b.active = !waiting && str(j, "kind").equals("TRANSPORT") && array(j, "route").size() < 2; y += 34; }
        // Delivery needs output exactly equal to the goal and the bundle flag; away from the
        // delivery station a hint is shown instead.
        if (station.equals("DELIVERY")) { WorkButton b = bodyButton(x, y, w, 27, tr("deliver"), () -> request("work_deliver", new JsonObject()), true); b.active = !waiting && output == goal && flag(data, "bundle"); y += 36; }
        else { y = paragraph(tr("find_delivery"), x + 3, y, w - 6, JusticeTheme.GOLD) + 12; }
        // Recover is enabled only while the snapshot reports no bundle.
        WorkButton recover = bodyButton(x, y, w, 23, tr("recover"), () -> request("work_recover", new JsonObject()), false); recover.active = !waiting && !flag(data, "bundle"); y += 32;
        // The first press only sets confirmation and rebuilds to relabel the button; the second
        // press clears it and sends the cancel.
        WorkButton cancel = bodyButton(x, y, w, 23, tr(confirmation.equals("cancel") ? "confirm_cancel" : "cancel"), () -> { if (confirmation.equals("cancel")) { confirmation = ""; request("work_cancel", new JsonObject()); } else { confirmation = "cancel"; rebuild(); } }, false); cancel.active = !waiting; y += 36;
        if (!array(data, "hints").isEmpty()) { label(tr("resource_hints"), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 21;
            // Each hint lists the block position followed by the translated resource name.
            for (JsonObject n : rows(array(data, "hints"))) { JsonObject at = object(n, "position"); label(Component.literal(num(at, "x") + ", " + num(at, "y") + ", " + num(at, "z") + " · " + tr("resource_" + str(n, "resource").toLowerCase(Locale.ROOT)).getString()), x + 3, y, w - 6, JusticeTheme.MUTED, false); y += 17; } }
        return y + 12;
    }

    /**
     * A 47-pixel panel with a muted title and a bold gold value below it.
     */
    private void stat(int x, int y, int w, Component title, String value) { paintings.add((GuiGraphics g) -> JusticeTheme.panel(g, x, y, w, 47)); label(title, x + 10, y + 8, w - 20, JusticeTheme.MUTED, false); label(Component.literal(value), x + 10, y + 26, w - 20, JusticeTheme.GOLD, true); }
    /**
     * The filled width is (w - 6) times the clamped fraction; for example w = 406 and 0.5 fill 200
     * pixels.
     */
    private void bar(int x, int y, int w, double fraction, Component text) { double f = Math.clamp(fraction, 0.0, 1.0); paintings.add((GuiGraphics g) -> { JusticeTheme.panel(g, x, y, w, 28); g.fill(x + 3, y + 3, x + 3 + (int) ((w - 6) * f), y + 25, 0xFF3F5D44); g.fill(x + 4, y + 4, x + 3 + (int) ((w - 6) * f), y + 5, 0xFF8C9961); }); centered(text, x + w / 2, y + 10, w - 20, JusticeTheme.LIGHT, true); }

    private int zones(int x, int y, int w) {
        y = paragraph(tr("zone_setup_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        // The picker changes only the local selection; nothing is sent until a create button is
        // pressed.
        y = picker("prison", array(data, "prisons"), selectedPrison, x, y, w, id -> selectedPrison = id);
        y = field("zone_name", tr("zone_name"), x, y, w, 48);
        y = cycle(tr("zone_type"), List.of("MINE", "FARM", "WORKSHOP", "WAREHOUSE", "YARD"), zoneType, x, y, w, id -> { zoneType = id; rebuild(); }, true);
        JsonObject selection = object(data, "selection");
        if (selection.isEmpty()) y = paragraph(tr("select_corners"), x + 3, y, w - 6, JusticeTheme.RED) + 12;
        else y = paragraph(tr("selection", coordinates(object(selection, "min")), coordinates(object(selection, "max"))), x + 3, y, w - 6, JusticeTheme.GREEN) + 12;
        // draft reads the name typed just now, because the button wrapper runs remember before
        // this action.
        WorkButton save = bodyButton(x, y, w, 25, tr("create_zone"), () -> { JsonObject p = new JsonObject(); p.addProperty("prison", selectedPrison); p.addProperty("name", draft("zone_name")); p.addProperty("type", zoneType); request("work_zone", p); }, true);
        // Creating a zone needs a chosen prison, a corner selection in the snapshot, and the board
        // station.
        save.active = !waiting && !selectedPrison.isBlank() && !selection.isEmpty() && str(data, "station").equals("BOARD"); y += 39;
        y = pager(x, y, w);
        y = picker("selected_zone", array(data, "zones"), selectedZone, x, y, w, id -> selectedZone = id);
        // zone() looks up the row again on each call, so both counts come from the same selected
        // row.
        if (!zone().isEmpty()) y = paragraph(tr("resources", num(zone(), "readyNodes"), num(zone(), "spentNodes")), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        WorkButton commission = bodyButton(x, y, w, 25, tr("commission"), () -> { JsonObject p = new JsonObject(); p.addProperty("zone", selectedZone); request("work_commission", p); }, true);
        commission.active = !waiting && !selectedZone.isBlank() && str(data, "station").equals("BOARD");
        y += 36; return paragraph(tr("renewal_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
    }

    private int policy(int x, int y, int w) {
        y = paragraph(tr("policy_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        // Changing the kind reloads the number fields from that kind's rule before rebuilding.
        y = cycle(tr("policy_kind"), List.of("MINING", "FARMING", "CARPENTRY", "CLEANING", "SMITHING", "TRANSPORT"), policyKind, x, y, w, id -> { policyKind = id; policyDraft(); rebuild(); }, false);
        // The max lengths cap the fields at 4, 5 and 3 characters.
        y = field("quantity", tr("quantity"), x, y, w, 4); y = field("minutes", tr("minutes"), x, y, w, 5); y = field("percent", tr("percent"), x, y, w, 3);
        // If any field is not a whole number, nothing is sent; the footer shows a local error key
        // instead.
        WorkButton save = bodyButton(x, y, w, 25, tr("save_policy"), () -> { try { JsonObject p = new JsonObject(); p.addProperty("kind", policyKind); p.addProperty("quantity", Long.parseLong(draft("quantity").strip())); p.addProperty("minutes", Long.parseLong(draft("minutes").strip())); p.addProperty("percent", Long.parseLong(draft("percent").strip())); request("work_policy", p); } catch (NumberFormatException invalid) { notice = "gui.brivavio.work.invalid_numbers"; error = true; rebuild(); } }, true);
        // Returns 37 below the top of the save button, making room for it.
        save.active = !waiting && str(data, "station").equals("BOARD"); return y + 37;
    }

    private int history(int x, int y, int w) {
        y = paragraph(tr("history_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 15;
        if (array(data, "history").isEmpty()) return paragraph(tr("no_history"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        for (JsonObject j : rows(array(data, "history"))) {
            // Each entry is a 67-pixel parchment card, with 78 pixels between entry tops.
            int top = y; paintings.add((GuiGraphics g) -> JusticeTheme.parchment(g, x, top, w, 67));
            label(kind(str(j, "kind")), x + 12, y + 10, w - 24, JusticeTheme.INK, true);
            label(tr("status_" + str(j, "status").toLowerCase(Locale.ROOT)), x + 12, y + 28, w - 24, 0xFF765B41, false);
            label(tr("awarded", time(num(j, "awardedTicks"), true)), x + 12, y + 45, w - 24, JusticeTheme.INK, false);
            y += 78;
        } return y;
    }

    private static String coordinates(JsonObject p) { return num(p, "x") + ", " + num(p, "y") + ", " + num(p, "z"); }
    /**
     * Ticks become seconds at 20 per second; ceil adds 19 first to round up a partial second, so
     * 21 ticks give 0:00:02 rounded up or 0:00:01 otherwise. Negative input shows 0:00:00, and the
     * hours field has no upper limit.
     */
    private static String time(long ticks, boolean ceil) { long seconds = Math.max(0, (ticks + (ceil ? 19 : 0)) / 20); return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3_600, seconds / 60 % 60, seconds % 60); }
    /**
     * Hidden when there is at most one page; the index is zero-based but displayed from 1, and
     * each end disables its arrow.
     */
    private int pager(int x, int y, int w) { JsonObject p = object(data, "pages"); int index = (int) num(p, "index"), total = (int) num(p, "total"); if (total <= 1) return y; WorkButton previous = bodyButton(x, y, 29, 20, Component.literal("‹"), () -> page(index - 1), false); previous.active = !waiting && index > 0; centered(tr("page", index + 1, total), x + w / 2, y + 6, w - 70, JusticeTheme.GOLD, false); WorkButton next = bodyButton(x + w - 29, y, 29, 20, Component.literal("›"), () -> page(index + 1), false); next.active = !waiting && index + 1 < total; return y + 28; }
    /**
     * Paging asks the server for another page instead of slicing the list on the client.
     */
    private void page(int index) { JsonObject p = new JsonObject(); p.addProperty("index", index); request("work_page", p); }
    /**
     * All three buttons step from the same index, and the middle one steps forward like next. An
     * unknown selection gives index -1, so next picks row 0; the buttons are disabled on an empty
     * list, so floorMod never sees size zero.
     */
    private int picker(String key, JsonArray choices, String selected, int x, int y, int w, java.util.function.Consumer<String> select) { List<String> ids = new ArrayList<>(); for (JsonObject row : rows(choices)) ids.add(str(row, "id")); label(tr(key), x + 3, y, w - 6, JusticeTheme.MUTED, false); y += 15; int at = ids.indexOf(selected); String name = str(find(choices, selected), "name"); WorkButton prev = bodyButton(x, y, 24, 23, Component.literal("‹"), () -> { select.accept(ids.get(Math.floorMod(at - 1, ids.size()))); rebuild(); }, false); prev.active = !waiting && !ids.isEmpty(); WorkButton mid = bodyButton(x + 28, y, w - 56, 23, Component.literal(name.isEmpty() ? tr("none").getString() : name), () -> { select.accept(ids.get(Math.floorMod(at + 1, ids.size()))); rebuild(); }, true); mid.active = !waiting && !ids.isEmpty(); WorkButton next = bodyButton(x + w - 24, y, 24, 23, Component.literal("›"), () -> { select.accept(ids.get(Math.floorMod(at + 1, ids.size()))); rebuild(); }, false); next.active = !waiting && !ids.isEmpty(); return y + 33; }
    /**
     * Moves to the next choice and wraps at the end; an unknown selection gives index -1, so the
     * first choice comes next.
     */
    private int cycle(Component title, List<String> choices, String selected, int x, int y, int w, java.util.function.Consumer<String> select, boolean zone) { int current = choices.indexOf(selected); label(title, x + 3, y, w - 6, JusticeTheme.MUTED, false); y += 15; bodyButton(x, y, w, 24, zone ? type(selected) : kind(selected), () -> select.accept(choices.get(Math.floorMod(current + 1, choices.size()))), true); return y + 34; }
    /**
     * The box starts from its draft and is registered in inputs so remember can read it back; as a
     * body widget, it scrolls with the content.
     */
    private int field(String key, Component title, int x, int y, int w, int max) { label(title, x + 3, y, w - 6, JusticeTheme.MUTED, false); y += 15; int top = y; paintings.add((GuiGraphics g) -> JusticeTheme.panel(g, x, top, w, 27)); EditBox box = new EditBox(font, x + 7, y + 7, w - 14, 18, title); box.setMaxLength(max); box.setValue(draft(key)); box.setBordered(false); box.setTextColor(JusticeTheme.LIGHT); inputs.put(key, box); addRenderableWidget(box); bodyWidgets.add(new BodyWidget(box, y + 7)); return y + 37; }

    /**
     * While a request is pending, a new one goes out only if the pending one is a refresh and the
     * new one is not. Every state-changing request carries the snapshot's nonce and version.
     */
    private void request(String op, JsonObject payload) { if (waiting && (!refreshing || op.equals("work_refresh"))) return; remember(); if (!List.of("work_refresh", "work_page", "work_close").contains(op)) { payload.addProperty("nonce", str(data, "nonce")); payload.addProperty("version", num(data, "version")); }
        // A refresh leaves the widgets as built, so any other request goes out over it. Every other
        // request rebuilds them, so buttons redraw as disabled while waiting.
        waiting = true; refreshing = op.equals("work_refresh"); waitTicks = 0; JusticeNetwork.request(op, payload); if (!op.equals("work_refresh")) rebuild(); }
    /**
     * Hands the last snapshot to the session helper and sends work_close before the screen closes.
     */
    @Override public void onClose() { JusticeClientSessions.close(data); JusticeNetwork.request("work_close", new JsonObject()); super.onClose(); }

    private void label(Component text, int x, int y, int w, int color, boolean bold) { paintings.add((GuiGraphics g) -> g.drawString(font, JusticeTheme.fit(font, text, Math.max(1, w), bold), x, y, color, false)); }
    private void centered(Component text, int x, int y, int w, int color, boolean bold) { paintings.add((GuiGraphics g) -> { Component fitted = JusticeTheme.fit(font, text, Math.max(1, w), bold); g.drawString(font, fitted, x - font.width(fitted) / 2, y, color, false); }); }
    private int paragraph(Component text, int x, int y, int w, int color) { for (FormattedCharSequence line : font.split(text, Math.max(1, w))) { int yy = y; paintings.add((GuiGraphics g) -> g.drawString(font, line, x, yy, color, false)); y += 12; } return y; }
    /**
     * Every action is wrapped so remember runs first, which lets actions read current text through
     * draft. Only body buttons are recorded for scrolling.
     */
    private WorkButton button(int x, int y, int w, int h, Component text, Runnable action, boolean selected, boolean body) { WorkButton button = addRenderableWidget(new WorkButton(x, y, w, h, text, () -> { remember(); action.run(); }, selected)); if (body) bodyWidgets.add(new BodyWidget(button, y)); return button; }
    private WorkButton bodyButton(int x, int y, int w, int h, Component text, Runnable action, boolean selected) { return button(x, y, w, h, text, action, selected, true); }
    /**
     * Zero when the content fits the viewport, which also hides the scrollbar.
     */
    private int maximumScroll() { return Math.max(0, contentHeight - (bodyBottom - bodyTop)); }
    /**
     * A widget is visible only when it fits wholly inside the viewport. Widgets are drawn outside
     * the scissor, so a partly covered widget is hidden instead of clipped, and it loses focus.
     */
    private void positionWidgets() { for (BodyWidget entry : bodyWidgets) { AbstractWidget w = entry.widget(); w.setY(entry.y() - scroll); w.visible = w.getY() >= bodyTop && w.getY() + w.getHeight() <= bodyBottom; if (!w.visible) w.setFocused(false); } }
    /**
     * Scrolling applies only over the panel body, at 27 pixels per wheel step; a positive step
     * moves the content back up.
     */
    @Override public boolean mouseScrolled(double x, double y, double h, double v) { if (x >= px && x < px + pw && y >= bodyTop && y < bodyBottom) { scroll = Math.clamp(scroll - (int) Math.round(v * 27), 0, maximumScroll()); positionWidgets(); return true; } return super.mouseScrolled(x, y, h, v); }
    /**
     * The two key codes page forward or back by the viewport height minus 25, at least 40 pixels;
     * they are ignored while a text box has focus.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) { if ((key == 266 || key == 267) && inputs.values().stream().noneMatch(AbstractWidget::isFocused)) { scroll = Math.clamp(scroll + (key == 267 ? 1 : -1) * Math.max(40, bodyBottom - bodyTop - 25), 0, maximumScroll()); positionWidgets(); return true; } return super.keyPressed(key, scan, modifiers); }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, 0xA00B1210); JusticeTheme.frame(g, px, py, pw, ph); JusticeTheme.scales(g, px + 33, py + (ph < 300 ? 23 : 30), 1);
        g.drawString(font, JusticeTheme.fit(font, tr("title"), pw - 90, true), px + 58, py + 18, JusticeTheme.GOLD, false);
        if (ph >= 300) g.drawString(font, JusticeTheme.fit(font, tr("subtitle"), pw - 90, false), px + 58, py + 33, JusticeTheme.MUTED, false);
        // Recorded paintings use content coordinates, so the pose is translated by -scroll and
        // clipped to the body before replay.
        g.enableScissor(px + 14, bodyTop, px + pw - 14, bodyBottom); g.pose().pushPose(); g.pose().translate(0.0F, -scroll, 0.0F); for (Consumer<GuiGraphics> painting : paintings) painting.accept(g); g.pose().popPose(); g.disableScissor();
        // Widgets are drawn after the scissor is turned off, which is why positionWidgets hides
        // any widget that does not fit.
        super.render(g, mx, my, partial);
        // The thumb is track squared over the larger of track and content height, at least 17; for
        // example, a 300-pixel track and 600 pixels of content give a 150-pixel thumb.
        if (maximumScroll() > 0) { int track = bodyBottom - bodyTop, thumb = Math.max(17, track * track / Math.max(track, contentHeight)), at = scroll * (track - thumb) / Math.max(1, maximumScroll()); g.fill(px + pw - 12, bodyTop, px + pw - 10, bodyBottom, 0xFF171D19); g.fill(px + pw - 12, bodyTop + at, px + pw - 10, bodyTop + at + thumb, JusticeTheme.GOLD); }
        // The waiting text overrides any notice; notice is used as a translation key, whether it
        // comes from the snapshot or is set locally.
        Component footer = waiting ? tr("waiting") : (notice.isBlank() ? tr("physical_only") : Component.translatable(notice)); g.drawString(font, JusticeTheme.fit(font, footer, pw - 193, false), px + 17, py + ph - 22, error ? JusticeTheme.RED : JusticeTheme.MUTED, false);
    }

    /**
     * A flat button drawn in the screen's theme; selected ones get gold edges, side diamonds and
     * bold text.
     */
    private static final class WorkButton extends AbstractButton {
        private final Runnable action; private final boolean selected;
        /**
         * The tooltip holds the full text, since the label may be fitted to a narrow button.
         */
        WorkButton(int x, int y, int w, int h, Component text, Runnable action, boolean selected) { super(x, y, w, h, text); this.action = action; this.selected = selected; setTooltip(Tooltip.create(text)); }
        /**
         * Presses on an inactive button run nothing.
         */
        @Override public void onPress() { if (active) action.run(); }
        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) { int x = getX(), y = getY(); int edge = !active ? 0xFF52594F : (selected ? JusticeTheme.GOLD : (isHoveredOrFocused() ? 0xFFD7C18A : 0xFF6E7866)); g.fill(x, y, x + width, y + height, !active ? 0xFF242C27 : (isHoveredOrFocused() ? 0xFF435842 : (selected ? 0xFF354937 : 0xFF29372F))); JusticeTheme.border(g, x, y, width, height, edge); g.fill(x + 2, y + 2, x + width - 2, y + 3, 0x445C7456); if (selected) { JusticeTheme.diamond(g, x + 6, y + height / 2, 1, edge); JusticeTheme.diamond(g, x + width - 7, y + height / 2, 1, edge); } Font font = Minecraft.getInstance().font; Component text = JusticeTheme.fit(font, getMessage(), Math.max(1, width - 18), selected); g.drawString(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2, !active ? 0xFF7F887A : JusticeTheme.LIGHT, false); }
        @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
    }
}
