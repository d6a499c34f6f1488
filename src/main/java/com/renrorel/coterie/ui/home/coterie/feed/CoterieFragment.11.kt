package com.renrorel.coterie.ui.home.coterie.feed

import android.os.Handler
import android.os.MessageQueue
import android.text.SpannableString
import android.util.Log
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.isWholeLabel
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.addFirstItem
import com.renrorel.coterie.extension.deleteNotice
import com.renrorel.coterie.extension.hasUploadProgress
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.extension.updateTopic
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Notice
import com.renrorel.coterie.model.Notices
import com.renrorel.coterie.model.RenewalModel
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.UploadProgress
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.checkResponse
import com.renrorel.coterie.network.request
import com.renrorel.coterie.network.req.CoterieRequests as CoterieReq
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.TopicEvent
import com.renrorel.coterie.ui.home.coterie.TopicHolder
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.FinishPunchEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchErrorEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSucceedEvent
import com.renrorel.coterie.ui.home.coterie.setting.ChangeToPayCoterieEvent
import com.renrorel.coterie.ui.home.coterie.setting.IdentifierLabel
import com.renrorel.coterie.ui.service.UpLoad
import com.renrorel.coterie.ui.service.UploadEvent
import com.renrorel.coterie.utils.LogUtils.getPreference as getPreference
import com.renrorel.coterie.utils.LogUtils.log as log
import com.renrorel.coterie.utils.LogUtils.putPreference as putPreference
import com.renrorel.coterie.widget.DESView
import com.renrorel.coterie.widget.FloatDESView
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.dialog.PayDialog
import com.renrorel.coterie.wxapi.PaySucceedEvent
import com.werb.library.a_2
import io.reactivex.functions.Consumer
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.fragment_coterie.*
import kotlinx.coroutines.CoroutineScope
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CoterieFragment : AppBaseFragment(), FloatDESView.PosListener,
    ShareTopicDialog.ShareGroupCompanion.ShareClickListener, DESView.SortChangeListener,
    CoroutineScope {

    private val labels = mutableListOf<Label>()
    private lateinit var coterie: Coterie
    private lateinit var identifier: String

    private val adapter = a_2()

    private var coterieId: Long = 0

    private var payDialog: PayDialog? = null

    private fun showRenewDialog() {
        val price = ((coterie.membership_fee?.price())?.toInt() ?: 0)

        // The dialog is skipped for a free or missing fee (price 0) and while one is already
        // showing, so dialogs never stack.
        if (price > 0 && (payDialog?.dialog == null || payDialog?.dialog?.isShowing == false)) {
            payDialog = PayDialog.newInstance().apply {

                setTips(R.string.renew_dialog_info.string)

                priceView().setPrice(price)

                setOnDetermineListener({ _, count ->
                    showGlobalLoading(true)
                    renewCoterie(count)
                })
            }
            payDialog?.show(childFragmentManager, "payDialog")
        }
    }

    private fun renewCoterie(price: Int) {
        CoterieReq.renewSpace(
            RenewalModel(
                identifier,
                price.toString()
            )
        )
            .a(applySchedulers())
            .a(checkResponse())
            .c { showGlobalLoading(false) }
            .a(
                RenewSuccessConsumer(this),
                Consumer<Throwable> { showGlobalLoading(false) }).request(this@CoterieFragment)
    }

    private fun replaceTopicInNotices(topic: Topic) {
        adapter.a().filterIsInstance<Notices>().firstOrNull()?.let { notices ->
            val position = adapter.a(notices)
            notices.list.forEachIndexed { i, notice ->
                if (notice.id == topic.id) {
                    notices.list[i] = topic.format()
                    adapter.notifyItemChanged(position)
                    // This non-local return leaves the whole method. Only the first Notices block
                    // and the first matching notice are replaced, and the whole block's row is
                    // refreshed.
                    return
                }
            }
        }
    }

    /**
     * Runs on the posting thread, so it only records the message and does not touch views.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun toastEvent(event: PunchErrorEvent) {
        Log.d("MyEventBus", "${javaClass.name} ToastEvent $event")
        pendingToast = event.message
    }

    private var pendingToast: String? = null

    companion object {

        fun newInstance(): CoterieFragment {
            return CoterieFragment()
        }

        /**
         * Holds the fragment only weakly so a queued idle callback cannot keep a destroyed
         * fragment alive. Returning false removes the handler after one run, so each registration
         * refreshes only once.
         */
        class FragmentIdleHandler(private val weakReference: WeakReference<CoterieFragment>) :
            MessageQueue.IdleHandler {
            override fun queueIdle(): Boolean {
                Log.d("CoterieFragment", "queueIdle")
                weakReference.get()?.refreshCoterieDetail()
                return false
            }
        }
    }

    private var pageIndex = 0

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySucceed(event: PaySucceedEvent) {
        Log.d("MyEventBus", "${javaClass.name} WxPayEvent $event")
        if (event.success) {
            // On a successful payment every SpannableString row is dropped before the delayed
            // refresh. Handler() binds to the main looper because this subscriber runs on MAIN.
            adapter.a().filterIsInstance<SpannableString>().forEach {
                adapter.c(it)
            }

            Handler().postDelayed({ onRefreshStateChanged(true) }, 500)
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uploadTopicEvent(event: UploadEvent) {
        Log.d("MyEventBus", "${javaClass.name} UploadTopicEvent $event")
        // upload progress state
        if (event.identifier != identifier) return

        coterieId = event.coterieId

        when (event.state) {
            UpLoad.start -> {
                val position = adapter.hasUploadProgress()
                // Progress never moves backwards. If stored progress is 60 and the event says 40,
                // the event is raised to 60 and 60 is stored again under this identifier.
                if (event.progress < (getPreference(requireActivity(), identifier, 0) ?: 0)) {
                    event.progress = getPreference(requireActivity(), identifier, 0) ?: 0
                }
                putPreference(requireActivity(), identifier, event.progress)
                // An existing progress row gets a payload-only change. Otherwise a new
                // UploadProgress row is added.
                if (position != -1)
                    adapter.notifyItemChanged(position, event.progress)
                else adapter.addFirstItem(UploadProgress(progress = event.progress))

            }
            UpLoad.stop -> {
                // Stored progress is reset so the next start does not resume from an old value.
                putPreference(requireActivity(), identifier, 0)
                val position = adapter.hasUploadProgress()
                // remove from progresses
                if (position != -1) {
                    adapter.b(position)
                }

            }
            UpLoad.failed -> {
                putPreference(requireActivity(), coterie.identifier, 0)
                val position = adapter.hasUploadProgress()
                log("hasUploadProgress", "upload item position = $position")

                if (position != -1) {
                    (adapter.a()[position] as? UploadProgress)?.upload = false
                    adapter.notifyItemChanged(position, false)
                } else adapter.addFirstItem(UploadProgress(false))
            }
            UpLoad.succeed -> {
                putPreference(requireActivity(), identifier, 0)
                val position = adapter.hasUploadProgress()

                if (position != -1) {
                    // remove from progresses
                    adapter.b(position)
                    // Posted so decorations are recomputed after this handler returns and the
                    // removal is applied.
                    recyclerView.post {
                        recyclerView.invalidateItemDecorations()
                    }
                }

                event.topic?.let {
                    // True only on the first sort tab when the current label counts as whole.
                    // labels must hold an entry at pageIndex or this throws.
                    it.isWholeLabel = isWholeLabel(
                        labels[pageIndex],
                        labels
                    ) && desView.tabPos == 0
                    replaceTopicInNotices(it)
                }

                event.topic?.let { switchLabel(it) }
            }

            else -> putPreference(requireActivity(), identifier, 0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeToPayCoterieEvent(event: ChangeToPayCoterieEvent) {
        Log.d("MyEventBus", "${javaClass.name} ChangeToPayCoterieEvent $event")

        if (event.identifier != identifier) return

        val drawable = resources.getDrawable(R.drawable.bill_feed)
        // setCompoundDrawables draws using the drawable's own bounds, so they must be set first.
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        spaceName.setCompoundDrawables(
            null, null, drawable, null
        )

        spaceName.compoundDrawablePadding = 10

        // Unit 1 is TypedValue.COMPLEX_UNIT_SP. Names of 14 or more characters use 18sp, shorter
        // ones 20sp.
        if (spaceName.text.length >= 14) {
            spaceName.setTextSize(1, 18f)
        } else {
            spaceName.setTextSize(1, 20f)
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceUpdateEvent(event: IdentifierLabel) {
        Log.d("MyEventBus", "${javaClass.name} SpaceUpdateEvent $event")

        if (event.identifier != identifier) return
        CoterieStore.getCoterie(identifier)?.let {
            // coterie is replaced only when the cached detail has a space. Otherwise the previous
            // value is kept and still broadcast.
            coterieDetail = it

            it.space?.let { space -> coterie = space }
        }

        coterieDetail?.let {
            // Cleared before refreshSpace so the space is redrawn in its closed state.
            isSpaceOpen = false
            refreshSpace(it, false)
            adapter.notifyDataSetChanged()

            val eventBus = EventBus.getDefault()

            eventBus.c(CoterieChangedEvent(coterie))

        }
    }

    private var isSpaceOpen = false

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSucceedEvent(event: PunchSucceedEvent) {
        Log.d("MyEventBus", "${javaClass.name} PunchSucceedEvent $event")

        if (event.identifier != identifier) return
        val topic = event.topic

        val space_activity = adapter.a().filterIsInstance<SpaceActivity>().firstOrNull()
        // Refetches only when the punch belongs to the activity currently shown in the feed.
        if (space_activity != null && space_activity.id == topic.activity_id) {
            /**
             * 重新拉取数据
             */
            requestPunchActivity()
        }

        // Only displayed topics move the feed to their label.
        if (topic.display) {
            switchLabel(topic)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noticeDeleteEvent(event: TopicEvent) {
        Log.d("MyEventBus", "${javaClass.name} NoticeDeleteEvent $event")

        if (event.identifier != identifier) return
        adapter.deleteNotice(event.topic)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noticeUpdateEvent(event: TopicHolder) {
        Log.d("MyEventBus", "${javaClass.name} NoticeUpdateEvent $event")

        if (event.identifier != identifier) return

        /**
         * 根据topic id更新精选
         */
        if (adapter.itemCount > 0) {
            // Only the item at position 0 is checked as a Notice and replaced with the formatted
            // topic.
            val item = adapter.a(0)
            if (item is Notice && item.id == event.topic.id) {
                adapter.b(0, event.topic.format())
            }

            // Every Topic row with the same id is replaced, duplicates included.
            adapter.a().filterIsInstance<Topic>().filter { it.id == event.topic.id }
                .forEach { topic ->
                    val topicPosition = adapter.a(topic)
                    adapter.b(topicPosition, event.topic)
                }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchEvent(event: FinishPunchEvent) {
        Log.d("MyEventBus", "${javaClass.name} FinishPunchEvent $event")

        if (event.identifier != identifier) return
        // With a topic the feed is updated in place and no refetch happens. Without one the punch
        // activity is requested again.
        event.topic?.let {

            /**
             * 在Feed找到数据并更新
             */
            adapter.updateTopic(it)

            switchLabel(it)
            return
        }
        requestPunchActivity()
    }

}
