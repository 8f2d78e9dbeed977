/*
 * Checks PredictionEngine against the Robolectric application: learning a sentence and reading
 * back completions and next words, autocorrection and the tokens it refuses, Spanish accent
 * restoration, incognito mode, backup export and import, and the default placeholder word. A new
 * engine is made before each test. KeyboardPreferences written through the same context change
 * what the engine does, as the incognito and dismissal tests show.
 */
package com.zenterel.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PredictionEngineTest {
    private Context ctx;
    private PredictionEngine engine;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        engine = new PredictionEngine(ctx);
    }

    @Test
    public void learnedSentenceGivesCompletionsAndNextWords() {
        engine.learnTrainingSentence("we visited Barcelona yesterday", "en");
        assertTrue(engine.getThreeSuggestions("barc", "visited", false).contains("Barcelona"));
        // With an empty prefix and the previous word "visited", the learned follower "Barcelona"
        // is expected in slot 1 of the three suggestions.
        assertEquals("Barcelona", engine.getThreeSuggestions("", "visited", false).get(1));
        // This form passes two previous words, "Barcelona" and then "visited", so the learned
        // sentence should give "yesterday" in slot 1.
        assertEquals("yesterday", engine.getThreeSuggestions("", "Barcelona", "visited", false).get(1));
    }

    @Test
    public void autocorrectFixesTableTyposAndNearMissesButNotProtectedTokens() {
        assertEquals("the", engine.findAutoCorrection("teh", false));
        // The capital of the typed word is carried over to the correction: "Wnat" becomes "Want".
        assertEquals("Want", engine.findAutoCorrection("Wnat", false));
        assertEquals("keyboard", engine.findAutoCorrection("keybaord", false));
        // Each of these must stay uncorrected: a mixed-case ending, a leading hash, a trailing
        // digit, all digits, a web address and an email address.
        for (String t : new String[] {"teH", "#teh", "teh2", "12345", "www.teh.com", "me@gmial.com"}) {
            assertNull(t, engine.findAutoCorrection(t, false));
        }
    }

    @Test
    public void spanishRestoresAccentsButLeavesExceptionWords() {
        // The accented words are learned for "es" before Spanish is made the active language.
        engine.learnTrainingSentence("la página abandonaré", "es");
        engine.setActiveLatinLanguage("es");
        assertEquals("también", engine.findAutoCorrection("tambien", false));
        assertEquals("página", engine.findAutoCorrection("pagina", false));
        // "abandonare" is left alone even though its accented form was just learned.
        assertNull(engine.findAutoCorrection("abandonare", false));
    }

    @Test
    public void incognitoRefusesLearning() {
        new KeyboardPreferences(ctx).setIncognitoMode(true);
        engine.learnTrainingSentence("secret plans tonight", "en");
        // The flush waits for any pending save, so the zero count cannot come from a write that
        // has not finished.
        engine.flushPendingSaveBlocking();
        assertEquals(0, engine.getLearnedWordCount());
    }

    @Test
    public void backupRestoresWordsAndRemoveForgetsOne() {
        engine.learnTrainingSentence("pineapple pizza tonight", "en");
        engine.flushPendingSaveBlocking();
        JSONObject backup = engine.exportBackup();
        engine.clearAllLearnedData();
        assertEquals(0, engine.getLearnedWordCount());
        // importBackup returns the number of words it restored: the three words of the learned
        // sentence.
        assertEquals(3, engine.importBackup(backup));
        assertTrue(engine.getThreeSuggestions("pine", "", false).contains("pineapple"));
        engine.removeLearnedWord("pineapple");
        assertFalse(engine.getThreeSuggestions("pine", "", false).contains("pineapple"));
    }

    @Test
    public void defaultWordShowsUntilDismissed() {
        // With the flag set to true the placeholder is the escaped word; with false it is "The",
        // and it stays only until it is dismissed for "en".
        assertTrue(engine.getThreeSuggestions("", "", true).contains("\u0628\u0633\u0645"));
        assertTrue(engine.getThreeSuggestions("", "", false).contains("The"));
        assertTrue(engine.isDefaultPlaceholderWord("The", false));
        new KeyboardPreferences(ctx).dismissDefaultWord("en", "The");
        assertFalse(engine.getThreeSuggestions("", "", false).contains("The"));
        assertFalse(engine.isDefaultPlaceholderWord("The", false));
    }
}
