package com.lorsatia.core.framework;

import java.io.File;
import java.io.FilenameFilter;

class FileExtensionFilter implements FilenameFilter {
  private static final String suffix = decryptString(toXorChars(""));

  public boolean accept(File f, String name) {
    return name.endsWith(suffix);
  }

    
    private static final char[] toXorChars(final java.lang.String string) {
        
        final char[] charArray = string.toCharArray();
        if (charArray.length < 2) {
            charArray[0] ^= 164;
        }
        return charArray;
    }
    
        
    private static final java.lang.String decryptString(final char[] array) {
        
        for (int i = 0; i < array.length; ++i) {
            
            array[i] ^= 12;
            
            switch (i % 7) {
                case 0: {
                    array[i] ^= '1';
                    break;
                }
                case 1: {
                    array[i] ^= '\u00e4';
                    break;
                }
                case 2: {
                    array[i] ^= '\u0099';
                    break;
                }
                case 3: {
                    array[i] ^= 'a';
                    break;
                }
                case 4: {
                    array[i] ^= '\u00f4';
                    break;
                }
                case 5: {
                    array[i] ^= '\u000e';
                    break;
                }
                default: {
                    array[i] ^= '\u00a4';
                    break;
                }
            }
        }
        return new String(array).intern();
    }
}
