package com.zenterel.keyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * Common nonstandard spellings of Indonesian words, mapped to the standard
 * spelling.
 */
final class IndonesianTypos {

    private static final Map<String, String> MAP = new HashMap<>();

    static {
        String[] pairs = {
                "apotik", "apotek",        // pharmacy
                "atlit", "atlet",          // athlete
                "aktifitas", "aktivitas",  // activity
                "analisa", "analisis",     // analysis
                "nasehat", "nasihat",      // advice
                "resiko", "risiko",        // risk
                "ijin", "izin",            // permission
                "sekedar", "sekadar",      // merely
                "kwalitas", "kualitas",    // quality
                "karir", "karier",         // career
                "kreatifitas", "kreativitas", // creativity
                "hipotesa", "hipotesis",   // hypothesis
        };
        // Steps by two, pairing each misspelling with the entry after it. The i + 1 bound skips an
        // unpaired last element.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            MAP.put(pairs[i], pairs[i + 1]);
        }
    }

    private IndonesianTypos() {
    }

    /** The standard spelling for this misspelling, or null if it is not a known one. */
    static String get(String token) {
        // Lookup is exact and case-sensitive: "resiko" maps to "risiko", but "Resiko" returns
        // null.
        return MAP.get(token);
    }

    /** Every mapped misspelling. */
    static Map<String, String> all() {
        // Returns the map itself, so any change made through it affects later get() calls.
        return MAP;
    }
}
