package com.zenterel.keyboard;

import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BlackBerryKeyboardView extends View {

    public enum KeyType { CHAR, BACKSPACE, SHIFT, SYMBOLS, EMOJI, LANGUAGE, SPACE, PERIOD, ENTER }

    public static class KeyDef {
        public final String main;
        public final String sub;
        public final List<String> alts;
        public final KeyType type;
        public final float weight;
        /**
         * The reference is final but the bounds are filled in during layout.
         */
        public final RectF rect = new RectF();
        public boolean emojiHost = false;

        public KeyDef(String main, String sub, List<String> alts, KeyType type, float weight) {
            this.main = main;
            // A null sub becomes "" and null alts become an empty list, so callers never see null
            // in either. main and type are stored as given.
            this.sub = sub != null ? sub : "";
            this.alts = alts != null ? alts : Collections.emptyList();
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

    private final KeyboardPreferences prefs;
    private final float density;

    private boolean isArabic = true;
    private boolean isHindi  = false;
    private boolean isUrdu   = false;
    private boolean isBangla = false;
    private String  currentLangCode = "ar";
    private boolean isSymbols = false;

    /**
     * Default padding is used until window insets report a real value.
     */
    private float bottomSafeDp = 3f;
    private float gestureInsideDp = 0f;
    private float keyboardScale = 1.0f;

    private List<List<KeyDef>> buildEnglishQwertyRows() {
        boolean hasSpanish = "es".equals(currentLangCode);

        List<KeyDef> row1 = Arrays.asList(
                new KeyDef(getTypedEnglishChar("Q"), "", latinAlts("Q", Collections.singletonList("1"))),
                new KeyDef(getTypedEnglishChar("W"), "", latinAlts("W", Collections.singletonList("2"))),
                new KeyDef(getTypedEnglishChar("E"), "", latinAlts("E", Arrays.asList("3", "é", "è", "ê"))),
                new KeyDef(getTypedEnglishChar("R"), "", latinAlts("R", Collections.singletonList("4"))),
                new KeyDef(getTypedEnglishChar("T"), "", latinAlts("T", Collections.singletonList("5"))),
                new KeyDef(getTypedEnglishChar("Y"), "", latinAlts("Y", Collections.singletonList("6"))),
                new KeyDef(getTypedEnglishChar("U"), "", latinAlts("U", Arrays.asList("7", "ú", "ü", "û"))),
                new KeyDef(getTypedEnglishChar("I"), "", latinAlts("I", Arrays.asList("8", "í", "î"))),
                new KeyDef(getTypedEnglishChar("O"), "", latinAlts("O", Arrays.asList("9", "ó", "ö", "ô"))),
                new KeyDef(getTypedEnglishChar("P"), "", latinAlts("P", Collections.singletonList("0")))
        );

        List<KeyDef> row2 = Arrays.asList(
                new KeyDef(getTypedEnglishChar("A"), "", latinAlts("A", Arrays.asList("@", "á", "ä", "â"))),
                new KeyDef(getTypedEnglishChar("S"), "", latinAlts("S", Arrays.asList("#", "ß", "$"))),
                new KeyDef(getTypedEnglishChar("D"), "", latinAlts("D", Collections.singletonList("$"))),
                new KeyDef(getTypedEnglishChar("F"), "", latinAlts("F", Collections.singletonList("%"))),
                new KeyDef(getTypedEnglishChar("G"), "", latinAlts("G", Collections.singletonList("&"))),
                new KeyDef(getTypedEnglishChar("H"), "", latinAlts("H", Collections.singletonList("-"))),
                new KeyDef(getTypedEnglishChar("J"), "", latinAlts("J", Collections.singletonList("+"))),
                new KeyDef(getTypedEnglishChar("K"), "", latinAlts("K", Collections.singletonList("("))),
                new KeyDef(getTypedEnglishChar("L"), "", latinAlts("L", Collections.singletonList(")")))
        );
        if (hasSpanish) {
            // Arrays.asList is fixed-size, so the row is copied before adding Ñ. Adding to it
            // directly would throw UnsupportedOperationException. The Spanish row then has 10
            // keys.
            row2 = new java.util.ArrayList<>(row2);
            row2.add(new KeyDef(getTypedEnglishChar("Ñ"), "", latinAlts("Ñ", Collections.<String>emptyList())));
        }

        List<KeyDef> row3 = Arrays.asList(
                new KeyDef("\u2B06", "", Collections.emptyList(), KeyType.SHIFT, 1.35f),
                new KeyDef(getTypedEnglishChar("Z"), "", latinAlts("Z", Collections.singletonList("*"))),
                new KeyDef(getTypedEnglishChar("X"), "", latinAlts("X", Collections.singletonList("\""))),
                new KeyDef(getTypedEnglishChar("C"), "", latinAlts("C", Arrays.asList("'", "ç"))),
                new KeyDef(getTypedEnglishChar("V"), "", latinAlts("V", Collections.singletonList(":"))),
                new KeyDef(getTypedEnglishChar("B"), "", latinAlts("B", Collections.singletonList(";"))),
                new KeyDef(getTypedEnglishChar("N"), "", latinAlts("N", Arrays.asList("!", "ñ"))),
                new KeyDef(getTypedEnglishChar("M"), "", latinAlts("M", Collections.singletonList("?"))),
                new KeyDef("\u232B", "", Collections.emptyList(), KeyType.BACKSPACE, 1.35f)
        );

        return Arrays.asList(row1, row2, row3);
    }

    private List<List<KeyDef>> buildFrenchAzertyRows() {
        List<KeyDef> row1 = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            String main = String.valueOf("AZERTYUIOP".charAt(i));
            // Index i ties each letter to the digit in the same column, so A holds 1 and P holds
            // 0.
            row1.add(new KeyDef(getTypedEnglishChar(main), "", latinAlts(main, Collections.singletonList(String.valueOf("1234567890".charAt(i))))));
        }

        List<KeyDef> row2 = new ArrayList<>();
        for (char ch : "QSDFGHJKLM".toCharArray()) {
            String main = String.valueOf(ch);
            row2.add(new KeyDef(getTypedEnglishChar(main), "", latinAlts(main, Collections.<String>emptyList())));
        }

        List<KeyDef> row3 = new ArrayList<>();
        row3.add(new KeyDef("\u2B06", "", Collections.emptyList(), KeyType.SHIFT, 1.2f));
        for (char ch : "WXCVBN".toCharArray()) {
            String main = String.valueOf(ch);
            row3.add(new KeyDef(getTypedEnglishChar(main), "", latinAlts(main, Collections.<String>emptyList())));
        }
        row3.add(new KeyDef("'", "", Arrays.asList("’", "\"")));
        row3.add(new KeyDef("\u232B", "", Collections.emptyList(), KeyType.BACKSPACE, 1.2f));
        return Arrays.asList(row1, row2, row3);
    }

    private List<List<KeyDef>> buildSymbolsRows() {
        // Unlike arEnabled below, this looks only at the enabled-language set and ignores
        // isArabic.
        boolean arDisabled = !prefs.getEnabledLanguages().contains("ar");
        boolean hiEnabled = isHindi || prefs.getEnabledLanguages().contains("hi");
        boolean urEnabled = isUrdu  || prefs.getEnabledLanguages().contains("ur");
        boolean bnEnabled = isBangla || prefs.getEnabledLanguages().contains("bn");

        // Arabic-Indic digits are the default. They stay in place when no script flag is set but
        // Arabic is enabled.
        String[] subDigits = new String[]{"١","٢","٣","٤","٥","٦","٧","٨","٩","٠"};
        if (isArabic)        subDigits = new String[]{"١","٢","٣","٤","٥","٦","٧","٨","٩","٠"};
        else if (isHindi)    subDigits = new String[]{"१","२","३","४","५","६","७","८","९","०"};
        else if (isUrdu)     subDigits = new String[]{"۱","۲","۳","۴","۵","۶","۷","۸","۹","۰"};
        else if (isBangla)   subDigits = new String[]{"১","২","৩","৪","৫","৬","৭","৮","৯","০"};
        else if (arDisabled) {
            if (hiEnabled)   subDigits = new String[]{"१","२","३","४","५","६","७","८","९","०"};
            else if (urEnabled) subDigits = new String[]{"۱","۲","۳","۴","۵","۶","۷","۸","۹","۰"};
            else if (bnEnabled) subDigits = new String[]{"১","২","৩","৪","৫","৬","৭","৮","৯","০"};
            else                subDigits = null;
        }

        List<KeyDef> row1 = new ArrayList<>();
        String enDigits = "1234567890";
        for (int i = 0; i < 10; i++) {
            String en = String.valueOf(enDigits.charAt(i));
            if (subDigits == null) {
                row1.add(new KeyDef(en));
            } else {
                // Every entry is a single character, and index i pairs it with the Latin digit at
                // the same position.
                String sub = String.valueOf(subDigits[i].charAt(0));
                row1.add(new KeyDef(en, sub, Collections.singletonList(sub)));
            }
        }

        boolean arEnabled = isArabic || prefs.getEnabledLanguages().contains("ar");
        boolean rtlOrUrdu = arEnabled || urEnabled;

        List<KeyDef> row2 = Arrays.asList(
                new KeyDef("@", "~", Collections.singletonList("~")),
                new KeyDef("#", "^", Collections.singletonList("^")),
                currencyKey(arEnabled, hiEnabled, urEnabled),
                new KeyDef("_", "|", Collections.singletonList("|")),
                new KeyDef("&", "\\", Collections.singletonList("\\")),
                new KeyDef("-", "—", Collections.singletonList("—")),
                new KeyDef("+", "±", Collections.singletonList("±")),
                new KeyDef("(", "[", Arrays.asList("[", "{", "<")),
                new KeyDef(")", "]", Arrays.asList("]", "}", ">")),
                new KeyDef("/", "÷", Collections.singletonList("÷"))
        );

        List<KeyDef> row3 = Arrays.asList(
                new KeyDef("*", "×", Collections.singletonList("×")),
                new KeyDef("\"", "«", Collections.singletonList("«")),
                new KeyDef("'", "»", Collections.singletonList("»")),
                new KeyDef(":", "", Collections.<String>emptyList()),
                // ; and , : RTL scripts show the native glyph (؛ / ،) with the
                // Latin form on hold; with Arabic or Urdu enabled the Latin main
                // keeps the native glyph on hold; otherwise there is no sub.
                isRtlScript()
                        ? new KeyDef("\u061B", ";", Collections.singletonList(";"))
                        : (rtlOrUrdu
                        ? new KeyDef(";", "\u061B", Collections.singletonList("\u061B"))
                        : new KeyDef(";", "", Collections.<String>emptyList())),
                spanishOn()
                        ? new KeyDef("!", "\u00A1", Collections.singletonList("\u00A1"))
                        : new KeyDef("!", "", Collections.<String>emptyList()),
                questionMarkKey(rtlOrUrdu),
                isRtlScript()
                        ? new KeyDef("\u060C", ",", Collections.singletonList(","))
                        : (rtlOrUrdu
                        ? new KeyDef(",", "\u060C", Collections.singletonList("\u060C"))
                        : new KeyDef(",", "", Collections.<String>emptyList())),
                new KeyDef("%", "‰", Collections.singletonList("‰")),
                new KeyDef("=", "≈", Collections.singletonList("≈")),
                new KeyDef("\u232B", "", Collections.emptyList(), KeyType.BACKSPACE, 1.35f)
        );

        return Arrays.asList(row1, row2, row3);
    }

    private boolean spanishOn() {
        return "es".equals(currentLangCode) || prefs.getEnabledLanguages().contains("es");
    }

    private KeyDef currencyKey(boolean arOn, boolean hiOn, boolean urOn) {
        List<String> alts = new ArrayList<>();
        if (isHindi)  alts.add("\u20B9");
        if (isBangla) alts.add("\u09F3");
        if (isUrdu)   alts.add("\u20A8");
        if (isArabic) alts.add("\uFDFC");
        alts.add("\u20AC");
        alts.add("\u00A3");
        alts.add("\u00A5");
        // Enabled-but-inactive currencies go after euro, pound and yen. The contains checks keep
        // the active one from appearing twice.
        if (hiOn && !alts.contains("\u20B9")) alts.add("\u20B9");
        if (urOn && !alts.contains("\u20A8")) alts.add("\u20A8");
        if (arOn && !alts.contains("\uFDFC")) alts.add("\uFDFC");
        // The list always holds at least euro, pound and yen, so get(0) exists. The active
        // language's sign comes first and becomes the sub; with none of the four active, the sub
        // is the euro.
        return new KeyDef("$", alts.get(0), alts);
    }

    private KeyDef questionMarkKey(boolean rtlOrUrdu) {
        boolean es = spanishOn();
        // RTL primary ? is Arabic (؟) with its Latin counterpart (?) on hold;
        // with Arabic or Urdu enabled, the Latin key holds ؟ instead.
        List<String> alts = new ArrayList<>();
        String main;
        if (isRtlScript()) {
            main = "\u061F";
            alts.add("?");
        } else if (rtlOrUrdu) {
            main = "?";
            alts.add("\u061F");
        } else {
            main = "?";
        }
        // ¿ is appended last, so it is the sub only when there is no Arabic question mark
        // alternative.
        if (es) alts.add("\u00BF");
        // The sub mirrors the first hold alternative, or is empty when there is none.
        return new KeyDef(main, alts.isEmpty() ? "" : alts.get(0), alts);
    }

    private List<KeyDef> buildBottomRow() {
        // Outside symbols the label points to the number page. Inside, it names the letters page
        // to return to, and Bangla gets its own label only with layout 1.
        String symbolsLabel = !isSymbols
                ? (isRtlScript() ? "\u061F123" : "?123")
                : (isArabic ? "أبجد" : isHindi ? "अआइ" : isUrdu ? "ابپ"
                : (isBangla && prefs.getBanglaLayout() == 1) ? "অআই" : "ABC");

        boolean langSwipeMode = prefs.isSpaceSwipeLangEnabled()
                && prefs.getEnabledLanguages().size() >= 2;
        String langText = languageDisplayName(currentLangCode);
        // With fewer than two languages the space bar is blank. In swipe mode the name is framed
        // by arrows to hint at swiping.
        if (prefs.getEnabledLanguages().size() < 2) {
            langText = "";
        } else if (langSwipeMode) {
            langText = "\u2039  " + langText + "  \u203A";
        }

        boolean useLangKey = languageKeyShown();

        String periodMain;
        // Hindi and Bangla end sentences with the danda, Urdu with its own full stop.
        if (isHindi) periodMain = "\u0964";
        else if (isUrdu) periodMain = "\u06D4";
        else if (isBangla) periodMain = "\u0964";
        else periodMain = ".";

        String fsMain = isRtlScript() ? "\u061F" : "?";

        List<String> fsAlts;
        if (isArabic) {
            fsAlts = Arrays.asList("\u061F","\u060C","!","\u061B",":","\u2026");
        } else if (isUrdu) {
            fsAlts = Arrays.asList("\u061F","\u060C","!","\u061B",":","\u2026",".");
        } else if (isBangla) {
            fsAlts = Arrays.asList("?",".",",","!",";",":", "\u2026", "\u0964\u0964");
        } else if (isHindi) {
            fsAlts = Arrays.asList("?",".",",","!",";",":", "\u2026", "\u0965");
        } else if ("es".equals(currentLangCode)) {
            fsAlts = Arrays.asList("?","\u00BF",",","!","\u00A1",";",":", "\u2026");
        } else {
            fsAlts = Arrays.asList("?",",","!",";",":", "\u2026");
        }

        // The second slot is the language key (emoji on hold) when shown. Otherwise it is an emoji
        // host key when the emoji key is hidden, or else a plain emoji key.
        KeyDef langKey;
        if (useLangKey) {
            langKey = new KeyDef("\uD83C\uDF10", "", Collections.singletonList("\uD83D\uDE00"), KeyType.LANGUAGE, 1.0f);
        } else if (emojiKeyHidden()) {
            langKey = makeEmojiHostKey();
        } else {
            langKey = new KeyDef("\uD83D\uDE00", "", Collections.emptyList(), KeyType.EMOJI, 1.0f);
        }

        // The weights total 9.3, and the space bar takes about half the row.
        return Arrays.asList(
                new KeyDef(symbolsLabel, "", Collections.emptyList(), KeyType.SYMBOLS, 1.25f),
                langKey,
                new KeyDef(langText, "", Collections.emptyList(), KeyType.SPACE, 4.7f),
                new KeyDef(periodMain, fsMain, fsAlts, KeyType.PERIOD, 1f),
                new KeyDef("\u21B5", "", Collections.emptyList(), KeyType.ENTER, 1.35f)
        );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        float contentDp = contentHeightForScale(keyboardScale);
        int contentPx = (int) contentDp;
        // The safe padding is in dp and converted with density, so 3 dp at density 3 adds 9 px
        // below the keys.
        int safePx = Math.round(bottomSafeDp * density);
        setMeasuredDimension(w, contentPx + safePx);
    }

    @Override
    public android.view.WindowInsets onApplyWindowInsets(android.view.WindowInsets insets) {
        try {
            float computed = computeBottomSafeDp(insets);
            // Negative results from computeBottomSafeDp mean "no information" and keep the current
            // padding. The 0.01 dp tolerance stops repeated inset dispatches from re-requesting
            // layout when nothing has really changed.
            if (computed >= 0f && Math.abs(computed - bottomSafeDp) > 0.01f) {
                bottomSafeDp = computed;
                requestLayout();
            }
        } catch (Exception e) {
            AppLogger.log("BlackBerryKeyboardView", "onApplyWindowInsets()", e);
        }
        return super.onApplyWindowInsets(insets);
    }

    private float computeBottomSafeDp(android.view.WindowInsets insets) {
        if (insets == null) return -1f;
        // Before Q there is no gesture inset API, so the existing padding is left as is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1f;
        float insideDp  = 0f;
        float outsideDp = 0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            android.graphics.Insets gestures = insets.getInsets(android.view.WindowInsets.Type.systemGestures());
            android.graphics.Insets nav      = insets.getInsets(android.view.WindowInsets.Type.navigationBars());
            insideDp  = gestures.bottom;
            outsideDp = nav.bottom;
        } else {

            // Q only: the typed-inset API arrived in R, so the deprecated getters are used here.
            @SuppressWarnings("deprecation")
            android.graphics.Insets gesture = insets.getSystemGestureInsets();
            @SuppressWarnings("deprecation")
            int stableBottom = insets.getStableInsetBottom();
            insideDp  = gesture.bottom;
            outsideDp = stableBottom;
        }
        // Inset values are in pixels despite the local names. Only the part of the gesture zone
        // not already covered by the navigation bar counts. For example, gestures 63 px, nav 0 px
        // at density 2.625 gives 24 dp, and 24 × 0.35 = 8.4 is clamped to 8.
        float gestureOutside = Math.max(0f, insideDp - outsideDp) / density;
        // Stored even when the method returns 0, so it always reflects the latest insets.
        gestureInsideDp = gestureOutside;
        if (gestureOutside <= 0f) return 0f;
        // Padding is 35% of the gesture zone beyond the navigation bar, kept between 5 and 8 dp.
        return Math.max(5f, Math.min(8f, gestureOutside * 0.35f));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Key rectangles depend on the width, so they are rebuilt on every size change.
        computeKeyBounds(w);
    }
}
