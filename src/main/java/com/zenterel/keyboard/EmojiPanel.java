/*
 * Builds the emoji and GIF panel as one vertical LinearLayout: a tab bar, a search row that shows
 * only on the GIF tab, and a scrolling grid that each tab clears and refills. Tabs lead to
 * showEmojis or showGifs. An emoji tap goes straight to the service. A GIF tap records the pick,
 * downloads the file on the shared WORKER pool and comes back to the main thread through main to
 * commit or copy it. A tap on the search field sets the typing flag in startTyping; the service
 * then feeds keys to searchKey until Enter restores the panel, and stopTyping, which also runs
 * when the view is detached, undoes the layout change.
 */
package com.zenterel.keyboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The emoji panel the service shows in place of the keys: a tab per emoji category (the first one
 * is the recently used emojis), the GIF tab when it is switched on, a way back to the keys and a
 * Backspace. A tap on the GIF search field brings the keys back below the search row, and the
 * service hands their typing to searchKey until Enter runs the search.
 */
final class EmojiPanel {

    /** The category names where the language has no table, in the order of EMOJI_CATEGORIES. */
    private static final String[] CATEGORIES = {
            "Recently used", "Faces & emotions", "People & body", "Nature, events & Islamic",
            "Animals", "Food & drink", "Travel & places", "Symbols & flags",
    };

    /** The emojis of each category after "Recently used", separated by spaces. */
    private static final String[] EMOJIS = {
            "😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 🙃 😉 😌 😍 🥰 😘 😋 😛 😜 🤪 🤓 😎 🥳 😏 😒 😔 😟 🙁 😢 "
                    + "😭 😤 😠 😡 🤯 😳 😱 😨 🤗 🤔 🤫 😐 😑 😬 🙄 😴 🤤 😷 🤒 🤢",
            "👋 🤚 ✋ 🖖 👌 🤏 ✌️ 🤞 🤟 🤘 🤙 👈 👉 👆 👇 ☝️ 👍 👎 ✊ 👊 👏 🙌 👐 🤲 🤝 🙏 💪 👂 👃 🧠 "
                    + "👀 👅 👄 👶 🧒 👦 👧 🧑 👨 👩 🧓 👴 👵",
            "🌸 🌹 🌺 🌻 🌼 🌷 🌱 🌲 🌳 🌴 🌵 🍀 🍁 🍂 🍃 🌍 🌙 ⭐ 🌟 ☀️ 🌈 ☁️ ⛄ 🔥 💧 🌊 🎉 🎊 🎈 🎁 "
                    + "🎂 🎄 🎆 🕌 🕋 📿 ☪️ 🏮",
            "🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🐤 🦆 🦅 🦉 🐺 🐴 🦄 🐝 🐛 🦋 🐌 🐞 "
                    + "🐢 🐍 🐙 🦀 🐠 🐟 🐬 🐳 🦈 🐊 🐘 🦒 🐪",
            "🍏 🍎 🍐 🍊 🍋 🍌 🍉 🍇 🍓 🍒 🍑 🥭 🍍 🥥 🥝 🍅 🍆 🥑 🥦 🥕 🌽 🥒 🥔 🍞 🥐 🧀 🥚 🍳 🥞 🍗 "
                    + "🍔 🍟 🍕 🌭 🥪 🌮 🥗 🍝 🍜 🍛 🍣 🍚 🍰 🧁 🍩 🍪 🍫 🍬 🍯 🥛 ☕ 🍵 🥤",
            "🚗 🚕 🚙 🚌 🚓 🚑 🚒 🚚 🚜 🛵 🚲 🛴 🚂 🚆 🚇 ✈️ 🛫 🛬 🚀 🚁 ⛵ 🚤 🚢 ⚓ 🗽 🗼 🏰 🎡 🎢 🏖️ "
                    + "🏝️ 🏜️ 🌋 ⛰️ 🏕️ 🏠 🏡 🏢 🏥 🏦 🏨 🏫 ⛪",
            "❤️ 🧡 💛 💚 💙 💜 🖤 🤍 💔 💕 💞 💖 💯 ✅ ❌ ⭕ ❗ ❓ ⚠️ ♻️ 💤 🎵 🎶 ➕ ➖ ✖️ 🏁 🚩 🏳️ "
                    + "🇺🇸 🇬🇧 🇫🇷 🇪🇸 🇮🇳 🇧🇩 🇵🇰 🇮🇩 🇸🇦 🇪🇬 🇦🇪 🇹🇷",
    };

