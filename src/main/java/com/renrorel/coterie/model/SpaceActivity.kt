package com.renrorel.coterie.model

import com.renrorel.coterie.widget.punch.PunchCheckView
import java.io.Serializable

/** A punch (check-in) activity of a space. */
class SpaceActivity : Serializable {
    var id: String = ""
    var coterieId: String = ""
    var title: String? = null
    var description: String? = null
    var cover: String? = null
    var content: String? = null
    var count: Int = 0
    var viewCount: Int = 0
    var isPinned: Boolean = false
    var isHot: Boolean = false
    var isDeleted: Boolean = false
    var subject: Subject? = null
    var partition: Partition? = null
    var partitionId: String? = null
    var tagId: String? = null
    var textCount: Int = 0
    var imageCount: Int = 0
    var audioCount: Int = 0
    var videoCount: Int = 0
    var recordCount: Int = 0
    var userCount: Int = 0
    var punchUserCount: Int = 0
    var punchStatus: Int = 0
    var status: Int = 1
    var isRestricted: Boolean = false
    var isParticipant: Boolean = false
    var isInPunchTime: Boolean = true
    /** "yyyy-MM-dd HH:mm:ss" of the day shown; past days are filled in ("time travel"). */
    var date: String? = null
    var checkType: PunchCheckView.CheckType? = null
    var punchSetting: Any? = null
    var punchRecord: Any? = null
    @Transient
    var isSelected: Boolean = false
    /** Shown in the preview of a space not yet joined. */
    @Transient
    var fromPreview: Boolean = false

    val area: String? get() = partitionId
    val isFinished: Boolean get() = status == 0
    val isOngoing: Boolean get() = status == 1

    fun areaId(): String? = partitionId
    fun isPunchTime(): Boolean = isInPunchTime
    fun dateTime(): String? = date
    /** 0 when no particular day is set. */
    fun dateType(): Int = if (date.isNullOrEmpty()) 0 else 1
    fun timeTravelDate(): String? = date?.take(10)
    fun isEnded(): Boolean = isFinished
    /** Outside its punch time an activity has not started yet. */
    fun isStarted(): Boolean = isInPunchTime
    /** An ended activity can still take a punch for a past day (a set date). */
    fun canMakeUp(): Boolean = !date.isNullOrEmpty()
    /** The number of files a post in the activity must carry. */
    var fileCount: Int = 0
    fun fileRequirement(): Int = fileCount
    /** Opened from the punch note editor. */
    @Transient
    var fromNote: Boolean = false
}
