package com.renrorel.coterie

import com.renrorel.coterie.api.request.NoPermission
import com.renrorel.coterie.model.SignInBean
import com.renrorel.coterie.model.SignInModel
import com.renrorel.coterie.model.Toast

/** The messages AppEvents queues and shows one after another, each with its dialog level. */
sealed class DialogMessage(val dialogLevel: DialogLevel)

/** Exp and coins earned in a space; hasStatusBar places the banner under the status bar. */
class ExpToastMsg(val identifier: String, val toast: Toast?, val hasStatusBar: Boolean) : DialogMessage(DialogLevel.second)

/** Exp and coins of a sign-in reward beyond the daily one. */
class ExtraExpMsg(val identifier: String, val bean: SignInBean, val toast: Toast?) : DialogMessage(DialogLevel.second)

class LevelUpMsg(val level: Int, val reachLevelFlag: Boolean, val reachLevelExp: Int, val reachLevelCoins: Int) :
    DialogMessage(DialogLevel.first)

/** The day's sign-in of the member memberId in a space. */
class SignInMsg(val identifier: String, val memberId: String, val signIn: SignInModel) : DialogMessage(DialogLevel.first)

/** A praise from the space (reputation notice). */
class PraiseMsg(val identifier: String, val code: String, val img: String, val title: String, val desc: String,
                val buttonText: String, val blackText: String) : DialogMessage(DialogLevel.first)

/** Why the user may not see or do something: the server's detail (an object or a plain text). */
class NoPermissionMsg(val title: String?, val content: String?) : DialogMessage(DialogLevel.first) {
    constructor(permission: NoPermission) : this(permission.title, permission.content)
    constructor(message: String) : this(null, message)
}
