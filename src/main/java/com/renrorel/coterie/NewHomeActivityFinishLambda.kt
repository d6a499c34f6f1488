/*
 * No-argument function object that finishes the activity it was built with.
 */
package com.renrorel.coterie

import android.app.Activity

class NewHomeActivityFinishLambda(private val activity: Activity) : kotlin.jvm.functions.Function0<Unit> {

    override operator fun invoke() {
        activity.finish()
    }
}
