package com.renrorel.coterie.common.permission

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * Holds the one floating view of the app (an AVCallFloatView) and shows it over the content of
 * the activity on top. The view moves with the top activity: show(activity) re-attaches it.
 * applyOrShowFloatWindow instead puts it in a window of its own over every screen, which needs
 * the overlay permission.
 */
class FloatWindowManager private constructor() {

    lateinit var view: AVCallFloatView
        private set

    /** True from show(..) until dismiss(), also while hidden. */
    var isWindowShowing = false
        private set

    private var activity: Activity? = null
    private val pending = ArrayList<() -> Unit>()
    private var overlay: WindowManager? = null
    private var onDenied: (() -> Unit)? = null

    /** Shows the view that create() returns over the activity's content. */
    fun show(activity: Activity, create: () -> AVCallFloatView) {
        detach()
        view = create()
        this.activity = activity
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        content.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM))
        isWindowShowing = true
        view.post { pending.forEach { it() }; pending.clear() }
    }

    /**
     * Shows the view that create() returns in an overlay window, outside any activity, and
     * answers true. Without the overlay permission it asks for it (the system settings screen) and
     * answers false: the window shows once the user comes back with the permission given, and
     * the block of requestPermission runs if it was refused.
     */
    fun applyOrShowFloatWindow(context: Context, create: () -> AVCallFloatView): Boolean {
        val app = context.applicationContext as Application
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(app)) {
            onDenied = null
            app.registerActivityLifecycleCallbacks(PermissionResult(app, create))
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.packageName))
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return false
        }
        dismiss()
        view = create()
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        val params = WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.END or Gravity.BOTTOM
        overlay = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        overlay?.addView(view, params)
        isWindowShowing = true
        view.post { pending.forEach { it() }; pending.clear() }
        return true
    }

    /** What runs when the overlay permission that applyOrShowFloatWindow asked for is refused. */
    fun requestPermission(onDenied: () -> Unit) {
        this.onDenied = onDenied
    }

    /** The first screen of the app resumed after the permission request tells its result. */
    private inner class PermissionResult(private val app: Application, private val create: () -> AVCallFloatView) :
        Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            app.unregisterActivityLifecycleCallbacks(this)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(app)) {
                applyOrShowFloatWindow(app, create)
            } else {
                onDenied?.invoke()
            }
            onDenied = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /** Runs block once the view shown last is laid out. */
    fun postShow(block: () -> Unit) {
        pending.add(block)
    }

    /** Shows the view again after hide(). */
    fun show() {
        if (isWindowShowing) view.visibility = android.view.View.VISIBLE
    }

    /** Hides the view and keeps it. */
    fun hide() {
        if (isWindowShowing) view.visibility = android.view.View.GONE
    }

    /** Removes the view and forgets a pending permission answer. */
    fun reset() {
        onDenied = null
        dismiss()
    }

    /** Removes the view. */
    fun dismiss() {
        detach()
        isWindowShowing = false
        activity = null
    }

    private fun detach() {
        if (!isWindowShowing) return
        overlay?.removeView(view) ?: (view.parent as? ViewGroup)?.removeView(view)
        overlay = null
    }

    companion object {
        private val instance = FloatWindowManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
