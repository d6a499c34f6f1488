package com.renrorel.coterie.api.request

import com.renrorel.coterie.ui.base.BaseAppRequest

/** Changes a space's settings; the screens add the fields that change. */
class UpdateSpaceRequest(val identifier: String) : BaseAppRequest("v2/spaces/$identifier")
