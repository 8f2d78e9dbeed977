package com.zenterel.keyboard;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlackBerryKeyboardView extends View {

    /**
     * Callbacks that the view raises for typed keys, gestures and toolbar buttons. Methods that
     * return a boolean hand a result back to the view.
     */
    public interface KeyboardActionListener {
        void onCharacterTyped(String output);

        void onEnterKey();

        void onLanguageChanged(boolean isArabic);

        void onToggleEmoji();

        void onToggleClipboardMenu();

        void onVoiceInputRequested();

        boolean onBackspaceSingle();

        boolean onBackspaceRepeat();

        boolean onSwipeLeftDeleteWord();

        void onSwipeUpSuggestion(int slotIndex);

        boolean onSwipeDownCopyPaste();

        boolean onSwipeSelectAll();

        /**
         * true steps the cursor right, and false steps it left.
         */
        void onCursorStep(boolean right);

        void onEmojiSuggestionAccepted(String candidate);

        void onSuggestionLongPress(int slotIndex, String candidate);
    }

    /** A single key: its label, secondary label, long-press alternatives, kind and width weight. */
    public static class KeyDef {
        /**
         * Final, so a key's bounds can only be changed in place and never swapped for another
         * RectF.
         */
        public final RectF rect = new RectF();
        public boolean emojiHost = false;
        public final String main;
        public final String sub;
        public final List<String> alts;
        public final KeyType type;
        public final float weight;

        /**
         * A null sub becomes "" and null alts become an empty immutable list, so neither field is
         * ever null. main, type and weight are stored as given, and main may still be null.
         */
        public KeyDef(String main, String sub, List<String> alts, KeyType type, float weight) {
            this.main = main;
            this.sub = sub == null ? "" : sub;
            // A non-null alts list is kept by reference, so later changes the caller makes to it
            // show through here.
            this.alts = alts == null ? Collections.emptyList() : alts;
            this.type = type;
            this.weight = weight;
        }

        /**
         * The shorter constructors default to a CHAR key with weight 1.0.
         */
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
     * Sixteen single characters, each taken as its own symbol.
     */
    private static final String SYMBOL_PAGE_CHARS = "@#$%&-+()*\"':;!?";
    /**
     * Membership is by exact string, so upper- and lower-case forms of a letter are listed
     * separately, as with "g" and "G".
     */
    private static final Set<String> SPLIT_GAP_DUPLICATE_LETTERS = new HashSet<>(Arrays.asList(
            "ا", "غ", "ة", "g", "v", "G", "V", "گ", "ط"
    ));

    private static final float SIDE_MARGIN_DP  = 1.5f;
    private static final float BOTTOM_SAFE_MIN_DP = 5f;
    private static final float BOTTOM_SAFE_MAX_DP = 8f;
    private static final float BOTTOM_SAFE_FALLBACK_DP = 3f;
    /**
     * At 1.45 a resize drag can reach at most 145% of the base size.
     */
    private static final float RESIZE_DRAG_MAX_SCALE = 1.45f;
    private static final long FLY_OUTSIDE_DURATION_MS      = 820L;
    private static final long MIN_SUGGESTION_TAP_HOLD_MS  = 40L;
    private static final long KEY_BOUNCE_MS = 240;
    private static final long LANG_SLIDE_MS = 30;
    private static final long DELETE_TAG_MS = 380L;
    private static final long BACKSPACE_REPEAT_BASE_MS = 60L;
    private static final long BACKSPACE_REPEAT_FLOOR_MS = 15L;
    private static final long BACKSPACE_ACCEL_STEP_MS = 40L;
    private static final long BACKSPACE_ACCEL_SAFE_PERIOD_MS = 1200L;
    /**
     * The indent is 0.35 of one key width.
     */
    private static final float ENGLISH_ROW2_INDENT_KEYS = 0.35f;
    /**
     * Each value is one comma-separated string of alternatives, such as "é,è,ê,ë" for "e", and
     * must be split on commas before use. Keys are lower-case base letters only.
     */
    private static final java.util.Map<String, String> FRENCH_ALTS = new java.util.HashMap<>();
    private static final java.util.Map<String, String> SPANISH_ALTS;
    static { FRENCH_ALTS.put("a","à,â,æ"); FRENCH_ALTS.put("e","é,è,ê,ë"); FRENCH_ALTS.put("i","î,ï");
             FRENCH_ALTS.put("o","ô,œ"); FRENCH_ALTS.put("u","ù,û,ü"); FRENCH_ALTS.put("c","ç"); FRENCH_ALTS.put("y","ÿ"); }
    static { SPANISH_ALTS = new java.util.HashMap<>(); SPANISH_ALTS.put("a","á"); SPANISH_ALTS.put("e","é");
             SPANISH_ALTS.put("i","í"); SPANISH_ALTS.put("o","ó"); SPANISH_ALTS.put("u","ú,ü"); SPANISH_ALTS.put("n","ñ"); }

    private KeyboardActionListener listener;

    private PopupWindow resizePreviewPopup;
    private ResizePreviewOverlayView resizePreviewView;
    private PopupWindow topOverlayPopup;
    private TopOverlayCanvasView topOverlayView;

    /**
     * The initial language is Arabic, which matches the "ar" default of currentLangCode. The other
     * script flags start false.
     */
    private boolean isArabic = true;
    private boolean isHindi = false;
    private boolean isUrdu = false;
    private boolean isBangla = false;
    private String currentLangCode = "ar";
    private boolean isSymbols = false;
    private boolean isShift = false;
    private boolean isCapsLock = false;

    private boolean isResizeDragMode = false;
    /** True while the current field is a numeric/phone field. */
    private boolean isNumericFieldMode = false;
    private long lastShiftTapTime = 0;

    /**
     * Starts with three entries, one for each rect in suggestionRects.
     */
    private List<String> suggestions = Arrays.asList("السلام", "بسم", "مرحبا");
    private final RectF menuButtonRect = new RectF();
    /**
     * Exactly three suggestion slots. The array is final, and the RectF objects in it are reused
     * rather than replaced.
     */
    private final RectF[] suggestionRects = new RectF[]{new RectF(), new RectF(), new RectF()};
    private boolean menuButtonPressed = false;

    private final RectF micButtonRect = new RectF();
    private boolean micButtonPressed = false;
    private boolean voiceEnabled = true;
    /** True while voice input is listening. */
    private boolean voiceListening = false;

    private boolean toolbarIdleMode = false;

    /** Suggestion word currently animating after a commit. */
    private String  flyingWordText  = null;
    private float   flyingWordCenterX = 0f;
    private float   overlayOffsetX = 0f;
    private long    flyingStartTime = 0L;
    /**
     * Starts at -1, which is not a valid slot index for the three suggestion slots.
     */
    private int     animatingSlotIndex = -1;

    private KeyDef activePreviewKey = null;

    /** One-shot action run after the next draw. */
    private Runnable afterDrawAction = null;

    private boolean isLongPressPopupVisible = false;
    private boolean longPressAwaitingTap = false;
    private boolean longPressOpensEmoji = false;
    /**
     * Starts at the 3dp fallback value rather than inside the 5–8dp min/max range.
     */
    private float   bottomSafeDp = BOTTOM_SAFE_FALLBACK_DP;

    private float   gestureInsideDp = 0f;

    private boolean longPressFromEmojiHost = false;
    private boolean hasSlidDuringLongPress = false;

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
    private float longPressCellW = 44f;

    /** Drag-to-select base position. */
    private float longPressDragBaseX = 0f;
    private int   longPressBaseIndex  = 0;

    /**
     * Each inner list is one row of keys, stored in row order.
     */
    private final List<List<KeyDef>> rows = new ArrayList<>();

    /** Duplicated letter keys placed beside the split gap. */
    private final List<KeyDef> splitDuplicateKeys = new ArrayList<>();

    private float tabletKeyGapX = 0f, tabletKeyGapY = 0f;
    private float keyboardScale = 1.0f;
    private float keyFontScale = 1.12f;
    private float suggestionBarScale = 0.85f;
    private float sugTextScale = 1.0f;
    private int themeMode = 0;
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
    /** Solid-fill paint for the Enter pill. */
    private final Paint enterFillPaint;
    private final Paint stylePaint;
    private boolean enterCustom = false;
    private final Paint shiftActiveAccentPaint;

    private final Paint resizeRingPaint;
    private final Paint resizeIconPaint;
    private final Paint resizeBarPaint;
    private final Paint resizeBarPressedPaint;
    private final Paint resizePillPaint;
    private final Paint resizeResetBarPaint;
    private final Paint resizeResetBarPressedPaint;
    private final Paint resizeScrimPaint;
    private final Paint resizeFrameBorderPaint;

    // Touch & gesture state
    private float startX, startY, lastTouchX;
    private boolean isDragging, longPressConsumed;
    private int activePointerId;
    private boolean multiTouchResolved;
    private KeyDef touchDownKey;
    private KeyDef visualPressedKey;
    private KeyDef bounceKey;
    private long bounceStartTime;
    private String langSlideOld;
    private int langSlideDir;
    private long langSlideStart;
    private int touchDownSuggestionSlot;
    private boolean suggestionLongPressConsumed;
    private long suggestionTouchDownTime;

    /** Suggestion associated with the emoji key. */
    private String emojiKeySuggestion;

    /**
     * The handler and the runnables below are final, so one set of each serves the view for its
     * whole life.
     */
    private final Handler handler;
    private final Runnable suggestionLongPressRunnable;
    private final Runnable longPressRunnable;
    private long backspaceRepeatStartUptime;
    private boolean backspaceHeld;
    private final Runnable repeatBackspaceRunnable;

    private boolean spaceCursorModeActive = false;
    private float   spaceCursorStepBaseX = 0f;
    private final Runnable spaceCursorHoldRunnable;

    private int middleIconType = 0;
    private boolean middleBlocked;
    private int lastRowCount;

    private boolean passwordFieldMode = false;

    private long  deleteTagStart = 0L;
    private float deleteTagX0    = 0f;
    private float deleteTagY     = 0f;
    private float deleteTagDir;
    private final Path deleteTagPath;
    private final Paint deleteTagFill;
    private final Paint deleteTagCross;
    private final KeyboardPreferences prefs;
    private final SoundController     soundController;
    private final Paint outlinePaint;

    /**
     * Null until a thumbnail is set. shotShader is kept alongside it and starts null as well.
     */
    private Bitmap shotThumb           = null;
    private BitmapShader shotShader    = null;
    private final Paint shotThumbPaint;
    private final Paint shotChipFill;
    private final Paint shotChipStroke;
    private final Matrix shotMatrix;
    private final RectF shotChipRect;
    private final RectF shotThumbRect;
    private final RectF undoArcRect;
    private final Path iconScratchPath;

    private final Paint shiftArrowPaint;
    /**
     * Fixed when the view is built, so a later change to the display's density is not picked up.
     */
    private final float density;
    private final float scaledDensity;
}
