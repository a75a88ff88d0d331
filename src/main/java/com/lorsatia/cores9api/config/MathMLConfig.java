package com.lorsatia.cores9api.config;

/**
 * This class is used to configure how MathML should be processed.
 */
public class MathMLConfig {

  private MathMLGranularity mathMLGranularity;
  
  { this.mathMLGranularity = MathMLGranularity.INLINE; }

  /**
   * Sets the MathML enabled flag.
   * @param enabled the mathml enabled flag.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Returns the current value of the MathML enabled flag.
   * @return The current value of the MathML enabled flag.
   */
  public boolean isEnabled() {
    return enabled;
  }

  // Default value is true (MathML enabled)
  private boolean enabled = true;

  /**
   * Sets the granularity with which expressions will be aligned.
   * @param value the granularity with which expressions will be aligned.
   */
  public void setMathMLGranularity(MathMLGranularity value) {
    this.mathMLGranularity = value;
  }

  /**
   * Returns the granularity with which expressions will be aligned.
   * @return the granularity with which expressions will be aligned.
   */ 
  public MathMLGranularity getMathMLGranularity() {
    return mathMLGranularity;
  }

}
