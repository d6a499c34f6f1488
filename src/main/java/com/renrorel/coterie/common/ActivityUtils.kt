package com.renrorel.coterie.common

/** A screen in a navigation host that may take the back press itself. */
interface ActivityUtils {

    /** True when the back press was handled here and the host must not go back. */
    fun handlesBackPress(): Boolean = false
}
