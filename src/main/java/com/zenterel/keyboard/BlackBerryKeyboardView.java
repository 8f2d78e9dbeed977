/*
 * Draws and drives a complete on-screen keyboard as one custom View: a three-slot suggestion strip
 * with menu and microphone buttons, rows of KeyDef keys, and long-press, preview and animation
 * layers. Language, shift, symbol, numeric and password state feed rebuildKeys, which rebuilds the
 * rows, has computeKeyBounds give every key its rectangle, and redraws. onDraw paints only from
 * that state and from the preferences loaded by reloadAppearanceFromPrefs. onTouchEvent turns
 * taps, holds, slides, swipes and multi-finger presses into KeyboardActionListener calls, timing
 * holds with runnables on a main-looper Handler. Two PopupWindows, one for the rising suggestion
 * word and one for the resize editor, are placed from this view's window position.
 */
package com.zenterel.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Custom keyboard view: draws the keys, the suggestion strip and the long-press
 * popups, and turns touches into keyboard actions.
 *
 * <p>Paints and RectFs are allocated once and reused across draw calls, so helpers that share
 * drawRectA, drawRectB, drawRectC or scratchKeyRect must not be nested.
 */
public class BlackBerryKeyboardView extends View {
    /**
     * Receives every action the view produces and is set through setKeyboardActionListener.
     * Without it, handleKeyTap does nothing at all, not even the symbol or shift toggles.
     * onBackspaceRepeat's result decides whether repeating continues, and the swipe callbacks'
     * results decide whether vibration and sound play.
     */
    public interface KeyboardActionListener {
        /**
         * Gets the text to insert: a key's main label, a single space, the script's full-stop
         * glyph, or a value picked from a long-press popup.
         */
        void onCharacterTyped(String output);

        void onEnterKey();

        /**
         * Called after toggleLanguage, and after applyLanguageMode switches away from a language
         * that is no longer enabled. Only the Arabic flag is passed, so other language details
         * must be read back through getCurrentLangCode.
         */
        void onLanguageChanged(boolean isArabic);

        void onToggleEmoji();

        void onToggleClipboardMenu();

        void onVoiceInputRequested();

        /**
         * Called from handleKeyTap on a backspace release when no repeat had fired during the
         * press.
         */
        boolean onBackspaceSingle();

        /**
         * Called by repeatBackspaceRunnable on each repeat; the next run is only posted after a
         * true result, so returning false stops the chain. handleKeyTap also calls it once more
         * when the finger lifts after a repeat.
         */
        boolean onBackspaceRepeat();

        /**
         * Called on a long horizontal swipe in the configured delete direction. A true result
         * starts the delete-tag animation, a strong vibration and the swipe-delete sound.
         */
        boolean onSwipeLeftDeleteWord();

        /**
         * slotIndex is 0, 1 or 2: either the tapped suggestion cell, or the third of the view
         * width in which an upward swipe started.
         */
        void onSwipeUpSuggestion(int slotIndex);

        /**
         * Called on a downward swipe of at least 42 dp when copy/paste swipes are enabled and
         * swipe-down symbols are not; a true result plays feedback.
         */
        boolean onSwipeDownCopyPaste();

        /**
         * Uses the horizontal direction opposite to onSwipeLeftDeleteWord, with the same 75 dp
         * distance and 1.5× dominance thresholds.
         */
        boolean onSwipeSelectAll();

        /**
         * Called once per 14 dp of finger travel while space-bar cursor mode is active; one move
         * event can produce several calls.
         */
        void onCursorStep(boolean right);

        /**
         * Receives the emoji shown in the emoji key's corner, either when that key is tapped or
         * when the emoji is chosen from a host key's popup; emojiKeySuggestion is cleared before
         * the call.
         */
        void onEmojiSuggestionAccepted(String candidate);

        /**
         * Fired once the long-press delay passes on a suggestion slot; the release of that gesture
         * then does nothing else.
         */
        void onSuggestionLongPress(int slotIndex, String candidate);
    }

    /** A single key: its label, secondary label, long-press alternatives, kind and width weight. */
    public static class KeyDef {
        /**
         * Filled by computeKeyBounds or layoutSplitRow on each layout and read for both hit
         * testing and drawing. A key has no usable position until the view has a width.
         */
        public final RectF rect = new RectF();
        /**
         * Marks a non-emoji key whose long-press popup can open the emoji panel or accept the
         * pending emoji suggestion. It is set for the comma key from makeEmojiHostKey and for the
         * temporary key built on an emoji-key hold.
         */
        public boolean emojiHost = false;
        public final String main;
        public final String sub;
        public final List<String> alts;
        public final KeyType type;
        /**
         * Share of its row's width: width is weight divided by the row's total weight, times the
         * row's usable width.
         */
        public final float weight;

        public KeyDef(String main, String sub, List<String> alts, KeyType type, float weight) {
            this.main = main;
            // A null sub-label becomes empty so drawing can test isEmpty without a null check.
            this.sub = sub == null ? "" : sub;
            // A null list becomes empty; the long-press runnable only opens a popup when this list
            // has entries.
            this.alts = alts == null ? Collections.emptyList() : alts;
            this.type = type;
            this.weight = weight;
        }

        public KeyDef(String main, String sub, List<String> alts) {
            this(main, sub, alts, KeyType.CHAR, 1.0f);
        }

        public KeyDef(String main, String sub) {
            this(main, sub, Collections.emptyList(), KeyType.CHAR, 1.0f);
        }

        public KeyDef(String main) {
            this(main, "", Collections.emptyList(), KeyType.CHAR, 1.0f);
        }
    }

    /**
     * Characters already reachable on the symbol page. latinAlts drops any single-character
     * alternative found here so letter popups do not repeat them.
     */
    private static final String SYMBOL_PAGE_CHARS = "@#$%&-+()*\"':;!?";
    /**
     * Letters that layoutSplitRow also copies into the other half when they sit at the inner edge
     * of a split half.
     */
    private static final Set<String> SPLIT_GAP_DUPLICATE_LETTERS = new HashSet<>(Arrays.asList(
            "ا", "غ", "ة", "g", "v", "G", "V", "گ", "ط"
    ));

    private static final float SIDE_MARGIN_DP  = 1.5f;
    /**
     * Bounds in dp for the padding below the keys that computeBottomSafeDp derives from the
     * gesture zone. The fallback stays in use until insets give a value, which includes every
     * release before Q.
     */
    private static final float BOTTOM_SAFE_MIN_DP = 5f;
    private static final float BOTTOM_SAFE_MAX_DP = 8f;
    private static final float BOTTOM_SAFE_FALLBACK_DP = 3f;
    /**
     * Largest scale a resize drag can reach. commitResizePreview and the overlay drag both clamp
     * to it, and the resize popup is sized for it.
     */
    private static final float RESIZE_DRAG_MAX_SCALE = 1.45f;
    /**
     * Length of the rising-word animation for a chosen suggestion; after it, both the overlay and
     * onDraw clear flyingWordText.
     */
    private static final long FLY_OUTSIDE_DURATION_MS      = 820L;
    /**
     * A suggestion tap released sooner than this after touch-down is swallowed without calling the
     * listener.
     */
    private static final long MIN_SUGGESTION_TAP_HOLD_MS  = 40L;
    private static final long KEY_BOUNCE_MS = 240;
    private static final long LANG_SLIDE_MS = 30;
    /**
     * Length of the delete-tag animation started by a successful swipe-delete.
     */
    private static final long DELETE_TAG_MS = 380L;
    /**
     * Backspace repeat timing: the first repeat fires 380 ms after touch-down, then one every 60
     * ms. After 1.2 s held, the interval shrinks by 1 ms per 40 ms of extra holding, down to a 15
     * ms floor.
     */
    private static final long BACKSPACE_REPEAT_BASE_MS = 60L;
    private static final long BACKSPACE_REPEAT_FLOOR_MS = 15L;
    private static final long BACKSPACE_ACCEL_STEP_MS = 40L;
    private static final long BACKSPACE_ACCEL_SAFE_PERIOD_MS = 1200L;
    /**
     * Inset on each side of a nine-key Latin second row, measured in key widths, which staggers
     * that row.
     */
    private static final float ENGLISH_ROW2_INDENT_KEYS = 0.35f;
    /**
     * Maps a lowercase base letter to comma-separated accented forms. latinAlts splits the string
     * on commas and uppercases it when shift is on.
     */
    private static final java.util.Map<String, String> FRENCH_ALTS = new java.util.HashMap<>();
    /**
     * Same format as FRENCH_ALTS, used when the current language code is "es".
     */
    private static final java.util.Map<String, String> SPANISH_ALTS;
    static { FRENCH_ALTS.put("a","à,â,æ"); FRENCH_ALTS.put("e","é,è,ê,ë"); FRENCH_ALTS.put("i","î,ï");
             FRENCH_ALTS.put("o","ô,œ"); FRENCH_ALTS.put("u","ù,û,ü"); FRENCH_ALTS.put("c","ç"); FRENCH_ALTS.put("y","ÿ"); }
    static { SPANISH_ALTS = new java.util.HashMap<>(); SPANISH_ALTS.put("a","á"); SPANISH_ALTS.put("e","é");
             SPANISH_ALTS.put("i","í"); SPANISH_ALTS.put("o","ó"); SPANISH_ALTS.put("u","ú,ü"); SPANISH_ALTS.put("n","ñ"); }

    private KeyboardActionListener listener;

    private PopupWindow resizePreviewPopup;
    private ResizePreviewOverlayView resizePreviewView;
    private TopOverlayCanvasView topOverlayView;

    /**
     * setCurrentLanguage sets the four script flags together from currentLangCode, so at most one
     * is true, and none is true for Latin layouts. In the constructor the saved language, when
     * there is one, replaces these defaults.
     */
    private boolean isArabic = true;
    private boolean isHindi = false;
    private boolean isUrdu = false;
    private boolean isBangla = false;
    private String currentLangCode = "ar";
    /**
     * Symbol page toggle. rebuildKeys checks it after numeric mode and before any language layout.
     */
    private boolean isSymbols = false;
    private boolean isShift = false;
    /**
     * Caps lock is only ever turned on together with isShift, so code that checks isShift also
     * treats caps lock as shifted.
     */
    private boolean isCapsLock = false;

    private boolean isResizeDragMode = false;
    /** True while the current field is a numeric/phone field. */
    private boolean isNumericFieldMode = false;
    /**
     * Uptime of the last shift tap; a second tap within 340 ms of it becomes caps lock.
     */
    private long lastShiftTapTime = 0;

    /**
     * Placeholder words shown before the first setSuggestions call; after that call the list
     * always has exactly three entries.
     */
    private List<String> suggestions = Arrays.asList("السلام", "بسم", "مرحبا");
    private final RectF menuButtonRect = new RectF();
    /**
     * One rectangle per suggestion slot, laid out by computeKeyBounds between the menu and
     * microphone buttons.
     */
    private final RectF[] suggestionRects = new RectF[]{new RectF(), new RectF(), new RectF()};
    private boolean menuButtonPressed = false;

    private final RectF micButtonRect = new RectF();
    private boolean micButtonPressed = false;
    /**
     * Re-read from preferences on each computeKeyBounds. When false, the microphone rectangle is
     * empty and is never drawn or hit.
     */
    private boolean voiceEnabled = true;
    /** True while voice input is listening. */
    private boolean voiceListening = false;

    /**
     * When set, suggestion text and slot dividers are not drawn, but the bar, the buttons and taps
     * still work.
     */
    private boolean toolbarIdleMode = false;

    /** Suggestion word currently animating after a commit. */
    private String  flyingWordText  = null;
    private float   flyingWordCenterX = 0f;
    /**
     * X position of this view within its window. The overlay adds it so the word starts over the
     * same slot.
     */
    private float   overlayOffsetX = 0f;
    private long    flyingStartTime = 0L;
    /**
     * Slot whose text fades back in while its word flies; -1 when no animation runs.
     */
    private int     animatingSlotIndex = -1;

    /**
     * Key shown enlarged above itself while pressed. Only CHAR and PERIOD keys get a preview, and
     * only with the preview preference on.
     */
    private KeyDef activePreviewKey = null;

    /** One-shot action run after the next draw. */
    private Runnable afterDrawAction = null;

    /**
     * Visible with awaiting false means the finger is still down and sliding selects an option.
     * Awaiting true means the finger lifted without a choice, so the next touch-down picks or
     * dismisses.
     */
    private boolean isLongPressPopupVisible = false;
    private boolean longPressAwaitingTap = false;
    private boolean longPressOpensEmoji = false;
    /**
     * Bottom padding in dp added to the measured height. It starts at the fallback and is replaced
     * by computeBottomSafeDp.
     */
    private float   bottomSafeDp = BOTTOM_SAFE_FALLBACK_DP;

    /**
     * Height in dp of the gesture zone not covered by the navigation bar. Touch-downs inside it on
     * keys with forgiving long-press are dropped entirely.
     */
    private float   gestureInsideDp = 0f;

    /**
     * Set when the open popup came from an emoji host key. commitLongPressChoice then treats the
     * emoji string and the pending suggestion specially.
     */
    private boolean longPressFromEmojiHost = false;
    private boolean hasSlidDuringLongPress = false;

    /**
     * Options of the open popup, index-aligned with longPressCellRects.
     */
    private List<String> longPressOptions = Collections.emptyList();
    /** Reused per-cell rect objects for the long-press grid. */
    private final List<RectF> longPressCellRects = new ArrayList<>();
    /** Reused RectF for the long-press popup card background box. */
    private final RectF longPressPopupBoxRect = new RectF();
    /** Reused per-frame scratch rects for drawing. */
    private final RectF scratchKeyRect     = new RectF();
    private final RectF drawRectA          = new RectF();
    private final RectF drawRectB          = new RectF();
    private final RectF drawRectC          = new RectF();

    private int longPressHighlightedIndex = 0;
    /**
     * Cell width of the open popup, reused when converting finger travel into option steps.
     */
    private float longPressCellW = 44f;

    /** Drag-to-select base position. */
    private float longPressDragBaseX = 0f;
    /**
     * Index highlighted when the popup opens, from which slide steps are counted; always reset to
     * 0.
     */
    private int   longPressBaseIndex  = 0;

    /**
     * The layout as rows of keys. In every mode except numeric fields, the last row is the bottom
     * row of symbol, language or emoji, space, period and enter keys. computeKeyBounds gives the
     * last row bottom-row height whatever it holds.
     */
    private final List<List<KeyDef>> rows = new ArrayList<>();

    /** Duplicated letter keys placed beside the split gap. */
    private final List<KeyDef> splitDuplicateKeys = new ArrayList<>();

    /**
     * Extra horizontal and vertical inset per key in split mode. It is recomputed on each layout
     * and added to the style insets in drawStyledKeyCell and keyVisibleInsetTopRight.
     */
    private float tabletKeyGapX = 0f, tabletKeyGapY = 0f;
    private float keyboardScale = 1.0f;
    private float keyFontScale = 1.12f;
    private float suggestionBarScale = 0.85f;
    private float sugTextScale = 1.0f;
    /**
     * 1 selects the light palette, which isLightTheme also reports; 2, 3 and any other value
     * select dark palettes in applyThemeColors.
     */
    private int themeMode = 0;
    /**
     * Selects the key shape in drawStyledKeyCell. 0 and any unlisted value draw flat rectangles
     * with divider lines, and style 0 also draws lines between rows.
     */
    private int keyboardStyle = 0;

    private final Paint bgShellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sugBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sugCenterHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Highlighting center button
    private final Paint sugFlashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keyBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keyShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keySpecialBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keyPressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fretLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keyDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mainTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect scratchSubBounds = new Rect();
    private final Paint sugTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sugPrimaryTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flyingWordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flyingBadgeBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flyingBadgeBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupCardBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupCardBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint iconStrokePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Return-arrow glyph on the Enter key. */
    private final Paint enterArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Current IME action id for the Enter key. */
    private int enterActionId = EditorInfo.IME_ACTION_NONE;
    /**
     * True when a non-zero Return colour preference overrides the theme fill of the Enter key.
     */
    private boolean enterCustom = false;
    /**
     * Timed actions posted on handler from onTouchEvent and removed on release or when a second
     * finger arrives. All except the space hold are also removed on a drag. Each one re-checks the
     * touch state when it runs.
     */
    private final Runnable suggestionLongPressRunnable;
    private final Runnable longPressRunnable;
    private final Runnable repeatBackspaceRunnable;

    /**
     * Turns on once the space bar is held within 14 dp for 180 ms. Moves then step the cursor
     * instead of typing, and the release types nothing.
     */
    private boolean spaceCursorModeActive = false;
    private float   spaceCursorStepBaseX = 0f;
    private final Runnable spaceCursorHoldRunnable;

    /**
     * Controls how the middle suggestion slot is drawn. 2 gives the screenshot chip when a
     * thumbnail exists and an image icon beside the word otherwise. 3 gives a text chip, 4 a
     * clipboard chip, 5 an undo chip, and other non-zero values a clipboard icon beside the word.
     */
    private int middleIconType = 0;

    /**
     * Password fields always use Latin digits in the number row, and a separate preference can
     * show the number row only for them.
     */
    private boolean passwordFieldMode = false;

    /**
     * Uptime when the delete tag started; 0 means no tag is animating.
     */
    private long  deleteTagStart = 0L;
    private float deleteTagX0    = 0f;
    private float deleteTagY     = 0f;
    private final KeyboardPreferences prefs;
    private final SoundController     soundController;

    /**
     * Thumbnail and its matching shader for the screenshot chip, set together by
     * setScreenshotThumb.
     */
    private Bitmap shotThumb           = null;
    private BitmapShader shotShader    = null;
    /**
     * density converts dp to pixels for layout. scaledDensity also includes the user's font scale
     * and is used for text sizes.
     */
    private final float density;
    private final float scaledDensity;

    private PopupWindow topOverlayPopup = null;
    /** Custom-coloured Return key fill. */
    private final Paint enterFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint stylePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Accent stroke for active SHIFT. */
    private final Paint shiftActiveAccentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint resizeRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Arrow color on any grip state (white). */
    private final Paint resizeIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint resizeBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint resizeBarPressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint resizePillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint resizeResetBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint resizeResetBarPressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint resizeScrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint resizeFrameBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Touch tracking
    private float startX = 0f;
    /**
     * Touch-down position, kept for the whole gesture so that swipes, slides and the delete-tag
     * start are measured from it.
     */
    private float startY = 0f;
    private float lastTouchX = 0f;
    /**
     * Set once movement exceeds the slop. It cancels pending holds and removes the pressed look.
     */
    private boolean isDragging = false;
    /**
     * Set when a long-press action has fired, so the release types nothing.
     */
    private boolean longPressConsumed = false;
    private int activePointerId = -1;
    /**
     * Set when a second finger arrives. After that, moves in the gesture are ignored and its
     * release only resets state.
     */
    private boolean multiTouchResolved = false;
    /**
     * Key that acts on release. A drag clears only visualPressedKey, so a drag that matches no
     * swipe still taps this key.
     */
    private KeyDef touchDownKey = null;
    private KeyDef visualPressedKey = null;
    /**
     * Key playing the press bounce and the time it started; onDraw clears it after KEY_BOUNCE_MS.
     */
    private KeyDef bounceKey = null;
    private long bounceStartTime = 0L;
    /**
     * Previous space-bar label and direction, used for the slide played after a space-swipe
     * language switch.
     */
    private String langSlideOld = null;
    private int langSlideDir = 0;
    private long langSlideStart = 0L;
    /**
     * Suggestion slot under the touch-down, or -1 when the gesture did not start in the bar.
     */
    private int touchDownSuggestionSlot = -1;
    private boolean suggestionLongPressConsumed = false;
    private long suggestionTouchDownTime = 0L;
    /**
     * Emoji offered on the emoji key or in a host popup; null when there is none.
     */
    private String emojiKeySuggestion = null;

    /**
     * Runs all timed runnables on the main thread, where touch handling and drawing also run, so
     * they can read and change view state directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long backspaceRepeatStartUptime = 0L;
    private boolean backspaceHeld = false;
    /**
     * When set, a tap or swipe-up on the middle slot plays no animation or sound, but the listener
     * is still told.
     */
    private boolean middleBlocked = false;
    /**
     * Row count at the last rebuild. requestLayout is only called when it changes, because the
     * measured height depends on it.
     */
    private int lastRowCount = 0;
    /**
     * Direction of the delete tag, +1 for right and -1 for left, taken from the sign of the swipe.
     */
    private float deleteTagDir = 1f;
    private final Path deleteTagPath = new Path();
    private final Paint deleteTagFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** × center-cross stroke. */
    private final Paint deleteTagCross = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shotThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint shotChipFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shotChipStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shotMatrix = new Matrix();
    private final RectF shotChipRect = new RectF();
    private final RectF shotThumbRect = new RectF();
    private final RectF undoArcRect = new RectF();

    private final Path iconScratchPath = new Path();

    /** Up-arrowhead stroke for active Shift. */
    private final Paint shiftArrowPaint = newShiftArrowPaint();

    /**
     * Behaviour class of a key; handleKeyTap, the long-press runnable and drawing all switch on
     * it. CHAR keys type their main label.
     */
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

