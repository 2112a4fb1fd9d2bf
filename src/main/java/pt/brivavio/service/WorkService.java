/*
 * Runs the server side of prison work: a player opens a session at a work station block, sends
 * JSON actions, and gets JSON snapshots back through JusticeNetwork. A prisoner's job moves
 * through the ledger from accept to delivery, and delivery cuts the sentence. Gathering happens
 * either instantly in harvest or through a timed Pending task that tick counts down. Sessions and
 * pending tasks live in a per-server RuntimeState that is never persisted, while lasting changes
 * go through JusticeData.replaceWork. Every rejection is an IllegalStateException whose message is
 * a translation key, and it ends up as a session error or an action-bar message.
 */
package pt.brivavio.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

import pt.brivavio.block.BlockRegistry;
import pt.brivavio.block.WorkStationBlock;
import pt.brivavio.compat.JusticeNotifications;
import pt.brivavio.data.JusticeData;
import pt.brivavio.domain.JusticeLedger;
import pt.brivavio.domain.WorkLedger;
import pt.brivavio.network.JusticeNetwork;

public final class WorkService {
  private static final Gson JSON = new Gson();
  /**
   * Keyed weakly by server so a discarded server can be collected, though stop also removes its
   * entry explicitly.
   */
  private static final WeakHashMap<MinecraftServer, RuntimeState> RUNTIMES = new WeakHashMap<>();
  private static final Logger LOG = LogUtils.getLogger();

  private WorkService() {}

  /**
   * Holds at most one open session and at most one timed task per player, both keyed by player
   * UUID.
   */
  private static final class RuntimeState {
    final Map<UUID, Session> sessions = new HashMap<>();
    final Map<UUID, Pending> production = new HashMap<>();
    /**
     * Starts at MIN_VALUE so the first tick call never matches and always runs.
     */
    int lastTick = Integer.MIN_VALUE;
  }

  /**
   * Tracks one open panel; the nonce is replaced after each successful state-changing action, so a
   * repeated or replayed request fails as stale.
   */
  private static final class Session {
    final UUID sessionId = UUID.randomUUID();
    UUID nonce = UUID.randomUUID();
    final BlockPos anchor;
    final String dimension;
    /**
     * opened and tick give two separate age limits in valid: 5 minutes of wall time and 6,000
     * server ticks.
     */
    final long opened = System.nanoTime();
    final int tick;
    int page;
    int requests;
    /**
     * requestTick and requests form the per-tick request counter used by handle.
     */
    int requestTick = Integer.MIN_VALUE;
    /**
     * Both strings are one-shot: send clears them once a snapshot has gone out.
     */
    String error = "";
    String message = "";

    Session(ServerPlayer player, BlockPos station) {
      anchor = station.immutable();
      dimension = dim(player);
      tick = player.getServer().getTickCount();
    }
  }

  /**
   * A node of null means workshop production, and any other node means brushing that cleaning
   * node; remaining drops by one per tick, and total is reported so the client can draw progress.
   */
  private static final class Pending {
    final UUID job;
    final UUID node;
    final BlockPos position;
    final String dimension;
    final int total;
    int remaining;

    Pending(ServerPlayer player, WorkLedger.Job job, BlockPos position,
        UUID node, int ticks) {
      this.job = job.id();
      this.node = node;
      this.position = position.immutable();
      dimension = dim(player);
      total = ticks;
      remaining = ticks;
    }
  }

  /**
   * Creates state lazily, so a call after stop starts again from empty maps.
   */
  private static RuntimeState runtime(MinecraftServer server) {
    return RUNTIMES.computeIfAbsent(server, ignored -> new RuntimeState());
  }

  /**
   * Clamps the wall clock so the ledger never receives a negative timestamp.
   */
  private static long now() {
    return Math.max(0L, System.currentTimeMillis());
  }

  private static String dim(ServerPlayer player) {
    return player.level().dimension().location().toString();
  }

  private static JusticeLedger.Point point(BlockPos position) {
    return new JusticeLedger.Point(position.getX(), position.getY(),
        position.getZ());
  }

  private static BlockPos position(JusticeLedger.Point point) {
    return new BlockPos(point.x(), point.y(), point.z());
  }

  /**
   * The runtime maps are plain HashMaps with no locking, so the public entry points other than
   * tick and stop call this first and refuse callers off the server thread.
   */
  private static void thread(ServerPlayer player) {
    if (player == null || player.getServer() == null
        || !player.getServer().isSameThread()) {
      throw failure("thread");
    }
  }

  /**
   * Drops the session silently, without sending the client a closed message.
   */
  public static void closeSession(ServerPlayer player) {
    thread(player);
    runtime(player.getServer()).sessions.remove(player.getUUID());
  }

  /**
   * Returns quietly when the player is not at a live station, so no session is created and no
   * message is sent.
   */
  public static void open(ServerPlayer player, BlockPos anchor) {
    thread(player);
    if (!physical(player, anchor, dim(player))) {
      return;
    }
    // Closes the panels of the other three services first, so a player has one panel open across
    // them; any older work session is replaced with a fresh nonce and page 0.
    JusticeService.closeSession(player);
    CourtService.closeSession(player);
    FinanceService.closeSession(player);
    runtime(player.getServer()).sessions.put(player.getUUID(),
        new Session(player, anchor));
    send(player);
  }

