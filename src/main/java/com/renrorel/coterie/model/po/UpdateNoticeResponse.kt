package com.renrorel.coterie.model.po

import com.renrorel.coterie.model.vo.UpdateNotice
import java.io.Serializable

/** The new-version check: an app update and a notice, each may be absent. */
class UpdateNoticeResponse(val update: UpdateNotice? = null, val notice: UpdateNotice? = null) : Serializable
