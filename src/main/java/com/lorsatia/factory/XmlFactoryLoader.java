/*
 * Chooses one of two XmlFactories implementations and creates it by reflection. The choice depends
 * on whether a named package is already known to the class loader. Class names and error messages
 * come from the labels array, which is filled by the static initializer during class
 * initialization, so it is ready before any call to loadFactory. Each reflective failure is
 * wrapped in a LorsaTiaError with its own message.
 */
package com.lorsatia.factory;

import com.lorsatia.api.LorsaTiaError;
import com.lorsatia.clark.ResourceUtils;

public class XmlFactoryLoader {
    
    private XmlFactoryLoader() {
        //cannot be instantiated
    }

    public static XmlFactories loadFactory() { 
        
        // Package.getPackage only reports packages that already have loaded classes, so the result
        // depends on what was loaded before this call.
        final boolean isExtendedEnabled = Package.getPackage(labels[3]) != null;
        XmlFactories factory = null;
        try {
            if (isExtendedEnabled) {
                // Class.newInstance needs an accessible no-argument constructor. The cast throws
                // ClassCastException if the loaded class does not implement XmlFactories.
                factory = (XmlFactories) ResourceUtils.loadClass(labels[4], XmlFactoryLoader.class).newInstance();
            } else {
                factory = (XmlFactories) ResourceUtils.loadClass(labels[1], XmlFactoryLoader.class).newInstance();
            }
          
            return factory;
        } catch (ClassNotFoundException e) {
            // Failure labels: index 2 for a missing class, 5 for an access failure, 0 for an
            // instantiation failure.
            throw new LorsaTiaError(labels[2],e);
        } catch (IllegalAccessException e) {
            throw new LorsaTiaError(labels[5], e);
        } catch (InstantiationException e) {

            throw new LorsaTiaError(labels[0], e);
        } 

    }

    private static final String labels[];

    // Unpacks two encoded segments of length-prefixed strings, each with its own key.
    static {
        // Six slots are filled across two segments, and count keeps running across both.
        String[] decoded = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first segment uses key 209, and its first part is 55 chars long ('7').
        char partLength = '7';
        int pos = -1;
        int key = 209;
        boolean secondSegment = false;
        while (true) {
            pos++;
            decoded[count++] = decodeString(key, decodeChars(packed.substring(pos, pos + partLength)));
            if ((pos += partLength) < packedLength) {
                partLength = packed.charAt(pos);
                continue;
            }
            // The flag makes the reset below happen only once, so the loop ends after the second
            // segment.
            if (secondSegment) {
                break;
            }
            packed = "";
            packedLength = "".length();
            partLength = '\u0014';
            pos = -1;
            // The second segment restarts at position -1 with key 24 and a first part of 20 chars.
            key = 24;
            secondSegment = true;
        }
        labels = decoded;
    }

    static private char[] decodeChars(String hash) { char[] chars = hash.toCharArray(); if (chars.length < 2) { chars[0] ^= 108; }   return chars; }
    static private String decodeString(int convert_key, char[] chars) { int len=chars.length;char[] xor_key= new char[len]; for (int i=0;i<len; i++) { int mod=i%7; switch (mod) { case 0: xor_key[i]=229; break; case 1: xor_key[i]=51; break; case 2: xor_key[i]=249; break; case 3: xor_key[i]=45; break; case 4: xor_key[i]=187; break; case 5: xor_key[i]=59; break; default: xor_key[i]=108; break; }}for(int i=0;i<len;i++){chars[i]=(char)(chars[i]^(convert_key ^ xor_key[i]));}return new String(chars).intern();}

}
