// Stand-in for the Azure runtime-permission helper (not served): checks the permissions with
// ContextCompat, asks for the missing ones with ActivityCompat.requestPermissions, and answers
// once: at once when all are granted, else when the activity resumes after the request.
package com.werb.azure

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class Azure(private val activity: Activity?) {

    private var permissions: Array<out String> = emptyArray()
    private var callback: ((Boolean) -> Unit)? = null

    fun permissions(vararg permissions: String): Azure {
        this.permissions = permissions
        return this
    }

    fun subscribe(callback: (granted: Boolean) -> Unit): Azure {
        this.callback = callback
        return this
    }

    fun request() {
        val activity = activity ?: return
        val missing = permissions.distinct().filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            callback?.invoke(true)
            return
        }
        if (activity is LifecycleOwner) {
            // The system's permission dialog pauses the activity; its answer shows on resume.
            activity.lifecycle.addObserver(object : LifecycleEventObserver {
                private var paused = false
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    when (event) {
                        Lifecycle.Event.ON_PAUSE -> paused = true
                        Lifecycle.Event.ON_RESUME -> if (paused) {
                            source.lifecycle.removeObserver(this)
                            callback?.invoke(granted(activity))
                        }
                        Lifecycle.Event.ON_DESTROY -> source.lifecycle.removeObserver(this)
                        else -> {}
                    }
                }
            })
        }
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
    }

    private fun granted(activity: Activity) = permissions.all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    private companion object {
        const val REQUEST_CODE = 0x2a2e
    }
}