  /**
   * Checks that the player is alive, in the same dimension, within 8 blocks of the block centre
   * (64 is 8 squared) and that the block is still a work station. For example, an offset of
   * (5,3,5) gives 59 and passes, while (6,0,6) gives 72 and fails.
   */
  private static boolean physical(ServerPlayer player, BlockPos anchor,
      String dimension) {
    return player.isAlive() && dim(player).equals(dimension)
        && player.distanceToSqr(anchor.getX() + .5, anchor.getY() + .5,
            anchor.getZ() + .5) <= 64.0
        && player.level().getBlockState(anchor)
            .getBlock() instanceof WorkStationBlock;
  }

  /**
   * The tick field is widened to long before subtracting, so the difference cannot overflow; the
   * session must also still pass the physical check.
   */
  private static boolean valid(ServerPlayer player, Session session) {
    return session != null
        && physical(player, session.anchor, session.dimension)
        && System.nanoTime() - session.opened <= TimeUnit.MINUTES.toNanos(5)
        && player.getServer().getTickCount() - (long) session.tick <= 6_000L;
  }

  /**
   * Returns the station's kind, or an empty string when the block is no longer a station, which
   * then matches no kind that atStation asks for.
   */
  private static String station(ServerPlayer player, BlockPos anchor) {
    return player.level().getBlockState(anchor)
        .getBlock() instanceof WorkStationBlock block ? block.kind() : "";
  }

  /**
   * Operator permission level 2 is required for the board actions that edit zones, resources and
   * policy.
   */
  private static void administrator(ServerPlayer player) {
    if (!player.hasPermissions(2)) {
      throw failure("permission");
    }
  }

  private static void atStation(ServerPlayer player, Session session,
      String kind) {
    // Checks the block under the session anchor now, so a station replaced after opening is
    // caught.
    if (!station(player, session.anchor).equals(kind)) {
      throw failure("work_station");
    }
  }

  /**
   * Requires an active sentence for this player and a living player who is not in creative or
   * spectator mode and not restricted by CourtService.
   */
  private static JusticeLedger.Sentence prisoner(ServerPlayer player) {
    JusticeLedger.Sentence sentence =
        JusticeData.get(player.getServer()).ledger().active().get(player.getUUID());
    if (sentence == null || !player.isAlive() || player.isCreative()
        || player.isSpectator() || CourtService.restricted(player)) {
      throw failure("work_prisoner");
    }
    return sentence;
  }

  private static WorkLedger.Job job(ServerPlayer player) {
    JusticeLedger.Sentence sentence = prisoner(player);
    WorkLedger.Job candidate =
        JusticeData.get(player.getServer()).work().active(player.getUUID());
    // The job must belong to the current sentence and prison, so a job left over from an earlier
    // sentence is rejected as work_missing.
    if (candidate == null || !candidate.sentence().equals(sentence.id())
        || !candidate.prison().equals(sentence.prison())) {
      throw failure("work_missing");
    }
    return candidate;
  }

  private static WorkLedger.Zone zone(ServerPlayer player, WorkLedger.Job job,
      BlockPos station) {
    WorkLedger.Zone candidate =
        JusticeData.get(player.getServer()).work().zones().get(job.zone());
    // Both the station and the block the player stands on must lie inside the job's zone, in the
    // player's current dimension.
    if (candidate == null || !candidate.area().dimension().equals(dim(player))
        || !candidate.area().contains(point(station))
        || !candidate.area().contains(point(player.blockPosition()))) {
      throw failure("work_zone");
    }
    return candidate;
  }

