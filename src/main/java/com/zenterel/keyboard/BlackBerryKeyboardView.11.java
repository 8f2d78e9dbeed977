package com.zenterel.keyboard;

import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keyboard view that turns raw touches into key taps, long-press choices, suggestion picks and
 * swipe gestures, and reports them through KeyboardActionListener.
 */
public class BlackBerryKeyboardView extends View {

    /**
     * For the three swipe gestures handled in onTouchEvent, a true return triggers the strong
     * vibration and sound, while false stays silent.
     */
    public interface KeyboardActionListener {
        void onCharacterTyped(String text);
        boolean onBackspaceSingle();
        boolean onBackspaceRepeat();
        void onEnterKey();
        void onToggleEmoji();
        void onLanguageChanged(boolean next);
        boolean onSwipeSelectAll();
        void onSuggestionLongPress(int slot, String word);
        void onVoiceInputRequested();
        void onCursorStep(boolean forward);
        boolean onSwipeLeftDeleteWord();
        void onSwipeUpSuggestion(int slot);
        void onToggleClipboardMenu();
        boolean onSwipeDownCopyPaste();
        void onEmojiSuggestionAccepted(String emoji);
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
        public boolean emojiHost = false;
        public final String main;
        public final String sub;
        public final List<String> alts;
        public final KeyType type;
        public final float weight;

        /**
         * sub and alts are normalized so they are never null; main and type are stored as given.
         */
        public KeyDef(String main, String sub, List<String> alts, KeyType type, float weight) {
            this.main = main;
            this.sub = sub == null ? "" : sub;
            this.alts = alts == null ? Collections.emptyList() : alts;
            this.type = type;
            this.weight = weight;
        }

        public KeyDef(String main, String sub, List<String> alts) {
            this(main, sub, alts, KeyType.CHAR, 1.0f);
        }

        public KeyDef(String main, String sub) {
            this(main, sub, Collections.emptyList(), KeyType.CHAR, 1.0f);
        }

        public KeyDef(String main) {
            this(main, "", Collections.emptyList(), KeyType.CHAR, 1.0f);
        }
    }

    private KeyboardActionListener listener;

    private final KeyboardPreferences prefs;
    private final SoundController soundController;
    private final float density;

    private final List<List<KeyDef>> rows = new ArrayList<>();
    private final List<KeyDef> splitDuplicateKeys = new ArrayList<>();

    private final RectF[] suggestionRects = new RectF[] { new RectF(), new RectF(), new RectF() };

    /**
     * Keys in splitDuplicateKeys are tested first, so where one overlaps a row key the duplicate
     * wins. Returns null when no rect contains the point.
     */
    private KeyDef findKeyAt(float x, float y) {
        for (KeyDef key : splitDuplicateKeys) {
            if (key.rect.contains(x, y)) return key;
        }
        for (List<KeyDef> row : rows) {
            for (KeyDef key : row) {
                if (key.rect.contains(x, y)) return key;
            }
        }
        return null;
    }

    /**
     * Maps x to a third of the view width and always returns 0, 1 or 2; the 0.999 cap keeps x ==
     * width in zone 2. Example: width 300 and x 150 give 1.5, floored to 1. With no width yet, the
     * middle zone is returned.
     */
    private int getHorizontalSuggestionZone(float x) {
        if (getWidth() <= 0) return 1;
        int idx = (int) Math.floor((Math.max(0f, Math.min(0.999f, x / getWidth()))) * 3f);
        return idx;
    }

    /**
     * Relies on suggestionRects being ordered left to right, with inclusive edges. Touches left of
     * the first rect map to 0 and touches right of the last map to 2.
     */
    private int getClickedSuggestionSlot(float tapX) {
        for (int i = 0; i < 3; i++) {
            if (tapX >= suggestionRects[i].left && tapX <= suggestionRects[i].right) {
                return i;
            }
        }
        if (tapX < suggestionRects[0].left) return 0;
        if (tapX > suggestionRects[2].right) return 2;
        // Если палец попал в чёрные зоны между прямоугольниками — считаем центр
        return 1;
    }

    private float startX;
    private float startY;
    private boolean isDragging;
    private KeyDef touchDownKey;
    private KeyDef visualPressedKey;

    private KeyDef bounceKey;
    private long bounceStartTime;

    private Runnable afterDrawAction = null;

