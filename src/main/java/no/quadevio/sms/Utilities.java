package no.quadevio.sms;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper- and convenience methods for implementations.
 * <p>
 * The base 64 methods are simple hacks and will encode and decode
 * only ASCII to base 64 and back again (but if you know your
 * input is ISO-8859-1 or ISO-8859-1 compatible it can be used).
 */
public class Utilities {

    /**
     * Replaces a regex expression with a string in another string.
     * @param source  The source string.
     * @param regex   The regex expression to look for.
     * @param replace The string to insert instead, for every occurrence
     *                of the regex expression.
     * @return        The source string with regex instances substituted.
     */
    public static String replace(final String source, final String regex,
            final String replace) {
        // Both arguments follow String.replaceAll rules: regex holds a pattern, and in replace a
        // '$' or '\' is treated as special.
        return source.replaceAll(regex, replace);
    }
   
    /**
     * Finds a parameter value in a parameter list. The parameters are separated
     * by spaces or line breaks and have the format name=value. Only parameters
     * preceded by a separator are found; the name is compared case-insensitively.
     * @param  allParams     The entire parameters part of a request.
     * @param  paramToGet    The parameter name.
     * @return               The parameter value, or null if not found.
     */
    public static String getParameter(final String allParams, final String paramToGet) {
        // Line breaks become spaces and a trailing space is added, so the last parameter also ends
        // with a separator. For example, "a=1\nb=2" becomes "a=1 b=2 ", and asking for "b" finds "
        // b=" at index 3 and returns "2".
        String allParamsTmp = replace(allParams, "\n", " ") + " ";
        String paramToGetTmp = " " + paramToGet.toLowerCase() + "="; // for case-insensitive comparision
        // Only the search is lowercased; the returned value keeps its original case.
        int index = allParamsTmp.toLowerCase().indexOf(paramToGetTmp); // get the index of the beginning of the parameter
        // A match at index 0 is impossible unless the input starts with a space, so a parameter at
        // the very start is never found.
        if (index > 0) {
            int nextSpace = allParamsTmp.indexOf(" ", index + paramToGetTmp.length()); // find the next space starting from the beginning of the parameter value
            // The added trailing space means a following space is always found.
            if (nextSpace <= 0) nextSpace = allParamsTmp.length(); // this will be if it is the last parameter
            // substring from beginning of parameter value to just before next parameter starts:
            return allParamsTmp.substring(index + paramToGetTmp.length(), nextSpace);
        }
        else return null;
    }

    /**
     * Checks if a given string is numeric or not.
     * @param str The string to check if numeric.
     * @return    The result of the test.
     */
    public static boolean isNumeric(final String str) {
        if (str == null || str.length() == 0) return false;
        boolean isnum  = true;
        for( int idx = 0; idx < str.length(); idx++) {
            // Only ASCII digits pass, so a sign, decimal point or whitespace gives false. There is
            // no length limit, so a true result does not mean the value fits in an int.
            if (str.charAt(idx) < '0' || str.charAt(idx) > '9') {
                isnum = false;
                break;
            }
        }
        return isnum;
    }

    /**
     * Searches for all files in the directory and returns an array
     * of the absolute paths to all files in the directory tree.
     * @param   theDir            A directory.
     * @param   recursive         If <code>true</code> the method will traverse all
     *                            directories in the directory tree.
     * @return                    The absolute file system path to the files as an array
     *                            of strings.
     * @exception IllegalArgumentException If <code>theDir</code> is not a directory.
     */
    public static String[] findFilesInDirectory(final File theDir,
            final boolean recursive) {
        if (!theDir.isDirectory()) throw new IllegalArgumentException("\"" + theDir + "\" is not a " +
                "directory.");
        // File.list guarantees no particular order, so the files may be packed in any order.
        String[] fileNames = theDir.list();
        List files = new ArrayList();
        for (int i = 0; i < fileNames.length; i++) {
            File file = new File(theDir, fileNames[i]);
            // When not recursive, subdirectories are skipped entirely and never listed as files.
            if (file.isDirectory() && recursive) {
                String[] subFiles = findFilesInDirectory(file, recursive);
                for (int j = 0; j < subFiles.length; j++) {
                    files.add(subFiles[j]);
                }
            }
            else if (file.isFile()) {
                files.add(file.getAbsolutePath());
            }
        }
        Object[] objects = files.toArray();
        String[] filenames = new String[objects.length];
        for (int i = 0; i < filenames.length; i++) filenames[i] = (String)objects[i];
        return filenames;
    }
    
