/*
 * Shared callback that accepts a community detail response and does nothing with it.
 */
package com.renrorel.coterie

import com.renrorel.coterie.api.response.CoterieDetailResponse

object SessionEventIgnoreLambda : Function1<CoterieDetailResponse, kotlin.Unit> {
    override operator fun invoke(it: CoterieDetailResponse) {
    }
}
