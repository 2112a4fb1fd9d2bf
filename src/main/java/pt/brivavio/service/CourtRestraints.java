/*
 * Keeps handcuff restraints that are stored in the persistent court ledger and adds server-thread
 * state held in memory. apply and release are the player actions; tick, login and logout are
 * lifecycle hooks; all of them route through cleanup, which expires the ledger, releases every
 * restraint that effective rejects, syncs the slowdown modifier and sends one uncuffed notice per
 * warrant. effective is the single rule deciding whether a stored restraint is in force. Every
 * public entry point checks that it runs on the server thread and reports failures as
 * IllegalStateException with a "brivavio.error." key.
 */
package pt.brivavio.service;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import pt.brivavio.block.BlockRegistry;
import pt.brivavio.compat.JusticeNotifications;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.CourtLedger;
import pt.brivavio.domain.JusticeLedger;

public final class CourtRestraints {
    /**
     * Also serves as the id of the movement modifier, so effect finds and replaces it by this
     * location.
     */
    public static final ResourceLocation HANDCUFFED = ResourceLocation
            .fromNamespaceAndPath("brivavio", "handcuffed");
    /**
     * ADD_MULTIPLIED_TOTAL scales final speed by 1 + amount, so -0.60 leaves 40%; a base of 0.1
     * becomes 0.04.
     */
    private static final AttributeModifier SLOWNESS = new AttributeModifier(HANDCUFFED, -0.60D,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    /**
     * Keyed weakly by server instance, so each server has its own state and loses it on restart;
     * only the ledger is persistent.
     */
    private static final WeakHashMap<MinecraftServer, RuntimeState> RUNTIMES = new WeakHashMap<>();
    private static final Logger LOG = LogUtils.getLogger();

    private static final class RuntimeState {
        /**
         * Players marked here count as absent in online, even if the player list still returns
         * them.
         */
        final Set<UUID> offline = new HashSet<>();
        /**
         * Warrant ids whose restraint cleanup released; effective rejects them even if a ledger
         * write failed and the restraint is still stored.
         */
        final Set<UUID> cancelled = new HashSet<>();
        /**
         * Warrant ids that already had an uncuffed notice, so each release is announced once.
         */
        final Set<UUID> notifiedRelease = new HashSet<>();
        /**
         * Zero means no storage error has been logged yet.
         */
        long lastStorageNotice;
    }

    private CourtRestraints() {}

    public static void apply(ServerPlayer actor, ServerPlayer target) {
        MinecraftServer server = nearby(actor, target);
        requireTool(actor);
        if (actor.isCreative() || target.isCreative()) {
            throw error("restraint_target");
        }
        // Runs first so expired or broken restraints do not block the checks below.
        cleanup(server, now());
        JusticeData data = JusticeData.get(server);
        // A prisoner or a restrained player cannot cuff anyone.
        if (data.ledger().active().containsKey(actor.getUUID()) || restricted(actor)) {
            throw error("restraint_source");
        }
        if (data.ledger().active().containsKey(target.getUUID())) {
            throw error("already_imprisoned");
        }
        if (data.court().restraints().containsKey(target.getUUID())) {
            throw error("already_restrained");
        }
        long now = now();
        CourtLedger court = data.court();
        // Authority comes only from a warrant item in the actor's inventory that the court
        // validates for this target.
        CourtLedger.Warrant warrant = physicalWarrant(actor, target, court, now);
        if (warrant == null) {
            throw error("warrant_invalid");
        }
        // Guards against overflow; near Long.MAX_VALUE the expiry saturates instead of wrapping
        // negative.
        long tentativeExpiry = now > Long.MAX_VALUE - CourtLedger.MAX_RESTRAINT_MILLIS
                ? Long.MAX_VALUE : now + CourtLedger.MAX_RESTRAINT_MILLIS;
        JusticeLedger.Point anchor = new JusticeLedger.Point(target.blockPosition().getX(),
                target.blockPosition().getY(), target.blockPosition().getZ());
        // Expiry is whichever comes first, the longest allowed restraint or the warrant's own
        // expiry.
        CourtLedger.Restraint restraint = new CourtLedger.Restraint(target.getUUID(), actor.getUUID(),
                warrant.id(), target.level().dimension().location().toString(), anchor, now,
                Math.min(tentativeExpiry, warrant.expiresAt()));
        // The ledger is written before the slowdown is applied, so a failed write leaves the
        // target unaffected.
        data.replaceCourt(court.restrain(restraint, now));
        effect(target, true);
        notify(target, "brivavio.notification.cuffed");
    }

    public static void release(ServerPlayer actor, ServerPlayer target) {
        MinecraftServer server = nearby(actor, target);
        requireTool(actor);
        JusticeData data = JusticeData.get(server);
        CourtLedger.Restraint restraint = data.court().restraints().get(target.getUUID());
        if (restraint == null) {
            throw error("not_restrained");
        }
        // Only an operator at permission level 2 or the recorded escort may release.
        if (!actor.hasPermissions(2) && !restraint.escort().equals(actor.getUUID())) {
            throw error("restraint_release");
        }
        data.replaceCourt(data.court().releaseRestraint(target.getUUID()));
        RuntimeState runtime = runtime(server);
        // Clearing both flags means a later restraint under the same warrant is not treated as
        // cancelled or already announced.
        runtime.cancelled.remove(restraint.warrant());
        runtime.notifiedRelease.remove(restraint.warrant());
        effect(target, false);
        notify(target, "brivavio.notification.uncuffed");
    }

    public static void tick(MinecraftServer server) {
        thread(server);
        long now = now();
        cleanup(server, now);
        JusticeData data = JusticeData.get(server);
        CourtLedger court = data.court();
        // Works on a copy so changes to the player list during the loop cannot disturb the
        // iteration.
        for (ServerPlayer target : List.copyOf(server.getPlayerList().getPlayers())) {
            CourtLedger.Restraint restraint = court.restraints().get(target.getUUID());
            // Catches players marked offline and stale player objects that are no longer the one
            // registered under their UUID.
            if (online(server, target.getUUID()) != target
                    || !effective(server, data, court, restraint, now)) {
                effect(target, false);
                continue;
            }
            // A dead target loses the slowdown but keeps the restraint and gets it back once
            // alive.
            effect(target, target.isAlive());
            ServerPlayer escort = online(server, restraint.escort());
            if (target.isAlive() && escort != null) {
                guide(target, escort);
            }
        }
    }

    public static void login(ServerPlayer player) {
        MinecraftServer server = thread(player);
        // Removed from the offline set first so online and effective see this player again.
        runtime(server).offline.remove(player.getUUID());
        // The modifier is transient, so it is cleared and then derived again from the ledger.
        effect(player, false);
        long now = now();
        cleanup(server, now);
        JusticeData data = JusticeData.get(server);
        CourtLedger.Restraint restraint = data.court().restraints().get(player.getUUID());
        if (player.isAlive() && effective(server, data, data.court(), restraint, now)) {
            effect(player, true);
        }
    }

    public static void logout(ServerPlayer player) {
        MinecraftServer server = thread(player);
        // Marked offline before cleanup, so restraints this player escorts fail effective and are
        // released; they get no notice because they are offline.
        runtime(server).offline.add(player.getUUID());
        effect(player, false);
        cleanup(server, now());
    }

    public static boolean restricted(ServerPlayer player) {
        MinecraftServer server = thread(player);
        JusticeData data = JusticeData.get(server);
        return effective(server, data, data.court(),
                data.court().restraints().get(player.getUUID()), now());
    }

    /**
     * Builds the next ledger by expiring it and then releasing each restraint effective rejects,
     * marking that warrant cancelled. It writes the result, syncs every online player's modifier,
     * sends release notices and prunes the runtime sets.
     */
    private static void cleanup(MinecraftServer server, long now) {
        thread(server);
        JusticeData data = JusticeData.get(server);
        RuntimeState runtime = runtime(server);
        CourtLedger before = data.court();
        CourtLedger next = before.expire(now);
        for (CourtLedger.Restraint restraint : before.restraints().values()) {
            if (!effective(server, data, before, restraint, now)) {
                runtime.cancelled.add(restraint.warrant());
                next = next.releaseRestraint(restraint.player());
            }
        }
        // Reference comparison, so the write is skipped when no step produced a new ledger object.
        if (next != before) {
            try {
                data.replaceCourt(next);
            } catch (RuntimeException exception) {
                if (runtime.lastStorageNotice == 0L
                        || now - runtime.lastStorageNotice >= 30_000L) {
                    runtime.lastStorageNotice = now;
                    LOG.error("Temporary arrest ended; retrying its durable checkpoint", exception);
                }
            }
        }
        // Read again because the write may have failed, leaving the old restraint stored but
        // rejected.
        CourtLedger current = data.court();
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            CourtLedger.Restraint previous = before.restraints().get(player.getUUID());
            CourtLedger.Restraint remaining = current.restraints().get(player.getUUID());
            boolean retained = online(server, player.getUUID()) == player
                    && effective(server, data, current, remaining, now);
            if (!retained) {
                effect(player, false);
            }
            // Notifies only players who were restrained at the start of this pass, are not marked
            // offline, and have not been told about this warrant.
            if (previous != null && !retained
                    && !runtime.offline.contains(player.getUUID())
                    && runtime.notifiedRelease.add(previous.warrant())) {
                notify(player, "brivavio.notification.uncuffed");
            }
        }
        // Keeps only the warrant ids that current restraints still reference, so the sets stay
        // small.
        Set<UUID> active = new HashSet<>();
        for (CourtLedger.Restraint restraint : current.restraints().values()) {
            active.add(restraint.warrant());
        }
        runtime.cancelled.retainAll(active);
        runtime.notifiedRelease.retainAll(active);
    }

