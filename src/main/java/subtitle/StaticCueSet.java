package subtitle;

import java.util.Collections;
import java.util.List;

import p3.i_2;

/**
 * A single set of cues that is shown from time zero onwards.
 */
final class StaticCueSet implements i_2 {
    private final List cues;

    public StaticCueSet(List cues) {
        this.cues = cues;
    }

    @Override
    public int getEventTimeCount() {
        return 1;
    }

    @Override
    public long getEventTime(int i) {
        C3.a_2.a(i == 0);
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
