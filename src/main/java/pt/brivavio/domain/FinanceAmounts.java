/*
 * Converts typed amounts to whole minor units and back. CHRONICLES allows two decimals and stores
 * the amount times 100, while EMERALD amounts must be whole.
 */
package pt.brivavio.domain;

import java.math.BigDecimal;
import java.util.Locale;

/** Exact amount parsing and formatting. */
public final class FinanceAmounts {
    private FinanceAmounts() {}

    public static long parse(String text, String currency) {
        if (text == null || text.length() > 22 || !text.matches("[0-9]+([.,][0-9]{1,2})?")
                || !currency.equals("CHRONICLES") && !currency.equals("EMERALD")) {
            throw bad();
        }
        try {
            BigDecimal value = new BigDecimal(text.replace(',', '.'));
            // longValueExact throws on any leftover fraction. So "12,34" in CHRONICLES becomes
            // 1234, while "1.5" in EMERALD fails.
            long minor = (currency.equals("CHRONICLES") ? value.movePointRight(2) : value).longValueExact();
            if (minor <= 0 || minor > FinanceLedger.MAX_AMOUNT) throw bad();
            return minor;
        } catch (ArithmeticException exception) { throw bad(); }
    }

    public static String format(long minor, String currency) {
        return currency.equals("CHRONICLES")
                ? String.format(Locale.ROOT, "%,d.%02d €", minor / 100L, minor % 100L)
                : Long.toString(minor);
    }

    private static IllegalArgumentException bad() {
        return new IllegalArgumentException("brivavio.error.finance_amount");
    }
}
