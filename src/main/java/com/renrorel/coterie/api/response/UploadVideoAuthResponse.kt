package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse

/** Where and with what to upload a video: [uploadAddress] and [uploadAuth] are Base64 JSON. */
@Keep
class UploadVideoAuthResponse : BaseResponse() {
    var videoId: String? = null
    var uploadAddress: String? = null
    var uploadAuth: String? = null
}
