package com.zenterel.keyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the keyboard on an EditText under Robolectric, types -Dtext by
 * touching the keys, prints the editor and the suggestions after each word, and saves
 * target/keyboard.png. Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartKeyboard {

    @Test
    public void run() throws Exception {
        ImeTestHost host = new ImeTestHost().start();
        for (String word : System.getProperty("text", "hello world ").split("(?<= )")) {
            host.type(word);
            System.out.println("editor: \"" + host.text() + "\"  suggestions: " + host.suggestions());
        }
        System.out.println("screenshot: " + host.screenshot("keyboard").getAbsolutePath());
    }
}
