package app.subtitle;

import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.Collections;
import java.util.List;

final class CueTimeline implements Subtitle {
    private final List cueLists;
    private final List eventTimes;

    public CueTimeline(List list, List list2) {
        this.cueLists = list;
        this.eventTimes = list2;
    }

    @Override
    public List getCues(long j) {
        int iBinarySearchFloor = Util.binarySearchFloor(this.eventTimes, j, true, false);
        return iBinarySearchFloor == -1 ? Collections.emptyList() : (List) this.cueLists.get(iBinarySearchFloor);
    }

    @Override
    public long getEventTime(int i) {
        Assertions.checkArgument(i >= 0);
        Assertions.checkArgument(i < this.eventTimes.size());
        return ((Long) this.eventTimes.get(i)).longValue();
    }

    @Override
    public int getEventTimeCount() {
        return this.eventTimes.size();
    }

    @Override
    public int getNextEventTimeIndex(long j) {
        int iBinarySearchCeil = Util.binarySearchCeil(this.eventTimes, j, false, false);
        if (iBinarySearchCeil >= this.eventTimes.size()) {
            return -1;
        }
        return iBinarySearchCeil;
    }
}
