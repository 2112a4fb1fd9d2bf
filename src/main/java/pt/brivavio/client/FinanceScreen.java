/*
 * Shows a client-side finance screen built entirely from server JSON snapshots: fines and bails to
 * pay, court records, an audit trail and, for judges, a panel to offer bail, release prisoners and
 * view escrow totals. receive parses each incoming snapshot on the game thread and then closes the
 * screen, updates the open one through accept, or opens a new one. Each init pass clears and
 * refills the painting list, body widgets and input maps, so layout changes are applied by
 * rebuild, with remember first saving typed text into drafts. Actions go out through request,
 * which holds the screen in a waiting state until the next snapshot arrives or 200 ticks pass.
 * Pay, cancel, revoke, bail and release need a second click through confirm.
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
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import pt.brivavio.domain.FinanceAmounts;
import pt.brivavio.network.JusticeNetwork;

/**
 * All shown content is derived from the snapshot in data. drafts survive rebuilds, while inputs,
 * multiline, paintings and bodyWidgets last only until the next init.
 */
public final class FinanceScreen extends Screen {
    /**
     * Picks which body builder init runs. The tabs offered depend on flags: a book gets only
     * RECORDS and AUDIT, and only judges get AUTHORITY.
     */
    private enum Tab { FINES, BAILS, RECORDS, AUDIT, AUTHORITY }
    /**
     * Draw calls recorded during init at unscrolled body coordinates. render replays them inside a
     * scissor translated by -scroll, so text and panels scroll without a rebuild.
     */
    private final List<Consumer<GuiGraphics>> paintings = new ArrayList<>();
    /**
     * Scrollable widgets, each paired with its unscrolled y so positionWidgets can move and hide
     * it. Tab, close and court buttons are not listed here, so they stay fixed.
     */
    private final List<BodyWidget> bodyWidgets = new ArrayList<>();
    private final Map<String, EditBox> inputs = new HashMap<>();
    private final Map<String, MultiLineEditBox> multiline = new HashMap<>();
    /**
     * Typed text by field key. remember copies it from the boxes before each rebuild, new boxes
     * start from it, and request payloads read it. The constructor seeds the amount draft.
     */
    private final Map<String, String> drafts = new HashMap<>();
    private JsonObject data;
    private Tab tab = Tab.FINES;
    /**
     * confirmation holds the armed action key, such as "pay:" plus the charge id. notice holds a
     * translation key, not display text.
     */
    private String selectedCharge = "", selectedSentence = "", confirmation = "", notice = "";
    private int px, py, pw, ph, bodyTop, bodyBottom, scroll, contentHeight, ticks, waitTicks;
    /**
     * waiting means a request is in flight, refreshing means that request is finance_refresh, and
     * error makes the notice draw in red.
     */
    private boolean waiting, refreshing, error;
    private record BodyWidget(AbstractWidget widget, int y) {}

