package com.renrorel.coterie.widget.pickerview.listener;

import android.view.View;

/** Given a picker's custom layout once it is inflated, to wire its finish and cancel buttons. */
public interface CustomLayoutListener {
    void customLayout(View v);
}
