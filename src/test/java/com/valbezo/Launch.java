/*
 * Builds each activity from the intent the previous one started, then prints its text twice: right
 * after onCreate, and again once its lifecycle and background work have settled. The other tests
 * share the static helpers for signer setup, waiting and view lookups.
 */
package com.valbezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.github.valbezo.R;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app with Robolectric playing Android's part: `mvn test -Dtest=Launch`. It opens the
 * launcher activity, or the one that -Dlaunch.activity names, prints each screen's text and follows
 * each screen that the app opens next. On the game screen, -Dlaunch.text is typed as a keyboard
 * would: committed, then Enter.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As on a device, the installed app carries one signing certificate: a made-up one.
        signWith(new Signature("30820001"));

        // With no property the launcher intent is used; a given name must be a fully qualified
        // activity class of the app.
        String name = System.getProperty("launch.activity");
        Intent next = name == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        // Stops when nothing was started, when the intent names no class, or when it leads to
        // another package, so only the app's own activities are followed.
        while (next != null && next.getComponent() != null
                && app.getPackageName().equals(next.getComponent().getPackageName())) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            Activity screen = controller.create().get();
            System.out.println("== " + screen.getClass().getSimpleName());
            // Read right after onCreate, before start and resume, to capture the first thing the
            // screen shows.
            String shown = text(screen.getWindow().getDecorView());
            System.out.print(shown);
            controller.start().resume().visible();
            settle();
            String settled = text(screen.getWindow().getDecorView());
            // Printed again only when settling changed the text, so a screen that is final at once
            // prints only once.
            if (!settled.equals(shown)) System.out.print("-- then\n" + settled);
            String typed = System.getProperty("launch.text");
            View editor = screen.findViewById(R.id.editText);
            // The text is typed on every screen that has the editText view, not only the first
            // one.
            if (editor != null && typed != null) {
                InputConnection keyboard = editor.onCreateInputConnection(new EditorInfo());
                keyboard.commitText(typed, 1);
                keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            }
            next = shadowOf(screen).getNextStartedActivity();
        }
    }

    /** Gives the installed app these APK signers. */
    static void signWith(Signature... signers) {
        Application app = RuntimeEnvironment.getApplication();
        // The signers are set through the shadow and the SigningInfo is stored in the package
        // manager's own package info, so later signingInfo reads for the app's package see them;
        // an empty array leaves no signers.
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(signers);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
    }

    /** Runs the main looper until the app's worker threads have ended. */
    static void settle() throws InterruptedException {
        // Idles the main looper, then sleeps so worker threads can finish, and repeats while any
        // live thread's name has the prefix checked below; a thread that never ends keeps this
        // looping forever.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Isara")));
        // A last idle runs whatever a thread posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view in the tree under {@code view} that matches. */
    static View find(View view, Predicate<View> match) {
        // Depth first, pre-order: the view itself is tested before its children, and null means
        // nothing in the tree matched.
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(View view) {
        // A view that is not VISIBLE drops its whole subtree, so INVISIBLE and GONE views add
        // nothing.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Each TextView, buttons included, gives one line; other views give their children's lines
        // in child order.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
