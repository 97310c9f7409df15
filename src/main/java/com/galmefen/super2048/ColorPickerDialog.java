/*
 * Builds a grid of tappable colour swatches in rows of five. The first swatch shows the caller's
 * starting colour and the rest come from a fixed table. A tap passes that swatch's colour to the
 * listener and then closes the dialog.
 */
package com.galmefen.super2048;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A dialog of colour swatches, the first one the colour it starts with. A tap on a swatch hands
 * its colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private static final int[] COLORS = {
            0xffffffff, 0xffeee4da, 0xffede0c8, 0xfff2b179, 0xfff59563, 0xfff67c5f, 0xfff65e3b,
            0xffedcf72, 0xffedc850, 0xff8f7a66, 0xff776e65, 0xff3c3a32, 0xff000000, 0xffe53935,
            0xff43a047, 0xff1e88e5, 0xff8e24aa, 0xff00acc1, 0xfffdd835
    };
    private static final int COLUMNS = 5;

    public ColorPickerDialog(Context context, int initialColor, String title,
            final OnColorChangedListener listener) {
        super(context);
        setTitle(title);
        // 48 density-independent pixels turned into screen pixels, so at density 2 each swatch is
        // 96 px square.
        int swatchSize = (int) (48 * context.getResources().getDisplayMetrics().density);
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        // The bound is inclusive because slot 0 holds initialColor, giving COLORS.length + 1
        // swatches: 20 in rows of five, so four full rows.
        for (int i = 0; i <= COLORS.length; i++) {
            // Slot 0 always starts a row, so row is set before its first use below.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                rows.addView(row);
            }
            final int color = i == 0 ? initialColor : COLORS[i - 1];
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.colorChanged(color);
                    dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            params.setMargins(4, 4, 4, 4);
            row.addView(swatch, params);
        }
        setContentView(rows);
    }
}
