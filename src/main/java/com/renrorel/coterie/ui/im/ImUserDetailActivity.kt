/*
 * Shows a chat member's detail screen built from the ViewConversation passed in the launch intent:
 * name, account, avatar, role badge and space name, plus a mute switch, a pin switch and a delete
 * action. start packs the conversation into the intent, and onCreate reads it back and wires the
 * views. Mute changes go through TeamSessionManager with this activity as TeamNotifyListener, so
 * their results return in onTeamNotify. Pinning is stored in IMPreferencesStore as a timestamp.
 */
package com.renrorel.coterie.ui.im

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf as getResDrawable
import com.renrorel.coterie.extension.stringOf as getResString
import com.renrorel.coterie.im.presentation.business.TeamNotifyListener
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.store.IMPreferencesStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.network.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_im_chat_user_detail.*

class ImUserDetailActivity : AppBaseActivity(), TeamNotifyListener {

    // Created on first access in onCreate and scoped to this activity, so currentConversation and
    // loadingFlag belong to this screen only.
    private val imChatViewModel: ImChatViewModel by lazy {
        ViewModelProviders.of(this).get(ImChatViewModel::class.java)
    }

    private val coteOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }
    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(this).get(CoterieViewModel::class.java)
    }

    // Becomes true only after a valid conversation extra has been read, and only then does the
    // loadingFlag observer finish the screen.
    private var conversationOpened = false

    companion object {
        /**
         * The conversation travels as a serializable extra under conversationKey. The slide-in
         * animation here is paired with the slide-out in finish.
         */
        fun start(act: Activity, conversation: ViewConversation) {
            val intent = Intent(act, ImUserDetailActivity::class.java)
            intent.putExtra(IntentKeys.Keys.conversationKey, conversation)
            act.startActivity(intent)
            act.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_not_change
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_im_chat_user_detail)
        midTitle.text = resources.getString(R.string.chat_detail)

        toolbar.setNavigationIcon(getResDrawable(R.drawable.svg_back_dark))
        toolbar.setNavigationOnClickListener {
            finish()
        }

        val conversation = intent.getSerializableExtra(IntentKeys.Keys.conversationKey)
        // Without a ViewConversation extra, onCreate stops here, and only the title and back
        // button are wired.
        if (conversation !is ViewConversation) {
            return
        }

        imChatViewModel.currentConversation.value = conversation
        conversationOpened = true

        user_name.text = conversation.c2.nickname
        user_id.text = getString(R.string.im_user_profile_id, conversation.c2.account)
        val url = conversation.c2.avatar
        if (url.isNullOrEmpty().not()) {
            GlideLoader.build(this)
                .load(url)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(e())
                .into(head_img)
        }

        // 初始化角标显示&等级显示
        TeamSessionManager.instance.getTeamMember(
            conversation.id,
            conversation.c2.account
        )?.run {
            // The badge and level are drawn only when the member is found. A null result skips
            // this block and leaves both views untouched.
            val memberRole = this.role
            LogUtils.showRoleBadge(memberRole, badge, 48, this.charmLevel, levelIcon)
        }

        group_name.text = conversation.cName
        group_container.setOnClickListener {
            openSpace(conversation.identifier)
        }

        im_user_info_detail_container.setOnClickListener {
            openProfile(conversation.identifier, conversation.c2.userId)
        }

        // Asks for the current mute state with this activity as listener, and onTeamNotify then
        // sets the switch.
        TeamSessionManager.instance.fetchMemberMute(conversation.id, conversation.c2.account, this)

        // By the time of the click the switch already shows its new state, and that state is sent
        // as the mute value. Loading stays shown until onTeamNotify hides it and sets the
        // confirmed state.
        this.dis_notice.setOnClickListener {
            showLoading(true)
            if (dis_notice.isChecked()) {
                TeamSessionManager.instance.setTeamMute(
                    conversation.id,
                    conversation.c2.account,
                    true,
                    this
                )
            } else {
                TeamSessionManager.instance.setTeamMute(
                    conversation.id,
                    conversation.c2.account,
                    false,
                    this
                )
            }
        }

        // The checked state is set before the listener is attached, so restoring it writes nothing
        // to the store.
        top_pin.setChecked(IMPreferencesStore.getPinTime(conversation.id) > 0)
        top_pin.setOnCheckedChangeListener(TopPinCheckListener(conversation))

        delete_chat.setOnClickListener(DeleteChatClickListener(this, conversation))

        // Any emitted value closes the screen once a conversation is open; the value itself is
        // ignored.
        imChatViewModel.loadingFlag.observe(this, Observer<Boolean> { b ->
            if (conversationOpened) {
                finish()
            }
        })
    }

    private class TopPinCheckListener(private val conversation: Serializable) : CompoundButton.OnCheckedChangeListener {
        /**
         * Checking stores the current time in milliseconds as the pin time, which onCreate reads
         * as pinned when it is above 0. Unchecking removes the entry.
         */
        override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
            if (b) {
                IMPreferencesStore.setPinTime(
                    (conversation as ViewConversation).id,
                    System.currentTimeMillis()
                )
            } else {
                IMPreferencesStore.removePinTime((conversation as ViewConversation).id)
            }
        }
    }

    private class DeleteChatClickListener(private val activity: ImUserDetailActivity, private val conversation: Serializable) : View.OnClickListener {
        /**
         * Deletion happens only from the dialog's positive button. Dismissing the dialog leaves
         * the conversation in place.
         */
        override fun onClick(view: View) {
            val dialogFragment = AskDialog.newInstance()
            dialogFragment.content(activity.getResString(R.string.delete_chat_info))
            dialogFragment.positive(activity.getResString(R.string.delete)) {
                TeamSessionManager.instance.deleteConversation((conversation as ViewConversation).id)
            }
            dialogFragment.show(activity.supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }

    // Handles the result of a mute query or change. It hides the loading indicator and sets the
    // switch to the reported state, which overrides the user's click if the two differ.
    override fun onTeamNotify(isOpen: Boolean, extString: String) {
        showLoading(false)
        dis_notice.setChecked(isOpen)
    }

    // The profile opens only inside enterRoom's callback, with a UserInfo that has only its id
    // set.
    private fun openProfile(identifier: String, id: String) {
        coterieViewModel.enterRoom(identifier) {
            val info = UserInfo().apply { this.id = id }
            ProfileActivity.start(this, identifier, info)
        }
    }

    private fun openSpace(identifier: String) {
        coteOperationViewModel.openSpace(identifier) {
            // Home opens only when the returned space has a non-empty identifier, and always with
            // isFromCreateSpaceSuccess set.
            if (!it.identifier.isNullOrEmpty()) {
                NewHomeActivity.start(
                    this,
                    it,
                    isFromCreateSpaceSuccess = true
                )
            }
        }
    }

    // Plays the slide-out animation that matches the slide-in from start. This includes closes
    // triggered by the loadingFlag observer.
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_not_change,
            R.anim.activity_anim_current_to_right
        )
    }
}
