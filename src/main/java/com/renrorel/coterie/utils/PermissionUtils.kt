/*
 * Checks a runtime permission against the application context; PermissionUtils2 applies this check
 * to the camera permission.
 */
package com.renrorel.coterie.utils

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.renrorel.coterie.MyApp

object PermissionUtils {
    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(MyApp.instance, permission) == PackageManager.PERMISSION_GRANTED
}

object PermissionUtils2 {
    object CameraPermission {
        fun isGranted(): Boolean = PermissionUtils.isGranted(Manifest.permission.CAMERA)
    }
}
