/*
 * Defines a parameter holding a String value, which keeps its design-time default locally and
 * binds to a target class by reflection. Its constructors pass String.class to the superclass,
 * which uses it both as the underlying type and as the setter's argument type during lookup. A
 * name that cannot be resolved or found makes construction throw an Error that includes the name.
 */
package com.lorsatia.framework.parameters;

import com.lorsatia.api.MethodNameResolver;

import java.lang.reflect.Method;

/**
 * A String parameter
 */
public class StringParameter extends Parameter<String> {

  
  /**
   * This value may be null, and PipelineRunnerBase.getParameterValue then returns null whenever no
   * override exists.
   */
  private String defaultValue;
  
  public StringParameter(Class<?> solutionClass, ParameterMode mode, String name, String description,
      String getMethodName, String setMethodName, String defaultValue) {
    // The superclass runs the method lookups before this constructor assigns defaultValue.
    super(solutionClass, mode, name, description, String.class, getMethodName, setMethodName);
    this.defaultValue = defaultValue;
  }
  
  public StringParameter(Class<?> solutionClass, ParameterMode mode, String name, String description,
      String getMethodName, String setMethodName, String defaultValue, String group, String subGroup) {
    super(solutionClass, mode, name, description, String.class, getMethodName, setMethodName, group, subGroup);
    this.defaultValue = defaultValue;
  }


  @Override
  public String getDefaultValue() {
    return defaultValue;
  }

  /**
   * Changing this affects only runs without an override for this parameter, because an override in
   * the map always takes precedence.
   */
  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  @Override
  protected Method lookupGetMethod(Class<?> c, String methodName) {
    try {
      Class<?>[] paramTypes = {};
      // The getter must be public and take no arguments, and its name is first resolved against
      // class c.
      return c.getMethod(MethodNameResolver.resolve(methodName, c, paramTypes),paramTypes);
    }
    catch (Exception e) {
      // Reflection or resolution failures surface as an unchecked Error whose message ends with
      // the requested method name.
      throw new Error(messages4 + methodName, e);
    }
  }

  @Override
  protected Method lookupSetMethod(Class<?> c, String methodName,Class<String> paramClass) {
    try {
      // paramClass is String.class here, so the setter must take exactly one String argument.
      Class<?>[] paramTypes = {paramClass};
      return c.getMethod(MethodNameResolver.resolve(methodName, c, paramTypes),paramTypes);
    }
    catch (Exception e) {
      throw new Error(messages4 + methodName, e);
    }
  }

  private static final String messages4 = buildString4(184, charsOf4(""));

  private static char[] charsOf4(String s) {
    char[] chars= s.toCharArray();
    if(chars.length<2) {
      chars[0]^=4;
    }
    return chars;
  }

  private static String buildString4(int key, char[] chars) {
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 7) {
        case 0: mask= 0x00000011; break; case 1: mask=0x00000009; break; case 2: mask= 0x00000059; break; 
        case 3: mask= 0x0000005f; break; case 4: mask= 0x0000008b; break; case 5: mask= 0x000000fe; break; 
        default: mask=0x00000004; break;
      }
      chars[index] = (char) (chars[index] ^ (key ^ mask));
    } 
    return new String(chars).intern();}
}
