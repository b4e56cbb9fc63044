package com.solrilor.provider;

/**
 * Version class for recording the version of jcecsp in use
 */

public class jcecspversion
{
    /**
     * Only static members are declared, so the class is never instantiated.
     */
    private jcecspversion()
    {
    }

    // real version info
    //
    private static final int    version_releasemajor = 1;
    private static final int    version_releaseminor = 29;
    private static final int    version_releasepatch = 1;
    /**
     * Separates major, minor and patch in versionString().
     */
    private static final char    version_infixchar = '.';
    /**
     * Always appended by versionString(), so its result ends in this character.
     */
    private static final char    version_suffixchar = ' ';

    private static final long    version_checkintimehigh = 0;
    private static final long    version_checkintimelow = 1215702504;
    private static final String    version_checkinstring = "2008-07-10 16:08:24";

    // build info
    //
    private static final String    version_buildstring = "2008-07-10 16:08:24";

    // desired filename info
    //
    private static final String    version_compname = "jcecsp";
    /**
     * Kept by hand, separate from the numeric fields, so versionString() does not produce this
     * value.
     */
    private static final String    version_no = "1.29.1cam9";
    private static final String    version_str = "1.29.1cam9";

    // Remaining tags
    //
    private static final String    version_alltagsstring = "jcecsp 1.29.1cam9\njcecsp/build 2.64.1cam2\njcecsp/jutils 1.7.1cam9\njcecsp/kmjava 1.29.1cam1\njcecsp/nfjava 1.26.1cam2";

    /**
     * Each sub-component value also appears in version_alltagsstring. Both must be changed
     * together.
     */
    private static final String    version_sub_nfjava = "1.26.1cam2";
    private static final String    version_sub_jutils = "1.7.1cam9";
    private static final String    version_sub_kmjava = "1.29.1cam1";
    private static final String    version_sub_build = "2.64.1cam2";

    /**
     * Returns this version
     *
     * @return   the version number as major + minor/1000 + patch/1000000
     */
    public static final double version() {
        // Minor and patch must stay below 1000 or they overlap the next field. Here 1 + 29/1000 +
        // 1/1000000 = 1.029001.
        return ((double)version_releasemajor) + ((double)version_releaseminor) / 1000.0 + ((double)version_releasepatch) / 1000000.0;
    }

    /**
     * Returns this version as a string
     *
     * @return   the version number as a string, such as "1.10"
     */
    public static final String versionString() {
        StringBuffer verstr = new StringBuffer(16);

        // With these fields the result is "1.29.1" followed by the suffix character.
        verstr.append(version_releasemajor);
        verstr.append(version_infixchar);
        verstr.append(version_releaseminor);
        // A zero patch is left out entirely, for example "1.29" rather than "1.29.0".
        if (version_releasepatch != 0) {
            verstr.append(version_infixchar);
            verstr.append(version_releasepatch);
        }
        verstr.append(version_suffixchar);
        return verstr.toString();
    }

    /**
     * Checkin time as a string
     *
     * @return   time when this version of this file was checked in
     */
    public static final String checkinString() {
        return version_checkinstring;
    }

    /**
     * Build time as a string
     *
     * @return   time when this library was compiled
     */
    public static final String buildString() {
        return version_buildstring;
    }

    /**
     * Name of this component as a string
     *
     * @return   name of this component (e.g., "jutils" or "jcecsp")
     */
    public static final String compnameString() {
        return version_compname;
    }

    /**
     * build version-no as a string
     *
     * @return   build version-no of this component
     */
    public static final String versionnoString() {
        return version_no;
    }

    /**
     * version-str as a string
     *
     * @return   full version string for this component
     */
    public static final String versionstrString() {
        return version_str;
    }

    /**
     * 'alltags' as a string
     *
     * @return   all tags that apply to this component
     */
    public static final String alltagsString() {
        return version_alltagsstring.toString();
    }

    /**
     * standalone sanity-testing
     *
     * @param args   command-line arguments (ignored)
     */
    public static void main(String[] args) {
        System.out.println("This is jcecspversion " + versionnoString() + " " + buildString());
        System.out.println(version_alltagsstring);
    }

    public static final String subnfjavaString() {
        return version_sub_nfjava;
    }
    public static final String subjutilsString() {
        return version_sub_jutils;
    }
    public static final String subkmjavaString() {
        return version_sub_kmjava;
    }
    public static final String subbuildString() {
        return version_sub_build;
    }
}
