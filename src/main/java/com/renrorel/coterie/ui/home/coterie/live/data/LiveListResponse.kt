package com.renrorel.coterie.ui.home.coterie.live.data

/** The lives of a space: the public ones, the private ones (admins only), and whether one can be created. */
class LiveListResponse(
    val publicList: List<Public> = listOf(),
    val privateList: List<Public>? = null,
    val canCreate: Boolean = false,
    val hasPrivateTab: Boolean = false
) {
    fun getPrimaryList() = publicList

    fun getSecondaryList() = privateList
}
