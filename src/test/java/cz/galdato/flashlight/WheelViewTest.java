/*
 * Checks how WheelView turns touches into callbacks. onWheelItemChanged fires each time a new item
 * reaches the centre during a drag, and onWheelItemSelected fires once on lift. Each test starts
 * from a 560 by 64 px wheel of eleven items with index 1 centred, and feeds it synthetic events.
 * The expected positions assume items 56 px apart, with the centre at x 280.
 */
package cz.galdato.flashlight;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cz.galdato.flashlight.App.context;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    private final List<String> calls = new ArrayList<>();
    private WheelView wheel;

    @Before
    public void setUp() {
        wheel = new WheelView(context());
        // Index 0 is SOS, and index n + 1 is the digit n.
        wheel.setItems(Arrays.asList("SOS", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"));
        wheel.layout(0, 0, 560, 64);
        // The index is selected before the listener is attached, so it produces no recorded call.
        wheel.selectIndex(1);
        wheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onWheelItemChanged(WheelView view, int position) {
                calls.add("changed " + position);
            }

            @Override
            public void onWheelItemSelected(WheelView view, int position) {
                calls.add("selected " + position);
            }
        });
    }

    private void touch(int action, float x) {
        long t = SystemClock.uptimeMillis();
        // downTime and eventTime are the same, and y 32 is half of the 64 px height.
        wheel.onTouchEvent(MotionEvent.obtain(t, t, action, x, 32, 0));
    }

    @Test
    public void dragReportsEachItemReachingTheCentreAndSelectsOnLift() {
        touch(MotionEvent.ACTION_DOWN, 280);
        // Offsets of 30, 110 and 120 px are 0.54, 1.96 and 2.14 items of 56 px. Rounding gives 1,
        // 2 and 2, so the centre moves from index 1 to 2, then to 3, and the last move reports
        // nothing.
        touch(MotionEvent.ACTION_MOVE, 250);
        touch(MotionEvent.ACTION_MOVE, 170);
        touch(MotionEvent.ACTION_MOVE, 160);
        touch(MotionEvent.ACTION_UP, 160);
        assertEquals(Arrays.asList("changed 2", "changed 3", "selected 3"), calls);
        assertEquals(3, wheel.selected);

        calls.clear();
        touch(MotionEvent.ACTION_DOWN, 0);
        // 5000 px is far past the first item, so the wheel stops at index 0 and reports a single
        // change.
        touch(MotionEvent.ACTION_MOVE, 5000);
        touch(MotionEvent.ACTION_UP, 5000);
        assertEquals(Arrays.asList("changed 0", "selected 0"), calls);
    }

    @Test
    public void tapSelectsTheItemUnderTheFinger() {
        // Two items right of the centre is index 1 + 2; a tap with no movement reports only the
        // selection, not a change.
        touch(MotionEvent.ACTION_DOWN, 280 + 2 * 56);
        touch(MotionEvent.ACTION_UP, 280 + 2 * 56);
        assertEquals(Arrays.asList("selected 3"), calls);
    }
}
