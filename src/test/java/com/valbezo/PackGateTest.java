/*
 * Tests the launch gate with Robolectric. With the test signer installed, the screen shows a
 * preparing message until its background check ends. After that it must show a failure, hide its
 * progress bar and open nothing. The static signer check is also called directly with bad sets of
 * signers.
 */
package com.valbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PackGateTest {
    @Test
    public void launchShowsTheGateThenRefusesAnUnpinnedBuild() throws Exception {
        Launch.signWith(new Signature("30820001"));
        ActivityController<PackGate> controller = Robolectric.buildActivity(PackGate.class);
        PackGate gate = controller.create().get();
        View screen = gate.getWindow().getDecorView();
        // The check runs off the UI thread: onCreate returns with the gate still preparing.
        assertTrue(Launch.text(screen).contains("Preparing your adventure…"));
        controller.start().resume().visible();
        // settle waits for the check's worker threads, so the assertions below see its final
        // result.
        Launch.settle();

        assertTrue(Launch.text(screen).contains("The client files could not be verified."));
        assertEquals(View.GONE, Launch.find(screen, v -> v instanceof ProgressBar).getVisibility());
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void signerCheckRefusesNoneSeveralAndAnUnpinnedSigner() throws Exception {
        // No signer, two signers and a single unpinned signer must each be refused with the same
        // message.
        Signature[][] cases = {
                {},
                {new Signature("30820001"), new Signature("30820002")},
                {new Signature("30820001")},
        };
        for (Signature[] signers : cases) {
            // Each call replaces the signing info that the previous case set.
            Launch.signWith(signers);
            try {
                PackGate.verifySigner(RuntimeEnvironment.getApplication());
                // fail throws AssertionError, which the catch below does not take, so a check that
                // passes fails the test.
                fail(signers.length + " signers passed");
            } catch (SecurityException refused) {
                assertEquals("apk_signer", refused.getMessage());
            }
        }
    }
}
