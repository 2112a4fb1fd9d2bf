/*
 * Checks that the emerald wallet sums emeralds from every inventory slot and ignores other items.
 * It also checks that a refused debit leaves the inventory as it was, that a debit empties slots
 * in ascending slot order, and that a call from a thread other than the server thread is refused.
 */
package pt.brivavio.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import pt.brivavio.TestWorld;
import pt.brivavio.compat.JusticeWallet;

/** The emerald wallet: every slot counts, and a debit takes all or nothing. */
class JusticeWalletTest {
    /**
     * Runs the call, expects an IllegalStateException and returns its message, which every check
     * here compares with a translation key.
     */
    private static String refused(Runnable debit) {
        return assertThrows(IllegalStateException.class, debit::run).getMessage();
    }

    @Test
    void emeraldDebitTakesFromEverySlotInOrderOrNothingAtAll() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer payer = world.join("Payer", false);
            // Slots 2, 20 and 40 hold 3 + 64 + 2 = 69 emeralds. The 9 stone in slot 5 must not
            // count.
            payer.getInventory().setItem(2, new ItemStack(Items.EMERALD, 3));
            payer.getInventory().setItem(5, new ItemStack(Items.STONE, 9));
            payer.getInventory().setItem(20, new ItemStack(Items.EMERALD, 64));
            payer.getInventory().setItem(40, new ItemStack(Items.EMERALD, 2));
            assertEquals(69, JusticeWallet.balance(payer, "EMERALD"));

            // 70 is one more than the 69 held, so the whole debit is refused rather than taking
            // what there is.
            assertEquals("brivavio.error.insufficient_funds", refused(() -> JusticeWallet.debit(payer, "EMERALD", 70)));
            assertEquals("brivavio.error.finance_amount", refused(() -> JusticeWallet.debit(payer, "EMERALD", 0)));
            assertEquals("brivavio.error.finance_amount", refused(() -> JusticeWallet.debit(payer, "EMERALD", -3)));
            // An unknown currency is refused even for a read-only balance.
            assertEquals("brivavio.error.finance_currency", refused(() -> JusticeWallet.balance(payer, "GOLD")));
            // Still 69 after four refusals, so none of them removed anything.
            assertEquals(69, JusticeWallet.balance(payer, "EMERALD"));

            // 5 is taken in slot order: all 3 from slot 2, then 2 from slot 20 (64 to 62). Slot 40
            // and the stone are untouched.
            JusticeWallet.debit(payer, "EMERALD", 5);
            assertEquals(0, payer.getInventory().getItem(2).getCount());
            assertEquals(62, payer.getInventory().getItem(20).getCount());
            assertEquals(2, payer.getInventory().getItem(40).getCount());
            assertEquals(9, payer.getInventory().getItem(5).getCount());
            // 64 matches exactly what is left (62 in slot 20 plus 2 in slot 40), so the balance
            // reaches 0.
            JusticeWallet.debit(payer, "EMERALD", 64);
            assertEquals(0, JusticeWallet.balance(payer, "EMERALD"));

            // Money moves only on the server thread.
            Thread other = new Thread(() -> assertEquals("brivavio.error.thread", refused(() -> JusticeWallet.debit(payer, "EMERALD", 1))));
            // A failed assertion on another thread does not fail the test by itself. The handler
            // records it here instead, and join makes sure it is read only after the thread ends.
            String[] seen = new String[1];
            other.setUncaughtExceptionHandler((thread, error) -> seen[0] = error.toString());
            other.start();
            other.join();
            assertEquals(null, seen[0]);
        }
    }
}
