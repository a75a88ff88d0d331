package com.lorsatia.framework;

import com.lorsatia.framework.parameters.BooleanParameter;
import com.lorsatia.framework.parameters.EnumParameter;
import com.lorsatia.framework.parameters.EnumValue;
import com.lorsatia.framework.parameters.Parameter;
import com.lorsatia.framework.parameters.StringParameter;
import com.lorsatia.framework.progress.IPipelineProgressListener;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;

/**
 * Base class for running a pipeline with a map of parameter overrides, a set of progress listeners
 * and optional entity and URI resolvers.
 */
public abstract class PipelineRunnerBase {

  private Pipeline pipeline;
  private Map<Parameter<?>, Object> overrides;
  private List<IPipelineProgressListener> listeners = new ArrayList<IPipelineProgressListener>();
  private EntityResolver entityResolver;
  private URIResolver uriResolver;
  private boolean useFallbackUriResolver;
  private boolean useFallbackEntityResolver;

  protected PipelineRunnerBase(Pipeline pipeline, Map<Parameter<?>, Object> overrides) {
    this.pipeline = pipeline;
    this.overrides = overrides;
  }

  /**
   * Returns the pipeline being used by this runner.
   * 
   * @return the pipeline being used by this runner.
   */
  public Pipeline getPipeline() {
    return pipeline;

  }

  /**
   *
   * Sets the pipeline being used by this runner.
   * 
   * @param pipeline the pipeline being used by this runner.
   */
  protected void setPipeline(Pipeline pipeline) {
    this.pipeline = pipeline;
  }

  /**
   * Returns the parameters explicitly set by the caller.
   * 
   * @return the parameters explicitly set by the caller.
   */
  public Map<Parameter<?>, Object> getOverrides() {
    return overrides;
  }

  /**
   * Sets the parameters explicitly set by the caller.
   * 
   * @param overrides the parameters explicitly set by the caller.
   */
  public void setOverrides(Map<Parameter<?>, Object> overrides) {
    this.overrides = overrides;
  }

  /**
   * Applies the value of each pipeline parameter to the given object through the parameter's set
   * method.
   */
  @SuppressWarnings("unchecked")
  protected void applyParameters(Object obj) {
    try {
      for (Parameter<?> p : pipeline.getParameters()) {
        if (p instanceof StringParameter) {
          String pValue = (String) getParameterValue(p);
          p.getSetMethod().invoke(obj, pValue);
        }
        else
          if (p instanceof BooleanParameter) {
            boolean pValue = (Boolean) getParameterValue(p);
            p.getSetMethod().invoke(obj, pValue);
          }
          else
            if (p instanceof EnumParameter) {
              Object pValue = getParameterValue(p);
              if (pValue instanceof EnumValue)
                pValue = ((EnumValue<Enum<?>>) pValue).getValue();
              p.getSetMethod().invoke(obj, pValue);
            }
      }
    }
    catch (IllegalArgumentException e) {
      throw new Error(messages[1], e);
    }
    catch (IllegalAccessException e) {
      throw new Error(messages[1], e);
    }
    catch (InvocationTargetException e) {
      throw new Error(messages[1], e);
    }

  }

  /**
   * Gets a parameter value either from an override or from the parameter's default value
   * 
   * @param p the parameter
   * @return the value of the parameter
   */
  protected Object getParameterValue(Parameter<?> p) {
    return overrides.containsKey(p) ? overrides.get(p) : p.getDefaultValue();
  }

  public void addPipelineProgressListener(IPipelineProgressListener listener) {
    listeners.add(listener);
  }

  public void removePipelineProgressListener(IPipelineProgressListener listener) {
    listeners.remove(listener);
  }

  public List<IPipelineProgressListener> getListeners() {
    return listeners;
  }

  public abstract boolean hasEntityResolverSupport();

  public abstract boolean hasURIResolverSupport();

  /**
   * Sets the EntityResolver which may be applied to the pipeline.
   * 
   * @param entityResolver an instance of EntityResolver for the pipeline.
   * @param useAsFallback whether the entityResolver is to be used as a fallback.
   * @throws UnsupportedOperationException if {@link #hasEntityResolverSupport()} returns
   *           <code>false</code>.
   */
  public void setEntityResolver(EntityResolver entityResolver, boolean useAsFallback) {
    if (!hasEntityResolverSupport())
      throw new UnsupportedOperationException();
    this.entityResolver = entityResolver;
    this.useFallbackEntityResolver = useAsFallback;
  }

  /**
   * Returns the entity resolver that will be applied when this pipeline is run.
   * 
   * @return the EntityResolver or null if none has been set.
   */
  public EntityResolver getEntityResolver() {
    return entityResolver;
  }

  /**
   * Returns whether the EntityResolver is to be used as a fallback.
   * 
   * @return true if the EntityResolver is to be used as a fallback.
   */
  public boolean isUseFallbackEntityResolver() {
    return useFallbackEntityResolver;
  }

  /**
   * Sets the URIResolver which may be applied to the pipeline.
   * 
   * @param uriResolver an instance of URIResolver for the pipeline.
   * @param useAsFallback whether the uriResolver is to be used as a fallback.
   * @throws UnsupportedOperationException if {@link #hasURIResolverSupport()} returns
   *           <code>false</code>.
   */
  public void setURIResolver(URIResolver uriResolver, boolean useAsFallback) {
    if (!hasURIResolverSupport())
      throw new UnsupportedOperationException(messages[0]);
    this.uriResolver = uriResolver;
    this.useFallbackUriResolver = useAsFallback;
  }

  /**
   * Returns the URI resolver that will be applied when this pipeline is run.
   * 
   * @return the URIResolver or null if none has been set.
   */
  public URIResolver getUriResolver() {
    return uriResolver;
  }

  /**
   * Returns whether the URIResolver is to be used as a fallback.
   * 
   * @return true if the URIResolver is to be used as a fallback.
   */
  public boolean isUseFallbackURIResolver() {
    return useFallbackUriResolver;
  }

  private static final String[] messages;

  // Decodes the length-prefixed chunks of the packed message table.
  static {
    String[] decoded = new String[2];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = 'G';
    int pos = -1;
    while (true) {
      pos++;
      decoded[count++] = buildString(159, charsOf(packed.substring(pos, pos + chunkLength)));
      if ((pos += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(pos);
    }
    messages = decoded;
  }

  private static char[] charsOf(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 0xf6;
    return chars;
  }

  private static String buildString(int key, char[] chars) {
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 7) {
        case 0: mask = 0x6c; break; case 1: mask = 0xf8; break; case 2: mask = 0x69; break;
        case 3: mask = 0xf1; break; case 4: mask = 0xe1; break; case 5: mask = 0x4f; break;
        default: mask = 0xf6; break;
      }
      chars[index] = (char) (chars[index] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

}
