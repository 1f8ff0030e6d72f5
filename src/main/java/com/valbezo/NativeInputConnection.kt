package com.valbezo

import android.content.Context
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

/**
 * Bridges Android soft-keyboard input (swipe/gesture typing, predictions, long-press symbols…)
 * into the engine.
 *
 * Committed and composed text is passed to the native side through JNI nativeCommitText, while
 * Enter, Tab, Backspace and Forward Delete are forwarded to the target view as key codes.
 */
class NativeInputConnection(
    private val targetView: FakeEditText, fullEditor: Boolean
) : BaseInputConnection(targetView, fullEditor) {
    private var composing: String? = null
    
    override fun setComposingText(text: CharSequence, newCursorPosition: Int): Boolean {
        composing = text.toString()
        return super.setComposingText(text, newCursorPosition)
    }
    
    override fun finishComposingText(): Boolean {
        val str = composing
        composing = null
        if (!str.isNullOrEmpty()) {
            nativeCommitText(str)
        }
        return super.finishComposingText()
    }
    
    private external fun nativeCommitText(text: String)
    
    override fun performEditorAction(editorAction: Int): Boolean {
        // Flushes any pending composed word first, so the engine gets the text before the Tab or
        // Enter key.
        finishComposingText()
        if (targetView.editorAction == EditorInfo.IME_ACTION_NEXT) {
            targetView.onNativeKeyDown(KeyEvent.KEYCODE_TAB); targetView.onNativeKeyUp(KeyEvent.KEYCODE_TAB)
            return true
        }
        
        // ENTER / GO
        targetView.onNativeKeyDown(KeyEvent.KEYCODE_ENTER); targetView.onNativeKeyUp(KeyEvent.KEYCODE_ENTER)
        
        if (targetView.editorAction == EditorInfo.IME_ACTION_NONE) { // If it's NONE, don't hide the keyboard
            return true
        }
        
        val imm = targetView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(targetView.windowToken, 0)
        return true
    }
    
    override fun sendKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Only the first DOWN runs the editor action, so auto-repeat and the matching UP
            // cannot fire Enter twice.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                performEditorAction(targetView.editorAction)
            }
            return true // Swallow down and up
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            val txt = when {
                keyCode == KeyEvent.KEYCODE_SPACE -> " "
                !event.characters.isNullOrEmpty() -> event.characters
                event.isPrintingKey -> {
                    val uc = event.getUnicodeChar(event.metaState)
                    // Dead-key accents are not committed here and fall through to a raw key down.
                    if (uc != 0 && uc and KeyCharacterMap.COMBINING_ACCENT == 0) {
                        String(Character.toChars(uc))
                    } else null
                }
                else -> null
            }
            if (!txt.isNullOrEmpty()) {
                commitText(txt, 1)
                return true
            }
            targetView.onNativeKeyDown(keyCode)
            return true
        } else if (event.action == KeyEvent.ACTION_UP) {
            targetView.onNativeKeyUp(keyCode)
            return true
        }
        // Any other action, such as ACTION_MULTIPLE, is left to the base class.
        return super.sendKeyEvent(event)
    }

    override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
        // Clearing the pending composition keeps a later finishComposingText from sending the same
        // word to the engine a second time.
        composing = null
        // Send the entire committed word/sentence at once via JNI
        nativeCommitText(text.toString())
        return super.commitText(text, newCursorPosition)
    }
    
    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        // Backspace: the deleted text lies outside any word still being composed, so it has
        // already reached the engine, and the pending word stays whole.
        val back = beforeLength.coerceIn(0, 256)
        // Counts are clamped to 0..256 so a huge request sends at most 256 key pairs each way.
        for (i in 0 until back) {
            targetView.onNativeKeyDown(KeyEvent.KEYCODE_DEL); targetView.onNativeKeyUp(KeyEvent.KEYCODE_DEL)
        }
        val fwd = afterLength.coerceIn(0, 256)
        for (i in 0 until fwd) {
            targetView.onNativeKeyDown(KeyEvent.KEYCODE_FORWARD_DEL); targetView.onNativeKeyUp(KeyEvent.KEYCODE_FORWARD_DEL)
        }
        // The base editable is kept in step, but its result is ignored and this always reports
        // success.
        super.deleteSurroundingText(beforeLength, afterLength)
        return true
    }
    
    override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean =
        deleteSurroundingText(beforeLength, afterLength)
}
