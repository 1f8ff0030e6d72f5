/*
 * Gives the soft keyboard a focusable text target that paints nothing itself. Each keyboard
 * session gets a new NativeInputConnection with the current editorAction as its IME option. Both
 * external methods need the engine library loaded before any call.
 */
package com.valbezo

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

/**
 * A view that the soft keyboard edits as a text field but that draws nothing: its input goes to
 * the engine through NativeInputConnection, and its key codes through JNI.
 */
class FakeEditText(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /** The IME action reported to the keyboard in imeOptions. */
    var editorAction: Int = EditorInfo.IME_ACTION_DONE

    /**
     * Both flags are needed for requestFocus to succeed, including in touch mode.
     */
    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT
        outAttrs.imeOptions = editorAction
        return NativeInputConnection(this, true)
    }

    external fun onNativeKeyDown(keyCode: Int)

    external fun onNativeKeyUp(keyCode: Int)
}
