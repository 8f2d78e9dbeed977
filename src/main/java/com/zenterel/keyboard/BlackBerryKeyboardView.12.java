package com.zenterel.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.util.Collections;
import java.util.List;

/**
 * Custom keyboard surface: key layout, suggestion bar and resize editor.
 */
public class BlackBerryKeyboardView extends View {

    /** Host callbacks for key and gesture actions. */
    public interface KeyboardActionListener {
        boolean onSwipeLeftDeleteWord();
        boolean onSwipeSelectAll();
        boolean onSwipeDownCopyPaste();

        void onSwipeUpSuggestion(int suggestionIndex);

        void onSuggestionLongPress(int slotIndex, String pickedWord);

        void onVoiceInputRequested();

        void onLanguageChanged(boolean isArabicScript);

        void onEmojiSuggestionAccepted(String emoji);

        /** Toggle the emoji picker. */
        void onToggleEmoji();

        /** Toggle the clipboard menu. */
        void onToggleClipboardMenu();

        void onCursorStep(boolean moveCursorRight);

        boolean onBackspaceSingle();

        /** Called when a held Backspace is released. */
        boolean onBackspaceRepeat();

        void onCharacterTyped(String text);

        void onEnterKey();
    }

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
            this.alts = alts == null ? Collections.<String>emptyList() : alts;
            this.type = type;
            this.weight = weight;
        }

        public KeyDef(String main, String sub, List<String> alts) {
            this(main, sub, alts, KeyType.CHAR, 1f);
        }

        public KeyDef(String main, String sub) {
            this(main, sub, Collections.<String>emptyList(), KeyType.CHAR, 1f);
        }

        public KeyDef(String main) {
            this(main, "", Collections.<String>emptyList(), KeyType.CHAR, 1f);
        }
    }

    private KeyboardActionListener listener;
    private boolean isArabic = true;
    private boolean isHindi = false;
    private boolean isUrdu = false;
    private boolean isBangla = false;
    private String currentLangCode = "ar";
    private boolean isSymbols = false;
    private boolean isShift = false;
    private boolean isCapsLock = false;
    private boolean isResizeDragMode = false;
    private long lastShiftTapTime = 0L;
    private boolean toolbarIdleMode = false;
    private String flyingWordText = null;
    private float flyingWordCenterX = 0f;
    private float overlayOffsetX = 0f;
    private long flyingStartTime = 0L;
    private int animatingSlotIndex = -1;
    private float suggestionBarScale = 0.85f;
    private int themeMode = 0;
    private int keyboardStyle = 0;
    private final Paint sugPrimaryTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint resizeRingPaint;
    private final Paint resizeIconPaint;
    private final Paint resizeBarPaint;
    private final Paint resizeBarPressedPaint;
    private final Paint resizePillPaint;
    private final Paint resizeResetBarPaint;
    private final Paint resizeResetBarPressedPaint;
    private final Paint resizeScrimPaint;
    private final Paint resizeFrameBorderPaint;
    private String emojiKeySuggestion;
    private boolean backspaceHeld;
    private boolean middleBlocked;
    private boolean passwordFieldMode;
    private Bitmap shotThumb;
    private final Path iconScratchPath;
    private final KeyboardPreferences prefs;
    private final SoundController soundController;
    private final float density;
    private final float scaledDensity;

    /**
     * Nothing happens without a listener, so the symbol, language and shift toggles also stay
     * unchanged until one is set.
     */
    private void handleKeyTap(KeyDef k) {
        if (listener == null) return;
        switch (k.type) {
            case SYMBOLS:
                isSymbols = !isSymbols;
                rebuildKeys();
                break;
            case EMOJI:
                // A pending emoji suggestion takes priority over opening the picker, and it is
                // cleared before the callback so a re-entrant tap cannot accept it twice.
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
                // The period key sends the script's own full stop. Hindi and Bangla share one
                // character, Urdu has its own, and every other language gets ".".
                listener.onCharacterTyped(isHindi ? "\u0964" : (isUrdu ? "\u06d4" : (isBangla ? "\u0964" : ".")));
                break;
            case ENTER:
                listener.onEnterKey();
                break;
            case CHAR:
                listener.onCharacterTyped(k.main);
                // Both the straight and the curly apostrophe return from the symbol layout when
                // the preference is on. The break skips the shift release below, so shift stays as
                // it was.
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
                // The held flag is consumed here, so a release after a hold reports
                // onBackspaceRepeat instead of also deleting one more character.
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
                // A slow tap while caps lock is on clears both flags rather than only toggling
                // shift.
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
        // Heights are in dp scaled by the keyboard scale. With density 2 and scale 1.2, this is 2
        // × 50 × 1.2 = 120 px.
        return density * 50f * keyboardScale;
    }

    private float extraBottomRowGapPx() {
        return 0f;
    }

    private float getSuggestionBarHeight() {
        // With the default scale of 0.85, the bar is 30.6 dp tall.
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

    /**
     * Returns the same field as getActiveLanguageCode.
     */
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
        // Only Arabic and Urdu are treated as right-to-left. Hindi and Bangla are not.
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
        passwordFieldMode = v;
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
            // The flying word runs for 820 ms. On the first frame past that, its state is cleared
            // and the main view is invalidated so the slot it left redraws normally.
            if (flyingWordText == null) return;
            long elapsed = SystemClock.uptimeMillis() - flyingStartTime;
            if (elapsed >= 820L) {
                flyingWordText = null;
                animatingSlotIndex = -1;
                BlackBerryKeyboardView.this.invalidate();
                return;
            }
            // The word aims at a point 45% of the bar's height above this overlay's bottom edge.
            float aimTop = getHeight() - getSuggestionBarHeight() * 0.45f;
            // This stays in [0, 1) because 820 ms and later frames return above.
            float fractionDone = elapsed / 820f;
            BlackBerryKeyboardView.this.drawGhostFlyingWord(canvas, flyingWordText, flyingWordCenterX + overlayOffsetX, aimTop, fractionDone);
            // Both views are rescheduled every frame so the overlay and the suggestion bar stay in
            // step until the animation ends.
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
            // This clamps at 0 when the previewed keyboard is taller than the overlay, so the bar
            // never goes above the top edge.
            float keyboardTop = Math.max(0f, totalPreviewHeightPx - kbContentHeight);
            float barTop = keyboardTop;
            resizeHandleBarRect.set(0f, barTop, w, barTop + barHeight);

            // The pills are 8 dp shorter than the bar and centred, which leaves 4 dp above and
            // below. At density 2: bar 72 px, pill 56 px, pill top = barTop + 8 px.
            float pillHeight = barHeight - density * 8f;
            float pillWidth = density * 78f;
            float pillTop = barTop + (barHeight - pillHeight) / 2f;

            resizeResetButtonRect.set(
                density * 8f, pillTop,
                density * 8f + pillWidth, pillTop + pillHeight);
            resizeDoneButtonRect.set(
                w - density * 8f - pillWidth, pillTop,
                w - density * 8f, pillTop + pillHeight);

            // The grip is a 34 dp square centred in the bar. It is only drawn; touches on it start
            // a drag like the rest of the bar.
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
            // Text space is the pill width minus the 12 dp icon, the 5 dp gap and 18 dp of
            // padding. For a 78 dp pill that leaves 43 dp.
            float maxTextW = r.width() - iconBox - gap - density * 18f;
            float baseSp = scaledDensity * 11.5f;
            float textScale = baseSp;
            sugPrimaryTextPaint.setTextSize(textScale);
            float textW = sugPrimaryTextPaint.measureText(label);
            // Long labels shrink in proportion and are never enlarged. A label measuring 60 dp at
            // 11.5 sp is drawn at 11.5 × 43 / 60 ≈ 8.2 sp.
            if (textW > maxTextW) {
                textScale = baseSp * maxTextW / textW;
                sugPrimaryTextPaint.setTextSize(textScale);
                textW = sugPrimaryTextPaint.measureText(label);
            }

            // The icon and the text are centred together as one block inside the pill.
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
                float ar = halfBox * 0.8f;
                RectF ar0 = new RectF(lx - ar, midY - ar, lx + ar, midY + ar);
                // The arc starts at 30° and sweeps 275°, so it ends at 305°, where the arrowhead
                // is drawn.
                canvas.drawArc(ar0, 30f, 275f, false, resizeIconPaint);
                double ang = Math.toRadians(305.0);
                float aex = lx + (float) (ar * Math.cos(ang));
                float aey = midY + (float) (ar * Math.sin(ang));
                // (ux, uy) is the tangent direction at the arc's end, which is the derivative of
                // (cos, sin). The tip is pushed 0.2 halfBox along it, and the two wings go back by
                // hs along the tangent and ± hs across it.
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
            // Subtracting half of (descent + ascent) centres the glyphs vertically on the pill.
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

            // The scrim covers only the area above the bar, leaving the previewed keyboard below
            // it undimmed and framed on three sides.
            canvas.drawRect(0f, 0f, w, tbTop, resizeScrimPaint);
            canvas.drawLine(0f, tbTop, w, tbTop, resizeFrameBorderPaint);
            canvas.drawLine(0f, tbTop, 0f, totalH, resizeFrameBorderPaint);
            canvas.drawLine(w, tbTop, w, totalH, resizeFrameBorderPaint);

            // The text paint is shared with the suggestion bar, and drawResizePill also changes
            // its size, so color, alignment, size and typeface are saved here and restored at the
            // end.
            int bSave = sugPrimaryTextPaint.getColor();
            Paint.Align alSave = sugPrimaryTextPaint.getTextAlign();
            float tsSave = sugPrimaryTextPaint.getTextSize();
            Typeface tfSave = sugPrimaryTextPaint.getTypeface();
            sugPrimaryTextPaint.setTextAlign(Paint.Align.LEFT);
            sugPrimaryTextPaint.setColor(0xFFFFFFFF);
            sugPrimaryTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

            // The Arabic flag is checked before the language code. Unlisted codes fall back to
            // English.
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
            // These draw an up chevron above the grip's centre and a down chevron below it.
            canvas.drawLine(cx - g, cy - gap, cx, cy - gap - gy, resizeIconPaint);
            canvas.drawLine(cx, cy - gap - gy, cx + g, cy - gap, resizeIconPaint);
            canvas.drawLine(cx - g, cy + gap, cx, cy + gap + gy, resizeIconPaint);
            canvas.drawLine(cx, cy + gap + gy, cx + g, cy + gap, resizeIconPaint);

            sugPrimaryTextPaint.setTypeface(tfSave);
            sugPrimaryTextPaint.setColor(bSave);
            sugPrimaryTextPaint.setTextAlign(alSave);
            sugPrimaryTextPaint.setTextSize(tsSave);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float tx = event.getX();
            float ty = event.getY();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Every gesture starts from cleared flags, so a cancelled press cannot leak
                    // into the next one.
                    resizeDoneButtonPressed = false;
                    resizeResetButtonPressed = false;
                    isResizingDrag = false;
                    // Only touches inside the bar's vertical band do anything. The buttons take
                    // priority, and anywhere else in the band starts a drag. Touches outside are
                    // still consumed.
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
                        // Dragging up enlarges the keyboard, and 220 dp of travel changes the
                        // scale by 1.0. From 1.0, a 110 dp upward drag gives 1.5, which is clamped
                        // to 1.45.
                        float ds = -dy / (220f * density);
                        float newScale = Math.max(0.7f, Math.min(1.45f, resizeStartScale + ds));
                        // Changes of 0.004 or less are ignored, so finger jitter does not trigger
                        // relayout and redraw.
                        if (Math.abs(newScale - previewScale) > 0.004f) {
                            previewScale = newScale;
                            computeOverlayRects(getWidth(), previewScale);
                            invalidate();
                        }
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // The pressed flags are read before being cleared, so a button acts only when
                    // the finger went down on it and also lifted inside it.
                    boolean dp = resizeDoneButtonPressed;
                    boolean rp = resizeResetButtonPressed;
                    resizeDoneButtonPressed = false;
                    resizeResetButtonPressed = false;
                    isResizingDrag = false;
                    invalidate();
                    // A cancel never commits or resets.
                    if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        return true;
                    }
                    if (dp && resizeDoneButtonRect.contains(tx, ty)) {
                        commitResizePreview(previewScale);
                    } else if (rp && resizeResetButtonRect.contains(tx, ty)) {
                        // Reset only restores the preview to 1. Nothing is committed until Done is
                        // tapped.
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
