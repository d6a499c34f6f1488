// Stand-in for Tencent MMKV (served, but its storage is a native library built for Android devices
// only): the default store kept in a SharedPreferences file.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun clearAll() {
        prefs.edit().clear().commit()
    }

    companion object {
        private var context: Context? = null

        /** Returns the root folder of the stores, as MMKV does. */
        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        fun defaultMMKV(): MMKV = MMKV(context!!.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
    }
}
