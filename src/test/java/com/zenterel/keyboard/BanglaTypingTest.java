/*
 * Drives the input service through the test host with Bangla as the only enabled language. The
 * tests check that the phonetic and BSTI layouts compose Bangla text, and how backspace, an emoji
 * pick and a moved cursor treat the word being composed.
 */
package com.zenterel.keyboard;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.view.inputmethod.BaseInputConnection;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BanglaTypingTest {

    // layout 0 is phonetic, 1 BSTI.
    private static ImeTestHost bangla(int layout) throws Exception {
        ImeTestHost host = new ImeTestHost();
        KeyboardPreferences prefs = new KeyboardPreferences(host.svc);
        prefs.setEnabledLanguages(Arrays.asList("bn"));
        prefs.setBanglaLayout(layout);
        return host.start();
    }

    @Test
    public void phoneticKeysTypeBangla() throws Exception {
        assertEquals("আমি বাংলা", bangla(0).type("ami bangla").text());
    }

    @Test
    public void anEmojiPickKeepsTheWordBeingComposed() throws Exception {
        ImeTestHost host = bangla(0).type("ami bangla").tapKey(BlackBerryKeyboardView.KeyType.EMOJI);
        host.svc.onEmojiSuggestionAccepted("😀");
        assertEquals("আমি বাংলা😀", host.text());
    }

    @Test
    public void bstiKeysComposeBangla() throws Exception {
        ImeTestHost host = bangla(1).type("কাজ");
        assertEquals("কাজ", host.text());
        // A composing span starting at 0 shows the whole typed word is still composing rather than
        // committed.
        assertEquals(0, BaseInputConnection.getComposingSpanStart(host.edit.getText()));
    }

    @Test
    public void backspaceTakesTheLastKeyThenAWholeConjunct() throws Exception {
        ImeTestHost host = bangla(0).type("bangla").tapKey(BlackBerryKeyboardView.KeyType.BACKSPACE);
        assertEquals("বাংল", host.text());
        // Here the first Backspace removes the trailing space and the second removes the whole
        // conjunct of রক্ত at once, leaving র.
        host.type("a rokto ").tapKey(BlackBerryKeyboardView.KeyType.BACKSPACE)
                .tapKey(BlackBerryKeyboardView.KeyType.BACKSPACE);
        assertEquals("বাংলা র", host.text());
    }

    @Test
    public void aCursorMovedAwayFinishesTheComposition() throws Exception {
        ImeTestHost host = bangla(0).type("ami bangla");
        Editable e = host.edit.getText();
        host.edit.setSelection(0);
        // Reports the cursor moving from 9 to 0 along with the old composing span. The next "k" is
        // then typed at the start as a new letter instead of joining the earlier word.
        host.svc.onUpdateSelection(9, 9, 0, 0,
                BaseInputConnection.getComposingSpanStart(e), BaseInputConnection.getComposingSpanEnd(e));
        assertEquals("কআমি বাংলা", host.type("k").text());
    }
}
