package subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StaticCueSetTest {
    private final List<Cue> cues = Collections.singletonList(new Cue.Builder().setText("hello").build());
    private final Subtitle subtitle = new StaticCueSet(cues);

    @Test
    public void showsItsCuesFromTimeZero() {
        assertTrue(subtitle.getCues(-1).isEmpty());
        assertEquals(cues, subtitle.getCues(0));
        assertEquals(cues, subtitle.getCues(5_000_000));
        assertEquals(1, subtitle.getEventTimeCount());
        assertEquals(0L, subtitle.getEventTime(0));
        assertEquals(0, subtitle.getNextEventTimeIndex(-1));
        assertEquals(-1, subtitle.getNextEventTimeIndex(0));
        assertThrows(IllegalArgumentException.class, () -> subtitle.getEventTime(1));
    }
}
