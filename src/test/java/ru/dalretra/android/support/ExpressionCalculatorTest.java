package ru.dalretra.android.support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The sum field's arithmetic: what the forms read from what the user types.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressionCalculatorTest {

    private static String sum(String typed) {
        return ZenUtils.parseExpressionSum(typed).stripTrailingZeros().toPlainString();
    }

    @Test
    public void readsSumsAsTheFormsDo() {
        // precedence, left to right, the division rounded to cents
        assertEquals("14", sum("2+3*4"));
        assertEquals("3", sum("8-3-2"));
        assertEquals("3.33", sum("10/3"));
        // grouping and the typographic minus as typed in the field; a trailing operator is dropped
        assertEquals("1000.5", sum("1,000.5"));
        assertEquals("90", sum("100\u221210"));
        assertEquals("5", sum("5+"));
        assertEquals("0", sum(""));
        // division by zero and a stray letter give nothing to save
        assertEquals(BigDecimal.ZERO, ExpressionCalculator.calculate("5/0"));
        assertEquals(BigDecimal.ZERO, ExpressionCalculator.calculate("5a"));
        try {
            ZenUtils.parseExpressionSum("5a");
            fail();
        } catch (NumberFormatException expected) {
            // the form shows its "Enter the sum" warning
        }
    }
}
