/*
 * Checks that TimeParser.parseOffset turns an ad offset into seconds of content of the given
 * length, and gives 0 for anything it can't read.
 */
package com.bitmovin.player.ads;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeParserTest {

    @Test
    public void offsetsAreSecondsOfTheContent() {
        assertEquals(0, TimeParser.parseOffset("pre", 200), 0);
        assertEquals(200, TimeParser.parseOffset("POST", 200), 0);
        assertEquals(50, TimeParser.parseOffset("25%", 200), 0);
        // 3600 + 30 × 60 + 15.5 = 5415.5 seconds.
        assertEquals(5415.5, TimeParser.parseOffset("1:30:15.5", 200), 1e-9);
    }

    @Test
    public void missingOrMalformedOffsetsAreZero() {
        assertEquals(0, TimeParser.parseOffset(null, 200), 0);
        assertEquals(0, TimeParser.parseOffset("1:2:3:4", 200), 0);
        assertEquals(0, TimeParser.parseOffset("soon", 200), 0);
    }
}
