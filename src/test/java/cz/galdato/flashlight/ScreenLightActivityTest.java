/*
 * Checks ScreenLightActivity under Robolectric. It covers the colour and brightness restored from
 * preferences, the colour picker and shuffle buttons that change and save the colour, and the
 * long-press slider that strobes random colours. open builds a fresh activity each time, so it
 * shows whatever was saved last.
 */
package cz.galdato.flashlight;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chiralcode.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static cz.galdato.flashlight.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenLightActivityTest {

    private static ScreenLightActivity open() {
        return Robolectric.buildActivity(ScreenLightActivity.class).setup().get();
    }

    private static int colour(ScreenLightActivity activity) {
        // The screen colour is read from the decor view's ColorDrawable background.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test
    public void screenButtonOpensTheSavedColourAtTheSavedBrightness() {
        // The main activity needs a camera with a flash to launch.
        addCamera("0", true);
        FlashLightActivity main = launch().get();
        main.findViewById(R.id.screenLight).performClick();
        assertEquals(ScreenLightActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ScreenLightActivity activity = open();
        // Nothing is saved yet, so the screen is white at full brightness, slider at 100.
        assertEquals(Color.WHITE, colour(activity));
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);
        SeekBar seek = activity.findViewById(R.id.seekbar);
        // Moving the slider changes brightness at once, 40 giving 0.4, but the value is saved only
        // when the finger lifts.
        seek.setProgress(40);
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals(100, prefs().getInt("brightness", 100));
        release(seek, 40);
        assertEquals(40, prefs().getInt("brightness", 100));

        // A new instance picks up the saved colour and brightness.
        prefs().edit().putInt("screen_color", Color.RED).commit();
        activity = open();
        assertEquals(Color.RED, colour(activity));
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        // The flash button closes the screen light.
        activity.findViewById(R.id.flash).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedAndShuffledColoursFillTheScreenAndAreSaved() {
        ScreenLightActivity activity = open();
        activity.findViewById(R.id.palette).performClick();
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // The picker's chosen colour applies after the positive click runs on the looper.
        picker.setColor(Color.BLUE);
        picker.getButton(ColorPickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.BLUE, colour(activity));
        assertEquals(Color.BLUE, prefs().getInt("screen_color", 0));
        assertEquals(Color.BLUE, colour(open()));

        activity.findViewById(R.id.shuffle).performClick();
        // Shuffle saves the random colour it shows, and the value read back matches the screen.
        int random = prefs().getInt("screen_color", 0);
        assertEquals(random, colour(activity));
        activity.findViewById(R.id.palette).performClick();
        // The picker reference kept from the first opening is pressed again, and the saved colour
        // stays the shuffled one.
        picker.getButton(ColorPickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(random, prefs().getInt("screen_color", 0));
    }

    @Test
    public void longPressOnShuffleStrobesRandomColoursUntilOffOrPicked() {
        ScreenLightActivity activity = open();
        View shuffle = activity.findViewById(R.id.shuffle);
        shuffle.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView label = dialog.findViewById(R.id.dialogSeekText);
        SeekBar seek = dialog.findViewById(R.id.dialogSeek);
        // Each step is 200 ms: 5 steps read 1000 ms and 6 read 1.2 seconds; step 0 is Off and the
        // slider stops at 25.
        assertEquals("Off", label.getText().toString());
        assertEquals(25, seek.getMax());
        seek.setProgress(5);
        assertEquals("1000 ms", label.getText().toString());
        seek.setProgress(6);
        assertEquals("1.2 seconds", label.getText().toString());
        // Step 1 strobes every 200 ms.
        release(seek, 1);
        assertFalse(dialog.isShowing());
        assertEquals(200, activity.getStrobe());
        assertTrue(changing(activity));

        shuffle.performLongClick();
        // Step 0 stops the strobe.
        release((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.dialogSeek), 0);
        assertFalse(changing(activity));

        shuffle.performLongClick();
        release((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.dialogSeek), 2);
        assertTrue(changing(activity));
        // Choosing a colour from the picker also stops the strobe.
        activity.findViewById(R.id.palette).performClick();
        ((ColorPickerDialog) ShadowDialog.getLatestDialog()).getButton(ColorPickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(changing(activity));
    }

    /** Whether the screen's colour changes within a second. */
    private static boolean changing(ScreenLightActivity activity) {
        int before = colour(activity);
        // 100 steps of 10 ms cover a second; the loop returns at the first change.
        for (int i = 0; i < 100; i++) {
            idle(10);
            if (colour(activity) != before) {
                return true;
            }
        }
        return false;
    }
}
