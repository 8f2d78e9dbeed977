package com.zenterel.keyboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import java.util.List;

public class BlackBerryKeyboardView extends View {

    private KeyboardActionListener listener;

    private boolean isArabic = true;
    private String currentLangCode = "ar";

    private boolean isShift = false;
    private boolean isCapsLock = false;

    private boolean isNumericFieldMode = false;
    private boolean voiceListening = false;

    /**
     * These scratch rects and iconScratchPath are reused on every draw instead of being allocated.
     * Each icon method resets them before use.
     */
    private final RectF drawRectA = new RectF();
    private final RectF drawRectC = new RectF();
    private float tabletKeyGapX = 0f;
    private float tabletKeyGapY = 0f;
    private int keyboardStyle = 0;
    private final Paint mainTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint iconStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint enterArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int enterActionId = EditorInfo.IME_ACTION_NONE;
    private final Paint shiftActiveAccentPaint;
    private final RectF undoArcRect;
    private final Path iconScratchPath;
    private final Paint shiftArrowPaint;
    private final KeyboardPreferences prefs;
    private final float density;

    public interface KeyboardActionListener {
        boolean onBackspaceRepeat();

        boolean onBackspaceSingle();

        void onCharacterTyped(String text);

        void onCursorStep(boolean forward);

        void onEmojiSuggestionAccepted(String emoji);

        void onEnterKey();

        void onLanguageChanged(boolean isArabic);

        void onSuggestionLongPress(int index, String word);

        boolean onSwipeDownCopyPaste();

        boolean onSwipeLeftDeleteWord();

        boolean onSwipeSelectAll();

        void onSwipeUpSuggestion(int index);

        void onToggleClipboardMenu();

        void onToggleEmoji();

        void onVoiceInputRequested();
    }

    public enum KeyType {
        CHAR, BACKSPACE, SHIFT, SYMBOLS, EMOJI, LANGUAGE, SPACE, PERIOD, ENTER
    }

