/*
 * Collects a username, a sex choice and an avatar image for an account whose country code, phone
 * number, verify code and password arrive as intent extras, then submits them as one register
 * request. The next button is enabled only while a username is entered and the sex label shows the
 * male or female string; clearFloatAudio recomputes that state after every edit and image change.
 * The avatar flows from the gallery picker to CropImageActivity and back into imagePath. On
 * submit, the image is compressed on a background thread, and the bytes are posted back to the
 * main thread for submitRegister, whose callback hides the loading indicator.
 */
package com.renrorel.coterie.ui.login

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.load.engine.DiskCacheStrategy as h
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.onLoginSuccess
import com.renrorel.coterie.extension.textOf
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.DialogUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.Param
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import com.stainberg.koala.koalahttp.KoalaTaskListener
import com.stainberg.koala.koalahttp.l
import com.werb.azure.Azure
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

import java.io.File
import java.lang.ref.SoftReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 完善用户信息
 */
class ImprovePersonalInfoActivity : AppBaseActivity() {

    private lateinit var password: String

    private lateinit var vfCode: String

    private lateinit var phoneNum: String

    private lateinit var countryCode: String

    private lateinit var menuDialog: ListDialog

    private lateinit var userNameListener: TextWatcher

    /**
     * Stays 0 until onCreate reads colorAssistText; it is the next button's text color while the
     * button is disabled.
     */
    private var assistTextColor = 0

    private val redBgRes = R.drawable.default_round_corner_bg_red

    private val grayBgRes = R.drawable.default_round_corner_bg_f4f4f4

    /**
     * Resolved when the activity is constructed, so MyApp.instance must already be set by then.
     */
    private val whiteTextColor: Int = MyApp.instance.getColorRes(R.color.color_FFFFFF)

    /**
     * Holds the picked or cropped image path; onPageFinished accepts it only if it starts with
     * "http" or names an existing file.
     */
    private var imagePath = ""

    private var tempFileName = ""

    /**
     * The same name is handed to CropImageActivity and used for the compressed output in the cache
     * directory.
     */
    private val outputFileName = "crop.png"

    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(this).get(UserViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_improve_personal_info)

        this.assistTextColor = this.getColorRes(R.color.colorAssistText)

