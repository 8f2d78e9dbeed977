/*
 * Turns key, swipe and suggestion callbacks from the keyboard view into edits through the current
 * InputConnection. After most edits it calls refreshSuggestions, which reads up to 200 chars
 * before the cursor, asks PredictionEngine for three words, matches them to the typed case and
 * puts a verification-code, screenshot or copied-text chip into the middle slot. A word is
 * finished by a space or a mark: finishWord may autocorrect it, keeps lastCorrection so the next
 * Backspace can undo it, and teaches the engine the word with the two words before it. Bangla keys
 * go to BanglaComposer first, and many other actions call composer.finish so the composed word is
 * committed before they edit. Panels replace the keys inside root, and onCreate and onDestroy set
 * and clear the static instance used by notifyWhatsAppOtpDetected.
 */
package com.zenterel.keyboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The input method Android binds: it builds the keyboard view and turns its callbacks into edits
 * of the current field, with suggestions, autocorrect and gestures.
 */
public class BlackBerryImeService extends InputMethodService
        implements BlackBerryKeyboardView.KeyboardActionListener {

    // The running service, for callers outside it such as the notification listener.
    private static BlackBerryImeService instance;

    /**
     * One minute, used three ways: how long a copied-text chip stays live, how old a screenshot
     * may be before it is pruned, and how long after a swipe-down copy a swipe down with no
     * selection pastes.
     */
    private static final long PASTE_WINDOW_MS = 60_000L;

    // Words that put an emoji on the emoji key, in the keyboard's two default languages.
    private static final Map<String, String> WORD_EMOJIS = new HashMap<>();
    static {
        // Pairs alternate word and emoji: index i is a word and i + 1 its emoji. Lookups lowercase
        // the word with Locale.ROOT, so the keys here are kept lowercase.
        String[] pairs = {
            "love", "❤️", "heart", "❤️", "happy", "😊", "smile", "😊", "sad", "😢", "cry", "😭",
            "lol", "😂", "haha", "😂", "laugh", "😂", "angry", "😠", "cool", "😎", "kiss", "😘",
            "sleep", "😴", "thanks", "🙏", "please", "🙏", "ok", "👌", "yes", "👍", "good", "👍",
            "hello", "👋", "bye", "👋", "fire", "🔥", "party", "🎉", "birthday", "🎂", "cake", "🎂",
            "gift", "🎁", "pizza", "🍕", "coffee", "☕", "tea", "🍵", "sun", "☀️", "rain", "🌧️",
            "star", "⭐", "music", "🎵", "car", "🚗", "home", "🏠", "dog", "🐶", "cat", "🐱", "money", "💰",
            "حب", "❤️", "قلب", "❤️", "شكرا", "🙏", "سعيد", "😊", "حزين", "😢", "هههه", "😂",
            "مرحبا", "👋", "تمام", "👌", "نار", "🔥", "قهوة", "☕", "شاي", "🍵", "شمس", "☀️",
            "بيت", "🏠", "سيارة", "🚗", "هدية", "🎁", "نوم", "😴",
        };
        // A word listed twice would keep only its later emoji, since put replaces the value.
        for (int i = 0; i < pairs.length; i += 2) WORD_EMOJIS.put(pairs[i], pairs[i + 1]);
    }

    /**
     * Runs the delayed refreshes that take chips away when they expire, always on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private KeyboardPreferences prefs;
    private SoundController soundController;
    private PredictionEngine engine;
    private BlackBerryKeyboardView keyboardView;
    private FrameLayout root;

    /**
     * The cased engine words by slot, kept apart from the list shown, which may carry a chip in
     * slot 1; a swipe on slot 0 or 2 commits from here.
     */
    private List<String> suggestions = Arrays.asList("", "", "");
    private boolean passwordField;
    // Password, email and web address fields get no capital at a sentence start.
    private boolean noAutoCap;
    /**
     * Time of the last swipe-down copy; it starts at 0, so a swipe down with no selection pastes
     * only within PASTE_WINDOW_MS of a copy made by that gesture.
     */
    private long lastCopyTime;
    private ClipboardRepository clips;
    // The text copied last and when, shown as a chip in the middle slot for PASTE_WINDOW_MS.
    private String chipClip;
    private long chipTime;
    /**
     * Held in a field so onDestroy removes the same listener object that onCreate added.
     */
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = this::onClipChanged;

    private VoiceInputController voice;
    // Voice typing: partial text is composed, the final text committed, errors shown.
    private final VoiceInputController.Callback voiceCallback = new VoiceInputController.Callback() {
        // Each partial replaces the last one, because spaced clears the composing region and the
        // new text becomes the composing text.
        @Override public void onPartial(String text) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) ic.setComposingText(spaced(ic, text), 1);
        }

        // The final text replaces the composing partial and is committed, then suggestions follow
        // the new text.
        @Override public void onResult(String text) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) ic.commitText(spaced(ic, text), 1);
            refreshSuggestions();
        }

        @Override public void onError(String message) {
            if (message != null) toast(message);
        }

        // A stop keeps what was heard so far as typed text.
        @Override public void onListeningChanged(boolean listening) {
            keyboardView.setVoiceListening(listening);
            InputConnection ic = getCurrentInputConnection();
            if (!listening && ic != null) ic.finishComposingText();
        }
    };

    // Spoken text starts with a space after a letter or digit; the text heard so far is taken out first.
    private String spaced(InputConnection ic, String text) {
        // Clearing the partial first makes textBefore(1) see the char before the spoken text; for
        // example, after "hello" a result "world" comes out as " world", while after a space it
        // stays "world".
        ic.setComposingText("", 1);
        CharSequence before = textBefore(1);
        return before.length() > 0 && Character.isLetterOrDigit(before.charAt(0)) ? " " + text : text;
    }

    // The last autocorrection, undone by a Backspace right after it: {typed, committed}.
    private String[] lastCorrection;
    // The Bangla word being composed from phonetic or BSTI keys.
    private final BanglaComposer composer = new BanglaComposer(this::getCurrentInputConnection);

    // The emoji panel last opened; while its GIF search has the keys, they type into it.
    private EmojiPanel emojiPanel;

    // A setting reloads the look, and a sound setting the sounds; the keyboard's own bookkeeping
    // (counts, stats, recents, the current language, pending codes) reloads nothing.
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = (sp, key) -> {
        // With && binding tighter than ||, this skips only when there is no view yet or the key
        // names bookkeeping; a null key, as when all settings are cleared, falls through and
        // reloads the look and the sounds.
        if (keyboardView == null || key != null && (key.startsWith("stat_") || key.startsWith("recent_")
                || key.startsWith("pending_") || key.startsWith("dismissed_defaults_") || key.startsWith("autocorrect_")
                || key.equals("typo_counts") || key.equals("current_keyboard_lang"))) return;
        keyboardView.reloadAppearanceFromPrefs();
        if (key == null || key.contains("sound_")) {
            soundController.releaseSounds();
            soundController.ensureLoaded();
        }
        // Runs on every accepted change, so a change of the one-handed setting takes effect
        // without reopening the keyboard.
        applyOneHandedMode();
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.init(this);
        // Preferences come first: the sound controller, the change listener and the language setup
        // all read them.
        prefs = new KeyboardPreferences(this);
        prefs.autoSetupLanguagesOnFirstRun(this);
        soundController = new SoundController(this, prefs);
        engine = new PredictionEngine(this);
        prefs.registerChangeListener(prefListener);
        voice = new VoiceInputController(this, voiceCallback);
        clips = new ClipboardRepository(this);
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(clipListener);
        // Set last, once every field that notifyWhatsAppOtpDetected and refreshSuggestions touch
        // has been built.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so static callers stop posting work to a service that is shutting down.
        instance = null;
        voice.destroy();
        prefs.unregisterChangeListener(prefListener);
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        soundController.release();
        super.onDestroy();
    }

    @Override
    public View onCreateInputView() {
        // A new view each time the system asks; it is always child 0 of root, and panels are added
        // after it.
        keyboardView = new BlackBerryKeyboardView(this, prefs, soundController);
        keyboardView.setKeyboardActionListener(this);
        root = new FrameLayout(this);
        root.addView(keyboardView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Needs the FrameLayout params that addView just gave the view.
        applyOneHandedMode();
        engine.setActiveLatinLanguage(keyboardView.getActiveLanguageCode());
        return root;
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        // A field can start before the input view exists; there is nothing to set up until it
        // does.
        if (keyboardView == null) return;
        int cls = info.inputType & InputType.TYPE_MASK_CLASS;
        int variation = info.inputType & InputType.TYPE_MASK_VARIATION;
        // Masks split inputType into class and variation; for example a text field with the email
        // address variation gives passwordField false but noAutoCap true.
        passwordField = (cls == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
                || (cls == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        noAutoCap = passwordField || cls == InputType.TYPE_CLASS_TEXT && (variation == InputType.TYPE_TEXT_VARIATION_URI
                || variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        // A correction made in the previous field can't be undone in this one.
        lastCorrection = null;
        keyboardView.setPasswordFieldMode(passwordField);
        keyboardView.setNumericFieldMode(cls == InputType.TYPE_CLASS_NUMBER || cls == InputType.TYPE_CLASS_PHONE);
        keyboardView.setEnterActionIcon(info.imeOptions);
        soundController.ensureLoaded();
        // A screenshot taken in the last minute shows as a chip in the middle slot.
        if (prefs.isScreenshotClipEnabled()) {
            // Capture may set a thumb that the prune just below removes at once when the
            // screenshot is older than PASTE_WINDOW_MS.
            if (ScreenshotClip.captureLatest(this)) keyboardView.setScreenshotThumb(ScreenshotClip.loadSmallThumb(this, 96));
            if (ScreenshotClip.pruneIfOld(this, PASTE_WINDOW_MS)) keyboardView.setScreenshotThumb(null);
        }
        // Every new field opens on the keys, dropping any panel left open.
        showKeyboard();
        refreshSuggestions();
    }

    @Override
    public void onFinishInput() {
        // The engine's pending learned words are saved when a field closes.
        engine.flushPendingSave();
        super.onFinishInput();
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        // Commits any Bangla word being composed and stops voice typing before the view goes away.
        composer.finish();
        if (keyboardView != null) keyboardView.dismissFlyingPopup();
        voice.cancel();
        super.onFinishInputView(finishingInput);
    }

    /** Shows a panel in place of the keys. */
    void showPanel(View panel) {
        composer.finish();
        // The keys are hidden, not removed, so showKeyboard can bring them back with their state.
        keyboardView.setVisibility(View.GONE);
        while (root.getChildCount() > 1) root.removeViewAt(1);
        // Before the first layout getHeight is 0, so the measured height is tried; if both are 0
        // the panel wraps its content.
        int h = keyboardView.getHeight() > 0 ? keyboardView.getHeight() : keyboardView.getMeasuredHeight();
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                h > 0 ? h : ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Puts the keys back in place of a panel. */
    void showKeyboard() {
        while (root.getChildCount() > 1) root.removeViewAt(1);
        keyboardView.setVisibility(View.VISIBLE);
    }

    // One-handed mode narrows the keyboard to four fifths of the width, on the chosen side.
    private void applyOneHandedMode() {
        if (keyboardView == null) return;
        int mode = prefs.getOneHandedMode();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) keyboardView.getLayoutParams();
        // Mode 0 is full width; any other mode is four fifths, e.g. 1080 px gives 864 px. Mode 2
        // sits at the end side and every other mode at the start.
        lp.width = mode == 0 ? ViewGroup.LayoutParams.MATCH_PARENT
                : getResources().getDisplayMetrics().widthPixels * 4 / 5;
        lp.gravity = mode == 2 ? Gravity.END : Gravity.START;
        keyboardView.setLayoutParams(lp);
    }

    /**
     * Posts the refreshes rather than calling them, so they run on the main thread; a call while
     * no service runs does nothing.
     */
    static void notifyWhatsAppOtpDetected() {
        BlackBerryImeService service = instance;
        if (service == null) return;
        service.mainHandler.post(service::refreshSuggestions);
        // Takes the chip away when the code expires.
        service.mainHandler.postDelayed(service::refreshSuggestions, KeyboardPreferences.OTP_VALIDITY_MS + 1);
    }

    // The pending verification code for the middle slot while it is valid and its options are on,
    // outside incognito and password fields; else null.
    private String otpChip() {
        if (passwordField || prefs.isIncognitoMode() || !prefs.isOtpSuggestEnabled()
                || !prefs.isWhatsAppOtpSuggestEnabled()) return null;
        return prefs.getPendingWhatsAppOtp();
    }

    /**
     * Reads the keyboard view, so it must not be called before onCreateInputView.
     */
    private String langCode() {
        return keyboardView.getActiveLanguageCode();
    }

    /** A panel text in the active language; the English text where the language has no table. */
    String ui(String english) {
        // Languages without a case here, Arabic and Spanish among them, get the English text.
        switch (langCode()) {
            case "bn": return BanglaUi.get(english);
            case "fr": return FrenchUi.get(english);
            case "hi": return HindiUi.get(english);
            case "id": return IndonesianUi.get(english);
            case "ur": return UrduUi.get(english);
            default: return english;
        }
    }

    /**
     * Asks for at most n chars; with no connection or a null answer it gives "", so callers never
     * deal with null.
     */
    private CharSequence textBefore(int n) {
        InputConnection ic = getCurrentInputConnection();
        CharSequence t = ic == null ? null : ic.getTextBeforeCursor(n, 0);
        return t == null ? "" : t;
    }

    // The word being typed right before the cursor, and the two words before it.
    private String[] wordsBeforeCursor() {
        String before = textBefore(200).toString();
        String current = before.endsWith(" ") || before.endsWith("\n") ? "" : lastToken(before);
        String rest = before.substring(0, before.length() - current.length()).trim();
        String prev = lastToken(rest);
        String prev2 = lastToken(rest.substring(0, rest.length() - prev.length()).trim());
        return new String[] { current, strip(prev), strip(prev2) };
    }

    private static String lastToken(String s) {
        // With no space or newline lastIndexOf gives -1, so the whole string is the token; "a "
        // gives "".
        int i = Math.max(s.lastIndexOf(' '), s.lastIndexOf('\n'));
        return s.substring(i + 1);
    }

    private static String strip(String token) {
        // Keeps the word FinishedWord.wordOf finds in the token, or the token as is when it finds
        // none.
        String w = FinishedWord.wordOf(token);
        return w != null ? w : token;
    }

    // A sentence starts at the start of a line, and after a sentence end and a space, or with
    // auto-space on, right after ? or !.
    private boolean sentenceStart() {
        if (noAutoCap) return false;
        String before = textBefore(100).toString();
        // An empty current line counts as a sentence start; this also returns for empty text, so
        // the charAt below always has a char to read.
        if (before.substring(before.lastIndexOf('\n') + 1).trim().isEmpty()) return true;
        char last = before.charAt(before.length() - 1);
        // Example: "Hi. " ends in a space and its last token "Hi." is checked with
        // FinishedWord.endsSentence; with auto-space on, "Hi?" counts at once, since the next
        // letter gets a space before it in onCharacterTyped.
        return (Character.isWhitespace(last) || prefs.isAutoSpaceAfterPunctuation() && "?!\u061f".indexOf(last) >= 0)
                && FinishedWord.endsSentence(lastToken(before.trim()));
    }

    void refreshSuggestions() {
        if (keyboardView == null) return;
        // Worked out before the suggestions because SuggestionCase.apply uses the same flag.
        boolean start = sentenceStart();
        keyboardView.updateAutoCapitalization(start);
        String[] w = wordsBeforeCursor();
        // The emoji of the word being typed, or else of the word just finished, waits on the emoji key.
        keyboardView.setEmojiKeySuggestion(passwordField ? null
                : WORD_EMOJIS.get(strip(w[0].isEmpty() ? w[1] : w[0]).toLowerCase(Locale.ROOT)));
        // Password fields show three empty slots and ask the engine nothing.
        if (passwordField) {
            suggestions = Arrays.asList("", "", "");
            keyboardView.setSuggestions(suggestions);
            return;
        }
        List<String> raw = engine.getThreeSuggestions(w[0], w[1], w[2], keyboardView.isArabic());
        List<String> cased = new ArrayList<>();
        for (String s : raw) cased.add(SuggestionCase.apply(s, w[0], start));
        suggestions = cased;
        String clip = liveClipChip();
        boolean shot = keyboardView.hasScreenshotThumb();
        // A copy, so the chip in slot 1 never replaces the real word in suggestions.
        List<String> shown = new ArrayList<>(suggestions);
        // Slot 1 order: a verification code wins over a screenshot, a screenshot over copied text,
        // the same order onSwipeUpSuggestion checks.
        if (shot || clip != null) shown.set(1, shot ? ui("Screenshot") : clip);
        String otp = otpChip();
        if (otp != null) shown.set(1, otp);
        // The second argument is 3 with a code, 2 with a screenshot, 4 with copied text, 0 with no
        // chip.
        keyboardView.setSuggestions(shown, otp != null ? 3 : shot ? 2 : clip != null ? 4 : 0);
    }

    // The text copied less than a minute ago while its chip is on, outside password fields; else null.
    private String liveClipChip() {
        // Example: copied at time t, the chip shows until t + 60000; the refresh posted for that
        // moment finds the gap no longer below PASTE_WINDOW_MS and drops it.
        return chipClip != null && !passwordField && System.currentTimeMillis() - chipTime < PASTE_WINDOW_MS
                ? chipClip : null;
    }

    // A new copy goes into the clip history (never in incognito) and, with the chip on, into the
    // middle slot for a minute.
    private void onClipChanged() {
        ClipData clip = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // In incognito mode a copy is kept neither in the history nor as a chip.
        if (prefs.isIncognitoMode() || clip == null || clip.getItemCount() == 0) return;
        // Only the first item is read, as text, trimmed; an all-blank copy is ignored.
        String text = clip.getItemAt(0).coerceToText(this).toString().trim();
        if (text.isEmpty()) return;
        clips.addClip(text, false);
        if (!prefs.isClipChipEnabled()) return;
        chipClip = text;
        chipTime = System.currentTimeMillis();
        refreshSuggestions();
        // A second refresh at the end of the window takes the chip away without any key being
        // typed.
        mainHandler.postDelayed(this::refreshSuggestions, PASTE_WINDOW_MS);
    }

    @Override
    public void onCharacterTyped(String text) {
        // While the emoji panel's search takes keys, nothing reaches the field.
        if (emojiPanel != null && emojiPanel.searchKey(text)) return;
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        lastCorrection = null;
        // The fixed layout setting is read again on every key, so a change applies on the next
        // key.
        if (keyboardView.isBangla()) composer.setFixedLayout(prefs.getBanglaLayout() == 1);
        if (keyboardView.isBangla() && composer.handleCharacter(text)) {
            refreshSuggestions();
            return;
        }
        // Any char the composer did not take commits its word first, so the new char lands after
        // it.
        composer.finish();
        // The deletes and commits below reach the editor as one change.
        ic.beginBatchEdit();
        if (" ".equals(text)) {
            typeSpace(ic);
        } else {
            String before = textBefore(2).toString();
            // Example: "word " then "," deletes the space and gives "word,"; a double space before
            // the mark is left as it is.
            if (prefs.isRemoveSpaceBeforePunct() && SpaceBeforePunct.isMark(text)
                    && before.length() == 2 && before.charAt(1) == ' ' && before.charAt(0) != ' ') {
                ic.deleteSurroundingText(1, 0);
            }
            // A letter or digit typed right after ? or ! gets a space before it.
            if (prefs.isAutoSpaceAfterPunctuation() && Character.isLetterOrDigit(text.codePointAt(0))
                    && !before.isEmpty() && "?!\u061f".indexOf(before.charAt(before.length() - 1)) >= 0) {
                ic.commitText(" ", 1);
            }
            ic.commitText(text, 1);
            // The word is finished here only when the token is its word plus the one char just
            // typed, so a later mark does not finish the same word again.
            String token = lastToken(textBefore(100).toString());
            String word = FinishedWord.wordOf(token);
            if (word != null && word.length() == token.length() - 1) finishWord(word, false);
        }
        ic.endBatchEdit();
        refreshSuggestions();
    }

    private void typeSpace(InputConnection ic) {
        String before = textBefore(2).toString();
        // Example: "end " then a space gives "end. "; after "end. " the char before the space is a
        // period, so a third space types a plain space.
        if (prefs.isDoubleSpacePeriod() && before.length() == 2 && before.charAt(1) == ' '
                && Character.isLetterOrDigit(before.charAt(0))) {
            ic.deleteSurroundingText(1, 0);
            // Returns without finishing a word, since the first space already finished it.
            ic.commitText(fullStop() + " ", 1);
            return;
        }
        // A word that ends in a mark was finished when the mark was typed.
        String word = wordsBeforeCursor()[0];
        // An empty word means a space after a space; password fields never expand or learn.
        if (!word.isEmpty() && !passwordField && !FinishedWord.isMark(word.charAt(word.length() - 1))) {
            // An expansion replaces the typed word and skips autocorrect and learning.
            String expansion = prefs.isAutoExpandShortcuts() ? prefs.findShortcutExpansion(word) : null;
            if (expansion != null) {
                ic.deleteSurroundingText(word.length(), 0);
                ic.commitText(expansion, 1);
            } else {
                finishWord(word, true);
            }
        }
        // The space comes after any correction, so lastCorrection's committed word is followed by
        // exactly this space.
        ic.commitText(" ", 1);
    }

    private String fullStop() {
        // U+0964, the danda, ends Hindi and Bangla sentences; U+06D4 ends Urdu ones; other
        // languages get a period.
        return keyboardView.isHindi() || keyboardView.isBangla() ? "\u0964"
                : keyboardView.isUrdu() ? "\u06d4" : ".";
    }

    // A word was finished by a space (mayCorrect) or by a mark: correct it, then learn and count it.
    private void finishWord(String word, boolean mayCorrect) {
        if (passwordField) return;
        InputConnection ic = getCurrentInputConnection();
        // Read before any change, so w[1] and w[2] are the two words before the finished one, both
        // for a space and for a mark.
        String[] w = wordsBeforeCursor();
        // Words that were undone often enough are exceptions and are never corrected again.
        if (mayCorrect && prefs.isAutoCorrectEnabled() && !prefs.isAutoCorrectException(word)) {
            String fix = engine.findAutoCorrection(word, keyboardView.isArabic(), prefs.isAutoCorrectStrong());
            if (fix != null && !fix.equals(word)) {
                // The correction takes the typed word's case, with no sentence-start capital.
                fix = SuggestionCase.apply(fix, word, false);
                // The cursor is right after the typed word here, since the space or mark has not
                // been added or is part of the token, so deleting its length removes it.
                ic.deleteSurroundingText(word.length(), 0);
                ic.commitText(fix, 1);
                prefs.addTypo(word, 1);
                lastCorrection = new String[] { word, fix };
                word = fix;
            }
        }
        // When WordSplit finds a split, both parts are learned as a chain, the second with the
        // first as its previous word.
        String[] parts = WordSplit.splitAtSoftPunct(word);
        if (parts != null) {
            engine.learnWordAndTransition(parts[0], w[1], w[2], keyboardView.isArabic());
            engine.learnWordAndTransition(parts[1], parts[0], w[1], keyboardView.isArabic());
        } else {
            engine.learnWordAndTransition(word, w[1], w[2], keyboardView.isArabic());
        }
        prefs.recordWord(langCode());
    }

    @Override
    public boolean onBackspaceSingle() {
        if (emojiPanel != null && emojiPanel.searchKey("\b")) return true;
        InputConnection ic = getCurrentInputConnection();
        String[] undo = lastCorrection;
        // Undo works only if nothing came after the correction: e.g. "teh" corrected to "the"
        // leaves "the " before the cursor, so 4 chars are deleted and "teh " committed.
        if (ic != null && undo != null && textBefore(undo[1].length() + 1).toString().equals(undo[1] + " ")) {
            lastCorrection = null;
            ic.deleteSurroundingText(undo[1].length() + 1, 0);
            ic.commitText(undo[0] + " ", 1);
            // Each undo bumps a count for the typed word; at the threshold it becomes an
            // exception.
            if (prefs.bumpAutoCorrectUndo(undo[0]) >= KeyboardPreferences.AUTOCORRECT_UNDOS_TO_STOP) {
                prefs.addAutoCorrectException(undo[0]);
            }
            refreshSuggestions();
            return true;
        }
        return onBackspaceRepeat();
    }

    @Override
    public boolean onBackspaceRepeat() {
        if (emojiPanel != null && emojiPanel.searchKey("\b")) return true;
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return false;
        lastCorrection = null;
        // deleteOne tries the Bangla composition first, then the selection, then the text before
        // the cursor.
        boolean deleted = deleteOne(ic);
        refreshSuggestions();
        return deleted;
    }

    // Deletes the last key of a Bangla composition, the selection, or the cluster before the cursor.
    private boolean deleteOne(InputConnection ic) {
        if (composer.handleBackspace()) return true;
        CharSequence selected = ic.getSelectedText(0);
        if (selected != null && selected.length() > 0) {
            // Committing empty text replaces the selection.
            ic.commitText("", 1);
            return true;
        }
        // BanglaClusterBackspace decides from the last 16 chars how many a press removes; 0 or
        // less deletes nothing and reports false, as in an empty field.
        int n = BanglaClusterBackspace.deleteLength(textBefore(16));
        if (n <= 0) return false;
        ic.deleteSurroundingText(n, 0);
        return true;
    }

    @Override
    public void onEnterKey() {
        if (emojiPanel != null && emojiPanel.searchKey("\n")) return;
        InputConnection ic = getCurrentInputConnection();
        EditorInfo info = getCurrentInputEditorInfo();
        if (ic == null) return;
        lastCorrection = null;
        composer.finish();
        // With no editor info the key always types a newline.
        int action = info == null ? EditorInfo.IME_ACTION_NONE : info.imeOptions & EditorInfo.IME_MASK_ACTION;
        boolean noAction = info == null || (info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
                || (info.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
        // Example: a search field with IME_ACTION_SEARCH performs the search; a multi-line field
        // or one flagged no-enter-action gets a newline even when it names an action.
        if (!noAction && action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED) {
            ic.performEditorAction(action);
        } else {
            ic.commitText("\n", 1);
        }
        refreshSuggestions();
    }

    @Override
    public void onSwipeUpSuggestion(int slot) {
        InputConnection ic = getCurrentInputConnection();
        // Bounds are checked against suggestions, which always has the same length as the list
        // shown.
        if (ic == null || slot < 0 || slot >= suggestions.size()) return;
        composer.finish();
        String otp = otpChip();
        // Slot 1 chips are tried in the order refreshSuggestions shows them: code, screenshot,
        // copied text.
        if (slot == 1 && otp != null) {
            ic.commitText(otp, 1);
            prefs.clearPendingWhatsAppOtp();
            refreshSuggestions();
            return;
        }
        if (slot == 1 && keyboardView.hasScreenshotThumb()) {
            ClipDescription desc = new ClipDescription(ui("Screenshot"), new String[] { "image/jpeg" });
            // If the app does not take the image, nothing changes and the screenshot chip stays.
            if (!ic.commitContent(new InputContentInfo(ScreenshotClip.contentUri(this), desc),
                    InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null)) return;
            keyboardView.setScreenshotThumb(null);
            refreshSuggestions();
            return;
        }
        String clip = liveClipChip();
        if (slot == 1 && clip != null) {
            ic.commitText(clip, 1);
            chipClip = null;
            refreshSuggestions();
            return;
        }
        // Slots 0 and 2, and slot 1 with no chip, commit the suggested word.
        String word = suggestions.get(slot);
        if (word == null || word.isEmpty()) return;
        String[] w = wordsBeforeCursor();
        ic.beginBatchEdit();
        // Example: "hel" and suggestion "hello" deletes 3 chars and commits "hello ", adding 5 - 3
        // = 2 to the taps-saved stat.
        ic.deleteSurroundingText(w[0].length(), 0);
        ic.commitText(word + " ", 1);
        ic.endBatchEdit();
        lastCorrection = null;
        if (!passwordField) engine.learnWordAndTransition(word, w[1], w[2], keyboardView.isArabic());
        prefs.incrementFlickWordCount();
        prefs.addStat(SettingsActivity.STAT_TAPS_SAVED, word.length() - w[0].length());
        prefs.recordWord(langCode());
        refreshSuggestions();
    }

    @Override
    public void onSuggestionLongPress(int slot, String word) {
        if (word == null || word.isEmpty()) return;
        // Default words are dismissed per language; learned words are removed from the engine.
        if (engine.isDefaultPlaceholderWord(word, keyboardView.isArabic())) {
            prefs.dismissDefaultWord(langCode(), word);
        } else {
            engine.removeLearnedWord(word);
        }
        refreshSuggestions();
    }

    @Override
    public boolean onSwipeLeftDeleteWord() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return false;
        composer.finish();
        String before = textBefore(200).toString();
        int end = before.length();
        while (end > 0 && Character.isWhitespace(before.charAt(end - 1))) end--;
        int start = end;
        while (start > 0 && !Character.isWhitespace(before.charAt(start - 1))) start--;
        if (before.length() - start == 0) return false;
        ic.deleteSurroundingText(before.length() - start, 0);
        lastCorrection = null;
        prefs.addStat(SettingsActivity.STAT_SWIPE_DELETES, 1);
        refreshSuggestions();
        return true;
    }

    @Override
    public boolean onSwipeSelectAll() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return false;
        // Mode 0 asks the editor itself to select all.
        if (prefs.getSwipeSelectMode() == 0) return ic.performContextMenuAction(android.R.id.selectAll);
        // Mode 1: the paragraph around the cursor.
        ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
        if (et == null || et.text == null) return false;
        String all = et.text.toString();
        int cursor = Math.max(0, Math.min(all.length(), et.selectionStart));
        // Example: "ab\ncd\nef" with the cursor at 4 selects 3 to 5, "cd"; at 0, lastIndexOf with
        // -1 gives -1, so the start is 0.
        int start = all.lastIndexOf('\n', cursor - 1) + 1;
        int end = all.indexOf('\n', cursor);
        // Positions in the extracted text are moved by startOffset to become positions in the
        // field.
        return ic.setSelection(et.startOffset + start, et.startOffset + (end < 0 ? all.length() : end));
    }

    @Override
    public boolean onSwipeDownCopyPaste() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return false;
        CharSequence selected = ic.getSelectedText(0);
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (selected != null && selected.length() > 0) {
            // A selection is always copied, never pasted over.
            cm.setPrimaryClip(ClipData.newPlainText("bkey", selected));
            lastCopyTime = System.currentTimeMillis();
            return true;
        }
        // With nothing selected, a paste happens only within PASTE_WINDOW_MS of a copy by this
        // gesture and while the clipboard holds a clip.
        if (System.currentTimeMillis() - lastCopyTime < PASTE_WINDOW_MS && cm.hasPrimaryClip()) {
            CharSequence text = cm.getPrimaryClip().getItemAt(0).coerceToText(this);
            composer.finish();
            ic.commitText(text, 1);
            refreshSuggestions();
            return true;
        }
        return false;
    }

    @Override
    public void onCursorStep(boolean right) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
        if (et == null || et.text == null) return;
        int pos = et.selectionEnd;
        // The step is physical: in right-to-left text a step right moves back in the text.
        CharSequence near = pos > 0 ? et.text.subSequence(pos - 1, pos)
                : et.text.length() > 0 ? et.text.subSequence(0, 1) : "";
        // The direction comes from the char before the cursor, or the first char when the cursor
        // is at 0.
        byte dir = near.length() > 0 ? Character.getDirectionality(near.charAt(0)) : Character.DIRECTIONALITY_LEFT_TO_RIGHT;
        boolean rtl = dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        // right != rtl gives +1 for right in left-to-right text and for left in right-to-left
        // text, else -1; the result is clamped to the text, and the selection collapses to one
        // point.
        int next = Math.max(0, Math.min(et.text.length(), pos + (right != rtl ? 1 : -1)));
        ic.setSelection(et.startOffset + next, et.startOffset + next);
        refreshSuggestions();
    }

    // A cursor moved off the composed word commits it; text replaced under it drops it. A field
    // the app empties, as after sending, loses its suggestions and the emoji key's.
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        // BanglaComposerSelection decides from the new selection and composing range whether the
        // composer keeps, commits or drops its word.
        BanglaComposerSelection.Action a = BanglaComposerSelection.decide(composer.isComposing(),
                newSelStart, newSelEnd, candidatesStart, candidatesEnd, composer.composingLength(),
                textBefore(composer.composingLength()), composer.lastRendered());
        if (a == BanglaComposerSelection.Action.FINISH) composer.finish();
        else if (a == BanglaComposerSelection.Action.RESET) composer.reset();
        // Only the move to position 0 from a later one counts as the field being emptied.
        if (newSelEnd == 0 && oldSelEnd > 0) refreshSuggestions();
    }

    @Override
    public void onLanguageChanged(boolean isArabic) {
        composer.finish();
        // The engine and the saved current language follow the view; prefListener ignores that
        // key, so saving it reloads nothing.
        engine.setActiveLatinLanguage(langCode());
        prefs.setCurrentKeyboardLanguage(langCode());
        refreshSuggestions();
    }

    @Override
    public void onToggleEmoji() {
        // The same key opens and closes; each open builds a fresh panel.
        if (emojiPanel != null && emojiPanel.isOpen()) {
            emojiPanel.close();
        } else {
            // Kept so key, Backspace and Enter callbacks can reach its GIF search.
            emojiPanel = new EmojiPanel(this, keyboardView);
            showPanel(emojiPanel.view);
        }
    }

    // Also a pick on the emoji panel.
    @Override
    public void onEmojiSuggestionAccepted(String emoji) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        lastCorrection = null;
        // Committed as it is and added to the recently used emoji.
        ic.commitText(emoji, 1);
        prefs.recordUsedEmoji(emoji);
        refreshSuggestions();
    }

    @Override
    public void onToggleClipboardMenu() {
        // A fresh panel each time, so its expanded clips are not kept between openings.
        showPanel(new ClipboardPanel(this, prefs, clips, keyboardView));
    }

    @Override
    public void onVoiceInputRequested() {
        // Checked in order: no recognizer, then no microphone permission, then start or stop
        // listening.
        if (!VoiceInputController.isAvailable(this)) {
            toast("Voice typing isn't available on this device");
        } else if (!VoiceInputController.hasPermission(this)) {
            // An input method can't ask for a permission itself.
            startActivity(new Intent(this, MicPermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            composer.finish();
            // Any Bangla word being composed is committed before speech is added after it.
            voice.toggle(voiceLanguageTag());
        }
    }

    // The recognizer's language: the keyboard's language in its main region.
    private String voiceLanguageTag() {
        // Languages not listed are recognized as US English.
        switch (langCode()) {
            case "ar": return "ar-SA";
            case "es": return "es-ES";
            case "fr": return "fr-FR";
            case "hi": return "hi-IN";
            case "ur": return "ur-PK";
            case "id": return "id-ID";
            case "bn": return "bn-BD";
            default: return "en-US";
        }
    }

    private void toast(String english) {
        // The message is shown in the keyboard's active language when ui has a table for it.
        Toast.makeText(this, ui(english), Toast.LENGTH_SHORT).show();
    }
}
