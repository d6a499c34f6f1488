package com.renrorel.coterie.ui.home.coterie.feed

import android.os.Looper
import android.os.MessageQueue
import android.text.TextUtils
import android.util.Log
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.airbnb.lottie.LottieAnimationView
import com.renrorel.coterie.CoterieAction
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.CoterieViewModel
import com.renrorel.coterie.AppEvents as EventBus
import com.renrorel.coterie.R
import com.renrorel.coterie.SignInMsg
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.formatCount
import com.renrorel.coterie.extension.colorOf as getColorById
import com.renrorel.coterie.extension.stringOf as getStringById
import com.renrorel.coterie.extension.refreshAdapter
import com.renrorel.coterie.extension.setCornerBackground
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.showExtraExpAndLevelDialog
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.home.config.TipConfigLiveData
import com.renrorel.coterie.ui.home.config.vo.SortPattern
import com.renrorel.coterie.ui.home.config.vo.TipRankingHelper
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieUiAction
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.media.video.VideoFullActivity
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.LogUtils.log as log
import com.renrorel.coterie.widget.DESView
import com.renrorel.coterie.widget.FloatDESView
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.signin.SignInViewModel
import com.renrorel.coterie.widget.glide.GlideLoader
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CoterieFragment : AppBaseFragment(),
    DESView.SortChangeListener, FloatDESView.PosListener,
    ShareTopicDialog.ShareGroupCompanion.ShareClickListener, CoroutineScope by MainScope() {
    private val navArgs: CoterieFragmentArgs by navArgs()

    private lateinit var topicsViewModel: TopicsViewModel
    private var homeViewModel: CoterieViewModel? = null

    private var sortPatterns: List<SortPattern>? = null
    private var editorViewModel: TopicEditorRepository? = null

    private lateinit var mSignInModel: SignInViewModel
    private lateinit var permissionViewModel: PermissionViewModel

    companion object Factory {

        fun create(): CoterieFragment {
            val fragment = CoterieFragment()
            return fragment
        }

        /**
         * spans a weak reference to coterieFragment, and try to call refreshCoterieDetail() once the main thread is idle.
         */
        class FragmentIdleHandler(
                private val weakReference: WeakReference<CoterieFragment>
        ) : MessageQueue.IdleHandler {

            override fun queueIdle(): Boolean {
                Log.d("CoterieFragment", "queueIdle")
                // Held weakly so a handler still queued after the fragment is destroyed does not
                // keep it alive; a cleared reference just skips the refresh.
                weakReference.get()?.let {
                    it.refreshCoterieDetail()
                }
                // Returning false unregisters the handler after this one run, so the detail
                // refresh happens once per registration rather than on every idle pass.
                return false
            }
        }
    }

    private fun subscribeUI() {
        // Scoped to the activity, so these view models are shared with other fragments of the same
        // activity; the sign-in and permission models below are per fragment.
        homeViewModel = ViewModelProvider(requireActivity()).get(CoterieViewModel::class.java)
        topicsViewModel = ViewModelProvider(requireActivity(), TopicsViewModel.Factory())
                .get(TopicsViewModel::class.java)

        mSignInModel = ViewModelProvider(this).get(SignInViewModel::class.java)
        permissionViewModel = ViewModelProviders.of(this, PermissionViewModel.Factory())
                .get(PermissionViewModel::class.java)
        editorViewModel = TopicEditorRepository()

        log("subscribeUI", "CoterieFragment${topicsViewModel} ${topicsViewModel.likeStatusLiveData.hasActiveObservers()}")
        topicsViewModel.likeStatusLiveData.observe(viewLifecycleOwner, {
            log("subscribeUI", "CoterieFragment loading observe $it $topicsViewModel")
            // Null and false are treated alike, so the idle and live refreshes run whenever
            // loading is not explicitly true.
            if (it == null || !it) {
                onWindowIdle()
                onLiveChanged()
            }
        })
        // Falls back to the default sort patterns when the tip config has not delivered any yet.
        val list = TipConfigLiveData.getSortPatterns().value

        if (list != null) {
            sortPatterns = list
        } else {
            sortPatterns = TipRankingHelper.defaultSortPatterns()
        }

        feedViewModel.detailLiveData.observe(viewLifecycleOwner, {
            if (it != null) {
                when (it.first) {
                    CoterieUiAction.updateCoterieFeed -> {
                        // Only registers while no handler is stored, so repeated feed updates do
                        // not stack several idle callbacks.
                        if (idleHandler == null) {
                            idleHandler = Factory.FragmentIdleHandler(WeakReference(this))
                            idleHandler?.let { handler ->
                                Log.d(tag, "addIdleHandler")
                                // Looper.myQueue() is the queue of the calling thread; LiveData
                                // observers run on the main thread, so this defers the refresh
                                // until the main queue is idle.
                                Looper.myQueue().addIdleHandler(handler)
                            }
                        }
                        val detail = it.second

                        // When the response carries a toast, only the dialog is shown and the
                        // detail is not applied.
                        detail.toast?.let { toast ->
                            val dialog = AskDialog.create().apply {
                                setContent(toast)
                                setShowCancel(true)
                                setShowClose(false)

                                setConfirmButton(getStringById(R.string.hao)) {
                                    dismiss()
                                }

                                setCancelButton {
                                    dismiss()
                                }

                                show(this@CoterieFragment.childFragmentManager, AskDialog::class.java.simpleName)
                            }

                        } ?: run {
                            setScrolling(false)

                            if (detail.me != null) {
                                applyDetailResponse(detail, isInitializedFlag)
                                liveListViewModel.reformatIdentifier(identifier)
                                log(" adapter.refreshPunch()")
                                adapter.refreshAdapter()
                                topicsLoaded = true
                            } else {
                                ToastUtils.show(getStringById(R.string.user_remove_space))

                                // Waits 1000 ms so the toast is visible before leaving; the view
                                // may be destroyed or the fragment detached during the delay, and
                                // findNavController() needs an attached fragment.
                                launch {
                                    delay(1000)
                                    if (hasDestroyedView or !isAdded) return@launch
                                    // The inclusive popUpTo also removes tab_home itself from the
                                    // back stack before the navigation.
                                    findNavController().navigate(R.id.action_back_home,
                                            null,
                                            NavOptions.Builder().setPopUpTo(R.id.tab_home, true).build())
                                }
                            }
                        }


                    }
                }
            }
        })

        liveViewModel.getLiveEntry().observe(viewLifecycleOwner, {
            // Both live entries are hidden first so that at most one of them is re-shown below.
            requireView().findViewById<AppCompatImageView>(ViewIds.action_live).setVisible(false)
            requireView().findViewById<LottieAnimationView>(ViewIds.action_living).setVisible(false)
            requireView().findViewById<LottieAnimationView>(ViewIds.action_living).d()
            // Admins and co-admins follow adminLiveEnabled; every other role, and a missing detail
            // or role, follows memberLiveEnabled.
            val isOwner = if (coterieDetailResponse?.me?.role == UserRole.admin) {
                it.adminLiveEnabled
            } else {
                if (coterieDetailResponse?.me?.role == UserRole.co_admin) {
                    it.adminLiveEnabled
                } else {
                     it.memberLiveEnabled
                }
            }
            it.publicLive?.let { live ->
                if (live.status == 2 || live.status == 4) {
                    requireView().findViewById<LottieAnimationView>(ViewIds.action_living).setVisible(isOwner)
                    if (isOwner) {
                        requireView().findViewById<LottieAnimationView>(ViewIds.action_living).a()
                    }
                } else {
                    requireView().findViewById<AppCompatImageView>(ViewIds.action_live).setVisible(isOwner)
                }
            } ?: kotlin.run {
                requireView().findViewById<AppCompatImageView>(ViewIds.action_live).setVisible(isOwner)
            }

            showPublic(it.publicLive)
        })

        mSignInModel.getSignInModel().observe(viewLifecycleOwner, {
            if (it == null) {
                return@observe
            }
            // The local detail is updated without a refetch, e.g. a 3-day streak becomes 4 and
            // remind_suffer is added to the experience total, then the change is pushed to
            // CoterieStore.
            val experience = it.remind_serial.remind_suffer

            coterieDetailResponse?.apply {
                me?.apply {
                    this.today_sign_in = true
                    this.serial_sign_in_days += 1
                    this.experiences += experience
                    CoterieStore.dispatch(CoterieAction.CoterieMeUpdate(this@CoterieFragment.identifier, this))
                }

                showDetail(this)
            }


            // An empty id is sent when the member record is absent.
            EventBus.post(SignInMsg(identifier, coterie.me?.id
                    ?: "", it))

            requireActivity().showExtraExpAndLevelDialog(
                    identifier ?: "",
                    it.additions?.find { addition -> addition.high_light },
                    it.toast)

            // Clearing the value stops a re-attached observer from replaying the same sign-in and
            // counting the streak and experience again; the null check above skips this cleared
            // value.
            mSignInModel.getSignInModel().postValue(null)
        })

        createLifecycleObserver().cacheChanged.observe(viewLifecycleOwner, {
            applyCache(chatListViewModel.coterieCacheInfo.value)
        })

        createLifecycleObserver().coterieCacheInfo.observe(viewLifecycleOwner, {
            applyCache(it)

            // The interaction banner stays visible only when this coterie has an interact message
            // with a non-empty formatted count; every other path ends hidden.
            it[identifier]?.let { cacheInfo ->
                cacheInfo.interactMessage?.let { interactMessage ->
                    if (!TextUtils.isEmpty(interactMessage.unReadCount.formatCount())) {
                        // With no context the banner is left as it is.
                        this@CoterieFragment.context?.let { thisContext ->
                            requireView().findViewById<LinearLayout>(ViewIds.interactMessageLL).setVisible(true)
                            requireView().findViewById<LinearLayout>(ViewIds.interactMessageLL).setCornerBackground(
                                    100f,
                                    R.color.color_FFFFFF.getColorById()
                            )
                            requireView().findViewById<EmojiAppCompatTextView>(ViewIds.interactMessageContent).text =
                                    String.format(
                                            getStringById(R.string.interact_message),
                                            interactMessage.unReadCount.formatCount()
                                    )
                            GlideLoader.with(thisContext)
                                    .load(interactMessage.avatar)
                                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                                    .transform(com.werb.a.e())
                                    .into(requireView().findViewById<AppCompatImageView>(ViewIds.interactMessageAvatar))
                        }
                    } else {
                        requireView().findViewById<LinearLayout>(ViewIds.interactMessageLL).setVisible(false)
                    }

                    // Skips the unconditional hide below.
                    return@observe
                }

            }
            requireView().findViewById<LinearLayout>(ViewIds.interactMessageLL).setVisible(false)
        })


        parseViewModel.getParseStatus().observe(viewLifecycleOwner, Observer { t ->
            if (t == null) {
                return@Observer
            }
            ToastUtils.show(getStringById(R.string.video_play_failed))
            // Reset so the failure toast is not shown again when the observer re-attaches.
            parseViewModel.getParseStatus().value = null
        })


        parseViewModel.getParseResult().observe(viewLifecycleOwner, Observer { t ->
            if (t == null) {
                return@Observer
            }
            val key = t.first
            val value = t.second

            // Parse results keyed to another coterie are ignored and not cleared.
            if (coterie.identifier != key) {
                return@Observer
            }

            val video = AttachmentVideo().apply {
                duration(value.duration)
                id(value.id)
                cover(value.cover)
            }

            VideoFullActivity.start(
                    requireActivity(),
                    identifier,
                    value.id,
                    VideoFullActivity.FEED_SOURCE,
                    video
            )

            // Cleared after starting playback so returning to this view does not reopen the video.
            parseViewModel.getParseResult().value = null
        })
    }
}
