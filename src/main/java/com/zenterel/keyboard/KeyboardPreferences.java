package com.zenterel.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User-configurable keyboard settings, backed by SharedPreferences.
 * <p>
 * Keys:
 * - language_mode: 0=Arabic+English, 1=Arabic only, 2=English only (legacy)
 * - theme_mode:     0=BlackBerry Dark, 1=Gboard White, 2=Midnight Slate, 3=Forest Green, 4=Automatic
 * - keyboard_style: see the STYLE_* constants
 * - enabled_languages: ordered, comma-joined codes (e.g. "ar,en,es")
 */
public class KeyboardPreferences {

    // =========================================================================
    // Constants
    // =========================================================================

    private static final int LANGUAGE_MODE_BOTH = 0;
    private static final int LANGUAGE_MODE_ARABIC_ONLY = 1;
    private static final int LANGUAGE_MODE_ENGLISH_ONLY = 2;

    // ── Supported-language registry ─────────────────────────────────
    // Codes are stored in prefs under "enabled_languages".
    public static final String LANG_AR = "ar"; // Arabic
    public static final String LANG_EN = "en"; // English
    public static final String LANG_ES = "es"; // Spanish
    public static final String LANG_HI = "hi"; // Hindi
    public static final String LANG_FR = "fr"; // French
    public static final String LANG_UR = "ur"; // Urdu
    public static final String LANG_ID = "id"; // Indonesian
    public static final String LANG_BN = "bn"; // Bengali

    public static final String[] ALL_LANGUAGES = { LANG_AR, LANG_EN, LANG_ES, LANG_HI, LANG_FR, LANG_UR, LANG_ID,
            LANG_BN };

    public static final int THEME_BLACKBERRY_DARK = 0;
    public static final int THEME_GBOARD_WHITE = 1;
    public static final int THEME_MIDNIGHT_SLATE = 2;
    public static final int THEME_FOREST_GREEN = 3;
    public static final int THEME_AUTO = 4; // follow system light/dark

    public static final int STYLE_BLACKBERRY_FRETS = 0;
    public static final int STYLE_GBOARD_ROUNDED = 1;
    public static final int STYLE_MODERN_PILL = 2;
    public static final int STYLE_GBOARD_MATERIAL = 3;
    public static final int STYLE_GBOARD_BORDERLESS = 4;
    public static final int STYLE_GBOARD_SOFT_ROUND = 5;
    public static final int STYLE_OUTLINED = 6;
    public static final int STYLE_KEYCAP_3D = 7;
    public static final int STYLE_SOFT_RAISED = 8;
    public static final int STYLE_CIRCLES = 9;
    public static final int STYLE_GLASS = 10;

    // Sound profiles for key taps
    public static final int SOUND_PROFILE_BB_CLASSIC = 0;
    public static final int SOUND_PROFILE_BB_Q10_SOFT = 1;
    public static final int SOUND_PROFILE_GBOARD_POP = 2;
    public static final int SOUND_PROFILE_MECHANICAL = 3;
    public static final int SOUND_PROFILE_IOS_TICK = 4;
    public static final int SOUND_PROFILE_SYSTEM = 5; // system key-click
    public static final int SOUND_PROFILE_ORIGINAL_RECORDED = 10;

    // Sound profiles for spacebar swipes
    public static final int SWIPE_SOUND_BB_AIR_FLICK = 0;
    public static final int SWIPE_SOUND_VELVET_BRUSH = 1;
    public static final int SWIPE_SOUND_MICRO_THOCK = 2;
    public static final int SWIPE_SOUND_PAPER_SWIPE = 3;
    public static final int SWIPE_SOUND_SOFT_WHOOSH = 4;
    public static final int SWIPE_SOUND_SILENT = 5;
    public static final int SWIPE_SOUND_ORIGINAL_RECORDED = 10;

    // Font options apply to the key glyphs.
    public static final int FONT_SYSTEM_DEFAULT = 0;
    public static final int FONT_TAJAWAL = 1;
    public static final int FONT_ALMARAI = 2;
    public static final int FONT_SYSTEM_DEFAULT_BOLD = 3; // system sans, Bold weight
    public static final int FONT_TAJAWAL_REGULAR = 4; // Tajawal, Regular weight
    public static final int FONT_ALMARAI_REGULAR = 5; // Almarai, Regular weight
    public static final int FONT_INTER = 6;
    public static final int FONT_POPPINS = 7;
    public static final int FONT_OPEN_SANS = 8;
    public static final int FONT_LATO = 9;

    // French layout choice for the French keyboard. AZERTY is the default;
    // QWERTY is used for Canadian French.
    public static final int FR_LAYOUT_AZERTY = 0;
    public static final int FR_LAYOUT_QWERTY = 1;

    // Emoji size, stored as a 1..10 level where 5 is the default. Levels 1..5
    // step by 2.5sp from 20sp to 30sp (1→20, 2→22.5, 3→25, 4→27.5, 5→30);
    // levels 6..10 add 1sp each (6→31 ... 10→35).
    public static final int EMOJI_LEVEL_DEFAULT = 5;

    /** Converts an emoji size level (1..10) into sp. */
    public static float emojiSpForLevel(int level) {
        int l = Math.max(1, Math.min(10, level));
        return (l <= 5) ? (20f + (l - 1) * 2.5f) : (30f + (l - 5));
    }

    // =========================================================================
    // Internals
    // =========================================================================

    private static final String PREFS_NAME = "bb_keyboard_settings_v7";
    private static final int MAX_AUTOCORRECT_EXCEPTIONS = 500;
    // Number of times a specific auto-correction must be undone before it is
    // treated as unwanted.
    public static final int AUTOCORRECT_UNDOS_TO_STOP = 2;
    private final SharedPreferences prefs;
    private Context appCtx;

    // Stores per-word auto-correct undo counters as "word|count" entries.
    private static final String KEY_AUTOCORRECT_UNDOS = "autocorrect_undo_counts";
    // StringSet storing the user's auto-correction exceptions (lowercase words).
    private static final String KEY_AUTOCORRECT_EXCEPTIONS = "autocorrect_exceptions";
    // Stores typo counters as "lowercase|count" entries.
    private static final String KEY_TYPO_COUNTS = "typo_counts";

    public KeyboardPreferences(Context context) {
        this.appCtx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        removeDefaultShortcutsOnce();
    }

