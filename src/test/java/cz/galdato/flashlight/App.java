/*
 * Provides the Robolectric fixtures the tests share: the application context and its default
 * preferences, fake cameras with or without a flash, activity launches, and readers for the flash
 * state, button images, haptic feedback and the posted notification. idle, release, drag and
 * wheelTo advance the main looper or simulate user input.
 */
package cz.galdato.flashlight;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.support.v7.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device side of the tests: a camera with a flash, preferences, and what the user sees.
 */
final class App {

    private App() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    static CameraManager cameraManager() {
        return (CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
    }

    /** Adds a camera whose FLASH_INFO_AVAILABLE is flash, or unset where flash is null. */
    static void addCamera(String id, Boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Leaving the key unset models a camera that says nothing about its flash.
        if (flash != null) {
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        }
        shadowOf(cameraManager()).addCamera(id, characteristics);
    }

    static ActivityController<FlashLightActivity> launch() {
        return Robolectric.buildActivity(FlashLightActivity.class).setup();
    }

    /** The torch mode of the legacy camera the activity holds. */
    static boolean flashLit(FlashLightActivity activity) {
        // Reads the activity's private camera field; a null camera counts as unlit.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    /** Whether the flash goes both on and off within 1.2 s. */
    static boolean strobing(FlashLightActivity activity) {
        boolean on = false;
        boolean off = false;
        // 120 samples taken 10 ms apart in looper time cover 1.2 s. Only a light seen both lit and
        // unlit counts, so a steady light or a dark one gives false.
        for (int i = 0; i < 120; i++) {
            on |= flashLit(activity);
            off |= !flashLit(activity);
            idle(10);
        }
        return on && off;
    }

    static int image(View button) {
        // Compares by the resource id the button's drawable was created from.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    /**
     * The haptic feedback constants that the view asks the vibrator service for from now on; the
     * host has no such service.
     */
    static List<Integer> haptics(View view) throws ClassNotFoundException {
        final List<Integer> calls = new ArrayList<>();
        // The vibrator manager service interface is hidden, so it is loaded by name;
        // getSystemVibrator is likewise called reflectively.
        Class<?> service = Class.forName("android.os.IVibratorManagerService");
        Object vibrator = ReflectionHelpers.callInstanceMethod(View.class, view, "getSystemVibrator");
        // Swaps the manager's service for a proxy that records the fourth argument of each
        // performHapticFeedback call and returns null for every method, so the host needs no
        // vibrator service.
        ReflectionHelpers.setField(ReflectionHelpers.getField(vibrator, "mVibratorManager"), "mService",
                Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
                    if (method.getName().equals("performHapticFeedback")) {
                        calls.add((Integer) args[3]);
                    }
                    return null;
                }));
        // The list fills later, as the view gives feedback; calls made before this method ran are
        // not recorded.
        return calls;
    }

    static Notification notification() {
        // The notification posted with id 0; null when none is showing.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    static String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static void idle() {
        // Runs what is due now without moving the clock.
        ShadowLooper.idleMainLooper();
    }

    static void idle(long millis) {
        // Moves the looper clock forward, running timers and strobe steps that fall due in that
        // span.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Sets the slider and lifts the finger off it. */
    static void release(SeekBar seek, int progress) {
        seek.setProgress(progress);
        // setProgress alone does not end a touch, so the listener's stop callback is called as a
        // finger lift would call it, then queued work runs.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();
    }

    /** A finger goes down at the view's centre, moves dx pixels and lifts. */
    static void drag(View view, float dx) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A single move means the view sees one jump to the full offset; all events share time t.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Drags the wheel so that the item at position sits in the centre. */
    static void wheelTo(WheelView wheel, int position) {
        // Dragging right lowers the index, so dx is (selected - position) item widths of 56 dp.
        // From 1 to 4 the drag is -3 widths, and WheelView computes 1 - round(-3) = 4. For the
        // current item dx is 0, the lift is a tap at the centre, and the same item is chosen.
        drag(wheel, (wheel.selected - position) * 56 * wheel.getResources().getDisplayMetrics().density);
    }
}
