/*
 * Runs a flashlight screen in which one button toggles the camera torch, or a white screen at full
 * brightness when screen mode is set or no flash camera exists, with an optional click sound and
 * haptic feedback. Preference values are read in onCreate and kept current by
 * onSharedPreferenceChanged. The fields torchOn, strobe and strobOn are exposed to strobeThread
 * through the StrobeSupport methods. turnOnFlashLight and turnOffFlashLight manage the legacy
 * Camera, the notification and the button image, while turnFlashOn and turnFlashOff only switch
 * the light itself. A countdown can end the whole process, and onStop and onStart pause and resume
 * the light when the exit preference is set.
 */
package cz.galdato.flashlight;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.galdato.flashlight.services.NotificationService;

import java.util.Arrays;
import java.util.List;

public class FlashLightActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, StrobeSupport {

    public static final String ERROR = "error";
    public static final String LOG_TAG = "FlashLightActivity";

    private ImageButton mTorchOnOffButton;
    private SharedPreferences sharedPreferences;
    private boolean sound;
    private boolean vibration;
    private boolean screen;
    private String mCameraId;
    private Camera camera;
    private CameraManager mCameraManager;
    private MediaPlayer mp;
    private WheelView wv;

    /**
     * Gets this activity as its StrobeSupport; it is driven by calling run() from the wheel
     * listener and from onStart.
     */
    final StrobeThread strobeThread = new StrobeThread(this);

    /**
     * Value taken from the wheel's values list: -1 for SOS, 0 for steady light, otherwise a strobe
     * setting; it is read back through getStrobe.
     */
    int strobe;
    /**
     * Whether the light is meant to be on. It is seeded from the startup preference (default
     * true), so onStart switches the light on at launch.
     */
    boolean torchOn;
    /**
     * Set by onStop when the exit preference switched the light off; it makes turnFlashOn do
     * nothing and tells onStart to restore the light.
     */
    private boolean paused;
    /**
     * True while a strobe or SOS pattern runs; it stops the wheel listener from calling
     * strobeThread.run() a second time.
     */
    private boolean strobOn;

    private NotificationService notificationService;
    /**
     * Non-null while a countdown runs. The timer button and turnOffFlashLight test it, so it is
     * set back to null on cancel.
     */
    private CountDownTimer timer = null;
    /**
     * Last value chosen in the timer dialog, in half minutes; 0 means five seconds and is also the
     * initial value.
     */
    private int progressTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate()");
        setContentView(R.layout.activity_flash_light);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is registered before getFlashLightCameraId runs, so the preferences that
        // method writes reach onSharedPreferenceChanged and update screen.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        torchOn = sharedPreferences.getBoolean(getString(R.string.pref_startup_key), true);
        sound = sharedPreferences.getBoolean(getString(R.string.pref_sound_key), false);
        vibration = sharedPreferences.getBoolean(getString(R.string.pref_vibration_key), true);
        screen = sharedPreferences.getBoolean(getString(R.string.pref_screen_key), false);

        // Must run after sharedPreferences is set and before any turnFlashOn call, because it
        // reads preferences and also assigns mCameraManager.
        mCameraId = getFlashLightCameraId();
        mp = MediaPlayer.create(getBaseContext(), R.raw.stapler);
        notificationService = new NotificationService(this);

