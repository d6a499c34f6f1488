/*
 * Shows a paged list of partitions for the coterie named by the launch identifier and works in one
 * of two modes, chosen by the passed topic. With no topic partition, tapping a row checks view
 * permission. It then either posts the partition through EventBus and closes, when a callback
 * permission name was given, or opens that partition's feed. With a topic already in a partition,
 * tapping another row asks for confirmation, calls the topic repository, updates the topic in
 * place, posts an update event and returns the topic as the activity result. The identifier must
 * be set before loading starts, since its delegate looks up the coterie detail that supplies the
 * space identifier.
 */
package com.renrorel.coterie.ui.home.coterie.area.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.stringOf as getResString
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.loading
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.area.PartitionEvent
import com.renrorel.coterie.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicRepository as TopicsRepository
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.home.coterie.area.list.AreaListViewHolder as AreaViewHolder
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import io.reactivex.functions.Action
import kotlinx.android.synthetic.main.activity_area_list.*
import org.greenrobot.eventbus.EventBus
import java.io.Serializable
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AreaListActivity : AppBaseActivity() {

    /**
     * Permission name checked a second time before handing the chosen partition back; when null,
     * tapping a row opens the partition feed instead.
     */
    private val callback: String? by lazy {
        intent?.getStringExtra("callback")
    }

    /**
     * Topic being moved; when its partition_id is non-empty, the activity runs in move mode.
     */
    private val mTopic: Topic? by lazy {
        intent?.getSerializableExtra(IntentKeys.topicKey) as? Topic
    }

    /**
     * Each assignment refreshes coterieDetail through IdentifierObserver, so coterieDetail is only
     * meaningful after this is set.
     */
    private var identifier: String by IdentifierObserver(this)

    /**
     * Stays null when CoterieStore returns nothing for the identifier; then, as when the space or
     * its identifier is null, no page is ever requested.
     */
    private var coterieDetail: CoterieDetailResponse? = null

    private lateinit var areaListViewModel: AreaListViewModel
    private lateinit var permissionViewModel: PermissionViewModel
    private val adapter = MoreAdapter()
    private val itemClickListener: PartitionAdapterListener = PartitionAdapterListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before clearFloatAudio runs at the end of onCreate so that loading can find the
        // coterie; a missing extra becomes an empty string.
        identifier = intent.getStringExtra(IntentKeys.identifierKey) ?: ""
        setContentView(R.layout.activity_area_list)

        titleText.setText(R.string.select_area)
        toolbar.setNavigationOnClickListener { finish() }
        areaList.addOnScrollListener(loadMoreListener)

        adapter.run {
            a(
                    AreaViewHolder::class.java,
                    itemClickListener
            )
            attachTo(areaList)
        }
        clearFloatAudio()
    }

    /**
     * Obtains both view models, binds the total and page LiveData to the UI, and requests a page
     * from the current pageIndex if the coterie has a space identifier.
     */
    private fun clearFloatAudio() {
        permissionViewModel = ViewModelProviders.of(this, PermissionViewModel.PermissionViewModelFactory())
                .get(PermissionViewModel::class.java)

        areaListViewModel = ViewModelProviders.of(this, AreaListViewModel.AreaListViewModelFactory())
                .get(AreaListViewModel::class.java)

        areaListViewModel.getTotal().observe(this, Observer {
            subTitleText.run {
                val subTitleTemplate = getResString(R.string.select_area_subtitle)
                text = String.format(subTitleTemplate, it)
            }
        })

        areaListViewModel.getAreaList().observe(this, Observer {
            // Saves the returned page and more flag so the next onFooterClick requests from this
            // page; hasMore is reset only after the adapter has the items.
            pageIndex = it.page
            loadMoreEnabled = it.more
            adapter.run {
                loadData(it.items)
            }
            hasMore = false
        })

        coterieDetail?.run {
            space?.identifier?.run {
                // Inside this run, this is the space identifier string, not the activity.
                areaListViewModel.loadAreas(this, pageIndex)
            }
        }
    }

    /**
     * Sets hasMore, then requests with the pageIndex saved by the list observer, using the same
     * coterie guard as the first load.
     */
    override fun onFooterClick() {
        hasMore = true
        coterieDetail?.run {
            space?.identifier?.run {
                areaListViewModel.loadAreas(this, pageIndex)
            }
        }
    }

    private inner class PartitionAdapterListener : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // A null topic or a topic with no partition means selection mode rather than moving a
            // topic.
            if (mTopic?.partition_id.isNullOrEmpty()) {

                val partition = adapter.getData(position) as Partition

                permissionViewModel.requestAuthorization(identifier, partitionId = partition.id, permission = Permissions.view_partition.name, authorized = {
                    // 传入 callback 时，以其为权限名再次校验后回传分区
                    callback?.apply {
                        permissionViewModel.requestAuthorization(identifier, partitionId = partition.id, permission = this, authorized = {
                            EventBus.getDefault().post(PartitionEvent((adapter.getData(position) as Partition), it.current_member_role))
                            finish()
                        })
                    } ?: {
                        // Runs only when callback is null: apply then yields null, so the elvis
                        // invokes this lambda, and the feed opens without finishing this screen.
                        AreaFeedActivity.start(this@AreaListActivity, identifier, adapter.getData(position) as Partition)
                    }()
                })
            } else {
                val partition = adapter.getData(position) as Partition
                // Choosing the topic's current partition only shows a toast; no request is made.
                if (partition.id == mTopic?.partition_id) {
                    ToastUtils.show(getResString(R.string.already_current_partition_tips))
                } else {
                    val ft = supportFragmentManager
                    AskDialog.newInstance().apply {
                        title = getResString(R.string.edit_partition)
                        val messageTemplate = getResString(R.string.edit_topic_partition_ask_title)
                        content = String.format(messageTemplate, partition.name)

                        positive {
                            // With no topic id, the positive action does nothing.
                            mTopic?.id?.let { topicId ->
                                TopicsRepository().removeTopicFromPartition(identifier, topicId, partition.id)
                                        .compose(applySchedulers())
                                        .compose(loading(identifier))
                                        .subscribe(VoidConsumer, ErrorConsumer, Action {
                                            // Runs only on completion; errors go to ErrorConsumer
                                            // and the screen stays open. The topic is changed in
                                            // place before it is posted and returned, so receivers
                                            // of both the event and the result see the new
                                            // partition with its labels cleared.
                                            mTopic?.apply {
                                                labels.clear()
                                                this.partition = partition
                                                partition_id = partition.id
                                                partition_notice = false
                                                EventBus.getDefault().post(TopicOperationEvent(this, TopicOperation.UPDATE_PARTITION))
                                            }

                                            val data = Intent()
                                            data.putExtra(IntentKeys.topicKey, mTopic as Serializable?)
                                            setResult(Activity.RESULT_OK, data)
                                            finish()
                                        })
                                        .bindLifecycle(this@AreaListActivity)
                            }
                        }

                    }.show(ft, AskDialog::class.java.simpleName)
                }
            }
        }
    }

    /**
     * Delegate behind identifier, starting from an empty value; afterChange runs after every set,
     * so the coterie lookup follows each new identifier.
     */
    private class IdentifierObserver(private val activity: AreaListActivity) : ObservableProperty<String>("") {
        override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
            activity.coterieDetail = CoterieStore.getCoterie(newValue)
        }
    }

    /**
     * Every close path, including the toolbar arrow and both selection flows, plays the exit
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object Launcher {
        /**
         * Starts the screen for a result with RequestCodes.code64; only the move flow sets
         * RESULT_OK, with the updated topic as the extra.
         */
        fun start(activity: Activity, identifier: String, callback: String? = null, mTopic: Topic? = null) {
            val intent = Intent(activity, AreaListActivity::class.java)
            intent.putExtra(IntentKeys.identifierKey, identifier)
            intent.putExtra("callback", callback)
            intent.putExtra(IntentKeys.topicKey, mTopic as Serializable?)
            activity.startActivityForResult(intent, RequestCodes.code64)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

}
