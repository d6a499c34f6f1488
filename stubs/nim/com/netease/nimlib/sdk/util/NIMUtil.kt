// Stand-in for the NetEase NIM SDK (not served): process helper.
package com.netease.nimlib.sdk.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

object NIMUtil {

    /** True in the app's main process, whose name is the package name. */
    @JvmStatic
    fun isMainProcess(context: Context): Boolean = processName(context) == context.packageName

    private fun processName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= 28) return Application.getProcessName()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return manager?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }
}
