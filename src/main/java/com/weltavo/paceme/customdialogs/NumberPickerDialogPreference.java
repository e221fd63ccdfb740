/*
 * Edits the countdown as an "h:m:s" string preference in a dialog with three NumberPickers.
 * onSetInitialValue loads the stored string into the three value fields, onBindDialogView copies
 * ranges and values into the pickers each time the dialog opens, and onDialogClosed validates the
 * picked time and writes it back through the value setters. The setters persist the pickers'
 * current values, not only their own field, so they only save while the dialog view is bound. When
 * the saved time differs from the old one and an alarm is running, that alarm is cancelled.
 */
package com.weltavo.paceme.customdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.weltavo.paceme.R;
import com.weltavo.paceme.Utilities;

public class NumberPickerDialogPreference extends DialogPreference {

	private static final int DEFAULT_MIN_VALUE_HOURS = 0;
	private static final int DEFAULT_MAX_VALUE_HOURS = 9;
	private static final int DEFAULT_VALUE_HOURS = 0;
	private static final int DEFAULT_MIN_VALUE_MINUTES = 0;
	private static final int DEFAULT_MAX_VALUE_MINUTES = 59;
	private static final int DEFAULT_VALUE_MINUTES = 2;
    /**
     * Seconds default to a 0..30 range, narrower than the minutes range. Layout attributes
     * override any of these bounds.
     */
    private static final int DEFAULT_MIN_VALUE_SECONDS = 0;
    private static final int DEFAULT_MAX_VALUE_SECONDS = 30;
    private static final int DEFAULT_VALUE_SECONDS = 30;

    public static String TAG = "NumberPickerDialogPreference";

	/**
	 * Ranges come from XML attributes. The value fields hold the last loaded or saved time and
	 * only reach the pickers in onBindDialogView.
	 */
	private int mMinValueHours;
	private int mMaxValueHours;
	private int mValueHours;
    private int mMinValueMinutes;
    private int mMaxValueMinutes;
    private int mValueMinutes;
    private int mMinValueSeconds;
    private int mMaxValueSeconds;
    private int mValueSeconds;
    private NumberPicker mNumberPickerHours;
	private NumberPicker mNumberPickerMinutes;
    private NumberPicker mNumberPickerSeconds;

    public NumberPickerDialogPreference(Context context) {
        this(context, null);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        builder.setTitle(null);
    }


