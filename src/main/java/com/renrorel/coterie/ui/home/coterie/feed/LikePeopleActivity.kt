/*
 * Lists the members who liked a topic, taken from the Topic passed in the start intent, without
 * any request. The list is filled once in onCreate from topic.latest_liked_members, and
 * pull-to-refresh is switched off.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.card.MemberViewHolder
import com.werb.library.MoreAdapter

/** The members who liked a topic, as the topic lists them (its latest liked members). */
class LikePeopleActivity : AppBaseActivity() {

    companion object {
        /**
         * Puts the Topic as a serializable extra under "topic" and the space identifier under
         * IntentKeys.identifier, then sets the enter and exit animations.
         */
        fun start(activity: Activity, topic: Topic, identifier: String) {
            activity.startActivity(
                Intent(activity, LikePeopleActivity::class.java)
                    .putExtra("topic", topic)
                    .putExtra(IntentKeys.identifier, identifier)
            )
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    private val adapter = MoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_favorite)
        findViewById<Toolbar>(R.id.toolbar).apply {
            navigationIcon = drawableOf(R.drawable.svg_back)
            setNavigationOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.midTitle).text = stringOf(R.string.like_people)
        // Disabled because nothing here loads the list again.
        findViewById<SwipeRefreshLayout>(R.id.refresh).isEnabled = false

        // Without a Topic extra the screen finishes at once, before the adapter is set up.
        val topic = intent.getSerializableExtra("topic") as? Topic ?: return finish()
        // Each MemberViewHolder gets the space identifier through the map, or an empty string when
        // that extra is missing.
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_user_select, MemberViewHolder::class.java, null,
            mapOf("identifier" to intent.getStringExtra(IntentKeys.identifier).orEmpty())))
        adapter.a(findViewById<RecyclerView>(R.id.recyclerView))
        adapter.b(topic.latest_liked_members)
    }
}
