package com.lorsatia.clark;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Utilities for working with &quot;Clark names&quot;,
 * {@code {namespaceuri}localname}. */
public final class ClarkNames {
    private static final String[] strings;

    static {
        String[] decoded = new String[7];
        int count = 0;
        // Each batch holds length-prefixed entries; the first entry's length is given separately.
        String[] batches = { "", "" };
        char[] firstLengths = { '2', 'C' };
        int[] keys = { 197, 70 };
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
    
    private ClarkNames() {}
    
    /** Parse a set of Clark names.
     * 
     * <p>Each name must be valid: leading and trailing whitespace will be trimmed,
     * blank names are skipped.</p>
     * 
     * @param clarkNames a string holding several Clark names
     * @return a set of the names
     */
    public static Set<String> parseNames(String clarkNames) throws ClarkNameException {
        String[] parts = clarkNames.split(ClarkNames.strings[4]);
        Set<String> result = new LinkedHashSet<String>();
        for (String part : parts) {
            String normalized = ClarkNames.normalizeName(part);
            if (isNonBlank(normalized)) {
                result.add(normalized);
            }
        }
        return result;
    }
    
    /** Parse a set of Clark names with {@link #parseNames(String)} and join the
     * normalized names into a single string.
     * 
     * @return the joined normalized names
     */
    public static String joinNames(String clarkNames) throws ClarkNameException {
        Set<String> names = parseNames(clarkNames);
        StringBuilder buf = new StringBuilder();
        Iterator<String> it = names.iterator();
        if (it.hasNext()) {
            buf.append(it.next());
        }
        while (it.hasNext()) {
            buf.append(ClarkNames.strings[6]);
            buf.append(it.next());
        }
        return buf.toString();
    }
    
    /** Normalize a Clark name.
     * 
     * <p>Trims the name, checks the placement of the curly braces around the namespace URI part,
     * and trims the namespace URI and the local name.</p>
     * 
     * <pre>normalizeName("localname   ") = "localname"</pre>
     * <pre>normalizeName("   localname") = "localname"</pre>
     * <pre>normalizeName("namespaceuri}   localname") = throws ClarkNameException</pre>
     * <pre>normalizeName("curly{namespaceuri}   localname") = throws ClarkNameException</pre>
     * <pre>normalizeName("{{namespaceuri}   localname") = throws ClarkNameException</pre>
     * <pre>normalizeName("{namsespace{uri}   localname") = throws ClarkNameException</pre>
     * <pre>normalizeName("{namespaceuri}} localname") = throws ClarkNameException</pre>
     * <pre>normalizeName("{{namespaceuri}} localname") = throws ClarkNameException</pre>
     * <pre>normalizeName("{namespaceuri}{ localname") = throws ClarkNameException</pre>
     * <pre>normalizeName("local}name") = throws ClarkNameException</pre>
     * 
     * @param clarkName a name with optional namespace enclose in curly-braces {@code {}}.
     * @return the normalized name.
     * @throws ClarkNameException if {@code clarkName} is not correctly formed.
     */
    public static String normalizeName(String clarkName) throws ClarkNameException {
        if (!isNonBlank(clarkName)) {
            return "";
        }
        String fullname = clarkName.trim();
        
        String nsuri = "";
        String localname = "";
        if (fullname.indexOf('{') != -1) {            
            int first = fullname.indexOf('{');
            if (first != 0) {
                throw new ClarkNameException(ClarkNames.strings[1], ParseError.OpenBraceOnlyAtStart);
            }
            int second = fullname.indexOf('}');
            if (second == -1) {
                throw new ClarkNameException(ClarkNames.strings[3], ParseError.MatchingClosingBraceForOpening);
            }
            nsuri = fullname.substring(1, second).trim();
            if (nsuri.indexOf('{') != -1) {
                throw new ClarkNameException(ClarkNames.strings[0], ParseError.NoOpeningBraceInUriPart);
            }
            
            localname = (second + 1 > fullname.length() - 1) 
                    ? ""
                    : fullname.substring(second + 1);
            localname = localname.trim();
            if (localname.indexOf('{') != -1 || localname.indexOf('}') != -1) {
                throw new ClarkNameException(ClarkNames.strings[5], ParseError.NoBracesInLocalname);
            }
            if (nsuri.length() == 0) {
                return localname;
            } else {
                return new StringBuilder().append('{').append(nsuri).append('}').append(localname).toString();
            }
        } else {
            if (fullname.indexOf('}') != -1) {
                throw new ClarkNameException(ClarkNames.strings[2], ParseError.UnMatchedClosingBrace);
            }
            return fullname;
        }
    }
    
    /** Return {@code true} if the string is non-{@code null} and not blank. */
    public static boolean isNonBlank(String str) {
        return str != null && !str.trim().isEmpty();
    }
    


  private static char[] decodeChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) chars[0] ^= 250;
    return chars;
  }

  /** Decodes one entry of the string table. */
  private static String decode(int key, char[] chars) {
    for (int i = 0, n = chars.length; i < n; i++) {
      chars[i] ^= key;
      switch (i % 7) {
        case 0: chars[i] ^= 0xE3; break;
        case 1: chars[i] ^= 0x6D; break;
        case 2: chars[i] ^= 0x02; break;
        case 3: chars[i] ^= 0x38; break;
        case 4: chars[i] ^= 0xC6; break;
        case 5: chars[i] ^= 0x16; break;
        default: chars[i] ^= 0xFA; break;  
      }
    }
    return new String(chars).intern();
  }

}
