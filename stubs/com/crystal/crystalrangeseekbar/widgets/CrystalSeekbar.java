// Stand-in for the CrystalRangeSeekbar library's single-thumb bar (not served by any registry): a
// plain SeekBar of whole values from 0 to android:max that reports its value to the listener, once
// when the listener is set and on every change.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

public class CrystalSeekbar extends SeekBar {

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Number getSelectedMinValue() {
        return getProgress();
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
        listener.valueChanged(getProgress());
    }
}
