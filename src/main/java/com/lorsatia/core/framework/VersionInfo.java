/*
 * Supplies product version details. The name and filename both return one constant string built
 * once at class load, and the version numbers are read from static fields of Main.
 */
package com.lorsatia.core.framework;

import com.lorsatia.api.Main;
import com.lorsatia.framework.ProductVersion;

public class VersionInfo implements ProductVersion {
  private static final String value = decryptString(toXorChars(""));
  
  public String getName() { return value;}
  public String getFilename() { return value;}
  public int getMajor() {return Main.productMajorVersion;}
  public int getMinor() {return Main.productMinorVersion;}
  public String getPatch() {return Main.productPatchVersion;}

  public String toString() {
    // Major and minor are joined with no separator, so 3 and 12 give "312"; a non-empty patch such
    // as "b" is appended to make "312b".
    String s =""+getMajor()+""+getMinor();
    if (!getPatch().equals("")) s = s+""+getPatch();
    return s;
  }
  
    
    private static final char[] toXorChars(final java.lang.String string) {
        
        final char[] charArray = string.toCharArray();
        // Only an array shorter than two chars has its first char XORed with 69.
        if (charArray.length < 2) {
            charArray[0] ^= 69;
        }
        return charArray;
    }
    
        
    /**
     * XORs each char with 22 and then with one of seven masks chosen by index mod 7, and interns
     * the result.
     */
    private static final java.lang.String decryptString(final char[] array) {
        
        for (int i = 0; i < array.length; ++i) {
            
            array[i] ^= 22;
            
            switch (i % 7) {
                case 0: {
                    array[i] ^= '\u00f9';
                    break;
                }
                case 1: {
                    array[i] ^= '\u00a3';
                    break;
                }
                case 2: {
                    array[i] ^= 'J';
                    break;
                }
                case 3: {
                    array[i] ^= 'Z';
                    break;
                }
                case 4: {
                    array[i] ^= '\u00c0';
                    break;
                }
                case 5: {
                    array[i] ^= 'w';
                    break;
                }
                default: {
                    array[i] ^= 'E';
                    break;
                }
            }
        }
        return new String(array).intern();
    }
}
