package com.renrorel.coterie.utils

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import com.renrorel.coterie.R

/** The dark mode settings: the value AppCompat takes and the option's title. */
enum class ThemeMode(val intValue: Int, @StringRes val stringValueId: Int) {
    MODE_FOLLOW_SYSTEM(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, R.string.dark_mode_follow_system),
    MODE_ALWAYS_ON(AppCompatDelegate.MODE_NIGHT_YES, R.string.dark_mode_always_on),
    MODE_ALWAYS_OFF(AppCompatDelegate.MODE_NIGHT_NO, R.string.dark_mode_always_off);

    companion object {
        fun of(intValue: Int): ThemeMode = values().firstOrNull { it.intValue == intValue } ?: MODE_FOLLOW_SYSTEM
    }
}

/** The chosen dark mode, kept in the preferences; [save] stores it and applies it to the app. */
class ThemeManager private constructor(private val context: Context) {

    var mode: ThemeMode = ThemeMode.of(LogUtils.getPreference(context, KEY, ThemeMode.MODE_FOLLOW_SYSTEM.intValue))

    fun save() {
        LogUtils.putPreference(context, KEY, mode.intValue)
        AppCompatDelegate.setDefaultNightMode(mode.intValue)
    }

    companion object {
        private const val KEY = "theme_mode"

        @Volatile
        private var instance: ThemeManager? = null

        /** The app's one manager: a mode set on it is the one [save] stores. */
        fun of(context: Context): ThemeManager =
            instance ?: synchronized(this) { instance ?: ThemeManager(context.applicationContext).also { instance = it } }
    }
}
