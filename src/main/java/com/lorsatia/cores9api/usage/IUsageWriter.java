package com.lorsatia.cores9api.usage;

/**
 * Records the usage data of one comparison somewhere.
 */
public interface IUsageWriter {

    /**
     * @param usageData what the comparison did
     */
    void write(UsageData usageData);
}
