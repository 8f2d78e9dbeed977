package com.zenterel.keyboard;

/**
 * Helpers for the space that sits before a trailing '.' or ','.
 */
final class SpaceBeforePunct {

    private SpaceBeforePunct() {}

    static boolean isMark(String key) {
        return ".".equals(key) || ",".equals(key);
    }

    /**
     * True only when the field ends with "mark + one space" exactly (safe to delete trailing char).
     */
    static boolean canRemove(CharSequence beforeCursor, String mark) {
        // An empty mark is rejected because every string ends with "" + " ".
        if (beforeCursor == null || mark == null || mark.isEmpty()) return false;
        String tail = beforeCursor.toString();
        // "hi. " passes. "hi.  " fails here because it ends with two spaces, not ". ".
        if (!tail.endsWith(mark + " ")) return false;
        return !tail.endsWith(mark + "  ");
    }
}
