package com.lorsatia.api;

/**
 * Provides a method for creating {@link XMLCombiner} instances.
 */
public abstract class XMLCombinerFactory {
  // Name of the system property that selects the implementation class.
  private static final String PROPERTY_NAME;

  // Implementation class used when the system property is not set.
  private static final String DEFAULT_CLASS_NAME;

  // Decoded string table.
  private static final String[] STRINGS;

  static {
    String[] strings = new String[4];
    int count = 0;

    // First packed segment: length-prefixed entries decoded with seed 102.
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = ':';
    int index = -1;
    while (true) {
      index++;
      strings[count++] = decodeString(102, toXorChars(packed.substring(index, index + chunkLength)));
      if ((index += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(index);
    }

    // Second packed segment: length-prefixed entries decoded with seed 220.
    packed = "";
    packedLength = packed.length();
    chunkLength = '$';
    index = -1;
    while (true) {
      index++;
      strings[count++] = decodeString(220, toXorChars(packed.substring(index, index + chunkLength)));
      if ((index += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(index);
    }

    STRINGS = strings;
    PROPERTY_NAME = STRINGS[3];
    DEFAULT_CLASS_NAME = STRINGS[2];
  }

  /**
   * A protected constructor.
   */
  protected XMLCombinerFactory() {
    // Do Nothing
  }

  /**
   * Obtain a new instance of a {@link XMLCombinerFactory}. The implementation class is taken
   * from a system property; if that property is not set, the default implementation class is
   * used.
   * 
   * @return a new instance of a {@link XMLCombinerFactory}
   * @throws XMLCombinerFactoryConfigurationError
   *             If the implementation class cannot be determined, found or instantiated.
   */
  public static XMLCombinerFactory newInstance() throws XMLCombinerFactoryConfigurationError {
    String className;
    try {
      className = System.getProperty(PROPERTY_NAME);
    } catch (SecurityException e) {
      throw new XMLCombinerFactoryConfigurationError(STRINGS[1], e);
    }
    if (className == null) {
      className = DEFAULT_CLASS_NAME;
    }
    try {
      if ("".equals(className)) {
        throw new XMLCombinerFactoryConfigurationError(STRINGS[0]);
      }
    } catch (SecurityException e) {
      throw passThrough(e);
    }
    try {
      Class<?> factoryClass = Class.forName(ClassNameResolver.resolve(className));
      return (XMLCombinerFactory) factoryClass.newInstance();
    } catch (ClassNotFoundException e) {
      throw new XMLCombinerFactoryConfigurationError(e);
    } catch (IllegalAccessException e) {
      throw new XMLCombinerFactoryConfigurationError(e);
    } catch (InstantiationException e) {
      throw new XMLCombinerFactoryConfigurationError(e);
    }
  }

  /**
   * A method to create a new {@link XMLCombiner} object that works with the current factory
   * configuration.
   * 
   * @return a new {@link XMLCombiner} object
   * @throws XMLCombinerConfigurationException
   *             Thrown if this {@link XMLCombiner} cannot be created for other reasons.
   */
  public abstract XMLCombiner newXMLCombiner() throws XMLCombinerConfigurationException;

  /**
   * Get the state of the named feature.
   * 
   * @param name
   *            The feature name as a fully-qualified URI.
   */
  public abstract boolean getFeature(String name);

  private static SecurityException passThrough(SecurityException e) {
    return e;
  }

  private static char[] toXorChars(String inputStr) {
    char[] result = inputStr.toCharArray();
    if (result.length < 2) {
        result[0] = (char) (result[0] ^ 141);
    }
    return result;
  }

  private static String decodeString(int seed, char [] chars) {
    for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) ((chars[i]) ^ (seed ^ ((i%7 == 0) ? 0xb5
                    : ((i%7 == 1) ? 0xa5
                : ((i%7 == 2) ? 0x53: ((i%7 == 3) ? 0xdc
                    : ((i%7 == 4) ? 0x91: ((i%7 == 5) ? 0x96: (0x8d))))))))
                );
    }
    return (new String(chars)).intern();
  }
}
