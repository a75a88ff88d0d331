/*
 * Builds SAX XMLReaders and TransformerFactories, either from the platform default through JAXP
 * newInstance or from a named implementation class loaded and instantiated by reflection.
 * FeatureSettings flags pick the path when no choice is passed in. The reflective parser path
 * first requires a version string, read from another reflectively loaded class, of at least 2.9.0.
 * Transformer factories of the named class are configured by fetching an object from the factory
 * and handing it to a static method of a third loaded class. All class names, method names and
 * error messages come from the static string table built once at class load.
 */
package com.lorsatia.factory;

import com.lorsatia.api.MethodNameResolver;
import com.lorsatia.clark.ResourceUtils;
import com.lorsatia.core.ParserInstantiationException;
import com.lorsatia.core.TransformerInstantiationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The xml factory provider loads and sets up the xml parsers and transformers.
 */
public class XmlFactoryProvider implements XmlFactories {

  // Names and messages used by this class, kept in encoded form
  private static final String[] strings;

  static {
    // Unpacks two packed strings into 28 slots: each chunk is preceded by a char whose numeric
    // value is the next chunk's length, and the two passes use different starting lengths and XOR
    // keys.
    String[] decoded = new String[28];
    int count = 0;
    String packed = "";
    int length = packed.length();
    // The char '2' is used as its numeric value 50, the length of the first chunk.
    int chunkLength = '2';
    int key = 100;
    int position = -1;
    boolean secondPart = false;
    while (true) {
      position++;
      // The pre-increment of position skips the length char, so the chunk starts just after it.
      decoded[count++] = decode(key, toChars(packed.substring(position, position + chunkLength)));
      if ((position += chunkLength) < length) {
        // The char right after a chunk gives the length of the following chunk; the loop ends when
        // no such char remains.
        chunkLength = packed.charAt(position);
        continue;
      }
      if (secondPart) {
        break;
      }
      // The second pass continues filling decoded from the same count, so its strings follow those
      // of the first pass.
      secondPart = true;
      packed = "";
      length = packed.length();
      chunkLength = 'C';
      key = 216;
      position = -1;
    }
    strings = decoded;
  }

  /**
   * Minimum version 2.9.0, compared part by part in checkRequiredVersion.
   */
  private final int requiredMajor = 2;
  private final int requiredMinor = 9;
  private final int requiredMicro = 0;
  private static final String transformerFactoryClassName = strings[0];
  private static final String saxFactoryClassName = strings[18];
  private static final String transformerFlagKey = strings[20];
  private static final String parserFlagKey = strings[4];
  private final String fallbackParser;
  private final String featureName;
  /**
   * Set by checkRequiredVersion and read right after it fails, to put the found version into the
   * error message.
   */
  private String versionString;

  public XmlFactoryProvider() {
    fallbackParser = strings[21];
    featureName = strings[2];
  }

  @Override
  public DocumentBuilderFactory newDocumentBuilderFactory() {
    return DocumentBuilderFactory.newInstance();
  }

  @Override
  public XMLReader newXmlReader() throws ParserInstantiationException {
    // The flag is passed as standardParser, so true selects the JAXP default and false or unset
    // selects the version-checked named factory.
    boolean newFlag = isLegacyMode();
    return createXmlReader(newFlag);
  }

  @Override
  public XMLReader createXmlReader(final boolean standardParser)
      throws ParserInstantiationException {
    try {
      SAXParserFactory saxParserFactory;
      if (standardParser) {
        saxParserFactory = SAXParserFactory.newInstance();
      } else {
        // Runs before the class is loaded, so a version below 2.9.0 fails fast with the found
        // version in the message.
        if (!checkRequiredVersion()) {
          throw new ParserInstantiationException(strings[15] + versionString
              + strings[17] + strings[2], null);
        }
        String message = strings[25];
        Class<?> factoryClass;
        try {
          factoryClass = ResourceUtils.loadClass(strings[18], this);
        } catch (ClassNotFoundException e) {
          throw new ParserInstantiationException(message, e);
        }
        if (factoryClass == null) {
          throw new ParserInstantiationException(message, null);
        }
        String errorMessage = strings[27];
        try {
          saxParserFactory = (SAXParserFactory) factoryClass.newInstance();
        } catch (InstantiationException e) {
          throw new ParserInstantiationException(errorMessage, e);
        } catch (IllegalAccessException e) {
          throw new ParserInstantiationException(errorMessage, e);
        } catch (SecurityException e) {
          throw new ParserInstantiationException(errorMessage, e);
        }
      }
      // Both paths get namespace awareness before the reader is built.
      saxParserFactory.setNamespaceAware(true);
      XMLReader newParser = saxParserFactory.newSAXParser().getXMLReader();
      return newParser;
    } catch (SAXException e) {
      throw new ParserInstantiationException(strings[8], e);
    } catch (ParserConfigurationException e) {
      throw new ParserInstantiationException(strings[10], e);
    }
  }

