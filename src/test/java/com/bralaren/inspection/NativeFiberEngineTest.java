/*
 * Runs the analysis engine directly, with no screen, on the shipped demo frames and on two blank
 * bitmaps. It checks the verdict flags, the detected profile and the exact error text.
 */
package com.bralaren.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bralaren.inspection.FiberInspection.Profile;
import com.bralaren.inspection.FiberInspection.Result;
import com.bralaren.inspection.FiberInspection.SmTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeFiberEngineTest {

    @Test
    public void verdictsOfTheDemoFramesAndGateMessages() throws Exception {
        Result clean = NativeFiberEngine.analyze(Frames.asset("pass_sm_clean.jpg"), SmTable.A2_RL26);
        assertTrue(clean.ok);
        assertTrue(clean.passed);
        assertEquals(Profile.SM_PC_26, clean.profile);

        Result dirty = NativeFiberEngine.analyze(Frames.asset("fail_sm.jpg"), SmTable.A2_RL26);
        assertTrue(dirty.ok);
        assertFalse(dirty.passed);
        assertFalse(dirty.zoneAPassed);
        assertFalse(dirty.reasons.isEmpty());

        // The same single-mode table still yields MULTIMODE here, so the profile follows the frame
        // rather than the table argument.
        Result mm = NativeFiberEngine.analyze(Frames.asset("mm_50um.jpg"), SmTable.A2_RL26);
        assertEquals(Profile.MULTIMODE, mm.profile);

        // A 640x480 frame clears the size check, so its failure comes from the cladding search;
        // the 80x80 frame below stops at the size check instead.
        Bitmap gray = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        gray.eraseColor(Color.rgb(128, 128, 128));
        Result plain = NativeFiberEngine.analyze(gray, SmTable.A2_RL26);
        assertFalse(plain.ok);
        // The error doubles as the assertion message, so a failure shows the actual text.
        assertTrue(plain.error, plain.error.startsWith("Fiber cladding not found"));

        Result small = NativeFiberEngine.analyze(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888), SmTable.A2_RL26);
        assertEquals("Image too small for analysis", small.error);
    }
}
