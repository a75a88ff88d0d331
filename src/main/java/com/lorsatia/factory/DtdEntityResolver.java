/*
 * Implements a SAX entity resolver that serves a bundled resource for system identifiers ending in
 * a fixed suffix. For any other identifier it returns null. Under SAX rules, null lets the parser
 * resolve the entity itself. Both path strings are unpacked once in the static initializer.
 */
package com.lorsatia.factory;

import com.lorsatia.clark.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class DtdEntityResolver implements EntityResolver {
    
    public static final String dtdPath;

    private static final String paths[];

    // Unpacks the encoded path strings, each prefixed by its length.
    static {
        // Each part after the first is preceded by one char that gives its length. The first part
        // is 27 chars long, so it covers indexes 0–26. The next length char then sits at index 27,
        // and that part starts at index 28.
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\u001b';
        int pos = -1;
        while (true) {
            pos++;
            decoded[count++] = decodeString(83, decodeChars(packed.substring(pos, pos + partLength)));
            if ((pos += partLength) >= packedLength) {
                break;
            }
            partLength = packed.charAt(pos);
        }
        paths = decoded;
        // Exposes the same entry that resolveEntity loads.
        dtdPath = paths[0];
    }
    
    @Override
    public InputSource resolveEntity(String publicId,
                                     String systemId)
            throws SAXException, IOException {
        InputSource isource = null;
        // Only identifiers ending with the second path are redirected, while the first path names
        // the resource that is actually opened.
        if (systemId.endsWith(paths[1])) {
            URL url = ResourceUtils.findResource(paths[0], this);
            if (url == null) {
                // A missing resource falls back to the parser's own resolution.
                return null;
            }
            InputStream input = url.openStream();
            if (input != null) {

                // The stream is not closed here, so it stays open for whoever reads the
                // InputSource.
                isource = new InputSource(input);
            }
        }
        return isource;
    }

    static private char[] decodeChars(String hash) { char[] chars = hash.toCharArray(); if (chars.length < 2) { chars[0] ^= 171; }   return chars; }
    static private String decodeString(int convert_key, char[] chars) { int len=chars.length;char[] xor_key= new char[len]; for (int i=0;i<len; i++) { int mod=i%7; switch (mod) { case 0: xor_key[i]=238; break; case 1: xor_key[i]=131; break; case 2: xor_key[i]=154; break; case 3: xor_key[i]=219; break; case 4: xor_key[i]=137; break; case 5: xor_key[i]=30; break; default: xor_key[i]=171; break; }}for(int i=0;i<len;i++){chars[i]=(char)(chars[i]^(convert_key ^ xor_key[i]));}return new String(chars).intern();}
}
