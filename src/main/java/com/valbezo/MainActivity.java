/*
 * Loads the engine library when the class loads, before any native call can run; onCreate then
 * shows the layout, focuses the editText view and keeps the soft keyboard showing.
 */
package com.valbezo;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.github.valbezo.R;

/** The game screen: the native engine takes what the keyboard types into the FakeEditText. */
public final class MainActivity extends Activity {
    static { System.loadLibrary("engine"); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        findViewById(R.id.editText).requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
