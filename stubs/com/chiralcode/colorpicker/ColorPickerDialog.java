// Stand-in for the outside colour-picker library's ColorPickerDialog, which no registry here
// serves; written from this app's calls alone: hue, saturation and brightness sliders over a swatch.
package com.chiralcode.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Random;

public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private static final Random RANDOM = new Random();

    private final View swatch;
    private final SeekBar[] sliders = new SeekBar[3];
    private int color;

    public ColorPickerDialog(Context context, int initialColor, final OnColorSelectedListener listener) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        swatch = new View(context);
        layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 160);
        int[] max = {359, 100, 100};
        for (int i = 0; i < 3; i++) {
            sliders[i] = new SeekBar(context);
            sliders[i].setMax(max[i]);
            sliders[i].setOnSeekBarChangeListener(this);
            layout.addView(sliders[i]);
        }
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onColorSelected(color);
            }
        });
        setColor(initialColor);
    }

    /** The colour the dialog shows when it next opens. */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        for (int i = 0; i < 3; i++) {
            sliders[i].setProgress(Math.round(i == 0 ? hsv[0] : hsv[i] * 100));
        }
        this.color = color;
        swatch.setBackgroundColor(color);
    }

    public static int getRandomColor() {
        return Color.rgb(RANDOM.nextInt(256), RANDOM.nextInt(256), RANDOM.nextInt(256));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        color = Color.HSVToColor(new float[]{sliders[0].getProgress(), sliders[1].getProgress() / 100f,
                sliders[2].getProgress() / 100f});
        swatch.setBackgroundColor(color);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
