package com.renrorel.coterie.ui.home.coterie.punch

import android.app.Activity
import android.graphics.Bitmap
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.ForegroundObserver as ProxyManager
import com.renrorel.coterie.R
import com.renrorel.coterie.im.presentation.model.SharedImage
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.network.repository.ShareBehaviorHelper
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.extension.FileCallback
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.extension.notifyGallery
import com.renrorel.coterie.extension.saveToSdcard
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareImage
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.promptJoinCoterie as handleNotMember
import com.renrorel.coterie.utils.ToastUtils.show as toast
import com.renrorel.coterie.utils.ToastUtils.show as toastSuccess
import com.renrorel.coterie.widget.ScreenShotRecycleView.ScreenShotCallback
import com.renrorel.coterie.widget.ShareTopicDialog.ShareGroupCompanion.ShareItem
import com.renrorel.coterie.widget.share.ShareToXActivity
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

class PunchNoteShareActivity : AppBaseActivity() {
    class ScreenShotListener(
        private val activity: PunchNoteShareActivity,
        private val shareItem: ShareItem
    ) : ScreenShotCallback {
        override fun onScreenShot(bitmap: Bitmap?) {
            bitmap?.let {

                val savePath = "${AppStorage.directory()}/${UUID.randomUUID()}.jpg"
                it.saveToSdcard(savePath, object : FileCallback {
                    override fun onSaved(file: File) {
                        activity.hideLoading(false, true)
                        if (!it.isRecycled) {
                            it.recycle()
                        }
                        activity.topic?.let { topic ->
                            val identifier = topic.space?.identifier ?: ""
                            val shareTo = shareItem.shareTo
                            if (shareTo == ShareTo.WECHAT.name) {
                                if (topic.type == TopicType.CHECK_IN_NOTE.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.reshareTopicNote(identifier, topic.id)
                                    )
                                } else if (topic.type == TopicType.TOPIC.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.shareTopicNote(identifier, topic.id)
                                    )
                                }
                                ShareManager().share(
                                    ShareData(
                                        ShareTo.WECHAT.name,
                                        ShareType.IMAGE.name,
                                        longImagePath = ShareImage(savePath, topic)
                                    ).also {
                                        it.identifier = identifier
                                    })
                            } else if (shareTo == ShareTo.WECHAT_MOMENT.name) {
                                if (topic.type == TopicType.CHECK_IN_NOTE.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.reshareTopicNote(identifier, topic.id)
                                    )
                                } else if (topic.type == TopicType.TOPIC.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.shareTopicNote(identifier, topic.id)
                                    )
                                }
                                ShareManager().share(
                                    ShareData(
                                        ShareTo.WECHAT_MOMENT.name,
                                        ShareType.IMAGE.name,
                                        longImagePath = ShareImage(savePath, topic)
                                    ).also {
                                        it.identifier = identifier
                                    })

                            } else if (shareTo == ShareTo.WEIBO.name) {
                                if (topic.type == TopicType.CHECK_IN_NOTE.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.reshareTopicNote(identifier, topic.id)
                                    )
                                } else if (topic.type == TopicType.TOPIC.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.shareTopicNote(identifier, topic.id)
                                    )
                                }
                                ShareManager(WeakReference<Activity>(activity)).share(
                                    ShareData(
                                        ShareTo.WEIBO.name,
                                        ShareType.IMAGE.name,
                                        longImagePath = ShareImage(savePath, topic)
                                    ).also {
                                        it.identifier = identifier
                                    })
                            } else if (shareTo == ShareTo.QQ.name) {
                                if (topic.type == TopicType.CHECK_IN_NOTE.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.reshareTopicNote(identifier, topic.id)
                                    )
                                } else if (topic.type == TopicType.TOPIC.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.shareTopicNote(identifier, topic.id)
                                    )
                                }
                                ShareManager(WeakReference<Activity>(activity)).share(
                                    ShareData(
                                        ShareTo.QQ.name,
                                        ShareType.IMAGE.name,
                                        longImagePath = ShareImage(savePath, topic)
                                    ).also {
                                        it.identifier = identifier
                                    })
                            } else if (shareTo == ShareTo.IM.name) {
                                ShareBehaviorHelper.shareBehavior(
                                    identifier = identifier,
                                    share_channel = 6,
                                    topic = topic
                                )
                                val response = CoterieStore.getCoterie(identifier)
                                if (response?.me == null) {
                                    activity.handleNotMember(identifier)
                                    return
                                }
                                ShareToXActivity.start(
                                    activity,
                                    true,
                                    sharedImage = SharedImage(identifier, savePath)
                                )
                            } else if (shareTo == ShareTo.FACEBOOK.name) {
                                ShareManager(WeakReference<Activity>(activity)).share(
                                    ShareData(
                                        ShareTo.FACEBOOK.name,
                                        ShareType.IMAGE.name,
                                        longImagePath = ShareImage(savePath, topic)
                                    )
                                )
                            } else if (shareTo == ShareTo.TWITTER.name) {
                                ShareManager(WeakReference<Activity>(activity)).share(
                                    ShareData(
                                        ShareTo.TWITTER.name,
                                        ShareType.IMAGE.name,
                                        longImagePath = ShareImage(savePath, topic)
                                    )
                                )
                            } else if (shareTo == ShareTo.MORE.name) {
                                ShareManager(WeakReference<Activity>(activity)).share(
                                    ShareData(
                                        ShareTo.MORE.name,
                                        ShareType.IMAGE.name,
                                        longImagePath = ShareImage(savePath, topic)
                                    )
                                )
                            } else if (shareTo == ShareTo.SAVE_IMAGE.name) {
                                ShareBehaviorHelper.shareBehavior(
                                    identifier = identifier,
                                    share_channel = 7,
                                    topic = activity.topic
                                )
                                file.notifyGallery()
                                activity.toastSuccess(
                                    getString(MyApp.instance, R.string.photo_save_succeed)
                                )
                            }
                        }
                    }
                })
            }
        }

        override fun onLimitReached() {
            activity.hideLoading(false, true)
            activity.toast(
                getString(activity, R.string.long_picture_limit)
            )
        }
    }
}