    /**
     * Works on a deep copy, so later changes to the caller's object do not reach the screen. A
     * book opens on RECORDS because FINES is not among its tabs. The amount draft defaults to
     * "20.00" for CHRONICLES and to "20" for other currencies.
     */
    public FinanceScreen(JsonObject snapshot) {
        super(tr("title")); data = snapshot.deepCopy();
        if (book()) tab = Tab.RECORDS;
        drafts.put("amount", str(data, "currency").equals("CHRONICLES") ? "20.00" : "20");
        normalize(); notice();
    }
    /**
     * Returns a copy, so callers cannot alter the screen's state through it.
     */
    public JsonObject currentState() { return data.deepCopy(); }
    /**
     * Silently drops null input, text longer than 512 * 1024 = 524288 characters, and anything
     * that does not parse as a JSON object. The remaining work is queued onto the client thread
     * through execute.
     */
    public static void receive(String raw) {
        if (raw == null || raw.length() > 512 * 1024) return;
        final JsonObject snapshot;
        try { snapshot = JsonParser.parseString(raw).getAsJsonObject(); } catch (RuntimeException ignored) { return; }
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // A snapshot not marked open closes the screen only if a FinanceScreen is showing. Its
            // error key, if any, is then shown to the player as a chat message.
            if (!flag(snapshot, "open")) {
                if (mc.screen instanceof FinanceScreen) mc.setScreen(null);
                if (mc.player != null && !str(snapshot, "error").isBlank())
                    mc.player.displayClientMessage(Component.translatable(str(snapshot, "error")), false);
                return;
            }
            // Without a player or level, an open snapshot is ignored rather than opening a screen.
            if (mc.player == null || mc.level == null) return;
            // An already open screen is updated in place, which keeps its tab, scroll and drafts.
            if (mc.screen instanceof FinanceScreen current) current.accept(snapshot);
            else mc.setScreen(new FinanceScreen(snapshot));
        });
    }
    private void accept(JsonObject snapshot) {
        // A rebuild would recreate every input box and steal focus mid-typing. It is skipped only
        // when the user is typing and no request is pending. The snapshot must also carry the same
        // judge flag and nonce, with no error or message to show, and leave the selection as it is.
        boolean keepEditing = !waiting && editing() && flag(snapshot, "judge") == judge()
                && str(snapshot, "nonce").equals(str(data, "nonce")) && str(snapshot, "error").isBlank()
                && str(snapshot, "message").isBlank();
        // Drafts are saved before data is replaced, so recent typing survives the rebuild. The old
        // selection is captured first because normalize may move it to the first row when the id
        // is gone. Any arriving snapshot ends the wait.
        remember(); List<String> selection = List.of(selectedCharge, selectedSentence); data = snapshot; waiting = false; waitTicks = 0; notice(); normalize();
        // A user who loses the judge flag is moved off AUTHORITY, and a rebuild is forced because
        // the tab changed.
        if (!judge() && tab == Tab.AUTHORITY) { tab = Tab.FINES; keepEditing = false; }
        // Even while typing, a rebuild happens if normalize moved either selection, because the
        // panels shown then depend on another row.
        if (!keepEditing || !selection.equals(List.of(selectedCharge, selectedSentence))) rebuild();
    }
    private boolean judge() { return flag(data, "judge"); }
    private boolean book() { return flag(data, "book"); }
    /**
     * Below 300 pixels of panel height the header is compacted. From 640 pixels of width, the
     * payment and authority tabs use two columns.
     */
    private boolean shortScreen() { return ph < 300; } private boolean wide() { return pw >= 640; }
    /**
     * True when any text box has focus. This holds off the periodic refresh, the page keys and the
     * in-place rebuild in accept.
     */
    private boolean editing() { return inputs.values().stream().anyMatch(AbstractWidget::isFocused) || multiline.values().stream().anyMatch(AbstractWidget::isFocused); }
    private static Component tr(String key, Object... args) { return Component.translatable("gui.brivavio.finance." + key, args); }
    /**
     * A missing, null or unreadable value yields "", so callers can compare and display fields
     * without null checks.
     */
    private static String str(JsonObject o, String k) { try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; } catch (RuntimeException ignored) { return ""; } }
    /**
     * A missing, null or non-numeric value yields 0.
     */
    private static long num(JsonObject o, String k) { try { return o.has(k) ? o.get(k).getAsLong() : 0L; } catch (RuntimeException ignored) { return 0L; } }
    /**
     * A missing or non-boolean value yields false.
     */
    private static boolean flag(JsonObject o, String k) { try { return o.has(k) && o.get(k).getAsBoolean(); } catch (RuntimeException ignored) { return false; } }
    /**
     * Falls back to a new empty object or array that is not attached to data, so missing sections
     * read as empty.
     */
    private static JsonObject object(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject(); }
    private static JsonArray array(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }
    /**
     * Skips array elements that are not objects.
     */
    private static List<JsonObject> rows(JsonArray a) { List<JsonObject> out = new ArrayList<>(); for (JsonElement e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject()); return out; }
    /**
     * Returns an empty object when no row matches, and callers test isEmpty rather than null.
     */
    private static JsonObject find(JsonArray a, String id) { for (JsonObject e : rows(a)) if (str(e, "id").equals(id)) return e; return new JsonObject(); }
    /**
     * Filters by the current tab: FINES keeps rows of kind FINE, and every other tab keeps BAIL
     * rows.
     */
    private JsonArray charges() { JsonArray a = new JsonArray(); for (JsonObject row : rows(array(data, "charges"))) if (str(row, "kind").equals(tab == Tab.FINES ? "FINE" : "BAIL")) a.add(row); return a; }
    private JsonObject charge() { return find(charges(), selectedCharge); }
    /**
     * Keeps each selection while its id still appears. Otherwise it picks the first row's id, or
     * "" when the list is empty. For example, if charge "c7" was paid away and the list now starts
     * with "c9", the selection becomes "c9".
     */
    private void normalize() { if (find(charges(), selectedCharge).isEmpty()) selectedCharge = charges().isEmpty() ? "" : str(charges().get(0).getAsJsonObject(), "id"); if (find(array(data, "sentences"), selectedSentence).isEmpty()) selectedSentence = array(data, "sentences").isEmpty() ? "" : str(array(data, "sentences").get(0).getAsJsonObject(), "id"); }
    /**
     * An error takes precedence over a message. Both are translation keys, later rendered through
     * Component.translatable.
     */
    private void notice() { notice = str(data, "error"); error = !notice.isBlank(); if (!error) notice = str(data, "message"); }
    /**
     * Copies the current text of every box into drafts, overwriting older values under the same
     * key.
     */
    private void remember() { inputs.forEach((k, v) -> drafts.put(k, v.getValue())); multiline.forEach((k, v) -> drafts.put(k, v.getValue())); }
    private String draft(String key) { return drafts.getOrDefault(key, ""); }
    /**
     * The game keeps running behind the screen. The default background is skipped because render
     * paints its own dim fill.
     */
    @Override public boolean isPauseScreen() { return false; } @Override public void renderBackground(GuiGraphics g, int x, int y, float p) { }
    /**
     * After 200 ticks without an answer, the wait ends with the connection_wait error notice.
     * Every 100 ticks an automatic refresh is sent, but only when idle and no box has focus.
     */
    @Override public void tick() { ticks++; if (waiting && ++waitTicks > 200) { waiting = false; notice = "gui.brivavio.connection_wait"; error = true; remember(); rebuild(); } if (ticks % 100 == 0 && !waiting && !editing()) request("finance_refresh", new JsonObject()); super.tick(); }

    /**
     * Lays out the whole screen from the current state. Tab buttons come first, then the body
     * builder for the current tab; its returned bottom y gives contentHeight. After that the
     * scroll position is clamped, the body widgets are placed, and the fixed footer buttons are
     * added.
     */
    @Override protected void init() {
        paintings.clear(); bodyWidgets.clear(); inputs.clear(); multiline.clear();
        // The panel is capped at 810 by 436 pixels and leaves at least 6 pixels on each side,
        // centred. For example, a width of 700 gives pw 688 and px 6.
        pw = Math.min(810, width - 12); ph = Math.min(436, height - 12); px = (width - pw) / 2; py = (height - ph) / 2;
        int tabsY = py + (shortScreen() ? 38 : 58);
        List<Tab> tabs = book() ? List.of(Tab.RECORDS, Tab.AUDIT) : judge() ? List.of(Tab.FINES, Tab.BAILS, Tab.RECORDS, Tab.AUDIT, Tab.AUTHORITY) : List.of(Tab.FINES, Tab.BAILS, Tab.RECORDS, Tab.AUDIT);
        // Splits the inner width evenly, with 4-pixel gaps. For example, pw 810 with 5 tabs gives
        // (810 - 34 - 16) / 5 = 152.
        int tw = (pw - 34 - (tabs.size() - 1) * 4) / tabs.size();
        // Switching tabs resets the scroll and disarms any confirmation. normalize then re-picks a
        // charge, because FINES and the other tabs filter different kinds.
        for (int i = 0; i < tabs.size(); i++) { Tab value = tabs.get(i); button(px + 17 + i * (tw + 4), tabsY, tw, 20, tr(value.name().toLowerCase(Locale.ROOT)), () -> { tab = value; scroll = 0; confirmation = ""; normalize(); rebuild(); }, tab == value, false); }
        bodyTop = tabsY + 28; bodyBottom = py + ph - 40; int x = px + 17, y = bodyTop, w = pw - 34;
        int bottom = switch (tab) { case FINES, BAILS -> payments(x, y, w); case RECORDS -> records(x, y, w); case AUDIT -> audit(x, y, w); case AUTHORITY -> authority(x, y, w); };
        // Scroll is clamped because the new content may be shorter than before.
        contentHeight = bottom - y; scroll = Math.clamp(scroll, 0, maximumScroll()); positionWidgets();
        button(px + pw - 91, py + ph - 28, 74, 19, Component.translatable("gui.brivavio.close"), this::onClose, false, false);
        // In book mode this button refreshes the data; otherwise it sends finance_court.
        FinanceButton back = button(px + pw - 172, py + ph - 28, 75, 19, tr(book() ? "refresh" : "court"), () -> request(book() ? "finance_refresh" : "finance_court", new JsonObject()), false, false);
        back.active = !waiting;
    }
    /**
     * clearWidgets removes every widget, so init must re-add all of them, including the fixed
     * ones.
     */
    private void rebuild() { clearWidgets(); init(); }

    private Component money(JsonObject o) { return amount(num(o, "amount"), str(o, "currency")); }
    /**
     * CHRONICLES amounts are formatted by FinanceAmounts. Any other currency is shown as a count
     * through the emeralds translation.
     */
    private Component amount(long value, String currency) { return currency.equals("CHRONICLES") ? Component.literal(FinanceAmounts.format(value, currency)) : tr("emeralds", value); }
    private int payments(int x, int y, int w) {
        y = paragraph(tr(tab == Tab.FINES ? "fines_hint" : "bails_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 10;
        if (flag(data, "wallet")) { label(tr("wallet", amount(num(data, "balance"), str(data, "currency"))), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 25; }
        else y = paragraph(tr("wallet_missing"), x + 3, y, w - 6, JusticeTheme.RED) + 12;
        // In wide mode the charge list takes a fixed 300-pixel column and the detail panel takes
        // the rest. The body ends at the lower of the two columns.
        if (wide()) { int lw = 300; return Math.max(chargeList(x, y, lw), chargeDetail(x + lw + 14, y, w - lw - 14)); }
        return chargeDetail(x, chargeList(x, y, w) + 12, w);
    }
    private int chargeList(int x, int y, int w) {
        // The server pager comes first, so paging stays reachable even when the current page is
        // empty.
        y = serverPager("charges", x, y, w); if (charges().isEmpty()) return paragraph(tr("no_charges"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        // Each entry is 33 pixels tall on a 40-pixel step. Picking a charge disarms any pending
        // confirmation.
        for (JsonObject c : rows(charges())) { String id = str(c, "id"); bodyButton(x, y, w, 33, tr("charge_entry", str(c, "targetName"), money(c), tr("status_" + str(c, "status").toLowerCase(Locale.ROOT))), () -> { selectedCharge = id; confirmation = ""; rebuild(); }, id.equals(selectedCharge)); y += 40; }
        return y;
    }
    private int chargeDetail(int x, int y, int w) {
        JsonObject c = charge(); if (c.isEmpty()) return y;
        // The parchment grows 12 pixels per wrapped reason line. For example, a reason that wraps
        // to 3 lines gives h = 91 + 36 = 127.
        int top = y, h = 91 + font.split(Component.literal(str(c, "reason")), w - 24).size() * 12;
        paintings.add(g -> JusticeTheme.parchment(g, x, top, w, h));
        label(Component.literal(str(c, "targetName")), x + 12, y + 10, w - 24, JusticeTheme.INK, true); label(money(c), x + 12, y + 29, w - 24, -8302553, true);
        label(tr("author", str(c, "authorName")), x + 12, y + 48, w - 24, -9084865, false); y = paragraph(Component.literal(str(c, "reason")), x + 12, y + 68, w - 24, JusticeTheme.INK) + 23;
        // The status line goes below the parchment or below the reason text, whichever is lower.
        y = Math.max(y, top + h + 9); label(tr("status_" + str(c, "status").toLowerCase(Locale.ROOT)), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 23;
        // Pay, cancel and revoke controls appear only for DUE charges.
        if (str(c, "status").equals("DUE")) {
            // A busy charge shows pending_hint when the pending payment is the user's own and
            // busy_hint otherwise. A charge that is not busy shows pay_hint.
            y = paragraph(tr(flag(c, "busy") ? (flag(c, "mine") ? "pending_hint" : "busy_hint") : "pay_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
            // The first click arms the confirmation and relabels the button. The second click
            // sends finance_pay for the selected charge.
            FinanceButton pay = bodyButton(x, y, w, 25, tr(flag(c, "mine") ? "retry" : "pay", money(c)), () -> confirm("pay:" + selectedCharge, () -> { JsonObject req = new JsonObject(); req.addProperty("charge", selectedCharge); request("finance_pay", req); }), true);
            // Payment also needs the payable flag from the server. The label becomes confirm_pay
            // while this charge's pay action is armed.
            pay.active = !waiting && flag(c, "payable"); if (confirmation.equals("pay:" + selectedCharge)) pay.setMessage(tr("confirm_pay", money(c))); y += 35;
            // Cancels the user's own pending payment using the payment id that the charge row
            // carried when the layout was built.
            if (flag(c, "mine")) { FinanceButton cancel = bodyButton(x, y, w, 23, tr("cancel_pending"), () -> confirm("cancel:" + selectedCharge, () -> { JsonObject req = new JsonObject(); req.addProperty("payment", str(c, "payment")); request("finance_cancel", req); }), false); cancel.active = !waiting; if (confirmation.equals("cancel:" + selectedCharge)) cancel.setMessage(tr("confirm_cancel")); y += 32; }
            // The revoke reason is read when the button is clicked, which works because button
            // runs remember before the action. Revoke is disabled while the charge is busy.
            if (judge()) { y = multifield("revoke_reason", tr("reason"), x, y, w, 300, 54); FinanceButton revoke = bodyButton(x, y, w, 24, tr("revoke"), () -> confirm("revoke:" + selectedCharge, () -> { JsonObject req = new JsonObject(); req.addProperty("charge", selectedCharge); req.addProperty("reason", draft("revoke_reason")); request("finance_revoke", req); }), false); revoke.active = !waiting && !flag(c, "busy"); if (confirmation.equals("revoke:" + selectedCharge)) revoke.setMessage(tr("confirm_revoke")); y += 34; }
        } else if (str(c, "status").equals("PAID")) y = paragraph(tr(str(c, "destination").equals("CROWN") ? "destination_crown" : "destination_escrow"), x + 3, y, w - 6, JusticeTheme.GREEN) + 12;
        return y;
    }
    private int records(int x, int y, int w) {
        y = paragraph(tr("records_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 13; y = serverPager("records", x, y, w);
        if (array(data, "records").isEmpty()) return paragraph(tr("no_records"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        for (JsonObject record : rows(array(data, "records"))) {
            // Each record card is 90 pixels plus 12 per wrapped reason line.
            int top = y, h = 90 + font.split(Component.literal(str(record, "reason")), w - 24).size() * 12; paintings.add(g -> JusticeTheme.parchment(g, x, top, w, h));
            label(tr("record_entry", str(record, "name"), Component.translatable("gui.brivavio.court.status_" + str(record, "status").toLowerCase(Locale.ROOT))), x + 12, y + 10, w - 24, JusticeTheme.INK, true);
            label(tr("author", str(record, "judge")), x + 12, y + 29, w - 24, -9084865, false); label(Component.literal(date(num(record, "date"))), x + 12, y + 46, w - 24, -9084865, false);
            y = paragraph(Component.literal(str(record, "reason")), x + 12, y + 65, w - 24, JusticeTheme.INK) + 25;
            // The fine line appears only when the record carries an amount field.
            if (record.has("amount")) { label(tr("record_fine", money(record), tr("status_" + str(record, "paymentStatus").toLowerCase(Locale.ROOT))), x + 3, y, w - 6, JusticeTheme.GOLD, false); y += 24; }
            // Rounds ticks up to whole units of 1200. For example, 2401 gives 3. A zero
            // originalTicks uses the legacy key, with a value of 0.
            if (str(record, "status").equals("CONVICTED")) { label(tr(num(record, "originalTicks") > 0 ? "record_sentence" : "record_sentence_legacy", (num(record, "originalTicks") + 1199) / 1200), x + 3, y, w - 6, JusticeTheme.GOLD, false); y += 24; }
            y += 12;
        }
        return y;
    }
    private int audit(int x, int y, int w) {
        y = paragraph(tr("audit_hint"), x + 3, y, w - 6, JusticeTheme.MUTED) + 13; y = serverPager("audit", x, y, w); if (array(data, "audit").isEmpty()) return paragraph(tr("no_records"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
        // Each audit row shows the player, the action, the wrapped reason, and the authority with
        // the date, followed by a 30-pixel gap.
        for (JsonObject row : rows(array(data, "audit"))) { label(Component.literal(str(row, "playerName")), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 18; label(Component.translatable("gui.brivavio.history_action." + str(row, "action").toLowerCase(Locale.ROOT)), x + 3, y, w - 6, JusticeTheme.LIGHT, false); y += 18; y = paragraph(Component.literal(str(row, "reason")), x + 3, y, w - 6, JusticeTheme.MUTED) + 7; label(tr("audit_author", str(row, "authorityName"), date(num(row, "at"))), x + 3, y, w - 6, JusticeTheme.MUTED, false); y += 30; }
        return y;
    }
    private int authority(int x, int y, int w) {
        // The heading depends on whether the authority comes from an ADMIN_EMERGENCY grant or not.
        y = paragraph(tr(str(data, "authorityKind").equals("ADMIN_EMERGENCY") ? "authority_emergency" : "authority_president"), x + 3, y, w - 6, JusticeTheme.GOLD) + 13;
        // Wide screens get two equal columns, with a 14-pixel gap between them.
        if (wide()) { int lw = (w - 14) / 2; return Math.max(sentencePanel(x, y, lw), treasuryPanel(x + lw + 14, y, w - lw - 14)); }
        return treasuryPanel(x, sentencePanel(x, y, w) + 14, w);
    }
    private int sentencePanel(int x, int y, int w) {
        y = serverPager("sentences", x, y, w); JsonArray choices = new JsonArray();
        // Maps sentence rows into the id and name pairs that picker expects.
        for (JsonObject sentence : rows(array(data, "sentences"))) { JsonObject c = new JsonObject(); c.addProperty("id", str(sentence, "id")); c.addProperty("name", str(sentence, "playerName")); choices.add(c); }
        y = picker("prisoner", choices, selectedSentence, x, y, w, id -> selectedSentence = id); JsonObject sentence = find(array(data, "sentences"), selectedSentence);
        // Remaining time is original minus served minus reduction, rounded up to whole units of
        // 1200. For example, 6000 - 2400 - 1200 = 2400 gives 2.
        if (!sentence.isEmpty()) { long left = num(sentence, "originalTicks") - num(sentence, "servedTicks") - num(sentence, "reductionTicks"); label(tr("remaining", (left + 1199) / 1200), x + 3, y, w - 6, JusticeTheme.LIGHT, false); y += 25; }
        // The amount is kept as raw text, up to 22 characters, and is sent unparsed in the bail
        // request.
        y = field("amount", tr(str(data, "currency").equals("CHRONICLES") ? "amount_euros" : "amount_emeralds"), x, y, w, 22);
        y = multifield("reason", tr("reason"), x, y, w, 300, 62);
        // Sends the selected sentence together with the amount and reason drafts as read at click
        // time.
        FinanceButton offer = bodyButton(x, y, w, 25, tr("offer_bail"), () -> confirm("bail:" + selectedSentence, () -> { JsonObject req = new JsonObject(); req.addProperty("sentence", selectedSentence); req.addProperty("amount", draft("amount")); req.addProperty("reason", draft("reason")); request("finance_bail", req); }), true);
        offer.active = !waiting && !selectedSentence.isEmpty(); if (confirmation.equals("bail:" + selectedSentence)) offer.setMessage(tr("confirm_bail")); y += 35;
        // Release shares the reason draft with the bail offer, so both send the same text.
        FinanceButton release = bodyButton(x, y, w, 24, tr("release"), () -> confirm("release:" + selectedSentence, () -> { JsonObject req = new JsonObject(); req.addProperty("sentence", selectedSentence); req.addProperty("reason", draft("reason")); request("finance_release", req); }), false);
        release.active = !waiting && !selectedSentence.isEmpty(); if (confirmation.equals("release:" + selectedSentence)) release.setMessage(tr("confirm_release")); return y + 35;
    }
    private int treasuryPanel(int x, int y, int w) {
        label(tr("treasury_title"), x + 3, y, w - 6, JusticeTheme.GOLD, true); y += 23; y = paragraph(tr(flag(data, "treasury") ? "treasury_connected" : "treasury_standalone"), x + 3, y, w - 6, JusticeTheme.MUTED) + 16;
        // Both escrow totals are shown in every case, each formatted by its own currency.
        label(tr("secured", amount(num(data, "chroniclesEscrow"), "CHRONICLES")), x + 3, y, w - 6, JusticeTheme.LIGHT, false); y += 23; label(tr("secured", amount(num(data, "emeraldEscrow"), "EMERALD")), x + 3, y, w - 6, JusticeTheme.LIGHT, false); y += 27;
        return paragraph(tr("treasury_receipts"), x + 3, y, w - 6, JusticeTheme.MUTED) + 12;
    }
    private int serverPager(String kind, int x, int y, int w) {
        // Page data comes from the server. The index is 0-based and shown 1-based, and total is at
        // least 1, so the pager is hidden unless there are two or more pages.
        JsonObject page = object(object(data, "pages"), kind); int index = (int) num(page, "index"), total = Math.max(1, (int) num(page, "total")); if (total < 2) return y;
        // Previous is disabled on the first page, and next is disabled on the last one.
        FinanceButton prev = bodyButton(x, y, 29, 20, Component.literal("‹«"), () -> page(kind, index - 1), false); prev.active = !waiting && index > 0;
        centered(tr("server_page", index + 1, total), x + w / 2, y + 6, w - 70, JusticeTheme.GOLD, false);
        FinanceButton next = bodyButton(x + w - 29, y, 29, 20, Component.literal("»›"), () -> page(kind, index + 1), false); next.active = !waiting && index + 1 < total; return y + 29;
    }
    /**
     * Paging disarms any confirmation and asks the server for that page. It carries no nonce or
     * version.
     */
    private void page(String kind, int index) { confirmation = ""; JsonObject p = new JsonObject(); p.addProperty("kind", kind); p.addProperty("index", index); request("finance_page", p); }
    /**
     * Shows a three-button cycler for choices. If the selected id is not among them, current stays
     * -1 and the label reads "none".
     */
    private int picker(String key, JsonArray choices, String selected, int x, int y, int w, Consumer<String> select) {
        label(tr(key), x + 3, y, w - 6, JusticeTheme.MUTED, false); y += 15; List<JsonObject> options = rows(choices); int current = -1;
        for (int i = 0; i < options.size(); i++) if (str(options.get(i), "id").equals(selected)) current = i;
        int index = current; String name = current < 0 ? tr("none").getString() : str(options.get(current), "name");
        // Moves back with wrap-around. For example, with 3 options and index 0, floorMod(-1, 3)
        // selects the option at index 2.
        FinanceButton prev = bodyButton(x, y, 24, 22, Component.literal("‹"), () -> { select.accept(str(options.get(Math.floorMod(index - 1, options.size())), "id")); confirmation = ""; rebuild(); }, false); prev.active = !waiting && !options.isEmpty();
        // Clicking the middle button also advances, exactly like the next arrow. The tooltip shows
        // the full name when the label is cut.
        FinanceButton mid = bodyButton(x + 28, y, w - 56, 22, Component.literal(name), () -> { select.accept(str(options.get(Math.floorMod(index + 1, options.size())), "id")); confirmation = ""; rebuild(); }, true); mid.active = !waiting && !options.isEmpty(); mid.setTooltip(Tooltip.create(Component.literal(name)));
        FinanceButton next = bodyButton(x + w - 24, y, 24, 22, Component.literal("›"), () -> { select.accept(str(options.get(Math.floorMod(index + 1, options.size())), "id")); confirmation = ""; rebuild(); }, false); next.active = !waiting && !options.isEmpty(); return y + 32;
    }
    /**
     * The EditBox sits 6 pixels inside a 25-pixel painted panel and has no border, so the panel
     * serves as its frame.
     */
    private int field(String key, Component title, int x, int y, int w, int max) {
        label(title, x + 3, y, w - 6, JusticeTheme.MUTED, false); y += 15; EditBox box = new EditBox(font, x + 6, y + 6, w - 12, 19, title); box.setMaxLength(max); box.setValue(draft(key)); box.setBordered(false); box.setTextColor(JusticeTheme.LIGHT); box.setTooltip(Tooltip.create(title));
        // Registered at y + 6, the box's own top, so scrolling keeps it aligned with its panel.
        int top = y; paintings.add(g -> JusticeTheme.panel(g, x, top, w, 25)); inputs.put(key, box); addRenderableWidget(box); bodyWidgets.add(new BodyWidget(box, y + 6)); return y + 33;
    }
    private int multifield(String key, Component title, int x, int y, int w, int max, int h) {
        label(title, x + 3, y, w - 6, JusticeTheme.MUTED, false); y += 15; MultiLineEditBox box = new MultiLineEditBox(font, x, y, w, h, Component.empty(), title);
        // Its text is limited to max characters and it starts from any saved draft.
        box.setCharacterLimit(max); box.setValue(draft(key)); box.setTooltip(Tooltip.create(title)); multiline.put(key, box); addRenderableWidget(box); bodyWidgets.add(new BodyWidget(box, y)); return y + h + 11;
    }
    /**
     * The first click stores the key and rebuilds so the button shows its confirm label. Clicking
     * the same action again clears the key and runs it. Clicking another action arms that one
     * instead.
     */
    private void confirm(String key, Runnable action) { if (confirmation.equals(key)) { confirmation = ""; action.run(); } else { confirmation = key; rebuild(); } }
    /**
     * Shows a translation key as a red notice without contacting the server.
     */
    private void localError(String key) { notice = key; error = true; rebuild(); }
    private void request(String op, JsonObject payload) {
        // Only one request may be in flight, and later ones are dropped until a snapshot arrives
        // or the wait times out; only a pending refresh, whose buttons stay enabled, is overtaken.
        if (waiting && (!refreshing || op.equals("finance_refresh"))) return; remember();
        // State-changing operations carry the nonce and version of the snapshot on screen.
        // Refresh, page and close do not.
        if (!List.of("finance_refresh", "finance_page", "finance_close").contains(op)) { payload.addProperty("nonce", str(data, "nonce")); payload.addProperty("version", num(data, "version")); }
        // A refresh skips the rebuild, which keeps focus and layout intact. Other requests rebuild
        // so that buttons gated on waiting become disabled.
        waiting = true; refreshing = op.equals("finance_refresh"); waitTicks = 0; JusticeNetwork.request(op, payload); if (!op.equals("finance_refresh")) rebuild();
    }
    /**
     * Passes the last snapshot to JusticeClientSessions.close and tells the server the screen
     * closed before the screen is dismissed.
     */
    @Override public void onClose() { JusticeClientSessions.close(data); JusticeNetwork.request("finance_close", new JsonObject()); super.onClose(); }

    /**
     * Text is fitted to the width, with at least 1 pixel, so a long label cannot spill outside its
     * column.
     */
    private void label(Component text, int x, int y, int w, int color, boolean bold) { paintings.add(g -> g.drawString(font, JusticeTheme.fit(font, text, Math.max(1, w), bold), x, y, color, false)); }
    private void centered(Component text, int x, int y, int w, int color, boolean bold) { paintings.add(g -> { Component fitted = JusticeTheme.fit(font, text, Math.max(1, w), bold); g.drawString(font, fitted, x - font.width(fitted) / 2, y, color, false); }); }
    /**
     * Wraps text at 12 pixels per line and returns the y just below the last line. yy is copied
     * per line so each deferred draw keeps its own row.
     */
    private int paragraph(Component text, int x, int y, int w, int color) { for (FormattedCharSequence line : font.split(text, Math.max(1, w))) { int yy = y; paintings.add(g -> g.drawString(font, line, x, yy, color, false)); y += 12; } return y; }
    /**
     * Formats epoch milliseconds in the system time zone and falls back to a dash if formatting
     * throws.
     */
    private static String date(long epoch) { try { return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(epoch)); } catch (RuntimeException ignored) { return "—"; } }

    private FinanceButton button(int x, int y, int w, int h, Component text, Runnable action, boolean selected, boolean body) {
        // Every button first saves the drafts, so its action and any rebuild it triggers see the
        // current text.
        FinanceButton b = addRenderableWidget(new FinanceButton(x, y, w, h, text, () -> { remember(); action.run(); }, selected));
        if (body) bodyWidgets.add(new BodyWidget(b, y)); return b;
    }

    private FinanceButton bodyButton(int x, int y, int w, int h, Component text, Runnable action, boolean selected) { return button(x, y, w, h, text, action, selected, true); }
    private static final class FinanceButton extends AbstractButton {
        private final Runnable action; private final boolean selected;
        /**
         * The tooltip carries the full text, because drawing may shorten it to fit the width.
         */
        private FinanceButton(int x, int y, int w, int h, Component text, Runnable action, boolean selected) { super(x, y, w, h, text); this.action = action; this.selected = selected; setTooltip(Tooltip.create(text)); }
        /**
         * Checks active again before running, so a disabled button does nothing when pressed.
         */
        @Override public void onPress() { if (active) action.run(); }
        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
            // Edge colour precedence is inactive, then selected, then hover. The inner fill checks
            // hover before selected.
            int x = getX(), y = getY(); boolean hover = isHoveredOrFocused(); int edge = !active ? -10791342 : selected ? JusticeTheme.GOLD : hover ? -2769014 : -8292513;
            g.fill(x, y, x + width, y + height, -15133416); g.fill(x + 1, y + 1, x + width - 1, y + height - 1, !active ? -13620694 : hover ? -10338233 : selected ? -11455427 : -13095887); JusticeTheme.border(g, x, y, width, height, edge); g.fill(x + 2, y + 2, x + width - 2, y + 3, 861629523);
            if (selected) { JusticeTheme.diamond(g, x + 6, y + height / 2, 1, edge); JusticeTheme.diamond(g, x + width - 7, y + height / 2, 1, edge); }
            // A selected button reserves 18 pixels for its diamond marks, other buttons reserve
            // 10. The text is centred after fitting.
            Font font = Minecraft.getInstance().font; Component text = JusticeTheme.fit(font, getMessage(), Math.max(1, width - (selected ? 18 : 10)), selected); g.drawString(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2, !active ? -7964043 : selected ? JusticeTheme.LIGHT : JusticeTheme.MUTED, false);
        }
        @Override protected void updateWidgetNarration(NarrationElementOutput output) { this.defaultButtonNarrationText(output); }
    }
    /**
     * Returns how far the content overflows the body. For example, 500 pixels of content in a
     * 300-pixel body allows a scroll of 200.
     */
    private int maximumScroll() { return Math.max(0, contentHeight - (bodyBottom - bodyTop)); }
    /**
     * A widget stays visible only while it lies fully inside the body. Hidden widgets lose focus,
     * so keys cannot reach a box that cannot be seen.
     */
    private void positionWidgets() { for (BodyWidget e : bodyWidgets) { AbstractWidget w = e.widget(); w.setY(e.y() - scroll); w.visible = w.getY() >= bodyTop && w.getY() + w.getHeight() <= bodyBottom; if (!w.visible) w.setFocused(false); } }
    /**
     * A multiline box under the pointer gets the first chance to scroll itself. Otherwise the body
     * scrolls 27 pixels per wheel unit, but only while the pointer is inside it.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) { for (MultiLineEditBox box : multiline.values()) if (box.visible && box.isMouseOver(mouseX, mouseY)) if (box.mouseScrolled(mouseX, mouseY, horizontal, vertical)) return true; if (mouseX >= px && mouseX < px + pw && mouseY >= bodyTop && mouseY < bodyBottom) { scroll = Math.clamp(scroll - (int) Math.round(vertical * 27.0), 0, maximumScroll()); positionWidgets(); return true; } return super.mouseScrolled(mouseX, mouseY, horizontal, vertical); }
    /**
     * Key codes 267 and 266 scroll down and up by the body height minus 25, at least 40 pixels.
     * They do nothing to scrolling while a box has focus.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) { if ((key == 266 || key == 267) && !editing()) { scroll = Math.clamp(scroll + (key == 267 ? 1 : -1) * Math.max(40, bodyBottom - bodyTop - 25), 0, maximumScroll()); positionWidgets(); return true; } return super.keyPressed(key, scan, modifiers); }

    /**
     * Draws the frame and header, replays the scrolled paintings clipped to the body, then lets
     * Screen draw the widgets. The scrollbar and the footer status line come last.
     */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, -1609626608); JusticeTheme.frame(g, px, py, pw, ph); int titleY = py + (shortScreen() ? 17 : 18);
        JusticeTheme.scales(g, px + 33, py + (shortScreen() ? 23 : 30), 1); g.drawString(font, JusticeTheme.fit(font, tr(book() ? "book_title" : "title"), pw - 92, true), px + 58, titleY, JusticeTheme.GOLD, false);
        if (!shortScreen()) g.drawString(font, JusticeTheme.fit(font, tr(book() ? "book_subtitle" : "subtitle"), pw - 81, false), px + 58, py + 33, JusticeTheme.MUTED, false);
        // Widgets are drawn after the scissor is released. They are positioned by positionWidgets
        // rather than by this translation.
        g.fill(px + 14, bodyTop - 3, px + pw - 14, bodyBottom + 3, 857675555); g.enableScissor(px + 14, bodyTop, px + pw - 14, bodyBottom); g.pose().pushPose(); g.pose().translate(0.0F, -scroll, 0.0F); for (Consumer<GuiGraphics> p : paintings) p.accept(g); g.pose().popPose(); g.disableScissor(); super.render(g, mouseX, mouseY, partial);
        // The thumb size is track squared over content height, at least 17. For example, track 300
        // with content 600 gives 150, and a scroll of 150 out of a maximum of 300 puts the thumb
        // at 75.
        if (maximumScroll() > 0) { int track = bodyBottom - bodyTop, thumb = Math.max(17, track * track / Math.max(track, contentHeight)), pos = scroll * (track - thumb) / Math.max(1, maximumScroll()); g.fill(px + pw - 12, bodyTop, px + pw - 10, bodyBottom, -15262695); g.fill(px + pw - 12, bodyTop + pos, px + pw - 10, bodyTop + pos + thumb, JusticeTheme.GOLD); }
        // The status line shows waiting first, then any notice, and otherwise the physical_only
        // hint.
        int nw = pw - 193; Component text = waiting ? tr("waiting") : notice.isBlank() ? tr("physical_only") : Component.translatable(notice);
        // The full status text appears as a tooltip only when the fitted text was cut and the
        // pointer is over the status line.
        g.drawString(font, JusticeTheme.fit(font, text, nw, false), px + 17, py + ph - 22, error ? JusticeTheme.RED : JusticeTheme.MUTED, false); if (mouseX >= px + 17 && mouseX < px + 17 + nw && mouseY >= py + ph - 28 && mouseY < py + ph - 8 && font.width(text) > nw) g.renderTooltip(font, font.split(text, Math.min(300, pw - 28)), mouseX, mouseY);
    }
}
