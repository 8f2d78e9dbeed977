package com.zenterel.keyboard;

/**
 * Capitalises the first letter of a suggestion to match the user's typed case: The → Their.
 */
final class SuggestionCase {

    private SuggestionCase() {}

    /**
     * Returns {@code suggestion} with its initial letter title-cased when the typed
     * text starts with an upper-case letter, or when nothing is typed and
     * {@code isTitleWhenEmpty} is set.
     */
    static String apply(String suggestion, String typed, boolean isTitleWhenEmpty) {
        if (suggestion == null || suggestion.isEmpty()) return suggestion;
        // Never touch emails or URLs.
        if (suggestion.indexOf('@') >= 0 || suggestion.contains("://") || suggestion.startsWith("www.")) {
            return suggestion;
        }
        // Uses a code point so a surrogate-pair letter is handled whole. len below uses its char
        // count.
        int cp0 = suggestion.codePointAt(0);
        // Digits, symbols and letters already capitalised come back unchanged.
        if (!Character.isLowerCase(cp0)) return suggestion;

        boolean wantTitle;
        if (typed == null || typed.isEmpty()) {
            wantTitle = isTitleWhenEmpty;
        } else {
            // Only typed's first code point matters: "The" asks for title case, "tHE" does not.
            wantTitle = Character.isUpperCase(typed.codePointAt(0));
        }
        if (!wantTitle) return suggestion;

        int len = Character.charCount(cp0);
        // Title case rather than upper case, so digraph code points take their title form.
        char[] chars = Character.toChars(Character.toTitleCase(cp0));
        return new String(chars) + suggestion.substring(len);
    }
}
