/*
 * Resolves URLs to input streams. Any URL whose text starts with the prefix in strings[3] is
 * loaded from the class path, and every other URL is opened through URL.openStream. The class
 * initializer fills the strings table first, then creates the logger named by strings[2], and only
 * then the shared instance. For prefixed URLs the prefix is cut off and the rest is looked up in
 * this class's loader, then in the thread's context loader, failing with FileNotFoundException if
 * neither finds it.
 */
package com.lorsatia.clark;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;

import org.apache.xml.resolver.helpers.UrlResourceHandler;

/**
 * UrlResourceHandler that loads URLs carrying a resource prefix from the
 * class path; all other URLs are opened directly.
 */
class ClasspathUrlHandler implements UrlResourceHandler, DefaultResolver
{

  private static final Logger log;

  public static final ClasspathUrlHandler instance;

  private static final String[] strings;

  /**
   * Opens the given URL, loading it from the class path when it starts with
   * the resource prefix.
   * @param url The resource to access.
   */
  @Override
  public InputStream openStream(URL url) throws IOException {
    InputStream istream = null;
    String up = url.toString();

    // The test is on the URL's full string form, so the prefix must stand at its very start; the
    // same entry is passed down so exactly that many characters are cut off.
    if (up.startsWith(strings[3])) istream = openResource(up, strings[3]);
    else istream = url.openStream();

    return istream;
  }

  private InputStream openResource(String u, String resourcePrefix)
    throws FileNotFoundException {

    ClassLoader classloader = getClass().getClassLoader();
    InputStream is = null;
    String resourceName = u.substring(resourcePrefix.length());

    {
      log.finest(strings[4] + resourceName);
    }

    is = classloader.getResourceAsStream(resourceName);
    // The context class loader is only a fallback, asked when the loader of this class has no such
    // resource.
    if (is == null) {
      log.finest(strings[6] + resourceName + strings[5]);
      is = Thread.currentThread().getContextClassLoader()
        .getResourceAsStream(resourceName);
    }

    if (is == null) {
      log.finer(strings[6] + resourceName);
      // passThrough returns its argument unchanged, so this throws the exception built here.
      throw passThrough(new FileNotFoundException(strings[1] + resourceName + ""));
    }

    log.finer(strings[0] + resourceName);
    return is;
  }

static
{
  String[] decodedStrings = new String[7];
  int count = 0;
  String packed = "";
  int packedLength = packed.length();
  char chunkLength = '!';
  int pos = -1;
  // first packed block: length-prefixed chunks encoded with key 37
  while (true) {
    // Each chunk is followed by one char holding the next chunk's length, and this step skips that
    // char: with a length of 5, the chunk is chars 0 to 4, the next length is read at 5 and the
    // next chunk starts at 6.
    pos++;
    decodedStrings[count++] = xorDecode(37, toChars(packed.substring(pos, pos + chunkLength)));
    if ((pos += chunkLength) >= packedLength) {
      break;
    }
    chunkLength = packed.charAt(pos);
  }
  packed = "";
  packedLength = packed.length();
  chunkLength = ';';
  pos = -1;
  // second packed block: length-prefixed chunks encoded with key 16
  while (true) {
    pos++;
    decodedStrings[count++] = xorDecode(16, toChars(packed.substring(pos, pos + chunkLength)));
    if ((pos += chunkLength) >= packedLength) {
      break;
    }
    chunkLength = packed.charAt(pos);
  }
  strings = decodedStrings;

  // The logger is made only after strings is assigned, because its name comes from that table.
  log = Logger.getLogger(strings[2]);
      instance = new ClasspathUrlHandler();
  }

private static FileNotFoundException passThrough(FileNotFoundException e)
{
  return e;
}

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    // A one-char chunk gets an extra XOR with 146 before xorDecode applies its own masks.
    if (chars.length < 2) chars[0] = (char) (chars[0] ^ 146);
    return chars;
  }

  private static String xorDecode(int key, char[] chars) {
    for (int i = 0, length = chars.length; i < length; i++) {
      int mask;
      switch (i % 7) {
        case 0: mask = 31; break;
        case 1: mask = 210; break;
        case 2: mask = 57; break;
        case 3: mask = 34; break;
        case 4: mask = 103; break;
        case 5: mask = 49; break;
        default: mask = 146; break;
      }
      // Each char is XORed with key ^ mask, where mask repeats every 7 positions; for key 37,
      // positions 0 and 7 both use 37 ^ 31 = 58, and applying the same step twice restores the
      // input.
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
}
