// Stand-in for the OpenInstall SDK (not served): the receiver of a wake-up.
package com.fm.openinstall.listener

import com.fm.openinstall.model.AppData

abstract class AppWakeUpAdapter {
    abstract fun onWakeUp(data: AppData?)
}
