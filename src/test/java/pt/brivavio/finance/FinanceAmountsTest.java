/*
 * Checks that FinanceAmounts.parse turns a judge's typed text into a positive long in the
 * currency's unit, refusing any other text with the finance_amount error key, and that format
 * writes such a long back for display.
 */
package pt.brivavio.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import pt.brivavio.domain.FinanceAmounts;

/** Amounts typed by a judge, per currency, and how they are shown. */
class FinanceAmountsTest {
    /**
     * Passes the input text as the assertion message, so a failure inside the loop below names the
     * rejected string.
     */
    private static void bad(String text, String currency) {
        assertEquals("brivavio.error.finance_amount",
                assertThrows(IllegalArgumentException.class, () -> FinanceAmounts.parse(text, currency)).getMessage(), text);
    }

    @Test
    void emeraldsAreWholeAndWithinTheCap() {
        assertEquals(12, FinanceAmounts.parse("12", "EMERALD"));
        // A comma works as the decimal mark, and a zero fraction is accepted for emeralds while
        // "3.5" is refused.
        assertEquals(3, FinanceAmounts.parse("3,0", "EMERALD"));
        assertEquals(900_000_000_000_000_000L, FinanceAmounts.parse("900000000000000000", "EMERALD"));
        // Refused: fractions, zero, empty text, a leading space, signs, exponents, three decimals,
        // one over the cap, a value past the long range and a huge fraction.
        for (String text : List.of("3.5", "0", "00", "", " 5", "-1", "+1", "1e3", "1.234", "900000000000000001",
                "99999999999999999999", "1234567890123456789012.5")) {
            bad(text, "EMERALD");
        }
        bad("5", "GOLD");
        bad(null, "EMERALD");
    }

    @Test
    void chroniclesAreCountedInCents() {
        // Chronicles are scaled by 100, so "12,5" gives 1250 and "0.01" gives 1.
        assertEquals(1250, FinanceAmounts.parse("12,5", "CHRONICLES"));
        assertEquals(1234, FinanceAmounts.parse("12.34", "CHRONICLES"));
        assertEquals(1, FinanceAmounts.parse("0.01", "CHRONICLES"));
        // 9000000000000000 times 100 reaches the same unit cap as emeralds, and one cent more is
        // refused below.
        assertEquals(900_000_000_000_000_000L, FinanceAmounts.parse("9000000000000000", "CHRONICLES"));
        bad("0.00", "CHRONICLES");
        bad("0.001", "CHRONICLES");
        bad("9000000000000000.01", "CHRONICLES");
    }

    @Test
    void formattingGivesCentsWithSeparatorsOrWholeEmeralds() {
        // Chronicles are divided by 100 and shown with two decimals, comma grouping and a trailing
        // euro sign; emeralds are plain digits.
        assertEquals("1,234.56 €", FinanceAmounts.format(123456, "CHRONICLES"));
        assertEquals("0.05 €", FinanceAmounts.format(5, "CHRONICLES"));
        assertEquals("1234567", FinanceAmounts.format(1234567, "EMERALD"));
    }
}
