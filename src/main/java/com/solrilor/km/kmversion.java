package com.solrilor.km;

/**
 * Version class for recording the version of kmjava in use
 */

public class kmversion
{
    private kmversion()
    {
    }

    // real version info (matches jcecspversion's kmjava sub-component)
    //
    private static final int    version_releasemajor = 1;
    private static final int    version_releaseminor = 29;
    private static final int    version_releasepatch = 1;
    private static final char    version_infixchar = '.';

    /**
     * Apply this version as a string
     *
     * @return   the version number as a string, such as "1.29.1"
     */
    public static final String versionString() {
        StringBuffer verstr = new StringBuffer(16);
        verstr.append(version_releasemajor);
        verstr.append(version_infixchar);
        verstr.append(version_releaseminor);
        if (version_releasepatch != 0) {
            verstr.append(version_infixchar);
            verstr.append(version_releasepatch);
        }
        return verstr.toString();
    }
}
