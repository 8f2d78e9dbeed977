package com.zenterel.keyboard;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import java.util.Collections;
import java.util.List;

/** BlackBerry-style keyboard view. */
public class BlackBerryKeyboardView extends View {

    public interface KeyboardActionListener {
        void onCharacterTyped(String value);
        boolean onBackspaceSingle();
        boolean onBackspaceRepeat();
        void onEnterKey();
        void onLanguageChanged(boolean isArabic);
        /** Long-press on a suggestion. */
        void onSuggestionLongPress(int index, String word);
        /** The emoji suggested on the emoji key was accepted. */
        void onEmojiSuggestionAccepted(String emoji);
        void onToggleEmoji();
        // Cursor drag on spacebar.
        void onCursorStep(boolean forward);
        // Spacebar swipes.
        void onVoiceInputRequested();
        boolean onSwipeDownCopyPaste();
        boolean onSwipeLeftDeleteWord();
        boolean onSwipeSelectAll();
        void onSwipeUpSuggestion(int index);
        // Clipboard menu.
        void onToggleClipboardMenu();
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
        public final RectF rect = new RectF();
        /** The key also hosts the emoji panel on long-press. */
        public boolean emojiHost = false;
        public final String main;
        public final String sub;
        public final List<String> alts;
        public final KeyType type;
        public final float weight;