    private boolean isLongPressPopupVisible = false;
    private boolean longPressAwaitingTap = false;
    private KeyDef activePreviewKey = null;
    private float gestureInsideDp = 0f;
    private boolean hasSlidDuringLongPress = false;
    private List<String> longPressOptions = Collections.emptyList();
    private final RectF longPressPopupBoxRect = new RectF();
    private int longPressHighlightedIndex = 0;
    private float longPressCellW = 44f;
    private float longPressDragBaseX = 0f;
    private int longPressBaseIndex = 0;

    private int activePointerId;
    private boolean multiTouchResolved;

    private float lastTouchX;
    private long suggestionTouchDownTime;

    private boolean suggestionLongPressConsumed;
    private int touchDownSuggestionSlot;
    private boolean longPressConsumed;

    private final Handler handler;
    private final Runnable longPressRunnable;
    private final Runnable suggestionLongPressRunnable;
    private boolean backspaceHeld;
    private long backspaceRepeatStartUptime;
    private final Runnable repeatBackspaceRunnable;

    // Плавный свайп языка
    private String langSlideOld;
    private int langSlideDir;
    private long langSlideStart;

    private boolean isSymbols = false;
    private boolean spaceCursorModeActive;
    private float spaceCursorStepBaseX;
    private final Runnable spaceCursorHoldRunnable;
    private boolean isResizeDragMode = false;
    private final RectF menuButtonRect = new RectF();
    private boolean menuButtonPressed = false;
    private final RectF micButtonRect = new RectF();
    private boolean micButtonPressed = false;
    private boolean voiceEnabled = true;
    private boolean middleBlocked;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float suggestionBarHeight = getSuggestionBarHeight();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                multiTouchResolved = false;

                // A popup left open after release waits here for one tap. A tap inside picks the
                // option under it and ends the gesture; a tap outside only closes the popup and
                // continues as a normal press.
                if (isLongPressPopupVisible && longPressAwaitingTap) {
                    if (longPressPopupBoxRect.contains(x, y)) {
                        int choiceIndex = findLongPressOptionIndexAtX(x);
                        if (choiceIndex >= 0 && choiceIndex < longPressOptions.size()) {
                            String choice = longPressOptions.get(choiceIndex);
                            vibrateTap(false);
                            soundController.playKeyClick();
                            commitLongPressChoice(choice);
                        }

                        isLongPressPopupVisible = false;
                        longPressAwaitingTap = false;
                        invalidate();
                        return true;
                    }

                    isLongPressPopupVisible = false;
                    longPressAwaitingTap = false;
                    invalidate();
                }

                // Per-gesture state is reset on every down so nothing from the previous gesture
                // leaks into this one.
                startX = x;
                startY = y;
                lastTouchX = x;
                isDragging = false;
                longPressConsumed = false;
                suggestionLongPressConsumed = false;
                touchDownSuggestionSlot = -1;
                menuButtonPressed = false;
                micButtonPressed = false;
                touchDownKey = null;
                visualPressedKey = null;
                activePreviewKey = null;
                spaceCursorModeActive = false;
                handler.removeCallbacks(spaceCursorHoldRunnable);

                // In resize mode the touch is consumed, but no key, button or timer is armed.
                if (isResizeDragMode) {
                    return true;
                }

                // The mic and menu buttons are checked before the suggestion bar, so they win
                // where they overlap it. Each fires only if released inside its own rect without
                // dragging.
                if (voiceEnabled && micButtonRect.contains(x, y)) {
                    micButtonPressed = true;
                    vibrateTap(false);
                    soundController.playKeyClick();
                    invalidate();
                    return true;
                }

                if (menuButtonRect.contains(x, y)) {
                    menuButtonPressed = true;
                    vibrateTap(false);
                    soundController.playKeyClick();
                    invalidate();
                    return true;
                }

                if (y <= suggestionBarHeight) {
                    touchDownSuggestionSlot = getClickedSuggestionSlot(x);
                    suggestionTouchDownTime = SystemClock.uptimeMillis();
                    handler.postDelayed(suggestionLongPressRunnable, prefs.getLongPressDelayMs());
                    return true;
                }

                touchDownKey = findKeyAt(x, y);

