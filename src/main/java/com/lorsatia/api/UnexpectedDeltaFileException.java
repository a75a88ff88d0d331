package com.lorsatia.api;

/**
 * <p>An unexpected delta file was supplied as input.</p>
 *
 */
public class UnexpectedDeltaFileException extends LorsaTiaProcessingException { //NO_UCD
  
    private static final long serialVersionUID = 1L;
    
    private static final int errorCode = 49;

    private static final String[] messages = new String[2];

    // Decodes the message parts when the class is loaded.
    static {
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\017';
        int position = -1;
        while (true) {
            position++;
            messages[index++] = decode(167, toChars(encoded.substring(position, position + partLength)));
            if ((position += partLength) >= encodedLength) {
                break;
            }
            partLength = encoded.charAt(position);
        }
    }

    private final String filename;

    /**
     * UnexpectedDeltaFileException constructor.
     * @param filename the filename of the unexpected delta file supplied.
     */
    public UnexpectedDeltaFileException(String filename) { //NO_UCD
        super(messages[0] + filename + messages[1], errorCode, FailureSeverity.FATAL_ERROR);
        this.filename = filename;
    }
    
    /**
     * Get the filename of the unexpected delta file supplied.
     * @return the filename of the unexpected delta file
     */
    public String getFilename() { //NO_UCD
        return filename;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x48;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 102;
                    break;
                case 1:
                    mask = 180;
                    break;
                case 2:
                    mask = 217;
                    break;
                case 3:
                    mask = 189;
                    break;
                case 4:
                    mask = 226;
                    break;
                case 5:
                    mask = 203;
                    break;
                default:
                    mask = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

}
