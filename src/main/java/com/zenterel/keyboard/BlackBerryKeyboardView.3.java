package com.zenterel.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hand-drawn BlackBerry-style keyboard surface.
 */
public class BlackBerryKeyboardView extends View {

    // ── Colors (theme-aware, updated in applyThemeColors) ─────────────────────

    private final Paint bgShellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint sugBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sugCenterHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sugFlashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint keyBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keyShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keySpecialBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keyPressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fretLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keyDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mainTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sugTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sugPrimaryTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flyingWordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flyingBadgeBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flyingBadgeBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupCardBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupCardBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint enterArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // ── State ─────────────────────────────────────────────────────────────────

    private boolean isArabic  = true;
    private boolean isHindi   = false;
    private boolean isUrdu    = false;
    private boolean isBangla  = false;
    private boolean isSymbols = false;
    private boolean isShift   = false;
    private boolean isCapsLock = false;
    private boolean isResizeDragMode = false;

    /**
     * Fixed-size placeholder list. setSuggestions replaces it with a padded three-entry copy.
     */
    private List<String> suggestions = Arrays.asList("السلام", "بسم", "مرحبا");
    private final RectF[] suggestionRects = new RectF[] { new RectF(), new RectF(), new RectF() };

    private boolean toolbarIdleMode = false;
    private PopupWindow resizePreviewPopup;
    private ResizePreviewOverlayView resizePreviewView;
    private PopupWindow topOverlayPopup;
    private TopOverlayCanvasView topOverlayView;

    // ── Swipe-up word animation ───────────────────────────────────────────────
    /** Text of the word the user swiped up (null = no active animation). */
    private String  flyingWordText  = null;
    /** Horizontal centre X of the suggestion cell the user touched. */
    private float   flyingWordCenterX = 0f;
    /** Window X offset of this view when the top overlay was shown. */
    private float   overlayOffsetX  = 0f;
    private long    flyingStartTime = 0L;
    /**
     * -1 means no slot is animating.
     */
    private int     animatingSlotIndex = -1;

    /**
     * 0 or 1 from the boolean overload. Other values come only through the int overload.
     */
    private int middleIconType;

    private final SoundController soundController;
    private final float density;

    /** Shifts the first letter of a sentence when auto-capitalization applies to the current layout. */
    public void updateAutoCapitalization(boolean shouldCapitalize) {
        // Auto-capitalization applies only to the Latin letter layout: never in the Arabic, Hindi,
        // Urdu, Bangla or symbols layouts, never under caps lock, and only when the preference is
        // on. Keys are rebuilt only when the shift state actually changes.
        if (!isArabic && !isHindi && !isUrdu && !isBangla && !isSymbols && !isCapsLock && prefs.isAutoCapitalizeSentences()) {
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
        // The boolean form maps true to icon type 1 and false to 0. Any other icon type has to go
        // through the int overload.
        setSuggestions(suggestions, showAltIcon ? 1 : 0);
    }

    public void setSuggestions(List<String> suggestions, int middleIconType) {
        // Always stores exactly three slots, one per entry in suggestionRects. A null list gives
        // three empty strings, entries past the third are dropped, and an empty string marks an
        // empty slot for hasSuggestionInSlot.
        List<String> padded = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            padded.add(suggestions != null && i < suggestions.size() ? suggestions.get(i) : "");
        }
        this.suggestions = padded;
        this.middleIconType = middleIconType;
        invalidate();
    }

