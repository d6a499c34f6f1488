package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.Toast
import com.renrorel.coterie.ui.base.BaseResponse

/** The reply to sharing a check-in note; [toast] announces experience gained, if any. */
@Keep
class ShareTopicNoteReponse : BaseResponse() {
    var toast: Toast? = null
}
