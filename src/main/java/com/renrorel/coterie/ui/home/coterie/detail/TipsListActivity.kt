/*
 * Shows a paged list of tips for either a topic or a comment, opened through start, which stores
 * the extras that the lazy properties read back on first use. onCreate registers two view holders
 * with the adapter, attaches the scroll listener and loads the first page. Each successful load
 * passes a separator, then every tip and its texts with dividers, to the adapter, and then
 * advances pageIndex. A footer click clears the finished state and requests the next page.
 * Clicking a tip opens the tipper's profile.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.colorOf as compatColor
import com.renrorel.coterie.extension.drawableOf as compatDrawable
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.Tip
import com.renrorel.coterie.model.Tips
import com.renrorel.coterie.network.bindTo
import com.renrorel.coterie.network.requestTransformer
import com.renrorel.coterie.network.wrapRequest
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.common.ProfileActivity
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_tuota_list.*
import java.io.Serializable

class TipsListActivity : AppBaseActivity() {

    companion object {
        /**
         * The extra keys written here must match the ones the lazy properties read; a null count
         * arrives as a null value and reads back as 0.
         */
        fun start(activity: Activity, identifier: String, topicId: String? = null, commentId: String? = null, count: Int? = null) {
            val intent = Intent(activity, TipsListActivity::class.java)
            intent.putExtra("identifier", identifier)
            intent.putExtra("topic_id", topicId)
            intent.putExtra("commentId", commentId)
            intent.putExtra("value", count as Serializable?)
            activity.startActivity(intent)
            // Slide-in transition, paired with the reverse one in finish.
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    private val adapter: com.werb.library.MoreAdapter = com.werb.library.MoreAdapter()
    private val identifier: String by lazy {
        intent.getStringExtra("identifier")
    }
    private val topicId: String? by lazy {
        intent.getStringExtra("topic_id")
    }
    private val commentId: String? by lazy {
        intent.getStringExtra("commentId")
    }
    /**
     * Read only by setupViews, to fill the title.
     */
    private val count: Int? by lazy {
        intent.getIntExtra("value", 0)
    }
    private val coterie: CoterieDetailResponse? by lazy {
        CoterieStore.getCoterie(identifier)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tuota_list)

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Registration and attachment happen before the first load, so the rows added by loadTips
        // have holders to render them.
        adapter.e()
        adapter.a(TipViewHolder::class.java, tipClickListener, mapOf("identifier" to identifier))
        adapter.a(TipsAttachmentViewHolder::class.java, null, mapOf("identifier" to identifier))
        adapter.a(recyclerView)
        recyclerView.addOnScrollListener(this.loadMoreListener)
        setupViews()
        loadTips()
    }

    private fun loadTips() {
        // A non-null topicId selects the topic endpoint; otherwise the comment endpoint is used
        // with commentId.
        val tipsApi = if (topicId != null) {
            TopicRequest.getTopicTips(identifier, topicId ?: "", this.pageIndex)
        }
        else {
            TopicRequest.getCommentTips(identifier, commentId ?: "", this.pageIndex)
        }
        tipsApi.wrapRequest()
                .compose(requestTransformer(identifier))
                .doOnComplete(Action { this.hasMore = false })
                .subscribe(Consumer<Tips> {
                    this.loadMoreEnabled = it.meta.more
                    adapter.b(Division(compatColor(R.color.colorWindowBg), dp2px(12f)))
                    it.tips.forEachIndexed { index, item ->
                        // Rank counts on from the previous pages of 25 tips
                        item.tipper.index = (pageIndex - 1) * 25 + index + 1
                        adapter.b(item)
                        // For a tip with two texts the order is tip, text 0, separator, indented
                        // line, separator, text 1, separator, full-width line.
                        item.texts.forEachIndexed { textIndex, item1 ->
                            if (textIndex != 0) {
                                adapter.b(Division(compatColor(R.color.colorWindowBg), dp2px(12f)))
                            }
                            adapter.b(item1)
                            adapter.b(Division(compatColor(R.color.colorWindowBg), dp2px(12f)))
                            // The last text of a tip gets a full-width line, the others an indented one
                            if (textIndex == item.texts.size - 1) {
                                adapter.b(Line(dp2px(1f), 0, compatColor(R.color.colorLineBg)))
                            }
                            else {
                                // The last argument, 60dp, is the indent that the full-width line
                                // above leaves out.
                                adapter.b(Line(dp2px(1f), 0, compatColor(R.color.colorLineBg), dp2px(60f)))
                            }
                        }
                    }
                    // Incremented only on success, so after an error the empty error consumer
                    // leaves the page number unchanged and the same page is requested again.
                    this.pageIndex++
                }, Consumer<Throwable> {})
                .bindTo(this)
    }

    override fun onFooterClick() {
        // Reset before reloading, so a page that completes can set it back to false.
        hasMore = true
        loadTips()
    }

    private fun setupViews() {
        toolbar.setNavigationIcon(compatDrawable(R.drawable.svg_back_dark))
        toolbar.setNavigationOnClickListener { finish() }
        // A missing or null count is shown as 0.
        midTitle.text = String.format(stringOf(R.string.tips_count), count)
    }

    /**
     * This property is initialised with the instance, before onCreate runs, so it is ready when
     * onCreate passes it to the adapter.
     */
    private val tipClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The tag is checked first, so a view without a Tip tag is ignored.
            if (view.tag is Tip) {
                ProfileActivity.start(this@TipsListActivity, identifier, (view.tag as Tip).tipper)
            }
        }
    }

    override fun finish() {
        super.finish()
        // Applied after super.finish so the exit slide mirrors the one set in start.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
