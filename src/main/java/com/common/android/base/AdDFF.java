/*
 * Holds the child-directed tag and the maximum content rating. getInstance returns a lazily
 * created shared instance through double-checked locking. The public constructor lets Gson build
 * separate instances from JSON, and these do not affect the shared one.
 */
package com.common.android.base;

/**
 * Child-directed ("Designed for Families") ad settings. The singleton holds what Google Mobile Ads
 * gets; Gson also builds plain instances from the cached "tag_for_child" JSON, for example
 * {"tagForChildDirectedTreatment": 1, "maxAdContentRating": "G"}.
 */
public class AdDFF {
    /** Google Mobile Ads' RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE. */
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    /** Google Mobile Ads' RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE. */
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile AdDFF sInstance;

    /**
     * -1 means unset, which is neither true nor false, so isDesignForFamily returns false until a
     * tag is applied.
     */
    private int tagForChildDirectedTreatment = -1;
    private String maxAdContentRating = "";

    public AdDFF() {
    }

    public static AdDFF getInstance() {
        if (sInstance == null) {
            synchronized (AdDFF.class) {
                if (sInstance == null) {
                    sInstance = new AdDFF();
                }
            }
        }
        return sInstance;
    }

    public int getTagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }

    public void setTagForChildDirectedTreatment(int tagForChildDirectedTreatment) {
        this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
    }

    public String getMaxAdContentRating() {
        return maxAdContentRating;
    }

    public void setMaxAdContentRating(String maxAdContentRating) {
        this.maxAdContentRating = maxAdContentRating;
    }

    /**
     * True for a "Designed for Families" app, that is one whose ads are child-directed.
     */
    public boolean isDesignForFamily() {
        // Only the value 1 counts; 0 and the unset -1 both return false.
        return tagForChildDirectedTreatment == TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE;
    }
}
