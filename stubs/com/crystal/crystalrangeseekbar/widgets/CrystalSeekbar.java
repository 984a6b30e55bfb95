/*
 * Replacement for the crystal range seek bar library (not served by any reachable registry): a
 * plain android.widget.SeekBar with only the members SmartControlCenter calls. The layout gives
 * the range with android:max.
 */
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

public class CrystalSeekbar extends SeekBar {

    private float minStartValue;

    public CrystalSeekbar(Context context) {
        super(context);
    }

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the value to start at; apply() puts it on the bar. */
    public CrystalSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    public void apply() {
        // Fractions are dropped here (2.7 starts at 2), while the library's bar keeps float start
        // values.
        setProgress((int) minStartValue);
    }

    public void setOnSeekbarChangeListener(final OnSeekbarChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.valueChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
