/*
 * Shows a justice panel built from JSON snapshots sent by the server, and turns button presses
 * into typed requests sent back through JusticeNetwork. receive parses each payload on the client
 * thread. It then closes the screen, updates the open one through accept, or opens a new one. The
 * snapshot lives in data and is read again on every layout pass. init lays out the chosen tab:
 * each section method adds draw callbacks to paintings and scrollable widgets to bodyWidgets, then
 * returns the next free y, and render replays the callbacks under a scroll offset. Because every
 * rebuild throws away and recreates all widgets, remember copies typed text into drafts first, and
 * request keeps at most one action pending until the next snapshot or a timeout.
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

/** Law interface with permission-aware tabs and server-side paging. */
public final class JusticeScreen extends Screen {
    /**
     * Pairs a scrollable widget with its unscrolled layout y, so positionWidgets can recompute its
     * screen position from the current scroll alone.
     */
    private record BodyWidget(AbstractWidget widget, int y) {
    }

    /**
     * init relies on the declaration order through values() and on the lowercased names as
     * translation keys, e.g. PRISONS becomes gui.brivavio.prisons.
     */
    private enum Tab { OVERVIEW, PRISONS, CELLS, SENTENCES, HISTORY }
    /**
     * Draw callbacks recorded during init in layout coordinates. render runs them in insertion
     * order, shifted up by scroll and clipped to the body, so init must clear them or they would
     * pile up.
     */
    private final List<Consumer<GuiGraphics>> paintings = new ArrayList<>();
    private final List<BodyWidget> bodyWidgets = new ArrayList<>();
    /**
     * EditBoxes of the current layout, keyed by draft key. Their text only reaches drafts when
     * remember runs, and the map is emptied by every init.
     */
    private final Map<String, EditBox> inputs = new HashMap<>();
    /**
     * Field text that outlives rebuilds and snapshots. field seeds each new EditBox from it, and
     * request payloads read from it, never from the boxes.
     */
    private final Map<String, String> drafts = new HashMap<>();
    /**
     * Latest server snapshot. accept replaces it whole, without merging with the previous one.
     */
    private JsonObject data;
    private Tab tab = Tab.OVERVIEW;
    /**
     * A blank id means nothing is selected, which the prison and cell editors treat as create
     * mode.
     */
    private String selectedPrison = "";
    private String selectedCell = "";
    private String selectedPlayer = "";
    /** Set by "+ New prison" and "+ New cell": the blank selection stays until an entry is picked. */
    private boolean creatingPrison;
    private boolean creatingCell;
    /**
     * Translation key shown in the footer. It comes from the snapshot's error or message, or from
     * a local error; error switches its colour to red.
     */
    private String notice = "";
    /**
     * Key of the destructive button armed by a first press, such as "cell:" plus the cell id.
     * confirm runs the action only if the same key is pressed again. Tab switches, picks and
     * paging clear it.
     */
    private String confirmation = "";
    /**
     * Panel rectangle, recomputed by each init from the window size.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;
    /**
     * Vertical limits of the scrollable body. Paintings are clipped to them, and body widgets not
     * fully inside are hidden.
     */
    private int bodyTop;
    private int bodyBottom;
    /**
     * Pixels scrolled down, kept within 0..maximumScroll().
     */
    private int scroll;
    /**
     * Height of the laid-out tab content: the section's returned bottom minus bodyTop.
     */
    private int contentHeight;
    /**
     * Counts screen ticks; every 80th tick may trigger a background refresh.
     */
    private int ticks;
    /**
     * Ticks since the pending request went out; past 200 the wait is abandoned.
     */
    private int waitTicks;
    /**
     * One index shared by the local pagers of the prison, cell and active-sentence lists; each
     * list clamps it to its own page count when laid out.
     */
    private int listPage;
    private int historyPage;
    /**
     * True from request until accept or the timeout in tick; while set, most action buttons are
     * inactive.
     */
    private boolean waiting;
    /**
     * Marks the pending request as a background refresh, which request lets any other action
     * override.
     */
    private boolean refreshing;
    private boolean error;

    /**
     * The snapshot is deep-copied so the caller's object stays separate. The capacity and minutes
     * defaults can be replaced at once by normalizeSelection: if the first snapshot has prisons,
     * the selection moves from blank to the first prison and cell, and the capacity draft becomes
     * that cell's capacity (at least 1).
     */
    public JusticeScreen(JsonObject state) {
        super(tr("title"));
        data = state.deepCopy();
        drafts.put("capacity", "1");
        drafts.put("minutes", "30");
        readNotice();
        normalizeSelection();
    }

    /**
     * Returns a deep copy so callers cannot change the snapshot the screen lays out from.
     */
    public JsonObject currentState() {
        return data.deepCopy();
    }

    /** Parses a server snapshot and opens, updates or closes the screen accordingly. */
    public static void receive(String payload) {
        // Payloads longer than 524,288 characters, or null, are dropped before parsing.
        if (payload == null || payload.length() > 524_288) {
            return;
        }
        JsonObject state;
        try {
            // Both a parse failure and valid JSON that is not an object (getAsJsonObject throws)
            // end up in the catch, and the payload is ignored.
            state = JsonParser.parseString(payload).getAsJsonObject();
        } catch (RuntimeException malformed) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // Screen changes are queued onto the client's main thread, because this method may be
        // called from elsewhere.
        client.execute(() -> {
            // Only an explicit open value that is not true closes the screen; a snapshot without
            // "open" is treated as open.
            if (state.has("open") && !flag(state, "open")) {
                if (client.screen instanceof JusticeScreen) {
                    client.setScreen(null);
                }
                // The error is shown in chat as a translation key, because the screen that would
                // show it is gone.
                if (client.player != null && !str(state, "error").isBlank()) {
                    client.player.displayClientMessage(Component.translatable(str(state, "error")), false);
                }
                return;
            }
            // Without a player or a level, a snapshot neither opens nor updates the screen.
            if (client.player == null || client.level == null) {
                return;
            }
            // Updating the open screen in place keeps its tab, scroll position and drafts.
            if (client.screen instanceof JusticeScreen screen) {
                screen.accept(state);
            } else {
                client.setScreen(new JusticeScreen(state));
            }
        });
    }

    private void accept(JsonObject response) {
        // Incoming state skips the rebuild only while the user is typing in a field and nothing is
        // pending, and the response keeps the same admin flag and nonce and carries no error or
        // message, and the selection stays. In that case the data is still replaced but the open
        // EditBoxes keep their focus and caret. Any other response rebuilds.
        boolean editingSameAuthority = !waiting && inputs.values().stream().anyMatch(EditBox::isFocused)
                && flag(response, "admin") == admin() && str(response, "nonce").equals(str(data, "nonce"))
                && str(response, "error").isBlank() && str(response, "message").isBlank();
        // Typed text is saved before anything else, so a rebuild below cannot lose it.
        remember();
        // Selection captured before normalization, so the later comparison can tell whether the
        // new data moved it.
        List<String> selection = List.of(selectedPrison, selectedCell, selectedPlayer);
        data = response;
        // Any response ends the pending wait, whatever request it answers.
        waiting = false;
        waitTicks = 0;
        readNotice();
        normalizeSelection();
        // Non-admins only have the overview tab, so a snapshot that drops admin rights also drops
        // any other tab.
        if (!admin()) {
            tab = Tab.OVERVIEW;
        }
        if (!editingSameAuthority || !selection.equals(List.of(selectedPrison, selectedCell, selectedPlayer))) {
            rebuild();
        }
    }

