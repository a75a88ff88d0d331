package com.lorsatia.core;

import com.lorsatia.clark.TextUtils;

import java.util.Formatter;
import java.util.Iterator;

/**
 * Defines the name, default value and the optional description of a pipeline's DXPParameter.
 * <p>
 * Note that the {@link #hashCode()} method uses only the
 * unique {@code name} value to compute a hash code.
 * 
 * @param <T> The expected type of the DXPParameter's value.
 */
public class DXPParameterDefinition<T extends Comparable<?>> implements Comparable<DXPParameterDefinition<?>> {
	/** 
	 * the unique name for this parameter, given to it by the
	 * filter developer 
	 */
	protected final String name;

	/** 
	 * the default value for this parameter, used 
	 * if no value is provided
	 */
	protected T defaultValue;

	/** 
	 * description of this parameter as given by the filter developer 
	 */
	protected String description;

	/**
	 * Creates a DXPParameter with the specified {@code name}, {@code defaultValue} and
	 * {@code description}.
	 * 
	 * @param name The unique name of the parameter.
	 * @param defaultValue The parameter's default value.
	 * @param description A textual description of the parameter.
	 */
	public DXPParameterDefinition(String name, T defaultValue, String description){
		this.name = name;
		this.defaultValue = defaultValue;
		this.description = description;
	}

	/**
	 * Returns the unique name for this parameter.
	 * 
	 * @return The parameter name.
	 */
	public String getName(){
		return name;
	}

	/**
	 * Returns the default value as defined by the filter developer for this parameter. 
	 * 
	 * @return the parameter's default value.
	 */
	public T getDefaultValue(){
		return defaultValue;
	}

	/**
	 * Returns the human-readable text as defined by the filter developer describing this
	 * parameter. 
	 * 
	 * @return the parameter's description.
	 */
	public String getDescription(){
		return (description==null)?"":description;
	}

	/**
	 * Sets the parameter instance's {@code description}.  This can be used
	 * to document user-specified DXPParameters.
	 * 
	 * @param description The new value of the parameter's description.
	 */
	public void setDescription(String description){
		this.description = description;
	}
	
	/**
	 * Compares two possibly-null Comparable values by first looking at class
	 * names, then at the value of their comparison. A {@code null} value sorts first.
	 * 
	 * @param a The first Comparable object.
	 * @param b The second Comparable object.
	 * @return {@code 0} if the two are equal; otherwise negative or positive according
	 *   to whether {@code a} is logically less than or greater than {@code b}.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected static int compareValues(Comparable a, Comparable b){
		if (a == null)
			return (b == null) ? 0 : -1;
		if (b == null)
			return 1;
		int cmp = a.getClass().getCanonicalName().compareTo(b.getClass().getCanonicalName());
		if (cmp == 0){
			cmp = a.compareTo(b);
		}
		return cmp;
	}
	
	/**
	 * Generates a comparison that sorts by: {@code name}, the parameter's class name,
	 * the parameter's default value (compared in a type-sensitive fashion), and the parameter's 
	 * description.  This definition may be overridden to provide
	 * type-dependent comparisons as needed.
	 * 
	 * @return the results of comparing this parameter instance with another. 
	 */
	@Override
	public int compareTo(DXPParameterDefinition<?> p) {
		int cmp = name.compareTo(p.name);
		if (cmp == 0){
			cmp = getClass().getCanonicalName().compareTo(p.getClass().getCanonicalName());
			if (cmp == 0){
				cmp = compareValues(defaultValue, p.defaultValue);
				if (cmp == 0){
					cmp = compareValues(description, p.description);
				}
			}
		}
		return cmp;
	}

	/**
	 * The test for equality uses only {@link #compareTo(DXPParameterDefinition)} to
	 * determine equality. 
	 * 
	 * @return {@code true} if the other object is of the same class and compares
	 *  as equal to this one; otherwise {@code false}.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = (o != null) && (getClass() == o.getClass());
		if (result)
			result = (compareTo((DXPParameterDefinition<?>) o) == 0);
		return result;
	}
	
	/**
	 * Generates a {@code hashCode} based only on the parameter's {@code name}.
	 * 
	 * @return the {@code hashCode} of this parameter.
	 */
	@Override
	public int hashCode(){
		return name.hashCode();
	}
	
	private static final String nullValueText = decodeMaskedString(86, toMaskedChars(""));

	@Override
	public String toString(){
		return name+""+(defaultValue==null?nullValueText:""+defaultValue+"")+"";
	}

