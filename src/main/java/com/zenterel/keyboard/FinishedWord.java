package com.zenterel.keyboard;

/**
 * A bare list of punctuation marks that end words. A URL or email address is a single long token
 * where none of its marks should be read as a word end.
 */
final class FinishedWord {

    /**
     * Word-ending marks, including several non-Latin ones. Only some of them count as
     * sentence-final in endsSentence; the commas and semicolon here end a word but not a sentence.
     */
    private static final String MARKS = ".,!?؟،؛۔।";

    private FinishedWord() {
    }

    static boolean isMark(char c) {
        return MARKS.indexOf(c) >= 0;
    }

    /** The bare word a finished token exposes, or null when the token is not a word worth measuring. */
    static String wordOf(String typed) {
        // Under two characters there is no room for both a letter and a trailing mark.
        if (typed == null || typed.length() < 2 || typed.indexOf('@') >= 0
                || typed.contains("://") || typed.startsWith("www.")) {
            return null;
        }
        int end = typed.length();
        // Strips every trailing mark, so "wow?!" stops at end 3 and yields "wow".
        while (end > 0 && isMark(typed.charAt(end - 1))) {
            end--;
        }
        // Only a token ending in a letter followed by at least one trailing mark counts as finished.
        if (end == typed.length() || end == 0 || !Character.isLetter(typed.charAt(end - 1))) {
            return null;
        }
        return typed.substring(0, end);
    }

    /**
     * Whether a finished token ends with a sentence-final mark. Returns false for a token that does
     * not expose a word at all, so a bare "?" or a URL does not count as a sentence end.
     */
    static boolean endsSentence(String typed) {
        if (wordOf(typed) == null) {
            return false;
        }
        // Only the final character decides: "ok!," ends in a comma and is not a sentence end.
        char last = typed.charAt(typed.length() - 1);
        return last == '.' || last == '!' || last == '?' || last == '؟' || last == '۔' || last == '।';
    }
}
