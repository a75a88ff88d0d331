package com.lorsatia.framework.parameters;

/**
 * One value that an {@link EnumParameter} may take, with the name under which it is shown.
 */
public class EnumValue<T extends Enum<?>> {

  private final T value;
  private final String name;

  public EnumValue(T value, String name) {
    this.value = value;
    this.name = name;
  }

  public T getValue() {
    return value;
  }

  public String getName() {
    return name;
  }
}
