/*
 * Covers the emoji key's suggestion for the last word, the emoji panel with its categories and
 * recents, and GIF search against a local stub. The stub starts once for the class and is reached
 * through the "bkey.klipyHost" system property. GIF tests type the query on the keys into the
 * panel's search field, wait until every result image has a drawable, then click one. An editor
 * declaring image/gif receives a content URI from the GIF cache provider, while other editors get
 * the URI on the clipboard plus a toast. Views are found by text or content description, and the
 * panel is the root's second child.
 */
package com.zenterel.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiPanelTest {
    private static HttpServer klipy;

    @BeforeClass
    public static void startKlipy() throws Exception {
        klipy = KlipyStub.start(0);
        System.setProperty("bkey.klipyHost", "http://127.0.0.1:" + klipy.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stopKlipy() {
        klipy.stop(0);
        System.clearProperty("bkey.klipyHost");
    }

    @Test
    public void aWordsEmojiWaitsOnTheEmojiKeyAndATapTypesIt() throws Exception {
        ImeTestHost host = new ImeTestHost().start();
        host.type("i love pizza ").tapKey(BlackBerryKeyboardView.KeyType.EMOJI);
        // Tapping the emoji key types the suggested pizza emoji, which also becomes the most
        // recent emoji. The sentence start is capitalised.
        assertEquals("I love pizza 🍕", host.text());
        assertEquals("🍕", new KeyboardPreferences(host.svc).getRecentEmojis().get(0));
        host.type(" cake");
        // Typing " cake" replaces the waiting suggestion with a cake.
        assertEquals("🎂", ImeTestHost.field(host.view, "emojiKeySuggestion"));
        host.edit.setText("");
        // Clearing the text and reporting a cursor move drops the waiting suggestion. The later
        // tap after "tonight" therefore opens the panel instead of typing an emoji.
        host.svc.onUpdateSelection(19, 19, 0, 0, -1, -1);
        assertNull(ImeTestHost.field(host.view, "emojiKeySuggestion"));
        host.type("tonight").tapKey(BlackBerryKeyboardView.KeyType.EMOJI);
        assertEquals("Tonight", host.text());
        assertNotNull(find(panel(host), "Faces & emotions"));
    }

    @Test
    public void emojiKeyOpensThePanelAndAPickIsTypedAndRecent() throws Exception {
        ImeTestHost host = new ImeTestHost().start();
        host.tapKey(BlackBerryKeyboardView.KeyType.EMOJI);
        View panel = panel(host);
        find(panel, "Faces & emotions").performClick();
        host.screenshot("emoji-panel");
        // A picked emoji is typed and then shows in the recently used tab.
        find(panel, "😂").performClick();
        assertEquals("😂", host.text());
        find(panel, "Recently used").performClick();
        assertNotNull(find(panel, "😂"));
    }

    @Test
    public void longPressRemovesARecentEmoji() throws Exception {
        ImeTestHost host = new ImeTestHost().start();
        new KeyboardPreferences(host.svc).recordUsedEmoji("🐱");
        host.svc.onToggleEmoji();
        // A long press removes the emoji from the panel and from stored recents, leaving the
        // empty-state message.
        find(panel(host), "🐱").performLongClick();
        assertNull(find(panel(host), "🐱"));
        assertNotNull(find(panel(host), "No recent emojis yet"));
        assertTrue(new KeyboardPreferences(host.svc).getRecentEmojis().isEmpty());
    }

    @Test
    public void searchedGifReachesAnEditorThatTakesGifs() throws Exception {
        ImeTestHost host = new ImeTestHost();
        List<Uri> received = new ArrayList<>();
        host.edit.setOnReceiveContentListener(new String[] {"image/gif"}, (v, payload) -> {
            received.add(payload.getClip().getItemAt(0).getUri());
            return null;
        });
        host.start();
        // The editor info is marked as taking image/gif, matching the listener registered on the
        // field.
        host.info.contentMimeTypes = new String[] {"image/gif"};
        List<ImageView> gifs = searchGifs(host, "ca");
        host.screenshot("gif-panel");
        // The stub answers the query "ca" with two results.
        assertEquals(2, gifs.size());
        gifs.get(0).performClick();
        await(() -> !received.isEmpty());
        assertTrue(received.get(0).toString().startsWith("content://com.exampledev.bkey.gifcache/g"));
        // Registering the cache provider lets the received URI's type be resolved. The cached file
        // must start with the six-byte GIF89a header.
        Robolectric.setupContentProvider(GifCacheProvider.class, GifCacheProvider.AUTHORITY);
        assertEquals("image/gif", host.svc.getContentResolver().getType(received.get(0)));
        File sent = new File(GifDownloadCache.dir(host.svc), received.get(0).getLastPathSegment());
        assertEquals("GIF89a", new String(Files.readAllBytes(sent.toPath()), 0, 6, "US-ASCII"));
    }

    @Test
    public void editorWithoutGifsGetsItOnTheClipboard() throws Exception {
        ImeTestHost host = new ImeTestHost().start();
        searchGifs(host, "dog").get(0).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("GIF copied — paste it here", ShadowToast.getTextOfLatestToast());
        ClipboardManager cm = (ClipboardManager) host.svc.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getUri().toString().startsWith("content://com.exampledev.bkey.gifcache/"));
        // With no GIF support the editor itself receives nothing.
        assertEquals("", host.text());
    }

    // Opens the GIF tab, types the query on the keys into its search field and runs it.
    private static List<ImageView> searchGifs(ImeTestHost host, String query) throws Exception {
        host.svc.onToggleEmoji();
        find(panel(host), "GIF").performClick();
        find(panel(host), "Search KLIPY...").performClick();
        host.type(query).tapKey(BlackBerryKeyboardView.KeyType.ENTER);
        // The query keys go to the panel's search field, so the editor stays empty.
        assertEquals("", host.text());
        List<ImageView> gifs = new ArrayList<>();
        // Rebuilds the list on every poll, because images appear and load asynchronously.
        await(() -> {
            gifs.clear();
            collect(panel(host), gifs);
            return !gifs.isEmpty() && gifs.stream().allMatch(g -> g.getDrawable() != null);
        });
        return gifs;
    }

    private static void collect(View v, List<ImageView> out) {
        if (v instanceof ImageView) out.add((ImageView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static View panel(ImeTestHost host) {
        return ((ViewGroup) host.root).getChildAt(1);
    }

    private static View find(View in, String text) {
        ArrayList<View> out = new ArrayList<>();
        in.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out.isEmpty() ? null : out.get(0);
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper each time. A timeout returns
     * quietly and leaves the following assertion to fail.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
