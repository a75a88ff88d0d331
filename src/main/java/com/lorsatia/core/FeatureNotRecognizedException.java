package com.lorsatia.core;

/**
 * Indicates that a feature name is not recognized relative to a particular
 * overall Pipeline or filter.
 */
public class FeatureNotRecognizedException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;
  private final String featureName;
  
  public FeatureNotRecognizedException(String message, 
                                       Throwable t, 
                                       String featureName){
    super(message, t);
    this.featureName = featureName;
  }

  public FeatureNotRecognizedException(String message, 
                                       String featureName){
    super(message);
    this.featureName = featureName;
  }

  public FeatureNotRecognizedException(Throwable t, 
                                       String featureName){
    super(t);
    this.featureName = featureName;
  }

  /**
   * Returns the feature name which was not recognized.
   * 
   * @return The feature's name.
   */
  public String getFeatureName(){
    return featureName;
  }
  
}