    private static boolean effective(MinecraftServer server, JusticeData data, CourtLedger court,
            CourtLedger.Restraint restraint, long now) {
        // Active over the half-open window from appliedAt to expiresAt; with 1000 and 5000, now
        // 5000 is already out.
        if (restraint == null || now < restraint.appliedAt() || now >= restraint.expiresAt()) {
            return false;
        }
        RuntimeState runtime = runtime(server);
        if (runtime.cancelled.contains(restraint.warrant())
                || data.ledger().active().containsKey(restraint.player())) {
            return false;
        }
        // The escort must be online, alive, not a spectator, not imprisoned or restrained, and in
        // the recorded dimension.
        ServerPlayer escort = online(server, restraint.escort());
        if (escort == null || !escort.isAlive() || escort.isSpectator()
                || data.ledger().active().containsKey(restraint.escort())
                || court.restraints().containsKey(restraint.escort())
                || !restraint.dimension().equals(escort.level().dimension().location().toString())) {
            return false;
        }
        ServerPlayer player = online(server, restraint.player());
        // An offline target does not end the restraint by itself, but a target in a different
        // level from the escort does.
        if (player != null && player.serverLevel() != escort.serverLevel()) {
            return false;
        }
        CourtLedger.Warrant warrant = court.warrants().get(restraint.warrant());
        // Only a warrant with status EXECUTED keeps a restraint in force.
        if (warrant == null || !"EXECUTED".equals(warrant.status())) {
            return false;
        }
        // A warrant with no case needs no case check.
        if (warrant.caseId().isEmpty()) {
            return true;
        }
        CourtLedger.CaseFile file = court.cases().get(UUID.fromString(warrant.caseId()));
        // An ACQUITTED or FINED case ends the restraint.
        return !Set.of("ACQUITTED", "FINED").contains(file.status());
    }

