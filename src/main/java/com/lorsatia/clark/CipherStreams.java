/*
 * Opens file and URL streams and, when the name ends in a decoded suffix, wraps them in a Cipher
 * that decrypts with one shared key. A static initializer first decodes a string table that
 * supplies the suffix, the cipher transformation, the key algorithm and error messages. Both
 * openDecrypted overloads and both decryptingStream wrappers go through createCipher in
 * DECRYPT_MODE, so every stream uses the same key and transformation.
 */
package com.lorsatia.clark;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps streams in decrypting ciphers built from an embedded key.
 * Files and URLs ending in the encrypted suffix are decrypted when opened.
 */
public class CipherStreams {
  /**
   * Set once in the static initializer to strings[3], the same suffix that openDecrypted compares
   * names against.
   */
  public static final String ENCRYPTED_SUFFIX;

  private static byte[] keyBytes;
  /**
   * Decoded table: index 1 names the cipher transformation, 5 the key algorithm and 3 the suffix,
   * while 0, 2 and 4 are messages for failures.
   */
  private static final String[] strings;

  /**
   * Synchronized because it mutates the shared keyBytes array in place, so the check and the
   * unmasking must not interleave between threads.
   */
  static synchronized Cipher createCipher(int mode) throws GeneralSecurityException {
    int flag = ResourceUtils.flag;
    // the key bytes are unmasked on first use
    if (keyBytes[14] == 'm') {
      for (int i = 0; i < keyBytes.length; i++) {
        keyBytes[i] = (byte) (keyBytes[i] ^ 0x35);
        if (flag != 0)
          break;
      }

    }
    // Takes 8 bytes starting at offset 5, so keyBytes must hold at least 13 bytes; the check above
    // already reads index 14.
    SecretKeySpec key = new SecretKeySpec(keyBytes, 5, 8, strings[5]);
    try {
      Cipher cipher = Cipher.getInstance(strings[1]);
      cipher.init(mode, key);
      return cipher;
    } catch (NoSuchAlgorithmException e) {
      throw new GeneralSecurityException(strings[0]);
    } catch (NoSuchPaddingException e) {
      throw new GeneralSecurityException(strings[4]);
    } catch (InvalidKeyException e) {
      throw new GeneralSecurityException(strings[2]);
    }
  }

  public static InputStream decryptingStream(InputStream stream) throws GeneralSecurityException, IOException {
    return new CipherInputStream(stream, createCipher(Cipher.DECRYPT_MODE));
  }

  public static OutputStream decryptingStream(OutputStream stream) throws GeneralSecurityException, IOException {
    // Also uses DECRYPT_MODE, so bytes written here are decrypted before they reach the wrapped
    // stream.
    return new CipherOutputStream(stream, createCipher(Cipher.DECRYPT_MODE));
  }

  public static InputStream openDecrypted(File file) throws GeneralSecurityException, IOException {
    InputStream stream = new BufferedInputStream(new FileInputStream(file));
    // Only the file name is checked, not its path; a file without the suffix is returned buffered
    // but not decrypted.
    if (file.getName().endsWith(strings[3])) {
      stream = decryptingStream(stream);
    }
    return stream;
  }

  public static InputStream openDecrypted(URL url) throws GeneralSecurityException, IOException {
    InputStream stream = new BufferedInputStream(url.openStream());
    // Matches against the full external form, so a query or fragment after the suffix prevents
    // decryption.
    if (url.toExternalForm().endsWith(strings[3])) {
      stream = decryptingStream(stream);
    }
    return stream;
  }

  

 /**
 * Converts an encoded string constant to its characters, unmasking a single character.
 * @param s the encoded string
 * @return		the characters of the string
 */
private static char[] toXorChars(String s){
    char[] cs = s.toCharArray();
    // A single-character string has that character XORed with 189 before the general decoding.
    if (cs.length < 2) cs[0] = (char) (cs[0] ^ 189);
    return cs;
}

 /**
 * Decode string
 * @param flags the key combined with each character
 * @param cs the character string
 * @return		the new string
 */
private static String decodeString(int flags, char cs[]) {
    int n = cs.length;
    for (int i = 0; i < n; i++) {
      switch (i % 7) {
      case 0:
        cs[i] = (char) (cs[i] ^ flags ^ '\u00ff');
        break;
      case 1:
        cs[i] = (char) (cs[i] ^ flags ^ '\u00da');
        break;
      case 2:
        cs[i] = (char) (cs[i] ^ flags ^ 't');
        break;
      case 3:
        cs[i] = (char) (cs[i] ^ flags ^ '\u00f1');
        break;
      case 4:
        cs[i] = (char) (cs[i] ^ flags ^ '\u00a8');
        break;
      case 5:
        cs[i] = (char) (cs[i] ^ flags ^ '\u008e');
        break;
      default:
        cs[i] = (char) (cs[i] ^ flags ^ 189);
        break;
      }
    }
    return new String(cs).intern();
  }
    
  // decodes the length-prefixed string table
  static {
    String[] decoded = new String[6];
    int count = 0;
    String packed = "";
    int packedLength = ""
        .length();
    char chunkLength = '\u0017';
    int pos = -1;
    // The char before each chunk holds its length. The first table is decoded with key 27; once it
    // is used up, the second table is read with key 68 under stage 0, and when that ends the
    // fields are assigned and the loop exits.
    outer: while (true) {
      int key = 27;
      pos++;
      String chunk = packed.substring(pos, pos + chunkLength);
      int stage = -1;
      while (true) {
        String value = decodeString(key, toXorChars(chunk));
        switch (stage) {
        case 0:
          decoded[count++] = value;
          if ((pos += chunkLength) < packedLength) {
            chunkLength = packed.charAt(pos);
            break;
          }
          strings = decoded;
          ENCRYPTED_SUFFIX = strings[3];
          keyBytes = new byte[] {};
          break outer;
        default:
          decoded[count++] = value;
          if ((pos += chunkLength) < packedLength) {
            chunkLength = packed.charAt(pos);
            continue outer;
          }
          packed = "";
          packedLength = ""
              .length();
          chunkLength = '\u001e';
          pos = -1;
          break;
        }
        key = 68;
        pos++;
        chunk = packed.substring(pos, pos + chunkLength);
        stage = 0;
      }
    }
  }
}
