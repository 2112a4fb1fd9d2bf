package pt.brivavio.companions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import pt.brivavio.TestWorld;
import pt.brivavio.block.BlockRegistry;
import pt.brivavio.network.JusticeNetwork;

/** A justice desk by the spawn, used as players use it: right-clicked, then Actions from the client. */
final class Desk {
    final TestWorld world;
    final BlockPos pos;

    Desk(TestWorld world) {
        this.world = world;
        this.pos = world.server.overworld().getSharedSpawnPos().offset(2, 0, 0);
        world.server.overworld().setBlockAndUpdate(pos, BlockRegistry.JUSTICE_DESK.get().defaultBlockState());
    }

    /** The client attaches to the player, who right-clicks the desk; the court view it shows. */
    JsonObject open(ServerPlayer player) {
        Minecraft.getInstance().detach();
        Minecraft.getInstance().attach(player);
        player.gameMode.useItemOn(pos);
        return TestWorld.screenState();
    }

    /** Asks for a fresh view (court_refresh or finance_refresh). */
    static JsonObject refresh(String operation) {
        JusticeNetwork.request(operation, new JsonObject());
        return TestWorld.screenState();
    }

    /** The judge files a case against the accused at the desk; its id. */
    String file(ServerPlayer judge, ServerPlayer accused) {
        open(judge);
        JsonObject state = TestWorld.act("court_file", "accused", accused.getUUID().toString(), "accusation", "Theft");
        for (JsonElement row : state.getAsJsonArray("cases")) {
            JsonObject file = row.getAsJsonObject();
            if (file.get("accused").getAsString().equals(accused.getUUID().toString())
                    && file.get("status").getAsString().equals("OPEN")) return file.get("id").getAsString();
        }
        throw new AssertionError(state.toString());
    }

    /** The judge files, hears and fines a case against the accused; the court view after it. */
    JsonObject fine(ServerPlayer judge, ServerPlayer accused, String amount) {
        String id = file(judge, accused);
        TestWorld.act("court_hear", "case", id);
        return TestWorld.act("court_fine", "case", id, "amount", amount, "reason", "Fined");
    }

    /** The payer opens the finance view at the desk and pays the first charge they may pay; the finance view. */
    JsonObject pay(ServerPlayer payer) {
        open(payer);
        JsonObject finance = TestWorld.act("court_finance");
        for (JsonElement row : finance.getAsJsonArray("charges")) {
            if (row.getAsJsonObject().get("payable").getAsBoolean()) {
                return TestWorld.act("finance_pay", "charge", row.getAsJsonObject().get("id").getAsString());
            }
        }
        throw new AssertionError(finance.toString());
    }

    /** The player's charge row as the finance view shows it. */
    static JsonObject charge(JsonObject finance) {
        return finance.getAsJsonArray("charges").get(0).getAsJsonObject();
    }
}
