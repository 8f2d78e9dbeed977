/*
 * Turns the keyboard's English UI strings into Hindi by exact lookup in a fixed table filled once
 * at class load, and supplies Hindi emoji category names. Callers pass the English text itself as
 * the key, so get can wrap any UI string without a separate set of identifiers.
 */
package com.zenterel.keyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * All UI text for the Hindi keyboard, in Devanagari.
 */
final class HindiUi {

    /** English key -> Hindi. A key with no entry here is shown as it is. */
    private static final Map<String, String> TEXT = new HashMap<>();

    static {
        // Keys are compared character for character, so the em dash and spacing here must match
        // the English text passed in exactly.
        TEXT.put("Screenshot copied — paste it here",
                "स्क्रीनशॉट कॉपी हो गया — यहाँ पेस्ट करें");
        TEXT.put("Delete", "हटाएँ");
        TEXT.put("Screenshot", "स्क्रीनशॉट");

        // Clipboard panel
        TEXT.put("Incognito mode is on\nClipboard is hidden and nothing new is being saved",
                "इनकॉग्निटो मोड चालू है\nक्लिपबोर्ड छिपा है और कुछ नया सहेजा नहीं जा रहा");
        TEXT.put("Nothing copied yet", "अभी तक कुछ कॉपी नहीं किया");
        TEXT.put("Unpin", "अनपिन करें");
        TEXT.put("Pin", "पिन करें");
        TEXT.put("Expand", "विस्तार करें");
        TEXT.put("Collapse", "छोटा करें");

        // GIF picker
        TEXT.put("Powered by KLIPY", "KLIPY द्वारा संचालित");
        // The brand name is kept in Latin letters inside the Devanagari text, as in the line
        // above.
        TEXT.put("Search KLIPY...", "KLIPY में खोजें...");
        TEXT.put("Undo", "पूर्ववत करें");

        // Emoji and GIF hints
        TEXT.put("No recent emojis yet", "अभी तक कोई हाल का इमोजी नहीं");
        // The leading spaces and bullet are part of both key and value, so the hint keeps its
        // indent when joined to other text.
        TEXT.put("  •  Long-press any emoji to delete it",
                "  •  किसी भी इमोजी को हटाने के लिए देर तक दबाएँ");
        TEXT.put("  •  Long-press any GIF to delete it",
                "  •  किसी भी GIF को हटाने के लिए देर तक दबाएँ");

        TEXT.put("Loading...", "लोड हो रहा है...");
        // Both strings end in a space after the colon so text appended after them stays separated.
        TEXT.put("Couldn't load: ", "लोड नहीं हो सका: ");
        TEXT.put("No results", "कोई परिणाम नहीं");
        // Identical to the first entry of EMOJI_CATEGORIES; keep the two in step if either
        // changes.
        TEXT.put("Recently used", "हाल में उपयोग किए गए");
        TEXT.put("Search results", "खोज परिणाम");
        TEXT.put("Trending now", "अभी ट्रेंडिंग");

        // Error toasts
        TEXT.put("This app doesn't allow sending GIFs here",
                "यह ऐप यहाँ GIF भेजने की अनुमति नहीं देता");
        TEXT.put("This app doesn't allow sending screenshots here",
                "यह ऐप यहाँ स्क्रीनशॉट भेजने की अनुमति नहीं देता");
        TEXT.put("Couldn't load GIF", "GIF लोड नहीं हो सका");
        TEXT.put("Microphone permission is needed",
                "माइक्रोफ़ोन की अनुमति चाहिए");
        TEXT.put("No internet connection for voice typing",
                "वॉइस टाइपिंग के लिए इंटरनेट कनेक्शन नहीं है");
        TEXT.put("Voice typing failed",
                "वॉइस टाइपिंग नहीं हो सकी");
        TEXT.put("Voice typing isn't available on this device",
                "इस डिवाइस पर वॉइस टाइपिंग उपलब्ध नहीं है");
        TEXT.put("GIF copied — paste it here",
                "GIF कॉपी हो गया — यहाँ पेस्ट करें");
    }

    private HindiUi() {
    }

    /**
     * For example, get("Undo") returns "पूर्ववत करें"; a null argument finds no entry and returns
     * null.
     */
    static String get(String english) {
        String hindi = TEXT.get(english);
        return hindi != null ? hindi : english;
    }

    /**
     * Names of the emoji categories.
     */
    static final String[] EMOJI_CATEGORIES = {
            "हाल में उपयोग किए गए",
            "चेहरे और भाव",
            "लोग और शरीर",
            "प्रकृति, आयोजन और इस्लामी",
            "जानवर",
            "खाना और पेय",
            "यात्रा और स्थान",
            "चिह्न और झंडे",
    };
}
