package com.lorsatia.core;

/**
 * Exception indicating that a proposed setting of a feature was not allowable.
 * <p>
 * This is a recognized feature but it has been set to an unsupported value.
 */
public class FeatureSettingNotSupportedException extends PipelinedComparatorException {

  private static final long serialVersionUID = 1L;
  private final String featureName;
  private final boolean proposedValue;
  
  public FeatureSettingNotSupportedException(String message, 
                                        Throwable t, 
                                        String featureName,
                                        boolean proposedValue){
    super(message, t);
    this.featureName = featureName;
    this.proposedValue = proposedValue;
  }

  public FeatureSettingNotSupportedException(String message, 
                                             String featureName,
                                             boolean proposedValue){
    super(message);
    this.featureName = featureName;
    this.proposedValue = proposedValue;
  }

  public FeatureSettingNotSupportedException(Throwable t, 
                                             String featureName,
                                             boolean proposedValue){
    super(t);
    this.featureName = featureName;
    this.proposedValue = proposedValue;
  }

  public String getFeatureName(){
    return featureName;
  }

  public boolean getProposedValue(){
    return proposedValue;
  }
  
}
