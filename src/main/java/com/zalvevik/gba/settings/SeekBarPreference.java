/*
 * Preference that picks an integer from minValue to maxValue in multiples of step, using a seek
 * bar in a dialog. currentValue follows the bar while the dialog is open; persistedValue holds the
 * saved value and is restored when the dialog is cancelled or the change listener refuses the new
 * value. Progress p maps to min + p * step: with min 10, max 50 and step 5 the bar has 8 steps and
 * p = 3 gives 25.
 */
package com.zalvevik.gba.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvevik.gba.red.R;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    public interface ValueFormatter {
        public String format(int value);
    }

    private int stepSize;
    private int minValue;
    private int maxValue;

    private int persistedValue;
    private int currentValue;

    private SeekBar seekBar;
    private TextView valueView;
    private ValueFormatter formatter;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        AttributeSetCompat atts = new AttributeSetCompat(attrs);
        // Attribute defaults are step 1, range 0 to 100.
        stepSize = atts.getAttributeIntValue("step", 1);
        minValue = atts.getAttributeIntValue("minValue", 0);
        maxValue = atts.getAttributeIntValue("maxValue", 100);
        setDialogLayoutResource(R.layout.seekbar_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    private void updateValueText() {
        if (formatter != null)
            valueView.setText(formatter.format(currentValue));
        else
            valueView.setText(Integer.toString(currentValue));
    }

    private void updateSeekBar() {
        // Converts a value into bar steps: 25 with min 10 and step 5 gives 3.
        int value = (currentValue - minValue) / stepSize;
        seekBar.setProgress(value);
        // Secondary progress marks where the value started when the dialog opened.
        seekBar.setSecondaryProgress(value);
        updateValueText();
    }

    public void setValue(int value) {
        // Values outside the range or equal to the current one are ignored and not persisted.
        if (value >= minValue && value <= maxValue && value != currentValue) {
            currentValue = persistedValue = value;
            persistInt(currentValue);
        }
    }

    public void setFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Clamps a stored value that lies outside the range before it is shown.
        if (currentValue < minValue)
            currentValue = minValue;
        if (currentValue > maxValue)
            currentValue = maxValue;
        seekBar = (SeekBar)view.findViewById(R.id.seekbar);
        seekBar.setMax((maxValue - minValue) / stepSize);
        seekBar.setOnSeekBarChangeListener(this);
        valueView = (TextView)view.findViewById(R.id.value);
        updateSeekBar();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancelling or a refusing listener restores the saved value; only an accepted OK persists
        // it.
        if (!positiveResult || !callChangeListener(currentValue)) {
            currentValue = persistedValue;
        } else {
            persistedValue = currentValue;
            persistInt(currentValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default attribute gives 0.
        return a.getInteger(index, 0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates only the working value; nothing is saved until the dialog closes with OK.
        currentValue = progress * stepSize + minValue;
        updateValueText();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Both values start equal, so a dialog cancelled without moving the bar leaves nothing
        // changed.
        persistedValue = restorePersistedValue ? getPersistedInt(0) : ((Integer)defaultValue).intValue();
        currentValue = persistedValue;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

}
