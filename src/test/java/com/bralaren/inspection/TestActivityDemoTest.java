/*
 * Opens TestActivity through InspectionApi.startTest from a bare host activity. It checks the
 * header, the refusal of a blank project or job, the demo-mode play, stop and inspect cycle, and
 * the home and back buttons. Each screen is built from the Intent that the host or screen
 * recorded, so each start is consumed once.
 */
package com.bralaren.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityDemoTest {

    @Before
    public void fresh() throws Exception {
        Robo.freshProcess();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startTestOpensTheScreenWithTheJobHeaderAndRefusesABlankProjectOrJob() throws Exception {
        Activity host = Robo.host();
        assertTrue(InspectionApi.startTest(host, new InspectionParams.Builder()
                .project("Tower 7").job("Run 2").label("Port_1").build()));
        TestActivity screen = Robo.launched(host, TestActivity.class);
        assertEquals("Tower 7", text(screen, R.id.hdrProjectValue));
        assertEquals("Run 2", text(screen, R.id.hdrJobValue));
        assertEquals("Port_1", text(screen, R.id.hdrLabelValue));

        // A blank project or a missing job makes startTest return false without starting anything.
        // The null below holds because the one accepted start was already taken by launched.
        assertFalse(InspectionApi.startTest(host, new InspectionParams.Builder().project(" ").job("J").build()));
        assertFalse(InspectionApi.startTest(host, new InspectionParams.Builder().project("P").build()));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void demoPlayShowsAnotherImageEachTimeStopClearsItAndInspectOpensTheResult() throws Exception {
        Activity host = Robo.host();
        InspectionApi.startTest(host, new InspectionParams.Builder()
                .project("P").job("J").label("L").demoMode(true).build());
        TestActivity screen = Robo.launched(host, TestActivity.class);
        // Demo mode disables connecting, hides the probe status and swaps the root background.
        assertFalse(screen.findViewById(R.id.connectBtn).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.probeStatusText).getVisibility());
        assertEquals(R.drawable.fiber_bg_demo_mode,
                shadowOf(screen.findViewById(R.id.rootLayout).getBackground()).getCreatedFromResId());

        ImageView image = screen.findViewById(R.id.demoImageView);
        View play = screen.findViewById(R.id.playPauseBtn);
        String last = null;
        // Six rounds of play, inspect and stop. last starts as null, so the first round only needs
        // some demo image to be chosen.
        for (int i = 0; i < 6; i++) {
            play.performClick();
            Robo.idle();
            assertNotNull(Robo.shown(image));
            assertEquals(screen.getString(R.string.fiber_demo_live), text(screen, R.id.statusText));
            screen.findViewById(R.id.inspectBtn).performClick();
            // Inspect hands over the very Bitmap on screen and records which demo image it was;
            // each play picks an image different from the previous round's.
            assertSame(Robo.shown(image), PendingInspection.frame);
            assertTrue(PendingInspection.demoMode);
            assertNotEquals(last, PendingInspection.demoImage);
            last = PendingInspection.demoImage;
            // Consumes the ResultActivity start, so the next round's launch check sees only its
            // own.
            Robo.launched(screen, ResultActivity.class);

            play.performClick();
            Robo.idle();
            // Pressing play again stops: the image is cleared and the status reads stopped.
            assertNull(Robo.shown(image));
            assertEquals(screen.getString(R.string.fiber_status_stopped), text(screen, R.id.statusText));
        }
    }

    @Test
    public void backAndHomeFinishTheScreen() throws Exception {
        Activity host = Robo.host();
        InspectionApi.startTest(host, new InspectionParams.Builder().project("P").job("J").demoMode(true).build());
        TestActivity screen = Robo.launched(host, TestActivity.class);
        screen.findViewById(R.id.navHomeBtn).performClick();
        assertTrue(screen.isFinishing());

        InspectionApi.startTest(host, new InspectionParams.Builder().project("P").job("J").demoMode(true).build());
        TestActivity again = Robo.launched(host, TestActivity.class);
        again.findViewById(R.id.navBackBtn).performClick();
        // The looper is run after back and before the finish is checked; home needed no such step.
        Robo.idle();
        assertTrue(again.isFinishing());
    }
}