  /**
   * Steps run in a fixed order: close, session check, rate limit, size limit, parse, the two
   * read-only actions, nonce and version check, the action itself, then a new nonce and a
   * snapshot.
   */
  public static void handle(ServerPlayer player, String action, String raw) {
    thread(player);
    RuntimeState state = runtime(player.getServer());
    Session session = state.sessions.get(player.getUUID());
    // Closing is honoured even without a valid session, so the client can always dismiss the
    // panel.
    if (action.equals("work_close")) {
      state.sessions.remove(player.getUUID());
      return;
    }
    // An expired or missing session is dropped and the client is told it is closed, so no action
    // runs against a stale anchor.
    if (!valid(player, session)) {
      state.sessions.remove(player.getUUID());
      closed(player);
      return;
    }

    int tick = player.getServer().getTickCount();
    // The counter resets on each new server tick, so the 33rd request in the same tick is dropped
    // with no reply at all.
    if (session.requestTick != tick) {
      session.requestTick = tick;
      session.requests = 0;
    }
    if (++session.requests > 32) {
      return;
    }

    try {
      if (raw == null || raw.length() > 8_192) {
        throw failure("request");
      }
      // A syntax error or a non-object body throws a Gson runtime exception; the catch below maps
      // it to brivavio.error.request because its message lacks the prefix.
      JsonObject object = JsonParser.parseString(raw).getAsJsonObject();
      if (action.equals("work_refresh")) {
        // Calling keys with no allowed names means the refresh body must be an empty object.
        keys(object);
        send(player);
        return;
      }
      if (action.equals("work_page")) {
        keys(object, "index");
        // Any index from 0 to 256 is accepted here; snapshot later clamps it to the last page that
        // exists.
        session.page = (int) number(object, "index", 0, 256);
        send(player);
        return;
      }

      JusticeData data = JusticeData.get(player.getServer());
      WorkLedger ledger = data.work();
      // The request must echo the nonce and the data version from its latest snapshot, so an
      // action based on outdated data is refused as stale.
      if (!uuid(object, "nonce").equals(session.nonce)
          || number(object, "version", 0, Long.MAX_VALUE) != data.version()) {
        throw failure("stale");
      }

      switch (action) {
        // The admin's selected area must sit inside the chosen prison's area and hold at most
        // 65,536 blocks, which is enough for 64 by 16 by 64.
        case "work_zone" -> {
          keys(object, "name", "type", "prison", "nonce", "version");
          administrator(player);
          atStation(player, session, "BOARD");
          JusticeLedger.Area selected = JusticeService.selectedArea(player);
          UUID prisonId = uuid(object, "prison");
          JusticeLedger.Prison prison = data.ledger().prisons().get(prisonId);
          if (prison == null || !prison.area().contains(selected)) {
            throw failure("work_zone");
          }
          if (volume(selected) > 65_536) {
            throw failure("work_zone_size");
          }
          data.replaceWork(ledger.putZone(new WorkLedger.Zone(UUID.randomUUID(), prisonId,
              text(object, "name", 48), text(object, "type", 16), selected, 0)));
          session.message = "brivavio.message.work_zone_saved";
        }
        // The stored zone must be in the admin's current dimension, because scan reads blocks from
        // the admin's level.
        case "work_commission" -> {
          keys(object, "zone", "nonce", "version");
          administrator(player);
          atStation(player, session, "BOARD");
          UUID zoneId = uuid(object, "zone");
          WorkLedger.Zone zoneDefinition = ledger.zones().get(zoneId);
          if (zoneDefinition == null
              || !zoneDefinition.area().dimension().equals(dim(player))) {
            throw failure("work_zone");
          }
          data.replaceWork(
              ledger.commission(zoneId, scan(player, zoneDefinition)));
          session.message = "brivavio.message.work_resources_saved";
        }
        // Minutes become ticks at 1,200 per minute, so 30 minutes gives 36,000. replaceAll only
        // swaps a rule whose kind already exists, so an unknown kind leaves the task list as it
        // was while the percent is still saved.
        case "work_policy" -> {
          keys(object, "kind", "quantity", "minutes", "percent", "nonce", "version");
          administrator(player);
          atStation(player, session, "BOARD");
          String kind = text(object, "kind", 16);
          ArrayList<WorkLedger.Rule> tasks = new ArrayList<>(ledger.rules().tasks());
          WorkLedger.Rule rule = new WorkLedger.Rule(kind,
              (int) number(object, "quantity", 1, 4_096),
              Math.multiplyExact(number(object, "minutes", 1, 43_200), 20 * 60));
          tasks.replaceAll(task -> task.kind().equals(kind) ? rule : task);
          data.replaceWork(ledger.configure(new WorkLedger.Rules(
              (int) number(object, "percent", 0, 100), tasks)));
          session.message = "brivavio.message.work_policy_saved";
        }
        // Any prisoner may accept, but only at a board inside their own prison's area.
        case "work_accept" -> {
          keys(object, "zone", "kind", "nonce", "version");
          atStation(player, session, "BOARD");
          JusticeLedger.Sentence sentence = prisoner(player);
          JusticeLedger.Prison prison = data.ledger().prisons().get(sentence.prison());
          if (!prison.area().dimension().equals(dim(player))
              || !prison.area().contains(point(session.anchor))) {
            throw failure("work_zone");
          }
          // Checks the reduction cap, which uses integer division. For example, with 72,000
          // original ticks and a 25 percent maximum the cap is 18,000, so once 18,000 ticks have
          // been reduced, accepting fails with work_cap.
          if (sentence.reductionTicks() >= sentence.originalTicks()
              * ledger.rules().maximumPercent() / 100L) {
            throw failure("work_cap");
          }
          // The job id is made here so the bundle can carry the same id; the bundle is given only
          // after the new ledger has been stored.
          UUID job = UUID.randomUUID();
          WorkLedger updated = ledger.accept(job, player.getUUID(), sentence.id(),
              sentence.prison(), uuid(object, "zone"), text(object, "kind", 16), now());
          data.replaceWork(updated);
          giveBundle(player, job);
          session.message = "brivavio.message.work_accepted";
        }
        case "work_recover" -> {
          keys(object, "nonce", "version");
          // Recovery reissues the bundle for the active job; giveBundle does nothing if the player
          // still carries one.
          WorkLedger.Job active = job(player);
          giveBundle(player, active.id());
          session.message = "brivavio.message.work_recovered";
        }
        case "work_cancel" -> {
          keys(object, "nonce", "version");
          WorkLedger.Job active = job(player);
          // Cancelling also discards any pending timed task and every bundle tagged with the job.
          data.replaceWork(ledger.cancel(player.getUUID(), now()));
          state.production.remove(player.getUUID());
          removeBundles(player, active.id());
          session.message = "brivavio.message.work_cancelled";
        }
        case "work_produce" -> {
          keys(object, "nonce", "version");
          // Only carpentry and smithing jobs can produce, at a workshop inside the job's zone. The
          // ledger is written only when tick finishes the countdown: 80 ticks for smithing and 40
          // for carpentry.
          atStation(player, session, "WORKSHOP");
          WorkLedger.Job active = job(player);
          zone(player, active, session.anchor);
          if (!Set.of("CARPENTRY", "SMITHING").contains(active.kind())) {
            throw failure("work_station");
          }
          ledger.produce(player.getUUID(), now());
          start(player, active, session.anchor, null,
              active.kind().equals("SMITHING") ? 80 : 40);
          session.message = "brivavio.message.work_producing";
        }
        case "work_cargo" -> {
          keys(object, "nonce", "version");
          atStation(player, session, "WAREHOUSE");
          WorkLedger.Job active = job(player);
          zone(player, active, session.anchor);
          // Records the warehouse position with the job through the ledger's cargo step.
          data.replaceWork(ledger.cargo(player.getUUID(), point(session.anchor), now()));
          session.message = "brivavio.message.work_cargo";
        }
        case "work_deliver" -> {
          keys(object, "nonce", "version");
          atStation(player, session, "DELIVERY");
          deliver(player, session);
        }
        default -> throw failure("request");
      }
      // The nonce rotates only after an action succeeds; a rejected action keeps it, so the client
      // can retry after reading the error.
      session.nonce = UUID.randomUUID();
      send(player);
    } catch (RuntimeException rejected) {
      // Stores the error key for the next snapshot instead of throwing to the network layer.
      session.error = errorKey(rejected);
      send(player);
    }
  }

