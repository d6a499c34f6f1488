/*
 * Shows the current member's avatar for one coterie and lets the user replace it with a camera
 * shot or an album pick, save it to the album, or delete it. A picked or captured image goes
 * through onActivityResult to CropImageActivity. The cropped result is previewed, compressed off
 * the main thread in updateIcon, and sent by uploadAvatar. The server reply updates the cached
 * coterie and is broadcast over EventBus as a UserInfoHolder. The identifier extra selects the
 * coterie in CoterieStore for every lookup, while captureFileName and selectedFilePath carry file
 * paths between the camera, crop and upload steps.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.request.UpdateSpaceMeRequest
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.login.CropImageActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.ImageUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.showError as showDialog
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import com.stainberg.koala.koalahttp.KoalaTaskListener
import com.stainberg.koala.request.BaseRequest
import com.werb.azure.Azure
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.bumptech.glide.load.engine.DiskCacheStrategy
import okhttp3.RequestBody as aa
import org.greenrobot.eventbus.EventBus as c

class CoterieMeAvatarActivity : AppBaseActivity() {

    /**
     * Read once from the launch Intent; a missing extra becomes an empty string rather than null,
     * and every CoterieStore lookup on this screen uses this value.
     */
    private val identifier by lazy { intent?.getStringExtra(IntentKeys.identifierKey) ?: "" }
    /**
     * Passed to CropImageActivity as the output name for every crop, so successive crops reuse the
     * same file name.
     */
    private val cropFileName = "crop.png"

    /**
     * Built by showMenu only when the coterie and its me entry both exist; while it stays null,
     * tapping the toolbar menu shows nothing.
     */
    private var menuDialog: ListDialog? = null

    /**
     * Name of the latest camera target inside the cache dir. It is empty until openCamera runs,
     * and openCamera deletes the file it names before creating a new one.
     */
    private var captureFileName = ""
    /**
     * Path of the image currently being handled: first the picked or captured source, then the
     * cropped file that is previewed and uploaded.
     */
    private var selectedFilePath = ""
    /**
     * Scoped to this activity and created on first use; only deleteAvatar uses it.
     */
    private val coteOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    companion object Launcher {
        /**
         * Callers start the screen through this so the identifier extra is always set and the
         * slide-in animation plays; finish plays the matching slide-out pair.
         */
        fun launch(activity: Activity, identifier: String) {
            val intent = Intent(activity, CoterieMeAvatarActivity::class.java)
            intent.putExtra(IntentKeys.identifierKey, identifier)

            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_my_avator)

        setupViews()
    }

    private fun setupViews() {
        findViewById<EmojiAppCompatTextView>(ViewIds.Id.midTitle).text = this.getStringRes(R.string.avatar)
        findViewById<Toolbar>(ViewIds.Id.toolbar).navigationIcon = getDrawableRes(R.drawable.svg_back_dark)
        findViewById<Toolbar>(ViewIds.Id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<Toolbar>(ViewIds.Id.toolbar).inflateMenu(R.menu.toolbar_more_dark)
        // The toolbar's menu item opens the avatar action sheet instead of acting as a normal menu
        // entry; returning true marks the click as handled.
        findViewById<Toolbar>(ViewIds.Id.toolbar).setOnMenuItemClickListener {
            menuDialog?.show(supportFragmentManager, "avatarDialog")
            true
        }

        // Built before the images load; if the coterie has no me entry, the sheet stays null.
        showMenu()

        // Both images load only when an avatar URL exists. The front view uses the space theme
        // colour and falls back to a black colour resource when the space or its theme is missing.
        CoterieStore.getCoterie(identifier)?.me?.avatar?.url?.let { avatarUrl ->

            val color = CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()
                    ?: this.getColorRes(R.color.color_000000)

            // 加载主页大头像
            GlideLoader.with(findViewById<AppCompatImageView>(ViewIds.Id.avatar))
                    .load(avatarUrl
                            + CoterieTextUtils.buildOssSizeSuffix(findViewById<AppCompatImageView>(ViewIds.Id.avatar)))
                    .transform(com.werb.a.b(3f, color))
                    .into(findViewById<AppCompatImageView>(ViewIds.Id.avatar))

            // The background copy loads from the bare URL at a fixed 100x100 size, without the
            // size suffix that the front view adds.
            GlideLoader.with(findViewById<AppCompatImageView>(ViewIds.Id.back_avatar))
                    .load(avatarUrl)
                    .override(100, 100)
                    .transform(com.werb.a.a_2(this, 5f))
                    .into(findViewById<AppCompatImageView>(ViewIds.Id.back_avatar))
        }
    }

    //自定义选择相片
    private fun pickAlbumImage() {
        // The picked image comes back to onActivityResult under RequestCodes.pickImage.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, RequestCodes.pickImage)
        overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    /**
     * 打开相机，拍照
     */
    private fun openCamera() {
        // Removes the previous capture so repeated shots do not pile up in the cache dir.
        if (!TextUtils.isEmpty(captureFileName)) {
            val oldFile = File(LogUtils.getCacheDir(this), captureFileName)
            if (oldFile.exists() && oldFile.isFile) {
                oldFile.delete()
            }
        }
        // The millisecond timestamp gives each capture a distinct name, and the name is kept so
        // the result handler can find the file.
        captureFileName = "capture_" + System.currentTimeMillis() + ".jpg"
        val file = File(LogUtils.getCacheDir(this), captureFileName)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera writes the full image to this Uri, so the takePhoto branch rebuilds the path
        // from captureFileName instead of reading the result Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, LogUtils.getUriForFile(file))
        startActivityForResult(intent, RequestCodes.takePhoto)
        overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    /**
     * Cancelled or failed results are dropped here, so backing out of the crop screen leaves the
     * shown avatar and the server untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (requestCode == RequestCodes.pickImage) {
            //图片选择返回
            if (data == null) {
                return
            }
            val uri = data.data
            // If the Uri cannot be resolved to a path, the result is empty and the pick is ignored
            // without any message.
            val filePath = LogUtils.getPathFromUri(this, uri)
            if (!TextUtils.isEmpty(filePath)) {
                selectedFilePath = filePath!!
                CropImageActivity.start(this, filePath, RequestCodes.cropImage, cropFileName)
            }
        } else if (requestCode == RequestCodes.takePhoto) {
            //拍照返回，执行加载
            val file = File(LogUtils.getCacheDir(this), captureFileName)
            // No null check on data is needed here, because the image lives in the file the camera
            // was told to write.
            selectedFilePath = file.absolutePath

            showLoading(true)

            // Shows the loading state for a fixed 2000 ms and then opens the crop screen on
            // selectedFilePath.
            Handler().postDelayed({
                showLoading(false)
                CropImageActivity.start(this, selectedFilePath, RequestCodes.cropImage, cropFileName)
            }, 2000)
        } else if (requestCode == RequestCodes.cropImage) {
            //裁剪图片回调 设置新的图片路径
            if (data == null) {
                return
            }
            // The crop screen returns its output path under IntentKeys.filePathKey; a missing or
            // empty value skips both the preview and the upload.
            val filePath = data.getStringExtra(IntentKeys.filePathKey)
            if (!TextUtils.isEmpty(filePath)) {
                selectedFilePath = filePath

                val color = CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()
                        ?: this.getColorRes(R.color.color_000000)

                // Because every crop reuses the same file name, the same Uri can recur, so both
                // Glide caches are skipped to force the new file to be decoded.
                GlideLoader.with(findViewById<AppCompatImageView>(ViewIds.Id.avatar))
                        .load(Uri.fromFile(File(filePath)))
                        .transform(com.werb.a.b(3f, color))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(findViewById<AppCompatImageView>(ViewIds.Id.avatar))

                GlideLoader.with(findViewById<AppCompatImageView>(ViewIds.Id.back_avatar))
                        .load(Uri.fromFile(File(filePath)))
                        .override(100, 100)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transform(com.werb.a.a_2(this, 5f))
                        .into(findViewById<AppCompatImageView>(ViewIds.Id.back_avatar))

                // The upload starts only after a successful crop, so picking or capturing alone
                // never changes the server avatar.
                updateIcon(selectedFilePath)
            }
        }
    }

    private fun updateIcon(filePath: String) {
        // Loading stays visible until the upload callback turns it off.
        showLoading(true)

        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            // Compression writes temp.jpg into the cache dir on the IO dispatcher and may return
            // null.
            val compressResult =
                    LogUtils.compressImage(
                            filePath,
                            "${LogUtils.getCacheDir(this@CoterieMeAvatarActivity)}/temp.jpg",
                            1024, 1024, 100
                    )
            // lifecycleScope's context carries the main dispatcher, so uploadAvatar and the UI
            // calls in its callback run back on the main thread.
            withContext(lifecycleScope.coroutineContext) {
                uploadAvatar(identifier, compressResult)
            }
        }
    }

    private fun uploadAvatar(identifier: String, compressResult: ByteArray?) {
        val koala = com.stainberg.koala.koalahttp.l.a_2()
        val request = UpdateSpaceMeRequest(identifier)

        // A null compression result still sends the request, just without the avatar attachment.
        compressResult?.let {
            request.AddAttachment("avatar", "avatar${System.currentTimeMillis()}.jpg",
                    aa.create(okhttp3.MediaType.parse("image/jpg"), it))
        }

        koala.a(request as BaseRequest)
                .a("update_me")
                .a(object : KoalaTaskListener<UserInfo, UpdateSpaceMeRequest>() {
                    // Loading ends first whatever the outcome; a non-null user is treated as
                    // success.
                    override fun a(result: UserInfo?, request: UpdateSpaceMeRequest, code: Int, message: String?) {
                        showLoading(false)
                        result?.let { user ->
                            ToastUtils.show(this@CoterieMeAvatarActivity, getStringRes(R.string.space_info_succeed))

                            //更新本地缓存
                            CoterieStore.getCoterie(identifier)?.let { coterie ->
                                //修改“我”信息
                                coterie.me?.avatar = user.avatar

                                //如果是空间管理员，同时把管理员信息也更新
                                if (user.role == UserRole.admin) {
                                    // For an admin, the returned user object replaces the space
                                    // admin entirely, while me only takes the new avatar field.
                                    coterie.space?.admin = user
                                }

                                // Persists the changed coterie so the new avatar survives a reload
                                // from the feed cache.
                                FeedCache.saveCoterieCache(identifier, coterie)
                            }
                            // Listeners receive the cached me when it exists and fall back to the
                            // returned user otherwise.
                            c.getDefault()
                                    .post(
                                            UserInfoHolder(
                                                    CoterieStore.getCoterie(identifier)?.me ?: user))
                        }

                        // The server message, if any, is shown as a dialog for this coterie only
                        // when result is null.
                        result ?: message?.let { l ->
                            MyApp.instance.showDialog(l, identifier = identifier)
                        }
                    }
                })
                .a().b()
    }

    private fun deleteAvatar() {
        // Inside the callback, the coterie avatar falls back to the account-level avatar held in
        // AccountStore.
        coteOperationViewModel.deleteCoterie(identifier) {
            ToastUtils.show(this, this.getStringRes(R.string.delete_success))

            //设置Icon为默认头像
            val me = CoterieStore.getCoterie(identifier)?.me

            // Both updates need the coterie and a signed-in account; if either is missing, me
            // keeps its old avatar, but the event below still fires.
            CoterieStore.getCoterie(identifier)?.let { coterie ->
                AccountStore.user?.let { account ->
                    //修改“我”的头像URL
                    me?.avatar = account.avatar

                    //如果是空间管理员，同时把管理员信息也更新
                    if ((me?.role ?: null) == UserRole.admin) {
                        // Keeps the admin copy on the space consistent with me when this member is
                        // the admin.
                        coterie.space?.admin?.avatar = account.avatar
                    }
                }
            }

            // The event is posted and the screen closes only when a me entry exists.
            me?.let {
                c.getDefault()
                        .post(UserInfoHolder(it))
                finish()
            }
        }
    }

    //构建头像操作菜单
    private fun showMenu() {
        // Items are matched later by their text, not their position, so their order here only
        // affects how the sheet looks.
        CoterieStore.getCoterie(identifier)?.let { coterie ->
            coterie.me?.let { user ->
                menuDialog = ListDialog.newInstance().apply {
                    adapter.a(
                            com.werb.library.link.RegisterItem(
                                    R.layout.layout_menu_feed,
                                    MenuViewHolder::class.java,
                                    menuListener
                            )
                    )
                    adapter.b(Menu(this@CoterieMeAvatarActivity.getStringRes(R.string.take_photo)))
                    adapter.b(Menu(getStringRes(R.string.album)))
                    adapter.b(Menu(getStringRes(R.string.save_image)))
                    // Delete is offered only while the coterie avatar URL differs from the account
                    // avatar URL, because deleting falls back to the account avatar.
                    if (user.avatar.url != AccountStore.user?.avatar?.url) {
                        adapter.b(
                                Menu(
                                        getStringRes(R.string.delete_this_avatar)
                                        //只有不是当前头像的情况下出现删除选项
                                        , getColorRes(R.color.colorAccent)
                                ))
                    }
                    // A 10dp spacer and a divider line separate the cancel item from the actions
                    // above it.
                    adapter.b(Division(0, this@CoterieMeAvatarActivity.dpToPx(10f)))
                    adapter.b(Line(1, 0))
                    adapter.b(Menu(getStringRes(R.string.cancel), getColorRes(R.color.color_758C94)))
                }
            }
        }
    }

    /**
     * Plays the slide-out that mirrors the animation used in launch, whether finishing from the
     * back arrow or after a delete.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    /**
     * Property initializers run at construction, so this is already set when onCreate reaches
     * showMenu and registers it.
     */
    private val menuListener = MenuClickListener()

    inner class MenuClickListener : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, viewType: Int) {
            //检查需要的权限：存储、相机
            val context = this@CoterieMeAvatarActivity
            menuDialog?.dismiss()

            // Each registered row is expected to carry its Menu as the view tag.
            val menuItem = view.tag as Menu

            // Dispatch compares the row text with the same string resources showMenu used, so both
            // sides stay in step when a string changes.
            when (menuItem.text) {
                context.getStringRes(R.string.take_photo) -> {
                    // If the camera permission is denied, nothing happens and no message is shown.
                    Azure(context)
                            .permissions(Manifest.permission.CAMERA)
                            .subscribe { isGranted ->
                                if (isGranted) {
                                    openCamera()
                                }
                            }
                            .request()
                }

                context.getStringRes(R.string.album) -> {
                    Azure(context)
                            .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                            .subscribe { isGranted ->
                                if (isGranted) {
                                    pickAlbumImage()
                                }
                            }
                            .request()
                }

                context.getStringRes(R.string.save_image) -> {
                    //检查存储权限
                    Azure(context)
                            .permissions(
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                            .subscribe { isGranted ->
                                if (isGranted) {
                                    // Saves the avatar from its remote URL, not from any locally
                                    // cropped file.
                                    CoterieStore.getCoterie(identifier)?.me?.avatar?.url?.let { u ->
                                        ImageUtils.saveImageToAlbum(u)
                                    }
                                }
                            }
                            .request()
                }

                context.getStringRes(R.string.delete_this_avatar) -> {
                    // Deletion only runs after the user confirms in this dialog.
                    val dialog = AskDialog.newInstance()
                    val childFragmentManager = context.supportFragmentManager
                    dialog.content(this@CoterieMeAvatarActivity.getStringRes(R.string.delete_this_avatar_ask))
                    dialog.positive {
                        deleteAvatar()
                    }
                    dialog.show(childFragmentManager, AskDialog::class.java.simpleName)
                }

                context.getStringRes(R.string.cancel) -> {
                    menuDialog?.dismiss()
                }
            }
        }
    }
}
