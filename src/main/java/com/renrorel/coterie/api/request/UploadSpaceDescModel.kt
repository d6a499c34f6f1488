package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** A space's description: its HTML [content] and the attachments it shows. */
@Keep
class UploadSpaceDescModel(val identifier: String, val content: String, val attachments: Any?)