    /**
     * Removes, once, the old out-of-the-box default shortcuts (سع / جخ /
     * اشل / مشل / يعاف / صلعم) if the user still has them. A shortcut the user
     * edited or added themselves is left untouched because its value no longer
     * matches the old default exactly.
     */
    private void removeDefaultShortcutsOnce() {
        if (prefs.contains("default_shortcuts_removed_v7")) return;
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put("سع", "السلام عليكم ورحمة الله وبركاته");
        defaults.put("جخ", "جزاك الله خيراً");
        defaults.put("اشل", "إن شاء الله");
        defaults.put("مشل", "ما شاء الله تبارك الله");
        defaults.put("يعاف", "يعطيك العافية");
        defaults.put("صلعم", "اللهم صل وسلم على نبينا محمد");
        Map<String, String> current = getShortcuts();
        boolean changed = false;
        for (Map.Entry<String, String> e : defaults.entrySet()) {
            String existing = current.get(e.getKey());
            if (existing != null && existing.equals(e.getValue())) {
                current.remove(e.getKey());
                changed = true;
            }
        }
        if (changed) saveShortcutsMap(current);
        prefs.edit().putBoolean("default_shortcuts_removed_v7", true).apply();
    }

    // ── Key preview popup ───────────────────────────────────────
    // The little bubble above a pressed key showing the letter. Enabled by
    // default.
    public boolean isKeyPreviewPopupEnabled() {
        return prefs.getBoolean("key_preview_popup_enabled", true);
    }

    public void setKeyPreviewPopupEnabled(boolean enabled) {
        prefs.edit().putBoolean("key_preview_popup_enabled", enabled).apply();
    }

    // ── OTP auto-suggest ────────────────────────────────────────
    // Off by default.
    public boolean isOtpSuggestEnabled() {
        return prefs.getBoolean("otp_suggest_enabled", false);
    }

    public void setOtpSuggestEnabled(boolean enabled) {
        prefs.edit().putBoolean("otp_suggest_enabled", enabled).apply();
    }

    // ── WhatsApp OTP auto-suggest ───────────────────────────────
    // Separate sub-toggle for WhatsApp verification codes. Off by default.
    public boolean isWhatsAppOtpSuggestEnabled() {
        return prefs.getBoolean("whatsapp_otp_suggest_enabled", false);
    }

    public void setWhatsAppOtpSuggestEnabled(boolean enabled) {
        prefs.edit().putBoolean("whatsapp_otp_suggest_enabled", enabled).apply();
    }

    // ── "Return to OTP screen" flag ──────────────────────────────
    public boolean isPendingReturnToOtpScreen() {
        return prefs.getBoolean("pending_return_to_otp_screen", false);
    }

    public void setPendingReturnToOtpScreen(boolean b) {
        prefs.edit().putBoolean("pending_return_to_otp_screen", b).apply();
    }

    /**
     * One-shot: returns and clears the pending "access off" check value, or null
     * when none is pending.
     */
    public String takePendingAccessOffCheck() {
        String v = prefs.getString("pending_access_off_check", null);
        if (v != null)
            prefs.edit().remove("pending_access_off_check").commit();
        return v;
    }

    public void setPendingAccessOffCheck(String phone) {
        prefs.edit().putString("pending_access_off_check", phone).commit();
    }

    // True once the full (WhatsApp OTP) build has ever been installed.
    public boolean wasOtpFullBuildEverInstalled() {
        return prefs.getBoolean("otp_full_build_ever_installed", false);
    }

    public void setOtpFullBuildEverInstalled(boolean b) {
        prefs.edit().putBoolean("otp_full_build_ever_installed", b).apply();
    }

    // ── Pending WhatsApp OTP time-lock ──────────────────────────
    // A detected WhatsApp code is timestamped and offered only while younger
    // than OTP_VALIDITY_MS (1 minute).
    public static final long OTP_VALIDITY_MS = 60_000L;

    public void setPendingWhatsAppOtp(String code) {
        prefs.edit()
                .putString("pending_wa_otp_code", code)
                .putLong("pending_wa_otp_time", System.currentTimeMillis())
                .apply();
    }

    /** Returns the pending WhatsApp OTP if still within the 1-minute window, else null (and clears it). */
    public String getPendingWhatsAppOtp() {
        String code = prefs.getString("pending_wa_otp_code", null);
        if (code == null) return null;
        long t = prefs.getLong("pending_wa_otp_time", 0L);
        if (System.currentTimeMillis() - t > OTP_VALIDITY_MS) {
            clearPendingWhatsAppOtp();
            return null;
        }
        return code;
    }

    /** Time (ms) the pending OTP was stored. */
    public long getPendingWhatsAppOtpTime() {
        return prefs.getLong("pending_wa_otp_time", 0L);
    }

    public void clearPendingWhatsAppOtp() {
        prefs.edit().remove("pending_wa_otp_code").remove("pending_wa_otp_time").apply();
    }

