/*
 * Shows the signed-in user's avatar and lets them replace it with a camera photo or a gallery
 * image, which is cropped, previewed and uploaded; a menu row can also save the current avatar to
 * the album. The toolbar's more-menu opens a ListDialog, and its row clicks in MenuAdapter ask for
 * permissions before launching the camera or picker. Results return through onActivityResult,
 * which chains camera or gallery, then CropImageActivity, then preview and upload. Upload
 * compresses the image off the main thread and sends the request from the main thread. On success
 * it updates AccountStore and posts MyInfoEvent.
 */
package com.renrorel.coterie.ui.me

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.renderscript.RenderScript
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.SetAvatarRequest
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.showToast
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.login.Avatar
import com.renrorel.coterie.ui.login.CropImageActivity
import com.renrorel.coterie.utils.CoterieTextUtils as ImageUrlUtils
import com.renrorel.coterie.utils.ImageUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.transformation.RoundedCornersTransform
import com.werb.transformation.RoundedCornersTransformation
import com.werb.azure.Azure
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import com.stainberg.koala.koalahttp.KoalaTask
import com.stainberg.koala.koalahttp.KoalaTaskListener
import kotlinx.android.synthetic.main.activity_my_avator.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import java.io.File

class MyAvatarActivity : AppBaseActivity() {

