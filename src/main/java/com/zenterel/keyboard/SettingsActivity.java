/*
 * Builds the launcher and settings page in code. onCreate fixes the colors and the scrolling page,
 * and refresh clears the page and runs every section in a fixed order, on each resume and after
 * most changes. The row helpers at the end create the controls, translate their English text
 * through t, and add them to box. box is the page, except while a header, a style tile or the
 * learned-word list is being filled, and each of those switches must set it back to page. Controls
 * write preferences straight from their listeners, and results from the backup and restore pickers
 * come back through onActivityResult.
 */
package com.zenterel.keyboard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/**
 * The app's launcher and the keyboard's settings screen, built in code: the onboarding steps, then
 * every section under a plain header on one scrolling page. Each control reads its
 * KeyboardPreferences getter and writes its setter; the keyboard reloads on the change.
 */
public class SettingsActivity extends Activity {

    /**
     * Request codes that route onActivityResult to backup or to restore.
     */
    private static final int REQ_BACKUP = 1;
    private static final int REQ_RESTORE = 2;
    // Counters the keyboard adds with addStat, next to recordWord's "stat_words_total".
    static final String STAT_TAPS_SAVED = "stat_taps_saved";
    static final String STAT_SWIPE_DELETES = "stat_swipe_deletes";
    // English names of KeyboardPreferences.ALL_LANGUAGES, in the same order.
    private static final String[] LANG_NAMES =
            {"Arabic", "English", "Spanish", "Hindi", "French", "Urdu", "Indonesian", "Bangla"};
    // Opened in the browser when the automatic update download fails.
    private static final String RELEASES_PAGE = "https://github.com/example-dev/bkey-keyboard/releases/latest";

