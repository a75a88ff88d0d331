package com.lorsatia.clark;

import com.lorsatia.api.ClassNameResolver;
import com.lorsatia.core.ParserInstantiationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.lib.AugmentedSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ResourceUtils {

  private ResourceUtils() {
  }
  
  public static String toUrlString(File f) {
    final String urlStr;
    try {
      urlStr = f.toURI().toURL().toExternalForm();
    }
    catch (java.net.MalformedURLException e) {
      return f.getPath();
    }
    return urlStr;
  }
  
  public static InputSource fileInputSource(File f) throws java.io.FileNotFoundException {
    InputSource is = new InputSource(new java.io.BufferedInputStream(new java.io.FileInputStream(f)));
    is.setSystemId(ResourceUtils.toUrlString(f));
    return is;
  }

  public static void copyStream(java.io.InputStream in, java.io.OutputStream out)
  throws java.io.IOException {
    int bSize = 1024;
    byte[] buff = new byte[bSize];
    try {
      int size = in.read(buff, 0, bSize);
      while(size >= 0) {
        out.write(buff, 0, size);
        size = in.read(buff, 0, bSize);
      }
    } finally {
      try {
        in.close();
      } finally {
        out.close();
      }
    }
  }

  public static void copyText(java.io.Reader reader, java.io.Writer writer)
  throws java.io.IOException {
    int size = 1024;
    char [] buffer = new char[size];
    for (int read = reader.read(buffer, 0, size); read >= 0; read = reader.read(buffer, 0, size))
    {
      writer.write(buffer, 0, read);
    }
    reader.close();
    writer.close();
  }
  
  private static final String[] messages;

  // Decodes the packed message strings
  static {
    String[] decoded = new String[3];
    int count = 0;
    String packed = "";
    int packedLength = ""
      .length();
    char chunkLength = 'c';
    int index = -1;
    while (true) {
      index++;
      decoded[count++] = decode(90, prepare(packed.substring(index, index + chunkLength)));
      if ((index += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(index);
    }
    messages = decoded;
  }
  
  /**
   * Create a temporary directory with a unique name.
   * @throws IOException
   */
  public static File createTempDirectory() throws IOException
  {
    File temp;

    File temp_parent = new File(System.getProperty(com.lorsatia.clark.ResourceUtils.messages[2]));
    
    int counter = 0;
    do {
      counter++;
      if (counter > 9) throw new IOException(com.lorsatia.clark.ResourceUtils.messages[0]);
      String u = UUID.randomUUID().toString();
      temp = new File(temp_parent, u);
    } while (temp.exists());
    if ( ! temp.mkdirs()) throw new IOException(
      com.lorsatia.clark.ResourceUtils.messages[1] + temp.getAbsolutePath());
    return temp;
  }
  
  /**
   * Recursively delete the contents of a directory tree.
   * @return true if all files are deleted, else does not delete remainder and returns false.
   */
  public static boolean deleteRecursively(File dir) {
    if (dir.isDirectory()) {
      for (File f : dir.listFiles()) {
        boolean result = deleteRecursively(f);
        if ( ! result) return false;
      }
    }
    return dir.delete();
  }

  /**
   * Obtain a URL of an internally packaged resource.
   * This is useful if the resource is in a .jar archive.
   * Checks the ClassLoader context for the thread holding the 'resource',
   * but if that fails will also try checking with the ClassLoader of the 'holder' object.
   * @param resourceName the name of the resource.
   * @param holder a class which holds or knows about the resource.
   * @return a URL for the resource, or null if it can't be found.
   */
  public static URL findResource(String resourceName, Object holder) {
    String relativeName = resourceName;
    if (resourceName.startsWith("")) {
      relativeName = resourceName.substring(1);
    }
    URL resource;
    try {
      resource = Thread.currentThread().getContextClassLoader().getResource(relativeName);
    }
    catch (Throwable t) { resource = null; }
    if (resource != null) {
      return resource;
    }
    else {
      return holder.getClass().getResource(resourceName);
    }
  }
  
  /**
   * Obtain a stream to an internally packaged resource.
   * This is useful if the resource is in a .jar archive.
   * First checks the ClassLoader context for the thread holding the 'resource',
   * but if that fails will also try checking with the ClassLoader of the 'holder' object.
   * @param resourceName the name of the resource as a relative path.
   * @param holder a class which holds or knows about the resource.
   * @return an open stream to the resource, or null if it can't be found.
   */
  public static InputStream openResourceStream(String resourceName, Object holder) {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    InputStream resource = cl.getResourceAsStream(resourceName);
    if (resource == null) {
      resource = holder.getClass().getClassLoader().getResourceAsStream(resourceName);
    }
    return resource;
  }
  
  /**
   * Obtain an augmented source for an internally packaged resource.
   * This is useful if the resource is in a .jar archive.
   * First checks the ClassLoader context for the thread holding the 'resource',
   * but if that fails will also try checking with the ClassLoader of the 'holder' object.
   * @param resourceName the name of the resource as a relative path.
   * @param holder a class which holds or knows about the resource.
   * @return a source for the resource, or null if it can't be found.
   */
  public static Source getResourceSource(String resourceName, Object holder)
    throws ParserInstantiationException {
      InputStream in = ResourceUtils.openResourceStream(resourceName, holder);
      if (in == null) return null;
      else {
        URL res = ResourceUtils.findResource(resourceName, holder);
        String sysId = res == null ? null : res.toExternalForm();
        InputSource source = new InputSource(in);
        source.setSystemId(sysId);
        return toAugmentedSource(source);
      }
  }
  
  public static Source toAugmentedSource(InputSource inputSource)
  throws ParserInstantiationException {
    final XMLReader reader = com.lorsatia.factory.XmlFactoryLoader.loadFactory().createReader();
    Source toReturn =
      AugmentedSource.makeAugmentedSource(new SAXSource(reader, inputSource));
    ((AugmentedSource)toReturn).setXMLReader(reader);
    return toReturn;
  }

  /**
   * Load the named class from the ClassLoader associated with cl.
   * Check the context of the current thread first, then try the class of cl as a backup.
   * @param classname The fully qualified path to the class.
   * @param cl A reference to an object with a class.
   * @return The requested Class.
   */
  public static Class<?> loadClass(String classname, Object cl) throws ClassNotFoundException {
    ClassLoader loader = null;
    try {
      loader = Thread.currentThread().getContextClassLoader();
      return Class.forName(ClassNameResolver.resolve(classname), true, loader);
    }
    catch (Throwable t) {
      if (cl instanceof Class<?>) {
        loader = ((Class<?>)cl).getClassLoader();
        return Class.forName(ClassNameResolver.resolve(classname), true, loader);
      }
      else {
        loader = cl.getClass().getClassLoader();
        return Class.forName(ClassNameResolver.resolve(classname), true, loader);
      }
    }
  }

  private static char[] prepare(String packed) {
    char[] chars = packed.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0xe1;
    }
    return chars;
  }

  private static String decode(int key, char[] chars) {
    for (int pos = 0; pos < chars.length; pos++) {
      int mask;
      switch (pos % 7) {
        case 0:
          mask = 8;
          break;
        case 1:
          mask = 250;
          break;
        case 2:
          mask = 61;
          break;
        case 3:
          mask = 27;
          break;
        case 4:
          mask = 245;
          break;
        case 5:
          mask = 113;
          break;
        default:
          mask = 225;
          break;
      }
      chars[pos] = (char) (chars[pos] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
  
}
