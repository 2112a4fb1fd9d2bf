/*
 * Writes and checks debit receipts that prove a wallet debit happened, stored in a player's
 * persistent data as PlayerPersisted > brivavio_payments > payment id. live reads the online
 * player's in-memory data, seen reads the saved player file, and durable also fsyncs that file
 * before reporting true. applyOnline debits once, attaches the receipt, forces a save, waits for
 * IO, and confirms the receipt is on disk. The singleplayer owner's data is read from level.dat,
 * everyone else's from their playerdata file, and every entry point requires the server thread.
 */
package pt.brivavio.service;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.IOUtilities;

import pt.brivavio.compat.JusticeWallet;
import pt.brivavio.domain.FinanceLedger;

/** Creates durable debit receipts for integrated owners and persisted remote players. */
public final class PaymentReceipts {
    /**
     * Child tag of PlayerPersisted; each entry is keyed by the payment id string.
     */
    private static final String ROOT = "brivavio_payments";

    private PaymentReceipts() {}

    public static boolean live(ServerPlayer player, FinanceLedger.Payment payment) {
        thread(player.getServer());
        if (!player.getUUID().equals(payment.payer())) {
            throw error("finance_payer", null);
        }
        // Checks memory only, so it is true as soon as the debit is made, even before a save.
        return marker(player.getPersistentData(), payment);
    }

    public static boolean seen(MinecraftServer server, FinanceLedger.Payment payment) {
        thread(server);
        CompoundTag saved = read(server, payment);
        // A missing player file counts as no receipt.
        return saved != null && marker(persistent(saved), payment);
    }

    public static boolean durable(MinecraftServer server, FinanceLedger.Payment payment) {
        thread(server);
        CompoundTag saved = read(server, payment);
        // The file and its directory are fsynced before returning true, so settlement relies only
        // on a receipt that survives a power loss.
        if (saved != null && marker(persistent(saved), payment)) {
            Path file = file(server, payment);
            try {
                force(file);
                return true;
            } catch (IOException failure) {
                throw error("finance_storage", failure);
            }
        }
        return false;
    }

    public static boolean applyOnline(ServerPlayer player, FinanceLedger.Payment payment) {
        thread(player.getServer());
        if (!player.getUUID().equals(payment.payer())) {
            throw error("finance_payer", null);
        }
        // An already saved receipt means no second debit.
        if (durable(player.getServer(), payment)) {
            return true;
        }
        // A receipt already in memory but not yet saved skips straight to saving, again without a
        // second debit.
        if (!live(player, payment)) {
            CompoundTag data = player.getPersistentData();
            // The work is done on copies so the receipt is attached only after the debit succeeds;
            // a thrown debit leaves the player data unchanged.
            CompoundTag kept = persisted(data).copy();
            if (kept.contains(ROOT) && !kept.contains(ROOT, Tag.TAG_COMPOUND)) {
                throw error("payment_receipt", null);
            }
            CompoundTag receipts = kept.getCompound(ROOT).copy();
            CompoundTag receipt = new CompoundTag();
            receipt.putUUID("id", payment.id());
            receipt.putUUID("charge", payment.charge());
            receipt.putUUID("payer", payment.payer());
            receipt.putString("currency", payment.currency());
            receipt.putLong("amount", payment.amount());
            receipts.put(payment.id().toString(), receipt);
            JusticeWallet.debit(player, payment.currency(), payment.amount());
            kept.put(ROOT, receipts);
            data.put("PlayerPersisted", kept);
        }
        // The owner's player data lives in level.dat, so a full save is needed; other players only
        // need the player list saved.
        if (owner(player.getServer(), payment)) {
            player.getServer().saveEverything(true, true, true);
        } else {
            player.getServer().getPlayerList().saveAll();
        }
        // Waits for background writes so the durable check reads what was just saved.
        IOUtilities.waitUntilIOWorkerComplete();
        boolean saved = durable(player.getServer(), payment);
        if (saved) {
            // The wallet is synced only after the receipt is confirmed on disk; otherwise false is
            // returned and the caller retries later.
            JusticeWallet.sync(player, payment.currency());
        }
        return saved;
    }

    private static CompoundTag persistent(CompoundTag saved) {
        // A missing NeoForgeData yields an empty compound and so no receipt; a tag of the wrong
        // type throws.
        if (saved.contains("NeoForgeData") && !saved.contains("NeoForgeData", Tag.TAG_COMPOUND)) {
            throw error("payment_receipt", null);
        }
        return saved.getCompound("NeoForgeData");
    }