    /**
     * Order matters here. The runnables must exist before touches arrive, and the paints are set
     * up before the first draw. The saved language is applied before reloadAppearanceFromPrefs so
     * that applyLanguageMode checks it against the enabled list.
     */
    public BlackBerryKeyboardView(Context context, KeyboardPreferences prefs, SoundController soundController) {
        super(context);
        this.prefs = prefs;
        this.soundController = soundController;
        this.density = getResources().getDisplayMetrics().density;
        // scaledDensity follows the system font-scale setting, separate from display density.
        this.scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        // Runs after the long-press delay from a suggestion touch-down, and acts only if the touch
        // is still on a slot and has not become a drag.
        suggestionLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                if (touchDownSuggestionSlot >= 0 && !isDragging) {
                    // Marks the gesture as used up so its release does not also count as a
                    // suggestion tap.
                    suggestionLongPressConsumed = true;
                    vibrateTap(true);
                    soundController.playKeyClick();
                    // Checks the slot index against the suggestion list size before reading from
                    // it.
                    if (listener != null && touchDownSuggestionSlot < suggestions.size()) {
                        listener.onSuggestionLongPress(touchDownSuggestionSlot, suggestions.get(touchDownSuggestionSlot));
                    }
                }
            }
        };

        // Decides what a held key does. Shift toggles caps lock, and the emoji key with a pending
        // suggestion opens a one-item host popup. CHAR, PERIOD or LANGUAGE keys with alternatives
        // open their popup, and other keys get nothing from a hold.
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                if (touchDownKey != null && !isDragging) {
                    if (touchDownKey.type == KeyType.SHIFT) {
                        // Long-press on Shift toggles Caps Lock.
                        longPressConsumed = true;
                        activePreviewKey = null;
                        isCapsLock = !isCapsLock;
                        // Shift follows caps lock, so a second hold that turns caps lock off also
                        // clears shift.
                        isShift = isCapsLock;
                        vibrateTap(true);
                        soundController.playKeyClick();
                        rebuildKeys();
                        return;
                    }
                    // The temporary host key copies the emoji key's rectangle so the popup is
                    // placed above it. Because its type is EMOJI, openLongPressPopupForKey adds no
                    // suggestion, and choosing its single option opens the emoji panel through
                    // commitLongPressChoice.
                    if (touchDownKey.type == KeyType.EMOJI && emojiKeySuggestion != null) {
                        longPressConsumed = true;
                        activePreviewKey = null;
                        vibrateTap(true);
                        soundController.playKeyClick();
                        KeyDef host = new KeyDef("\ud83d\ude00", "", Collections.singletonList("\ud83d\ude00"),
                                KeyType.EMOJI, 1f);
                        host.rect.set(touchDownKey.rect);
                        host.emojiHost = true;
                        openLongPressPopupForKey(host);
                        return;
                    }
                    // Only these types with a non-empty alternatives list open a popup. A key with
                    // no alternatives stays a normal tap on release.
                    if ((touchDownKey.type == KeyType.CHAR
                            || touchDownKey.type == KeyType.PERIOD
                            || touchDownKey.type == KeyType.LANGUAGE)
                            && !touchDownKey.alts.isEmpty()) {
                        longPressConsumed = true;
                        activePreviewKey = null;
                        vibrateTap(true);
                        soundController.playKeyClick();
                        openLongPressPopupForKey(touchDownKey);
                    }
                }
            }
        };

        repeatBackspaceRunnable = new Runnable() {
            @Override
            public void run() {
                // Ends silently if the finger has moved into a drag or the pressed key is no
                // longer backspace.
                if (touchDownKey != null && touchDownKey.type == KeyType.BACKSPACE && !isDragging) {
                    // Tells handleKeyTap on release that repeats already happened, so it calls
                    // onBackspaceRepeat instead of onBackspaceSingle.
                    backspaceHeld = true;
                    if (listener != null && listener.onBackspaceRepeat()) {
                        vibrateTap(false);
                        soundController.playBackspaceClick();
                        // Repeat every 60 ms, speeding up to 15 ms after 1.2 s of holding.
                        long held = SystemClock.uptimeMillis() - backspaceRepeatStartUptime;
                        // For example, holding for 2,000 ms gives 60 − (800 / 40) = 40 ms. Holding
                        // for 3,000 ms gives 60 − 45 = 15 ms, and any longer hold stays at the 15
                        // ms floor.
                        long delay = held > BACKSPACE_ACCEL_SAFE_PERIOD_MS
                                ? Math.max(BACKSPACE_REPEAT_FLOOR_MS, BACKSPACE_REPEAT_BASE_MS
                                        - (held - BACKSPACE_ACCEL_SAFE_PERIOD_MS) / BACKSPACE_ACCEL_STEP_MS)
                                : BACKSPACE_REPEAT_BASE_MS;
                        // Reposts itself only after a true result, so the listener can stop the
                        // chain when nothing is left to delete.
                        handler.postDelayed(this, delay);
                    }
                }
            }
        };

        // Posted 180 ms after the space bar is touched, when cursor dragging is enabled.
        spaceCursorHoldRunnable = new Runnable() {
            @Override
            public void run() {
                // Holding Space without moving enters cursor-slide mode.
                if (touchDownKey != null && touchDownKey.type == KeyType.SPACE
                        && Math.abs(lastTouchX - startX) < density * 14f) {
                    spaceCursorModeActive = true;
                    // Steps are counted from the touch-down point, so a small move made during the
                    // 180 ms already counts toward the first step.
                    spaceCursorStepBaseX = startX;
                    vibrateTap(true);
                }
            }
        };

        // Key labels are centred on each key; sub-labels are right-aligned into the top-right
        // corner.
        mainTextPaint.setTextAlign(Paint.Align.CENTER);
        mainTextPaint.setTypeface(loadKeyTypeface(context, prefs.getKeyFont()));

        // Suggestion strip. Reuse the user-chosen key font.
        sugTextPaint.setTypeface(mainTextPaint.getTypeface());

        subTextPaint.setTextAlign(Paint.Align.RIGHT);
        sugTextPaint.setTextAlign(Paint.Align.CENTER);
        sugPrimaryTextPaint.setTextAlign(Paint.Align.CENTER);
        // Suggestions use the key font, but this primary text paint is bold system type; the
        // resize overlay borrows it for its pill labels.
        sugPrimaryTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        flyingWordPaint.setTextAlign(Paint.Align.CENTER);
        flyingWordPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        flyingBadgeBorderPaint.setStyle(Paint.Style.STROKE);
        flyingBadgeBorderPaint.setStrokeWidth(1.6f * density);

        popupCardBorderPaint.setStyle(Paint.Style.STROKE);
        popupCardBorderPaint.setStrokeWidth(1.5f * density);

        popupEdgePaint.setStyle(Paint.Style.STROKE);
        popupEdgePaint.setStrokeWidth(1.0f * density);

        popupHighlightPaint.setStyle(Paint.Style.FILL);
        // Fixed colour set only here; applyThemeColors does not change it.
        popupHighlightPaint.setColor(Color.parseColor("#2563EB")); // blue
        popupTextPaint.setTextAlign(Paint.Align.CENTER);
        // Popup variant row uses the same font as the main keys.
        popupTextPaint.setTypeface(popupTypefaceFor(prefs.getKeyFont()));

        iconStrokePaint.setStyle(Paint.Style.STROKE);
        iconStrokePaint.setStrokeWidth(2.1f * density);
        iconStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        enterArrowPaint.setStyle(Paint.Style.STROKE);
        enterArrowPaint.setStrokeWidth(3f * density);
        enterArrowPaint.setStrokeCap(Paint.Cap.ROUND);
        enterArrowPaint.setStrokeJoin(Paint.Join.ROUND);

        // Same colour as the active shift arrow; used for the caps-lock bar and the shift dot in
        // drawShiftKeyIcon.
        shiftActiveAccentPaint.setColor(Color.parseColor("#3B82F6"));
        shiftActiveAccentPaint.setStrokeWidth(2.6f * density);
        shiftActiveAccentPaint.setStrokeCap(Paint.Cap.ROUND);

        // The resize overlay keeps these colours in every theme.
        resizeRingPaint.setStyle(Paint.Style.STROKE);
        resizeRingPaint.setColor(Color.argb(90, 255, 255, 255));
        resizeIconPaint.setStyle(Paint.Style.STROKE);
        resizeIconPaint.setColor(Color.WHITE);
        resizeIconPaint.setStrokeCap(Paint.Cap.ROUND);
        resizeIconPaint.setStrokeJoin(Paint.Join.ROUND);
        resizeBarPaint.setColor(Color.parseColor("#059669"));
        resizeBarPressedPaint.setColor(Color.parseColor("#047857"));
        resizePillPaint.setColor(Color.parseColor("#B34B5563"));
        resizeResetBarPaint.setColor(Color.parseColor("#4B5563"));
        resizeResetBarPressedPaint.setColor(Color.parseColor("#374151"));
        resizeScrimPaint.setColor(Color.parseColor("#99334155"));
        resizeFrameBorderPaint.setStyle(Paint.Style.STROKE);
        resizeFrameBorderPaint.setStrokeWidth(2.4f * density);
        resizeFrameBorderPaint.setColor(Color.parseColor("#3B82F6"));

        // Sets stroke widths only; applyThemeColors sets the colours.
        fretLinePaint.setStrokeWidth(2.4f * density);
        keyDividerPaint.setStrokeWidth(0.8f * density);

        setHapticFeedbackEnabled(true);
        // Opens in the language last switched to; applyLanguageMode drops it if no longer enabled.
        String savedLang = prefs.getCurrentKeyboardLanguage();
        // If the saved code is no longer enabled, applyLanguageMode inside
        // reloadAppearanceFromPrefs replaces it.
        if (savedLang != null) setCurrentLanguage(savedLang);
        reloadAppearanceFromPrefs();

        rebuildKeys();

    }

    /** Draws a word that rises and fades out as progress p goes from 0 to 1. */
    private void drawGhostFlyingWord(Canvas canvas, String word, float x, float startY, float p) {
        // Clamps progress so frames drawn late show the final state instead of overshooting.
        float u = Math.max(0f, Math.min(1f, p));
        float eased = 1f - u;
        // Cubic ease-out: at u = 0.5 the word has covered 1 − 0.5³ = 87.5% of its 78 dp rise.
        eased = 1f - eased * eased * eased;
        float y = startY - 78f * eased * density;
        float alpha01;
        // Fades in over the first 12% of the time, then out along 1 − t². For example, u = 0.5
        // gives t ≈ 0.43, alpha01 ≈ 0.81 and a final alpha of (int)(0.81 × 0.62 × 255) = 128.
        if (u < 0.12f) {
            alpha01 = u / 0.12f;
        } else {
            float t = (u - 0.12f) / 0.88f;
            alpha01 = 1f - t * t;
        }
        int a = Math.max(0, Math.min(255, (int) (alpha01 * 0.62f * 255f)));
        // The text grows by up to 10% as it rises, driven by the same eased value.
        flyingWordPaint.setTextSize(scaledDensity * 16.5f * (1f + eased * 0.10f));
        flyingWordPaint.setAlpha(a);
        flyingWordPaint.setShadowLayer(3f * density, 0f, 1f * density, Color.argb((int) (a * 0.50f), 0, 0, 0));
        canvas.drawText(word, x, y, flyingWordPaint);
        // onDraw and the overlay view share this paint, so shadow and alpha are reset after each
        // word.
        flyingWordPaint.clearShadowLayer();
        flyingWordPaint.setAlpha(255);
    }

    /**
     * Resolve a keyboard key {@link Typeface} for the given family pref index.
     * Custom TTF live under {@code assets/fonts/}; if one fails to load this
     * returns the default system typeface rather than crashing the keyboard.
     */
    private static Typeface loadKeyTypeface(Context context, int fontIndex) {
        String asset;
        // Indices 1, 2 and 4–9 load bundled font files, 3 is the system bold face, and 0 or any
        // other value uses the system normal face.
        switch (fontIndex) {
            case 1:  asset = "fonts/tajawal_bold.ttf";        break;
            case 2:  asset = "fonts/almarai_bold.ttf";        break;
            case 3:  return Typeface.create(Typeface.DEFAULT, Typeface.BOLD); // system look
            case 4:  asset = "fonts/tajawal_regular.ttf";     break;
            case 5:  asset = "fonts/almarai_regular.ttf";     break;
            case 6:  asset = "fonts/inter_semibold.ttf";      break;
            case 7:  asset = "fonts/poppins_medium.ttf";      break;
            case 8:  asset = "fonts/opensans_semibold.ttf";   break;
            case 9:  asset = "fonts/lato_bold.ttf";           break;
            default: return Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }
        try {
            return Typeface.createFromAsset(context.getAssets(), asset);
        } catch (Exception e) {
            return Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }
    }

    /** Typeface for the popup glyph cells; same loader as the keys. */
    private Typeface popupTypefaceFor(int fontIndex) {
        // The constructor and reloadAppearanceFromPrefs call it with the key font index, so the
        // popup grid always matches the key labels.
        return loadKeyTypeface(getContext(), fontIndex);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets content drawn outside this view's bounds, such as the fallback rising word in
        // onDraw, show instead of being clipped by ancestors.
        disableParentClipping();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes every pending hold, repeat and cursor runnable so none of them runs against a
        // detached view.
        handler.removeCallbacksAndMessages(null);
        dismissFlyingPopup();
        dismissResizePreviewPopup();
        super.onDetachedFromWindow();
    }

    /** Turns off child and padding clipping on every ancestor ViewGroup. */
    private void disableParentClipping() {
        ViewGroup group;
        // Walks up through every ViewGroup ancestor; the loop ends at the first parent that is not
        // a ViewGroup.
        for (ViewParent parent = getParent(); parent instanceof ViewGroup; parent = group.getParent()) {
            group = (ViewGroup) parent;
            group.setClipChildren(false);
            group.setClipToPadding(false);
        }
    }

    /**
     * Hides the word overlay and also drops any open long-press popup and key preview. It leaves
     * the flying-word fields alone, and they expire on their own.
     */
    public void dismissFlyingPopup() {
        isLongPressPopupVisible = false;
        longPressAwaitingTap = false;
        activePreviewKey = null;
        // Dismiss failures are logged instead of thrown, so callers can use this during teardown.
        PopupWindow popup = topOverlayPopup;
        if (popup != null) {
            try {
                if (popup.isShowing()) {
                    topOverlayPopup.dismiss();
                }
            } catch (Exception e) {
                AppLogger.log("BlackBerryKeyboardView", "dismissFlyingPopup()", e);
            }
        }
    }

    /**
     * Re-reads every appearance preference and applies them in dependency order: fonts, language,
     * theme colours, the Return colour, remeasure, key bounds, and finally a key rebuild.
     */
    public void reloadAppearanceFromPrefs() {
        keyboardScale = prefs.getKeyboardScale();
        keyFontScale = prefs.getKeyFontScale();
        suggestionBarScale = prefs.getSuggestionBarScale();
        // Each text level adds 8%: level 0 gives 1.0 and level 2 gives 1.16.
        sugTextScale = prefs.getSuggestionTextLevel() * 0.08f + 1f;
        themeMode = prefs.getThemeMode();
        keyboardStyle = prefs.getKeyboardStyle();
        mainTextPaint.setTypeface(loadKeyTypeface(getContext(), prefs.getKeyFont()));
        sugTextPaint.setTypeface(mainTextPaint.getTypeface());
        popupTextPaint.setTypeface(popupTypefaceFor(prefs.getKeyFont()));
        // Runs before the rebuild so the rows are built for an enabled language.
        applyLanguageMode();
        applyThemeColors();
        // Must follow applyThemeColors, which resets the enterArrowPaint colour that a custom
        // Return colour overrides.
        applyEnterColor();
        // The height depends on keyboardScale and suggestionBarScale, so the view must be
        // remeasured.
        requestLayout();
        // Has no effect before the first layout, while the width is still 0; onSizeChanged lays
        // out the keys at that point.
        computeKeyBounds(getWidth());
        rebuildKeys();
    }

    /** A non-zero Return colour pref overrides the theme; the arrow contrasts with it. */
    private void applyEnterColor() {
        // A stored value of 0 means no custom colour, and then the theme's special-key fill and
        // arrow colour apply.
        int enterColor = prefs.getEnterColor();
        enterCustom = enterColor != 0;
        if (enterCustom) {
            enterFillPaint.setColor(enterColor);
            // The arrow is dark on a light fill and white otherwise, using the light-colour test
            // from KeyStylePreviewView.
            enterArrowPaint.setColor(KeyStylePreviewView.isLightColor(enterColor) ? Color.parseColor("#0B1B3A") : Color.WHITE);
        }
    }

    /** Shifts the first letter of a sentence when auto-capitalization applies to the current layout. */
    public void updateAutoCapitalization(boolean shouldCapitalize) {
        // Only Latin layouts outside the symbol page are affected, and never while caps lock is
        // on, so a held caps lock is not undone.
        if (!isArabic && !isHindi && !isUrdu && !isBangla && !isSymbols && !isCapsLock && prefs.isAutoCapitalizeSentences()) {
            // Rebuilds only on an actual change, since key labels depend on shift.
            if (shouldCapitalize != isShift) {
                isShift = shouldCapitalize;
                rebuildKeys();
            }
        }
    }

    public void setSuggestions(List<String> suggestions) {
        setSuggestions(suggestions, false);
    }

    public void setSuggestions(List<String> suggestions, boolean showAltIcon) {
        setSuggestions(suggestions, showAltIcon ? 1 : 0);
    }

    /**
     * Always stores exactly three entries. Missing or null input becomes empty strings, and extra
     * entries are dropped; for example ["hi"] becomes ["hi", "", ""].
     */
    public void setSuggestions(List<String> suggestions, int middleIconType) {
        List<String> padded = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            padded.add(suggestions != null && i < suggestions.size() ? suggestions.get(i) : "");
        }
        this.suggestions = padded;
        // The icon type only changes how slot 1 is drawn in onDraw.
        this.middleIconType = middleIconType;
        invalidate();
    }

    /**
     * False for an out-of-range slot, a null word or an empty word; the result decides whether the
     * swipe sound plays.
     */
    private boolean hasSuggestionInSlot(int slot) {
        boolean hasWord = false;
        if (slot >= 0 && slot < suggestions.size()) {
            String word = suggestions.get(slot);
            if (word != null && !word.isEmpty()) {
                hasWord = true;
            }
        }
        return hasWord;
    }

    /** Starts the swipe-up animation of a suggestion word in a popup above the keyboard. */
    private void launchWordOutsideKeyboard(int animatingSlotIndex) {
        // With the animation preference off nothing is drawn, but callers still report the slot to
        // the listener.
        if (!prefs.isSwipeUpAnimationEnabled()) return;
        if (animatingSlotIndex >= 0 && animatingSlotIndex < suggestions.size()) {
            String word = suggestions.get(animatingSlotIndex);
            if (word != null && !word.isEmpty()) {
                // Applied again here so the fallback word, drawn above this view's top edge, is
                // not clipped.
                disableParentClipping();
                flyingWordText = word;
                // The word starts over the centre of its slot cell, and that slot's text fades
                // back in while the word flies.
                flyingWordCenterX = suggestionRects[animatingSlotIndex].centerX();
                flyingStartTime = SystemClock.uptimeMillis();
                this.animatingSlotIndex = animatingSlotIndex;
                try {
                    // The overlay is 135 dp tall and at least as wide as the screen, so the word
                    // can rise well above the keyboard.
                    int overlayHeight = (int) (density * 135f);
                    int overlayWidth = Math.max(getWidth(), getResources().getDisplayMetrics().widthPixels);
                    // The overlay view and popup are created once and reused; later launches only
                    // resize the popup.
                    if (topOverlayView == null) {
                        topOverlayView = new TopOverlayCanvasView(getContext());
                    }
                    if (topOverlayPopup == null) {
                        topOverlayPopup = new PopupWindow(topOverlayView, overlayWidth, overlayHeight, false);
                        // Neither touchable nor focusable, so it never takes input away from the
                        // field or the keyboard.
                        topOverlayPopup.setTouchable(false);
                        topOverlayPopup.setFocusable(false);
                        topOverlayPopup.setClippingEnabled(false);
                        topOverlayPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    } else {
                        topOverlayPopup.setWidth(overlayWidth);
                        topOverlayPopup.setHeight(overlayHeight);
                    }
                    // Placed only when not already showing and only while the view is attached. If
                    // it is not showing, onDraw draws the word itself.
                    if (!topOverlayPopup.isShowing() && getWindowToken() != null) {
                        int[] location = new int[2];
                        getLocationInWindow(location);
                        overlayOffsetX = location[0];
                        // Puts the popup's bottom level with the bottom of the suggestion bar. For
                        // example, a view top of 1,500 px, a 91 px bar and a 405 px overlay give y
                        // = 1,500 + 91 − 405 = 1,186.
                        int y = location[1] + (int) getSuggestionBarHeight() - overlayHeight;
                        topOverlayPopup.showAtLocation(this, Gravity.NO_GRAVITY, 0, y);
                    }
                    // Failures are logged; the popup then is not showing, so onDraw's fallback
                    // draws the word inside this view.
                    topOverlayView.invalidate();
                } catch (Exception e) {
                    AppLogger.log("BlackBerryKeyboardView", "launchWordOutsideKeyboard()", e);
                }
                // Starts the frame loop; onDraw keeps requesting frames until the word expires.
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Sets every themed paint in one pass. Popup cards always reuse the key fill so they match the
     * keys.
     */
    private void applyThemeColors() {
        int themeMode = this.themeMode;
        if (themeMode == 1) {
            bgShellPaint.setColor(Color.parseColor("#EAEEF3"));
            sugBarPaint.setColor(Color.parseColor("#F5F7FA"));
            sugCenterHighlightPaint.setColor(Color.parseColor("#E8EEF5"));
            sugFlashPaint.setColor(Color.parseColor("#DBEAFE"));
            keyBgPaint.setColor(Color.parseColor("#FFFFFF"));
            keyShadowPaint.setColor(Color.parseColor("#C5CDD8"));
            keySpecialBgPaint.setColor(Color.parseColor("#DCE2EA"));
            keyPressedPaint.setColor(Color.parseColor("#CBD5E1"));
            fretLinePaint.setColor(Color.parseColor("#D5DCE6"));
            keyDividerPaint.setColor(Color.parseColor("#DCE2EA"));
            mainTextPaint.setColor(Color.parseColor("#1E293B"));
            subTextPaint.setColor(Color.parseColor("#64748B"));
            sugTextPaint.setColor(Color.parseColor("#334155"));
            sugPrimaryTextPaint.setColor(Color.parseColor("#0F172A"));
            flyingWordPaint.setColor(Color.parseColor("#0F172A"));
            flyingBadgeBgPaint.setColor(Color.parseColor("#FFFFFF"));
            flyingBadgeBorderPaint.setColor(Color.parseColor("#2563EB"));
            popupCardBgPaint.setColor(keyBgPaint.getColor());
            popupCardBorderPaint.setColor(Color.parseColor("#94A3B8"));
            popupTextPaint.setColor(Color.parseColor("#0F172A"));
            popupEdgePaint.setColor(Color.parseColor("#C5CDD8"));
            iconStrokePaint.setColor(Color.parseColor("#334155"));
            enterArrowPaint.setColor(Color.parseColor("#1E293B"));
        } else if (themeMode == 2) {
            bgShellPaint.setColor(Color.parseColor("#0B1120"));
            sugBarPaint.setColor(Color.parseColor("#111827"));
            sugCenterHighlightPaint.setColor(Color.parseColor("#1E293B"));
            sugFlashPaint.setColor(Color.parseColor("#1E3A8A"));
            keyBgPaint.setColor(Color.parseColor("#1E293B"));
            keyShadowPaint.setColor(Color.parseColor("#090D16"));
            keySpecialBgPaint.setColor(Color.parseColor("#151F32"));
            keyPressedPaint.setColor(Color.parseColor("#334155"));
            fretLinePaint.setColor(Color.parseColor("#26334D"));
            keyDividerPaint.setColor(Color.parseColor("#172236"));
            mainTextPaint.setColor(Color.parseColor("#F8FAFC"));
            subTextPaint.setColor(Color.parseColor("#94A3B8"));
            sugTextPaint.setColor(Color.parseColor("#E2E8F0"));
            sugPrimaryTextPaint.setColor(Color.WHITE);
            flyingWordPaint.setColor(Color.WHITE);
            flyingBadgeBgPaint.setColor(Color.parseColor("#1E293B"));
            flyingBadgeBorderPaint.setColor(Color.parseColor("#38BDF8"));
            popupCardBgPaint.setColor(keyBgPaint.getColor());
            popupCardBorderPaint.setColor(Color.parseColor("#475569"));
            popupTextPaint.setColor(Color.WHITE);
            popupEdgePaint.setColor(Color.parseColor("#334155"));
            iconStrokePaint.setColor(Color.parseColor("#E2E8F0"));
            enterArrowPaint.setColor(Color.WHITE);
        } else if (themeMode == 3) {
            bgShellPaint.setColor(Color.parseColor("#0A1511"));
            sugBarPaint.setColor(Color.parseColor("#0F1D17"));
            sugCenterHighlightPaint.setColor(Color.parseColor("#17291F"));
            sugFlashPaint.setColor(Color.parseColor("#14532D"));
            keyBgPaint.setColor(Color.parseColor("#1B3126"));
            keyShadowPaint.setColor(Color.parseColor("#07100C"));
            keySpecialBgPaint.setColor(Color.parseColor("#12231B"));
            keyPressedPaint.setColor(Color.parseColor("#2A4A39"));
            fretLinePaint.setColor(Color.parseColor("#264034"));
            keyDividerPaint.setColor(Color.parseColor("#16281F"));
            mainTextPaint.setColor(Color.parseColor("#F0FDF4"));
            subTextPaint.setColor(Color.parseColor("#86A896"));
            sugTextPaint.setColor(Color.parseColor("#DCFCE7"));
            sugPrimaryTextPaint.setColor(Color.WHITE);
            flyingWordPaint.setColor(Color.WHITE);
            flyingBadgeBgPaint.setColor(Color.parseColor("#1B3126"));
            flyingBadgeBorderPaint.setColor(Color.parseColor("#34D399"));
            popupCardBgPaint.setColor(keyBgPaint.getColor());
            popupCardBorderPaint.setColor(Color.parseColor("#3F6B52"));
            popupTextPaint.setColor(Color.WHITE);
            popupEdgePaint.setColor(Color.parseColor("#2A4A39"));
            iconStrokePaint.setColor(Color.parseColor("#DCFCE7"));
            enterArrowPaint.setColor(Color.WHITE);
        } else {
            bgShellPaint.setColor(Color.parseColor("#111111"));
            sugBarPaint.setColor(Color.parseColor("#171717"));
            sugCenterHighlightPaint.setColor(Color.parseColor("#20232A"));
            sugFlashPaint.setColor(Color.parseColor("#2E2E2E"));
            keyBgPaint.setColor(Color.parseColor("#262626"));
            keyShadowPaint.setColor(Color.parseColor("#090909"));
            keySpecialBgPaint.setColor(Color.parseColor("#181818"));
            keyPressedPaint.setColor(Color.parseColor("#3A3A3A"));
            fretLinePaint.setColor(Color.parseColor("#3B3B3B"));
            keyDividerPaint.setColor(Color.parseColor("#363636"));
            mainTextPaint.setColor(Color.WHITE);
            subTextPaint.setColor(Color.parseColor("#9CA3AF"));
            sugTextPaint.setColor(Color.parseColor("#E5E7EB"));
            sugPrimaryTextPaint.setColor(Color.WHITE);
            flyingWordPaint.setColor(Color.WHITE);
            flyingBadgeBgPaint.setColor(Color.parseColor("#222631"));
            flyingBadgeBorderPaint.setColor(Color.parseColor("#10B981"));
            popupCardBgPaint.setColor(keyBgPaint.getColor());
            popupCardBorderPaint.setColor(Color.parseColor("#525B6C"));
            popupTextPaint.setColor(Color.WHITE);
            popupEdgePaint.setColor(Color.parseColor("#3A3A3A"));
            iconStrokePaint.setColor(Color.parseColor("#E5E7EB"));
            enterArrowPaint.setColor(Color.WHITE);
        }
    }

    // ── API ───────────────────────────────────────────────────────────────────

    public int getShellColor()          { return bgShellPaint.getColor(); }

    /**
     * Normal key rows are 52 dp and the bottom row 50 dp, both multiplied by keyboardScale.
     */
    private float getKeyRowHeight()     { return keyRowHeightForScale(keyboardScale); }

    private float getBottomRowHeight() { return bottomRowHeightForScale(keyboardScale); }
    /**
     * Counts the rows other than the bottom row, but never fewer than three, so the measured
     * height does not shrink for short layouts.
     */
    private int keyRowCount() {
        return Math.max(3, rows.size() - 1);
    }
    /**
     * Total height without the bottom safe padding. At density 3, scale 1 and bar scale 0.85 it is
     * 91.8 + 3 × 156 + 150 = 709.8 px; a number row adds another 156 px.
     */
    private float contentHeightForScale(float scale) {
        return getSuggestionBarHeight()
                + keyRowHeightForScale(scale) * keyRowCount()
                + bottomRowHeightForScale(scale)
                + extraBottomRowGapPx();
    }

    /**
     * Vibrates for the preferred length, or uses the view's haptic constant when no vibrator or no
     * length is available.
     */
    private void vibrateTap(boolean longPress) {
        // With vibration turned off in preferences nothing is felt, not even the haptic fallback.
        if (!prefs.isVibrationEnabled()) return;
        int durationMs = prefs.getVibrationMs();
        if (durationMs > 0) {
            try {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // Holds get 1.5× the tap length, capped at 60 ms: 30 ms becomes 45 ms and 50
                    // ms becomes 60 ms.
                    int duration = longPress ? Math.min(60, durationMs * 3 / 2) : durationMs;
                    // VibrationEffect exists from Android O; older releases take the plain
                    // duration.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(duration);
                    }
                    // Returns so that the haptic fallback only runs when vibrating was impossible
                    // or the length was zero.
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        // Fallback for a zero length, a missing vibrator or a failed vibrate call.
        performHapticFeedback(longPress ? HapticFeedbackConstants.LONG_PRESS : HapticFeedbackConstants.KEYBOARD_PRESS);
    }

    public int getSuggestionBarColor() {
        return sugBarPaint.getColor();
    }

    /** Renders one key-style bitmap using the active keyboard palette. */
    public Bitmap renderKeyChipBitmap(int widthPx, int heightPx) {
        // Sizes below one pixel are raised to one, because a zero-sized bitmap cannot be created.
        Bitmap bm = Bitmap.createBitmap(Math.max(1, widthPx), Math.max(1, heightPx), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        KeyDef sampleKey = new KeyDef("a");
        sampleKey.rect.set(0, 0, widthPx, heightPx);
        // Draws with the current keyboardStyle and split gaps, so the result matches what the
        // keyboard shows now.
        drawStyledKeyCell(c, sampleKey, keyBgPaint);
        return bm;
    }

    public int getKeySpecialBgColor()   { return keySpecialBgPaint.getColor(); }

    public int getKeyShadowColor()      { return keyShadowPaint.getColor(); }

    public int getKeyBgColor()          { return keyBgPaint.getColor(); }

    public int getKeyPressedColor()     { return keyPressedPaint.getColor(); }

    public int getKeyDividerColor()     { return keyDividerPaint.getColor(); }

    public int getKeyOutlineColor()     { return popupCardBorderPaint.getColor(); }

    public int getKeyLabelColor()       { return mainTextPaint.getColor(); }

    public float getSuggestionBarHeightPx() { return getSuggestionBarHeight(); }

    public float getBottomRowHeightPx()     { return getBottomRowHeight(); }

    /** Symmetric inset from each side for the bottom row. */
    public float getBottomRowEdgeInsetPx(int widthPx) {
        // Split mode pads each side by 3% of the width and other modes by 1.5 dp, matching the
        // bottom-row inset in computeKeyBounds.
        return isSplitKeyboardActive(widthPx) ? widthPx * 0.03f : SIDE_MARGIN_DP * density;
    }

    /** Visual width of the symbols key (first key of the bottom row). */
    public float getSymbolsKeyWidthPx(int widthPx) {
        // Builds a throw-away bottom row to repeat computeKeyBounds' bottom-row arithmetic, so the
        // result matches without a layout pass.
        List<KeyDef> bottomRow = buildBottomRow();
        if (bottomRow.isEmpty()) return 0f;
        boolean split = isSplitKeyboardActive(widthPx);
        float totalWeight = 0f;
        for (KeyDef def : bottomRow) {
            totalWeight += bottomRowWeight(def, split);
        }
        float available = widthPx - getBottomRowEdgeInsetPx(widthPx) * 2f;
        // Non-split example at 1,080 px and density 3: the weights total 9.3 and the usable width
        // is 1,071 px, so the key is 1.25 / 9.3 × 1,071 ≈ 144 px. In split mode with a globe or
        // emoji key, the fixed weights total 9.85 over 1,015.2 px, giving about 108 px.
        return totalWeight > 0f ? bottomRowWeight(bottomRow.get(0), split) / totalWeight * available : 0f;
    }

    public void setResizeDragMode(boolean isResizeDragMode) {
        // Setting the same mode again does nothing, so the popup is not shown twice.
        if (this.isResizeDragMode == isResizeDragMode) return;
        this.isResizeDragMode = isResizeDragMode;
        if (isResizeDragMode) {
            showResizePreviewPopup();
        } else {
            dismissResizePreviewPopup();
        }
    }

    /** Applies the previewed scale (clamped to 0.7–1.45), saves it and leaves resize mode. */
    void commitResizePreview(float scale) {
        // Out-of-range values are clamped, so the saved scale always lies between 0.7 and the drag
        // maximum.
        keyboardScale = Math.max(0.7f, Math.min(RESIZE_DRAG_MAX_SCALE, scale));
        prefs.setKeyboardScale(keyboardScale);
        // The field is cleared directly instead of through setResizeDragMode, so the popup is
        // dismissed explicitly on the next line.
        isResizeDragMode = false;
        dismissResizePreviewPopup();
        // Remeasures for the new height and lays out the keys at the current width before
        // redrawing.
        requestLayout();
        computeKeyBounds(getWidth());
        invalidate();
        soundController.playKeyClick();
    }

    private void showResizePreviewPopup() {
        try {
            // At least the screen width, so the overlay covers the whole display width even when
            // this view is narrower.
            int popupWidth = Math.max(getWidth(), getResources().getDisplayMetrics().widthPixels);
            // Tall enough for the keyboard at its largest scale.
            int popupHeight = (int) contentHeightForScale(RESIZE_DRAG_MAX_SCALE);
            if (resizePreviewView == null) {
                resizePreviewView = new ResizePreviewOverlayView(getContext());
            }
            // Resets the overlay's drag state and starts the preview at the current scale before
            // its rectangles are computed.
            resizePreviewView.totalPreviewHeightPx = popupHeight;
            resizePreviewView.previewScale = keyboardScale;
            resizePreviewView.resizeStartScale = keyboardScale;
            resizePreviewView.isResizingDrag = false;
            resizePreviewView.resizeDoneButtonPressed = false;
            resizePreviewView.resizeResetButtonPressed = false;
            resizePreviewView.computeOverlayRects(popupWidth, keyboardScale);
            if (resizePreviewPopup == null) {
                // Touchable so that the overlay, not this view, receives drags and button taps;
                // created once and resized on later calls.
                resizePreviewPopup = new PopupWindow(resizePreviewView, popupWidth, popupHeight, false);
                resizePreviewPopup.setTouchable(true);
                resizePreviewPopup.setFocusable(false);
                resizePreviewPopup.setClippingEnabled(false);
                resizePreviewPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } else {
                resizePreviewPopup.setWidth(popupWidth);
                resizePreviewPopup.setHeight(popupHeight);
            }
            if (!resizePreviewPopup.isShowing() && getWindowToken() != null) {
                int[] location = new int[2];
                getLocationInWindow(location);
                // Aligns the popup's bottom with this view's bottom, so the preview grows upward
                // from the real keyboard.
                int y = location[1] + getHeight() - popupHeight;
                resizePreviewPopup.showAtLocation(this, Gravity.NO_GRAVITY, 0, y);
            }
            resizePreviewView.invalidate();
        } catch (Exception e) {
            AppLogger.log("BlackBerryKeyboardView", "showResizePreviewPopup()", e);
        }
    }

    private void dismissResizePreviewPopup() {
        if (resizePreviewPopup != null) {
            try {
                if (resizePreviewPopup.isShowing()) resizePreviewPopup.dismiss();
            } catch (Exception e) {
                AppLogger.log("BlackBerryKeyboardView", "dismissResizePreviewPopup()", e);
            }
        }
    }

    public void setToolbarIdleMode(boolean toolbarIdleMode) {
        // Redraws only on an actual change.
        if (this.toolbarIdleMode == toolbarIdleMode) return;
        this.toolbarIdleMode = toolbarIdleMode;
        invalidate();
    }

    public void resetShiftState() {
        // Does nothing when neither shift nor caps lock is on, which avoids a rebuild.
        if (!isShift && !isCapsLock) return;
        isShift = false;
        isCapsLock = false;
        rebuildKeys();
    }

  /**
   * Copies the key's alternatives into the popup options, sizes one cell per option and places the
   * card above the key, then resets the highlight and slide state.
   */
  private void openLongPressPopupForKey(KeyDef key) {
    if (key == null || key.alts == null || key.alts.isEmpty()) {
      return;
    }
    // Copied because the emoji suggestion may be inserted, and key.alts may be a fixed-size list.
    longPressOptions = new ArrayList<>(key.alts);
    longPressFromEmojiHost = isEmojiHost(key);
    // A host key other than the emoji key gets the pending emoji suggestion as its first option.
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
    // Each cell is between 38 and 48 dp wide, shrinking to fit the view width minus 20 dp. At
    // 1,080 px and density 3 with three options, 1,020 / 3 = 340 px is capped to 144 px.
    float cellW = Math.max(minCell, Math.min(maxCell, maxW / count));
    float cellH = 44f * density;
    float pad = 4f * density;
    // With three 144 px cells and 12 px padding on each side, the card is 12 × 2 + 432 = 456 px
    // wide.
    float popupW = pad * 2 + cellW * count;
    float popupH = pad * 2 + cellH;
    float popupLeft = key.rect.centerX() - popupW / 2f;
    // Centred over the key, then pushed inward to stay at least 6 dp from either edge.
    if (popupLeft < 6f * density) popupLeft = 6f * density;
    if (popupLeft + popupW > getWidth() - 6f * density) {
      popupLeft = getWidth() - 6f * density - popupW;
    }
    // Sits 4 dp above the key but never closer than 2 dp to the view top; in that case it may
    // cover part of the key.
    float t = key.rect.top - popupH - 4f * density;
    if (t < 2f * density) t = 2f * density;
    RectF pr = longPressPopupBoxRect;
    pr.set(popupLeft, t, popupLeft + popupW, t + popupH);
    for (int i = 0; i < count; i++) {
      float x = popupLeft + pad + i * cellW;
      float y = t + pad;
      // New cell rectangles are added on each open, so the list matches the current option count.
      RectF cell = new RectF(x, y, x + cellW, y + cellH);
      longPressCellRects.add(cell);
    }
    longPressCellW = cellW;
    longPressHighlightedIndex = 0;
    longPressBaseIndex = 0;
    // Slides are measured from the touch-down x, not from where the finger is when the popup
    // opens.
    longPressDragBaseX = startX;
    invalidate();
  }

  /**
   * Maps an x position to a cell. Points left of the first cell pick 0 and points right of the
   * last cell pick the last; -1 is returned only when no cells exist.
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
    // Setting the current mode again does nothing.
    if (isNumericFieldMode == numeric) {
      return;
    }
    isNumericFieldMode = numeric;
    if (numeric) {
      // Entering a numeric field clears the strip and any emoji suggestion; leaving the field does
      // not restore them.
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
    // Shown when the general preference is on, or in password fields when the password-only
    // preference is on.
    return prefs.isNumberRowEnabled() || (passwordFieldMode && prefs.isNumberRowForPasswords());
  }

  private List<KeyDef> buildNumberRow() {
    // Arabic-Indic digits are used only for Arabic with that preference on, and never in password
    // fields.
    boolean useArabic = isArabic
        && prefs.isArabicIndicDigits()
        && !passwordFieldMode;
    String digits = useArabic ? "١٢٣٤٥٦٧٨٩٠" : "1234567890";
    List<KeyDef> row = new ArrayList<>();
    for (int i = 0; i < 10; i++) {
      String d = String.valueOf(digits.charAt(i));
      row.add(new KeyDef(d));
    }
    return row;
  }

  /**
   * Rebuilds the rows from current state, then lays them out and redraws. The first match wins:
   * numeric field, symbol page, Arabic, Bangla with layout 1, Hindi, Urdu, French with AZERTY,
   * otherwise the Latin QWERTY rows. Bangla with any other layout setting also gets QWERTY.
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
      // The symbol page already has a digit row, so the number row is not added there.
      if (isNumberRowActive() && !isSymbols) {
        rows.add(0, buildNumberRow());
      }
      // Outside numeric mode the bottom row is always last; layout and measurement both rely on
      // that position.
      rows.add(buildBottomRow());
    }
    // Only a changed row count needs a remeasure, since the same count keeps the same height.
    if (rows.size() != lastRowCount) {
      lastRowCount = rows.size();
      requestLayout();
    }
    // Sets the new keys' rectangles at once, so touches right after the rebuild hit the right keys
    // before the next layout.
    computeKeyBounds(getWidth());
    invalidate();
  }

  /**
   * Four rows of four keys with no separate bottom row. Enter and backspace sit inside the grid,
   * and the fourth row gets the bottom-row height.
   */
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

  /**
   * Three rows of eleven keys, the third ending in a wider backspace; this layout has no shift
   * key.
   */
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
    // Caps lock counts as shifted, so labels stay uppercase while it is on.
    boolean upper = isShift || isCapsLock;
    return upper ? s.toUpperCase(Locale.ROOT) : s.toLowerCase(Locale.ROOT);
  }

  /**
   * Builds a Latin letter's long-press list. Unshifted English gives just the uppercase letter,
   * such as "E". Shifted English keeps the non-letter alternatives not on the symbol page, so
   * shifted E gives ["3"]. French lowercase e gives "3", then é, è, ê, ë from FRENCH_ALTS, then
   * "E". Shifted Spanish a gives only "Á".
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
      // Drops alternatives already found on the symbol page.
      if (a.length() == 1 && SYMBOL_PAGE_CHARS.indexOf(a.charAt(0)) >= 0) {
        continue;
      }
      // Drops the built-in accented letters; accents come only from the language tables.
      if (a.length() > 0 && Character.isLetter(a.charAt(0))) {
        continue;
      }
      alts.add(a);
    }
    if (diacritics) {
      String extra = (isFr ? FRENCH_ALTS : SPANISH_ALTS).get(base.toLowerCase(Locale.ROOT));
      if (extra != null) {
        // The whole comma-separated string is uppercased before splitting, so shifted French e
        // offers uppercase accented forms.
        String toAdd = upper ? extra.toUpperCase(Locale.ROOT) : extra;
        for (String p : toAdd.split(",")) {
          alts.add(p);
        }
      }
    }
    // A shifted key already types uppercase, so the uppercase form is not offered again.
    if (upper) {
      return alts;
    }
    alts.add(base.toUpperCase(Locale.ROOT));
    return alts;
  }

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
      // The prefix only changes what is drawn; handleKeyTap still types key.main unchanged.
      return "\u25CC" + s;
    }
    return s;
  }

  /**
   * Returns a fixed-size list view; openLongPressPopupForKey copies it before adding anything.
   */
  private static List<String> hi(String... items) {
    return Arrays.asList(items);
  }

  /**
   * Builds three rows whose characters switch to a second set while shifted. The first and second
   * rows have eleven keys each, and the third row has eight characters between shift and
   * backspace.
   */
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

    // Extra long-press forms per character, appended after any digit alternatives.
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

    List<KeyDef> row1 = new ArrayList<>();
    for (int i = 0; i < qRow.length; i++) {
      List<String> alts = new ArrayList<>();
      // The first row has eleven keys but only ten digits, so the last key gets no digit
      // alternatives.
      if (i < 10) {
        alts.add(numLabels[i]);
        alts.add(deva[i]);
      }
      // Digits come first, so a long-press highlights the Latin digit, followed by the native
      // digit and any extra forms.
      if (longPress.get(qRow[i]) != null) {
        alts.addAll(longPress.get(qRow[i]));
      }
      row1.add(new KeyDef(qRow[i], "", alts));
    }
    List<KeyDef> row2 = new ArrayList<>();
    for (String r : mRow) {
      List<String> a = longPress.get(r);
      row2.add(new KeyDef(r, "", a == null ? Collections.emptyList() : a));
    }
    List<KeyDef> row3 = new ArrayList<>();
    row3.add(new KeyDef("⬆", "", Collections.emptyList(), KeyType.SHIFT, 1.35f));
    for (String z : zRow) {
      List<String> a = longPress.get(z);
      row3.add(new KeyDef(z, "", a == null ? Collections.emptyList() : a));
    }
    row3.add(new KeyDef("⌫", "", Collections.emptyList(), KeyType.BACKSPACE, 1.35f));
    return Arrays.asList(row1, row2, row3);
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
    String[] urduDigits = { "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹", "۰" };

    // Extra long-press forms per letter. A letter missing from the map gets none, or only the
    // digits in the top row.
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

    // The first row may have at most ten keys, since each index also reads the ten-entry digit
    // arrays.
    List<KeyDef> row1 = new ArrayList<>();
    for (int i = 0; i < qRow.length; i++) {
      List<String> alts = new ArrayList<>();
      alts.add(numLabels[i]);
      alts.add(urduDigits[i]);
      if (longPress.get(qRow[i]) != null) {
        alts.addAll(longPress.get(qRow[i]));
      }
      row1.add(new KeyDef(qRow[i], "", alts));
    }

    List<KeyDef> row2 = new ArrayList<>();
    for (String r : mRow) {
      List<String> a = longPress.get(r);
      row2.add(new KeyDef(r, "", a == null ? Collections.emptyList() : a));
    }

    List<KeyDef> row3 = new ArrayList<>();
    row3.add(new KeyDef("⬆", "", Collections.emptyList(), KeyType.SHIFT, 1.35f));
    for (String z : zRow) {
      List<String> a = longPress.get(z);
      row3.add(new KeyDef(z, "", a == null ? Collections.emptyList() : a));
    }
    row3.add(new KeyDef("⌫", "", Collections.emptyList(), KeyType.BACKSPACE, 1.35f));

    return Arrays.asList(row1, row2, row3);
  }

    private List<List<KeyDef>> buildEnglishQwertyRows() {
        // Spanish adds a tenth key to the second row, which also turns off the staggered indent
        // reserved for nine-key rows.
        boolean hasSpanish = "es".equals(currentLangCode);

        // Labels come from getTypedEnglishChar, so the drawn label is exactly the text a tap
        // types.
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
            // Copied because a list from Arrays.asList is fixed-size and would reject add.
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
        // Each first-row letter gets the digit at its position as its source alternative, which
        // latinAlts keeps for French.
        for (int i = 0; i < 10; i++) {
            String main = String.valueOf("AZERTYUIOP".charAt(i));
            row1.add(new KeyDef(getTypedEnglishChar(main), "", latinAlts(main, Collections.singletonList(String.valueOf("1234567890".charAt(i))))));
        }

        List<KeyDef> row2 = new ArrayList<>();
        for (char ch : "QSDFGHJKLM".toCharArray()) {
            String main = String.valueOf(ch);
            row2.add(new KeyDef(getTypedEnglishChar(main), "", latinAlts(main, Collections.<String>emptyList())));
        }

        List<KeyDef> row3 = new ArrayList<>();
        // Shift and backspace are 1.2 wide in this layout instead of 1.35.
        row3.add(new KeyDef("\u2B06", "", Collections.emptyList(), KeyType.SHIFT, 1.2f));
        for (char ch : "WXCVBN".toCharArray()) {
            String main = String.valueOf(ch);
            row3.add(new KeyDef(getTypedEnglishChar(main), "", latinAlts(main, Collections.<String>emptyList())));
        }
        // Its alternatives are used as given, without latinAlts filtering.
        row3.add(new KeyDef("'", "", Arrays.asList("’", "\"")));
        row3.add(new KeyDef("\u232B", "", Collections.emptyList(), KeyType.BACKSPACE, 1.2f));
        return Arrays.asList(row1, row2, row3);
    }

    /**
     * Builds the three symbol rows: digits, then two rows of punctuation whose secondary forms
     * depend on the current and enabled languages.
     */
    private List<List<KeyDef>> buildSymbolsRows() {
        boolean arDisabled = !prefs.getEnabledLanguages().contains("ar");
        boolean hiEnabled = isHindi || prefs.getEnabledLanguages().contains("hi");
        boolean urEnabled = isUrdu  || prefs.getEnabledLanguages().contains("ur");
        boolean bnEnabled = isBangla || prefs.getEnabledLanguages().contains("bn");

        // Native digits for the sub-labels. The current script's digits come first. For Latin
        // layouts the Arabic-Indic default applies unless Arabic is disabled; then Hindi, Urdu or
        // Bangla digits are used if that language is enabled, and otherwise none.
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
            // Without native digits the row holds plain digit keys with no sub-label and no
            // long-press.
            if (subDigits == null) {
                row1.add(new KeyDef(en));
            } else {
                // Each native digit is a single character, used both as the corner label and as
                // the only alternative.
                String sub = String.valueOf(subDigits[i].charAt(0));
                row1.add(new KeyDef(en, sub, Collections.singletonList(sub)));
            }
        }

        boolean arEnabled = isArabic || prefs.getEnabledLanguages().contains("ar");
        // If Arabic or Urdu is current or merely enabled, the Latin punctuation keys offer their
        // native forms on hold.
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

    /**
     * Spanish punctuation is offered when Spanish is current or merely enabled.
     */
    private boolean spanishOn() {
        return "es".equals(currentLangCode) || prefs.getEnabledLanguages().contains("es");
    }

    /**
     * The current script's currency sign comes first, then three fixed signs, then signs of other
     * enabled languages not already listed. The first entry becomes the corner label, and Bangla's
     * sign is added only while Bangla is current.
     */
    private KeyDef currencyKey(boolean arOn, boolean hiOn, boolean urOn) {
        List<String> alts = new ArrayList<>();
        if (isHindi)  alts.add("\u20B9");
        if (isBangla) alts.add("\u09F3");
        if (isUrdu)   alts.add("\u20A8");
        if (isArabic) alts.add("\uFDFC");
        alts.add("\u20AC");
        alts.add("\u00A3");
        alts.add("\u00A5");
        if (hiOn && !alts.contains("\u20B9")) alts.add("\u20B9");
        if (urOn && !alts.contains("\u20A8")) alts.add("\u20A8");
        if (arOn && !alts.contains("\uFDFC")) alts.add("\uFDFC");
        return new KeyDef("$", alts.get(0), alts);
    }

    /**
     * Builds the question-mark key. RTL scripts get a native main with the Latin form on hold, and
     * a Latin main holds the native form when Arabic or Urdu is enabled. The inverted form is
     * added when Spanish is on.
     */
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
        if (es) alts.add("\u00BF");
        // The corner label shows the first alternative, or nothing when there is none.
        return new KeyDef(main, alts.isEmpty() ? "" : alts.get(0), alts);
    }

    /**
     * Always five keys: the symbol toggle, a language, emoji-host or emoji key, space, the
     * full-stop key and Enter.
     */
    private List<KeyDef> buildBottomRow() {
        // Off the symbol page, the toggle shows the symbols label, with a native question mark for
        // RTL scripts. On the symbol page, its label names the current alphabet to switch back to.
        String symbolsLabel = !isSymbols
                ? (isRtlScript() ? "\u061F123" : "?123")
                : (isArabic ? "أبجد" : isHindi ? "अआइ" : isUrdu ? "ابپ"
                : (isBangla && prefs.getBanglaLayout() == 1) ? "অআই" : "ABC");

        // Space-swipe switching needs at least two enabled languages; the space label then carries
        // direction markers around the language name.
        boolean langSwipeMode = prefs.isSpaceSwipeLangEnabled()
                && prefs.getEnabledLanguages().size() >= 2;
        String langText = languageDisplayName(currentLangCode);
        // With a single enabled language the space bar shows no text.
        if (prefs.getEnabledLanguages().size() < 2) {
            langText = "";
        } else if (langSwipeMode) {
            langText = "\u2039  " + langText + "  \u203A";
        }

        boolean useLangKey = languageKeyShown();

        // The main label only decides what is drawn. handleKeyTap picks the typed glyph itself
        // with the same language test, so both must stay in step.
        String periodMain;
        if (isHindi) periodMain = "\u0964";
        else if (isUrdu) periodMain = "\u06D4";
        else if (isBangla) periodMain = "\u0964";
        else periodMain = ".";

        // Shown only as the corner label; typing it needs the long-press list.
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

        // When the globe key is shown, its single alternative is the emoji string, which makes it
        // an emoji host. When the emoji key is hidden, a comma host key takes the slot; otherwise
        // the slot holds the plain emoji key.
        KeyDef langKey;
        if (useLangKey) {
            langKey = new KeyDef("\uD83C\uDF10", "", Collections.singletonList("\uD83D\uDE00"), KeyType.LANGUAGE, 1.0f);
        } else if (emojiKeyHidden()) {
            langKey = makeEmojiHostKey();
        } else {
            langKey = new KeyDef("\uD83D\uDE00", "", Collections.emptyList(), KeyType.EMOJI, 1.0f);
        }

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
        // The height spec is ignored; the keyboard always asks for its content height plus the
        // bottom safe padding.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int contentPx = (int) contentHeightForScale(keyboardScale);
        // For example, 3 dp at density 3 adds 9 px below the 709 px of content.
        int safePx = Math.round(bottomSafeDp * density);
        setMeasuredDimension(w, contentPx + safePx);
    }

    @Override
    public android.view.WindowInsets onApplyWindowInsets(android.view.WindowInsets insets) {
        try {
            float computed = computeBottomSafeDp(insets);
            // A negative result means unknown, and changes under 0.01 dp are ignored, so a
            // remeasure only follows a real change.
            if (computed >= 0f && Math.abs(computed - bottomSafeDp) > 0.01f) {
                bottomSafeDp = computed;
                requestLayout();
            }
        } catch (Exception e) {
            AppLogger.log("BlackBerryKeyboardView", "onApplyWindowInsets()", e);
        }
        // After the insets are read, the default View handling runs.
        return super.onApplyWindowInsets(insets);
    }

    private float computeBottomSafeDp(android.view.WindowInsets insets) {
        if (insets == null) return -1f;
        // Returns -1 on releases before Q, so the current padding is kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1f;
        float insidePx  = 0f;
        float outsidePx = 0f;
        // From Android R the typed inset API is used; Q reads the older gesture and stable insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            android.graphics.Insets gestures = insets.getInsets(android.view.WindowInsets.Type.systemGestures());
            android.graphics.Insets nav      = insets.getInsets(android.view.WindowInsets.Type.navigationBars());
            insidePx  = gestures.bottom;
            outsidePx = nav.bottom;
        } else {

            @SuppressWarnings("deprecation")
            android.graphics.Insets gesture = insets.getSystemGestureInsets();
            @SuppressWarnings("deprecation")
            int stableBottom = insets.getStableInsetBottom();
            insidePx  = gesture.bottom;
            outsidePx = stableBottom;
        }
        // Inset values are in pixels. Only the part of the gesture zone not already covered by
        // the navigation bar counts. For example, gestures 63 px, nav 0 px at density 2.625 gives
        // 24 dp, and 24 × 0.35 = 8.4 is clamped to 8.
        float gestureOutside = Math.max(0f, insidePx - outsidePx) / density;
        // Stored even when zero, so touch handling always sees the current gesture zone.
        gestureInsideDp = gestureOutside;
        // With no gesture zone beyond the navigation bar there is no padding at all, below the
        // usual 5 dp minimum.
        if (gestureOutside <= 0f) return 0f;
        // Padding is 35% of the gesture zone beyond the navigation bar, kept between 5 and 8 dp.
        return Math.max(BOTTOM_SAFE_MIN_DP, Math.min(BOTTOM_SAFE_MAX_DP, gestureOutside * 0.35f));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        computeKeyBounds(w);
    }

    /**
     * Does nothing for a zero or negative width. Rows stack downward from the bottom of the
     * suggestion bar (height barHeight). The last row is treated as the bottom row: it gets its
     * own height and an extra gap above it.
     */
    private void computeKeyBounds(int w) {
        if (w <= 0) return;

        // All positions are in view pixels, and the suggestion bar starts at y 0.
        float barHeight = getSuggestionBarHeight();
        float kRow = getKeyRowHeight();
        float kRowBot = getBottomRowHeight();
        float pad = getBottomRowEdgeInsetPx(w);

        // The menu button is 42 dp wide at the left edge inset; the microphone, when enabled,
        // mirrors it on the right.
        float menuW = 42f * density;
        menuButtonRect.set(pad, 0, pad + menuW, barHeight);

        // Read here, so a changed microphone preference takes effect at the next layout.
        voiceEnabled = prefs.isVoiceButtonEnabled();
        if (voiceEnabled) {
            micButtonRect.set(w - pad - menuW, 0, w - pad, barHeight);
        } else {
            micButtonRect.setEmpty();
        }

        float edgeExtra = menuW + (voiceEnabled ? menuW : 0);
        float suggestAvailW = w - (pad * 2) - edgeExtra;
        // The slots share the rest of the bar in thirds. At 1,080 px and density 3 with the
        // microphone on, 1,080 − 9 − 252 = 819 px gives three 273 px cells starting at 130.5 px.
        float sectionW = suggestAvailW / 3f;
        for (int i = 0; i < 3; i++) {
            suggestionRects[i].set(pad + menuW + (sectionW * i), 0,
                    pad + menuW + (sectionW * (i + 1)), barHeight);
        }

        float yCursor = barHeight;

        // Split mode comes from the preference or, in auto mode, from the screen size, not from
        // the width passed in.
        boolean splitMode = isSplitKeyboardActive(w);
        // Recompute tablet/split gaps on every layout.
        tabletKeyGapX = splitMode ? (2.2f * density) : 0f;
        tabletKeyGapY = splitMode ? (0.8f * density) : 0f;
        // layoutSplitRow adds fresh copies on each layout, so the old ones are dropped first.
        splitDuplicateKeys.clear();

        // ── Split layout ─────────────────────────────────────────────
        // Outer padding, gap between the halves, half width and start of the right half.
        float splitGapX     = splitMode ? w * 0.25f : 0f;
        // At 2,000 px this gives a 500 px middle gap, 60 px edge padding, halves of (2,000 − 500 −
        // 120) / 2 = 690 px, and a right half starting at 60 + 690 + 500 = 1,250 px.
        float splitEdgePadX = splitMode ? w * 0.03f : 0f;
        float splitHalfW    = (w - splitGapX - splitEdgePadX * 2) / 2f;
        float splitRightStartX = splitEdgePadX + splitHalfW + splitGapX;

        for (int r = 0; r < rows.size(); r++) {
            List<KeyDef> row = rows.get(r);
            // The last row gets the bottom-row height, and the extra bottom gap is added before
            // it.
            float yHeight = (r == rows.size() - 1) ? kRowBot : kRow;
            if (r == rows.size() - 1) {
                yCursor += extraBottomRowGapPx();
            }

            // The bottom row is never split; in split mode it spans the width inside the split
            // edge padding.
            if (!splitMode || r == rows.size() - 1) {
                // ── Standard contiguous layout (single-width or bottom row) ──
                // Numeric fields use a wider edge inset.
                float rowEdgePadPx = splitMode ? splitEdgePadX
                        : isNumericFieldMode ? (5f * density) : (SIDE_MARGIN_DP * density);
                float availW = w - rowEdgePadPx * 2f;
                float xCursor = rowEdgePadPx;
                // Only the split bottom row uses the fixed per-type weights.
                boolean slimBottomRow = splitMode && r == rows.size() - 1;
                float totalW = 0f;
                for (KeyDef k : row) {
                    totalW += bottomRowWeight(k, slimBottomRow);
                }
                // A nine-key Latin second row is inset on both sides to stagger it.
                boolean staggeredRow = !splitMode
                        && r == (isNumberRowActive() ? 2 : 1) && !isArabic && !isSymbols && row.size() == 9;
                // Nine weight-1 keys in 1,071 px give an inset of 0.35 × 1,071 / 9.7 ≈ 38.6 px per
                // side, leaving keys about 110.4 px wide, so each inset is 0.35 of a key.
                if (staggeredRow) {
                    float rowInset = ENGLISH_ROW2_INDENT_KEYS * availW / (totalW + 2f * ENGLISH_ROW2_INDENT_KEYS);
                    xCursor += rowInset;
                    availW -= 2f * rowInset;
                }
                for (KeyDef k : row) {
                    // Widths follow weight over total weight, so the keys exactly fill availW.
                    float kW = (bottomRowWeight(k, slimBottomRow) / totalW) * availW;
                    k.rect.set(xCursor, yCursor, xCursor + kW, yCursor + yHeight);
                    xCursor += kW;
                }

            } else {
                // ── Split layout for the rows above the bottom row ──────────────────────────
                // A nine-key Latin second row starts further in and both halves get narrower.
                float leftRowStartX = splitEdgePadX;
                // Both halves get the same width, so the right half is as wide as the left.
                float leftRowW = splitHalfW;
                // Same nine-key Latin second-row test as in the contiguous branch.
                if (r == (isNumberRowActive() ? 2 : 1) && !isArabic && !isSymbols && row.size() == 9) {
                    // Assumes 5.5 weight units per half, so the inset is 0.35 of a key. The right
                    // half keeps its start and gets the same reduced width, so its right edge also
                    // moves in by rowInset.
                    float rowInset = splitHalfW * ENGLISH_ROW2_INDENT_KEYS / 5.5f;
                    leftRowStartX += rowInset;
                    leftRowW -= rowInset;
                }
                // The split row may add duplicate edge keys, which are recorded in
                // splitDuplicateKeys.
                layoutSplitRow(row, yCursor, yHeight,
                        leftRowStartX, leftRowW,
                        splitRightStartX, leftRowW);
            }

            // Rows stack downward with no vertical gap; spacing between keys comes from each
            // style's insets.
            yCursor += yHeight;
        }
    }

    /**
     * Proportional width for a key. On the split bottom row fixed weights per key type are
     * used; elsewhere the key keeps its own weight.
     */
    private static float bottomRowWeight(KeyDef k, boolean slimBottomRow) {
        // Outside the split bottom row, every key keeps its own weight.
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
        // Keys of other types, such as the comma host key, keep their own weight even on the split
        // bottom row.
        return k.weight;
    }

    /** Horizontal gap between touch key cells in split/tablet layout. */
    public float getTabletKeyGapXPx(int viewWidth) {
        // The same gaps computeKeyBounds sets, exposed so other views can match the split layout.
        return isSplitKeyboardActive(viewWidth) ? (2.2f * density) : 0f;
    }

    public float getTabletKeyGapYPx(int viewWidth) {
        return isSplitKeyboardActive(viewWidth) ? (0.8f * density) : 0f;
    }

    private boolean isSplitKeyboardActive(int w) {
        // Mode 1 forces split, 2 forbids it, and any other value decides by the smallest screen
        // width.
        int mode = prefs.getSplitKeyboardMode();
        if (mode == 1) return true;
        if (mode == 2) return false;
        // Auto: enable on tablets (sw >= 600dp).
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** True if the key is a single Latin letter (not Arabic/Persian). */
    private static boolean isLatinDupLetter(KeyDef k) {
        // Letters below the Arabic block, such as Latin ones, qualify; Arabic-script letters do
        // not.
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
        float rowTotalW = 0f;
        // The row is split where the running weight first reaches half the total.
        for (KeyDef k : row) {
            rowTotalW += k.weight;
        }
        float targetW = rowTotalW / 2f;

        float leftTotalW = 0f;
        int splitIndex = row.size();
        for (int i = 0; i < row.size(); i++) {
            leftTotalW += row.get(i).weight;
            // Examples: eleven weight-1 keys split 6 / 5, ten split 5 / 5, and the nine-key Latin
            // second row splits 5 / 4. The Latin third row (shift 1.35, seven letters, backspace
            // 1.35) splits after the fourth letter, at 5.35 / 4.35.
            if (leftTotalW >= targetW) {
                splitIndex = i + 1;
                break;
            }
        }

        // Create left and right halves.
        List<KeyDef> leftSide = new ArrayList<>(row.subList(0, splitIndex));
        // Copies are needed because adding a duplicate through a subList view would write it back
        // into rows.
        List<KeyDef> rightSide = new ArrayList<>(row.subList(splitIndex, row.size()));

        // Weight comparison for balanced halves.
        float leftTotalW2 = 0f;
        for (KeyDef k : leftSide) leftTotalW2 += k.weight;
        float rightTotalW = 0f;
        for (KeyDef k : rightSide) rightTotalW += k.weight;
        // The halves count as balanced when their weights differ by less than 0.01.
        boolean isBalanced = Math.abs(leftTotalW2 - rightTotalW) < 0.01f;

        KeyDef leftEdgeDup = null;
        KeyDef rightEdgeDup = null;

        // Check left side end: duplicate to right if needed (skip if balanced and it ends with a Latin letter).
        if (!leftSide.isEmpty()) {
            KeyDef leftLastKey = leftSide.get(leftSide.size() - 1);
            boolean isLatinLastKey = isLatinDupLetter(leftLastKey);
            // A Latin letter at the inner edge is copied only when the halves are unbalanced;
            // other letters are checked whenever they are in the duplicate set. So the Latin
            // second and third rows copy their fifth key into the right half, and the eleven-key
            // Arabic top row copies its sixth key.
            if (!isBalanced || !isLatinLastKey) {
                if (leftLastKey.type == KeyType.CHAR && SPLIT_GAP_DUPLICATE_LETTERS.contains(leftLastKey.main)) {
                    // A separate KeyDef, so the copy gets its own rectangle while the original
                    // keeps its place in the left half.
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
        // With a copy added, that half's keys become narrower, because widths are shared out again
        // below.
        if (rightEdgeDup != null) leftSide.add(rightEdgeDup);

        // Recalculate weights after duplication.
        leftTotalW2 = 0f;
        // Totals are recomputed so each half's keys, including any copy, fill its width.
        for (KeyDef k : leftSide) leftTotalW2 += k.weight;
        rightTotalW = 0f;
        for (KeyDef k : rightSide) rightTotalW += k.weight;

        // Lay out left half.
        float xCursor = leftStartX;
        for (KeyDef k : leftSide) {
            // A half with no weight gives its keys zero width instead of dividing by zero.
            float kW = leftTotalW2 > 0 ? (k.weight / leftTotalW2) * leftAvailW : 0f;
            k.rect.set(xCursor, y, xCursor + kW, y + rowH);
            // Mark the copy of the right half's first key.
            if (k == rightEdgeDup) {
                // Identity comparison: only the inserted copy is recorded, not another key that
                // merely has the same label.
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

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Runs a tap queued on ACTION_UP only after the released key has been drawn, so the
        // release shows before the tap's work. The field is cleared before posting so the tap runs
        // once.
        if (afterDrawAction != null) {
            Runnable r = afterDrawAction;
            afterDrawAction = null;
            post(r);
        }

        canvas.drawRect(0, 0, getWidth(), getHeight(), bgShellPaint);

        // Main label size: 21 dp for Hindi letters, 22.5 for RTL scripts or symbols, 23 otherwise,
        // multiplied by scaledDensity and the key font scale. At scaledDensity 3 and scale 1.12
        // that is 23 × 3 × 1.12 ≈ 77.3 px.
        float bKeyDp = (isHindi && !isSymbols) ? 21f
                : ((isRtlScript() || isSymbols) ? 22.5f : 23f);
        mainTextPaint.setTextSize(bKeyDp * scaledDensity * keyFontScale);
        // Corner labels grow with the font scale only up to 1.25×.
        subTextPaint.setTextSize(10.5f * scaledDensity * Math.min(1.25f, keyFontScale));

        sugTextPaint.setTextSize(14.5f * scaledDensity * sugTextScale);
        sugPrimaryTextPaint.setTextSize(15.5f * scaledDensity * sugTextScale);

        float sBarH = getSuggestionBarHeight();
        float bbBarTop = 0f;
        float bbBarBottom = bbBarTop + sBarH;
        canvas.drawRect(0, bbBarTop, getWidth(), bbBarBottom, sugBarPaint);

        // The button cell flashes while pressed, until release.
        if (menuButtonPressed) canvas.drawRect(menuButtonRect, sugFlashPaint);
        drawToolbarIcon(canvas, menuButtonRect);
        canvas.drawLine(menuButtonRect.right, bbBarTop + 5f * density, menuButtonRect.right, bbBarBottom - 5f * density, keyDividerPaint);

        // While voice input is listening, the microphone cell stays highlighted even without a
        // press.
        if (voiceEnabled) {
            if (micButtonPressed || voiceListening) canvas.drawRect(micButtonRect, sugFlashPaint);
            drawMicIcon(canvas, micButtonRect);
            canvas.drawLine(micButtonRect.left, bbBarTop + 5f * density, micButtonRect.left, bbBarBottom - 5f * density, keyDividerPaint);
        }

        long now = SystemClock.uptimeMillis();
        // A word counts as flying only within its duration; afterwards the end of this method
        // clears it.
        boolean flying = (flyingWordText != null) && ((now - flyingStartTime) < FLY_OUTSIDE_DURATION_MS);

        for (int i = 0; i < 3; i++) {
            RectF cell = suggestionRects[i];
            // Dividers follow only the first two cells, and are hidden in idle mode.
            if (i < 2 && !toolbarIdleMode) {
                canvas.drawLine(cell.right, bbBarTop + 5f * density, cell.right, bbBarBottom - 5f * density, keyDividerPaint);
            }
            // Idle mode shows empty slots, though taps still reach the listener.
            String rawText = (toolbarIdleMode || i >= suggestions.size()) ? "" : suggestions.get(i);

            // Baseline that centres the text vertically. Ascent is negative, so with ascent −40
            // and descent 10 the baseline is 15 px below the centre.
            float textY = cell.centerY()
                    - (sugTextPaint.descent() + sugTextPaint.ascent()) / 2f;

            if (flying && i == animatingSlotIndex) {
                float progress = (float)(now - flyingStartTime) / FLY_OUTSIDE_DURATION_MS;
                int alpha = sugTextPaint.getAlpha();
                // The slot's own text fades back in from 35% to full over the first 30% of the
                // animation; at progress 0.1 it is at 57%.
                float fade = Math.min(1f, 0.35f + progress * 2.2f);
                sugTextPaint.setAlpha((int)(255 * fade));
                canvas.drawText(ellipsizeWord(rawText, cell.width() - 10f * density, sugTextPaint), cell.centerX(), textY, sugTextPaint);
                sugTextPaint.setAlpha(alpha);
            } else if (i == 1 && middleIconType == 2 && shotThumb != null && !rawText.isEmpty()) {
                drawScreenshotChip(canvas, cell, rawText, sugTextPaint);
            } else if (i == 1 && middleIconType == 4 && !rawText.isEmpty()) {
                drawClipTextChip(canvas, cell, rawText, sugTextPaint);
            } else if (i == 1 && middleIconType == 5 && !rawText.isEmpty()) {
                drawUndoChip(canvas, cell, rawText, sugTextPaint);
            } else if (i == 1 && middleIconType == 3 && !rawText.isEmpty()) {
                drawTextChip(canvas, cell, rawText, sugTextPaint);
            } else if (i == 1 && middleIconType != 0 && !rawText.isEmpty()) {
                float iconSize  = 18f * density;
                float iconGap   = 6f * density;
                // The word is shortened to leave room for an 18 dp icon and a 6 dp gap, and then
                // icon and word are centred together.
                String label = ellipsizeWord(rawText, cell.width() - 14f * density
                        - iconSize - iconGap, sugTextPaint);
                float wordW = sugTextPaint.measureText(label);
                float groupW = iconSize + iconGap + wordW;
                float groupStart = cell.centerX() - groupW / 2f;
                // The icon box takes the cell's full height and starts where the centred group
                // starts.
                drawRectB.set(groupStart, cell.top, groupStart + iconSize, cell.bottom);
                if (middleIconType == 2) {
                    drawImageIcon(canvas, drawRectB);
                } else {
                    drawClipboardMenuIcon(canvas, drawRectB);
                }
                // The shared paint is switched to left alignment for this draw and set back
                // afterwards.
                Paint.Align prev = sugTextPaint.getTextAlign();
                sugTextPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label, groupStart + iconSize + iconGap, textY, sugTextPaint);
                sugTextPaint.setTextAlign(prev);
            } else {
                canvas.drawText(ellipsizeWord(rawText, cell.width() - 10f * density, sugTextPaint), cell.centerX(), textY, sugTextPaint);
            }
        }

        // Line under the suggestion bar that separates it from the keys.
        canvas.drawLine(0, bbBarBottom, getWidth(), bbBarBottom, fretLinePaint);

        for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
            List<KeyDef> rowKeys = rows.get(rowIdx);
            for (KeyDef key : rowKeys) {
                // Only the key pressed last bounces, and only within KEY_BOUNCE_MS.
                boolean popping = (bounceKey == key) && ((now - bounceStartTime) < KEY_BOUNCE_MS);
                int popSave = -1;
                if (popping) {
                    long elapsedMs = now - bounceStartTime;
                    float pop = keyBounceScale(elapsedMs);
                    float lift = keyBounceLiftPx(elapsedMs);
                    popSave = canvas.save();
                    // Lift and scale are applied around the key's centre, and the save point
                    // undoes them after this key.
                    canvas.translate(0f, lift);
                    canvas.scale(pop, pop, key.rect.centerX(), key.rect.centerY());
                }

                // Every key type except CHAR and SPACE uses the special-key fill.
                boolean special = key.type != KeyType.CHAR && key.type != KeyType.SPACE;

                // Fill priority: pressed, then the custom Return colour for Enter, then the
                // special or normal key fill. A drag removes the pressed look.
                Paint bg = (key == visualPressedKey && !isDragging) ? keyPressedPaint :
                        (key.type == KeyType.ENTER && enterCustom) ? enterFillPaint :
                                (special ? keySpecialBgPaint : keyBgPaint);
                drawStyledKeyCell(canvas, key, bg);

                String topRightText = key.sub;
                // Style 9 skips this one corner label string on the keys that have it.
                boolean rialSignHidden = (keyboardStyle == 9 && "\uFDFC".equals(topRightText));
                if (!topRightText.isEmpty() && !rialSignHidden) {
                    float groupLeft, groupTop, groupRight, groupHalfSize;
                    // Style 9 places corner labels in the drawn circle or pill instead of the key
                    // rectangle, using the same 6 dp and 3 dp insets as drawStyledKeyCell.
                    if (keyboardStyle == 9) {
                        float w = key.rect.width(), hh = key.rect.height();
                        float maxFit = (Math.min(w, hh) - 6f * density) / 2f;
                        float cx = key.rect.centerX(), cy = key.rect.centerY();
                        if (w <= hh * 1.10f) {
                            groupHalfSize = maxFit;
                            groupLeft = cx - groupHalfSize;
                            groupTop = cy - groupHalfSize;
                            groupRight = cx + groupHalfSize;
                        } else {
                            groupHalfSize = maxFit;
                            float inset = 3f * density;
                            groupLeft = key.rect.left + inset;
                            groupTop = cy - groupHalfSize;
                            groupRight = key.rect.right - inset;
                        }
                    } else {
                        // Other styles use the visible inset of their shape. The flat default
                        // style gets zeros, so its labels sit in the key's own corner.
                        float[] groupVals = keyVisibleInsetTopRight(key.type);
                        groupLeft = key.rect.left + groupVals[0];
                        groupTop = key.rect.top + groupVals[1];
                        groupRight = key.rect.right - groupVals[0];
                        groupHalfSize = groupVals[2];
                    }
                    // The margin grows with the corner radius, which keeps the label inside
                    // rounded corners.
                    float cornerMargin = density * 1f + groupHalfSize * 0.38f;
                    float ts = subTextPaint.getTextSize();
                    // Numeric-field keys get corner labels 2 sp larger; the size is restored at
                    // the end.
                    if (isNumericFieldMode) {
                        subTextPaint.setTextSize(ts + 2f * scaledDensity);
                    }
                    subTextPaint.getTextBounds(topRightText, 0, topRightText.length(), scratchSubBounds);
                    // In styles 2 and 9, a label wider than 28% of the shape is shrunk (one
                    // particular wide glyph more than others) and moved closer to the corner.
                    if ((keyboardStyle == 2 || keyboardStyle == 9)
                            && scratchSubBounds.width() > (groupRight - groupLeft) * 0.28f) {
                        subTextPaint.setTextSize(subTextPaint.getTextSize() * ("\uFDFC".equals(topRightText) ? 0.62f : 0.75f));
                        subTextPaint.getTextBounds(topRightText, 0, topRightText.length(), scratchSubBounds);
                        cornerMargin = ("\uFDFC".equals(topRightText)
                                ? (groupHalfSize * 0.24f + density * 0.6f)
                                : (groupHalfSize * 0.28f + density * 0.8f));
                    }
                    // Uses the glyph's ink bounds instead of its advance, so the visible right and
                    // top edges sit exactly cornerMargin inside the shape's corner.
                    float tx = groupRight - cornerMargin - scratchSubBounds.right;
                    float ty = groupTop + cornerMargin - scratchSubBounds.top;
                    Paint.Align prevAlign = subTextPaint.getTextAlign();
                    subTextPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(topRightText, tx, ty, subTextPaint);
                    subTextPaint.setTextAlign(prevAlign);
                    subTextPaint.setTextSize(ts);
                }

                // A small dot in the emoji key's corner signals a pending emoji suggestion.
                if (key.type == KeyType.EMOJI && emojiKeySuggestion != null) {
                    float badgeRadius = 2.2f * density;
                    float[] ec = emojiCornerCenter(key.rect, badgeRadius);
                    int prevColor = iconStrokePaint.getColor();
                    Paint.Style prevStyle = iconStrokePaint.getStyle();
                    iconStrokePaint.setColor(subTextPaint.getColor());
                    iconStrokePaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(ec[0], ec[1], badgeRadius, iconStrokePaint);
                    iconStrokePaint.setStyle(prevStyle);
                    iconStrokePaint.setColor(prevColor);
                }

                // Host keys show a small smiley badge, or the suggested emoji itself when there is
                // one.
                if (isEmojiHost(key)) {
                    if (emojiKeySuggestion == null) {
                        drawEmojiBadge(canvas, key.rect);
                    } else {
                        drawCornerEmojiSuggestion(canvas, key.rect, emojiKeySuggestion);
                    }
                }

                if (key.type == KeyType.SPACE) {
                    float subSize = subTextPaint.getTextSize();
                    subTextPaint.setTextAlign(Paint.Align.CENTER);
                    // The space label uses the corner-label paint, centred, at a fixed 11.5 sp.
                    subTextPaint.setTextSize(11.5f * scaledDensity);
                    float textCy = key.rect.centerY() - 1f * density;
                    long slideAge = now - langSlideStart;
                    // During a language slide the old label eases out toward the swipe direction
                    // while the new one comes in from the other side, both clipped to the key.
                    if (langSlideOld != null && slideAge >= 0 && slideAge < LANG_SLIDE_MS) {
                        float elapsed = (float) slideAge / LANG_SLIDE_MS;
                        float r = 1f - elapsed;
                        // Ease-out curve: elapsed 0.5 gives 1 − 0.5³ = 0.875 of the travel.
                        float eOut = 1f - r * r * r;
                        float dist = key.rect.width() * 0.5f;
                        int clipSave = canvas.save();
                        canvas.clipRect(key.rect);
                        int tAlpha = subTextPaint.getAlpha();
                        // The outgoing and incoming alphas always add up to the paint's original
                        // alpha.
                        subTextPaint.setAlpha(Math.round(tAlpha * (1f - eOut)));
                        canvas.drawText(langSlideOld, key.rect.centerX() + langSlideDir * dist * eOut, textCy, subTextPaint);
                        subTextPaint.setAlpha(Math.round(tAlpha * eOut));
                        canvas.drawText(key.main, key.rect.centerX() - langSlideDir * dist * (1f - eOut), textCy, subTextPaint);
                        subTextPaint.setAlpha(tAlpha);
                        canvas.restoreToCount(clipSave);
                        // Keeps requesting frames until the slide time runs out.
                        postInvalidateOnAnimation();
                    } else {
                        // Once the slide is over the old label is dropped, so later draws take the
                        // plain path.
                        langSlideOld = null;
                        canvas.drawText(key.main, key.rect.centerX(), textCy, subTextPaint);
                    }
                    // Space leaves subTextPaint right-aligned, at the size it had, when it finishes.
                    subTextPaint.setTextAlign(Paint.Align.RIGHT);
                    subTextPaint.setTextSize(subSize);
                } else if (key.type == KeyType.ENTER) {
                    // Enter, Shift and the globe key are drawn as icons instead of text.
                    drawLargeEnterIcon(canvas, key.rect);
                } else if (key.type == KeyType.SHIFT) {
                    drawShiftKeyIcon(canvas, key.rect);
                } else if (key.type == KeyType.LANGUAGE) {
                    drawGlobeIcon(canvas, key.rect);
                } else if (key.type == KeyType.EMOJI) {
                    float oldTs = mainTextPaint.getTextSize();
                    String emojiStr = (key.type == KeyType.EMOJI) ? "\uD83D\uDE00" : key.main;
                    // The emoji key shows the pending suggestion in place of its default face.
                    String emojiToDraw = (emojiKeySuggestion != null) ? emojiKeySuggestion : emojiStr;
                    // Emoji are drawn at a fixed 15.5 sp whatever the key font scale.
                    mainTextPaint.setTextSize(15.5f * scaledDensity);
                    float ey = key.rect.centerY() - (mainTextPaint.descent() + mainTextPaint.ascent()) / 2f + 1f * density;
                    canvas.drawText(emojiToDraw, key.rect.centerX(), ey, mainTextPaint);
                    mainTextPaint.setTextSize(oldTs);
                } else {
                    float oldTs = mainTextPaint.getTextSize();
                    // The symbol toggle label is a fixed 15 sp, while backspace uses 90% of the
                    // normal size.
                    if (key.type == KeyType.SYMBOLS) {
                        mainTextPaint.setTextSize(15f * scaledDensity);
                    } else if (key.type == KeyType.BACKSPACE) {
                        mainTextPaint.setTextSize(oldTs * 0.90f);
                    }
                    // Combining marks get the dotted-circle base so they can be seen on their own.
                    String mainDraw = hindiDisplay(key.main);
                    // With the uppercase keycaps preference, only the drawn label changes; the
                    // typed text still follows shift.
                    if (!isArabic && !isHindi && !isUrdu && !isBangla && !isSymbols
                            && key.type == KeyType.CHAR && prefs.isAlwaysShowUppercaseKeycapsEn()) {
                        mainDraw = key.main.toUpperCase(Locale.ROOT);
                    }
                    float y = key.rect.centerY() - (mainTextPaint.descent() + mainTextPaint.ascent()) / 2f + 1.5f * density;
                    canvas.drawText(mainDraw, key.rect.centerX(), y, mainTextPaint);
                    mainTextPaint.setTextSize(oldTs);
                }

                // Undoes this key's bounce transform before the next key is drawn.
                if (popping) canvas.restoreToCount(popSave);
            }

            // Style 0 draws a full-width line under every row except the last.
            if (keyboardStyle == 0 && !rowKeys.isEmpty() && rowIdx < rows.size() - 1) {
                float bottomY = rowKeys.get(0).rect.bottom;
                canvas.drawLine(0, bottomY, getWidth(), bottomY, fretLinePaint);
            }
        }

        // Keeps animating until the bounce ends, then forgets the key so later draws skip the
        // check.
        if (bounceKey != null && ((now - bounceStartTime) < KEY_BOUNCE_MS)) {
            postInvalidateOnAnimation();
        } else {
            bounceKey = null;
        }

        // Split copies are drawn after the rows with only their main label; they never get a
        // corner label or the special fill.
        for (KeyDef sk : splitDuplicateKeys) {
            Paint bg = (sk == visualPressedKey && !isDragging) ? keyPressedPaint : keyBgPaint;
            drawStyledKeyCell(canvas, sk, bg);
            float oldTs = mainTextPaint.getTextSize();
            String mainDraw = hindiDisplay(sk.main);
            if (!isArabic && !isHindi && !isUrdu && !isBangla && !isSymbols
                    && prefs.isAlwaysShowUppercaseKeycapsEn()) {
                mainDraw = sk.main.toUpperCase(Locale.ROOT);
            }
            float y = sk.rect.centerY()
                - (mainTextPaint.descent() + mainTextPaint.ascent()) / 2f + 1.5f * density;
            canvas.drawText(mainDraw, sk.rect.centerX(), y, mainTextPaint);
            mainTextPaint.setTextSize(oldTs);
        }

        // Overlays are painted in order (preview bubble, long-press card, delete tag, then the
        // fallback flying word), each one above the previous.
        if (activePreviewKey != null) {
            drawKeyPreviewBubble(canvas, activePreviewKey);
        }

        if (isLongPressPopupVisible && !longPressOptions.isEmpty()) {
            drawLongPressPopupMenu(canvas);
        }

        drawDeleteTagAnimation(canvas, now);

        // When the overlay popup is not showing, the word is drawn inside this view and the method
        // returns, so the flying state is not cleared until the word expires.
        if (flying) {
            if (topOverlayPopup == null || !topOverlayPopup.isShowing()) {
                float progress = (float)(now - flyingStartTime) / FLY_OUTSIDE_DURATION_MS;
                float baseY = bbBarTop + getSuggestionBarHeight() * 0.62f;
                drawGhostFlyingWord(canvas, flyingWordText, flyingWordCenterX, baseY, progress);
                postInvalidateOnAnimation();
                return;
            }
        }

        // Frees the finished animation state so the slot stops fading.
        if (!flying && flyingWordText != null) {
            flyingWordText = null;
            animatingSlotIndex = -1;
        }
    }

    // Press squash for the first 30%, then an overshooting ease back to full size.
    private float keyBounceScale(long elapsedMs) {
        // Clamped so draws after the bounce window land on the final scale of 1.
        float t = Math.max(0f, Math.min(1f, (float) elapsedMs / KEY_BOUNCE_MS));
        float phase = 0.30f;
        // For example, t = 0.15 is halfway through the squash and gives 1 − 0.13 = 0.87.
        if (t < phase) {
            return 1f - 0.26f * (t / phase);
        }
        float p = (t - phase) / (1f - phase);
        float u = p - 1f;
        // The cubic runs from 0 at the start of the recovery to 1 at its end and overshoots in
        // between. At p = 0.7, u = −0.3 gives 1.2376, a scale of about 1.06.
        float eased = u * u * (4.2f + 5.2f * u) + 1f;
        return 0.74f + 0.26f * eased;
    }

    private float keyBounceLiftPx(long elapsedMs) {
        float t = Math.max(0f, Math.min(1f, (float) elapsedMs / KEY_BOUNCE_MS));
        float phase = 0.30f;
        float peakDown = 4f * density;
        float belowBeyond = 13f * density;
        if (t < phase) {
            // Positive values move the key down, by up to 4 dp at the deepest point of the squash.
            return peakDown * (t / phase);
        }
        float p = (t - phase) / (1f - phase);
        float u = p - 1f;
        float eased = u * u * (4.2f + 5.2f * u) + 1f;
        // Above eased 1 the key rises. At p = 0.7 the lift is 4 × (1 − 1.2376) − 13 × 0.2376 ≈ −4
        // dp, about 4 dp above the key's place.
        return peakDown * (1f - eased) - belowBeyond * Math.max(0f, eased - 1f);
    }

    private void startDeleteTagAnimation(float x, float y, float xv) {
        // Uptime 0 is reserved for idle, so any real start time turns the animation on.
        deleteTagStart = SystemClock.uptimeMillis();
        deleteTagX0 = x; deleteTagY = y;
        // A zero swipe counts as rightward.
        deleteTagDir = (xv >= 0f) ? 1f : -1f;
        invalidate();
    }

    private void drawDeleteTagAnimation(Canvas canvas, long now) {
        if (deleteTagStart == 0) return;
        float total = DELETE_TAG_MS;
        // Progress runs from 0 to 1 over DELETE_TAG_MS; at 1 the tag is switched off and nothing
        // is drawn.
        float t = (now - deleteTagStart) / total;
        if (t >= 1f) { deleteTagStart = 0; return; }
        // The target lies half the width toward the swipe, clamped between 4% and 96%. At 1,080
        // px, starting at x 800 and moving left, it is 800 − 540 = 260 px, inside the 43 to 1,037
        // px range.
        float w = getWidth();

        // fly horizontally by half the view width toward the deleted side, clamped to the view
        float flyDist = Math.max(w * 0.04f, Math.min(w * 0.96f, deleteTagX0 + deleteTagDir * w * 0.5f));
        // Smoothstep easing, slow at both ends, covering half the distance at t = 0.5.
        float ease = t * t * (3f - 2f * t);
        float cx = deleteTagX0 + (flyDist - deleteTagX0) * ease;
        // scale grows from 0.4 to full size while flying
        float scale = 0.4f + 0.6f * t;
        // alpha ramps up until 0.55, holds until 0.7, then fades out
        float a;
        // At t = 0.85 the tag is at half opacity, 1 − 0.15 / 0.3.
        if (t < 0.55f) a = (t / 0.55f) * 0.6f + 0.4f;
        else if (t < 0.70f) a = 1f;
        else a = 1f - (t - 0.70f) / 0.3f;

        float tw = 30f * density * scale;   // total tag length (pointed tail toward deleted side)
        float th = 14f * density * scale;    // total tag height
        // The sign of cut flips the tag so its pointed end always faces the swipe direction.
        float cut = tw / 2f * deleteTagDir;   // pointed tail goes toward the deleted side
        float L = cx - cut;
        float R = cx + cut;
        float T = deleteTagY - th / 2f, B = deleteTagY + th / 2f;
        // The point is half the tag's height deep, so each slanted edge runs at 45 degrees.
        float tip = deleteTagDir * (th / 2f);
        deleteTagPath.reset();
        deleteTagPath.moveTo(L, T);
        deleteTagPath.lineTo(R - tip, T); // straight along top
        deleteTagPath.lineTo(R, deleteTagY);                  // point at the deleted side
        deleteTagPath.lineTo(R - tip, B);
        deleteTagPath.lineTo(L, B);
        deleteTagPath.close();

        deleteTagFill.setStyle(Paint.Style.FILL);
        deleteTagFill.setColor(Color.argb((int) (a * 230), 232, 232, 232)); // #E8E8E8-ish
        canvas.drawPath(deleteTagPath, deleteTagFill);

        deleteTagCross.setStyle(Paint.Style.STROKE);
        deleteTagCross.setStrokeCap(Paint.Cap.ROUND);
        deleteTagCross.setStrokeWidth(Math.max(1f, 1.6f * density * scale));
        deleteTagCross.setColor(Color.argb((int) (a * 255), 40, 40, 40)); // dark ×
        // The cross is moved back from the middle so it sits in the body of the tag, not in the
        // point.
        float mx = cx - tip * 0.25f;          // cross sits slightly back from the tag's centre
        float s = th * 0.20f;
        canvas.drawLine(mx - s, deleteTagY - s, mx + s, deleteTagY + s, deleteTagCross);
        canvas.drawLine(mx - s, deleteTagY + s, mx + s, deleteTagY - s, deleteTagCross);

        // Requests frames until the progress check above ends the animation.
        postInvalidateOnAnimation();
    }

    private void drawKeyPreviewBubble(Canvas canvas, KeyDef k) {
        float padW = 5f * density;
        float padH = 5f * density;
        // The bubble is 5 dp narrower and 5 dp shorter than the key and is drawn just above it.
        float bw = k.rect.width() - padW;
        float bh = k.rect.height() - padH;
        float bx = k.rect.centerX() - bw / 2f;
        // Keep the enlarged bubble on-screen near edges.
        if (bx < 4f * density) bx = 4f * density;
        if (bx + bw > getWidth() - 4f * density) bx = getWidth() - 4f * density - bw;
        // Moved down to 2 dp from the top when there is no room above, so bubbles for top-row keys
        // may overlap their key.
        float by = k.rect.top - bh - 2f * density;
        if (by < 2f * density) by = 2f * density;

        // Uses drawRectA, so no other helper that uses it may run until the card is drawn.
        RectF card = drawRectA;
        card.set(bx, by, bx + bw, by + bh);
        canvas.drawRoundRect(card, 10f * density, 10f * density, popupCardBgPaint);
        canvas.drawRoundRect(card, 10f * density, 10f * density, popupEdgePaint);

        float oldSize = popupTextPaint.getTextSize();
        // Fixed enlarged text size for the preview.
        popupTextPaint.setTextSize(19f * scaledDensity);
        float tx = card.centerX();
        float ty = card.centerY() - (popupTextPaint.descent() + popupTextPaint.ascent()) / 2f;
        // Preview text always goes through the display map.
        canvas.drawText(hindiDisplay(k.main), tx, ty, popupTextPaint);
        // Restores the size of the shared popup paint for the long-press grid.
        popupTextPaint.setTextSize(oldSize);
    }

    private void drawLongPressPopupMenu(Canvas canvas) {
        canvas.drawRoundRect(longPressPopupBoxRect, 12f * density, 12f * density, popupCardBgPaint);
        canvas.drawRoundRect(longPressPopupBoxRect, 12f * density, 12f * density, popupEdgePaint);
        // Option text is a fixed 19.5 sp.
        popupTextPaint.setTextSize(19.5f * scaledDensity);
        int old = popupTextPaint.getColor();
        // Stops at the shorter of the two lists, so a mismatch draws fewer options instead of
        // failing.
        for (int i = 0; i < longPressOptions.size() && i < longPressCellRects.size(); i++) {
            RectF cell = longPressCellRects.get(i);
            String opt = longPressOptions.get(i);
            // Highlighted option gets a pressed-key pill; otherwise plain text.
            if (i == longPressHighlightedIndex) {
                // The highlighted option sits on a pressed-key pill.
                canvas.drawRoundRect(cell, 8f * density, 8f * density, keyPressedPaint);
            } else {
                popupTextPaint.setColor(old);
            }
            float ty = cell.centerY() - (popupTextPaint.descent() + popupTextPaint.ascent()) / 2f;
            // Hindi, Urdu and Bangla options use the display map.
            String disp = (isHindi || isUrdu || isBangla) ? hindiDisplay(opt) : opt;
            canvas.drawText(disp, cell.centerX(), ty, popupTextPaint);
        }
        // Restores the paint colour for later draws.
        popupTextPaint.setColor(old);
    }

    private RectF insetRect(RectF src, float dx, float dy) {
        // Returns the shared scratch rectangle, so the result must be used before the next call.
        scratchKeyRect.set(src.left + dx, src.top + dy, src.right - dx, src.bottom - dy);
        return scratchKeyRect;
    }

    private void drawStyledKeyCell(Canvas canvas, KeyDef k, Paint bgPaint) {
        // The split-mode gaps enlarge every style's inset, so keys in split mode are drawn further
        // apart.
        float gw = this.tabletKeyGapX;
        // Numeric fields shrink the vertical gap so keys grow a little taller.
        float gh = this.tabletKeyGapY + (this.isNumericFieldMode ? -1.9f * density : 0f);
        // Outline style: every key gets a faint outline, but only pressed keys and non-letter keys
        // get a fill.
        if (keyboardStyle == 6) {
            RectF r = insetRect(k.rect, 3.2f * density + gw, 4.2f * density + gh);
            float rad = 11f * density;
            if (bgPaint == keyPressedPaint) canvas.drawRoundRect(r, rad, rad, bgPaint);
            else if (k.type != KeyType.CHAR && k.type != KeyType.SPACE) canvas.drawRoundRect(r, rad, rad, bgPaint);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(1.3f * density);
            outlinePaint.setColor(popupCardBorderPaint.getColor());
            outlinePaint.setAlpha(150);
            canvas.drawRoundRect(r, rad, rad, outlinePaint);
            return;
        }
        if (keyboardStyle == 7) {
            // Raised keycap over a shadow slab; the face sinks onto the slab when pressed.
            boolean pressed = bgPaint == keyPressedPaint;
            float depth = (pressed ? 1.2f : 3.4f) * density;
            RectF cap = drawRectA;
            cap.set(k.rect.left + 2.8f * density + gw,
                    k.rect.top + 3.2f * density + gh,
                    k.rect.right - 2.8f * density - gw,
                    k.rect.bottom - 3.4f * density - depth + 3.4f * density - gh);
            RectF slab = drawRectB;
            slab.set(cap.left, cap.top + depth, cap.right, cap.bottom + depth);
            float rad = 7.5f * density;
            canvas.drawRoundRect(slab, rad, rad, keyShadowPaint);
            float shift = pressed ? depth : 0f;
            RectF face = drawRectC;
            face.set(cap.left, cap.top + shift, cap.right, cap.bottom + shift);
            canvas.drawRoundRect(face, rad, rad, bgPaint);
            return;
        }
        if (keyboardStyle == 8) {
            RectF r = insetRect(k.rect, 2.6f * density + gw, 3.6f * density + gh);
            float rad = 12f * density;
            // ground shadow + key fill
            RectF shR = drawRectB;
            shR.set(r.left, r.top + 1.6f * density, r.right, r.bottom + 1.6f * density);
            canvas.drawRoundRect(shR, rad, rad, keyShadowPaint);
            canvas.drawRoundRect(r, rad, rad, bgPaint);
            // highlight line along the key's upper edge
            stylePaint.setStyle(Paint.Style.STROKE);
            stylePaint.setStrokeWidth(1.0f * density);
            stylePaint.setStrokeCap(Paint.Cap.ROUND);
            stylePaint.setColor(Color.WHITE);
            stylePaint.setAlpha(isLightTheme() ? 230 : 45);
            canvas.drawLine(r.left + rad * 0.7f, r.top + 1.0f * density,
                    r.right - rad * 0.7f, r.top + 1.0f * density, stylePaint);
            return;
        }
        if (keyboardStyle == 9) {
            float w = k.rect.width(), h = k.rect.height();
            // near-square keys become circles; wide keys (space) become pills
            RectF capsule = drawRectA;
            float inset = 6f * density;
            if (w <= h * 1.1f) {
                // circle, centered on the key
                float size = Math.min(w, h) - inset;
                capsule.set(k.rect.centerX() - size / 2f, k.rect.centerY() - size / 2f,
                        k.rect.centerX() + size / 2f, k.rect.centerY() + size / 2f);
            } else {
                // spacebar: full-height pill
                capsule.set(k.rect.left + 3f * density + gw, k.rect.centerY() - (h - inset) / 2f,
                        k.rect.right - 3f * density - gw, k.rect.centerY() + (h - inset) / 2f);
            }
            float cr = capsule.height() / 2f;
            canvas.drawRoundRect(capsule, cr, cr, bgPaint);
            return;
        }
        if (keyboardStyle == 10) {
            // Translucent fill, a thin outline and a highlight line along the top edge.
            RectF r = insetRect(k.rect, 2.8f * density + gw, 3.8f * density + gh);
            float rad = 10f * density;
            int base = bgPaint.getColor();
            stylePaint.setStyle(Paint.Style.FILL);
            stylePaint.setColor(base);
            stylePaint.setAlpha(bgPaint == keyPressedPaint ? 255 : 190);
            canvas.drawRoundRect(r, rad, rad, stylePaint);
            stylePaint.setStyle(Paint.Style.STROKE);
            stylePaint.setStrokeWidth(1.0f * density);
            stylePaint.setColor(isLightTheme() ? Color.parseColor("#94A3B8") : Color.WHITE);
            stylePaint.setAlpha(isLightTheme() ? 150 : 70);
            canvas.drawRoundRect(r, rad, rad, stylePaint);
            stylePaint.setStrokeCap(Paint.Cap.ROUND);
            stylePaint.setColor(Color.WHITE);
            stylePaint.setAlpha(isLightTheme() ? 230 : 90);
            canvas.drawLine(r.left + rad * 0.8f, r.top + 1.6f * density,
                    r.right - rad * 0.8f, r.top + 1.6f * density, stylePaint);
            return;
        }
        if (keyboardStyle == 1) {
            // Rounded keys with a drop shadow below.
            RectF center = drawRectA;
            center.set(k.rect.left + (2.6f * density + gw),
                    k.rect.top + (3.6f * density + gh),
                    k.rect.right - (2.6f * density + gw),
                    k.rect.bottom - (3.6f * density + gh));
            RectF shadow = drawRectB;
            shadow.set(center.left, center.top + 1.5f * density, center.right, center.bottom + 1.5f * density);
            float rad = 6.5f * density;
            canvas.drawRoundRect(shadow, rad, rad, keyShadowPaint);
            canvas.drawRoundRect(center, rad, rad, bgPaint);
        } else if (keyboardStyle == 2) {
            // Strongly rounded keys without shadow.
            RectF r = drawRectA;
            r.set(k.rect.left + (3.2f * density + gw),
                    k.rect.top + (4.5f * density + gh),
                    k.rect.right - (3.2f * density + gw),
                    k.rect.bottom - (4.5f * density + gh));
            float rad = 14f * density;
            canvas.drawRoundRect(r, rad, rad, bgPaint);
        } else if (keyboardStyle == 3 || keyboardStyle == 5) {
            // Per-key-type insets; style 5 uses wider insets and rounder corners.
            boolean materialStyle = keyboardStyle == 5;
            float insetX = (materialStyle ? 2.6f : 2f) * density + gw;
            float insetTop = materialTopInsetDp(k.type, materialStyle) * density + gh;
            float insetBottom = materialBottomInsetDp(k.type, materialStyle) * density + gh;
            scratchKeyRect.set(k.rect.left + insetX, k.rect.top + insetTop,
                    k.rect.right - insetX, k.rect.bottom - insetBottom);
            RectF base = scratchKeyRect;
            float rad;
            // Accent keys are drawn as capsules.
            if (k.type == KeyType.SYMBOLS || k.type == KeyType.ENTER) rad = base.height() / 2f;
            else rad = (materialStyle ? 17f : 9.5f) * density;
            canvas.drawRoundRect(base, rad, rad, bgPaint);
        } else if (keyboardStyle == 4) {
            // Only pressed and non-character keys get a fill; accent keys are capsules.
            RectF r = insetRect(k.rect, 3f * density + gw, 4.5f * density + gh);
            float rad = k.type == KeyType.SYMBOLS || k.type == KeyType.ENTER
                    ? r.height() / 2f : (13f * density);
            if (bgPaint == keyPressedPaint || k.type != KeyType.CHAR && k.type != KeyType.SPACE) {
                canvas.drawRoundRect(r, rad, rad, bgPaint);
            }
        } else {
            canvas.drawRect(k.rect, bgPaint);
            canvas.drawLine(k.rect.right, k.rect.top, k.rect.right, k.rect.bottom, keyDividerPaint);
        }
    }

    public void setScreenshotThumb(Bitmap thumb) {
        this.shotThumb = thumb;
        this.shotShader = (thumb == null) ? null
                : new BitmapShader(thumb, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        invalidate();
    }

    /** Draws a rounded chip around the ellipsized label, centred in br. */
    private void drawTextChip(Canvas canvas, RectF br, String label, Paint fgPaint) {
        float ch = Math.min(br.height() - 12f * density, 38f * density);
        float inset = 14f * density;
        String shown = ellipsizeWord(label, br.width() - 2f * inset, fgPaint);
        float chipW = fgPaint.measureText(shown) + 2f * inset;
        float cx = br.centerX(), cy = br.centerY();
        RectF chip = drawRectA;
        chip.set(cx - chipW / 2f, cy - ch / 2f, cx + chipW / 2f, cy + ch / 2f);
        float rad = 11f * density;
        shotChipFill.setStyle(Paint.Style.FILL);
        shotChipFill.setColor(keySpecialBgPaint.getColor());
        canvas.drawRoundRect(chip, rad, rad, shotChipFill);
        shotChipStroke.setStyle(Paint.Style.STROKE);
        shotChipStroke.setStrokeWidth(1f * density);
        shotChipStroke.setColor(getKeyOutlineColor());
        shotChipStroke.setAlpha(140);
        canvas.drawRoundRect(chip, rad, rad, shotChipStroke);
        float ty = cy - (fgPaint.descent() + fgPaint.ascent()) / 2f;
        canvas.drawText(shown, cx, ty, fgPaint);
    }

    private void drawClipTextChip(Canvas canvas, RectF br, String label, Paint fgPaint) {
        drawIconTextChip(canvas, br, label, fgPaint, false);
    }

    private void drawUndoChip(Canvas canvas, RectF br, String label, Paint fgPaint) {
        drawIconTextChip(canvas, br, label, fgPaint, true);
    }

    /**
     * Chip with an undo or clipboard icon and a label, centered in the key: rounded rect in
     * the key background color with a thin outline, icon and text ordered by script direction.
     */
    private void drawIconTextChip(Canvas canvas, RectF keyRect, String text, Paint textPaint,
            boolean isUndo) {
        final float gap = 12f * density;
        final float chipH = Math.min(keyRect.height() - gap, 38f * density);
        final float iconSize = 14f * density;
        final float iconPadX = 10f * density;
        final float iconTextGap = 7f * density;

        // Slightly smaller than the normal key text, but never below the minimum size.
        float normalTextSize = textPaint.getTextSize();
        float minTextSize = 8f * scaledDensity;
        textPaint.setTextSize(Math.max(minTextSize, normalTextSize - 2f * scaledDensity));
        float availableTextW = keyRect.width() - iconPadX * 2 - iconSize - iconTextGap
                - 10f * density;
        String chipText = ellipsizeWord(text, availableTextW, textPaint);
        float textW = textPaint.measureText(chipText);

        float chipW = iconPadX + iconSize + iconTextGap + textW + iconPadX;
        float cx = keyRect.centerX(), cy = keyRect.centerY();
        drawRectA.set(cx - chipW / 2, cy - chipH / 2, cx + chipW / 2, cy + chipH / 2);

        float radius = 11f * density;
        // Flat fill matching the key background.
        shotChipFill.setStyle(Paint.Style.FILL);
        shotChipFill.setColor(keySpecialBgPaint.getColor());
        canvas.drawRoundRect(drawRectA, radius, radius, shotChipFill);
        shotChipStroke.setStyle(Paint.Style.STROKE);
        shotChipStroke.setStrokeWidth(1f * density);
        shotChipStroke.setColor(getKeyOutlineColor());
        shotChipStroke.setAlpha(140);
        canvas.drawRoundRect(drawRectA, radius, radius, shotChipStroke);

        // Icon first, then text: from the right in RTL scripts, from the left otherwise.
        boolean rtl = isRtlScript();
        float iconLeftX = rtl ? drawRectA.right - iconPadX - iconSize
                : drawRectA.left + iconPadX;
        float textStartX = rtl ? iconLeftX - iconTextGap - textW
                : iconLeftX + iconSize + iconTextGap;
        drawRectB.set(iconLeftX, drawRectA.top, iconLeftX + iconSize, drawRectA.bottom);

        int ic = canvas.save();
        if (isUndo) {
            drawUndoIcon(canvas, drawRectB.centerX(), drawRectB.centerY(), iconSize, false);
        } else {
            // Shared clipboard-menu icon, scaled down in place.
            canvas.scale(0.82f, 0.82f, drawRectB.centerX(), drawRectB.centerY());
            drawClipboardMenuIcon(canvas, drawRectB);
        }
        canvas.restoreToCount(ic);

        // Vertically center the text on the chip's center.
        Paint.Align prev = textPaint.getTextAlign();
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(chipText, textStartX,
                cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        textPaint.setTextAlign(prev);
        textPaint.setTextSize(normalTextSize); // shared text paints — always restore size
    }

    /**
     * Chip with the screenshot thumbnail and a label; thumbnail and text are ordered by
     * script direction.
     */
    private void drawScreenshotChip(Canvas canvas, RectF keyRect, String text, Paint textPaint) {
        final float gap = 12f * density;
        final float chipH = Math.min(keyRect.height() - gap, 38f * density);
        final float thumb = chipH - 8f * density;
        final float padX = 6f * density;     // chip padding
        final float iconGap = 8f * density;  // thumbnail ↔ text spacing
        String label = ellipsizeWord(text, keyRect.width() - padX * 2 - thumb - iconGap - 10f * density, textPaint);
        float textW = textPaint.measureText(label);
        float chipW = padX + thumb + iconGap + textW + padX + 4f * density;
        float cx = keyRect.centerX(), cy = keyRect.centerY();
        shotChipRect.set(cx - chipW / 2, cy - chipH / 2, cx + chipW / 2, cy + chipH / 2);

        float radius = 11f * density;
        shotChipFill.setStyle(Paint.Style.FILL);
        // Flat fill matching the key background.
        shotChipFill.setColor(keySpecialBgPaint.getColor());
        canvas.drawRoundRect(shotChipRect, radius, radius, shotChipFill);
        // Thin border in the key outline color.
        shotChipStroke.setStyle(Paint.Style.STROKE);
        shotChipStroke.setStrokeWidth(1f * density);
        shotChipStroke.setColor(getKeyOutlineColor());
        shotChipStroke.setAlpha(140);
        canvas.drawRoundRect(shotChipRect, radius, radius, shotChipStroke);

        boolean rtl = isRtlScript();
        float thumbL = rtl ? shotChipRect.right - padX - thumb : shotChipRect.left + padX;
        // Thumbnail with 4dp room above and below inside the chip, center-cropped.
        shotThumbRect.set(thumbL, cy - 0.5f * thumb - (chipH - 8f * density - thumb) / 2f,
                thumbL + thumb, cy + chipH / 2 - 4f * density);
        shotThumbRect.top = shotChipRect.top + 4f * density;
        shotThumbRect.bottom = shotChipRect.bottom - 4f * density;
        float tw = shotThumb.getWidth(), th = shotThumb.getHeight();
        float scale = Math.max(shotThumbRect.width() / tw, shotThumbRect.height() / th);
        shotMatrix.reset();
        shotMatrix.setScale(scale, scale);
        shotMatrix.postTranslate(shotThumbRect.left + (shotThumbRect.width() - tw * scale) / 2f,
                shotThumbRect.top + (shotThumbRect.height() - th * scale) / 2f);
        shotShader.setLocalMatrix(shotMatrix);
        shotThumbPaint.setShader(shotShader);
        float tr = 7f * density;
        canvas.drawRoundRect(shotThumbRect, tr, tr, shotThumbPaint);

        float textX = rtl ? shotThumbRect.left - iconGap - textW : shotThumbRect.right + iconGap;
        // Same vertical centering as drawIconTextChip.
        Paint.Align prevAlign = textPaint.getTextAlign();
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label, textX, cy - (textPaint.descent() + textPaint.ascent()) / 2f,
                textPaint);
        textPaint.setTextAlign(prevAlign);
    }

    /** The emoji key is hidden when the user chose so and space-swipe switches languages. */
    private boolean emojiKeyHidden() {
        return prefs.isHideEmojiKey() && prefs.isSpaceSwipeLangEnabled();
    }

    /** A key that can host the emoji panel on long-press besides its own action. */
    private static boolean isEmojiHost(KeyDef key) {
        return key != null && (key.emojiHost || key.type == KeyType.LANGUAGE);
    }

    /** Emoji hosts, and the emoji key while it shows a suggestion. */
    private boolean forgivingLongPress(KeyDef key) {
        return isEmojiHost(key) || (key != null && key.type == KeyType.EMOJI
                && emojiKeySuggestion != null);
    }

    /** Comma key (Arabic comma in RTL scripts) that also hosts the emoji panel. */
    private KeyDef makeEmojiHostKey() {
        KeyDef base = new KeyDef(isRtlScript() ? "\u060C" : ",", "",
                Collections.singletonList("\uD83D\uDE00"), KeyType.CHAR, 1f);
        base.emojiHost = true;
        return base;
    }

    // The language key is shown when space-swipe mode is off and at least two languages are enabled.
    private boolean languageKeyShown() {
        return !prefs.isSpaceSwipeLangEnabled() && prefs.getEnabledLanguages().size() >= 2;
    }

    /** Leave the symbol page if it is showing. */
    public void exitSymbolsIfActive() {
        if (isSymbols) {
            isSymbols = false;
            rebuildKeys();
        }
    }
    private String languageDisplayName(String code) {
        if ("ar".equals(code)) return "العربية";
        if ("es".equals(code)) return "Español";
        if ("fr".equals(code)) return "Français";
        if ("hi".equals(code)) return "हिन्दी";
        if ("ur".equals(code)) return "اردو";
        if ("id".equals(code)) return "Indonesia";
        if ("bn".equals(code)) return "বাংলা";
        return "English";
    }

    /** Set the active layout from a canonical language code. */
    private void setCurrentLanguage(String code) {
        currentLangCode = code;
        isArabic = "ar".equals(code);
        isHindi = "hi".equals(code);
        isUrdu = "ur".equals(code);
        isBangla = "bn".equals(code);
    }

    /** Cycle to the next enabled layout. */
    private void toggleLanguage() { toggleLanguage(+1); }

    /** Cycle by +1 (next) / -1 (previous) through the enabled layouts. */
    private void toggleLanguage(int direction) {
        List<String> langs = prefs.getEnabledLanguages();
        int idx = langs.indexOf(currentLangCode);
        int n = langs.size();
        int next = ((idx < 0 ? 0 : idx) + direction) % n; if (next < 0) next += n;
        String nextCode = langs.get(next);
        isSymbols = false;
        setCurrentLanguage(nextCode);
        isShift = false;
        isCapsLock = false;
        vibrateTap(false);
        soundController.playLanguageSwitchSound();
        rebuildKeys();
        if (listener != null) listener.onLanguageChanged(isArabic);
    }
    private void commitLongPressChoice(String value) {
        if (listener == null) return;
        if (longPressOpensEmoji) {
            listener.onToggleEmoji();
        } else if (longPressFromEmojiHost && "\uD83D\uDE00".equals(value)) {
            // The emoji choice on a host key opens the emoji panel.
            listener.onToggleEmoji();
        } else if (longPressFromEmojiHost && value.equals(emojiKeySuggestion)) {
            // The chosen value is the leading emoji suggestion -> accept it.
            emojiKeySuggestion = null;
            listener.onEmojiSuggestionAccepted(value);
            invalidate();
        } else {
            listener.onCharacterTyped(value);
        }
    }

    /** Globe icon for the language key. */
    private void drawGlobeIcon(Canvas canvas, RectF rect) {
        float cx = rect.centerX();
        float cy = rect.centerY();
        float r = 8.2f * density;
        float previousStroke = iconStrokePaint.getStrokeWidth();
        Paint.Style previousStyle = iconStrokePaint.getStyle();
        iconStrokePaint.setStrokeWidth(1.7f * density);
        iconStrokePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, r, iconStrokePaint);

        drawRectA.set(cx - r * 0.42f, cy - r, cx + r * 0.42f, cy + r);
        canvas.drawOval(drawRectA, iconStrokePaint);
        canvas.drawLine(cx - r, cy, cx + r, cy, iconStrokePaint);

        iconStrokePaint.setStrokeWidth(previousStroke);
        iconStrokePaint.setStyle(previousStyle);
    }

    /** Center of the corner slot on the emoji key for a badge or suggestion of the given size. */
    private float[] emojiCornerCenter(RectF rectF, float slot) {
        float cx = rectF.centerX(), cy = rectF.centerY();
        float cgap = 1.6f * density;
        float l, t, r, b, eff;
        if (keyboardStyle == 9) {
            // Round keys: the circle's diameter comes from the key's smaller dimension.
            float slotDiam = Math.min(rectF.width(), rectF.height()) - 6f * density;
            float br = slotDiam / 2f;
            eff = br;
            if (rectF.width() <= rectF.height() * 1.1f) {
                // Near-square key: circle centered in the key.
                l = cx - br; t = cy - br; r = cx + br; b = cy + br;
            } else {
                // Wide key: full width minus a small inset, circle-high band.
                float inset = 3f * density;
                l = rectF.left + inset;
                t = cy - br;
                r = rectF.right - inset;
                b = cy + br;
            }
        } else {
            float[] inset = keyVisibleInsetTopRight(KeyType.LANGUAGE);
            l = rectF.left + inset[0];
            t = rectF.top + inset[1];
            r = rectF.right - inset[0];
            b = rectF.bottom - inset[1];
            eff = inset[2];
        }
        return badgeCornerPos(l, t, r, b, eff, slot, cgap);
    }

    /** Leading emoji suggestion drawn in the emoji key's corner. */
    private void drawCornerEmojiSuggestion(Canvas canvas, RectF rectF, String emoji) {
        float slot = 9.5f * scaledDensity;
        float[] c = emojiCornerCenter(rectF, slot * 0.5f);
        float savedTextSize = mainTextPaint.getTextSize();
        Paint.Align savedAlign = mainTextPaint.getTextAlign();
        mainTextPaint.setTextSize(slot);
        mainTextPaint.setTextAlign(Paint.Align.CENTER);
        float baseline = c[1] - (mainTextPaint.descent() + mainTextPaint.ascent()) / 2f;
        canvas.drawText(emoji, c[0], baseline, mainTextPaint);
        mainTextPaint.setTextSize(savedTextSize);
        mainTextPaint.setTextAlign(savedAlign);
    }

    // Small smiley badge in the key's corner, in the sub-label color.
    private void drawEmojiBadge(Canvas canvas, RectF rectF) {
        float r = 3.5f * density;
        float[] c = emojiCornerCenter(rectF, r);
        float cx = c[0], cy = c[1];
        float previousStroke = iconStrokePaint.getStrokeWidth();
        Paint.Style previousStyle = iconStrokePaint.getStyle();
        int previousColor = iconStrokePaint.getColor();
        iconStrokePaint.setColor(subTextPaint.getColor());
        iconStrokePaint.setStrokeWidth(1.1f * density);
        iconStrokePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, r, iconStrokePaint);

        iconStrokePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx - r * 0.38f, cy - r * 0.22f, 0.45f * density, iconStrokePaint);
        canvas.drawCircle(cx + r * 0.38f, cy - r * 0.22f, 0.45f * density, iconStrokePaint);
        drawRectA.set(cx - r * 0.6f, cy - r * 0.2f, cx + r * 0.6f, cy + r * 1.1f);
        canvas.drawArc(drawRectA, 20f, 140f, false, iconStrokePaint);

        iconStrokePaint.setStrokeWidth(previousStroke);
        iconStrokePaint.setStyle(previousStyle);
        iconStrokePaint.setColor(previousColor);
    }

    private void drawBackspaceIcon(Canvas canvas, RectF rect) {
        float cx = rect.centerX();
        float cy = rect.centerY();
        float s = 10.2f * density;
        float previousStroke = iconStrokePaint.getStrokeWidth();
        Paint.Style previousStyle = iconStrokePaint.getStyle();
        iconStrokePaint.setStrokeWidth(2.0f * density);
        iconStrokePaint.setStyle(Paint.Style.STROKE);

        Path path = new Path();
        path.moveTo(cx + s * 0.72f, cy - s * 0.55f);
        path.lineTo(cx - s * 0.05f, cy - s * 0.55f);
        path.lineTo(cx - s * 0.75f, cy);
        path.lineTo(cx - s * 0.05f, cy + s * 0.55f);
        path.lineTo(cx + s * 0.72f, cy + s * 0.55f);
        path.close();
        canvas.drawPath(path, iconStrokePaint);
        canvas.drawLine(cx + s * 0.18f - 1.2f * density, cy - 1.2f * density,
            cx + s * 0.18f + 1.2f * density, cy + 1.2f * density, iconStrokePaint);
        canvas.drawLine(cx + s * 0.18f - 1.2f * density, cy + 1.2f * density,
            cx + s * 0.18f + 1.2f * density, cy - 1.2f * density, iconStrokePaint);

        iconStrokePaint.setStrokeWidth(previousStroke);
        iconStrokePaint.setStyle(previousStyle);
    }

    /** Smiley icon for the emoji key. */
    private void drawEmojiIcon(Canvas canvas, RectF rect) {
        float cx = rect.centerX();
        float cy = rect.centerY();
        float r = 8.2f * density;
        float previousStroke = iconStrokePaint.getStrokeWidth();
        Paint.Style previousStyle = iconStrokePaint.getStyle();

        iconStrokePaint.setStrokeWidth(1.7f * density);
        iconStrokePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, r, iconStrokePaint);
        iconStrokePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx - r * 0.42f, cy - r * 0.28f, 0.9f * density, iconStrokePaint);
        canvas.drawCircle(cx + r * 0.42f, cy - r * 0.28f, 0.9f * density, iconStrokePaint);
        iconStrokePaint.setStyle(Paint.Style.FILL);
        drawRectA.set(cx - r * 0.62f, cy - r * 0.35f, cx + r * 0.62f, cy + r * 1.15f);
        canvas.drawArc(drawRectA, 25f, 130f, false, iconStrokePaint);

        iconStrokePaint.setStrokeWidth(previousStroke);
        iconStrokePaint.setStyle(previousStyle);
    }

    /** Visual top inset in dp: 4 for tall keys, 5.9 for every listed key type, else 4. */
    private float materialTopInsetDp(KeyType type, boolean tall) {
        if (tall) return 4f;
        boolean charShiftOrBackspace = type == KeyType.CHAR || type == KeyType.SHIFT || type == KeyType.BACKSPACE;
        boolean wide = charShiftOrBackspace || type == KeyType.SYMBOLS || type == KeyType.EMOJI
            || type == KeyType.LANGUAGE || type == KeyType.SPACE || type == KeyType.PERIOD
                || type == KeyType.ENTER;
        if (charShiftOrBackspace) return 5.9f;
        return wide ? 5.9f : 4f;
    }

    /** Visual bottom inset in dp: 5.9 for character, shift and backspace keys, else 4. */
    private float materialBottomInsetDp(KeyType type, boolean tall) {
        if (tall) return 4f;
        return type == KeyType.CHAR || type == KeyType.SHIFT || type == KeyType.BACKSPACE
            ? 5.9f : 4f;
    }

    // Returns {right inset, top inset, corner radius} of the visible key area for the current style.
    private float[] keyVisibleInsetTopRight(KeyType type) {
        float topInsetByLayoutBonus = tabletKeyGapY + (isNumericFieldMode ? -1.9f * density : 0f);
        return switch (keyboardStyle) {
            case 1 ->
                new float[]{
                    tabletKeyGapX + 2.6f * density,
                    topInsetByLayoutBonus + 3.6f * density,
                    6.5f * density
                };
            case 2 ->
                new float[]{
                    tabletKeyGapX + 3.2f * density,
                    topInsetByLayoutBonus + 4.5f * density,
                    14.0f * density
                };
            case 3 -> {
                float topAware = materialTopInsetDp(type, false);
                yield new float[]{tabletKeyGapX + 2.0f * density, topInsetByLayoutBonus + topAware * density, 9.5f * density};
            }
            case 4 ->
                new float[]{
                    tabletKeyGapX + 3.0f * density,
                    topInsetByLayoutBonus + 4.5f * density,
                    13.0f * density
                };
            case 5 -> {
                float topAware = materialTopInsetDp(type, true);
                yield new float[]{tabletKeyGapX + 2.6f * density, topInsetByLayoutBonus + topAware * density, 17.0f * density};
            }
            case 6 ->
                new float[]{
                    tabletKeyGapX + 3.2f * density,
                    topInsetByLayoutBonus + 4.2f * density,
                    11.0f * density
                };
            case 7 ->
                new float[]{
                    tabletKeyGapX + 2.8f * density,
                    topInsetByLayoutBonus + 3.2f * density,
                    7.5f * density
                };
            case 8 ->
                new float[]{
                    tabletKeyGapX + 2.6f * density,
                    topInsetByLayoutBonus + 3.6f * density,
                    12.0f * density
                };
            case 10 ->
                new float[]{
                    tabletKeyGapX + 2.8f * density,
                    topInsetByLayoutBonus + 3.8f * density,
                    10.0f * density
                };
            default -> new float[]{0f, 0f, 0f};
        };
    }

    private float[] badgeCornerPos(float left, float top, float right, float bottom, float rx, float dot, float inset) {
        float maxR = Math.min(rx, Math.min(right - left, bottom - top) / 2f);
        float cx;
        float cy;
        if (maxR <= inset + dot) {
            cx = right - inset - dot;
            cy = top + inset + dot;
        } else {
            float d = 0.70710677f * (maxR - inset - dot);
            cx = right - maxR + d;
            cy = top + maxR - d;
        }
        return new float[]{cx, cy};
    }

    public void setVoiceListening(boolean listening) {
        if (voiceListening == listening) {
            return;
        }
        voiceListening = listening;
        invalidate();
    }

    private void applyLanguageMode() {
        List<String> enabledLangs = prefs.getEnabledLanguages();
        String newLang;
        if (enabledLangs.size() == 1) {
            newLang = enabledLangs.get(0);
        } else if (enabledLangs.contains(currentLangCode)) {
            newLang = currentLangCode;
        } else {
            newLang = enabledLangs.get(0);
        }

        if (!newLang.equals(currentLangCode)) {
            setCurrentLanguage(newLang);
            isShift = false;
            isCapsLock = false;
            if (listener != null) {
                listener.onLanguageChanged(isArabic);
            }
        }
    }

    private void drawMicIcon(Canvas canvas, RectF r) {
        float cx = r.centerX();
        float cy = r.centerY();
        float oldWidth = iconStrokePaint.getStrokeWidth();
        Paint.Style oldStyle = iconStrokePaint.getStyle();
        iconStrokePaint.setStrokeWidth(1.7f * density);
        iconStrokePaint.setStyle(Paint.Style.STROKE);

        drawRectA.set(cx - 3.5f * density, cy - 9.2f * density, cx + 3.5f * density, cy + 2.6f * density);
        canvas.drawRoundRect(drawRectA, 3.5f * density, 3.5f * density, iconStrokePaint);

        drawRectC.set(cx - 6.8f * density, cy - 5.4f * density, cx + 6.8f * density, cy + 8.0f * density);
        canvas.drawArc(drawRectC, 0f, 180f, false, iconStrokePaint);
        canvas.drawLine(cx, cy + 8.0f * density, cx, cy + 9.8f * density, iconStrokePaint);
        canvas.drawLine(cx - 3.6f * density, cy + 9.8f * density, cx + 3.6f * density, cy + 9.8f * density, iconStrokePaint);

        iconStrokePaint.setStrokeWidth(oldWidth);
        iconStrokePaint.setStyle(oldStyle);
    }

    private void drawImageIcon(Canvas canvas, RectF r) {
        float cx = r.centerX();
        float cy = r.centerY();
        float halfW = 8.2f * density;
        float halfH = 6.6f * density;
        float oldWidth = iconStrokePaint.getStrokeWidth();
        Paint.Style oldStyle = iconStrokePaint.getStyle();
        iconStrokePaint.setStrokeWidth(1.7f * density);
        iconStrokePaint.setStyle(Paint.Style.STROKE);

        drawRectA.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
        canvas.drawRoundRect(drawRectA, 2.4f * density, 2.4f * density, iconStrokePaint);

        iconStrokePaint.setStrokeWidth(1.4f * density);
        canvas.drawCircle(cx - halfW * 0.42f, cy - halfH * 0.35f, 1.5f * density, iconStrokePaint);
        canvas.drawLine(cx - halfW + 1.5f * density, cy + halfH - 1.8f * density, cx - halfW * 0.10f, cy - 0.20f * density, iconStrokePaint);
        canvas.drawLine(cx - halfW * 0.10f, cy - 0.20f * density, cx + halfW * 0.35f, cy + halfH * 0.40f, iconStrokePaint);
        canvas.drawLine(cx + halfW * 0.10f, cy + halfH * 0.10f, cx + halfW * 0.50f, cy - halfH * 0.20f, iconStrokePaint);
        canvas.drawLine(cx + halfW * 0.50f, cy - halfH * 0.20f, cx + halfW - 1.5f * density, cy + halfH - 1.8f * density, iconStrokePaint);

        iconStrokePaint.setStrokeWidth(oldWidth);
        iconStrokePaint.setStyle(oldStyle);
    }

    private void drawUndoIcon(Canvas canvas, float cx, float cy, float size, boolean mirrored) {
        if (mirrored) {
            canvas.scale(-1f, 1f, cx, cy);
        }
        float oldWidth = iconStrokePaint.getStrokeWidth();
        Paint.Style oldStyle = iconStrokePaint.getStyle();
        Paint.Cap oldCap = iconStrokePaint.getStrokeCap();
        Paint.Join oldJoin = iconStrokePaint.getStrokeJoin();
        iconStrokePaint.setStyle(Paint.Style.STROKE);
        iconStrokePaint.setStrokeWidth(1.7f * density);
        iconStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        iconStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        float left = cx - size * 0.40f;
        float top = cy - size * 0.16f;
        float curveCenterX = cx + size * 0.12f;
        float radius = size * 0.24f;
        Path p = iconScratchPath;
        p.reset();
        p.moveTo(left, top);
        p.lineTo(curveCenterX, top);
        undoArcRect.set(curveCenterX - radius, top, curveCenterX + radius, top + radius * 2f);
        p.arcTo(undoArcRect, -90f, 180f, false);
        p.lineTo(cx - size * 0.14f, top + radius * 2f);
        canvas.drawPath(p, iconStrokePaint);
        float arrow = size * 0.20f;
        p.reset();
        p.moveTo(left + arrow, top - arrow);
        p.lineTo(left, top);
        p.lineTo(left + arrow, top + arrow);
        canvas.drawPath(p, iconStrokePaint);
        iconStrokePaint.setStrokeWidth(oldWidth);
        iconStrokePaint.setStyle(oldStyle);
        iconStrokePaint.setStrokeCap(oldCap);
        iconStrokePaint.setStrokeJoin(oldJoin);
    }

    private void drawClipboardMenuIcon(Canvas canvas, RectF r) {
        float cx = r.centerX();
        float cy = r.centerY();
        float halfW = 7.6f * density;
        float halfH = 9.2f * density;
        float oldWidth = iconStrokePaint.getStrokeWidth();
        iconStrokePaint.setStrokeWidth(1.7f * density);
        drawRectA.set(cx - halfW, cy - halfH + 2f * density, cx + halfW, cy + halfH);
        canvas.drawRoundRect(drawRectA, 2.6f * density, 2.6f * density, iconStrokePaint);
        Paint.Style oldStyle = iconStrokePaint.getStyle();
        iconStrokePaint.setStyle(Paint.Style.FILL);
        drawRectA.set(cx - 3.6f * density, cy - halfH, cx + 3.6f * density, cy - halfH + 4.6f * density);
        canvas.drawRoundRect(drawRectA, 1.8f * density, 1.8f * density, iconStrokePaint);
        iconStrokePaint.setStyle(oldStyle);
        iconStrokePaint.setStrokeWidth(1.4f * density);
        canvas.drawLine(cx - 3.8f * density, cy + 0.2f * density, cx + 3.8f * density, cy + 0.2f * density, iconStrokePaint);
        canvas.drawLine(cx - 3.8f * density, cy + 3.6f * density, cx + 1.8f * density, cy + 3.6f * density, iconStrokePaint);
        iconStrokePaint.setStrokeWidth(oldWidth);
    }

    private void drawToolbarIcon(Canvas canvas, RectF r) {
        float cx = r.centerX();
        float cy = r.centerY();
        float oldWidth = iconStrokePaint.getStrokeWidth();
        iconStrokePaint.setStrokeWidth(1.6f * density);
        float half = 8.0f * density;
        float gap = 4.6f * density;
        canvas.drawLine(cx - half, cy - gap, cx + half, cy - gap, iconStrokePaint);
        canvas.drawLine(cx - half, cy, cx + half, cy, iconStrokePaint);
        canvas.drawLine(cx - half, cy + gap, cx + half, cy + gap, iconStrokePaint);
        iconStrokePaint.setStrokeWidth(oldWidth);
    }

    private static Paint newShiftArrowPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        return p;
    }

    private void drawShiftKeyIcon(Canvas canvas, RectF r) {
        int defaultColor = mainTextPaint.getColor();
        int color;
        if (isCapsLock || isShift) {
            color = Color.parseColor("#3B82F6");
        } else {
            color = defaultColor;
        }

        float d = density;
        float cx = r.centerX();
        float cy = r.centerY() + 1f * d;

        Path p = iconScratchPath;
        p.reset();
        p.moveTo(cx, cy - 7.5f * d);
        p.lineTo(cx + 7.5f * d, cy + 0.5f * d);
        p.lineTo(cx + 3.8f * d, cy + 0.5f * d);
        p.lineTo(cx + 3.8f * d, cy + 6.6f * d);
        p.lineTo(cx - 3.8f * d, cy + 6.6f * d);
        p.lineTo(cx - 3.8f * d, cy + 0.5f * d);
        p.lineTo(cx - 7.5f * d, cy + 0.5f * d);
        p.close();

        shiftArrowPaint.setStrokeWidth(2.0f * d);
        shiftArrowPaint.setColor(color);
        canvas.drawPath(p, shiftArrowPaint);

        if (isCapsLock) {
            canvas.drawLine(r.centerX() - 9f * d, r.top + 8f * d, r.centerX() + 9f * d, r.top + 8f * d, shiftActiveAccentPaint);
        } else if (isShift) {
            canvas.drawCircle(r.centerX(), r.top + 8f * d, 2.2f * d, shiftActiveAccentPaint);
        }
    }

    private String ellipsizeWord(String s, float maxW, Paint p) {
        if (s == null) return "";
        if (p.measureText(s) <= maxW) return s;
        int length = s.length();
        while (length > 1 && p.measureText(s.substring(0, length) + "…") > maxW) {
            length--;
        }
        return s.substring(0, length) + "…";
    }

    /**
     * Keeps the action part of imeOptions, without its flag bits, and redraws only when it
     * differs. Only the action constants below pick a special icon.
     */
    public void setEnterActionIcon(int imeOptions) {
        if (enterActionId != (imeOptions & EditorInfo.IME_MASK_ACTION)) {
            enterActionId = imeOptions & EditorInfo.IME_MASK_ACTION;
            invalidate();
        }
    }

    private void drawLargeEnterIcon(Canvas canvas, RectF r) {
        switch (enterActionId) {
            case EditorInfo.IME_ACTION_SEARCH -> drawSearchIcon(canvas, r);
            case EditorInfo.IME_ACTION_SEND -> drawSendIcon(canvas, r);
            case EditorInfo.IME_ACTION_NEXT -> drawArrowRightIcon(canvas, r);
            case EditorInfo.IME_ACTION_GO -> drawArrowRightIcon(canvas, r);
            case EditorInfo.IME_ACTION_DONE -> drawCheckIcon(canvas, r);
            default -> {
                float cx = r.centerX();
                float cy = r.centerY();
                float arm = 12.0f * density;
                float h = 5.8f * density;
                Path p = iconScratchPath;
                p.reset();
                p.moveTo(cx + arm, cy - 7.8f * density);
                p.lineTo(cx + arm, cy + 2.0f * density);
                p.lineTo(cx - arm, cy + 2.0f * density);
                p.moveTo(cx - arm + h, cy + 2.0f * density - h);
                p.lineTo(cx - arm, cy + 2.0f * density);
                p.lineTo(cx - arm + h, cy + 2.0f * density + h);
                canvas.drawPath(p, enterArrowPaint);
            }
        }
    }

    private void drawSearchIcon(Canvas canvas, RectF r) {
        float cx = r.centerX() - 1.5f * density;
        float cy = r.centerY() - 1.5f * density;
        float radius = 6.2f * density;
        canvas.drawCircle(cx, cy, radius, enterArrowPaint);
        float handle = radius * 0.72f;
        canvas.drawLine(cx + handle, cy + handle, cx + handle + 5.5f * density,
                cy + handle + 5.5f * density, enterArrowPaint);
    }

    private void drawCheckIcon(Canvas canvas, RectF r) {
        float cx = r.centerX();
        float cy = r.centerY();
        Path p = iconScratchPath;
        p.reset();
        p.moveTo(cx - 9.0f * density, cy);
        p.lineTo(cx - 2.5f * density, cy + 6.5f * density);
        p.lineTo(cx + 9.0f * density, cy - 7.0f * density);
        canvas.drawPath(p, enterArrowPaint);
    }

    private void drawArrowRightIcon(Canvas canvas, RectF r) {
        float cx = r.centerX();
        float cy = r.centerY();
        float arm = 9.0f * density;
        float h = 6.0f * density;
        float dir = isRtlScript() ? -1f : 1f;

        Path p = iconScratchPath;
        p.reset();
        p.moveTo(cx - arm * dir, cy);
        p.lineTo(cx + arm * dir, cy);
        p.moveTo(cx + (arm - h) * dir, cy - h);
        p.lineTo(cx + arm * dir, cy);
        p.lineTo(cx + (arm - h) * dir, cy + h);
        canvas.drawPath(p, enterArrowPaint);
    }

    private void drawSendIcon(Canvas canvas, RectF r) {
        float cx = r.centerX();
        float cy = r.centerY();
        float dir = isRtlScript() ? -1f : 1f;

        Path p = iconScratchPath;
        p.reset();
        p.moveTo(cx - 8.5f * dir * density, cy - 6.5f * density);
        p.lineTo(cx + 9.0f * dir * density, cy);
        p.lineTo(cx - 8.5f * dir * density, cy + 6.5f * density);
        p.lineTo(cx - 2.5f * dir * density, cy);
        p.close();
        Paint.Style oldStyle = enterArrowPaint.getStyle();
        enterArrowPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(p, enterArrowPaint);
        enterArrowPaint.setStyle(oldStyle);
    }

    private KeyDef findKeyAt(float x, float y) {
        for (KeyDef key : splitDuplicateKeys) {
            if (key.rect.contains(x, y)) return key;
        }
        for (List<KeyDef> row : rows) {
            for (KeyDef key : row) {
                if (key.rect.contains(x, y)) return key;
            }
        }
        return null;
    }

    private int getHorizontalSuggestionZone(float x) {
        if (getWidth() <= 0) return 1;
        return (int) Math.floor((Math.max(0f, Math.min(0.999f, x / getWidth()))) * 3f);
    }

    private int getClickedSuggestionSlot(float tapX) {
        for (int i = 0; i < 3; i++) {
            if (tapX >= suggestionRects[i].left && tapX <= suggestionRects[i].right) {
                return i;
            }
        }
        if (tapX < suggestionRects[0].left) return 0;
        if (tapX > suggestionRects[2].right) return 2;
        // Если палец попал в чёрные зоны между прямоугольниками — считаем центр
        return 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float suggestionBarHeight = getSuggestionBarHeight();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                multiTouchResolved = false;

                if (isLongPressPopupVisible && longPressAwaitingTap) {
                    if (longPressPopupBoxRect.contains(x, y)) {
                        int choiceIndex = findLongPressOptionIndexAtX(x);
                        if (choiceIndex >= 0 && choiceIndex < longPressOptions.size()) {
                            String choice = longPressOptions.get(choiceIndex);
                            vibrateTap(false);
                            soundController.playKeyClick();
                            commitLongPressChoice(choice);
                        }

                        isLongPressPopupVisible = false;
                        longPressAwaitingTap = false;
                        invalidate();
                        return true;
                    }

                    isLongPressPopupVisible = false;
                    longPressAwaitingTap = false;
                    invalidate();
                }

                startX = x;
                startY = y;
                lastTouchX = x;
                isDragging = false;
                longPressConsumed = false;
                suggestionLongPressConsumed = false;
                touchDownSuggestionSlot = -1;
                menuButtonPressed = false;
                micButtonPressed = false;
                touchDownKey = null;
                visualPressedKey = null;
                activePreviewKey = null;
                spaceCursorModeActive = false;
                handler.removeCallbacks(spaceCursorHoldRunnable);

                if (isResizeDragMode) {
                    return true;
                }

                if (voiceEnabled && micButtonRect.contains(x, y)) {
                    micButtonPressed = true;
                    vibrateTap(false);
                    soundController.playKeyClick();
                    invalidate();
                    return true;
                }

                if (menuButtonRect.contains(x, y)) {
                    menuButtonPressed = true;
                    vibrateTap(false);
                    soundController.playKeyClick();
                    invalidate();
                    return true;
                }

                if (y <= suggestionBarHeight) {
                    touchDownSuggestionSlot = getClickedSuggestionSlot(x);
                    suggestionTouchDownTime = SystemClock.uptimeMillis();
                    handler.postDelayed(suggestionLongPressRunnable, prefs.getLongPressDelayMs());
                    return true;
                }

                touchDownKey = findKeyAt(x, y);

                if (touchDownKey != null && forgivingLongPress(touchDownKey)) {
                    if (gestureInsideDp > 0f) {
                        float safeZoneTopY = getHeight() - gestureInsideDp * density;
                        if (y > safeZoneTopY) {
                            touchDownKey = null;
                        }
                    }
                }
                
                if (touchDownKey != null) {
                    visualPressedKey = touchDownKey;

                    if (prefs.isKeyBounceAnimationEnabled()) {
                        bounceKey = touchDownKey;
                        bounceStartTime = SystemClock.uptimeMillis();
                    }

                    if (prefs.isKeyPreviewPopupEnabled() && (touchDownKey.type == KeyType.CHAR || touchDownKey.type == KeyType.PERIOD)) {
                        activePreviewKey = touchDownKey;
                    }
                    
                    invalidate();

                    if (touchDownKey.type == KeyType.BACKSPACE) {
                        backspaceHeld = false;
                        backspaceRepeatStartUptime = SystemClock.uptimeMillis();
                        handler.postDelayed(repeatBackspaceRunnable, 380);
                    } else if (touchDownKey.type == KeyType.CHAR || touchDownKey.type == KeyType.PERIOD || touchDownKey.type == KeyType.SHIFT || touchDownKey.type == KeyType.LANGUAGE || touchDownKey.type == KeyType.EMOJI) {
                        long delay = prefs.getLongPressDelayMs();
                        if (forgivingLongPress(touchDownKey)) {
                            delay = Math.min(delay, 220L);
                        }
                        handler.postDelayed(longPressRunnable, delay);
                    } else if (touchDownKey.type == KeyType.SPACE && prefs.isSpaceCursorDragEnabled()) {
                        spaceCursorModeActive = false;
                        handler.postDelayed(spaceCursorHoldRunnable, 180L);
                    }
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (multiTouchResolved) return true;

                lastTouchX = x;
                float dxMove = x - startX;
                float dyMove = y - startY;

                if (isLongPressPopupVisible && !longPressAwaitingTap) {
                    boolean allowSliding = Math.abs(dxMove) > 8f * density || longPressPopupBoxRect.contains(x, y);
                    if (allowSliding) {
                        hasSlidDuringLongPress = true;
                        int maxSteps = Math.max(1, longPressOptions.size() - 1);

                        float popupCellWidth = longPressCellW * 0.80f;
                        float availableWidth = (x >= longPressDragBaseX) 
                                ? (getWidth() - 24f * density - longPressDragBaseX) 
                                : (longPressDragBaseX - 24f * density);

                        float dynamicCellWidth = availableWidth > 0 
                                ? Math.min(popupCellWidth, availableWidth / maxSteps) 
                                : popupCellWidth;
                        
                        dynamicCellWidth = Math.max(dynamicCellWidth, 8f * density);

                        int stepsOffset = Math.round((x - longPressDragBaseX) / dynamicCellWidth);
                        int targetIdx = Math.max(0, Math.min(longPressOptions.size() - 1, longPressBaseIndex + stepsOffset));
                        
                        if (targetIdx != longPressHighlightedIndex) {
                            longPressHighlightedIndex = targetIdx;
                            vibrateTap(false);
                            invalidate();
                        }
                    }
                    return true;
                }

                boolean forgivingSwipeMove = forgivingLongPress(touchDownKey);
                float slopDpMove = forgivingSwipeMove ? 18f : 9f;

                if (Math.hypot(dxMove, dyMove) > slopDpMove * density) {
                    isDragging = true;

                    // Чёрная продувка: жест не «нажатие» -> не открываем QK/Mic
                    menuButtonPressed = false;
                    micButtonPressed = false;

                    handler.removeCallbacks(longPressRunnable);
                    handler.removeCallbacks(repeatBackspaceRunnable);
                    handler.removeCallbacks(suggestionLongPressRunnable);

                    if (visualPressedKey != null || activePreviewKey != null) {
                        visualPressedKey = null;
                        activePreviewKey = null;
                        invalidate();
                    }
                }

                if (spaceCursorModeActive && listener != null) {
                    float stepPx = 14f * density;

                    while (x - spaceCursorStepBaseX >= stepPx) {
                        listener.onCursorStep(true);
                        spaceCursorStepBaseX += stepPx;
                    }
                    while (x - spaceCursorStepBaseX <= -stepPx) {
                        listener.onCursorStep(false);
                        spaceCursorStepBaseX -= stepPx;
                    }
                }
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (isResizeDragMode) return true;

                if (!multiTouchResolved) {
                    handler.removeCallbacks(longPressRunnable);
                    handler.removeCallbacks(repeatBackspaceRunnable);
                    handler.removeCallbacks(suggestionLongPressRunnable);
                    handler.removeCallbacks(spaceCursorHoldRunnable);

                    if (isLongPressPopupVisible) {
                        isLongPressPopupVisible = false;
                        longPressAwaitingTap = false;
                    } else if (touchDownKey != null && !isDragging && !longPressConsumed) {
                        vibrateTap(false);
                        if (touchDownKey.type == KeyType.BACKSPACE) {
                            soundController.playBackspaceClick();
                        } else {
                            soundController.playKeyClick();
                        }
                        handleKeyTap(touchDownKey);
                    }

                    touchDownKey = null;
                    visualPressedKey = null;
                    activePreviewKey = null;
                    isDragging = false;
                    spaceCursorModeActive = false;

                    int idx = event.getActionIndex();
                    float xx = event.getX(idx);
                    float yy = event.getY(idx);
                    if (yy > suggestionBarHeight) {
                        KeyDef secondKey = findKeyAt(xx, yy);
                        if (secondKey != null) {
                            bounceKey = secondKey;
                            bounceStartTime = SystemClock.uptimeMillis();

                            vibrateTap(false);
                            if (secondKey.type == KeyType.BACKSPACE) soundController.playBackspaceClick();
                            else soundController.playKeyClick();

                            handleKeyTap(secondKey);
                        }
                    }

                    multiTouchResolved = true;
                    invalidate();
                } else {
                    // Каждый следующий палец сразу срабатывает как отдельное нажатие
                    int extraIdx = event.getActionIndex();
                    float extraX = event.getX(extraIdx);
                    float extraY = event.getY(extraIdx);
                    if (extraY > suggestionBarHeight) {
                        KeyDef extraKey = findKeyAt(extraX, extraY);
                        if (extraKey != null) {
                            bounceKey = extraKey;
                            bounceStartTime = SystemClock.uptimeMillis();

                            vibrateTap(false);
                            if (extraKey.type == KeyType.BACKSPACE) soundController.playBackspaceClick();
                            else soundController.playKeyClick();

                            handleKeyTap(extraKey);
                            invalidate();
                        }
                    }
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (multiTouchResolved) {
                    multiTouchResolved = false;
                    touchDownKey = null;
                    visualPressedKey = null;
                    activePreviewKey = null;
                    isDragging = false;
                    spaceCursorModeActive = false;
                    invalidate();
                    return true;
                }

                handler.removeCallbacks(longPressRunnable);
                handler.removeCallbacks(repeatBackspaceRunnable);
                handler.removeCallbacks(suggestionLongPressRunnable);
                handler.removeCallbacks(spaceCursorHoldRunnable);

                // Ending a cursor drag types nothing, and neither does a cancelled gesture, which
                // also closes the long-press popup and button flash it left.
                if (spaceCursorModeActive || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    spaceCursorModeActive = false;
                    isLongPressPopupVisible = false;
                    longPressAwaitingTap = false;
                    menuButtonPressed = false;
                    micButtonPressed = false;
                    touchDownKey = null;
                    visualPressedKey = null;
                    activePreviewKey = null;
                    isDragging = false;
                    invalidate();
                    return true;
                }

                if (isLongPressPopupVisible && !longPressAwaitingTap) {
                    if (longPressHighlightedIndex >= 0 && longPressHighlightedIndex < longPressOptions.size()) {
                        String choice = longPressOptions.get(longPressHighlightedIndex);
                        isLongPressPopupVisible = false;
                        longPressAwaitingTap = false;
                        touchDownKey = null;
                        visualPressedKey = null;
                        activePreviewKey = null;

                        vibrateTap(false);
                        soundController.playKeyClick();
                        commitLongPressChoice(choice);
                        invalidate();
                        return true;
                    }

                    // Если не попали в ячейку, просто переводим попап в режим ожидания тапа (не закрываем)
                    longPressAwaitingTap = true;
                    touchDownKey = null;
                    visualPressedKey = null;
                    activePreviewKey = null;
                    invalidate();
                    return true;
                }

                float dxOnUp = x - startX;
                float dyOnUp = y - startY;
                KeyDef pressedOnUp = touchDownKey;
                boolean menuReadyOnUp = menuButtonPressed;
                boolean micReadyOnUp = micButtonPressed;
                touchDownKey = null;
                visualPressedKey = null;
                activePreviewKey = null;
                menuButtonPressed = false;
                micButtonPressed = false;
                isDragging = false;
                invalidate();

                if (longPressConsumed) {
                    return true;
                }

                if (suggestionLongPressConsumed) {
                    suggestionLongPressConsumed = false;
                    touchDownSuggestionSlot = -1;
                    return true;
                }

                touchDownSuggestionSlot = -1;

                if (micReadyOnUp && micButtonRect.contains(x, y)) {
                if (listener != null) listener.onVoiceInputRequested();
                return true;
            }

                if (menuReadyOnUp && menuButtonRect.contains(x, y)) {
                    if (listener != null) listener.onToggleClipboardMenu();
                    return true;
                }

                if (startY > 0 && startY <= suggestionBarHeight
                        && Math.abs(dxOnUp) < 22f * density
                        && Math.abs(dyOnUp) < 22f * density) {

                    long gestureDurationUp = SystemClock.uptimeMillis() - suggestionTouchDownTime;
                    if (gestureDurationUp < MIN_SUGGESTION_TAP_HOLD_MS) return true;

                    int slot = getClickedSuggestionSlot(x);
                    vibrateTap(false);

                    if (!(middleBlocked && slot == 1)) {
                        if (hasSuggestionInSlot(slot)) soundController.playSwipeUpSound();
                        launchWordOutsideKeyboard(slot);
                    }

                    if (listener != null) listener.onSwipeUpSuggestion(slot);
                    return true;
                }

                if (pressedOnUp != null
                        && pressedOnUp.type == KeyType.SPACE
                        && prefs.isSpaceSwipeLangEnabled()
                        && prefs.getEnabledLanguages().size() >= 2) {

                    float swipeThresholdPx = 26f * density;
                    if (Math.abs(dxOnUp) > swipeThresholdPx && Math.abs(dxOnUp) > Math.abs(dyOnUp) * 1.2f) {

                        String oldLabel = pressedOnUp.main;
                        toggleLanguage(dxOnUp > 0f ? 1 : -1);

                        if (oldLabel != null && !oldLabel.isEmpty()) {
                            langSlideOld = oldLabel;
                            langSlideDir = dxOnUp > 0f ? 1 : -1;
                            langSlideStart = SystemClock.uptimeMillis();
                            invalidate();
                        }
                        return true;
                    }
                }

                if (dyOnUp < -42f * density && Math.abs(dyOnUp) > Math.abs(dxOnUp) * 1.15f) {
                    int startZone = getHorizontalSuggestionZone(startX);

                    vibrateTap(false);

                    if (!(middleBlocked && startZone == 1)) {
                        if (hasSuggestionInSlot(startZone)) soundController.playSwipeUpSound();
                        launchWordOutsideKeyboard(startZone);
                    }

                    if (listener != null) listener.onSwipeUpSuggestion(startZone);
                    return true;
                }

                if (prefs.isSwipeDownSymbolsEnabled() && dyOnUp > 42f * density && Math.abs(dyOnUp) > Math.abs(dxOnUp) * 1.15f) {
                    vibrateTap(false);
                    soundController.playSwipeUpSound();
                    isSymbols = !isSymbols;
                    rebuildKeys();
                    return true;
                }

                if (prefs.isSwipeDownCopyPasteEnabled() && dyOnUp > 42f * density && Math.abs(dyOnUp) > Math.abs(dxOnUp) * 1.15f) {
                    if (listener != null && listener.onSwipeDownCopyPaste()) {
                        vibrateTap(true);
                        soundController.playSwipeDeleteSound();
                    }
                    return true;
                }

                float gestureThreshold = 75f * density;

                // With direction 0, a leftward drag deletes the word and a rightward drag selects
                // all; any other value mirrors both.
                boolean isLeftSwipe = (prefs.getSwipeDeleteDirection() == 0) 
                        ? (dxOnUp < -gestureThreshold) 
                        : (dxOnUp > gestureThreshold);

                if (prefs.isSwipeDeleteWordEnabled() && isLeftSwipe && Math.abs(dxOnUp) > Math.abs(dyOnUp) * 1.5f) {
                    if (listener != null) {
                        boolean ok = listener.onSwipeLeftDeleteWord();
                        if (ok) {
                            startDeleteTagAnimation(startX, startY, dxOnUp);
                            vibrateTap(true);
                            soundController.playSwipeDeleteSound();
                        }
                    }
                    return true;
                }

                boolean isRightSwipe = (prefs.getSwipeDeleteDirection() == 0) 
                        ? (dxOnUp > gestureThreshold) 
                        : (dxOnUp < -gestureThreshold);

                if (prefs.isSwipeSelectAllEnabled() && isRightSwipe && Math.abs(dxOnUp) > Math.abs(dyOnUp) * 1.5f) {
                    if (listener != null && listener.onSwipeSelectAll()) {
                        vibrateTap(true);
                        soundController.playSwipeDeleteSound();
                    }
                    return true;
                }

                if (pressedOnUp != null) {
                    vibrateTap(false);

                    if (pressedOnUp.type == KeyType.BACKSPACE) {
                        soundController.playBackspaceClick();
                    } else {
                        soundController.playKeyClick();
                    }

                    if (pressedOnUp.type == KeyType.CHAR || pressedOnUp.type == KeyType.PERIOD) {
                        afterDrawAction = () -> handleKeyTap(pressedOnUp);
                        invalidate();
                    } else {
                        handleKeyTap(pressedOnUp);
                    }
                }

                return true;
        }

        return super.onTouchEvent(event);
    }

    private void handleKeyTap(KeyDef k) {
        if (listener == null) return;
        switch (k.type) {
            case SYMBOLS:
                isSymbols = !isSymbols;
                rebuildKeys();
                break;
            case EMOJI:
                if (emojiKeySuggestion != null) {
                    String em = emojiKeySuggestion;
                    emojiKeySuggestion = null;
                    listener.onEmojiSuggestionAccepted(em);
                    invalidate();
                } else {
                    listener.onToggleEmoji();
                }
                break;
            case LANGUAGE:
                toggleLanguage();
                break;
            case SPACE:
                listener.onCharacterTyped(" ");
                break;
            case PERIOD:
                listener.onCharacterTyped(isHindi ? "\u0964" : (isUrdu ? "\u06d4" : (isBangla ? "\u0964" : ".")));
                break;
            case ENTER:
                listener.onEnterKey();
                break;
            case CHAR:
                listener.onCharacterTyped(k.main);
                if (isSymbols && prefs.isAutoSwitchAfterApostrophe()
                        && ("'".equals(k.main) || "\u2019".equals(k.main))) {
                    isSymbols = false;
                    rebuildKeys();
                    break;
                }
                // auto-release shift unless caps lock
                if (!isArabic && isShift && !isCapsLock) {
                    isShift = false;
                    rebuildKeys();
                }
                break;
            case BACKSPACE:
                if (backspaceHeld) {
                    backspaceHeld = false;
                    listener.onBackspaceRepeat();
                } else {
                    listener.onBackspaceSingle();
                }
                break;
            case SHIFT:
                long now = SystemClock.uptimeMillis();
                // a second tap within 340 ms turns on caps lock
                if (now - lastShiftTapTime < 340L) {
                    isCapsLock = true;
                    isShift = true;
                    lastShiftTapTime = now;
                    rebuildKeys();
                    break;
                }
                lastShiftTapTime = now;
                if (isCapsLock) {
                    isCapsLock = false;
                    isShift = false;
                } else {
                    isShift = !isShift;
                }
                rebuildKeys();
                break;
            default:
                break;
        }
    }

    private float bottomRowHeightForScale(float keyboardScale) {
        return density * 50f * keyboardScale;
    }

    private float extraBottomRowGapPx() {
        return 0f;
    }

    private float getSuggestionBarHeight() {
        return density * 36f * suggestionBarScale;
    }

    private float keyRowHeightForScale(float keyboardScale) {
        return density * 52f * keyboardScale;
    }

    public int getActiveKeyboardStyle() {
        return keyboardStyle;
    }

    public String getActiveLanguageCode() {
        return currentLangCode;
    }

    public String getCurrentLangCode() {
        return currentLangCode;
    }

    public float getSuggestionBarTopPx() {
        // At the very top of the keyboard view
        return 0f;
    }

    /** True when a screenshot thumbnail is present. */
    public boolean hasScreenshotThumb() {
        return shotThumb != null;
    }

    public boolean isArabic() {
        return isArabic;
    }

    public boolean isBangla() {
        return isBangla;
    }

    public boolean isHindi() {
        return isHindi;
    }

    public boolean isLightTheme() {
        return themeMode == 1;
    }

    public boolean isResizeDragMode() {
        return isResizeDragMode;
    }

    public boolean isRtlScript() {
        return isArabic || isUrdu;
    }

    public boolean isToolbarIdleMode() {
        return toolbarIdleMode;
    }

    public boolean isUrdu() {
        return isUrdu;
    }

    public void setKeyboardActionListener(KeyboardActionListener l) {
        listener = l;
    }

    public void setMiddleBlocked(boolean blocked) {
        middleBlocked = blocked;
    }

    public void setPasswordFieldMode(boolean v) {
        if (passwordFieldMode == v) return;
        passwordFieldMode = v;
        rebuildKeys();
    }

    /**
     * Transparent overlay layer that draws the flying suggestion word above the keyboard.
     */
    private class TopOverlayCanvasView extends View {

        public TopOverlayCanvasView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (flyingWordText == null) return;
            long elapsed = SystemClock.uptimeMillis() - flyingStartTime;
            if (elapsed >= FLY_OUTSIDE_DURATION_MS) {
                flyingWordText = null;
                animatingSlotIndex = -1;
                BlackBerryKeyboardView.this.invalidate();
                return;
            }
            float aimTop = getHeight() - getSuggestionBarHeight() * 0.45f;
            float fractionDone = elapsed / (float) FLY_OUTSIDE_DURATION_MS;
            BlackBerryKeyboardView.this.drawGhostFlyingWord(canvas, flyingWordText, flyingWordCenterX + overlayOffsetX, aimTop, fractionDone);
            postInvalidateOnAnimation();
            BlackBerryKeyboardView.this.postInvalidateOnAnimation();
        }
    }

    /** Resize editor overlay: a drag bar with Reset and Done buttons and a scrim above the previewed keyboard. */
    private class ResizePreviewOverlayView extends View {
        final RectF resizeDoneButtonRect = new RectF();
        float dragStartY = 0f;
        final RectF resizeDragHandlePillRect = new RectF();
        final RectF resizeHandleBarRect = new RectF();
        float previewScale = 1f;
        final RectF resizeResetButtonRect = new RectF();
        float resizeStartScale = 1f;
        boolean resizeDoneButtonPressed = false;
        boolean resizeResetButtonPressed = false;
        boolean isResizingDrag = false;
        int totalPreviewHeightPx = 0;

        ResizePreviewOverlayView(Context context) {
            super(context);
        }

        void computeOverlayRects(int w, float scale) {
            float barHeight = density * 36f;
            float kbContentHeight = contentHeightForScale(scale);
            float keyboardTop = Math.max(0f, totalPreviewHeightPx - kbContentHeight);
            float barTop = keyboardTop;
            resizeHandleBarRect.set(0f, barTop, w, barTop + barHeight);

            float pillHeight = barHeight - density * 8f;
            float pillWidth = density * 78f;
            float pillTop = barTop + (barHeight - pillHeight) / 2f;

            resizeResetButtonRect.set(
                density * 8f, pillTop,
                density * 8f + pillWidth, pillTop + pillHeight);
            resizeDoneButtonRect.set(
                w - density * 8f - pillWidth, pillTop,
                w - density * 8f, pillTop + pillHeight);

            float grip = density * 34f;
            float cy = barTop + (barHeight - grip) / 2f;
            resizeDragHandlePillRect.set(
                (w - grip) / 2f, cy,
                (w + grip) / 2f, cy + grip);
        }

        private void drawResizePill(Canvas canvas, RectF r, Paint bg, boolean checkIcon, String label) {
            float capsuleRadius = r.height() / 2f;
            canvas.drawRoundRect(r, capsuleRadius, capsuleRadius, bg);
            resizeRingPaint.setStrokeWidth(density * 1f);
            canvas.drawRoundRect(r, capsuleRadius, capsuleRadius, resizeRingPaint);

            float iconBox = density * 12f;
            float gap = density * 5f;
            float maxTextW = r.width() - iconBox - gap - density * 18f;
            float baseSp = scaledDensity * 11.5f;
            float textSize = baseSp;
            sugPrimaryTextPaint.setTextSize(textSize);
            float textW = sugPrimaryTextPaint.measureText(label);
            if (textW > maxTextW) {
                textSize = baseSp * maxTextW / textW;
                sugPrimaryTextPaint.setTextSize(textSize);
                textW = sugPrimaryTextPaint.measureText(label);
            }

            float contentW = iconBox + gap + textW;
            float left = r.centerX() - contentW / 2f;
            float midY = r.centerY();
            float halfBox = iconBox / 2f;
            float lx = left + halfBox;

            resizeIconPaint.setStrokeWidth(density * 1.9f);
            if (checkIcon) {
                Path pc = iconScratchPath;
                pc.reset();
                pc.moveTo(lx - 0.75f * halfBox, midY + 0.05f * halfBox);
                pc.lineTo(lx - 0.2f * halfBox, midY + 0.6f * halfBox);
                pc.lineTo(lx + 0.8f * halfBox, midY - halfBox * 0.55f);
                canvas.drawPath(pc, resizeIconPaint);
            } else {
                float arcRadius = halfBox * 0.8f;
                RectF arcRect = new RectF(lx - arcRadius, midY - arcRadius, lx + arcRadius, midY + arcRadius);
                canvas.drawArc(arcRect, 30f, 275f, false, resizeIconPaint);
                double ang = Math.toRadians(305.0);
                float aex = lx + (float) (arcRadius * Math.cos(ang));
                float aey = midY + (float) (arcRadius * Math.sin(ang));
                float ux = (float) (-Math.sin(ang));
                float uy = (float) Math.cos(ang);
                float hs = 0.5f * halfBox;
                aex += ux * halfBox * 0.2f;
                aey += halfBox * uy * 0.2f;
                float s1x = aex - ux * hs + (-uy) * hs;
                float s1y = aey - uy * hs + ux * hs;
                float s2x = aex - ux * hs - (-uy) * hs;
                float s2y = aey - uy * hs - ux * hs;
                canvas.drawLine(aex, aey, s1x, s1y, resizeIconPaint);
                canvas.drawLine(aex, aey, s2x, s2y, resizeIconPaint);
            }

            float tx = left + iconBox + gap;
            float ty = r.centerY()
                - (sugPrimaryTextPaint.descent() + sugPrimaryTextPaint.ascent()) / 2f;
            canvas.drawText(label, tx, ty, sugPrimaryTextPaint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float tbTop = resizeHandleBarRect.top;
            float w = getWidth();
            float totalH = totalPreviewHeightPx;

            canvas.drawRect(0f, 0f, w, tbTop, resizeScrimPaint);
            canvas.drawLine(0f, tbTop, w, tbTop, resizeFrameBorderPaint);
            canvas.drawLine(0f, tbTop, 0f, totalH, resizeFrameBorderPaint);
            canvas.drawLine(w, tbTop, w, totalH, resizeFrameBorderPaint);

            int colorSave = sugPrimaryTextPaint.getColor();
            Paint.Align alSave = sugPrimaryTextPaint.getTextAlign();
            float tsSave = sugPrimaryTextPaint.getTextSize();
            Typeface tfSave = sugPrimaryTextPaint.getTypeface();
            sugPrimaryTextPaint.setTextAlign(Paint.Align.LEFT);
            sugPrimaryTextPaint.setColor(Color.WHITE);
            sugPrimaryTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

            String resetLabel = isArabic ? "\u0627\u0633\u062a\u0639\u0627\u062f\u0629"
                : ("es".equals(currentLangCode) ? "Restablecer"
                : ("fr".equals(currentLangCode) ? "R\u00e9initialiser"
                : ("hi".equals(currentLangCode) ? "\u0930\u0940\u0938\u0947\u091f"
                : ("ur".equals(currentLangCode) ? "\u0631\u06cc \u0633\u06cc\u0679"
                : ("id".equals(currentLangCode) ? "Atur ulang"
                : ("bn".equals(currentLangCode) ? "\u09b0\u09bf\u09b8\u09c7\u099f"
                : "Reset"))))));
            drawResizePill(canvas, resizeResetButtonRect,
                resizeResetButtonPressed ? resizeResetBarPressedPaint : resizeResetBarPaint,
                false, resetLabel);

            String doneLabel = isArabic ? "\u062a\u0645"
                : ("es".equals(currentLangCode) ? "Listo"
                : ("fr".equals(currentLangCode) ? "Termin\u00e9"
                : ("hi".equals(currentLangCode) ? "\u0939\u094b \u0917\u092f\u093e"
                : ("ur".equals(currentLangCode) ? "\u06c1\u0648 \u06af\u06cc\u0627"
                : ("id".equals(currentLangCode) ? "Selesai"
                : ("bn".equals(currentLangCode) ? "\u09b9\u09af\u09bc\u09c7 \u0997\u09c7\u099b\u09c7"
                : "Done"))))));
            drawResizePill(canvas, resizeDoneButtonRect,
                resizeDoneButtonPressed ? resizeBarPressedPaint : resizeBarPaint,
                true, doneLabel);

            float cr = resizeDragHandlePillRect.height() / 2f;
            canvas.drawRoundRect(resizeDragHandlePillRect, cr, cr, resizePillPaint);
            resizeRingPaint.setStrokeWidth(density * 1f);
            canvas.drawRoundRect(resizeDragHandlePillRect, cr, cr, resizeRingPaint);

            float cx = resizeDragHandlePillRect.centerX();
            float cy = resizeDragHandlePillRect.centerY();
            float g = density * 5f;
            float gy = density * 3f;
            float gap = density * 2.2f;
            resizeIconPaint.setStrokeWidth(density * 1.8f);
            canvas.drawLine(cx - g, cy - gap, cx, cy - gap - gy, resizeIconPaint);
            canvas.drawLine(cx, cy - gap - gy, cx + g, cy - gap, resizeIconPaint);
            canvas.drawLine(cx - g, cy + gap, cx, cy + gap + gy, resizeIconPaint);
            canvas.drawLine(cx, cy + gap + gy, cx + g, cy + gap, resizeIconPaint);

            sugPrimaryTextPaint.setTypeface(tfSave);
            sugPrimaryTextPaint.setColor(colorSave);
            sugPrimaryTextPaint.setTextAlign(alSave);
            sugPrimaryTextPaint.setTextSize(tsSave);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float tx = event.getX();
            float ty = event.getY();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    resizeDoneButtonPressed = false;
                    resizeResetButtonPressed = false;
                    isResizingDrag = false;
                    if (ty >= resizeHandleBarRect.top && ty <= resizeHandleBarRect.bottom) {
                        if (resizeDoneButtonRect.contains(tx, ty)) {
                            resizeDoneButtonPressed = true;
                            invalidate();
                            return true;
                        }
                        if (resizeResetButtonRect.contains(tx, ty)) {
                            resizeResetButtonPressed = true;
                            invalidate();
                            return true;
                        }
                        isResizingDrag = true;
                        dragStartY = ty;
                        resizeStartScale = previewScale;
                    }
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (isResizingDrag) {
                        float dy = ty - dragStartY;
                        float ds = -dy / (220f * density);
                        float newScale = Math.max(0.7f, Math.min(RESIZE_DRAG_MAX_SCALE, resizeStartScale + ds));
                        if (Math.abs(newScale - previewScale) > 0.004f) {
                            previewScale = newScale;
                            computeOverlayRects(getWidth(), previewScale);
                            invalidate();
                        }
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    boolean donePressed = resizeDoneButtonPressed;
                    boolean resetPressed = resizeResetButtonPressed;
                    resizeDoneButtonPressed = false;
                    resizeResetButtonPressed = false;
                    isResizingDrag = false;
                    invalidate();
                    if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        return true;
                    }
                    if (donePressed && resizeDoneButtonRect.contains(tx, ty)) {
                        commitResizePreview(previewScale);
                    } else if (resetPressed && resizeResetButtonRect.contains(tx, ty)) {
                        previewScale = 1f;
                        computeOverlayRects(getWidth(), previewScale);
                        soundController.playKeyClick();
                        invalidate();
                    }
                    return true;
                }
                default:
                    return true;
            }
        }
    }
}
