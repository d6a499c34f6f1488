/*
 * Lets the user view and change their nickname. The field is prefilled from AccountStore.user and
 * capped at 32 characters by nameWatcher. The toolbar action saves only a trimmed name that
 * differs from the stored one, through update(). The back arrow and the back key both go through
 * exit(), which asks before discarding an unsaved change. finish() is overridden so every close
 * plays the reverse of the slide used by start().
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.moveCursorToEnd
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.extension.textOf
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.LogUtils as EditorKeyboardUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.activity_my_name.*
import org.greenrobot.eventbus.EventBus

/*
 * 显示和修改名称
 * */
class MyNameActivity : AppBaseActivity() {
    companion object {
        /**
         * Opens the screen with a slide-in from the right; the finish() override plays the mirror
         * animation.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, MyNameActivity::class.java))
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    private val userViewModel by lazy {
        ViewModelProvider(this).get(UserViewModel::class.java)
    }
    /**
     * Holds the text as it was just before the latest edit, captured in beforeTextChanged, so
     * afterTextChanged can roll back an edit that is too long.
     */
    private var nameDraft = ""

    // 昵称最多 32 个字符，超出时截断或恢复为修改前的内容
    private val nameWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Example: pasting 40 characters into an empty field keeps the first 32, while typing
            // a 33rd character into a non-blank name restores the previous text. The setText here
            // re-enters this watcher, which leaves 32 or fewer characters alone.
            if (s != null && s.length > 32) {
                if (nameDraft.isBlank()) {
                    nameEdit.setText(s.subSequence(0, 32))
                    nameEdit.moveCursorToEnd()
                } else {
                    nameEdit.setText(nameDraft)
                    nameEdit.moveCursorToEnd()
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            nameDraft = s.toString()
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_name)
        midTitle.text = string(R.string.nickname)
        onPageStarted()
        clear.setOnClickListener {
            // Skips setText on an already empty field, so no needless text-change callbacks fire.
            if (nameEdit.textOf().isNotEmpty()) {
                nameEdit.setText("")
            }
        }
    }

    private fun onPageStarted() {
        toolbar.navigationIcon = drawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            exit()
        }
        midDesc.setText(R.string.finish)
        val info = AccountStore.user
        info?.nickname?.let {
            nameEdit.setText(it)
            nameEdit.setSelection(it.length)
        }
        // Focus and the EditorKeyboardUtils call are deferred by 300 ms on a Handler tied to the
        // current thread's looper.
        Handler().postDelayed({
            nameEdit.requestFocus()
            EditorKeyboardUtils.showKeyboard(nameEdit)
        }, 300)
        // The watcher is added after the prefill, so the initial nickname does not pass through
        // the length check.
        nameEdit.addTextChangedListener(nameWatcher)
        descLayout.setOnClickListener {
            val name = nameEdit.textOf().trim()
            if (name.isNotEmpty()) {
                // Compares the trimmed text, so adding only surrounding spaces to the current
                // nickname closes the screen without a request.
                if (name.toString() != AccountStore.user?.nickname) {
                    update()
                } else {
                    finish()
                }
            } else {
                ToastUtils.show(this, string(R.string.input_empty))
            }
        }
    }

    private fun update() {
        val string = nameEdit.textOf().trim().toString()
        // In local mode the new name travels in the event and nothing is sent. Otherwise the user
        // returned by the server replaces AccountStore.user before a MyInfoEvent without arguments
        // is posted.
        if (LogUtils.isLocalMode()) {
            EventBus.getDefault().post(MyInfoEvent(string))
            finish()
        } else {
            userViewModel.updateNickname(string, {
                ToastUtils.show(this, string(R.string.space_info_succeed))
                AccountStore.user = it
                EventBus.getDefault().post(MyInfoEvent())
                finish()
            }, {
                // On failure only the loading state is cleared; the screen stays open so the user
                // can retry.
                showLoading(false)
            })
        }
    }

    private fun exit() {
        if (nameEdit.textOf().isNotEmpty()) {
            // This compares the untrimmed text, unlike the save path, so trailing spaces alone
            // trigger the confirm dialog; an empty field closes without asking.
            if (nameEdit.textOf().toString() != AccountStore.user?.nickname) {
                AskDialog.newInstance().apply {
                    content(string(R.string.exit_edit))
                    positive(string(R.string.exit)) {
                        finish()
                    }
                    negative(string(R.string.re_edit))
                }.show(supportFragmentManager, AskDialog::class.java.simpleName)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    override fun onBackPressed() {
        exit()
    }

}
