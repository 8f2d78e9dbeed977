/*
 * Builds two fixed sets of three key rows for a Bangla layout, one for the base layer and one for
 * the shift layer, and hands them out through rows. At class load buildRows runs once per layer.
 * It uses letterRow to pair each glyph array with a Latin hint string by index and attaches any
 * alternates that altsFor finds in ALT_EXTRA. The third row of each layer is framed by a shift key
 * and a backspace key, and all lists are cached as unmodifiable instances.
 */
package com.zenterel.keyboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BSTI Bangla keyboard layout. Each key shows the Latin QWERTY letter at its
 * position as a hint; some keys carry alternates.
 */
public final class BstiLayout {
    private BstiLayout() {}

    // ── Row 1 ─────────────────────────────────────────────────────────────────
    private static final String[] ROW1_BASE  = {"\u0999","\u09af","\u09a1","\u09aa","\u099f","\u099a","\u099c","\u09b9","\u0997","\u09dc"};
    private static final String[] ROW1_SHIFT = {"\u0982","\u09df","\u09a2","\u09ab","\u09a0","\u099b","\u099d","\u099e","\u0998","\u09dd"};
    /**
     * Glyph arrays and hint strings are paired by position, so each pair needs equal lengths: 10
     * here, 9 in row 2 and 7 in row 3. A shorter hint string makes letterRow throw in charAt.
     */
    private static final String   HINTS1_BASE  = "qwertyuiop";
    private static final String   HINTS1_SHIFT = "QWERTYUIOP";

    // ── Row 2 ─────────────────────────────────────────────────────────────────
    private static final String[] ROW2_BASE  = {"\u09c3","\u09c1","\u09bf","\u09be","\u09cd","\u09ac","\u0995","\u09a4","\u09a6"};
    private static final String[] ROW2_SHIFT = {"\u09b0\u09cd","\u09c2","\u09c0","\u0985","\u0981","\u09ad","\u0996","\u09a5","\u09a7"};
    private static final String   HINTS2_BASE  = "asdfghjkl";
    private static final String   HINTS2_SHIFT = "ASDFGHJKL";

    // ── Row 3 ─────────────────────────────────────────────────────────────────
    private static final String[] ROW3_BASE  = {"\u09cd\u09af","\u09cb","\u09c7","\u09b0","\u09a8","\u09b8","\u09ae"};
    private static final String[] ROW3_SHIFT = {"\u09cd\u09af","\u09cc","\u09c8","\u09b2","\u09a3","\u09b7","\u09b6"};
    private static final String   HINTS3_BASE  = "zxcvbnm";
    private static final String   HINTS3_SHIFT = "ZXCVBNM";

    // ── Alternates per key ────────────────────────────────────────────────────
    private static final Map<String, List<String>> ALT_EXTRA;
    static {
        // Alternates are keyed by the exact glyph string a key shows, so a glyph on several keys
        // gets the same list everywhere. The groups above this line cover base rows 2 and 3, and
        // the groups below cover shift rows 1, 2 and 3.
        Map<String, List<String>> alt = new HashMap<>();
        alt.put("\u09c3", alts("\u098b"));
        alt.put("\u09c1", alts("\u0989"));
        alt.put("\u09bf", alts("\u0987"));
        alt.put("\u09be", alts("\u0986"));
        alt.put("\u09a4", alts("\u09ce"));
        alt.put("\u09cb", alts("\u0993"));
        alt.put("\u09c7", alts("\u098f"));
        alt.put("\u09ae", alts("\u0983"));

        alt.put("\u0982", alts("\u0999\u09cd\u0995"));
        alt.put("\u09df", alts("\u099e\u09cd\u099d"));
        alt.put("\u099b", alts("\u099e\u09cd\u099b"));
        alt.put("\u099d", alts("\u099c\u09cd\u099e"));
        alt.put("\u099e", alts("\u099e\u09cd\u099c"));
        alt.put("\u0998", alts("\u0999\u09cd\u0997"));

        alt.put("\u09c2", alts("\u098a"));
        alt.put("\u09c0", alts("\u0988"));
        alt.put("\u0996", alts("\u0995\u09cd\u09b7"));

        alt.put("\u09cc", alts("\u0994"));
        alt.put("\u09c8", alts("\u0990"));
        alt.put("\u09b2", alts("\u09ac\u09bc\u09cd\u09af"));
        alt.put("\u09a3", alts("\u099e\u09cd\u099a"));
        alt.put("\u09b7", alts("\u09b7\u09cd\u09a3"));
        alt.put("\u09b6", alts("\u09b9\u09cd\u09ae"));

        // This assignment has to come before the BASE_ROWS and SHIFT_ROWS initializers below.
        // Static initializers run in source order, and buildRows reaches altsFor, which reads this
        // map.
        ALT_EXTRA = Collections.unmodifiableMap(alt);
    }