    /**
     * Scans every inventory slot and returns the first warrant item whose stored id the court
     * accepts for this target, or null.
     */
    private static CourtLedger.Warrant physicalWarrant(ServerPlayer actor, ServerPlayer target,
            CourtLedger court, long now) {
        for (int slot = 0; slot < actor.getInventory().getContainerSize(); ++slot) {
            var stack = actor.getInventory().getItem(slot);
            if (!stack.is(BlockRegistry.WARRANT.get())) {
                continue;
            }
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            if (data == null) {
                continue;
            }
            CompoundTag nbt = data.copyTag();
            if (!nbt.contains("brivavio_warrant", Tag.TAG_STRING)) {
                continue;
            }
            String raw = nbt.getString("brivavio_warrant");
            // 36 is the length of a canonical UUID string; together with the round-trip comparison
            // it rejects shortened forms that UUID.fromString would still parse.
            if (raw.length() != 36) {
                continue;
            }
            try {
                UUID id = UUID.fromString(raw);
                if (id.toString().equals(raw) && court.validWarrant(id, target.getUUID(), now)) {
                    return court.warrants().get(id);
                }
            } catch (IllegalArgumentException ignored) {
                // Foreign or altered item data cannot authorize a restraint.
            }
        }
        return null;
    }

    /**
     * Pulls the target horizontally toward an escort more than 4 blocks away. With no current
     * motion and the escort due east, x is 0.08; the next tick gives 0.04 + 0.08 = 0.12, and speed
     * is capped at 0.16.
     */
    private static void guide(ServerPlayer target, ServerPlayer escort) {
        Vec3 delta = escort.position().subtract(target.position());
        double distance = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        if (distance <= 4.0d) {
            return;
        }
        double step = 0.08d;
        Vec3 current = target.getDeltaMovement();
        double x = current.x * 0.50d + (delta.x / distance) * step;
        double z = current.z * 0.50d + (delta.z / distance) * step;
        double speed = Math.sqrt(x * x + z * z);
        if (speed > 0.16d) {
            x = x / speed * 0.16d;
            z = z / speed * 0.16d;
        }
        target.setDeltaMovement(x, current.y, z);
        // These flags make the server send the new motion to the player's client, which controls
        // player movement.
        target.hasImpulse = true;
        target.hurtMarked = true;
    }

