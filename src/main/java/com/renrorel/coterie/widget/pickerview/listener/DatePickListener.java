package com.renrorel.coterie.widget.pickerview.listener;

import android.view.View;

import java.util.Date;

/**
 * Told the date a {@link com.renrorel.coterie.widget.pickerview.view.TimePickerView} returns.
 * Written in Java, as the picker's listeners are, so that callers may take the view as nullable
 * or not.
 */
public interface DatePickListener {
    void onDateSelected(Date date, View v);
}
