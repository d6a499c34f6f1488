/*
 * Hosts a picker that stacks a grid fragment and a list fragment in one container and swaps which
 * one is visible. On create it sets up the header from GlobalData.mode and adds the fragments,
 * then asks PickHelper to load images or videos once storage permissions are granted.
 * PickFinishEvent handlers and the header's switch control move between the two fragments. Results
 * of child requests (camera, photo, video) are passed on as this activity's own result under
 * PhotoPicker.pickResultCode. currentMode decides which fragment is shown: toggleList flips it and
 * showFragment applies it.
 */
package com.renrorel.coterie.ui.common.photopicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.*
import com.renrorel.coterie.extension.drawableOf as getResDrawable
import com.renrorel.coterie.extension.stringOf as getResString
import android.media.MediaScannerConnection
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.common.photopicker.event.PickFinishEvent
import com.renrorel.coterie.ui.common.photopicker.event.PickImageEvent
import com.renrorel.coterie.ui.common.photopicker.config.GlobalData
import com.renrorel.coterie.ui.common.photopicker.helper.PickHelper
import com.renrorel.coterie.ui.common.photopicker.ui.GridFragment
import com.renrorel.coterie.ui.common.photopicker.ui.ListFragment
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.werb.azure.Azure
import java.io.File
import java.io.Serializable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Picks images or videos depending on GlobalData.mode. The result goes back through setResult
 * with pickResultCode(), and PickHelper state is cleared on every finish().
 */
class PickPhotoActivity : AppBaseActivity() {

    /**
     * Both entry points attach the identifier extra and slide the picker up from the bottom while
     * the calling screen stays in place.
     */
    companion object Launcher {

        fun launch(activity: Activity, identifier: String, requestCode: Int) {
            val intent = Intent(activity, PickPhotoActivity::class.java)
            intent.putExtra(IntentKeys.identifierKey, identifier)
            activity.startActivityForResult(intent, requestCode)
            activity.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
        }

        /**
         * Does nothing if the fragment is not attached to an activity; startActivityFromFragment
         * sends the result back to that fragment rather than to the host activity.
         */
        fun launchFromFragment(fragment: Fragment, identifier: String, requestCode: Int) {
            fragment.activity?.let {
                val intent = Intent(it, PickPhotoActivity::class.java)
                intent.putExtra(IntentKeys.identifierKey, identifier)
                it.startActivityFromFragment(fragment, intent, requestCode)
                it.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
            }
        }
    }

    /**
     * Falls back to an empty string when the launch intent lacks the extra, so the grid fragment's
     * identifier argument is never null.
     */
    private val identifier by lazy { intent?.getStringExtra(IntentKeys.identifierKey) ?: "" }

    /**
     * Starts on the grid; only toggleList changes it.
     */
    private var currentMode: String = PhotoPicker.gridMode
    /**
     * Read once when the activity is constructed; returnSelectedImages and returnSelectedVideos
     * send these back cast to Serializable.
     */
    private val selectedImages = PickHelper.selectedImages()
    private val selectedVideos = PickHelper.selectedVideos()
    /**
     * Reuses a fragment already registered under its class-name tag, for example one restored
     * after recreation, before building a new one, so showFragment does not add a second copy.
     */
    private val gridFragment by lazy {
        (supportFragmentManager.findFragmentByTag(GridFragment::class.java.name) as? GridFragment) ?: GridFragment().apply {
            val bundle = Bundle()
            bundle.putString(IntentKeys.identifierKey, identifier)
            this.arguments = bundle
        }
    }
    private val listFragment by lazy {
        (supportFragmentManager.findFragmentByTag(ListFragment::class.java.name) as? ListFragment) ?: ListFragment()
    }

