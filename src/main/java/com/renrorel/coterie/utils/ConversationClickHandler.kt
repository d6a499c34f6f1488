/*
 * Handles a tap on a conversation in a given coterie. It first fetches the chat member
 * asynchronously through TeamSessionManager. Only inside that callback does it decide between
 * opening ImChatActivity at once and going through PermissionViewModel's authorization request,
 * whose callback opens the same chat.
 */
package com.renrorel.coterie.utils

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.im.presentation.business.SessionListener
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.im.ImChatActivity

class ConversationClickHandler(private val activity: FragmentActivity) {

    fun onConversationClick(coterieId: String, con: ViewConversation) {
        TeamSessionManager.instance.fetchMemberModel(con.id, con.c2.accountId(), object :
            SessionListener {
            override fun dispatch(member: ChatMember?) {
                // Conversations that are not C2C skip the role check and always open. A null
                // member or an unknown coterie counts as non-admin, so such a private chat goes to
                // the permission request.
                val isC2C = con.type == NimTeamExt.TeamType.C2C.get()
                // A private chat opens directly only when an admin is on either side;
                // otherwise the create_private_chat permission is requested first.
                val isHasPermission =
                    (!isC2C || (CoterieStore.getCoterie(coterieId)?.me?.role == UserRole.admin ||
                            CoterieStore.getCoterie(coterieId)?.me?.role == UserRole.co_admin ||
                            member?.role() == UserRole.admin ||
                            member?.role() == UserRole.co_admin))

                if (isHasPermission) {
                    ImChatActivity.start(activity, con)
                } else {
                    // The view model is scoped to the activity, so handlers on the same activity
                    // share one PermissionViewModel instance. The second argument of
                    // requestAuthorization is passed as null.
                    ViewModelProvider(activity).get(PermissionViewModel::class.java)
                        .requestAuthorization(
                            coterieId, null,
                            Permissions.create_private_chat.name
                        ) {
                            ImChatActivity.start(activity, con)
                        }
                }
            }
        })
    }
}
