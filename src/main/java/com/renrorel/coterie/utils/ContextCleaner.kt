package com.renrorel.coterie.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Lets a closed screen go: the input method manager keeps the last focused view of a window,
 * and with it its activity, until another window takes focus.
 */
object ContextCleaner {

    fun clear(context: Context) {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        for (name in arrayOf("mCurRootView", "mServedView", "mNextServedView")) {
            try {
                val field = InputMethodManager::class.java.getDeclaredField(name)
                field.isAccessible = true
                val view = field.get(manager) as? View ?: continue
                val activity = view.context as? Activity ?: continue
                if (activity.isFinishing || activity.isDestroyed) field.set(manager, null)
            } catch (e: ReflectiveOperationException) {
                // the field is not there on this Android version
            } catch (e: RuntimeException) {
            }
        }
    }
}
