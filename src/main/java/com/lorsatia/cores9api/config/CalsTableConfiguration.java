package com.lorsatia.cores9api.config;

/**
 * This class is used to configure how CALS tables should be processed.
 */
public class CalsTableConfiguration {

  private InvalidTableBehaviour invalidTableBehaviour = InvalidTableBehaviour.getInvalidTableBehaviour(null);
  private WarningReportMode warningReportMode = WarningReportMode.getWarningReportMode(null);
  private ValidationLevel validationLevel = ValidationLevel.RELAXED;
  private boolean processTables = true;

  /**
   * Sets the processTables flag. The default is <code>true</code>.
   * @param processTables The value of the processTables flag.
   */
  public void setProcessTables(boolean processTables) {
    this.processTables = processTables;
  }
  
  /**
   * Returns <code>true</code> if tables should be processed.
   * @return A flag indicating if tables should be processed.
   */
  public boolean isProcessTables() {
    return processTables;
  }

  /**
   * Sets the invalid table behaviour.
   * @param invalidTableBehaviour the invalid table behaviour
   */
  public void setInvalidTableBehaviour(InvalidTableBehaviour invalidTableBehaviour) {
    this.invalidTableBehaviour = invalidTableBehaviour;
  }

  /**
   * Returns the invalid table behaviour.
   * @return the invalid table behaviour.
   */
  public InvalidTableBehaviour getInvalidTableBehaviour() {
    return invalidTableBehaviour;
  }

  /**
   * Sets the warning report mode.
   * @param warningReportMode The new warning report mode.
   */
  public void setWarningReportMode(WarningReportMode warningReportMode) {
    this.warningReportMode = warningReportMode;
  }

  /**
   * Returns the warning report mode for invalid tables
   * @return the warning report mode
   */
  public WarningReportMode getWarningReportMode() {
    return warningReportMode;
  }
  
  /**
   * Sets the validation level. Default value is RELAXED.
   * @param validationLevel the new validation level
   */
  public void setValidationLevel(ValidationLevel validationLevel) {
    this.validationLevel = validationLevel;
  }

  /**
   * Returns the current validation level.
   * @return the current validation level.
   */
  public ValidationLevel getValidationLevel() {
    return validationLevel;
  }

}
