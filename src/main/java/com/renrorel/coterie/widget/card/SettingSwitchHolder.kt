/*
 * Binds one SettingItemSwitch row, a title text and a SwitchCompat, and sends each user toggle to
 * whatever owns that setting. The bind method a clears the old listener and sets checked state. It
 * sets enabled state and tint from the coterie that CoterieStore holds under the injected
 * identifier, then installs a listener that picks its action by comparing the row title with
 * localized strings. Depending on the title, a toggle posts an EventBus event, calls a server
 * update through an activity-scoped view model and writes the result into the cached coterie, or
 * posts into IMSettingViewModel LiveData. The suppressSwitchEvents flag lets a failed request put
 * the switch back without running the listener again.
 */
package com.renrorel.coterie.widget.card

import android.app.AppOpsManager
import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.tintSwitch as setTint
import com.renrorel.coterie.model.SettingItemSwitch
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.AllowMultiEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.AllowShowInHomeEvent
import com.renrorel.coterie.ui.home.coterie.setting.AllowSettingEvent
import com.renrorel.coterie.ui.home.coterie.setting.PostMustSeleteEvent
import com.renrorel.coterie.ui.home.coterie.setting.UpdateSwitchStatusEvent
import com.renrorel.coterie.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.werb.library.inject.Inject
import com.werb.library.c_2

/**
 * The view's context must be an AppCompatActivity, because every lazy view model below casts to
 * it. Those view models are therefore scoped to the hosting activity and shared with anything else
 * that asks that activity for them.
 */
class SettingSwitchHolder(containerView: View) : c_2<SettingItemSwitch>(containerView) {


