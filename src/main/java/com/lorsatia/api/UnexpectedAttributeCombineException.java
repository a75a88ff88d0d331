package com.lorsatia.api;

import com.lorsatia.attributes.ElementNode;

/**
 * <p>An exception indicating that an unexpected attribute combine instruction was found on an element.</p>
 *
 */
public class UnexpectedAttributeCombineException extends LorsaTiaProcessingException { //NO_UCD
  
    private static final long serialVersionUID = 1L;
    
    private static final int errorCode = 123;

    private static final String[] messages = new String[3];

    // Decodes the message parts when the class is loaded.
    static {
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\002';
        int position = -1;
        while (true) {
            position++;
            messages[index++] = decode(247, toChars(encoded.substring(position, position + partLength)));
            if ((position += partLength) >= encodedLength) {
                break;
            }
            partLength = encoded.charAt(position);
        }
    }

    private final ElementNode inputElem;
    private final String attrQName;

    /**
     * UnexpectedAttributeCombineException constructor.
     * @param inputElem the element on which the unexpected instruction was found.
     * @param attrQName the attribute for which the unexpected instruction was found.
     */
    public UnexpectedAttributeCombineException(ElementNode inputElem, String attrQName) { //NO_UCD
        super(messages[1] + attrQName + messages[0] + inputElem.getName() + messages[2], 
        			errorCode, FailureSeverity.FATAL_ERROR);
        this.inputElem = inputElem;
        this.attrQName = attrQName;
    }
    
    /**
     * Get the element on which the unexpected instruction was found.
     * @return the element on which the unexpected instruction was found.
     */
    public ElementNode getInputElem() { //NO_UCD
        return inputElem;
    }

    /**
     * Get the attribute QName for which the unexpected instruction was found.
     * @return the attribute QName
     */
    public String getAttrQName() { //NO_UCD
        return attrQName;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0xc3;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 212;
                    break;
                case 1:
                    mask = 41;
                    break;
                case 2:
                    mask = 200;
                    break;
                case 3:
                    mask = 64;
                    break;
                case 4:
                    mask = 172;
                    break;
                case 5:
                    mask = 18;
                    break;
                default:
                    mask = 195;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

}
