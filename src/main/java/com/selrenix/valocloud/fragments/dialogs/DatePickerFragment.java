/*
 * Shows a DatePicker inside an AlertDialog and, on OK, reports the picked day to the fragment that
 * opened it. newInstance stores the starting Date in the arguments and onCreateDialog fills the
 * picker from them. The OK listener builds a Date from the picker and passes it to sendResult.
 * Cancel sends no result.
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
import android.widget.DatePicker;

import com.selrenix.valocloud.utils.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Picks a day and hands it to the target fragment through onActivityResult under EXTRA_DATE,
 * as TimePickerFragment does for the time of day.
 */
public class DatePickerFragment extends DialogFragment {
    /**
     * The target reads the returned Date under this key; ARG_DATE is used only for this class's
     * own argument Bundle.
     */
    public static final String EXTRA_DATE = "extra.intent.result.date";
    private static final String ARG_DATE = "date";

    /**
     * A new picker is created in each onCreateDialog; the OK listener reads this field, so it must
     * be the view set on the dialog.
     */
    private DatePicker mDatePicker;

    /**
     * The Date goes into the arguments rather than a field because the framework keeps fragment
     * arguments when it re-creates the fragment.
     */
    public static DatePickerFragment newInstance(Date date) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_DATE, date);
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no target fragment set, the result is dropped. Otherwise the target's onActivityResult
     * is called directly with its request code, without going through an activity.
     */
    private void sendResult(int resultCode, Date date) {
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
        mDatePicker = new DatePicker(getActivity());
        Util.fillDatePicker(mDatePicker, (Date) getArguments().getSerializable(ARG_DATE));

        return new AlertDialog.Builder(getActivity())
                .setView(mDatePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the day carries meaning; the time of day comes from TimePickerFragment.
                        Calendar calendar = new GregorianCalendar(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
                        // The Date is midnight, local time, of the picked day. DatePicker and
                        // Calendar both count months from 0, so month 0 is January in both.
                        sendResult(Activity.RESULT_OK, calendar.getTime());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
