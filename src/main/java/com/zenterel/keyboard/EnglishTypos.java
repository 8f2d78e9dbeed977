package com.zenterel.keyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * Common English typos, mapped to the intended word. Keys are lowercase ASCII, as typed.
 */
final class EnglishTypos {

    private static final Map<String, String> MAP = new HashMap<>();

    static {
        String[] pairs = {
                "wnat", "want",
                "knwo", "know",
                "konw", "know",
                "thign", "thing",
                "liek", "like",
                "mroe", "more",
                "soem", "some",
                "wehn", "when",
                "tehy", "they",
                "whta", "what",
                "goign", "going",
                "peopel", "people",
        };
        // Steps by two, pairing each typo with the entry after it.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            MAP.put(pairs[i], pairs[i + 1]);
        }
    }

    private EnglishTypos() {
    }

    /** Every mapped typo. */
    static Map<String, String> all() {
        return MAP;
    }
}
