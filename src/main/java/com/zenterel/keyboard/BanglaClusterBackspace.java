/*
 * Computes how many chars one backspace should remove from the end of text so that a whole Bengali
 * syllable or hasanta-joined conjunct goes at once. A trailing run of vowel signs and joiners,
 * then nukta or joiners, then one base consonant form the last syllable. The second loop then
 * extends back over each consonant joined by a hasanta. Non-Bengali text loses one code point, and
 * each count is capped at MAX_DELETE.
 */
package com.zenterel.keyboard;

public final class BanglaClusterBackspace {
    private static final char HASANTA = 0x09CD;
    private static final char NUKTA = 0x09BC;
    private static final char ZWNJ = 0x200C;
    private static final char ZWJ = 0x200D;
    /**
     * Upper bound on the count, so a long chain of marks or joiners never deletes more than 16
     * chars.
     */
    private static final int MAX_DELETE = 16;

    private BanglaClusterBackspace() {
    }

    public static int deleteLength(CharSequence text) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        int index = text.length() - 1;
        char last = text.charAt(index);
        // Outside the Bengali block one code point goes, so an emoji stored as a surrogate pair
        // returns 2.
        if (!isBengali(last)) {
            return codePointLengthAt(text, index);
        }
        int length = 0;
        if (isMark(last)) {
            while (index >= 0 && length < MAX_DELETE && isTrailingMark(text.charAt(index))) {
                length++;
                index--;
            }
            while (index >= 0 && length < MAX_DELETE && isConsonantAttachment(text.charAt(index))) {
                length++;
                index--;
            }
            if (index >= 0 && length < MAX_DELETE && isBaseLetter(text.charAt(index))) {
                length++;
                index--;
            } else {
                // When no base letter precedes the marks, only the marks are counted.
                return length;
            }
        } else if (isBaseLetter(last)) {
            length++;
            index--;
        } else {
            // Other Bengali chars, such as digits, are removed singly.
            return 1;
        }

        // Keep deleting consonants joined to the cluster by a hasanta (with
        // optional ZWJ/ZWNJ), so a whole conjunct goes at once, but never
        // through an unrelated consonant.
        while (length < MAX_DELETE) {
            // For example, U+0995 U+09CD U+09B7 U+09BF: the sign counts 1, U+09B7 2, the hasanta
            // 3, U+0995 4; no hasanta precedes it, so 4 is returned.
            while (index >= 0 && length < MAX_DELETE && isJoiner(text.charAt(index))) {
                length++;
                index--;
            }
            if (index < 0 || length >= MAX_DELETE || text.charAt(index) != HASANTA) {
                return length;
            }
            length++;
            index--;
            while (index >= 0 && length < MAX_DELETE && isConsonantAttachment(text.charAt(index))) {
                length++;
                index--;
            }
            if (index >= 0 && length < MAX_DELETE && isBaseLetter(text.charAt(index))) {
                length++;
                index--;
            } else {
                // A hasanta with no consonant before it is counted, but the walk stops there.
                return length;
            }
        }
        return length;
    }

    private static int codePointLengthAt(CharSequence text, int end) {
        if (end > 0 && Character.isLowSurrogate(text.charAt(end))
                && Character.isHighSurrogate(text.charAt(end - 1))) {
            return 2;
        }
        return 1;
    }

    private static boolean isTrailingMark(char ch) {
        return isMark(ch) || isJoiner(ch);
    }

    private static boolean isConsonantAttachment(char ch) {
        return ch == NUKTA || isJoiner(ch);
    }

    private static boolean isBaseLetter(char ch) {
        return (ch >= 0x0985 && ch <= 0x09B9)
                || ch == 0x09CE || ch == 0x09DC || ch == 0x09DD || ch == 0x09DF;
    }

    private static boolean isBengali(char ch) {
        return ch >= 0x0980 && ch <= 0x09FF;
    }

    private static boolean isJoiner(char ch) {
        return ch == ZWJ || ch == ZWNJ;
    }

    private static boolean isMark(char ch) {
        return (ch >= 0x09BE && ch <= 0x09CD) || ch == 0x09D7 || ch == NUKTA;
    }
}