    private boolean hasSuggestionInSlot(int slot) {
        boolean hasWord = false;
        // An out-of-range slot, a null word and an empty word all count as no suggestion.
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
        // Does nothing when the preference is off, the slot index is outside 0..size-1, or the
        // slot's word is null or empty.
        if (!prefs.isSwipeUpAnimationEnabled()) return;
        if (animatingSlotIndex >= 0 && animatingSlotIndex < suggestions.size()) {
            String word = suggestions.get(animatingSlotIndex);
            if (word != null && !word.isEmpty()) {
                disableParentClipping();
                flyingWordText = word;
                // suggestionRects must already hold the laid-out cell bounds, or the word starts
                // from a zero-width rect.
                flyingWordCenterX = suggestionRects[animatingSlotIndex].centerX();
                // Measured on the uptime clock, so the animation's elapsed time ignores wall-clock
                // changes.
                flyingStartTime = SystemClock.uptimeMillis();
                this.animatingSlotIndex = animatingSlotIndex;
                try {
                    // 135 dp, truncated to whole pixels. At density 2.75 this is 371 px.
                    int overlayHeight = (int) (density * 135f);
                    // At least the full display width, so the overlay spans the screen even when
                    // this view is narrower.
                    int overlayWidth = Math.max(getWidth(), getResources().getDisplayMetrics().widthPixels);
                    if (topOverlayView == null) {
                        topOverlayView = new TopOverlayCanvasView(getContext());
                    }
                    if (topOverlayPopup == null) {
                        topOverlayPopup = new PopupWindow(topOverlayView, overlayWidth, overlayHeight, false);
                        // The overlay is display-only. It never takes touches or focus, so typing
                        // under the animation keeps working.
                        topOverlayPopup.setTouchable(false);
                        topOverlayPopup.setFocusable(false);
                        // With clipping disabled, the popup may extend past the window edges above
                        // the keyboard.
                        topOverlayPopup.setClippingEnabled(false);
                        topOverlayPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    } else {
                        topOverlayPopup.setWidth(overlayWidth);
                        topOverlayPopup.setHeight(overlayHeight);
                    }
                    // Placement is only set when the popup is first shown. A popup that is already
                    // showing keeps its position and its recorded overlayOffsetX. While the view
                    // is detached (no window token) nothing is shown, but the animation state
                    // above stays set.
                    if (!topOverlayPopup.isShowing() && getWindowToken() != null) {
                        int[] location = new int[2];
                        getLocationInWindow(location);
                        overlayOffsetX = location[0];
                        // The popup's bottom edge lines up with the bottom of the suggestion bar.
                        // For example, a view at window y 1200 with a 110 px bar and a 371 px
                        // overlay gives y = 939.
                        int y = location[1] + (int) getSuggestionBarHeight() - overlayHeight;
                        topOverlayPopup.showAtLocation(this, 0, 0, y);
                    }
                    topOverlayView.invalidate();
                } catch (Exception e) {
                    AppLogger.log("BlackBerryKeyboardView", "launchWordOutsideKeyboard()", e);
                }
                postInvalidateOnAnimation();
            }
        }
    }


    // ── Key data ──────────────────────────────────────────────────────────────

    public static class KeyDef {
        public final String       main;
        public final String       sub;
        public final List<String> alts;
        public final KeyType      type;
        /** Relative bottom-row width (default {@code 1}). */
        public final float        weight;
        /**
         * Starts empty until key bounds are assigned. renderKeyChipBitmap sets it directly for its
         * sample key.
         */
        public final RectF        rect = new RectF();
        public boolean            emojiHost = false;

