package com.lorsatia.api;

import com.lorsatia.a.e;

import java.util.List;

/**
 * Factory class that handles briefcase creation.
 * 
 */
public class BriefcaseFactory {

    protected BriefcaseFactory() {
    }

    
    /**
     * Returns an instance of {@link BriefcaseFactory}.
     * 
     * @return the BriefcaseFactory object
     */
    public static BriefcaseFactory newInstance() {
        return new BriefcaseFactory();
    }

    /**
     * Returns a new briefcase object.
     * 
     * @return the new briefcase object
     */
    public Briefcase newBriefcase() {
        return new e();
    }

    /**
     * Returns a new briefcase object using the specified list.
     * 
     * @param briefcaseItems - the list used to build the briefcase
     * @return the new briefcase object
     */
    public Briefcase newBriefcase(List briefcaseItems) {
        return new e(briefcaseItems);
    }

}
