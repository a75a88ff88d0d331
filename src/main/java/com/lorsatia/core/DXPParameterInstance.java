package com.lorsatia.core;

/**
 * Defines a single value for a DXPParameter.
 * <p>
 * Each parameter is defined by its {@code name}, {@code defaultValue} and
 * a human-readable {@code description}, and carries an optional specified value.
 * 
 * @param <T> The expected type of the parameter's value.
 */
public class DXPParameterInstance<T extends Comparable<?>> extends DXPParameterDefinition<T> {

	/** the specified value of this parameter */
	private T value; 

	public DXPParameterInstance(DXPParameterDefinition<T> pd){
		this(pd.name, pd.defaultValue, pd.description, null);
	}

	public DXPParameterInstance(DXPParameterDefinition<T> pd, T value){
		this(pd.name, pd.defaultValue, pd.description, value);
	}

	private DXPParameterInstance(String name, T defaultValue, String description, T value){
		super(name, defaultValue, description);
		this.value = value;
	}

	/** 
	 * The current value for this parameter, or the defaultValue
	 * if none has been specified.
	 * 
	 * @return the value of the parameter.
	 */
	public T getValue(){
		return (value==null)?defaultValue:value;
	}

	/**
	 * Sets the value of the parameter.
	 * 
	 * @param value The parameter's new value.
	 */
	public void setValue(T value){
		this.value = value;
	}

	/**
	 * Generates a comparison that sorts by: {@code name}, the parameter's class name,
	 * the parameter value (compared in a type-sensitive fashion), the parameter's 
	 * default value, and the parameter's description.
	 *
	 * @return the results of comparing this parameter instance with another. 
	 */
	@Override
	public int compareTo(DXPParameterDefinition<?> p) {
		int cmp = name.compareTo(p.name);
		if (cmp == 0){
			cmp = getClass().getCanonicalName().compareTo(p.getClass().getCanonicalName());
			if (cmp == 0){
				cmp = compareValues(getValue(), ((DXPParameterInstance<?>) p).getValue());
				if (cmp == 0){
					cmp = compareValues(defaultValue, p.defaultValue);
					if (cmp == 0){
						cmp = compareValues(description, p.description);
					}
				}
			}
		}
		return cmp;
	}
	
	private static final String nullInstanceValueText = decodeInstanceString(214, toInstanceMaskedChars(""));
	
	@Override
	public String toString(){
		Comparable<?> value = getValue();
		return name+""+(value==null?nullInstanceValueText:""+value+"")+"";
	}

	// Reverses the character masking applied to the string constants.
	private static char[] toInstanceMaskedChars(String inputString){
	  char[] chars = inputString.toCharArray();
	  if (chars.length < 2) chars[0] ^= 68; 
	  return chars;
	}

	private static String decodeInstanceString(int methodKey, char [] rawChars) {
	  char [] chars = rawChars;
	  for (int idx = 0; idx < chars.length; idx++) {
	    int constantVal = 0;
	    switch (idx % 7) {
	    case 0: constantVal = 253; break;
	    case 1: constantVal = 181; break;
	    case 2: constantVal =  20; break;
	    case 3: constantVal = 112; break;
	    case 4: constantVal = 186; break;
	    case 5: constantVal = 230; break;
	    default: constantVal = 68; break; }
	    chars[idx] ^= (methodKey ^ constantVal);
	  }
	  return (new String(chars)).intern();
	}

}
