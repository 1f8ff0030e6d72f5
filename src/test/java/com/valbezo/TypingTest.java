/*
 * Opens the game screen and drives its input connection as a keyboard would. It then compares the
 * engine's log, where each line is "text" plus a sent string or "down"/"up" plus a key code. The
 * log is deleted before each test and by every read, so each assertion sees only the calls made
 * since the last one.
 */
package com.valbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.github.valbezo.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Typing into the game screen; the engine stand-in logs each JNI call it gets to ENGINE_LOG. */
@RunWith(RobolectricTestRunner.class)
public class TypingTest {
    /**
     * ENGINE_LOG must be set: when it is unset, getenv gives null and the class fails to
     * initialise.
     */
    private static final Path ENGINE = Paths.get(System.getenv("ENGINE_LOG"));
    private FakeEditText view;
    private InputConnection keyboard;

    @Before
    public void openTheGame() throws Exception {
        view = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.editText);
        keyboard = view.onCreateInputConnection(new EditorInfo());
        // Deleting after setup drops whatever the screen's own startup logged.
        Files.deleteIfExists(ENGINE);
    }

    private static List<String> engine() throws Exception {
        // No file means no engine calls since the last read.
        List<String> lines = Files.exists(ENGINE) ? Files.readAllLines(ENGINE) : Collections.emptyList();
        Files.deleteIfExists(ENGINE);
        return lines;
    }

    /**
     * Expected lines for `times` presses of one key: keys(67, 2) gives down 67, up 67, down 67, up
     * 67.
     */
    private static List<String> keys(int code, int times) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            out.add("down " + code);
            out.add("up " + code);
        }
        return out;
    }

    private void press(int action, int code, int repeat) {
        // Down and event times are zero; repeat is the key's repeat count, 0 for a first press.
        keyboard.sendKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    @Test
    public void typedTextAndKeysReachTheEngineInOrder() throws Exception {
        assertTrue(view.isFocused());
        keyboard.commitText("go ", 1);
        keyboard.setComposingText("nor", 1);
        keyboard.setComposingText("north", 1);
        keyboard.finishComposingText();
        keyboard.deleteSurroundingText(1, 0);
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0);
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0);
        // The composition goes out once, as its final word, when it is finished. The one-character
        // delete arrives as a DEL (67) pair, and Enter as a 66 pair.
        assertEquals(List.of("text go ", "text north", "down 67", "up 67", "down 66", "up 66"), engine());
    }

    @Test
    public void deletionSendsClampedKeyPairsAndKeepsAComposedWord() throws Exception {
        keyboard.commitText("go ", 1);
        keyboard.setComposingText("north", 1);
        // A delete while composing goes out first as a DEL pair, yet the whole composed word still
        // follows on finish.
        keyboard.deleteSurroundingText(1, 0);
        keyboard.finishComposingText();
        List<String> expected = new ArrayList<>(List.of("text go ", "down 67", "up 67", "text north"));
        assertEquals(expected, engine());

        // Two before the cursor and one after: two DEL pairs, then one FORWARD_DEL pair.
        keyboard.deleteSurroundingText(2, 1);
        expected = keys(KeyEvent.KEYCODE_DEL, 2);
        expected.addAll(keys(KeyEvent.KEYCODE_FORWARD_DEL, 1));
        assertEquals(expected, engine());

        // Each count is capped at 256, so 1000 and 300 both give 256 pairs, 1024 lines in all.
        keyboard.deleteSurroundingText(1000, 300);
        expected = keys(KeyEvent.KEYCODE_DEL, 256);
        expected.addAll(keys(KeyEvent.KEYCODE_FORWARD_DEL, 256));
        assertEquals(expected, engine());
    }

    @Test
    public void committedCompositionIsSentOnce() throws Exception {
        keyboard.setComposingText("wor", 1);
        // Committing replaces the composition, so "wor" is never sent and finishing adds nothing.
        keyboard.commitText("word", 1);
        keyboard.finishComposingText();
        assertEquals(List.of("text word"), engine());
    }

    @Test
    public void enterRunsOnlyOnItsFirstDown() throws Exception {
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0);
        // Repeat count 1 marks an auto-repeat, which leaves no line in the log.
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1);
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0);
        assertEquals(keys(KeyEvent.KEYCODE_ENTER, 1), engine());
    }

    @Test
    public void editorActionsSendTabOrKeepTheKeyboard() throws Exception {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        view.setEditorAction(EditorInfo.IME_ACTION_NEXT);
        keyboard.setComposingText("east", 1);
        // NEXT first flushes the composed "east", then sends a Tab pair.
        keyboard.performEditorAction(EditorInfo.IME_ACTION_NEXT);
        List<String> expected = new ArrayList<>(List.of("text east"));
        expected.addAll(keys(KeyEvent.KEYCODE_TAB, 1));
        assertEquals(expected, engine());

        imm.showSoftInput(view, 0);
        view.setEditorAction(EditorInfo.IME_ACTION_NONE);
        // NONE and DONE each send an Enter pair; only DONE hides the keyboard.
        keyboard.performEditorAction(EditorInfo.IME_ACTION_NONE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        view.setEditorAction(EditorInfo.IME_ACTION_DONE);
        keyboard.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(keys(KeyEvent.KEYCODE_ENTER, 2), engine());
    }

    @Test
    public void printingKeysAreCommittedAndOthersSentAsKeyCodes() throws Exception {
        // Space and A are sent as downs only, and each becomes committed text; the arrow key
        // passes through as code 21 on both down and up.
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0);
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0);
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0);
        assertEquals(List.of("text  ", "text a", "down 21", "up 21"), engine());
    }
}