    // ── Build rows ─────────────────────────────────────────────────────────────
    private static final List<List<BlackBerryKeyboardView.KeyDef>> BASE_ROWS  = buildRows(false);
    private static final List<List<BlackBerryKeyboardView.KeyDef>> SHIFT_ROWS = buildRows(true);

    private static List<List<BlackBerryKeyboardView.KeyDef>> buildRows(boolean shift) {
        List<List<BlackBerryKeyboardView.KeyDef>> rows = new ArrayList<>(3);
        rows.add(letterRow(shift ? ROW1_SHIFT : ROW1_BASE, shift ? HINTS1_SHIFT : HINTS1_BASE, false));
        rows.add(letterRow(shift ? ROW2_SHIFT : ROW2_BASE, shift ? HINTS2_SHIFT : HINTS2_BASE, false));
        rows.add(letterRow(shift ? ROW3_SHIFT : ROW3_BASE, shift ? HINTS3_SHIFT : HINTS3_BASE, true));
        // Both the outer list and every row are unmodifiable, so a caller cannot change the cached
        // lists that rows returns.
        return Collections.unmodifiableList(rows);
    }

    private static List<BlackBerryKeyboardView.KeyDef> letterRow(String[] glyphs, String latin, boolean edges) {
        List<BlackBerryKeyboardView.KeyDef> row = new ArrayList<>(glyphs.length + 2);
        if (edges) {
            // Shift goes first and backspace last. Each has an empty hint, no alternates and 1.35f
            // as its last KeyDef argument, while letter keys use the three-argument constructor.
            row.add(new BlackBerryKeyboardView.KeyDef("\u2b06", "", Collections.emptyList(), BlackBerryKeyboardView.KeyType.SHIFT, 1.35f));
        }
        for (int i = 0; i < glyphs.length; i++) {
            // The hint is the Latin character at the same index. For example, index 0 of the base
            // layer's row 1 gets "q", and the same index on the shift layer gets "Q".
            row.add(new BlackBerryKeyboardView.KeyDef(glyphs[i], String.valueOf(latin.charAt(i)), altsFor(glyphs[i])));
        }
        if (edges) {
            row.add(new BlackBerryKeyboardView.KeyDef("\u232b", "", Collections.emptyList(), BlackBerryKeyboardView.KeyType.BACKSPACE, 1.35f));
        }
        return Collections.unmodifiableList(row);
    }

    private static List<String> altsFor(String glyph) {
        List<String> extra = ALT_EXTRA.get(glyph);
        // Glyphs without alternates get an empty list rather than null, so callers need no null
        // check.
        return extra != null ? extra : Collections.emptyList();
    }

    private static List<String> alts(String... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    public static List<List<BlackBerryKeyboardView.KeyDef>> rows(boolean shift) {
        // Returns the prebuilt instance for the layer instead of building new rows.
        return shift ? SHIFT_ROWS : BASE_ROWS;
    }
}
