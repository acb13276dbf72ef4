/*
 * Checks that SmsListAdapterLogger works as a list of logged strings: log appends in call order
 * and the logger equals a plain List with the same lines.
 */
package no.quadevio.sms.log;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class SmsListAdapterLoggerTest {

    @Test
    public void keepsLinesInOrder() {
        SmsListAdapterLogger logger = new SmsListAdapterLogger();
        logger.log("first");
        logger.log("second");
        assertEquals(Arrays.asList("first", "second"), logger);
    }

    @Test
    public void refusesNullAndNonStrings() {
        SmsListAdapterLogger logger = new SmsListAdapterLogger();
        logger.log("kept");
        assertThrows(NullPointerException.class, () -> logger.log(null));
        assertThrows(IllegalArgumentException.class, () -> logger.add(Integer.valueOf(1)));
        // One bad element makes addAll add nothing, not even "lost", so the logger still holds
        // only "kept".
        assertThrows(IllegalArgumentException.class, () -> logger.addAll(Arrays.asList("lost", Integer.valueOf(2))));
        assertEquals(Arrays.asList("kept"), logger);
    }
}
