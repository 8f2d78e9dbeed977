package com.zenterel.keyboard;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Paints and RectFs are allocated once and reused across draw calls, so helpers that share
 * drawRectA, drawRectB, drawRectC or scratchKeyRect must not be nested.
 */
public class BlackBerryKeyboardView extends View {

    private boolean isHindi = false;
    private boolean isUrdu = false;
    private boolean isBangla = false;
    private boolean isNumericFieldMode = false;
    /**
     * Indexed in step with longPressCellRects: option i is drawn in cell i.
     */
    private List<String> longPressOptions = Collections.emptyList();
    private final List<RectF> longPressCellRects = new ArrayList<>();
    private final RectF longPressPopupBoxRect = new RectF();
    private final RectF scratchKeyRect = new RectF();
    private final RectF drawRectA = new RectF();
    private final RectF drawRectB = new RectF();
    private final RectF drawRectC = new RectF();
    private int longPressHighlightedIndex = 0;
    private float tabletKeyGapX = 0f;
    private float tabletKeyGapY = 0f;
    private int keyboardStyle = 0;
    private final Paint keyShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keySpecialBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keyPressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keyDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupCardBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupCardBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stylePaint;
    private final Paint outlinePaint;
    private Bitmap shotThumb;
    private BitmapShader shotShader;
    private final Paint shotChipFill;
    private final Paint shotChipStroke;
    private final float density;
    private final float scaledDensity;

    public enum KeyType { CHAR, BACKSPACE, SHIFT, SYMBOLS, EMOJI, LANGUAGE, SPACE, PERIOD, ENTER }

    public static class KeyDef {
        public final String main;
        public final String sub;        // secondary label
        public final List<String> alts; // long-press popup options
        public final KeyType type;
        public final float weight;      // relative width
        /**
         * Mutable; the drawing code reads each key's bounds from here.
         */
        public final RectF rect = new RectF();
        public boolean emojiHost = false;

