package com.renrorel.coterie.widget.pickerview.listener;

/** Told each change of an options picker's wheels while it scrolls. */
public interface SelectionListener {
    void onOptionsSelected(int options1, int options2, int options3);
}
