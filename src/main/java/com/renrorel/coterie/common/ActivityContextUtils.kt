package com.renrorel.coterie.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View

/** Finds the activity behind a view's context, and binds one click to a pair of views. */
object ActivityContextUtils {

    /** Unwraps the view's context (e.g. a ContextThemeWrapper); null when no activity is behind it. */
    fun findActivity(view: View): Activity? {
        var context: Context? = view.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

    /** The same listener on both views, e.g. a "see all" label and the area around it. */
    fun bindClick(view: View, other: View, listener: View.OnClickListener) {
        view.setOnClickListener(listener)
        other.setOnClickListener(listener)
    }
}
