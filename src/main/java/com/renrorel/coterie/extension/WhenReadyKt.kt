package com.renrorel.coterie.extension

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.doOnLayout

/** Runs [block] with the view once it is laid out: at once when it already is, else after its layout. */
fun <T : View> T.whenReady(block: (T) -> Unit) {
    if (ViewCompat.isLaidOut(this)) block(this) else doOnLayout { block(this) }
}
