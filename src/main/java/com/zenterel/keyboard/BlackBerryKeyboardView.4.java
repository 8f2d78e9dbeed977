package com.zenterel.keyboard;

import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** BlackBerry-style keyboard view. */
public class BlackBerryKeyboardView extends View {

  public enum KeyType {
    CHAR,
    BACKSPACE,
    SHIFT,
    SYMBOLS,
    EMOJI,
    LANGUAGE,
    SPACE,
    PERIOD,
    ENTER
  }

  public static class KeyDef {
    public final RectF rect = new RectF();
    public final String main;
    public final String sub;
    public final List<String> alts;
    public final KeyType type;
    public final float weight;
    public boolean emojiHost = false;

    public KeyDef(String main, String sub, List<String> alts, KeyType type, float weight) {
      this.main = main;
      // Null sub and null alts are normalized to empty values, but main and type are stored as
      // given. alts is kept by reference, not copied.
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

  /**
   * Starts in Arabic, which matches currentLangCode "ar" below.
   */
  private boolean isArabic = true;
  private boolean isHindi = false;
  private boolean isUrdu = false;
  private boolean isBangla = false;
  private String currentLangCode = "ar";
  private boolean isSymbols = false;
  private boolean isShift = false;
  private boolean isCapsLock = false;
  private boolean isNumericFieldMode = false;
  /** Password field mode. */
  private boolean passwordFieldMode = false;

  private List<String> suggestions = Arrays.asList("السلام", "بسم", "مرحبا");
  /** When non-null, offered first in the long-press popup of the emoji host key. */
  private String emojiKeySuggestion;
  private boolean isLongPressPopupVisible = false;
  private boolean longPressAwaitingTap = false;
  private boolean longPressOpensEmoji = false;
  private boolean longPressFromEmojiHost = false;
  private boolean hasSlidDuringLongPress = false;
  private List<String> longPressOptions = Collections.emptyList();
  private final List<RectF> longPressCellRects = new ArrayList<>();
  private final RectF longPressPopupBoxRect = new RectF();
  private int longPressHighlightedIndex = 0;
  private float longPressCellW = 44f;
  private float longPressDragBaseX = 0f;
  private int longPressBaseIndex = 0;

  private int lastRowCount;
  private final float density;
  private final KeyboardPreferences prefs;

  private float startX;

  private void openLongPressPopupForKey(KeyDef key) {
    if (key == null || key.alts == null || key.alts.isEmpty()) {
      return;
    }
    // Copies the alts because key lists often come from Arrays.asList, which is fixed-size, so the
    // add(0, …) below would otherwise throw or change the key itself.
    longPressOptions = new ArrayList<>(key.alts);
    longPressFromEmojiHost = isEmojiHost(key);
    // The emoji suggestion is put in front only on an emoji host key that is not itself the EMOJI
    // key, and only while a suggestion is set.
    if (isEmojiHost(key) && key.type != KeyType.EMOJI && emojiKeySuggestion != null) {
      longPressOptions.add(0, emojiKeySuggestion);
    }
    longPressOpensEmoji = false;
    longPressCellRects.clear();
    isLongPressPopupVisible = true;
    longPressAwaitingTap = false;
    hasSlidDuringLongPress = false;
    longPressHighlightedIndex = 0;
    int count = longPressOptions.size();
    float minCell = 38f * density;
    float maxCell = 48f * density;
    float maxW = getWidth() - 20f * density;
    // Cell width is the even share of the view width, kept between 38dp and 48dp. For example, at
    // density 2 on a 1080px view with 3 options, 1040/3 ≈ 346 is capped to 96px; with 20 options,
    // 52 is raised to 76px.
    float cellW = Math.max(minCell, Math.min(maxCell, maxW / (float) count));
    float cellH = 44f * density;
    float pad = 4f * density;
    float popupW = pad * 2 + cellW * count;
    float popupH = pad * 2 + cellH;
    float popupLeft = key.rect.centerX() - popupW / 2f;
    if (popupLeft < 6f * density) popupLeft = 6f * density;
    // This right-edge check runs after the left-edge check, so when both apply, the right edge
    // decides.
    if (popupLeft + popupW > getWidth() - 6f * density) {
      popupLeft = getWidth() - 6f * density - popupW;
    }
    // The popup sits 4dp above the key, but never closer than 2dp to the view top, even if it then
    // covers the key.
    float t = key.rect.top - popupH - 4f * density;
    if (t < 2f * density) t = 2f * density;
    RectF pr = longPressPopupBoxRect;
    pr.set(popupLeft, t, popupLeft + popupW, t + popupH);
    for (int i = 0; i < count; i++) {
      float x = popupLeft + pad + i * cellW;
      float y = t + pad;
      RectF cell = new RectF(x, y, x + cellW, y + cellH);
      longPressCellRects.add(cell);
    }
    longPressCellW = cellW;
    longPressHighlightedIndex = 0;
    longPressBaseIndex = 0;
    // Sliding is measured from the original touch-down X rather than from the popup, so
    // highlighting starts at index 0 wherever the finger is.
    longPressDragBaseX = startX;
    invalidate();
  }

  /**
   * Returns -1 only when no popup cells exist. Only X is tested, and an X past either end snaps to
   * the first or last cell, so a slide never loses the selection.
   */
  private int findLongPressOptionIndexAtX(float x) {
    if (longPressCellRects.isEmpty()) {
      return -1;
    }
    for (int i = 0; i < longPressCellRects.size(); i++) {
      RectF r = longPressCellRects.get(i);
      if (x >= r.left && x <= r.right) {
        return i;
      }
    }
    if (x < longPressCellRects.get(0).left) {
      return 0;
    }
    return longPressCellRects.size() - 1;
  }

  /** Switches to the numeric keypad layout; entering it clears the suggestions. */
  public void setNumericFieldMode(boolean numeric) {
    // Same mode means nothing to do, which avoids a needless rebuild and relayout.
    if (isNumericFieldMode == numeric) {
      return;
    }
    isNumericFieldMode = numeric;
    if (numeric) {
      // Keeps three empty slots instead of an empty list. Leaving numeric mode does not restore
      // the earlier suggestions.
      suggestions = Arrays.asList("", "", "");
      emojiKeySuggestion = null;
    }
    rebuildKeys();
  }

  public void setEmojiKeySuggestion(String emoji) {
    if (Objects.equals(emojiKeySuggestion, emoji)) {
      return;
    }
    emojiKeySuggestion = emoji;
    invalidate();
  }

  private boolean isNumberRowActive() {
    // Shown when enabled for all fields, or only in password fields when that separate preference
    // is on.
    return prefs.isNumberRowEnabled() || (passwordFieldMode && prefs.isNumberRowForPasswords());
  }

  private List<KeyDef> buildNumberRow() {
    // Arabic-Indic digits are never used in password fields, even with the preference on.
    boolean useArabic = isArabic
        && prefs.isArabicIndicDigits()
        && !passwordFieldMode;
    String digits = useArabic ? "١٢٣٤٥٦٧٨٩٠" : "1234567890";
    List<KeyDef> row = new ArrayList<>();
    // Assumes both digit strings hold exactly 10 single UTF-16 characters.
    for (int i = 0; i < 10; i++) {
      String d = String.valueOf(digits.charAt(i));
      row.add(new KeyDef(d));
    }
    return row;
  }

  /**
   * Row order matters: the layout rows come first, then the number row is inserted at index 0,
   * then the bottom row is appended. Numeric field mode gets neither extra row.
   */
  private void rebuildKeys() {
    rows.clear();
    if (isNumericFieldMode) {
      rows.addAll(buildNumericFieldRows());
    } else {
      if (isSymbols) {
        rows.addAll(buildSymbolsRows());
      } else {
        if (isArabic) {
          rows.addAll(buildArabicGboardRows());
        } else if (isBangla && prefs.getBanglaLayout() == 1) {
          rows.addAll(BstiLayout.rows(isShift || isCapsLock));
        } else if (isHindi) {
          rows.addAll(buildHindiInscriptRows());
        } else if (isUrdu) {
          rows.addAll(buildUrduRows());
        } else if ("fr".equals(currentLangCode) && prefs.isFrenchAzerty()) {
          rows.addAll(buildFrenchAzertyRows());
        } else {
          rows.addAll(buildEnglishQwertyRows());
        }
      }
      if (isNumberRowActive() && !isSymbols) {
        rows.add(0, buildNumberRow());
      }
      rows.add(buildBottomRow());
    }
    // Layout is requested only when the row count changes. Toggling shift or switching language
    // with the same number of rows just recomputes bounds.
    if (rows.size() != lastRowCount) {
      lastRowCount = rows.size();
      requestLayout();
    }
    // Before the first layout, getWidth() is 0.
    computeKeyBounds(getWidth());
    invalidate();
  }

  private List<List<KeyDef>> buildNumericFieldRows() {
    List<List<KeyDef>> out = new ArrayList<>();
    out.add(Arrays.asList(
        new KeyDef("1"),
        new KeyDef("2"),
        new KeyDef("3"),
        new KeyDef("⌫", "", Collections.emptyList(), KeyType.BACKSPACE, 1f)
    ));
    out.add(Arrays.asList(
        new KeyDef("4"),
        new KeyDef("5"),
        new KeyDef("6"),
        new KeyDef("-", "", Arrays.asList("_", "/"))
    ));
    out.add(Arrays.asList(
        new KeyDef("7"),
        new KeyDef("8"),
        new KeyDef("9"),
        new KeyDef(",", "#", Arrays.asList("#", "(", ")"))
    ));
    out.add(Arrays.asList(
        new KeyDef(".", "*", Arrays.asList("*", ";")),
        new KeyDef("0", "+", java.util.Collections.singletonList("+")),
        new KeyDef("00"),
        new KeyDef("↵", "", Collections.emptyList(), KeyType.ENTER, 1f)
    ));
    return out;
  }

  private List<List<KeyDef>> buildArabicGboardRows() {
    List<List<KeyDef>> out = new ArrayList<>();
    out.add(Arrays.asList(
        new KeyDef("ض"), new KeyDef("ص"), new KeyDef("ث"), new KeyDef("ق"),
        new KeyDef("ف"), new KeyDef("غ"), new KeyDef("ع"), new KeyDef("ه", "", Arrays.asList("ـ")),
        new KeyDef("خ"), new KeyDef("ح"), new KeyDef("ج")
    ));
    out.add(Arrays.asList(
        new KeyDef("ش"), new KeyDef("س"), new KeyDef("ي"), new KeyDef("ب"),
        new KeyDef("ل", "", Arrays.asList("لأ", "لإ")),
        new KeyDef("ا", "", Arrays.asList("أ", "إ", "آ")),
        new KeyDef("ت"), new KeyDef("ن"), new KeyDef("م"), new KeyDef("ك", "", Arrays.asList("گ")), new KeyDef("ط")
    ));
    out.add(Arrays.asList(
        new KeyDef("ذ"), new KeyDef("ء"), new KeyDef("ؤ"), new KeyDef("ر"),
        new KeyDef("ى", "", Arrays.asList("ئ")), new KeyDef("ة"), new KeyDef("و"),
        new KeyDef("ز"), new KeyDef("ظ"), new KeyDef("د"),
        new KeyDef("⌫", "", Collections.emptyList(), KeyType.BACKSPACE, 1.35f)
    ));
    return out;
  }

  private String getTypedEnglishChar(String s) {
    boolean upper = isShift || isCapsLock;
    // Locale.ROOT keeps casing independent of the device locale, for example "i" to "I" even under
    // a Turkish locale.
    return upper ? s.toUpperCase(Locale.ROOT) : s.toLowerCase(Locale.ROOT);
  }

  /**
   * In a non-accented language with lowercase input, defAlts are ignored and only the uppercase
   * letter is offered. Otherwise, single symbol characters and letter alts are dropped from
   * defAlts, language accents are added, and the uppercase base is appended last only when not
   * shifted.
   */
  private List<String> latinAlts(String base, List<String> defAlts) {
    boolean isFr = "fr".equals(currentLangCode);
    boolean isEs = "es".equals(currentLangCode);
    boolean diacritics = isFr || isEs;
    boolean upper = isShift || isCapsLock;
    if (!diacritics && !upper) {
      List<String> single = new ArrayList<>();
      single.add(base.toUpperCase(Locale.ROOT));
      return single;
    }
    List<String> alts = new ArrayList<>();
    for (String a : defAlts) {
      if (a.length() == 1 && "@#$%&-+()*\"':;!?".indexOf(a.charAt(0)) >= 0) {
        continue;
      }
      if (a.length() > 0 && Character.isLetter(a.charAt(0))) {
        continue;
      }
      alts.add(a);
    }
    if (diacritics) {
      // Accent map keys are lowercase, and the values are comma-separated lists. The whole value
      // is uppercased in shift state.
      String extra = (isFr ? FRENCH_ALTS : SPANISH_ALTS).get(base.toLowerCase(Locale.ROOT));
      if (extra != null) {
        String toAdd = upper ? extra.toUpperCase(Locale.ROOT) : extra;
        for (String p : toAdd.split(",")) {
          alts.add(p);
        }
      }
    }
    if (upper) {
      return alts;
    }
    alts.add(base.toUpperCase(Locale.ROOT));
    return alts;
  }

  private static final java.util.Map<String, String> FRENCH_ALTS = new java.util.HashMap<>();

  private static final java.util.Map<String, String> SPANISH_ALTS;

  /**
   * Prefixes combining marks with a dotted circle so they can be shown on their own as key
   * labels.
   */
  private static String hindiDisplay(String s) {
    if (s == null || s.isEmpty()) {
      return s;
    }
    char c = s.charAt(0);
    // Devanagari and Bengali signs (matras, virama, nukta, and similar)
    if ((c >= 0x0900 && c <= 0x0903)
        || (c >= 0x093a && c <= 0x093c)
        || (c >= 0x093e && c <= 0x094f)
        || (c >= 0x0951 && c <= 0x0957)
        || c == 0x0962
        || c == 0x0963
        || (c >= 0x09be && c <= 0x09cd)
        || c == 0x09d7
        || c == 0x09bc
        // Arabic script combining marks, as used in Urdu
        || (c >= 0x064b && c <= 0x065f)
        || c == 0x0670) {
      return "\u25CC" + s;
    }
    return s;
  }

  /**
   * Returns a fixed-size list backed by the array.
   */
  private static List<String> hi(String... items) {
    return Arrays.asList(items);
  }

  private List<List<KeyDef>> buildHindiInscriptRows() {
    boolean caps = isShift || isCapsLock;
    String[] qRow = caps
        ? new String[] { "औ", "ऐ", "आ", "ई", "ऊ", "भ", "ङ", "घ", "ध", "झ", "ढ" }
        : new String[] { "ौ", "ै", "ा", "ी", "ू", "ब", "ह", "ग", "द", "ज", "ड" };
    String[] mRow = caps
        ? new String[] { "ओ", "ए", "अ", "इ", "उ", "फ", "\u0931", "ख", "थ", "छ", "ठ" }
        : new String[] { "ो", "े", "्", "ि", "ु", "प", "र", "क", "त", "च", "ट" };
    String[] zRow = caps
        ? new String[] { "ँ", "ण", "\u0929", "\u0934", "ळ", "श", "ष", "ञ" }
        : new String[] { "ं", "म", "न", "व", "ल", "स", "य", "़" };
    String[] numLabels = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
    String[] deva = { "१", "२", "३", "४", "५", "६", "७", "८", "९", "०" };

    java.util.Map<String, List<String>> longPress = new java.util.HashMap<>();
    longPress.put("क", hi("क्ष", "\u0915\u093c"));
    longPress.put("त", hi("त्र"));
    longPress.put("ज", hi("ज्ञ", "\u091c\u093c"));
    longPress.put("श", hi("श्र"));
    longPress.put("ड", hi("\u0921\u093c"));
    longPress.put("ढ", hi("\u0922\u093c"));
    longPress.put("फ", hi("\u092b\u093c"));
    longPress.put("ख", hi("\u0916\u093c"));
    longPress.put("ग", hi("\u0917\u093c"));
    longPress.put("र", hi("ऋ", "ृ", "्र"));
    longPress.put("ो", hi("ॉ"));
    longPress.put("ओ", hi("ऑ"));
    longPress.put("े", hi("ॅ"));
    longPress.put("ए", hi("ऍ"));
    longPress.put("ं", hi("ः", "ँ"));
    longPress.put("्", hi("ॐ", "\u093d"));
    longPress.put("अ", hi("ॐ"));

    List<KeyDef> m1 = new ArrayList<>();
    for (int i = 0; i < qRow.length; i++) {
      List<String> alts = new ArrayList<>();
      // qRow has 11 keys but only 10 digits, so the last key gets no digit alts. Digits come
      // first, so they are what index 0 highlights.
      if (i < 10) {
        alts.add(numLabels[i]);
        alts.add(deva[i]);
      }
      // Lookup is by the label shown in the current shift state, so some entries, such as "ओ" and
      // "ए", only match in caps.
      if (longPress.get(qRow[i]) != null) {
        alts.addAll(longPress.get(qRow[i]));
      }
      m1.add(new KeyDef(qRow[i], "", alts));
    }
    List<KeyDef> m2 = new ArrayList<>();
    for (String r : mRow) {
      List<String> a = longPress.get(r);
      m2.add(new KeyDef(r, "", a == null ? Collections.emptyList() : a));
    }
    List<KeyDef> m3 = new ArrayList<>();
    // Shift and backspace are 1.35 key widths wide in this row.
    m3.add(new KeyDef("⬆", "", Collections.emptyList(), KeyType.SHIFT, 1.35f));
    for (String z : zRow) {
      List<String> a = longPress.get(z);
      m3.add(new KeyDef(z, "", a == null ? Collections.emptyList() : a));
    }
    m3.add(new KeyDef("⌫", "", Collections.emptyList(), KeyType.BACKSPACE, 1.35f));
    return Arrays.asList(m1, m2, m3);
  }

  private List<List<KeyDef>> buildUrduRows() {
    boolean caps = isShift || isCapsLock;
    String[] qRow = caps
        ? new String[] { "\u0652", "ّ", "ٰ", "ڑ", "ٹ", "\u064e", "ئ", "\u0650", "ۃ", "\u064f" }
        : new String[] { "ق", "و", "ع", "ر", "ت", "ے", "ء", "ی", "ہ", "\u067e" };
    String[] mRow = caps
        ? new String[] { "آ", "ص", "ڈ", "ف", "غ", "ھ", "ض", "خ", "ل" }
        : new String[] { "ا", "س", "د", "ف", "گ", "ح", "ج", "ک", "ل" };
    String[] zRow = caps
        ? new String[] { "ذ", "ژ", "ث", "ظ", "ب", "ں", "م" }
        : new String[] { "ز", "ش", "چ", "ط", "ب", "ن", "م" };
    String[] numLabels = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
    String[] deva = { "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹", "۰" };

    java.util.Map<String, List<String>> longPress = new java.util.HashMap<>();
    longPress.put("و", hi("ؤ"));
    longPress.put("ع", hi("غ"));
    longPress.put("ر", hi("ڑ", "ز"));
    longPress.put("ت", hi("ٹ", "ث", "ط"));
    longPress.put("ے", hi("\u06d3"));
    longPress.put("ء", hi("ئ", "ؤ"));
    longPress.put("ی", hi("ئ"));
    longPress.put("ہ", hi("ھ", "ۃ", "\u06c2"));
    longPress.put("ا", hi("آ"));
    longPress.put("س", hi("ص", "ث", "ش"));
    longPress.put("د", hi("ڈ", "ذ"));
    longPress.put("گ", hi("غ"));
    longPress.put("ح", hi("ھ", "خ"));
    longPress.put("ج", hi("ض", "چ"));
    longPress.put("ک", hi("خ", "گ"));
    longPress.put("ز", hi("ذ", "ض", "ظ", "ژ"));
    longPress.put("ط", hi("ظ", "ت"));
    longPress.put("ب", hi("پ"));
    longPress.put("ن", hi("ں"));

    List<KeyDef> m1 = new ArrayList<>();
    for (int i = 0; i < qRow.length; i++) {
      List<String> alts = new ArrayList<>();
      // No bound check here: both Urdu top rows have exactly 10 keys, matching the 10 digits.
      alts.add(numLabels[i]);
      alts.add(deva[i]);
      if (longPress.get(qRow[i]) != null) {
        alts.addAll(longPress.get(qRow[i]));
      }
      m1.add(new KeyDef(qRow[i], "", alts));
    }

    List<KeyDef> m2 = new ArrayList<>();
    for (String r : mRow) {
      List<String> a = longPress.get(r);
      m2.add(new KeyDef(r, "", a == null ? Collections.emptyList() : a));
    }

    List<KeyDef> m3 = new ArrayList<>();
    m3.add(new KeyDef("⬆", "", Collections.emptyList(), KeyType.SHIFT, 1.35f));
    for (String z : zRow) {
      List<String> a = longPress.get(z);
      m3.add(new KeyDef(z, "", a == null ? Collections.emptyList() : a));
    }
    m3.add(new KeyDef("⌫", "", Collections.emptyList(), KeyType.BACKSPACE, 1.35f));

    return Arrays.asList(m1, m2, m3);
  }
}
