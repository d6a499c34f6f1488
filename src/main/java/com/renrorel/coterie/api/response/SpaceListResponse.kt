/*
 * A reply holding spaces as Coterie entries, set through the constructor or later.
 */
package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.ui.base.BaseResponse

@Keep
class SpaceListResponse(var spaces: List<Coterie> = ArrayList()) : BaseResponse()
