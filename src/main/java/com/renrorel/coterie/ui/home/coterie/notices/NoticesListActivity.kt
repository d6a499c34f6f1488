package com.renrorel.coterie.ui.home.coterie.notices

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.renrorel.coterie.R
import com.renrorel.coterie.model.po.FeedPageParam
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicPageType
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsFragment
import com.renrorel.coterie.utils.IntentKeys

/**
 * The pinned notices of a space in a list of their own: the topic list in its notices mode under a
 * toolbar carrying [title]. A topic unpinned here leaves the list (TopicFeedHelper).
 */
class NoticesListActivity : AppBaseActivity() {

    companion object Launcher {
        private const val KEY_TITLE = "title"

        val launcher get() = Launcher

        fun start(activity: Activity, identifier: String, title: String?) {
            activity.startActivity(
                Intent(activity, NoticesListActivity::class.java)
                    .putExtra(IntentKeys.identifier, identifier)
                    .putExtra(KEY_TITLE, title)
            )
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notices_list)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = intent.getStringExtra(KEY_TITLE)
        toolbar.setNavigationOnClickListener { finish() }
        if (savedInstanceState == null) {
            val param = FeedPageParam(intent.getStringExtra(IntentKeys.identifier) ?: "")
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, TopicsFragment.newInstance(TopicPageType.NOTICES_TOPIC, param))
                .commit()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
