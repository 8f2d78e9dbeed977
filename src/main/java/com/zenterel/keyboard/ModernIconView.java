/*
 * Draws one icon, chosen by an integer id, onto a View's canvas using only Canvas primitives and
 * Paths. The constructor reads the display density and sets up three paints: stroke, fill and
 * background. The setters change the id, the colors, the fill flag, the pill shape and the scale
 * and stroke width, and each calls invalidate so the next onDraw uses the new state. onDraw first
 * paints an optional inset background. It then works out a glyph size from the smaller view side
 * and switches on the id, and each case draws around the view center with offsets given as
 * fractions of that size.
 */
package com.zenterel.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws one of a fixed set of vector icons, optionally on a rounded
 * rectangle or pill-shaped background.
 */
public class ModernIconView extends View {
    /**
     * Ids 1 through 48 are distinct, and each has its own case in onDraw's switch, though the
     * cases there are not in numeric order. Any other value matches no case and leaves only the
     * background.
     */
    public static final int ICON_BACK_KEYBOARD = 1;
    public static final int ICON_RESIZE_HEIGHT = 2;
    public static final int ICON_SETTINGS_GEAR = 3;
    public static final int ICON_THEME_PALETTE = 4;
    public static final int ICON_GLOBE_LANG = 5;
    public static final int ICON_SLIDERS_PREFS = 6;
    public static final int ICON_TEXT_CORRECTION = 7;
    public static final int ICON_GESTURE_SWIPE = 8;
    public static final int ICON_SOUND_WAVE = 9;
    public static final int ICON_EMOJI_SMILE = 10;
    public static final int ICON_CLIPBOARD_PAD = 11;
    public static final int ICON_DICTIONARY_BOOK = 12;
    public static final int ICON_BACK_ARROW = 13;
    public static final int ICON_PIN = 14;
    public static final int ICON_CLOSE = 15;
    public static final int ICON_FORWARD_ARROW = 16;
    public static final int ICON_BACKSPACE = 17;
    public static final int ICON_PUSHPIN = 18;
    public static final int ICON_TRASH = 19;
    public static final int ICON_MIC = 20;
    public static final int ICON_CLOCK_RECENT = 21;
    public static final int ICON_HEART = 22;
    public static final int ICON_CRESCENT_MOON = 23;
    public static final int ICON_PAW_PRINT = 24;
    public static final int ICON_CUP_DRINK = 25;
    public static final int ICON_CAR = 26;
    public static final int ICON_HASH_SYMBOLS = 27;
    public static final int ICON_SUN = 28;
    public static final int ICON_REFRESH_UPDATE = 29;
    public static final int ICON_MESSAGE_TEXT = 30;
    public static final int ICON_CHECK_CIRCLE = 31;
    public static final int ICON_SEARCH = 32;
    public static final int ICON_STATS = 33;
    public static final int ICON_BACKUP = 34;
    public static final int ICON_POWER = 35;
    public static final int ICON_SWITCH = 36;
    public static final int ICON_SHIELD_CHECK = 37;
    public static final int ICON_BOLT = 38;
    public static final int ICON_SPARKLE = 39;
    public static final int ICON_PALETTE_BRUSH = 40;
    public static final int ICON_HAND_SWIPE = 41;
    public static final int ICON_ONE_HAND = 42;
    public static final int ICON_EXPAND_CORNERS = 43;
    public static final int ICON_SHARE = 44;
    public static final int ICON_INFO = 45;
    public static final int ICON_KEYBOARD_CHECK = 46;
    public static final int ICON_CODE = 47;
    public static final int ICON_COLLAPSE_CORNERS = 48;

    private int iconType;
    private int iconColor;
    /**
     * Compared with 0 in onDraw, which means transparent black exactly. A transparent color with
     * nonzero RGB bits still takes the drawing branch and paints an invisible round rect.
     */
    private int bgColor;
    /**
     * Pixels per dp, read once from the display metrics. It converts every dp measure here: the
     * stroke width, the background inset and corner radius, the dot radii and the whole microphone
     * glyph.
     */
    private final float density;

    /**
     * Only the PIN, PUSHPIN and CRESCENT_MOON cases read this flag. The heart is always filled and
     * the other glyphs ignore it.
     */
    private boolean filled = false;
    /**
     * Multiplies only sz in onDraw. Glyphs built from sz grow or shrink with it, but the
     * background, the keyboard glyph (sized from the view side directly) and dp-sized parts such
     * as the mic and the dots keep their size.
     */
    private float iconScale = 1.0f;
    /** When true, the background draws as a pill (stadium) instead of a rounded rectangle. */
    private boolean pillBackground = false;
    /**
     * Switches the corner radius from 10 dp to half the inset box's height. It has no visible
     * effect while bgColor is 0.
     */
    public void setPillBackground(boolean pill) {
        this.pillBackground = pill;
        invalidate();
    }


    /**
     * Tweaks the drawn proportions and stroke weight. iconScale resizes
     * the glyph inside its background; strokeWidthDp is in dp.
     */
    public void setStyle(float iconScale, float strokeWidthDp) {
        // At 1.0, sz is 0.36 of the smaller side; at 1.25 it becomes 0.45. A glyph reaching about
        // one sz from the center then spans close to 0.9 of that side.
        this.iconScale = iconScale;
        // Only the stroke paint changes. Filled shapes and dot radii, which use density directly,
        // keep their size.
        strokePaint.setStrokeWidth(strokeWidthDp * density);
        invalidate();
    }

    /**
     * Applied only at draw time. No paint changes because filled shapes reuse fillPaint, which
     * already carries the icon color.
     */
    public void setFilled(boolean filled) {
        this.filled = filled;
        invalidate();
    }

    /**
     * There is no range check: an id outside 1..48 draws just the background.
     */
    public void setIconType(int type) {
        this.iconType = type;
        invalidate();
    }

    /**
     * Field initializers run before the constructor body, so the constructor can configure these
     * paints. Stroke and fill share the icon color; bgPaint gets the background color.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * bgColor 0 means no background. The stroke defaults to 2.2 dp with round caps and
     * joins, so every glyph's line ends and corners are rounded.
     */
    public ModernIconView(Context context, int iconType, int iconColor, int bgColor) {
        super(context);
        this.iconType = iconType;
        this.iconColor = iconColor;
        this.bgColor = bgColor;
        // Read before the stroke width is set, because the 2.2 dp default is converted to pixels
        // with it; at density 2.0 the stroke is 4.4 px.
        this.density = context.getResources().getDisplayMetrics().density;

        strokePaint.setColor(iconColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2.2f * density);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        // Used for solid parts: dots, the clipboard clip, heart, paw, share nodes, the refresh
        // arrowhead, the thumb block, and the pin, pushpin and moon bodies when filled is set.
        fillPaint.setColor(iconColor);
        fillPaint.setStyle(Paint.Style.FILL);

        // Set even when bgColor is 0; onDraw then skips the background rather than drawing with
        // this paint.
        bgPaint.setColor(bgColor);
        bgPaint.setStyle(Paint.Style.FILL);
    }