        public KeyDef(String main, String sub, List<String> alts, KeyType type, float weight) {
            this.main   = main;
            // A null sub becomes "" and null alts become an empty list. main and type are stored
            // as given.
            this.sub    = sub != null ? sub : "";
            this.alts   = alts != null ? alts : Collections.emptyList();
            this.type   = type;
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
    private float keyboardScale = 1f;

    /**
     * 0 = Dark grey (default), 1 = Light slate,
     * 2 = Dark slate, 3 = Forest green.
     */
    private int themeMode = 0;

    private void applyThemeColors() {
        // Any value other than 1, 2 or 3 falls through to the default dark grey palette.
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
            // Copies keyBgPaint, so in every branch it must come after keyBgPaint is set.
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

    private float getKeyRowHeight()     { return keyRowHeightForScale(keyboardScale); }

    private float getBottomRowHeight() { return bottomRowHeightForScale(keyboardScale); }
    private int keyRowCount() {
        // Every row except the last (the bottom row) counts as a key row, with a floor of 3. Five
        // rows give 4, and two rows still give 3.
        return Math.max(3, rows.size() - 1);
    }
    /**
     * Example: a 40 px bar, 3 key rows of 50 px, a 60 px bottom row and a 4 px gap give 40 + 150 +
     * 60 + 4 = 254 px.
     */
    private float contentHeightForScale(float scale) {
        return getSuggestionBarHeight()
                + keyRowHeightForScale(scale) * keyRowCount()
                + bottomRowHeightForScale(scale)
                + extraBottomRowGapPx();
    }

    private void vibrateTap(boolean longPress) {
        // With vibration turned off, the method returns without any feedback, including the haptic
        // fallback below.
        if (!prefs.isVibrationEnabled()) return;
        int durationMs = prefs.getVibrationMs();
        if (durationMs > 0) {
            try {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // A long press runs 1.5× the tap length in integer math, capped at 60 ms. 25
                    // gives 37, 30 gives 45, and 50 gives 60 instead of 75.
                    int duration = longPress ? Math.min(60, durationMs * 3 / 2) : durationMs;
                    // API 26 and later uses VibrationEffect. Older releases only have the
                    // millisecond overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        @SuppressWarnings("deprecation")
                        int duration2 = duration;
                        vibrator.vibrate(duration2);
                    }
                    // Returns only after a vibration was issued. A zero duration, a missing
                    // vibrator or an exception falls back to view haptic feedback.
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        performHapticFeedback(longPress ? HapticFeedbackConstants.LONG_PRESS : HapticFeedbackConstants.KEYBOARD_PRESS);
    }

    public int getSuggestionBarColor() {
        return sugBarPaint.getColor();
    }

    /** Renders one key-style bitmap using the active keyboard palette. */
    public Bitmap renderKeyChipBitmap(int widthPx, int heightPx) {
        // Each bitmap dimension is raised to at least 1 px, because createBitmap rejects zero
        // sizes. The key rect still uses the requested size.
        Bitmap bm = Bitmap.createBitmap(Math.max(1, widthPx), Math.max(1, heightPx), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        KeyDef sampleKey = new KeyDef("a");
        sampleKey.rect.set(0, 0, widthPx, heightPx);
        drawStyledKeyCell(c, sampleKey, keyBgPaint);
        return bm;
    }

    public int getKeySpecialBgColor()   { return keySpecialBgPaint.getColor(); }

    public int getKeyShadowColor()      { return keyShadowPaint.getColor(); }

    public int getKeyBgColor()          { return keyBgPaint.getColor(); }

    public int getKeyPressedColor()     { return keyPressedPaint.getColor(); }

    public int getKeyDividerColor()     { return keyDividerPaint.getColor(); }

    /**
     * The outline color is the popup card border paint, so keys and popups share one outline.
     */
    public int getKeyOutlineColor()     { return popupCardBorderPaint.getColor(); }

    public int getKeyLabelColor()       { return mainTextPaint.getColor(); }

    public float getSuggestionBarHeightPx() { return getSuggestionBarHeight(); }

    public float getBottomRowHeightPx()     { return getBottomRowHeight(); }

    /** Symmetric inset from each side for the bottom row. */
    public float getBottomRowEdgeInsetPx(int widthPx) {
        // Split layout insets 3% of the width per side (1000 px gives 30 px). Otherwise the inset
        // is a fixed 1.5 dp.
        return isSplitKeyboardActive(widthPx) ? widthPx * 0.03f : 1.5f * density;
    }

    /** Visual width of the symbols key (first key of the bottom row). */
    public float getSymbolsKeyWidthPx(int widthPx) {
        List<KeyDef> bottomRow = buildBottomRow();
        if (bottomRow.isEmpty()) return 0f;
        boolean split = isSplitKeyboardActive(widthPx);
        float totalWeight = 0f;
        for (KeyDef def : bottomRow) {
            totalWeight += bottomRowWeight(def, split);
        }
        float available = widthPx - getBottomRowEdgeInsetPx(widthPx) * 2f;
        // The first key's share of the weight times the width left after both insets. For example,
        // 1080 px at density 3 leaves 1071 px, and a weight of 1.5 out of 10 gives 160.65 px. An
        // empty row or a zero total weight gives 0.
        return totalWeight > 0f ? bottomRowWeight(bottomRow.get(0), split) / totalWeight * available : 0f;
    }

    public void setResizeDragMode(boolean isResizeDragMode) {
        // Repeating the current mode is a no-op, so the popup is never shown twice or dismissed
        // again.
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
        // Out-of-range scales are clamped: 2.0 is stored as 1.45 and 0.5 as 0.7.
        keyboardScale = Math.max(0.7f, Math.min(1.45f, scale));
        prefs.setKeyboardScale(keyboardScale);
        // The flag is cleared directly rather than through setResizeDragMode, and the popup is
        // dismissed explicitly on the next line.
        isResizeDragMode = false;
        dismissResizePreviewPopup();
        requestLayout();
        // Key bounds are recomputed at the current width right away, so keys match the new scale
        // before the requested layout pass runs.
        computeKeyBounds(getWidth());
        invalidate();
        soundController.playKeyClick();
    }

    private void showResizePreviewPopup() {
        try {
            int popupWidth = Math.max(getWidth(), getResources().getDisplayMetrics().widthPixels);
            // Tall enough for the keyboard at its largest scale.
            int popupHeight = (int) contentHeightForScale(1.45f);
            if (resizePreviewView == null) {
                resizePreviewView = new ResizePreviewOverlayView(getContext());
            }
            // Preview state is reset on every show, so a previous drag or pressed button does not
            // carry over.
            resizePreviewView.totalPreviewHeightPx = popupHeight;
            resizePreviewView.previewScale = keyboardScale;
            resizePreviewView.resizeStartScale = keyboardScale;
            resizePreviewView.isResizingDrag = false;
            resizePreviewView.resizeDoneButtonPressed = false;
            resizePreviewView.resizeResetButtonPressed = false;
            resizePreviewView.computeOverlayRects(popupWidth, keyboardScale);
            if (resizePreviewPopup == null) {
                resizePreviewPopup = new PopupWindow(resizePreviewView, popupWidth, popupHeight, false);
                // Unlike the word overlay, this popup takes touches so the resize drag and its
                // buttons work. It stays non-focusable so it does not take input focus.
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
                // The popup's bottom edge lines up with the bottom of this view, and the popup
                // extends upward.
                int y = location[1] + getHeight() - popupHeight;
                resizePreviewPopup.showAtLocation(this, 0, 0, y);
            }
            resizePreviewView.invalidate();
        } catch (Exception e) {
            AppLogger.log("BlackBerryKeyboardView", "showResizePreviewPopup()", e);
        }
    }

    private void dismissResizePreviewPopup() {
        if (resizePreviewPopup != null) {
            try {
                // Dismisses only a popup that is showing. Errors are logged, not rethrown.
                if (resizePreviewPopup.isShowing()) resizePreviewPopup.dismiss();
            } catch (Exception e) {
                AppLogger.log("BlackBerryKeyboardView", "dismissResizePreviewPopup()", e);
            }
        }
    }

    public void setToolbarIdleMode(boolean toolbarIdleMode) {
        if (this.toolbarIdleMode == toolbarIdleMode) return;
        this.toolbarIdleMode = toolbarIdleMode;
        invalidate();
    }

    public void resetShiftState() {
        // Nothing to clear means no rebuild.
        if (!isShift && !isCapsLock) return;
        isShift = false;
        isCapsLock = false;
        rebuildKeys();
    }

    private final KeyboardPreferences prefs;

}
