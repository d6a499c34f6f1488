package com.renrorel.coterie.ui.base

import androidx.annotation.Keep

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
    private val data: List<T>? = ArrayList()

    /**
     * Never returns null. Missing data yields a new empty list.
     */
    fun getData(): List<T> {
        return data ?: ArrayList()
    }
}
