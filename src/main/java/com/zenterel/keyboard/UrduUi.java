/*
 * Supplies fixed Urdu text for the keyboard UI: an array of emoji category titles addressed by
 * position, and a map from English UI strings to Urdu. Callers pass the exact English string to
 * get. It returns the Urdu entry, or the same English text when no entry exists, so an
 * untranslated string still shows rather than becoming null. The map is filled once in the static
 * initializer and only read afterwards.
 */
package com.zenterel.keyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * Urdu translations for fixed UI strings, keyed by their English text.
 */
final class UrduUi {

    /**
     * Not instantiable; all access goes through the static array and get.
     */
    private UrduUi() {}

    /** Emoji category titles in Urdu. */
    static final String[] EMOJI_CATEGORIES = {
            "\u062d\u0627\u0644 \u06c1\u06cc \u0645\u06cc\u06ba \u0627\u0633\u062a\u0639\u0645\u0627\u0644 \u0634\u062f\u06c1",
            "\u0686\u06c1\u0631\u06d2 \u0627\u0648\u0631 \u062c\u0630\u0628\u0627\u062a",
            "\u0644\u0648\u06af \u0627\u0648\u0631 \u062c\u0633\u0645",
            "\u0641\u0637\u0631\u062a\u060c \u062a\u0642\u0631\u06cc\u0628\u0627\u062a \u0627\u0648\u0631 \u0627\u0633\u0644\u0627\u0645\u06cc",
            "\u062c\u0627\u0646\u0648\u0631",
            "\u06a9\u06be\u0627\u0646\u0627 \u0627\u0648\u0631 \u0645\u0634\u0631\u0648\u0628\u0627\u062a",
            "\u0633\u0641\u0631 \u0627\u0648\u0631 \u0645\u0642\u0627\u0645\u0627\u062a",
            "\u0639\u0644\u0627\u0645\u0627\u062a \u0627\u0648\u0631 \u062c\u06be\u0646\u0688\u06d2",
    };

    /**
     * A plain HashMap filled during class initialisation. The JVM's class-init rules make the
     * finished map visible to every thread that later calls get, as long as nothing writes to it
     * afterwards.
     */
    private static final Map<String, String> TEXT = new HashMap<>();

