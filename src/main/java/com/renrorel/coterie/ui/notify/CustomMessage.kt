/*
 * Holds the fields of one custom message as plain properties. @Keep stops code shrinking from
 * removing or renaming them.
 */
package com.renrorel.coterie.ui.notify

import androidx.annotation.Keep

@Keep
class CustomMessage {
    var imgHigh: Int = 0
    var imgWidth: Int = 0
    var sendStatus: Int = 0
        /**
         * Only imgHigh, imgWidth and read can be set from outside this class. Every other property
         * has a private setter.
         */
        private set
    var status: Int = 0
        private set
    var read: Boolean = false
    var jumpType: Int = 0
        private set
    var circleId: Int? = null
        private set
    var createTime: Int = 0
        private set
    var updateTime: Long = 0
        private set
    var content: String? = null
        private set
    var id: String? = null
        private set
    var imgUrl: String? = null
        private set
    var jumpUrl: String? = null
        private set
    var memberId: String? = null
        private set
    var memberName: String? = null
        private set
    var msgType: Int = 0
        private set
    var partition: String? = null
        private set
    var title: String? = null
        private set
}
