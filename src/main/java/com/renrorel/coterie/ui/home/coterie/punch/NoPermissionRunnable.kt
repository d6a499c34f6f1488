/*
 * Posts a NoPermissionMsg wrapping the given NoPermission to the app event bus when run; the
 * secondary constructor builds one with its content set to the text.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import com.renrorel.coterie.AppEvents as EventBus
import com.renrorel.coterie.NoPermissionMsg
import com.renrorel.coterie.api.request.NoPermission

class NoPermissionRunnable(private val permission: NoPermission) : Runnable {

  /** A server detail that came as plain text. */
  constructor(detail: String) : this(NoPermission().apply { content = detail })

  override fun run() {
    EventBus.post(NoPermissionMsg(permission))
  }
}