    static {
        TEXT.put("Screenshot copied \u2014 paste it here",
                "\u0627\u0633\u06a9\u0631\u06cc\u0646 \u0634\u0627\u0679 \u06a9\u0627\u067e\u06cc \u06c1\u0648 \u06af\u06cc\u0627 \u2014 \u06cc\u06c1\u0627\u06ba \u067e\u06cc\u0633\u0679 \u06a9\u0631\u06cc\u06ba");
        TEXT.put("Delete", "\u062d\u0630\u0641 \u06a9\u0631\u06cc\u06ba");
        TEXT.put("Screenshot", "\u0627\u0633\u06a9\u0631\u06cc\u0646 \u0634\u0627\u0679");
        // This key contains a newline, and the value also carries a \n escape, so the text still
        // breaks into two lines when translated.
        TEXT.put("Incognito mode is on\nClipboard is hidden and nothing new is being saved",
                "\u0627\u0646\u06a9\u0648\u06af\u0646\u06cc\u0679\u0648 \u0645\u0648\u0688 \u0622\u0646 \u06c1\u06d2\n\u06a9\u0644\u067e \u0628\u0648\u0631\u0688 \u0686\u06be\u067e\u0627 \u06c1\u0648\u0627 \u06c1\u06d2 \u0627\u0648\u0631 \u06a9\u0686\u06be \u0646\u06cc\u0627 \u0645\u062d\u0641\u0648\u0638 \u0646\u06c1\u06cc\u06ba \u06c1\u0648 \u0631\u06c1\u0627");
        TEXT.put("Nothing copied yet",
                "\u0627\u0628\u06be\u06cc \u062a\u06a9 \u06a9\u0686\u06be \u06a9\u0627\u067e\u06cc \u0646\u06c1\u06cc\u06ba \u06c1\u0648\u0627");
        TEXT.put("Unpin", "\u0627\u0646 \u067e\u0646 \u06a9\u0631\u06cc\u06ba");
        TEXT.put("Pin", "\u067e\u0646 \u06a9\u0631\u06cc\u06ba");
        TEXT.put("Expand", "\u067e\u06be\u06cc\u0644\u0627\u0626\u06cc\u06ba");
        TEXT.put("Collapse", "\u0686\u06be\u0648\u0679\u0627 \u06a9\u0631\u06cc\u06ba");
        // The Latin-script name from the key is kept verbatim inside the value, so only the
        // surrounding words change.
        TEXT.put("Powered by KLIPY", "KLIPY \u06a9\u06d2 \u062a\u0639\u0627\u0648\u0646 \u0633\u06d2");
        TEXT.put("Search KLIPY...", "KLIPY \u0645\u06cc\u06ba \u062a\u0644\u0627\u0634 \u06a9\u0631\u06cc\u06ba...");
        TEXT.put("Undo", "\u0648\u0627\u067e\u0633 \u0644\u0627\u0626\u06cc\u06ba");
        TEXT.put("No recent emojis yet",
                "\u0627\u0628\u06be\u06cc \u062a\u06a9 \u06a9\u0648\u0626\u06cc \u062d\u0627\u0644\u06cc\u06c1 \u0627\u06cc\u0645\u0648\u062c\u06cc \u0646\u06c1\u06cc\u06ba");
        // The two leading spaces and the bullet are part of the key and are repeated in the value.
        // A caller that appends this to other text therefore gets the same spacing in both
        // languages.
        TEXT.put("  \u2022  Long-press any emoji to delete it",
                "  \u2022  \u06a9\u0633\u06cc \u0628\u06be\u06cc \u0627\u06cc\u0645\u0648\u062c\u06cc \u06a9\u0648 \u062d\u0630\u0641 \u06a9\u0631\u0646\u06d2 \u06a9\u06d2 \u0644\u06cc\u06d2 \u062f\u06cc\u0631 \u062a\u06a9 \u062f\u0628\u0627\u0626\u06cc\u06ba");
        TEXT.put("  \u2022  Long-press any GIF to delete it",
                "  \u2022  \u06a9\u0633\u06cc \u0628\u06be\u06cc GIF \u06a9\u0648 \u062d\u0630\u0641 \u06a9\u0631\u0646\u06d2 \u06a9\u06d2 \u0644\u06cc\u06d2 \u062f\u06cc\u0631 \u062a\u06a9 \u062f\u0628\u0627\u0626\u06cc\u06ba");
        TEXT.put("Loading...", "\u0644\u0648\u0688 \u06c1\u0648 \u0631\u06c1\u0627 \u06c1\u06d2...");
        // The trailing colon and space belong to both key and value, so text joined after either
        // result is spaced the same.
        TEXT.put("Couldn't load: ", "\u0644\u0648\u0688 \u0646\u06c1\u06cc\u06ba \u06c1\u0648 \u0633\u06a9\u0627: ");
        TEXT.put("No results", "\u06a9\u0648\u0626\u06cc \u0646\u062a\u06cc\u062c\u06c1 \u0646\u06c1\u06cc\u06ba");
        TEXT.put("Recently used",
                "\u062d\u0627\u0644 \u06c1\u06cc \u0645\u06cc\u06ba \u0627\u0633\u062a\u0639\u0645\u0627\u0644 \u0634\u062f\u06c1");
        TEXT.put("Search results", "\u062a\u0644\u0627\u0634 \u06a9\u06d2 \u0646\u062a\u0627\u0626\u062c");
        TEXT.put("Trending now", "\u0627\u0628\u06be\u06cc \u0645\u0642\u0628\u0648\u0644");
        TEXT.put("This app doesn't allow sending GIFs here",
                "\u06cc\u06c1 \u0627\u06cc\u067e \u06cc\u06c1\u0627\u06ba GIF \u0628\u06be\u06cc\u062c\u0646\u06d2 \u06a9\u06cc \u0627\u062c\u0627\u0632\u062a \u0646\u06c1\u06cc\u06ba \u062f\u06cc\u062a\u06cc");
        TEXT.put("This app doesn't allow sending screenshots here",
                "\u06cc\u06c1 \u0627\u06cc\u067e \u06cc\u06c1\u0627\u06ba \u0627\u0633\u06a9\u0631\u06cc\u0646 \u0634\u0627\u0679 \u0628\u06be\u06cc\u062c\u0646\u06d2 \u06a9\u06cc \u0627\u062c\u0627\u0632\u062a \u0646\u06c1\u06cc\u06ba \u062f\u06cc\u062a\u06cc");
        TEXT.put("Couldn't load GIF", "GIF \u0644\u0648\u0688 \u0646\u06c1\u06cc\u06ba \u06c1\u0648 \u0633\u06a9\u0627");
        TEXT.put("Microphone permission is needed",
                "\u0645\u0627\u0626\u06cc\u06a9\u0631\u0648\u0641\u0648\u0646 \u06a9\u06cc \u0627\u062c\u0627\u0632\u062a \u062f\u0631\u06a9\u0627\u0631 \u06c1\u06d2");
        TEXT.put("No internet connection for voice typing",
                "\u0648\u0627\u0626\u0633 \u0679\u0627\u0626\u067e\u0646\u06af \u06a9\u06d2 \u0644\u06cc\u06d2 \u0627\u0646\u0679\u0631\u0646\u06cc\u0679 \u06a9\u0646\u06a9\u0634\u0646 \u0646\u06c1\u06cc\u06ba \u06c1\u06d2");
        TEXT.put("Voice typing failed",
                "\u0648\u0627\u0626\u0633 \u0679\u0627\u0626\u067e\u0646\u06af \u0646\u06c1\u06cc\u06ba \u06c1\u0648 \u0633\u06a9\u06cc");
        TEXT.put("Voice typing isn't available on this device",
                "\u0627\u0633 \u0688\u06cc\u0648\u0627\u0626\u0633 \u067e\u0631 \u0648\u0627\u0626\u0633 \u0679\u0627\u0626\u067e\u0646\u06af \u062f\u0633\u062a\u06cc\u0627\u0628 \u0646\u06c1\u06cc\u06ba \u06c1\u06d2");
        TEXT.put("GIF copied \u2014 paste it here",
                "GIF \u06a9\u0627\u067e\u06cc \u06c1\u0648 \u06af\u06cc\u0627 \u2014 \u06cc\u06c1\u0627\u06ba \u067e\u06cc\u0633\u0679 \u06a9\u0631\u06cc\u06ba");
    }

    /**
     * Unknown strings come back unchanged: get("Settings") returns "Settings" because the map has
     * no such key. A null argument returns null, since HashMap accepts a null lookup and no null
     * key is stored.
     */
    static String get(String english) {
        String urdu = TEXT.get(english);
        return urdu != null ? urdu : english;
    }
}