                // For forgiving keys, a press inside the bottom gestureInsideDp band is ignored.
                // Example: height 600, gestureInsideDp 16 and density 2.5 give safeZoneTopY 560,
                // so a press at y 570 hits no key.
                if (touchDownKey != null && forgivingLongPress(touchDownKey)) {
                    if (gestureInsideDp > 0f) {
                        float safeZoneTopY = getHeight() - gestureInsideDp * density;
                        if (y > safeZoneTopY) {
                            touchDownKey = null;
                        }
                    }
                }
                
                if (touchDownKey != null) {
                    visualPressedKey = touchDownKey;

                    if (prefs.isKeyBounceAnimationEnabled()) {
                        bounceKey = touchDownKey;
                        bounceStartTime = SystemClock.uptimeMillis();
                    }

                    if (prefs.isKeyPreviewPopupEnabled() && (touchDownKey.type == KeyType.CHAR || touchDownKey.type == KeyType.PERIOD)) {
                        activePreviewKey = touchDownKey;
                    }
                    
                    invalidate();

                    if (touchDownKey.type == KeyType.BACKSPACE) {
                        backspaceHeld = false;
                        backspaceRepeatStartUptime = SystemClock.uptimeMillis();
                        // Repeat starts 380 ms after down. A release or drag before then cancels
                        // it, and the backspace acts as a single tap.
                        handler.postDelayed(repeatBackspaceRunnable, 380);
                    } else if (touchDownKey.type == KeyType.CHAR || touchDownKey.type == KeyType.PERIOD || touchDownKey.type == KeyType.SHIFT || touchDownKey.type == KeyType.LANGUAGE || touchDownKey.type == KeyType.EMOJI) {
                        long delay = prefs.getLongPressDelayMs();
                        if (forgivingLongPress(touchDownKey)) {
                            // Forgiving keys open their long press after at most 220 ms, whatever
                            // the preference says.
                            delay = Math.min(delay, 220L);
                        }
                        handler.postDelayed(longPressRunnable, delay);
                    } else if (touchDownKey.type == KeyType.SPACE && prefs.isSpaceCursorDragEnabled()) {
                        spaceCursorModeActive = false;
                        // Cursor dragging on space is armed only after a 180 ms hold. A quicker
                        // release is a plain space tap or a language swipe.
                        handler.postDelayed(spaceCursorHoldRunnable, 180L);
                    }
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                // After a multi-finger resolution, movement is ignored until the gesture ends.
                if (multiTouchResolved) return true;

                lastTouchX = x;
                float dxMove = x - startX;
                float dyMove = y - startY;

                if (isLongPressPopupVisible && !longPressAwaitingTap) {
                    // Sliding starts after 8 dp of horizontal travel or once the finger enters the
                    // popup, so small jitter keeps the initial highlight.
                    boolean allowSliding = Math.abs(dxMove) > 8f * density || longPressPopupBoxRect.contains(x, y);
                    if (allowSliding) {
                        hasSlidDuringLongPress = true;
                        int maxSteps = Math.max(1, longPressOptions.size() - 1);

                        // Cell width shrinks so every option stays reachable before the finger
                        // reaches a 24 dp margin at the screen edge, but never drops below 8 dp.
                        // Example: density 2, width 400, base x 300, 5 options, moving right:
                        // available width is 400 - 48 - 300 = 52, and 52 / 4 = 13; min(35.2, 13) =
                        // 13, which is then raised to 16.
                        float popupCellWidth = longPressCellW * 0.80f;
                        float availableWidth = (x >= longPressDragBaseX) 
                                ? (getWidth() - 24f * density - longPressDragBaseX) 
                                : (longPressDragBaseX - 24f * density);

                        float dynamicCellWidth = availableWidth > 0 
                                ? Math.min(popupCellWidth, availableWidth / maxSteps) 
                                : popupCellWidth;
                        
                        dynamicCellWidth = Math.max(dynamicCellWidth, 8f * density);

                        // The offset is counted from the index highlighted when sliding began and
                        // clamped to the option range, so overshooting sticks at the first or last
                        // option.
                        int stepsOffset = Math.round((x - longPressDragBaseX) / dynamicCellWidth);
                        int targetIdx = Math.max(0, Math.min(longPressOptions.size() - 1, longPressBaseIndex + stepsOffset));
                        
                        if (targetIdx != longPressHighlightedIndex) {
                            longPressHighlightedIndex = targetIdx;
                            vibrateTap(false);
                            invalidate();
                        }
                    }
                    return true;
                }

                boolean forgivingSwipeMove = forgivingLongPress(touchDownKey);
                // Forgiving keys tolerate 18 dp of travel before a press becomes a drag; other
                // touches tolerate 9 dp.
                float slopDpMove = forgivingSwipeMove ? 18f : 9f;

                if (Math.hypot(dxMove, dyMove) > slopDpMove * density) {
                    isDragging = true;

                    // Чёрная продувка: жест не «нажатие» -> не открываем QK/Mic
                    menuButtonPressed = false;
                    micButtonPressed = false;

                    // A drag cancels any pending long press, backspace repeat and suggestion long
                    // press, but the space hold timer stays armed.
                    handler.removeCallbacks(longPressRunnable);
                    handler.removeCallbacks(repeatBackspaceRunnable);
                    handler.removeCallbacks(suggestionLongPressRunnable);

                    if (visualPressedKey != null || activePreviewKey != null) {
                        visualPressedKey = null;
                        activePreviewKey = null;
                        invalidate();
                    }
                }

                if (spaceCursorModeActive && listener != null) {
                    float stepDp = 14f * density;

                    // Moves the cursor one step per 14 dp. The loops emit several steps for a fast
                    // move and advance the base only by whole steps, keeping the remainder.
                    // Example: density 2 gives 28 px steps, so a 70 px move right yields two
                    // forward steps and leaves 14 px.
                    while (x - spaceCursorStepBaseX >= stepDp) {
                        listener.onCursorStep(true);
                        spaceCursorStepBaseX += stepDp;
                    }
                    while (x - spaceCursorStepBaseX <= -stepDp) {
                        listener.onCursorStep(false);
                        spaceCursorStepBaseX -= stepDp;
                    }
                }
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (isResizeDragMode) return true;

                // Rollover: the first finger's key is committed now, unless it was dragged or
                // already long-pressed, and then the new finger's key is tapped. Pointers in the
                // suggestion bar are not treated as keys.
                if (!multiTouchResolved) {
                    handler.removeCallbacks(longPressRunnable);
                    handler.removeCallbacks(repeatBackspaceRunnable);
                    handler.removeCallbacks(suggestionLongPressRunnable);
                    handler.removeCallbacks(spaceCursorHoldRunnable);

                    if (isLongPressPopupVisible) {
                        isLongPressPopupVisible = false;
                        longPressAwaitingTap = false;
                    } else if (touchDownKey != null && !isDragging && !longPressConsumed) {
                        vibrateTap(false);
                        if (touchDownKey.type == KeyType.BACKSPACE) {
                            soundController.playBackspaceClick();
                        } else {
                            soundController.playKeyClick();
                        }
                        handleKeyTap(touchDownKey);
                    }

                    touchDownKey = null;
                    visualPressedKey = null;
                    activePreviewKey = null;
                    isDragging = false;
                    spaceCursorModeActive = false;

                    int idx = event.getActionIndex();
                    float xx = event.getX(idx);
                    float yy = event.getY(idx);
                    if (yy > suggestionBarHeight) {
                        KeyDef secondKey = findKeyAt(xx, yy);
                        if (secondKey != null) {
                            bounceKey = secondKey;
                            bounceStartTime = SystemClock.uptimeMillis();

                            vibrateTap(false);
                            if (secondKey.type == KeyType.BACKSPACE) soundController.playBackspaceClick();
                            else soundController.playKeyClick();

                            handleKeyTap(secondKey);
                        }
                    }

                    // Set after both taps so later moves are ignored, and the final up only clears
                    // state without committing again.
                    multiTouchResolved = true;
                    invalidate();
                } else {
                    // Каждый следующий палец сразу срабатывает как отдельное нажатие
                    int extraIdx = event.getActionIndex();
                    float extraX = event.getX(extraIdx);
                    float extraY = event.getY(extraIdx);
                    if (extraY > suggestionBarHeight) {
                        KeyDef extraKey = findKeyAt(extraX, extraY);
                        if (extraKey != null) {
                            bounceKey = extraKey;
                            bounceStartTime = SystemClock.uptimeMillis();

                            vibrateTap(false);
                            if (extraKey.type == KeyType.BACKSPACE) soundController.playBackspaceClick();
                            else soundController.playKeyClick();

                            handleKeyTap(extraKey);
                            invalidate();
                        }
                    }
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting an extra finger does nothing, because its tap was already issued on its
                // down.
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (multiTouchResolved) {
                    multiTouchResolved = false;
                    touchDownKey = null;
                    visualPressedKey = null;
                    activePreviewKey = null;
                    isDragging = false;
                    spaceCursorModeActive = false;
                    invalidate();
                    return true;
                }

                handler.removeCallbacks(longPressRunnable);
                handler.removeCallbacks(repeatBackspaceRunnable);
                handler.removeCallbacks(suggestionLongPressRunnable);
                handler.removeCallbacks(spaceCursorHoldRunnable);

                // Ending a cursor drag types nothing.
                if (spaceCursorModeActive) {
                    spaceCursorModeActive = false;
                    touchDownKey = null;
                    visualPressedKey = null;
                    activePreviewKey = null;
                    isDragging = false;
                    invalidate();
                    return true;
                }

                if (isLongPressPopupVisible && !longPressAwaitingTap) {
                    // Release commits the highlighted option and closes the popup.
                    if (longPressHighlightedIndex >= 0 && longPressHighlightedIndex < longPressOptions.size()) {
                        String choice = longPressOptions.get(longPressHighlightedIndex);
                        isLongPressPopupVisible = false;
                        longPressAwaitingTap = false;
                        touchDownKey = null;
                        visualPressedKey = null;
                        activePreviewKey = null;

                        vibrateTap(false);
                        soundController.playKeyClick();
                        commitLongPressChoice(choice);
                        invalidate();
                        return true;
                    }

                    // Если не попали в ячейку, просто переводим попап в режим ожидания тапа (не закрываем)
                    longPressAwaitingTap = true;
                    touchDownKey = null;
                    visualPressedKey = null;
                    activePreviewKey = null;
                    invalidate();
                    return true;
                }

                float dxOnUp = x - startX;
                float dyOnUp = y - startY;
                // Captured before the fields are cleared so the checks below still see what was
                // pressed.
                KeyDef pressedOnUp = touchDownKey;
                boolean menuReadyOnUp = menuButtonPressed;
                boolean micReadyOnUp = micButtonPressed;
                touchDownKey = null;
                visualPressedKey = null;
                activePreviewKey = null;
                menuButtonPressed = false;
                micButtonPressed = false;
                isDragging = false;
                invalidate();

                // The order below sets priority: consumed long presses, buttons, suggestion tap,
                // space language swipe, swipe up, swipe down, horizontal swipes, then plain tap.
                // Each branch returns, so at most one action fires.
                if (longPressConsumed) {
                    return true;
                }

                if (suggestionLongPressConsumed) {
                    suggestionLongPressConsumed = false;
                    touchDownSuggestionSlot = -1;
                    return true;
                }

                touchDownSuggestionSlot = -1;

                if (micReadyOnUp && micButtonRect.contains(x, y)) {
                if (listener != null) listener.onVoiceInputRequested();
                return true;
            }

                if (menuReadyOnUp && menuButtonRect.contains(x, y)) {
                    if (listener != null) listener.onToggleClipboardMenu();
                    return true;
                }

                // A suggestion tap must start below y 0 within the bar and move less than 22 dp on
                // each axis. Releases within 40 ms of the down are dropped.
                if (startY > 0 && startY <= suggestionBarHeight
                        && Math.abs(dxOnUp) < 22f * density
                        && Math.abs(dyOnUp) < 22f * density) {

                    long gestureDurationUp = SystemClock.uptimeMillis() - suggestionTouchDownTime;
                    if (gestureDurationUp < 40L) return true;

                    int slot = getClickedSuggestionSlot(x);
                    vibrateTap(false);

                    // A blocked middle slot gets no sound or launch, but the listener is still
                    // told which slot was chosen.
                    if (!(middleBlocked && slot == 1)) {
                        if (hasSuggestionInSlot(slot)) soundController.playSwipeUpSound();
                        launchWordOutsideKeyboard(slot);
                    }

                    if (listener != null) listener.onSwipeUpSuggestion(slot);
                    return true;
                }

                // A language swipe needs at least two enabled languages and a mostly horizontal
                // move over 26 dp, with horizontal travel more than 1.2 times the vertical.
                if (pressedOnUp != null
                        && pressedOnUp.type == KeyType.SPACE
                        && prefs.isSpaceSwipeLangEnabled()
                        && prefs.getEnabledLanguages().size() >= 2) {

                    float swipeThresholdDp = 26f * density;
                    if (Math.abs(dxOnUp) > swipeThresholdDp && Math.abs(dxOnUp) > Math.abs(dyOnUp) * 1.2f) {

                        // The label is read before toggleLanguage so the slide animation can show
                        // the outgoing label. An empty label still switches the language but skips
                        // the animation.
                        String oldLabel = pressedOnUp.main;
                        toggleLanguage(dxOnUp > 0f ? 1 : -1);

                        if (oldLabel != null && !oldLabel.isEmpty()) {
                            langSlideOld = oldLabel;
                            langSlideDir = dxOnUp > 0f ? 1 : -1;
                            langSlideStart = SystemClock.uptimeMillis();
                            invalidate();
                        }
                        return true;
                    }
                }

                // Swipe up needs 42 dp of upward travel, with vertical travel over 1.15 times
                // horizontal. The slot comes from where the swipe started, not where it ended.
                if (dyOnUp < -42f * density && Math.abs(dyOnUp) > Math.abs(dxOnUp) * 1.15f) {
                    int startZone = getHorizontalSuggestionZone(startX);

                    vibrateTap(false);

                    if (!(middleBlocked && startZone == 1)) {
                        if (hasSuggestionInSlot(startZone)) soundController.playSwipeUpSound();
                        launchWordOutsideKeyboard(startZone);
                    }

                    if (listener != null) listener.onSwipeUpSuggestion(startZone);
                    return true;
                }

                // Swipe down to symbols is checked first, so when both options are enabled
                // copy/paste never runs.
                if (prefs.isSwipeDownSymbolsEnabled() && dyOnUp > 42f * density && Math.abs(dyOnUp) > Math.abs(dxOnUp) * 1.15f) {
                    vibrateTap(false);
                    soundController.playSwipeUpSound();
                    isSymbols = !isSymbols;
                    rebuildKeys();
                    return true;
                }

                if (prefs.isSwipeDownCopyPasteEnabled() && dyOnUp > 42f * density && Math.abs(dyOnUp) > Math.abs(dxOnUp) * 1.15f) {
                    if (listener != null && listener.onSwipeDownCopyPaste()) {
                        vibrateTap(true);
                        soundController.playSwipeDeleteSound();
                    }
                    return true;
                }

                float gestureThreshold = 75f * density;

                // With direction 1, a leftward drag deletes the word and a rightward drag selects
                // all; any other value mirrors both.
                boolean isLeftSwipe = (prefs.getSwipeDeleteDirection() == 1) 
                        ? (dxOnUp < -gestureThreshold) 
                        : (dxOnUp > gestureThreshold);

                // The gesture is consumed even when the listener reports failure, so a failed
                // swipe never falls through to a key tap.
                if (prefs.isSwipeDeleteWordEnabled() && isLeftSwipe && Math.abs(dxOnUp) > Math.abs(dyOnUp) * 1.5f) {
                    if (listener != null) {
                        boolean ok = listener.onSwipeLeftDeleteWord();
                        if (ok) {
                            startDeleteTagAnimation(startX, startY, dxOnUp);
                            vibrateTap(true);
                            soundController.playSwipeDeleteSound();
                        }
                    }
                    return true;
                }

                boolean isRightSwipe = (prefs.getSwipeDeleteDirection() == 1) 
                        ? (dxOnUp > gestureThreshold) 
                        : (dxOnUp < -gestureThreshold);

                if (prefs.isSwipeSelectAllEnabled() && isRightSwipe && Math.abs(dxOnUp) > Math.abs(dyOnUp) * 1.5f) {
                    if (listener != null && listener.onSwipeSelectAll()) {
                        vibrateTap(true);
                        soundController.playSwipeDeleteSound();
                    }
                    return true;
                }

                if (pressedOnUp != null) {
                    vibrateTap(false);

                    if (pressedOnUp.type == KeyType.BACKSPACE) {
                        soundController.playBackspaceClick();
                    } else {
                        soundController.playKeyClick();
                    }

                    // Character and period taps are stored in afterDrawAction with a redraw
                    // request instead of running immediately; other keys act at once.
                    if (pressedOnUp.type == KeyType.CHAR || pressedOnUp.type == KeyType.PERIOD) {
                        afterDrawAction = () -> handleKeyTap(pressedOnUp);
                        invalidate();
                    } else {
                        handleKeyTap(pressedOnUp);
                    }
                }

                return true;
        }

        return super.onTouchEvent(event);
    }
}
