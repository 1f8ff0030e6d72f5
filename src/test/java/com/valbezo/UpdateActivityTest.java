/*
 * Runs the update screen in its two modes, told apart by the boolean startup extra. In startup
 * mode, leaving or a refused check must start the game and finish the screen. On request, a failed
 * check keeps the screen open with its button enabled, and leaving just finishes it.
 */
package com.valbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @Before
    public void install() {
        Launch.signWith(new Signature("30820001"));
    }

    private static UpdateActivity open(boolean startup) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class);
        if (startup) intent.putExtra("startup", true);
        // setup runs the lifecycle up to visible, so the screen's text can be read at once.
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    private static Button button(View root, String text) {
        // Matches the whole label exactly; with no such button the result is null and the caller's
        // click fails.
        return (Button) Launch.find(root, v -> v instanceof Button && text.contentEquals(((Button) v).getText()));
    }

    private static void assertWentOnToTheGame(UpdateActivity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void startupCheckIsRefusedAndGoesOnToTheGame() throws Exception {
        UpdateActivity screen = open(true);
        // In startup mode the check runs in the background, so its outcome is read only after
        // settle.
        Launch.settle();
        assertWentOnToTheGame(screen);
    }

    @Test
    public void checkOnRequestEndsInVerificationFailed() throws Exception {
        UpdateActivity screen = open(false);
        View root = screen.getWindow().getDecorView();
        assertTrue(Launch.text(root).contains("Installed: 0.3.0-beta.54"));
        Button check = button(root, "Check for updates");
        check.performClick();
        Launch.settle();
        assertTrue(Launch.text(root).contains("Update verification failed. Nothing was installed."));
        // After the failure the button is enabled again, so the check can be retried.
        assertTrue(check.isEnabled());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void backAndTheSecondButtonLeave() throws Exception {
        for (boolean startup : new boolean[] {false, true}) {
            UpdateActivity pressed = open(startup);
            pressed.onBackPressed();
            UpdateActivity tapped = open(startup);
            // The second button's label depends on the mode.
            button(tapped.getWindow().getDecorView(), startup ? "Play current version" : "Back to Isara").performClick();
            for (UpdateActivity screen : new UpdateActivity[] {pressed, tapped}) {
                if (startup) assertWentOnToTheGame(screen);
                else assertTrue(screen.isFinishing() && shadowOf(screen).getNextStartedActivity() == null);
            }
            // Lets work the screens started end before the next mode, so threads from one round do
            // not spill into the next.
            Launch.settle();
        }
    }
}
