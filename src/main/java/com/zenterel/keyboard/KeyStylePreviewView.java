/*
 * Renders a small preview tile of a key style under one of several color themes. The constructor
 * resolves the theme code into a fixed palette. onDraw paints a rounded shell, then calls cell
 * three times: two letter keys side by side across the top row and one full-width enter key below.
 * Each call shapes the key for the style, then centers a label in the cell. A single Paint and two
 * RectF fields are reused across all three calls, so each style branch sets its own paint style,
 * color and alpha, and the label step resets style and alpha afterwards.
 */
package com.zenterel.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Small visual preview of a key style in a given theme. */
final class KeyStylePreviewView extends View {
    private final int style;
    private final int enterColor;
    private final float density;
    /**
     * True only for theme 1. Besides choosing the palette, styles 8 and 10 use it to pick
     * highlight and outline alpha.
     */
    private final boolean light;
    private final int shellColor;
    private final int keyBgColor;
    private final int specialColor;
    private final int shadowColor;
    private final int dividerColor;
    private final int outlineColor;
    private final int labelColor;
    /**
     * Shared by every draw call. rect receives the key shape, and cellRect holds the current
     * cell's full bounds for centering the label.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final RectF cellRect = new RectF();

    KeyStylePreviewView(Context context, int style, int theme, int enterColor) {
        super(context);
        this.style = style;
        this.enterColor = enterColor;
        density = context.getResources().getDisplayMetrics().density;

        // Theme 1 is light; 2 and 3 have their own dark palettes; every other code falls through
        // to the last palette.
        light = theme == 1;

        if (light) {
            shellColor = col("#EAEEF3");
            keyBgColor = col("#FFFFFF");
            specialColor = col("#DCE2EA");
            shadowColor = col("#C5CDD8");
            dividerColor = col("#DCE2EA");
            outlineColor = col("#94A3B8");
            labelColor = col("#1E293B");
        } else if (theme == 2) {
            shellColor = col("#0B1120");
            keyBgColor = col("#263143");
            specialColor = col("#1D273A");
            shadowColor = col("#090D16");
            dividerColor = col("#172236");
            outlineColor = col("#475569");
            labelColor = Color.WHITE;
        } else if (theme == 3) {
            shellColor = col("#0A1511");
            keyBgColor = col("#23392E");
            specialColor = col("#1A2B23");
            shadowColor = col("#07100C");
            dividerColor = col("#16281F");
            outlineColor = col("#3F6B52");
            labelColor = Color.WHITE;
        } else {
            shellColor = col("#111111");
            keyBgColor = col("#3B3B3B");
            specialColor = col("#2D2D2D");
            shadowColor = col("#090909");
            dividerColor = col("#363636");
            outlineColor = col("#525B6C");
            labelColor = Color.WHITE;
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(shellColor);
        // The shell fills the whole view with 14dp corners, before any cell is drawn over it.
        canvas.drawRoundRect(0, 0, w, h, 14 * density, 14 * density, paint);

        float pad = 7 * density;
        // At density 1 with a 120×80 view: pad 7, each top cell 53 wide, top row 66×0.52 = 34.32
        // high, and the enter row takes the remaining 31.68.
        float cellW = (w - pad * 2) / 2f;
        float rowH = (h - pad * 2) * 0.52f;
        cell(canvas, pad, pad, cellW, rowH, false, "A");
        cell(canvas, pad + cellW, pad, cellW, rowH, false, "B");
        // The enter cell spans both top cells' width and starts directly under the top row.
        cell(canvas, pad, pad + rowH, w - pad * 2, h - pad * 2 - rowH, true, "↵");
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, which would
     * surface from the constructor or from style 10's drawing.
     */
    private static int col(String hex) { return Color.parseColor(hex); }

