/*
 * Keeps a time of day as "H:mm" text and edits it in a dialog with a 24-hour TimePicker. A new
 * picker is made for each dialog and filled from the field in onBindDialogView. On close the
 * picked time is formatted, and only a positive result that the change listener accepts is
 * persisted and shown as the summary. The first value comes from the persisted string or from the
 * XML default.
 */
package com.obreVio;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Time of day setting, stored as text "H:mm", e.g. "23:00" or "7:00".
 */
public class TimePreference extends DialogPreference {
    private String time = "0:00";
    private TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static int getHour(String time) {
        // The text must contain a colon; "23:00" gives 23 and "7:00" gives 7.
        return Integer.parseInt(time.split(":")[0]);
    }

    public static int getMinute(String time) {
        return Integer.parseInt(time.split(":")[1]);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker.setCurrentHour(getHour(time));
        picker.setCurrentMinute(getMinute(time));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only the minute is padded to two digits, so 6 and 5 give "6:05" and 23 and 0 give
        // "23:00".
        String value = picker.getCurrentHour() + ":" + String.format("%02d", picker.getCurrentMinute());
        // callChangeListener lets a registered listener reject the value before it is saved.
        if (positiveResult && callChangeListener(value)) {
            setTime(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With nothing persisted yet, the field's "0:00" is the fallback.
        setTime(restorePersistedValue ? getPersistedString(time) : (String) defaultValue);
    }

    private void setTime(String value) {
        time = value;
        persistString(value);
        setSummary(value);
    }
}
