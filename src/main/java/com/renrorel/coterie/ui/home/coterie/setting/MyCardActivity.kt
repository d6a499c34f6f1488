/*
 * Shows the current member's nickname and avatar in one coterie and links each row to its edit
 * screen. start passes the coterie identifier in the intent. onPageStarted looks up the member in
 * CoterieStore and fills the views, and it runs again on each UserInfoHolder event on the main
 * thread so later edits appear. start and finish use paired slide animations.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.widget.glide.GlideLoader
import kotlinx.android.synthetic.main.activity_coterie_my_card.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 我的名字和头像
 */
class MyCardActivity : AppBaseActivity() {

    /**
     * Read once on first use. It falls back to an empty string when the intent or the extra is
     * missing, so the store lookup below never receives null.
     */
    private val identifier: String by lazy { intent?.getStringExtra(IntentKeys.identifierKey) ?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_coterie_my_card)

        onPageStarted()
    }

    /**
     * 渲染名片信息
     */
    private fun onPageStarted() {
        // 标题
        midTitle.text = stringOf(R.string.me_card)

        // 返回键
        toolbar.setNavigationIcon(drawableOf(R.drawable.svg_back_dark))
        toolbar.setNavigationOnClickListener { finish() }

        // If the store has no coterie or member for this identifier, the name and avatar stay as
        // laid out and neither row gets a click listener.
        CoterieStore.getCoterie(identifier)?.me?.let {
            nickname.text = it.nickname
            GlideLoader.with(this).load(it.avatar?.url + CoterieTextUtils.buildOssSizeSuffix(avatar)).placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(com.werb.a.e()).into(avatar)

            nicknameLayout.setOnClickListener { CoterieMeNameActivity.start(this, identifier) }
            avatarLayout.setOnClickListener { CoterieMeAvatarActivity.launch(this, identifier) }
        }
    }


    // region 公共方法

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    // endregion

    // region Event Bus

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceMeUpdateEvent(event: UserInfoHolder) {
        Log.d("MyEventBus", javaClass.name + " SpaceMeUpdateEvent " + event)

        // Rebuilds the title, toolbar, views and listeners from the store's current data.
        onPageStarted()
    }

    // endregion

    // region Navigator

    companion object Navigator {
        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, MyCardActivity::class.java)
            intent.putExtra(IntentKeys.identifierKey, identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    // endregion

}
