/*
 * Credits a finance payment to an optional treasury mod through its reflective income API, which
 * must report VERSION 1. Every failure, including the mod being absent, reaches callers as
 * IllegalStateException with brivavio.error.finance_treasury.
 */
package pt.brivavio.compat;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

import pt.brivavio.domain.FinanceLedger;

public final class JusticeTreasury {
    private JusticeTreasury() {
    }

    public static boolean loaded() {
        return ModList.get().isLoaded("kingdomtreasury");
    }

    public static void credit(MinecraftServer server, FinanceLedger.Payment payment) {
        if (!loaded()) throw new IllegalStateException("brivavio.error.finance_treasury");
        try {
            Class<?> api = Class.forName("pt.crownledger.api.CrownIncomeApi");
            if (api.getField("VERSION").getInt(null) != 1) {
                // This message and the non-Boolean one below are caught by the RuntimeException
                // handler and rewrapped under the treasury key, so callers never see them
                // directly.
                throw new IllegalStateException("Unsupported Crown income API");
            }
            Object result = api.getMethod("credit", MinecraftServer.class, UUID.class, String.class,
                    long.class, UUID.class, String.class).invoke(null, server, payment.id(), payment.currency(),
                    payment.amount(), payment.payer(), payment.memo());
            // Only the result's type is checked; both true and false pass.
            if (!(result instanceof Boolean)) throw new IllegalStateException("Invalid Crown income result");
        } catch (InvocationTargetException failure) {
            // Uses the exception thrown inside the treasury mod as the cause, not the reflective
            // wrapper.
            throw new IllegalStateException("brivavio.error.finance_treasury", failure.getCause());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            throw new IllegalStateException("brivavio.error.finance_treasury", failure);
        }
    }
}
