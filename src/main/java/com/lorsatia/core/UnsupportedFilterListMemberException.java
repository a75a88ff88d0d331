package com.lorsatia.core;

/**
 * Indicates that a member of a filter list is of a type that cannot be made into a filter.
 */
public class UnsupportedFilterListMemberException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;
  private final Class<?> memberClass;
  private final int position;

  public UnsupportedFilterListMemberException(String message, Class<?> memberClass, int position) {
    super(message);
    this.memberClass = memberClass;
    this.position = position;
  }

  /**
   * @return the class of the list member
   */
  public Class<?> getMemberClass() {
    return memberClass;
  }

  /**
   * @return the member's position in the list
   */
  public int getPosition() {
    return position;
  }
}
