package com.renrorel.coterie.widget.pickerview.listener;

import android.view.View;

/** Told the option indexes an {@link com.renrorel.coterie.widget.pickerview.view.OptionsPickerView} returns. */
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
