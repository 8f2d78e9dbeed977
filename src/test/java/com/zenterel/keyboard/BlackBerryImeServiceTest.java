/*
 * Exercises the keyboard service end to end through the test host, with English and French enabled
 * and sentence auto-capitalisation off unless a test turns it on. It covers suggestions and
 * learned next-word predictions, autocorrect and its undo, spacing and capitalisation rules, swipe
 * gestures, right-to-left cursor steps, language switching, password fields, sound reloading and
 * the Enter key. Preferences are written to the application's KeyboardPreferences before a host
 * starts, and some tests change them while it runs. Internal state such as the prediction engine
 * or sound pool is read with ImeTestHost.field.
 */
package com.zenterel.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlackBerryImeServiceTest {

    private KeyboardPreferences prefs;

    @Before
    public void setUp() {
        prefs = new KeyboardPreferences(RuntimeEnvironment.getApplication());
        prefs.setEnabledLanguages(Arrays.asList("en", "fr"));
        prefs.setAutoCapitalizeSentences(false);
    }

    @Test
    public void typedWordGetsSuggestionsAndAPickCommitsIt() throws Exception {
        ImeTestHost host = new ImeTestHost().start();
        host.type("hel");
        // Slot 1 must hold a completion that starts with "hel" and is longer than the typed
        // prefix.
        String best = host.suggestions().get(1);
        assertTrue(best, best.toLowerCase().startsWith("hel") && best.length() > 3);
        host.tapSuggestion(1);
        assertEquals(best + " ", host.text());
        // Accepting a suggestion counts as one flick word.
        assertEquals(1, prefs.getFlickWordCount());
        // After a space the bar predicts the next word from what was learned.
        host.type("there ");
        // Text is reset to just the picked word and a space, with the cursor at the end. The
        // refresh then has to predict "there" from having learned that it followed this word.
        host.edit.setText(best + " ");
        host.edit.setSelection(host.text().length());
        host.svc.refreshSuggestions();
        assertTrue(host.suggestions().toString(), host.suggestions().contains("there"));
    }

    @Test
    public void autocorrectIsUndoneByBackspaceAndStopsAfterRepeatedUndos() throws Exception {
        prefs.setAutoCorrectEnabled(true);
        ImeTestHost host = new ImeTestHost().start();
        host.type("teh ");
        assertEquals("the ", host.text());
        // The first Backspace after a correction restores the typed word. Once a second correction
        // is undone, "teh" becomes an exception, so the third "teh " stays as typed.
        host.tapKey(BlackBerryKeyboardView.KeyType.BACKSPACE);
        assertEquals("teh ", host.text());
        host.type("teh ").tapKey(BlackBerryKeyboardView.KeyType.BACKSPACE);
        assertTrue(prefs.isAutoCorrectException("teh"));
        host.type("teh ");
        assertEquals("teh teh teh ", host.text());
        // A Backspace that does not follow a correction deletes one character.
        host.tapKey(BlackBerryKeyboardView.KeyType.BACKSPACE);
        assertEquals("teh teh teh", host.text());
    }

    @Test
    public void spaceRulesFollowTheirSwitches() throws Exception {
        prefs.setAutoSpaceAfterPunctuation(true);
        prefs.setRemoveSpaceBeforePunct(true);
        ImeTestHost host = new ImeTestHost().start();
        // The two spaces after "ok" become ". " under the double-space period rule. The comma then
        // takes the place of the space before it, and after "?" a space is added before "a".
        host.type("ok  ");
        assertEquals("ok. ", host.text());
        host.type("no ");
        host.svc.onCharacterTyped(",");
        assertEquals("ok. no,", host.text());
        host.svc.onCharacterTyped("?");
        host.type("a");
        assertEquals("ok. no,? a", host.text());
        // With the double-space period off, two typed spaces stay as two spaces.
        prefs.setDoubleSpacePeriod(false);
        host.type("  ");
        assertEquals("ok. no,? a  ", host.text());
    }

    @Test
    public void autoCapitalisationAfterASentenceEnd() throws Exception {
        prefs.setAutoCapitalizeSentences(true);
        prefs.setAutoSpaceAfterPunctuation(true);
        ImeTestHost host = new ImeTestHost();
        // The multi-line type makes the Enter tap below insert a newline. Capitals are expected
        // after ". ", "? " and the newline.
        host.edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        host.start().type("hi. yo").svc.onCharacterTyped("?");
        host.type("yes").tapKey(BlackBerryKeyboardView.KeyType.ENTER).type("two");
        assertEquals("Hi. Yo? Yes\nTwo", host.text());
    }

    @Test
    public void swipesDeleteAWordSelectAndCopyThenPaste() throws Exception {
        ImeTestHost host = new ImeTestHost().start();
        host.type("one two");
        float w = host.view.getWidth();
        float h = host.view.getHeight();
        float x = w * 0.2f;
        float y = h * 0.6f;
        // With x at 20% of the width and y at 60% of the height, the steps below run in order. A
        // leftward swipe over 60% of the width from 80% deletes "two". A rightward one selects the
        // four characters "one ". A downward swipe from 30% height copies the selection, and the
        // same swipe with the cursor at 4 pastes it.
        host.swipe(x + w * 0.6f, y, -w * 0.6f, 0);
        assertEquals("one ", host.text());
        host.swipe(x, y, w * 0.6f, 0);
        assertEquals(4, host.edit.getSelectionEnd() - host.edit.getSelectionStart());
        host.swipe(x, h * 0.3f, 0, h * 0.6f);
        host.edit.setSelection(4);
        host.swipe(x, h * 0.3f, 0, h * 0.6f);
        assertEquals("one one ", host.text());
        // Direction 1 mirrors both.
        prefs.setSwipeDeleteDirection(1);
        // On "one one " the rightward swipe now deletes the last word.
        host.swipe(x, y, w * 0.6f, 0);
        assertEquals("one ", host.text());
    }

    @Test
    public void cursorStepsAreMirroredInRightToLeftText() throws Exception {
        ImeTestHost host = new ImeTestHost().start();
        // The text is "ab " followed by two Arabic letters. In the Arabic run a right step moves
        // the cursor from 4 to 3, while in the Latin part it moves from 1 to 2.
        host.edit.setText("ab \u0645\u0631");
        host.edit.setSelection(4);
        host.svc.onCursorStep(true);
        assertEquals(3, host.edit.getSelectionStart());
        host.edit.setSelection(1);
        host.svc.onCursorStep(true);
        assertEquals(2, host.edit.getSelectionStart());
    }

    @Test
    public void languageSwitchIsSavedAndTheKeyboardReopensInIt() throws Exception {
        prefs.setSpaceSwipeLangEnabled(false);
        // The language key moves from "en" to "fr", the choice is stored, and a newly started host
        // opens in French.
        ImeTestHost host = new ImeTestHost().start();
        assertEquals("en", host.view.getActiveLanguageCode());
        host.tapKey(BlackBerryKeyboardView.KeyType.LANGUAGE);
        assertEquals("fr", prefs.getCurrentKeyboardLanguage());
        assertEquals("fr", new ImeTestHost().start().view.getActiveLanguageCode());
    }

    @Test
    public void passwordFieldGetsNoSuggestionsAndLearnsNothing() throws Exception {
        prefs.setAutoCapitalizeSentences(true);
        ImeTestHost host = new ImeTestHost();
        // In a password field the word is committed as typed and stays lower case even with
        // auto-capitalisation on. All three suggestion slots stay empty, and no learned entry
        // contains it.
        host.edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        host.start().type("zebraish ");
        assertEquals("zebraish ", host.text());
        assertEquals(Arrays.asList("", "", ""), host.suggestions());
        PredictionEngine engine = (PredictionEngine) ImeTestHost.field(host.svc, "engine");
        for (PredictionEngine.LearnedEntry e : engine.getLearnedEntries()) assertFalse(e.word.contains("zebraish"));
    }

    @Test
    public void typedWordsLeaveTheSoundsLoadedAndASoundSettingReloadsThem() throws Exception {
        prefs.setSoundEnabled(true);
        ImeTestHost host = new ImeTestHost().start();
        Object sounds = ImeTestHost.field(host.svc, "soundController");
        Object pool = ImeTestHost.field(sounds, "soundPool");
        host.type("hi there ");
        // Typing keeps the same sound pool instance, while changing the sound profile replaces it.
        assertTrue(pool == ImeTestHost.field(sounds, "soundPool"));
        prefs.setSoundProfile(2);
        assertFalse(pool == ImeTestHost.field(sounds, "soundPool"));
    }

    @Test
    public void enterPerformsTheEditorActionOrTypesANewline() throws Exception {
        List<Integer> actions = new ArrayList<>();
        ImeTestHost host = new ImeTestHost();
        host.edit.setInputType(InputType.TYPE_CLASS_TEXT);
        host.edit.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        host.edit.setOnEditorActionListener((v, action, event) -> actions.add(action));
        // Enter sends exactly one IME_ACTION_SEND to the editor's listener and types no text.
        host.start().tapKey(BlackBerryKeyboardView.KeyType.ENTER);
        assertEquals(Arrays.asList(EditorInfo.IME_ACTION_SEND), actions);
        // The key shows the send icon whatever flags come with the action.
        assertEquals(EditorInfo.IME_ACTION_SEND, ImeTestHost.field(host.view, "enterActionId"));
        // Adding the multi-line flag and restarting makes Enter type a newline instead of
        // performing the action.
        host.edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        host.start().tapKey(BlackBerryKeyboardView.KeyType.ENTER);
        assertEquals("\n", host.text());
    }
}
