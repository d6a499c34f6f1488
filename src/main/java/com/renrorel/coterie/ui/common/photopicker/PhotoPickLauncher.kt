/*
 * Collects photo-picking options into a PickPhotoModel and opens PickPhotoActivity for a result. A
 * caller builds a PhotoPickBuilder from an Activity or a Fragment, chains setters that write
 * straight into the model, then calls start. start first stores the gallery mode and the model in
 * the shared GlobalData and only then launches the activity, so the picker screen reads them from
 * there. Only the identifier and PhotoPicker.photoRequestCode travel with the launch itself.
 */
package com.renrorel.coterie.ui.common.photopicker

import android.app.Activity
import androidx.fragment.app.Fragment
import com.renrorel.coterie.ui.common.photopicker.config.GlobalData
import com.renrorel.coterie.ui.common.photopicker.data.PickPhotoModel

/**
 * 相册选择
 */
class PhotoPickLauncher private constructor(private val launcher: PhotoPickBuilder) {

    /**
     * 开始选择
     */
    private fun startPicker() {
        val fragment = launcher.fragment
        // A non-null fragment means the Fragment constructor was used, so that fragment launches
        // the picker; otherwise the elvis branch runs with the activity set by the Activity
        // constructor.
        fragment?.also {
            PickPhotoActivity.launchFromFragment(fragment, launcher.identifier, PhotoPicker.photoRequestCode)
        } ?: also {
            PickPhotoActivity.launch(launcher.activity, launcher.identifier, PhotoPicker.photoRequestCode)
        }
    }


    class PhotoPickBuilder {

        /**
         * Set only by the Activity constructor, so reading it on a builder made from a Fragment
         * would throw; startPicker reaches it only when fragment is null.
         */
        internal lateinit var activity: Activity

        internal var identifier: String = ""

        internal var fragment: Fragment? = null
            private set

        /**
         * The setters change this instance, and buildLauncher publishes this same instance to
         * GlobalData.
         */
        internal val model: PickPhotoModel = PickPhotoModel()

        constructor(activity: Activity, identifier: String) {
            this.identifier = identifier
            this.activity = activity
        }

        constructor(fragment: Fragment, identifier: String) {
            this.identifier = identifier
            this.fragment = fragment
        }

        fun setSpanCount(spanCount: Int): PhotoPickBuilder {
            model.spanCount = spanCount
            return this
        }

        fun setMaxCount(maxCount: Int): PhotoPickBuilder {
            model.totalLimit = maxCount
            return this
        }

        /**
         * The minimum is stored in the model's selectedCount field.
         */
        fun setMinCount(minCount: Int): PhotoPickBuilder {
            model.selectedCount = minCount
            return this
        }

        fun setSpacing(spacing: Int): PhotoPickBuilder {
            model.spacing = spacing
            return this
        }

        fun setShowCamera(showCamera: Boolean) :PhotoPickBuilder{
            model.showCamera = showCamera
            return this
        }

        fun setShowGif(showGif: Boolean):PhotoPickBuilder {
            model.showGif = showGif
            return this
        }

        fun setCrop(crop:Boolean):PhotoPickBuilder{
            model.crop = crop
            return this
        }

       private fun buildLauncher(): PhotoPickLauncher {
            // These writes must come before the launch, because the picker reads mode and
            // photoModel from GlobalData.
            GlobalData.mode = GlobalData.Mode.gallery
            GlobalData.photoModel = model
            return PhotoPickLauncher(this)
        }

        fun start() {
            buildLauncher().startPicker()
        }
    }

}