  @Override
  public TransformerFactory newTransformerFactory() throws TransformerInstantiationException {
    // Defaults to true, so without the setting the JAXP default factory is used.
    final boolean standard = FeatureSettings.get().getFlag(transformerFlagKey, true);
    return createTransformerFactory(standard);
  }

  @Override
  public TransformerFactory createTransformerFactory(final boolean standard)
      throws TransformerInstantiationException {
    TransformerFactory transformerFactory;
    if (standard) {
      try {
        transformerFactory = TransformerFactory.newInstance();
      } catch (TransformerFactoryConfigurationError e) {
        throw new TransformerInstantiationException(strings[9], e);
      }
      Class<?> factoryClass;
      try {
        // A missing class is not an error here; the default factory is returned unconfigured.
        factoryClass = ResourceUtils.loadClass(transformerFactoryClassName, this);
      } catch (ClassNotFoundException e) {
        // the class is not available, so the factory is used as it is
        return transformerFactory;
      }
      // Configures only when the default factory is the named class or a subclass of it; any other
      // implementation is returned as it is.
      if (factoryClass.isAssignableFrom(transformerFactory.getClass())) {
        configureTransformerFactory(transformerFactory);
      }
    } else {
      // Unlike the standard path, a missing class here is an error, and the new instance is always
      // configured.
      String message = strings[26];
      Class<?> factoryClass;
      try {
        factoryClass = ResourceUtils.loadClass(transformerFactoryClassName, this);
      } catch (ClassNotFoundException e) {
        throw new TransformerInstantiationException(message, e);
      }
      String errorMessage = strings[24];
      try {
        transformerFactory = (TransformerFactory) factoryClass.newInstance();
      } catch (InstantiationException e) {
        throw new TransformerInstantiationException(errorMessage, e);
      } catch (IllegalAccessException e) {
        throw new TransformerInstantiationException(errorMessage, e);
      } catch (SecurityException e) {
        throw new TransformerInstantiationException(errorMessage, e);
      }
      configureTransformerFactory(transformerFactory);
    }
    return transformerFactory;
  }

  private void configureTransformerFactory(TransformerFactory transformerFactory)
      throws TransformerInstantiationException {
    final String argName = strings[14];
    try {
      Class<?> transformerFactoryClass = transformerFactory.getClass();
      final String psName = strings[1];
      Class<?>[] noParameters = null;
      // A null parameter-type array makes getMethod look up a method with no parameters;
      // MethodNameResolver picks the actual name on the factory's class.
      Method psMethod = transformerFactoryClass.getMethod(
          MethodNameResolver.resolve(psName, transformerFactoryClass, noParameters), noParameters);
      // The result of this call is what the static service method below receives.
      Object ps = psMethod.invoke(transformerFactory, (Object[]) null);

      // The parameter type is loaded by name too, so the lookup needs both classes present; any
      // reflective failure maps to the same exception message.
      Class<?> serviceClass = ResourceUtils.loadClass(strings[6], this);
      String serviceMethodName = strings[23];
      Class<?>[] serviceParameters = {ResourceUtils.loadClass(strings[7], this)};
      Method serviceMethod = serviceClass.getMethod(
          MethodNameResolver.resolve(serviceMethodName, serviceClass, serviceParameters),
          serviceParameters);
      // The null target means the service method must be static.
      serviceMethod.invoke(null, ps);
    } catch (SecurityException e) {
      throw new TransformerInstantiationException(strings[14], e);
    } catch (NoSuchMethodException e) {
      throw new TransformerInstantiationException(strings[14], e);
    } catch (IllegalArgumentException e) {
      throw new TransformerInstantiationException(strings[14], e);
    } catch (IllegalAccessException e) {
      throw new TransformerInstantiationException(strings[14], e);
    } catch (InvocationTargetException e) {
      throw new TransformerInstantiationException(strings[14], e);
    } catch (ClassNotFoundException e) {
      throw new TransformerInstantiationException(strings[14], e);
    }
  }

