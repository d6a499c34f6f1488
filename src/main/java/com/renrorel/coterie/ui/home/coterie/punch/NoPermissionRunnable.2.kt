package com.renrorel.coterie.ui.home.coterie.punch

import com.renrorel.coterie.AppEvents
import com.renrorel.coterie.NoPermissionMsg
import com.renrorel.coterie.api.request.NoPermission

/**
 * Carries the permission payload so it can be posted later on the main handler.
 */
internal class NoPermissionRunnable(private val permission: NoPermission) : Runnable {
    override fun run() {
        AppEvents.post(NoPermissionMsg(permission))
    }
}
