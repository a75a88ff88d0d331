package com.lorsatia.framework.parameters;

import com.lorsatia.api.LorsaTiaException;

import java.lang.reflect.Method;

/**
 * Base class for definitions of pipeline parameters. Parameters are typed and are read and written
 * through getter and setter methods looked up by reflection.
 */
public abstract class Parameter<T> {

  public static boolean inverseSwitch = false;
  
  private ParameterMode mode;
  private String name;
  private String description;
  private String markedUpDescription;
  private Method setMethod;
  private Method getMethod;
  private Class<T> underlyingType;
  private String group;
  private String subGroup;

  public Parameter(Class<?> solutionClass, ParameterMode mode, String name, String description, Class<T> underlyingType, String getMethodName, String setMethodName) {
    this.mode = mode;
    final boolean inverse = inverseSwitch;
    this.name = name;
    this.description = stripMarkup(description);
    this.markedUpDescription = description;
    this.getMethod = getMethodName == null ? null : lookupGetMethod(solutionClass, getMethodName);
    this.setMethod = setMethodName == null ? null : lookupSetMethod(solutionClass, setMethodName, underlyingType);
    this.underlyingType = underlyingType;
    if(inverse) {LorsaTiaException.debugMode = !LorsaTiaException.debugMode;}

  }

  public Parameter(Class<?> solutionClass, ParameterMode mode, String name, String description, Class<T> underlyingType, String getMethodName, String setMethodName, String group,
      String subGroup) {
    this(solutionClass, mode, name, description, underlyingType, getMethodName, setMethodName);
    this.group = group;
    this.subGroup = subGroup;

  }

  public ParameterMode getMode() {
    return mode;
  }

  public void setMode(ParameterMode mode) {
    this.mode = mode;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = stripMarkup(description);
  }

  private String stripMarkup(String orig){
    String step0 = orig.replaceAll(messages[1], "");
    String step1 = step0.replaceAll(messages[0], "" );
    String step2 = step1.replaceAll(messages[2], "");
    return step2;
  }
  
  public String getMarkedUpDescription() {
    return markedUpDescription;
  }

  public void setMarkedUpDescription(String markedUpDescription) {
    this.markedUpDescription = markedUpDescription;
  }

  public Method getSetMethod() {
    return setMethod;
  }

  public void setSetMethod(Method setMethod) {
    this.setMethod = setMethod;
  }

  public void setGetMethod(Method getMethod) {
    this.getMethod = getMethod;
  }

  public Method getGetMethod() {
    return getMethod;
  }

  public Class<T> getUnderlyingType() {
    return underlyingType;
  }

  /**
   * Looks up the getter method to be used for new parameter types
   * 
   * @param c the class where the method should be present
   * @param methodName the name of the getter method
   * @return the method
   */
  protected abstract Method lookupGetMethod(Class<?> c, String methodName);

  /**
   * Looks up the setter method to be used for new parameter types
   * 
   * @param c the class where the method should be present
   * @param methodName the name of the setter method
   * @param paramClass the type of the parameter for the setter method
   * @return the method
   */
  protected abstract Method lookupSetMethod(Class<?> c, String methodName, Class<T> paramClass);

  /**
   * Returns the default value set at design time.
   * 
   * @return the default value set at design time.
   */
  public abstract T getDefaultValue();
  
  public String getGroup() {
    return group;
  }

  public String getSubGroup() {
    return subGroup;
  }
  
  private static final String[] messages;

  // Decodes the length-prefixed chunks of the packed message table.
  static {
    String[] decoded = new String[3];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0004';
    int pos = -1;
    while (true) {
      pos++;
      decoded[count++] = buildString(80, charsOf(packed.substring(pos, pos + chunkLength)));
      if ((pos += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(pos);
    }
    messages = decoded;
  }

  private static char[] charsOf(String s) {
    char[] chars = s.toCharArray(); if(chars.length < 2) chars[0]^=0x2d; return chars; }

  private static String buildString(int key, char[] chars) {
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 7) {
        case 0: mask = 0x000000c4; break; case 1: mask = 0x00000092; break; case 2: mask = 0x000000c9; break;
        case 3: mask = 0x0000001f; break; case 4: mask = 0x00000045; break; case 5: mask = 0x00000079; break; default: mask = 0x0000002d; break;
      }
      chars[index] = (char) (chars[index] ^ (key ^ mask));
    }
    return new String(chars).intern(); }
}
