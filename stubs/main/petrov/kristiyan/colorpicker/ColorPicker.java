/*
 * Stand-in for the colour picker library petrov.kristiyan.colorpicker, which Maven Central does not
 * serve. It has only the members that the app calls: a dialog of colour swatches, the default one
 * marked; a tap on a swatch reports its position and colour and closes the dialog, and cancelling
 * the dialog reports onCancel.
 */
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

public class ColorPicker {
    public interface OnChooseColorListener {
        void onChooseColor(int position, int color);

        void onCancel();
    }

    private final Activity activity;
    private int defaultColor;
    /**
     * With no setColors call this stub shows an empty grid, unlike the library, which falls back
     * to its own default palette.
     */
    private int[] colors = new int[0];
    private OnChooseColorListener listener;

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public ColorPicker setDefaultColorButton(int color) {
        defaultColor = color;
        return this;
    }

    public ColorPicker setColors(int... colors) {
        this.colors = colors;
        return this;
    }

    public ColorPicker setOnChooseColorListener(OnChooseColorListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        float density = activity.getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        int margin = (int) (4 * density);
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(4);
        grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (listener != null)
                            listener.onCancel();
                    }
                })
                .create();
        for (int i = 0; i < colors.length; i++) {
            final int position = i;
            final int color = colors[i];
            TextView swatch = new TextView(activity);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            shape.setStroke(Math.max(1, (int) density), Color.GRAY);
            swatch.setBackground(shape);
            swatch.setGravity(Gravity.CENTER);
            if (color == defaultColor) {
                // The saved colour is marked with a tick that stays readable on it.
                boolean light = Color.alpha(color) < 128
                        || Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000;
                swatch.setText("\u2713");
                swatch.setTextColor(light ? Color.BLACK : Color.WHITE);
            }
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onChooseColor(position, color);
                    dialog.dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }
        dialog.show();
    }
}
