package com.solrilor.km;

/**
 * Version class for recording the version of kmjava in use
 */

public class kmversion
{
    private kmversion()
    {
    }

    /**
     * Returns this version as a string (matches jcecspversion's kmjava sub-component)
     *
     * @return   the version number as a string, "1.29.1"
     */
    public static final String versionString() {
        return "1.29.1";
    }
}
