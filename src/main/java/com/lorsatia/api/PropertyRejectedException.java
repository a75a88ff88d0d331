package com.lorsatia.api;

/**
 * <p>A property was rejected.</p>
 *
 */
public class PropertyRejectedException extends LorsaTiaProcessingException { //NO_UCD
  
    private static final long serialVersionUID = 1L;
    
    private static final int errorCode = 15;

    private static final String[] messages = new String[2];

    // Decodes the message parts when the class is loaded.
    static {
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\016';
        int position = -1;
        while (true) {
            position++;
            messages[index++] = decode(52, toChars(encoded.substring(position, position + partLength)));
            if ((position += partLength) >= encodedLength) {
                break;
            }
            partLength = encoded.charAt(position);
        }
    }

    private final String propertyName;

    /**
     * PropertyRejectedException constructor.
     * @param propertyName the name of the property which was rejected
     * @param cause the underlying exception which caused the property to be rejected
     */
    public PropertyRejectedException(String propertyName, Throwable cause) { //NO_UCD
        super(messages[0] + propertyName + messages[1], cause, errorCode, FailureSeverity.FATAL_ERROR);
        this.propertyName = propertyName;
    }
    
    /**
     * Get the name of the property which was rejected.
     * @return the name of the property
     */
    public String getPropertyName() { //NO_UCD
        return propertyName;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x42;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 114;
                    break;
                case 1:
                    mask = 200;
                    break;
                case 2:
                    mask = 197;
                    break;
                case 3:
                    mask = 2;
                    break;
                case 4:
                    mask = 98;
                    break;
                case 5:
                    mask = 17;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
