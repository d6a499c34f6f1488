/*
 * Base activity that fetches share data for one live session and sends it to whichever target the
 * user picks in a share dialog. Calling shareLive, directly or through clickListener, asks
 * liveViewModel for a ShareLiveResponse. It stores the response in shareInfo, tags its URL, shows
 * the dialog and registers this activity as the dialog's listener. onShareClick then dismisses the
 * dialog and branches on the chosen item's shareTo name. shareInfo is lateinit, so onShareClick
 * depends on the fetch callback having already run.
 */
package com.renrorel.coterie.ui.home.coterie.live

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp2Px
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.im.presentation.model.LiveMessage
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.share.ShareCommon
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.proxy.share.share
import com.renrorel.coterie.store.AppStorage as AttachmentStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.live.data.ShareLiveResponse
import com.renrorel.coterie.utils.CoterieTextUtils as ImageUrlUtils
import com.renrorel.coterie.utils.ImageUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.safeGet
import com.renrorel.coterie.utils.qq.QQShareLink
import com.renrorel.coterie.utils.qq.QQShareType
import com.renrorel.coterie.utils.wx.WXShareType
import com.renrorel.coterie.utils.wx.WxShareLink
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.glide.GlideApp
import com.renrorel.coterie.widget.share.ShareToXActivity
import com.werb.azure.Azure
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class LiveShareActivity : AppBaseActivity(), ShareTopicDialog.ShareGroupCompanion.ShareClickListener {

    /**
     * Scoped to this activity through ViewModelProvider(this), so subclasses reading liveViewModel
     * get the same instance.
     */
    protected val liveViewModel: LiveViewModel2 by lazy{
        ViewModelProvider(this).get(LiveViewModel2::class.java)
    }

    /**
     * Built once on first use with the poster share targets, then reused by every later shareLive
     * call.
     */
    private val shareLiveDialog: ShareTopicDialog by lazy { ShareTopicDialog(this, ShareManager().getPosterShareTargets(), false) }

    /**
     * Only assigned inside the fetchShareInfo callback; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var shareInfo: ShareLiveResponse

    /**
     * Read from the intent once, on first access, and only used when building the IM LiveMessage.
     */
    protected val identifier: String by lazy { intent.getStringExtra("identifier") }

    lateinit var liveId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to an empty string when the intent carries no liveId, and that value is still
        // passed to fetchShareInfo.
        liveId = intent.getStringExtra("liveId") ?: ""
    }

    fun shareLive() {

        liveViewModel.fetchShareInfo(liveId) {
            shareInfo = it
            // The contains check stops the marker from being appended twice when the server URL
            // already has it. For example, "…/live?id=5" becomes "…/live?id=5&share=uvwshare".
            val stringBuilder = StringBuilder(shareInfo.url)
            if (!stringBuilder.contains("share=uvwshare")) {
                stringBuilder.append("&share=uvwshare")
            }
            // Writes the tagged URL back into shareInfo so the WeChat, QQ, Weibo and copy branches
            // all use it.
            shareInfo.url = stringBuilder.toString()

            shareLiveDialog.show()
            shareLiveDialog.setOnShareClickListener(this@LiveShareActivity)
        }
    }

    val clickListener = View.OnClickListener { shareLive() }

    override fun onShareClick(data: ShareTopicDialog.ShareGroupCompanion.ShareItem) {
        // Runs in viewModelScope, so the work is cancelled when the view model is cleared.
        liveViewModel.viewModelScope.launch {
            shareLiveDialog.dismiss()

            with(data) {
                when {
                    shareTo == ShareTo.WECHAT.name -> {
                        // Runs in a separate coroutine because toPngBytes loads the thumbnail
                        // bitmap through Glide and waits for the result.
                        GlobalScope.launch {
                            ShareCommon(shareTo).share {
                                wxShareLink = with(shareInfo) {
                                    WxShareLink(url, title, description, thumbnailUrl.toPngBytes(), WXShareType.WXSceneSession)
                                }
                            }
                        }

                    }
                    shareTo == ShareTo.WECHAT_MOMENT.name -> {
                        showLoading(true)
                        // A random UUID file name keeps repeated poster shares from overwriting
                        // each other inside the AttachmentStore directory.
                        val filePath =
                            AttachmentStore.directory() + "/" + UUID.randomUUID() + ".jpg"

                        // Save the poster to a local file, then share that file
                        GlobalScope.launch {
                            delay(0)
                            // Loads the full poster as a bitmap. When safeGet yields null, the
                            // bundled icon_new resource is used instead, so a bitmap is always
                            // saved.
                            val bmp = GlideApp.with(MyApp.instance).asBitmap()
                                .load(shareInfo.posterUrl)
                                .submit().safeGet() ?: BitmapFactory.decodeResource(
                                MyApp.instance.resources,
                                R.mipmap.icon_new
                            )
                            // After the save completes, the callback hides the loading state and
                            // switches to Dispatchers.Main before sharing the local file path.
                            ImageUtils.saveBitmap(bmp, filePath) {
                                showLoading(false)
                                GlobalScope.launch(Dispatchers.Main) {
                                    delay(0)
                                    ShareCommon(shareTo).share {
                                        shareImgUrl = filePath
                                    }
                                }
                            }

                        }
                    }
                    shareTo == ShareTo.QQ.name -> {
                        ShareCommon(shareTo).share {
                            // Gives the share call a WeakReference to this activity instead of a
                            // strong one.
                            weakReference = WeakReference(this@LiveShareActivity)
                            qqShareLink = with(shareInfo) {
                                // The app name comes from string resources; the thumbnail URL is
                                // passed through unchanged, not converted to bytes as in the
                                // WeChat branch.
                                QQShareLink(
                                    MyApp.instance.stringRes(R.string.app_name),
                                    url,
                                    title,
                                    thumbnailUrl,
                                    "",
                                    QQShareType.DEFAULT,
                                    null
                                )
                            }
                        }
                    }
                    shareTo == ShareTo.WEIBO.name -> {
                        ShareCommon(shareTo).share {
                            weakReference = WeakReference(this@LiveShareActivity)
                            // The share text is the title, a single space, then the tagged URL.
                            wbShareText = shareInfo.title + " " + shareInfo.url
                        }
                    }
                    shareTo == ShareTo.IM.name -> {
                        // Opens the chat picker with a LiveMessage built from the title,
                        // thumbnail, identifier and liveId; shareInfo.url is not used here.
                        ShareToXActivity.start(
                            this@LiveShareActivity,
                            toChat = true,
                            sharedMixLive = LiveMessage(
                                title = shareInfo.title,
                                img = shareInfo.thumbnailUrl,
                                identifier,
                                liveId
                            )
                        )
                    }
                    shareTo == ShareTo.BUILD_POSTER.name -> {
                        // Requests storage read and write permissions, and saves the poster to the
                        // album only if they are granted; a denial does nothing.
                        with(Azure(this@LiveShareActivity as FragmentActivity)) {
                            permissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ).subscribe { granted ->
                                if (granted) {
                                    ImageUtils.saveImageToAlbum(shareInfo.posterUrl)
                                }
                            }.request()
                        }
                    }
                    shareTo == ShareTo.COPY_URL.name -> {
                        val clipboard =
                            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Copies the tagged URL to the clipboard, then confirms with a toast.
                        clipboard.text = shareInfo.url
                        ToastUtils.show(this@LiveShareActivity, getString(R.string.copy_success))
                    }

                }

            }
        }
    }

    /**
     * Called on the thumbnail URL from the WeChat coroutine. A non-null URL is passed through
     * appendOssWidth with a 32dp width before loading. A null receiver or a null load result falls
     * back to icon_new. PNG output is lossless, so the quality of 100 does not change the bytes.
     */
    fun String?.toPngBytes(): ByteArray {
        val bitmap = (this?.let { url ->
            GlideApp.with(MyApp.instance).asBitmap().load(
                ImageUrlUtils.appendOssWidth(
                    url,
                    32f.dp2Px()
                )
            ).submit().safeGet()
        } ?: BitmapFactory.decodeResource(MyApp.instance.resources, R.mipmap.icon_new))
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        return output.toByteArray()
    }
}
