package com.lorsatia.clark;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

/** File comparison, byte-by-byte comparing the file content. */
public final class FileContentComparer {
    private static final Logger logger = Logger.getLogger(FileContentComparer.class.getName());    
    
    /** File contents are different. */
    private static final int DIFFERENT = 0;
    
    /** File contents are the same. */
    private static final int SAME = 1;
    
    /** Indicates an error in 'comparing' the file contents. */
    private static final int ERROR = 2;
    private static final String[] strings;

    static {
        String[] decoded = new String[11];
        int count = 0;
        // Each batch holds length-prefixed entries; the first entry's length is given separately.
        String[] batches = { "", "" };
        char[] firstLengths = { '\u000b', '\u0007' };
        int[] keys = { 154, 213 };
        for (int batch = 0; batch < batches.length; batch++) {
            String packed = batches[batch];
            int packedLength = packed.length();
            int entryLength = firstLengths[batch];
            int pos = -1;
            while (true) {
                pos++;
                decoded[count++] = decode(keys[batch], decodeChars(packed.substring(pos, pos + entryLength)));
                pos += entryLength;
                if (pos >= packedLength) {
                    break;
                }
                entryLength = packed.charAt(pos);
            }
        }
        strings = decoded;
    }
    
    private FileContentComparer() {}
    
    /** Tests whether the two URIs identify the same content.
     * 
     * <p>If both URIs use the file scheme, both files must exist and have the same length.
     * The contents are then compared byte-by-byte.</p>
     * 
     * <p>Returns {@code ERROR} if either of the URIs can not be parsed or read.</p>
     * 
     * @param file0 the URI of the first file
     * @param file1 the URI of the second file
     * @return {@code SAME} if the content is exactly the same, {@code DIFFERENT} if it differs,
     *         {@code ERROR} otherwise.
     */
    public static int compareFiles(String file0, String file1) {
        URI file0uri, file1uri;
        try {
            file0uri = new URI(file0);
            file1uri = new URI(file1);
        } catch (URISyntaxException e) {
            logResult(file0, file1, ERROR, FileContentComparer.strings[6], e);
            return ERROR;
        }
        if (FileContentComparer.strings[10].equals(file0uri.getScheme())
                && FileContentComparer.strings[10].equals(file1uri.getScheme())) {
            File file0f = new File(file0uri);
            File file1f = new File(file1uri);
            if (!(file0f.exists() && file1f.exists())) {
                logResult(file0, file1, ERROR, FileContentComparer.strings[2], null);
                return ERROR;
            }
            long file0l = file0f.length();
            long file1l = file1f.length();
            if (file0l != file1l) {
                logResult(file0, file1, DIFFERENT, FileContentComparer.strings[8], null);
                return DIFFERENT;
            }
        }
        InputStream in0 = null;
        InputStream in1 = null;
        try {
            in0 = file0uri.toURL().openStream();
            in1 = file1uri.toURL().openStream();
            BufferedInputStream in0buf = new BufferedInputStream(in0);
            BufferedInputStream in1buf = new BufferedInputStream(in1);
            int offset = -1;
            int byte0, byte1;
            do {
                offset++;
                byte0 = in0buf.read();
                byte1 = in1buf.read();
                if (byte0 != byte1) {
                    logResult(file0, file1, DIFFERENT, FileContentComparer.strings[7] + offset, null);
                    return DIFFERENT;
                }
            } while (byte0 >= 0);
            // If both ended at the same offset then the files are the same.
            if (byte0 != byte1) {
                logResult(file0, file1, DIFFERENT, FileContentComparer.strings[7] + offset, null);
                return DIFFERENT;
            }
        } catch (IOException | IllegalArgumentException e) {
            logResult(file0, file1, ERROR, FileContentComparer.strings[6], e);
            return ERROR;
        } finally {
            if (null != in0) {
                try {in0.close();} catch (IOException e) {}
            }
            if (null != in1) {
                try {in1.close();} catch (IOException e) {}
            }
        }
        logResult(file0, file1, SAME, "", null);
        return SAME;
    }
    
    private static void logResult(String file0, String file1, int result, String extra, Throwable ex) {
        String msg = null;
        switch (result) {
        case DIFFERENT:
            msg = FileContentComparer.strings[5];
            break;
        case SAME:
            msg = FileContentComparer.strings[0];
            break;
        case ERROR:
            msg = FileContentComparer.strings[1];
            break;
        default:
            msg = FileContentComparer.strings[4];
        }
        FileContentComparer.logger.finest(file0 + FileContentComparer.strings[3] + file1
                + FileContentComparer.strings[9]
                        + msg + " " + extra + " " + ((ex != null) ? ex.getMessage() : ""));

    }
    


  private static char[] decodeChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) chars[0] ^= 170;
    return chars;
  }

  /** Decodes one entry of the string table. */
  private static String decode(int key, char[] chars) {
    for (int i = 0, n = chars.length; i < n; i++) {
      chars[i] ^= key;
      switch (i % 7) {
        case 0: chars[i] ^= 0x0B; break;
        case 1: chars[i] ^= 0xA4; break;
        case 2: chars[i] ^= 0x56; break;
        case 3: chars[i] ^= 0xDC; break;
        case 4: chars[i] ^= 0x6F; break;
        case 5: chars[i] ^= 0xFB; break;
        default: chars[i] ^= 0xAA; break;  
      }
    }
    return new String(chars).intern();
  }

}
