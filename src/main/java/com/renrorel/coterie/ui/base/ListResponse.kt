/*
 * Paged list response made of the inherited meta block plus a "data" array of T.
 */
package com.renrorel.coterie.ui.base

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class ListResponse<T> : BaseResponse() {

//    {
//        "meta": {
//            "total": 3,
//            "page": 1,
//            "limit": 8
//        },
//        "data": [
//
//    ]
//    }
    @SerializedName("data")
    private val dataJson: MutableList<T>? = ArrayList()

    /**
     * Returns a new empty list each time "data" is null, so items added to that list are lost.
     */
    val data: MutableList<T>
        get() = dataJson ?: ArrayList()
}
