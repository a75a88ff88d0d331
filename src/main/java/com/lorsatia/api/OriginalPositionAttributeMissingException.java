/*
 * Builds a fatal processing error with code 360 whose message puts the given path between two text
 * parts. A static initializer decodes those parts once when the class loads, running each through
 * toChars and then decode, so messages is filled before any constructor runs. The getter returns
 * the path unchanged.
 */
package com.lorsatia.api;

/**
 * <p>The original position attribute was missing but was required for an orderless elements operation.</p>
 */
public class OriginalPositionAttributeMissingException extends LorsaTiaProcessingException {

    private static final long serialVersionUID = 1L;
    private static final int errorCode = 360;

    private static final String[] messages = new String[2];

    // Decodes the message parts when the class is loaded.
    static {
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = 'a';
        int position = -1;
        while (true) {
            // position starts at -1, so the first part begins at 0; on later passes this step
            // skips the length character read at the end of the previous pass.
            position++;
            messages[index++] = decode(31, toChars(encoded.substring(position, position + partLength)));
            if ((position += partLength) >= encodedLength) {
                break;
            }
            // Each part after the first is preceded by one character whose value is that part's
            // length.
            partLength = encoded.charAt(position);
        }
    }

    private final String missingOrderlessPositionXPath;

    public OriginalPositionAttributeMissingException(String missingOrderlessPositionXPath) { //NO_UCD
        super(messages[0] + missingOrderlessPositionXPath + messages[1], errorCode, FailureSeverity.FATAL_ERROR);
        this.missingOrderlessPositionXPath = missingOrderlessPositionXPath;
    }

    /**
     * Get the path to where the original position attribute is missing.
     * @return the xpath to the missing original position attribute
     */
    public String getMissingOrderlessPositionXPath() { //NO_UCD
        return missingOrderlessPositionXPath;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            // A one-character part gets an extra XOR with 0xc1 before decode applies its own mask.
            chars[0] ^= 0xc1;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every 7 characters. For example, index 8 gives 8 % 7 = 1 and mask
            // 165, so that character is XORed with 31 ^ 165 = 186.
            switch (i % 7) {
                case 0:
                    mask = 206;
                    break;
                case 1:
                    mask = 165;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 40;
                    break;
                case 4:
                    mask = 140;
                    break;
                case 5:
                    mask = 101;
                    break;
                default:
                    mask = 193;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        // Interning makes equal decoded parts share one String instance.
        return new String(chars).intern();
    }

}
