package com.renrorel.coterie.ui.home.coterie.feed

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.MessageQueue
import android.util.Log
import android.widget.RelativeLayout
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.captureBitmap
import com.renrorel.coterie.extension.compressToSdcard
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.JoinMode
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.proxy.ShareCoterie
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.network.repository.ShareBehaviorHelper
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.home.coterie.live.LiveViewModel
import com.renrorel.coterie.widget.DESView
import com.renrorel.coterie.widget.FloatDESView
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.dialog.AreaUpdateDialog
import com.renrorel.coterie.widget.dialog.GiveVipDialog
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.au
import kotlinx.coroutines.launch

class CoterieFragment : AppBaseFragment(), DESView.SortChangeListener, FloatDESView.PosListener,
    ShareTopicDialog.ShareGroupCompanion.ShareClickListener, CoroutineScope {

    private var feedLoaded = false
    private var hasChildSpace = false
    private var shareDialog: ShareTopicDialog? = null
    private var pageIndex: Int = 0
    private lateinit var identifier: String
    private lateinit var coterie: Coterie
    private var editorViewModel2: TopicEditorRepository? = null
    private var imageBytes: ByteArray? = null
    private lateinit var mPermissionViewModel: PermissionViewModel
    private val coterieOperationViewModel by lazy { LiveViewModel() }
    private val args: CoterieFragmentArgs by navArgs()
    private val adapter: com.werb.library.a_2 = com.werb.library.a_2()
    private val feedListener = FeedListener()

    companion object Factory {
        fun create(): CoterieFragment = CoterieFragment()

        // Defers the coterie detail refresh until the main message queue is idle.
        class FragmentIdleHandler(private val weakReference: WeakReference<CoterieFragment>) : MessageQueue.IdleHandler {

            override fun queueIdle(): Boolean {
                Log.d("CoterieFragment", "queueIdle")
                val fragment = weakReference.get()
                fragment?.refreshCoterieDetail()
                // Returning false unregisters this handler after its first idle pass. The weak
                // reference lets the fragment be collected meanwhile, in which case the refresh is
                // skipped.
                return false
            }
        }
    }

    private fun showShareMenu() {
        // The menu is built inside the callback, so it only appears after the authorization answer
        // arrives.
        mPermissionViewModel.requestAuthorization(identifier, name = Permissions.unaudited_invitation.name, showLoading = true, callback = {
            val shouldUseInviteMiniProgram =
                    if (it.is_authorized) (coterie.new_join_mode == JoinMode.question.name || coterie.new_join_mode == JoinMode.permission.name) else false
            val shareTargets = ShareManager().getDefaultShareTargets()
            // remove invite free
            if (!shouldUseInviteMiniProgram || LogUtils.isDebugMode) shareTargets.remove(ShareTo.INVITE_FREE.name)
            // giveVip
            var shouldGiveVip = coterieDetailResponse?.vip != null && coterieDetailResponse?.vip?.vipBlock == 1 && coterieDetailResponse?.me?.role == UserRole.admin && coterieDetailResponse?.space?.new_join_mode != JoinMode.nobody.name
            if (!shouldGiveVip) shareTargets.remove(ShareTo.GIVE_VIP.name)

            shareDialog = ShareTopicDialog(requireActivity(), shareTargets, true)
            shareDialog?.show()
            shareDialog?.setOnShareClickListener(this)
        })
    }

    override fun onShareClick(data: ShareTopicDialog.ShareGroupCompanion.ShareItem) {
        shareDialog?.dismiss()
        // Without an icon URL no share happens for any target, not even copy or QR. The dialog is
        // already dismissed at that point.
        val url = coterie.icon?.url ?: return
        if (data.shareTo == ShareTo.WECHAT.name) {
            // Paid coteries need extra work in a coroutine behind the global loading indicator.
            // Other kinds share the mini program right away.
            if (coterie.kind == KindMode.pay.name) {
                this.showGlobalLoading(true)
                launch(au.c()) {
                    sharePayCoterie(url, data, imageBytes)
                }
            } else {
                ShareManager().share(ShareData(data.shareTo, ShareType.MINI_PROGRAM.name, ShareCoterie(coterie, thumbData = imageBytes).apply {
                    inviteName = coterieDetailResponse?.me?.nickname ?: ""
                }))
            }
        } else if (data.shareTo == ShareTo.WECHAT_MOMENT.name) {
            this.showGlobalLoading(true)
            launch(au.c()) {
                shareMomentCoterie(url, data, imageBytes)
            }
        } else if (data.shareTo == ShareTo.QQ.name) {
            // Link shares to QQ, Weibo, Twitter and Facebook get a weak activity reference; the
            // WeChat paths use the no-argument manager.
            ShareManager(WeakReference(requireActivity()))
                    .share(ShareData(ShareTo.QQ.name, ShareType.LINK.name, ShareCoterie(coterie)))
        } else if (data.shareTo == ShareTo.WEIBO.name) {
            ShareManager(WeakReference(requireActivity())).share(ShareData(ShareTo.WEIBO.name, ShareType.LINK.name, ShareCoterie(coterie)))
        } else if (data.shareTo == ShareTo.TWITTER.name) {
            ShareManager(WeakReference(requireActivity())).share(ShareData(ShareTo.TWITTER.name, ShareType.LINK.name, ShareCoterie(coterie)))
        } else if (data.shareTo == ShareTo.FACEBOOK.name) {
            ShareManager(WeakReference(requireActivity())).share(ShareData(ShareTo.FACEBOOK.name, ShareType.LINK.name, ShareCoterie(coterie)))
        } else if (data.shareTo == ShareTo.QR_CODE.name) {
            ShareBehaviorHelper.shareBehavior(identifier, 14)
            CoterieQRCodeShareActivity.start(requireActivity(), coterie.identifier)
        } else if (data.shareTo == ShareTo.COPY_URL.name) {
            ShareBehaviorHelper.shareBehavior(identifier, 15)
            val cm = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.text = coterie.shareUrl
            ToastUtils.show(resources.getString(R.string.copy_success))
        } else if (data.shareTo == ShareTo.INVITE_FREE.name) {
            // The free invite goes out through the WeChat target with its own mini program share
            // type.
            ShareManager().share(ShareData(ShareTo.WECHAT.name, ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_QUESTION_INVITE.name, ShareCoterie(coterie)))
        } else if (data.shareTo == ShareTo.GIVE_VIP.name) {
            val dialog = GiveVipDialog.create()
            // The VIP invite is sent only once the dialog submits, carrying the chosen duration
            // and give type.
            dialog.setOnSubmit { request ->
                ShareManager().share(ShareData(ShareTo.WECHAT.name, ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_VIP_INVITE.name,
                        ShareCoterie(coterie).apply {
                            inviteVip = true
                            memberDuration = request.value
                            giveType = request.cell
                        }))
            }
            dialog.show(childFragmentManager, GiveVipDialog::class.java.simpleName)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.Codes.REFRESH_FEED -> {
                    // scroll back to the top once the list has been laid out again
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).post {
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).invalidateItemDecorations()
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
                    }
                }
                RequestCodes.Codes.TO_ANSWER_RESULT -> {
                    // A missing extra, or one that is not a Topic, ends handling without any side
                    // effect.
                    val target = data?.getSerializableExtra(IntentKeys.topicExtra) as? Topic ?: return

                    // A random UUID gives every capture its own file, so an earlier share image is
                    // never overwritten.
                    val path = "${AppStorage.directory()}/${UUID.randomUUID()}.1"
                    val bitmap = requireView().findViewById<RelativeLayout>(R.id.root_view).captureBitmap()
                    // 409600 bytes is 400 × 1024, so the image is compressed to at most 400 KiB. A
                    // null capture writes nothing and never reaches the callback.
                    bitmap?.compressToSdcard(filePath = path, callback = ShareImageCallback(target, path, this), maxSize = 409600)

                }
                RequestCodes.Codes.TO_DO_AUTH_LIST -> {
                    val target = data?.getSerializableExtra(IntentKeys.topicExtra) as? Topic ?: return
                    val dialog = AreaUpdateDialog.clearViewCache()
                    dialog.setCoterieId(identifier)
                    dialog.setOnDetailClick(DetailClickCallback(dialog, target, this))
                    dialog.show(childFragmentManager, AreaUpdateDialog::class.java.simpleName)
                }
                // Both live creation results reload the live entry, so a new talk or video shows
                // up.
                RequestCodes.Codes.CREATE_LIVE_TALK -> {
                    coterieOperationViewModel.loadLiveEntry(identifier)
                }
                RequestCodes.Codes.CREATE_LIVE_VIDEO -> {
                    coterieOperationViewModel.loadLiveEntry(identifier)
                }
            }
        }
    }
}
