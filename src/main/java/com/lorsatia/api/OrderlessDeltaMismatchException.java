/*
 * Raises a fatal error, code 340, for a mismatched delta element within a delta file. Its message
 * places the element's XPath between two text parts that the static block decodes once, and the
 * element itself is kept so its XPath can be read again later.
 */
package com.lorsatia.api;

import com.lorsatia.attributes.ElementNode;

public class OrderlessDeltaMismatchException extends LorsaTiaProcessingException{
    private static final long serialVersionUID = 1L;
    private static final int errorCode = 340;
    private final ElementNode deltaElement;
    
    /**
     * Creates the exception.
     * @param deltaElement the mismatched delta element within a delta file
     */
    public OrderlessDeltaMismatchException(ElementNode deltaElement) {
        // deltaElement must not be null, since its XPath is read while the message is built,
        // before the field is set.
        super (messages[1] + deltaElement.getXPath() + messages[0], errorCode, FailureSeverity.FATAL_ERROR);
        this.deltaElement = deltaElement;
    }
    
    /**
     * @return xml path to the delta element within a delta file
     */
    public String getMismatchedOrderlessDeltaElementXPath(){
        // The XPath is fetched from the stored element on each call rather than being saved as a
        // string in the constructor.
        return deltaElement.getXPath();
    }
    
    // Message strings
    private static final String[] messages;
    
    static {
        String[] decoded = new String[2];
        int index = 0;
        String s = "";
        int length = "".length();
        char l = 'b';
        int x = -1;
        while (true) {
            x++;
            String part = decode(90, toChars(s.substring(x, x + l)));
            decoded[index++] = part;
            // x first steps past the chunk just read; if that reaches the end the loop stops,
            // otherwise the char at x holds the next chunk's length.
            if ((x += l) >= length) {
                break;
            }
            // next chunk length is stored before the chunk
            l = s.charAt(x);
        }
        messages = decoded;
    }

    private static char[] toChars(String s) {
        char[] b1 = s.toCharArray();
        if (b1.length < 2) {
            b1[0] ^= 0x00C3;
        }
        return b1;
    }

    private static String decode(int y, char[] b1) {
        char k;
        int z = b1.length;

        for (int i = 0; z > i; i++) {
            k = b1[i];
            int q = (i % 7);
            switch ( q ) {
                case 0:
                    q = 149;
                    break;
                case 1:
                    q = 60;
                    break;
                case 2:
                    q = 108;
                    break;
                case 3:
                    q = 64;
                    break;
                case 4:
                    q = 206;
                    break;
                case 5:
                    q = 167;
                    break;
                default:
                    q = 195;
                    break;
            }
            k = (char)(k ^ (y ^ q));
            b1[i] = k;
        }

        return new String(b1).intern();
    }

}
