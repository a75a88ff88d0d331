package com.lorsatia.api;

/**
 * An item in a Briefcase that relates to some aspect of XML Combiner functionality.
 * 
 */

public abstract interface BriefcaseItem
{
  /**
   * Set an id for this item within the briefcase.
   * 
   * @param briefcase - the briefcase to set the briefcase item in
   * @param itemID - the item identifier
   */
  public void setBriefcaseItemID(Briefcase briefcase, int itemID);

  /**
   * Return the id set for this item within the briefcase. Valid briefcase identifier values main be
   * one of {@link Briefcase#COMPILED_DTD}, {@link Briefcase#ELEMENT_DICT}, {@link Briefcase#ATTRIBUTE_DICT},
   * {@link Briefcase#PCDATA_DICT}, {@link Briefcase#PROPERTIES}, {@link Briefcase#PREFIX_MAP},
   * {@link Briefcase#INPUT_DOC1}, {@link Briefcase#INPUT_DOC2}, {@link Briefcase#OUTPUT_DOC}, {@link Briefcase#ERROR_LOG}.
   * 
   * @return the item identifier 
   */
  public int getBriefcaseItemID();
}
