/*
 * Defines a parameter holding a boolean value, which keeps its design-time default locally and
 * binds to a target class by reflection. The constructors pass Boolean.class to the superclass,
 * which calls the two lookup methods below to find a no-argument getter and a primitive-boolean
 * setter. Each lookup resolves the given name through MethodNameResolver before calling getMethod,
 * and any failure becomes an Error that includes the requested name.
 */
package com.lorsatia.framework.parameters;

import com.lorsatia.api.MethodNameResolver;

import java.lang.reflect.Method;

/**
 * A Boolean parameter
 */
public class BooleanParameter extends Parameter<Boolean> {

  /**
   * This is a primitive field, so getDefaultValue autoboxes it and never returns null.
   */
  private boolean defaultValue;
  
  public BooleanParameter(Class<?> solutionClass,  ParameterMode mode, String name,
                          String description, String getMethodName, String setMethodName, boolean defaultValue) {
    // The superclass constructor runs both method lookups before defaultValue is assigned, so the
    // lookups must not read this field.
    super(solutionClass, mode, name, description, Boolean.class, getMethodName, setMethodName);
    this.defaultValue = defaultValue;
  }

  public BooleanParameter(Class<?> solutionClass,  ParameterMode mode, String name,
      String description, String getMethodName, String setMethodName, boolean defaultValue,
      String group, String subGroup) {
    super(solutionClass, mode,name, description, Boolean.class, getMethodName, setMethodName, group, subGroup);
    this.defaultValue = defaultValue;
  }

  @Override
  public Boolean getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(boolean defaultValue) {
    this.defaultValue = defaultValue;
  }

  @Override
  protected Method lookupGetMethod(Class<?> c, String methodName) {
    try {
      Class<?>[] paramTypes = {};
      // An empty parameter-type array matches only a no-argument getter, and getMethod sees only
      // public methods, including inherited ones.
      return c.getMethod(MethodNameResolver.resolve(methodName, c, paramTypes),paramTypes);
    }
    catch (Exception e) {
      // Any exception from name resolution or lookup, such as NoSuchMethodException, is wrapped in
      // an unchecked Error with the method name appended, so constructing the parameter fails.
      throw new Error(messages2 + methodName, e);
    }
  }
  
  @Override
  protected Method lookupSetMethod(Class<?> c, String methodName, Class<Boolean> paramClass) {
    try {
      // The setter is looked up with primitive boolean rather than the passed paramClass,
      // Boolean.class, so a setter declared with a Boolean wrapper argument would not match.
      Class<?>[] paramTypes = {boolean.class};
      return c.getMethod(MethodNameResolver.resolve(methodName, c, paramTypes),paramTypes);
    }
    catch (Exception e) {
      throw new Error(messages2 + methodName, e);
    }
  }

  private static final String messages2 = buildString2(133, charsOf2(""));

  private static char[] charsOf2(String s) {
    char[] chars=s.toCharArray();if(chars.length<2)chars[0]^=12;
    return chars;}

  private static String buildString2( int key, char[] chars){

  for (int index = 0; index < chars.length; index++) {
    int mask;

    switch (index % 7) {

      case 0: mask= 0x000000a2; break; case 1: mask= 0x00000084; break; case 2: mask= 0x000000ce; break; 
      case 3: mask= 0x00000073; break; case 4: mask= 0x00000076; break; case 5: mask= 0x00000026; break; 
      default: mask= 0x0000000c;break;

    } chars[index] = (char) (chars[index] ^ (key ^ mask));} return new String(chars).intern();
    }
}
