/*
 * Base for parsed responses that always exposes a non-null paging meta block.
 */
package com.renrorel.coterie.ui.base

import com.google.gson.annotations.SerializedName
import com.renrorel.coterie.model.Meta
import java.io.Serializable

open class BaseResponse : Serializable {

    /**
     * "meta": {
     *   "total": 3,
     *   "page": 1,
     *   "limit": 8
     * }
     * meta没有时取默认meta
     */
    @SerializedName("meta")
    private val metaJson: Meta? = Meta()

    /**
     * An explicit "meta": null makes metaJson null, so a fresh Meta is returned in that case.
     */
    val meta: Meta
        get() = metaJson ?: Meta()
}
