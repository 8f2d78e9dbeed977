package com.zenterel.keyboard;

import android.view.inputmethod.InputConnection;

import java.util.function.Supplier;

/**
 * Keeps the phonetic Bangla composition as an IME composing region.
 *
 * <p>Collects roman letters, runs them through the transliteration engine,
 * renders the current result as composing text, and lets the editor keep it as
 * one word until a boundary is committed.
 */
public final class BanglaComposer {
    /**
     * A connection is fetched on every use. When it is null, the handlers return false before
     * changing any state.
     */
    private final Supplier<InputConnection> inputConnection;
    /**
     * Holds roman keys in phonetic mode, but raw Bangla chars in fixed mode.
     */
    private final StringBuilder roman = new StringBuilder();
    private boolean composing = false;
    private int renderedLength = 0;
    private String renderedText = "";
    private static final String PUNCTUATION_KEYS = ".,$^:%/\\`";
    private boolean fixed = false;

    public BanglaComposer(Supplier<InputConnection> inputConnection) {
        this.inputConnection = inputConnection;
    }

    /** Toggles the Fixed-layout composition mode, finishing any active
     *  composition first. */
    public void setFixedLayout(boolean value) {
        if (fixed != value) {
            finish();
            fixed = value;
        }
    }

    /** Returns true only when the composer consumed the key. */
    public boolean handleCharacter(String value) {
        if (value == null || value.length() != 1) return false;
        char ch = value.charAt(0);
        if (fixed) {
            // Fixed mode accepts only the Bengali block plus ZWNJ and ZWJ, and the composing text
            // is exactly the buffer.
            if (!isBanglaLetter(ch) && ch != 0x200C && ch != 0x200D) return false;
            InputConnection ic = connection();
            if (ic == null) return false;
            roman.append(ch);
            String fixedText = roman.toString();
            ic.setComposingText(fixedText, 1);
            renderedText = fixedText;
            // Lengths are UTF-16 chars, matching what the editor shows.
            renderedLength = roman.length();
            composing = true;
            return true;
        }
        // Phonetic keys are ASCII letters, digits and PUNCTUATION_KEYS. Anything else goes to the
        // caller uncomposed.
        if (!isPhoneticKey(ch)) return false;

        InputConnection ic = connection();
        if (ic == null) return false;
        roman.append(value.charAt(0));
        render(ic);
        return true;
    }

    public boolean handleBackspace() {
        if (roman.length() == 0) return false;
        InputConnection ic = connection();
        if (ic == null) return false;

        // Only the last roman key is removed, but the whole word is transliterated again, so the
        // visible Bangla can change by more than one char.
        roman.deleteCharAt(roman.length() - 1);
        if (roman.length() == 0) {
            ic.setComposingText("", 1);
            ic.finishComposingText();
            composing = false;
            renderedLength = 0;
            renderedText = "";
        } else {
            if (fixed) {
                // Fixed layout composes raw Bangla, which has no rendering to
                // recompute from — replace the composition with what's left.
                String left = roman.toString();
                ic.setComposingText(left, 1);
                renderedText = left;
                renderedLength = roman.length();
            } else {
                render(ic);
            }
        }
        return true;
    }

    /** Commits the current composition at a boundary such as space/enter/IME
     *  hide. If the user never entered roman keys, there is no editor IPC. */
    public void finish() {
        if (roman.length() == 0) {
            composing = false;
            renderedLength = 0;
            renderedText = "";
            return;
        }
        InputConnection ic = connection();
        // Local state is cleared even when the connection is null. The editor keeps the text it
        // last displayed as committed text.
        roman.setLength(0);
        composing = false;
        renderedLength = 0;
        renderedText = "";
        if (ic != null) ic.finishComposingText();
    }

    /** Drops local composition state without touching the editor. */
    public void reset() {
        roman.setLength(0);
        composing = false;
        renderedLength = 0;
        renderedText = "";
    }

    private void render(InputConnection ic) {
        // The whole buffer is corrected and transliterated again on each key, corrections first.
        String corrected = PhoneticCorrections.correct(roman.toString());
        String bangla = BanglaPhoneticEngine.transliterate(corrected);
        // An empty result clears and finishes the editor composition, but the roman keys stay
        // buffered and composing stays true. The next key therefore renders the whole buffer
        // again.
        if (bangla == null || bangla.isEmpty()) {
            ic.setComposingText("", 1);
            ic.finishComposingText();
            composing = true;
            renderedLength = 0;
            renderedText = "";
            return;
        }
        ic.setComposingText(bangla, 1);
        composing = true;
        renderedLength = bangla.length();
        renderedText = bangla;
    }

    private InputConnection connection() {
        return inputConnection == null ? null : inputConnection.get();
    }

    private static boolean isPhoneticKey(char ch) {
        return (ch >= 'a' && ch <= 'z')
                || (ch >= 'A' && ch <= 'Z')
                || (ch >= '0' && ch <= '9')
                || PUNCTUATION_KEYS.indexOf(ch) >= 0;
    }

    /** Bangla Unicode block. */
    private static boolean isBanglaLetter(char ch) {
        return ch >= 0x0980 && ch <= 0x09FF;
    }

    /**
     * Chars last rendered; 0 when nothing is shown.
     */
    public int composingLength() { return renderedLength; }

    public boolean isComposing() { return composing; }

    public String lastRendered() { return renderedText == null ? "" : renderedText; }
}
