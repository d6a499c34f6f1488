/*
 * Pairs each attachment kind with its type string; NewNotifyHelper.getAttachmentInfo keeps only
 * image.
 */
package com.renrorel.coterie.model

/** NotifyAttachmentInfo.type values. */
enum class NotifyAttachmentInfoType(val value: String) {
    image("image"), video("video"), audio("audio"), file("file")
}
