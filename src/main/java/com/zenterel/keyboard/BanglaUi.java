/*
 * Looks up Bangla text for fixed English UI strings through one static map that is filled once
 * when the class loads and only read afterwards. Callers pass the English text to get, which
 * returns the stored translation or, if there is none, the argument itself. A separate static
 * array holds eight Bangla category labels, and get does not consult it.
 */
package com.zenterel.keyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * Bangla translations for fixed keyboard UI strings. Matches on the EXACT
 * English text and falls back to the English string when no translation
 * exists.
 */
final class BanglaUi {
    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private BanglaUi() {}

    /**
     * Keys are English source strings and values are their translations. Entries are added only in
     * the static block below, so every later read sees the same fixed set.
     */
    private static final Map<String, String> TEXT = new HashMap<>();
    static {
        // A key must match the caller's text character for character, including case, punctuation,
        // escaped symbols and surrounding spaces. Any difference makes get return the English
        // unchanged.
        TEXT.put("Screenshot copied \u2014 paste it here", "\u09b8\u09cd\u0995\u09cd\u09b0\u09bf\u09a8\u09b6\u099f \u0995\u09aa\u09bf \u09b9\u09af\u09bc\u09c7\u099b\u09c7 \u2014 \u098f\u0996\u09be\u09a8\u09c7 \u09aa\u09c7\u09b8\u09cd\u099f \u0995\u09b0\u09c1\u09a8");
        TEXT.put("Delete", "\u09ae\u09c1\u099b\u09c1\u09a8");
        TEXT.put("Screenshot", "\u09b8\u09cd\u0995\u09cd\u09b0\u09bf\u09a8\u09b6\u099f");
        // This key contains a newline. The two-line message is translated only when it is passed
        // as one string with that newline, and looking up either line alone finds nothing.
        TEXT.put("Incognito mode is on\nClipboard is hidden and nothing new is being saved", "\u0987\u09a8\u0995\u0997\u09a8\u09bf\u099f\u09cb \u09ae\u09cb\u09a1 \u099a\u09be\u09b2\u09c1 \u0986\u099b\u09c7\n\u0995\u09cd\u09b2\u09bf\u09aa\u09ac\u09cb\u09b0\u09cd\u09a1 \u09b2\u09c1\u0995\u09be\u09a8\u09cb \u0986\u099b\u09c7 \u098f\u09ac\u0982 \u09a8\u09a4\u09c1\u09a8 \u0995\u09bf\u099b\u09c1 \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09a3 \u0995\u09b0\u09be \u09b9\u099a\u09cd\u099b\u09c7 \u09a8\u09be");
        TEXT.put("Nothing copied yet", "\u098f\u0996\u09a8\u0993 \u0995\u09bf\u099b\u09c1 \u0995\u09aa\u09bf \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09a8\u09bf");
        TEXT.put("Unpin", "\u0986\u09a8\u09aa\u09bf\u09a8 \u0995\u09b0\u09c1\u09a8");
        // Matching is by whole string, not by substring, so Pin and Unpin are separate keys and
        // neither is found inside a longer label.
        TEXT.put("Pin", "\u09aa\u09bf\u09a8 \u0995\u09b0\u09c1\u09a8");
        TEXT.put("Expand", "\u09aa\u09cd\u09b0\u09b8\u09be\u09b0\u09bf\u09a4 \u0995\u09b0\u09c1\u09a8");
        TEXT.put("Collapse", "\u09b8\u0982\u0995\u09c1\u099a\u09bf\u09a4 \u0995\u09b0\u09c1\u09a8");

        TEXT.put("Powered by KLIPY", "KLIPY \u09a6\u09cd\u09ac\u09be\u09b0\u09be \u099a\u09be\u09b2\u09bf\u09a4");
        TEXT.put("Search KLIPY...", "KLIPY-\u09a4\u09c7 \u0996\u09c1\u0981\u099c\u09c1\u09a8...");
        TEXT.put("Undo", "\u09aa\u09c2\u09b0\u09cd\u09ac\u09be\u09ac\u09b8\u09cd\u09a5\u09be\u09af\u09bc \u09ab\u09bf\u09b0\u09c1\u09a8");
        TEXT.put("No recent emojis yet", "\u098f\u0996\u09a8\u0993 \u0995\u09cb\u09a8\u09cb \u09b8\u09be\u09ae\u09cd\u09aa\u09cd\u09b0\u09a4\u09bf\u0995 \u0987\u09ae\u09cb\u099c\u09bf \u09a8\u09c7\u0987");
        // The leading spaces and bullet are part of the key. The translated value starts with the
        // same prefix, so the text keeps its indentation.
        TEXT.put("  \u2022  Long-press any emoji to delete it", "  \u2022  \u09af\u09c7\u0995\u09cb\u09a8\u09cb \u0987\u09ae\u09cb\u099c\u09bf \u09ae\u09c1\u099b\u09a4\u09c7 \u09a6\u09c0\u09b0\u09cd\u0998\u0995\u09cd\u09b7\u09a3 \u099a\u09be\u09aa\u09c1\u09a8");
        TEXT.put("  \u2022  Long-press any GIF to delete it", "  \u2022  \u09af\u09c7\u0995\u09cb\u09a8\u09cb GIF \u09ae\u09c1\u099b\u09a4\u09c7 \u09a6\u09c0\u09b0\u09cd\u0998\u0995\u09cd\u09b7\u09a3 \u099a\u09be\u09aa\u09c1\u09a8");
        TEXT.put("Loading...", "\u09b2\u09cb\u09a1 \u09b9\u099a\u09cd\u099b\u09c7...");
        // This key ends with a colon and a space. Only that exact prefix matches, so looking up
        // "Couldn't load: timeout" returns the English unchanged.
        TEXT.put("Couldn't load: ", "\u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf: ");
        TEXT.put("No results", "\u0995\u09cb\u09a8\u09cb \u09ab\u09b2\u09be\u09ab\u09b2 \u09a8\u09c7\u0987");

        TEXT.put("Recently used", "\u09b8\u09ae\u09cd\u09aa\u09cd\u09b0\u09a4\u09bf \u09ac\u09cd\u09af\u09ac\u09b9\u09c3\u09a4");
        TEXT.put("Search results", "\u0985\u09a8\u09c1\u09b8\u09a8\u09cd\u09a7\u09be\u09a8\u09c7\u09b0 \u09ab\u09b2\u09be\u09ab\u09b2");
        TEXT.put("Trending now", "\u098f\u0996\u09a8 \u099f\u09cd\u09b0\u09c7\u09a8\u09cd\u09a1\u09bf\u0982");

        TEXT.put("This app doesn't allow sending GIFs here", "\u098f\u0987 \u0985\u09cd\u09af\u09be\u09aa \u098f\u0996\u09be\u09a8\u09c7 GIF \u09aa\u09be\u09a0\u09be\u09a8\u09cb\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a6\u09c7\u09af\u09bc \u09a8\u09be");
        TEXT.put("This app doesn't allow sending screenshots here", "\u098f\u0987 \u0985\u09cd\u09af\u09be\u09aa \u098f\u0996\u09be\u09a8\u09c7 \u09b8\u09cd\u0995\u09cd\u09b0\u09bf\u09a8\u09b6\u099f \u09aa\u09be\u09a0\u09be\u09a8\u09cb\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a6\u09c7\u09af\u09bc \u09a8\u09be");
        TEXT.put("Couldn't load GIF", "GIF \u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf");

        TEXT.put("Microphone permission is needed", "\u09ae\u09be\u0987\u0995\u09cd\u09b0\u09cb\u09ab\u09cb\u09a8\u09c7\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09aa\u09cd\u09b0\u09af\u09bc\u09cb\u099c\u09a8");
        TEXT.put("No internet connection for voice typing", "\u09ad\u09af\u09bc\u09c7\u09b8 \u099f\u09be\u0987\u09aa\u09bf\u0982\u09af\u09bc\u09c7\u09b0 \u099c\u09a8\u09cd\u09af \u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u09b8\u0982\u09af\u09cb\u0997 \u09a8\u09c7\u0987");
        TEXT.put("Voice typing failed", "\u09ad\u09af\u09bc\u09c7\u09b8 \u099f\u09be\u0987\u09aa\u09bf\u0982 \u09ac\u09cd\u09af\u09b0\u09cd\u09a5 \u09b9\u09af\u09bc\u09c7\u099b\u09c7");
        TEXT.put("Voice typing isn't available on this device", "\u098f\u0987 \u09a1\u09bf\u09ad\u09be\u0987\u09b8\u09c7 \u09ad\u09af\u09bc\u09c7\u09b8 \u099f\u09be\u0987\u09aa\u09bf\u0982 \u0989\u09aa\u09b2\u09ac\u09cd\u09a7 \u09a8\u09af\u09bc");
        TEXT.put("GIF copied \u2014 paste it here", "GIF \u0995\u09aa\u09bf \u09b9\u09af\u09bc\u09c7\u099b\u09c7 \u2014 \u098f\u0996\u09be\u09a8\u09c7 \u09aa\u09c7\u09b8\u09cd\u099f \u0995\u09b0\u09c1\u09a8");
    }