        // Tapping the avatar area asks for READ_EXTERNAL_STORAGE first; the picker opens only when
        // it is granted, and a denial does nothing.
        this.findViewById<View>(ViewIds.Id.head_img_click_area).setOnClickListener {
            Azure(this).permissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE
            ).subscribe { isGranted ->
                if (isGranted) {
                    onPageStarted()
                }
            }.request()
        }

        // These extras are the ones written by start() in the companion, under the same Param
        // keys.
        this.countryCode = this.intent.getStringExtra(Param.COUNTRY_CODE)
        this.phoneNum = this.intent.getStringExtra(Param.PHONE)
        this.vfCode = this.intent.getStringExtra(Param.VERIFY_CODE)
        this.password = this.intent.getStringExtra(Param.PASSWD)

        // Leaving through back still goes through the overridden finish(), so the exit animation
        // runs.
        this.findViewById<AppCompatImageView>(ViewIds.Id.back).setOnClickListener {
            this.finish()
        }

        this.findViewById<AppCompatTextView>(ViewIds.Id.next_button).setOnClickListener { submitInfo() }

        this.userNameListener = object : TextWatcher {

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Every edit to the username re-evaluates whether the next button may be enabled.
            override fun afterTextChanged(p0: Editable?) {
                if (p0 == null) {
                    return
                }
                this@ImprovePersonalInfoActivity.clearFloatAudio()

            }

        }

        this.findViewById<AppCompatEditText>(ViewIds.Id.user_name).addTextChangedListener(this.userNameListener)

        val itemClickListener = object : MoreClickListener() {

            override fun onItemClick(v: View, position: Int) {
                // The cast requires each menu row's view tag to hold its Menu; any other tag
                // throws here.
                val menuItem = v.tag as Menu
                this@ImprovePersonalInfoActivity.menuDialog.dismiss()
                // Titles are matched against the localized male and female strings; the cancel row
                // matches neither, so the sex label keeps its text and only the dialog closes.
                when (menuItem.title) {
                    this@ImprovePersonalInfoActivity.getStringRes(R.string.male) -> {
                        this@ImprovePersonalInfoActivity.findViewById<AppCompatTextView>(ViewIds.Id.sex).text =
                            this@ImprovePersonalInfoActivity.getStringRes(R.string.male)
                        this@ImprovePersonalInfoActivity.findViewById<AppCompatTextView>(ViewIds.Id.sex).setTextColor(
                            this@ImprovePersonalInfoActivity.getColorRes(R.color.colorContentText)
                        )
                    }
                    this@ImprovePersonalInfoActivity.getStringRes(R.string.female) -> {
                        this@ImprovePersonalInfoActivity.findViewById<AppCompatTextView>(ViewIds.Id.sex).text =
                            this@ImprovePersonalInfoActivity.getStringRes(R.string.female)
                        this@ImprovePersonalInfoActivity.findViewById<AppCompatTextView>(ViewIds.Id.sex).setTextColor(
                            this@ImprovePersonalInfoActivity.getColorRes(R.color.colorContentText)
                        )
                    }
                }
                this@ImprovePersonalInfoActivity.clearFloatAudio()
            }
        }

        this.findViewById<LinearLayout>(ViewIds.Id.sexy).setOnClickListener {

            // A new dialog is built on every tap and replaces menuDialog, so the item listener
            // always dismisses the dialog that was actually shown.
            this.menuDialog = ListDialog.newInstance().apply {
                this.adapter.a(
                    RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, itemClickListener)
                )
                val menuAdapter = this.adapter
                menuAdapter.b(
                    Menu(this@ImprovePersonalInfoActivity.getStringRes(R.string.male))
                )
                menuAdapter.b(
                    Menu(this@ImprovePersonalInfoActivity.getStringRes(R.string.female))
                )
                this.adapter = menuAdapter
                menuAdapter.b(
                    Menu(this@ImprovePersonalInfoActivity.getStringRes(R.string.cancel))
                )
            }

            this.menuDialog.show(this.supportFragmentManager, "menuDialog")
        }

        // After a 300 ms delay on the main dispatcher, LogUtils.scanGallery is called with this
        // activity.
        GlobalScope.launch(Dispatchers.Main) {
            delay(300L)
            LogUtils.scanGallery(this@ImprovePersonalInfoActivity)
        }

    }

    private fun onReceivedError(): String {
        // Anything other than the male string maps to "female"; the button logic keeps the label
        // at male or female before a submit can happen.
        return if (this.findViewById<AppCompatTextView>(ViewIds.Id.sex).text == getStringRes(R.string.male)) "male" else "female"
    }

    private fun onPageStarted() {
        // The result comes back to onActivityResult under PICK_IMAGE.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        this.startActivityForResult(intent, RequestCodes.PICK_IMAGE)
        this.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    private fun onPageFinished(): Boolean {
        // An empty path fails at once; a path starting with "http" passes without a file check,
        // and any other path must exist on disk.
        return if (this.imagePath.isNotEmpty()) {
            when {
                this.imagePath.startsWith("http") -> true
                File(this.imagePath).exists() -> true
                else -> false
            }
        } else false
    }

    private fun clearFloatAudio() {
        // Complete means a non-empty username and a sex label equal to the male or female string.
        // For example, name "a" with male gives true, and clearing the name gives false.
        val completeYet = !this.findViewById<AppCompatEditText>(ViewIds.Id.user_name)
            .text.isNullOrEmpty() && (this.findViewById<AppCompatTextView>(ViewIds.Id.sex).text == this.getStringRes(
                R.string.male
            )
                ||
                this.findViewById<AppCompatTextView>(ViewIds.Id.sex).text == this.getStringRes(
                    R.string.female
                )
                )

        // When the enabled state already matches, nothing is restyled, so repeated calls while
        // typing cost only the check.
        if (this.findViewById<AppCompatTextView>(ViewIds.Id.next_button).isEnabled == completeYet) {
            return
        }

        this.findViewById<AppCompatTextView>(ViewIds.Id.next_button).isEnabled = completeYet

        // Enabled uses the red background with white text; disabled uses the gray background with
        // assistTextColor.
        this.findViewById<AppCompatTextView>(ViewIds.Id.next_button)
            .setBackgroundResource(if (completeYet) this.redBgRes else this.grayBgRes)
        this.findViewById<AppCompatTextView>(ViewIds.Id.next_button)
            .setTextColor(if (completeYet) this.whiteTextColor else this.assistTextColor)
    }


    private fun submitInfo() {
        // The checks run in order: avatar first, then name length, so a missing image is reported
        // even when the name is too long.
        if (!this.onPageFinished()) {
            ToastUtils.show(this, this.getStringRes(R.string.update_head_img))
            return
        }

        // A name whose textOf length exceeds 32, for example 33 characters, is rejected before any
        // loading or compression starts.
        if (this.findViewById<AppCompatEditText>(ViewIds.Id.user_name).textOf().length > 32) {
            ToastUtils.show(this, this.getStringRes(R.string.user_name_over_length))
            return
        }

        // The loading indicator is cleared in the register callback, or when compression yields no bytes.
        this.showLoading(true)

        // The compressed image is written to the cache directory under outputFileName.
        val str = "${LogUtils.getCacheDir(this)}/${this.outputFileName}"
        // Compression runs on a plain thread, off the main thread; its result comes back through
        // ImageCompressTask.
        Thread(ImageCompressTask(this, this.imagePath, str)).start()

    }

    /**
     * Runs on the main thread, posted by ImageCompressTask when compression returns no bytes.
     */
    private fun onCompressFailed() {
        this.showLoading(false)
    }

    private fun submitRegister(bytes: ByteArray) {

        // The request carries the intent values, the current username, the "male" or "female"
        // value from onReceivedError, and the compressed bytes.
        l.a()
            .a(
                ImprovePersonalInfoRequest(
                    this.countryCode,
                    this.phoneNum,
                    this.vfCode,
                    this.findViewById<AppCompatEditText>(ViewIds.Id.user_name).text.toString(),
                    this.onReceivedError(),
                    this.password,
                    bytes)
            )
            .a("register")
            .a(object : KoalaTaskListener<UserInfo, ImprovePersonalInfoRequest>() {

                override fun a(
                    t: UserInfo?,
                    request: ImprovePersonalInfoRequest?,
                    errCode: Int,
                    errMsg: String?
                ) {
                    // Loading is hidden before branching. With a user, onLoginSuccess takes over;
                    // with only an error message, a dialog shows it; if both are null, nothing
                    // further is shown.
                    this@ImprovePersonalInfoActivity.showLoading(false)
                    if (t != null) {
                        this@ImprovePersonalInfoActivity.onLoginSuccess(t)
                    } else if (errMsg != null) {
                        DialogUtils.showMessageDialog(
                            this@ImprovePersonalInfoActivity,
                            errMsg
                        )
                    }
                }

            })
            .a()
            .b()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result is ignored for every request code, so a cancelled pick or crop leaves
        // imagePath as it was.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == RequestCodes.PICK_IMAGE) {

            data ?: return

            val uri = data.data
            val path = LogUtils.getPathFromUri(this, uri) ?: return

            if (TextUtils.isEmpty(path)) {
                return
            }
            // imagePath is set before cropping, so if the crop is then cancelled, submit still
            // uses the uncropped picked file.
            this.imagePath = path
            this.clearFloatAudio()

            CropImageActivity.start(this, path, RequestCodes.CROP_IMAGE, this.outputFileName)

        } else if (requestCode == RequestCodes.TAKE_PHOTO) {
            val file = File(LogUtils.getCacheDir(this), this.tempFileName)
            this.imagePath = file.absolutePath

            CropImageActivity.start(this, this.imagePath, RequestCodes.CROP_IMAGE, this.outputFileName)

            this.clearFloatAudio()

        } else if (requestCode == RequestCodes.CROP_IMAGE) {
            data ?: return
            val filePath = data.getStringExtra(Param.FILE_PATH)
            if (TextUtils.isEmpty(filePath)) {
                return
            }
            this.imagePath = filePath
            // Skipping both the memory and disk caches makes Glide read the file fresh, even when
            // a later crop reloads the same URI.
            GlideLoader.with(this)
                .load(Uri.fromFile(File(filePath)))
                .transform(com.werb.a.e())
                .skipMemoryCache(true)
                .diskCacheStrategy(h.NONE)
                .into(this.findViewById<AppCompatImageView>(ViewIds.Id.head_img))

            // Once a cropped image is shown, the sample placeholder is hidden.
            this.findViewById<AppCompatImageView>(ViewIds.Id.head_sample).visibility = View.GONE

            this.clearFloatAudio()
        }
    }


    /**
     * Applies the exit animation on every finish, including the back button.
     */
    override fun finish() {
        super.finish()
        this.overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    companion object {

        /**
         * Puts the four values under the Param keys that onCreate reads. The caller gets a result
         * under IMPROVE_INFO and plays the enter animation.
         */
        fun start(
            act: Activity,
            countryCode: String,
            phoneNum: String,
            verifyCode: String,
            pwd: String
        ) {

            val intent = Intent(act, ImprovePersonalInfoActivity::class.java)

            intent.putExtra(Param.PHONE, phoneNum)
            intent.putExtra(Param.COUNTRY_CODE, countryCode)
            intent.putExtra(Param.VERIFY_CODE, verifyCode)
            intent.putExtra(Param.PASSWD, pwd)

            act.startActivityForResult(intent, RequestCodes.IMPROVE_INFO)

            act.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )

        }

        /**
         * Compresses the image off the main thread and hands the bytes or the failure back to the
         * activity through the main looper.
         */
        private class ImageCompressTask(
            act: ImprovePersonalInfoActivity,
            private val sourcePath: String,
            private val outputPath: String
        ) : Runnable {

            /**
             * A SoftReference lets the activity be collected under memory pressure while
             * compression runs; get() then returns null and nothing is posted.
             */
            private val activityRef: SoftReference<ImprovePersonalInfoActivity> =
                SoftReference(act)

            override fun run() {
                // sourcePath, outputPath and the three numbers are passed straight to
                // LogUtils.compressImage; a null return is treated as failure.
                val bs = LogUtils.compressImage(sourcePath, outputPath, 1024, 1024, 100)

                // If compression yields no bytes, the register request is never sent and only the
                // loading indicator is cleared.
                if (bs == null) {
                    val failedAct = this.activityRef.get()
                    if (failedAct != null) {
                        Handler(Looper.getMainLooper()).post { failedAct.onCompressFailed() }
                    }
                    return
                }

                this.activityRef.get() ?: return

                val act = this.activityRef.get()

                // A finishing activity gets nothing posted, so no request is sent for a screen
                // that is closing.
                if (act != null && !act.isFinishing) {
                    // Posting to the main looper makes submitRegister and its view reads run on
                    // the UI thread.
                    Handler(Looper.getMainLooper()).post(UploadImageRunnable(act, this, bs))
                }
            }

            /**
             * 执行上传
             */
            private class UploadImageRunnable(
                private val activity: ImprovePersonalInfoActivity,
                private val task: ImageCompressTask,
                private val bs: ByteArray
            ) : Runnable {

                /**
                 * Runs on the main thread and starts the register request with the compressed
                 * bytes.
                 */
                override fun run() {
                    this.activity.submitRegister(bs)
                }
            }

        }
    }

}
