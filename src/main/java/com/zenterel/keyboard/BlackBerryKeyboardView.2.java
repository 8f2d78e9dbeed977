package com.zenterel.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Custom keyboard view: draws the keys, the suggestion strip and the long-press
 * popups, and turns touches into keyboard actions.
 */
public class BlackBerryKeyboardView extends View {
    private KeyboardActionListener listener;
    private PopupWindow topOverlayPopup = null;
    private boolean isShift = false;
    private boolean isCapsLock = false;

    private List<String> suggestions = Arrays.asList("السلام", "بسم", "مرحبا");
    private KeyDef activePreviewKey = null;  // key being pressed for translucent preview
    private boolean isLongPressPopupVisible = false;  // true while long-press popup is open
    private boolean longPressAwaitingTap = false;

    // ------- sizing knobs -------
    private float keyboardScale = 1.0f;
    private float keyFontScale = 1.12f;
    private float suggestionBarScale = 0.85f;

    private final Paint fretLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keyDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mainTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Suggestion strip text. */
    private final Paint sugTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sugPrimaryTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Words that visually fly out of a suggestion. */
    private final Paint flyingWordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flyingBadgeBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Long-press flying popup: outer hairline card. */
    private final Paint popupCardBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Long-press flying popup: highlighted variant. */
    private final Paint popupHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Long-press flying popup: variant text. */
    private final Paint popupTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint enterArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Custom-coloured Return key fill. */
    private final Paint enterFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint stylePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean enterCustom = false;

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
    private float startY = 0f;
    private float lastTouchX = 0f;
    private boolean isDragging = false;
    private boolean longPressConsumed = false;
    /**
     * -1 means no pointer is being tracked.
     */
    private int activePointerId = -1;
    private boolean multiTouchResolved = false;
    private KeyDef touchDownKey = null;
    private KeyDef visualPressedKey = null;
    private KeyDef bounceKey = null;
    private long bounceStartTime = 0L;
    private String langSlideOld = null;
    private int langSlideDir = 0;
    private long langSlideStart = 0L;
    /**
     * -1 means the touch did not start on a suggestion slot.
     */
    private int touchDownSuggestionSlot = -1;
    private boolean suggestionLongPressConsumed = false;
    private long suggestionTouchDownTime = 0L;
    private String emojiKeySuggestion = null;

    /**
     * Posting to the main looper keeps every timed callback on the UI thread that also reads these
     * fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable suggestionLongPressRunnable;
    private final Runnable longPressRunnable;
    private long backspaceRepeatStartUptime = 0L;
    private boolean backspaceHeld = false;
    private final Runnable repeatBackspaceRunnable;
    private boolean spaceCursorModeActive = false;
    private float spaceCursorStepBaseX = 0f;
    private final Runnable spaceCursorHoldRunnable;

    private int middleIconType = 0;
    private boolean middleBlocked = false;
    private int lastRowCount = 0;
    private boolean passwordFieldMode = false;  // ignore autocomplete/suggestions

    private long deleteTagStart = 0L;
    private float deleteTagX0 = 0f;
    private float deleteTagY = 0f;
    private float deleteTagDir = 1f;
    private final Path deleteTagPath = new Path();
    private final Paint deleteTagFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** × center-cross stroke. */
    private final Paint deleteTagCross = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap shotThumb = null;
    private BitmapShader shotShader = null;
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

    private final KeyboardPreferences prefs;
    private final SoundController soundController;

    private final float density;
    private final float scaledDensity;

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
        /**
         * The rect is final but mutable, and is filled in place when key bounds are laid out.
         */
        public final RectF rect = new RectF();

        /** Set on the stand-in key that hosts the emoji long-press popup. */
        public boolean emojiHost = false;
        public final String main;
        public final String sub; // secondary label
        public final List<String> alts; // long-press variants
        public final KeyType type;
        public final float weight;

        public KeyDef(String main, String sub, List<String> alts, KeyType t, float weight) {
            this.main = main;
            // A null sub becomes "" and null alts become an empty list, so no field of a KeyDef is
            // null after construction except possibly main.
            this.sub = sub == null ? "" : sub;
            // A non-null alts list is stored as given, not copied.
            this.alts = alts == null ? Collections.emptyList() : alts;
            this.type = t;
            this.weight = weight;
        }

        public KeyDef(String main, String sub, List<String> alts) { this(main, sub, alts, KeyType.CHAR, 1f); }

        public KeyDef(String main, String sub) { this(main, sub, Collections.emptyList(), KeyType.CHAR, 1f); }

