package com.renrorel.coterie.api.request

import com.renrorel.coterie.ui.base.BaseAppRequest

/** Changes the member's own name or avatar in a space. */
class UpdateSpaceMeRequest(val identifier: String) : BaseAppRequest("v2/spaces/$identifier/me")
