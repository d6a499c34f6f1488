/*
 * Shows one folder's photos in a ViewPager and lets the user change the picker's shared selection
 * from there. startForResult packs the tapped path, its folder name and the original flag.
 * onCreate looks the folder up in PickHelper.dirWithMedia and opens the pager at the tapped photo.
 * Toggles write straight into PickHelper's selected list, are checked against the caps in
 * GlobalData.photoModel, and post PickPreviewEvent so other screens and this check box catch up.
 * The result carries only the original flag, since the selection itself lives in PickHelper.
 */
package com.renrorel.coterie.ui.common.photopicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.common.photopicker.config.GlobalData
import com.renrorel.coterie.ui.common.photopicker.event.PickPreviewEvent
import com.renrorel.coterie.ui.common.photopicker.helper.PickHelper
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The photos of one picker folder, full size and paged, opened at the tapped one. A photo is
 * selected or unselected here as in the grid (each change posts PickPreviewEvent); "done" returns
 * RESULT_OK and back returns without it, both with the original-photo flag under originalKey.
 */
class PickPhotoPreviewActivity : AppBaseActivity() {

    companion object {
        private const val pathKey = "preview_path"
        private const val dirKey = "preview_dir"

        fun startForResult(fragment: Fragment, requestCode: Int, path: String, dir: String, original: Boolean) {
            val intent = Intent(fragment.requireContext(), PickPhotoPreviewActivity::class.java)
                .putExtra(pathKey, path)
                .putExtra(dirKey, dir)
                .putExtra(PhotoPicker.originalKey, original)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * This is the list object PickHelper holds when this screen is created, so adds and removes
     * here are seen by the grid; after PickHelper.reset, this screen keeps the old list.
     */
    private val selected = PickHelper.selectedImages()
    private lateinit var photos: List<String>
    private lateinit var pager: ViewPager
    private lateinit var select: CheckBox
    private lateinit var original: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_photo_preview)
        val path = intent.getStringExtra(pathKey) ?: ""
        // The tapped photo's folder, as the grid shows it; a photo outside it is shown alone.
        photos = PickHelper.dirWithMedia?.photoMap?.get(intent.getStringExtra(dirKey))
            ?.map { it.path }?.takeIf { path in it } ?: listOf(path)

        pager = findViewById(R.id.viewPager)
        select = findViewById(R.id.select)
        original = findViewById(R.id.original)
        original.isChecked = intent.getBooleanExtra(PhotoPicker.originalKey, false)
        pager.adapter = PhotoPagerAdapter()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = showPage(position)
        })
        // Example: a path that is third in its folder opens page 2; coerceAtLeast keeps a -1 from
        // indexOf from ever reaching the pager.
        pager.currentItem = photos.indexOf(path).coerceAtLeast(0)
        // Fills the check box and counter for the opening page, because opening at page 0 raises
        // no page change for the listener to handle.
        showPage(pager.currentItem)

        select.setOnClickListener { toggle(photos[pager.currentItem]) }
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.done).setOnClickListener { finishWith(Activity.RESULT_OK) }
    }

    private fun showPage(position: Int) {
        select.isChecked = photos[position] in selected
        // Example: the first of 5 photos reads "1/5".
        findViewById<TextView>(R.id.title).text = "${position + 1}/${photos.size}"
    }

    private fun toggle(path: String) {
        if (path in selected) {
            selected.remove(path)
        } else {
            val model = GlobalData.photoModel
            // The same caps as the grid: all the caller holds plus this pick, and one pick's own.
            if (model != null && model.selectedCount + selected.size >= model.totalLimit) {
                ToastUtils.show(String.format(stringOf(R.string.pick_photo_size_limit), model.totalLimit.toString()))
            } else if (model != null && selected.size >= model.selectLimit) {
                ToastUtils.show(String.format(stringOf(R.string.photo_size_limit), model.selectLimit.toString()))
            } else {
                selected.add(path)
            }
        }
        // Set from the list after every branch, so a refused add unchecks the box that the click
        // had just checked.
        select.isChecked = path in selected
        // Posted even when a cap refused the add, so listeners re-read the shared list rather than
        // assume the path changed.
        EventBus.getDefault().post(PickPreviewEvent(path))
    }

    /** A photo was picked or put back (here or on a preview page): the check box follows. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pickPreviewEvent(event: PickPreviewEvent) {
        // Does nothing if the event comes before onCreate has set photos, or if the list is empty.
        if (::photos.isInitialized && photos.isNotEmpty()) select.isChecked = photos[pager.currentItem] in selected
    }

    private fun finishWith(result: Int) {
        // Both done and back carry the original check box's state, so the caller gets the flag
        // either way.
        setResult(result, Intent().putExtra(PhotoPicker.originalKey, original.isChecked))
        finish()
    }

    /**
     * Back reports RESULT_CANCELED, but selections made here stay in PickHelper's list.
     */
    override fun onBackPressed() = finishWith(Activity.RESULT_CANCELED)

    private inner class PhotoPagerAdapter : PagerAdapter() {
        override fun getCount() = photos.size

        override fun isViewFromObject(view: View, item: Any) = view === item

        // Each page is a bare ImageView that also serves as its own key object, which matches the
        // identity check in isViewFromObject.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = ImageView(container.context)
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            GlideLoader.with(image).load(photos[position]).into(image)
            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }
}
