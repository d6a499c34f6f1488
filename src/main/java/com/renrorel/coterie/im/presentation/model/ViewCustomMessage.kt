/*
 * Turns an IM message that is not ordinary chat content into a view model whose type tells the
 * chat list how to render it. Such messages include team notifications, time tags, mute and
 * removal events, and custom attachments (recall, shared topic, vote, live, course, goods, shared
 * group chat, VIP card). The secondary constructor reads the message kind and attachment once. It
 * sets type and the matching payload field, and seeds the message's local extension with read
 * state. copy and clone let callers duplicate an instance.
 */
package com.renrorel.coterie.im.presentation.model

import androidx.annotation.Keep
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.utils.LogUtils
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment
import com.netease.nimlib.sdk.msg.constant.NotificationType
import com.netease.nimlib.sdk.team.constant.TeamAllMuteModeEnum
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment

@Keep
class ViewCustomMessage : BaseViewMessage, Cloneable {
    /**
     * Starts as InviteMember and stays so unless the constructor picks another case. For example,
     * an UpdateTeam notification with no AllMute change leaves it at InviteMember.
     */
    var type = ViewNotificationType.InviteMember
    /**
     * id and nickName come from the notification's extension map (keys "id" and "nick"). For an
     * invite naming only the current user, they can instead come from that user's team member
     * record.
     */
    var id = ""
    var nickName = ""
    /**
     * Neither constructor sets this; it changes only by direct assignment or through copy.
     */
    var customNotice = ""

    var recallMessage: RecallMessage? = null            // 撤回消息
    var sharedTopic: SharedTopic? = null                // 分享的公共话题
    var vote: VoteMessage? = null                       // 投票
    var live: LiveMessage? = null                       // 直播
    var course: CourseMessage? = null
    var goods: GoodsMessage? = null
    var sharedPublicGroupChat: IMSharedChat? = null     // 分享的公共群聊
    var vipCard: VipCardMessage? = null                 // VIP card message

    var inChatView = false                              // 是否显示在聊天界面
    var isChecked = false                               // 是否被选中

    constructor() : super()

