package com.bradato.test;

import org.apache.commons.lang.StringUtils;

public final class ConfigurationOptionUtils {

    // Don't let this class be instantiated
    private ConfigurationOptionUtils() {
    }


    /**
     * Checks if is hidden.
     *
     * @param groups the groups
     * @return true, if is hidden
     */
    public static boolean isHidden(String[] groups) {
        System.err.println(StringUtils.join(groups));
        // True only when the single group is exactly "Hidden"; "Hidden" together with other groups
        // does not count, and a null array throws here.
        return groups.length == 1 && groups[0].equals("Hidden");
    }
}
