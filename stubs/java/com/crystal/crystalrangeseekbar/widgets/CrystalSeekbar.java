// Stand-in for the CrystalRangeSeekbar library (not served by any registry here): a seek bar on 0..100
// with the members that the app calls.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

public class CrystalSeekbar extends SeekBar {
    private float minStartValue;

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The range is fixed at 0 to 100 here and the library's min_value and max_value attributes
        // are ignored, unlike the library, which reads them.
        setMax(100);
    }

    public CrystalSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public void apply() {
        setProgress(Math.round(minStartValue));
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
