/*
 * Full-screen, portrait screen that shows one image file in a CropRoundImageView and returns the
 * name of the saved crop. start() passes the file path, an output name and a crop mode. setupViews
 * rejects files that cannot be decoded or report zero bytes, showing a toast and finishing.
 * Otherwise the bitmap is decoded downsampled, rotated upright from its EXIF orientation and
 * handed to the view with the mode. Complete saves through the view and returns RESULT_OK; cancel
 * just finishes.
 */
package com.renrorel.coterie.ui.login

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.extension.stringOf as getStr
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.Param
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.R
import java.io.File
import java.io.FileInputStream

class CropImageActivity : AppBaseActivity(), View.OnClickListener {

    companion object {
        /**
         * These crop modes travel through Param.CROP_MODE to setCropImage. modeNone is also the
         * fallback when the extra is missing.
         */
        val modeNone = 0
        val modeCircle = 1
        val modeSquare = 2
        val modeFree = 3

        private val IMAGE_URL = "image_url"
        private val PIC_NAME = "pic_name"

        /**
         * The caller chooses requestCode and matches the result against it. cropMode defaults to
         * modeNone.
         */
        fun start(
            activity: Activity,
            url: String,
            requestCode: Int,
            picName: String,
            cropMode: Int = modeNone
        ) {
            val intent = Intent(activity, CropImageActivity::class.java)
            intent.putExtra(IMAGE_URL, url)
            intent.putExtra(PIC_NAME, picName)
            intent.putExtra(Param.CROP_MODE, cropMode)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private var cropMode = modeNone

    private var imagePath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        cropMode = intent.getIntExtra(Param.CROP_MODE, modeNone)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_crop_img)
        setupViews()
    }

    /**
     * Assigned only after every check in setupViews passes. submitCroppedResult uses it as the
     * save name.
     */
    private lateinit var name: String
    private fun setupViews() {
        findViewById<AppCompatTextView>(R.id.complete).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.cancel).setOnClickListener(this)
        imagePath = intent.getStringExtra(IMAGE_URL)!!
        try {
            val options = BitmapFactory.Options()
            // Bounds-only decode loads no pixels. outWidth and outHeight come back as -1 when the
            // file cannot be decoded, and the check treats that the same as a zero size.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imagePath, options)
            if (options.outWidth == -1 || options.outHeight == -1
                || options.outWidth == 0 || options.outHeight == 0
            ) {
                showToast(getStr(R.string.pic_error))
                finish()
                return
            }
        } catch (e: Exception) {
            showToast(getStr(R.string.pic_error))
            finish()
            return
        }

        if (TextUtils.isEmpty(imagePath)) {
            showToast(getStr(R.string.pic_error))
            finish()
            return
        }

        // A file that cannot be opened or reports 0 bytes counts as broken, because getFileSize
        // returns 0 in both cases.
        val file = File(imagePath)
        if (getFileSize(file) == 0L) {
            showToast(getStr(R.string.pic_error))
            finish()
            return
        }
        name = intent.getStringExtra(PIC_NAME)!!
        showCropImage(imagePath)
        onImageReady()
    }

    private fun onImageReady() {
    }

    /**
     * 获取文件大小
     */
    private fun getFileSize(f: File?): Long {
        // The size comes from available(), which fits in an Int. Any open or read error is
        // swallowed, leaving 0.
        var size: Long = 0
        if (f == null) {
            return 0
        }
        if (f.exists()) {
            var fis: FileInputStream? = null
            try {
                fis = FileInputStream(f)
                size = fis.available().toLong()
            } catch (e: Exception) {
            } finally {
                try {
                    fis?.close()
                } catch (e: Exception) {
                }
            }
        }
        return size
    }

    private fun showCropImage(path: String): View {
        // CENTER_INSIDE fits the whole bitmap inside the view and only ever scales it down, never
        // up.
        findViewById<CropRoundImageView>(R.id.user_head_img).scaleType = ImageView.ScaleType.CENTER_INSIDE
        findViewById<CropRoundImageView>(R.id.user_head_img).isDrawingCacheEnabled = true
        findViewById<CropRoundImageView>(R.id.user_head_img).setCropImage(decodeSampledBitmap(path), cropMode)
        return findViewById<CropRoundImageView>(R.id.user_head_img)
    }

    private fun decodeSampledBitmap(url: String): Bitmap {
        val opts = BitmapFactory.Options()
        // RGB_565 uses 2 bytes per pixel and has no alpha, so a 1024x1024 bitmap takes 2 MB
        // instead of 4 MB.
        opts.inPreferredConfig = Bitmap.Config.RGB_565
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeFile(url, opts)
        // The bounds from the first pass let the sample size be chosen against a 1024 by 1024
        // target. The decoder then uses a power of two.
        opts.inSampleSize = LogUtils.calculateInSampleSize(
            opts,
            1024f, 1024f
        )
        opts.inInputShareable = true
        // Second pass decodes the pixels, using the sample size and config set above.
        opts.inJustDecodeBounds = false
        val degree = readExifRotation(url)
        // Only a nonzero angle pays for a second, filtered bitmap. At 90 or 270 degrees the width
        // and height swap, so 800x600 becomes 600x800.
        val b: Bitmap = if (degree != 0f) {
            val m = Matrix()
            m.postRotate(degree)
            val bmp: Bitmap = BitmapFactory.decodeFile(url, opts)
            Bitmap.createBitmap(
                bmp,
                0,
                0,
                bmp.width,
                bmp.height,
                m,
                true
            )
        } else {
            BitmapFactory.decodeFile(url, opts)
        }
        return b
    }

    override fun onClick(view: View) {
        val vId = view.id
        when (vId) {
            R.id.cancel -> {
                finish()
            }
            R.id.complete -> {
                submitCroppedResult()
            }
        }
    }

    /**
     * 读取图片文件旋转的角度
     *
     * @param path 图片绝对路径
     * @return 图片旋转的角度
     */
    private fun readExifRotation(path: String): Float {
        var degree = 0f
        try {
            val exifInterface =
                ExifInterface(path)
            val orientation: Int = exifInterface
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)
            // Only ROTATE_90, 180 and 270 map to angles. A missing tag, normal, flipped or
            // transposed orientations, and any read error all give 0, so the image stays as
            // stored.
            if (orientation != -1) {
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270f
                }
            }
        } catch (e: Exception) {
        }
        return degree
    }

    /**
     * The caller receives the name returned by saveCroppedImage under Param.PIC_NAME, not
     * necessarily the name passed to start().
     */
    private fun submitCroppedResult(){
        val croppedPicName: String = findViewById<CropRoundImageView>(R.id.user_head_img)
            .saveCroppedImage(name)
        val i = Intent()
        i.putExtra(Param.PIC_NAME, croppedPicName)
        setResult(Activity.RESULT_OK, i)
        finish()
    }
}
