package com.lorsatia.cores9api.config;

/**
 * The super interface for all orderless processing config objects. 
 * Implementations include {@link LegacyOrderlessProcessingConfig#SINGLETON}.
 */
public interface IContentAnalysisOrderlessProcessingConfig {}
