package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import androidx.fragment.app.FragmentManager
import com.renrorel.coterie.NoPermissionMsg
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.utils.ToastUtils
import org.greenrobot.eventbus.EventBus

/** Whether the member holds the permission [name]; [message_detail] tells why not. */
@Keep
class GetPermissionByNameResponse : BaseResponse() {
    var name: String? = null
    var is_authorized: Boolean = false
    var message: String? = null
    var message_detail: NoPermission? = null
    /** The member's role where the permission was checked (the area, for an area). */
    var current_member_role: UserRole? = null

    fun hasAuthorized(permission: String) = is_authorized && (name == null || name == permission)

    /** Tells the member why the action is refused: the app's no-permission prompt, or the message. */
    fun showNoPermissionDialog(manager: FragmentManager) {
        val detail = message_detail
        if (detail != null) com.renrorel.coterie.AppEvents.post(NoPermissionMsg(detail))
        else message?.let { ToastUtils.show(it) }
    }
}