    /**
     * The layout must be set before clearFloatAudio looks up views, and that call adds the
     * fragments before getData starts loading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pick_activity_pick_photo)
        clearFloatAudio()
        getData()
    }

    /**
     * While the list is showing, back returns to the grid instead of closing the picker.
     */
    override fun onBackPressed() {
        val listFragment = supportFragmentManager.findFragmentByTag(ListFragment::class.java.name)
        if (listFragment != null && listFragment.isAdded && listFragment.isVisible) {
            toggleList()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * In gallery mode the header changes only when photoModel is set. In video mode the back icon
     * is hidden and the sure label is blanked either way, and only the title depends on
     * videoModel. Any other mode keeps the layout's defaults, apart from the shared cancel and
     * switch handlers.
     */
    private fun clearFloatAudio() {
        val arrow = this.getResDrawable(R.drawable.svg_pick_select)
        findViewById<AppCompatImageView>(R.id.selectArrow).background = arrow
        when (GlobalData.mode) {
            GlobalData.Mode.gallery -> {
                GlobalData.photoModel?.let {
                    findViewById<AppCompatTextView>(R.id.midTitle).text = this.getResString(R.string.all_photos)
                    findViewById<AppCompatTextView>(R.id.cancel).visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.ivBack).visibility = View.VISIBLE
                    // In gallery mode the right-hand sure button becomes a cancel action that just
                    // closes the picker.
                    findViewById<AppCompatTextView>(R.id.sure).text = this.getResString(R.string.cancel)
                    findViewById<AppCompatTextView>(R.id.sure).apply {
                        setOnClickListener { finish() }
                    }
                    // Goes through onBackPressed, so from the list it returns to the grid instead
                    // of closing.
                    findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener {
                        onBackPressed()
                    }
                }
            }
            GlobalData.Mode.video -> {
                findViewById<AppCompatTextView>(R.id.cancel).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.ivBack).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.sure).text = ""
                GlobalData.videoModel?.let {
                    findViewById<AppCompatTextView>(R.id.midTitle).text = this.getResString(R.string.all_videos)
                }
            }
            else -> {
            }
        }
        findViewById<AppCompatTextView>(R.id.cancel).setOnClickListener { finish() }
        findViewById<RelativeLayout>(R.id.switchLayout).setOnClickListener { toggleList() }
        showFragment()
    }

    /**
     * Loading starts only after both storage permissions are granted; on denial nothing is loaded
     * and no message is shown here. Nothing loads when the mode's model is null.
     */
    private fun getData() {
        when (GlobalData.mode) {
            GlobalData.Mode.gallery -> {
                GlobalData.photoModel?.let { picModel ->
                    Azure(this).permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ).subscribe { granted ->
                        if (granted) {
                            // Passes the photo model's showGif flag through to the loader.
                            PickHelper.loadImages(picModel.showGif, applicationContext.contentResolver)
                        }
                    }.request()
                }
            }
            GlobalData.Mode.video -> {
                GlobalData.videoModel?.let {
                    Azure(this).permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ).subscribe { granted ->
                        if (granted) {
                            PickHelper.loadVideos(applicationContext.contentResolver)
                        }
                    }.request()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Each fragment is added only if its tag is not yet registered, so later calls from toggleList
     * and events only change visibility. Both fragments share R.id.content, and one is always
     * hidden. commitAllowingStateLoss lets this run after state has been saved, at the risk of the
     * change being lost.
     */
    private fun showFragment() {
        val tran = supportFragmentManager.beginTransaction()
        if (supportFragmentManager.findFragmentByTag(gridFragment.javaClass.name) == null) {
            tran.add(R.id.content, gridFragment, GridFragment::class.java.name)
        }
        if (supportFragmentManager.findFragmentByTag(listFragment.javaClass.name) == null) {
            tran.add(R.id.content, listFragment, ListFragment::class.java.name)
        }
        // Example: with gridMode the grid is shown with a close transition and the list hidden;
        // listMode does the reverse with an open transition.
        when (currentMode) {
            PhotoPicker.gridMode -> {
                tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .show(gridFragment)
                    .hide(listFragment)
                    .commitAllowingStateLoss()
            }
            PhotoPicker.listMode -> {
                tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .show(listFragment)
                    .hide(gridFragment)
                    .commitAllowingStateLoss()
            }
        }
    }

    /**
     * Flips currentMode, turns the arrow 180° for the list and back to 0° for the grid, then
     * reapplies visibility.
     */
    private fun toggleList() {
        when (currentMode) {
            PhotoPicker.gridMode -> {
                currentMode = PhotoPicker.listMode
                findViewById<AppCompatImageView>(R.id.selectArrow).rotation = 180f
            }
            PhotoPicker.listMode -> {
                currentMode = PhotoPicker.gridMode
                findViewById<AppCompatImageView>(R.id.selectArrow).rotation = 0f
            }
        }
        showFragment()
    }

    /**
     * Sets the result and closes only when at least one item is selected; with none, the picker
     * stays open.
     */
    private fun returnSelectedImages() {
        if (selectedImages.isNotEmpty()) {
            val intent = Intent()
            intent.putExtra(PhotoPicker.photosKey, selectedImages as Serializable)
            setResult(PhotoPicker.pickResultCode, intent)
            finish()
        }
    }

    private fun returnSelectedVideos() {
        if (selectedVideos.isNotEmpty()) {
            val intent = Intent()
            intent.putExtra(PhotoPicker.videosKey, selectedVideos as Serializable)
            setResult(PhotoPicker.pickResultCode, intent)
            finish()
        }
    }

    /**
     * Only logs; the screen does not change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pickImageEvent(event: PickImageEvent) {
        Log.d("MyEventBus", "${javaClass.name} PickImageEvent $event")
    }

    /**
     * A grid-mode event reapplies visibility without changing currentMode. Any other event flips
     * the view through toggleList and shows event.title() in the header.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pickFinishEvent(event: PickFinishEvent) {
        Log.d("MyEventBus", "${javaClass.name} PickFinishEvent $event")
        if (event.isGridMode()) {
            showFragment()
        } else {
            toggleList()
            findViewById<AppCompatTextView>(R.id.midTitle).text = event.title()
        }
    }

    /**
     * A cancelled child request leaves the picker open. A camera result returns one file path;
     * photo and video request codes forward the current selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_CANCELED) {
            return
        }

        if (requestCode == PhotoPicker.cameraRequestCode) {
            // Return the photo file written by the camera
            val fileUrl = File(LogUtils.getCacheDir(this), PhotoPicker.cameraFileName).apply {
                this.absolutePath.apply {
                    if (isEmpty()) {
                        finish()
                    }
                }
                // The file is scanned before the result is set, and only if it exists as a regular
                // file.
                processPhotoFile(this)
            }

            val intent = Intent()
            // Wrapped in a one-element ArrayList under photosKey, the same key that gallery
            // selections use.
            intent.putExtra(PhotoPicker.photosKey, arrayListOf(fileUrl.absolutePath))
            setResult(PhotoPicker.pickResultCode, intent)
            finish()

        } else if (requestCode == PhotoPicker.photoRequestCode) {
            returnSelectedImages()
        } else if (requestCode == PhotoPicker.videoRequestCode) {
            returnSelectedVideos()
        }
    }

    /** Shows the camera's photo in the gallery too. */
    private fun processPhotoFile(file: File) {
        // Null MIME types let the scanner infer the type from the file, and the null callback
        // means no completion notice.
        if (file.isFile) MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), null, null)
    }

    override fun finish() {
        super.finish()
        // The exit animation has to follow super.finish() for the slide-down transition to take
        // effect.
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
        PickHelper.reset()
    }
}
