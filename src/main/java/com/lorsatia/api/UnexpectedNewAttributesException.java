/*
 * Reports an element with unexpected new attributes as a fatal processing error with code 62,
 * keeping the element's xpath for getXPath. The message is messages[0], then the xpath, then
 * messages[1]. The static initializer fills both parts at class load by splitting a packed string
 * into length-prefixed parts, then running each through toChars and decode.
 */
package com.lorsatia.api;

/**
 * <p>An element was found with unexpected new attributes.</p>
 *
 */
public class UnexpectedNewAttributesException extends LorsaTiaProcessingException { //NO_UCD
  
    private static final long serialVersionUID = 1L;
    
    private static final int errorCode = 62;


    /**
     * Each initializer pass writes the next slot, so the packed string must hold exactly two parts
     * to fit this array.
     */
    private static final String[] messages = new String[2];

    // Decodes the message parts when the class is loaded.
    static {
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Length of the first part; every later length is read from the packed string itself.
        char partLength = '\032';
        int position = -1;
        while (true) {
            position++;
            messages[index++] = decode(225, toChars(encoded.substring(position, position + partLength)));
            // Stops once the parts consumed reach the packed string's length; otherwise the
            // character at position is the next part's length.
            if ((position += partLength) >= encodedLength) {
                break;
            }
            partLength = encoded.charAt(position);
        }
    }

    private final String xPath;

    /**
     * UnexpectedNewAttributesException constructor.
     * @param xPath the xpath of the element 
     */
    public UnexpectedNewAttributesException(String xPath) {
        super(messages[0] + xPath + messages[1], errorCode, FailureSeverity.FATAL_ERROR);
        this.xPath = xPath;
    }
    
    /**
     * Get the Xpath of the element with unexpected new attributes.
     * @return the xpath of the element.
     */
    public String getXPath() { //NO_UCD
        return xPath;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            // A one-character part is XORed with 0x76 here, on top of decode's mask.
            chars[0] ^= 0x76;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 9;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 105;
                    break;
                case 4:
                    mask = 138;
                    break;
                case 5:
                    mask = 127;
                    break;
                default:
                    mask = 118;
                    break;
            }
            // The key 225 is combined with the cycling mask. For example, at index 1 the mask is
            // 9, and the character is XORed with 225 ^ 9 = 232.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

}
