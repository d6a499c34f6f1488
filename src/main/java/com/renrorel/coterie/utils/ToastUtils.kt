package com.renrorel.coterie.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.renrorel.coterie.extension.replaceIdentifier

/** Short messages for the user, shown by ToastHelper on the main thread. */
object ToastUtils {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun show(text: CharSequence?) {
        if (text.isNullOrEmpty()) return
        val message = text.toString()
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ToastHelper().apply { setText(message) }.show(null)
        } else {
            mainHandler.post { show(message) }
        }
    }

    /** The context is not needed: the toast goes to the top activity, or to the application. */
    @Suppress("UNUSED_PARAMETER")
    fun show(context: Context?, text: CharSequence?) = show(text)
}

fun Context?.show(text: CharSequence?, identifier: String? = null) =
    ToastUtils.show(if (identifier == null || text == null) text else replaceIdentifier(text.toString(), identifier))

fun show(text: CharSequence?) = ToastUtils.show(text)

fun show(context: Context?, text: CharSequence?) = ToastUtils.show(context, text)
