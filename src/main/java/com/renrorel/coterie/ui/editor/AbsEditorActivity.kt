package com.renrorel.coterie.ui.editor

import android.Manifest
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.common.photopicker.PhotoPickLauncher
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.azure.Azure
import com.werb.library.a.a_2

/**
 * 富文本编辑页
 */
internal abstract class AbsEditorActivity : androidx.fragment.app.FragmentActivity() {

    private val tempContentList: MutableList<String> by lazy {
        ArrayList<String>()
    }

    private val videoDialog: ListDialog by lazy {
        ListDialog.newInstance()
    }

    private val videoFailedDialog: ListDialog by lazy {
        ListDialog.newInstance()
    }

    inner class PermissionClickListener : android.view.View.OnClickListener {
        override fun onClick(view: android.view.View) {
            // 权限申请
            Azure(this@AbsEditorActivity)
                    .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                    .subscribe({ granted ->
                        if (granted) {
                            // Runs only when storage and camera permissions are all granted; on
                            // denial nothing is shown.
                            applyOrientation()
                            val dialog = onPageFinished()
                            dialog.show(supportFragmentManager, "menuDialog")
                        }
                    }).request()
        }
    }

    inner class ImageSourceMenuListener : a_2() {
        override fun a(view: android.view.View, i: Int) {
            // The menu is dismissed before either choice runs, and also for any index other than 0
            // or 1. The state-loss variant avoids the exception thrown when state is already
            // saved.
            onPageFinished().dismissAllowingStateLoss()
            when (i) {
                0 -> {
                    // Camera permission is checked again here, so a revoked grant is requested
                    // again before opening.
                    Azure(this@AbsEditorActivity)
                            .permissions(Manifest.permission.CAMERA)
                            .subscribe({ granted ->
                                if (granted) {
                                    openCamera()
                                }
                            }).request()
                }
                1 -> {
                    // Falls back to an empty key when coterie is null.
                    val key = coterie?.identifier ?: ""
                    PhotoPickLauncher.PhotoPickBuilder(this@AbsEditorActivity, key)
                            .setSpanCount(9)
                            .setMaxCount(50)
                            .setMinCount(findViewById<KoalaRichEditorView>(R.id.editor).imageCount)
                            .setSpacing(3)
                            .setShowGif(true)
                            .setShowCamera(true)
                            .setCrop(true)
                            .start()
                }
            }
        }
    }

}
