/*
 * Builds a fallback service by loading a class by name, creating an instance and walking a
 * reflective chain from it: a no-argument method yields a factory, a no-argument method on the
 * factory yields a registry, and a one-argument registry method receives a new
 * ClasspathUrlHandler, which is then installed with setHandler. Class names, logger name and log
 * texts come from a string table decoded once in the static block. Failures after the instance
 * exists are only logged, so the instance is still returned; earlier failures return null.
 */
package com.lorsatia.clark;

import com.lorsatia.api.MethodNameResolver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

class PluginLoader extends BaseResolver {

  private static final Logger logger;
  /**
   * Filled once by the static block; indices 6 and 7 name classes, 2 names the logger, 13 and 5
   * are the logp source arguments, the rest are log messages.
   */
  private static final String[] strings;

  // Decodes the packed string table, then sets up the logger
  static {
    String[] decoded = new String[18];
    int count = 0;
    String packed = "";
    int packedLength = ""
        .length();
    // Each chunk's length is read from the char that follows the previous chunk; the first length
    // is fixed here.
    char chunkLength = '\n';
    int index = -1;
    outer: while (true) {
      int key = 55;
      index++;
      String chunk = packed.substring(index, index + chunkLength);
      int stage = -1;
      while (true) {
        // Stage -1 decodes with key 55 over the first packed string, stage 0 with key 59 over the
        // second.
        String value = decode(key, toChars(chunk));
        switch (stage) {
          case 0:
            decoded[count++] = value;
            if ((index += chunkLength) < packedLength) {
              chunkLength = packed.charAt(index);
              break;
            }
            strings = decoded;
            // The logger is created only after the table is assigned, because its name is a table
            // entry.
            logger = Logger.getLogger(strings[2]);
            break outer;
          default:
            decoded[count++] = value;
            if ((index += chunkLength) < packedLength) {
              chunkLength = packed.charAt(index);
              continue outer;
            }
            // When the first packed string runs out, the loop switches to the second one, starting
            // at index -1 so the increment lands on position 0.
            packed = "";
            packedLength = ""
                .length();
            chunkLength = '/';
            index = -1;
            break;
        }
        key = 59;
        index++;
        chunk = packed.substring(index, index + chunkLength);
        stage = 0;
      }
    }
  }

  @Override
  protected Object createFallback() {
    // Stays null if loading or instantiation fails, which is what the caller then receives.
    Object service = null;
    try {
      Class<?> isPluginResolver = ResourceUtils.loadClass(strings[7], this);
      logger.logp(Level.CONFIG, strings[13], strings[5], strings[11]);
      service = isPluginResolver.newInstance();
      try {
        Class<?> pluginResolver = ResourceUtils.loadClass(strings[6], this);
        Class<?>[] factoryParams = new Class[0];
        // Each reflective method name is passed through MethodNameResolver.resolve with the class
        // and parameter types before lookup.
        Object pluginFactory = isPluginResolver.getDeclaredMethod(MethodNameResolver.resolve(strings[0], isPluginResolver, factoryParams), factoryParams).invoke(service);
        Class<?> factoryClass = pluginFactory.getClass();
        Class<?>[] registryParams = new Class[0];
        Object pluginRegistry = factoryClass.getDeclaredMethod(MethodNameResolver.resolve(strings[9], factoryClass, registryParams), registryParams).invoke(pluginFactory);
        Class<?> registryClass = pluginRegistry.getClass();
        Class<?>[] handlerParams = {pluginResolver};
        Method sourceForUrlMethod = registryClass.getDeclaredMethod(MethodNameResolver.resolve(strings[10], registryClass, handlerParams), handlerParams);
        ClasspathUrlHandler classpathUrlHandler = new ClasspathUrlHandler(); 
        // Reflection throws IllegalArgumentException here if ClasspathUrlHandler is not assignable
        // to the class loaded from strings[6].
        sourceForUrlMethod.invoke(pluginRegistry, classpathUrlHandler);
        setHandler(classpathUrlHandler);
        logger.logp(Level.CONFIG, strings[13], strings[5], strings[8]);
      } catch (ClassNotFoundException cnfe) {
        logger.logp(Level.CONFIG, strings[13], strings[5], strings[14], cnfe);
      } catch (NoSuchMethodException nsme) {
        logger.logp(Level.CONFIG, strings[13], strings[5], strings[15], nsme);
      } catch (IllegalArgumentException e) {
        logger.logp(Level.CONFIG, strings[13], strings[5], strings[4], e);
      } catch (IllegalAccessException e) {
        logger.logp(Level.CONFIG, strings[13], strings[5], strings[17], e);
      } catch (InvocationTargetException e) {
        logger.logp(Level.CONFIG, strings[13], strings[5], strings[3], e);
      }
    } catch (ClassNotFoundException e) {
      // A missing class is logged at INFO without the exception, unlike the WARNING cases below.
      logger.logp(Level.INFO, strings[13], strings[5], strings[12]);
    } catch (InstantiationException e) {
      logger.logp(Level.WARNING, strings[13], strings[5], strings[16], e);
    } catch (IllegalAccessException e) {
	  logger.logp(Level.WARNING, strings[13], strings[5], strings[1], e);
    }
    return service;
  }

  /**
   * Single-character chunks get an extra XOR on their only char before decoding; longer chunks
   * pass through unchanged.
   */
  private static char[] toChars(String text) {
    char[] chars = text.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x21;
    }
    return chars;
  }

  private static String decode(int key, char[] chars) {
    for (int pos = 0; pos < chars.length; pos++) {
      int mask;
      switch (pos % 7) {
        case 0:
          mask = 206;
          break;
        case 1:
          mask = 207;
          break;
        case 2:
          mask = 71;
          break;
        case 3:
          mask = 174;
          break;
        case 4:
          mask = 44;
          break;
        case 5:
          mask = 95;
          break;
        default:
          mask = 33;
          break;
      }
      // The mask cycles with position modulo 7, so position 8 uses mask 207, the same as position
      // 1.
      chars[pos] = (char) (chars[pos] ^ (key ^ mask));
    }
    // Interning makes equal decoded entries share one String instance.
    return new String(chars).intern();
  }
}
