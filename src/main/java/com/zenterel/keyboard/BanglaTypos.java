/*
 * Lookup table from common Bangla misspellings to their corrected spellings, filled once by the
 * static initializer.
 */
package com.zenterel.keyboard;

import java.util.HashMap;
import java.util.Map;

final class BanglaTypos {
    private BanglaTypos() {
    }

    /**
     * Returns null when the token has no entry.
     */
    static String get(String token) {
        return MAP.get(token);
    }

    /**
     * Returns the backing map itself, so callers see its entries and can change them.
     */
    static Map<String, String> all() {
        return MAP;
    }

    private static final Map<String, String> MAP = new HashMap<>();

    static {
        String[] p = {
                "সহযোগীতা", "সহযোগিতা",
                "প্রতিযোগীতা", "প্রতিযোগিতা",
                "আকাংখা", "আকাঙ্ক্ষা",
                "পরিস্কার", "পরিষ্কার",
                "বিভিষিকা", "বিভীষিকা",
                "সমীচিন", "সমীচীন",
                "মন্ত্রীপরিষদ", "মন্ত্রিপরিষদ",
                "শারিরীক", "শারীরিক"
        };
        // The array holds alternating misspelling and correction entries.
        for (int i = 0; i + 1 < p.length; i += 2) {
            MAP.put(p[i], p[i + 1]);
        }
    }
}