        ImageButton mSettingsBtn = findViewById(R.id.preferences);
        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsActivityIntent = new Intent(v.getContext(), SettingsActivity.class);
                startActivity(settingsActivityIntent);
            }
        });

        mTorchOnOffButton = findViewById(R.id.button_on_off);
        mTorchOnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sound plays before the toggle, and any exception from the camera calls is
                // logged instead of leaving the click handler.
                try {
                    if (sound) {
                        mp.start();
                    }
                    if (torchOn) {
                        turnOffFlashLight();
                    } else {
                        turnOnFlashLight();
                    }
                    if (vibration) {
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                    }
                } catch (Exception e) {
                    Log.e(FlashLightActivity.class.getName(), ERROR, e);
                }
            }
        });

        final ImageButton timerBtn = findViewById(R.id.timer);
        final TextView textView = findViewById(R.id.count_down);
        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timer == null) {
                    // The preference is doubled because startTimer counts half minutes: the
                    // default 1 becomes 2, which gives 60000 ms.
                    int prefTimer = sharedPreferences.getInt(getString(R.string.pref_timer_key), 1);
                    startTimer(prefTimer * 2, textView, timerBtn);
                } else {
                    // Cancelling resets the label and icon and clears timer, so the next click
                    // starts a fresh countdown.
                    timer.cancel();
                    textView.setText(null);
                    timerBtn.setImageResource(R.drawable.ic_timer);
                    timer = null;
                    // With no countdown, only the plain flash-on notification stays, and only in
                    // camera mode with the light on.
                    if (isTorchOn() && !screen) {
                        notificationService.notifyFlashOn(true, null);
                    } else {
                        notificationService.removeNotification();
                    }
                }
            }
        });
        timerBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Dialog dialog = new Dialog(FlashLightActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.seek_dialog);
                Window window = dialog.getWindow();
                if (null != window) {
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.BOTTOM;
                    wlp.width = WindowManager.LayoutParams.FILL_PARENT;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setAttributes(wlp);
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                }
                dialog.show();
                final TextView dialogSeekText = dialog.findViewById(R.id.dialogSeekText);
                // Label for the current choice: 0 shows five seconds, otherwise progress/2
                // minutes. For example, 3 shows 1.5 with the singular word and 4 shows 2.0 with
                // the plural.
                dialogSeekText.setText(progressTimer == 0 ? 5 + (FlashLightActivity.this.getString(R.string.seconds))
                        : (progressTimer / 2.0f + (progressTimer > 3 ? (FlashLightActivity.this.getString(R.string.minutes))
                        : (FlashLightActivity.this.getString(R.string.minute)))));
                SeekBar dialogSeek = dialog.findViewById(R.id.dialogSeek);
                dialogSeek.setProgress(progressTimer);
                dialogSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        dialogSeekText.setText(progress == 0 ? 5 + (FlashLightActivity.this.getString(R.string.seconds))
                                : (progress / 2.0f + (progress > 3 ? (FlashLightActivity.this.getString(R.string.minutes))
                                : (FlashLightActivity.this.getString(R.string.minute)))));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // A running countdown is cancelled first so that only one CountDownTimer
                        // is live. The seek value is already in half minutes and goes to
                        // startTimer unchanged.
                        if (timer != null) {
                            timer.cancel();
                        }
                        progressTimer = seekBar.getProgress();
                        startTimer(progressTimer, textView, timerBtn);
                        dialog.cancel();
                    }
                });
                return true;
            }
        });

        ImageButton screenButton = findViewById(R.id.screenLight);
        screenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent screenLightActivityIntent = new Intent(v.getContext(), ScreenLightActivity.class);
                startActivity(screenLightActivityIntent);
            }
        });

        wv = findViewById(R.id.speed_selector);
        // Needs wv to be assigned first, since it fills and wires the wheel.
        prepareStrobe();
        FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(this, getString(R.string.email));
        fiveStarsDialog
                .setTitle(getString(R.string.rate_title))
                .setUpperBound(4)
                .showAfter(3);
    }

    // time is counted in half minutes; 0 means five seconds
    private void startTimer(int time, final TextView textView, ImageButton timerBtn) {
        // Ticks once a second. For example, time 3 gives 90000 ms, and the timer field keeps the
        // running instance.
        timer = new CountDownTimer(time == 0 ? 5000 : time * 30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Formats the remaining time as m:ss, so 65000 ms gives 1:05. The notification is
                // refreshed on each tick and marks the flash as on only in camera mode with the
                // light on.
                long seconds = (millisUntilFinished / 1000) % 60;
                String text = ((millisUntilFinished / 1000) / 60) + (seconds < 10 ? ":0" : ":") + seconds;
                textView.setText(text);
                notificationService.notifyFlashOn(isTorchOn() && !screen, text);
            }

            @Override
            public void onFinish() {
                // At the end the notification is removed, the activity is finished and
                // System.exit(0) terminates the whole process.
                notificationService.removeNotification();
                finish();
                System.exit(0);
            }
        }.start();
        timerBtn.setImageResource(R.drawable.ic_timer_off);
    }

    private void prepareStrobe() {
        // The two lists are parallel, so wheel position i maps to values.get(i): SOS gives -1,
        // label 0 gives 0 (steady light) and labels 1 to 9 give 50 up to 900.
        final List<String> wvItems = Arrays.asList("SOS", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        final List<Integer> values = Arrays.asList(-1, 0, 50, 70, 100, 150, 220, 300, 400, 600, 900);

        wv.setItems(wvItems);
        // Index 1 is the 0 entry, so the wheel starts with no strobe.
        wv.selectIndex(1);
        wv.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onWheelItemChanged(WheelView view, int position) {
                if (vibration) {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
            }

            @Override
            public void onWheelItemSelected(WheelView view, int position) {
                // A strobe starts only from a non-strobe state with a non-zero value, turning the
                // light on first if needed. While strobOn is already true, a new value only
                // changes strobe, which getStrobe hands back.
                strobe = values.get(position);
                if (!strobOn && strobe != 0) {
                    if (!torchOn) {
                        if (sound) {
                            mp.start();
                        }
                        turnOnFlashLight();
                    }
                    strobOn = true;
                    strobeThread.run();
                } else if (strobe == 0) {
                    if (torchOn) {
                        turnFlashOn();
                    }
                    strobOn = false;
                }
                // Picking SOS calls resetSos whether the strobe just started or was already
                // running.
                if (strobOn && strobe < 0) {
                    strobeThread.resetSos();
                }
            }
        });
    }

    /**
     * Opens the legacy Camera only in camera mode and only when none is open. If open or
     * startPreview throws, a partly opened camera is released and set to null, which leaves
     * turnFlashOn to use CameraManager on API 23 and up.
     */
    private void turnOnFlashLight() {
        torchOn = true;
        if (camera == null && !screen) {
            try {
                camera = Camera.open();
                camera.startPreview();
            } catch (Exception e) {
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        }
        turnFlashOn();
        if (!screen) {
            // Screen mode shows no notification.
            notificationService.notifyFlashOn(true, null);
        }
        mTorchOnOffButton.setImageResource(R.drawable.on);
    }

    /**
     * Resets the strobe state and the wheel to 0, then switches the light off before releasing the
     * camera, because turnFlashOff needs the open camera to clear its flash mode.
     */
    private void turnOffFlashLight() {
        strobOn = false;
        torchOn = false;
        wv.selectIndex(1);
        turnFlashOff();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Notification handling is skipped when no flash camera was found. While a countdown runs,
        // the notification stays but reports the flash as off.
        if (mCameraId != null) {
            if (timer == null) {
                notificationService.removeNotification();
            } else {
                notificationService.notifyFlashOn(false, null);
            }
        }
        mTorchOnOffButton.setImageResource(R.drawable.off);
    }

    /**
     * Returns the first camera whose FLASH_INFO_AVAILABLE is true, or null when none has it or the
     * lookup throws; it also assigns mCameraManager as a side effect.
     */
    private String getFlashLightCameraId() {
        String flashCameraId = null;
        try {
            mCameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
            if (null != mCameraManager) {
                for (String cameraId : mCameraManager.getCameraIdList()) {
                    CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(cameraId);
                    Boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (null != flashAvailable && flashAvailable) {
                        flashCameraId = cameraId;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(FlashLightActivity.class.getName(), ERROR, e);
        }
        // With no flash camera and the warning still enabled (default true), screen mode is stored
        // as on and the error dialog appears. Its OK button turns off later warnings and opens
        // ScreenLightActivity.
        if (flashCameraId == null && sharedPreferences.getBoolean(getString(R.string.show_no_camera), true)) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(getString(R.string.pref_screen_key), true);
            editor.putBoolean(getString(R.string.no_camera), true).apply();
            AlertDialog alert =
                    new AlertDialog.Builder(FlashLightActivity.this).create();
            alert.setTitle(getString(R.string.text_error));
            alert.setMessage(getString(R.string.text_no_flash));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putBoolean(getString(R.string.show_no_camera), false).apply();
                            Intent screenLightActivityIntent = new Intent(getApplicationContext(), ScreenLightActivity.class);
                            startActivity(screenLightActivityIntent);
                        }
                    });
            alert.show();
        } else if (flashCameraId == null || screen) {
            Intent screenLightActivityIntent = new Intent(getApplicationContext(), ScreenLightActivity.class);
            startActivity(screenLightActivityIntent);
        }
        return flashCameraId;
    }

    @Override
    public void turnFlashOn() {
        // Does nothing while paused. In camera mode it uses setTorchMode on API 23 and up when no
        // legacy Camera is open, or the legacy torch mode when one is; otherwise nothing is
        // switched. In screen mode, or with no flash camera, it paints the root view white at full
        // brightness.
        if (!paused) {
            try {
                if (!screen && mCameraId != null) {
                    if (camera == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mCameraManager.setTorchMode(mCameraId, true);
                    } else if (camera != null) {
                        Camera.Parameters p = camera.getParameters();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(p);
                    }
                } else {
                    mTorchOnOffButton.getRootView().setBackgroundResource(android.R.color.white);
                    setBrightness(1);
                }
            } catch (Exception e) {
                Log.e(FlashLightActivity.class.getName(), ERROR, e);
            }
        }
    }

    @Override
    public boolean isTorchOn() {
        return torchOn;
    }

    @Override
    public int getStrobe() {
        return strobe;
    }

    @Override
    public void turnFlashOff() {
        // Mirrors turnFlashOn but ignores paused. In screen mode it restores the background and
        // sets brightness -1, which lets the window follow the system brightness again.
        try {
            if (!screen && mCameraId != null) {
                if (camera == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mCameraManager.setTorchMode(mCameraId, false);
                } else if (camera != null) {
                    Camera.Parameters p = camera.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(p);
                }
            } else {
                mTorchOnOffButton.getRootView().setBackgroundResource(R.drawable.background);
                setBrightness(-1);
            }
        } catch (Exception e) {
            Log.e(FlashLightActivity.class.getName(), ERROR, e);
        }
    }

    /**
     * Gets 1 for full brightness or -1 for no override; the int is widened to the float
     * screenBrightness.
     */
    private void setBrightness(int brightness) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = brightness;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fullscreen is dropped only when the hide-bar preference is false; its default of true
        // keeps it.
        if (!sharedPreferences.getBoolean(getString(R.string.pref_hide_bar_key), true)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // paused is cleared before turnFlashOn because turnFlashOn ignores calls while paused. An
        // interrupted strobe resumes through strobeThread.run() instead.
        if (this.paused) {
            this.paused = false;
            this.torchOn = true;
            if (strobOn) {
                strobeThread.run();
            } else {
                turnFlashOn();
            }
        } else {
            // A normal start runs the full turnOnFlashLight, so the camera is opened and the
            // notification shown.
            if (this.torchOn) {
                turnOnFlashLight();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only when the exit preference is true does stopping switch the light off. The camera
        // stays open, and paused marks the light to be restored in onStart.
        if (this.torchOn && sharedPreferences.getBoolean(getString(R.string.pref_exit_key), false)) {
            turnFlashOff();
            this.torchOn = false;
            this.paused = true;
        } else {
            this.paused = false;
        }
    }

    @Override
    protected void onDestroy() {
        // turnOffFlashLight runs first to release the camera, the countdown is cancelled so its
        // onFinish no longer runs, and the media player is released last.
        turnOffFlashLight();
        if (timer != null) {
            timer.cancel();
        }
        notificationService.removeNotification();
        mp.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            Intent settingsActivityIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsActivityIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Sound and vibration are re-read on every change. When screen mode changes with the light
        // on, the light is switched off under the old mode and on under the new one, so neither
        // the torch nor the white screen is left on.
        sound = sharedPreferences.getBoolean(getString(R.string.pref_sound_key), false);
        vibration = sharedPreferences.getBoolean(getString(R.string.pref_vibration_key), true);
        if (key.equals(getString(R.string.pref_screen_key))) {
            if (torchOn) {
                turnFlashOff();
                screen = sharedPreferences.getBoolean(key, false);
                turnFlashOn();
            } else {
                screen = sharedPreferences.getBoolean(key, false);
            }
        }
        // Applies the hide-bar preference both ways: fullscreen is cleared when it is false and
        // set otherwise.
        if (!sharedPreferences.getBoolean(getString(R.string.pref_hide_bar_key), true)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
