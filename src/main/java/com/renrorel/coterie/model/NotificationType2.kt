/*
 * Fixed Int codes for push kinds; GroupPushInfo.type defaults to notice, which is 0.
 */
package com.renrorel.coterie.model

/** Push setting kinds of GroupPushInfo.type. */
object NotificationType2 {
    const val notice = 0
    const val mention = 1
    const val reply = 2
    const val like = 3

    /**
     * These functions return the same codes as the constants.
     */
    fun notice() = notice
    fun mention() = mention
    fun reply() = reply
    fun like() = like
}
