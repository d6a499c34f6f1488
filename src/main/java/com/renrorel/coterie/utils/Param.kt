package com.renrorel.coterie.utils

/** Extra names the login, profile and space screens hand on to each other. */
object Param {
    const val IDENTIFIER = IntentKeys.IDENTIFIER
    const val EXTRA_ID = "extraId"
    const val PARTITION = IntentKeys.partitionKey
    const val TYPE = "type"
    const val CODE = "code"
    const val PHONE = "phone"
    const val COUNTRY_CODE = "countryCode"
    const val VERIFY_CODE = "verifyCode"
    const val PASSWD = "password"
    const val CROP_MODE = "cropMode"

    /** The cropped picture goes back under the key its callers read. */
    const val FILE_PATH = IntentKeys.filePathKey
    const val PIC_NAME = FILE_PATH

    fun attachmentKey(): String = "attachment"
}