    // Returns {right inset, top inset, corner radius} of the visible key area for the current style.
    private float[] keyVisibleInsetTopRight(KeyType type) {
        // Numeric field mode reduces the top inset by 1.9dp. The tablet gaps are added on top of
        // every style's own offsets.
        float topInsetByLayoutBonus = tabletKeyGapY + (isNumericFieldMode ? -1.9f * density : 0f);
        // Values are in pixels. With style 1, density 2, zero gaps and numeric mode off, the
        // result is {5.2, 7.2, 13}. Any style without a case, including 0 and 9, gets no inset and
        // square corners.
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
            // Styles 3 and 5 take their top inset from materialTopInsetDp, which depends on the
            // key type. The boolean argument differs between the two styles.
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

    /**
     * Places a badge dot inside the top-right rounded corner. The radius is clamped to half the
     * shorter side, so a huge rx still gives a radius that fits the rectangle.
     */
    private float[] badgeCornerPos(float left, float top, float right, float bottom, float rx, float inset, float dot) {
        float maxR = Math.min(rx, Math.min(right - left, bottom - top) / 2f);
        float cx;
        float cy;
        // If the corner is too tight to hold inset plus dot, the dot is offset straight in from
        // the corner point instead.
        if (maxR <= inset + dot) {
            cx = right - inset - dot;
            cy = top + inset + dot;
        } else {
            // 0.70710677 is cos 45°, so the dot sits on the corner's diagonal, inset + dot inside
            // the arc. For a 100x40 rect at the origin with rx=12, inset=2 and dot=3: d = 0.7071 *
            // 7 ≈ 4.95, so the dot lands at about (92.95, 7.05).
            float d = 0.70710677f * (maxR - inset - dot);
            cx = right - maxR + d;
            cy = top + maxR - d;
        }
        return new float[]{cx, cy};
    }

    /**
     * Redraws only when the state actually changes.
     */
    public void setVoiceListening(boolean listening) {
        if (voiceListening == listening) {
            return;
        }
        voiceListening = listening;
        invalidate();
    }

    /**
     * Picks the language to use: the only enabled one if there is just one, otherwise the current
     * one if it is still enabled, otherwise the first. The enabled list must not be empty, or
     * get(0) throws.
     */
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

        // Shift and caps lock are cleared, and the listener is told, only when the language
        // actually changes. The listener receives isArabic as it stands after setCurrentLanguage.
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

    /**
     * The mirror scale is not undone here and stays on the canvas after return.
     */
    private void drawUndoIcon(Canvas canvas, float cx, float cy, float size, boolean mirrored) {
        if (mirrored) {
            canvas.scale(-1f, 1f, cx, cy);
        }
        // iconStrokePaint is shared by every icon, so its style, width, cap and join are saved
        // here and restored at the end.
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
        // Draws a half circle from its top (-90°) clockwise to its bottom. Since forceMoveTo is
        // false, the arc joins the straight top line.
        undoArcRect.set(curveCenterX - radius, top, curveCenterX + radius, top + radius * 2f);
        p.arcTo(undoArcRect, -90f, 180f, false);
        p.lineTo(cx - size * 0.14f, top + radius * 2f);
        canvas.drawPath(p, iconStrokePaint);
        // The arrowhead's tip sits at (left, top), the start of the top stroke.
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

    /**
     * The outline is drawn with whatever style iconStrokePaint already has. Only the clip on top
     * is forced to FILL.
     */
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
        // The icon turns blue when either shift or caps lock is on. Caps lock adds a bar above the
        // arrow, and one-shot shift adds a dot.
        int defaultColor = mainTextPaint.getColor();
        int color;
        if (isCapsLock || isShift) {
            color = Color.parseColor("#3B82F6");
        } else {
            color = defaultColor;
        }

        float d = density;
        float cx = r.centerX();
        // The arrow is drawn 1dp below the key centre.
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

        // Width and colour are set on every draw because the accent state can change between
        // draws.
        shiftArrowPaint.setStrokeWidth(2.0f * d);
        shiftArrowPaint.setColor(color);
        canvas.drawPath(p, shiftArrowPaint);

        if (isCapsLock) {
            canvas.drawLine(r.centerX() - 9f * d, r.top + 8f * d, r.centerX() + 9f * d, r.top + 8f * d, shiftActiveAccentPaint);
        } else if (isShift) {
            canvas.drawCircle(r.centerX(), r.top + 8f * d, 2.2f * d, shiftActiveAccentPaint);
        }
    }

    /**
     * Returns "" for null and the text unchanged if it fits. Otherwise characters are dropped one
     * at a time until text plus "…" fits. It stops at one character, so the result can still be
     * wider than maxW.
     */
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
     * Stores the raw imeOptions value and redraws only when it differs. Only the exact action
     * constants below pick a special icon.
     */
    public void setEnterActionIcon(int imeOptions) {
        if (enterActionId != imeOptions) {
            enterActionId = imeOptions;
            invalidate();
        }
    }

    private void drawLargeEnterIcon(Canvas canvas, RectF r) {
        // NEXT and GO share the forward arrow. Every other value gets the return arrow, which is a
        // vertical stroke turning into a left-pointing arrow.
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
        // In right-to-left scripts the arrow points left.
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
        // dir mirrors the paper plane horizontally for right-to-left scripts. The fourth point is
        // the notch at the back.
        float dir = isRtlScript() ? -1f : 1f;

        Path p = iconScratchPath;
        p.reset();
        p.moveTo(cx - 8.5f * dir * density, cy - 6.5f * density);
        p.lineTo(cx + 9.0f * dir * density, cy);
        p.lineTo(cx - 8.5f * dir * density, cy + 6.5f * density);
        p.lineTo(cx - 2.5f * dir * density, cy);
        p.close();
        // enterArrowPaint is shared with the stroked enter icons, so FILL is set only for this
        // draw and the old style is put back.
        Paint.Style oldStyle = enterArrowPaint.getStyle();
        enterArrowPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(p, enterArrowPaint);
        enterArrowPaint.setStyle(oldStyle);
    }
}
