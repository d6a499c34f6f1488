package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.extension.stringOf
import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LinkData
import com.renrorel.coterie.model.ParseHtmlVideoResponse
import com.renrorel.coterie.model.Vote
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.common.photopicker.data.AddLabelModel
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.editor.main.KoalaGoodsView
import com.renrorel.coterie.ui.editor.main.KoalaHtmlVideoView
import com.renrorel.coterie.ui.editor.main.KoalaLinkView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.KoalaVoteView
import com.renrorel.coterie.ui.editor.main.MentionInfo
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import com.werb.library.a
import java.io.File
import java.util.ArrayList
import kotlin.Pair
import org.kodein.di.g

/**
 * Hosts the rich editor and turns each picker or sub-screen result into an insert or update in the
 * editor or in the label list.
 */
class NewEditorActivity : AbsKeyBoardActivity(), KoalaRichEditorView.EditorCallbacks.OnImageListener,
    KoalaRichEditorView.EditorCallbacks.OnVideoListener, KoalaRichEditorView.EditorCallbacks.OnFileListener,
    KoalaRichEditorView.EditorCallbacks.OnLinkListener, KoalaRichEditorView.EditorCallbacks.OnVoteListener,
    KoalaRichEditorView.EditorCallbacks.OnGoodsListener, KoalaRichEditorView.EditorCallbacks.OnHtmlVideoListener,
    KoalaRichEditorView.EditorCallbacks.OnTextLinkListener, g {
    /**
     * Every index and range field uses -1 to mean nothing is pending.
     */
    private var selectionStart = -1
    private var htmlVideoIndex = -1
    private var voteIndex: Int = -1
    private var goodsIndex: Int = -1
    private var linkIndex: Int = -1
    /**
     * Selection saved before opening the link screen, restored when the result comes back, then
     * reset to (-1, -1).
     */
    private var selectionRange = Pair(-1,-1)
    /**
     * Set when a text span asked for a link. The next link result then goes into that span instead
     * of making a link block.
     */
    private var editTextCallback : KoalaEditTextView.Spans.LinkSpan? = null
    // file name of the image expected under the image directory
    private var draftText = ""
    private val fileDialog: ListDialog by lazy {
        ListDialog()
    }
    private lateinit var mEditorOptionImpl: EditorOptions
    private val menuDialog: ListDialog by lazy {
        ListDialog()
    }
    private var askDialog: AskDialog? = null

    private val audioPlayer: ListDialog by lazy {
        ListDialog()
    }

    private val mediaAdapter: a by lazy {
        a()
    }

    private val linkDialog: ListDialog by lazy {
        ListDialog()
    }

    /**
     * Image and video picker results are handled whatever the result code is. Every other request
     * is handled only on RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, sbCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, sbCode, data)
        LogUtils.log("NewEditorActivity", "onActivityResult requestCode = $requestCode sbCode = $sbCode")
        // 拿到图片选择器返回的 paths
        val f = PhotoPicker.Defaults.imageRequestCode()
        if (requestCode == f) {
            data?.let {
                val uris = it.getSerializableExtra(PhotoPicker.Defaults.selectedImagesKey()) as ArrayList<*>?
                val r = it.getBooleanExtra(PhotoPicker.Defaults.imageFlagKey(), false)
                if (uris != null) {
                    // A true insert flag means more content follows, so the images are not marked
                    // as the last item. A missing flag counts as false.
                    val isLastValue = mEditorOptionImpl.insertFlag()?.value ?: false
                    addImages(uris, r, !isLastValue)
                }
            }
        } else if (requestCode == PhotoPicker.Defaults.videoRequestCode()) {
            data?.let {
                val videoPath = it.getSerializableExtra(PhotoPicker.Defaults.selectedVideosKey())
                // Any extra that is not a list ends the whole method, so nothing is inserted.
                if (videoPath !is ArrayList<*>) {
                    return
                }
                videoPath.let {
                    for (index in 0 until videoPath.size) {
                        val item = videoPath[index] as VideoBean
                        // Only the final video can be marked last, and only when the insert flag
                        // is not true. For three videos with no flag the marks are false, false,
                        // true.
                        val isLast = if (index == videoPath.size - 1)
                            !(mEditorOptionImpl.insertFlag()?.value ?: false)
                        else false
                        addVideo(item, isLast)
                    }
                }
            }
        } else if (sbCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.Codes.resultHandlerRequestCode()) {
                resultHandler().onResult(data)
            } else if (requestCode == RequestCodes.Codes.imageFileRequestCode()) {
                // 拿到图片的路径
                val path = File(LogUtils.getCacheDir(this), draftText).absolutePath
                if (path.isEmpty()) {
                    return
                }

                val isLastValue = mEditorOptionImpl.insertFlag()?.value ?: false
                addImage(path, !isLastValue)
            } else if (requestCode == RequestCodes.Codes.pickFileRequestCode()) {
                // 拿到文件的路径
                data?.let {
                    val uri = it.data

                    val filePath = LogUtils.getPathFromUri(this, uri)

                    if (filePath.isNullOrEmpty()) {
                        return
                    }

                    val isLastValue = mEditorOptionImpl.insertFlag()?.value ?: false
                    addFile(filePath, !isLastValue)
                }
            } else if (requestCode == RequestCodes.Codes.labelRequestCode()) {
                // 拿到label
                if (data != null) {
                    val doubleSelect = data.getBooleanExtra(IntentKeys.Keys.doubleSelectKey, false)
                    val label = data.getSerializableExtra(IntentKeys.Keys.resultKey)
                    if (label != null) {
                        when (label) {
                            is Label -> {
                                // Double-select removes every label with this id and does not add
                                // it back, so choosing it again turns it off.
                                if (doubleSelect) {
                                    // remove the labels with the same id
                                    val innerData = mediaAdapter.a().filter { (it as? Label)?.id == label.id }
                                    if (innerData.isNotEmpty()) {
                                        innerData.forEach {
                                            mediaAdapter.c(it)
                                        }
                                    }
                                    // refresh add label
                                    var clickCount = mediaAdapter.a().count { it is Label && (it as Label).isClicked }
                                    val index = mediaAdapter.a().indexOfLast { it is AddLabelModel }
                                    // Only an add-label item found after position 0 is refreshed.
                                    if (index > 0) {
                                        val labelModel = mediaAdapter.a()[index] as? AddLabelModel
                                        labelModel?.let {
                                            it.setClickedCount(clickCount)
                                        }
                                        // The count is passed as the payload, so the adapter can
                                        // rebind just that item.
                                        mediaAdapter.notifyItemChanged(index, clickCount)
                                    }
                                } else {
                                    // Any earlier copy is removed first, so the label shows once
                                    // and sits at the head of the list.
                                    val innerData = mediaAdapter.a().filter { (it as? Label)?.id == label.id }
                                    if (innerData.isNotEmpty()) {
                                        innerData.forEach {
                                            mediaAdapter.c(it)
                                        }
                                    }
                                    label.isClicked = true
                                    mediaAdapter.a(0, label)

                                    var clickCount = mediaAdapter.a().count { it is Label && (it as Label).isClicked }
                                    val index = mediaAdapter.a().indexOfLast { it is AddLabelModel }
                                    if (index > 0) {
                                        val labelModel = mediaAdapter.a()[index] as? AddLabelModel
                                        labelModel?.let {
                                            it.setClickedCount(clickCount)
                                        }
                                        mediaAdapter.notifyItemChanged(index, clickCount)
                                    }
                                    // Scrolls to the head so the label just inserted at position 0
                                    // is visible.
                                    findViewById<RecyclerView>(R.id.recycle_labels).scrollToPosition(0)
                                }
                            }
                        }
                    }
                }

                // Runs after every label result, even with null data. Posting delays the click
                // until the current work on the main thread finishes.
                findViewById<KoalaRichEditorView>(R.id.editor).post {
                    findViewById<KoalaRichEditorView>(R.id.editor).performClick()
                }
            } else if (requestCode == RequestCodes.Codes.userRequestCode()) {
                if (data != null) {
                    // 拿到user
                    val user = data.getSerializableExtra(IntentKeys.Keys.resultKey)
                    if (user != null) {
                        when (user) {
                            is UserInfo -> {
                                // The trailing space after the nickname ends the mention, so
                                // typing goes on as plain text.
                                findViewById<KoalaRichEditorView>(R.id.editor).insertMention( MentionInfo(user.id.orEmpty(),
                                    "${user.nickname} "
                                ))
                            }
                        }
                    }
                }
            } else if (requestCode == RequestCodes.Codes.restoreRequestCode()) {
                data?.let {
                    // The default is true: without the extra the editor is cleared and reloaded
                    // instead of closed.
                    val showConfirm = it.getBooleanExtra(IntentKeys.Keys.showConfirmKey, true)
                    if (showConfirm) {
                        findViewById<KoalaRichEditorView>(R.id.editor).clear()
                        findViewById<KoalaRichEditorView>(R.id.editor).initContent()
                    } else {
                        this.finish()
                    }
                }
            } else if (requestCode == RequestCodes.Codes.parseHtmlRequestCode()) {
                /*
                 * 视频 解析
                 */
                val data = data?.getSerializableExtra("parseHtml") as? ParseHtmlVideoResponse
                if (data != null) {
                    // If a video view sits at the remembered index it is updated in place.
                    // Otherwise the parsed video goes in as a new block.
                    val currentView = findViewById<KoalaRichEditorView>(R.id.editor).getViewAt(htmlVideoIndex)
                    if (currentView is KoalaHtmlVideoView) {
                        val link = LinkData()
                        link.setVideoUrl(data.videoUrl())
                        link.setTitle(data.title())
                        link.setCover(data.cover())
                        currentView.bindLink(link)
                    } else {
                        addParsedVideoLink(data, true)
                    }
                }
            } else if (requestCode == RequestCodes.Codes.voteRequestCode()) {
                val response = data?.getSerializableExtra("vote") as? Vote
                if (response == null) return

                LogUtils.log("添加投票返回成功 response = $response")
                val currentView = findViewById<KoalaRichEditorView>(R.id.editor).getViewAt(voteIndex)
                // Editing an existing vote rebinds its view. If no vote view is at voteIndex, a
                // new vote is inserted.
                if (currentView is KoalaVoteView) {
                    currentView.bindData(response)
                } else {
                    findViewById<KoalaRichEditorView>(R.id.editor).insertData(response, true, false)
                }
            } else if (requestCode == 73) {
                addGoods(data)
            } else if (requestCode == 82) {
                val response =
                    (data?.getSerializableExtra("goods_info")) as? GoodsInfo
                        ?: return

                LogUtils.log("编辑商品返回成功 response = $response")
                // An edited goods result only updates an existing goods view. If none is at
                // goodsIndex, the result is dropped.
                val currentView = findViewById<KoalaRichEditorView>(R.id.editor).getViewAt(goodsIndex)
                if (currentView is KoalaGoodsView) {
                    currentView.bindData(response)
                }
            } else if (requestCode == RequestCodes.Codes.linkRequestCode()) {
                // The link screen can also return goods. Goods take priority, and the link fields
                // are ignored even when the goods limit stopped the insert.
                if (addGoods(data)) {
                    return
                }

                val linkUrl = data?.getStringExtra("link_url")
                val descUrl = data?.getStringExtra("link_desc")

                // A local copy lets the nullable var be used without a null check on each access.
                // The field is cleared afterwards even when focus is not on a text view, so an old
                // span is never reused.
                val editTextCallbackCopy = editTextCallback
                if (editTextCallbackCopy != null) {
                    val editTextView = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView
                    if (editTextView is KoalaEditTextView) {
                        editTextView.insertLink(editTextCallbackCopy, linkUrl.orEmpty(), descUrl.orEmpty())
                    }

                    editTextCallback = null
                } else {
                    // not empty deal with link
                    if (!linkUrl.isNullOrEmpty()) {
                        // A link view at linkIndex is edited in place. Otherwise the saved
                        // selection becomes a URL span, and with no text field focused a new link
                        // block is added.
                        val currentView = findViewById<KoalaRichEditorView>(R.id.editor).getViewAt(linkIndex)

                        if (currentView is KoalaLinkView) {
                            currentView.updateLink(linkUrl, descUrl)
                        } else {
                            val editTextView = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView
                            if (editTextView is KoalaEditTextView) {
                                editTextView.selectRange(selectionRange.first, selectionRange.second)
                                editTextView.setSelectionUrlSpan(LinkData(url =  linkUrl, descri = descUrl))
                                selectionRange = Pair(-1, -1)
                            } else {
                                addLink(linkUrl, descUrl)
                            }
                        }
                    } else {
                        // An empty link only restores the earlier selection and changes no
                        // content.
                        val editTextView = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView

                        if (editTextView is KoalaEditTextView) {
                            editTextView.selectRange(selectionRange.first, selectionRange.second)
                        }

                        selectionRange = Pair(-1, -1)
                    }
                }
            }
        }
    }

    // returns true when the result carried goods info
    private fun addGoods(intent: Intent?): Boolean {
        // Returns true whenever goods info is present, including when the limit blocks the insert,
        // so callers stop handling the result.
        val response = intent?.getSerializableExtra("goods_info") as? GoodsInfo
        if (response != null) {
            LogUtils.log("添加商品返回成功 response = $response")
            // The limit is checked before the insert, so going over it shows a toast and leaves
            // the content as it was.
            if (findViewById<KoalaRichEditorView>(R.id.editor).isGoodsLimitReached()) {
                ToastUtils.show(stringOf(this, R.string.add_goods_limit))
                return true
            }
            findViewById<KoalaRichEditorView>(R.id.editor).insertData(response, false, false)
            refreshLastState()
            return true
        }
        return false
    }
}