    /**
     * An error takes precedence over a message. When both are blank, notice is "" and render shows
     * the default hint instead.
     */
    private void readNotice() {
        notice = str(data, "error");
        error = !notice.isBlank();
        if (!error) {
            notice = str(data, "message");
        }
    }

    private boolean admin() {
        return flag(data, "admin");
    }

    /**
     * Missing keys, JSON null and values whose getter throws all give "", so layout code never has
     * to handle exceptions from snapshot fields.
     */
    private static String str(JsonObject object, String key) {
        try {
            return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
        } catch (RuntimeException invalid) {
            return "";
        }
    }

    /**
     * Missing, null or non-numeric values read as 0, which the callers clamp or treat as
     * "unknown".
     */
    private static long num(JsonObject object, String key) {
        try {
            return object.has(key) ? object.get(key).getAsLong() : 0L;
        } catch (RuntimeException invalid) {
            return 0L;
        }
    }

    /**
     * Missing or unreadable values read as false, so a malformed admin flag never grants the admin
     * layout.
     */
    private static boolean flag(JsonObject object, String key) {
        try {
            return object.has(key) && object.get(key).getAsBoolean();
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /**
     * A missing or wrong-typed child gives a fresh, detached empty object, so lookups can be
     * chained without null checks.
     */
    private static JsonObject object(JsonObject parent, String key) {
        return parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * Same fallback as object: a missing or non-array value gives an empty, detached array.
     */
    private static JsonArray array(JsonObject parent, String key) {
        return parent.has(key) && parent.get(key).isJsonArray() ? parent.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * Keeps only object elements. Paging indexes therefore count over this filtered list, not the
     * raw array.
     */
    private static List<JsonObject> rows(JsonArray array) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : array) {
            if (element.isJsonObject()) {
                result.add(element.getAsJsonObject());
            }
        }
        return result;
    }

    /**
     * Every text key of the screen is namespaced under gui.brivavio.
     */
    private static Component tr(String key, Object... arguments) {
        return Component.translatable("gui.brivavio." + key, arguments);
    }

    /**
     * Returns the first object whose id matches, or an empty object that callers test with
     * isEmpty. An entry without an id reads as "" and so matches a blank id.
     */
    private static JsonObject find(JsonArray rows, String id) {
        for (JsonElement element : rows) {
            if (element.isJsonObject() && id.equals(str(element.getAsJsonObject(), "id"))) {
                return element.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    /**
     * The selected prison's object, or an empty one when the id is blank or no longer present.
     */
    private JsonObject prison() {
        return find(array(data, "prisons"), selectedPrison);
    }

    /**
     * Looked up inside the selected prison's cells, so it is empty whenever prison() is.
     */
    private JsonObject cell() {
        return find(array(prison(), "cells"), selectedCell);
    }

    /**
     * Any selection no longer present falls back to the first entry, or to "" when the list is
     * empty, unless the editor is creating a new entry. The prison is resolved first so that cells
     * are looked up in the final prison. A selection that moves brings its entry into the editor.
     */
    private void normalizeSelection() {
        String prisonBefore = selectedPrison;
        String cellBefore = selectedCell;
        JsonArray prisons = array(data, "prisons");
        // The prison-name draft is reloaded only when the prison selection had to fall back, so a
        // name being typed for a still-present prison survives.
        if (!creatingPrison && find(prisons, selectedPrison).isEmpty()) {
            selectedPrison = prisons.isEmpty() ? "" : str(prisons.get(0).getAsJsonObject(), "id");
            drafts.put("prison_name", str(prison(), "name"));
        }
        JsonArray cells = array(prison(), "cells");
        if (!creatingCell && find(cells, selectedCell).isEmpty()) {
            selectedCell = cells.isEmpty() ? "" : str(cells.get(0).getAsJsonObject(), "id");
        }
        if (!selectedPrison.equals(prisonBefore) || !selectedCell.equals(cellBefore)) {
            drafts.put("cell_name", str(cell(), "name"));
            // The capacity draft is kept at 1 or more: a cell with a missing capacity reads 0 and
            // gives "1".
            drafts.put("capacity", Math.max(1, num(cell(), "capacity")) + "");
        }
        JsonArray players = array(data, "players");
        // Players have no create mode, so a stale player id always falls back to the first listed
        // player.
        if (find(players, selectedPlayer).isEmpty()) {
            selectedPlayer = players.isEmpty() ? "" : str(players.get(0).getAsJsonObject(), "id");
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void tick() {
        ticks++;
        // After more than 200 ticks without a response, the wait ends with a connection notice
        // shown as an error. The rebuild reactivates the buttons that waiting disabled.
        if (waiting && ++waitTicks > 200) {
            waiting = false;
            notice = "gui.brivavio.connection_wait";
            error = true;
            remember();
            rebuild();
        }
        // Background refreshes are skipped while a request is pending or any field has focus, so a
        // refresh never starts in the middle of typing.
        if (ticks % 80 == 0 && !waiting && inputs.values().stream().noneMatch(EditBox::isFocused)) {
            request("refresh", new JsonObject());
        }
        super.tick();
    }

    private boolean wide() {
        // Panels at least 640 px wide use two-column layouts.
        return pw >= 640;
    }

    private boolean shortScreen() {
        // Panels under 300 px tall get a compact header and start the tabs higher.
        return ph < 300;
    }

    @Override
    protected void init() {
        // All widget and paint bookkeeping is rebuilt from scratch by each layout pass.
        paintings.clear();
        bodyWidgets.clear();
        inputs.clear();
        // Panel of at most 810×436, with a 6 px margin on each side; for example, a 500 px wide
        // window gives pw 488 and px 6.
        pw = Math.min(810, this.width - 12);
        ph = Math.min(436, this.height - 12);
        px = (this.width - pw) / 2;
        py = (this.height - ph) / 2;
        int tabsY = py + (shortScreen() ? 38 : 58);
        // Admin tabs wrap into two rows of three when the panel is narrower than 460 px.
        int tabRows = admin() && pw < 460 ? 2 : 1;
        if (admin()) {
            int count = 5;
            int columns = tabRows == 2 ? 3 : 5;
            // Width shared by the tab buttons after 17 px side margins and 4 px gaps; for example,
            // pw 700 with 5 columns gives (700 - 34 - 16) / 5 = 130.
            int buttonWidth = (pw - 34 - (columns - 1) * 4) / columns;
            for (int i = 0; i < count; i++) {
                Tab value = Tab.values()[i];
                // Tab i goes to column i % columns and row i / columns; with 3 columns, HISTORY
                // (index 4) lands in row 1, column 1.
                button(px + 17 + i % columns * (buttonWidth + 4), tabsY + i / columns * 23,
                        buttonWidth, 20, tr(value.name().toLowerCase(Locale.ROOT)),
                        () -> switchTab(value), value == tab, false);
            }
        } else {
            // Non-admins get a single highlighted button with an empty action, acting as a
            // heading.
            button(px + 17, tabsY, Math.min(190, pw - 34), 20, tr("own_status"), () -> {
            }, true, false);
        }
        bodyTop = tabsY + tabRows * 23 + 7;
        // Leaves a 40 px footer below the body for the notice and the Close and Refresh buttons.
        bodyBottom = py + ph - 40;
        int x = px + 17;
        int y = bodyTop;
        int w = pw - 34;
        // Each section returns the y just below its last element; subtracting the start y gives
        // the scrollable content height.
        contentHeight = switch (tab) {
            case OVERVIEW -> overview(x, y, w) - y;
            case PRISONS -> prisons(x, y, w) - y;
            case CELLS -> cells(x, y, w) - y;
            case SENTENCES -> sentences(x, y, w) - y;
            case HISTORY -> history(x, y, w) - y;
        };
        // Clamped before positionWidgets because the content may be shorter than before the
        // rebuild.
        scroll = Math.clamp(scroll, 0, maximumScroll());
        positionWidgets();
        // The footer buttons are not body widgets, so scrolling never moves or hides them.
        button(px + pw - 91, py + ph - 28, 74, 19, tr("close"), this::onClose, false, false);
        JusticeButton refresh = button(px + pw - 172, py + ph - 28, 75, 19, tr("refresh"),
                () -> request("refresh", new JsonObject()), false, false);
        refresh.active = !waiting;
    }

    private void switchTab(Tab next) {
        // Typed text is saved before the layout changes; scroll and any armed confirmation are
        // reset for the new tab.
        remember();
        tab = next;
        scroll = 0;
        confirmation = "";
        rebuild();
    }

    private void remember() {
        // Copies each open box's text into drafts. It must run before anything that rebuilds or
        // reads drafts, which is why button wraps every action with it.
        inputs.forEach((key, box) -> drafts.put(key, box.getValue()));
    }

    private void rebuild() {
        // clearWidgets removes the old widgets, then init recreates them from the current data and
        // drafts.
        clearWidgets();
        init();
    }

    private String draft(String key) {
        // Keys never written read as "".
        return drafts.getOrDefault(key, "");
    }

    private int overview(int x, int y, int w) {
        // Wide panels put status on the left 3/5 and the info column beside it; for example, w 776
        // gives a 465 px status column and a 298 px info column starting 478 px right of x.
        if (wide()) {
            int left = w * 3 / 5;
            int statusBottom = status(x, y, left);
            int infoBottom = overviewInfo(x + left + 13, y, w - left - 13);
            return Math.max(statusBottom, infoBottom);
        }
        y = status(x, y, w) + 12;
        return overviewInfo(x, y, w);
    }

    private int status(int x, int y, int w) {
        JsonObject self = object(data, "self");
        boolean active = !self.isEmpty();
        // The panel height is fixed by state: 270 px with a sentence, 166 px without. Content that
        // runs past it still extends the returned bottom.
        int height = active ? 270 : 166;
        int top = y;
        paintings.add(graphics -> {
            JusticeTheme.panel(graphics, x, top, w, height);
            JusticeTheme.scales(graphics, x + w / 2, top + 31, 1);
        });
        centered(tr(active ? "sentence_active" : "no_sentence"), x + w / 2, y + 55,
                w - 22, active ? JusticeTheme.GOLD : JusticeTheme.GREEN, true);
        if (!active) {
            paragraph(tr("free_hint"), x + 16, y + 83, w - 32, JusticeTheme.MUTED);
            return y + height;
        }
        y += 79;
        label(Component.literal(str(self, "prisonName") + " · " + str(self, "cellName")),
                x + 13, y, w - 26, JusticeTheme.LIGHT, true);
        y += 19;
        long original = num(self, "originalTicks");
        long served = num(self, "servedTicks");
        long reduction = num(self, "reductionTicks");
        long remaining = num(self, "remainingTicks");
        int by = y;
        // Hourglass fill is (served + reduction) / original, or 0 when original is not positive,
        // to avoid dividing by zero; the current time in milliseconds is passed along on every
        // frame.
        paintings.add(graphics -> JusticeTheme.hourglass(graphics, x + 32, by + 26,
                original <= 0L ? 0.0D : (double) (served + reduction) / original,
                System.currentTimeMillis()));
        label(tr("remaining"), x + 61, y + 4, w - 72, JusticeTheme.MUTED, false);
        label(duration(remaining), x + 61, y + 20, w - 72, JusticeTheme.GOLD, true);
        y += 60;
        int barY = y;
        int barX = x + 14;
        int barW = w - 28;
        // Progress is clamped to 0..1; for example, original 36000, served 12000 and reduction
        // 6000 give a half-filled bar.
        double progress = original <= 0L ? 0.0D : Math.clamp((double) (served + reduction) / original, 0.0D, 1.0D);
        paintings.add(graphics -> {
            graphics.fill(barX, barY, barX + barW, barY + 8, 0xFF0E1715);
            graphics.fill(barX + 1, barY + 1, barX + 1 + (int) ((barW - 2) * progress), barY + 7, 0xFF96A677);
            JusticeTheme.border(graphics, barX, barY, barW, 8, 0xFF697252);
            for (int x2 = barX + 4; x2 < barX + barW - 3; x2 += 12) {
                graphics.fill(x2, barY + 3, x2 + 3, barY + 5, 0x33434E37);
            }
        });
        y += 17;
        label(tr("original_compact", duration(original)), x + 14, y, w - 28, JusticeTheme.MUTED, false);
        y += 14;
        label(tr("served_compact", durationElapsed(served)), x + 14, y, w - 28, JusticeTheme.LIGHT, false);
        y += 14;
        label(tr("discount_compact", durationElapsed(reduction)), x + 14, y, w - 28, JusticeTheme.MUTED, false);
        y += 20;
        // The returned bottom is whichever is lower: the panel's bottom edge or the end of the
        // closing paragraph.
        return Math.max(top + height, paragraph(tr("online_only"), x + 12, y, w - 24, JusticeTheme.MUTED) + 7);
    }

    private int overviewInfo(int x, int y, int w) {
        // Admins get record counts and the region selection; prisoners get hints and their own
        // sentence reason.
        label(tr(admin() ? "administrator" : "custody_rules"), x + 3, y + 3, w - 6, JusticeTheme.GOLD, true);
        y += 24;
        if (admin()) {
            int top = y;
            paintings.add(graphics -> JusticeTheme.parchment(graphics, x, top, w, 66));
            stat(tr("registered_prisons"), recordCount("prisons") + "",
                    x + 12, y + 10, w - 24, JusticeTheme.INK);
            stat(tr("active_sentences"), recordCount("active") + "",
                    x + 12, y + 35, w - 24, JusticeTheme.INK);
            y += 78;
            y = paragraph(tr("admin_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 14;
            y = selection(x, y, w);
        } else {
            y = paragraph(tr("prisoner_hint"), x + 3, y, w - 6, JusticeTheme.LIGHT) + 14;
            JsonObject self = object(data, "self");
            if (!self.isEmpty()) {
                label(tr("reason"), x + 3, y, w - 6, JusticeTheme.GOLD, true);
                y += 17;
                y = paragraph(Component.literal(str(self, "reason")), x + 3, y, w - 6, JusticeTheme.LIGHT) + 13;
            }
            y = paragraph(tr("no_escape_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        }
        return y;
    }

    private int selection(int x, int y, int w) {
        // Shows the server-reported selection points a, b and anchor; the dimension line appears
        // only when the snapshot names one.
        label(tr("selection_title"), x + 3, y, w - 6, JusticeTheme.GOLD, true);
        y += 19;
        JsonObject selection = object(data, "selection");
        label(tr("point_a", position(selection, "a")), x + 3, y, w - 6, JusticeTheme.LIGHT, false);
        y += 15;
        label(tr("point_b", position(selection, "b")), x + 3, y, w - 6, JusticeTheme.LIGHT, false);
        y += 15;
        label(tr("anchor", position(selection, "anchor")), x + 3, y, w - 6, JusticeTheme.LIGHT, false);
        y += 17;
        if (!str(selection, "dimension").isBlank()) {
            label(Component.literal(str(selection, "dimension")), x + 3, y, w - 6, JusticeTheme.MUTED, false);
            y += 17;
        }
        return paragraph(tr("selection_help"), x + 3, y, w - 6, JusticeTheme.MUTED) + 11;
    }

    private static Component position(JsonObject selection, String key) {
        // Missing or non-object positions show "not selected"; a missing axis inside a present
        // position reads as 0.
        if (!selection.has(key) || !selection.get(key).isJsonObject()) {
            return tr("not_selected");
        }
        JsonObject position = selection.getAsJsonObject(key);
        return Component.literal(num(position, "x") + ", " + num(position, "y") + ", " + num(position, "z"));
    }

    private int prisons(int x, int y, int w) {
        label(tr("prisons_title"), x + 3, y + 2, w - 6, JusticeTheme.GOLD, true);
        y += 23;
        y = paragraph(tr("prisons_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        // Wide panels give the prison list a fixed 292 px column and the editor the rest.
        if (wide()) {
            int left = 292;
            int listBottom = prisonList(x, y, left);
            int editorBottom = prisonEditor(x + left + 14, y, w - left - 14);
            return Math.max(listBottom, editorBottom);
        }
        y = prisonList(x, y, w) + 12;
        return prisonEditor(x, y, w);
    }

    private int prisonList(int x, int y, int w) {
        // Server paging comes first; the 8-per-page local paging below only covers the rows the
        // server sent for the current server page.
        y = serverPager("prisons", x, y, w);
        List<JsonObject> rows = rows(array(data, "prisons"));
        int pageSize = 8;
        // Ceiling division with a floor of one page: 17 rows give 3 pages, 0 rows give 1.
        int pages = Math.max(1, (rows.size() + pageSize - 1) / pageSize);
        listPage = Math.clamp(listPage, 0, pages - 1);
        // Clears both selections and sets creatingPrison so normalizeSelection will not refill
        // them; the button stays highlighted while no prison is selected.
        bodyButton(x, y, w, 21, tr("new_prison"), () -> {
            remember();
            selectedPrison = "";
            selectedCell = "";
            creatingPrison = true;
            drafts.put("prison_name", "");
            confirmation = "";
            rebuild();
        }, selectedPrison.isBlank());
        y += 29;
        if (rows.isEmpty()) {
            return paragraph(tr("no_prisons"), x + 3, y, w - 6, JusticeTheme.MUTED) + 10;
        }
        for (int i = listPage * pageSize; i < Math.min(rows.size(), (listPage + 1) * pageSize); i++) {
            JsonObject prison = rows.get(i);
            String id = str(prison, "id");
            // Picking a prison leaves create mode and clears the cell; normalizeSelection then
            // selects the prison's first cell and loads its drafts.
            bodyButton(x, y, w, 34, Component.literal(str(prison, "name")), () -> {
                remember();
                selectedPrison = id;
                selectedCell = "";
                creatingPrison = creatingCell = false;
                drafts.put("prison_name", str(prison, "name"));
                normalizeSelection();
                confirmation = "";
                rebuild();
            }, id.equals(selectedPrison));
            y += 40;
        }
        if (pages > 1) {
            y = pager(x, y, w, listPage, pages, delta -> {
                listPage += delta;
                rebuild();
            });
        }
        return y;
    }

    private int prisonEditor(int x, int y, int w) {
        // A blank prison selection puts the editor in create mode.
        label(tr(selectedPrison.isBlank() ? "create_prison" : "edit_prison"),
                x + 3, y, w - 6, JusticeTheme.LIGHT, true);
        y += 22;
        y = field("prison_name", tr("prison_name"), x, y, w, 48);
        y += 5;
        y = selection(x, y, w);
        y = paragraph(tr("prison_anchor_help"), x + 3, y, w - 6, JusticeTheme.MUTED) + 11;
        // The id is sent only when editing, so a payload without one asks for a new prison. The
        // draft already holds the latest text because button ran remember before this action.
        JusticeButton save = bodyButton(x, y, w, 23, tr("save_prison"), () -> {
            JsonObject payload = new JsonObject();
            if (!selectedPrison.isBlank()) {
                payload.addProperty("id", selectedPrison);
            }
            payload.addProperty("name", draft("prison_name"));
            request("save_prison", payload);
        }, true);
        save.active = !waiting;
        y += 31;
        if (!selectedPrison.isBlank()) {
            JsonObject prison = prison();
            y = paragraph(tr("prison_bounds", position(prison, "min"), position(prison, "max")),
                    x + 3, y, w - 6, JusticeTheme.MUTED) + 10;
            label(tr("release_at", position(prison, "release")), x + 3, y, w - 6, JusticeTheme.MUTED, false);
            y += 22;
            // Removal needs two presses: the first arms confirmation and relabels the button, the
            // second sends the request.
            JusticeButton remove = bodyButton(x, y, w, 22,
                    tr(confirmation.equals("prison:" + selectedPrison) ? "confirm_remove_prison" : "remove_prison"),
                    () -> confirm("prison:" + selectedPrison, () -> {
                        JsonObject payload = new JsonObject();
                        payload.addProperty("prison", selectedPrison);
                        request("remove_prison", payload);
                    }), false);
            remove.active = !waiting;
            y += 30;
        }
        return y;
    }

    private int cells(int x, int y, int w) {
        label(tr("cells_title"), x + 3, y + 2, w - 6, JusticeTheme.GOLD, true);
        y += 24;
        // Uses the prison server pager because the picker below can only cycle through the prisons
        // on the current server page.
        y = serverPager("prisons", x, y, w);
        y = picker("prison_pick", array(data, "prisons"), selectedPrison, x, y, w, id -> {
            selectedPrison = id;
            selectedCell = "";
            creatingPrison = creatingCell = false;
            drafts.put("prison_name", str(prison(), "name"));
            drafts.put("cell_name", "");
            normalizeSelection();
            confirmation = "";
        });
        // Without a selected prison, the tab shows only a hint and no cell list or editor.
        if (prison().isEmpty()) {
            return paragraph(tr("select_prison_first"), x + 3, y + 6, w - 6, JusticeTheme.MUTED) + 15;
        }
        if (wide()) {
            int left = 292;
            return Math.max(cellList(x, y, left), cellEditor(x + left + 14, y, w - left - 14));
        }
        // Narrow panels stack the editor below the list, 12 px lower.
        return cellEditor(x, cellList(x, y, w) + 12, w);
    }

    private int cellList(int x, int y, int w) {
        // Starts a new cell in the current prison, resetting the name and capacity drafts to blank
        // and 1.
        bodyButton(x, y, w, 21, tr("new_cell"), () -> {
            remember();
            selectedCell = "";
            creatingCell = true;
            drafts.put("cell_name", "");
            drafts.put("capacity", "1");
            confirmation = "";
            rebuild();
        }, selectedCell.isBlank());
        y += 29;
        List<JsonObject> rows = rows(array(prison(), "cells"));
        if (rows.isEmpty()) {
            return paragraph(tr("no_cells"), x + 3, y, w - 6, JusticeTheme.MUTED) + 10;
        }
        int pageSize = 8;
        int pages = Math.max(1, (rows.size() + pageSize - 1) / pageSize);
        listPage = Math.clamp(listPage, 0, pages - 1);
        for (int i = listPage * pageSize; i < Math.min(rows.size(), (listPage + 1) * pageSize); i++) {
            JsonObject currentCell = rows.get(i);
            String id = str(currentCell, "id");
            // Each entry shows the cell name with its occupied count and capacity.
            bodyButton(x, y, w, 28, tr("cell_entry", str(currentCell, "name"),
                    num(currentCell, "occupied"), num(currentCell, "capacity")), () -> {
                remember();
                selectedCell = id;
                creatingCell = false;
                drafts.put("cell_name", str(currentCell, "name"));
                drafts.put("capacity", num(currentCell, "capacity") + "");
                confirmation = "";
                rebuild();
            }, id.equals(selectedCell));
            y += 34;
        }
        if (pages > 1) {
            y = pager(x, y, w, listPage, pages, delta -> {
                listPage += delta;
                rebuild();
            });
        }
        return y;
    }

    private int cellEditor(int x, int y, int w) {
        label(tr(selectedCell.isBlank() ? "create_cell" : "edit_cell"), x + 3, y, w - 6, JusticeTheme.LIGHT, true);
        y += 22;
        y = field("cell_name", tr("cell_name"), x, y, w, 48);
        // Capacity input is limited to two characters; the save action validates the value itself.
        y = field("capacity", tr("capacity"), x, y, w, 2);
        y += 5;
        y = selection(x, y, w);
        y = paragraph(tr("cell_anchor_help"), x + 3, y, w - 6, JusticeTheme.MUTED) + 11;
        JusticeButton save = bodyButton(x, y, w, 23, tr("save_cell"), () -> {
            try {
                JsonObject payload = new JsonObject();
                payload.addProperty("prison", selectedPrison);
                if (!selectedCell.isBlank()) {
                    payload.addProperty("id", selectedCell);
                }
                payload.addProperty("name", draft("cell_name"));
                // Blank or non-numeric text, and values outside 1..16, go to the catch and show a
                // local error instead of sending; for example, "17" or "" both fail.
                int capacity = Integer.parseInt(draft("capacity").strip());
                if (capacity < 1 || capacity > 16) {
                    throw new IllegalArgumentException();
                }
                payload.addProperty("capacity", capacity);
                request("save_cell", payload);
            } catch (RuntimeException invalid) {
                localError("capacity_invalid");
            }
        }, true);
        save.active = !waiting;
        y += 31;
        if (!selectedCell.isBlank()) {
            JsonObject currentCell = cell();
            y = paragraph(tr("cell_bounds", position(currentCell, "min"), position(currentCell, "max")),
                    x + 3, y, w - 6, JusticeTheme.MUTED) + 10;
            JusticeButton remove = bodyButton(x, y, w, 22, tr(confirmation.equals("cell:" + selectedCell)
                            ? "confirm_remove_cell" : "remove_cell"),
                    () -> confirm("cell:" + selectedCell, () -> {
                        JsonObject payload = new JsonObject();
                        payload.addProperty("prison", selectedPrison);
                        payload.addProperty("cell", selectedCell);
                        request("remove_cell", payload);
                    }), false);
            remove.active = !waiting;
            y += 30;
        }
        return y;
    }

    private int sentences(int x, int y, int w) {
        label(tr("sentences_title"), x + 3, y + 2, w - 6, JusticeTheme.GOLD, true);
        y += 24;
        y = paragraph(tr("sentences_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        if (wide()) {
            // Wide panels split into two equal columns around a 14 px gap; w 776 gives 381 px
            // each.
            int left = (w - 14) / 2;
            int issueBottom = sentenceForm(x, y, left);
            int activeBottom = activeSentences(x + left + 14, y, w - left - 14);
            return Math.max(issueBottom, activeBottom);
        }
        y = sentenceForm(x, y, w) + 19;
        return activeSentences(x, y, w);
    }

    private int sentenceForm(int x, int y, int w) {
        label(tr("new_sentence"), x + 3, y, w - 6, JusticeTheme.LIGHT, true);
        y += 21;
        // The player picker only moves selectedPlayer; the prison and cell stay as they are.
        y = picker("player_pick", array(data, "players"), selectedPlayer, x, y, w, id -> selectedPlayer = id);
        y = serverPager("prisons", x, y, w);
        // A new prison clears the cell, and normalizeSelection then picks that prison's first
        // cell, so the cell picker below shows it at once.
        y = picker("prison_pick", array(data, "prisons"), selectedPrison, x, y, w, id -> {
            selectedPrison = id;
            selectedCell = "";
            creatingPrison = creatingCell = false;
            drafts.put("prison_name", str(prison(), "name"));
            normalizeSelection();
        });
        y = picker("cell_pick", array(prison(), "cells"), selectedCell, x, y, w, id -> {
            selectedCell = id;
            creatingCell = false;
            drafts.put("cell_name", str(cell(), "name"));
            drafts.put("capacity", num(cell(), "capacity") + "");
        });
        y = field("minutes", tr("minutes"), x, y, w, 5);
        y = field("reason", tr("reason"), x, y, w, 300);
        y = paragraph(tr("sentence_safety"), x + 3, y, w - 6, JusticeTheme.MUTED) + 10;
        JusticeButton issue = bodyButton(x, y, w, 24, tr("issue_sentence"), () -> {
            try {
                int minutes = Integer.parseInt(draft("minutes").strip());
                // Minutes outside 1..43,200, or unparsable text, show a local error and send
                // nothing.
                if (minutes < 1 || minutes > 43_200) {
                    throw new IllegalArgumentException();
                }
                JsonObject payload = new JsonObject();
                payload.addProperty("player", selectedPlayer);
                payload.addProperty("prison", selectedPrison);
                payload.addProperty("cell", selectedCell);
                payload.addProperty("minutes", minutes);
                payload.addProperty("reason", draft("reason"));
                request("sentence", payload);
            } catch (RuntimeException invalid) {
                localError("minutes_invalid");
            }
        }, true);
        // Issuing needs a player, a prison and a cell selected, and no pending request.
        issue.active = !waiting && !selectedPlayer.isBlank() && !selectedPrison.isBlank() && !selectedCell.isBlank();
        return y + 33;
    }

    private int activeSentences(int x, int y, int w) {
        label(tr("active_sentences"), x + 3, y, w - 6, JusticeTheme.GOLD, true);
        y += 21;
        y = serverPager("active", x, y, w);
        // One release-reason field is shared by every release button in the list.
        y = field("release_reason", tr("release_reason"), x, y, w, 300);
        y += 5;
        List<JsonObject> rows = rows(array(data, "active"));
        if (rows.isEmpty()) {
            return paragraph(tr("no_active"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        }
        int pageSize = 8;
        int pages = Math.max(1, (rows.size() + pageSize - 1) / pageSize);
        listPage = Math.clamp(listPage, 0, pages - 1);
        for (int i = listPage * pageSize; i < Math.min(rows.size(), (listPage + 1) * pageSize); i++) {
            JsonObject sentence = rows.get(i);
            // Each sentence card is 98 px tall, with 9 px below it before the next card.
            int top = y;
            paintings.add(graphics -> JusticeTheme.panel(graphics, x, top, w, 98));
            label(Component.literal(str(sentence, "playerName")), x + 10, y + 10,
                    w - 20, JusticeTheme.LIGHT, true);
            label(Component.literal(str(sentence, "prisonName") + " · " + str(sentence, "cellName")),
                    x + 10, y + 27, w - 20, JusticeTheme.MUTED, false);
            label(tr("remaining_compact", duration(num(sentence, "remainingTicks"))),
                    x + 10, y + 44, w - 20, JusticeTheme.GOLD, false);
            // Releases target the player id, so the confirmation key is per player and arming one
            // card does not arm another.
            String target = str(sentence, "player");
            JusticeButton release = bodyButton(x + 9, y + 67, w - 18, 21,
                    tr(confirmation.equals("release:" + target) ? "confirm_release" : "release"),
                    () -> confirm("release:" + target, () -> {
                        JsonObject payload = new JsonObject();
                        payload.addProperty("player", target);
                        payload.addProperty("reason", draft("release_reason"));
                        request("release", payload);
                    }), false);
            release.active = !waiting;
            y += 107;
        }
        if (pages > 1) {
            y = pager(x, y, w, listPage, pages, delta -> {
                listPage += delta;
                rebuild();
            });
        }
        return y;
    }

    private int history(int x, int y, int w) {
        label(tr("history_title"), x + 3, y + 2, w - 6, JusticeTheme.GOLD, true);
        y += 24;
        y = paragraph(tr("history_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        List<JsonObject> rows = rows(array(data, "history"));
        if (rows.isEmpty()) {
            return paragraph(tr("no_history"), x + 3, y, w - 6, JusticeTheme.MUTED) + 10;
        }
        // The server pager only appears when the current server page has rows.
        y = serverPager("history", x, y, w);
        // History keeps its own local page index of 10 entries per page; moving it also resets
        // scroll to the top.
        int pageSize = 10;
        int pages = Math.max(1, (rows.size() + pageSize - 1) / pageSize);
        historyPage = Math.clamp(historyPage, 0, pages - 1);
        y = pager(x, y, w, historyPage, pages, delta -> {
            historyPage += delta;
            scroll = 0;
            rebuild();
        }) + 7;
        for (int i = historyPage * pageSize; i < Math.min(rows.size(), (historyPage + 1) * pageSize); i++) {
            JsonObject entry = rows.get(i);
            int top = y;
            // Card height grows with the wrapped reason; for example, a reason that splits into 3
            // lines gives 67 + 36 = 103 px.
            int height = 67 + font.split(Component.literal(str(entry, "reason")), w - 26).size() * 12;
            paintings.add(graphics -> JusticeTheme.parchment(graphics, x, top, w, height));
            label(Component.literal(str(entry, "playerName")), x + 11, y + 10, w - 22, JusticeTheme.INK, true);
            // The action is lowercased into a translation key; for example, "RELEASE" looks up
            // gui.brivavio.action_release.
            label(tr("action_" + str(entry, "action").toLowerCase(Locale.ROOT)), x + 11, y + 26,
                    w - 22, 0xFF65522E, true);
            label(tr("decision_author", str(entry, "authorityName"), date(num(entry, "at"))),
                    x + 11, y + 41, w - 22, 0xFF6E6350, false);
            paragraph(Component.literal(str(entry, "reason")), x + 11, y + 56, w - 22, JusticeTheme.INK);
            y += height + 11;
        }
        return y;
    }

    /**
     * Formats epoch milliseconds in the system time zone; any formatting exception shows "—"
     * instead.
     */
    private static String date(long epochMilliseconds) {
        try {
            return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                    .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(epochMilliseconds));
        } catch (RuntimeException invalid) {
            return "—";
        }
    }

    private static Component durationElapsed(long ticks) {
        // Floors to whole seconds before duration, which otherwise rounds up: 39 ticks become 20,
        // shown as 0:01, while duration(39) would show 0:02.
        return duration(Math.max(0L, ticks) / 20L * 20L);
    }

    private static Component duration(long ticks) {
        // Converts ticks to seconds at 20 per second, rounding up, so a running countdown never
        // shows 0 early. For example, 75,000 ticks give 3,750 s, shown as 1 h 2 m 30 s; negative
        // input gives 0.
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        long hours = seconds / 3_600L;
        long minutes = seconds / 60L % 60L;
        long exactSeconds = seconds % 60L;
        return hours > 0L ? tr("duration_hms", hours, minutes, exactSeconds)
                : tr("duration_ms", minutes, exactSeconds);
    }

    private int picker(String labelKey, JsonArray rawOptions, String selectedId, int x, int y, int w,
            Consumer<String> onSelect) {
        label(tr(labelKey), x + 3, y, w - 6, JusticeTheme.MUTED, false);
        y += 15;
        List<JsonObject> options = rows(rawOptions);
        int selectedIndex = -1;
        for (int i = 0; i < options.size(); i++) {
            if (selectedId.equals(str(options.get(i), "id"))) {
                selectedIndex = i;
            }
        }
        int currentIndex = selectedIndex;
        JsonObject current = selectedIndex >= 0 ? options.get(selectedIndex) : new JsonObject();
        String label = current.isEmpty() ? tr("none_available").getString() : str(current, "name");
        JusticeButton previous = bodyButton(x, y, 24, 22, Component.literal("‹"), () -> {
            remember();
            // floorMod wraps around: with 3 options, previous from index 0 goes to 2. From -1
            // (nothing selected), previous gives n - 2 and next gives 0.
            int next = Math.floorMod(currentIndex - 1, options.size());
            onSelect.accept(str(options.get(next), "id"));
            confirmation = "";
            rebuild();
        }, false);
        // Disabled when there are no options, since floorMod by zero would throw
        // ArithmeticException.
        previous.active = !waiting && !options.isEmpty();
        JusticeButton pick = bodyButton(x + 28, y, w - 56, 22, Component.literal(label), () -> {
            remember();
            int next = Math.floorMod(currentIndex + 1, options.size());
            onSelect.accept(str(options.get(next), "id"));
            confirmation = "";
            rebuild();
        }, true);
        pick.active = !waiting && !options.isEmpty();
        // The tooltip shows a 1-based position, with 0 when nothing is selected.
        pick.setTooltip(Tooltip.create(tr("picker_hint", Math.max(0, selectedIndex + 1),
                options.size(), label)));
        JusticeButton next = bodyButton(x + w - 24, y, 24, 22, Component.literal("›"), () -> {
            remember();
            int nextIndex = Math.floorMod(currentIndex + 1, options.size());
            onSelect.accept(str(options.get(nextIndex), "id"));
            confirmation = "";
            rebuild();
        }, false);
        next.active = !waiting && !options.isEmpty();
        return y + 32;
    }

    private void confirm(String key, Runnable action) {
        // The first press stores the key and rebuilds to show the confirm label. A second press of
        // the same key clears it and runs the action; pressing a different armed button re-arms
        // that one instead.
        remember();
        if (confirmation.equals(key)) {
            confirmation = "";
            action.run();
        } else {
            confirmation = key;
            rebuild();
        }
    }

    private int recordCount(String key) {
        // Prefers the server's total "records" for the list under pages, clamped at 0; without it,
        // counts only the rows in the current snapshot.
        JsonObject page = object(object(data, "pages"), key);
        return page.has("records") ? (int) Math.max(0L, num(page, "records")) : array(data, key).size();
    }

    private int serverPager(String key, int x, int y, int w) {
        // Reads the 0-based index and total from data.pages; with fewer than 2 pages nothing is
        // drawn and y is returned unchanged.
        JsonObject page = object(object(data, "pages"), key);
        int index = (int) num(page, "index");
        int pages = Math.max(1, (int) num(page, "total"));
        if (pages < 2) {
            return y;
        }
        JusticeButton previous = bodyButton(x, y, 29, 20, Component.literal("‹«"),
                () -> requestPage(key, index - 1), false);
        // The arrows are disabled at the first and last server page and while a request is
        // pending.
        previous.active = !waiting && index > 0;
        centered(tr("server_page", index + 1, pages), x + w / 2, y + 6, w - 70,
                JusticeTheme.GOLD, false);
        JusticeButton next = bodyButton(x + w - 29, y, 29, 20, Component.literal("»›"),
                () -> requestPage(key, index + 1), false);
        next.active = !waiting && index + 1 < pages;
        previous.setTooltip(Tooltip.create(tr("server_page_hint")));
        next.setTooltip(Tooltip.create(tr("server_page_hint")));
        return y + 29;
    }

    private void requestPage(String key, int index) {
        // A new server page replaces the rows, so both local page indexes restart at 0. Page
        // requests carry no nonce or version.
        listPage = 0;
        historyPage = 0;
        confirmation = "";
        JsonObject payload = new JsonObject();
        payload.addProperty("kind", key);
        payload.addProperty("index", index);
        request("page", payload);
    }

    private int pager(int x, int y, int w, int page, int pages, Consumer<Integer> move) {
        // Local paging over rows already held, so unlike server paging it stays available while a
        // request is pending; each arrow passes -1 or +1.
        JusticeButton previous = bodyButton(x, y, 37, 20, Component.literal("‹"), () -> {
            remember();
            move.accept(-1);
        }, false);
        previous.active = page > 0;
        centered(tr("page", page + 1, pages), x + w / 2, y + 6, w - 88, JusticeTheme.MUTED, false);
        JusticeButton next = bodyButton(x + w - 37, y, 37, 20, Component.literal("›"), () -> {
            remember();
            move.accept(1);
        }, false);
        next.active = page + 1 < pages;
        return y + 27;
    }

    private int field(String key, Component message, int x, int y, int w, int max) {
        label(message, x + 3, y, w - 6, JusticeTheme.MUTED, false);
        y += 15;
        // The box is inset 6 px inside its painted panel and is at least 20 px wide.
        EditBox box = new EditBox(font, x + 6, y + 6, Math.max(20, w - 12), 19, message);
        box.setMaxLength(max);
        // Seeded from drafts, so a rebuild shows the text that remember saved.
        box.setValue(draft(key));
        box.setBordered(false);
        box.setTextColor(JusticeTheme.LIGHT);
        box.setTextColorUneditable(JusticeTheme.MUTED);
        box.setTooltip(Tooltip.create(message));
        int top = y;
        paintings.add(graphics -> {
            JusticeTheme.panel(graphics, x, top, w, 25);
            graphics.fill(x + 5, top + 22, x + w - 5, top + 23, 0xFF766A48);
        });
        // Registering the box lets remember and accept see it; its y + 6 is recorded as the
        // unscrolled position.
        inputs.put(key, box);
        addRenderableWidget(box);
        bodyWidgets.add(new BodyWidget(box, y + 6));
        return y + 33;
    }

    private void localError(String key) {
        // Local errors use the same footer as server errors, keyed under gui.brivavio.
        notice = "gui.brivavio." + key;
        error = true;
        rebuild();
    }

    /**
     * At most one request is in flight. Further calls are ignored until a response arrives or the
     * wait times out, but any other request goes out over a pending refresh, which leaves the
     * buttons enabled.
     */
    private void request(String type, JsonObject payload) {
        if (waiting && (!refreshing || type.equals("refresh"))) {
            return;
        }
        remember();
        // State-changing requests are stamped with the snapshot's nonce and version; refresh,
        // close and page requests are not.
        if (!type.equals("refresh") && !type.equals("close") && !type.equals("page")) {
            payload.addProperty("nonce", str(data, "nonce"));
            payload.addProperty("version", num(data, "version"));
        }
        waiting = true;
        refreshing = type.equals("refresh");
        waitTicks = 0;
        JusticeNetwork.request(type, payload);
        // Refreshes skip the rebuild so a background poll leaves the layout alone; other requests
        // rebuild so their buttons show as inactive.
        if (!type.equals("refresh")) {
            rebuild();
        }
    }

    @Override
    public void onClose() {
        // Hands the current snapshot to JusticeClientSessions and tells the server the panel
        // closed, before the screen itself closes.
        JusticeClientSessions.close(data);
        JusticeNetwork.request("close", new JsonObject());
        super.onClose();
    }

    private void label(Component message, int x, int y, int width, int color, boolean bold) {
        // Text is shortened by JusticeTheme.fit to the given width, with at least 1 px, when
        // painted.
        paintings.add(graphics -> graphics.drawString(font, JusticeTheme.fit(font, message,
                Math.max(1, width), bold), x, y, color, false));
    }

    private void centered(Component message, int centerX, int y, int width, int color, boolean bold) {
        paintings.add(graphics -> {
            Component fitted = JusticeTheme.fit(font, message, Math.max(1, width), bold);
            graphics.drawString(font, fitted, centerX - font.width(fitted) / 2, y, color, false);
        });
    }

    private int paragraph(Component message, int x, int y, int width, int color) {
        // Wraps to the width at 12 px per line and returns the y below the last line; text with no
        // lines adds nothing.
        for (FormattedCharSequence line : font.split(message, Math.max(1, width))) {
            int row = y;
            paintings.add(graphics -> graphics.drawString(font, line, x, row, color, false));
            y += 12;
        }
        return y;
    }

    private void stat(Component label, String value, int x, int y, int width, int color) {
        // The label takes the width minus 40 px; the bold value goes in the last 35 px.
        label(label, x, y, width - 40, color, false);
        label(Component.literal(value), x + width - 35, y, 35, color, true);
    }

    /**
     * The selected flag is the button's highlight, not its enabled state.
     * Enabled state is set afterwards through the returned button's active field.
     */
    private JusticeButton button(int x, int y, int width, int height, Component label,
            Runnable action, boolean selected, boolean scrollable) {
        JusticeButton button = addRenderableWidget(new JusticeButton(x, y, width, height,
                label, () -> {
                    // Every button action runs remember first, so actions and rebuilds see the
                    // latest typed text.
                    remember();
                    action.run();
                }, selected));
        // Only body buttons are tracked for scrolling; the tabs and footer stay fixed.
        if (scrollable) {
            bodyWidgets.add(new BodyWidget(button, y));
        }
        return button;
    }

    private JusticeButton bodyButton(int x, int y, int width, int height, Component label,
            Runnable action, boolean selected) {
        return button(x, y, width, height, label, action, selected, true);
    }

    private int maximumScroll() {
        // Content beyond the body height; for example, 500 px of content in a 300 px body allows
        // 200 px of scroll.
        return Math.max(0, contentHeight - (bodyBottom - bodyTop));
    }

    private void positionWidgets() {
        for (BodyWidget entry : bodyWidgets) {
            AbstractWidget widget = entry.widget();
            widget.setY(entry.y() - scroll);
            // A widget is shown only when it lies fully inside the body; hidden widgets lose focus
            // so keystrokes cannot reach a box out of view.
            widget.visible = widget.getY() >= bodyTop
                    && widget.getY() + widget.getHeight() <= bodyBottom;
            if (!widget.visible) {
                widget.setFocused(false);
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (mouseX >= px && mouseX <= px + pw && mouseY >= bodyTop && mouseY <= bodyBottom) {
            // The wheel scrolls 27 px per notch, and only while the pointer is over the body.
            scroll = Math.clamp(scroll - (int) Math.round(vertical * 27.0D), 0, maximumScroll());
            positionWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Page Up (266) and Page Down (267) scroll the body by roughly one view height.
        if (key == 266 || key == 267) {
            // One view height minus 25 px of overlap, at least 40 px.
            int page = Math.max(40, bodyBottom - bodyTop - 25);
            scroll = Math.clamp(scroll + (key == 267 ? 1 : -1) * page, 0, maximumScroll());
            positionWidgets();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, this.width, this.height, 0xA008100F);
        JusticeTheme.frame(graphics, px, py, pw, ph);
        if (!shortScreen()) {
            JusticeTheme.scales(graphics, px + 35, py + 30, 1);
            graphics.drawString(font, JusticeTheme.fit(font, tr("title"), pw - 107, true),
                    px + 61, py + 18, JusticeTheme.GOLD, false);
            graphics.drawString(font, JusticeTheme.fit(font,
                            tr(admin() ? "subtitle_admin" : "subtitle_prisoner"), pw - 81, false),
                    px + 61, py + 33, JusticeTheme.MUTED, false);
        } else {
            JusticeTheme.scales(graphics, px + 29, py + 22, 1);
            graphics.drawString(font, JusticeTheme.fit(font, tr("title"), pw - 69, true),
                    px + 51, py + 17, JusticeTheme.GOLD, false);
        }
        graphics.fill(px + 14, bodyTop - 3, px + pw - 14, bodyBottom + 3, 0x44202C26);
        // Paintings are clipped to the body and shifted up by scroll, so they stay in layout
        // coordinates like the widget positions set by positionWidgets.
        graphics.enableScissor(px + 14, bodyTop, px + pw - 14, bodyBottom);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, -scroll, 0.0F);
        for (Consumer<GuiGraphics> painting : paintings) {
            painting.accept(graphics);
        }
        graphics.pose().popPose();
        graphics.disableScissor();
        // Widgets are drawn after the paintings, so they appear on top of the panels behind them.
        super.render(graphics, mouseX, mouseY, delta);
        int maxScroll = maximumScroll();
        if (maxScroll > 0) {
            int track = bodyBottom - bodyTop;
            // Thumb length is proportional to the visible share, at least 17 px; for example, a
            // 300 px track with 600 px of content gives 150 px.
            int bar = Math.max(17, track * track / Math.max(track, contentHeight));
            // The thumb offset maps scroll 0..maxScroll onto the track space left after the thumb.
            int offset = scroll * (track - bar) / Math.max(1, maxScroll);
            graphics.fill(px + pw - 12, bodyTop, px + pw - 10, bodyBottom, 0xFF1C241F);
            graphics.fill(px + pw - 12, bodyTop + offset, px + pw - 10, bodyTop + offset + bar,
                    JusticeTheme.GOLD);
        }
        int noteWidth = pw - 193;
        // A pending request shows "waiting" over any notice; a blank notice shows the default
        // hint.
        Component displayedNotice = waiting ? tr("waiting")
                : notice.isBlank() ? tr("physical_only") : Component.translatable(notice);
        graphics.drawString(font, JusticeTheme.fit(font, displayedNotice, noteWidth, false),
                px + 17, py + ph - 22, error ? JusticeTheme.RED : JusticeTheme.MUTED, false);
        // The full notice appears as a tooltip only when it was shortened and the pointer is over
        // the footer text.
        if (mouseX >= px + 17 && mouseX < px + 17 + noteWidth && mouseY >= py + ph - 28
                && mouseY < py + ph - 8 && font.width(displayedNotice) > noteWidth) {
            graphics.renderTooltip(font, font.split(displayedNotice, Math.min(300, pw - 28)),
                    mouseX, mouseY);
        }
    }

    /**
     * A flat themed button whose selected flag only changes its look; the action is supplied by
     * button.
     */
    private static final class JusticeButton extends AbstractButton {
        private final Runnable action;
        private final boolean selected;

        private JusticeButton(int x, int y, int width, int height, Component label,
                Runnable action, boolean selected) {
            super(x, y, width, height, label);
            this.action = action;
            this.selected = selected;
            setTooltip(Tooltip.create(label));
        }

        @Override
        public void onPress() {
            // Presses are ignored while the button is inactive.
            if (active) {
                action.run();
            }
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            int left = getX();
            int top = getY();
            boolean highlighted = isHoveredOrFocused();
            // Inactive styling takes precedence over selected, and selected over hover.
            int border = !active ? 0xFF535A4F : selected ? JusticeTheme.GOLD
                    : highlighted ? 0xFFC5B17F : 0xFF6B755F;
            graphics.fill(left, top, left + width, top + height, 0xFF101916);
            graphics.fill(left + 1, top + 1, left + width - 1, top + height - 1,
                    !active ? 0xFF27302A : highlighted ? 0xFF455547
                            : selected ? 0xFF3B4837 : 0xFF2B3931);
            JusticeTheme.border(graphics, left, top, width, height, border);
            graphics.fill(left + 2, top + 2, left + width - 2, top + 3, 0x335B6C53);
            if (selected) {
                JusticeTheme.diamond(graphics, left + 6, top + height / 2, 1, border);
                JusticeTheme.diamond(graphics, left + width - 7, top + height / 2, 1, border);
            }
            Font font = Minecraft.getInstance().font;
            // Selected labels are bold and leave 18 px instead of 10 px for the diamonds on either
            // side.
            Component displayed = JusticeTheme.fit(font, getMessage(),
                    Math.max(1, width - (selected ? 18 : 10)), selected);
            graphics.drawString(font, displayed,
                    left + (width - font.width(displayed)) / 2,
                    top + (height - 8) / 2,
                    !active ? 0xFF737E6E : selected ? JusticeTheme.LIGHT : JusticeTheme.MUTED, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Uses the standard button narration of its message.
            defaultButtonNarrationText(output);
        }
    }
}