	// Reverses the character masking applied to the string constants.
	private static char[] toMaskedChars(String inputString){
	  char[] chars = inputString.toCharArray();
	  if (chars.length < 2) chars[0] ^= 220;
	  return chars;
	}

	private static String decodeMaskedString(int methodKey, char [] rawChars) {
	  char [] chars = rawChars;
	  for (int idx = 0; idx < chars.length; idx++) {
	    int constantVal = 0;
	    switch (idx % 7) {
	    case 0: constantVal = 108; break;
	    case 1: constantVal = 183; break;
	    case 2: constantVal =  51; break;
	    case 3: constantVal =  62; break;
	    case 4: constantVal =  99; break;
	    case 5: constantVal = 148; break;
	    default: constantVal = 220; break; }
	    chars[idx] ^= (methodKey ^ constantVal);
	  }
	  return (new String(chars)).intern();
	}
	
	/** 
	 * This nested utility class generates formatted output describing a list of DXPParameters
	 * for enhanced readability.  The column widths are not preset so it may be used
	 * with an arbitrarily sized line length.
	 */
	public static class FormatInfo {
		
		private static final String nameHeader;
	  private static final String defaultValueHeader;
	  private static final String descriptionHeader;
		private static final String columnSeparator;
		private static final int separatorWidth;

		private final Iterable<? extends DXPParameterDefinition<?>> parameters;

		private int nameMinWidth;
		private int nameMaxWidth;
		private int defaultValueMinWidth;
		private int defaultValueMaxWidth;
		private int descriptionMinWidth;
		private int descriptionMaxWidth;
		
		private int nameColumnWidth;
		private int defaultValueColumnWidth;
		private int descriptionColumnWidth;
		
		/**
		 * Constructs a {@link FormatInfo} instance which will help format the information 
		 * about the given parameters.
		 * 
		 * @param pars The parameters to describe.
		 */
		public FormatInfo(Iterable<? extends DXPParameterDefinition<?>> pars) {
			nameMinWidth = nameHeader.length();
			nameMaxWidth = nameMinWidth;
			defaultValueMinWidth = decodedStrings[8].length();
			defaultValueMaxWidth = defaultValueHeader.length();
			descriptionMinWidth = descriptionHeader.length();
			descriptionMaxWidth = descriptionMinWidth;
			this.parameters = pars;
			computeMaxWidths();
		}

		private void computeMaxWidths() {
			for (DXPParameterDefinition<?> param : parameters){
				final String name = param.getName();
				final String defaultValue = param.getDefaultValue() == null ? nullValueText : param.getDefaultValue().toString();
				final String description = param.getDescription().replaceAll(decodedStrings[1],                                                              
                                                              " ");
				final int nameDispWidth = TextUtils.displayWidth(name);
				final int nameLength = name.length();
				final int defaultValueDispWidth = TextUtils.displayWidth(defaultValue);
				final int defaultValueLength = defaultValue.length();
				final int descriptionDispWidth = TextUtils.displayWidth(description);
				final int descriptionLength = description.length();
				
				if (nameDispWidth > nameMinWidth){
					nameMinWidth = nameDispWidth;
				}
				if (nameLength > nameMaxWidth){
					nameMaxWidth = nameLength;
				}
				if (defaultValueDispWidth > defaultValueMinWidth){
					defaultValueMinWidth = defaultValueDispWidth;
				}
				if (defaultValueLength > defaultValueMaxWidth){
					defaultValueMaxWidth = defaultValueLength;
				}
				if (descriptionDispWidth > descriptionMinWidth){
					descriptionMinWidth = descriptionDispWidth;
				}
				if (descriptionLength > descriptionMaxWidth){
					descriptionMaxWidth = descriptionLength;
				}
			}
		}

		/** 
		 * The preferred minimum width of the parameter name column.
		 * 
		 * @return minimum name-column width
		 */
		public int getNameMinWidth(){
			return nameMinWidth;
		}

		/**
		 * The ideal maximum width of the parameter name column.
		 * 
		 * @return maximum name-column width
		 */
		public int getNameMaxWidth(){
			return nameMaxWidth;
		}

		/** 
		 * The minimum width of the default-value column.
		 * 
		 * @return minimum name default-value width
		 */
		public int getDefaultValueMinWidth(){
			return defaultValueMinWidth;
		}

		/**
		 * The ideal maximum width of the default-value column.
		 * 
		 * @return maximum default-value width
		 */
		public int getDefaultValueMaxWidth(){
			return defaultValueMaxWidth;
		}

