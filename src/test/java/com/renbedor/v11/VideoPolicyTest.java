package com.renbedor.v11;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The size and rate automatic video mode offers, and how far it steps down after a failure. */
public class VideoPolicyTest {
    @Test
    public void choosesTheLargestSupportedStepUnderTheCeiling() {
        assertEquals("1280x720@60", VideoPolicy.choose(1280, 720, 60, 100, null).toString());
        assertEquals("1024x576@30", VideoPolicy.choose(1280, 720, 30, 80, null).toString());
        // 60 fps only up to 1024 wide; the full size then goes at 30.
        VideoPolicy.Limits limits = (w, h, fps) -> fps == 30 || w <= 1024;
        assertEquals("1280x720@30", VideoPolicy.choose(1280, 720, 60, 100, limits).toString());
        // Nothing supported: the smallest step at 30.
        assertEquals("640x360@30", VideoPolicy.choose(1280, 720, 60, 100, (w, h, fps) -> false).toString());
    }

    @Test
    public void aFailedProfileLowersTheCeilingToTheNextStep() {
        assertEquals(90, VideoPolicy.nextCeiling(1280, 1280));
        assertEquals(75, VideoPolicy.nextCeiling(1024, 1280));
        assertEquals(50, VideoPolicy.nextCeiling(640, 1280));
    }
}