        public KeyDef(String main, String sub, List<String> alts, KeyType type, float weight) {
            this.main = main;
            // sub and alts never end up null. main and type are stored as given, and alts keeps
            // the caller's list without copying it.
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

    private KeyboardActionListener listener;

    /**
     * The defaults match currentLangCode "ar".
     */
    private boolean isArabic = true;   // true = Arabic
    private boolean isHindi = false;  // true only when the active layout is Hindi
    private boolean isUrdu = false;   // true only when the active layout is Urdu
    private boolean isBangla = false; // true only when the active layout is Bangla
    private String currentLangCode = "ar"; // canonical code of the active layout
    private boolean isSymbols = false; // false = letters, true = ?123 page
    private boolean isShift = false;
    private boolean isCapsLock = false;
    /** The long-press choice opens the emoji panel instead of typing. */
    private boolean longPressOpensEmoji = false;
    /** The current long-press came from an emoji-host key. */
    private boolean longPressFromEmojiHost = false;
    /**
     * These are scratch rects shared by several draw helpers. Read any values needed later before
     * calling another helper that may overwrite them.
     */
    private final RectF drawRectA = new RectF();
    private final RectF drawRectB = new RectF();
    private int keyboardStyle = 0;
    private final Paint keySpecialBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mainTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Leading emoji suggestion shown on the emoji key (null when there is none). */
    private String emojiKeySuggestion;

    private Bitmap shotThumb;          // screenshot thumbnail
    private BitmapShader shotShader;
    private final Paint shotThumbPaint;
    private final Paint shotChipFill;
    private final Paint shotChipStroke;
    private final Matrix shotMatrix;
    private final RectF shotChipRect;
    private final RectF shotThumbRect;
    private final KeyboardPreferences prefs;
    private final SoundController soundController;
    private final float density;
    private final float scaledDensity;

    /**
     * Chip with an undo or clipboard icon and a label, centered in the key: rounded rect in
     * the key background color with a thin outline, icon and text ordered by script direction.
     */
    private void drawIconTextChip(Canvas canvas, RectF keyRect, String text, Paint textPaint,
            boolean isUndo) {
        final float gap = 12f * density;
        // The chip is 12dp shorter than the key but never taller than 38dp. On a 60dp key it is
        // 38dp, on a 44dp key 32dp.
        final float chipH = Math.min(keyRect.height() - gap, 38f * density);
        final float iconSize = 14f * density;
        final float iconPadX = 10f * density;
        final float iconTextGap = 7f * density;

        // Slightly smaller than the normal key text, but never below the minimum size.
        float normalTextSize = textPaint.getTextSize();
        float minTextSize = 8f * scaledDensity;
        textPaint.setTextSize(Math.max(minTextSize, normalTextSize - 2f * scaledDensity));
        // The label width is the key width minus padding on both sides, the icon, the icon gap and
        // a 10dp margin. Longer text is ellipsized to fit.
        float availableTextW = keyRect.width() - iconPadX * 2 - iconSize - iconTextGap
                - 10f * density;
        String chipText = ellipsizeWord(text, availableTextW, textPaint);
        float textW = textPaint.measureText(chipText);

        // The chip hugs its content, so it is only as wide as icon plus text plus padding, not the
        // whole key.
        float chipW = iconPadX + iconSize + iconTextGap + textW + iconPadX;
        float cx = keyRect.centerX(), cy = keyRect.centerY();
        drawRectA.set(cx - chipW / 2, cy - chipH / 2, cx + chipW / 2, cy + chipH / 2);

        float radius = 11f * density;
        // Flat fill matching the key background.
        shotChipFill.setStyle(Paint.Style.FILL);
        shotChipFill.setColor(keySpecialBgPaint.getColor());
        canvas.drawRoundRect(drawRectA, radius, radius, shotChipFill);
        shotChipStroke.setStyle(Paint.Style.STROKE);
        shotChipStroke.setStrokeWidth(1f * density);
        shotChipStroke.setColor(getKeyOutlineColor());
        // setColor also resets alpha, so the alpha has to be applied after it.
        shotChipStroke.setAlpha(140);
        canvas.drawRoundRect(drawRectA, radius, radius, shotChipStroke);

        // Icon first, then text: from the right in RTL scripts, from the left otherwise.
        boolean rtl = isRtlScript();
        // In RTL the icon sits at the chip's right edge and the text ends iconTextGap to its left.
        // Otherwise the layout is mirrored.
        float iconLeftX = rtl ? drawRectA.right - iconPadX - iconSize
                : drawRectA.left + iconPadX;
        float textStartX = rtl ? iconLeftX - iconTextGap - textW
                : iconLeftX + iconSize + iconTextGap;
        drawRectB.set(iconLeftX, drawRectA.top, iconLeftX + iconSize, drawRectA.bottom);

        // The save and restore keep the clipboard icon's scale from leaking into later drawing.
        int ic = canvas.save();
        if (isUndo) {
            drawUndoIcon(canvas, drawRectB.centerX(), drawRectB.centerY(), iconSize, false);
        } else {
            // Shared clipboard-menu icon, scaled down in place.
            canvas.scale(0.82f, 0.82f, drawRectB.centerX(), drawRectB.centerY());
            drawClipboardMenuIcon(canvas, drawRectB);
        }
        canvas.restoreToCount(ic);

        // Vertically center the text on the chip's center.
        Paint.Align prev = textPaint.getTextAlign();
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Ascent is negative, so this centers the glyphs on cy. With ascent -12 and descent 4, the
        // baseline is cy + 4.
        canvas.drawText(chipText, textStartX,
                cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        textPaint.setTextAlign(prev);
        textPaint.setTextSize(normalTextSize); // shared text paints — always restore size
    }

    /**
     * Chip with the screenshot thumbnail and a label; thumbnail and text are ordered by
     * script direction.
     */
    private void drawScreenshotChip(Canvas canvas, RectF keyRect, String text, Paint textPaint) {
        final float gap = 12f * density;
        final float chipH = Math.min(keyRect.height() - gap, 38f * density);
        // The thumbnail is a square whose side is the chip height less 8dp, leaving 4dp above and
        // below.
        final float thumb = chipH - 8f * density;
        final float padX = 6f * density;     // chip padding
        final float iconGap = 8f * density;  // thumbnail ↔ text spacing
        String label = ellipsizeWord(text, keyRect.width() - padX * 2 - thumb - iconGap - 10f * density, textPaint);
        float textW = textPaint.measureText(label);
        float chipW = padX + thumb + iconGap + textW + padX + 4f * density;
        float cx = keyRect.centerX(), cy = keyRect.centerY();
        shotChipRect.set(cx - chipW / 2, cy - chipH / 2, cx + chipW / 2, cy + chipH / 2);

        float radius = 11f * density;
        shotChipFill.setStyle(Paint.Style.FILL);
        // Flat fill matching the key background.
        shotChipFill.setColor(keySpecialBgPaint.getColor());
        canvas.drawRoundRect(shotChipRect, radius, radius, shotChipFill);
        // Thin border in the key outline color.
        shotChipStroke.setStyle(Paint.Style.STROKE);
        shotChipStroke.setStrokeWidth(1f * density);
        shotChipStroke.setColor(getKeyOutlineColor());
        shotChipStroke.setAlpha(140);
        canvas.drawRoundRect(shotChipRect, radius, radius, shotChipStroke);

        boolean rtl = isRtlScript();
        float thumbL = rtl ? shotChipRect.right - padX - thumb : shotChipRect.left + padX;
        // Thumbnail with 4dp room above and below inside the chip, center-cropped.
        shotThumbRect.set(thumbL, cy - 0.5f * thumb - (chipH - 8f * density - thumb) / 2f,
                thumbL + thumb, cy + chipH / 2 - 4f * density);
        // Top and bottom are reset to 4dp inside the chip, so the thumbnail height equals thumb.
        // Only the horizontal bounds come from the set call above.
        shotThumbRect.top = shotChipRect.top + 4f * density;
        shotThumbRect.bottom = shotChipRect.bottom - 4f * density;
        // shotThumb and shotShader must be set before this chip is drawn, and a zero-size bitmap
        // would divide by zero.
        float tw = shotThumb.getWidth(), th = shotThumb.getHeight();
        // The larger ratio covers the whole square and crops the overflow. A 1080x2400 shot in a
        // 30-unit square scales by 30/1080, making it about 66.7 high.
        float scale = Math.max(shotThumbRect.width() / tw, shotThumbRect.height() / th);
        shotMatrix.reset();
        shotMatrix.setScale(scale, scale);
        // This centers the scaled bitmap, so the 66.7-high example is shifted up about 18.3 and
        // cropped equally top and bottom.
        shotMatrix.postTranslate(shotThumbRect.left + (shotThumbRect.width() - tw * scale) / 2f,
                shotThumbRect.top + (shotThumbRect.height() - th * scale) / 2f);
        shotShader.setLocalMatrix(shotMatrix);
        shotThumbPaint.setShader(shotShader);
        float tr = 7f * density;
        canvas.drawRoundRect(shotThumbRect, tr, tr, shotThumbPaint);

        float textX = rtl ? shotThumbRect.left - iconGap - textW : shotThumbRect.right + iconGap;
        // Same vertical centering as drawIconTextChip.
        Paint.Align prevAlign = textPaint.getTextAlign();
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label, textX, cy - (textPaint.descent() + textPaint.ascent()) / 2f,
                textPaint);
        // Only the alignment changed on the shared paint here; the text size was left alone.
        textPaint.setTextAlign(prevAlign);
    }

    /** The emoji key is hidden when the user chose so and space-swipe switches languages. */
    private boolean emojiKeyHidden() {
        // Hiding needs both settings, so the emoji key stays visible whenever space-swipe language
        // switching is off.
        return prefs.isHideEmojiKey() && prefs.isSpaceSwipeLangEnabled();
    }

    /** A key that can host the emoji panel on long-press besides its own action. */
    private static boolean isEmojiHost(KeyDef key) {
        // A null key is never a host, and a language key is always one.
        return key != null && (key.emojiHost || key.type == KeyType.LANGUAGE);
    }

    /** Emoji hosts, and the emoji key while it shows a suggestion. */
    private boolean forgivingLongPress(KeyDef key) {
        // The emoji key counts only while a suggestion is showing on it.
        return isEmojiHost(key) || (key != null && key.type == KeyType.EMOJI
                && emojiKeySuggestion != null);
    }

    /** Comma key (Arabic comma in RTL scripts) that also hosts the emoji panel. */
    private KeyDef makeEmojiHostKey() {
        // The single alt is the same string commitLongPressChoice tests, so choosing it opens the
        // emoji panel instead of typing.
        KeyDef base = new KeyDef(isRtlScript() ? "\u060C" : ",", "",
                Collections.singletonList("\uD83D\uDE00"), KeyType.CHAR, 1f);
        base.emojiHost = true;
        return base;
    }

    // The language key is shown when space-swipe mode is off and at least two languages are enabled.
    private boolean languageKeyShown() {
        // With fewer than two enabled languages there is nothing to switch to, so the key is left
        // out.
        return !prefs.isSpaceSwipeLangEnabled() && prefs.getEnabledLanguages().size() >= 2;
    }

    /** Leave the symbol page if it is showing. */
    public void exitSymbolsIfActive() {
        // The rebuild happens only when the page actually changes.
        if (isSymbols) {
            isSymbols = false;
            rebuildKeys();
        }
    }
    private String languageDisplayName(String code) {
        if ("ar".equals(code)) return "العربية";
        if ("es".equals(code)) return "Español";
        if ("fr".equals(code)) return "Français";
        if ("hi".equals(code)) return "हिन्दी";
        if ("ur".equals(code)) return "اردو";
        if ("id".equals(code)) return "Indonesia";
        if ("bn".equals(code)) return "বাংলা";
        // Any unlisted code, including null, shows as English.
        return "English";
    }

    /** Set the active layout from a canonical language code. */
    private void setCurrentLanguage(String code) {
        currentLangCode = code;
        // At most one script flag is true. Codes like es, fr or id leave all of them false.
        isArabic = "ar".equals(code);
        isHindi = "hi".equals(code);
        isUrdu = "ur".equals(code);
        isBangla = "bn".equals(code);
    }

    /** Cycle to the next enabled layout. */
    private void toggleLanguage() { toggleLanguage(+1); }

    /** Cycle by +1 (next) / -1 (previous) through the enabled layouts. */
    private void toggleLanguage(int direction) {
        List<String> langs = prefs.getEnabledLanguages();
        int idx = langs.indexOf(currentLangCode);
        int n = langs.size();
        // Wraps in both directions. For n = 3 and idx = 0, a step of -1 gives -1 % 3 = -1, which
        // is raised to 2, the last layout. A current code not in the list counts as index 0, so +1
        // lands on index 1. An empty list makes % n throw ArithmeticException.
        int next = ((idx < 0 ? 0 : idx) + direction) % n; if (next < 0) next += n;
        String nextCode = langs.get(next);
        // The symbol page and shift state are cleared before rebuildKeys so the new layout is
        // built as letters, unshifted.
        isSymbols = false;
        setCurrentLanguage(nextCode);
        isShift = false;
        isCapsLock = false;
        vibrateTap(false);
        soundController.playLanguageSwitchSound();
        rebuildKeys();
        // The listener runs only after the keys are rebuilt, and it is told only whether the new
        // layout is Arabic.
        if (listener != null) listener.onLanguageChanged(isArabic);
    }
    private void commitLongPressChoice(String value) {
        if (listener == null) return;
        // Checked in this order, so longPressOpensEmoji wins over everything. The two host
        // branches apply only when the long-press came from an emoji host. The suggestion branch
        // calls value.equals, so value must not be null.
        if (longPressOpensEmoji) {
            listener.onToggleEmoji();
        } else if (longPressFromEmojiHost && "\uD83D\uDE00".equals(value)) {
            // The emoji choice on a host key opens the emoji panel.
            listener.onToggleEmoji();
        } else if (longPressFromEmojiHost && value.equals(emojiKeySuggestion)) {
            // The chosen value is the leading emoji suggestion -> accept it.
            emojiKeySuggestion = null;
            // The suggestion is cleared before the callback and the redraw, so the key no longer
            // shows it.
            listener.onEmojiSuggestionAccepted(value);
            invalidate();
        } else {
            listener.onCharacterTyped(value);
        }
    }

    /** Globe icon for the language key. */
    private void drawGlobeIcon(Canvas canvas, RectF rect) {
        float cx = rect.centerX();
        float cy = rect.centerY();
        float r = 8.2f * density;
        // iconStrokePaint is shared, so its stroke width and style are restored at the end.
        float previousStroke = iconStrokePaint.getStrokeWidth();
        Paint.Style previousStyle = iconStrokePaint.getStyle();
        iconStrokePaint.setStrokeWidth(1.7f * density);
        iconStrokePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, r, iconStrokePaint);

        // The narrow inner oval, 0.42 of the radius each side, draws the meridian.
        drawRectA.set(cx - r * 0.42f, cy - r, cx + r * 0.42f, cy + r);
        canvas.drawOval(drawRectA, iconStrokePaint);
        canvas.drawLine(cx - r, cy, cx + r, cy, iconStrokePaint);

        iconStrokePaint.setStrokeWidth(previousStroke);
        iconStrokePaint.setStyle(previousStyle);
    }

