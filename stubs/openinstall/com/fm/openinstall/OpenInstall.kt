// Stand-in for the OpenInstall SDK (not served): install attribution with nothing remote. A
// wake-up is an intent whose data Uri carries the wake-up's JSON in its "data" query parameter
// (and optionally a "channel"); its AppData goes to the listener at once.
package com.fm.openinstall

import android.content.Context
import android.content.Intent
import com.fm.openinstall.listener.AppWakeUpAdapter
import com.fm.openinstall.model.AppData

object OpenInstall {
    private const val PARAM_DATA = "data"
    private const val PARAM_CHANNEL = "channel"

    /** Nothing to set up: no install is reported anywhere. */
    @JvmStatic
    fun init(context: Context) {}

    /** True when [intent] is a wake-up, which [listener] then gets. */
    @JvmStatic
    fun getWakeUp(intent: Intent?, listener: AppWakeUpAdapter?): Boolean {
        val uri = intent?.data ?: return false
        if (uri.isOpaque) return false
        val data = uri.getQueryParameter(PARAM_DATA) ?: return false
        listener?.onWakeUp(AppData(uri.getQueryParameter(PARAM_CHANNEL).orEmpty(), data))
        return true
    }
}
