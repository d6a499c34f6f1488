package com.renrorel.coterie.model

import java.io.Serializable

/** The push settings of the viewer: interaction pushes and one row per space. */
class PushResponse : Serializable {
    var normalPush: NormalPush? = null
    var groups: ArrayList<GroupPushInfo>? = null
}

/** Interaction pushes; null counts as on. */
class NormalPush : Serializable {
    var reply: Boolean? = null
    var like: Boolean? = null
    var mentioned: Boolean? = null
}

/** A push setting row: a space's notice switch, or one interaction kind ([type], NotificationType2). */
class GroupPushInfo : Serializable {
    var coterieId: String? = null
    var name: String? = null
    var enabled: Boolean = false
    var type: Int = NotificationType2.notice
    var normalPush: NormalPush? = null
}
