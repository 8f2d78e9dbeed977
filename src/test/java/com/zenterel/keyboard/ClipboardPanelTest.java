/*
 * Tests the clipboard panel and clipboard history through the test host with native graphics. It
 * covers copying through the system ClipboardManager, opening the panel, pasting, pinning,
 * deleting, incognito mode, the copied-text chip in the suggestion bar, and time-based pruning.
 * Views are found by exact text with a depth-first walk. Stored clips are read back through a new
 * ClipboardRepository as space-separated text, with "*" marking pinned ones.
 */
package com.zenterel.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipboardPanelTest {

    private static void copy(ImeTestHost host, String text) {
        ((ClipboardManager) host.svc.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("t", text));
        // Idling lets work posted to the main looper after the clip change run before the test
        // checks anything.
        host.idle();
    }

    /**
     * Returns the first TextView in depth-first order whose text equals the string exactly, or
     * null if none matches.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // The button named `label` on the card of the clip `clip`.
    private static void press(ImeTestHost host, String clip, String label) {
        // Climbs two parents from the clip's text to its card and clicks the first view with the
        // label inside it. A missing clip or label ends in a NullPointerException.
        find((View) find(host.root, clip).getParent().getParent(), label).performClick();
        host.idle();
    }

    private static String clips(ImeTestHost host) {
        StringBuilder sb = new StringBuilder();
        for (ClipboardRepository.ClipEntry e : new ClipboardRepository(host.svc).getClips()) {
            sb.append(e.text).append(e.pinned ? "*" : "").append(' ');
        }
        // For example, a pinned "a" followed by an unpinned "b" gives "a* b".
        return sb.toString().trim();
    }

    @Test
    public void copiedTextsShowInThePanelToPastePinAndDelete() throws Exception {
        ImeTestHost host = new ImeTestHost().start();
        copy(host, "+1 555 0100");
        copy(host, "hello@example.com");
        host.svc.onToggleClipboardMenu();
        host.idle();
        // While the clipboard panel is open the key view is hidden.
        assertEquals(View.GONE, host.view.getVisibility());
        System.out.println("screenshot: " + host.screenshot("clipboard-panel").getAbsolutePath());

        // Tapping a clip's text pastes it into the editor.
        find(host.root, "+1 555 0100").performClick();
        assertEquals("+1 555 0100", host.text());
        press(host, "+1 555 0100", "Pin");
        press(host, "hello@example.com", "Delete");
        // Only the pinned number remains, and its card now offers "Unpin".
        assertEquals("+1 555 0100*", clips(host));
        assertNotNull(find(host.root, "Unpin"));
    }

    @Test
    public void incognitoSavesNothingAndHidesTheList() throws Exception {
        ImeTestHost host = new ImeTestHost().start();
        // Incognito is switched on after the host starts, and the copy that follows is not stored.
        new KeyboardPreferences(host.svc).setIncognitoMode(true);
        copy(host, "secret");
        assertEquals("", clips(host));
        host.svc.onToggleClipboardMenu();
        host.idle();
        assertNotNull(find(host.root, "Incognito mode is on\nClipboard is hidden and nothing new is being saved"));
    }

    @Test
    public void copiedTextShowsAsChipAndTapTypesIt() throws Exception {
        ImeTestHost host = new ImeTestHost().start();
        copy(host, "see you at 8");
        assertEquals("see you at 8", host.suggestions().get(1));
        assertEquals(4, ImeTestHost.field(host.view, "middleIconType"));
        // The view drops a tap shorter than 40 ms by the paused test clock, so the tap's callback is called.
        host.svc.onSwipeUpSuggestion(1);
        assertEquals("see you at 8", host.text());
    }

    @Test
    public void retentionPrunesOldUnpinnedClipsAndNeverKeepsThem() {
        Context ctx = RuntimeEnvironment.getApplication();
        KeyboardPreferences prefs = new KeyboardPreferences(ctx);
        // Both stored entries carry time 1, older than any retention window, and only "kept" is
        // pinned.
        String old = "[{\"text\":\"old\",\"pinned\":false,\"time\":1},{\"text\":\"kept\",\"pinned\":true,\"time\":1}]";
        ctx.getSharedPreferences("bb_keyboard_clipboard_prefs", Context.MODE_PRIVATE).edit()
                .putString("clips_v1", old).commit();
        // A retention of 0 keeps both clips. A retention of 1 hour drops the unpinned old clip and
        // keeps the pinned one.
        prefs.setClipRetentionHours(0);
        assertEquals(2, new ClipboardRepository(ctx).getClips().size());
        prefs.setClipRetentionHours(1);
        List<ClipboardRepository.ClipEntry> left = new ClipboardRepository(ctx).getClips();
        assertEquals(1, left.size());
        assertTrue(left.get(0).pinned);
    }
}
