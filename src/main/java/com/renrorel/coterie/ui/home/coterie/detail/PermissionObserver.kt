/*
 * Lifecycle Observer of permission-by-name responses whose onChanged takes any value, null
 * included, and does nothing.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import androidx.lifecycle.Observer
import com.renrorel.coterie.api.request.GetPermissionByNameResponse

internal object PermissionObserver : Observer<GetPermissionByNameResponse?> {
    override fun onChanged(response: GetPermissionByNameResponse?) {
    }

}