  @Override
  public boolean isCoreSupported() {
    return false;
  }

  @Override
  public boolean isModern() {
    return true;
  }

  @Override
  public boolean isLegacyMode() {
    // Reads the same key as parserFlagKey, defaulting to false.
    return FeatureSettings.get().getFlag(strings[4], false);
  }

  // PRIVATE
  private boolean checkRequiredVersion() throws ParserInstantiationException {
    // Each lookup, invoke and parse step has its own message, so the exception shows which step
    // failed; a missing class, missing method or null result all throw rather than return false.
    String mFactName = strings[13];
    String bMName = strings[19];
    String invocationTargetException = strings[16];
    Class<?> requiredCheckClass;
    try {
      requiredCheckClass = ResourceUtils.loadClass(strings[22], this);
    } catch (ClassNotFoundException e) {
      throw new ParserInstantiationException(mFactName, e);
    }
    if (requiredCheckClass == null) {
      throw new ParserInstantiationException(mFactName, null);
    }
    Method buildMethod = null;
    try {
      String buildMethodName = strings[3];
      Class<?>[] noParameters = null;
      buildMethod = requiredCheckClass.getMethod(
          MethodNameResolver.resolve(buildMethodName, requiredCheckClass, noParameters),
          noParameters);
    } catch (NoSuchMethodException e) {
      throw new ParserInstantiationException(bMName, e);
    } catch (SecurityException e) {
      throw new ParserInstantiationException(bMName, e);
    }
    if (buildMethod == null) {
      throw new ParserInstantiationException(bMName, null);
    }
    String mBuildString;
    try {
      // Invoked with a null target, so the build method must be static and return a String.
      mBuildString = (String) buildMethod.invoke(null, (Object[]) null);
    } catch (IllegalAccessException e) {
      throw new ParserInstantiationException(invocationTargetException, e);
    } catch (IllegalArgumentException e) {
      throw new ParserInstantiationException(invocationTargetException, e);
    } catch (InvocationTargetException e) {
      throw new ParserInstantiationException(invocationTargetException, e);
    } catch (SecurityException e) {
      throw new ParserInstantiationException(invocationTargetException, e);
    }

    if (mBuildString == null) {
      throw new ParserInstantiationException(invocationTargetException, null);
    }
    // The whole build string must match; group 1 is required as the major part, while groups 3 and
    // 5 are optional.
    Pattern p = Pattern.compile(strings[5]);
    Matcher m = p.matcher(mBuildString);
    if (!m.matches()) {
      throw new ParserInstantiationException(
          strings[12] + mBuildString + strings[11] + strings[2], null);
    }
    // Missing parts count as zero, so a build string giving only major 3 compares as 3.0.0.
    String minor = m.group(3) != null ? m.group(3) : "0";
    String micro = m.group(5) != null ? m.group(5) : "0";
    String major = m.group(1);
    int actualMajor = Integer.parseInt(major);
    int actualMinor = Integer.parseInt(minor);
    int actualMicro = Integer.parseInt(micro);
    // The parts are joined without separators, so 2, 9, 0 gives "290".
    versionString = actualMajor + "" + actualMinor + "" + actualMicro;
    // Compares major, then minor, then micro: 2.10.0 passes at the minor step since 10 > 9, 2.8.5
    // fails there, and 3.0.0 passes at the major step.
    if (actualMajor < requiredMajor) {
      return false;
    }
    if (actualMajor > requiredMajor) {
      return true;
    }
    if (actualMinor < requiredMinor) {
      return false;
    }
    if (actualMinor > requiredMinor) {
      return true;
    }
    if (actualMicro < requiredMicro) {
      return false;
    }
    return true;
  }

  /**
   * A single-char chunk gets an extra XOR with 0xac before decode applies its own mask.
   */
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0xac;
    }
    return chars;
  }

  /**
   * Each char is XORed with key ^ mask, where the mask cycles through seven values by index; for
   * index 8 with key 100, 8 % 7 is 1, the mask is 7 and the XOR value is 100 ^ 7 = 99.
   */
  private static String decode(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 35;
          break;
        case 1:
          mask = 7;
          break;
        case 2:
          mask = 43;
          break;
        case 3:
          mask = 255;
          break;
        case 4:
          mask = 252;
          break;
        case 5:
          mask = 38;
          break;
        default:
          mask = 172;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    // Interning returns the canonical String instance for equal text.
    return new String(chars).intern();
  }
}
