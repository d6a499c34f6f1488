/*
 * A span for a user mention that draws its range in a given color, optionally bold. When tapped,
 * it enters the space through the shared CoterieViewModel and then opens either the user list or a
 * profile. If clicking is disabled, a tap can instead prompt the user to join.
 */
package com.renrorel.coterie.ui.common

import android.app.Activity
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringById
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils

class MentionClickSpan(
    private val identifier: String,
    private val user: UserInfo,
    private val color: Int,
    private val bold: Boolean,
    private val click: Boolean,
    private val clickToast: Boolean = true,
) : ClickableSpan() {


    override fun onClick(widget: View?) {
        // Without a view or its context there is nowhere to navigate from, so the tap is ignored.
        val context = widget?.context ?: return
        if (click) {
            val activity = context as? AppCompatActivity
            // The view model is scoped to an AppCompatActivity, so taps from other contexts do
            // nothing; this return is also why the later Activity casts hold.
            if (activity == null) return
            ViewModelProvider(activity).get(CoterieViewModel::class.java).enterCoterie(identifier) {
                // 被锁定
                if (CoterieStore.getCoterie(identifier)?.space?.blocked == true) {
                    ToastUtils.show(context, context.getStringById(R.string.try_after_unblocked))
                    return@enterCoterie
                }
                // 已过期
                if (CoterieStore.getCoterie(identifier)?.me?.expired == true) {
                    ToastUtils.show(MyApp.instance, MyApp.instance.getStringById(R.string.not_pay_watch_limit))
                    return@enterCoterie
                }
                // A mention whose id equals the name of AtType.ALL addresses everyone, so it opens
                // the whole user list instead of one profile.
                if (user.id == AtType.ALL.name) {
                    CoterieUserListActivity.start(context as Activity, identifier)
                } else {
                    ProfileActivity.start(context as Activity, identifier, user)
                }
            }
        } else {
            // When clicking is disabled, a tap asks the user to join the space, if clickToast is set.
            if (clickToast) LogUtils.promptJoin(context, identifier)
        }
    }

    /**
     * The default ClickableSpan styling is not called, so no link underline is drawn; only the
     * color and the fake-bold flag are set.
     */
    override fun updateDrawState(ds: TextPaint?) {
        ds?.color = color
        ds?.isFakeBoldText = bold
    }
}