		/** 
		 * The minimum width of the description column.
		 * 
		 * @return minimum description width
		 */
		public int getDescriptionMinWidth(){
			return descriptionMinWidth;
		}

		/**
		 * The ideal maximum width of the description column.
		 * 
		 * @return maximum description width
		 */
		public int getDescriptionMaxWidth(){
			return descriptionMaxWidth;
		}
		
		/**
		 * Minimum total width including separators between columns.
		 * 
		 * @param separation the length in characters of the separator.
		 * 	The total will include two of these separators.
		 * @return total minimum column width
		 */
		public int getMinWidth(int separation){
			return nameMinWidth + defaultValueMinWidth + descriptionMinWidth + (2 * separation);
		}
		
		/**
		 * Maximum total width including separators between columns.
		 * 
		 * @param separation the length in characters of the separator.
		 * 	The total will include two of these separators.
		 * @return Total maximum column width
		 */
		public int getMaxWidth(int separation){
			return  nameMaxWidth + defaultValueMaxWidth + descriptionMaxWidth +
					(2 * separation);
		}
		
		private static String dashes(int width){
			return TextUtils.repeat('-', width);
		}
		
		/**
		 * Appends properly-formatted information describing each parameter's name, default value and description
		 * to the provided {@link StringBuilder}.
		 * 
		 * @param builder Accumulates the output.
		 * @param width Entire number of characters wide.
		 * @param indent Number of blanks to use to indent each output line of text.
		 */
		public void append(StringBuilder builder, int width, int indent){
			computeColumnWidths(width);
			final String indentText = TextUtils.repeat(' ', indent);
			final Formatter format = new Formatter(builder);
			final String formatStr = indentText+decodedStrings[5]+nameColumnWidth+""+columnSeparator+
															 decodedStrings[4]+defaultValueColumnWidth+""+columnSeparator+
															 decodedStrings[9] + descriptionColumnWidth + decodedStrings[6];
			boolean firstTime = true;
			for (DXPParameterDefinition<?> param : parameters){
				if (firstTime){
					formatRow(format, formatStr, nameHeader, defaultValueHeader, descriptionHeader);
          format.format(formatStr, dashes(nameColumnWidth),
								dashes(defaultValueColumnWidth), dashes(descriptionColumnWidth));
					firstTime = false;
				}
				formatRow(format, formatStr, param.getName(),
						param.getDefaultValue() == null ? nullValueText : param.getDefaultValue().toString(), param.getDescription().replaceAll(decodedStrings[1]," "));
			}
			format.flush();
			return;
		}


		private void formatRow(Formatter format, String formatStr, String nameColumnValue, String defaultValueColumnValue,
				String descriptionColumnValue){
			final Iterator<String> nameIter = TextUtils.wrap(nameColumnValue,nameColumnWidth,Character.valueOf(' ')).iterator();
			final Iterator<String> defaultValueIter = TextUtils.wrap(defaultValueColumnValue,defaultValueColumnWidth,Character.valueOf(' ')).iterator();
			final Iterator<String> descriptionIter = TextUtils.wrap(descriptionColumnValue,descriptionColumnWidth,Character.valueOf(' ')).iterator();
			boolean nameNext = nameIter.hasNext();
			boolean defaultValueNext = defaultValueIter.hasNext();
			boolean descriptionNext = descriptionIter.hasNext();
			while (nameNext || defaultValueNext || descriptionNext) {
				final String nameCol = (nameNext)?nameIter.next():"";
				final String defaultValueCol = (defaultValueNext)?defaultValueIter.next():"";
				final String descriptionCol = (descriptionNext)?descriptionIter.next():"";
				format.format(formatStr, nameCol, defaultValueCol, descriptionCol);
				nameNext = nameIter.hasNext();
				defaultValueNext = defaultValueIter.hasNext();
				descriptionNext = descriptionIter.hasNext();
			}
		}

