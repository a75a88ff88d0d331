package com.lorsatia.cores9api.saxons;

import com.lorsatia.api.ClassNameResolver;
import com.lorsatia.api.LorsaTiaError;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.s9api.Processor;

public final class MsvVersions {

  // Scrambled string constants, unpacked once when the class is initialised.
  private static final String[] STRINGS = unpackStrings();

  /**
   * SaxonVersion 9.5.
   */
  public static final MsvVersion SAXON_VERSION_9_5 = new MsvVersion(9,5);
  /**
   * SaxonVersion 9.6.
   */
  public static final MsvVersion SAXON_VERSION_9_6 = new MsvVersion(9,6);
  /**
   * SaxonVersion 9.7.
   */
  public static final MsvVersion SAXON_VERSION_9_7 = new MsvVersion(9,7);
  /**
   * SaxonVersion 9.8.
   */
  public static final MsvVersion SAXON_VERSION_9_8 = new MsvVersion(9,8);
  /**
   * SaxonVersion 9.9.
   */
  public static final MsvVersion SAXON_VERSION_9_9 = new MsvVersion(9,9);

  /**
   * SaxonVersion 10.0.
   */
  public static final MsvVersion SAXON_VERSION_10_0 = new MsvVersion(10,0);
  // Saxon 9.5 minor version interval
  static final MsvVersionInterval SAXON_9_5_MINOR_INTERVAL = new MsvVersionInterval(SAXON_VERSION_9_5,  SAXON_VERSION_9_6);
  // Saxon 9.6 minor version interval
  static final MsvVersionInterval SAXON_9_6_MINOR_INTERVAL = new MsvVersionInterval(SAXON_VERSION_9_6,  SAXON_VERSION_9_7);
  // Saxon 9.7 minor version interval
  static final MsvVersionInterval SAXON_9_7_MINOR_INTERVAL = new MsvVersionInterval(SAXON_VERSION_9_7,  SAXON_VERSION_9_8);
  // Saxon 9.8 minor version interval
  static final MsvVersionInterval SAXON_9_8_MINOR_INTERVAL = new MsvVersionInterval(SAXON_VERSION_9_8,  SAXON_VERSION_9_9);
  // Saxon 9.9 minor version interval
  static final MsvVersionInterval SAXON_9_9_MINOR_INTERVAL = new MsvVersionInterval(SAXON_VERSION_9_9,  SAXON_VERSION_10_0);

  // A cache for detected versions of Saxon.
  private static Map<String,MultipleSaxonVersionAPI> saxonVersions = new TreeMap<String,MultipleSaxonVersionAPI>();

  // The pattern to match specific Saxon versions.
  private static final Pattern SAXON_VERSION_PATTERN = Pattern.compile(STRINGS[8]);

  private static final Map<MsvVersionInterval,String> SUPPORTED_SAXON_VERSIONS = new TreeMap<MsvVersionInterval,String>();

  // The cache for the Saxon version returned by Processor.getSaxonProductVersion
  private static String defaultVersionCache = null;

  // The prefix used for the class names of the Saxon version-specific Java classes
  public static final String CLASS_PREFIX = STRINGS[5];

  static {
    SUPPORTED_SAXON_VERSIONS.put(SAXON_9_5_MINOR_INTERVAL, STRINGS[13]);
    SUPPORTED_SAXON_VERSIONS.put(SAXON_9_6_MINOR_INTERVAL, STRINGS[0]);
    SUPPORTED_SAXON_VERSIONS.put(SAXON_9_7_MINOR_INTERVAL, STRINGS[14]);
    SUPPORTED_SAXON_VERSIONS.put(SAXON_9_8_MINOR_INTERVAL, STRINGS[1]);
    SUPPORTED_SAXON_VERSIONS.put(SAXON_9_9_MINOR_INTERVAL, STRINGS[10]);
  }

  private MsvVersions(){

  }

  /**
   * Return the version specific API for the Saxon code that is running. The
   * product version reported by Saxon is cached after the first call.
   *
   * @return the {@code MultipleSaxonVersionAPI} for the version of Saxon
   *   running
   */
  public static MultipleSaxonVersionAPI getSaxonVersion() {
    if(defaultVersionCache == null){
      Processor processor = new Processor(false);
      defaultVersionCache = processor.getSaxonProductVersion();
    }
    return getSaxonVersion(defaultVersionCache);
  }

