/*
 * Turns arbitrary text into a lower-case file name made of letters, digits and underscores,
 * optionally keeping path separators as '/'.
 */
package com.landetia.gis.geoserver.rest.util;

import java.io.File;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Every character that is not a letter, a digit or an allowed separator becomes '_'. The
     * result is then lower-cased, and one left-to-right pass replaces "__" with "_". For example,
     * " My File (v2).TXT " becomes My_File__v2__TXT and then my_file_v2_txt, while a run of three
     * underscores shrinks only to two. Empty or all-blank input throws.
     */
    public static String createSafeFileName(String input, boolean isPathSeparatorOk) {
        if (null == input) {
            throw new IllegalArgumentException("missing input");
        }
        String workInput = input.trim();
        StringBuilder builder = new StringBuilder();
        for (int ctr = 0; ctr < workInput.length(); ++ctr) {
            char item = workInput.charAt(ctr);
            if (Character.isLetterOrDigit(item)) {
                builder.append(item);
            } else if (isPathSeparatorOk && (File.separatorChar == item || '/' == item)) {
                builder.append('/');
            } else {
                builder.append('_');
            }
        }

        if (1 > builder.length()) {
            throw new IllegalArgumentException("invalid input");
        }

        return builder.toString().toLowerCase().replace("__", "_");
    }

}
