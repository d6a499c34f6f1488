/*
 * Shows a paged list of reward records for one coterie, identified by the string passed to
 * start(). onCreate reads the cached coterie from CoterieStore for a theme color and avatar. It
 * sets up a MultiTypeAdapter whose RewardRecordHolder receives that color and the identifier, then
 * loads the first page. Each page request runs through onReceivedError(), which uses the hasMore,
 * isLoading and pageIndex state not declared in this class. An Empty placeholder appears when no
 * records exist and is removed once real rows arrive.
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.po.RewardRecord
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.handleResult
import com.renrorel.coterie.ui.base.RxActivity
import com.renrorel.coterie.utils.Param
import com.renrorel.coterie.widget.card.RewardRecordHolder
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.glide.RoundedCornersTransform
import com.werb.library.MultiTypeAdapter
import com.werb.library.extension.adapter.registerHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_reward_record.*

/**
 * Describe 奖励记录
 */
class RewardRecordActivity: RxActivity() {
    companion object {
        fun start(activity: Activity,identifier:String) {
            val intent = Intent(activity, RewardRecordActivity::class.java)
            // The identifier is required: onCreate reads it back into a non-null lateinit field.
            intent.putExtra(Param.IDENTIFIER,identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }
    private lateinit var identifier: String
    private var detailResponse: CoterieDetailResponse? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_record)
        identifier = intent.getStringExtra(Param.IDENTIFIER)
        detailResponse = CoterieStore.getCoterie(identifier)
        // Falls back to colorAccent when the coterie is not cached or has no theme color.
        val themeColor = detailResponse?.space?.theme_color?.color() ?: color(R.color.colorAccent)
        rewardRecordVM = ViewModelProviders.of(this, RewardRecordViewModel.RewardRecordViewModelFactory()).get(RewardRecordViewModel::class.java)
        // The background is loaded only when the cached coterie has an avatar URL for the current
        // member; the toolbar, the adapter setup and the first page load run either way.
        detailResponse?.me?.avatar?.url?.let {
            GlideLoader.with(this@RewardRecordActivity)
                .load(it)
                .override(100, 100)
                .transform(RoundedCornersTransform(this@RewardRecordActivity, 8f))
                .into(avatar_bg)
        }
        midTitle.setText(R.string.reward_incentives)
        toolbar.setNavigationIcon(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        gradeRuleRl.setVisible(false)
        gradeRl.setVisible(false)
        adapter = MultiTypeAdapter()
        adapter.initialize()
        // Each RewardRecordHolder is given the theme color and identifier through this map under
        // fixed string keys.
        adapter.registerHolder(RewardRecordHolder::class.java, data = mapOf("themeColor" to themeColor, "identifier" to identifier))
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(loadMoreListener)
        // Set before the first request; each successful response then replaces it with meta.more.
        hasMore = true
        onReceivedError()
    }

    override fun onFooterClick() {
        // Marks a request in flight before requesting the current page again; doFinally clears the
        // flag.
        isLoading = true
        onReceivedError()
    }


    // Assigned in onCreate, so onReceivedError must not run before it.
    private lateinit var adapter: MultiTypeAdapter

    private lateinit var rewardRecordVM: RewardRecordViewModel

    private fun onReceivedError() {
        // Requests page pageIndex with 20 records on the io scheduler and handles the result on
        // the main thread.
        val disposable = rewardRecordVM.fetchRewardRecords(identifier, pageIndex, 20)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(handleResult(identifier))
            .doFinally(Action {
                // Runs after success and error alike, so a failed request never leaves isLoading
                // set.
                isLoading = false
            })
            .subscribe(Consumer<RewardRecord> {
                adapter.addItems(it.list)
                hasMore = it.meta.more
                // pageIndex advances only after a successful page, so a retry after an error asks
                // for the same page.
                pageIndex++
                if (adapter.items.size == 0) {
                    adapter.addItem(
                        Empty(
                            R.drawable.icon_empty_reward_record,
                            string(R.string.empty_reward_record)
                        )
                    )
                } else {
                    adapter.items
                        .filterIsInstance<Empty>()
                        .firstOrNull()
                        ?.let {
                            // Example: [Empty] plus 3 new records gives size 4, so the placeholder
                            // at index 0 is removed and the adapter notified. An Empty that is the
                            // only item is kept.
                            if (adapter.items.size > 1) {
                                val index = adapter.items.indexOf(it)
                                adapter.items.removeAt(index)
                                adapter.notifyItemRemoved(index)
                            }
                        }
                }
            }, Consumer<Throwable> {})
        // Hands the subscription to bindLifecycle together with this activity.
        disposable.bindLifecycle(this)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
