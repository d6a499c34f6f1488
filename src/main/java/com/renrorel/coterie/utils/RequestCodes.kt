package com.renrorel.coterie.utils

/**
 * code19Alt has the same value as code19, and code53Alt the same as code53, so results for either
 * pair arrive with one code.
 */
object RequestCodes {
    /** The verification-code countdown tick (CountDownHandler); MSG_COUNT_DOWN is the same. */
    const val COUNT_DOWN = 1
    const val MSG_COUNT_DOWN = COUNT_DOWN
    val code16 = 16
    val code17 = 17
    val code18 = 18
    val code19 = 19
    val code19Alt = 19
    val code20 = 20
    val code21 = 21
    val code22 = 22
    val code23 = 23
    val code24 = 24
    val code25 = 25
    /**
     * Values run in blocks of 16–25, 32–41, 48–57 and 64–72.
     */
    private const val code32 = 32
    val code33 = 33
    val code34 = 34
    private const val code35 = 35
    private const val code53Alt = 53
    private const val code36 = 36
    val code37 = 37
    val code38 = 38
    val code39 = 39
    private const val code40 = 40
    val code41 = 41
    private const val code48 = 48
    val code49 = 49
    val code50 = 50
    val code51 = 51
    val code52 = 52
    val code53 = 53
    val code54 = 54
    /** The punch editor's result (OpenCheckInEditor launches it under code54 too). */
    val punchEditor = code54
    val code55 = 55
    val code56 = 56
    val code57 = 57
    val code64 = 64
    val code65 = 65
    val code66 = 66
    val code67 = 67
    val code68 = 68
    val code69 = 69
    val code70 = 70
    val code71 = 71
    val code72 = 72
    /** AtUserActivity's result: the members picked to mention. */
    const val atUser = 73

    // The login and account screens (ui/login). A screen that passes RESULT_OK on closes under
    // one code what its callers wait for under another name.
    const val CHANGE_PWD = 101
    const val FIND_PWD = 102
    const val ChooseCountryCode = 103
    const val ByPhoneNumber = 104
    const val ByWechat = 105
    const val REGISTER_ACTIVITY_REQUEST_CODE = ByPhoneNumber
    const val UPDATE_BIND_ACCOUNT_ACTIVITY_REQUEST_CODE = 106
    const val loginFlow = 107
    const val IMPROVE_INFO = 108
    fun getLoginWithPwdRequestCode() = ByPhoneNumber
    fun getModifyPwdRequestCode() = FIND_PWD
    fun loginRequestCode() = loginFlow

    // The editor's pickers and the screens it opens for a result.
    const val PICK_FILE = 301
    const val CAPTURE_IMAGE = 302
    const val audioRequestCode = 303
    const val linkRequestCode = 304
    const val parseHtmlRequestCode = 305
    const val voteRequestCode = 306
    /** OriginatePunchActivity, started from the editor's more grid. */
    const val originatePunch = 308
    /** The label settings open AddTopLabelActivity under this code. */
    fun addTopLabel() = code35

    /** The topic editor's result (launchEditor's default); the topic lists wait for it under these names. */
    const val publishTopic = 110
    const val publishCode = publishTopic
    const val publishRequestCode = publishTopic
    const val createTopicCode = publishTopic
    const val CreateTopic = publishTopic
    fun getEditorRequestCode() = publishTopic

    /** Choosing an avatar: picked from the gallery, taken with the camera, then cropped. */
    val PICK_IMAGE = code18
    val TAKE_PHOTO = code21
    val CROP_IMAGE = code22
    const val SELECT_LABEL = 307

    /** AtUserActivity's modes: CODE_AT_ALL also offers "@all". */
    const val CODE_AT_DEFAULT = 0
    const val CODE_AT_ALL = 1

    /** My grades opened from the settings list, which refreshes once it closes. */
    const val PUNCH_MY_RESULT = 301

    /** The results the space home (CoterieFragment) waits for. */
    /** Picking members (UserSelectActivity); its answer carries the picked users. */
    const val USER_SELECT = 110

    /** The avatar screen's picker, camera and crop results. */
    const val pickImage = 111
    const val takePhoto = 112
    const val cropImage = 113

    object Codes {
        const val REFRESH_FEED = 201
        const val TO_ANSWER_RESULT = 202
        const val TO_DO_AUTH_LIST = 203
        const val CREATE_LIVE_TALK = 204
        const val CREATE_LIVE_VIDEO = 205
        /** The editor's content restored elsewhere; showConfirm false in the answer closes the editor. */
        fun restoreRequestCode() = 206
    }
}
