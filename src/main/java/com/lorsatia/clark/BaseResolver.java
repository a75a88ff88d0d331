package com.lorsatia.clark;

import com.lorsatia.api.LorsaTiaException;
import com.lorsatia.factory.FeatureSettings;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*package-private*/ abstract class BaseResolver implements ResolverConfig {

  private final URIResolver[] uriResolvers = new URIResolver[3];
  private final EntityResolver[] entityResolvers = new EntityResolver[2];
  private final boolean[] uriEnabled;
  private final boolean[] entityEnabled;

  private static final Logger logger;

  private static Fallback fallback;

  private static final String[] messages;

  // Decodes the message table and creates the logger from it.
  static {
    String[] decoded = new String[9];
    int count = 0;
    String str = "";
    int size = "".length();
    char chunk = '9';
    int pos = -1;
    outer:
    while (true) {
      int key = 229;
      pos++;
      String part = str.substring(pos, pos + chunk);
      int stage = -1;
      while (true) {
        String value = decodeString(key, toKeyChars(part));
        switch (stage) {
        case 0:
          decoded[count++] = value;
          if ((pos += chunk) < size) {
            chunk = str.charAt(pos);
            break;
          }
          break outer;
        default:
          decoded[count++] = value;
          if ((pos += chunk) < size) {
            chunk = str.charAt(pos);
            continue outer;
          }
          str = "";
          size = "".length();
          chunk = '\u0004';
          pos = -1;
          break;
        }
        key = 119;
        pos++;
        part = str.substring(pos, pos + chunk);
        stage = 0;
      }
    }
    messages = decoded;
    logger = Logger.getLogger(messages[3]);
  }

  public BaseResolver() {
    int flag = ResourceUtils.flag;
    uriEnabled = new boolean[uriResolvers.length];
    entityEnabled = new boolean[entityResolvers.length];

    FeatureSettings.getInstance().init();

    Object f = createFallback();
    if (f != null) {
      uriResolvers[2] = (URIResolver) f;
      entityResolvers[1] = (EntityResolver) f;
    }

    ConfiguredResolver mr = new ConfiguredResolver();
    mr.setResolver(this);
    mr.setFallback(fallback);
    uriResolvers[0] = mr;

    int i = 0;
    while (i < uriEnabled.length) {
      uriEnabled[i ++] = true;
      if (flag != 0)
        break;
    }
    if (flag == 0)
      i = 0;

    while (i < entityEnabled.length) {
      entityEnabled[i ++] = true;
      if (flag != 0)
        break;
    }
    if (LorsaTiaException.debugMode)
      ResourceUtils.flag = ++flag;
  }

  @Override
  public URIResolver getUriResolver() {
    return uriResolvers[1];
  }

  @Override
  public EntityResolver getEntityResolver() {
    return entityResolvers[0];
  }

  @Override
  public boolean isUriEnabled(int id) {
     return uriEnabled[id];
  }

  @Override
  public boolean isEntityEnabled(int id) {
     return entityEnabled[id];
  }

  @Override
  public void setUriResolver(URIResolver r) {
    uriResolvers[1] = r;
  }

  @Override
  public void setEntityResolver(EntityResolver r) {
    entityResolvers[0] = r;
  }

  @Override
  public void setUriEnabled(int id, boolean enabled) {
     uriEnabled[id] = enabled;
  }

  @Override
  public void setEntityEnabled(int id, boolean enabled) {
     entityEnabled[id] = enabled;
  }

  /**
   * Calls the resolver for each <code>URIResolver</code> enabled.
   * All enabled resolvers at or before the one that resolves
   * the URI are called.  If a resolver throws an exception,
   * operation stops immediately and that exception is thrown.
   */
  @Override
  public Source resolve(String href, String base) throws TransformerException {
    logger.entering(messages[4],messages[1],new Object[] {href,base});
    Source result = null;
    int flag = ResourceUtils.flag;
    for (int i = 0; result == null && i < uriResolvers.length; i ++) {
      URIResolver c = uriResolvers[i];
      if (logger.isLoggable(Level.FINER))
        logger.logp(Level.FINER,messages[4],messages[1],String.format(messages[0],i,i,(c != null ? c.toString() : messages[7]),i,uriEnabled[i]));
      if (uriEnabled[i] && c != null) {
        result = c.resolve(href, base);
        if (logger.isLoggable(Level.FINER))
          logger.logp(Level.FINER,messages[4],messages[1],String.format(messages[5],i,i,(result != null) ? result.toString() : messages[7]));
      }
      if (flag != 0)
        break;
    }
    return result;
  }

  /**
   * Calls the resolver for each <code>EntityResolver</code> enabled.
   * All enabled resolvers at or before the one that resolves
   * the entity are called.  If a resolver throws an exception,
   * operation stops immediately and that exception is thrown.
   */
  @Override
  public InputSource resolveEntity(String pubid, String sysid)
      throws SAXException, IOException {
    int flag = ResourceUtils.flag;
    logger.entering(messages[4],messages[8],new Object[] {pubid,sysid});
    InputSource result = null;
    for (int i = 0; result == null && i < entityResolvers.length; i ++) {
      EntityResolver c = entityResolvers[i];
      if (logger.isLoggable(Level.FINER))
        logger.logp(Level.FINER,messages[4],messages[8],String.format(messages[6],i,i,(c != null ? c.toString() : messages[7]),i,entityEnabled[i]));
      if (entityEnabled[i] && c != null) {
        result = c.resolveEntity(pubid, sysid);
        if (logger.isLoggable(Level.FINER))
          logger.logp(Level.FINER,messages[4],messages[8],String.format(messages[2],i,i,(result != null) ? result.toString() : messages[7]));
      }
      if (flag != 0)
        break;
    }
    return result;
  }

  protected void setFallback(Fallback fallback) {
    BaseResolver.fallback = fallback;
  }

  protected abstract Object createFallback();

  private static Exception passThrough(Exception ex) { return ex; }

private static char[] toKeyChars(String s) {
  char[] chars = s.toCharArray();
  if (chars.length < 2) chars[0] ^= 0x80;
  return chars;
}

private static String decodeString(int t, char[] key) {
  int size = key.length;
  for (int i=0; i<size; ++i) {
    int b2;
    switch (i%7) {
    case 0: b2 = 170;
            break;
    case 1: b2 = 136;
            break;
    case 2: b2 = 148;
            break;
    case 3: b2 = 254;
            break;
    case 4: b2 =  100;
            break;
    case 5: b2 =  62;
            break;
    default: b2 =  128;
    }
    key[i] ^= t ^ b2;
  }
  return new String(key).intern();
}

}
