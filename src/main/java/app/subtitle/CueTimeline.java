/*
 * Answers subtitle queries from two parallel lists: ascending event times and, at the same index,
 * the cues shown from that time until the next one. Every lookup is a binary search over the
 * times.
 */
package app.subtitle;

import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.Collections;
import java.util.List;

final class CueTimeline implements Subtitle {
    private final List cueLists;
    private final List eventTimes;

    public CueTimeline(List cueLists, List eventTimes) {
        this.cueLists = cueLists;
        this.eventTimes = eventTimes;
    }

    @Override
    public List getCues(long timeUs) {
        // Finds the last event time at or before timeUs; with times [0, 1000, 3000], timeUs 2000
        // gives index 1, and any timeUs below 0 gives -1, meaning no cues.
        int index = Util.binarySearchFloor(this.eventTimes, timeUs, true, false);
        return index == -1 ? Collections.emptyList() : (List) this.cueLists.get(index);
    }

    @Override
    public long getEventTime(int index) {
        // Out-of-range indexes throw IllegalArgumentException instead of reaching the list.
        Assertions.checkArgument(index >= 0);
        Assertions.checkArgument(index < this.eventTimes.size());
        return (Long) this.eventTimes.get(index);
    }

    @Override
    public int getEventTimeCount() {
        return this.eventTimes.size();
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        // Finds the first time strictly after timeUs; with [0, 1000, 3000], timeUs 1000 gives 2,
        // while 3000 gives 3, which is past the end, so -1 is returned.
        int index = Util.binarySearchCeil(this.eventTimes, timeUs, false, false);
        if (index >= this.eventTimes.size()) {
            return -1;
        }
        return index;
    }
}
