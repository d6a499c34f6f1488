// Stand-in for the debug log of the Aliyun push SDK's network layer (not served): android.util.Log.
package org.android.spdy

import android.util.Log

object spduLog {
    @JvmStatic
    fun Logd(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
