package com.renrorel.coterie.utils

import com.renrorel.coterie.store.AccountStore
import java.util.UUID

/** The id of this installation, for devices that give no usable serial number. */
object DeviceIdUtils {

    fun initDeviceId() {
        AccountStore.newUuidDeviceId = UUID.randomUUID().toString()
    }
}