    /** Center of the corner slot on the emoji key for a badge or suggestion of the given size. */
    private float[] emojiCornerCenter(RectF rectF, float slot) {
        float cx = rectF.centerX(), cy = rectF.centerY();
        float cgap = 1.6f * density;
        float l, t, r, b, eff;
        // For style 9, a key no wider than 1.1 times its height counts as near-square. A key 50
        // wide and 48 high qualifies, since 50 is at most 52.8.
        if (keyboardStyle == 9) {
            // Round keys: the circle's diameter comes from the key's smaller dimension.
            float slotDiam = Math.min(rectF.width(), rectF.height()) - 6f * density;
            float br = slotDiam / 2f;
            eff = br;
            if (rectF.width() <= rectF.height() * 1.1f) {
                // Near-square key: circle centered in the key.
                l = cx - br; t = cy - br; r = cx + br; b = cy + br;
            } else {
                // Wide key: full width minus a small inset, circle-high band.
                float inset = 3f * density;
                l = rectF.left + inset;
                t = cy - br;
                r = rectF.right - inset;
                b = cy + br;
            }
        } else {
            // Insets always come from the LANGUAGE key type. Index 0 is horizontal, index 1
            // vertical, and index 2 is passed on as the effective radius.
            float[] inset = keyVisibleInsetTopRight(KeyType.LANGUAGE);
            l = rectF.left + inset[0];
            t = rectF.top + inset[1];
            r = rectF.right - inset[0];
            b = rectF.bottom - inset[1];
            eff = inset[2];
        }
        return badgeCornerPos(l, t, r, b, eff, slot, cgap);
    }