    // ── Recent emojis ────────────────────────────────────────────
    // Recently-used emojis, persisted as a JSON array (most recent first).
    public List<String> getRecentEmojis() {
        List<String> out = new ArrayList<>();
        try {
            String s = prefs.getString("recent_emojis_v7", null);
            if (s == null || s.isEmpty()) return out;
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length(); i++) {
                String e = arr.optString(i, "");
                if (!e.isEmpty()) out.add(e);
            }
        } catch (Exception e) {
            AppLogger.log("KeyboardPreferences", "getRecentEmojis()", e);
        }
        return out;
    }

    public void recordUsedEmoji(String emoji) {
        if (emoji == null || emoji.isEmpty()) return;
        List<String> list = new ArrayList<>(getRecentEmojis());
        list.remove(emoji);
        list.add(0, emoji);
        final int MAX = 32;
        while (list.size() > MAX) list.remove(list.size() - 1);
        try {
            JSONArray arr = new JSONArray();
            for (String e : list) arr.put(e);
            prefs.edit().putString("recent_emojis_v7", arr.toString()).apply();
        } catch (Exception e) {
            AppLogger.log("KeyboardPreferences", "recordUsedEmoji()", e);
        }
    }

    // ── Recent GIFs ──────────────────────────────────────────────
    // Recently-used GIFs. Each entry keeps the preview URL and the full URL.
    // MRU-ordered, capped. Stored as a JSON array of {p, f} objects.
    public List<String[]> getRecentGifs() {
        List<String[]> out = new ArrayList<>();
        try {
            String s = prefs.getString("recent_gifs_v1", null);
            if (s == null || s.isEmpty()) return out;
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String p = o.optString("p", "");
                String f = o.optString("f", "");
                if (!p.isEmpty() && !f.isEmpty()) out.add(new String[]{p, f});
            }
        } catch (Exception e) {
            AppLogger.log("KeyboardPreferences", "getRecentGifs()", e);
        }
        return out;
    }

    /** Records a GIF (by its full-size URL) as most-recent; de-dupes and caps. */
    public void recordUsedGif(String previewUrl, String fullUrl) {
        if (previewUrl == null || previewUrl.isEmpty()
                || fullUrl == null || fullUrl.isEmpty()) return;
        List<String[]> list = new ArrayList<>(getRecentGifs());
        for (int i = list.size() - 1; i >= 0; i--) {
            if (fullUrl.equals(list.get(i)[1])) list.remove(i);
        }
        list.add(0, new String[]{previewUrl, fullUrl});
        final int MAX = 16;
        while (list.size() > MAX) list.remove(list.size() - 1);
        saveRecentGifs(list);
    }

    /** Forgets a recent GIF (by its full-size URL). */
    public void removeRecentGif(String fullUrl) {
        if (fullUrl == null || fullUrl.isEmpty()) return;
        List<String[]> list = new ArrayList<>(getRecentGifs());
        for (int i = list.size() - 1; i >= 0; i--) {
            if (fullUrl.equals(list.get(i)[1])) list.remove(i);
        }
        saveRecentGifs(list);
    }

    private void saveRecentGifs(List<String[]> list) {
        try {
            JSONArray arr = new JSONArray();
            for (String[] pf : list) {
                JSONObject o = new JSONObject();
                o.put("p", pf[0]);
                o.put("f", pf[1]);
                arr.put(o);
            }
            prefs.edit().putString("recent_gifs_v1", arr.toString()).apply();
        } catch (Exception e) {
            AppLogger.log("KeyboardPreferences", "saveRecentGifs()", e);
        }
    }

    // ── Suggestion-text level (0..5) ─────────────────────────────
    // 2 by default.
    public int getSuggestionTextLevel() {
        int v = prefs.getInt("suggestion_text_level", 2);
        return Math.max(0, Math.min(5, v));
    }

    public void setSuggestionTextLevel(int level) {
        prefs.edit().putInt("suggestion_text_level", Math.max(0, Math.min(5, level))).apply();
    }

    // ── Key font scale ───────────────────────────────────────────
    // Multiplier applied to the key glyph size. Clamped 0.50..1.50, default 1.00.
    public float getKeyFontScale() {
        return prefs.getFloat("key_font_scale", 1.0f);
    }

    public void setKeyFontScale(float scale) {
        float s = Math.max(0.5f, Math.min(1.5f, scale));
        prefs.edit().putFloat("key_font_scale", s).apply();
    }

    // ── Whole-keyboard scale ─────────────────────────────────────
    // Multiplier on the full keyboard view. 0.70..1.45, default 1.00.
    public float getKeyboardScale() {
        return prefs.getFloat("keyboard_scale", 1.0f);
    }

    public void setKeyboardScale(float scale) {
        float s = Math.max(0.7f, Math.min(1.45f, scale));
        prefs.edit().putFloat("keyboard_scale", s).apply();
    }

    // ── Suggestion-bar row scale ─────────────────────────────────
    // Independent multiplier on the suggestion bar. 0.70..1.25, default 1.00.
    public float getSuggestionBarScale() {
        return prefs.getFloat("suggestion_bar_scale", 1.0f);
    }

    public void setSuggestionBarScale(float scale) {
        float s = Math.max(0.7f, Math.min(1.25f, scale));
        prefs.edit().putFloat("suggestion_bar_scale", s).apply();
    }

    // ── Cumulative flick-typing words (stats) ────────────────────────
    public int getFlickWordCount() {
        return prefs.getInt("stat_flick_words", 0);
    }

    public void incrementFlickWordCount() {
        prefs.edit().putInt("stat_flick_words", prefs.getInt("stat_flick_words", 0) + 1).apply();
    }

    // ── Generic usage counters ──────────────────────────────────────
    // Cumulative per-key usage counters, stored as prefs ints, e.g.
    // "stat_words_total" and "stat_lang_<lang>". See addStat().
    public int getStat(String key) {
        return prefs.getInt(key, 0);
    }

    /** Adds a delta to a counter (clamped to 2e9 so it never wraps negative). */
    public void addStat(String key, int delta) {
        if (delta <= 0) return;
        long n = (long) prefs.getInt(key, 0) + delta;
        prefs.edit().putInt(key, (int) Math.min(n, 2_000_000_000L)).apply();
    }

    /**
     * Records one word of typing: bumps "stat_words_total" and the per-language
     * bucket "stat_lang_<lang>".
     */
    public void recordWord(@androidx.annotation.Nullable String lang) {
        addStat("stat_words_total", 1);
        if (lang != null) addStat("stat_lang_" + lang, 1);
    }

    // ── Theme mode (with "Automatic" follow-system support) ──────────
    // Stored value: 0 Dark, 1 Light(Gboard White), 2 Slate, 3 Green, 4 Automatic.
    // getRawThemeMode() returns the stored value (incl. AUTO).
    public int getRawThemeMode() {
        return prefs.getInt("theme_mode", THEME_GBOARD_WHITE);
    }

    public boolean isThemeAuto() {
        return getRawThemeMode() == THEME_AUTO;
    }

    /** True when the OS is currently in dark/night mode. */
    private boolean systemIsNight() {
        try {
            int ui = appCtx.getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            return ui == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        } catch (Exception e) { return false; }
    }

    /**
     * The effective theme. Resolves {@code THEME_AUTO} to the light theme
     * (Gboard White, 1) or dark theme (BlackBerry Dark, 0) based on the system
     * night mode. Other stored values pass through unchanged.
     */
    public int getThemeMode() {
        int raw = getRawThemeMode();
        if (raw != THEME_AUTO) return raw;
        return systemIsNight() ? THEME_BLACKBERRY_DARK : THEME_GBOARD_WHITE;
    }

    public void setThemeMode(int mode) {
        prefs.edit().putInt("theme_mode", mode).apply();
    }

    /** Register a change listener so callers can react to updates. */
    public void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        prefs.registerOnSharedPreferenceChangeListener(l);
    }

    public void unregisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        prefs.unregisterOnSharedPreferenceChangeListener(l);
    }

    // Keyboard Style
    public int getKeyboardStyle() {
        int style = prefs.getInt("keyboard_style", STYLE_GBOARD_MATERIAL);
        // A stored style 5 is reported as Modern Pill.
        return style == STYLE_GBOARD_SOFT_ROUND ? STYLE_MODERN_PILL : style;
    }

    // Enter key color override (ARGB). 0 by default.
    public int getEnterColor() {
        int c = prefs.getInt("enter_color", 0);
        // An old stored blue is reported as the lighter blue.
        return c == 0xFF2563EB ? 0xFF8AB4F8 : c;
    }

    public void setEnterColor(int color) {
        prefs.edit().putInt("enter_color", color).apply();
    }

    // The last build flavor this install ran.
    public String getLastKnownFlavor() {
        return prefs.getString("last_known_flavor", null);
    }

    public void setLastKnownFlavor(String flavor) {
        prefs.edit().putString("last_known_flavor", flavor).apply();
    }

    public void setKeyboardStyle(int style) {
        prefs.edit().putInt("keyboard_style", style).apply();
    }

    // Key glyph font (default = system sans).
    public int getKeyFont() {
        return prefs.getInt("key_font", FONT_SYSTEM_DEFAULT);
    }

    public void setKeyFont(int font) {
        prefs.edit().putInt("key_font", font).apply();
    }

    // ── Auto-capitalize sentences ─────────────────────────────────
    // On by default.
    public boolean isAutoCapitalizeSentences() {
        return prefs.getBoolean("auto_cap_sentences", true);
    }

    public void setAutoCapitalizeSentences(boolean enabled) {
        prefs.edit().putBoolean("auto_cap_sentences", enabled).apply();
    }

    // ── Always uppercase keycaps on the English layer ────────────
    // When true (default), English letter keys are drawn as their uppercase glyph.
    public boolean isAlwaysShowUppercaseKeycapsEn() {
        return prefs.getBoolean("always_uppercase_keycaps_en", true);
    }

    public void setAlwaysShowUppercaseKeycapsEn(boolean enabled) {
        prefs.edit().putBoolean("always_uppercase_keycaps_en", enabled).apply();
    }

    // ── Double-space period ──────────────────────────────────────
    // On by default.
    public boolean isDoubleSpacePeriod() {
        return prefs.getBoolean("double_space_period", true);
    }

    public void setDoubleSpacePeriod(boolean enabled) {
        prefs.edit().putBoolean("double_space_period", enabled).apply();
    }

    // ── Auto-switch after apostrophe ──────────────────────
    // Off by default.
    public boolean isAutoSwitchAfterApostrophe() {
        return prefs.getBoolean("auto_switch_after_apostrophe", false);
    }

    public void setAutoSwitchAfterApostrophe(boolean enabled) {
        prefs.edit().putBoolean("auto_switch_after_apostrophe", enabled).apply();
    }

    // ── Auto-space after punctuation ─────────────────────────
    // Off by default.
    public boolean isAutoSpaceAfterPunctuation() {
        return prefs.getBoolean("auto_space_after_punct", false);
    }

    public void setAutoSpaceAfterPunctuation(boolean enabled) {
        prefs.edit().putBoolean("auto_space_after_punct", enabled).apply();
    }

    // ── Remove space before punctuation ──────────────────────
    // Off by default.
    public boolean isRemoveSpaceBeforePunct() {
        return prefs.getBoolean("remove_space_before_punct", false);
    }

    public void setRemoveSpaceBeforePunct(boolean enabled) {
        prefs.edit().putBoolean("remove_space_before_punct", enabled).apply();
    }

    // Show small digit hints on keys
    public boolean isShowNumberHints() {
        return prefs.getBoolean("show_number_hints", true);
    }

    public void setShowNumberHints(boolean enabled) {
        prefs.edit().putBoolean("show_number_hints", enabled).apply();
    }

    // Long-press delay in milliseconds (200..700, default 260)
    public int getLongPressDelayMs() {
        return prefs.getInt("long_press_delay_ms", 260);
    }

    public void setLongPressDelayMs(int ms) {
        prefs.edit().putInt("long_press_delay_ms", Math.max(200, Math.min(700, ms))).apply();
    }

    // Keyboard click sounds
    public boolean isSoundEnabled() {
        return prefs.getBoolean("sound_enabled", true);
    }

    public void setSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean("sound_enabled", enabled).apply();
    }

    // Sound profile for ordinary key presses. Default = ORIGINAL_RECORDED.
    public int getSoundProfile() {
        return prefs.getInt("sound_profile", SOUND_PROFILE_ORIGINAL_RECORDED);
    }

    public void setSoundProfile(int profile) {
        prefs.edit().putInt("sound_profile", profile).apply();
    }

    // Sounds for spacebar swipe gestures
    public boolean isSwipeSoundEnabled() {
        return prefs.getBoolean("swipe_sound_enabled", true);
    }

    public void setSwipeSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean("swipe_sound_enabled", enabled).apply();
    }

    // Spacebar-swipe sound profile. Default = ORIGINAL_RECORDED.
    public int getSwipeSoundProfile() {
        return prefs.getInt("swipe_sound_profile", SWIPE_SOUND_ORIGINAL_RECORDED);
    }

    public void setSwipeSoundProfile(int profile) {
        prefs.edit().putInt("swipe_sound_profile", profile).apply();
    }

    // Sound volume 0-100 (0 = silent, 100 = max), default 35.
    public int getSoundVolume() {
        return prefs.getInt("sound_volume", 35);
    }

    public void setSoundVolume(int percent) {
        prefs.edit().putInt("sound_volume", Math.max(0, Math.min(100, percent))).apply();
    }

    /** Independent volume (0-100) for spacebar-swipe sounds — default 35. */
    public int getSwipeSoundVolume() {
        return prefs.getInt("swipe_sound_volume", 35);
    }

    public void setSwipeSoundVolume(int percent) {
        prefs.edit().putInt("swipe_sound_volume", Math.max(0, Math.min(100, percent))).apply();
    }

    // Vibration length on each key press in milliseconds. Range 5-50ms,
    // 0 as sentinel for OFF, default 0 (OFF).
    public int getVibrationMs() {
        int v = prefs.getInt("vibration_ms", 0);
        return v <= 0 ? 0 : Math.max(5, Math.min(50, v));
    }

    public void setVibrationMs(int ms) {
        prefs.edit().putInt("vibration_ms", ms <= 0 ? 0 : Math.max(5, Math.min(50, ms))).apply();
    }

    // ── Vibration ON/OFF (master switch) ────────────────────────
    // Independent of vibrationMs.
    public boolean isVibrationEnabled() {
        return prefs.getBoolean("vibration_enabled", true);
    }

    public void setVibrationEnabled(boolean enabled) {
        prefs.edit().putBoolean("vibration_enabled", enabled).apply();
    }

    // Swipe-up animation on keys. On by default.
    public boolean isSwipeUpAnimationEnabled() {
        return prefs.getBoolean("swipe_up_anim_enabled", true);
    }

    public void setSwipeUpAnimationEnabled(boolean enabled) {
        prefs.edit().putBoolean("swipe_up_anim_enabled", enabled).apply();
    }

    // Swipe-DELETE direction.
    //   0 = swipe LEFT (←) deletes a whole word (default).
    //   1 = swipe RIGHT (→) deletes a whole word.
    public int getSwipeDeleteDirection() {
        return prefs.getInt("swipe_delete_direction", 0);
    }

    public void setSwipeDeleteDirection(int mode) {
        prefs.edit().putInt("swipe_delete_direction", (mode == 1) ? 1 : 0).apply();
    }

    // ── Swipe → Select All ──────
    // On by default.
    public boolean isSwipeSelectAllEnabled() {
        return prefs.getBoolean("swipe_select_all_enabled", true);
    }

    public void setSwipeSelectAllEnabled(boolean enabled) {
        prefs.edit().putBoolean("swipe_select_all_enabled", enabled).apply();
    }

    // Swipe-select mode, default 0.
    public int getSwipeSelectMode() {
        return prefs.getInt("swipe_select_mode", 0);
    }

    public void setSwipeSelectMode(int mode) {
        prefs.edit().putInt("swipe_select_mode", mode).apply();
    }

    // ── Swipe-DOWN → Copy / Paste ─────────
    // On by default.
    public boolean isSwipeDownCopyPasteEnabled() {
        return prefs.getBoolean("swipe_down_copy_paste_enabled", true);
    }

    // Symbols swipe — swipe DOWN on a key opens the symbols. Off by default.
    public boolean isSwipeDownSymbolsEnabled() { return prefs.getBoolean("swipe_down_symbols_enabled", false); }
    public void setSwipeDownSymbolsEnabled(boolean e) {
        SharedPreferences.Editor ed = prefs.edit().putBoolean("swipe_down_symbols_enabled", e);
        // The two swipe-down gestures are mutually exclusive — enabling this
        // turns swipe-down copy/paste off.
        if (e) ed.putBoolean("swipe_down_copy_paste_enabled", false);
        ed.apply();
    }

    public void setSwipeDownCopyPasteEnabled(boolean enabled) {
        SharedPreferences.Editor ed = prefs.edit().putBoolean("swipe_down_copy_paste_enabled", enabled);
        // Mutually exclusive with swipe-down Symbols — enabling copy/paste turns it off.
        if (enabled) ed.putBoolean("swipe_down_symbols_enabled", false);
        ed.apply();
    }

    // ── Key bounce on press ────────────────────────────────
    // Off by default.
    public boolean isKeyBounceAnimationEnabled() {
        return prefs.getBoolean("key_bounce_anim_enabled", false);
    }

    public void setKeyBounceAnimationEnabled(boolean enabled) {
        prefs.edit().putBoolean("key_bounce_anim_enabled", enabled).apply();
    }

    // Emoji glyph size on the Emoji panel. Stored as a 1..10 level (default 5).
    // Older installs stored a raw sp value under "emoji_size_sp" — it is mapped
    // to the nearest level on read.
    public int getEmojiSizeLevel() {
        if (prefs.contains("emoji_size_level")) {
            return Math.max(1, Math.min(10, prefs.getInt("emoji_size_level", EMOJI_LEVEL_DEFAULT)));
        }
        if (prefs.contains("emoji_size_sp")) {
            int sp = prefs.getInt("emoji_size_sp", 23);
            int bestLvl = EMOJI_LEVEL_DEFAULT;
            float bestDiff = Float.MAX_VALUE;
            for (int l = 1; l <= 10; l++) {
                float d = Math.abs(emojiSpForLevel(l) - sp);
                if (d < bestDiff) { bestDiff = d; bestLvl = l; }
            }
            return bestLvl;
        }
        return EMOJI_LEVEL_DEFAULT;
    }

    public void setEmojiSizeLevel(int level) {
        prefs.edit().putInt("emoji_size_level", Math.max(1, Math.min(10, level))).apply();
    }

    /** The effective emoji size in sp for the current level. */
    public float getEmojiSizeSp() {
        return emojiSpForLevel(getEmojiSizeLevel());
    }

    // Clear all recent emojis.
    public void clearRecentEmojis() {
        prefs.edit().putString("recent_emojis_v7", "[]").apply();
    }

    // Remove a single emoji from the recent list.
    public void removeRecentEmoji(String emoji) {
        List<String> list = new ArrayList<>(getRecentEmojis());
        list.remove(emoji);
        try {
            JSONArray arr = new JSONArray();
            for (String s : list) arr.put(s);
            prefs.edit().putString("recent_emojis_v7", arr.toString()).apply();
        } catch (Exception e) {
            AppLogger.log("KeyboardPreferences", "removeRecentEmoji()", e);
        }
    }

    // Number row in password fields. Default = TRUE.
    public boolean isNumberRowForPasswords() {
        return prefs.getBoolean("number_row_for_passwords", true);
    }

    public void setNumberRowForPasswords(boolean enabled) {
        prefs.edit().putBoolean("number_row_for_passwords", enabled).apply();
    }

    // Always-on number row on the keyboard's main layer. Default = FALSE.
    public boolean isNumberRowEnabled() {
        return prefs.getBoolean("number_row_enabled", false);
    }

    public void setNumberRowEnabled(boolean enabled) {
        prefs.edit().putBoolean("number_row_enabled", enabled).apply();
    }

    // ── Arabic-Indic digits (٠ ١ ٢ ٣ ٤ ٥ ٦ ٧ ٨ ٩) ──────────
    // Show Arabic-Indic glyphs instead of Western digits. Off by default.
    public boolean isArabicIndicDigits() {
        return prefs.getBoolean("arabic_indic_digits", false);
    }

    public void setArabicIndicDigits(boolean enabled) {
        prefs.edit().putBoolean("arabic_indic_digits", enabled).apply();
    }

    // ── Screenshot clip button ──────────
    // The getter is hard-disabled: it always returns false and resets a stored
    // `true` value back to false.
    public boolean isScreenshotClipEnabled() {
        if (prefs.getBoolean("screenshot_clip_enabled", false)) {
            prefs.edit().putBoolean("screenshot_clip_enabled", false).apply();
        }
        return false;
    }

    public void setScreenshotClipEnabled(boolean enabled) {
        prefs.edit().putBoolean("screenshot_clip_enabled", enabled).apply();
    }

    // Enabled languages (ordered, non-empty). When unset, derived from the legacy
    // language_mode (default ar,en). A stored list that parses empty falls back
    // to ["ar"].
    public List<String> getEnabledLanguages() {
        String raw = prefs.getString("enabled_languages", null);
        if (raw == null) {
            // Fallback to legacy 3-mode pref.
            int mode = prefs.getInt("language_mode", LANGUAGE_MODE_BOTH);
            if (mode == LANGUAGE_MODE_ARABIC_ONLY)
                return Arrays.asList(LANG_AR);
            if (mode == LANGUAGE_MODE_ENGLISH_ONLY)
                return Arrays.asList(LANG_EN);
            return Arrays.asList(LANG_AR, LANG_EN);
        }
        List<String> out = new ArrayList<>();
        for (String tok : raw.split(",")) {
            String t = tok.trim();
            if (!t.isEmpty() && !out.contains(t))
                out.add(t);
        }
        // Never leave the user without any language.
        if (out.isEmpty()) {
            out.add(LANG_AR);
        }
        return out;
    }

    /**
     * One-time auto-setup of the keyboard language list from the device locales.
     * Applies only on a fresh first install (firstInstallTime == lastUpdateTime)
     * where neither "enabled_languages" nor "language_mode" is stored. It also
     * turns the voice button off in that case. If no device locale matches a
     * supported language, the default list is kept.
     */
    public void autoSetupLanguagesOnFirstRun(Context context) {
        if (prefs.getBoolean("languages_auto_done", false)) return;
        prefs.edit().putBoolean("languages_auto_done", true).apply();
        try {
            if (prefs.contains("enabled_languages") || prefs.contains("language_mode")) return;
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (pi.firstInstallTime != pi.lastUpdateTime) return; // not a fresh install
            prefs.edit().putBoolean("voice_button_enabled", false).apply();
            LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
            List<String> supported = Arrays.asList(ALL_LANGUAGES);
            List<String> detected = new ArrayList<>();
            for (int i = 0; i < locales.size(); i++) {
                String c = locales.get(i).getLanguage();
                if ("in".equals(c)) c = "id"; // legacy Indonesian ISO code
                if (supported.contains(c) && !detected.contains(c)) detected.add(c);
            }
            if (!detected.isEmpty()) {
                setEnabledLanguages(detected);
            }
        } catch (Exception ignored) {}
    }

    // Write an ordered, comma-joined list of language codes. Empty input
    // falls back to ["ar"] so the user can never lose all languages.
    public void setEnabledLanguages(List<String> codes) {
        List<String> out = new ArrayList<>();
        if (codes != null) {
            for (String c : codes) {
                if (c == null)
                    continue;
                if (!out.contains(c))
                    out.add(c);
            }
        }
        if (out.isEmpty()) {
            out.add(LANG_AR);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < out.size(); i++) {
            if (i > 0)
                sb.append(',');
            sb.append(out.get(i));
        }
        prefs.edit().putString("enabled_languages", sb.toString()).apply();
    }

    // Remembers the current keyboard language code; written only when it changes.
    // Null on a fresh install.
    public void setCurrentKeyboardLanguage(String code) {
        if (code == null || code.equals(prefs.getString("current_keyboard_lang", null))) return;
        prefs.edit().putString("current_keyboard_lang", code).apply();
    }

    public String getCurrentKeyboardLanguage() {
        return prefs.getString("current_keyboard_lang", null);
    }

    // Voice / dictation button. Default = TRUE.
    public boolean isVoiceButtonEnabled() {
        return prefs.getBoolean("voice_button_enabled", true);
    }

    public void setVoiceButtonEnabled(boolean enabled) {
        prefs.edit().putBoolean("voice_button_enabled", enabled).apply();
    }

    // ── GIF tab ────────────
    // On by default.
    public boolean isGifTabEnabled() {
        return prefs.getBoolean("gif_tab_enabled", true);
    }

    public void setGifTabEnabled(boolean enabled) {
        prefs.edit().putBoolean("gif_tab_enabled", enabled).apply();
    }

    public boolean isClipChipEnabled() {
        return prefs.getBoolean("clip_chip_enabled", true);
    }

    public void setClipChipEnabled(boolean enabled) {
        prefs.edit().putBoolean("clip_chip_enabled", enabled).apply();
    }

    // ── Phone / email buttons for clipboard text ────────────
    // Both on by default.
    public boolean isClipPhoneButtonEnabled() {
        return prefs.getBoolean("clip_phone_button", true);
    }

    public void setClipPhoneButtonEnabled(boolean enabled) {
        prefs.edit().putBoolean("clip_phone_button", enabled).apply();
    }

    public boolean isClipMailButtonEnabled() {
        return prefs.getBoolean("clip_mail_button", true);
    }

    public void setClipMailButtonEnabled(boolean enabled) {
        prefs.edit().putBoolean("clip_mail_button", enabled).apply();
    }

    // Clipboard retention in HOURS. Default 168 = 7 days. Installs that only
    // have the older "clip_retention_days" key get hours = days * 24.
    public int getClipRetentionHours() {
        if (prefs.contains("clip_retention_hours")) {
            // A stored 0 is "Never": ClipboardRepository does not prune then.
            return prefs.getInt("clip_retention_hours", 168);
        }
        if (prefs.contains("clip_retention_days")) {
            int d = prefs.getInt("clip_retention_days", 7);
            return d > 0 ? d * 24 : 720;
        }
        return 168;
    }

    public void setClipRetentionHours(int hours) {
        prefs.edit().putInt("clip_retention_hours", hours).apply();
    }

    // ── Incognito mode ──────────────────────────────────────────
    // Default OFF.
    public boolean isIncognitoMode() {
        return prefs.getBoolean("incognito_mode", false);
    }

    public void setIncognitoMode(boolean enabled) {
        prefs.edit().putBoolean("incognito_mode", enabled).apply();
    }

    /**
     * When Incognito is ON, decides whether already-learned words are hidden
     * from suggestions. Default true.
     */
    public boolean isHideLearnedInIncognito() {
        return prefs.getBoolean("incognito_hide_learned", true);
    }

    public void setHideLearnedInIncognito(boolean enabled) {
        prefs.edit().putBoolean("incognito_hide_learned", enabled).apply();
    }

    // ── App-wide dark mode ──────────────────────────────────────
    // Manual override for the app's own screens. Off by default.
    public boolean isAppDarkMode() {
        return prefs.getBoolean("app_dark_mode", false);
    }

    public void setAppDarkMode(boolean on) {
        prefs.edit().putBoolean("app_dark_mode", on).apply();
    }

    // One-handed mode: 0 = off (full-width), 1 = left, 2 = right.
    public int getOneHandedMode() {
        return prefs.getInt("one_handed_mode", 0);
    }

    public void setOneHandedMode(int mode) {
        prefs.edit().putInt("one_handed_mode", Math.max(0, Math.min(2, mode))).apply();
    }

    // French keyboard layout (AZERTY vs QWERTY). If the user has never chosen,
    // default from the device locales: a Canadian French locale (fr_CA) →
    // QWERTY; any other French locale → AZERTY. A saved choice always wins.
    public int getFrenchLayout() {
        if (prefs.contains("french_layout")) return prefs.getInt("french_layout", FR_LAYOUT_AZERTY);
        try {
            LocaleList ll = Resources.getSystem().getConfiguration().getLocales();
            for (int i = 0; i < ll.size(); i++) {
                Locale l = ll.get(i);
                if ("fr".equals(l.getLanguage())) {
                    return "CA".equals(l.getCountry()) ? FR_LAYOUT_QWERTY : FR_LAYOUT_AZERTY;
                }
            }
        } catch (Exception ignored) {}
        return FR_LAYOUT_AZERTY;
    }

    public void setFrenchLayout(int layout) {
        prefs.edit().putInt("french_layout", layout == FR_LAYOUT_QWERTY ? FR_LAYOUT_QWERTY : FR_LAYOUT_AZERTY).apply();
    }

    /** True when the active French layout is AZERTY. */
    public boolean isFrenchAzerty() {
        return getFrenchLayout() == FR_LAYOUT_AZERTY;
    }

    // Bengali (bn) keyboard layout, default 0.
    public int getBanglaLayout() {
        return prefs.getInt("bangla_layout", 0);
    }

    public void setBanglaLayout(int layout) {
        prefs.edit().putInt("bangla_layout", layout).apply();
    }

    // Split keyboard mode, 0..2 (default 0 = off).
    public int getSplitKeyboardMode() {
        return prefs.getInt("split_keyboard_mode", 0);
    }

    public void setSplitKeyboardMode(int mode) {
        prefs.edit().putInt("split_keyboard_mode", Math.max(0, Math.min(2, mode))).apply();
    }

    // Swipe on Backspace → delete the whole previous word. Default ON.
    public boolean isSwipeDeleteWordEnabled() {
        return prefs.getBoolean("swipe_delete_word_enabled", true);
    }

    public void setSwipeDeleteWordEnabled(boolean enabled) {
        prefs.edit().putBoolean("swipe_delete_word_enabled", enabled).apply();
    }

    // ── Hide emoji key ──────────────────────────────────────────
    // Default OFF.
    public boolean isHideEmojiKey() {
        return prefs.getBoolean("hide_emoji_key", false);
    }

    public void setHideEmojiKey(boolean hide) {
        prefs.edit().putBoolean("hide_emoji_key", hide).apply();
    }

    // Space-bar swipe language switching. Default ON.
    public boolean isSpaceSwipeLangEnabled() {
        return prefs.getBoolean("space_swipe_lang_enabled", true);
    }

    public void setSpaceSwipeLangEnabled(boolean enabled) {
        prefs.edit().putBoolean("space_swipe_lang_enabled", enabled).apply();
    }

    // Space cursor drag — dragging on the spacebar moves the text cursor. Default ON.
    public boolean isSpaceCursorDragEnabled() {
        return prefs.getBoolean("space_cursor_drag_enabled", true);
    }

    public void setSpaceCursorDragEnabled(boolean enabled) {
        prefs.edit().putBoolean("space_cursor_drag_enabled", enabled).apply();
    }

    // ── AUTO-CORRECT ─────────────────────────────────────────────────
    // Default OFF.
    public boolean isAutoCorrectEnabled() {
        return prefs.getBoolean("auto_correct_enabled", false);
    }

    public void setAutoCorrectEnabled(boolean enabled) {
        prefs.edit().putBoolean("auto_correct_enabled", enabled).apply();
    }

    // ── Autocorrect undo-tracking and exceptions ───────────────────
    // Exceptions are stored as lowercase words in one StringSet.

    public boolean isAutoCorrectException(@androidx.annotation.Nullable String word) {
        if (word == null || word.isEmpty()) return false;
        Set<String> ex = prefs.getStringSet(KEY_AUTOCORRECT_EXCEPTIONS, null);
        return ex != null && ex.contains(word.toLowerCase(Locale.ROOT));
    }

    public void addAutoCorrectException(@androidx.annotation.Nullable String word) {
        if (word == null || word.isEmpty()) return;
        Set<String> cur = prefs.getStringSet(KEY_AUTOCORRECT_EXCEPTIONS, null);
        Set<String> next = (cur == null) ? new HashSet<String>() : new HashSet<>(cur);
        // Cap the list — drop the add beyond the cap (existing exceptions are kept).
        if (next.size() >= MAX_AUTOCORRECT_EXCEPTIONS) return;
        next.add(word.toLowerCase(Locale.ROOT));
        prefs.edit().putStringSet(KEY_AUTOCORRECT_EXCEPTIONS, next).apply();
    }

    /**
     * Records one undo of an auto-correction for {@code wrong} (lowercased).
     * Returns the word's undo count after incrementing.
     */
    public int bumpAutoCorrectUndo(@androidx.annotation.Nullable String wrong) {
        if (wrong == null || wrong.isEmpty()) return 0;
        return bumpCountSet(KEY_AUTOCORRECT_UNDOS, wrong.toLowerCase(Locale.ROOT), +1, MAX_AUTOCORRECT_EXCEPTIONS);
    }

    /** Clears the undo counter for a word. */
    public void resetAutoCorrectUndo(@androidx.annotation.Nullable String wrong) {
        if (wrong == null || wrong.isEmpty()) return;
        String key = wrong.toLowerCase(Locale.ROOT);
        Set<String> cur = prefs.getStringSet(KEY_AUTOCORRECT_UNDOS, null);
        if (cur == null) return;
        boolean changed = false;
        for (String e : cur) if (e.startsWith(key + "|")) { changed = true; break; }
        if (changed) bumpCountSet(KEY_AUTOCORRECT_UNDOS, key, -1000, MAX_AUTOCORRECT_EXCEPTIONS);
    }

    // ── Typo log ────────────────────────────────────────────────────
    // Words with a frequency, stored as "word|count" entries.

    /** Adds {@code count} to {@code word}, capping the set at 300 entries. */
    public void addTypo(@androidx.annotation.Nullable String word, int count) {
        if (word == null || word.isEmpty()) return;
        bumpCountSet(KEY_TYPO_COUNTS, word.toLowerCase(Locale.ROOT), count, 300);
    }

    /** Top-N typos as [word, count] pairs, most-frequent first. */
    public List<String[]> getTopTypos(int max) {
        ArrayList<String[]> out = new ArrayList<>();
        Set<String> cur = prefs.getStringSet(KEY_TYPO_COUNTS, null);
        if (cur == null) return out;
        for (String e : cur) {
            int sep = e.lastIndexOf('|');
            if (sep <= 0) continue;
            try {
                int c = Integer.parseInt(e.substring(sep + 1));
                if (c > 0) out.add(new String[]{ e.substring(0, sep), String.valueOf(c) });
            } catch (NumberFormatException ignored) { }
        }
        Collections.sort(out, (a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }

    /**
     * Stores counters as "word|count" entries in a StringSet under {@code key},
     * adding {@code delta} to {@code word}'s count (clamped at 0, removed at ≤ 0).
     * Capped at {@code max} entries — a brand-new word is dropped once full.
     * Returns the word's new count.
     */
    private int bumpCountSet(String key, String word, int delta, int max) {
        Set<String> cur = prefs.getStringSet(key, null);
        Set<String> keep = new HashSet<>();
        int count = 0;
        if (cur != null) {
            for (String e : cur) {
                int sep = e.lastIndexOf('|');
                if (sep > 0 && e.substring(0, sep).equals(word)) {
                    try { count = Integer.parseInt(e.substring(sep + 1)); } catch (NumberFormatException ignored) { }
                } else {
                    keep.add(e);
                }
            }
        }
        count = Math.max(0, count + delta);
        if (count > 0 && keep.size() < max) keep.add(word + "|" + count);
        prefs.edit().putStringSet(key, keep).apply();
        return count;
    }

    public void clearAutoCorrectExceptions() {
        prefs.edit()
                .remove(KEY_AUTOCORRECT_EXCEPTIONS)
                .remove(KEY_AUTOCORRECT_UNDOS)
                .apply();
    }

    public boolean isAutoCorrectStrong() {
        return prefs.getBoolean("auto_correct_strong", false);
    }

    public void setAutoCorrectStrong(boolean enabled) {
        prefs.edit().putBoolean("auto_correct_strong", enabled).apply();
    }

    // ── AUTO-LEARN ───────────────────────────────────────────────────
    // Default ON.
    public boolean isAutoLearnEnabled() {
        return prefs.getBoolean("auto_learn_enabled", true);
    }

    public void setAutoLearnEnabled(boolean enabled) {
        prefs.edit().putBoolean("auto_learn_enabled", enabled).apply();
    }

    /**
     * Master toggle for next-word prediction. Default ON.
     */
    public boolean isNextWordPredictionEnabled() {
        return prefs.getBoolean("next_word_prediction_enabled", true);
    }

    public void setNextWordPredictionEnabled(boolean enabled) {
        prefs.edit().putBoolean("next_word_prediction_enabled", enabled).apply();
    }

    // ── AUTO-EXPAND SHORTCUTS ───────────────────────────────────────
    // Default ON.
    public boolean isAutoExpandShortcuts() {
        return prefs.getBoolean("auto_expand_shortcuts", true);
    }

    public void setAutoExpandShortcuts(boolean enabled) {
        prefs.edit().putBoolean("auto_expand_shortcuts", enabled).apply();
    }

    /**
     * Retrieves all custom shortcuts from storage.
     *
     * @return A Map of [shortcut code -> full phrase] mappings.
     */
    public Map<String, String> getShortcuts() {
        Map<String, String> shortcuts = new LinkedHashMap<>();
        try {
            String raw = prefs.getString("shortcuts_json_v7", "{}");
            JSONObject obj = new JSONObject(raw);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String val = obj.optString(key, "");
                if (!key.isEmpty() && !val.isEmpty()) {
                    shortcuts.put(key, val);
                }
            }
        } catch (Exception e) {
            AppLogger.log("KeyboardPreferences", "getShortcuts()", e);
        }
        return shortcuts;
    }

    /**
     * Adds a custom shortcut. Saves it to SharedPreferences JSON.
     */
    public void addShortcut(@androidx.annotation.Nullable String shortcut, @androidx.annotation.Nullable String value) {
        if (shortcut == null || value == null) return;
        String key = shortcut.trim();
        String val = value.trim();
        if (key.isEmpty() || val.isEmpty()) return;

        Map<String, String> shortcuts = getShortcuts();
        shortcuts.put(key, val);
        saveShortcutsMap(shortcuts);
    }

    /**
     * Removes a custom shortcut from storage.
     */
    public void removeShortcut(String shortcut) {
        Map<String, String> shortcuts = getShortcuts();
        shortcuts.remove(shortcut);
        saveShortcutsMap(shortcuts);
    }

    /**
     * Retrieves the full expansion text for a given shortcut key.
     * Tries an exact match first, then a case-insensitive one.
     */
    @androidx.annotation.Nullable
    public String findShortcutExpansion(@androidx.annotation.Nullable String shortcut) {
        if (shortcut == null || shortcut.isEmpty()) return null;
        Map<String, String> shortcuts = getShortcuts();
        String key = shortcut.trim();

        // 1. Exact match
        String exact = shortcuts.get(key);
        if (exact != null) return exact;

        // 2. Case-insensitive match
        for (Map.Entry<String, String> entry : shortcuts.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                String res = entry.getValue();
                // If the user typed the shortcut with a capitalized first letter,
                // make the resulting first letter uppercase too.
                if (!res.isEmpty() && Character.isUpperCase(key.charAt(0))) {
                    res = res.substring(0, 1).toUpperCase(Locale.ROOT) + res.substring(1);
                }
                return res;
            }
        }
        return null;
    }

    private void saveShortcutsMap(Map<String, String> shortcuts) {
        try {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, String> entry : shortcuts.entrySet()) {
                obj.put(entry.getKey(), entry.getValue());
            }
            prefs.edit().putString("shortcuts_json_v7", obj.toString()).apply();
        } catch (Exception e) {
            AppLogger.log("KeyboardPreferences", "saveShortcutsMap()", e);
        }
    }

    // ── DISMISSED DEFAULT WORDS ──────────────────────────────────────
    // Default words the user dismissed, remembered per language and stored
    // joined with '\u0001'.
    public Set<String> getDismissedDefaultWords(String langCode) {
        String raw = prefs.getString("dismissed_defaults_" + langCode, "");
        Set<String> set = new LinkedHashSet<>();
        if (!raw.isEmpty()) {
            for (String w : raw.split("\u0001")) {
                if (!w.isEmpty()) set.add(w);
            }
        }
        return set;
    }

    public void dismissDefaultWord(String langCode, String word) {
        if (word == null || word.isEmpty()) return;
        Set<String> set = getDismissedDefaultWords(langCode);
        set.add(word);
        prefs.edit().putString("dismissed_defaults_" + langCode, String.join("\u0001", set)).apply();
    }
}
