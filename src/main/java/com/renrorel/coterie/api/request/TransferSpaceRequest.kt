package com.renrorel.coterie.api.request

import com.renrorel.coterie.ui.base.BaseAppRequest

/** Hands a space over to another member ("member_id"). */
class TransferSpaceRequest(val identifier: String) : BaseAppRequest("v2/spaces/$identifier/transfer")
