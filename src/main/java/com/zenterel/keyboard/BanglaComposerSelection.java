package com.zenterel.keyboard;

/**
 * Pure decision logic for onUpdateSelection-driven composition sync: when a
 * composition rendered by {@link BanglaComposer} can no longer be trusted and
 * must be finished or reset, given where the cursor/selection actually moved.
 */
final class BanglaComposerSelection {

    enum Action { NONE, FINISH, RESET }

    private BanglaComposerSelection() {}

    /**
     * Negative selection values mean the position is unknown. Example: renderedLength 3, selection
     * 10..13, composition 8..11 gives FINISH.
     */
    static Action decide(boolean composing, int selStart, int selEnd,
            int compStart, int compEnd, int renderedLength,
            CharSequence input, String lastRendered) {
        if (!composing) return Action.NONE;
        // A composing span as long as the rendered text that no longer covers the
        // selection: commit the composition rather than drop it.
        if (selStart >= 0 && selEnd >= 0
                && compEnd - compStart == renderedLength
                && (selStart < compStart || selEnd > compEnd)) {
            return Action.FINISH;
        }
        // A valid selection keeps the composition. Otherwise trust the reported
        // text only when it still matches the last render; anything else means
        // the text was replaced, so the next key must start a fresh composition.
        if (selStart >= 0 && selEnd >= 0) return Action.NONE;
        // lastRendered must not be null; BanglaComposer.lastRendered always returns at least "".
        if (input != null && lastRendered.equals(input.toString())) return Action.NONE;
        return Action.RESET;
    }
}
