package com.renrorel.coterie.model

import java.io.Serializable

/** Play urls of a video; they stay valid for [timeOut] seconds. */
class PlayAddressResponse(val timeOut: Long = 0, val playInfoList: PlayInfoList? = null) : Serializable

class PlayInfoList(val play_info: List<PlayInfo>? = null) : Serializable

class PlayInfo(val play_url: String? = null) : Serializable

/** The hint shown in the video link dialog. */
class ParseVideoTip(val tip: String? = null) : Serializable
