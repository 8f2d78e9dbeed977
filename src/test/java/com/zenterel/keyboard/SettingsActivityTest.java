/*
 * Drives SettingsActivity under Robolectric by finding views through their visible text or hint,
 * clicking them, and checking the KeyboardPreferences, toasts, started intents and
 * PredictionEngine data that follow. Helpers answer a file picker with a content URI whose streams
 * the shadow content resolver supplies, and train the engine from the page's own sentence box. One
 * test also types through ImeTestHost and then starts the activity again to read the typing stats
 * this produced. Every test calls start() before any helper, because the helpers read the activity
 * field.
 */
package com.zenterel.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity activity;

    private SettingsActivity start() {
        // setup() takes the activity through create, start and resume, so the page is built before
        // any search.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return activity;
    }

    private KeyboardPreferences prefs() {
        // A new KeyboardPreferences is made on each call, so the test holds no preferences object
        // between steps.
        return new KeyboardPreferences(activity);
    }

    // The first text view whose text (or, when empty, hint) starts with prefix.
    private static TextView find(View v, String prefix) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // The text is used first and the hint only when the text is empty, so a box the test
            // has filled is matched by its content. The search is depth-first, so an earlier view
            // wins over a later one with the same prefix.
            CharSequence shown = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (shown != null && shown.toString().startsWith(prefix)) return tv;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    private TextView find(String prefix) {
        return find(activity.findViewById(android.R.id.content), prefix);
    }

    private void click(String prefix) {
        TextView tv = find(prefix);
        assertNotNull(prefix, tv);
        tv.performClick();
    }

    // The × next to a removable row.
    private void remove(String prefix) {
        // The row is the found view's parent, and its second child is taken as the remove control.
        // If no row matches, find returns null and this throws a NullPointerException.
        ViewGroup line = (ViewGroup) find(prefix).getParent();
        line.getChildAt(1).performClick();
    }

    // Answers the file picker the last tap opened with uri.
    private void pick(Uri uri) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each pick uses up one
        // picker launch.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void restore(Uri uri, byte[] content) {
        // The stream must be registered before the click, so it is there when the activity opens
        // the uri for reading.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        click("Restore from a file");
        pick(uri);
    }

    // Trains the keyboard, which has been typing English, on three words.
    private void train() {
        // The language is set first, so the trained words are recorded under English.
        prefs().setCurrentKeyboardLanguage("en");
        find("Type a sentence here to train the keyboard instantly...").setText("hello wonderful world");
        click("Save & train predictions on this sentence");
    }

    @Test
    public void showsEverySection() {
        start();
        for (String title : new String[]{"1. Enable the keyboard", "Language", "Theme, key style & size", "Preferences",
                "Corrections & suggestions", "Swipe gestures & animation", "Sound & vibration", "Emojis & symbols",
                "Smart clipboard", "Word shortcuts", "Typing stats", "About & maintenance",
                "\u26a0\ufe0f This feature needs an app update", "Version 322.0"}) {
            // The title is passed as the assertion message, so a failure names the missing
            // section.
            assertNotNull(title, find(title));
        }
    }

    @Test
    @Config(qualifiers = "fr")
    public void showsTheSectionsInTheAppLanguage() {
        start();
        String stats = SettingsText.get("fr", "Typing stats");
        // The French text must differ from the English one, or finding it would pass on an English
        // page.
        assertTrue(!stats.equals("Typing stats"));
        assertNotNull(find(stats));
        assertNotNull(find(SettingsText.get("fr", "Smart clipboard")));
    }

    @Test
    public void controlsWriteTheirPreferences() throws Exception {
        start();
        click("Number row");
        assertTrue(prefs().isNumberRowEnabled());
        click("Forest green");
        assertEquals(KeyboardPreferences.THEME_FOREST_GREEN, prefs().getRawThemeMode());
        // The seek bar is the view right after the label in the label's parent. setProgress(80)
        // fires its listener, which stores the volume and rewrites the label.
        TextView volume = find("Sound volume: ");
        ((SeekBar) ((ViewGroup) volume.getParent()).getChildAt(
                ((ViewGroup) volume.getParent()).indexOfChild(volume) + 1)).setProgress(80);
        assertEquals(80, prefs().getSoundVolume());
        assertEquals("Sound volume: 80%", volume.getText().toString());
        // A tone preview sets the profile and plays through SoundController, once its sounds are loaded.
        click(SoundController.getProfileDisplayName(3));
        assertEquals(3, prefs().getSoundProfile());
        Object sound = ImeTestHost.field(activity, "sound");
        // Waits in real time, up to 200 × 50 ms = 10 s, for tapSoundIds[3] to become nonzero, then
        // runs the main looper for 50 ms.
        for (int i = 0; i < 200 && ((int[]) ImeTestHost.field(sound, "tapSoundIds"))[3] == 0; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        click(SoundController.getProfileDisplayName(3));
        // wasPathPlayed compares the absolute path of the cached sound file under the cache
        // directory.
        assertTrue(shadowOf((SoundPool) ImeTestHost.field(sound, "soundPool")).wasPathPlayed(
                new File(activity.getCacheDir(), "bb_sounds_v10/tap_mech_switch.wav").getAbsolutePath()));
        click(SoundController.getSwipeProfileDisplayName(7));
        assertEquals(7, prefs().getSwipeSoundProfile());
        // Swipe-down copy/paste and symbols exclude each other.
        click("Swipe down for the symbols layout");
        assertTrue(prefs().isSwipeDownSymbolsEnabled() && !prefs().isSwipeDownCopyPasteEnabled());
    }

    @Test
    public void onboardingOpensTheSystemScreens() {
        start();
        click("1. Enable the keyboard");
        // Only the first step's intent is checked; the second click's intent stays in the queue.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click("2. Switch to it");
        click("\u2b07\ufe0f Download the update (full build)");
        assertEquals("Downloading the update now...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trainingListsLearnedWordsAndRemovesThem() {
        start();
        train();
        assertEquals("Words and next-word predictions saved!", ShadowToast.getTextOfLatestToast());
        // The label is the word, two spaces and an opening parenthesis, which is how a
        // learned-word row begins.
        assertNotNull(find("wonderful  ("));
        find("Search for a word...").setText("wond");
        // "1 of 3" means one match for "wond" among the three learned words.
        assertNotNull(find("Search results (1 of 3)"));
        remove("wonderful  (");
        assertNull(find("wonderful  ("));
        // A new engine reads the stored data, so a count of 2 shows that the removal was saved.
        assertEquals(2, new PredictionEngine(activity).getLearnedEntries().size());
    }

    @Test
    public void shortcutsAndStatsReachTheKeyboard() throws Exception {
        start();
        find("Shortcut (e.g. omw)").setText("omw");
        find("Full phrase (e.g. on my way)").setText("on my way");
        click("Save shortcut");
        // These settings go in before ImeTestHost starts: English only, no automatic capital at a
        // sentence start, and autocorrect on.
        prefs().setEnabledLanguages(Arrays.asList("en"));
        prefs().setAutoCapitalizeSentences(false);
        prefs().setAutoCorrectEnabled(true);
        ImeTestHost host = new ImeTestHost().start();
        // "omw" expands to its phrase and "teh" becomes "the"; slot 1 is then tapped while "hel"
        // is pending. The assertion checks only the prefix up to "hel" and ignores case.
        host.type("omw hi teh hel").tapSuggestion(1);
        assertTrue(host.text(), host.text().toLowerCase().startsWith("on my way hi the hel"));
        float w = host.view.getWidth();
        // A leftward swipe across 60% of the width, starting at 80% of the width and 60% of the
        // height; the stats below expect it to count as one swipe deletion.
        host.swipe(w * 0.8f, host.view.getHeight() * 0.6f, -w * 0.6f, 0);
        // A second start() builds a new activity, so the stats section shows the numbers the
        // keyboard recorded.
        start();
        for (String line : new String[]{"English: 3 (100%)", "Words picked by swiping up: 1",
                "Share of words by swiping: 33%", "Taps saved by swiping (approx.): 2",
                "Words deleted with one swipe: 1", "teh  \u00d71"}) {
            assertNotNull(line, find(line));
        }
    }

    @Test
    public void backupRestoresWordsAndShortcutsAndRefusesOtherFiles() {
        start();
        train();
        prefs().addShortcut("omw", "on my way");
        Uri uri = Uri.parse("content://documents/backup.json");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The backup write goes into this in-memory stream, and its bytes are fed back in for the
        // restore.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, file);
        click("Back up now");
        pick(uri);
        assertEquals("Backup saved", ShadowToast.getTextOfLatestToast());

        click("Clear all learned words");
        prefs().removeShortcut("omw");
        // Both the words and the shortcut were removed first, so the toast counts what came back
        // from the file: 3 words and 1 shortcut.
        restore(uri, file.toByteArray());
        assertEquals("Restored 3 words and 1 shortcuts", ShadowToast.getTextOfLatestToast());
        assertEquals("on my way", prefs().getShortcuts().get("omw"));
        assertEquals(3, new PredictionEngine(activity).getLearnedEntries().size());

        // JSON that parses but is not a backup gets a different toast from text that does not
        // parse at all.
        restore(uri, "{\"words\":{}}".getBytes(StandardCharsets.UTF_8));
        assertEquals("This isn't a bkey backup file", ShadowToast.getTextOfLatestToast());
        restore(uri, "not json".getBytes(StandardCharsets.UTF_8));
        assertEquals("Couldn't restore: the file isn't valid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorLogShowsAnErrorAndClears() throws Exception {
        // AppLogger keeps the first context it was given, which an earlier test's app may be.
        java.lang.reflect.Field appCtx = AppLogger.class.getDeclaredField("appCtx");
        appCtx.setAccessible(true);
        // Clearing the static field lets init store this test's application context.
        appCtx.set(null, null);
        AppLogger.init(org.robolectric.RuntimeEnvironment.getApplication());
        AppLogger.log("Test", "something broke", new IllegalStateException("boom"));
        start();
        assertTrue(AppLogger.readLog(activity).contains("something broke"));
        // The whole log text is expected as the text of one view, which find matches by prefix.
        assertNotNull(find(AppLogger.readLog(activity)));
        click("\ud83d\uddd1\ufe0f Clear");
        assertNotNull(find("No errors logged yet"));
    }
}