    /**
     * Idempotent: it adds or removes the modifier only when needed, and replaces one with the same
     * id but a different value.
     */
    private static void effect(ServerPlayer target, boolean applied) {
        AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        AttributeModifier current = speed.getModifier(HANDCUFFED);
        if (!applied) {
            if (current != null) {
                speed.removeModifier(HANDCUFFED);
            }
            return;
        }
        if (!SLOWNESS.equals(current)) {
            if (current != null) {
                speed.removeModifier(HANDCUFFED);
            }
            // Transient modifiers are not saved with the player, which is why login derives the
            // state again.
            speed.addTransientModifier(SLOWNESS);
        }
    }

    private static MinecraftServer nearby(ServerPlayer actor, ServerPlayer target) {
        MinecraftServer server = thread(actor);
        // Mirrors the item's 3-block check and adds liveness, spectator, same-server and
        // registered-instance checks, so stale player objects are refused.
        if (target == null || target.getServer() != server
                || actor.getUUID().equals(target.getUUID())
                || !actor.isAlive() || !target.isAlive()
                || actor.isSpectator() || target.isSpectator()
                || actor.serverLevel() != target.serverLevel()
                || actor.distanceToSqr(target) > 9.0D
                || online(server, actor.getUUID()) != actor
                || online(server, target.getUUID()) != target) {
            throw error("restraint_target");
        }
        return server;
    }

    private static void requireTool(ServerPlayer actor) {
        if (!actor.getMainHandItem().is(BlockRegistry.HANDCUFFS.get())) {
            throw error("handcuffs_required");
        }
    }

    private static ServerPlayer online(MinecraftServer server, UUID player) {
        // The offline set overrides the player list.
        return runtime(server).offline.contains(player)
                ? null : server.getPlayerList().getPlayer(player);
    }

    private static RuntimeState runtime(MinecraftServer server) {
        return RUNTIMES.computeIfAbsent(server, ignored -> new RuntimeState());
    }

    private static MinecraftServer thread(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            throw error("thread");
        }
        thread(player.getServer());
        return player.getServer();
    }

    private static void thread(MinecraftServer server) {
        if (server == null || !server.isSameThread()) {
            throw error("thread");
        }
    }

    private static long now() {
        // A negative clock reading is clamped to 0, so time comparisons stay non-negative.
        return Math.max(0L, System.currentTimeMillis());
    }

    private static IllegalStateException error(String key) {
        return new IllegalStateException("brivavio.error." + key);
    }

    private static void notify(ServerPlayer player, String key) {
        try {
            // Called after the ledger change, so a failed notice leaves the committed restraint
            // state as it is.
            JusticeNotifications.send(player, key);
        } catch (RuntimeException | LinkageError ignored) {
            // Notifications are best-effort; a missing optional backend must not undo restraint.
        }
    }
}
