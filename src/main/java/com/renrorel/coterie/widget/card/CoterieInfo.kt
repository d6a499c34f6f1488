package com.renrorel.coterie.widget.card

import com.renrorel.coterie.api.response.CoterieColorResponse
import com.renrorel.coterie.api.response.CoterieDetailResponse

/**
 * A space's detail with the theme colours it may pick from, shown by SpaceSettingsHolder.
 */
class CoterieInfo(val coterieDetailResponse: CoterieDetailResponse, val colorResponse: CoterieColorResponse)
