package com.lorsatia.cores9api.usage;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What one comparison did, as an {@link IUsageWriter} records it: what was compared and how,
 * when and for how long, with what result and at what cost in memory.
 */
public interface UsageData {

    String getUsageId();

    String getComparisonId();

    String getProductVersion();

    /** @return the comparison's error, or null if it succeeded */
    Throwable getException();

    Date getStartTime();

    Date getEndTime();

    /** @return the elapsed time, in milliseconds */
    long getElapsedTime();

    /** @return the CPU time, in milliseconds */
    long getCpuTime();

    int getDeltaCount();

    /** @return the name of the inputs' root element */
    String getRootName();

    /** @return the structure of input A: a text for each XPath */
    Map<String, String> getInputAStructure();

    /** @return the structure of input B: a text for each XPath */
    Map<String, String> getInputBStructure();

    /** @return how the comparison was started */
    String getMechanism();

    List<String> getInputFilters();

    List<String> getOutputFilters();

    Map<String, String> getParameters();

    /** @return the configuration objects, each recorded by its public getters */
    List<Object> getConfiguration();

    /** @return the options of a comparison started through a REST service, or null */
    Map<String, String> getRestOptions();

    long getUsedMemory();

    long getMaxMemory();
}
