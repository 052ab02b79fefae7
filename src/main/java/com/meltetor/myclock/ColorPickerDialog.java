/*
 * Builds a hue-only colour dialog from the dialog_color_picker layout. The constructor paints both
 * panels with the starting colour and puts that colour's hue on the slider. Each later slider
 * change rebuilds color at full saturation and brightness, keeps its alpha, and repaints only the
 * new panel. getColor reads the result, made opaque after setAlphaSliderVisible(false).
 */
package com.meltetor.myclock;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

/**
 * A dialog to pick a colour: the slider chooses the hue, the left panel shows the colour it
 * started from and the right one the colour picked so far.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

    private final View newColorPanel;
    /**
     * Keeps the alpha of the starting colour through every slider change, because
     * onProgressChanged reuses Color.alpha(color).
     */
    private int color;
    private boolean alphaSliderVisible = true;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        color = initialColor;
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
        layout.findViewById(R.id.old_color_panel).setBackgroundColor(initialColor);
        newColorPanel = layout.findViewById(R.id.new_color_panel);
        newColorPanel.setBackgroundColor(initialColor);
        float[] hsv = new float[3];
        Color.colorToHSV(initialColor, hsv);
        SeekBar hue = (SeekBar) layout.findViewById(R.id.color_picker_view);
        // colorToHSV gives the hue in degrees, from 0 up to 360, and the cast drops the fraction,
        // so a hue of 200.7 puts the slider at 200.
        hue.setProgress((int) hsv[0]);
        hue.setOnSeekBarChangeListener(this);
        setView(layout);
    }

    /** Without the alpha slider the picked colour is always opaque. */
    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
    }

    public int getColor() {
        // With the slider hidden the top byte is set, so 0x80FF0000 comes back as 0xFFFF0000.
        return alphaSliderVisible ? color : color | 0xFF000000;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        color = Color.HSVToColor(Color.alpha(color), new float[] {progress, 1f, 1f});
        newColorPanel.setBackgroundColor(color);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
