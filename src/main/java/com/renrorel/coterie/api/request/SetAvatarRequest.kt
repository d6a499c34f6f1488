package com.renrorel.coterie.api.request

import com.renrorel.coterie.ui.base.BaseAppRequest

/** Uploads the user's avatar. */
class SetAvatarRequest : BaseAppRequest("v2/user/avatar")
