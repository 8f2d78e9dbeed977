package com.zenterel.keyboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BlackBerryKeyboardView extends View {
    private boolean isArabic = true;
    private boolean isHindi = false;
    private boolean isUrdu = false;
    private boolean isBangla = false;
    private boolean isSymbols = false;
    private boolean isNumericFieldMode = false;
    private List<String> suggestions = Arrays.asList("السلام", "بسم", "مرحبا");

    private final RectF menuButtonRect = new RectF();
    /**
     * There is one rect per suggestion slot, and onDraw loops over exactly three. Changing the
     * slot count means changing both.
     */
    private final RectF[] suggestionRects = new RectF[]{ new RectF(), new RectF(), new RectF() };
    private boolean menuButtonPressed = false;

    private final RectF micButtonRect = new RectF();
    private boolean micButtonPressed = false;
    private boolean voiceEnabled = true;
    private boolean voiceListening = false;

    private boolean toolbarIdleMode = false;

    private String flyingWordText = null;
    private float flyingWordCenterX = 0f;
    private long flyingStartTime = 0;
    private int animatingSlotIndex = -1;

    private KeyDef activePreviewKey = null;

    private Runnable afterDrawAction = null;

    private boolean isLongPressPopupVisible = false;
    private List<String> longPressOptions = Collections.emptyList();

    private final RectF drawRectB = new RectF();

    public enum KeyType { CHAR, BACKSPACE, SHIFT, SYMBOLS, EMOJI, LANGUAGE, SPACE, PERIOD, ENTER }

    public static class KeyDef {
        public final String main;
        public final String sub;
        public final List<String> alts;
        public final KeyType type;
        public final float weight;
        public final RectF rect = new RectF();
        public boolean emojiHost = false;

        /**
         * Null sub and alts become "" and an empty list, so drawing code can call isEmpty() on
         * them without a null check.
         */
        public KeyDef(String m, String s, List<String> alts, KeyType type, float weight) {
            this.main = m;
            this.sub  = s == null ? "" : s;
            this.alts = alts == null ? Collections.<String>emptyList() : alts;
            this.type = type;
            this.weight = weight;
        }
        public KeyDef(String m, String s, List<String> alts) {
            this(m, s, alts, KeyType.CHAR, 1f);
        }
        public KeyDef(String m, String s) {
            this(m, s, Collections.<String>emptyList(), KeyType.CHAR, 1f);
        }
        public KeyDef(String m) {
            this(m, "", Collections.<String>emptyList(), KeyType.CHAR, 1f);
        }
    }

    private final List<List<KeyDef>> rows = new ArrayList<>();
    private final List<KeyDef> splitDuplicateKeys = new ArrayList<>();

    private float keyFontScale = 1.12f;
    private float sugTextScale = 1.0f;

    private int keyboardStyle = 0;

    private final Paint bgShellPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sugBarPaint         = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sugFlashPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keyBgPaint          = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keySpecialBgPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keyPressedPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fretLinePaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keyDividerPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mainTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subTextPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect scratchSubBounds = new Rect();
    private final Paint sugTextPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sugPrimaryTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconStrokePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint enterFillPaint;
    private boolean enterCustom = false;

    private final float density;
    private final float scaledDensity;

    private KeyDef visualPressedKey = null;
    private KeyDef bounceKey = null;
    private long bounceStartTime = 0;

    private boolean isDragging = false;

    private String langSlideOld = null;
    private int langSlideDir;
    private long langSlideStart = 0;

    private String emojiKeySuggestion = null;

    private int middleIconType = 0;

    private long deleteTagStart = 0;
    private float deleteTagX0, deleteTagY, deleteTagDir;

    private final KeyboardPreferences prefs;

    private PopupWindow topOverlayPopup;

    private Bitmap shotThumb = null;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The action is cleared before it is posted, so it runs once per request. Posting it
        // delays it until after this frame, so it never runs in the middle of drawing.
        if (afterDrawAction != null) {
            Runnable r = afterDrawAction;
            afterDrawAction = null;
            post(r);
        }

        canvas.drawRect(0, 0, getWidth(), getHeight(), bgShellPaint);

        // The key label size is chosen per script and then scaled by keyFontScale. Hindi letters
        // get 21dp, RTL scripts and symbols get 22.5dp, and everything else gets 23dp.
        float bKeyDp = (isHindi && !isSymbols) ? 21f
                : ((isRtlScript() || isSymbols) ? 22.5f : 23f);
        mainTextPaint.setTextSize(bKeyDp * scaledDensity * keyFontScale);
        // The corner-label scale is capped at 1.25, so a large keyFontScale cannot grow sub labels
        // past their space in the key corner.
        subTextPaint.setTextSize(10.5f * scaledDensity * Math.min(1.25f, keyFontScale));

        sugTextPaint.setTextSize(14.5f * scaledDensity * sugTextScale);
        sugPrimaryTextPaint.setTextSize(15.5f * scaledDensity * sugTextScale);

        float sBarH = getSuggestionBarHeight();
        float bbBarTop = 0f;
        float bbBarBottom = bbBarTop + sBarH;
        canvas.drawRect(0, bbBarTop, getWidth(), bbBarBottom, sugBarPaint);

        if (menuButtonPressed) canvas.drawRect(menuButtonRect, sugFlashPaint);
        drawToolbarIcon(canvas, menuButtonRect);
        canvas.drawLine(menuButtonRect.right, bbBarTop + 5f * density, menuButtonRect.right, bbBarBottom - 5f * density, keyDividerPaint);

        if (voiceEnabled) {
            if (micButtonPressed || voiceListening) canvas.drawRect(micButtonRect, sugFlashPaint);
            drawMicIcon(canvas, micButtonRect);
            canvas.drawLine(micButtonRect.left, bbBarTop + 5f * density, micButtonRect.left, bbBarBottom - 5f * density, keyDividerPaint);
        }

        long now = SystemClock.uptimeMillis();
        // The flying-word animation lasts 820 ms. After that the word is treated as landed, and
        // the cleanup at the end of onDraw runs.
        boolean flying = (flyingWordText != null) && ((now - flyingStartTime) < 820);

        for (int i = 0; i < 3; i++) {
            RectF cell = suggestionRects[i];
            if (i < 2 && !toolbarIdleMode) {
                canvas.drawLine(cell.right, bbBarTop + 5f * density, cell.right, bbBarBottom - 5f * density, keyDividerPaint);
            }
            // The slot shows an empty string in idle mode or when there are fewer than three
            // suggestions.
            String rawText = (toolbarIdleMode || i >= suggestions.size()) ? "" : suggestions.get(i);

            // ascent() is negative, so this puts the baseline where the glyph box is centered on
            // the cell.
            float textY = cell.centerY()
                    - (sugTextPaint.descent() + sugTextPaint.ascent()) / 2f;

            if (flying && i == animatingSlotIndex) {
                float progress = (float)(now - flyingStartTime) / 820f;
                // sugTextPaint is shared by all three slots, so its alpha is saved here and
                // restored after drawing.
                int alpha = sugTextPaint.getAlpha();
                // The fade starts at 35% alpha and reaches full alpha at progress 0.65 / 2.2 ≈
                // 0.295, which is about 242 ms of the 820 ms flight.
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
                String label = ellipsizeWord(rawText, cell.width() - 14f * density
                        - iconSize - iconGap, sugTextPaint);
                float wordW = sugTextPaint.measureText(label);
                float groupW = iconSize + iconGap + wordW;
                // The icon and the word are centered together as one group inside the cell.
                float groupStart = cell.centerX() - groupW / 2f;
                drawRectB.set(groupStart, cell.top, groupStart + iconSize, cell.bottom);
                if (middleIconType == 2) {
                    drawImageIcon(canvas, drawRectB);
                } else {
                    drawClipboardMenuIcon(canvas, drawRectB);
                }
                Paint.Align prev = sugTextPaint.getTextAlign();
                sugTextPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label, groupStart + iconSize + iconGap, textY, sugTextPaint);
                sugTextPaint.setTextAlign(prev);
            } else {
                canvas.drawText(ellipsizeWord(rawText, cell.width() - 10f * density, sugTextPaint), cell.centerX(), textY, sugTextPaint);
            }
        }

        canvas.drawLine(0, bbBarBottom, getWidth(), bbBarBottom, fretLinePaint);

        for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
            List<KeyDef> rowKeys = rows.get(rowIdx);
            for (KeyDef key : rowKeys) {
                // The bounce lasts 240 ms, and only the one key stored in bounceKey animates.
                boolean popping = (bounceKey == key) && ((now - bounceStartTime) < 240);
                int popSave = -1;
                if (popping) {
                    long elapsedMs = now - bounceStartTime;
                    float pop = keyBounceScale(elapsedMs);
                    float lift = keyBounceLiftPx(elapsedMs);
                    // The save before translate and scale is undone by the restoreToCount after
                    // the key's content, so the transform only affects this key.
                    popSave = canvas.save();
                    canvas.translate(0f, lift);
                    canvas.scale(pop, pop, key.rect.centerX(), key.rect.centerY());
                }

                boolean special = key.type != KeyType.CHAR && key.type != KeyType.SPACE;

                // The pressed colour is not shown while dragging. It also takes priority over a
                // custom Enter fill.
                Paint bg = (key == visualPressedKey && !isDragging) ? keyPressedPaint :
                        (key.type == KeyType.ENTER && enterCustom) ? enterFillPaint :
                                (special ? keySpecialBgPaint : keyBgPaint);
                drawStyledKeyCell(canvas, key, bg);

                String topRightText = key.sub;
                boolean tashkeelHidden = (keyboardStyle == 9 && "\uFDFC".equals(topRightText));
                if (!topRightText.isEmpty() && !tashkeelHidden) {
                    float elementMarginLeft, elementMarginTop, elementMarginRight, halfDimensionsGroup;
                    if (keyboardStyle == 9) {
                        float w = key.rect.width(), hh = key.rect.height();
                        float maxFit = (Math.min(w, hh) - 6f * density) / 2f;
                        float cx = key.rect.centerX(), cy = key.rect.centerY();
                        // Keys whose width is at most 1.1× their height get a centered square
                        // group. Wider keys span their full width minus a 3dp inset on each side.
                        // Example: a 40×50dp key gives a half-size of (40 − 6) / 2 = 17dp.
                        if (w <= hh * 1.10f) {
                            halfDimensionsGroup = maxFit;
                            elementMarginLeft = cx - halfDimensionsGroup;
                            elementMarginTop = cy - halfDimensionsGroup;
                            elementMarginRight = cx + halfDimensionsGroup;
                        } else {
                            halfDimensionsGroup = maxFit;
                            float inset = 3f * density;
                            elementMarginLeft = key.rect.left + inset;
                            elementMarginTop = cy - halfDimensionsGroup;
                            elementMarginRight = key.rect.right - inset;
                        }
                    } else {
                        float[] groupVals = keyVisibleInsetTopRight(key.type);
                        elementMarginLeft = key.rect.left + groupVals[0];
                        elementMarginTop = key.rect.top + groupVals[1];
                        elementMarginRight = key.rect.right - groupVals[0];
                        halfDimensionsGroup = groupVals[2];
                    }
                    float minMarginOffset = density * 1f;
                    // The corner margin is 1dp plus 38% of the half-size. For a half-size of 17dp
                    // that is about 7.5dp.
                    float primaryMarginOffsetVert = halfDimensionsGroup * 0.38f;
                    float dynamicElementMargin = minMarginOffset + primaryMarginOffsetVert;
                    float ts = subTextPaint.getTextSize();
                    // Numeric-field mode enlarges the sub label by 2sp. ts restores the size after
                    // drawing.
                    if (isNumericFieldMode) {
                        subTextPaint.setTextSize(ts + 2f * scaledDensity);
                    }
                    subTextPaint.getTextBounds(topRightText, 0, topRightText.length(), scratchSubBounds);
                    if ((keyboardStyle == 2 || keyboardStyle == 9)
                            && scratchSubBounds.width() > (elementMarginRight - elementMarginLeft) * 0.28f) {
                        subTextPaint.setTextSize(subTextPaint.getTextSize() * ("\uFDFC".equals(topRightText) ? 0.62f : 0.75f));
                        subTextPaint.getTextBounds(topRightText, 0, topRightText.length(), scratchSubBounds);
                        dynamicElementMargin = ("\uFDFC".equals(topRightText)
                                ? (halfDimensionsGroup * 0.24f + density * 0.6f)
                                : (halfDimensionsGroup * 0.28f + density * 0.8f));
                    }
                    // Subtracting bounds.right puts the glyph's right edge on the margin.
                    // Subtracting bounds.top, which is negative, puts its top edge on the margin.
                    float tx = elementMarginRight - dynamicElementMargin - scratchSubBounds.right;
                    float ty = elementMarginTop + dynamicElementMargin - scratchSubBounds.top;
                    Paint.Align prevAlign = subTextPaint.getTextAlign();
                    subTextPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(topRightText, tx, ty, subTextPaint);
                    subTextPaint.setTextAlign(prevAlign);
                    subTextPaint.setTextSize(ts);
                }

                if (key.type == KeyType.EMOJI && emojiKeySuggestion != null) {
                    float badgeRadius = 2.2f * density;
                    float[] ec = emojiCornerCenter(key.rect, badgeRadius);
                    // iconStrokePaint is shared with the icon drawers, so its colour and style are
                    // restored after drawing the badge dot.
                    int prevColor = iconStrokePaint.getColor();
                    Paint.Style prevStyle = iconStrokePaint.getStyle();
                    iconStrokePaint.setColor(subTextPaint.getColor());
                    iconStrokePaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(ec[0], ec[1], badgeRadius, iconStrokePaint);
                    iconStrokePaint.setStyle(prevStyle);
                    iconStrokePaint.setColor(prevColor);
                }

                if (isEmojiHost(key)) {
                    if (emojiKeySuggestion == null) {
                        drawEmojiBadge(canvas, key.rect);
                    } else {
                        drawCornerEmojiSuggestion(canvas, key.rect, emojiKeySuggestion);
                    }
                }

                if (key.type == KeyType.SPACE) {
                    subTextPaint.setTextAlign(Paint.Align.CENTER);
                    subTextPaint.setTextSize(11.5f * scaledDensity);
                    float textCy = key.rect.centerY() - 1f * density;
                    long slideAge = now - langSlideStart;
                    // The language slide lasts 30 ms. The slideAge >= 0 check ignores a start time
                    // later than the current frame.
                    if (langSlideOld != null && slideAge >= 0 && slideAge < 30) {
                        float elapsed = (float) slideAge / 30f;
                        float r = 1f - elapsed;
                        // This is a cubic ease-out. Halfway through, at 15 ms, r = 0.5 and eOut =
                        // 0.875.
                        float eOut = 1f - r * r * r;
                        float dist = key.rect.width() * 0.5f;
                        int clipSave = canvas.save();
                        // Clipping keeps both sliding labels inside the space key.
                        canvas.clipRect(key.rect);
                        int tAlpha = subTextPaint.getAlpha();
                        subTextPaint.setAlpha(Math.round(tAlpha * (1f - eOut)));
                        canvas.drawText(langSlideOld, key.rect.centerX() + langSlideDir * dist * eOut, textCy, subTextPaint);
                        subTextPaint.setAlpha(Math.round(tAlpha * eOut));
                        canvas.drawText(key.main, key.rect.centerX() - langSlideDir * dist * (1f - eOut), textCy, subTextPaint);
                        subTextPaint.setAlpha(tAlpha);
                        canvas.restoreToCount(clipSave);
                        // Redrawing continues until the slide window has passed.
                        postInvalidateOnAnimation();
                    } else {
                        // Once the slide has ended, the old label is dropped so later frames skip
                        // the animation.
                        langSlideOld = null;
                        canvas.drawText(key.main, key.rect.centerX(), textCy, subTextPaint);
                    }
                    // Space leaves subTextPaint right-aligned when it finishes.
                    subTextPaint.setTextAlign(Paint.Align.RIGHT);
                } else if (key.type == KeyType.ENTER) {
                    drawLargeEnterIcon(canvas, key.rect);
                } else if (key.type == KeyType.SHIFT) {
                    drawShiftKeyIcon(canvas, key.rect);
                } else if (key.type == KeyType.LANGUAGE) {
                    drawGlobeIcon(canvas, key.rect);
                } else if (key.type == KeyType.EMOJI) {
                    float oldTs = mainTextPaint.getTextSize();
                    String emojiStr = (key.type == KeyType.EMOJI) ? "\uD83D\uDE00" : key.main;
                    String emojDrawKeymoji = (emojiKeySuggestion != null) ? emojiKeySuggestion : emojiStr;
                    mainTextPaint.setTextSize(15.5f * scaledDensity);
                    float ey = key.rect.centerY() - (mainTextPaint.descent() + mainTextPaint.ascent()) / 2f + 1f * density;
                    canvas.drawText(emojDrawKeymoji, key.rect.centerX(), ey, mainTextPaint);
                    mainTextPaint.setTextSize(oldTs);
                } else {
                    float oldTs = mainTextPaint.getTextSize();
                    if (key.type == KeyType.SYMBOLS) {
                        mainTextPaint.setTextSize(15f * scaledDensity);
                    } else if (key.type == KeyType.BACKSPACE) {
                        mainTextPaint.setTextSize(oldTs * 0.90f);
                    }
                    String mainDraw = hindiDisplay(key.main);
                    // Uppercase keycaps apply only when no Arabic, Hindi, Urdu, Bangla or symbol
                    // layout is active. They replace the hindiDisplay result with the uppercased
                    // raw label.
                    if (!isArabic && !isHindi && !isUrdu && !isBangla && !isSymbols
                            && key.type == KeyType.CHAR && prefs.isAlwaysShowUppercaseKeycapsEn()) {
                        mainDraw = key.main.toUpperCase(Locale.ROOT);
                    }
                    float y = key.rect.centerY() - (mainTextPaint.descent() + mainTextPaint.ascent()) / 2f + 1.5f * density;
                    canvas.drawText(mainDraw, key.rect.centerX(), y, mainTextPaint);
                    mainTextPaint.setTextSize(oldTs);
                }

                if (popping) canvas.restoreToCount(popSave);
            }

            // Style 0 draws a fret line under every row except the last. The first key's bottom is
            // used as the row's bottom.
            if (keyboardStyle == 0 && !rowKeys.isEmpty() && rowIdx < rows.size() - 1) {
                float bottomY = rowKeys.get(0).rect.bottom;
                canvas.drawLine(0, bottomY, getWidth(), bottomY, fretLinePaint);
            }
        }

        if (bounceKey != null && ((now - bounceStartTime) < 240)) {
            postInvalidateOnAnimation();
        } else {
            bounceKey = null;
        }

        // Split duplicates are drawn after all rows with the plain key background. Unlike row
        // keys, they apply uppercase without checking the key type.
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

        // The preview bubble, long-press menu and delete tag are drawn last so they sit above the
        // keys.
        if (activePreviewKey != null) {
            drawKeyPreviewBubble(canvas, activePreviewKey);
        }

        if (isLongPressPopupVisible && !longPressOptions.isEmpty()) {
            drawLongPressPopupMenu(canvas);
        }

        drawDeleteTagAnimation(canvas, now);

        // While the word is flying and no overlay popup is showing, the ghost word is drawn here,
        // and this return skips the cleanup below.
        if (flying) {
            if (topOverlayPopup == null || !topOverlayPopup.isShowing()) {
                float progress = (float)(now - flyingStartTime) / 820f;
                float baseY = bbBarTop + getSuggestionBarHeight() * 0.62f;
                drawGhostFlyingWord(canvas, flyingWordText, flyingWordCenterX, baseY, progress);
                postInvalidateOnAnimation();
                return;
            }
        }

        // This cleanup runs only after the 820 ms window, so animatingSlotIndex resets together
        // with the word.
        if (!flying && flyingWordText != null) {
            flyingWordText = null;
            animatingSlotIndex = -1;
        }
    }

    // Press squash for the first 30%, then an overshooting ease back to full size.
    private float keyBounceScale(long elapsedMs) {
        // Time is normalised to 0..1 over the 240 ms bounce and clamped, so late frames hold the
        // final value.
        float t = Math.max(0f, Math.min(1f, (float) elapsedMs / 240f));
        float phase = 0.30f;
        if (t < phase) {
            // During the first 30% (72 ms) the key shrinks linearly from 1.0 to 0.74.
            return 1f - 0.26f * (t / phase);
        }
        float p = (t - phase) / (1f - phase);
        float u = p - 1f;
        // eased goes from 0 at p = 0 to 1 at p = 1, but it passes through about 1.405 near p ≈
        // 0.46. This gives a peak scale of about 0.74 + 0.26 × 1.405 ≈ 1.105.
        float eased = u * u * (4.2f + 5.2f * u) + 1f;
        return 0.74f + 0.26f * eased;
    }

    private float keyBounceLiftPx(long elapsedMs) {
        float t = Math.max(0f, Math.min(1f, (float) elapsedMs / 240f));
        float phase = 0.30f;
        float peakDown = 4f * density;
        float belowBeyond = 13f * density;
        if (t < phase) {
            // Positive values move the key down. It sinks up to 4dp during the squash phase.
            return peakDown * (t / phase);
        }
        float p = (t - phase) / (1f - phase);
        float u = p - 1f;
        float eased = u * u * (4.2f + 5.2f * u) + 1f;
        // The key returns from 4dp down and overshoots upward. At the eased peak of 1.405 this is
        // 4 × (−0.405) − 13 × 0.405 ≈ −6.9dp, which is above its rest position.
        return peakDown * (1f - eased) - belowBeyond * Math.max(0f, eased - 1f);
    }

    private void startDeleteTagAnimation(float x, float y, float xv) {
        // The start time and position are stored for drawDeleteTagAnimation, which onDraw calls
        // with each frame's time.
        deleteTagStart = SystemClock.uptimeMillis();
        deleteTagX0 = x; deleteTagY = y;
        // Only the sign of the velocity is kept. Zero counts as +1.
        deleteTagDir = (xv >= 0f) ? 1f : -1f;
        invalidate();
    }

}
