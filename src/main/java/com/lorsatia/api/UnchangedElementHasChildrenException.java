package com.lorsatia.api;

/**
 * <p>An unchanged element was found to have children.</p>
 *
 */
public class UnchangedElementHasChildrenException extends LorsaTiaProcessingException { //NO_UCD
  
    private static final long serialVersionUID = 1L;
    
    private static final int errorCode = 53;

    private static final String[] messages = new String[2];

    // Decodes the message parts when the class is loaded.
    static {
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = 'U';
        int position = -1;
        while (true) {
            position++;
            messages[index++] = decode(118, toChars(encoded.substring(position, position + partLength)));
            if ((position += partLength) >= encodedLength) {
                break;
            }
            partLength = encoded.charAt(position);
        }
    }

    private final String xPath;

    /**
     * UnchangedElementHasChildrenException constructor.
     * @param xpath the xpath of the unchanged element with children.
     */
    public UnchangedElementHasChildrenException(String xpath) {
        super(messages[1] + xpath + messages[0], errorCode, FailureSeverity.FATAL_ERROR);
        this.xPath = xpath;
    }
    
    /**
     * Get the xpath of the unchanged element with children.
     * @return the xpath of the element.
     */
    public String getXPath() { //NO_UCD
        return xPath;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x35;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 107;
                    break;
                case 1:
                    mask = 116;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 20;
                    break;
                case 4:
                    mask = 28;
                    break;
                case 5:
                    mask = 180;
                    break;
                default:
                    mask = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
    
}
