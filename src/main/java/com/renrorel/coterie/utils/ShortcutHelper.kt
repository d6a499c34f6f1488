package com.renrorel.coterie.utils

import android.app.Activity
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.renrorel.coterie.R
import com.renrorel.coterie.SplashActivity
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.store.AccountStore

/** A launcher shortcut that opens a space: the app starts with the space's identifier. */
object ShortcutHelper {

    fun createShortcut(space: Coterie, activity: Activity) {
        val intent = Intent(activity, SplashActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra(IntentKeys.identifier, space.identifier)
        val info = ShortcutInfoCompat.Builder(activity, space.identifier)
            .setShortLabel(space.name ?: space.identifier)
            .setIcon(IconCompat.createWithResource(activity, R.mipmap.icon_new))
            .setIntent(intent)
            .build()
        if (ShortcutManagerCompat.requestPinShortcut(activity, info, null)) AccountStore.isShortcut = true
    }

    /** Before Android 8 the compat library sends the launcher's install broadcast. */
    fun installShortcut(space: Coterie, activity: Activity) = createShortcut(space, activity)
}