    /**
     * Lazy, so nothing is created until a toggle first needs this view model.
     */
    private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(containerView.context as AppCompatActivity)[CoterieOperationViewModel::class.java]
    }

    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(containerView.context as AppCompatActivity)[CoterieViewModel::class.java]
    }

    /**
     * Four rows post their checked state into LiveData fields of this view model, and observers of
     * those fields receive the value.
     */
    private val vm: IMSettingViewModel by lazy {
        ViewModelProviders.of(
            containerView.context as AppCompatActivity,
            IMSettingViewModel.Factory()
        )[IMSettingViewModel::class.java]
    }


    private val punchViewModel: PunchViewModel by lazy {
        ViewModelProvider(
            containerView.context as AppCompatActivity
        )[PunchViewModel::class.java]
    }

    /**
     * Key for every CoterieStore lookup and sent with every request; it must be injected before a
     * runs.
     */
    @Inject("identifier")
    var identifier: String = ""
    private val hostContext: Context = containerView.context
    /**
     * True only while the code itself flips the switch after a failed request, so the listener
     * ignores that change.
     */
    private var suppressSwitchEvents = false


    /**
     * Rebinds a possibly recycled row, so every listener, enabled flag and tint is set again on
     * each call rather than assumed from the last binding.
     */
    override fun a(data: SettingItemSwitch, payloads: List<Any>) {
        containerView.findViewById<EmojiAppCompatTextView>(ViewIds.titleText)
            .text = data.title
        // Removing the old listener first keeps the isChecked assignments below from firing the
        // previous row's action on a recycled view.
        containerView.findViewById<SwitchCompat>(ViewIds.switchTab).setOnCheckedChangeListener(null)
        // When the system blocks this app's notifications, the notification row is forced off and
        // disabled. It returns early, so it gets no tint, touch listener or change listener.
        if (!isNotificationAllowed() && data.title == getStringRes(hostContext, R.string.space_new_notify)) {
            containerView.findViewById<SwitchCompat>(ViewIds.switchTab).isChecked = false
            containerView.findViewById<SwitchCompat>(ViewIds.switchTab).isEnabled = false
            return
        } else {
            containerView.findViewById<SwitchCompat>(ViewIds.switchTab).isChecked = data.check
        }
        //选中的颜色
        val coterieColor: Int =
            CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()
                ?: getColorRes(R.color.color_00BCB8)
        // Both colors fall back to color_00BCB8 when the coterie, its space or its theme color is
        // missing; the disabled look uses the color("66") variant.
        val coterieColdColor: Int =
            CoterieStore.getCoterie(identifier)?.space?.theme_color?.color("66")
                ?: getColorRes(R.color.color_00BCB8)

        // A role on the cached coterie is what makes the switch interactive; with no role the run
        // branch below is taken instead.
        val role = CoterieStore.getCoterie(identifier)?.me?.role
        role?.let {
            // In a blocked space the touch listener returns true for every event, so the switch
            // can never toggle. The toast is shown only on ACTION_UP, giving one message per tap.
            if (CoterieStore.getCoterie(identifier)?.space?.blocked == true) {
                containerView.findViewById<SwitchCompat>(ViewIds.switchTab)
                    .setOnTouchListener { _, event ->
                        if (event.action == MotionEvent.ACTION_UP) {
                            ToastUtils.show(
                                hostContext, getStringRes(hostContext, R.string.try_after_unblocked)
                            )
                        }
                        true
                    }
            } else {
                // Cleared so a recycled view that was bound to a blocked space does not keep
                // swallowing touches.
                containerView.findViewById<SwitchCompat>(ViewIds.switchTab).setOnTouchListener(null)
            }
            containerView.findViewById<SwitchCompat>(ViewIds.switchTab)
                .setOnCheckedChangeListener(null)
            containerView.findViewById<SwitchCompat>(ViewIds.switchTab).isEnabled = data.isEnable
            // Enabled rows get the full theme color, disabled rows the variant.
            if (data.isEnable) {
                containerView.findViewById<SwitchCompat>(ViewIds.switchTab).setTint(coterieColor, false)
            } else {
                containerView.findViewById<SwitchCompat>(ViewIds.switchTab).setTint(coterieColdColor, false)
            }

            // Rows are told apart only by their displayed title. A title that matches no branch
            // does nothing, and any change to these strings changes which action runs.
            containerView.findViewById<SwitchCompat>(ViewIds.switchTab)
                //必须选择岗位
                .setOnCheckedChangeListener { _, isChecked ->
                    if (suppressSwitchEvents) return@setOnCheckedChangeListener
                    // Each branch resolves its string on every toggle; the first title that
                    // matches wins.
                    when (data.title) {
                        getStringRes(hostContext, R.string.label_set_must_choice) -> {
                            org.greenrobot.eventbus.EventBus.getDefault().post(PostMustSeleteEvent(isChecked))
                        }
                        //允许发布内容
                        getStringRes(hostContext, R.string.label_set_allow) -> {
                            org.greenrobot.eventbus.EventBus.getDefault().post(AllowSettingEvent(isChecked))
                        }
                        //允许访问72小时数据
                        getStringRes(hostContext, R.string.setting_allow_72_hour) -> {
                            // Besides posting the event, this row also changes its own background
                            // on every toggle.
                            containerView.setBackgroundResource(R.color.colorWindowBg)
                            org.greenrobot.eventbus.EventBus.getDefault().post(
                                UpdateSwitchStatusEvent(
                                    isChecked
                                )
                            )
                        }
                        //搜索空间
                        getStringRes(hostContext, R.string.search_space) -> {
                            updateSearch(isChecked)
                        }
                        //允许多人开启聊天
                        getStringRes(hostContext, R.string.all_user_im) -> {
                            updateChatroom(isChecked)
                        }
                        //通知 在 app打开时开启
                        getStringRes(hostContext, R.string.space_new_notify) -> {
                            updateNotice(isChecked)
                        }
                        //开启空间外转发
                        getStringRes(hostContext, R.string.topic_share_permission) -> {
                            updateTopicShare(isChecked)
                        }
                        //是否允许一次卡片多次打卡
                        getStringRes(hostContext, R.string.allow_punch_times) -> {
                            // The punch activity id is read from preferences under the key
                            // PunchSettingActivity provides, with an empty string as default.
                            val coterieId =
                                LogUtils.getPreference(hostContext, PunchSettingActivity.getActivityIdKey(), "")
                            // The server and AllowMultiEvent both receive the flag as "1" or "0".
                            val allow = if (isChecked) "1" else "0"
                            // With a stored id, the event is posted from the setAllowMulti
                            // callback. Without one, no request is sent and the event is posted
                            // straight away.
                            if (coterieId.isNotEmpty()) {
                                punchViewModel.setAllowMulti(
                                    identifier,
                                    coterieId,
                                    allow
                                ) { org.greenrobot.eventbus.EventBus.getDefault().post(AllowMultiEvent(allow)) }
                            } else {
                                org.greenrobot.eventbus.EventBus.getDefault().post(AllowMultiEvent(allow))
                            }
                        }
                        //设置打卡文章显示在广场首页
                        getStringRes(hostContext, R.string.allow_show_punch_at_home) -> {
                            val coterieId =
                                LogUtils.getPreference(hostContext, PunchSettingActivity.getActivityIdKey(), "")
                            if (coterieId.isNotEmpty()) {
                                // The request runs only when an activity id is stored.
                                // AllowShowInHomeEvent is posted on success; on error the switch
                                // is put back.
                                val deposable = PunchReq.setPunchShowInHome(
                                    identifier,
                                    coterieId,
                                    isChecked
                                ).compose(RequestHelper.c())
                                    .compose(
                                        RequestHelper.a(
                                            identifier,
                                            refresh = true
                                        )
                                    ).subscribe({
                                        org.greenrobot.eventbus.EventBus.getDefault().post(AllowShowInHomeEvent(isChecked))
                                    }, {
                                        // Only ServerThrowable carries a message to show; other
                                        // errors revert the switch silently.
                                        if (it is ServerThrowable) {
                                            ToastUtils.show(it.error.error.message)
                                        }
                                        // Example: the user turns the switch on and the request
                                        // fails. The flag is set, isChecked becomes false, the
                                        // listener returns at once, and no second request is sent.
                                        // The flag is then cleared.
                                        suppressSwitchEvents = true
                                        containerView.findViewById<SwitchCompat>(ViewIds.switchTab).isChecked =
                                            !isChecked
                                        suppressSwitchEvents = false
                                    })
                                // The subscription and the host activity go to RequestHelper.a;
                                // this cast needs the context to be a FragmentActivity.
                                RequestHelper.a(deposable, hostContext as FragmentActivity)

                            } else {
                                org.greenrobot.eventbus.EventBus.getDefault().post(AllowShowInHomeEvent(isChecked))
                            }
                        }

                        //加群需要管理员审核
                        getStringRes(R.string.join_group_chat_audit) -> {
                            // These IM rows only publish the checked state; they send no request
                            // from this holder.
                            vm.loadingLiveData.postValue(isChecked)
                        }

                        //关于其他规则
                        getStringRes(R.string.other_rule) -> {
                            LogUtils.log(
                                "switch 附加条件 发射 openRule2.postValue = $isChecked"
                            )
                            vm.saveSuccessLiveData.postValue(isChecked)
                        }

                        //置顶
                        getStringRes(R.string.set_to_top) -> {
                            vm.transferLiveData.postValue(isChecked)
                        }
//提醒推送
                        getStringRes(R.string.notice_disable) -> {
                            vm.exitLiveData.postValue(isChecked)
                        }
                    }
                }
        } ?: run {
            // Without a role the switch only shows its state and reacts to no change
            containerView.findViewById<SwitchCompat>(ViewIds.switchTab).isEnabled = data.isEnable
            containerView.findViewById<SwitchCompat>(ViewIds.switchTab).setTint(coterieColdColor, false)
        }

    }

    /**
     * Sends the "search" key; the callback writes the same state into the cached space so later
     * binds read it.
     */
    private fun updateSearch(searchState: Boolean) {
        coterieOperationViewModel.bindSpaceKey(identifier, "search", searchState) {
            CoterieStore.getCoterie(identifier)?.space?.search = searchState
        }
    }

    private fun updateChatroom(chatRoomState: Boolean) {
        // Same pattern as search, with the "chatroom" key and field.
        coterieOperationViewModel.bindSpaceKey(identifier, "chatroom", chatRoomState) {
            CoterieStore.getCoterie(identifier)?.space?.chatroom = chatRoomState
        }
    }

    private fun updateNotice(noticeState: Boolean) {
        // Unlike the space keys, the value is sent as "true" or "false" text, and the callback
        // updates the member's own notice flag rather than a space field.
        coterieViewModel.updateCoterieField(identifier, "notice", noticeState.toString(), {
            CoterieStore.getCoterie(identifier)?.me?.notice = noticeState
        })
    }

    private fun updateTopicShare(topicShareState: Boolean) {
        // Same pattern, with the "topic_share" key and field.
        coterieOperationViewModel.bindSpaceKey(
            identifier,
            "topic_share",
            topicShareState
        ) { CoterieStore.getCoterie(identifier)?.space?.topic_share = topicShareState }
    }

    /**
     * Calls AppOpsManager.checkOpNoThrow through reflection for this app's uid and package with
     * the OP_POST_NOTIFICATION op. It returns true only when the result is MODE_ALLOWED.
     */
    private fun isNotificationAllowed(): Boolean {
        val mAppOps = hostContext.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val appInfo = hostContext.applicationInfo
        val pkg = hostContext.applicationContext.packageName
        val uid = appInfo.uid
        try {
            val appOpsClass = Class.forName(AppOpsManager::class.java.name)
            val checkOpNoThrowMethod = appOpsClass.getMethod(
                "checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                String::class.java
            )
            val opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION")
            // The field is static, so the argument passed to get is not used to read it.
            val value = opPostNotificationValue.get(Int::class.java) as Int
            return checkOpNoThrowMethod.invoke(
                mAppOps,
                value,
                uid,
                pkg
            ) as Int == AppOpsManager.MODE_ALLOWED
        } catch (e: ClassNotFoundException) {
            // Any reflection failure is printed and falls through to false, which disables the
            // notification row in a.
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: java.lang.reflect.InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        return false
    }
}
