/*
 * Checks the pure rules of DiagnosticPolicy: which values a recording may keep, which category
 * names pass, when a recording must stop, and how known values are masked.
 */
package com.renbedor.v11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** What a diagnostic recording may keep, and when it stops. */
public class DiagnosticPolicyTest {
    enum Phase { CONNECTING }

    @Test
    public void tokensKeepProductValuesAndNothingFree() {
        assertEquals("unknown", DiagnosticPolicy.token(null));
        assertEquals("CONNECTING", DiagnosticPolicy.token(Phase.CONNECTING));
        assertEquals("iPhone15,2", DiagnosticPolicy.token("iPhone15,2"));
        // Free text with spaces or apostrophes is replaced, unlike an enum name or a model
        // identifier.
        assertEquals("redacted", DiagnosticPolicy.token("Anna's iPhone"));
    }

    @Test
    public void categoriesAreNamesAndStopsAtTenMinutesOrEightMegabytes() {
        assertEquals("black_screen", DiagnosticPolicy.category("black_screen"));
        assertEquals("other", DiagnosticPolicy.category("my screen went black"));
        assertEquals("other", DiagnosticPolicy.category(null));
        assertFalse(DiagnosticPolicy.shouldStop(599_999, 8L * 1024 * 1024 - 1));
        assertTrue(DiagnosticPolicy.shouldStop(600_000, 0));
        // The limits are 600000 ms and 8 MiB, which is 8388608 bytes; one below both continues,
        // and reaching either stops.
        assertTrue(DiagnosticPolicy.shouldStop(0, 8L * 1024 * 1024));
    }

    @Test
    public void scrubMasksTheGivenValuesLongestFirstButNotGenericNames() {
        // The longer value is masked before its prefix, and matching ignores case; a generic
        // device name stays, and a null entry is skipped.
        assertEquals("[secret] and [secret] on iPhone, pin [secret]",
                DiagnosticPolicy.scrub("AnnaNet5G and annanet on iPhone, pin 42",
                        Arrays.asList("AnnaNet", "AnnaNet5G", "iPhone", "42", "x", null)));
    }
}