        public KeyDef(String main, String sub, List<String> alts, KeyType type, float weight) {
            this.main = main;
            // sub and alts are never null after construction, but main is stored as given.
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

    private long deleteTagStart;
    private float deleteTagX0, deleteTagY, deleteTagDir;
    private final Path  deleteTagPath;
    private final Paint deleteTagFill;
    private final Paint deleteTagCross;

    private void drawDeleteTagAnimation(Canvas canvas, long now) {
        // A start time of 0 means no tag is animating. Once t reaches 1 the start is cleared, so
        // frames stop being reposted.
        if (deleteTagStart == 0) return;
        float total = 380f;
        float t = (now - deleteTagStart) / total;
        if (t >= 1f) { deleteTagStart = 0; return; }
        float w = getWidth();

        // fly horizontally by half the view width toward the deleted side, clamped to the view
        float flyDist = Math.max(w * 0.04f, Math.min(w * 0.96f, deleteTagX0 + deleteTagDir * w * 0.5f));
        // Smoothstep, 3t^2 - 2t^3: it starts and ends with zero speed and gives 0.5 at t 0.5.
        float ease = t * t * (3f - 2f * t);
        float cx = deleteTagX0 + (flyDist - deleteTagX0) * ease;
        // scale grows from 0.4 to full size while flying
        float scale = 0.4f + 0.6f * t;
        // alpha ramps up until 0.55, holds until 0.7, then fades out
        float a;
        // Starts at 0.4 so the tag is visible on the first frame, and reaches exactly 0 at t 1.
        if (t < 0.55f) a = (t / 0.55f) * 0.6f + 0.4f;
        else if (t < 0.70f) a = 1f;
        else a = 1f - (t - 0.70f) / 0.3f;

        float tw = 30f * density * scale;   // total tag length (pointed tail toward deleted side)
        float th = 14f * density * scale;    // total tag height
        // Signed by deleteTagDir, so for -1 the L and R edges swap and the point still faces the
        // deleted side. Values other than +1 or -1 would also stretch the tag.
        float cut = tw / 2f * deleteTagDir;   // pointed tail goes toward the deleted side
        float L = cx - cut;
        float R = cx + cut;
        float T = deleteTagY - th / 2f, B = deleteTagY + th / 2f;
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
        // Floored at 1 pixel so the cross stays visible while the tag is still small.
        deleteTagCross.setStrokeWidth(Math.max(1f, 1.6f * density * scale));
        deleteTagCross.setColor(Color.argb((int) (a * 255), 40, 40, 40)); // dark ×
        // Moves the cross away from the point, toward the body of the tag.
        float mx = cx - tip * 0.25f;          // cross sits slightly back from the tag's centre
        float s = th * 0.20f;
        canvas.drawLine(mx - s, deleteTagY - s, mx + s, deleteTagY + s, deleteTagCross);
        canvas.drawLine(mx - s, deleteTagY + s, mx + s, deleteTagY - s, deleteTagCross);

        // Keeps requesting frames only while t < 1; the early returns above end the loop.
        postInvalidateOnAnimation();
    }

    private void drawKeyPreviewBubble(Canvas canvas, KeyDef k) {
        float padW = 5f * density;
        float padH = 5f * density;
        float bw = k.rect.width() - padW;
        float bh = k.rect.height() - padH;
        float bx = k.rect.centerX() - bw / 2f;
        // Keep the enlarged bubble on-screen near edges.
        if (bx < 4f * density) bx = 4f * density;
        // Runs after the left clamp, so a bubble wider than the view minus 8dp ends up aligned to
        // the right edge and may start left of 4dp.
        if (bx + bw > getWidth() - 4f * density) bx = getWidth() - 4f * density - bw;
        float by = k.rect.top - bh - 2f * density;
        // Near the top edge the bubble is pushed down and may overlap its own key.
        if (by < 2f * density) by = 2f * density;

        RectF card = drawRectA;
        card.set(bx, by, bx + bw, by + bh);
        canvas.drawRoundRect(card, 10f * density, 10f * density, popupCardBgPaint);
        canvas.drawRoundRect(card, 10f * density, 10f * density, popupEdgePaint);

        // popupTextPaint is shared with the long-press menu, so its size is restored after the
        // preview.
        float oldSize = popupTextPaint.getTextSize();
        // Fixed enlarged text size for the preview.
        popupTextPaint.setTextSize(19f * scaledDensity);
        float tx = card.centerX();
        float ty = card.centerY() - (popupTextPaint.descent() + popupTextPaint.ascent()) / 2f;
        // Preview text always goes through the display map.
        canvas.drawText(hindiDisplay(k.main), tx, ty, popupTextPaint);
        popupTextPaint.setTextSize(oldSize);
    }

    private void drawLongPressPopupMenu(Canvas canvas) {
        canvas.drawRoundRect(longPressPopupBoxRect, 12f * density, 12f * density, popupCardBgPaint);
        canvas.drawRoundRect(longPressPopupBoxRect, 12f * density, 12f * density, popupEdgePaint);
        popupTextPaint.setTextSize(19.5f * scaledDensity);
        int old = popupTextPaint.getColor();
        // Bounded by both lists, so extra options or extra cells are skipped rather than throwing.
        for (int i = 0; i < longPressOptions.size() && i < longPressCellRects.size(); i++) {
            RectF cell = longPressCellRects.get(i);
            String opt = longPressOptions.get(i);
            // Highlighted option gets a pressed-key pill; otherwise plain text.
            if (i == longPressHighlightedIndex) {
                canvas.drawRoundRect(cell, 8f * density, 8f * density, keyPressedPaint);
            } else {
                popupTextPaint.setColor(old);
            }
            float ty = cell.centerY() - (popupTextPaint.descent() + popupTextPaint.ascent()) / 2f;
            // Hindi, Urdu and Bangla options use the display map.
            String disp = (isHindi || isUrdu || isBangla) ? hindiDisplay(opt) : opt;
            canvas.drawText(disp, cell.centerX(), ty, popupTextPaint);
        }
        popupTextPaint.setColor(old);
    }

    /**
     * Returns the shared scratchKeyRect, so the result is overwritten by the next call and by the
     * style 3 and 5 branch; use it before insetting again. Negative insets grow the rectangle.
     */
    private RectF insetRect(RectF src, float dx, float dy) {
        scratchKeyRect.set(src.left + dx, src.top + dy, src.right - dx, src.bottom - dy);
        return scratchKeyRect;
    }

    private void drawStyledKeyCell(Canvas canvas, KeyDef k, Paint bgPaint) {
        float gw = this.tabletKeyGapX;
        // Numeric fields shrink the vertical gap so keys grow a little taller.
        float gh = this.tabletKeyGapY + (this.isNumericFieldMode ? -1.9f * density : 0f);
        if (keyboardStyle == 6) {
            RectF r = insetRect(k.rect, 3.2f * density + gw, 4.2f * density + gh);
            float rad = 11f * density;
            if (bgPaint == keyPressedPaint) canvas.drawRoundRect(r, rad, rad, bgPaint);
            else if (k.type != KeyType.CHAR && k.type != KeyType.SPACE) canvas.drawRoundRect(r, rad, rad, bgPaint);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(1.3f * density);
            outlinePaint.setColor(popupCardBorderPaint.getColor());
            // Runs after setColor so the copied border colour keeps its hue but is always drawn at
            // alpha 150.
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
            // Inset by 0.7 of the radius so the line stays on the flat top, clear of the corners.
            canvas.drawLine(r.left + rad * 0.7f, r.top + 1.0f * density,
                    r.right - rad * 0.7f, r.top + 1.0f * density, stylePaint);
            return;
        }
        if (keyboardStyle == 9) {
            float w = k.rect.width(), h = k.rect.height();
            // near-square keys become circles; wide keys (space) become pills
            RectF capsule = drawRectA;
            float inset = 6f * density;
            // Keys no wider than 1.1 times their height become circles. Circles ignore both gaps,
            // and the pill ignores the vertical gap.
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
            // Half the height makes the ends fully round.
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
            // setColor also replaces the alpha, so setAlpha has to come after it. Unpressed keys
            // drop to alpha 190 whatever the base colour's own alpha was.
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
            // && binds tighter than ||, so this fills when pressed, or when the key is neither
            // CHAR nor SPACE.
            if (bgPaint == keyPressedPaint || k.type != KeyType.CHAR && k.type != KeyType.SPACE) {
                canvas.drawRoundRect(r, rad, rad, bgPaint);
            }
        } else {
            // The fallback style has no gaps: it fills the whole rect and draws a divider on its
            // right edge.
            canvas.drawRect(k.rect, bgPaint);
            canvas.drawLine(k.rect.right, k.rect.top, k.rect.right, k.rect.bottom, keyDividerPaint);
        }
    }

    public void setScreenshotThumb(Bitmap thumb) {
        this.shotThumb = thumb;
        // A null thumbnail clears both fields. CLAMP repeats the edge pixels when the drawn area
        // is larger than the bitmap.
        this.shotShader = (thumb == null) ? null
                : new BitmapShader(thumb, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        invalidate();
    }

    /** Draws a rounded chip around the ellipsized label, centred in br. */
    private void drawTextChip(Canvas canvas, RectF br, String label, Paint fgPaint) {
        // Capped at 38dp and kept 12dp shorter than br. If br is under 12dp tall, the height goes
        // negative.
        float ch = Math.min(br.height() - 12f * density, 38f * density);
        float inset = 14f * density;
        // The text is limited to br's width minus the 14dp padding on both sides.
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
        // Set after setColor, which would otherwise overwrite this alpha.
        shotChipStroke.setAlpha(140);
        canvas.drawRoundRect(chip, rad, rad, shotChipStroke);
        // Centres the glyph box on cy. With an ascent of -20 and a descent of 5, the baseline sits
        // at cy + 7.5.
        float ty = cy - (fgPaint.descent() + fgPaint.ascent()) / 2f;
        canvas.drawText(shown, cx, ty, fgPaint);
    }

    private void drawClipTextChip(Canvas canvas, RectF br, String label, Paint fgPaint) {
        drawIconTextChip(canvas, br, label, fgPaint, false);
    }

    private void drawUndoChip(Canvas canvas, RectF br, String label, Paint fgPaint) {
        drawIconTextChip(canvas, br, label, fgPaint, true);
    }

}
