/*
 * Passes a non-null receiver string to show, with okText as the identifier, and a null receiver
 * does nothing.
 */
package com.renrorel.coterie.extension

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.utils.show

fun String?.showToast(okText: String? = null) {
    this?.apply {
        MyApp.instance.show(this, identifier = okText)
    }
}