    companion object {
        /**
         * Opens this screen with a slide-in animation; finish plays the matching reverse
         * animation.
         */
        fun start6(activity: Activity) {
            activity.startActivity(Intent(activity, MyAvatarActivity::class.java))
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)

        }
    }

    /**
     * Built by clearFloatAudio during onCreate, so the toolbar menu click only finds it null if
     * setup has not run.
     */
    private var menuDialog: ListDialog? = null

    private var avatarSize: Int = 0
    private lateinit var renderScript: RenderScript

    /**
     * Holds the latest image path in the flow: the gallery path, then the camera file, then the
     * crop output, which is the one uploaded.
     */
    private var selectedPath = ""
    /**
     * Name of the camera output file inside the cache directory; an empty value means no capture
     * has been started.
     */
    private var captureFileName = ""
    /**
     * The same name is passed to CropImageActivity on every crop.
     */
    private val cropFileName = "crop.png"
    private val userViewModel by lazy { ViewModelProvider(this).get(UserViewModel::class.java) }
    private val menuAdapter = MenuAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_avator)
        renderScript = RenderScript.create(this)
        // Restored first, because the activity can be recreated while the camera is open, and the
        // code21 result rebuilds the photo file from this name.
        captureFileName = savedInstanceState?.getString("captureFileName") ?: ""
        onReceivedError()

    }
    /**
     * Sets up the title, back navigation and more-menu, and builds the menu dialog before the menu
     * can be tapped. It then loads the current avatar twice: into avatar with a size suffix built
     * from that view, and as a 100x100 copy into back_avatar.
     */
    private fun onReceivedError() {
        avatarSize = dp2px(this, 100f)
        clearFloatAudio()
        midTitle.text = stringOf(this, R.string.avatar)
        toolbar.navigationIcon = drawableOf(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        toolbar.inflateMenu(R.menu.toolbar_more_dark)
        toolbar.setOnMenuItemClickListener {
            menuDialog?.show(supportFragmentManager, "avatarDialog")
            true
        }
        val user = AccountStore.user
        // If there is no user, avatar or url, nothing is loaded and both views keep their layout
        // defaults.
        user?.avatar?.url?.let {
            GlideLoader.with(this).load(it + ImageUrlUtils.buildOssSizeSuffix(avatar))
                    .transform(RoundedCornersTransformation(3f, colorOf(this, R.color.colorAccent)))
                    .into(avatar)

            GlideLoader.with(this).load(it).override(100, 100)
                    .transform(RoundedCornersTransform(this, 5f))
                    .into(back_avatar)

        }

    }

    /**
     * Launches the gallery picker under code18; it is only reached after READ_EXTERNAL_STORAGE is
     * granted.
     */
    private fun onPageStarted() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, RequestCodes.code18)
        this.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    /**
     * Removes the previous capture file, if any, so repeated captures do not pile up in the cache.
     * It then sends the camera a URI for a fresh file that is named with the current time in
     * milliseconds.
     */
    private fun onPageFinished() {

        if (!TextUtils.isEmpty(captureFileName)) {
            val oldFile = File(LogUtils.getCacheDir(this), captureFileName)
            if (oldFile.exists() && oldFile.isFile)
                oldFile.delete()
        }
        // Set before the camera starts so onSaveInstanceState can keep it if the activity is
        // destroyed while the camera is open.
        captureFileName = "capture_" + System.currentTimeMillis() + ".jpg"
        val picFile = File(LogUtils.getCacheDir(this), captureFileName)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, LogUtils.getUriForFile(picFile))
        startActivityForResult(intent, RequestCodes.code21)
        this.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored, and selectedPath keeps its old value.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.code18) {
                // A missing intent or a URI that cannot be resolved to a path ends the flow
                // silently.
                data ?: return
                val uri = data.data
                val path = LogUtils.getPathFromUri(this, uri)
                if (path.isNullOrEmpty()) return
                selectedPath = path
                CropImageActivity.start(this, path, RequestCodes.code22, cropFileName)

            } else if (requestCode == RequestCodes.code21) {
                // With EXTRA_OUTPUT set, the camera result carries no image, so the file is
                // rebuilt from captureFileName.
                val file = File(LogUtils.getCacheDir(this), captureFileName)
                selectedPath = file.absolutePath
                if (!TextUtils.isEmpty(captureFileName)) {
                    this.showLoading(true)
                    // Give the camera app time to finish writing the photo before cropping
                    Handler().postDelayed({
                        this.showLoading(false)
                        CropImageActivity.start(this, selectedPath, RequestCodes.code22, cropFileName) }, 2000)

                }
            } else if (requestCode == RequestCodes.code22) {
                // The crop screen returns its output path under IntentKeys.filePathKey; an empty
                // path means nothing is shown or uploaded.
                data ?: return
                val filePath = data.getStringExtra(IntentKeys.filePathKey)
                if (TextUtils.isEmpty(filePath)) return
                selectedPath = filePath

                // The cropped file is always written under the same name, so caches are bypassed
                GlideLoader.with(this).load(Uri.fromFile(File(filePath)))
                        .transform(RoundedCornersTransformation(3f, colorOf(this, R.color.colorAccent)))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(avatar)

                // back_avatar gets the same 100x100 rounded treatment as in setup, so both views
                // show the new image before the upload ends.
                GlideLoader.with(this).load(Uri.fromFile(File(filePath))).override(100, 100)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transform(RoundedCornersTransform(this, 5f))
                        .into(back_avatar)

                // Upload starts right after the preview, and the preview stays even if the upload
                // fails.
                uploadAvatar(selectedPath)
            }
        }
    }


    /**
     * Shows loading, then compresses the image to temp.jpg in the cache directory on a plain
     * thread. It posts the result to the main looper, where the request is built and run.
     */
    private fun uploadAvatar(path: String) {
        this.showLoading(true)
        Thread {
            val data = LogUtils.compressImage(path, LogUtils.getCacheDir(this) + "/temp.jpg", 1024, 1024, 100)
            Handler(Looper.getMainLooper()).post {
                // If compression yields no data, loading is hidden and no request or message
                // follows.
                data ?: run {
                    this@MyAvatarActivity.showLoading(false)
                    return@post
                }
                val builder = KoalaTask.Builder()
                builder.request(SetAvatarRequest().apply {
                    // Sent as the "avatar" part with a time-stamped file name and an image/jpg
                    // content type.
                    AddAttachment("avatar", "avatar" + System.currentTimeMillis() + ".jpg", RequestBody.create(MediaType.parse("image/jpg"), data))
                })
                builder.tag("update_me_avatar")
                builder.listener(object : KoalaTaskListener<Avatar, SetAvatarRequest>() {
                    override fun onResult(result: Avatar?, t: SetAvatarRequest, code: Int, msg: String) {
                        // On success it shows a toast and sets the new avatar on the stored user.
                        // It writes that user back to AccountStore and posts MyInfoEvent so other
                        // screens can refresh.
                        if (result != null) {
                            ToastUtils.show(this@MyAvatarActivity, stringOf(this@MyAvatarActivity, R.string.space_info_succeed))
                            val user = AccountStore.user
                            user?.apply {
                                this.avatar = result
                            }
                            AccountStore.user = user
                            EventBus.getDefault().post(MyInfoEvent())
                            result ?: msg.showToast()

                        } else {
                            msg.showToast()
                        }
                        // Loading is hidden on both the success and the failure branch.
                        this@MyAvatarActivity.showLoading(false)
                    }
                }).build().execute()
            }
        }.start()
    }

    /**
     * Builds the menu dialog with four rows in order: take photo, album, save image, and a grey
     * cancel row. MenuAdapter matches clicks by these same string resources, so the rows and
     * branches must stay in step.
     */
    private fun clearFloatAudio() {
        val dialog = ListDialog.newInstance()
        dialog.adapter.register(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, menuAdapter))
        val adapter = dialog.adapter
        adapter.loadData(Menu(stringOf(this, R.string.take_photo)))
        adapter.loadData(Menu(stringOf(this, R.string.album)))
        adapter.loadData(Menu(stringOf(this, R.string.save_image)))
        dialog.adapter = adapter
        adapter.loadData(Menu(stringOf(this, R.string.cancel), colorOf(this, R.color.color_758C94)))
        menuDialog = dialog

    }
    /**
     * Dismisses the dialog on any click, then picks the action by comparing the row text with
     * string resources. Each action is gated by an Azure permission request, and a denial does
     * nothing.
     */
    inner class MenuAdapter : MoreClickListener() {

        override fun onItemClick(view: View, position: Int) {
            menuDialog?.dismiss()
            // The cast throws if the clicked view's tag is not a Menu.
            val tag = view.tag as Menu
            if (tag.text == stringOf(this@MyAvatarActivity, R.string.take_photo)) {
                Azure(this@MyAvatarActivity)
                        .permissions(Manifest.permission.CAMERA)
                        .subscribe {
                            if (!it) return@subscribe
                            this@MyAvatarActivity.onPageFinished()

                        }.request()

            } else if (tag.text == stringOf(this@MyAvatarActivity, R.string.album)) {
                Azure(this@MyAvatarActivity)
                        .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe {
                            if (!it) return@subscribe
                            this@MyAvatarActivity.onPageStarted()

                        }
                        .request()

            } else if (tag.text == stringOf(this@MyAvatarActivity, R.string.save_image)) {
                Azure(this@MyAvatarActivity)
                        .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe {
                            if (!it) return@subscribe
                            // Saves the remote avatar url from AccountStore, not the local cropped
                            // file, and does nothing if there is no url.
                            AccountStore.user?.avatar?.url?.let {
                                ImageUtils.saveImageToAlbum(it)
                            }
                        }
                        .request()
            } else if (tag.text == stringOf(this@MyAvatarActivity, R.string.cancel)) {
                menuDialog?.dismiss()
            }
        }

    }

    /**
     * Keeps the pending capture file name for the restore in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("captureFileName", captureFileName)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the RenderScript context created in onCreate.
        renderScript.destroy()
    }

    /**
     * Every finish, including the toolbar back button, plays the reverse of the opening animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)

    }

}
