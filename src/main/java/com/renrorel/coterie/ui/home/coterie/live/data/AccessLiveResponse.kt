package com.renrorel.coterie.ui.home.coterie.live.data

import java.io.Serializable

/**
 * A live room as the server gives it to one member entering it (access, status and the tips of the
 * live chat group). classId and id name the same room; status, liveStatus and broadcastStatus are the
 * room's state (1 not started, 2 live, 3 ended, 4 paused, 5 closed) as the screens read it.
 */
class AccessLiveResponse : Serializable {
    var id: Int = 0
    var classId: Int = 0
    var title: String = ""
    var role: String = ""
    var userId: String = ""
    var status: Int = 0
    var liveStatus: Int = 0
    var broadcastStatus: Int = 0
    var liveType: Int = 0
    var count: Int = 0
    var viewerCount: Int = 0
    var startTime: Int = 0
    var endTime: Int = 0
    var cover: String = ""
    var coverUrl: String = ""
    var pushUrl: String = ""
    var playUrl: String = ""
    var userSig: String = ""
    var groupId: String = ""
    var chatRoomId: String = ""
    var boardRoomId: String = ""
    var fileStatus: Int = 0
    var transcodeFile: TranscodeFile? = null
    var isForbidden: Boolean = false

    /** The slides of the live, transcoded for the board. */
    class TranscodeFile : Serializable {
        var url: String? = null
        var title: String? = null
        var resolution: String? = null
        var pages: Int = 0
    }
}