    /**
     * conversationType is stored as sessionType without checks. The attachment casts below expect
     * each message kind to carry the matching attachment class; a mismatch throws
     * ClassCastException.
     */
    constructor(msg: NimMessage, conversationType: String?) : super(){
        time = DateUtils.formatTime(msg.time)
        sessionId = msg.sessionId
        sessionType = conversationType
        timestamp = msg.time
        self = msg.isSelf
        message = msg.message
        // Only an absent extension is replaced, so read flags already stored on the message
        // survive rebuilding the view model. "read" takes this instance's current readcount,
        // because this constructor never assigns readcount from msg.
        message?.let {
            if (it.localExtension == null) {
                val map: HashMap<String, Any?> = HashMap<String, Any?>()
                map["hasRead"] = false
                map["read"] = readcount
                it.localExtension = map
            }
        }

        userId = msg.fromAccount
        spaceName = msg.spaceName
        msgId = msg.msgId
        success = msg.status
        // Notification kinds other than InviteMember, KickMember and UpdateTeam leave type, id and
        // nickName unchanged.
        if (msg.type == NimMessage.NimMessageType.Notification) {
            (msg.attachment as NotificationAttachment).also {
                if (it.type == NotificationType.InviteMember) {
                    type = ViewNotificationType.InviteMember
                    (it as MemberChangeAttachment).let { attachment ->
                        attachment.extension?.let { map ->
                            map["nick"]?.let { nickNameValue->
                                nickName = nickNameValue.toString()
                            }

                            map["id"]?.let { idValue->
                                id = idValue.toString()
                            }
                        }?.run { return }

                        // Reached only when the extension is absent or has no "id" key. When the
                        // extension exists and the "id" lookup yields a value, the let chain is
                        // non-null and the constructor returns just above. An extension with only
                        // "nick" therefore sets nickName and can still be overwritten here.
                        if(attachment.targets != null){
                            // The empty check stops an unset account from matching. The self
                            // member is used only when the invite names exactly one account and it
                            // is the current user, e.g. targets ["u1"] with imAccount "u1".
                            if(attachment.targets.size == 1 && AccountStore.imAccount.isNotEmpty()){
                                if(attachment.targets.get(0) == AccountStore.imAccount){
                                    // If the member lookup returns null, nickName and id keep any
                                    // extension values or stay empty.
                                    TeamSessionManager.instance.getSelfMember(msg.sessionId)?.let { teamMember->
                                        nickName = teamMember.nickName
                                        id = teamMember.id
                                    }
                                }
                            }
                        }
                    }
                } else if (it.type == NotificationType.KickMember) {
                    // Same extension reading as the invite case, but with no early return and no
                    // fallback to the current user's member record.
                    type = ViewNotificationType.KickMember
                    (it as MemberChangeAttachment).let { attachment ->
                        attachment.extension?.let { map ->
                            map["nick"]?.let { nickNameValue->
                                nickName = nickNameValue.toString()
                            }

                            map["id"]?.let { idValue->
                                id = idValue.toString()
                            }
                        }
                    }
                }else if(it.type == NotificationType.UpdateTeam){
                    (it as UpdateTeamAttachment).let { updateFields ->
                        updateFields.updatedFields.let { fields ->
                            if(fields.containsKey(TeamFieldEnum.AllMute)){
                                var value = fields.get(TeamFieldEnum.AllMute)
                                // Cancel maps to UnMuteTeam and every other mute mode to MuteTeam.
                                // A value that is not a TeamAllMuteModeEnum leaves type as it was.
                                if(value is TeamAllMuteModeEnum){
                                    type = if(value == TeamAllMuteModeEnum.Cancel)  ViewNotificationType.UnMuteTeam else ViewNotificationType.MuteTeam
                                }
                            }
                        }
                    }
                }
            }
        } else if (msg.type == NimMessage.NimMessageType.Time) {
            type = ViewNotificationType.TimeTag
            // The Time kind carries its display text in content, which replaces the formatted time
            // set at the start.
            time = msg.content
        } else if (msg.type == NimMessage.NimMessageType.Shutup) {
            type = ViewNotificationType.Shutup
        } else if (msg.type == NimMessage.NimMessageType.Kick) {
            type = ViewNotificationType.NotMember
        } else if(msg.type == NimMessage.NimMessageType.Custom){
            // The log line casts the attachment to IMCustomAttachment, so a custom attachment of
            // any other class throws here before the checks below run.
            LogUtils.e("msg.attachment type = ${(msg.attachment as IMCustomAttachment).type}")

            // 消息撤回
            if(msg.attachment is ImRecallMessage){
                (msg.attachment as ImRecallMessage).let { attachment ->
                    if(attachment.type.name == CustomMessageType.recall.name){
                        // Here and in each block below, type changes only when the attachment's
                        // type name equals the matching CustomMessageType name. The blocks are
                        // separate ifs rather than an else chain, so a later match overwrites
                        // type.
                        type = ViewNotificationType.RecallMessage
                        recallMessage = attachment.recall
                    }
                }
            }

            if(msg.attachment is ImSharedTopicMessage){
                LogUtils.e("viewCustomMessage : msg.attachment is ImSharedTopicMessage")
                (msg.attachment as ImSharedTopicMessage).let { attachment ->
                    if(attachment.type.name == CustomMessageType.sharedTopic.name){
                        type = ViewNotificationType.SharedTopic
                        sharedTopic = attachment.sharedTopic
                    }
                }
            }

            if(msg.attachment is ImVoteMessage){
                LogUtils.e("viewCustomMessage : msg.attachment is ImVoteMessage")
                (msg.attachment as ImVoteMessage).let { attachment ->
                    if(attachment.type.name == CustomMessageType.vote.name){
                        type = ViewNotificationType.vote
                        vote = attachment.vote
                    }
                }
            }
            if(msg.attachment is ImLiveMessage){
                LogUtils.e("viewCustomMessage : msg.attachment is ImLiveMessage")
                (msg.attachment as ImLiveMessage).let { attachment ->
                    if(attachment.type.name == CustomMessageType.live.name){
                        type = ViewNotificationType.live
                        live = attachment.live
                    }
                }
            }
            if(msg.attachment is ImCourseMessage){
                LogUtils.e("viewCustomMessage : msg.attachment is ImLiveMessage")
                (msg.attachment as ImCourseMessage).let { attachment ->
                    if(attachment.type.name == CustomMessageType.course.name){
                        type = ViewNotificationType.course
                        course = attachment.course
                    }
                }
            }
            if(msg.attachment is ImGoodsMessage){
                LogUtils.e("viewCustomMessage : msg.attachment is ImGoodsMessage")
                (msg.attachment as ImGoodsMessage).let { attachment ->
                    if(attachment.type.name == CustomMessageType.goods.name){
                        type = ViewNotificationType.goods
                        goods = attachment.goods
                    }
                }
            }
            if(msg.attachment is ImSharedChatMessage){
                LogUtils.e("viewCustomMessage : msg.attachment is ImSharedChatMessage")
                (msg.attachment as ImSharedChatMessage).let { attachment ->
                    if(attachment.type.name == CustomMessageType.sharedPublicGroupChat.name){
                        type = ViewNotificationType.sharedPublicGroupChat
                        sharedPublicGroupChat = attachment.sharedPublicGroupChat
                    }
                }
            }
            if(msg.attachment is ImVipCardMessage){
                LogUtils.e("viewCustomMessage : msg.attachment is ImVipCardMessage ： type.name = ${(msg.attachment as ImVipCardMessage).type.name}")
                (msg.attachment as ImVipCardMessage).let { attachment ->
                    if(attachment.type.name == CustomMessageType.vipCard.name){
                        type = ViewNotificationType.vipCard
                        vipCard = attachment.vipCard
                    }
                }
            }
        }
    }

    /**
     * Copies onto this instance after the base fields. Payload objects are assigned by reference,
     * so both instances share them. isChecked is not copied, so the target keeps its own selection
     * state.
     */
    fun copy(old: ViewCustomMessage) {
        super.copy(old)
        type = old.type
        id = old.id
        nickName = old.nickName
        customNotice = old.customNotice
        recallMessage = old.recallMessage
        sharedTopic = old.sharedTopic
        sharedPublicGroupChat = old.sharedPublicGroupChat
        vipCard = old.vipCard
        vote = old.vote
        live = old.live
        course = old.course
        goods = old.goods
        inChatView = old.inChatView
    }

    /**
     * Only narrows the return type, so callers get a ViewCustomMessage without casting.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): ViewCustomMessage {
        return super.clone() as ViewCustomMessage
    }

}