    /**
     * Tab icons, read with the same index as the category names, so each language's
     * EMOJI_CATEGORIES table must keep the length and order of CATEGORIES. EMOJIS is read at cat -
     * 1 because category 0 comes from the stored recent list instead.
     */
    private static final int[] ICONS = {
            ModernIconView.ICON_CLOCK_RECENT, ModernIconView.ICON_EMOJI_SMILE, ModernIconView.ICON_HEART,
            ModernIconView.ICON_CRESCENT_MOON, ModernIconView.ICON_PAW_PRINT, ModernIconView.ICON_CUP_DRINK,
            ModernIconView.ICON_CAR, ModernIconView.ICON_HASH_SYMBOLS,
    };

    // Preview loads and GIF downloads run here, off the main thread.
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(4, r -> {
        // Daemon threads, so a pending preview load or download never keeps the process from
        // exiting; the pool is static and shared by every panel instance.
        Thread t = new Thread(r, "bkey-gif-panel");
        t.setDaemon(true);
        return t;
    });

    /**
     * The panel's root, which the service attaches in place of the keys; isOpen tests whether it
     * has a parent.
     */
    final LinearLayout view;
    private final BlackBerryImeService service;
    private final BlackBerryKeyboardView keys;
    private final KeyboardPreferences prefs;
    /**
     * Posts results from WORKER threads back to the main thread, where views may be touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Category titles for the active language, chosen once in the constructor, so this instance
     * keeps them even if the language changes later.
     */
    private final String[] names;
    private final LinearLayout bar;
    private final LinearLayout searchRow;
    private final TextView search;
    private final TextView undo;
    private final ScrollView scroll;
    private final LinearLayout grid;
    // True while the keys type into the search field.
    private boolean typing;