  /**
   * Return the Saxon version of the given Saxon version string.
   *
   * @param saxonVersionString
   *          The version string to be used for comparison.
   * @return the {@code MultipleSaxonVersionAPI} for the version of Saxon
   *   represented as a {@code MultipleSaxonVersionAPI}
   */
  public static MultipleSaxonVersionAPI getSaxonVersion(String saxonVersionString) {
    MultipleSaxonVersionAPI saxon = saxonVersions.get(saxonVersionString);
    if (saxon == null) {
      Matcher m = SAXON_VERSION_PATTERN.matcher(saxonVersionString);
      if (m.matches()) {
        int major = Integer.parseInt(m.group(1));
        int minor = Integer.parseInt(m.group(2));
        int milestone = 0;
        if (m.groupCount() >= 3) {
          milestone = Integer.parseInt(m.group(3));
        }
        saxon = getSaxonVersion(new MsvVersion(major, minor, milestone));
      }
    }
    return saxon;
  }
  /**
   * {@code loopGuard} is used to replace use of boolean literals.
   */
  public static boolean loopGuard = false;

  private static MultipleSaxonVersionAPI getSaxonVersion(MsvVersion requiredVersion)
          throws IllegalArgumentException{


    MultipleSaxonVersionAPI saxonVersion = null;
    // Iterate over all Supported Versions to find the required version
    for(Map.Entry<MsvVersionInterval,String> versionEntry : SUPPORTED_SAXON_VERSIONS.entrySet()){
      // Test if required version exists in current interval.
      if(versionEntry.getKey().contains(requiredVersion)){
        saxonVersion = loadVersion(versionEntry.getKey(),versionEntry.getValue());
        // End the search.
        break;
      }

    }

    // If we did not find the correct version
    if(saxonVersion == null){
      final StringBuilder errorMessageBuilder = new StringBuilder(STRINGS[6]);
      // Add the required version.
      errorMessageBuilder.append(requiredVersion);
      errorMessageBuilder.append(STRINGS[7]);
      boolean isFirst = true;
      // Iterate over all supported version intervals
      for(final MsvVersionInterval msvInterval : SUPPORTED_SAXON_VERSIONS.keySet()){
        // Add them to the error message
        if(isFirst){
          isFirst = false;
        } else {
          errorMessageBuilder.append(STRINGS[3]);
        }
        errorMessageBuilder.append(msvInterval);
      }
      throw new IllegalArgumentException(errorMessageBuilder.toString());

    }

    return saxonVersion;
  }


  /**
   * Attempt to load a version subsumed by the passed version interval.
   * @param interval The MsvVersionInterval whose package and class loader are used
   * @param version The class name suffix registered for the interval
   * @return The class loaded inside a MultipleSaxonVersionAPI
   */
  private static MultipleSaxonVersionAPI loadVersion(MsvVersionInterval interval, String version) {
    String versionClassName = interval.getClass().getPackage().getName() + "" + version;
    ClassLoader cl = interval.getClass().getClassLoader();
    try {
      Class<?> implementationClass = cl.loadClass(ClassNameResolver.resolve(versionClassName));
      return (MultipleSaxonVersionAPI) implementationClass.newInstance();
    } catch (ClassNotFoundException cnfe) {
      throw new LorsaTiaError(STRINGS[12]+versionClassName, cnfe);
    } catch (InstantiationException ie) {
      throw new LorsaTiaError(STRINGS[9]+versionClassName, ie);
    } catch (IllegalAccessException iae) {
      throw new LorsaTiaError(STRINGS[2]+versionClassName, iae);
    } catch (ClassCastException cce) {
      throw new LorsaTiaError(STRINGS[4]+versionClassName+STRINGS[11], cce);
    }
  }

  // Unpacks both packed chunks into the string table.
  private static String[] unpackStrings() {
    String[] strings = new String[15];
    int count = unpackChunk("", 150, strings, 0);
    unpackChunk("", 135, strings, count);
    return strings;
  }

  // A chunk holds segments; the first is 9 chars long, each later one is
  // preceded by a char giving its length.
  private static int unpackChunk(String packed, int key, String[] target, int count) {
    int length = packed.length();
    char segmentLength = '\t';
    int index = -1;
    while (true) {
      index++;
      target[count++] = unscramble(key, toChars(packed.substring(index, index + segmentLength)));
      index += segmentLength;
      if (index >= length) {
        return count;
      }
      segmentLength = packed.charAt(index);
    }
  }

  // Single characters get an extra XOR before unscrambling.
  private static char[] toChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0xc4;
    }
    return chars;
  }

  private static String unscramble(int key, char[] chars) {
    for (int pos = 0; pos < chars.length; pos++) {
      int mask;
      switch (pos % 7) {
        case 0:
          mask = 143;
          break;
        case 1:
          mask = 88;
          break;
        case 2:
          mask = 10;
          break;
        case 3:
          mask = 134;
          break;
        case 4:
          mask = 118;
          break;
        case 5:
          mask = 226;
          break;
        default:
          mask = 196;
          break;
      }
      chars[pos] = (char) (chars[pos] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

}
