/*
 * Renders a word as a five-row block of '#' characters. The static initializer reads the glyph for
 * each letter A to Z from the BannerLetters constants by reflection, and print then lays the
 * glyphs side by side, one output row at a time. Only letters, after upper-casing, and spaces are
 * accepted.
 */
package com.dalvaza.enovia.api.rest.server.banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Banner {
    private static final String BANNER_LETTERS_CLASS_NAME = "BannerLetters";
    private static final String[] LETTERS_FILE_NAMES = {"A.txt", "B.txt",
            "C.txt", "D.txt", "E.txt", "F.txt", "G.txt", "H.txt", "I.txt",
            "J.txt", "K.txt", "L.txt", "M.txt", "N.txt", "O.txt", "P.txt",
            "Q.txt", "R.txt", "S.txt", "T.txt", "U.txt", "V.txt", "W.txt",
            "X.txt", "Y.txt", "Z.txt"};

    private static final Map<String, String> LETTERS = new HashMap<String, String>();

    private static final String CHAR_SPACE = " \n \n \n \n \n";
    /**
     * A space in the word becomes this five-column blank block, with no extra gap after it, while
     * each letter is followed by the one-column CHAR_SPACE gap.
     */
    private static final String WHITE_SPACE = "     \n     \n     \n     \n     \n";

    static {
        for (String file : LETTERS_FILE_NAMES) {
            try {
                String id = file.replaceAll("\\.txt", "");
                // Reads the public static field whose name is exactly the stripped file name, with
                // a null target, so renaming a BannerLetters constant breaks loading.
                LETTERS.put(
                        id,
                        (String) Class
                                .forName(
                                        Banner.class.getPackage().getName()
                                                + "."
                                                + BANNER_LETTERS_CLASS_NAME)
                                .getField(id).get(null));
            } catch (Exception e) {
                // A single missing field fails the whole class initialization, so Banner becomes
                // unusable rather than lacking one letter.
                throw new IllegalStateException("Failed to load letter '"
                        + file + "'", e);
            }
        }
    }

    private Banner() {
    }

    public static final String print(String word) {
        List<String> lines = new ArrayList<String>();
        for (char ch : word.toUpperCase().toCharArray()) {
            if (ch == ' ') {
                lines.add(WHITE_SPACE);
            } else {
                // Digits, punctuation and other characters throw here, before any output is built;
                // a null word throws NullPointerException at toUpperCase.
                if (!LETTERS.containsKey("" + ch)) {
                    throw new IllegalArgumentException("Unsupported  char '" + ch
                            + "'");
                }
                lines.add(LETTERS.get("" + ch));
                lines.add(CHAR_SPACE);
            }
        }

        StringBuilder builder = new StringBuilder();
        // Five passes, one per glyph row. For "AB", row 0 is "  #  " + " " + "#### " + " ". An
        // empty word yields five bare newlines.
        for (int i = 0; i < 5; i++) {
            for (String line : lines) {
                builder.append(getLineAt(line, i));
            }
            builder.append("\n");
        }
        return builder.toString();
    }

    private static String getLineAt(String line, int i) {
        // split drops trailing empty strings, so the gap block's final newline still leaves
        // exactly five rows; a block with fewer than i+1 rows throws IllegalStateException.
        String[] lines = line.split("\n");
        if (lines.length <= i) {
            throw new IllegalStateException("Cannot get line " + i
                    + " in text '" + line);
        }
        return lines[i];
    }
}