    /**
     * Each style uses the same constants as KeyShapeBackgroundView, scaled by 0.80 for the smaller
     * preview. The shape goes into rect, while cellRect keeps the whole cell for centering the
     * label.
     */
    private void cell(Canvas canvas, float x, float y, float width, float height, boolean enter, String label) {
        // An enterColor of 0 means none was given and the theme's specialColor is used. A fully
        // transparent black therefore cannot be chosen as an enter color.
        int bg = enter
                ? (enterColor != 0 ? enterColor : specialColor)
                : keyBgColor;

        cellRect.set(x, y, x + width, y + height);
        paint.setStyle(Paint.Style.FILL);

        // Styles 4 and 6 leave letter cells unfilled; 4 draws nothing behind the letters and 6
        // draws only an outline.
        switch (style) {
            case 1: {
                float radius = 6.5f * density * 0.80f;
                inset(cellRect, 2.6f * density * 0.80f, 3.6f * density * 0.80f);
                paint.setColor(shadowColor);
                // The shadow is drawn 1.5dp×0.80 below the key before the fill, so only a thin
                // strip under the key stays visible.
                canvas.drawRoundRect(rect.left, rect.top + 1.5f * density * 0.80f,
                        rect.right, rect.bottom + 1.5f * density * 0.80f,
                        radius, radius, paint);
                paint.setColor(bg);
                canvas.drawRoundRect(rect, radius, radius, paint);
                break;
            }

            case 6: {
                inset(cellRect, 3.2f * density * 0.80f, 4.2f * density * 0.80f);
                float radius = 11f * density * 0.80f;
                // Only the enter cell gets a fill here; letter cells are shown as outlines.
                if (enter) {
                    paint.setColor(bg);
                    canvas.drawRoundRect(rect, radius, radius, paint);
                }

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, 1.3f * density * 0.80f));
                paint.setColor(outlineColor);
                // setAlpha must follow setColor, because setColor replaces the whole ARGB value
                // including alpha; it is put back to 255 right after drawing.
                paint.setAlpha(190);
                canvas.drawRoundRect(rect, radius, radius, paint);
                paint.setAlpha(255);
                break;
            }

            case 7: {
                float shadowY = 3.4f * density * 0.80f;
                // The bottom inset includes shadowY, so the shadow shifted down by shadowY ends
                // 3.4dp×0.80 above the cell bottom. At density 2, shadowY is 5.44 and the key's
                // bottom sits 10.88 above the cell bottom.
                rect.set(
                        cellRect.left + 2.8f * density * 0.80f,
                        cellRect.top + 3.2f * density * 0.80f,
                        cellRect.right - 2.8f * density * 0.80f,
                        cellRect.bottom - 3.4f * density * 0.80f - shadowY
                );
                float radius = 7.5f * density * 0.80f;
                paint.setColor(shadowColor);
                canvas.drawRoundRect(rect.left, rect.top + shadowY, rect.right, rect.bottom + shadowY, radius, radius, paint);
                paint.setColor(bg);
                canvas.drawRoundRect(rect, radius, radius, paint);
                break;
            }

            case 3: {
                inset(cellRect, 3.0f * density * 0.80f, 4.0f * density * 0.80f);
                // Unlike the full-size view, which gives every style 3 key semicircular ends, only
                // the enter cell is a pill here; letter keys get a fixed 9.5dp×0.80 radius.
                float radius = enter ? rect.height() / 2f : 9.5f * density * 0.80f;
                paint.setColor(bg);
                canvas.drawRoundRect(rect, radius, radius, paint);
                break;
            }

            case 4: {
                inset(cellRect, 3.0f * density * 0.80f, 4.5f * density * 0.80f);
                // Letter cells get no shape, so only their labels appear on the shell.
                if (enter) {
                    float stadium = rect.height() / 2f;
                    paint.setColor(bg);
                    canvas.drawRoundRect(rect, stadium, stadium, paint);
                }
                break;
            }

            case 2: {
                inset(cellRect, 3.2f * density * 0.80f, 4.5f * density * 0.80f);
                float radius = 14f * density * 0.80f;
                paint.setColor(bg);
                canvas.drawRoundRect(rect, radius, radius, paint);
                break;
            }

