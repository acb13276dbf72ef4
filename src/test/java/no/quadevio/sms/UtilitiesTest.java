/*
 * Checks the static helpers in Utilities: looking up a named parameter in a gateway line, testing
 * for digits only, Base64 coding of a stream and of a string, percent-coding of parameter values,
 * and listing the files of a directory. File input is built in a temporary folder that the JUnit
 * rule deletes after each test.
 */
package no.quadevio.sms;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void getParameterFindsNameInAnyCase() {
        // The line mixes letter case and has a newline before srcoperator, so names match in any
        // case and any whitespace separates words.
        String line = "sms_from_op: refno=7 MSG=Hi%20You\nsrcoperator=1";
        assertEquals("7", Utilities.getParameter(line, "REFNO"));
        assertEquals("Hi%20You", Utilities.getParameter(line, "msg"));
        assertEquals("1", Utilities.getParameter(line, "srcoperator"));
        // Neither "msn" (close to "msg") nor "ref" (a prefix of "refno") matches, so a name must
        // match a whole parameter name.
        assertNull(Utilities.getParameter(line, "msn"));
        assertNull(Utilities.getParameter(line, "ref"));
    }

    @Test
    public void isNumericTakesOnlyDigits() {
        assertTrue(Utilities.isNumeric("0479"));
        assertFalse(Utilities.isNumeric(""));
        // Null gives false instead of throwing.
        assertFalse(Utilities.isNumeric(null));
        assertFalse(Utilities.isNumeric("47 9"));
        // A minus sign is not a digit, so negative numbers are refused.
        assertFalse(Utilities.isNumeric("-1"));
    }

    @Test
    public void base64RoundTrip() throws IOException {
        File file = tmp.newFile();
        // Each pair shows the padding rule: three bytes give four characters with no padding, two
        // bytes end in one '=', one byte in two, and an empty file gives an empty string.
        for (String[] pair : new String[][] { { "Man", "TWFu" }, { "Ma", "TWE=" }, { "M", "TQ==" }, { "", "" } }) {
            Files.write(file.toPath(), pair[0].getBytes("ISO-8859-1"));
            try (FileInputStream in = new FileInputStream(file)) {
                assertEquals(pair[1], Utilities.base64Encode(in));
            }
        }
        assertEquals("Man\u00ffMa", Utilities.base64Decode("TWFu\r\n/01h"));
        assertEquals("Ma", Utilities.base64Decode("TWE="));
    }

    @Test
    public void paramValueRoundTripKeepsPlusAndSpaces() {
        // A space becomes %20 rather than '+', '+' becomes %2B, and æ is written as its two UTF-8
        // bytes C3 A6.
        String encoded = Utilities.paramValueEncode("a b+c æ");
        assertEquals("a%20b%2Bc%20%C3%A6", encoded);
        assertEquals("a b+c æ", Utilities.paramValueDecode(encoded));
        // A literal '+' is left as it is when decoding, not turned into a space.
        assertEquals("a+b", Utilities.paramValueDecode("a+b"));
        assertNull(Utilities.paramValueEncode(null));
    }

    @Test
    public void findFilesInDirectory() throws IOException {
        File dir = tmp.newFolder("d");
        new File(dir, "sub").mkdir();
        String top = new File(dir, "top").getAbsolutePath();
        String deep = new File(dir, "sub/deep").getAbsolutePath();
        new File(top).createNewFile();
        new File(deep).createNewFile();

        assertEquals(Arrays.asList(top), Arrays.asList(Utilities.findFilesInDirectory(dir, false)));
        // The order of the recursive listing is not fixed, so both arrays are sorted before
        // comparing.
        String[] all = Utilities.findFilesInDirectory(dir, true);
        Arrays.sort(all);
        String[] expected = { deep, top };
        Arrays.sort(expected);
        assertArrayEquals(expected, all);
        assertThrows(IllegalArgumentException.class, () -> Utilities.findFilesInDirectory(new File(top), true));
    }
}
