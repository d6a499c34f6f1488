package com.renrorel.coterie.utils.audio

import android.app.Application
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.ui.base.AppBaseActivity

/** The floating audio player follows the user from screen to screen. */
object FloatAudioUtils {

    /** Shows the player on the screen now on top, once the one it was on has gone. */
    @Suppress("UNUSED_PARAMETER")
    fun attachToActivity(application: Application) {
        (MyApp.instance.topActivity.get() as? AppBaseActivity)?.restoreFloatAudioView()
    }
}
