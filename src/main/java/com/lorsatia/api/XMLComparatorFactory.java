package com.lorsatia.api;

/**
 * A class that provides a method to create a new
 * {@link XMLComparator} object or a {@link XMLComparatorFilter} object.
 */
public abstract class XMLComparatorFactory {

  // Name of the system property that selects the implementation class.
  private static final String PROPERTY_NAME;

  // Implementation class used when the system property is not set.
  private static final String DEFAULT_CLASS_NAME;

  // Decoded string table.
  private static final String[] STRINGS;

  static {
    String[] strings = new String[3];
    int count = 0;

    // Packed segment: length-prefixed entries decoded with seed 162.
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '@';
    int index = -1;
    while (true) {
      index++;
      strings[count++] = decodeString(162, toXorChars(packed.substring(index, index + chunkLength)));
      if ((index += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(index);
    }

    STRINGS = strings;
    DEFAULT_CLASS_NAME = STRINGS[1];
    PROPERTY_NAME = STRINGS[2];
  }

  /**
   * A protected constructor.
   */
  protected XMLComparatorFactory() {
    // Do Nothing
  }

  /**
   * Obtain a new instance of a {@link XMLComparatorFactory}. The implementation class is taken
   * from a system property; if that property is not set, the default implementation class is
   * used.
   * 
   * @return a new instance of a {@link XMLComparatorFactory}
   * @throws XMLComparatorFactoryConfigurationError
   *           If the implementation class cannot be determined, found or instantiated.
   */
  public static XMLComparatorFactory newInstance() throws XMLComparatorFactoryConfigurationError {

    String className;
    try {
      className = System.getProperty(PROPERTY_NAME);
    } catch (SecurityException e) {
      throw new XMLComparatorFactoryConfigurationError(STRINGS[0], e);
    }

    if (className == null) {
      className = DEFAULT_CLASS_NAME;
    }

    try {
      Class<?> factoryClass = Class.forName(ClassNameResolver.resolve(className));
      return (XMLComparatorFactory) factoryClass.newInstance();
    } catch (ClassNotFoundException e) {
      throw new XMLComparatorFactoryConfigurationError(e);
    } catch (IllegalAccessException e) {
      throw new XMLComparatorFactoryConfigurationError(e);
    } catch (InstantiationException e) {
      throw new XMLComparatorFactoryConfigurationError(e);
    }
  }

  /**
   * A method to create a new {@link XMLComparator} object that works with the current factory 
   * configuration.
   * 
   * @return a new {@link XMLComparator} object
   * @throws XMLComparatorConfigurationException
   *           Thrown if this {@link XMLComparator} cannot be created for other reasons.
   */
  public abstract XMLComparator newXMLComparator() 
                                    throws XMLComparatorConfigurationException;
  
  /**
   * A method to create a new {@link XMLComparatorFilter} object that works with the
   * current factory configuration.
   * 
   * @return a new {@link XMLComparatorFilter} object
   * @throws XMLComparatorConfigurationException
   *           Thrown if this {@link XMLComparatorFilter} cannot be created 
   *           for other reasons.
   */
  public abstract XMLComparatorFilter newXMLComparatorFilter() 
      throws XMLComparatorConfigurationException;

  /**
   * Get the state of the named feature.
   * 
   * @param name
   *          The feature name as a fully-qualified URI.
   */
  public abstract boolean getFeature(String name);

  private static char[] toXorChars(String inputStr) {
    char[] result = inputStr.toCharArray();
    if (result.length < 2) {
        result[0] = (char) (result[0] ^ 152);
    }
    return result;
  }

  private static String decodeString(int seed, char [] chars) {
    for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) ((chars[i]) ^ (seed ^ ((i%7 == 0) ? 0x4a
                    : ((i%7 == 1) ? 0x63
                : ((i%7 == 2) ? 0x9a: ((i%7 == 3) ? 0x92
                    : ((i%7 == 4) ? 0xf: ((i%7 == 5) ? 0xf3: (0x98))))))))
                );
    }
    return (new String(chars)).intern();
  }
}
