/*
 * Drives FlashLightActivity under Robolectric through the App helpers and checks what the user
 * would see. That covers the flash state, button images, the strobe wheel, sound and haptic
 * feedback, the notification, the screen-light fallback without a flash, the countdown timer and
 * its slider, and behaviour when the activity leaves the foreground. Preferences are written with
 * commit before launch so the activity reads them at start.
 */
package cz.galdato.flashlight;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.Collections;
import java.util.List;

import static cz.galdato.flashlight.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlashLightActivityTest {

    @Before
    public void setUp() {
        // Each test starts with camera "0" having a flash; tests that need other cameras remove
        // it.
        addCamera("0", true);
        // The MediaPlayer shadow needs media info for any data source; this one reports a 100 ms
        // clip with no preparation delay, so the click sound can play.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
    }

    @Test
    public void launchLightsTheFlashWithTheWheelAtZero() {
        FlashLightActivity activity = launch().get();
        assertTrue(flashLit(activity));
        assertEquals(R.drawable.on, image(activity.findViewById(R.id.button_on_off)));
        // Index 1 of the wheel is steady light, which is strobe 0.
        assertEquals(1, ((WheelView) activity.findViewById(R.id.speed_selector)).selected);
        assertEquals(0, activity.getStrobe());
    }

    @Test
    public void startupOffLeavesTheLightOff() {
        // With startup off the activity neither lights the flash nor posts a notification.
        prefs().edit().putBoolean("startup", false).commit();
        FlashLightActivity activity = launch().get();
        assertFalse(flashLit(activity));
        assertNull(notification());
    }

    @Test
    public void theFirstCameraThatReportsAFlashIsUsed() {
        shadowOf(cameraManager()).removeCamera("0");
        addCamera("0", null);
        addCamera("1", false);
        addCamera("2", true);
        addCamera("3", true);
        // Camera "0" reports nothing and "1" reports false, so "2" is the first with a flash; "3"
        // is never reached.
        assertEquals("2", ReflectionHelpers.getField(launch().get(), "mCameraId"));
    }

    @Test
    public void noFlashWarnsOnceThenGoesToTheScreenLight() {
        // Clears earlier dialogs so getLatestDialog sees only this launch's warning.
        ShadowDialog.reset();
        shadowOf(cameraManager()).removeCamera("0");
        FlashLightActivity first = launch().get();
        assertTrue(prefs().getBoolean("screen", false));
        assertTrue(prefs().getBoolean("no_camera", false));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(first.getString(R.string.text_no_flash), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Nothing starts until the warning's positive button is pressed and the posted click runs.
        assertNull(shadowOf(first).getNextStartedActivity());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ScreenLightActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        ShadowDialog.reset();
        // The saved no_camera flag makes the second launch skip the warning and start the screen
        // light at once.
        FlashLightActivity second = launch().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ScreenLightActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onOffButtonTogglesTheFlashWithSoundAndVibration() throws Exception {
        prefs().edit().putBoolean("sound", true).commit();
        FlashLightActivity activity = launch().get();
        View button = activity.findViewById(R.id.button_on_off);
        // The recorder is installed before the click, so the first press is counted.
        List<Integer> haptics = haptics(button);
        button.performClick();
        assertFalse(flashLit(activity));
        assertEquals(R.drawable.off, image(button));
        MediaPlayer mp = ReflectionHelpers.getField(activity, "mp");
        assertTrue(shadowOf(mp).isReallyPlaying());
        assertEquals(Collections.singletonList(HapticFeedbackConstants.VIRTUAL_KEY), haptics);
        // Stopping the player lets isReallyPlaying show whether the second click starts the sound
        // again; with vibration off the haptic count stays at 1.
        prefs().edit().putBoolean("vibration", false).putBoolean("sound", false).commit();
        mp.stop();
        button.performClick();
        assertTrue(flashLit(activity));
        assertEquals(R.drawable.on, image(button));
        assertEquals(1, haptics.size());
        assertFalse(shadowOf(mp).isReallyPlaying());
    }

    @Test
    public void screenModeLightsTheWindowWhite() {
        // Startup off means the first click turns the screen light on.
        prefs().edit().putBoolean("screen", true).putBoolean("startup", false).commit();
        FlashLightActivity activity = launch().get();
        View button = activity.findViewById(R.id.button_on_off);
        button.performClick();
        // Brightness 1 is full; -1 after the second click hands brightness back to the system
        // setting.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(Color.WHITE, ((ColorDrawable) button.getRootView().getBackground()).getColor());
        assertFalse(flashLit(activity));
        assertNull(notification());
        button.performClick();
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void notificationShowsWhileTheFlashIsLitAndOpensAnActivityThatCloses() {
        FlashLightActivity activity = launch().get();
        Notification notification = notification();
        assertEquals("Flashlight", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Flash on", notificationText());
        // The notification's content intent opens NotificationActivity, which finishes at once;
        // turning the light off removes the notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Activity opened = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        assertTrue(opened.isFinishing());
        activity.findViewById(R.id.button_on_off).performClick();
        assertNull(notification());
    }

    @Test
    public void timerCountsDownTheSetMinutesAndTapCancels() {
        // A two-minute timer: after 61 s, 120 - 61 leaves 59 s, shown as 0:59 on screen and after
        // an en dash in the notification.
        prefs().edit().putInt("timer", 2).commit();
        FlashLightActivity activity = launch().get();
        View timer = activity.findViewById(R.id.timer);
        TextView countDown = activity.findViewById(R.id.count_down);
        timer.performClick();
        idle(61000);
        assertEquals("0:59", countDown.getText().toString());
        assertEquals("Flash on – closes in 0:59", notificationText());
        assertEquals(R.drawable.ic_timer_off, image(timer));
        // Off while counting: the countdown stays in the notification without "Flash on".
        activity.findViewById(R.id.button_on_off).performClick();
        // One more second of looper time leaves 0:58.
        idle(1000);
        assertEquals(" – closes in 0:58", notificationText());
        activity.findViewById(R.id.button_on_off).performClick();
        // With the light back on, tapping the timer cancels it: the text is cleared, the icon
        // reset, and idling past the old end finishes nothing.
        timer.performClick();
        assertEquals("", countDown.getText().toString());
        assertEquals(R.drawable.ic_timer, image(timer));
        assertEquals("Flash on", notificationText());
        idle(120000);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void timerEndEndsTheApp() {
        FlashLightActivity activity = launch().get();
        activity.findViewById(R.id.timer).performClick();
        SecurityManager previous = System.getSecurityManager();
        // System.exit would end the test JVM, so a security manager turns it into an exception
        // carrying the status. checkPermission allows everything else, including putting the
        // previous manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Sixty seconds reach the end of the timer started here, whose task calls System.exit.
            idle(60000);
            fail("no exit");
        } catch (SecurityException e) {
            // The exit carries status 0; the activity is then expected to be finishing with no
            // notification left.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so later tests run without it.
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
        assertNull(notification());
    }

    @Test
    public void longPressSliderLabelsAndStartsTheCountdown() {
        FlashLightActivity activity = launch().get();
        View timer = activity.findViewById(R.id.timer);
        timer.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(android.view.Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
        TextView label = dialog.findViewById(R.id.dialogSeekText);
        SeekBar seek = dialog.findViewById(R.id.dialogSeek);
        // Step 0 is 5 seconds and each further step adds half a minute: 1 is 0.5, 3 is 1.5 and 4
        // is 2.0, in the wording the labels use.
        assertEquals("5 seconds", label.getText().toString());
        seek.setProgress(1);
        assertEquals("0.5 minute", label.getText().toString());
        seek.setProgress(4);
        assertEquals("2.0 minutes", label.getText().toString());
        seek.setProgress(3);
        assertEquals("1.5 minute", label.getText().toString());
        // Releasing closes the dialog and starts a 3 × 30 s = 90000 ms countdown.
        release(seek, 3);
        assertFalse(dialog.isShowing());
        TextView countDown = activity.findViewById(R.id.count_down);
        assertEquals(90000L, timerLength(activity));
        idle(24000);
        assertEquals("1:05", countDown.getText().toString());

        timer.performLongClick();
        seek = ShadowDialog.getLatestDialog().findViewById(R.id.dialogSeek);
        // The slider reopens at the step chosen last.
        assertEquals(3, seek.getProgress());
        release(seek, 0);
        assertEquals(5000L, timerLength(activity));
    }

    private static long timerLength(FlashLightActivity activity) {
        // The length the CountDownTimer was created with, read from its private field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "timer"), "mMillisInFuture");
    }

    @Test
    public void wheelStrobesSosAndBackToSteadyLight() {
        FlashLightActivity activity = launch().get();
        activity.findViewById(R.id.button_on_off).performClick();
        WheelView wheel = activity.findViewById(R.id.speed_selector);
        // Index 4 gives a 100 ms off period, index 0 gives SOS (-1), and index 1 gives steady
        // light.
        wheelTo(wheel, 4);
        assertEquals(100, activity.getStrobe());
        assertTrue(strobing(activity));
        wheelTo(wheel, 0);
        assertEquals(-1, activity.getStrobe());
        assertTrue(strobing(activity));
        wheelTo(wheel, 1);
        assertTrue(flashLit(activity));
        assertFalse(strobing(activity));

        // Pressing the button while the wheel is on 2 puts the wheel back at 1, and a second later
        // the flash is still dark.
        wheelTo(wheel, 2);
        activity.findViewById(R.id.button_on_off).performClick();
        assertEquals(1, wheel.selected);
        idle(1000);
        assertFalse(flashLit(activity));
    }

    @Test
    public void exitSettingTurnsOffOnLeavingAndRelightsOnReturn() {
        prefs().edit().putBoolean("exit", true).commit();
        ActivityController<FlashLightActivity> controller = launch();
        FlashLightActivity activity = controller.get();
        // With exit on, leaving the foreground turns the flash off and returning relights it.
        controller.pause().stop();
        assertFalse(flashLit(activity));
        controller.restart().resume();
        assertTrue(flashLit(activity));

        wheelTo((WheelView) activity.findViewById(R.id.speed_selector), 4);
        controller.pause().stop();
        // Looper time lets the strobe stop before the flash is checked; returning restarts the
        // strobe.
        idle(1000);
        assertFalse(flashLit(activity));
        controller.restart().resume();
        assertTrue(strobing(activity));
    }

    @Test
    public void withoutExitSettingTheLightStaysOnInTheBackground() {
        ActivityController<FlashLightActivity> controller = launch();
        // Without the exit setting the flash stays lit after pause and stop.
        controller.pause().stop();
        assertTrue(flashLit(controller.get()));
    }
}
