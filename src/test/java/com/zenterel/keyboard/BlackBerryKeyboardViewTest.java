/*
 * Checks the keyboard view's touch handling and label drawing without the service. A real view is
 * attached to a Robolectric activity, laid out 1080 px wide, and reports typed text to a recording
 * listener. The test takes the first letter key from the private "rows" field and shows that a
 * cancelled touch types nothing. It then shows that a down-up tap types the key's main label once
 * the view has drawn and the main looper is idled. A canvas subclass captures the text size used
 * for the period key's corner label.
 */
package com.zenterel.keyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlackBerryKeyboardViewTest {

    @Test
    @SuppressWarnings("unchecked")
    public void tapOnLetterKeyTypesThatLetter() throws Exception {
        Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
        KeyboardPreferences prefs = new KeyboardPreferences(ctx);
        BlackBerryKeyboardView view = new BlackBerryKeyboardView(ctx, prefs, new SoundController(ctx, prefs));
        Recorder recorder = new Recorder();
        view.setKeyboardActionListener(recorder);
        // Attached, so the tap the view posts after its next draw can run.
        ctx.setContentView(view);
        // Idling after attaching runs the work queued by setContentView before the view is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        // Exact width with unspecified height lets the view choose its own height, which layout
        // then uses.
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 1080, view.getMeasuredHeight());

        Field rowsField = BlackBerryKeyboardView.class.getDeclaredField("rows");
        rowsField.setAccessible(true);
        List<List<BlackBerryKeyboardView.KeyDef>> rows = (List<List<BlackBerryKeyboardView.KeyDef>>) rowsField.get(view);
        // Picks the first CHAR key whose main label starts with a letter, so the expected output
        // is just that label.
        BlackBerryKeyboardView.KeyDef key = rows.stream().flatMap(List::stream)
                .filter(k -> k.type == BlackBerryKeyboardView.KeyType.CHAR
                        && !k.main.isEmpty() && Character.isLetter(k.main.codePointAt(0)))
                .findFirst().get();
        float x = key.rect.centerX();
        float y = key.rect.centerY();
        // A touch the system cancels types nothing.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_CANCEL, x, y, 0));
        // The draw and idle give any posted tap its chance to run, so the empty recorder shows the
        // cancel really discarded the touch.
        view.draw(new Canvas(Bitmap.createBitmap(1080, view.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), recorder.typed);
        view.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, x, y, 0));
        // A letter is typed after the next draw. The period key's question-mark corner label,
        // drawn after the space bar, keeps the corner-label size.
        BlackBerryKeyboardView.KeyDef period = rows.stream().flatMap(List::stream)
                .filter(k -> k.type == BlackBerryKeyboardView.KeyType.PERIOD).findFirst().get();
        float[] questionSize = {0};
        // Overrides drawText to note the paint's size whenever the period key's sub label is
        // drawn, then draws normally.
        view.draw(new Canvas(Bitmap.createBitmap(1080, view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float tx, float ty, Paint paint) {
                if (period.sub.equals(text)) questionSize[0] = paint.getTextSize();
                super.drawText(text, tx, ty, paint);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(key.main), recorder.typed);
        // The expected size is 10.5 times scaledDensity times the key font scale capped at 1.25.
        // For example, scaledDensity 2 and scale 1.5 give 10.5 × 2 × 1.25 = 26.25.
        assertEquals(10.5f * ctx.getResources().getDisplayMetrics().scaledDensity
                * Math.min(1.25f, prefs.getKeyFontScale()), questionSize[0], 0.01f);
    }

    /** Records typed text; the other callbacks do nothing. */
    private static class Recorder implements BlackBerryKeyboardView.KeyboardActionListener {
        final List<String> typed = new ArrayList<>();

        @Override public void onCharacterTyped(String output) { typed.add(output); }
        @Override public void onEnterKey() { }
        @Override public void onLanguageChanged(boolean isArabic) { }
        @Override public void onToggleEmoji() { }
        @Override public void onToggleClipboardMenu() { }
        @Override public void onVoiceInputRequested() { }
        @Override public boolean onBackspaceSingle() { return false; }
        @Override public boolean onBackspaceRepeat() { return false; }
        @Override public boolean onSwipeLeftDeleteWord() { return false; }
        @Override public void onSwipeUpSuggestion(int slotIndex) { }
        @Override public boolean onSwipeDownCopyPaste() { return false; }
        @Override public boolean onSwipeSelectAll() { return false; }
        @Override public void onCursorStep(boolean right) { }
        @Override public void onEmojiSuggestionAccepted(String candidate) { }
        @Override public void onSuggestionLongPress(int slotIndex, String candidate) { }
    }
}
