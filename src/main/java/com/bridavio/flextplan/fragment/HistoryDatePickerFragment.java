/*
 * Shows a DatePickerDialog opened at today's date. It reports the picked day to a listener given
 * at creation, together with the flag it was created with.
 */
package com.bridavio.flextplan.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker for one end of the purchase history range, starting at today. The chosen date goes
 * to the listener together with the end it was asked for.
 */
public class HistoryDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DateSelectedListener {
        void onDateSelected(boolean requesterRangeFrom, Date date);
    }

    /**
     * Passed back unchanged with every date, so one listener can serve both ends of the range.
     */
    private boolean requesterRangeFrom;
    // Not parcelable, so it is kept only as long as this instance.
    private DateSelectedListener listener;

    /**
     * The fields are set directly rather than through arguments. A fragment the system recreates
     * therefore has requesterRangeFrom false and no listener, and onDateSet then reports nothing.
     */
    public static HistoryDatePickerFragment newInstance(boolean from, DateSelectedListener listener) {
        HistoryDatePickerFragment fragment = new HistoryDatePickerFragment();
        fragment.requesterRangeFrom = from;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are set, so the resulting Date keeps the current time of day.
        // The month is zero-based as the picker gives it, e.g. 0 for January.
        calendar.set(year, month, dayOfMonth);
        if (listener != null) listener.onDateSelected(requesterRangeFrom, calendar.getTime());
    }
}