    public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs, R.style.AppTheme);
        Log.d(TAG, "NumberPickerDialogPreference constructor");

        // The min and max setters run here before any dialog exists. With every value still 0, the
        // default bounds change nothing. A nonzero minimum would clamp the field while the picker
        // read failed inside the setter's catch, so nothing would be persisted.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.NumberPickerDialogPreference,
                0, 0);

        try {
            setMinValueHours(a.getInteger(R.styleable.NumberPickerDialogPreference_minValueHours, DEFAULT_MIN_VALUE_HOURS));
            setMaxValueHours(a.getInteger(R.styleable.NumberPickerDialogPreference_maxValueHours, DEFAULT_MAX_VALUE_HOURS));
            setMinValueMinutes(a.getInteger(R.styleable.NumberPickerDialogPreference_minValueMinutes, DEFAULT_MIN_VALUE_MINUTES));
            setMaxValueMinutes(a.getInteger(R.styleable.NumberPickerDialogPreference_maxValueMinutes, DEFAULT_MAX_VALUE_MINUTES));
            setMinValueSeconds(a.getInteger(R.styleable.NumberPickerDialogPreference_minValueSeconds, DEFAULT_MIN_VALUE_SECONDS));
            setMaxValueSeconds(a.getInteger(R.styleable.NumberPickerDialogPreference_maxValueSeconds, DEFAULT_MAX_VALUE_SECONDS));
        } finally {
            //done with the array
            a.recycle();
        }


        // The layout must contain text_dialog_message and the three picker ids that
        // onBindDialogView looks up.
        setDialogLayoutResource(R.layout.preference_number_picker_dialog);

        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        Log.d(TAG, "onSetInitialValue");
        String time;
        if(restoreValue){
            // With no default declared in XML, this falls back to the same "0:1:30" that Utilities
            // uses when the key is missing.
            if(defaultValue == null) {
                time = getPersistedString("0:1:30");
            }
            else{
                time = getPersistedString(defaultValue.toString());
            }
        }
        else{
            time = defaultValue.toString();
        }

        String[] pieces = time.split(":");
        mValueHours = Integer.parseInt (pieces[0]);
        mValueMinutes = Integer.parseInt (pieces[1]);
        mValueSeconds = Integer.parseInt (pieces[2]);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returns the XML default as a raw string, which onSetInitialValue then splits on colons.
        return a.getString(index);
    }

    /**
     * Runs each time the dialog opens, so the pickers start from the saved fields and not from an
     * edit that was cancelled.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        TextView dialogMessageText =
                view.findViewById(R.id.text_dialog_message);
        dialogMessageText.setText(getDialogMessage());

        mNumberPickerHours = view.findViewById(R.id.number_picker_hours);
        mNumberPickerHours.setMinValue(mMinValueHours);
        mNumberPickerHours.setMaxValue(mMaxValueHours);
        mNumberPickerHours.setValue(mValueHours);

        mNumberPickerMinutes = view.findViewById(R.id.number_picker_minutes);
        mNumberPickerMinutes.setMinValue(mMinValueMinutes);
        mNumberPickerMinutes.setMaxValue(mMaxValueMinutes);
        mNumberPickerMinutes.setValue(mValueMinutes);

        mNumberPickerSeconds = view.findViewById(R.id.number_picker_seconds);
        mNumberPickerSeconds.setMinValue(mMinValueSeconds);
        mNumberPickerSeconds.setMaxValue(mMaxValueSeconds);
        mNumberPickerSeconds.setValue(mValueSeconds);
    }

    public int getMinValueHours() {
        return mMinValueHours;
    }
    public int getMinValueMinutes() {
        return mMinValueMinutes;
    }
    public int getMinValueSeconds() {
        return mMinValueSeconds;
    }

    /**
     * Raising a minimum pulls the current value up to it through the value setter; lowering it
     * leaves the value alone.
     */
    public void setMinValueHours(int minValue) {
        mMinValueHours = minValue;
        setValueHours(Math.max(mValueHours, mMinValueHours));
    }
    public void setMinValueMinutes(int minValue) {
        mMinValueMinutes = minValue;
        setValueMinutes(Math.max(mValueMinutes, mMinValueMinutes));
    }
    public void setMinValueSeconds(int minValue) {
        mMinValueSeconds = minValue;
        setValueSeconds(Math.max(mValueSeconds, mMinValueSeconds));
    }

    public int getMaxValueHours() {
        return mMaxValueHours;
    }
    public int getMaxValueMinutes() {
        return mMaxValueMinutes;
    }
    public int getMaxValueSeconds() {
        return mMaxValueSeconds;
    }

    /**
     * Lowering a maximum pulls the current value down to it through the value setter; for example,
     * a maximum of 5 turns a value of 8 into 5.
     */
    public void setMaxValueHours (int maxValue) {
        mMaxValueHours = maxValue;
        setValueHours(Math.min(mValueHours, mMaxValueHours));
    }
    public void setMaxValueMinutes (int maxValue) {
        mMaxValueMinutes = maxValue;
        setValueMinutes(Math.min(mValueMinutes, mMaxValueMinutes));
    }
    public void setMaxValueSeconds (int maxValue) {
        mMaxValueSeconds = maxValue;
        setValueSeconds(Math.min(mValueSeconds, mMaxValueSeconds));
    }

    public int getValueHours() {
        return mValueHours;
    }
    public int getValueMinutes() {
        return mValueMinutes;
    }
    public int getValueSeconds() {
        return mValueSeconds;
    }


    /**
     * Clamps to the hours range, so 12 with a maximum of 9 becomes 9. It persists only on a
     * change, and it saves the string built from all three pickers. Before the dialog binds, the
     * picker read throws, the catch ignores it, and the field keeps its new value unsaved.
     */
    public void setValueHours (int value) {
        try{
            value = Math.max(Math.min(value, mMaxValueHours), mMinValueHours);
            if (value != mValueHours) {
                mValueHours = value;



                int numberPickerValueHours = mNumberPickerHours.getValue();
                int numberPickerValueMinutes = mNumberPickerMinutes.getValue();
                int numberPickerValueSeconds = mNumberPickerSeconds.getValue();

                String time = numberPickerValueHours+":"+numberPickerValueMinutes+":"+numberPickerValueSeconds;
                persistString(time);
                notifyChanged();
            }
        }
        catch(Exception e){}
    }

    /**
     * Follows the same rule as setValueHours, for minutes.
     */
    public void setValueMinutes (int value) {
        try {
            value = Math.max(Math.min(value, mMaxValueMinutes), mMinValueMinutes);
            if (value != mValueMinutes) {
                mValueMinutes = value;

                int numberPickerValueHours = mNumberPickerHours.getValue();
                int numberPickerValueMinutes = mNumberPickerMinutes.getValue();
                int numberPickerValueSeconds = mNumberPickerSeconds.getValue();

                String time = numberPickerValueHours+":"+numberPickerValueMinutes+":"+numberPickerValueSeconds;
                persistString(time);
                notifyChanged();
            }
        }
        catch(Exception e){}
    }

    /**
     * Follows the same rule as setValueHours, for seconds, clamped to the seconds range.
     */
    public void setValueSeconds (int value) {
        try {
            value = Math.max(Math.min(value, mMaxValueSeconds), mMinValueSeconds);
            if (value != mValueSeconds) {
                mValueSeconds = value;

                int numberPickerValueHours = mNumberPickerHours.getValue();
                int numberPickerValueMinutes = mNumberPickerMinutes.getValue();
                int numberPickerValueSeconds = mNumberPickerSeconds.getValue();

                String time = numberPickerValueHours+":"+numberPickerValueMinutes+":"+numberPickerValueSeconds;
                persistString(time);
                notifyChanged();
            }
        }
        catch(Exception e){}
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Only OK saves. Cancel leaves the fields and the stored string unchanged, and the next
        // open resets the pickers from the fields.
        if (positiveResult) {
            int numberPickerValueHours = mNumberPickerHours.getValue();
            int numberPickerValueMinutes = mNumberPickerMinutes.getValue();
            int numberPickerValueSeconds = mNumberPickerSeconds.getValue();
            // Totals under 5 seconds are rejected: 0:0:4 shows the toast and saves nothing, while
            // 0:0:5 or 0:1:0 pass.
            if(numberPickerValueHours == 0 && numberPickerValueMinutes == 0 && numberPickerValueSeconds < 5){
                //have to at least give it 5 seconds
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.time_too_small), Toast.LENGTH_LONG).show();
            }
            else{
                // The parts are not zero-padded, for example "0:2:0", which Utilities splits on
                // colons.
                String time = numberPickerValueHours+":"+numberPickerValueMinutes+ ":" + numberPickerValueSeconds;
                // A listener that returns false vetoes the save, and the alarm check below is
                // skipped too.
                if (callChangeListener(time)) {
                    // Computed before the setters, because they overwrite the fields being
                    // compared.
                    boolean changed = numberPickerValueHours != mValueHours || numberPickerValueMinutes != mValueMinutes
                            || numberPickerValueSeconds != mValueSeconds;
                    // Each setter persists the full picker string when its own part differs.
                    // Example: going from 0:1:30 to 0:2:0, setValueMinutes and setValueSeconds
                    // both save "0:2:0". If no part differs, nothing is written.
                    setValueHours(numberPickerValueHours);
                    setValueMinutes(numberPickerValueMinutes);
                    setValueSeconds(numberPickerValueSeconds);
                    // A running alarm was scheduled with the old interval, so it is stopped and
                    // the user is told; the new time takes effect when the alarm is next set.
                    if(changed && Utilities.isAlarmScheduled(getContext())){
                        Utilities.cancelAlarm(getContext());
                        Utilities.showToastInUiThread(getContext(), R.string.time_changed_timer_cancelled, Toast.LENGTH_LONG);

                    }
                }
                Log.d(TAG, "onDialogClosed " + time);
            }
        }
    }


}
