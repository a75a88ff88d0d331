package com.lorsatia.api;

/**
 * A briefcase is a collection of input documents, output document and other related objects that conform to the requirements for processing by XML Combiner components. 
 * 
 */
public interface Briefcase {

	/**
	 * Constant defining the compiled DTD item identifier
	 */
	public static final int COMPILED_DTD  = 1;
	/**
	 * Constant defining the element name map (dictionary) identifier
	 */
	public static final int ELEMENT_DICT = 2;
	/**
	 * Constant defining the attribute name (dictionary) map identifier
	 */
	public static final int ATTRIBUTE_DICT = 3;
	/**
	 * Constant defining the text node map (dictionary) identifier
	 */
	public static final int PCDATA_DICT    = 4;
	/**
	 * Constant defining the properties object identifier
	 */
	public static final int PROPERTIES     = 5;
	/**
	 * Constant defining the xml namespace prefix to URI mapping identifier
	 */
	public static final int PREFIX_MAP     = 6;
	/**
	 * Constant defining the first input document identifier
	 */
	public static final int INPUT_DOC1     = 7;
	/**
	 * Constant defining the second input document identifier
	 */
	public static final int INPUT_DOC2     = 8;
	/**
	 * Constant defining the output document identifier
	 */
	public static final int OUTPUT_DOC     = 9;
	/**
	 * Constant defining the error log identifier
	 */
	public static final int ERROR_LOG      = 10;

	/**
	 * Gets the briefcase item identified by a given id for this briefcase.
	 * 
	 * @param id - the item identifier - one of {@link #COMPILED_DTD}, {@link #ELEMENT_DICT}, {@link #ATTRIBUTE_DICT}, {@link #PCDATA_DICT},
	 * {@link #PROPERTIES}, {@link #PREFIX_MAP}, {@link #INPUT_DOC1}, {@link #INPUT_DOC2}, {@link #OUTPUT_DOC}, {@link #ERROR_LOG}
	 * @return The briefcase item identified by the specified id
	 */
	public BriefcaseItem getItem(int id);

}
