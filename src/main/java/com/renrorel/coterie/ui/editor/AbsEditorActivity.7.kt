package com.renrorel.coterie.ui.editor

import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.stringOf as getStringById
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.ui.common.AtUserActivity
import com.renrorel.coterie.ui.common.photopicker.data.AddLabelModel
import com.renrorel.coterie.ui.editor.label.AddLabelHolder
import com.renrorel.coterie.ui.editor.label.LabelHolder
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.home.coterie.setting.AddLabelEvent
import com.renrorel.coterie.utils.LabelPermissions
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.FlowLayoutManager
import com.renrorel.coterie.widget.dialog.ListDialog
import kotlinx.android.synthetic.main.activity_editor.*
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class AbsEditorActivity : AbsKeyBoardActivity(), KoalaRichEditorView.Callbacks.OnImageClickListener,
    KoalaRichEditorView.Callbacks.OnVideoClickListener, KoalaRichEditorView.Callbacks.OnHtmlVideoClickListener,
    KoalaRichEditorView.Callbacks.OnAudioClickListener, KoalaRichEditorView.Callbacks.OnFileClickListener,
    KoalaRichEditorView.Callbacks.OnLinkClickListener,
    CoroutineScope {


    companion object {
        private var imageLimit = 0
        private var maxBannerTextLength = 0
        private var maxPictureHeight = 0

        //正文最多字数
        private var maxTextLength = 0
    }

    private var pendingData: Any? = null
    /**
     * Each dialog is built on first access and reused afterwards.
     */
    private val imageDialog by lazy { createImageDialog() }
    private val videoDialog by lazy { createVideoDialog() }
    private val videoFailedDialog by lazy { createVideoFailedDialog() }
    private val audioDialog by lazy { createAudioDialog() }
    private lateinit var audioRecordDialog: ListDialog
    protected lateinit var labelAdapter2: com.werb.library.a_2

    private var cursorIndex: Int = 0
    private var blockEnd: Int = 0
    private var audioCount: Int = 0
    private var audioIndex: Int = 0
    private var fileIndex: Int = 0
    private var currentEditorIndex: Int = 0  // 记录当前操作的 editor_index

    protected fun showTextLimitToast() {
        // The toast appears only when the character count is strictly above maxTextLength.
        if (editor.charactersCount > maxTextLength){
            ToastUtils.show(this,getStringById(R.string.editor_max_text_limit).format(maxTextLength.toString()))
        }
    }

    protected fun setDrawableRes(view: ImageView, resource: Int) {
        val color = ActivityCompat.getColor(this, resource)
        DrawableCompat.setTint(view.drawable, color)
    }

    protected fun openAtUserPicker() {
        AtUserActivity.launcher.start(
            this,
            RequestCodes.Codes.getCode41(),
            coterie,
            RequestCodes.Codes.getCode49()
        )
    }


    /**
     * duration is a shared Ref so every InsertRunnable gets the same counter object. The
     * hide-loading post is queued last, using whatever value duration holds after the loop. Posts
     * with equal delays run in the order they were queued.
     */
    protected fun insertItemsDelayed(flag: Boolean = true) {
        showLoading(true)
        val duration = Ref.LongRef()
        duration.element = 0L
        for (it in getTopicNames()) {
            editor.postDelayed(InsertRunnable(it, this, flag, duration), duration.element)

        }
        editor.postDelayed({
            showLoading(false)
        }, duration.element)
    }


    private lateinit var labelAdapter: com.werb.library.a.a_2
    private lateinit var addLabelItemListener: com.werb.library.a.a_2
    /**
     * Each show method saves the tapped editor index in its own field before opening its dialog.
     */
    override fun showImageDialog(index: Int) {
        cursorIndex = index
        applyOrientation()
        imageDialog.show(supportFragmentManager, "imageDialog")
    }

    override fun showVideoDialog(index: Int) {
        blockEnd = index
        applyOrientation()
        videoDialog.show(supportFragmentManager, "videoDialog")
    }

    override fun showHtmlVideoDialog(index: Int) {
        audioCount = index
        applyOrientation()
        htmlVideoDialog.show(supportFragmentManager, "html_videoDialog")
    }

    override fun showAudioDialog(index: Int) {
        audioIndex = index
        applyOrientation()
        audioDialog.show(supportFragmentManager, "audioDialog")
    }

    override fun showFileDialog(index: Int) {
        fileIndex = index
        applyOrientation()
        fileDialog().show(supportFragmentManager, "file")
    }

    override fun showLinkDialog(index: Int) {
        currentEditorIndex = index
        applyOrientation()
        linkDialog.show(supportFragmentManager, "linkDialog")
    }



    protected fun initLabel(limit: Int = 5) {

        // The limit goes into the companion, so every editor instance shares it.
        imageLimit = limit
        updateLabelLayout()
        labelAdapter2.a(LabelHolder::class.java, labelAdapter, mapOf("identifier" to (coterie?.identifier ?: "")))
        labelAdapter2.a(AddLabelHolder::class.java, addLabelItemListener)
        labelAdapter2.a(recycle_labels)

        // 添加自定义标签按钮
        if (coterie != null && coterie?.allow_custom_label == true) {
            // The button model is given the item count at the moment it is added.
            labelAdapter2.b(AddLabelModel(labelAdapter2.itemCount))
        }

        // 加载置顶标签
        loadPinnedLabels()

        labelUpLayout.setOnClickListener {
            updateLabelLayout()
        }
    }

    private val itemSpacing: RecyclerView.ItemDecoration = SpacingItemDecoration(dpToPx(13f),0,dpToPx(37f),0,0,0)
    private val defaultDecoration: RecyclerView.ItemDecoration = SpacingItemDecoration(dpToPx(10f),dpToPx(10f),dpToPx(10f),dpToPx(10f),0,0)
    /**
     * Each call flips the mode. Linear switches to flow with the arrow at 0° and 13dp padding;
     * otherwise it switches to a horizontal strip with the arrow at 180° and 37dp padding. The
     * other decoration is removed before adding, so only one applies.
     */
    private fun updateLabelLayout() {
        if (recycle_labels.layoutManager is LinearLayoutManager){
            recycleLabelLayout.setPadding(0,0,dpToPx(13f),0)
            ivDropDown.animate().rotation(0f).setDuration(100).start()
            recycle_labels.layoutManager=FlowLayoutManager().apply{
                setCrossAxisSpace(5.5f)
                setMainAxisSpace(dpToPx(10f))
                setAverageMainAxisSpace(dpToPx(10f))
            }
            recycle_labels.removeItemDecoration(itemSpacing)
            recycle_labels.addItemDecoration(defaultDecoration)
        }else{
            recycleLabelLayout.setPadding(0,0,dpToPx(37f),0)
            ivDropDown.animate().rotation(180f).setDuration(100).start()
            recycle_labels.layoutManager=LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false)
            recycle_labels.removeItemDecoration(defaultDecoration)
            recycle_labels.addItemDecoration(itemSpacing)
        }
    }

    /**
     * 设置选中的标签
     */
    fun setSelectedLabels(serverLabels: List<Label>?) {
        // Local labels that share an id with a server label are dropped first, so reinserting the
        // server list at the top does not duplicate them.
        val iterator = labelAdapter2.a().iterator()
        while (iterator.hasNext()) {
            val localLabel = iterator.next()
            if (localLabel is Label) {
                // 查找与服务器标签相同的项
                val duplicates = serverLabels?.filter { it.id == localLabel.id } ?: listOf()
                if (duplicates.isNotEmpty()) {
                    iterator.remove() // 移除重复项
                }
            }
        }
        // 通知更新适配器
        labelAdapter2.notifyDataSetChanged()
        // Every server label is marked selected, including those the filter below keeps out of the
        // list.
        serverLabels?.forEach { it.isClicked = true }
        if (serverLabels == null) return

        // Only normal-type labels the current member is allowed to use are inserted, at the front.
        labelAdapter2.a(0, serverLabels.filter { label ->
            label.type_name == LabelType.normal.name && LabelPermissions.isAllowed(
                label,
                CoterieStore.instance?.getCoterieDetail(coterie?.identifier ?: "")?.me
            )
        })

        // Counts selected labels across the whole list, pinned and local included.
        val selectedCount = labelAdapter2.a().filter { (it as? Label)?.isClicked == true }.size

        // Searches from the end for the last AddLabelModel; the position stays -1 when there is
        // none.
        var lastAddLabelModelPosition=-1
        val list: List<Any> = labelAdapter2.a()
        for (i in list.indices.reversed()) {
            var item=list[i]
            if (item is AddLabelModel) {
                lastAddLabelModelPosition=i
                break
            }
        }
        // The count is written only for a position above 0, so a model at index 0 keeps its old
        // count.
        if (lastAddLabelModelPosition > 0) {
            (labelAdapter2.a()[lastAddLabelModelPosition] as? AddLabelModel)?.count = selectedCount
            labelAdapter2.notifyItemChanged(lastAddLabelModelPosition,selectedCount)
        }
        recycle_labels.scrollToPosition(0)
        updateLabelUpVisibility()
    }

    private fun updateLabelUpVisibility() {
        // Waits for a layout pass with a nonzero height, then unregisters itself. While the height
        // stays 0, the listener stays attached and rechecks on every layout.
        recycle_labels.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (recycle_labels.measuredHeight > 0) {
                    recycle_labels.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (recycle_labels.layoutManager is LinearLayoutManager) {
                        (recycle_labels.layoutManager as LinearLayoutManager).run {
                            // In flow mode the visibility is left as it was; only the horizontal
                            // strip decides it.
                            if (orientation == LinearLayoutManager.HORIZONTAL) {
                                // With no items this is -1 (NO_POSITION) and itemCount - 1 is also
                                // -1, so the expand control is hidden.
                                val lastItem = findLastCompletelyVisibleItemPosition()
                                if (lastItem == itemCount - 1) {
                                    labelUpLayout.visibility = View.GONE
                                } else {
                                    labelUpLayout.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * 根据pinned_labels对标签进行置顶
     */
    private fun loadPinnedLabels() {
        CoterieStore.instance?.let { store ->
            val identifier = coterie?.identifier ?: return
            store.getCoterieDetail(identifier)?.let { detail ->
                labelAdapter2.a(0, detail.pinned_labels?.filter {
                    LabelPermissions.isAllowed(
                        it,
                        detail.me
                    ) && it.type_name == LabelType.normal.name
                }?.apply {
                    this.forEach {
                        // A pinned label stays selected only when its id equals label's id; all
                        // others are cleared.
                        it.isClicked = it.id == label?.id
                        it.isPinned = true
                    }
                })
            }
        }
        updateLabelUpVisibility()
    }

    /**
     * 添加标签刷新事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addLabelEvent(event: AddLabelEvent) {
        Log.d("MyEventBus",javaClass.name+" AddLabelEvent "+event)
        // Labels are matched by name. A match is moved to the top and selected instead of being
        // created again.
        val labels = labelAdapter2.a().filter { (it as? Label)?.name == event.name }
        if (labels.isNotEmpty()) {
            // 如果已存在标签，则从列表中移除，并将该标签重新添加到列表顶部
            for (label in labels) {
                labelAdapter2.c(label)
            }

            labelAdapter2.a(0, labels.apply { forEach {
                (it as? Label)?.isClicked=true
            }})
        } else {
            // Without an identifier, nothing is created.
            coterie?.identifier?.let { id ->
                networkViewModel.createLabel(
                    id,
                    event.name
                ) {
                    // Runs later, when createLabel delivers the new label. It then recounts
                    // selections and redraws the whole list.
                    it.isClicked = true
                    labelAdapter2.a(0, it)
                    var lastAddLabelModelPosition=-1
                    val list: List<Any> = labelAdapter2.a()
                    for (i in list.indices.reversed()) {
                        var item=list[i]
                        if (item is AddLabelModel) {
                            lastAddLabelModelPosition=i
                            break
                        }
                    }
                    val selectedCount = labelAdapter2.a().filter { (it as? Label)?.isClicked == true }.size
                    if (lastAddLabelModelPosition > 0) {
                        (labelAdapter2.a()[lastAddLabelModelPosition] as? AddLabelModel)?.count = selectedCount
                        labelAdapter2.notifyDataSetChanged()
                    }

                    updateDraftAndDispatch(this@AbsEditorActivity)
                }
            }
        }
        // These run immediately and do not wait for createLabel to finish.
        recycle_labels.scrollToPosition(0)
        onEditorIdle()
        editor.performClick()
    }


    /**
     * 插入文件
     */
     fun onFileSelected(name: String, delay: Boolean = true) {
         insertFileInternal(name, delay)
    }

}