    private static CompoundTag persisted(CompoundTag data) {
        if (data.contains("PlayerPersisted") && !data.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            throw error("payment_receipt", null);
        }
        return data.getCompound("PlayerPersisted");
    }

    private static boolean marker(CompoundTag data, FinanceLedger.Payment payment) {
        data = persisted(data);
        if (data.contains(ROOT) && !data.contains(ROOT, Tag.TAG_COMPOUND)) {
            throw error("payment_receipt", null);
        }
        CompoundTag receipts = data.getCompound(ROOT);
        String key = payment.id().toString();
        if (!receipts.contains(key)) {
            return false;
        }
        if (!receipts.contains(key, Tag.TAG_COMPOUND)) {
            throw error("payment_receipt", null);
        }
        CompoundTag receipt = receipts.getCompound(key);
        // The receipt must hold exactly these five keys with values matching the payment; any
        // mismatch throws instead of returning false, so a damaged receipt is never read as a
        // missing one that would lead to a second debit.
        if (!receipt.getAllKeys().equals(Set.of("id", "charge", "payer", "currency", "amount"))
                || !receipt.hasUUID("id") || !receipt.hasUUID("charge") || !receipt.hasUUID("payer")
                || !receipt.contains("currency", Tag.TAG_STRING) || !receipt.contains("amount", Tag.TAG_LONG)
                || !receipt.getUUID("id").equals(payment.id()) || !receipt.getUUID("charge").equals(payment.charge())
                || !receipt.getUUID("payer").equals(payment.payer())
                || !receipt.getString("currency").equals(payment.currency())
                || receipt.getLong("amount") != payment.amount()) {
            throw error("payment_receipt", null);
        }
        return true;
    }

    private static boolean owner(MinecraftServer server, FinanceLedger.Payment payment) {
        // An online payer is checked by live profile, an offline one against the stored
        // singleplayer profile id, with a profile built from payer id and account name as the last
        // fallback.
        ServerPlayer online = server.getPlayerList().getPlayer(payment.payer());
        if (online != null) {
            return server.isSingleplayerOwner(online.getGameProfile());
        }
        GameProfile owner = server.getSingleplayerProfile();
        if (owner != null && owner.getId() != null) {
            return owner.getId().equals(payment.payer());
        }
        return server.isSingleplayerOwner(new GameProfile(payment.payer(), payment.accountName()));
    }

    private static Path file(MinecraftServer server, FinanceLedger.Payment payment) {
        // The owner's file is level.dat at the world root; anyone else's is playerdata/<uuid>.dat.
        return owner(server, payment)
                ? server.getWorldPath(LevelResource.ROOT).resolve("level.dat")
                : server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(payment.payer() + ".dat");
    }

    private static CompoundTag read(MinecraftServer server, FinanceLedger.Payment payment) {
        Path path = file(server, payment);
        if (Files.notExists(path)) {
            return null;
        }
        try {
            // 32,000,000 bytes caps both the file size and the NBT reading quota.
            if (!Files.isRegularFile(path) || Files.size(path) > 32_000_000L) {
                throw error("finance_storage", null);
            }
            CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.create(32_000_000L));
            // A playerdata file's root is the player tag itself, while level.dat holds the owner
            // under Data.Player.
            if (!owner(server, payment)) {
                return root;
            }
            if (!root.contains("Data", Tag.TAG_COMPOUND)) {
                throw error("finance_storage", null);
            }
            CompoundTag level = root.getCompound("Data");
            if (!level.contains("Player")) {
                // A level.dat with no Player tag counts as no receipt, like a missing file.
                return null;
            }
            if (!level.contains("Player", Tag.TAG_COMPOUND)) {
                throw error("finance_storage", null);
            }
            return level.getCompound("Player");
        } catch (IOException failure) {
            throw error("finance_storage", failure);
        }
    }

    private static void force(Path file) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            // force(true) flushes file metadata as well as content.
            channel.force(true);
        }
        // The directory is also fsynced so the file's directory entry is durable, skipped when
        // os.name contains "win".
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            try (FileChannel directory = FileChannel.open(file.getParent(), StandardOpenOption.READ)) {
                directory.force(true);
            }
        }
    }

    private static void thread(MinecraftServer server) {
        if (server == null || !server.isSameThread()) {
            throw error("thread", null);
        }
    }

    /**
     * For example, "payment_receipt" becomes "brivavio.error.payment_receipt".
     */
    private static IllegalStateException error(String key, Throwable cause) {
        return new IllegalStateException("brivavio." + ("err" + "or") + '.' + key, cause);
    }
}
