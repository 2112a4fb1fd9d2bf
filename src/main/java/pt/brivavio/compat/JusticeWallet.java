/*
 * Reads, debits and refreshes a player's money in one of two currencies: emeralds counted in the
 * inventory, or a balance stored in an optional roleplay mod's character profile attachment. The
 * mod's profile record type, accessors and sync method are looked up once by reflection into a
 * cached Api and reused. balance and debit must run on the server thread and throw
 * IllegalStateException with brivavio.error.* keys. debit checks the funds before changing
 * anything, and sync then pushes the result to the client, swallowing runtime and linkage
 * failures.
 */
package pt.brivavio.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentType;
import pt.brivavio.domain.FinanceLedger;

public final class JusticeWallet {
    /**
     * Set once by api() with double-checked locking and never cleared; volatile makes the fully
     * built Api visible to other threads.
     */
    private static volatile Api resolved;

    private JusticeWallet() {
    }

    /**
     * stable holds every record accessor except balance, for debit's before/after comparison; sync
     * and syncCode send the profile update to the client.
     */
    private record Api(AttachmentType<Object> attachment, Class<?> type, Method created, Method balance,
                       Method withBalance, List<Method> stable, Method sync, int syncCode) {
    }

    public static String currentCurrency() {
        // CHRONICLES whenever the roleplay mod is loaded, otherwise EMERALD; balance and debit
        // accept only these two names.
        return ModList.get().isLoaded("cronicasrp") ? "CHRONICLES" : "EMERALD";
    }

    public static long balance(ServerPlayer player, String currency) {
        thread(player);
        // The emerald balance is the sum of stack counts across all inventory slots, so stacks of
        // 64 and 10 give 74.
        if (currency.equals("EMERALD")) {
            long value = 0L;
            for (int n = 0; n < player.getInventory().getContainerSize(); n++) {
                ItemStack stack = player.getInventory().getItem(n);
                if (stack.is(Items.EMERALD)) value += stack.getCount();
            }
            return value;
        }
        // Any other name fails with brivavio.error.finance_currency; a null currency throws
        // NullPointerException at equals.
        if (!currency.equals("CHRONICLES")) throw failure("finance_currency");
        Api api = api();
        return balance(api, profile(api, player));
    }

    public static void debit(ServerPlayer player, String currency, long amount) {
        thread(player);
        // The amount must be 1..MAX_AMOUNT, and the full balance is checked before any slot or
        // profile is touched, so a short wallet changes nothing.
        if (amount <= 0L || amount > FinanceLedger.MAX_AMOUNT) throw failure("finance_amount");
        if (balance(player, currency) < amount) throw failure("insufficient_funds");
        if (currency.equals("EMERALD")) {
            long remaining = amount;
            // Takes from slots in index order until the amount is covered: 70 from stacks of 64
            // and 10 empties the first and leaves 4 in the second.
            for (int n = 0; n < player.getInventory().getContainerSize() && remaining > 0L; n++) {
                ItemStack stack = player.getInventory().getItem(n);
                if (!stack.is(Items.EMERALD)) continue;
                int take = (int) Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
            }
            // A remainder means the slots held less than counted, and is reported as a wallet
            // error.
            if (remaining != 0L) throw failure("finance_wallet");
            // Marks the inventory changed after the direct stack edits.
            player.getInventory().setChanged();
            return;
        }
        Api api = api();
        Object before = profile(api, player);
        long wanted = balance(api, before) - amount;
        // The profile record is replaced, not mutated: withBalance builds a new one, which is
        // verified before setData stores it.
        Object after = invoke(api.withBalance(), before, wanted);
        // The new profile must be the same record type, still created, and read back exactly the
        // wanted balance, e.g. 500 minus 120 must give 380.
        if (!api.type().isInstance(after) || !(Boolean) invoke(api.created(), after)
                || balance(api, after) != wanted) throw failure("finance_wallet");
        // Every other record component must be equal before and after, so a withBalance that
        // alters any other field is refused and nothing is stored.
        for (Method field : api.stable()) {
            if (!Objects.equals(invoke(field, before), invoke(field, after))) throw failure("finance_wallet");
        }
        player.setData(api.attachment(), after);
    }

