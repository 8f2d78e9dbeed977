/*
 * Splits a word in two at its last run of soft punctuation (comma, semicolon, colon, Arabic comma,
 * Arabic semicolon), but only when a letter sits on each side of the run. It returns null
 * otherwise.
 */
package com.zenterel.keyboard;

final class WordSplit {
    private WordSplit() {
    }

    static String[] splitAtSoftPunct(String word) {
        if (word == null || word.length() < 3) {
            return null;
        }
        if (word.indexOf('@') >= 0 || word.contains("://") || word.contains("www.")) {
            return null;
        }
        for (int idx = 0; idx < word.length(); idx++) {
            if (Character.isDigit(word.charAt(idx))) {
                return null;
            }
        }
        int soft = -1;
        for (int idx = word.length() - 1; idx >= 1; idx--) {
            if (isSoft(word.charAt(idx))) {
                soft = idx;
                break;
            }
        }
        if (soft < 1) {
            return null;
        }
        int start = soft;
        while (start > 0 && isSoft(word.charAt(start - 1))) {
            start--;
        }
        int after = soft + 1;
        if (start <= 0 || after >= word.length()) {
            return null;
        }
        if (!Character.isLetter(word.charAt(start - 1))
                || !Character.isLetter(word.charAt(after))) {
            return null;
        }
        return new String[] { word.substring(0, start), word.substring(after) };
    }

    private static boolean isSoft(char ch) {
        return ch == ',' || ch == ';' || ch == ':'
                || ch == '\u060c' || ch == '\u061b';
    }
}
