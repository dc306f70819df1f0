/*
 * A Subtitle with one event at time 0. Any non-negative time returns the full cue list, and
 * negative times return an empty list. getNextEventTimeIndex returns 0 before time 0 and -1,
 * meaning no further event, from then on.
 */
package subtitle;

import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.util.Assertions;

/**
 * A single set of cues that is shown from time zero onwards.
 */
final class StaticCueSet implements Subtitle {
    private final List cues;

    public StaticCueSet(List cues) {
        this.cues = cues;
    }

    @Override
    public int getEventTimeCount() {
        return 1;
    }

    @Override
    public long getEventTime(int index) {
        Assertions.checkArgument(index == 0);
        return 0L;
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        return timeUs < 0 ? 0 : -1;
    }

    @Override
    public List getCues(long timeUs) {
        return timeUs >= 0 ? this.cues : Collections.emptyList();
    }
}
