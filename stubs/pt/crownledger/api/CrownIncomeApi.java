// Stand-in for the kingdomtreasury companion mod: its income API records each credited payment
// once per id, per server, by currency.
package pt.crownledger.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class CrownIncomeApi
{
    public static final int VERSION = 1;

    private record Income(String currency, long amount, UUID payer, String memo)
    {
    }

    private static final Map<MinecraftServer, Map<UUID, Income>> LEDGERS = new WeakHashMap<>();

    private CrownIncomeApi()
    {
    }

    /**
     * True when the payment is recorded now, false when the same payment was recorded before; an id
     * already recorded with other details is refused.
     */
    public static boolean credit(MinecraftServer server, UUID id, String currency, long amount, UUID payer, String memo)
    {
        if (server == null || id == null || currency == null || amount <= 0L || payer == null || memo == null)
        {
            throw new IllegalArgumentException("Invalid crown income");
        }
        Income income = new Income(currency, amount, payer, memo);
        Income before = LEDGERS.computeIfAbsent(server, ignored -> new HashMap<>()).putIfAbsent(id, income);
        if (before == null) return true;
        if (!before.equals(income)) throw new IllegalStateException("Crown income " + id + " was recorded otherwise");
        return false;
    }

    /** The income recorded on that server in that currency. */
    public static long income(MinecraftServer server, String currency)
    {
        return LEDGERS.getOrDefault(server, Map.of()).values().stream()
                .filter(income -> income.currency().equals(currency)).mapToLong(Income::amount).sum();
    }
}