    public void setColors(int iconColor, int bgColor) {
        // The paints carry the colors used for drawing. bgColor is also kept as a field
        // because a value of 0 switches the background off in onDraw.
        this.iconColor = iconColor;
        this.bgColor = bgColor;
        // Stroke and fill are always recolored together, so the outline and solid parts of one
        // glyph share a color.
        strokePaint.setColor(iconColor);
        fillPaint.setColor(iconColor);
        bgPaint.setColor(bgColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        // Example: a 120 x 96 px view gives cx 60, cy 48 and sz = 96 * 0.36 = 34.56 px at
        // iconScale 1. Most glyphs keep their points within about one sz of the center.
        float sz = Math.min(w, h) * 0.36f * iconScale;

        if (bgColor != 0) {
            // Inset 2 dp on every side: at density 3, a 144 x 144 px view gets a box from 6 to 138
            // px, 132 px square.
            RectF bgBox = new RectF(2 * density, 2 * density, w - 2 * density, h - 2 * density);
            // In that 132 px box the pill radius is 66 px, so a square box becomes a circle and a
            // wide box a stadium. Otherwise the corner radius is a fixed 10 dp, which is 30 px at
            // density 3.
            float r = pillBackground ? (bgBox.height() / 2f) : 10f * density;
            canvas.drawRoundRect(bgBox, r, r, bgPaint);
        }

        // Offsets are relative to (cx, cy) with y growing downward, so negative y offsets go up.
        // Canvas arc angles run clockwise from the positive x axis, so 90 degrees points straight
        // down.
        switch (iconType) {
            case ICON_BACK_KEYBOARD: {
                // Sized from the smaller side rather than sz, so iconScale does not affect it. A
                // 96 px side gives a half-width of 37.44 px and a half-height of 26.96 px.
                float bw = Math.min(w, h) * 0.39f;
                float bh = bw * 0.72f;
                RectF body = new RectF(cx - bw, cy - bh, cx + bw, cy + bh);
                canvas.drawRoundRect(body, 3.5f * density, 3.5f * density, strokePaint);
                float rx = bw * 0.48f;
                float keyR = 1.4f * density;
                // Three key dots at -rx, 0 and +rx on one row 0.22 bw above center, each with a
                // fixed 1.4 dp radius.
                for (int i = -1; i <= 1; i++) {
                    canvas.drawCircle(cx + i * rx, cy - bw * 0.22f, keyR, fillPaint);
                }
                float spaceW = bw * 0.46f;
                // The space bar sits 0.32 bw below center and spans 0.92 bw.
                canvas.drawLine(cx - spaceW, cy + bw * 0.32f, cx + spaceW, cy + bw * 0.32f, strokePaint);
                break;
            }
            case ICON_RESIZE_HEIGHT: {
                float len = sz * 0.62f;
                canvas.drawLine(cx, cy - len, cx, cy + len, strokePaint);
                Path arrows = new Path();
                float halfHead = sz * 0.38f;
                // Both arrowheads go into one Path as separate open subpaths via moveTo. Their
                // tips at ±0.66 sz reach just past the shaft ends at ±0.62 sz, and their wings
                // come back to ±0.28 sz.
                arrows.moveTo(cx - halfHead, cy - sz * 0.28f); arrows.lineTo(cx, cy - sz * 0.66f); arrows.lineTo(cx + halfHead, cy - sz * 0.28f);
                arrows.moveTo(cx - halfHead, cy + sz * 0.28f); arrows.lineTo(cx, cy + sz * 0.66f); arrows.lineTo(cx + halfHead, cy + sz * 0.28f);
                canvas.drawPath(arrows, strokePaint);
                // End bars at ±0.92 sz cap the arrows, each as wide as the shaft is long.
                canvas.drawLine(cx - len, cy - sz * 0.92f, cx + len, cy - sz * 0.92f, strokePaint);
                canvas.drawLine(cx - len, cy + sz * 0.92f, cx + len, cy + sz * 0.92f, strokePaint);
                break;
            }
            case ICON_SETTINGS_GEAR: {
                Path gear = new Path();
                float outerR = sz * 0.95f, toothR = sz * 0.74f;
                // Eight teeth, each traced by four points at alternating radii
                for (int i = 0; i < 8; i++) {
                    // Each tooth is centred on a multiple of 45 degrees. Its four points at -15,
                    // -8.5, +8.5 and +15 degrees rise from toothR to outerR and back, giving
                    // flat-topped teeth.
                    double baseAngle = Math.toRadians(i * 45.0);
                    double[] offsets = {-15.0, -8.5, 8.5, 15.0};
                    float[] radii = {toothR, outerR, outerR, toothR};
                    for (int j = 0; j < 4; j++) {
                        double a = baseAngle + Math.toRadians(offsets[j]);
                        float px = cx + (float) Math.cos(a) * radii[j];
                        float py = cy + (float) Math.sin(a) * radii[j];
                        // Only the very first point uses moveTo; every later point is joined by
                        // lineTo. So the step from one tooth's last point to the next tooth's
                        // first, 30 degrees on, is a chord at toothR. With sz 36, outerR is 34.2
                        // and toothR is 26.64.
                        if (i == 0 && j == 0) gear.moveTo(px, py); else gear.lineTo(px, py);
                    }
                }
                // Joins the eighth tooth's last point at 330 degrees back to the first point at
                // -15 degrees.
                gear.close();
                canvas.drawPath(gear, strokePaint);
                canvas.drawCircle(cx, cy, sz * 0.30f, strokePaint);
                break;
            }
            case ICON_THEME_PALETTE: {
                // A 0.88 sz ring with four solid dots of fixed 1.8 dp radius placed inside it.
                canvas.drawCircle(cx, cy, sz * 0.88f, strokePaint);
                float dotR = 1.8f * density;
                canvas.drawCircle(cx - sz * 0.35f, cy - sz * 0.25f, dotR, fillPaint);
                canvas.drawCircle(cx + sz * 0.10f, cy - sz * 0.42f, dotR, fillPaint);
                canvas.drawCircle(cx + sz * 0.42f, cy - sz * 0.05f, dotR, fillPaint);
                canvas.drawCircle(cx + sz * 0.15f, cy + sz * 0.38f, dotR, fillPaint);
                break;
            }
            case ICON_GLOBE_LANG: {
                float r = sz * 0.88f;
                canvas.drawCircle(cx, cy, r, strokePaint);
                // The equator stops 0.03 sz short of the ring on each side. The meridian oval
                // matches the circle's height and has a half-width of 0.45 sz.
                canvas.drawLine(cx - sz * 0.85f, cy, cx + sz * 0.85f, cy, strokePaint);
                canvas.drawOval(new RectF(cx - sz * 0.45f, cy - r, cx + sz * 0.45f, cy + r), strokePaint);
                break;
            }
            case ICON_SLIDERS_PREFS: {
                // Three rails at -0.55 sz, 0 and +0.55 sz, each 1.7 sz long. The knobs sit at
                // different x positions with a fixed 2.5 dp radius.
                float y1 = cy - sz * 0.55f, y2 = cy, y3 = cy + sz * 0.55f;
                canvas.drawLine(cx - sz * 0.85f, y1, cx + sz * 0.85f, y1, strokePaint);
                canvas.drawLine(cx - sz * 0.85f, y2, cx + sz * 0.85f, y2, strokePaint);
                canvas.drawLine(cx - sz * 0.85f, y3, cx + sz * 0.85f, y3, strokePaint);
                canvas.drawCircle(cx - sz * 0.30f, y1, 2.5f * density, fillPaint);
                canvas.drawCircle(cx + sz * 0.35f, y2, 2.5f * density, fillPaint);
                canvas.drawCircle(cx - sz * 0.15f, y3, 2.5f * density, fillPaint);
                break;
            }
            case ICON_TEXT_CORRECTION: {
                // Three open subpaths in one Path: a peak whose legs meet at (cx - 0.25 sz, cy -
                // 0.70 sz), a crossbar at cy + 0.12 sz, and a check mark whose corner is at (cx +
                // 0.42 sz, cy + 0.72 sz).
                Path wand = new Path();
                wand.moveTo(cx - sz * 0.75f, cy + sz * 0.55f);
                wand.lineTo(cx - sz * 0.25f, cy - sz * 0.70f);
                wand.lineTo(cx + sz * 0.25f, cy + sz * 0.55f);
                wand.moveTo(cx - sz * 0.55f, cy + sz * 0.12f);
                wand.lineTo(cx + sz * 0.05f, cy + sz * 0.12f);
                wand.moveTo(cx + sz * 0.15f, cy + sz * 0.45f);
                wand.lineTo(cx + sz * 0.42f, cy + sz * 0.72f);
                wand.lineTo(cx + sz * 0.9f, cy + sz * 0.15f);
                canvas.drawPath(wand, strokePaint);
                break;
            }
            case ICON_GESTURE_SWIPE: {
                Path swipe = new Path();
                swipe.moveTo(cx - sz * 0.85f, cy + sz * 0.45f);
                // One cubic from lower left to upper right. The first control point lies above the
                // midline and the second below it, so the curve bends up then down into an S.
                swipe.cubicTo(cx - sz * 0.30f, cy - sz * 0.95f, cx + sz * 0.30f, cy + sz * 0.95f, cx + sz * 0.85f, cy - sz * 0.45f);
                canvas.drawPath(swipe, strokePaint);
                break;
            }
            case ICON_SOUND_WAVE: {
                Path horn = new Path();
                // A closed six-point outline: a box from -0.75 to -0.35 sz joined to a flare that
                // widens to ±0.70 sz at cx + 0.10 sz.
                horn.moveTo(cx - sz * 0.75f, cy - sz * 0.28f);
                horn.lineTo(cx - sz * 0.35f, cy - sz * 0.28f);
                horn.lineTo(cx + sz * 0.10f, cy - sz * 0.70f);
                horn.lineTo(cx + sz * 0.10f, cy + sz * 0.70f);
                horn.lineTo(cx - sz * 0.35f, cy + sz * 0.28f);
                horn.lineTo(cx - sz * 0.75f, cy + sz * 0.28f);
                horn.close();
                canvas.drawPath(horn, strokePaint);
                // Sweeps from -45 to +45 degrees on an oval centred at cx + 0.275 sz, so only its
                // right-facing quarter shows as a single wave.
                canvas.drawArc(new RectF(cx - sz * 0.20f, cy - sz * 0.55f, cx + sz * 0.75f, cy + sz * 0.55f), -45, 90, false, strokePaint);
                break;
            }
            case ICON_EMOJI_SMILE: {
                canvas.drawCircle(cx, cy, sz * 0.88f, strokePaint);
                // The eyes are fixed 1.6 dp dots at ±0.32 sz, 0.20 sz above center.
                float eyeX = sz * 0.32f, eyeY = cy - sz * 0.20f, eyeR = 1.6f * density;
                canvas.drawCircle(cx - eyeX, eyeY, eyeR, fillPaint);
                canvas.drawCircle(cx + eyeX, eyeY, eyeR, fillPaint);
                // The sweep from 20 to 160 degrees covers the bottom of the oval, a downward curve
                // since y points down.
                canvas.drawArc(new RectF(cx - sz * 0.48f, cy - sz * 0.25f, cx + sz * 0.48f, cy + sz * 0.50f), 20, 140, false, strokePaint);
                break;
            }
            case ICON_CLIPBOARD_PAD: {
                RectF board = new RectF(cx - sz * 0.68f, cy - sz * 0.65f, cx + sz * 0.68f, cy + sz * 0.85f);
                canvas.drawRoundRect(board, 3 * density, 3 * density, strokePaint);
                // The solid clip runs from cy - 0.88 sz to cy - 0.48 sz, straddling the board's
                // top edge at cy - 0.65 sz.
                RectF clip = new RectF(cx - sz * 0.32f, cy - sz * 0.88f, cx + sz * 0.32f, cy - sz * 0.48f);
                canvas.drawRoundRect(clip, 2 * density, 2 * density, fillPaint);
                canvas.drawLine(cx - sz * 0.38f, cy - sz * 0.05f, cx + sz * 0.38f, cy - sz * 0.05f, strokePaint);
                // The second text line is shorter, ending at cx + 0.25 sz instead of cx + 0.38 sz.
                canvas.drawLine(cx - sz * 0.38f, cy + sz * 0.35f, cx + sz * 0.25f, cy + sz * 0.35f, strokePaint);
                break;
            }
            case ICON_DICTIONARY_BOOK: {
                RectF book = new RectF(cx - sz * 0.72f, cy - sz * 0.80f, cx + sz * 0.72f, cy + sz * 0.80f);
                canvas.drawRoundRect(book, 3 * density, 3 * density, strokePaint);
                // The spine at cx - 0.32 sz runs the full book height. The two lines to its right
                // are of unequal length.
                canvas.drawLine(cx - sz * 0.32f, cy - sz * 0.80f, cx - sz * 0.32f, cy + sz * 0.80f, strokePaint);
                canvas.drawLine(cx - sz * 0.05f, cy - sz * 0.25f, cx + sz * 0.42f, cy - sz * 0.25f, strokePaint);
                canvas.drawLine(cx - sz * 0.05f, cy + sz * 0.15f, cx + sz * 0.32f, cy + sz * 0.15f, strokePaint);
                break;
            }
            case ICON_BACK_ARROW: {
                Path left = new Path();
                // The shaft runs from the right to cx - 0.65 sz. The head is a separate subpath
                // whose tip at cx - 0.68 sz sits just past the shaft end.
                left.moveTo(cx + sz * 0.75f, cy);
                left.lineTo(cx - sz * 0.65f, cy);
                left.moveTo(cx - sz * 0.15f, cy - sz * 0.52f);
                left.lineTo(cx - sz * 0.68f, cy);
                left.lineTo(cx - sz * 0.15f, cy + sz * 0.52f);
                canvas.drawPath(left, strokePaint);
                break;
            }
            case ICON_FORWARD_ARROW: {
                Path right = new Path();
                // Mirror of BACK_ARROW, with every x offset's sign flipped.
                right.moveTo(cx - sz * 0.75f, cy);
                right.lineTo(cx + sz * 0.65f, cy);
                right.moveTo(cx + sz * 0.15f, cy - sz * 0.52f);
                right.lineTo(cx + sz * 0.68f, cy);
                right.lineTo(cx + sz * 0.15f, cy + sz * 0.52f);
                canvas.drawPath(right, strokePaint);
                break;
            }
            case ICON_BACKSPACE: {
                Path delShape = new Path();
                // A closed five-point outline: a box whose left side is replaced by a point at
                // (leftEdge, cy). The top and bottom edges start slanting at notch.
                float rightEdge = cx + sz * 0.72f;
                float top = cy - sz * 0.55f;
                float bottom = cy + sz * 0.55f;
                float leftEdge = cx - sz * 0.75f;
                float notch = cx - sz * 0.05f;
                delShape.moveTo(rightEdge, top);
                delShape.lineTo(notch, top);
                delShape.lineTo(leftEdge, cy);
                delShape.lineTo(notch, bottom);
                delShape.lineTo(rightEdge, bottom);
                delShape.close();
                canvas.drawPath(delShape, strokePaint);
                // The X is centred at cx + 0.18 sz within the body, and each stroke spans 0.44 sz
                // in both x and y.
                float xs = sz * 0.22f, xc = cx + sz * 0.18f;
                canvas.drawLine(xc - xs, cy - xs, xc + xs, cy + xs, strokePaint);
                canvas.drawLine(xc - xs, cy + xs, xc + xs, cy - xs, strokePaint);
                break;
            }
            case ICON_CLOSE: {
                float off = sz * 0.55f;
                canvas.drawLine(cx - off, cy - off, cx + off, cy + off, strokePaint);
                canvas.drawLine(cx - off, cy + off, cx + off, cy - off, strokePaint);
                break;
            }
            case ICON_PIN: {
                Path pinShape = new Path();
                // A closed outline: a head 0.68 sz wide from topY down to shoulderY, flaring to a
                // base 1.36 sz wide at baseY. A needle line then runs down to cy + 0.95 sz.
                float headR = sz * 0.34f;
                float topY = cy - sz * 0.85f;
                float shoulderY = cy - sz * 0.10f;
                pinShape.moveTo(cx - headR, topY);
                pinShape.lineTo(cx + headR, topY);
                pinShape.lineTo(cx + headR, shoulderY);
                float baseY = cy + sz * 0.28f;
                pinShape.lineTo(cx + sz * 0.68f, baseY);
                pinShape.lineTo(cx - sz * 0.68f, baseY);
                pinShape.lineTo(cx - headR, shoulderY);
                pinShape.close();
                // The fill is painted first, so the full-width stroke lands on top of it.
                if (filled) canvas.drawPath(pinShape, fillPaint);
                canvas.drawPath(pinShape, strokePaint);
                canvas.drawLine(cx, cy + sz * 0.28f, cx, cy + sz * 0.95f, strokePaint);
                break;
            }
            case ICON_PUSHPIN: {
                // The 45 degree turn about the center applies only to this case and is undone by
                // restore before onDraw returns.
                canvas.save();
                canvas.rotate(45, cx, cy);
                // Built like PIN with slightly different proportions, but in the rotated frame, so
                // it appears tilted.
                Path pinShape = new Path();
                float headR = sz * 0.32f;
                float topY = cy - sz * 0.95f;
                float shoulderY = cy - sz * 0.15f;
                pinShape.moveTo(cx - headR, topY);
                pinShape.lineTo(cx + headR, topY);
                pinShape.lineTo(cx + headR, shoulderY);
                float baseY = cy + sz * 0.20f;
                pinShape.lineTo(cx + sz * 0.62f, baseY);
                pinShape.lineTo(cx - sz * 0.62f, baseY);
                pinShape.lineTo(cx - headR, shoulderY);
                pinShape.close();
                if (filled) canvas.drawPath(pinShape, fillPaint);
                canvas.drawPath(pinShape, strokePaint);
                canvas.drawLine(cx, cy + sz * 0.20f, cx, cy + sz * 0.95f, strokePaint);
                canvas.restore();
                break;
            }
            case ICON_TRASH: {
                Path bin = new Path();
                // The walls taper from ±0.85 sz at the top to ±0.62 sz at the bottom. The path
                // stays open, so no line crosses the top.
                float top = cy - sz * 0.50f;
                float bottom = cy + sz * 0.90f;
                bin.moveTo(cx - sz * 0.62f, bottom);
                bin.lineTo(cx - sz * 0.85f, top);
                bin.lineTo(cx + sz * 0.85f, top);
                bin.lineTo(cx + sz * 0.62f, bottom);
                canvas.drawPath(bin, strokePaint);
                float lidY = cy - sz * 0.95f;
                Path lid = new Path();
                // The handle is an open three-sided bracket rising from 0.14 sz above the bin top
                // to cy - 0.95 sz.
                lid.moveTo(cx - sz * 0.28f, top - sz * 0.14f);
                lid.lineTo(cx - sz * 0.28f, lidY);
                lid.lineTo(cx + sz * 0.28f, lidY);
                lid.lineTo(cx + sz * 0.28f, top - sz * 0.14f);
                canvas.drawPath(lid, strokePaint);
                float slatOff = sz * 0.20f;
                canvas.drawLine(cx - slatOff, cy - sz * 0.10f, cx - slatOff, cy + sz * 0.55f, strokePaint);
                canvas.drawLine(cx + slatOff, cy - sz * 0.10f, cx + slatOff, cy + sz * 0.55f, strokePaint);
                break;
            }
            case ICON_MIC: {
                // Sized in dp rather than relative to the view
                float bw = 3.5f * density, ty = cy - 9.2f * density;
                // A capsule 7 dp wide from cy - 9.2 dp to cy + 2.6 dp. A corner radius of half its
                // width rounds both ends fully.
                RectF head = new RectF(cx - bw, ty, cx + bw, cy + 2.6f * density);
                canvas.drawRoundRect(head, bw, bw, strokePaint);
                RectF yoke = new RectF(cx - 6.8f * density, cy - 5.4f * density, cx + 6.8f * density, cy + 8.0f * density);
                // From 0 to 180 degrees runs clockwise through the bottom, drawing the lower half
                // of a 13.6 by 13.4 dp oval. Its lowest point is cy + 8 dp.
                canvas.drawArc(yoke, 0, 180, false, strokePaint);
                // The stem drops 1.8 dp from that lowest point to a 7.2 dp base bar. The glyph is
                // 19 dp tall whatever the view size or iconScale.
                canvas.drawLine(cx, cy + 8.0f * density, cx, cy + 9.8f * density, strokePaint);
                canvas.drawLine(cx - 3.6f * density, cy + 9.8f * density, cx + 3.6f * density, cy + 9.8f * density, strokePaint);
                break;
            }
            case ICON_CLOCK_RECENT: {
                canvas.drawCircle(cx, cy, sz * 0.88f, strokePaint);
                // The long hand points straight up 0.52 sz; the short hand goes to the lower
                // right.
                canvas.drawLine(cx, cy, cx, cy - sz * 0.52f, strokePaint);
                canvas.drawLine(cx, cy, cx + sz * 0.42f, cy + sz * 0.18f, strokePaint);
                break;
            }
            case ICON_HEART: {
                Path heart = new Path();
                // The tip sits at cy + 0.935 sz. Six cubics, mirrored about x = cx, meet at the
                // top dip (cx, cy - 0.691 sz). The shape is filled regardless of filled.
                float heartW = sz * 1.0f;
                float heartH = sz * 0.935f;
                float bottomY = cy + heartH;
                heart.moveTo(cx, bottomY);
                // Straight segments from the tip out to ±0.145 sz give the point straight sides
                // before the lobes curve out.
                heart.lineTo(cx - heartW * 0.145f, cy + sz * 0.803f);
                heart.cubicTo(
                    cx - heartW * 0.66f, cy + sz * 0.336f,
                    cx - heartW, cy + sz * 0.028f,
                    cx - heartW, cy - sz * 0.35f);
                heart.cubicTo(
                    cx - heartW, cy - sz * 0.658f,
                    cx - heartW * 0.758f, cy - sz * 0.9f,
                    cx - sz * 0.45f, cy - sz * 0.9f);
                heart.cubicTo(
                    cx - sz * 0.276f, cy - sz * 0.9f,
                    cx - sz * 0.109f, cy - sz * 0.819f,
                    cx, cy - sz * 0.691f);
                heart.cubicTo(
                    cx + sz * 0.109f, cy - sz * 0.819f,
                    cx + sz * 0.276f, cy - sz * 0.9f,
                    cx + sz * 0.45f, cy - sz * 0.9f);
                heart.cubicTo(
                    cx + heartW * 0.758f, cy - sz * 0.9f,
                    cx + heartW, cy - sz * 0.658f,
                    cx + heartW, cy - sz * 0.35f);
                heart.cubicTo(
                    cx + heartW, cy + sz * 0.028f,
                    cx + heartW * 0.66f, cy + sz * 0.336f,
                    cx + heartW * 0.145f, cy + sz * 0.803f);
                heart.lineTo(cx, bottomY);
                heart.close();
                canvas.drawPath(heart, fillPaint);
                break;
            }
            case ICON_CRESCENT_MOON: {
                Path moon = new Path();
                moon.addCircle(cx, cy, sz * 0.85f, Path.Direction.CW);
                Path inner = new Path();
                inner.addCircle(cx + sz * 0.42f, cy - sz * 0.30f, sz * 0.72f, Path.Direction.CW);
                // The difference removes a 0.72 sz circle, offset up and to the right, from the
                // 0.85 sz disc, leaving a crescent on the left and bottom. When unfilled, the
                // crescent's inner arc is stroked too.
                moon.op(inner, Path.Op.DIFFERENCE);
                canvas.drawPath(moon, filled ? fillPaint : strokePaint);
                break;
            }
            case ICON_PAW_PRINT: {
                RectF mainPad = new RectF(cx - sz * 0.7f, cy - sz * 0.1f, cx + sz * 0.7f, cy + sz * 1.0f);
                // The pad is 1.4 sz wide with a 0.45 sz corner radius. The toes are 0.25 sz discs:
                // the outer pair at ±0.75 sz sit lower, and the inner pair at ±0.30 sz sit at cy -
                // 0.65 sz.
                canvas.drawRoundRect(mainPad, sz * 0.45f, sz * 0.45f, fillPaint);
                float tr = sz * 0.25f, dx = sz * 0.75f, dy = cy - sz * 0.65f;
                canvas.drawCircle(cx - dx, cy - tr, tr, fillPaint);
                canvas.drawCircle(cx - sz * 0.30f, dy, tr, fillPaint);
                canvas.drawCircle(cx + sz * 0.30f, dy, tr, fillPaint);
                canvas.drawCircle(cx + dx, cy - tr, tr, fillPaint);
                break;
            }
            case ICON_CUP_DRINK: {
                // The cup sits left of center so the handle can fit on its right.
                RectF cup = new RectF(cx - sz * 0.58f, cy - sz * 0.40f, cx + sz * 0.30f, cy + sz * 0.80f);
                canvas.drawRoundRect(cup, 3 * density, 3 * density, strokePaint);
                RectF handle = new RectF(cx + sz * 0.10f, cy - sz * 0.05f, cx + sz * 0.72f, cy + sz * 0.55f);
                // The sweep from -90 to +90 degrees passes through 0, drawing the right half of
                // the handle oval.
                canvas.drawArc(handle, -90, 180, false, strokePaint);
                // Two slanted steam strokes between cy - 0.95 sz and cy - 0.62 sz.
                canvas.drawLine(cx - sz * 0.18f, cy - sz * 0.95f, cx - sz * 0.08f, cy - sz * 0.62f, strokePaint);
                canvas.drawLine(cx + sz * 0.12f, cy - sz * 0.95f, cx + sz * 0.02f, cy - sz * 0.62f, strokePaint);
                break;
            }
            case ICON_CAR: {
                Path body = new Path();
                float bl = cx - sz * 0.85f, br = cx + sz * 0.85f;
                // A closed body: a lower band from bl to br with a cabin that rises to topY
                // between cx - 0.55 sz and cx + 0.35 sz over sloped pillars.
                float baseY = cy + sz * 0.25f, roofY = cy - sz * 0.05f, topY = cy - sz * 0.45f;
                body.moveTo(bl, baseY);
                body.lineTo(bl, roofY);
                body.lineTo(cx - sz * 0.55f, topY);
                body.lineTo(cx + sz * 0.35f, topY);
                body.lineTo(cx + sz * 0.70f, roofY);
                body.lineTo(br, roofY);
                body.lineTo(br, baseY);
                body.close();
                canvas.drawPath(body, strokePaint);
                // Wheels of radius 0.20 sz centred at cy + 0.32 sz overlap the body's bottom edge
                // at cy + 0.25 sz.
                float wheelY = cy + sz * 0.32f, wr = sz * 0.20f;
                canvas.drawCircle(cx - sz * 0.45f, wheelY, wr, strokePaint);
                canvas.drawCircle(cx + sz * 0.45f, wheelY, wr, strokePaint);
                break;
            }
            case ICON_HASH_SYMBOLS: {
                // The grid lines sit at ±0.32 sz, and each is 1.56 sz long.
                float hw = sz * 0.32f, hl = sz * 0.78f;
                canvas.drawLine(cx - hw, cy - hl, cx - hw, cy + hl, strokePaint);
                canvas.drawLine(cx + hw, cy - hl, cx + hw, cy + hl, strokePaint);
                canvas.drawLine(cx - hl, cy - hw, cx + hl, cy - hw, strokePaint);
                canvas.drawLine(cx - hl, cy + hw, cx + hl, cy + hw, strokePaint);
                break;
            }
            case ICON_SUN: {
                float sr = sz * 0.46f;
                canvas.drawCircle(cx, cy, sr, strokePaint);
                // Eight rays at 45 degree steps run from 0.72 to 0.98 sz, leaving a 0.26 sz gap
                // beyond the 0.46 sz disc.
                float rayInner = sz * 0.72f, rayOuter = sz * 0.98f;
                for (int i = 0; i < 8; i++) {
                    double angle = Math.toRadians(i * 45.0);
                    float x1 = cx + (float) Math.cos(angle) * rayInner;
                    float y1 = cy + (float) Math.sin(angle) * rayInner;
                    float x2 = cx + (float) Math.cos(angle) * rayOuter;
                    float y2 = cy + (float) Math.sin(angle) * rayOuter;
                    canvas.drawLine(x1, y1, x2, y2, strokePaint);
                }
                break;
            }
            case ICON_REFRESH_UPDATE: {
                RectF arc = new RectF(cx - sz * 0.82f, cy - sz * 0.82f, cx + sz * 0.82f, cy + sz * 0.82f);
                // Starting at -200 degrees and sweeping 250 clockwise ends the arc at +50 degrees,
                // leaving a 110 degree gap at the upper right.
                canvas.drawArc(arc, -200, 250, false, strokePaint);
                // Arrowhead at the arc's end, pointing along the tangent
                double tipAngle = Math.toRadians(50);
                float tipX = cx + (float) Math.cos(tipAngle) * (sz * 0.82f);
                float tipY = cy + (float) Math.sin(tipAngle) * (sz * 0.82f);
                // 140 is 50 + 90. For a clockwise sweep with y down, the direction of travel at
                // angle t is (cos(t + 90), sin(t + 90)), so (bx, by) points the way the arc was
                // heading.
                double barbAngle = Math.toRadians(140);
                float bx = (float) Math.cos(barbAngle), by = (float) Math.sin(barbAngle);
                float arrowLen = sz * 0.62f;
                float halfWidth = sz * 0.44f;
                Path arrow = new Path();
                // The apex lies arrowLen ahead of the arc end along that direction. The base
                // corners at ±(-by, bx) * halfWidth are perpendicular to it, centering a base 0.88
                // sz wide on the arc end.
                arrow.moveTo(tipX + bx * arrowLen, tipY + by * arrowLen);
                float px = -by * halfWidth, py = bx * halfWidth;
                arrow.lineTo(tipX + px, tipY + py);
                arrow.lineTo(tipX - px, tipY - py);
                arrow.close();
                canvas.drawPath(arrow, fillPaint);
                break;
            }
            case ICON_MESSAGE_TEXT: {
                RectF bubble = new RectF(cx - sz * 0.95f, cy - sz * 0.78f, cx + sz * 0.95f, cy + sz * 0.45f);
                Path path = new Path();
                path.addRoundRect(bubble, 6 * density, 6 * density, Path.Direction.CW);
                canvas.drawPath(path, strokePaint);
                Path tail = new Path();
                // The tail is a closed triangle hanging from the bubble's bottom edge, with a
                // vertical side at cx - 0.55 sz and its tip at cy + 0.92 sz.
                float ty = cy + sz * 0.45f;
                tail.moveTo(cx - sz * 0.55f, ty);
                tail.lineTo(cx - sz * 0.55f, cy + sz * 0.92f);
                tail.lineTo(cx - sz * 0.12f, ty);
                tail.close();
                canvas.drawPath(tail, strokePaint);
                float fl = sz * 0.6f;
                canvas.drawLine(cx - fl, cy - sz * 0.32f, cx + fl, cy - sz * 0.32f, strokePaint);
                canvas.drawLine(cx - fl, cy - sz * 0.02f, cx + sz * 0.22f, cy - sz * 0.02f, strokePaint);
                break;
            }
            case ICON_CHECK_CIRCLE: {
                canvas.drawCircle(cx, cy, sz * 0.88f, strokePaint);
                // (kx, ky) is the check's lower corner. A short leg comes in from the left and a
                // long leg rises to the upper right.
                float kx = cx - sz * 0.12f, ky = cy + sz * 0.34f;
                canvas.drawLine(cx - sz * 0.42f, cy + sz * 0.02f, kx, ky, strokePaint);
                canvas.drawLine(kx, ky, cx + sz * 0.46f, cy - sz * 0.30f, strokePaint);
                break;
            }
            case ICON_SEARCH: {
                float sr = sz * 0.58f;
                float mx = cx - sz * 0.14f, my = cy - sz * 0.14f;
                canvas.drawCircle(mx, my, sr, strokePaint);
                // 0.7071 approximates cos 45 degrees, so the handle starts on the lens rim toward
                // the lower right. With sz 36, sr is 20.88 and the rim offset about 14.76 px each
                // way.
                float hx = mx + sr * 0.7071f, hy = my + sr * 0.7071f;
                float tx = cx + sz * 0.82f, ty = cy + sz * 0.82f;
                canvas.drawLine(hx, hy, tx, ty, strokePaint);
                break;
            }
            case ICON_STATS: {
                float bw = sz * 0.62f;
                float x1 = cx - bw, x2 = cx, x3 = cx + bw;
                // The bars share baseY = cy + 0.62 sz and rise to cy + 0.05 sz, cy - 0.62 sz and
                // cy - 0.25 sz. The axis line is separate, lower, at cy + 0.78 sz.
                float baseY = cy + bw;
                canvas.drawLine(x1, baseY, x1, cy + sz * 0.05f, strokePaint);
                canvas.drawLine(x2, baseY, x2, cy - bw, strokePaint);
                canvas.drawLine(x3, baseY, x3, cy - sz * 0.25f, strokePaint);
                float baseW = sz * 0.85f;
                canvas.drawLine(cx - baseW, cy + sz * 0.78f, cx + baseW, cy + sz * 0.78f, strokePaint);
                break;
            }
            case ICON_BACKUP: {
                float hl = sz * 0.75f;
                // The tray is an open-top U, 1.5 sz wide, from cy + 0.25 sz to cy + 0.75 sz. The
                // arrow shaft rises from inside it to cy - 0.75 sz.
                float startX = cx - hl, startY = cy + sz * 0.25f, endX = cx + hl, endY = cy + hl;
                canvas.drawLine(startX, startY, startX, endY, strokePaint);
                canvas.drawLine(startX, endY, endX, endY, strokePaint);
                canvas.drawLine(endX, endY, endX, startY, strokePaint);
                float aw = sz * 0.38f;
                canvas.drawLine(cx, cy + sz * 0.35f, cx, cy - hl, strokePaint);
                canvas.drawLine(cx, cy - hl, cx - aw, cy - sz * 0.37f, strokePaint);
                canvas.drawLine(cx, cy - hl, cx + aw, cy - sz * 0.37f, strokePaint);
                break;
            }
            case ICON_POWER: {
                float ir = sz * 0.82f;
                // From -50 degrees, a 280 degree clockwise sweep ends at 230, leaving an 80 degree
                // gap centred straight up. The vertical line passes through that gap.
                canvas.drawArc(new RectF(cx - ir, cy - sz * 0.78f, cx + ir, cy + sz * 0.86f), -50, 280, false, strokePaint);
                canvas.drawLine(cx, cy - sz * 0.98f, cx, cy - sz * 0.12f, strokePaint);
                break;
            }
            case ICON_SWITCH: {
                float half = sz * 0.85f;
                // The upper arrow points right along sy1 and the lower points left along sy2. Each
                // head's barbs lie 0.40 sz back from its tip and 0.40 sz to either side.
                float sy1 = cy - sz * 0.38f, sy2 = cy + sz * 0.38f;
                float lx = cx - half;
                canvas.drawLine(lx, sy1, cx + half, sy1, strokePaint);
                canvas.drawLine(cx + half, sy1, cx + sz * 0.45f, cy - sz * 0.78f, strokePaint);
                canvas.drawLine(cx + half, sy1, cx + sz * 0.45f, cy + sz * 0.02f, strokePaint);
                canvas.drawLine(cx + half, sy2, lx, sy2, strokePaint);
                canvas.drawLine(lx, sy2, cx - sz * 0.45f, cy - sz * 0.02f, strokePaint);
                canvas.drawLine(lx, sy2, cx - sz * 0.45f, cy + sz * 0.78f, strokePaint);
                break;
            }
            case ICON_SHIELD_CHECK: {
                Path shield = new Path();
                float topY = cy - sz * 0.98f;
                // Straight shoulders run from the top point to ±0.82 sz, then straight sides go
                // down to cy + 0.10 sz. Quadratic curves meet at the bottom point cy + 0.98 sz,
                // and close returns along the left shoulder.
                shield.moveTo(cx, topY);
                shield.lineTo(cx + sz * 0.82f, cy - sz * 0.62f);
                shield.lineTo(cx + sz * 0.82f, cy + sz * 0.10f);
                shield.quadTo(cx + sz * 0.82f, cy + sz * 0.62f, cx, cy + sz * 0.98f);
                float sl = cx - sz * 0.82f;
                shield.quadTo(sl, cy + sz * 0.62f, sl, cy + sz * 0.10f);
                shield.lineTo(sl, cy - sz * 0.62f);
                shield.close();
                canvas.drawPath(shield, strokePaint);
                float kx = cx - sz * 0.08f, ky = cy + sz * 0.32f;
                canvas.drawLine(cx - sz * 0.36f, cy + sz * 0.02f, kx, ky, strokePaint);
                canvas.drawLine(kx, ky, cx + sz * 0.40f, cy - sz * 0.26f, strokePaint);
                break;
            }
            case ICON_BOLT: {
                Path bolt = new Path();
                // A closed six-point zigzag. The horizontal steps at cy + 0.12 sz and cy - 0.14 sz
                // form the jog in the middle.
                float bx = cx + sz * 0.22f, by = cy - sz * 0.98f;
                bolt.moveTo(bx, by);
                bolt.lineTo(cx - sz * 0.56f, cy + sz * 0.12f);
                bolt.lineTo(cx - sz * 0.04f, cy + sz * 0.12f);
                bolt.lineTo(cx - sz * 0.22f, cy + sz * 0.98f);
                bolt.lineTo(cx + sz * 0.56f, cy - sz * 0.14f);
                bolt.lineTo(cx + sz * 0.04f, cy - sz * 0.14f);
                bolt.close();
                canvas.drawPath(bolt, strokePaint);
                break;
            }
            case ICON_SPARKLE: {
                // Four-pointed star whose curves all bend toward its center
                Path star = new Path();
                // Every quadTo uses the star's own center (cx - 0.18 sz, cy - 0.18 sz) as its
                // control point. The tips lie 0.8 sz from it, up and to the left of the view
                // center.
                star.moveTo(cx - sz * 0.18f, cy - sz * 0.98f);
                float ey = cy - sz * 0.18f;
                star.quadTo(cx - sz * 0.18f, ey, cx + sz * 0.62f, ey);
                star.quadTo(cx - sz * 0.18f, ey, cx - sz * 0.18f, cy + sz * 0.62f);
                star.quadTo(cx - sz * 0.18f, ey, cx - sz * 0.98f, cy - sz * 0.18f);
                star.quadTo(cx - sz * 0.18f, ey, cx - sz * 0.18f, cy - sz * 0.98f);
                canvas.drawPath(star, strokePaint);
                // A small plus centred at (cx + 0.62 sz, cy + 0.67 sz), each arm 0.25 sz long.
                canvas.drawLine(cx + sz * 0.62f, cy + sz * 0.42f, cx + sz * 0.62f, cy + sz * 0.92f, strokePaint);
                canvas.drawLine(cx + sz * 0.37f, cy + sz * 0.67f, cx + sz * 0.87f, cy + sz * 0.67f, strokePaint);
                break;
            }
            case ICON_PALETTE_BRUSH: {
                Path palette = new Path();
                float pr = sz * 0.92f, pb = cy + pr;
                // addArc starts a new contour at 120 degrees and runs 300 clockwise to 60, leaving
                // the bottom 60 degrees open. The quads continue from 60 degrees, dip inward, and
                // end at the circle's bottom pb, so the outline stays open toward the arc's start.
                palette.addArc(new RectF(cx - pr, cy - pr, cx + pr, cy + pr), 120, 300);
                palette.quadTo(cx + sz * 0.55f, cy + sz * 0.20f, cx + sz * 0.45f, cy + sz * 0.55f);
                palette.quadTo(cx + sz * 0.38f, cy + sz * 0.85f, cx + sz * 0.05f, pb);
                canvas.drawPath(palette, strokePaint);
                // The paint dots have a fixed 1.7 dp radius.
                float dotR = 1.7f * density;
                canvas.drawCircle(cx - sz * 0.45f, cy - sz * 0.05f, dotR, fillPaint);
                canvas.drawCircle(cx - sz * 0.15f, cy - sz * 0.50f, dotR, fillPaint);
                canvas.drawCircle(cx + sz * 0.32f, cy - sz * 0.42f, dotR, fillPaint);
                canvas.drawCircle(cx - sz * 0.30f, cy + sz * 0.42f, dotR, fillPaint);
                break;
            }
            case ICON_HAND_SWIPE: {
                Path hand = new Path();
                float wristL = cx - sz * 0.30f;
                float fingerY = cy - sz * 0.72f;
                // One closed outline: a raised finger with a rounded top, three bumps along the
                // knuckles, the right side down to a rounded bottom corner, then a slanted left
                // side with a thumb curve back to the start.
                hand.moveTo(wristL, fingerY);
                float topY = cy - sz * 0.95f;
                hand.quadTo(wristL, topY, cx - sz * 0.125f, topY);
                hand.quadTo(cx + sz * 0.05f, topY, cx + sz * 0.05f, fingerY);
                hand.lineTo(cx + sz * 0.05f, cy - sz * 0.12f);
                hand.quadTo(cx + sz * 0.175f, cy - sz * 0.30f, cx + sz * 0.30f, cy - sz * 0.12f);
                hand.quadTo(cx + sz * 0.425f, cy - sz * 0.28f, cx + sz * 0.55f, cy - sz * 0.05f);
                hand.quadTo(cx + sz * 0.80f, cy - sz * 0.15f, cx + sz * 0.80f, cy + sz * 0.10f);
                hand.lineTo(cx + sz * 0.80f, cy + sz * 0.45f);
                float bottomY = cy + sz * 0.95f;
                hand.quadTo(cx + sz * 0.80f, bottomY, cx + sz * 0.30f, bottomY);
                hand.lineTo(cx - sz * 0.10f, bottomY);
                hand.quadTo(cx - sz * 0.40f, bottomY, cx - sz * 0.55f, cy + sz * 0.70f);
                float pinL = cx - sz * 0.85f;
                hand.lineTo(pinL, cy + sz * 0.12f);
                float thumbCurveY = cy - sz * 0.10f;
                hand.quadTo(cx - sz * 0.78f, thumbCurveY, cx - sz * 0.55f, cy + sz * 0.02f);
                hand.lineTo(wristL, cy + sz * 0.30f);
                hand.close();
                canvas.drawPath(hand, strokePaint);
                break;
            }
            case ICON_ONE_HAND: {
                // The frame is 2.1 sz wide and 1.56 sz tall. A solid block fills the right, and an
                // arrow on the left points to it with its tip at cx - 0.02 sz.
                RectF phone = new RectF(cx - sz * 1.05f, cy - sz * 0.78f, cx + sz * 1.05f, cy + sz * 0.78f);
                canvas.drawRoundRect(phone, sz * 0.22f, sz * 0.22f, strokePaint);
                RectF thumb = new RectF(cx + sz * 0.18f, cy - sz * 0.50f, cx + sz * 0.82f, cy + sz * 0.50f);
                canvas.drawRoundRect(thumb, sz * 0.14f, sz * 0.14f, fillPaint);
                canvas.drawLine(cx - sz * 0.70f, cy, cx - sz * 0.02f, cy, strokePaint);
                Path arrow = new Path();
                float axp = cx - sz * 0.30f, ay = sz * 0.30f;
                arrow.moveTo(axp, cy - ay);
                arrow.lineTo(cx - sz * 0.02f, cy);
                arrow.lineTo(axp, cy + ay);
                canvas.drawPath(arrow, strokePaint);
                break;
            }
            case ICON_EXPAND_CORNERS: {
                float[][] signs = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
                // Each sign pair picks a quadrant. A diagonal runs from 0.22 to 0.82 sz, and at
                // its outer end two 0.46 sz arms point back toward the center, forming an outward
                // arrowhead.
                for (float[] s : signs) {
                    float sx = s[0], sy = s[1];
                    float ix = cx + sx * sz * 0.22f, iy = cy + sy * sz * 0.22f;
                    float ox = cx + sx * sz * 0.82f, oy = cy + sy * sz * 0.82f;
                    canvas.drawLine(ix, iy, ox, oy, strokePaint);
                    Path arm = new Path();
                    float acx = ox - sx * sz * 0.46f;
                    float acy = oy;
                    arm.moveTo(acx, acy);
                    arm.lineTo(ox, oy);
                    arm.lineTo(ox, oy - sy * sz * 0.46f);
                    canvas.drawPath(arm, strokePaint);
                }
                break;
            }
            case ICON_COLLAPSE_CORNERS: {
                float[][] signs = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
                // Same quadrants, but the arms sit at the inner end (0.20 sz) and extend outward,
                // so each arrowhead points toward the center.
                for (float[] s : signs) {
                    float sx = s[0], sy = s[1];
                    float atipX = cx + sx * sz * 0.82f, atipY = cy + sy * sz * 0.82f;
                    float btipX = cx + sx * sz * 0.20f, btipY = cy + sy * sz * 0.20f;
                    canvas.drawLine(atipX, atipY, btipX, btipY, strokePaint);
                    Path arm = new Path();
                    float tx = btipX + sx * sz * 0.46f;
                    float ty = btipY;
                    arm.moveTo(tx, ty);
                    arm.lineTo(btipX, btipY);
                    arm.lineTo(btipX, btipY + sy * sz * 0.46f);
                    canvas.drawPath(arm, strokePaint);
                }
                break;
            }
            case ICON_SHARE: {
                float off = sz * 0.62f;
                float tipX = cx + off, topY = cy - off, hubX = cx - off, bottomY = cy + off;
                canvas.drawLine(hubX, cy, tipX, topY, strokePaint);
                canvas.drawLine(hubX, cy, tipX, bottomY, strokePaint);
                float nodeR = sz * 0.26f;
                // The nodes are 0.26 sz discs drawn after the lines, so they cover the line ends
                // at the hub and tips.
                canvas.drawCircle(tipX, topY, nodeR, fillPaint);
                canvas.drawCircle(hubX, cy, nodeR, fillPaint);
                canvas.drawCircle(tipX, bottomY, nodeR, fillPaint);
                break;
            }
            case ICON_INFO: {
                float ir = sz * 0.95f;
                canvas.drawCircle(cx, cy, ir, strokePaint);
                // A dot above center and a bar from cy - 0.10 sz down to cy + 0.50 sz inside the
                // 0.95 sz ring.
                float dotY = cy - sz * 0.45f;
                canvas.drawCircle(cx, dotY, sz * 0.12f, fillPaint);
                float barY = cy + sz * 0.50f;
                canvas.drawLine(cx, cy - sz * 0.10f, cx, barY, strokePaint);
                break;
            }
            case ICON_KEYBOARD_CHECK: {
                float bw = sz * 1.02f, bh = sz * 0.74f;
                // The frame is 2.04 by 1.48 sz with 0.34 sz corners. The check sits above center,
                // and the space bar below it at cy + 0.46 sz.
                RectF frame = new RectF(cx - bw, cy - bh, cx + bw, cy + bh);
                canvas.drawRoundRect(frame, sz * 0.34f, sz * 0.34f, strokePaint);
                float kx = cx - sz * 0.10f, ky = cy + sz * 0.14f;
                canvas.drawLine(cx - sz * 0.36f, cy - sz * 0.12f, kx, ky, strokePaint);
                canvas.drawLine(kx, ky, cx + sz * 0.40f, cy - sz * 0.40f, strokePaint);
                float sw = sz * 0.38f;
                canvas.drawLine(cx - sw, cy + sz * 0.46f, cx + sw, cy + sz * 0.46f, strokePaint);
                break;
            }
            case ICON_CODE: {
                // Each bracket's tip lies at ±0.98 sz on the center line, with arms back to ±0.34
                // sz at ±0.52 sz. The slash has a half-height of 0.86 * 0.62, about 0.53 sz.
                float armH = sz * 0.52f, midH = sz * 0.86f;
                float armW = sz * 0.34f, tipW = sz * 0.98f;
                canvas.drawLine(cx - armW, cy - armH, cx - tipW, cy, strokePaint);
                canvas.drawLine(cx - tipW, cy, cx - armW, cy + armH, strokePaint);
                canvas.drawLine(cx + armW, cy - armH, cx + tipW, cy, strokePaint);
                canvas.drawLine(cx + tipW, cy, cx + armW, cy + armH, strokePaint);
                canvas.drawLine(cx + sz * 0.16f, cy - midH * 0.62f, cx - sz * 0.16f, cy + midH * 0.62f, strokePaint);
                break;
            }
        }
    }
}
