package com.lorsatia.api;

/**
 * <p>An input document contains an unexpected lorsatia attribute.</p>
 *
 */
public class UnexpectedDeltaAttributeException extends LorsaTiaProcessingException { //NO_UCD
  
    private static final long serialVersionUID = 1L;
    
    private static final int errorCode = 56;

    private static final String[] messages = new String[2];

    // Decodes the message parts when the class is loaded.
    static {
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\027';
        int position = -1;
        while (true) {
            position++;
            messages[index++] = decode(224, toChars(encoded.substring(position, position + partLength)));
            if ((position += partLength) >= encodedLength) {
                break;
            }
            partLength = encoded.charAt(position);
        }
    }

    private final String xPath;

    /**
     * UnexpectedDeltaAttributeException constructor.
     * @param xPath the Xpath of the element with a lorsatia attribute.
     */
    public UnexpectedDeltaAttributeException(String xPath) {
        super(messages[0] + xPath + messages[1], errorCode, FailureSeverity.FATAL_ERROR);
        this.xPath = xPath;
    }
    
    /**
     * Get the Xpath of the element with an unexpected lorsatia attribute.
     * @return the xpath of the element.
     */
    public String getXPath() { //NO_UCD
        return xPath;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0xd6;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 150;
                    break;
                case 1:
                    mask = 134;
                    break;
                case 2:
                    mask = 252;
                    break;
                case 3:
                    mask = 25;
                    break;
                case 4:
                    mask = 191;
                    break;
                case 5:
                    mask = 149;
                    break;
                default:
                    mask = 214;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

}
