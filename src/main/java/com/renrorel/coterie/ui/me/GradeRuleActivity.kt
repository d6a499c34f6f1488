/*
 * Shows a coterie's level rules. The companion start method packs an identifier, an optional
 * update time and a serializable list of CommonItem1 entries into the intent. onCreate reads them
 * back, looks up the cached coterie detail in CoterieStore, and fills in the toolbar, avatar
 * background, update-time label and list. Opening and closing use mirrored slide animations: start
 * sets the enter transition and finish sets the exit transition.
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.replaceIdentifier as fillIdentifier
import com.renrorel.coterie.extension.formatDate
import com.renrorel.coterie.extension.stringOf as getStringCompat
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.CommonItem1
import com.renrorel.coterie.ui.base.RxActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.card.CommonItemViewHolder
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.activity_reward_record.*
import java.io.Serializable

/**
 * Desc: 等级规则
 */
class GradeRuleActivity : RxActivity() {

    companion object {
        fun start(activity: Activity, identifier: String, updateTime: Double?, levelList: MutableList<CommonItem1>) {
            val intent = Intent(activity, GradeRuleActivity::class.java)
            intent.putExtra(IntentKeys.Keys.IDENTIFIER, identifier)
            // The extra is only added when a time exists, so onCreate falls back to 0.0 and leaves
            // the label as the layout defines it.
            updateTime?.let { intent.putExtra(IntentKeys.Keys.UPDATE_TIME, it) }
            // The list is cast to Serializable so it can travel in the Intent, which means each
            // CommonItem1 must serialize as well.
            intent.putExtra(IntentKeys.Keys.LEVEL_LIST, levelList as Serializable)
            activity.startActivity(intent)
            // overridePendingTransition must follow startActivity directly to apply to this
            // transition.
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    private lateinit var identifier: String
    /**
     * Only values above zero are shown; 0.0 stands for no update time.
     */
    private var updateTime: Double = 0.0

    /**
     * This is null when CoterieStore has no entry for the identifier, and every read goes through
     * safe calls, so the avatar and the custom title are then skipped.
     */
    private var detail: CoterieDetailResponse? = null

    private lateinit var levelList: MutableList<CommonItem1>
    private lateinit var adapter: MoreAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_record)
        identifier = intent.getStringExtra(IntentKeys.Keys.IDENTIFIER)
        updateTime = intent.getDoubleExtra(IntentKeys.Keys.UPDATE_TIME, 0.0)
        levelList = intent.getSerializableExtra(IntentKeys.Keys.LEVEL_LIST) as MutableList<CommonItem1>
        detail = CoterieStore.getCoterie(identifier)
        // The avatar background is only loaded when the current user's avatar URL is known
        val avatarUrl = detail?.me?.avatar?.url
        if (avatarUrl != null) {
            GlideLoader.with(this).load(avatarUrl).override(100, 100)
                    .transform(com.werb.a.a_2(this, 8f))
                    .into(avatar_bg)
        }

        midTitle.setText(R.string.class_rules)
        toolbar.setNavigationIcon(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }

        // Comparing with true hides the title when detail or custom_title is null.
        levelTitle.setVisible(detail?.space?.custom_title == true)
        if (updateTime > 0) {
            // The formatted date fills the placeholder in the rule_update_time template.
            gradeRuleUpdateTime.text = String.format(getStringCompat(this, R.string.rule_update_time), formatDate(updateTime))
        }
        gradeRuleRl.setVisible(true)
        gradeRl.setVisible(true)

        adapter = MoreAdapter()
        adapter.e()

        adapter.a(CommonItemViewHolder::class.java, null, mapOf("identifier" to identifier))
        recyclerView.adapter = adapter
        // This rewrites the label's current text through fillIdentifier, using this coterie's
        // identifier.
        needExp.text = needExp.text.toString().fillIdentifier(identifier)
        adapter.b(levelList)
    }

    fun onInit() {

    }

    /**
     * This plays the reverse of the animation pair that start uses, so closing slides back the way
     * it opened.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
