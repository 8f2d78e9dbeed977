package com.zenterel.keyboard;

import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlackBerryKeyboardView extends View {

    public enum KeyType {
        CHAR, BACKSPACE, SHIFT, SYMBOLS, EMOJI, LANGUAGE, SPACE, PERIOD, ENTER
    }

    public static class KeyDef {
        public final String main;
        public final String sub;
        public final List<String> alts;
        public final KeyType type;
        public final float weight;
        public final RectF rect = new RectF();
        public boolean emojiHost = false;

        public KeyDef(String main, String sub, List<String> alts, KeyType type, float weight) {
            this.main = main;
            this.sub = sub == null ? "" : sub;
            this.alts = alts == null ? Collections.emptyList() : alts;
            this.type = type;
            this.weight = weight;
        }

        public KeyDef(String main, String sub, List<String> alts) {
            this(main, sub, alts, KeyType.CHAR, 1f);
        }

        public KeyDef(String main, String sub) {
            this(main, sub, Collections.emptyList(), KeyType.CHAR, 1f);
        }

        public KeyDef(String main) {
            this(main, "", Collections.emptyList(), KeyType.CHAR, 1f);
        }
    }

    private final List<List<KeyDef>> rows = new ArrayList<>();

    // ── Letters that get a copy on the opposite half when they sit at the split gap ─────
    private static final Set<String> SPLIT_GAP_DUPLICATE_LETTERS = new HashSet<>(Arrays.asList(
        "ا", "غ", "ة",           // Arabic letters
        "g", "v", "G", "V",      // English letters
        "گ", "ط"                  // Persian gaf, Arabic tah
    ));

    // Duplicate keys added at the split gap in split mode.
    private final List<KeyDef> splitDuplicateKeys = new ArrayList<>();

    private float tabletKeyGapX   = 0f;
    private float tabletKeyGapY   = 0f;

    private boolean isArabic = true;
    private boolean isSymbols = false;
    private boolean isNumericFieldMode = false;

    private final RectF menuButtonRect = new RectF();
    private final RectF[] suggestionRects = { new RectF(), new RectF(), new RectF() };
    private final RectF micButtonRect = new RectF();
    private boolean voiceEnabled = true;

    private final KeyboardPreferences prefs;
    private final float density;

    /**
     * Does nothing for a zero or negative width. Rows stack downward from the bottom of the
     * suggestion bar (height xLeft). The last row is treated as the bottom row: it gets its own
     * height and an extra gap above it.
     */
    private void computeKeyBounds(int w) {
        if (w <= 0) return;

        float xLeft = getSuggestionBarHeight();
        float kRow = getKeyRowHeight();
        float kRowBot = getBottomRowHeight();
        float pad = getBottomRowEdgeInsetPx(w);

        float menuW = 42f * density;
        menuButtonRect.set(pad, 0, pad + menuW, xLeft);

        voiceEnabled = prefs.isVoiceButtonEnabled();
        if (voiceEnabled) {
            micButtonRect.set(w - pad - menuW, 0, w - pad, xLeft);
        } else {
            micButtonRect.setEmpty();
        }

        float edgeExtra = menuW + (voiceEnabled ? menuW : 0);
        // Example: w=1080, pad=0, density=2 with voice on gives menuW=84,
        // suggestAvailW=1080-168=912, and three suggestion sections of 304 each.
        float suggestAvailW = w - (pad * 2) - edgeExtra;
        float sectionW = suggestAvailW / 3f;
        for (int i = 0; i < 3; i++) {
            suggestionRects[i].set(pad + menuW + (sectionW * i), 0,
                    pad + menuW + (sectionW * (i + 1)), xLeft);
        }

        float yCursor = xLeft;

        boolean splitMode = isSplitKeyboardActive(w);
        // Recompute tablet/split gaps on every layout.
        tabletKeyGapX = splitMode ? (2.2f * density) : 0f;
        tabletKeyGapY = splitMode ? (0.8f * density) : 0f;
        // Cleared before the rows are laid out again; otherwise copies from earlier layouts would
        // pile up.
        splitDuplicateKeys.clear();

        // ── Split layout ─────────────────────────────────────────────
        // Outer padding, gap between the halves, half width and start of the right half.
        float splitGapX     = splitMode ? w * 0.25f : 0f;
        float splitEdgePadX = splitMode ? w * 0.03f : 0f;
        // Example: w=1000 gives gap 250, edge pad 30, half width (1000-250-60)/2=345, and the
        // right half at 625..970, mirroring the left half at 30..375.
        float splitHalfW    = (w - splitGapX - splitEdgePadX * 2) / 2f;
        float splitRightStartX = splitEdgePadX + splitHalfW + splitGapX;

        for (int r = 0; r < rows.size(); r++) {
            List<KeyDef> row = rows.get(r);
            float yHeight = (r == rows.size() - 1) ? kRowBot : kRow;
            if (r == rows.size() - 1) {
                yCursor += extraBottomRowGapPx();
            }

            // The bottom row is always laid out contiguously, even in split mode.
            if (!splitMode || r == rows.size() - 1) {
                // ── Standard contiguous layout (single-width or bottom row) ──
                // Numeric fields use a wider edge inset.
                float rowEdgePadPx = splitMode ? splitEdgePadX
                        : isNumericFieldMode ? (5f * density) : (1.5f * density);
                float availW = w - rowEdgePadPx * 2f;
                float xCursor = rowEdgePadPx;
                boolean slimBottomRow = splitMode && r == rows.size() - 1;
                float totalW = 0f;
                for (KeyDef k : row) {
                    totalW += bottomRowWeight(k, slimBottomRow);
                }
                // A nine-key Latin second row is inset on both sides to stagger it.
                boolean arRow2p5 = !splitMode
                        && r == 1 && !isArabic && !isSymbols && row.size() == 9;
                if (arRow2p5) {
                    // This makes each key availW/(totalW+0.7) wide, with an inset of 0.35 of a key
                    // on each side. Example: totalW=9 and availW=1000 give a 36.08 inset and
                    // 103.09-wide keys.
                    float adelta = 0.35f * availW / (totalW + 0.7f);
                    xCursor += adelta;
                    availW -= 2f * adelta;
                }
                for (KeyDef k : row) {
                    float kW = (bottomRowWeight(k, slimBottomRow) / totalW) * availW;
                    k.rect.set(xCursor, yCursor, xCursor + kW, yCursor + yHeight);
                    xCursor += kW;
                }

            } else {
                // ── Split layout for the rows above the bottom row ──────────────────────────
                // A nine-key Latin second row starts further in and both halves get narrower.
                float leftRowStartX = splitEdgePadX;
                float leftRowW = splitHalfW;
                if (r == 1 && !isArabic && !isSymbols && row.size() == 9) {
                    // Assumes 5.5 weight units per half, so the inset is 0.35 of a key. The right
                    // half keeps its start and gets the same reduced width, so its right edge also
                    // moves in by adelta.
                    float adelta = splitHalfW * 0.35f / 5.5f;
                    leftRowStartX += adelta;
                    leftRowW -= adelta;
                }
                layoutSplitRow(row, yCursor, yHeight,
                        leftRowStartX, leftRowW,
                        splitRightStartX, leftRowW);
            }

            yCursor += yHeight;
        }
    }

    /**
     * Proportional width for a key. On the split bottom row fixed weights per key type are
     * used; elsewhere the key keeps its own weight.
     */
    private static float bottomRowWeight(KeyDef k, boolean slimBottomRow) {
        if (!slimBottomRow) {
            return k.weight;
        }
        // Fixed proportions per key type.
        switch (k.type) {
            case SYMBOLS: return 1.05f;
            case EMOJI:
            case LANGUAGE: return 0.8f;
            case SPACE: return 6.1f;
            case PERIOD: return 0.8f;
            case ENTER: return 1.1f;
        }
        return k.weight;
    }

    /** Horizontal gap between touch key cells in split/tablet layout. */
    public float getTabletKeyGapXPx(int viewWidth) {
        return isSplitKeyboardActive(viewWidth) ? (2.2f * density) : 0f;
    }

    public float getTabletKeyGapYPx(int viewWidth) {
        return isSplitKeyboardActive(viewWidth) ? (0.8f * density) : 0f;
    }

    private boolean isSplitKeyboardActive(int w) {
        int mode = prefs.getSplitKeyboardMode();
        // 1 forces split on, 2 forces it off, and any other value means auto.
        if (mode == 1) return true;
        if (mode == 2) return false;
        // Auto: enable on tablets (sw >= 600dp).
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** True if the key is a single Latin letter (not Arabic/Persian). */
    private static boolean isLatinDupLetter(KeyDef k) {
        // Accepts any single letter below U+0600, not only Latin ones.
        return k.main != null && k.main.length() == 1
                && Character.isLetter(k.main.charAt(0))
                && k.main.charAt(0) < 0x0600; // below Arabic block
    }

    /** Lay out a row in split/tablet mode.
     *  Generic weight-based split that works for any row layout without hardcoding key contents.
     *
     *  The split point is calculated by weight so short rows split naturally.
     *  Edge keys holding specific letters are duplicated into the opposite side:
     *    Left last key  → prepended as first key of the right side.
     *    Right first key → appended as last key of the left side.
     *  The left half starts at leftStartX, the right half at defaultRightStartX. */
    private void layoutSplitRow(List<KeyDef> row, float y, float rowH,
                                 float leftStartX, float leftAvailW,
                                 float defaultRightStartX, float rightAvailW) {
        // Total weight of the row.
        float triangleTotalW = 0f;
        for (KeyDef k : row) {
            triangleTotalW += k.weight;
        }
        float targetW = triangleTotalW / 2f;

        float leftTotalW = 0f;
        // The split goes after the first key whose running weight reaches half of the total, so
        // the key that crosses the midpoint stays on the left. Example: nine keys of weight 1 give
        // target 4.5, so five keys go left and four go right. An empty row gives splitIndex 0.
        int splitIndex = row.size();
        for (int i = 0; i < row.size(); i++) {
            leftTotalW += row.get(i).weight;
            if (leftTotalW >= targetW) {
                splitIndex = i + 1;
                break;
            }
        }

        // Create left and right halves.
        List<KeyDef> leftSide = new ArrayList<>(row.subList(0, splitIndex));
        List<KeyDef> rightSide = new ArrayList<>(row.subList(splitIndex, row.size()));

        // Weight comparison for balanced halves.
        float leftTotalW2 = 0f;
        for (KeyDef k : leftSide) leftTotalW2 += k.weight;
        float rightTotalW = 0f;
        for (KeyDef k : rightSide) rightTotalW += k.weight;
        boolean isBalanced = Math.abs(leftTotalW2 - rightTotalW) < 0.01f;

        KeyDef leftEdgeDup = null;
        KeyDef rightEdgeDup = null;

        // Check left side end: duplicate to right if needed (skip if balanced and it ends with a Latin letter).
        if (!leftSide.isEmpty()) {
            KeyDef leftLastKey = leftSide.get(leftSide.size() - 1);
            boolean isLatinLastKey = isLatinDupLetter(leftLastKey);
            // When the halves are balanced, Latin edge letters are not copied, but other listed
            // letters still are. Example: "asdfghjkl" splits 5/4, which is unbalanced, so "g" is
            // copied to the start of the right half.
            if (!isBalanced || !isLatinLastKey) {
                if (leftLastKey.type == KeyType.CHAR && SPLIT_GAP_DUPLICATE_LETTERS.contains(leftLastKey.main)) {
                    // A new instance gets its own rect, so the original's bounds are not
                    // overwritten. The copy does not carry emojiHost.
                    leftEdgeDup = new KeyDef(leftLastKey.main, leftLastKey.sub, leftLastKey.alts, leftLastKey.type, leftLastKey.weight);
                }
            }
        }

        // Check right side start: duplicate to left if needed (skip if balanced and it starts with a Latin letter).
        if (!rightSide.isEmpty()) {
            KeyDef rightFirstKey = rightSide.get(0);
            boolean isLatinFirstKey = isLatinDupLetter(rightFirstKey);
            if (!isBalanced || !isLatinFirstKey) {
                if (rightFirstKey.type == KeyType.CHAR && SPLIT_GAP_DUPLICATE_LETTERS.contains(rightFirstKey.main)) {
                    rightEdgeDup = new KeyDef(rightFirstKey.main, rightFirstKey.sub, rightFirstKey.alts, rightFirstKey.type, rightFirstKey.weight);
                }
            }
        }

        // Add duplicates to receiving side.
        if (leftEdgeDup != null) rightSide.add(0, leftEdgeDup);
        if (rightEdgeDup != null) leftSide.add(rightEdgeDup);

        // Recalculate weights after duplication.
        leftTotalW2 = 0f;
        for (KeyDef k : leftSide) leftTotalW2 += k.weight;
        rightTotalW = 0f;
        for (KeyDef k : rightSide) rightTotalW += k.weight;

        // Lay out left half.
        float xCursor = leftStartX;
        for (KeyDef k : leftSide) {
            // A zero total weight gives zero-width keys instead of dividing by zero.
            float kW = leftTotalW2 > 0 ? (k.weight / leftTotalW2) * leftAvailW : 0f;
            k.rect.set(xCursor, y, xCursor + kW, y + rowH);
            // Mark the copy of the right half's first key.
            if (k == rightEdgeDup) {
                splitDuplicateKeys.add(k);
            }
            xCursor += kW;
        }

        // Lay out right half.
        xCursor = defaultRightStartX;
        for (KeyDef k : rightSide) {
            float kW = rightTotalW > 0 ? (k.weight / rightTotalW) * rightAvailW : 0f;
            k.rect.set(xCursor, y, xCursor + kW, y + rowH);
            // Mark the copy of the left half's last key.
            if (k == leftEdgeDup) {
                splitDuplicateKeys.add(k);
            }
            xCursor += kW;
        }
    }

}
