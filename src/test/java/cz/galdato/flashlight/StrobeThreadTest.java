/*
 * Drives a StrobeThread against a fake StrobeSupport that logs each flash change and the uptime at
 * which it happened. Each test sets strobe (and torch), calls run(), then calls idle from App. It
 * then checks the order of the recorded changes and the exact gaps between them.
 */
package cz.galdato.flashlight;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cz.galdato.flashlight.App.idle;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StrobeThreadTest {

    /**
     * states and times are filled in step, one entry each per flash change, so index i of both
     * lists describes the same change.
     */
    private final List<Boolean> states = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    /**
     * strobe is read by the thread through getStrobe: a positive value is the off time in ms, -1
     * picks SOS and 0 stops the strobe, as the tests below show.
     */
    private boolean torch = true;
    private int strobe;

    private final StrobeThread thread = new StrobeThread(new StrobeSupport() {
        @Override
        public void turnFlashOn() {
            states.add(true);
            times.add(SystemClock.uptimeMillis());
        }

        @Override
        public void turnFlashOff() {
            states.add(false);
            times.add(SystemClock.uptimeMillis());
        }

        @Override
        public boolean isTorchOn() {
            return torch;
        }

        @Override
        public int getStrobe() {
            return strobe;
        }
    });

    /** How long each of the first count states lasted. */
    private List<Long> durations(int count) {
        List<Long> durations = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // This needs count + 1 recorded changes, otherwise get throws. With times 0, 300 and
            // 320, durations(2) gives 300 and 20. The last change has no end time, so its length
            // is never measured.
            durations.add(times.get(i + 1) - times.get(i));
        }
        return durations;
    }

    @Test
    public void strobeIsOffForItsValueAndOnFor20Ms() {
        strobe = 300;
        thread.run();
        // The changes fall at 0, 300, 320, 620 and 640 ms, so 700 ms covers the first five.
        idle(700);
        assertEquals(Arrays.asList(false, true, false, true, false), states.subList(0, 5));
        assertEquals(Arrays.asList(300L, 20L, 300L, 20L), durations(4));
        strobe = 100;
        idle(1000);
        // durations(states.size() - 1) has size - 1 entries, and the subList takes its final two:
        // the latest complete off and on periods at the new 100 ms rate.
        assertEquals(Arrays.asList(100L, 20L), durations(states.size() - 1).subList(states.size() - 3, states.size() - 1));
    }

    @Test
    public void sosPlaysThreeShortThreeLongThreeShortThenAPause() {
        strobe = -1;
        thread.resetSos();
        thread.run();
        // The first 20 periods add up to 6000 ms, so 7000 ms leaves room for the 21st change that
        // ends the last of them.
        idle(7000);
        assertEquals(false, states.get(0));
        // Off 600, then on short, short, short, long, long, long, short, short, short with 200 off
        // between, then off 600 again.
        assertEquals(Arrays.asList(600L, 200L, 200L, 200L, 200L, 200L, 200L, 600L, 200L, 600L, 200L, 600L,
                200L, 200L, 200L, 200L, 200L, 200L, 600L, 200L), durations(20));
    }

    @Test
    public void stopsWhenTheTorchGoesOffOrTheStrobeIsZero() {
        strobe = 100;
        thread.run();
        torch = false;
        idle(1000);
        // Only the first change happened; with the torch off, the thread made no more.
        assertEquals(1, states.size());
        torch = true;
        strobe = 0;
        // With strobe 0, run adds no change, so the count stays at the one from before.
        thread.run();
        idle(1000);
        assertEquals(1, states.size());
    }
}