    private KeyboardPreferences prefs;
    private SoundController sound;
    private PredictionEngine engine;
    /**
     * Language of the page's texts, read once in onCreate; t passes it to SettingsText.
     */
    private String lang;
    /**
     * Text, note and accent colors, fixed in onCreate from the app's dark mode; refresh reuses
     * them as they are.
     */
    private int fg, sub, accent;
    private LinearLayout page;
    // Where the row helpers add their views: the page, or a list being filled.
    private LinearLayout box;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logger is set up before anything else that might log.
        AppLogger.init(this);
        prefs = new KeyboardPreferences(this);
        // The sound controller lives as long as the activity so tone previews can play; onDestroy
        // releases it.
        sound = new SoundController(this, prefs);
        lang = SettingsText.languageOf(this);
        boolean dark = prefs.isAppDarkMode();
        fg = dark ? 0xFFF1F5F9 : 0xFF1E293B;
        sub = dark ? 0xFF94A3B8 : 0xFF64748B;
        accent = dark ? 0xFF8AB4F8 : 0xFF2563EB;
        // The title differs between the build with OTP features and the basic build.
        setTitle(t(BuildConfig.OTP_FEATURES_ENABLED ? "bkey Plus settings" : "bkey settings"));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(dark ? 0xFF121212 : 0xFFF4F6F9);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(8), dp(16), dp(32));
        scroll.addView(page);
        // The page stays empty until onResume calls refresh.
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every return, so the onboarding status follows the system settings.
        refresh();
    }

    @Override
    protected void onDestroy() {
        sound.release();
        super.onDestroy();
    }

    private void refresh() {
        // Every section is rebuilt from the stored values, so no control shows a stale state after
        // a change; box starts again at page.
        page.removeAllViews();
        box = page;
        onboarding();
        languageSection();
        themeSection();
        preferencesSection();
        correctionsSection();
        swipeSection();
        soundSection();
        emojiSection();
        clipboardSection();
        shortcutsSection();
        statsSection();
        aboutSection();
    }

    private PredictionEngine engine() {
        // Created on first use, then reused for the activity's life.
        if (engine == null) engine = new PredictionEngine(this);
        return engine;
    }

    private void onboarding() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Steps 1 and 2 open system screens; coming back triggers onResume, and the status below
        // is worked out again.
        row("1. Enable the keyboard", "Opens the system's keyboard list",
                () -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));
        row("2. Switch to it", "Opens the input method picker", imm::showInputMethodPicker);
        boolean enabled = false;
        // ORs over every enabled input method, so enabled becomes true if any entry belongs to
        // this package.
        for (InputMethodInfo imi : imm.getEnabledInputMethodList()) {
            enabled |= imi.getPackageName().equals(getPackageName());
        }
        String current = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // DEFAULT_INPUT_METHOD holds "package/class". Matching the package plus the slash means a
        // package whose name only starts with this one does not count. When neither check passes,
        // no status line is shown.
        if (current != null && current.startsWith(getPackageName() + "/")) {
            text("Enabled and currently selected", true);
        } else if (enabled) {
            // Enabled but not selected, so the line points to step 2.
            text("Switch to it", true);
        }
        // A text field for trying the keyboard right on this page.
        field("Try the keyboard here...");
    }

    private void languageSection() {
        header("Language", ModernIconView.ICON_GLOBE_LANG);
        // A copy, since the switch-order rows reorder it in place before saving it.
        List<String> on = new ArrayList<>(prefs.getEnabledLanguages());
        List<String> device = new ArrayList<>();
        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        for (int i = 0; i < locales.size(); i++) {
            String c = locales.get(i).getLanguage();
            // Java's Locale reports Indonesian with the old code "in", while the keyboard uses
            // "id".
            device.add("in".equals(c) ? "id" : c);
        }
        // Two passes over ALL_LANGUAGES: first the languages of the device's locales, then the
        // rest. A title is shown only before the first language of its group, so an empty group
        // gets none.
        for (boolean suggested : new boolean[]{true, false}) {
            boolean titled = false;
            for (String code : KeyboardPreferences.ALL_LANGUAGES) {
                if (device.contains(code) != suggested) continue;
                if (!titled) text(suggested ? "Suggested for you" : "Other languages", true);
                titled = true;
                switchRow(langName(code), null, on.contains(code), v -> {
                    // Reads the stored list again rather than on, and a newly enabled language
                    // goes to the end. The page is then rebuilt, so the order rows and layout
                    // choices follow the change.
                    List<String> next = new ArrayList<>(prefs.getEnabledLanguages());
                    if (v) next.add(code); else next.remove(code);
                    prefs.setEnabledLanguages(next);
                    refresh();
                });
            }
        }
        if (on.size() < 2) {
            text("Enable two or more languages to switch via space-bar swipe or the \ud83c\udf10 button.", true);
        } else {
            // Tapping a language moves it one place up in the switching order.
            text("Switch order", false);
            for (int i = 0; i < on.size(); i++) {
                int at = i;
                // Names are translated before the number is put in front. The ▲ marks rows that
                // can move. Example: with [en, ar, fr], tapping row 3 saves [en, fr, ar]; tapping
                // row 1 does nothing.
                row((i + 1) + ". " + t(langName(on.get(i))) + (i > 0 ? "  \u25b2" : ""), null, () -> {
                    if (at == 0) return;
                    Collections.swap(on, at, at - 1);
                    prefs.setEnabledLanguages(on);
                    refresh();
                });
            }
        }
        // Layout choices appear only for enabled languages that have them.
        if (on.contains(KeyboardPreferences.LANG_BN)) {
            choiceRow("Bangla layout:", new String[]{"Phonetic", "BSTI"}, null,
                    prefs.getBanglaLayout(), prefs::setBanglaLayout);
        }
        if (on.contains(KeyboardPreferences.LANG_FR)) {
            choiceRow("French keyboard layout:", new String[]{"AZERTY (France, Belgium)", "QWERTY"},
                    new int[]{KeyboardPreferences.FR_LAYOUT_AZERTY, KeyboardPreferences.FR_LAYOUT_QWERTY},
                    prefs.getFrenchLayout(), prefs::setFrenchLayout);
        }
        switchRow("Switch by swiping the space bar",
                "When on, swipe the space bar left or right to switch languages.\nWhen off, a \ud83c\udf10 button is shown instead",
                prefs.isSpaceSwipeLangEnabled(), prefs::setSpaceSwipeLangEnabled);
        // Repeats the two-language rule under the switch when fewer than two languages are on.
        if (on.size() < 2) text("Needs two or more languages enabled to work", true);
    }

    private static String langName(String code) {
        // Finds the code's position in ALL_LANGUAGES, so LANG_NAMES must keep that order and
        // length.
        return LANG_NAMES[Arrays.asList(KeyboardPreferences.ALL_LANGUAGES).indexOf(code)];
    }

    private void themeSection() {
        header("Theme, key style & size", ModernIconView.ICON_THEME_PALETTE);
        // The choice reads getRawThemeMode, while the previews below use getThemeMode; the page is
        // rebuilt after a change so the previews redraw.
        choiceRow("Theme color", new String[]{"Matte black", "Clean white", "Midnight slate", "Forest green", "Auto"},
                null, prefs.getRawThemeMode(), v -> { prefs.setThemeMode(v); refresh(); });
        text("Key shape", false);
        // styles and names are paired by index, so the two arrays must stay the same length.
        int[] styles = {KeyboardPreferences.STYLE_GBOARD_MATERIAL, KeyboardPreferences.STYLE_BLACKBERRY_FRETS,
                KeyboardPreferences.STYLE_MODERN_PILL, KeyboardPreferences.STYLE_GBOARD_BORDERLESS,
                KeyboardPreferences.STYLE_OUTLINED, KeyboardPreferences.STYLE_KEYCAP_3D,
                KeyboardPreferences.STYLE_SOFT_RAISED, KeyboardPreferences.STYLE_CIRCLES, KeyboardPreferences.STYLE_GLASS};
        String[] names = {"bkey modern", "Classic bkey", "Pill", "Borderless", "Outline", "3D keycaps",
                "Soft raised", "Circles", "Glass"};
        LinearLayout tiles = new LinearLayout(this);
        for (int i = 0; i < styles.length; i++) {
            int style = styles[i];
            LinearLayout tile = new LinearLayout(this);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setPadding(dp(4), dp(4), dp(4), dp(4));
            // The chosen style's tile gets the accent with its alpha masked by 0x55, so an opaque
            // accent becomes a light tint with alpha 0x55.
            if (prefs.getKeyboardStyle() == style) tile.setBackgroundColor(accent & 0x55FFFFFF);
            tile.addView(new KeyStylePreviewView(this, style, prefs.getThemeMode(), prefs.getEnterColor()),
                    new LinearLayout.LayoutParams(dp(96), dp(64)));
            // box points at the tile so the label lands under its preview; it is set back to page
            // after the loop.
            box = tile;
            text(names[i], true).setGravity(Gravity.CENTER);
            // The page is rebuilt on a tap so the highlight moves to the new style.
            tile.setOnClickListener(v -> { prefs.setKeyboardStyle(style); refresh(); });
            tiles.addView(tile);
        }
        box = page;
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.addView(tiles);
        page.addView(strip);
        // 0 stands for Default and the other values are ARGB colors; the page is rebuilt so the
        // previews use the new Enter color.
        choiceRow("Enter key color", new String[]{"Default", "Blue", "Green", "Red", "Burgundy"},
                new int[]{0, 0xFF8AB4F8, 0xFF34A853, 0xFFEA4335, 0xFF800020},
                prefs.getEnterColor(), v -> { prefs.setEnterColor(v); refresh(); });
        choiceRow("Letter font", new String[]{"Default", "Default Bold", "Tajawal Bold", "Almarai", "Inter",
                        "Poppins", "Open Sans", "Lato"},
                new int[]{KeyboardPreferences.FONT_SYSTEM_DEFAULT, KeyboardPreferences.FONT_SYSTEM_DEFAULT_BOLD,
                        KeyboardPreferences.FONT_TAJAWAL, KeyboardPreferences.FONT_ALMARAI, KeyboardPreferences.FONT_INTER,
                        KeyboardPreferences.FONT_POPPINS, KeyboardPreferences.FONT_OPEN_SANS, KeyboardPreferences.FONT_LATO},
                prefs.getKeyFont(), prefs::setKeyFont);
        // Scales are stored as floats and edited as whole percents: 1.0 shows as 100, and a slider
        // value of 85 saves 0.85.
        sliderRow("Key letter size", 50, 150, Math.round(prefs.getKeyFontScale() * 100), v -> v + "%",
                v -> prefs.setKeyFontScale(v / 100f));
        sliderRow("Overall keyboard height", 70, 145, Math.round(prefs.getKeyboardScale() * 100), v -> v + "%",
                v -> prefs.setKeyboardScale(v / 100f));
        sliderRow("Suggestion bar height", 70, 125, Math.round(prefs.getSuggestionBarScale() * 100), v -> v + "%",
                v -> prefs.setSuggestionBarScale(v / 100f));
        // Level 0 shows a translated word instead of "+0".
        sliderRow("Suggestion text size", 0, 5, prefs.getSuggestionTextLevel(),
                v -> v == 0 ? t("No enlargement") : "+" + v, prefs::setSuggestionTextLevel);
    }

    private void preferencesSection() {
        header("Preferences", ModernIconView.ICON_SLIDERS_PREFS);
        switchRow("Auto-capitalize sentences",
                "Capitalizes the first letter of each sentence and new line in Latin-letter languages",
                prefs.isAutoCapitalizeSentences(), prefs::setAutoCapitalizeSentences);
        switchRow("Always show uppercase English keycaps", "Shows the English keys (Q W E R T Y) in bold capitals",
                prefs.isAlwaysShowUppercaseKeycapsEn(), prefs::setAlwaysShowUppercaseKeycapsEn);
        switchRow("Double-tap space for period", "Two quick taps on space insert a period followed by a space",
                prefs.isDoubleSpacePeriod(), prefs::setDoubleSpacePeriod);
        switchRow("Auto-switch after apostrophe",
                "In the symbols layout, switch back to the letters after typing an apostrophe (')",
                prefs.isAutoSwitchAfterApostrophe(), prefs::setAutoSwitchAfterApostrophe);
        switchRow("Auto-space after ? and !", "Adds a space when you type a letter or number right after ? or !",
                prefs.isAutoSpaceAfterPunctuation(), prefs::setAutoSpaceAfterPunctuation);
        switchRow("Remove the space before . and ,",
                "After a suggestion, a period or comma sticks to the word instead of following a space",
                prefs.isRemoveSpaceBeforePunct(), prefs::setRemoveSpaceBeforePunct);
        switchRow("Popup on key press",
                "Shows the letter enlarged above the key when you press it. Hides when you start swiping",
                prefs.isKeyPreviewPopupEnabled(), prefs::setKeyPreviewPopupEnabled);
        switchRow("Number row", "Adds a permanent 1-0 row above the keyboard, no need to open symbols",
                prefs.isNumberRowEnabled(), prefs::setNumberRowEnabled);
        switchRow("Number row for passwords", "Always shows the number row in password fields, even if it's off elsewhere",
                prefs.isNumberRowForPasswords(), prefs::setNumberRowForPasswords);
        switchRow("Arabic-Indic digits (\u0661\u0662\u0663)",
                "Types \u0661\u0662\u0663 instead of 123 on the Arabic keyboard (works with the number row)",
                prefs.isArabicIndicDigits(), prefs::setArabicIndicDigits);
        switchRow("Incognito mode",
                "Learns no new words and saves nothing to the clipboard. Passwords, emails and links are never learned anyway",
                prefs.isIncognitoMode(), prefs::setIncognitoMode);
        switchRow("Hide my learned words while incognito",
                "In incognito, suggestions come only from the base dictionary, not from words you taught it",
                prefs.isHideLearnedInIncognito(), prefs::setHideLearnedInIncognito);
        // A choice row without values stores the index, so "Left side" saves 1.
        choiceRow("One-handed mode:", new String[]{"Off (full width)", "Left side", "Right side"}, null,
                prefs.getOneHandedMode(), prefs::setOneHandedMode);
        choiceRow("Split keyboard on large screens:",
                new String[]{"Automatic (wide screens)", "Always on", "Always off (single piece)"}, null,
                prefs.getSplitKeyboardMode(), prefs::setSplitKeyboardMode);
    }

    private void correctionsSection() {
        header("Corrections & suggestions", ModernIconView.ICON_TEXT_CORRECTION);
        switchRow("Save new words automatically while typing", "The keyboard learns any new word you type and remembers it",
                prefs.isAutoLearnEnabled(), prefs::setAutoLearnEnabled);
        switchRow("Predict the next word automatically after space",
                "Shows the top 3 predicted words based on your previous sentence",
                prefs.isNextWordPredictionEnabled(), prefs::setNextWordPredictionEnabled);
        switchRow("Silent auto-correct on space",
                "On space, replaces a misspelled word with the closest correct one. Backspace right away to undo. When off, the fix only shows as a suggestion",
                prefs.isAutoCorrectEnabled(), prefs::setAutoCorrectEnabled);
        switchRow("Stronger correction",
                "Also fixes less certain mistakes. Fixes more, but may sometimes be wrong. Backspace to undo",
                prefs.isAutoCorrectStrong(), prefs::setAutoCorrectStrong);
        switchRow("Voice typing button (mic)", "Mic on the right of the suggestion row: tap and speak",
                prefs.isVoiceButtonEnabled(), prefs::setVoiceButtonEnabled);
        otpBlock();
        // The sentence is learned for the current keyboard language, or for the first enabled one
        // when none is recorded.
        EditText training = field("Type a sentence here to train the keyboard instantly...");
        row("Save & train predictions on this sentence", null, () -> {
            String current = prefs.getCurrentKeyboardLanguage();
            engine().learnTrainingSentence(training.getText().toString(),
                    current != null ? current : prefs.getEnabledLanguages().get(0));
            // Saved now: the list below reloads from storage, which drops unsaved words.
            engine().flushPendingSaveBlocking();
            toast("Words and next-word predictions saved!");
            refresh();
        });
        row("Clear all learned words", null, () -> {
            // refresh reloads the learned list, so the page shows the cleared state.
            engine().clearAllLearnedData();
            toast("All learned words were cleared");
            refresh();
        });
        // all is used here only for the total count; fillLearned loads the list again for each
        // search.
        List<PredictionEngine.LearnedEntry> all = engine().getLearnedEntries();
        text("Learned words", false).setTypeface(Typeface.DEFAULT_BOLD);
        text(String.format(t("%s saved words \u2022 search & delete"), all.size()), true);
        text("Tap \u00d7 next to any word to remove it from the dictionary", true);
        EditText search = field("Search for a word...");
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);
        // Every edit of the search field rebuilds the list below it.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { fillLearned(list, s.toString()); }
        });
        fillLearned(list, "");
    }

    // The 50 most used learned words, or every word containing the query.
    private void fillLearned(LinearLayout list, String query) {
        list.removeAllViews();
        box = list;
        // Loaded from the engine on every call, so a removal shows at once.
        List<PredictionEngine.LearnedEntry> all = engine().getLearnedEntries();
        List<PredictionEngine.LearnedEntry> shown = new ArrayList<>();
        // The query is trimmed and lowercased with Locale.ROOT, and words are lowercased the same
        // way, so the match ignores case and the device locale.
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (PredictionEngine.LearnedEntry e : all) {
            // Without a query, the first 50 entries in the engine's order are kept; with one,
            // every word that contains it is kept, however many there are. Example: "Th" finds
            // both "other" and "this".
            if (q.isEmpty() ? shown.size() < 50 : e.word.toLowerCase(Locale.ROOT).contains(q)) shown.add(e);
        }
        text("Words learned", false);
        text(q.isEmpty() ? String.format(t("Most used (%s)"), shown.size())
                : String.format(t("Search results (%s of %s)"), shown.size(), all.size()), true);
        if (shown.isEmpty()) {
            // The empty message tells apart having no words at all from having no match.
            text(all.isEmpty() ? "No saved words yet. Type some sentences and they'll show up here."
                    : "No word matches your search.", true);
        }
        for (PredictionEngine.LearnedEntry e : shown) {
            removableRow(e.word + "  (" + e.count + ")", () -> {
                engine().removeLearnedWord(e.word);
                // Runs again with the same query, so the results stay filtered after a removal.
                fillLearned(list, query);
            });
        }
        // Restores box so the later sections add to the page.
        box = page;
    }

    // The lite build offers the full build's download instead of the switches.
    private void otpBlock() {
        text("Verification code (OTP) suggestions", false).setTypeface(Typeface.DEFAULT_BOLD);
        text("From WhatsApp & messages", true);
        if (!BuildConfig.OTP_FEATURES_ENABLED) {
            // Which message the basic build shows depends on the flag the full build set when the
            // feature was turned on.
            boolean before = prefs.wasOtpFullBuildEverInstalled();
            text(before ? "\u26a0\ufe0f You're back on the basic build without this feature"
                    : "\u26a0\ufe0f This feature needs an app update", false);
            if (before) {
                text("You had this on before. It turned off because you installed an update from the project's GitHub page link instead of the \"Update the app\" button in the main Settings menu. The page link gives the basic build without OTP, which replaces your app and removes the permission.\n\nUpdate the app only with the \"Update the app\" button in the main Settings menu; it keeps this feature on. Turn it back on from here:", true);
            } else {
                text("Your installed version doesn't request notification access. This feature needs an update that adds it, and Google Play Protect may block that update with a warning screen. This is standard Google behavior for apps outside the Play Store that request this access; it is not a bug or a malware flag.\n\nTo use the feature, turn off Play Protect scanning with these steps, then download the update:", true);
                text("1. Open the Google Play Store app.\n2. Tap your profile picture, top right.\n3. Tap Play Protect.\n4. Tap the \u2699\ufe0f settings icon, top right.\n5. Turn off \"Scan apps with Play Protect\".\n6. Download and install the update from the button below.\n7. Turn the setting back on afterward.", true);
            }
            row("\u2b07\ufe0f Download the update (full build)", null, () -> {
                toast("Downloading the update now...");
                // Passes true as the build choice, where the About section's update passes
                // OTP_FEATURES_ENABLED; onUpdateFinished handles a failed start.
                AppUpdater.downloadAndInstall(this, true, this::onUpdateFinished);
            });
            // The basic build stops here, without the switches.
            return;
        }
        text("The keyboard checks only a newly arrived WhatsApp or default messages-app notification and shows the verification code in the middle suggestion slot for 60 seconds. Everything is processed on your device only \u2014 nothing is sent to any server", true);
        switchRow("Auto-suggest verification code from WhatsApp & messages",
                "Reads only WhatsApp and default messages-app notifications (no other app) looking for a verification code, and shows it in the middle suggestion slot for 60 seconds. Fully on-device, nothing sent to any server. Needs \"Notification access\", which you enable yourself on the Android screen that opens",
                prefs.isWhatsAppOtpSuggestEnabled(), v -> {
                    // The switch sets both OTP flags together; turning it on also records the flag
                    // the basic build reads to choose its message.
                    prefs.setOtpSuggestEnabled(v);
                    prefs.setWhatsAppOtpSuggestEnabled(v);
                    if (v) prefs.setOtpFullBuildEverInstalled(true);
                });
        // Opens the system screen for notification access, which only the user can grant.
        row("Enable notification access for bkey on the screen that opens", null,
                () -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
    }

    private void swipeSection() {
        header("Swipe gestures & animation", ModernIconView.ICON_GESTURE_SWIPE);
        switchRow("Clear flying-word animation above the keyboard",
                "When you swipe up, the chosen word flies above the keyboard and fades",
                prefs.isSwipeUpAnimationEnabled(), prefs::setSwipeUpAnimationEnabled);
        switchRow("Key bounce animation on press", "The key shrinks and springs back on each tap",
                prefs.isKeyBounceAnimationEnabled(), prefs::setKeyBounceAnimationEnabled);
        switchRow("Horizontal swipe to delete a whole word",
                "Swipe sideways over the keys to delete the last word at once",
                prefs.isSwipeDeleteWordEnabled(), prefs::setSwipeDeleteWordEnabled);
        switchRow("Horizontal swipe to select", "Swipe the opposite way of swipe-to-delete to select text",
                prefs.isSwipeSelectAllEnabled(), prefs::setSwipeSelectAllEnabled);
        // Untitled, so the select mode sits right under its switch; index 0 is all text.
        choiceRow(null, new String[]{"All text", "Current paragraph"}, null,
                prefs.getSwipeSelectMode(), prefs::setSwipeSelectMode);
        // The two swipe-down gestures exclude each other, so the page is rebuilt to show it.
        switchRow("Swipe down to copy/paste",
                "Swipe down over the keys to copy; for one minute after copying it pastes instead",
                prefs.isSwipeDownCopyPasteEnabled(), v -> { prefs.setSwipeDownCopyPasteEnabled(v); refresh(); });
        switchRow("Swipe down for the symbols layout",
                "Swipe down over the keys to open symbols for the current language, and again to go back",
                prefs.isSwipeDownSymbolsEnabled(), v -> { prefs.setSwipeDownSymbolsEnabled(v); refresh(); });
        choiceRow("Swipe-to-delete direction:", new String[]{"Right to left  \u25c0", "Left to right  \u25b6"}, null,
                prefs.getSwipeDeleteDirection(), prefs::setSwipeDeleteDirection);
        text("The select-all swipe automatically takes the opposite direction of this choice", true);
        switchRow("Move the cursor by holding and dragging the space bar",
                "Hold the space bar and drag to move the cursor. A quick swipe still switches the language",
                prefs.isSpaceCursorDragEnabled(), prefs::setSpaceCursorDragEnabled);
    }

    private void soundSection() {
        header("Sound & vibration", ModernIconView.ICON_SOUND_WAVE);
        switchRow("Enable instant typing sound (Zero-Latency SoundPool)", "Instant sound feedback with 5 tone profiles",
                prefs.isSoundEnabled(), prefs::setSoundEnabled);
        switchRow("Enable clear swipe/delete sound",
                "A clearly audible swipe tone when picking a suggested word or swiping to delete",
                prefs.isSwipeSoundEnabled(), prefs::setSwipeSoundEnabled);
        switchRow("Enable vibration on touch", "A light haptic buzz on key press and swipe",
                prefs.isVibrationEnabled(), prefs::setVibrationEnabled);
        // sliderRow adds no extra colon to a title that ends in a space.
        sliderRow("Sound volume: ", 0, 100, prefs.getSoundVolume(), v -> v + "%", prefs::setSoundVolume);
        sliderRow("Swipe/delete sound level: ", 0, 100, prefs.getSwipeSoundVolume(), v -> v + "%",
                prefs::setSwipeSoundVolume);
        // 0 ms stands for the system's default vibration.
        sliderRow("Vibration strength: ", 0, 50, prefs.getVibrationMs(),
                v -> v == 0 ? t("System default") : v + " ms", prefs::setVibrationMs);
        text("Tap a tone to preview it", true);
        // Eleven tone profiles. Their names come from SoundController by index, and the stored
        // profile is that index.
        String[] taps = new String[11];
        String[] swipes = new String[11];
        for (int i = 0; i < 11; i++) {
            taps[i] = SoundController.getProfileDisplayName(i);
            swipes[i] = SoundController.getSwipeProfileDisplayName(i);
        }
        choiceRow("1. Choose the typing-tone profile (tap to preview):", taps, null, prefs.getSoundProfile(), v -> {
            prefs.setSoundProfile(v);
            // ensureLoaded runs before play, so the newly chosen profile's sounds are ready for
            // the preview.
            sound.ensureLoaded();
            sound.playKeyClick();
        });
        choiceRow("2. Choose the swipe/delete-tone profile (tap to preview):", swipes, null,
                prefs.getSwipeSoundProfile(), v -> {
                    prefs.setSwipeSoundProfile(v);
                    sound.ensureLoaded();
                    sound.playSwipeUpSound();
                });
    }

    private void emojiSection() {
        header("Emojis & symbols", ModernIconView.ICON_EMOJI_SMILE);
        // Levels 1 to 10 are shown as plain numbers.
        sliderRow("Emoji size in the list", 1, 10, prefs.getEmojiSizeLevel(), String::valueOf, prefs::setEmojiSizeLevel);
        row("Clear \"Recently used\" section", "Removes the recent emojis from the panel", () -> {
            // Clears the stored recent list, which the emoji panel reads each time it shows its
            // first category.
            prefs.clearRecentEmojis();
            toast("Recent emojis cleared");
        });
        switchRow("Hide the emoji key", "A comma key takes its place; long-press it to open emoji",
                prefs.isHideEmojiKey(), prefs::setHideEmojiKey);
        switchRow("Show the GIF tab in the emoji panel", "Turn off to hide the GIF tab from the panel",
                prefs.isGifTabEnabled(), prefs::setGifTabEnabled);
    }

    private void clipboardSection() {
        header("Smart clipboard", ModernIconView.ICON_CLIPBOARD_PAD);
        switchRow("Show last copied text in suggestions", "Copied text shows in the middle suggestion for a minute",
                prefs.isClipChipEnabled(), prefs::setClipChipEnabled);
        switchRow("Call button for copied numbers",
                "Shows next to a number in the clipboard and opens the dialer with it filled in",
                prefs.isClipPhoneButtonEnabled(), prefs::setClipPhoneButtonEnabled);
        switchRow("Mail button for copied emails",
                "Shows next to an email in the clipboard and opens a new message with it in the To field",
                prefs.isClipMailButtonEnabled(), prefs::setClipMailButtonEnabled);
        text("Auto-delete old clipboard items", false);
        // The values are hours: 168 is a week, 720 is 30 days, and 0 stands for Never.
        choiceRow(t("Keep for: ") + t("  (pinned items are kept)"),
                new String[]{"1 hour", "4 hours", "1 day", "3 days", "1 week", "2 weeks", "30 days", "Never"},
                new int[]{1, 4, 24, 72, 168, 336, 720, 0}, prefs.getClipRetentionHours(), prefs::setClipRetentionHours);
    }

    private void shortcutsSection() {
        header("Word shortcuts", ModernIconView.ICON_DICTIONARY_BOOK);
        switchRow("Auto-expand shortcut on space",
                "Typing the shortcut then pressing space automatically replaces it with the full phrase",
                prefs.isAutoExpandShortcuts(), prefs::setAutoExpandShortcuts);
        EditText shortcut = field("Shortcut (e.g. omw)");
        EditText phrase = field("Full phrase (e.g. on my way)");
        row("Save shortcut", null, () -> {
            // The fields are saved as typed; refresh then builds new, empty fields and lists the
            // saved shortcut.
            prefs.addShortcut(shortcut.getText().toString(), phrase.getText().toString());
            refresh();
        });
        for (Map.Entry<String, String> e : prefs.getShortcuts().entrySet()) {
            // Each row removes its own key and rebuilds the page.
            removableRow(e.getKey() + "  \u2192  " + e.getValue(), () -> {
                prefs.removeShortcut(e.getKey());
                refresh();
            });
        }
    }

    private void statsSection() {
        header("Typing stats", ModernIconView.ICON_STATS);
        // total is the running word count kept under "stat_words_total"; each language's count is
        // shown with its share of it.
        int total = prefs.getStat("stat_words_total");
        int flicks = prefs.getFlickWordCount();
        text("Words by language", false);
        if (total == 0) text("Start typing and the shares will show here", true);
        for (String code : KeyboardPreferences.ALL_LANGUAGES) {
            int n = prefs.getStat("stat_lang_" + code);
            // The share is an integer, rounded down: 37 of 120 words gives 3700 / 120 = 30%.
            // Languages with no words are skipped.
            if (n > 0) text(t(langName(code)) + ": " + n + " (" + n * 100 / total + "%)", true);
        }
        text("Grows as you type, and stays on your device only", true);
        // Rows with a null tap are plain text, styled like titles.
        row(t("Words picked by swiping up") + ": " + flicks,
                "Every suggestion you swiped up from the suggestion bar", null);
        // Checked for a zero total, so a fresh install shows 0%.
        row(t("Share of words by swiping") + ": " + (total == 0 ? 0 : flicks * 100 / total) + "%",
                "Of all the words you wrote since this update", null);
        row(t("Taps saved by swiping (approx.)") + ": " + prefs.getStat(STAT_TAPS_SAVED),
                "Letters you did not have to type thanks to suggestions", null);
        row(t("Words deleted with one swipe") + ": " + prefs.getStat(STAT_SWIPE_DELETES),
                "Each time you removed a whole word with the sideways swipe", null);
        text("Words you mistype most", false);
        text("Words the keyboard corrected for you most often", true);
        // Up to 10 pairs of word and count.
        List<String[]> typos = prefs.getTopTypos(10);
        if (typos.isEmpty()) text("Nothing yet, it fills in as you type", true);
        for (String[] typo : typos) text(typo[0] + "  \u00d7" + typo[1], true);
        text("These are counts only; no text you type is stored, except the words the keyboard corrected for you, which stay on this device.", true);
    }

    private void aboutSection() {
        header("About & maintenance", ModernIconView.ICON_INFO);
        text(String.format(t("Version %s"), BuildConfig.VERSION_NAME), false);
        row("Update the app", "Tap to download the latest update", () -> {
            toast("Checking for an update...");
            AppUpdater.fetchRemoteVersionCode(code -> {
                // A null code still goes on to the download; only a known code no higher than this
                // build's stops here.
                if (code != null && code <= BuildConfig.VERSION_CODE) {
                    toast("The app is already up to date");
                    return;
                }
                toast("Downloading the update now...");
                // Keeps the same build type as the one installed.
                AppUpdater.downloadAndInstall(this, BuildConfig.OTP_FEATURES_ENABLED, this::onUpdateFinished);
            });
        });
        text("Backup & restore", false).setTypeface(Typeface.DEFAULT_BOLD);
        text("Save your words and shortcuts to a file and restore them on any device", true);
        // The system file picker comes back to onActivityResult with REQ_BACKUP or REQ_RESTORE.
        row("Back up now", "Creates a JSON file in a place you choose", () -> pickFile(
                new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, "bkey-backup.json"), REQ_BACKUP));
        row("Restore from a file", "Merges the words without deleting what you have now", () -> pickFile(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"), REQ_RESTORE));
        text("The file is plain text and holds your words unencrypted, so keep it somewhere private. Restoring only adds; it never deletes anything.", true);
        text("Error log", false).setTypeface(Typeface.DEFAULT_BOLD);
        text("View any error the app ran into and send it straight to the developer's email", true);
        // The log is read once per refresh, and the share and email rows send that same text.
        String log = AppLogger.readLog(this);
        TextView logView = text("No errors logged yet", true);
        // The placeholder is replaced only when the log has content.
        if (!log.isEmpty()) logView.setText(log);
        logView.setTypeface(Typeface.MONOSPACE);
        row("Share error log", null, () -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, t("Error report"))
                .putExtra(Intent.EXTRA_TEXT, log), t("Send error log"))));
        // The mailto: URI carries no address; the subject and the log go as extras.
        row("\ud83d\udce7 Email developer", null, () -> startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, t("Error report")).putExtra(Intent.EXTRA_TEXT, log)));
        row("\ud83d\uddd1\ufe0f Clear", null, () -> {
            // Rebuilds so the log view shows the placeholder again.
            AppLogger.clearLog(this);
            refresh();
        });
    }

    private void onUpdateFinished(boolean installStarted) {
        // Only a failed start falls back to opening the releases page in a browser.
        if (installStarted) return;
        toast("Automatic download failed, opening the link in your browser instead");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RELEASES_PAGE)));
    }

    private void pickFile(Intent intent, int requestCode) {
        try {
            // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams; a
            // device with no picker gets a toast instead.
            startActivityForResult(intent.addCategory(Intent.CATEGORY_OPENABLE), requestCode);
        } catch (ActivityNotFoundException e) {
            toast("Couldn't open the file picker");
        }
    }

    // The backup is exportBackup's JSON plus "shortcuts" and the "bkey_backup" mark that restore
    // looks for.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing URI ends here without a message.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        if (requestCode == REQ_BACKUP) {
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                JSONObject root = engine().exportBackup();
                // restore checks for this mark before it imports anything.
                root.put("bkey_backup", 1);
                // The shortcuts map becomes a JSON object of shortcut to phrase.
                root.put("shortcuts", new JSONObject(prefs.getShortcuts()));
                // Written as UTF-8 so non-Latin words come through; the try closes the stream.
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
                toast("Backup saved");
            } catch (Exception e) {
                AppLogger.log("SettingsActivity", "backup", e);
                toast("Couldn't save the backup");
            }
        } else if (requestCode == REQ_RESTORE) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Reads the whole file into memory in 8 KB chunks until read returns no bytes.
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
                JSONObject root = new JSONObject(bytes.toString("UTF-8"));
                // A JSON file without the mark is turned away before anything is imported.
                if (!root.has("bkey_backup")) {
                    toast("This isn't a bkey backup file");
                    return;
                }
                // importBackup merges the words and returns how many it took.
                int words = engine().importBackup(root);
                int shortcuts = 0;
                JSONObject saved = root.optJSONObject("shortcuts");
                if (saved != null) {
                    // The counter steps in the loop header, so it counts every key in the file,
                    // whether or not addShortcut keeps it.
                    for (Iterator<String> it = saved.keys(); it.hasNext(); shortcuts++) {
                        String key = it.next();
                        prefs.addShortcut(key, saved.optString(key));
                    }
                }
                toast(String.format(t("Restored %s words and %s shortcuts"), words, shortcuts));
            } catch (Exception e) {
                AppLogger.log("SettingsActivity", "restore", e);
                toast("Couldn't restore: the file isn't valid");
            }
        }
    }

    // ── Row helpers: each translates its texts and adds to box ──────────────

    private String t(String english) {
        // The English text is the lookup key; SettingsText picks its version for the page
        // language.
        return SettingsText.get(lang, english);
    }

    private int dp(int v) {
        // Converts dp to pixels, rounded: dp(16) at density 3 is 48.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private void toast(String english) {
        Toast.makeText(this, t(english), Toast.LENGTH_SHORT).show();
    }

    // A line of text, or a smaller note under a control.
    private TextView text(String english, boolean note) {
        TextView tv = new TextView(this);
        tv.setText(t(english));
        // Notes are smaller and dimmer and have no top padding, so they sit right under their
        // control.
        tv.setTextColor(note ? sub : fg);
        tv.setTextSize(note ? 13 : 16);
        tv.setPadding(0, dp(note ? 0 : 10), 0, dp(4));
        box.addView(tv);
        return tv;
    }

    private void header(String title, int icon) {
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(24), 0, dp(4));
        // The icon is drawn in the accent color, 26 dp square.
        line.addView(new ModernIconView(this, icon, accent, 0), new LinearLayout.LayoutParams(dp(26), dp(26)));
        box.addView(line);
        // box is moved to the line so text puts the title beside the icon, then set to page
        // whatever it was before, so a header always ends any tile or list filling.
        box = line;
        TextView tv = text(title, false);
        tv.setTextSize(19);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(dp(10), 0, 0, 0);
        box = page;
    }

    // A tappable row (plain when onTap is null) with an optional note.
    private TextView row(String title, String note, Runnable onTap) {
        // The title goes through text, so it is translated and added to box; a tappable row is
        // drawn in the accent color.
        TextView tv = text(title, false);
        if (onTap != null) {
            tv.setTextColor(accent);
            tv.setOnClickListener(v -> onTap.run());
        }
        if (note != null) text(note, true);
        return tv;
    }

    private void switchRow(String title, String note, boolean on, Consumer<Boolean> set) {
        Switch sw = new Switch(this);
        sw.setText(t(title));
        sw.setTextColor(fg);
        sw.setTextSize(16);
        sw.setPadding(0, dp(10), 0, dp(2));
        sw.setChecked(on);
        // The listener is set after setChecked, so building the row writes nothing back.
        sw.setOnCheckedChangeListener((b, checked) -> set.accept(checked));
        box.addView(sw);
        if (note != null) text(note, true);
    }

    // Options with their values (their indexes when values is null); every tap, even on the
    // chosen one, calls set, so tone pickers can preview again.
    private void choiceRow(String title, String[] labels, int[] values, int current, IntConsumer set) {
        if (title != null) text(title, false);
        RadioGroup group = new RadioGroup(this);
        for (int i = 0; i < labels.length; i++) {
            // Each option carries its own value, and the option whose value equals current starts
            // checked.
            int value = values == null ? i : values[i];
            RadioButton option = new RadioButton(this);
            option.setText(t(labels[i]));
            option.setTextColor(fg);
            group.addView(option);
            // setChecked comes after addView, so the group tracks the checked button.
            option.setChecked(value == current);
            option.setOnClickListener(v -> set.accept(value));
        }
        box.addView(group);
    }

    private void sliderRow(String title, int min, int max, int value, IntFunction<String> show, IntConsumer set) {
        // The check is made on the English title: one that ends in a space keeps it as it is, and
        // any other gets ": ".
        String head = t(title) + (title.endsWith(" ") ? "" : ": ");
        TextView label = text(head + show.apply(value), false);
        SeekBar bar = new SeekBar(this);
        // A SeekBar runs from 0, so the range is shifted by min: for 70 to 145 with a value of
        // 100, max is 75 and progress is 30.
        bar.setMax(max - min);
        bar.setProgress(value - min);
        // The listener is attached after setProgress, so the starting value does not call set;
        // every later change saves at once, even while dragging.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                label.setText(head + show.apply(progress + min));
                set.accept(progress + min);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        box.addView(bar);
    }

    // A line of the user's own data (never translated) with × to remove it.
    private void removableRow(String label, Runnable onRemove) {
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView tv = new TextView(this);
        // The label is set as it is, without t.
        tv.setText(label);
        tv.setTextColor(fg);
        line.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView remove = new TextView(this);
        remove.setText("\u00d7");
        remove.setTextSize(22);
        remove.setTextColor(accent);
        remove.setPadding(dp(16), 0, dp(8), 0);
        remove.setOnClickListener(v -> onRemove.run());
        line.addView(remove);
        box.addView(line);
    }

    private EditText field(String hint) {
        EditText et = new EditText(this);
        et.setHint(t(hint));
        et.setTextColor(fg);
        et.setHintTextColor(sub);
        // Added to box like the other helpers; the caller keeps the EditText to read it later.
        box.addView(et);
        return et;
    }
}
