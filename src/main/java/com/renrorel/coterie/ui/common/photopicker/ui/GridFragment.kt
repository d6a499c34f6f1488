/*
 * Shows the photo picker's media grid: photos, videos and a camera tile in a RecyclerView whose
 * column count, bottom bar and original-size checkbox follow GlobalData.mode and its photo or
 * video model. Items arrive through the PickFinishEvent subscriber, which refills the adapter from
 * PickHelper.dirWithMedia or appends the photos or videos carried by the event. Photo taps update
 * selectedPaths and each PhotoBean's select and selectIndex, and each of those changes ends in
 * updateBottomUi, which sizes the chosen files off the main thread for the original checkbox. The
 * preview screen reports back both through onActivityResult and PickPreviewEvent. finishPicking
 * returns selectedPaths and the original flag to the hosting activity and closes it.
 */
package com.renrorel.coterie.ui.common.photopicker.ui

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.EventBus2 as ObserverStatus
import com.renrorel.coterie.R
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.ui.editor.EditorFileUtils.formatSize as formatFileSize
import com.renrorel.coterie.extension.stringOf as getAppString
import com.renrorel.coterie.extension.drawableOf as getResDrawable
import com.renrorel.coterie.extension.stringOf as getResString
import com.renrorel.coterie.extension.isValidClick as isClickAllowed
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.common.photopicker.PickPhotoPreviewActivity
import com.renrorel.coterie.ui.common.photopicker.adapter.CameraViewHolder
import com.renrorel.coterie.ui.common.photopicker.adapter.GridSpacingDecoration
import com.renrorel.coterie.ui.common.photopicker.adapter.PhotoViewHolder
import com.renrorel.coterie.ui.common.photopicker.adapter.VideoItemType
import com.renrorel.coterie.ui.common.photopicker.config.GlobalData
import com.renrorel.coterie.ui.common.photopicker.data.GridCamera
import com.renrorel.coterie.ui.common.photopicker.data.PhotoBean
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.renrorel.coterie.ui.common.photopicker.event.PickFinishEvent
import com.renrorel.coterie.ui.common.photopicker.event.PickImageEvent
import com.renrorel.coterie.ui.common.photopicker.event.PickPreviewEvent
import com.renrorel.coterie.ui.common.photopicker.helper.PickHelper
import com.renrorel.coterie.ui.editor.EditorFileUtils
import com.renrorel.coterie.ui.media.video.RecordVideoActivity
import com.renrorel.coterie.ui.media.video.VideoFullActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.PermissionUtils2
import com.renrorel.coterie.utils.ToastUtils

import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File
import java.io.Serializable

import kotlin.math.abs

