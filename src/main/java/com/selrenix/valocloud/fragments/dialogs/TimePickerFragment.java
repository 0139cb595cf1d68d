/*
 * Lets the user pick a time of day and returns it to a target fragment through onActivityResult.
 * newInstance puts the starting Date in the arguments, and onCreateDialog fills a TimePicker from
 * it. The OK button reads hour and minute back into a new Date, and sendResult delivers it under
 * EXTRA_DATE with RESULT_OK. The caller must set a target fragment and request code before showing
 * the dialog, or the result is dropped; Cancel sends nothing.
 */
package com.selrenix.valocloud.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.utils.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePickerFragment extends DialogFragment {
    /**
     * Key for the picked Date in the result Intent; it is public so the receiving fragment can
     * read it.
     */
    public static final String EXTRA_DATE = "extra.intent.result.date";
    private static final String ARG_DATE = "date";

    private TimePicker mTimePicker;

    public static TimePickerFragment newInstance(Date date) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_DATE, date);
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without a target fragment the result is discarded. Otherwise the target's onActivityResult
     * is called directly with the stored request code, not through the activity.
     */
    private void sendResult(int resultCode, Date date){
        if (getTargetFragment() == null) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra(EXTRA_DATE, date);
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_watch, null);
        mTimePicker = v.findViewById(R.id.dialog_time_picker);
        // Follows the device's 12- or 24-hour preference, so the picker matches the clock format
        // the user sees elsewhere.
        if (DateFormat.is24HourFormat(getActivity())) {
            mTimePicker.setIs24HourView(true);
        } else {
            mTimePicker.setIs24HourView(false);
        }

        Date date = (Date) getArguments().getSerializable(ARG_DATE);

        Util.fillTimePicker(mTimePicker, date);

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle("")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TimePickerFragment.this.onPositiveButtonClick();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }

    private void onPositiveButtonClick() {
        int hour = Util.getHour(mTimePicker);
        int minute = Util.getMinute(mTimePicker);

        // Only hour and minute come from the picker; year, month and day are constants. For
        // example, picking 14:30 yields a Date at 14:30 on that fixed day in the default time
        // zone, so receivers should use only its time-of-day part.
        Calendar calendar = new GregorianCalendar(1970,1,1, hour, minute);

        Date date = calendar.getTime();

        sendResult(Activity.RESULT_OK, date);
    }
}
