// Stand-in for the colour picker library (not served by any registry here): a strip that shows the
// chosen colour over rows of swatches, white and then density - 1 hues round the colour wheel.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerView extends LinearLayout {
    public enum WHEEL_TYPE {
        FLOWER
    }

    private static final int SWATCHES_PER_ROW = 6;
    private final Integer[] allColors;
    private final View preview;
    private int selectedColor;

    public ColorPickerView(Context context, int density, int initialColor, final OnColorSelectedListener listener) {
        super(context);
        setOrientation(VERTICAL);
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        preview = new View(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, size));
        // Here density is the number of swatches, at least one; in the library it sets how many
        // rings of colours the wheel is drawn with.
        allColors = new Integer[Math.max(density, 1)];
        LinearLayout row = null;
        for (int i = 0; i < allColors.length; i++) {
            allColors[i] = i == 0 ? Color.WHITE : Color.HSVToColor(new float[]{360f * (i - 1) / (allColors.length - 1), 1f, 1f});
            if (i % SWATCHES_PER_ROW == 0) {
                row = new LinearLayout(context);
                addView(row);
            }
            final int color = allColors[i];
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelectedColor(color);
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                }
            });
            row.addView(swatch, new LayoutParams(0, size, 1f));
        }
        setSelectedColor(initialColor);
    }

    private void setSelectedColor(int color) {
        selectedColor = color;
        preview.setBackgroundColor(color);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public Integer[] getAllColors() {
        return allColors;
    }
}
