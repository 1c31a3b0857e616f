/*
 * Shows a full-screen solid color as a light, with a seek bar for brightness, a color picker, a
 * shuffle button for a random color and a long-press dialog for color cycling. Brightness (0 to
 * 100) and color are saved to shared preferences and restored in onCreate. Cycling goes through
 * StrobeSupport: isTorchOn reports strobOn, getStrobe turns the dialog's steps into milliseconds,
 * turnFlashOff paints a random color and turnFlashOn does nothing. Choosing a color, shuffling or
 * pressing the flash button all clear strobOn.
 */
package cz.galdato.flashlight;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chiralcode.colorpicker.ColorPickerDialog;

public class ScreenLightActivity extends AppCompatActivity implements StrobeSupport {

    /**
     * Milliseconds per step of the cycle seek bar; getStrobe returns steps times 200, so the
     * maximum of 25 steps is 5000 ms.
     */
    public static final int MILS = 200;

    final StrobeThread strobeThread = new StrobeThread(this);

    /**
     * Set when cycling starts from the dialog; cleared by a color choice, shuffle, the flash
     * button or a zero setting.
     */
    private boolean strobOn;
    private SharedPreferences sharedPreferences;
    private ImageButton flashButton;
    /**
     * Cycle interval in 200 ms steps, from 0 to 25; 0 means off.
     */
    private int colorTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_light);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Saved brightness runs from 0 to 100 with a default of 100, and is divided by 100 to get
        // the window's 0.0 to 1.0 range.
        int brightness = sharedPreferences.getInt(getString(R.string.brightness), 100);

        setBrightness(brightness / 100.0f);
        SeekBar seekBar = findViewById(R.id.seekbar);
        seekBar.setProgress(brightness);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Brightness follows the seek bar live but is saved only when the touch ends.
                setBrightness(progress / 100.0f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sharedPreferences.edit().putInt(getString(R.string.brightness), seekBar.getProgress()).apply();
            }
        });

        flashButton = findViewById(R.id.flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing strobOn before finishing makes isTorchOn report false from then on.
                strobOn = false;
                finish();
            }
        });
        // The saved color, white by default, also seeds the picker dialog.
        final int color = sharedPreferences.getInt(getString(R.string.screen_color), Color.WHITE);
        flashButton.getRootView().setBackgroundColor(color);
        final ColorPickerDialog.OnColorSelectedListener onColorSelectedListener = new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                // Any chosen color stops cycling, is shown and is saved.
                strobOn = false;
                flashButton.getRootView().setBackgroundColor(color);
                sharedPreferences.edit().putInt(getString(R.string.screen_color), color).apply();
            }
        };
        final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, color, onColorSelectedListener);
        ImageButton paletteBtn = findViewById(R.id.palette);
        paletteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPickerDialog.show();
            }
        });
        final ImageButton shufBtn = findViewById(R.id.shuffle);
        shufBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The random color goes through the same listener, so it is saved and stops
                // cycling, and the picker is set to match it.
                int randomColor = ColorPickerDialog.getRandomColor();
                onColorSelectedListener.onColorSelected(randomColor);
                colorPickerDialog.setColor(randomColor);
            }
        });
        shufBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Dialog dialog = new Dialog(ScreenLightActivity.this);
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
                // Label for the interval: 0 shows off, up to 5 steps shows milliseconds (3 gives
                // 600), and above that it shows seconds as steps/5 (6 gives 1.2, 25 gives 5.0).
                dialogSeekText.setText(colorTimer == 0 ? getString(R.string.off)
                        : (colorTimer * MILS <= 1000 ? (colorTimer * MILS) + (getString(R.string.milliseconds))
                        : colorTimer / 5.0f + (getString(R.string.seconds))));
                SeekBar dialogSeek = dialog.findViewById(R.id.dialogSeek);
                // A max of 25 caps the interval at 5 seconds.
                dialogSeek.setMax(25);
                dialogSeek.setProgress(colorTimer);
                dialogSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        dialogSeekText.setText(progress == 0 ? getString(R.string.off)
                                : (progress * MILS <= 1000 ? (progress * MILS) + (getString(R.string.milliseconds))
                                : progress / 5.0f + (getString(R.string.seconds))));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Cycling starts only from the off state. While it runs, a new value just
                        // changes getStrobe, and 0 stops it by clearing strobOn.
                        colorTimer = seekBar.getProgress();
                        if (colorTimer > 0 && !strobOn) {
                            strobOn = true;
                            strobeThread.run();
                        } else if (colorTimer == 0) {
                            strobOn = false;
                        }
                        dialog.cancel();
                    }
                });
                return true;
            }
        });
    }

    private void setBrightness(float brightness) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = brightness;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Does nothing, since only turnFlashOff changes the color.
     */
    @Override
    public void turnFlashOn() {
    }

    // in strobe mode every flash switches to a new random color
    @Override
    public void turnFlashOff() {
        flashButton.getRootView().setBackgroundColor(ColorPickerDialog.getRandomColor());
    }

    @Override
    public boolean isTorchOn() {
        return strobOn;
    }

    @Override
    public int getStrobe() {
        // Converts steps to milliseconds, so 3 gives 600.
        return colorTimer * MILS;
    }
}
