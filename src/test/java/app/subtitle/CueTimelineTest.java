/*
 * Checks CueTimeline, a Subtitle built from two cue lists that take effect at event times 1000 and
 * 3000. The tests cover which cues apply at a given time, which event comes next, and how event
 * indexes are bounded.
 */
package app.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CueTimelineTest {
    private final List<Cue> first = Collections.singletonList(new Cue.Builder().setText("first").build());
    private final List<Cue> second = Collections.singletonList(new Cue.Builder().setText("second").build());
    /**
     * Cue list i takes effect at event time i.
     */
    private final Subtitle subtitle = new CueTimeline(Arrays.asList(first, second), Arrays.asList(1000L, 3000L));

    @Test
    public void findsTheCuesInForceAtATime() {
        // Before the first event no cues apply; from each event time its cues stay until the next,
        // and the last set stays on after 3000, as 9000 shows.
        assertTrue(subtitle.getCues(999).isEmpty());
        assertEquals(first, subtitle.getCues(1000));
        assertEquals(first, subtitle.getCues(2999));
        assertEquals(second, subtitle.getCues(3000));
        assertEquals(second, subtitle.getCues(9000));
    }

    @Test
    public void findsTheNextEvent() {
        // Returns the index of the first event strictly after the time: 2000 gives 1 (time 3000),
        // and 3000 gives -1 since no event is later.
        assertEquals(0, subtitle.getNextEventTimeIndex(0));
        assertEquals(1, subtitle.getNextEventTimeIndex(1000));
        assertEquals(1, subtitle.getNextEventTimeIndex(2000));
        assertEquals(-1, subtitle.getNextEventTimeIndex(3000));
    }

    @Test
    public void refusesEventIndexesOutOfRange() {
        assertEquals(2, subtitle.getEventTimeCount());
        assertEquals(3000L, subtitle.getEventTime(1));
        // Valid indexes run from 0 to getEventTimeCount() - 1; anything else throws.
        assertThrows(IllegalArgumentException.class, () -> subtitle.getEventTime(-1));
        assertThrows(IllegalArgumentException.class, () -> subtitle.getEventTime(2));
    }
}