        public KeyDef(String main) { this(main, "", Collections.emptyList(), KeyType.CHAR, 1f); }
    }

    public BlackBerryKeyboardView(Context context, KeyboardPreferences prefs, SoundController soundController) {
        super(context);
        this.prefs = prefs;
        this.soundController = soundController;
        this.density = getResources().getDisplayMetrics().density;
        // scaledDensity follows the system font-scale setting, separate from display density.
        this.scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        suggestionLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                if (touchDownSuggestionSlot >= 0 && !isDragging) {
                    suggestionLongPressConsumed = true;
                    vibrateTap(true);
                    soundController.playKeyClick();
                    // The suggestion list can be replaced between touch-down and this callback, so
                    // the slot is checked against the current size before use.
                    if (listener != null && touchDownSuggestionSlot < suggestions.size()) {
                        listener.onSuggestionLongPress(touchDownSuggestionSlot, suggestions.get(touchDownSuggestionSlot));
                    }
                }
            }
        };

        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                if (touchDownKey != null && !isDragging) {
                    if (touchDownKey.type == KeyType.SHIFT) {
                        // Long-press on Shift toggles Caps Lock.
                        longPressConsumed = true;
                        activePreviewKey = null;
                        isCapsLock = !isCapsLock;
                        // Shift mirrors Caps Lock here, so turning Caps Lock off also clears
                        // Shift.
                        isShift = isCapsLock;
                        vibrateTap(true);
                        soundController.playKeyClick();
                        rebuildKeys();
                        // The early return keeps a Shift long-press from also reaching the variant
                        // popup below.
                        return;
                    }
                    if (touchDownKey.type == KeyType.EMOJI && emojiKeySuggestion != null) {
                        longPressConsumed = true;
                        activePreviewKey = null;
                        vibrateTap(true);
                        soundController.playKeyClick();
                        // This builds a one-variant EMOJI key. Its rect is a copy of the pressed
                        // key's bounds, so the popup anchors on the Emoji key without changing
                        // touchDownKey.
                        KeyDef host = new KeyDef("\ud83d\ude00", "", Collections.singletonList("\ud83d\ude00"),
                                KeyType.EMOJI, 1f);
                        host.rect.set(touchDownKey.rect);
                        host.emojiHost = true;
                        openLongPressPopupForKey(host);
                        return;
                    }
                    // Only CHAR, PERIOD and LANGUAGE keys with at least one variant open a popup.
                    // For every other type, the long press is left unconsumed.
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
                // The runnable does nothing once the finger has left Backspace or started
                // dragging, so a stale post cannot delete text.
                if (touchDownKey != null && touchDownKey.type == KeyType.BACKSPACE && !isDragging) {
                    backspaceHeld = true;
                    // Repeating continues only while the listener returns true. A null listener or
                    // a false return ends the chain, because nothing reposts this runnable.
                    if (listener != null && listener.onBackspaceRepeat()) {
                        vibrateTap(false);
                        soundController.playBackspaceClick();
                        // Repeat every 60 ms, speeding up to 15 ms after 1.2 s of holding.
                        long held = SystemClock.uptimeMillis() - backspaceRepeatStartUptime;
                        // Once the hold passes 1.2 s, the delay shrinks by 1 ms for every 40 ms
                        // held. For example, held = 2000 ms gives 60 - 800/40 = 40 ms. The 15 ms
                        // floor is reached at 3000 ms.
                        long delay = held > 1200L ? Math.max(15L, 60L - (held - 1200L) / 40L) : 60L;
                        handler.postDelayed(this, delay);
                    }
                }
            }
        };

        spaceCursorHoldRunnable = new Runnable() {
            @Override
            public void run() {
                // Holding Space without moving enters cursor-slide mode.
                if (touchDownKey != null && touchDownKey.type == KeyType.SPACE
                        && Math.abs(lastTouchX - startX) < density * 14f) {
                    spaceCursorModeActive = true;
                    // Cursor steps are measured from the original down point, not from where the
                    // finger was when the hold fired.
                    spaceCursorStepBaseX = startX;
                    vibrateTap(true);
                }
            }
        };

        mainTextPaint.setTextAlign(Paint.Align.CENTER);
        // This must be set before the suggestion paint copies the key typeface.
        mainTextPaint.setTypeface(loadKeyTypeface(context, prefs.getKeyFont()));

        // Suggestion strip. Reuse the user-chosen key font.
        sugTextPaint.setTypeface(mainTextPaint.getTypeface());

        subTextPaint.setTextAlign(Paint.Align.RIGHT);
        sugTextPaint.setTextAlign(Paint.Align.CENTER);
        sugPrimaryTextPaint.setTextAlign(Paint.Align.CENTER);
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

        shiftActiveAccentPaint.setColor(Color.parseColor("#3B82F6"));
        shiftActiveAccentPaint.setStrokeWidth(2.6f * density);
        shiftActiveAccentPaint.setStrokeCap(Paint.Cap.ROUND);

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

        fretLinePaint.setStrokeWidth(2.4f * density);
        keyDividerPaint.setStrokeWidth(0.8f * density);

        setHapticFeedbackEnabled(true);
        reloadAppearanceFromPrefs();

        rebuildKeys();

    }

    /** Draws a word that rises and fades out as progress p goes from 0 to 1. */
    private void drawGhostFlyingWord(Canvas canvas, String word, float x, float startY, float p) {
        // Progress is clamped, so callers may pass values outside 0..1.
        float u = Math.max(0f, Math.min(1f, p));
        float eased = 1f - u;
        // This is a cubic ease-out: fast at first, then slowing. At u = 0.5, eased = 0.875, so the
        // word sits about 68 dp above startY.
        eased = 1f - eased * eased * eased;
        float y = startY - 78f * eased * density;
        float alpha01;
        // The alpha fades in over the first 12% and then falls off quadratically. At u = 0.5,
        // alpha01 is about 0.81, giving a of about 128. The peak is 0.62 × 255 = 158.
        if (u < 0.12f) {
            alpha01 = u / 0.12f;
        } else {
            float t = (u - 0.12f) / 0.88f;
            alpha01 = 1f - t * t;
        }
        int a = Math.max(0, Math.min(255, (int) (alpha01 * 0.62f * 255f)));
        // Text grows by up to 10% as it rises: 16.5 sp at the start and 18.15 sp at the top.
        flyingWordPaint.setTextSize(scaledDensity * 16.5f * (1f + eased * 0.10f));
        flyingWordPaint.setAlpha(a);
        // The shadow alpha tracks half the text alpha, so the shadow fades together with the word.
        flyingWordPaint.setShadowLayer(3f * density, 0f, 1f * density, Color.argb((int) (a * 0.50f), 0, 0, 0));
        canvas.drawText(word, x, y, flyingWordPaint);
        // The paint is shared between calls, so the shadow and alpha are reset to keep them from
        // leaking into the next draw.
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
        // Index 3 and any unlisted index return system typefaces directly. Only the asset indices
        // can reach the fallback below.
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
        return loadKeyTypeface(getContext(), fontIndex);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Ancestors stop clipping, so content drawn outside this view's bounds, such as rising
        // ghost words, stays visible.
        disableParentClipping();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending long-press, repeat and hold callbacks are removed first so none of them runs
        // after detach.
        handler.removeCallbacksAndMessages(null);
        dismissFlyingPopup();
        dismissResizePreviewPopup();
        super.onDetachedFromWindow();
    }

    /** Turns off child and padding clipping on every ancestor ViewGroup. */
    private void disableParentClipping() {
        ViewGroup group;
        // The walk stops at the first parent that is not a ViewGroup, including a null parent.
        for (ViewParent parent = getParent(); parent instanceof ViewGroup; parent = group.getParent()) {
            group = (ViewGroup) parent;
            group.setClipChildren(false);
            group.setClipToPadding(false);
        }
    }

    public void dismissFlyingPopup() {
        // These flags are cleared even when no popup exists, so touch handling always returns to
        // its normal state.
        isLongPressPopupVisible = false;
        longPressAwaitingTap = false;
        activePreviewKey = null;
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

    public void reloadAppearanceFromPrefs() {
        keyboardScale = prefs.getKeyboardScale();
        keyFontScale = prefs.getKeyFontScale();
        suggestionBarScale = prefs.getSuggestionBarScale();
        // The level maps linearly to a scale. Level 0 gives 1.0 and level 5 gives 1.4.
        sugTextScale = prefs.getSuggestionTextLevel() * 0.08f + 1f;
        themeMode = prefs.getThemeMode();
        keyboardStyle = prefs.getKeyboardStyle();
        // Typefaces are reloaded because the font pref may have changed since construction.
        mainTextPaint.setTypeface(loadKeyTypeface(getContext(), prefs.getKeyFont()));
        // This must follow the line above, since the suggestion paint copies the key paint's
        // typeface.
        sugTextPaint.setTypeface(mainTextPaint.getTypeface());
        popupTextPaint.setTypeface(popupTypefaceFor(prefs.getKeyFont()));
        applyLanguageMode();
        applyThemeColors();
        // This runs after the theme colours, so a custom Return colour replaces whatever the theme
        // set for the Return fill and arrow.
        applyEnterColor();
        requestLayout();
        // getWidth() is 0 before the first layout, so bounds computed here may be recomputed once
        // the view is measured.
        computeKeyBounds(getWidth());
        rebuildKeys();
    }

    /** A non-zero Return colour pref overrides the theme; the arrow contrasts with it. */
    private void applyEnterColor() {
        int enterColor = prefs.getEnterColor();
        // Zero means no custom colour. In that case the fill and arrow paints are left unchanged.
        enterCustom = enterColor != 0;
        if (enterCustom) {
            enterFillPaint.setColor(enterColor);
            // The arrow is dark on a light fill and white otherwise, to keep contrast.
            enterArrowPaint.setColor(KeyStylePreviewView.isLightColor(enterColor) ? Color.parseColor("#0B1B3A") : Color.WHITE);
        }
    }
}
