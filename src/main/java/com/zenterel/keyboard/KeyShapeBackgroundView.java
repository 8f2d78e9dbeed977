/*
 * Draws the background shape behind a single keyboard key, chosen by an integer style code fixed
 * at construction. The constructor loads the fill, shadow, outline and divider colors into four
 * paints once. onSizeChanged records the view bounds in rawRect. onDraw shrinks that rect by
 * per-style dp insets plus the extra inset from setExtraInset, then draws a rounded rect or pill,
 * optionally with a shifted shadow or an outline. Style codes without their own branch get a
 * full-bounds fill with a divider line down the right edge.
 */
package com.zenterel.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class KeyShapeBackgroundView extends View {

    /**
     * Read on every onDraw to pick a branch: 1, 2, 3 or 5, 4, 6 and 7 have their own shapes, and
     * any other value uses the flat fallback.
     */
    private final int keyboardStyle;
    private final float density;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * View bounds in pixels, written only by onSizeChanged; it stays empty until the first layout,
     * which is why onDraw checks its size first.
     */
    private final RectF rawRect = new RectF();
    /**
     * Extra pixel insets applied on both sides of each shape, on top of the per-style dp inset;
     * both start at 0, so the base shape is drawn until setExtraInset is called.
     */
    private float extraX = 0f;
    private float extraY = 0f;

    public KeyShapeBackgroundView(
            Context context,
            int keyboardStyle,
            int fillColor,
            int shadowColor,
            int outlineColor,
            int dividerColor
    ) {
        super(context);
        this.density = context.getResources().getDisplayMetrics().density;
        this.keyboardStyle = keyboardStyle;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(shadowColor);

        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(outlineColor);

        dividerPaint.setColor(dividerColor);
        // 0.8dp converted to pixels, e.g. 1.6px at density 2; dividerPaint is used only by the
        // fallback branch.
        dividerPaint.setStrokeWidth(0.8f * density);

        // Makes sure the framework calls onDraw for this view.
        setWillNotDraw(false);
    }

    public void setExtraInset(float extraInsetX, float extraInsetY) {
        // When both values are unchanged it returns without invalidate(), so repeated calls with
        // the same inset cause no redraw.
        if (extraInsetX == extraX && extraInsetY == extraY) return;
        extraX = extraInsetX;
        extraY = extraInsetY;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rawRect.set(0f, 0f, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Before layout, or at zero width or height, nothing is drawn.
        if (rawRect.width() <= 0 || rawRect.height() <= 0) return;

        if (keyboardStyle == 3 || keyboardStyle == 5) {

            // Style 5 uses a slightly smaller side inset than style 3. Both get a radius of half
            // the inset height, which gives semicircular ends: an inset rect 40px tall gets radius
            // 20.
            float insetX = keyboardStyle != 5
                    ? 3.0f * density : 2.6f * density;

            float insetY = 4.0f * density;

            RectF r = new RectF(
                    rawRect.left + insetX + extraX,
                    rawRect.top + insetY + extraY,
                    rawRect.right - insetX - extraX,
                    rawRect.bottom - insetY - extraY
            );

            float radius = r.height() / 2f;
            canvas.drawRoundRect(r, radius, radius, fillPaint);
            return;
        }

        if (keyboardStyle == 4) {

            // Here the extra inset is folded into insetX/insetY, which has the same effect as
            // adding it separately as in the style 3/5 branch.
            float insetX = 3.0f * density + extraX;
            float insetY = 4.5f * density + extraY;

            RectF r = new RectF(
                    rawRect.left + insetX,
                    rawRect.top + insetY,
                    rawRect.right - insetX,
                    rawRect.bottom - insetY
            );

            float radius = r.height() / 2f;
            canvas.drawRoundRect(r, radius, radius, fillPaint);
            return;
        }

        if (keyboardStyle == 6) {

            float insetX = 3.2f * density + extraX;
            float insetY = 4.2f * density + extraY;

            RectF r = new RectF(
                    rawRect.left + insetX,
                    rawRect.top + insetY,
                    rawRect.right - insetX,
                    rawRect.bottom - insetY
            );

            float radius = 11f * density;

            canvas.drawRoundRect(r, radius, radius, fillPaint);

            // Width and alpha are set on every draw. The alpha of 150 replaces the alpha of the
            // outline color given to the constructor, and the stroke straddles the edge of r.
            outlinePaint.setStrokeWidth(1.3f * density);
            outlinePaint.setAlpha(150);
            canvas.drawRoundRect(r, radius, radius, outlinePaint);
            return;
        }

        if (keyboardStyle == 7) {

            float insetX = 2.8f * density + extraX;
            float insetY = 3.2f * density + extraY;
            float shadowOffsetY = 3.4f * density;

            // The key's bottom is raised by the shadow offset, so the shadow copy shifted down by
            // that offset ends exactly at rawRect.bottom − extraY. At density 2 with height 100
            // and extraY 0, the key spans y 6.4–93.2 and the shadow spans 13.2–100.
            RectF keyRect = new RectF(
                    rawRect.left + insetX,
                    rawRect.top + insetY,
                    rawRect.right - insetX,
                    rawRect.bottom - shadowOffsetY - extraY
            );

            RectF shadowRect = new RectF(
                    keyRect.left,
                    keyRect.top + shadowOffsetY,
                    keyRect.right,
                    keyRect.bottom + shadowOffsetY
            );

            float radius = 7.5f * density;

            // The shadow is drawn first so the key fill covers it, leaving only the strip below
            // the key visible.
            canvas.drawRoundRect(shadowRect, radius, radius, shadowPaint);
            canvas.drawRoundRect(keyRect, radius, radius, fillPaint);
            return;
        }

        if (keyboardStyle == 1) {

            float insetX = 2.6f * density + extraX;
            float insetY = 3.6f * density + extraY;

            RectF topKey = new RectF(
                    rawRect.left + insetX,
                    rawRect.top + insetY,
                    rawRect.right - insetX,
                    rawRect.bottom - insetY
            );

            // A same-size copy 1.5dp lower. Once the key is drawn over it, only a thin band shows
            // below the key and it may extend past the inset rect.
            RectF shadowRect = new RectF(
                    topKey.left,
                    topKey.top + 1.5f * density,
                    topKey.right,
                    topKey.bottom + 1.5f * density
            );

            float radius = 6.5f * density;

            canvas.drawRoundRect(shadowRect, radius, radius, shadowPaint);
            canvas.drawRoundRect(topKey, radius, radius, fillPaint);
            return;
        }

        if (keyboardStyle == 2) {

            float insetX = 3.2f * density + extraX;
            float insetY = 4.5f * density + extraY;

            RectF r = new RectF(
                    rawRect.left + insetX,
                    rawRect.top + insetY,
                    rawRect.right - insetX,
                    rawRect.bottom - insetY
            );

            float radius = 14f * density;

            canvas.drawRoundRect(r, radius, radius, fillPaint);
            return;
        }

        // Fallback: the whole view is filled square, and a divider is drawn along the right edge,
        // half of its stroke lying on the boundary.
        canvas.drawRect(rawRect, fillPaint);
        canvas.drawLine(rawRect.right, rawRect.top, rawRect.right, rawRect.bottom, dividerPaint);
    }
}
