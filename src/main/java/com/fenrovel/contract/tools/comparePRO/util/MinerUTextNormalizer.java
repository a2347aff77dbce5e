/*
 * Turns markdown-flavoured provider text into plain text by removing emphasis markers and escape
 * backslashes. Three regex passes keep only the inner text of each emphasis run, each pass working
 * on the previous result. A final character scan then removes the backslash in front of escapable
 * ASCII punctuation.
 */
package com.fenrovel.contract.tools.comparePRO.util;

import java.util.regex.Pattern;

public final class MinerUTextNormalizer {

    private static final String MARKDOWN_ESCAPABLE_ASCII = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
    /**
     * Each pattern's lookbehind leaves a run alone if a backslash stands right before it, and its
     * inner text may not cross a line break.
     */
    private static final Pattern UNDERLINED_ITALIC = Pattern.compile("(?<!\\\\)__\\*([^*\\r\\n]+?)\\*__");
    private static final Pattern BOLD_ITALIC = Pattern.compile("(?<!\\\\)\\*\\*_([^_\\r\\n]+?)_\\*\\*");
    private static final Pattern BOLD = Pattern.compile("(?<!\\\\)\\*\\*([^*\\r\\n]+?)\\*\\*");

    private MinerUTextNormalizer() {
    }

    public static String normalizeProviderText(String text) {
        // Null and empty input are returned unchanged.
        if (text == null || text.isEmpty()) {
            return text;
        }
        String normalized = UNDERLINED_ITALIC.matcher(text).replaceAll("$1");
        // Bold-italic must run before plain bold: BOLD would also match "**_x_**" and leave "_x_",
        // while this order yields "x".
        normalized = BOLD_ITALIC.matcher(normalized).replaceAll("$1");
        normalized = BOLD.matcher(normalized).replaceAll("$1");
        StringBuilder plain = new StringBuilder(normalized.length());
        // Drop the markdown escape backslash in front of escapable ASCII punctuation
        for (int i = 0; i < normalized.length(); i++) {
            char current = normalized.charAt(i);
            char escaped;
            // A backslash followed by another backslash is copied as is, so only a single
            // backslash before punctuation is dropped, e.g. "\#" becomes "#".
            if (current == '\\' && i + 1 < normalized.length()
                    && (escaped = normalized.charAt(i + 1)) != '\\'
                    && MARKDOWN_ESCAPABLE_ASCII.indexOf(escaped) >= 0) {
                plain.append(escaped);
                // Skips the punctuation character that was just appended.
                i++;
            } else {
                plain.append(current);
            }
        }
        return plain.toString();
    }
}