    public static void sync(ServerPlayer player, String currency) {
        try {
            if (currency.equals("CHRONICLES")) {
                Api api = api();
                // A static call on the mod's network class with the cached packet code and an
                // empty string.
                invoke(api.sync(), null, player, api.syncCode(), "");
            } else {
                // Emerald changes reach the client through the open menu's broadcast.
                player.containerMenu.broadcastChanges();
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Synchronization failure cannot change the committed balance.
        }
    }

    private static Object profile(Api api, ServerPlayer player) {
        Object profile = player.getData(api.attachment());
        // A missing profile, one of another type or one not yet created has no wallet.
        if (!api.type().isInstance(profile) || !(Boolean) invoke(api.created(), profile)) {
            throw failure("finance_profile");
        }
        return profile;
    }

    private static long balance(Api api, Object profile) {
        // Values outside 0..MAX_AMOUNT are rejected as a wallet error.
        long value = (Long) invoke(api.balance(), profile);
        if (value < 0L || value > FinanceLedger.MAX_AMOUNT) throw failure("finance_wallet");
        return value;
    }

    private static Api api() {
        // Runs on every call, before the cache is read, so a cached Api is only used while the mod
        // is loaded.
        if (!ModList.get().isLoaded("cronicasrp")) throw failure("finance_wallet");
        Api value = resolved;
        if (value != null) return value;
        synchronized (JusticeWallet.class) {
            // Checked again under the lock, so only the first thread to get here builds the Api.
            if (resolved != null) return resolved;
            try {
                Class<?> profile = Class.forName("pt.cronicasrp.domain.CharacterProfile");
                Class<?> attachments = Class.forName("pt.cronicasrp.ModAttachments");
                Class<?> network = Class.forName("pt.cronicasrp.network.ProfileNetwork");
                Class<?> packets = Class.forName("pt.cronicasrp.network.ProfilePackets");
                Class<?> money = Class.forName("pt.cronicasrp.domain.Money");
                Object source = attachments.getField("PROFILE").get(null);
                if (!(source instanceof Supplier<?> supplier)
                        || !(supplier.get() instanceof AttachmentType<?> attachment)
                        || !profile.isRecord()
                        || money.getField("MAX_CENTS").getLong(null) != FinanceLedger.MAX_AMOUNT) {
                    throw failure("finance_wallet");
                }
                Method created = profile.getMethod("created"), balance = profile.getMethod("balance");
                Method withBalance = profile.getMethod("withBalance", long.class);
                // Return types are checked up front so the (Boolean) and (Long) casts on invoke
                // results elsewhere hold.
                if (created.getReturnType() != boolean.class || balance.getReturnType() != long.class
                        || withBalance.getReturnType() != profile) throw failure("finance_wallet");
                List<Method> stable = new ArrayList<>();
                // Collects every component accessor except balance for the comparison in debit.
                for (RecordComponent field : profile.getRecordComponents()) {
                    if (!field.getName().equals("balance")) stable.add(field.getAccessor());
                }
                // List.copyOf fixes the accessor list before the Api is published to other
                // threads.
                resolved = new Api((AttachmentType<Object>) attachment, profile, created, balance, withBalance,
                        List.copyOf(stable), network.getMethod("send", ServerPlayer.class, int.class, String.class),
                        packets.getField("SYNC").getInt(null));
                return resolved;
            } catch (ReflectiveOperationException | LinkageError error) {
                throw new IllegalStateException("brivavio.error.finance_wallet", error);
            }
        }
    }

    /**
     * Wraps reflective failures under brivavio.error.finance_wallet, using the mod's own exception
     * as the cause when the call itself threw.
     */
    private static Object invoke(Method method, Object receiver, Object... args) {
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException error) {
            throw new IllegalStateException("brivavio.error.finance_wallet", error.getCause());
        } catch (ReflectiveOperationException | LinkageError error) {
            throw new IllegalStateException("brivavio.error.finance_wallet", error);
        }
    }

    private static void thread(ServerPlayer p) {
        // A null player, a missing server or a call off the server thread all fail with
        // brivavio.error.thread.
        if (p == null || p.getServer() == null || !p.getServer().isSameThread()) throw failure("thread");
    }

    private static IllegalStateException failure(String key) {
        // Produces keys of the form brivavio.error.<key>.
        return new IllegalStateException("brivavio." + "error." + key);
    }
}