            case 10: {
                inset(cellRect, 2.8f * density * 0.80f, 3.8f * density * 0.80f);
                float radius = 10f * density * 0.80f;
                paint.setColor(bg);
                // A partly transparent fill lets the shell color show through the key.
                paint.setAlpha(190);
                canvas.drawRoundRect(rect, radius, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, 0.8f * density));
                // The outline uses a fixed color and higher alpha on the light theme, and white at
                // lower alpha on dark themes.
                paint.setColor(light ? col("#94A3B8") : Color.WHITE);
                paint.setAlpha(light ? 150 : 90);
                canvas.drawRoundRect(rect, radius, radius, paint);

                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(Color.WHITE);
                paint.setAlpha(light ? 230 : 110);
                canvas.drawLine(rect.left + radius * 0.80f, rect.top + 1.6f * density * 0.80f,
                        rect.right - radius * 0.80f, rect.top + 1.6f * density * 0.80f,
                        paint);
                paint.setAlpha(255);
                break;
            }

            case 9: {
                // Non-enter cells become a circle of diameter side, centered in the cell. The
                // enter cell has the same height but spans the width less 3dp × 0.80 on each side,
                // which makes it a pill.
                float side = Math.min(cellRect.width(), cellRect.height()) - 6f * density * 0.80f;
                // At density 2 with a 50×40 letter cell, side = 40 − 9.6 = 30.4, giving a 30.4px
                // circle at the cell center; the enter cell keeps that height but runs 4.8px in
                // from each side.
                if (!enter) {
                    rect.set(cellRect.centerX() - side / 2f, cellRect.centerY() - side / 2f,
                            cellRect.centerX() + side / 2f, cellRect.centerY() + side / 2f);
                } else {
                    rect.set(cellRect.left + 3f * density * 0.80f, cellRect.centerY() - side / 2f,
                            cellRect.right - 3f * density * 0.80f, cellRect.centerY() + side / 2f);
                }
                paint.setColor(bg);
                canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, paint);
                break;
            }

            case 8: {
                inset(cellRect, 2.6f * density * 0.80f, 3.6f * density * 0.80f);
                float radius = 12f * density * 0.80f;
                // Same shadow approach as style 1, with a 1.6dp×0.80 offset and a larger corner
                // radius.
                paint.setColor(shadowColor);
                canvas.drawRoundRect(rect.left, rect.top + 1.6f * density * 0.80f,
                        rect.right, rect.bottom + 1.6f * density * 0.80f,
                        radius, radius, paint);
                paint.setColor(bg);
                canvas.drawRoundRect(rect, radius, radius, paint);

                // Thin highlight along the top edge
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, 0.8f * density));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(Color.WHITE);
                paint.setAlpha(light ? 230 : 70);
                float highlightInset = radius * 0.7f;
                canvas.drawLine(rect.left + highlightInset, rect.top + 0.8f * density,
                        rect.right - highlightInset, rect.top + 0.8f * density,
                        paint);
                paint.setAlpha(255);
                break;
            }

            default: {
                // Every style without a case, including 5, draws a square fill of the whole cell
                // plus a right-edge divider at least 1px wide.
                rect.set(cellRect);
                paint.setColor(bg);
                canvas.drawRect(rect, paint);
                paint.setColor(dividerColor);
                paint.setStrokeWidth(Math.max(1f, density));
                canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, paint);
                break;
            }
        }
        // Branches can leave the paint in STROKE mode, and text must be drawn filled.
        paint.setStyle(Paint.Style.FILL);
        // A custom enter color gets dark or white text depending on isLightColor; every other case
        // uses the theme's label color.
        paint.setColor(enter && enterColor != 0
                ? (isLightColor(enterColor) ? Color.parseColor("#0B1B3A") : Color.WHITE)
                : labelColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize((enter ? 13f : 15f) * density);
        // ascent is negative, so this centers the glyph box vertically: with ascent −20 and
        // descent 5, the baseline sits 7.5px below centerY.
        float baseline = cellRect.centerY() - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(label, cellRect.centerX(), baseline, paint);
        // Leaves the paint opaque for the next cell.
        paint.setAlpha(255);
    }

    /**
     * Weighs the RGB channels with the common 0.299/0.587/0.114 luma coefficients and ignores
     * alpha. Pure yellow scores about 0.886 and counts as light; pure blue scores 0.114 and does
     * not.
     */
    static boolean isLightColor(int color) {
        float r = Color.red(color) / 255f;
        float g = Color.green(color) / 255f;
        float b = Color.blue(color) / 255f;
        float luminance = 0.299f * r + 0.587f * g + 0.114f * b;
        return luminance > 0.62f;
    }

    /**
     * Writes into the rect field rather than source, so callers read the shape from rect
     * afterwards.
     */
    private void inset(RectF source, float x, float y) {
        rect.set(source.left + x, source.top + y, source.right - x, source.bottom - y);
    }
}