  /**
   * Bounds are inclusive, hence the +1 on each axis, and the first factor is cast to long so the
   * product cannot overflow. For example, min (0,0,0) and max (63,15,63) give 64*16*64 = 65,536.
   */
  private static long volume(JusticeLedger.Area area) {
    return ((long) area.max().x() - area.min().x() + 1)
        * (area.max().y() - area.min().y() + 1)
        * (area.max().z() - area.min().z() + 1);
  }

  /**
   * Walks every block of the zone inclusively and turns each recognised block into a READY node
   * with a new id and the block's registry key.
   */
  private static List<WorkLedger.Node> scan(ServerPlayer player,
      WorkLedger.Zone zone) {
    if (volume(zone.area()) > 65_536) {
      throw failure("work_zone_size");
    }
    ArrayList<WorkLedger.Node> found = new ArrayList<>();
    for (BlockPos candidate : BlockPos.betweenClosed(position(zone.area().min()),
        position(zone.area().max()))) {
      // One unloaded chunk aborts the whole scan, so a partial resource list is never saved.
      if (!player.level().hasChunkAt(candidate)) {
        throw failure("work_unloaded");
      }
      BlockState state = player.level().getBlockState(candidate);
      String resource = resource(zone.type(), state,
          player.level().isEmptyBlock(candidate.above()));
      if (resource.isEmpty()) {
        continue;
      }
      found.add(new WorkLedger.Node(UUID.randomUUID(), zone.id(), point(candidate),
          resource, BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), "READY"));
      // Going past WorkLedger.MAX_NODES aborts the scan instead of truncating it.
      if (found.size() > WorkLedger.MAX_NODES) {
        throw failure("capacity");
      }
    }
    return found;
  }

  /**
   * Maps a zone type and block to a resource name, and returns an empty string for no match. Wheat
   * counts at any age, and a YARD block counts when it is solid, not air, and has an empty block
   * above it.
   */
  private static String resource(String zoneType, BlockState state,
      boolean exposed) {
    return switch (zoneType) {
      case "MINE" -> Set.of(Blocks.STONE, Blocks.COBBLESTONE, Blocks.DEEPSLATE,
          Blocks.COBBLED_DEEPSLATE, Blocks.ANDESITE, Blocks.DIORITE, Blocks.GRANITE)
              .contains(state.getBlock()) ? "STONE" : "";
      case "FARM" -> state.is(Blocks.WHEAT) ? "WHEAT" : "";
      case "WORKSHOP" -> state.is(BlockTags.LOGS) ? "LOG"
          : state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE)
              ? "IRON"
              : state.is(Blocks.COAL_ORE) || state.is(Blocks.DEEPSLATE_COAL_ORE)
                  ? "COAL" : "";
      case "YARD" -> exposed && !state.isAir() && state.isSolid()
          ? "CLEAN" : "";
      default -> "";
    };
  }

  /**
   * A node qualifies when it is READY, in the job's zone and still the same block type as when it
   * was scanned, within 6 blocks (36 squared), and the job kind matches both the resource and the
   * held tool. Farming needs no tool but a fully grown crop.
   */
  private static boolean canGather(ServerPlayer player, WorkLedger.Node node,
      WorkLedger.Job job) {
    if (node == null || !node.zone().equals(job.zone())
        || !node.state().equals("READY")) {
      return false;
    }
    // Unlike the other checks, a position outside the zone throws work_zone instead of returning
    // false.
    zone(player, job, position(node.position()));
    BlockState state = player.level().getBlockState(position(node.position()));
    if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(node.block())
        || player.distanceToSqr(node.position().x() + .5,
            node.position().y() + .5, node.position().z() + .5) > 36.0) {
      return false;
    }
    return switch (job.kind()) {
      case "MINING" -> node.resource().equals("STONE")
          && player.getMainHandItem().is(ItemTags.PICKAXES);
      case "FARMING" -> node.resource().equals("WHEAT")
          && state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state);
      case "CARPENTRY" -> node.resource().equals("LOG")
          && player.getMainHandItem().is(ItemTags.AXES);
      case "SMITHING" -> Set.of("IRON", "COAL").contains(node.resource())
          && player.getMainHandItem().is(ItemTags.PICKAXES);
      case "CLEANING" -> node.resource().equals("CLEAN")
          && player.getMainHandItem().is(Items.BRUSH);
      default -> false;
    };
  }

  /**
   * Returns true only after it has recorded a gather and changed the block itself; cleaning jobs
   * are left to clean.
   */
  public static boolean harvest(ServerPlayer player, BlockPos pos) {
    thread(player);
    if (!JusticeService.imprisoned(player)) {
      return false;
    }
    try {
      WorkLedger.Job active = job(player);
      if (active.kind().equals("CLEANING")) {
        return false;
      }
      JusticeData data = JusticeData.get(player.getServer());
      WorkLedger.Node node = data.work().nodeAt(dim(player), point(pos));
      if (!canGather(player, node, active)) {
        return false;
      }
      // Reads the state before replacing the block, so that level event 2001 shows the break
      // effect of the original block.
      BlockState before = player.level().getBlockState(pos);
      WorkLedger replacement = data.work().gather(player.getUUID(), node.id(), now());
      data.replaceWork(replacement);
      // A farming gather resets the crop to age 0 in place; other kinds remove the block and wear
      // the main-hand tool by one point.
      if (active.kind().equals("FARMING")) {
        player.level().setBlockAndUpdate(pos,
            ((CropBlock) before.getBlock()).getStateForAge(0));
      } else {
        player.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        player.getMainHandItem().hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
      }
      player.level().levelEvent(2001, pos, Block.getId(before));
      progress(player, replacement.active(player.getUUID()));
      return true;
    } catch (RuntimeException rejected) {
      player.displayClientMessage(Component.translatable(errorKey(rejected)), true);
      return false;
    }
  }

  /**
   * Instead of finishing at once, starts a 40-tick timed task that tick completes. Once the brush
   * and imprisonment checks pass, a rejection shows its message and still returns true.
   */
  public static boolean clean(ServerPlayer player, BlockPos pos) {
    thread(player);
    if (!JusticeService.imprisoned(player)
        || !player.getMainHandItem().is(Items.BRUSH)) {
      return false;
    }
    try {
      WorkLedger.Job active = job(player);
      if (!active.kind().equals("CLEANING")) {
        return false;
      }
      WorkLedger.Node node =
          JusticeData.get(player.getServer()).work().nodeAt(dim(player),
              point(pos));
      if (!canGather(player, node, active)) {
        return false;
      }
      start(player, active, pos, node.id(), 40);
      return true;
    } catch (RuntimeException rejected) {
      player.displayClientMessage(Component.translatable(errorKey(rejected)), true);
      return true;
    }
  }

  /**
   * One timed task per player, started within 4 blocks of the target centre; tick checks the same
   * distance again every tick.
   */
  private static void start(ServerPlayer player, WorkLedger.Job job,
      BlockPos position, UUID node, int ticks) {
    if (runtime(player.getServer()).production.containsKey(player.getUUID())) {
      throw failure("work_wait");
    }
    if (player.distanceToSqr(position.getX() + .5, position.getY() + .5,
        position.getZ() + .5) > 16.0) {
      throw failure("work_station");
    }
    runtime(player.getServer()).production.put(player.getUUID(),
        new Pending(player, job, position, node, ticks));
  }

  public static void placed(ServerPlayer player, BlockPos position) {
    thread(player);
    JusticeData data = JusticeData.get(player.getServer());
    // Passes true only for an operator in survival or adventure mode. The ledger decides the
    // effect, and a new ledger is stored only when it returns a different instance.
    WorkLedger updated = data.work().placed(dim(player), point(position),
        player.hasPermissions(2)
            && !player.isCreative() && !player.isSpectator());
    if (updated != data.work()) {
      data.replaceWork(updated);
    }
  }

  public static void destroyed(ServerPlayer player, BlockPos position) {
    thread(player);
    JusticeData data = JusticeData.get(player.getServer());
    // Uses the same ledger call as placed but always passes false.
    WorkLedger updated = data.work().placed(dim(player), point(position), false);
    if (updated != data.work()) {
      data.replaceWork(updated);
    }
  }

  /**
   * Checks the job, the zone, the sentence and the bundle before anything is written, so a failed
   * delivery leaves both ledgers unchanged.
   */
  private static void deliver(ServerPlayer player, Session session) {
    JusticeData data = JusticeData.get(player.getServer());
    WorkLedger.Job active = job(player);
    zone(player, active, session.anchor);
    JusticeLedger.Sentence beforeSentence = prisoner(player);
    if (!hasBundle(player, active.id())) {
      throw failure("work_bundle");
    }
    JusticeLedger afterLedger = data.ledger().reduce(player.getUUID(),
        active.reductionTicks(), data.work().rules().maximumPercent(), now());
    // Computes the amount recorded on the job from the sentence as it was before the reduction:
    // the smallest of the job's reduction, the remaining ticks and the room left under the cap.
    // For example, a job worth 6,000, with 4,000 remaining and 3,000 of an 18,000 cap still free,
    // records 3,000.
    long applied = Math.min(active.reductionTicks(), Math.min(beforeSentence.remainingTicks(), Math
        .max(0, beforeSentence.originalTicks() * data.work().rules().maximumPercent() / 100
            - beforeSentence.reductionTicks())));
    WorkLedger afterWork = data.work().finish(player.getUUID(), beforeSentence.id(),
        applied, now());
    // If the reduced sentence is no longer active, the release is queued to the prison's release
    // point in the same write as both ledgers.
    if (afterLedger.active().containsKey(player.getUUID())) {
      data.replaceWork(afterLedger, afterWork);
    } else {
      JusticeLedger.Prison prison = data.ledger().prisons().get(beforeSentence.prison());
      data.replaceWorkAndQueue(afterLedger, afterWork, player.getUUID(),
          new JusticeData.ReleaseTarget(prison.area().dimension(), prison.release()));
    }
    // Clears the bundles and any timed task only after the ledgers are stored.
    removeBundles(player, active.id());
    runtime(player.getServer()).production.remove(player.getUUID());
    player.playSound(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, .7F, 1.25F);
    JusticeNotifications.send(player, "brivavio.notification.work_reduced");
    session.message = "brivavio.message.work_delivered";
  }

  /**
   * Tags the bundle with the job id in custom data, so hasBundle and removeBundles can match it;
   * if the inventory is full the stack is dropped at the player.
   */
  private static void giveBundle(ServerPlayer player, UUID job) {
    if (hasBundle(player, job)) {
      return;
    }
    ItemStack stack = new ItemStack(BlockRegistry.WORK_BUNDLE.get());
    CompoundTag marker = new CompoundTag();
    marker.putString("brivavio_work", job.toString());
    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(marker));
    if (!player.getInventory().add(stack)) {
      player.drop(stack, false);
    }
  }

  /**
   * A stack matches only when both the item type and the tagged job id agree, so bundles from
   * other jobs are ignored.
   */
  private static boolean bundle(ItemStack stack, UUID job) {
    if (!stack.is(BlockRegistry.WORK_BUNDLE.get())) {
      return false;
    }
    CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
    return custom != null && custom.copyTag().getString("brivavio_work")
        .equals(job.toString());
  }

  private static boolean hasBundle(ServerPlayer player, UUID job) {
    // Checks every slot of the inventory container, not only the hotbar.
    for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
      if (bundle(player.getInventory().getItem(slot), job)) {
        return true;
      }
    }
    return false;
  }

  private static void removeBundles(ServerPlayer player, UUID job) {
    for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
      if (bundle(player.getInventory().getItem(slot), job)) {
        player.getInventory().setItem(slot, ItemStack.EMPTY);
      }
    }
    // Marks the inventory changed and broadcasts the open menu, so the client sees the emptied
    // slots at once.
    player.getInventory().setChanged();
    player.containerMenu.broadcastChanges();
  }

  private static void progress(ServerPlayer player, WorkLedger.Job job) {
    player.displayClientMessage(
        Component.translatable("brivavio.work.progress", job.output(),
            job.quantity(), job.raw(), job.fuel()),
        true);
  }

  /**
   * Builds the full panel state; with no valid session it returns only kind, protocol and open set
   * to false.
   */
  public static JsonObject snapshot(ServerPlayer player) {
    thread(player);
    Session session = runtime(player.getServer()).sessions.get(player.getUUID());
    JsonObject response = new JsonObject();
    response.addProperty("kind", "work");
    response.addProperty("protocol", 3);
    response.addProperty("open", valid(player, session));
    if (!valid(player, session)) {
      return response;
    }
    response.addProperty("session", session.sessionId.toString());
    JusticeData data = JusticeData.get(player.getServer());
    WorkLedger ledger = data.work();
    boolean admin = player.hasPermissions(2);
    JusticeLedger.Sentence self = data.ledger().active().get(player.getUUID());
    WorkLedger.Job active = ledger.active(player.getUUID());
    response.addProperty("admin", admin);
    // canWork repeats the conditions of prisoner, so the client can disable work actions without a
    // round trip.
    response.addProperty("canWork", self != null && player.isAlive()
        && !player.isCreative() && !player.isSpectator()
        && !CourtService.restricted(player));
    response.addProperty("nonce", session.nonce.toString());
    response.addProperty("version", data.version());
    response.addProperty("station", station(player, session.anchor));
    if (!session.error.isEmpty()) {
      response.addProperty("error", session.error);
    }
    if (!session.message.isEmpty()) {
      response.addProperty("message", session.message);
    }
    response.add("self", self == null ? JsonNull.INSTANCE : JSON.toJsonTree(self));
    response.add("job", active == null ? JsonNull.INSTANCE : JSON.toJsonTree(active));
    response.add("rules", JSON.toJsonTree(ledger.rules()));
    response.addProperty("bundle", active != null && hasBundle(player, active.id()));

    // Admins see every zone, and a prisoner sees only zones of their own prison; zones are sorted
    // by name so pages stay stable.
    List<WorkLedger.Zone> visible = ledger.zones().values().stream()
        .filter(item -> admin || self != null && item.prison().equals(self.prison()))
        .sorted(Comparator.comparing(WorkLedger.Zone::name)).toList();
    // Pages hold 8 zones. With 17 zones the last index is 2 and the total is 3, and with none the
    // index is 0 and the total is 1.
    session.page = Math.min(session.page, Math.max(0, (visible.size() - 1) / 8));
    JsonObject page = new JsonObject();
    page.addProperty("index", session.page);
    page.addProperty("total", Math.max(1, (visible.size() + 7) / 8));
    page.addProperty("records", visible.size());
    response.add("pages", page);
    JsonArray zones = new JsonArray();
    for (WorkLedger.Zone item : visible.stream().skip((long) session.page * 8).limit(8).toList()) {
      JsonObject row = JSON.toJsonTree(item).getAsJsonObject();
      // Every node that is not READY is counted as spent.
      row.addProperty("readyNodes", ledger.nodes().values().stream()
          .filter(node -> node.zone().equals(item.id()) && node.state().equals("READY")).count());
      row.addProperty("spentNodes", ledger.nodes().values().stream()
          .filter(node -> node.zone().equals(item.id()) && !node.state().equals("READY")).count());
      zones.add(row);
    }
    response.add("zones", zones);
    JsonArray prisons = new JsonArray();
    if (admin) {
      for (JusticeLedger.Prison prison : data.ledger().prisons().values()) {
        JsonObject item = new JsonObject();
        item.addProperty("id", prison.id().toString());
        item.addProperty("name", prison.name());
        prisons.add(item);
      }
    }
    response.add("prisons", prisons);
    // If JusticeService.selectedArea throws, the selection is sent as null instead of failing the
    // snapshot.
    if (admin) {
      try {
        response.add("selection", JSON.toJsonTree(JusticeService.selectedArea(player)));
      } catch (RuntimeException ignored) {
        response.add("selection", JsonNull.INSTANCE);
      }
    }
    JsonArray history = new JsonArray();
    // History holds the 8 most recently finished non-active jobs, newest first, limited to the
    // player's own jobs unless they are an admin.
    for (WorkLedger.Job item : ledger.jobs().values().stream()
        .filter(job -> (admin || job.player().equals(player.getUUID()))
            && !job.status().equals("ACTIVE"))
        .sorted(Comparator.comparing(WorkLedger.Job::finishedAt).reversed()).limit(8).toList()) {
      history.add(JSON.toJsonTree(item));
    }
    response.add("history", history);
    JsonArray hints = new JsonArray();
    if (active != null) {
      // Hints list at most 8 READY nodes in the active job's zone.
      for (WorkLedger.Node node : ledger.nodes().values().stream()
          .filter(item -> item.zone().equals(active.zone()) && item.state().equals("READY"))
          .limit(8).toList()) {
        hints.add(JSON.toJsonTree(node));
      }
    }
    response.add("hints", hints);
    Pending pending = runtime(player.getServer()).production.get(player.getUUID());
    // Both values are 0 when no timed task is pending.
    response.addProperty("processingRemaining", pending == null ? 0 : pending.remaining);
    response.addProperty("processingTotal", pending == null ? 0 : pending.total);
    return response;
  }

  /**
   * Must run once per server tick; the lastTick guard turns a second call in the same tick into a
   * no-op.
   */
  public static void tick(MinecraftServer server) {
    RuntimeState state = runtime(server);
    int tick = server.getTickCount();
    if (state.lastTick == tick) {
      return;
    }
    state.lastTick = tick;
    // Iterates over a copy so that tasks can be removed while looping.
    for (Map.Entry<UUID, Pending> entry : List.copyOf(state.production.entrySet())) {
      ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
      Pending pending = entry.getValue();
      try {
        if (player == null) {
          throw failure("work_wait");
        }
        WorkLedger.Job active = job(player);
        // The task is dropped if the job has changed, or the player left the dimension or moved
        // more than 4 blocks away.
        if (!active.id().equals(pending.job) || !dim(player).equals(pending.dimension)
            || player.distanceToSqr(pending.position.getX() + .5, pending.position.getY() + .5,
                pending.position.getZ() + .5) > 16.0) {
          throw failure("work_station");
        }
        zone(player, active, pending.position);
        JusticeData data = JusticeData.get(server);
        // A cleaning task rechecks its node each tick; a production task only needs the workshop
        // block to still be there.
        if (pending.node != null) {
          WorkLedger.Node node = data.work().nodes().get(pending.node);
          if (!canGather(player, node, active)) {
            throw failure("work_resource");
          }
        } else if (!station(player, pending.position).equals("WORKSHOP")) {
          throw failure("work_station");
        }
        // A task with total 40 completes on its 40th valid tick, writes the ledger and frees the
        // slot for another start.
        if (--pending.remaining <= 0) {
          WorkLedger replacement = pending.node == null
              ? data.work().produce(player.getUUID(), now())
              : data.work().gather(player.getUUID(), pending.node, now());
          data.replaceWork(replacement);
          state.production.remove(entry.getKey());
          // Only a brushing task wears the tool.
          if (pending.node != null) {
            player.getMainHandItem().hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
          }
          player.playSound(pending.node == null ? net.minecraft.sounds.SoundEvents.ANVIL_USE
              : net.minecraft.sounds.SoundEvents.BRUSH_GENERIC, .45F, 1.1F);
          progress(player, replacement.active(player.getUUID()));
        }
        // Particles appear every 8 ticks, including on the completion tick.
        if (tick % 8 == 0) {
          player.serverLevel().sendParticles(pending.node == null
              ? net.minecraft.core.particles.ParticleTypes.ENCHANT
              : net.minecraft.core.particles.ParticleTypes.WAX_OFF, pending.position.getX() + .5,
              pending.position.getY() + 1.0, pending.position.getZ() + .5, 2, .18, .10, .18, .02);
        }
      } catch (RuntimeException rejected) {
        state.production.remove(entry.getKey());
        if (player != null) {
          player.displayClientMessage(Component.translatable(errorKey(rejected)), true);
        }
      }
    }
    // Every 20 ticks each session is checked again: an expired one is closed, and a valid one gets
    // a fresh snapshot so progress and data stay current.
    if (tick % 20 == 0) {
      for (Map.Entry<UUID, Session> entry : List.copyOf(state.sessions.entrySet())) {
        ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
        if (player == null || !valid(player, entry.getValue())) {
          state.sessions.remove(entry.getKey());
          if (player != null) {
            closed(player);
          }
        } else {
          send(player);
        }
      }
    }
  }

  /**
   * Discards both the session and any timed task, so work does not carry over a reconnect.
   */
  public static void logout(ServerPlayer player) {
    thread(player);
    RuntimeState state = runtime(player.getServer());
    state.sessions.remove(player.getUUID());
    state.production.remove(player.getUUID());
  }

  public static void stop(MinecraftServer server) {
    RUNTIMES.remove(server);
  }

  /**
   * Clears the one-shot error and message only after a successful send; if building or sending
   * fails, the error is logged and a closed message is sent instead.
   */
  private static void send(ServerPlayer player) {
    Session session = runtime(player.getServer()).sessions.get(player.getUUID());
    try {
      JusticeNetwork.send(player, snapshot(player));
      if (session != null) {
        session.error = "";
        session.message = "";
      }
    } catch (RuntimeException failure) {
      LOG.warn("Cannot send prison work state", failure);
      closed(player);
    }
  }

  /**
   * Sends the smallest payload the client needs to close the panel.
   */
  private static void closed(ServerPlayer player) {
    JsonObject response = new JsonObject();
    response.addProperty("kind", "work");
    response.addProperty("open", false);
    JusticeNetwork.send(player, response);
  }

  /**
   * Rejects unknown keys only; a missing key fails later in text, uuid or number.
   */
  private static void keys(JsonObject object, String... allowed) {
    if (!Set.of(allowed).containsAll(object.keySet())) {
      throw failure("request");
    }
  }

  /**
   * Trims the string first, then checks it for blankness, length in UTF-16 units and control
   * characters.
   */
  private static String text(JsonObject object, String key, int maxLength) {
    JsonElement value = object.get(key);
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
      throw failure("request");
    }
    String result = value.getAsString().strip();
    if (result.isBlank() || result.length() > maxLength
        || result.codePoints().anyMatch(Character::isISOControl)) {
      throw failure("request");
    }
    return result;
  }

  /**
   * Requires the canonical lowercase form: UUID.fromString accepts loose forms such as short
   * groups, and the round-trip comparison rejects them.
   */
  private static UUID uuid(JsonObject object, String key) {
    String value = text(object, key, 36);
    try {
      UUID parsed = UUID.fromString(value);
      if (!parsed.toString().equals(value)) {
        throw failure("request");
      }
      return parsed;
    } catch (IllegalArgumentException invalid) {
      throw failure("request");
    }
  }

  /**
   * longValueExact rejects fractions such as 1.5 and values beyond the long range, but accepts 2.0
   * as 2 and 1e3 as 1000.
   */
  private static long number(JsonObject object, String key, long minimum,
      long maximum) {
    try {
      JsonElement value = object.get(key);
      if (value == null || !value.isJsonPrimitive()
          || !value.getAsJsonPrimitive().isNumber()) {
        throw failure("request");
      }
      long result = value.getAsBigDecimal().longValueExact();
      if (result < minimum || result > maximum) {
        throw failure("request");
      }
      return result;
    } catch (ArithmeticException invalid) {
      throw failure("request");
    }
  }

  /**
   * Only messages with the brivavio.error. prefix are shown; any other exception becomes the
   * generic request key.
   */
  private static String errorKey(RuntimeException exception) {
    String key = exception.getMessage();
    return key != null && key.startsWith("brivavio.error.") ? key
        : "brivavio.error.request";
  }

  private static IllegalStateException failure(String key) {
    return new IllegalStateException("brivavio.error." + key);
  }
}