    /**
     * Encodes the whole content of a stream as base 64, without line breaks.
     * @param  in The input stream to encode as base 64.
     * @return The input file encoded as base 64.
     * @throws IOException
     */
    public static String base64Encode(final FileInputStream in) throws IOException {
        boolean endOfFile = false;
        int numPadChars = 0; // number of bytes missing at the end of the stream
        byte[] chars = new byte[64];
        StringBuffer content = new StringBuffer();
        // The base 64 alphabet as a byte array:
        for (int i = 0; i < 26; i++) chars[i] = (byte)('A' + i);
        for (int i = 0; i < 26; i++) chars[26 + i] = (byte)('a' + i);
        for (int i = 0; i < 10; i++) chars[52 + i] = (byte)('0' + i);
        chars[62] = (byte)'+';
        chars[63] = (byte)'/';
        char padChar = '=';
        // Now loop through the input three bytes at a time:
        while (!endOfFile) {
            // Inspect the next 3 bytes:
            int byte1, byte2, byte3;
            // c = converted byte:
            int c0, c1, c2, c3;
            // After end of stream every further read also returns -1, so numPadChars counts the
            // bytes missing from the last group: 1 gives one '=', 2 gives two, and 3 means no
            // group at all.
            if ((byte1 = in.read()) == -1) { byte1 = 0x00; endOfFile = true; numPadChars++; }
            if ((byte2 = in.read()) == -1) { byte2 = 0x00; endOfFile = true; numPadChars++; }
            if ((byte3 = in.read()) == -1) { byte3 = 0x00; endOfFile = true; numPadChars++; }
            // The 6 upper bits from byte 1 give the first character:
            // Bytes read are in 0..255, so each index stays in 0..63.
            c0 = chars[byte1 >> 2];
            
            // The 2 low bits from byte 1 together with the 4 upper bits
            // from byte 2 give the second character:
            c1 = chars[((byte1 & 0x03) << 4) | byte2 >> 4];

            // The last 4 bits from byte 2 and the first 2 bits from byte 3 give
            // the third character:
            c2 = chars[((byte2 & 0x0F) << 2) | byte3 >> 6];

            // The last 6 bits from byte 3 give the fourth character:
            c3 = chars[byte3 & 0x3F];

            if (numPadChars >= 1) c3 = padChar;
            if (numPadChars == 2) c2 = padChar;
            // A count of 3 means the stream ended on a group boundary and nothing is appended; an
            // empty stream yields "".
            if (numPadChars < 3)
                content.append("" + (char)c0 + (char)c1 + (char)c2 + (char)c3);
        }// end while
        return content.toString();
    }

    /**
     * <b>IMPORTANT NOTE:</b> This works *only* for ASCII-strings, so the input is
     * still not really encoded as base 64 if it contains any chars above 127.
     * <p>
     * Ignores all characters that are not base 64 encoded, padding characters
     * included, and decodes an incomplete last group as far as possible.
     * @param  str The non-empty base 64 encoded string to decode as a string.
     * @return The decoded characters of the file.
     * @throws IOException
     */
    public static String base64Decode(final String str) throws IOException {
        int byte1 = 0, byte2 = 0, byte3 = 0;
        int bytePosition = 0, charNum = 0; // number of base 64 characters used, index in the input
        int[] values = new int[128];
        byte[] chars = new byte[64];
        StringBuffer content = new StringBuffer();
        // The base 64 alphabet as a byte array:
        for (int i = 0; i < 26; i++) chars[i] = (byte)('A' + i);
        for (int i = 0; i < 26; i++) chars[26 + i] = (byte)('a' + i);
        for (int i = 0; i < 10; i++) chars[52 + i] = (byte)('0' + i);
        chars[62] = (byte)'+';
        chars[63] = (byte)'/';
        // Create the reversed map of base 64:
        for (int i = 0; i < 128; i++) values[i] = -1;
        // Every character outside the alphabet, including '=' and line breaks, stays at -1 and is
        // skipped below.
        for (int i = 0; i < 64; i++) values[chars[i]] = i;
        // Now loop through the input, four base 64 characters giving three bytes:
        do {
            // The body runs before the length test, so an empty str throws
            // StringIndexOutOfBoundsException.
            char nextChar = str.charAt(charNum++);
            int value;
            if (nextChar >= 0 && nextChar < 128 && (value = values[nextChar]) != -1) {
                // Each character adds 6 bits to a 24-bit group. For example, "TWFu" maps to 19,
                // 22, 5 and 46, which give 77, 97 and 110, that is "Man".
                if (bytePosition % 4 == 0) {
                    byte1 = value << 2;
                }
                else if (bytePosition % 4 == 1) {
                    byte1 |= value >> 4;
                    byte2 = (value & 0x0F) << 4;
                }
                else if (bytePosition % 4 == 2) {
                    byte2 |= value >> 2;
                    byte3 = (value & 0x03) << 6;
                }
                else {
                    byte3 |= value;
                }
                bytePosition++;
                // Each byte becomes one char in 0..255, so the output is a Latin-1 reading of the
                // bytes.
                if (bytePosition % 4 == 0) content.append("" + (char)byte1 + (char)byte2 + (char)byte3);
            }
        } while (charNum < str.length());
        // Append what an incomplete last group holds:
        if ((bytePosition % 4) == 3) content.append("" + (char)byte1 + (char)byte2);
        else if ((bytePosition % 4) == 2) content.append("" + (char)byte1);
        return content.toString();
    }
    
    /**
     * Encodes a String for sending in a POST parameter, i.e. encodes to UTF-8 and
     * replaces all occurrences of '+' with '%20'.
     * @param  rawString The string to encode.
     * @return The String encoded in UTF-8 and with '+'-signs set to '%20'.
     */
    public static String paramValueEncode(final String rawString) {
	    if (rawString == null) return null;
	    try {
		    // URLEncoder turns spaces into '+' and a literal '+' into %2B, so this replacement
		    // changes only the former spaces. For example, "a b+c" becomes "a+b%2Bc" and then
		    // "a%20b%2Bc".
		    return URLEncoder.encode(rawString,"UTF-8").replace("+","%20");
	    } catch (Exception e) {
		    // Any encoding failure gives null, the same result as a null input.
		    return null;
	    }
	}

    /**
     * Decodes a POST parameter as encoded by {@link #paramValueEncode(String)}.
     * @see no.quadevio.sms.Utilities#paramValueEncode(String)
     * @param  rawString The string to decode.
     * @return The decoded POST parameter, decoded from UTF-8 with '+'-signs kept as they are.
     */
    public static String paramValueDecode(final String rawString) {
	    if (rawString == null) return null;
	    try {
		    // A '+' is escaped first so that URLDecoder keeps it as '+' rather than turning it
		    // into a space. Output from paramValueEncode never contains '+', so round trips are
		    // unchanged.
		    return (URLDecoder.decode(rawString.replace("+","%2B"),"UTF-8"));
		} catch (Exception e) {
		    return null;
		}
	}
}
