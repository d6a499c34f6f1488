/*
 * Wraps a single Int, count, as navigation arguments, writing it to and reading it from a Bundle
 * under the key "count".
 */
package com.renrorel.coterie.ui.me

import android.os.Bundle

import androidx.navigation.NavArgs

import kotlin.jvm.JvmStatic

/**
 * ************************************************************
 *
 * @Desc 参数类
 ************************************************************
 */
data class MeFragmentArgs(val count: Int) : NavArgs {

    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putInt("count", this.count)
        return bundle
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MeFragmentArgs {
            bundle.classLoader = MeFragmentArgs::class.java.classLoader
            // The presence check matters because getInt returns 0 for a missing key, which could
            // not be told apart from a real count of 0.
            if (!bundle.containsKey("count")) {
                throw IllegalArgumentException("Required argument \"count\" is missing and does not have an android:defaultValue")
            }
            val count = bundle.getInt("count")
            return MeFragmentArgs(count)
        }
    }
}
