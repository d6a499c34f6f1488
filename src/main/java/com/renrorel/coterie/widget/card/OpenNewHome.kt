/*
 * Failure path given by PermissionCheck to the activity fetch. It opens the new home screen for
 * the permission's space, marked as from a deeplink, then runs the follow-up callback.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.NewHomeActivity

internal class OpenNewHome(private val permission: PermissionCheck) : () -> Unit {
    fun openNewHome() {
        NewHomeActivity
            .start(
                permission.handler.context as Activity,
                permission.space,
                isFromDeepLink = true
            )
        permission.afterDeeplinkGoDo?.invoke()
    }

    override fun invoke() = openNewHome()
}
