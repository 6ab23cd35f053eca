/*
 * Static check of whether a name and ID number pair matches one of the built-in test identities.
 */
package com.common.android.realname.utils;

/**
 * ID card helpers for the real-name check.
 */
public class IDCardUtils {

    /**
     * Built-in test identities {name, ID number}: an adult (张三, born 1999-05-06, the identity
     * RealNameApiHelper reports for testers) and a minor (李小四, born 2015-05-06).
     */
    private static final String[][] TESTERS = {
            {"张三", "000000199905060000"},
            {"李小四", "000000201505060000"},
    };

    /**
     * True when name and ID number are one of the built-in test identities; those pass the
     * real-name check without a network call.
     */
    public static boolean isTester(String name, String id) {
        for (String[] tester : TESTERS) {
            // The tester values come first in equals, so a null name or id fails to match instead
            // of throwing. Matching is exact, with no trimming or case change.
            if (tester[0].equals(name) && tester[1].equals(id)) {
                return true;
            }
        }
        return false;
    }
}
