/*
 * Screen for editing the user's nickname within one coterie. The nickname is prefilled from the
 * launch extras or the cached coterie. A text watcher caps the field at 32 characters. The
 * toolbar's finish item either hands the trimmed name back to a chat screen through EventBus or
 * sends it to the server, then updates the cached coterie and broadcasts the new user info. Back
 * and the navigation icon both go through an exit check that asks before discarding an unsaved
 * change.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.UpdateSpaceMeRequest
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.extension.content
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.moveCursorToEnd
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.showError as showErrorDialog
import com.renrorel.coterie.widget.dialog.AskDialog
import com.stainberg.koala.koalahttp.KoalaTask
import com.stainberg.koala.koalahttp.KoalaTaskListener
import kotlinx.android.synthetic.main.activity_coterie_name.*
import org.greenrobot.eventbus.EventBus

class CoterieMeNameActivity : AppBaseActivity() {

    /**
     * Falls back to an empty string when the extra is missing, so store lookups still run and
     * simply find nothing.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(IntentKeys.keyIdentifier) ?: ""
    }

    /**
     * Nickname passed by the caller; when present, it takes precedence over the stored nickname
     * for the prefill and for the exit check.
     */
    private val imNick: String? by lazy {
        intent?.getStringExtra("imNickName")
    }

    /**
     * Chooses how the name is saved in submitName; any value other than "from_chat_info" sends a
     * server request.
     */
    private val type: String by lazy { intent?.getStringExtra("type") ?: "" }
    /**
     * Holds the field's text as it was just before each edit, so an edit that goes over the limit
     * can be reverted.
     */
    private var currentName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_name)

        midTitle.text = stringOf(R.string.nickname)
        clearFloatAudio()

        clear.setOnClickListener {
            // Clears the field only when it has text, which avoids a needless watcher round-trip
            // on an empty field.
            if (0 < nameEdit.content().length) {
                nameEdit.setText("")
            }
        }
    }

    private fun clearFloatAudio() {
        toolbar.setNavigationIcon(drawableOf(R.drawable.svg_back_dark))
        toolbar.setNavigationOnClickListener { confirmExit() }
        toolbar.inflateMenu(R.menu.toolbar_finish)
        // Example: if imNick is "Ann" and the stored nickname is "Bob", the field starts as "Ann"
        // with the cursor after the last letter.
        val searchText = imNick ?: CoterieStore.getCoterie(identifier)?.me?.nickname

        searchText?.let {
            nameEdit.setText(it)
            nameEdit.setSelection(it.length)
        }

        // Attached after the prefill, so setting the initial text does not pass through the
        // watcher.
        nameEdit.addTextChangedListener(nameWatcher)

        toolbar.setOnMenuItemClickListener {
            val inputText = nameEdit.content().trim()
            if (0 < inputText.length) {
                val s = inputText.toString()
                // Compared against the stored nickname only, not imNick, so a name equal to imNick
                // but different from the store is still submitted.
                val say = CoterieStore.getCoterie(identifier)?.me?.nickname
                if (s != say) {
                    submitName()
                } else {
                    this@CoterieMeNameActivity.finish()
                }
            } else {
                ToastUtils.show(this@CoterieMeNameActivity, stringOf(R.string.input_empty))
            }
            // Returning true marks the menu click as handled.
            true
        }
    }

    private fun submitName() {
        val info = nameEdit.content()
            .trim().toString()

        // A chat caller receives the name as an event and saves it itself, so no request is sent
        // here.
        when (type) {

            "from_chat_info" -> {
                EventBus.getDefault().post(CoterieNicknameEvent(info))
                finish()
            }

            else -> {
                UpdateSpaceMeRequest(identifier)
                    .let { request ->
                        info?.let { request.AddParam("nickname", it) }
                        KoalaTask.Builder().request(request).tag("update_me")
                            .listener(object : KoalaTaskListener<UserInfo, UpdateSpaceMeRequest>() {
                                override fun onResult(
                                    info: UserInfo?,
                                    request: UpdateSpaceMeRequest?,
                                    reCode: Int,
                                    reMessage: String?
                                ) {
                                    showLoading(false)
                                    // Only a non-null result counts as success; the cached coterie
                                    // is updated and persisted before the event goes out, so
                                    // listeners read the new nickname.
                                    info?.let {
                                        ToastUtils.show(this@CoterieMeNameActivity, stringOf(R.string.space_info_succeed))
                                        CoterieStore.getCoterie(identifier)?.apply {
                                            me?.nickname = it.nickname
                                            FeedCache.saveCoterieCache(identifier, this)
                                        }
                                        EventBus.getDefault().post(
                                            UserInfoHolder(
                                                CoterieStore.getCoterie(identifier)?.me
                                                    ?: it
                                            )
                                        )
                                        finish()
                                    }

                                    // On failure, the error dialog appears only when the server
                                    // sent a message; otherwise the screen stays open with no
                                    // feedback.
                                    if (info == null) reMessage?.let {
                                        MyApp.instance.showErrorDialog(it, identifier = identifier)
                                    }
                                }
                            })
                            .build()
                            .execute()
                    }
            }
        }
    }

    private val nameWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            currentName = s.toString()
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            // Example: pasting 40 characters into an empty field keeps the first 32, while typing
            // past 32 after "Tom" restores "Tom". The setText calls run the watcher again, but the
            // shortened text no longer exceeds the limit.
            s?.let {
                if (it.length > 32) {
                    if (currentName.isBlank()) {
                        nameEdit.setText(it.subSequence(0, 32))
                        nameEdit.moveCursorToEnd()
                    } else {
                        nameEdit.setText(currentName)
                        nameEdit.moveCursorToEnd()
                    }
                }
            }
        }
    }

    private fun confirmExit() {
        // An empty field exits without a prompt, even when a nickname existed before.
        if (0 < nameEdit.content().length) {

            // 判断有修改没提交提示框
            val say = nameEdit.content().toString()
            if (say != (imNick ?: CoterieStore.getCoterie(identifier)?.me?.nickname)) {
                AskDialog.newInstance().apply {
                    content(stringOf(R.string.exit_edit))
                    positive(stringOf(R.string.exit)) {
                        finish()
                    }
                    negative(stringOf(R.string.re_edit))
                }.show(supportFragmentManager, AskDialog::class.java.simpleName)

                return
            }
        }
        finish()
    }

    /**
     * Every exit path ends here, so each one plays the same slide-out animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun onBackPressed() {
        confirmExit()
    }

    /**
     * Puts the extras this screen reads and plays the slide-in animation, which mirrors the one in
     * finish.
     */
    companion object Launcher {
        fun start(
            activity: Activity,
            identifier: String,
            type: String = "",
            imNickName: String? = null
        ) {
            Intent(activity, CoterieMeNameActivity::class.java).apply {
                putExtra(IntentKeys.keyIdentifier, identifier)
                putExtra("type", type)
                putExtra("imNickName", imNickName)
                activity.startActivity(this)
            }

            activity.run {
                // Runs after startActivity, so the transition applies to the screen that was just
                // launched.
                overridePendingTransition(R.anim.activity_anim_right_to_current,
                        R.anim.activity_anim_current_to_left_half)
            }
        }
    }
}