import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GridFragment : AppBaseFragment() {

    /**
     * Read once, on first use, from the fragment arguments; a missing key yields an empty string,
     * which is still logged and passed to VideoFullActivity and RecordVideoActivity.
     */
    private val identifierLazy = lazy { arguments?.getString(IntentKeys.Keys.identifierKey) ?: "" }
    /**
     * Glide request manager for this fragment, built on first access through getManager2 so the
     * scroll listener can pause and resume its loads.
     */
    private val managerLazy = lazy { Glide.with(this) }
    /**
     * Assigned in initView; the click listeners and event handlers dereference it, so they must
     * not run before onViewCreated.
     */
    private lateinit var adapter: com.werb.library.MoreAdapter
    /**
     * Whether the user wants original-size photos; set by the checkbox listener and by preview
     * results, and sent back under PhotoPicker.originalKey in finishPicking.
     */
    private var originalChecked = false

    //记录选中的图片地址
    private val selectedPaths = PickHelper.selectedImages()
    /**
     * Video selection from PickHelper; the video click handler keeps at most one entry here by
     * clearing the list before adding.
     */
    private val selectedVideos = PickHelper.selectedVideos()

    /**
     * Handles taps on video cells only when GlobalData.videoModel is set. A file missing on disk
     * is reported and passed to adapter.c; otherwise the video is selected and, if its format and
     * duration pass, opened full screen.
     */
    private val videoClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            //判断是否可以选择

            if (null == GlobalData.videoModel) return
            val item = adapter.a(position)

            if (item is VideoBean) {
                val bean = item
                if (!File(bean.path).exists()) {
                    activity?.let { ToastUtils.show(it, it.getResString(R.string.video_has_delete)) }
                    adapter.c(item)
                } else {
                    // The list is cleared first, so after a tap it holds exactly this video, even
                    // when the checks below reject it.
                    selectedVideos.clear()
                    selectedVideos.add(item)

                    //先按视频内容判断是否为支持的格式
                    if (!EditorFileUtils.isSupportedVideo(bean.path)) {
                        activity?.let {
                            ToastUtils.show(it, it.getResString(R.string.not_supported_video_type))
                        }
                    }

                    //时长须在 3 到 900 之间
                    else if (bean.duration < 3 || bean.duration > 60 * 15) {
                        // Reached when duration is below 3 or above 900 (60 * 15): 2 and 901 land
                        // here, while 3 and 900 both go on to the next branch.
                        activity?.let { ToastUtils.show(it, it.getResString(R.string.limit_video_upload_duration)) }
                    } else if (bean.path.isNotEmpty()) {
                        activity?.let {
                            if (isClickAllowed(view)) {
                                // Opens the chosen video with the gallery source flag and this
                                // fragment's identifier; when isClickAllowed(view) returns false,
                                // the video stays selected but nothing is opened.
                                VideoFullActivity.start(
                                    it as Activity,
                                    identifier(),
                                    bean.path,
                                    VideoFullActivity.GALLERY_SOURCE
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Photo tap handler, active only when a photoModel exists; the clicked PhotoBean is read from
     * view.tag rather than looked up by position.
     */
    private val photoClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val model = GlobalData.photoModel ?: return
            val tag = view.tag
            if (tag is PhotoBean) {
                val bean = tag
                // A tap on the image area opens the preview unless the picker is in
                // single-tap-finish mode, meaning clickToFinish with selectLimit 1; every other
                // tap toggles selection.
                if (view.id == R.id.gridImageContain && (!model.clickToFinish || model.selectLimit > 1)) {
                    PickPhotoPreviewActivity.startForResult(
                        this@GridFragment,
                        PhotoPicker.previewRequestCode,
                        bean.path,
                        bean.dir,
                        originalChecked
                    )
                } else {
                    if (bean.select) {
                        removeSelectedPhoto(bean, position)
                    } else {
                        //限制选择单次选择的最大数量
                        val selectCount = selectedPaths.size
                        // Limits are checked in order: with totalLimit 9, selectedCount 3 and 6
                        // paths already chosen, 3 + 6 >= 9 shows the total toast before
                        // selectLimit is considered.
                        if (model.selectedCount + selectCount >= model.totalLimit) {
                            ToastUtils.show(String.format(getAppString(R.string.pick_photo_size_limit), model.totalLimit.toString()))
                        } else if (selectCount >= model.selectLimit) {
                            // With selectLimit 1, a second pick swaps out the current one instead
                            // of being refused.
                            if (model.selectLimit == 1) {
                                replaceSelectedPhoto(bean, position)
                            } else {
                                ToastUtils.show(String.format(getAppString(R.string.photo_size_limit), model.selectLimit.toString()))
                            }
                        } else {
                            addSelectedPhoto(bean, position)
                            // In single-tap-finish mode, the first pick returns straight to the
                            // caller.
                            if (model.clickToFinish && model.selectLimit == 1) {
                                finishPicking()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Camera tile handler; it branches on the mode stored in the GridCamera returned by
     * adapter.a(0), not on the tapped position.
     */
    private val cameraClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            val first = adapter.a(0)
            if (first is GridCamera) {
                val camera = first
                if (camera.mode == GlobalData.Mode.video) {
                    //拍摄视频
                    if (PermissionUtils2.CameraPermission.isGranted()) {
                        RecordVideoActivity.start(context as Activity, identifier())
                    }
                } else if (camera.mode == GlobalData.Mode.gallery) {
                    //拍摄照片
                    val context = view.context
                    val storageDir = LogUtils.getCacheDir(context)
                    val file = File(storageDir, PhotoPicker.cameraFileName)
                    // An earlier capture with the same name is removed, so the camera app writes a
                    // fresh file at that path.
                    if (file.exists()) file.delete()
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        LogUtils.getUriForFile(file)
                    )
                    // The capture is started from the activity, so its result with
                    // PhotoPicker.cameraRequestCode is delivered to the hosting activity.
                    if (this@GridFragment.context is Activity) {
                        activity?.startActivityForResult(intent, PhotoPicker.cameraRequestCode)
                    }
                }
            }
        }
    }

    /**
     * Pauses Glide loading while the list moves more than PhotoPicker.scrollThreshold pixels in
     * one scroll callback, and resumes it on slower movement.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            if (abs(dy) > PhotoPicker.scrollThreshold) {
                getManager2().pauseRequests()
            } else {
                getManager2().resumeRequests()
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Idle resumes loads explicitly, because the last onScrolled call may have paused them
            // with no slower callback following.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                getManager2().resumeRequests()
            }
        }
    }

    override fun getRegister(): Register = Register.CD

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.pick_fragment_grid, container, false)
    }

    /**
     * Builds the grid only once the view exists, because initView relies on requireView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        LogUtils.log("GridFragment", "identifier=${identifier()}")
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Only preview results are handled. Every such result carries the possibly changed original
     * flag, which defaults to the current value, and RESULT_OK also ends picking with the current
     * selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PhotoPicker.previewRequestCode) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    originalChecked =
                        data?.getBooleanExtra(PhotoPicker.originalKey, originalChecked) ?: originalChecked
                    finishPicking()
                }
                else -> {
                    originalChecked =
                        data?.getBooleanExtra(PhotoPicker.originalKey, originalChecked) ?: originalChecked
                }
            }
        }
    }

    /**
     * Sets up columns, the bottom bar and the adapter for GlobalData.mode; col stays 3 when that
     * mode's model is null or the mode is neither gallery nor video.
     */
    private fun initView() {
        var col = 3
        when (GlobalData.mode) {
            GlobalData.Mode.gallery -> {
                val model = GlobalData.photoModel
                if (model != null) {
                    col = model.spanCount
                    // showOriginal decides whether the original checkbox and its size label are
                    // visible at all.
                    if (model.showOriginal) {
                        requireView().findViewById<AppCompatCheckBox>(ViewIds.cbSource).visibility = View.VISIBLE
                        requireView().findViewById<AppCompatTextView>(ViewIds.tvSourceLength).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<AppCompatCheckBox>(ViewIds.cbSource).visibility = View.GONE
                        requireView().findViewById<AppCompatTextView>(ViewIds.tvSourceLength).visibility = View.GONE
                    }
                    //原图勾选框样式
                    activity?.let {
                        // The checked state maps to the check icon; the empty state set matches
                        // every other state, so it has to be added last.
                        val drawable = StateListDrawable()
                        drawable.addState(
                            intArrayOf(android.R.attr.state_checked),
                            it.getResDrawable(R.drawable.ic_svg_photo_source_check)
                        )
                        drawable.addState(
                            intArrayOf(),
                            it.getResDrawable(R.drawable.ic_svg_photo_source_uncheck)

                        )
                        requireView().findViewById<AppCompatCheckBox>(ViewIds.cbSource).background =
                            drawable
                    }


                    // The larger click area flips the checkbox, which fires the checked-change
                    // listener below.
                    requireView().findViewById<View>(ViewIds.viewCheckSource).setOnClickListener {
                        requireView().findViewById<AppCompatCheckBox>(ViewIds.cbSource).isChecked =
                            !requireView().findViewById<AppCompatCheckBox>(ViewIds.cbSource).isChecked

                    }
                    // Checking recomputes sizes through updateBottomUi; unchecking only dims the
                    // controls when nothing is selected and resets the label.
                    requireView().findViewById<AppCompatCheckBox>(ViewIds.cbSource)
                        .setOnCheckedChangeListener { _, isChecked ->
                            originalChecked = isChecked
                            if (isChecked) {
                                updateBottomUi()
                            } else {
                                requireView().findViewById<AppCompatCheckBox>(ViewIds.cbSource).alpha =
                                    if (selectedPaths.size > 0) 1.0f else 0.4f
                                requireView().findViewById<AppCompatTextView>(ViewIds.tvSourceLength).alpha =
                                    if (selectedPaths.size > 0) 1.0f else 0.4f
                                requireView().findViewById<AppCompatTextView>(ViewIds.tvSourceLength).text =
                                    getAppString(R.string.photo_source_no_check)
                            }
                        }

                    //下一步事件
                    requireView().findViewById<View>(ViewIds.viewAddClick).setOnClickListener { finishPicking() }
                    // Values on the is_original_pic channel set the checkbox on the main thread,
                    // which in turn runs the checked-change listener; errors are ignored.
                    val disposable = ObserverStatus.observe<Boolean>("is_original_pic")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ isOriginalPic ->
                            requireView().findViewById<AppCompatCheckBox>(ViewIds.cbSource).isChecked = isOriginalPic
                        }, {})

                    RequestHelper.bindLifecycle(disposable, this@GridFragment)
                    // Initial bottom bar state for the current selection.
                    updateBottomUi()
                }
            }
            // Video mode hides the divider and the original checkbox, and takes only its column
            // count from videoModel.
            GlobalData.Mode.video -> {
                requireView().findViewById<View>(ViewIds.viewDivider).visibility = View.GONE
                requireView().findViewById<AppCompatCheckBox>(ViewIds.cbSource).visibility = View.GONE
                val model = GlobalData.videoModel
                if (model != null) {
                    col = model.spanCount
                }
            }
            else -> {
            }
        }

        //添加固定间距
        context?.let {
            // PhotoPicker.gridSpacing is in dp and is converted to pixels; the decoration also
            // receives the column count.
            requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
                .addItemDecoration(GridSpacingDecoration(it.dp2px(PhotoPicker.gridSpacing
                    .toFloat()), col))
        }

        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager =
            GridLayoutManager(context, col)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).addOnScrollListener(scrollListener)

        // Each view holder class is registered with its own click listener before adapter.a is
        // called with the RecyclerView.
        adapter = com.werb.library.MoreAdapter()
        adapter.a(PhotoViewHolder::class.java, photoClickListener)
        adapter.a(VideoItemType::class.java, videoClickListener)
        adapter.a(CameraViewHolder::class.java, cameraClickListener)
        adapter.a(requireView().findViewById<RecyclerView>(ViewIds.recyclerView))
    }


    /**
     * Refreshes the add button and the original-size controls from selectedPaths inside
     * lifecycleScope, so the size work is cancelled when the fragment is destroyed.
     */
    private fun updateBottomUi() {
        lifecycleScope.launch {
            val tvAddAction = requireView().findViewById<AppCompatTextView>(ViewIds.tvAddAction)
            val viewAddClick = requireView().findViewById<View>(ViewIds.viewAddClick)
            // The add button shows the count and is enabled only when at least one path is
            // selected; for example, 2 paths format the photo_sure text with 2.
            if (selectedPaths.isNotEmpty()) {
                tvAddAction.alpha = 1f
                tvAddAction.text = String.format(getAppString(R.string.photo_sure), selectedPaths.size)
                viewAddClick.isEnabled = true
            } else {
                tvAddAction.alpha = 0.4f
                tvAddAction.text = getAppString(R.string.add)
                viewAddClick.isEnabled = false
            }

            val check = requireView().findViewById<AppCompatCheckBox>(ViewIds.cbSource)
            val tv = requireView().findViewById<AppCompatTextView>(ViewIds.tvSourceLength)
            // With original unchecked, no sizes are computed, and the controls dim to 0.4 while
            // the selection is empty.
            if (!check.isChecked) {
                requireView().findViewById<AppCompatCheckBox>(ViewIds.cbSource).alpha = if (selectedPaths.size > 0) 1.0f else 0.4f
                tv.alpha = if (selectedPaths.size > 0) 1.0f else 0.4f
                tv.text = getAppString(R.string.photo_source_no_check)
                return@launch
            }

            //处理原图
            // The IO thread sizes a copy taken here, as taps change selectedPaths on the main thread.
            val paths = selectedPaths.toList()
            // calcSourceLength runs on the IO dispatcher; first holds the total size used for the
            // label, and second is the flag that triggers the limit warning below.
            val m = async(Dispatchers.IO) { EditorFileUtils.calcSourceLength(paths) }.await()

            //大小为0且未勾选原图时恢复默认显示
            if (m.first == 0L) {
                // The checkbox is read again after the await, since it may have been unchecked
                // while the sizes were being computed.
                if (!check.isChecked) {
                    check.alpha = 0.4f
                    tv.alpha = 0.4f
                    tv.text = getAppString(R.string.photo_source_no_check)
                    return@launch
                }
            }
            //图片大小超过限制，自动取消选择并提示
            if (m.second) {
                // Unchecking here also fires the checked-change listener, which clears
                // originalChecked.
                ToastUtils.show(getAppString(R.string.warn_photo_limit_20m_for_original))
                tv.alpha = 0.4f
                check.alpha = 0.4f
                check.isChecked = false
                tv.text = getAppString(R.string.photo_source_no_check)
            } else {
                check.alpha = 1.0f
                tv.alpha = 1.0f
                requireView().findViewById<View>(ViewIds.viewCheckSource).isEnabled = true
                // A nonzero total is formatted with formatFileSize into the photo_source text;
                // zero keeps the unchecked text.
                tv.text =
                    if (m.first == 0L) getAppString(R.string.photo_source_no_check) else String.format(
                        getAppString(R.string.photo_source),
                        formatFileSize(m.first)
                    )
            }
        }
    }

    /**
     * selectIndex is the 1-based order of the pick: with 2 paths already selected, the new bean
     * gets 3, set before its path is added.
     */
    private fun addSelectedPhoto(bean: PhotoBean, position: Int) {
        bean.select = true
        bean.selectIndex = selectedPaths.size + 1

        selectedPaths.add(bean.path)
        adapter.notifyItemChanged(position, bean)
        updateBottomUi()
    }

    /**
     * Removing a path shifts later picks down: A, B, C numbered 1, 2, 3 become A, C numbered 1, 2
     * after B is removed, so the whole grid is refreshed rather than one item.
     */
    private fun removeSelectedPhoto(bean: PhotoBean, position: Int) {
        bean.select = false
        bean.selectIndex = 0

        selectedPaths.remove(bean.path)

        val all = adapter.a().filterIsInstance<PhotoBean>().toList()
        for (i in selectedPaths.indices) {
            all.find { it.path == selectedPaths[i] }?.selectIndex = i + 1
        }
        adapter.notifyDataSetChanged()
        updateBottomUi()
    }

    /**
     * Single-selection swap: the first selected PhotoBean found in the adapter is cleared and
     * dropped from selectedPaths, then the tapped bean becomes pick number 1.
     */
    private fun replaceSelectedPhoto(bean: PhotoBean, position: Int) {
        val all = adapter.a().filterIsInstance<PhotoBean>().toList()
        val selected = all.find { it.select }
        selected?.let {
            it.select = false
            it.selectIndex = 0
            selectedPaths.remove(it.path)
        }
        bean.select = true
        bean.selectIndex = 1
        selectedPaths.add(bean.path)
        adapter.notifyDataSetChanged()
        updateBottomUi()
    }


    /**
     * Nothing happens when the selection is empty; otherwise the paths and the original flag are
     * returned with PhotoPicker.pickResultCode and the activity closes.
     */
    private fun finishPicking() {
        if (selectedPaths.isEmpty()) return
        val intent = Intent()
        val pathList = selectedPaths
        intent.putExtra(PhotoPicker.photosKey, pathList as Serializable)
        intent.putExtra(PhotoPicker.originalKey, originalChecked)

        activity?.setResult(PhotoPicker.pickResultCode, intent)
        activity?.finish()
    }

    /**
     * A non-append event calls adapter.c before refilling from the folder named by event.dirName;
     * an append event adds the event's photos after the existing items.
     */
    private fun loadGalleryItems(event: PickFinishEvent) {

        if (!event.append) adapter.c()

        val model = GlobalData.photoModel
        //首次进来填充相机
        if (null != model && model.showCamera) {
            // The camera tile is added only while adapter.itemCount is 0, so it comes first and is
            // not repeated on appends.
            if (adapter.itemCount == 0) {
                adapter.b(GridCamera("camera", GlobalData.Mode.gallery))
            }
        }


        if (event.append) {
            LogUtils.log("get image")
            event.photos?.forEach { adapter.b(it) }
        } else {
            val dir = PickHelper.dirWithMedia
            val list = dir?.photoMap?.get(event.dirName)

            // A folder with no entry in photoMap, or no dirWithMedia at all, adds nothing to the
            // adapter.
            if (list == null) {
                Log.d("PickPhotoView", "Image is Empty")
            } else bindItem(list)
        }
    }

    /**
     * Follows loadGalleryItems for videos, except that the camera tile depends only on videoModel
     * being set, not on a showCamera option.
     */
    private fun loadVideoItems(event: PickFinishEvent) {
        if (!event.append) adapter.c()

        if (null != GlobalData.videoModel) {

            if (adapter.itemCount == 0) {
                adapter.b(GridCamera("camera", GlobalData.Mode.video))
            }
        }


        if (event.append) {
            LogUtils.log("get image")
            // Null entries in the event's video list are skipped.
            event.videos?.let { list ->
                list.filterNotNull().forEach { adapter.b(it) }
            }
        } else {
            val dir = PickHelper.dirWithMedia

            val list = dir?.videoMap?.get(event.dirName)

            if (list == null) {
                Log.d("PickPhotoView", "Image is Empty")
            } else bindItem(list)
        }
    }

    /**
     * Adds every non-null element of the list with adapter.b; a null list adds nothing.
     */
    private fun bindItem(list: MutableList<*>?) {

        list?.let {
            Log.d("All photos size:", "" + list.size)
            list.filterNotNull().forEach { adapter.b(it) }
        }
    }

    /**
     * Runs on the main thread after the preview changes a photo's selection; selectedPaths is
     * taken as the source of truth, and the matching PhotoBean in the adapter is brought in line
     * with it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pickPreviewEvent(event: PickPreviewEvent) {
        Log.d("MyEventBus", this.javaClass.name + " PickPreviewEvent " + event)
        val bean = adapter.a().find { it is PhotoBean && it.path == event.path } as? PhotoBean
        bean?.let {
            it.select =
                selectedPaths.contains(event.path)
            // A selected bean takes the list size as its index, e.g. 4 when four paths are
            // selected; a deselection renumbers the rest from 1, as removeSelectedPhoto does.
            if (it.select) {
                it.selectIndex = selectedPaths.size
                adapter.notifyItemChanged(adapter.a().indexOf(bean), it)
            } else {
                it.selectIndex = 0

                val all = adapter.a().filterIsInstance<PhotoBean>().toList()
                for (i in selectedPaths.indices) {
                    all.find { it.path == selectedPaths[i] }?.selectIndex = i + 1
                }
                adapter.notifyDataSetChanged()
            }
        }
        // The bottom bar is refreshed and PickImageEvent is posted even when no matching bean was
        // found.
        updateBottomUi()
        //推送修改完成
        EventBus.getDefault().post(PickImageEvent())
    }

    /**
     * 更新当前的文件目录
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pickFinishEvent(event: PickFinishEvent) {
        // Dispatches on event.mode; modes other than gallery and video are ignored.
        Log.d("MyEventBus", this.javaClass.name + " PickFinishEvent " + event)
        when (event.mode) {
            GlobalData.Mode.gallery -> loadGalleryItems(event)
            GlobalData.Mode.video -> loadVideoItems(event)
            else -> {
            }
        }
    }

    /**
     * Identifier from the arguments, empty if none was passed.
     */
    private fun identifier(): String {
        return identifierLazy.value
    }

    /**
     * Glide manager, created on the first call.
     */
    private fun getManager2(): RequestManager {
        return managerLazy.value
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