    /** Leading emoji suggestion drawn in the emoji key's corner. */
    private void drawCornerEmojiSuggestion(Canvas canvas, RectF rectF, String emoji) {
        float dp = 9.5f;
        float slot = dp * scaledDensity;
        // Only half of the 9.5sp slot is passed as the size used to place the corner.
        float[] c = emojiCornerCenter(rectF, slot * 0.5f);
        float savedTextSize = mainTextPaint.getTextSize();
        Paint.Align savedAlign = mainTextPaint.getTextAlign();
        mainTextPaint.setTextSize(slot);
        mainTextPaint.setTextAlign(Paint.Align.CENTER);
        float baseline = c[1] - (mainTextPaint.descent() + mainTextPaint.ascent()) / 2f;
        canvas.drawText(emoji, c[0], baseline, mainTextPaint);
        mainTextPaint.setTextSize(savedTextSize);
        mainTextPaint.setTextAlign(savedAlign);
    }

    // Small smiley badge in the key's corner, in the sub-label color.
    private void drawEmojiBadge(Canvas canvas, RectF rectF) {
        float r = 3.5f * density;
        float[] c = emojiCornerCenter(rectF, r);
        float cx = c[0], cy = c[1];
        float previousStroke = iconStrokePaint.getStrokeWidth();
        Paint.Style previousStyle = iconStrokePaint.getStyle();
        // The badge changes the color too, so it is saved along with stroke and style.
        int previousColor = iconStrokePaint.getColor();
        iconStrokePaint.setColor(subTextPaint.getColor());
        iconStrokePaint.setStrokeWidth(1.1f * density);
        iconStrokePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, r, iconStrokePaint);

        iconStrokePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx - r * 0.38f, cy - r * 0.22f, 0.45f * density, iconStrokePaint);
        canvas.drawCircle(cx + r * 0.38f, cy - r * 0.22f, 0.45f * density, iconStrokePaint);
        drawRectA.set(cx - r * 0.6f, cy - r * 0.2f, cx + r * 0.6f, cy + r * 1.1f);
        canvas.drawArc(drawRectA, 20f, 140f, false, iconStrokePaint);

        iconStrokePaint.setStrokeWidth(previousStroke);
        iconStrokePaint.setStyle(previousStyle);
        iconStrokePaint.setColor(previousColor);
    }

    private void drawBackspaceIcon(Canvas canvas, RectF rect) {
        float cx = rect.centerX();
        float cy = rect.centerY();
        float s = 10.2f * density;
        float previousStroke = iconStrokePaint.getStrokeWidth();
        Paint.Style previousStyle = iconStrokePaint.getStyle();
        iconStrokePaint.setStrokeWidth(2.0f * density);
        iconStrokePaint.setStyle(Paint.Style.STROKE);

        Path path = new Path();
        path.moveTo(cx + s * 0.72f, cy - s * 0.55f);
        path.lineTo(cx - s * 0.05f, cy - s * 0.55f);
        path.lineTo(cx - s * 0.75f, cy);
        path.lineTo(cx - s * 0.05f, cy + s * 0.55f);
        path.lineTo(cx + s * 0.72f, cy + s * 0.55f);
        path.close();
        canvas.drawPath(path, iconStrokePaint);
        // Two crossed strokes, 2.4dp on each side of a point right of center, form the X inside
        // the outline.
        canvas.drawLine(cx + s * 0.18f - 1.2f * density, cy - 1.2f * density,
            cx + s * 0.18f + 1.2f * density, cy + 1.2f * density, iconStrokePaint);
        canvas.drawLine(cx + s * 0.18f - 1.2f * density, cy + 1.2f * density,
            cx + s * 0.18f + 1.2f * density, cy - 1.2f * density, iconStrokePaint);

        iconStrokePaint.setStrokeWidth(previousStroke);
        iconStrokePaint.setStyle(previousStyle);
    }

    /** Smiley icon for the emoji key. */
    private void drawEmojiIcon(Canvas canvas, RectF rect) {
        float cx = rect.centerX();
        float cy = rect.centerY();
        float r = 8.2f * density;
        float previousStroke = iconStrokePaint.getStrokeWidth();
        Paint.Style previousStyle = iconStrokePaint.getStyle();

        iconStrokePaint.setStrokeWidth(1.7f * density);
        iconStrokePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, r, iconStrokePaint);
        iconStrokePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx - r * 0.42f, cy - r * 0.28f, 0.9f * density, iconStrokePaint);
        canvas.drawCircle(cx + r * 0.42f, cy - r * 0.28f, 0.9f * density, iconStrokePaint);
        iconStrokePaint.setStyle(Paint.Style.FILL);
        drawRectA.set(cx - r * 0.62f, cy - r * 0.35f, cx + r * 0.62f, cy + r * 1.15f);
        canvas.drawArc(drawRectA, 25f, 130f, false, iconStrokePaint);

        iconStrokePaint.setStrokeWidth(previousStroke);
        iconStrokePaint.setStyle(previousStyle);
    }

    /** Visual top inset in dp: 4 for tall keys, 5.9 for every listed key type, else 4. */
    private float materialTopInsetDp(KeyType type, boolean tall) {
        // Every KeyType value is listed, so any key that is not tall gets 5.9dp. Only a type added
        // later would fall to 4dp.
        if (tall) return 4f;
        boolean internationalBigArea = type == KeyType.CHAR || type == KeyType.SHIFT || type == KeyType.BACKSPACE;
        boolean wide = internationalBigArea || type == KeyType.SYMBOLS || type == KeyType.EMOJI
            || type == KeyType.LANGUAGE || type == KeyType.SPACE || type == KeyType.PERIOD
                || type == KeyType.ENTER;
        if (internationalBigArea) return 5.9f;
        return wide ? 5.9f : 4f;
    }

    /** Visual bottom inset in dp: 5.9 for character, shift and backspace keys, else 4. */
    private float materialBottomInsetDp(KeyType type, boolean tall) {
        if (tall) return 4f;
        // Only the bottom inset distinguishes character, shift and backspace keys from the rest.
        return type == KeyType.CHAR || type == KeyType.SHIFT || type == KeyType.BACKSPACE
            ? 5.9f : 4f;
    }
}