    EmojiPanel(BlackBerryImeService service, BlackBerryKeyboardView keys) {
        this.service = service;
        this.keys = keys;
        prefs = new KeyboardPreferences(service);
        switch (keys.getActiveLanguageCode()) {
            case "bn": names = BanglaUi.EMOJI_CATEGORIES; break;
            case "fr": names = FrenchUi.EMOJI_CATEGORIES; break;
            case "hi": names = HindiUi.EMOJI_CATEGORIES; break;
            case "id": names = IndonesianUi.EMOJI_CATEGORIES; break;
            case "ur": names = UrduUi.EMOJI_CATEGORIES; break;
            default: names = CATEGORIES;
        }
        view = new LinearLayout(service);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(keys.getShellColor());
        // Taken away while the keys type into the search, the keys get their place back.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            // stopTyping returns at once when the keys are not typing into the search, so an
            // ordinary detach changes nothing.
            @Override public void onViewDetachedFromWindow(View v) { stopTyping(); }
        });

        bar = new LinearLayout(service);
        // Every bar item gets width 0 and weight 1, so the back tab, the categories, the optional
        // GIF tab and Backspace share the bar evenly: with 8 categories and GIF on, that is 11
        // equal slots.
        view.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        addTab(ModernIconView.ICON_BACK_KEYBOARD, service.ui("Keyboard"), v -> close());
        for (int i = 0; i < names.length; i++) {
            // Copied into a local so each click lambda keeps its own category index.
            int cat = i;
            addTab(ICONS[i], names[i], v -> showEmojis(cat));
        }
        if (prefs.isGifTabEnabled()) {
            TextView gif = text(service.ui("GIF"), 14);
            gif.setGravity(Gravity.CENTER);
            gif.setOnClickListener(v -> showGifs());
            bar.addView(gif, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Backspace deletes in the editor straight from the panel through the service.
        addTab(ModernIconView.ICON_BACKSPACE, service.ui("Backspace"), v -> service.onBackspaceSingle());

        searchRow = new LinearLayout(service);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        // A TextView, not an EditText: it only gets text through searchKey, and a tap starts the
        // key typing instead of opening an input connection.
        search = text("", 16);
        search.setHint(service.ui("Search KLIPY..."));
        search.setContentDescription(search.getHint());
        search.setBackgroundColor(keys.getKeyBgColor());
        search.setOnClickListener(v -> startTyping());
        searchRow.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        undo = text(service.ui("Undo"), 14);
        undo.setVisibility(View.GONE);
        searchRow.addView(undo);
        searchRow.addView(text(service.ui("Powered by KLIPY"), 11));
        // Hidden until showGifs shows it; showEmojis hides it again.
        searchRow.setVisibility(View.GONE);
        view.addView(searchRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));

        scroll = new ScrollView(service);
        grid = new LinearLayout(service);
        grid.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(grid);
        // Height 0 with weight 1 gives the scroll area whatever height the bar and the search row
        // leave.
        view.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The panel opens on the recently used emojis.
        showEmojis(0);
    }

    private void addTab(int icon, String description, View.OnClickListener click) {
        // Icons are drawn in the key label color so the bar matches the keyboard theme.
        ModernIconView tab = new ModernIconView(service, icon, keys.getKeyLabelColor(), 0);
        tab.setContentDescription(description);
        tab.setOnClickListener(click);
        bar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    private TextView text(String s, float sp) {
        TextView t = new TextView(service);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(keys.getKeyLabelColor());
        // Masking with 0x80FFFFFF keeps the label's RGB and only the top bit of its alpha, so an
        // opaque 0xFFxxxxxx label gives a half-transparent 0x80xxxxxx hint.
        t.setHintTextColor(keys.getKeyLabelColor() & 0x80FFFFFF);
        t.setPadding(dp(8), dp(4), dp(8), dp(4));
        t.setGravity(Gravity.CENTER_VERTICAL);
        return t;
    }

    private int dp(int v) {
        // Converts dp to pixels with the screen density, rounded: at density 2.75, dp(44) is 121.
        return Math.round(v * service.getResources().getDisplayMetrics().density);
    }

    /** True while the panel is shown, also while its search row sits above the keys. */
    boolean isOpen() {
        // The view has a parent only while the service shows it; during search typing it stays
        // attached above the keys, so this stays true then as well.
        return view.getParent() != null;
    }

    /** Back to the keys. */
    void close() {
        // stopTyping runs first, so the keys' top margin is back to 0 before the service shows the
        // keys alone.
        stopTyping();
        service.showKeyboard();
    }

    private void showEmojis(int cat) {
        searchRow.setVisibility(View.GONE);
        clear();
        // Category 0 comes from the stored recent list. The others split their EMOJIS string on
        // single spaces, so each entry stays one cell, including flags and emojis with a variation
        // selector.
        List<String> list = cat == 0 ? prefs.getRecentEmojis() : Arrays.asList(EMOJIS[cat - 1].split(" "));
        // The long-press hint is added to the title only when there are recent emojis to delete.
        header(names[cat] + (cat == 0 && !list.isEmpty() ? service.ui("  •  Long-press any emoji to delete it") : ""));
        if (list.isEmpty()) header(service.ui("No recent emojis yet"));
        List<View> cells = new ArrayList<>();
        for (String emoji : list) {
            TextView cell = text(emoji, prefs.getEmojiSizeSp());
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, 0, 0, 0);
            cell.setOnClickListener(v -> service.onEmojiSuggestionAccepted(emoji));
            if (cat == 0) {
                cell.setOnLongClickListener(v -> {
                    // Removes the emoji and rebuilds the whole tab, so the shortened list shows at
                    // once and the scroll goes back to the top.
                    prefs.removeRecentEmoji(emoji);
                    showEmojis(0);
                    return true;
                });
            }
            cells.add(cell);
        }
        // Row height follows the emoji size: 24 sp gives dp(40). Each row holds 8 emojis.
        rows(cells, 8, dp(Math.round(prefs.getEmojiSizeSp()) + 16));
    }

    private void clear() {
        grid.removeAllViews();
        // Scrolls to the top so a new tab never opens partway down.
        scroll.scrollTo(0, 0);
    }

    private TextView header(String s) {
        TextView t = text(s, 13);
        grid.addView(t);
        return t;
    }

    /**
     * A new row starts at each multiple of columns. weightSum fixes every row at columns slots, so
     * a short last row keeps the cell width: 20 cells in 8 columns give rows of 8, 8 and 4, with
     * the last row half filled. An empty list adds no row.
     */
    private void rows(List<View> cells, int columns, int height) {
        LinearLayout row = null;
        for (int i = 0; i < cells.size(); i++) {
            if (i % columns == 0) {
                row = new LinearLayout(service);
                row.setWeightSum(columns);
                grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
            row.addView(cells.get(i), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    // The GIF tab: the recent GIFs, then KLIPY's trending ones.
    private void showGifs() {
        searchRow.setVisibility(View.VISIBLE);
        // Any Undo from an earlier delete is hidden whenever the tab is rebuilt.
        undo.setVisibility(View.GONE);
        clear();
        List<String[]> recent = prefs.getRecentGifs();
        if (!recent.isEmpty()) {
            header(service.ui("Recently used") + service.ui("  •  Long-press any GIF to delete it"));
            List<View> cells = new ArrayList<>();
            for (String[] gif : recent) {
                // Each stored entry is a {preview URL, full URL} pair.
                View cell = gifCell(gif[0], gif[1]);
                cell.setOnLongClickListener(v -> {
                    // The order matters: showGifs hides Undo, so Undo is shown only after the
                    // rebuild. Undo records the same pair again and rebuilds, which hides it
                    // again, so only the last deleted GIF can come back.
                    prefs.removeRecentGif(gif[1]);
                    showGifs();
                    undo.setVisibility(View.VISIBLE);
                    undo.setOnClickListener(u -> {
                        prefs.recordUsedGif(gif[0], gif[1]);
                        showGifs();
                    });
                    return true;
                });
                cells.add(cell);
            }
            rows(cells, 4, dp(90));
        }
        // The trending heading and results always go below any recent rows in the same grid.
        load(service.ui("Trending now"), null);
    }

    // Fetches trending GIFs (query null) or a search into the grid below a heading.
    private void load(String heading, String query) {
        header(heading);
        // This status line is both the slot for messages and the marker the callback checks.
        TextView status = header(service.ui("Loading..."));
        // When a tab or search replaces this load, clear() removes every grid child, which
        // detaches status; the callback then finds that status has left grid and drops its late
        // results.
        KlipyClient.Callback callback = (gifs, error) -> {
            // Another tab or search has replaced this one.
            if (status.getParent() != grid) return;
            if (error != null) {
                status.setText(service.ui("Couldn't load: ") + error);
            } else if (gifs.isEmpty()) {
                status.setText(service.ui("No results"));
            } else {
                // Results replace the status line, and the heading stays above them.
                grid.removeView(status);
                List<View> cells = new ArrayList<>();
                for (KlipyClient.GifResult gif : gifs) cells.add(gifCell(gif.previewUrl, gif.fullUrl));
                rows(cells, 4, dp(90));
            }
        };
        if (query == null) {
            KlipyClient.trending(callback);
        } else {
            KlipyClient.search(query, callback);
        }
    }

    private View gifCell(String previewUrl, String fullUrl) {
        ImageView cell = new ImageView(service);
        cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.setPadding(dp(2), dp(2), dp(2), dp(2));
        cell.setOnClickListener(v -> pickGif(previewUrl, fullUrl));
        // Each cell fetches its own preview on WORKER and sets it through main; a failure is only
        // logged and leaves the cell blank but still tappable.
        WORKER.execute(() -> {
            try (InputStream in = new URL(previewUrl).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                main.post(() -> cell.setImageBitmap(bitmap));
            } catch (Exception e) {
                AppLogger.log("EmojiPanel", "preview", e);
            }
        });
        return cell;
    }

    private void pickGif(String previewUrl, String fullUrl) {
        // The GIF is recorded before the download, so it joins the recent list even when the
        // download fails.
        prefs.recordUsedGif(previewUrl, fullUrl);
        WORKER.execute(() -> {
            // downloadBlocking runs on the worker thread and returns a file name, or null, which
            // sendGif reports as a failure.
            String name = GifDownloadCache.downloadBlocking(service, fullUrl);
            main.post(() -> sendGif(name));
        });
    }

    // Hands the downloaded GIF to the editor when it takes GIFs, else puts it on the clipboard.
    private void sendGif(String name) {
        if (name == null) {
            toast("Couldn't load GIF");
            return;
        }
        Uri uri = Uri.parse("content://" + GifCacheProvider.AUTHORITY + "/" + name);
        EditorInfo info = service.getCurrentInputEditorInfo();
        boolean takesGifs = false;
        for (String type : info == null ? new String[0] : EditorInfoCompat.getContentMimeTypes(info)) {
            if (ClipDescription.compareMimeTypes("image/gif", type)) takesGifs = true;
        }
        if (!takesGifs) {
            ClipboardManager cm = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newUri(service.getContentResolver(), "GIF", uri));
            toast("GIF copied \u2014 paste it here");
            return;
        }
        InputConnection ic = service.getCurrentInputConnection();
        InputContentInfoCompat content = new InputContentInfoCompat(uri,
                new ClipDescription("GIF", new String[] {"image/gif"}), null);
        // commitContent grants the editor read access to the URI; a missing connection and a
        // refusal end in the same toast.
        if (ic == null || !InputConnectionCompat.commitContent(ic, info, content,
                InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null)) {
            toast("This app doesn't allow sending GIFs here");
        }
    }

    private void toast(String english) {
        // Messages are passed as English and translated by service.ui.
        Toast.makeText(service, service.ui(english), Toast.LENGTH_SHORT).show();
    }

    // The search row stays on top and the keys come back below it.
    private void startTyping() {
        typing = true;
        bar.setVisibility(View.GONE);
        scroll.setVisibility(View.GONE);
        // WRAP_CONTENT shrinks the panel to the search row once the bar and grid are gone.
        view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.requestLayout();
        // The cast requires the keys to sit in a FrameLayout. A top margin of dp(44) equals the
        // search row's height, so the keys start just below it.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) keys.getLayoutParams();
        lp.topMargin = dp(44);
        keys.setLayoutParams(lp);
        keys.setVisibility(View.VISIBLE);
    }

    private void stopTyping() {
        // Returns early unless typing, so close, the detach listener and Enter can all call it.
        if (!typing) return;
        typing = false;
        bar.setVisibility(View.VISIBLE);
        scroll.setVisibility(View.VISIBLE);
        // Only the visibilities and the margin are restored here; on Enter, searchKey then hands
        // the panel back to the service with showPanel.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) keys.getLayoutParams();
        lp.topMargin = 0;
        keys.setLayoutParams(lp);
    }

    /**
     * A key typed while the keys type into the search field: text is added to the query, "\b"
     * deletes its last character and "\n" runs the search. False when the keys type into the
     * editor.
     */
    boolean searchKey(String key) {
        // False tells the caller to send the key to the editor instead.
        if (!typing || !isOpen()) return false;
        String query = search.getText().toString();
        // Enter restores the full panel and runs the trimmed query; a blank query reopens the GIF
        // tab instead.
        if ("\n".equals(key)) {
            stopTyping();
            service.showPanel(view);
            undo.setVisibility(View.GONE);
            // Clearing here detaches any earlier load's status line, so its late results drop out.
            clear();
            if (query.trim().isEmpty()) {
                showGifs();
            } else {
                load(service.ui("Search results"), query.trim());
            }
        } else if ("\b".equals(key)) {
            // Backspace on an empty query leaves it empty; "abc" becomes "ab".
            search.setText(query.isEmpty() ? query : query.substring(0, query.length() - 1));
        } else {
            // Any other key text is appended as it is, so a key that sends several characters adds
            // all of them.
            search.setText(query + key);
        }
        return true;
    }
}
