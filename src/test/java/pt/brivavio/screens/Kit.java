package pt.brivavio.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import pt.brivavio.TestWorld;
import pt.brivavio.client.CourtScreen;
import pt.brivavio.client.FinanceScreen;
import pt.brivavio.client.JusticeScreen;
import pt.brivavio.client.WorkScreen;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.JusticeLedger;
import pt.brivavio.network.JusticeNetwork;
import pt.brivavio.network.JusticePackets;

/** What the screen tests share: reading and clicking the open screen, and watching its Actions. */
final class Kit {
    static final Minecraft MC = Minecraft.getInstance();
    static final BlockPos BLOCK = new BlockPos(0, 64, -2);
    private static final ResourceLocation ACTION = ResourceLocation.fromNamespaceAndPath("brivavio", "action");

    private Kit() {
    }

    static String t(String key, Object... args) {
        return TestWorld.text(key, args);
    }

    /** The visible strings the open screen draws. */
    static List<String> texts() {
        GuiGraphics g = new GuiGraphics(Minecraft.WIDTH, Minecraft.HEIGHT);
        MC.screen.render(g, 0, 0, 0);
        return g.texts();
    }

    static boolean shows(String key, Object... args) {
        return texts().contains(t(key, args));
    }

    static List<String> labels() {
        return MC.screen.children().stream().map(w -> w.getMessage().getString()).toList();
    }

    /** The last widget labelled so, scrolled into view with Page Down, then Page Up, as a player would. */
    static <T extends AbstractWidget> T widget(Class<T> type, String key, Object... args) {
        String label = t(key, args);
        T found = null;
        for (AbstractWidget w : MC.screen.children()) {
            if (type.isInstance(w) && w.getMessage().getString().equals(label)) found = type.cast(w);
        }
        if (found == null) throw new AssertionError("no '" + label + "' in " + labels());
        for (int i = 0; i < 16 && !found.visible; i++) MC.screen.keyPressed(i < 8 ? 267 : 266, 0, 0);
        if (!found.visible) throw new AssertionError("'" + label + "' cannot be scrolled into view");
        return found;
    }

    static void press(String key, Object... args) {
        widget(AbstractButton.class, key, args).onPress();
    }

    static void type(String key, String value) {
        widget(EditBox.class, key).setValue(value);
    }

    static void write(String key, String value) {
        widget(MultiLineEditBox.class, key).setValue(value);
    }

    /** Close closes the screen, and the snapshot taken before, sent again, opens nothing. */
    static void closeAndIgnoreReplay(ServerPlayer player, JsonObject before) {
        press("gui.brivavio.close");
        assertNull(MC.screen);
        JusticeNetwork.send(player, before);
        assertNull(MC.screen, "a snapshot of the closed session is ignored");
    }

    static void put(TestWorld world, BlockPos pos, Block block) {
        world.server.overworld().setBlockAndUpdate(pos, block.defaultBlockState());
    }

    /** Attaches the client to the player, who right-clicks the block put at BLOCK with an empty hand. */
    static void open(TestWorld world, ServerPlayer player, Block block) {
        put(world, BLOCK, block);
        MC.attach(player);
        player.getInventory().selected = 8;
        player.gameMode.useItemOn(BLOCK);
    }

    /** A prison (1,63,1)..(4,66,4), 5 east per prison stored, with cells "Cell 1".. of one column (x,64..65,z). */
    static JusticeLedger.Prison prison(TestWorld world, String name, int capacity, int cells) {
        JusticeData data = JusticeData.get(world.server);
        int east = 5 * data.ledger().prisons().size();
        put(world, new BlockPos(east + 1, 63, 1), Blocks.STONE);
        List<JusticeLedger.Cell> list = new ArrayList<>();
        for (int i = 0; i < cells; i++) {
            JusticeLedger.Point foot = new JusticeLedger.Point(east + 1 + i % 4, 64, 1 + i / 4);
            list.add(new JusticeLedger.Cell(UUID.randomUUID(), "Cell " + (i + 1), area(foot, new JusticeLedger.Point(foot.x(), 65, foot.z())), foot, capacity));
        }
        JusticeLedger.Prison prison = new JusticeLedger.Prison(UUID.randomUUID(), name, area(new JusticeLedger.Point(east + 1, 63, 1),
                new JusticeLedger.Point(east + 4, 66, 4)), new JusticeLedger.Point(-2, 64, 0), list, 0);
        data.replace(data.ledger().putPrison(prison));
        return data.ledger().prisons().get(prison.id());
    }

    private static JusticeLedger.Area area(JusticeLedger.Point a, JusticeLedger.Point b) {
        return JusticeLedger.Area.between("minecraft:overworld", a, b);
    }

    /** Sentences the player to the prison's first cell, as the judge named "Judge". */
    static void sentence(TestWorld world, JusticeLedger.Prison prison, ServerPlayer player, long minutes) {
        JusticeData data = JusticeData.get(world.server);
        data.replace(data.ledger().sentence(new JusticeLedger.Sentence(UUID.randomUUID(), player.getUUID(),
                player.getGameProfile().getName(), prison.id(), prison.cells().getFirst().id(), UUID.randomUUID(), "Judge",
                "Theft", System.currentTimeMillis(), minutes * 1_200L, 0, 0, 0)));
    }

    /** The snapshot the open screen holds. */
    static JsonObject state() {
        return switch (MC.screen) {
            case JusticeScreen s -> s.currentState();
            case CourtScreen s -> s.currentState();
            case FinanceScreen s -> s.currentState();
            case WorkScreen s -> s.currentState();
            default -> throw new AssertionError("no justice screen: " + MC.screen);
        };
    }

    /**
     * Runs the clicks and returns every Action the client sent, as its JSON plus "op"; when
     * deliver is false they are lost on the way and no reply comes.
     */
    static List<JsonObject> sent(boolean deliver, Runnable clicks) {
        @SuppressWarnings({"rawtypes", "unchecked"})
        PayloadRegistrar.Registration<JusticePackets.Action> real = (PayloadRegistrar.Registration) PayloadRegistrar.TO_SERVER.get(ACTION);
        List<JsonObject> seen = new ArrayList<>();
        PayloadRegistrar.TO_SERVER.put(ACTION, new PayloadRegistrar.Registration<>(real.version(), real.codec(), (packet, context) -> {
            JsonObject entry = JsonParser.parseString(packet.json()).getAsJsonObject();
            entry.addProperty("op", packet.operation());
            seen.add(entry);
            if (deliver) real.handler().handle(packet, context);
        }));
        try {
            clicks.run();
        } finally {
            PayloadRegistrar.TO_SERVER.put(ACTION, real);
        }
        return seen;
    }

    /** Clicks the button, checks the single Action's operation and that it echoes the held snapshot's nonce and version. */
    static JsonObject send(String op, String... buttons) {
        JsonObject before = state();
        List<JsonObject> actions = sent(true, () -> {
            for (String button : buttons) press(button);
        });
        assertEquals(1, actions.size(), actions.toString());
        JsonObject action = actions.getFirst();
        assertEquals(op, action.get("op").getAsString());
        assertEquals(before.get("nonce").getAsString(), action.get("nonce").getAsString());
        assertEquals(before.get("version").getAsLong(), action.get("version").getAsLong());
        return action;
    }
}
