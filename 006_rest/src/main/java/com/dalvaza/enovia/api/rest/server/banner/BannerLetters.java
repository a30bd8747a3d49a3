/*
 * Defines the glyph for each letter A to Z as five rows of exactly five characters, joined by
 * newlines with no trailing newline. Banner reads these constants by field name through reflection
 * and slices them row by row.
 */
package com.dalvaza.enovia.api.rest.server.banner;

public final class BannerLetters {
    /**
     * Never instantiated: the class only carries constants, which Banner reads as static fields
     * with a null target.
     */
    private BannerLetters() {
    }

    /**
     * Leading and trailing spaces in each row are part of the glyph's width; trimming a row would
     * shift every later letter on that printed row.
     */
    public static final String A = "  #  \n" + " # # \n" + "#####\n" + "#   #\n"
            + "#   #";

    public static final String B = "#### \n" + "#   #\n" + "#####\n"
            + "#   #\n" + "#####";

    /**
     * A sixth row would be ignored, because Banner reads only rows 0 to 4, while a glyph with
     * fewer than five rows makes print throw.
     */
    public static final String C = " ####\n" + "#    \n" + "#    \n"
            + "#    \n" + " ####";

    public static final String D = "#### \n" + "#   #\n" + "#   #\n"
            + "#   #\n" + "#### ";

    public static final String E = " ####\n" + "#    \n" + "###  \n"
            + "#    \n" + " ####";

    public static final String F = "#####\n" + "#    \n" + "###  \n"
            + "#    \n" + "#    ";

    public static final String G = " ####\n" + "#    \n" + "#  ##\n"
            + "#   #\n" + " ### ";

    public static final String H = "#   #\n" + "#   #\n" + "#####\n"
            + "#   #\n" + "#   #";

    public static final String I = " ### \n" + "  #  \n" + "  #  \n"
            + "  #  \n" + " ### ";

    public static final String J = " ### \n" + "  #  \n" + "  #  \n"
            + "# #  \n" + "###  ";

    public static final String K = "#   #\n" + "#  # \n" + "###  \n"
            + "#  # \n" + "#   #";

    public static final String L = "#    \n" + "#    \n" + "#    \n"
            + "#    \n" + " ####";

    public static final String M = "#   #\n" + "## ##\n" + "# # #\n"
            + "#   #\n" + "#   #";

    /**
     * The constant names must stay the single upper-case letters listed in Banner's file-name
     * array, since those names are the lookup keys.
     */
    public static final String N = "##  #\n" + "##  #\n" + "# # #\n"
            + "#  ##\n" + "#  ##";

    public static final String O = " ### \n" + "#   #\n" + "#   #\n"
            + "#   #\n" + " ### ";

    public static final String P = "#### \n" + "#   #\n" + "#### \n"
            + "#    \n" + "#    ";

    public static final String Q = " ### \n" + "#   #\n" + "#   #\n"
            + "#  ##\n" + " ## #";

    public static final String R = "#### \n" + "#   #\n" + "#### \n"
            + "#  # \n" + "#   #";

    public static final String S = " ### \n" + "#    \n" + "#### \n"
            + "    #\n" + "#### ";

    public static final String T = "#####\n" + "  #  \n" + "  #  \n"
            + "  #  \n" + "  #  ";

    public static final String U = "#   #\n" + "#   #\n" + "#   #\n"
            + "#   #\n" + " ### ";

    public static final String V = "#   #\n" + "#   #\n" + "#   #\n"
            + " # # \n" + "  #  ";

    public static final String W = "#   #\n" + "#   #\n" + "# # #\n"
            + "# # #\n" + " ### ";

    public static final String X = "#   #\n" + " # # \n" + "  #  \n"
            + " # # \n" + "#   #";

    public static final String Y = "#   #\n" + " # # \n" + "  #  \n"
            + "  #  \n" + "  #  ";

    public static final String Z = " ####\n" + "   # \n" + "  #  \n"
            + " #   \n" + "#### ";
}