    /** Bangla if available; otherwise the original English. */
    static String get(String english) {
        // containsKey is checked before get, so any unknown string, including null, comes back as
        // it was passed. For example, get("Settings") returns "Settings" and get(null) returns
        // null.
        if (TEXT.containsKey(english)) return TEXT.get(english);
        return english;
    }

    // Emoji category names in Bangla.
    static final String[] EMOJI_CATEGORIES = {
        "\u09b8\u09ae\u09cd\u09aa\u09cd\u09b0\u09a4\u09bf \u09ac\u09cd\u09af\u09ac\u09b9\u09c3\u09a4",
        "\u09ae\u09c1\u0996 \u0993 \u0985\u09a8\u09c1\u09ad\u09c2\u09a4\u09bf",
        "\u09ae\u09be\u09a8\u09c1\u09b7 \u0993 \u09b6\u09b0\u09c0\u09b0",
        "\u09aa\u09cd\u09b0\u0995\u09c3\u09a4\u09bf, \u0985\u09a8\u09c1\u09b7\u09cd\u09a0\u09be\u09a8 \u0993 \u0987\u09b8\u09b2\u09be\u09ae\u09bf\u0995",
        "\u09aa\u09cd\u09b0\u09be\u09a3\u09c0",
        "\u0996\u09be\u09ac\u09be\u09b0 \u0993 \u09aa\u09be\u09a8\u09c0\u09af\u09bc",
        "\u09ad\u09cd\u09b0\u09ae\u09a3 \u0993 \u09b8\u09cd\u09a5\u09be\u09a8",
        "\u099a\u09bf\u09b9\u09cd\u09a8 \u0993 \u09aa\u09a4\u09be\u0995\u09be"
    };
}