		private void computeColumnWidths(int preferredTotalWidth) {
			nameColumnWidth = getNameMaxWidth();
			defaultValueColumnWidth = getDefaultValueMaxWidth();
			descriptionColumnWidth = getDescriptionMaxWidth();
			if (preferredTotalWidth > 0){
				if (preferredTotalWidth < getMaxWidth(separatorWidth)){
					int widthAdj = preferredTotalWidth - getMinWidth(separatorWidth);
					if (widthAdj >= 0){
						int colWidthAdj = getNameMinWidth();
						int allowableNameColumnWidth = widthAdj / 4;
						int allocatedWidth = colWidthAdj + allowableNameColumnWidth;
						if (nameColumnWidth > allocatedWidth){
							nameColumnWidth = allocatedWidth;
							widthAdj -= allowableNameColumnWidth;
						} else {
							widthAdj += (allocatedWidth - nameColumnWidth) - allowableNameColumnWidth;
						}
						int allowableDefaultWidth = widthAdj / 3;
						colWidthAdj = getDefaultValueMinWidth();
						allocatedWidth = colWidthAdj + allowableDefaultWidth;
						if (defaultValueColumnWidth > allocatedWidth){
							defaultValueColumnWidth = allocatedWidth;
							widthAdj -= allowableDefaultWidth;
						} else {
							widthAdj += (allocatedWidth - defaultValueColumnWidth) - allowableDefaultWidth;
						}
						colWidthAdj = getDescriptionMinWidth();
						allocatedWidth = colWidthAdj + widthAdj;
						descriptionColumnWidth = allocatedWidth;
					} else {
						int allowableColumnWidth = (preferredTotalWidth - (2 * separatorWidth)) / 4;
						if (nameColumnWidth > allowableColumnWidth){
							nameColumnWidth = allowableColumnWidth;
						}
						allowableColumnWidth = (preferredTotalWidth - (2 * separatorWidth) - nameColumnWidth) / 3;
						if (defaultValueColumnWidth > allowableColumnWidth){
							defaultValueColumnWidth = allowableColumnWidth;
						}
						descriptionColumnWidth = preferredTotalWidth - (2 * separatorWidth) - (nameColumnWidth +
								defaultValueColumnWidth);
					}
				}
			}
		}
		
		/**
		 * Generates a string containing formatted information describing the
		 * parameters.
		 * 
		 * @param width Entire number of characters wide.
		 * @param indent Number of blanks to use to indent the output lines.
		 * @return A string containing properly formatted information about the
		 *  parameters.
		 */
		public String toString(int width, int indent){
			final StringBuilder buff = new StringBuilder();
			append(buff, width, indent);
			return buff.toString();
		}

		@Override
		public String toString(){
			return toString(80, 0);
		}
		
		

	  private final static String[] decodedStrings = new String[10];

	  // Reverses the character masking applied to the string constants.
	  private static char[] toXoredChars(String inputString){
	    char[] chars = inputString.toCharArray();
	    if (chars.length < 2) chars[0] ^= 79; 
	    return chars;
	  }

	  private static String decodeString(int methodKey, char [] rawChars) {
	    char [] chars = rawChars;
	    for (int idx = 0; idx < chars.length; idx++) {
	      int constantVal = 0;
	      switch (idx % 7) {
	      case 0: constantVal = 173; break;
	      case 1: constantVal = 243; break;
	      case 2: constantVal =  62; break;
	      case 3: constantVal =  14; break;
	      case 4: constantVal = 222; break;
	      case 5: constantVal = 253; break;
	      default: constantVal = 79; break; }
	      chars[idx] ^= (methodKey ^ constantVal);
	    }
	    return (new String(chars)).intern();
	  }

	  // Each packed table holds entries preceded by their length.
	  static {
	    int stringsIdx = 0;

	    { final int methodKey = 202;
	      String strings = "";
	      int totalLenOfStrings = strings.length(), offset = -1, slen = 11;
	      do {
	        String encodedString = strings.substring(++offset, offset + slen);
	        decodedStrings[stringsIdx++] = decodeString(methodKey, toXoredChars(encodedString));
	        offset += slen;
	        if (offset < totalLenOfStrings) slen = strings.charAt(offset);
	        else                            break; } while (true); }

	    { final int methodKey = 97;
	      String strings = "";
	      int totalLenOfStrings = strings.length(), offset = -1, slen = 7;
	      do {
	        String encodedString = strings.substring(++offset, offset + slen);
	        decodedStrings[stringsIdx++] = decodeString(methodKey, toXoredChars(encodedString));
	        offset += slen;
	        if (offset < totalLenOfStrings) slen = strings.charAt(offset);
	        else                            break; } while (true); }

	    columnSeparator = decodedStrings[2];
	    nameHeader = decodedStrings[7];
	    defaultValueHeader = decodedStrings[3];
	    descriptionHeader = decodedStrings[0];
	    separatorWidth = decodedStrings[2].length();
	  }

	}

}
