/*
 * Checks MetroUtils.intervalPassed against the "last_intro" preference. The first call passes and
 * records the time. A stored time 59 days back blocks the call and is left unchanged. One 61 days
 * back lets it pass once more, and the fresh record then blocks the next call.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The intro's rule: shown when never shown, not again within 60 days of the last showing, again after them. */
public class IntroIntervalTest extends AppTestBase {
    /**
     * Milliseconds in a day, held as a long so that 60 * DAY (5,184,000,000) is computed in long
     * arithmetic instead of overflowing int.
     */
    private static final long DAY = 86400 * 1000L;

    @Test
    public void introIntervalOfSixtyDays() {
        assertTrue("never shown", MetroUtils.intervalPassed("intro", 60 * DAY));
        assertFalse("just shown", MetroUtils.intervalPassed("intro", 60 * DAY));

        long shown = System.currentTimeMillis() - 59 * DAY;
        MyApplication.prefsEditor.putLong("last_intro", shown).commit();
        assertFalse("within 60 days", MetroUtils.intervalPassed("intro", 60 * DAY));
        assertEquals("the last showing stays the start", shown, MyApplication.prefs.getLong("last_intro", 0));

        MyApplication.prefsEditor.putLong("last_intro", System.currentTimeMillis() - 61 * DAY).commit();
        assertTrue("after 60 days", MetroUtils.intervalPassed("intro", 60 * DAY));
        assertFalse("recorded again", MetroUtils.intervalPassed("intro", 60 * DAY));
    }
}
