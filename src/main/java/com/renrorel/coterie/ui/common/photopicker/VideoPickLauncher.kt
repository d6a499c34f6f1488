/*
 * Gathers video-picking options into a PickVideoModel and opens PickPhotoActivity from an
 * Activity. start stores the video mode and the model in GlobalData before launching with
 * PhotoPicker.videoRequestCode. The shared picker screen therefore learns from GlobalData, not
 * from the launch arguments, that it is picking videos.
 */
package com.renrorel.coterie.ui.common.photopicker

import android.app.Activity
import com.renrorel.coterie.ui.common.photopicker.config.GlobalData
import com.renrorel.coterie.ui.common.photopicker.data.PickVideoModel

class VideoPickLauncher private constructor(private val launcher: VideoPickBuilder) {

    /**
     * 开始选择
     */
    private fun startPicker() {
        PickPhotoActivity.launch(launcher.activity, launcher.identifier,PhotoPicker.videoRequestCode)
    }

    class VideoPickBuilder(val activity: Activity,
                           val identifier: String) {

        /**
         * Private, so it can only be changed through the setters and published by buildLauncher.
         */
        private val model: PickVideoModel = PickVideoModel()

        fun setSpanCount(spanCount: Int): VideoPickBuilder {
            model.spanCount = spanCount
            return this
        }

        fun setMaxCount(maxCount: Int): VideoPickBuilder  {
            model.maxCount = maxCount
            return this
        }

        fun setMinCount(minCount: Int): VideoPickBuilder  {
            model.minCount = minCount
            return this
        }

        fun setSpacing(spacing: Int): VideoPickBuilder {
            model.spacing = spacing
            return this
        }

        private fun buildLauncher(): VideoPickLauncher {
            GlobalData.mode = GlobalData.Mode.video
            GlobalData.videoModel = model
            return VideoPickLauncher(this)
        }

        fun start() {
            buildLauncher().startPicker()
        }
    }
}
