package com.zenterel.keyboard;

/**
 * Rewrites the roman buffer of a phonetic Bangla composition before
 * {@link BanglaPhoneticEngine#transliterate} reads it.
 */
final class PhoneticCorrections {
    private PhoneticCorrections() {}

    /**
     * Every key the composer takes (ASCII letters, digits and its punctuation keys) is an engine
     * key or falls back to one, so the buffer goes through as typed, case and backslash runs
     * included.
     */
    static String correct(String roman) {
        return roman;
    }
}
