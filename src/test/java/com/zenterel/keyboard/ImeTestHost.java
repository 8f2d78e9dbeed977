/*
 * Drives the keyboard service under Robolectric the way the platform would. The constructor puts a
 * focused EditText on an activity screen. start() creates the service's input view once, finds the
 * keyboard view inside it, opens an input connection from the EditText and runs the service's
 * start-input steps. The typing helpers read the view's private key layout by reflection, turn a
 * character or key type into the centre of its rectangle, and feed synthetic down, move and up
 * events through swipe(), which then draws and advances the main looper. start() must run before
 * any typing, drawing or reading helper, because they all use root and view.
 */
package com.zenterel.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Plays Android's part for the keyboard: an activity with an EditText, the service bound to its
 * input connection, and fingers on the keys.
 */
final class ImeTestHost {
    /**
     * setup() takes the activity through its whole start-up, so a content view can be set on it
     * and laid out.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final EditText edit = new EditText(activity);
    /**
     * setupService has already run onCreate by the time start() asks the service for its input
     * view.
     */
    final BlackBerryImeService svc = Robolectric.setupService(BlackBerryImeService.class);
    /**
     * The vertical screen holds the editor first and, after the first start(), the keyboard root
     * beneath it.
     */
    final LinearLayout screen = new LinearLayout(activity);
    /**
     * root and view stay null until the first start(). view is whatever find() returns, and it is
     * null if the input view holds no keyboard view.
     */
    View root;
    BlackBerryKeyboardView view;
    /**
     * info and ic are replaced on every call to start().
     */
    EditorInfo info;
    InputConnection ic;

    ImeTestHost() {
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(edit);
        activity.setContentView(screen);
        // Focus goes to the editor, as it would before an input method is bound to it.
        edit.requestFocus();
    }

    /** Creates the input view and starts input on the EditText as Android does. */
    ImeTestHost start() throws Exception {
        // The input view is created and attached only once, so a later start() restarts input on a
        // fresh connection while keeping the same view and its state.
        if (root == null) {
            root = svc.onCreateInputView();
            view = find(root);
            screen.addView(root);
        }
        info = new EditorInfo();
        // onCreateInputConnection fills info with the editor's input type and options before the
        // service reads them.
        ic = edit.onCreateInputConnection(info);
        // doStartInput is not public, so it is called by reflection with restarting set to false,
        // as on a first focus. It binds ic and info to the service before onStartInputView runs.
        Method doStartInput = InputMethodService.class.getDeclaredMethod(
                "doStartInput", InputConnection.class, EditorInfo.class, boolean.class);
        doStartInput.setAccessible(true);
        doStartInput.invoke(svc, ic, info, false);
        svc.onStartInputView(info, false);
        // Runs whatever the start-up posted to the main looper, so the caller sees the keyboard in
        // its started state.
        idle();
        return this;
    }

    /**
     * Searches depth-first in child order and returns the first keyboard view it meets, or null if
     * there is none.
     */
    private static BlackBerryKeyboardView find(View v) {
        if (v instanceof BlackBerryKeyboardView) return (BlackBerryKeyboardView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                BlackBerryKeyboardView found = find(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    void idle() {
        // Runs only the tasks already due on the paused main looper; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text() {
        return edit.getText().toString();
    }

    @SuppressWarnings("unchecked")
    List<String> suggestions() throws Exception {
        // Field.get returns the list object the view holds at the moment of the call, not a copy
        // of it.
        return (List<String>) field(view, "suggestions");
    }

    /**
     * Walks from the runtime class up through its superclasses, so fields declared in a parent are
     * found. NoSuchFieldException is rethrown only after Object has been searched. Primitive
     * fields come back boxed, so a boolean field reads as a Boolean.
     */
    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) throw e;
            }
        }
    }

    /** Types each character by tapping the key that shows it; a space taps the space bar. */
    @SuppressWarnings("unchecked")
    ImeTestHost type(String s) throws Exception {
        for (int i = 0; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            BlackBerryKeyboardView.KeyDef key = null;
            // rows is fetched again for each character, so a layout the view swaps in after an
            // earlier tap is the one searched.
            for (List<BlackBerryKeyboardView.KeyDef> row : (List<List<BlackBerryKeyboardView.KeyDef>>) field(view, "rows")) {
                for (BlackBerryKeyboardView.KeyDef k : row) {
                    boolean space = " ".equals(ch) && k.type == BlackBerryKeyboardView.KeyType.SPACE;
                    // Space matches only the SPACE-type key. Any other character matches a
                    // non-space key's main label, ignoring case. The loop does not stop at a
                    // match, so the last matching key in row order wins: if two keys show "a", the
                    // later one is tapped.
                    if (space || (k.type != BlackBerryKeyboardView.KeyType.SPACE && ch.equalsIgnoreCase(k.main))) key = k;
                }
            }
            if (key == null) throw new AssertionError("no key for '" + ch + "'");
            // The key rectangles are in the view's own coordinates, which suits events sent
            // straight to the view.
            tap(key.rect.centerX(), key.rect.centerY());
        }
        return this;
    }

    /** Taps the key of the given type, e.g. BACKSPACE or ENTER. */
    @SuppressWarnings("unchecked")
    ImeTestHost tapKey(BlackBerryKeyboardView.KeyType type) throws Exception {
        for (List<BlackBerryKeyboardView.KeyDef> row : (List<List<BlackBerryKeyboardView.KeyDef>>) field(view, "rows")) {
            for (BlackBerryKeyboardView.KeyDef k : row) {
                // Only the first key of that type in row order is tapped.
                if (k.type == type) return tap(k.rect.centerX(), k.rect.centerY());
            }
        }
        throw new AssertionError("no " + type + " key");
    }

    ImeTestHost tapSuggestion(int slot) throws Exception {
        // The slot indexes suggestionRects directly, so a slot outside the array throws
        // ArrayIndexOutOfBoundsException.
        RectF r = ((RectF[]) field(view, "suggestionRects"))[slot];
        return tap(r.centerX(), r.centerY());
    }

    ImeTestHost tap(float x, float y) {
        // A tap is a swipe with no movement: it sends no move events, but it still waits, draws
        // and idles as swipe does.
        return swipe(x, y, 0, 0);
    }

    /** A finger down at (x, y), moved by (dx, dy), then lifted. */
    ImeTestHost swipe(float x, float y, float dx, float dy) {
        // Every event carries this down time, so the view sees a single gesture.
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The view ignores a touch shorter than 40 ms on the suggestion bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Sends four moves at quarter steps. For example, x = 800 with dx = -600 moves to 650,
        // 500, 350 and 200, and the lift is also at 200.
        for (int step = 1; step <= 4 && (dx != 0 || dy != 0); step++) {
            view.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // The view types a tapped key after its next draw.
        draw();
        // 400 ms of looper time runs delayed work posted by the gesture before the caller checks
        // the editor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return this;
    }

    Bitmap draw() {
        // Math.max(1, …) keeps the size positive, because createBitmap rejects a zero width or
        // height, which a root that has not been laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves what the keyboard shows, laid out 1080 pixels wide, as a PNG. */
    File screenshot(String name) throws Exception {
        // The width is fixed at exactly 1080 and the height is left unspecified, so the root takes
        // its natural height. Layout then applies that height, and draw() sizes the bitmap from
        // it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        // The path is relative to the working directory, so the target folder must already exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
