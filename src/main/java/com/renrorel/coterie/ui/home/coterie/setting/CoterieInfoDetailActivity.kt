/*
 * Shows a coterie's detail page: a collapsing header with a background image, a theme gradient and
 * a round icon, above a list that does not scroll on its own and holds an info card and the
 * creation date. onCreate reads the identifier extra, which loads the cached detail. It then sets
 * up the list, binds the header, loads theme colors and wires the pickers, in that order, because
 * each later step reads detail or themeColorId set by an earlier one. Picking an image goes
 * through a permission request, the gallery, cropping and compression, and ends in an
 * UpdateSpaceRequest. A theme-color event sends the same request type. After each result an
 * IdentifierLabel event is posted, and spaceUpdateEvent rebuilds the header and the list from the
 * stored data.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.request.UpdateSpaceRequest
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.extension.drawableOf as getDrawableCompat
import com.renrorel.coterie.extension.stringOf as getStringCompat
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.model.ColorType
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.viewmodel.SystemViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.login.CropImageActivity
import com.renrorel.coterie.ui.media.audio.AudioSpeedEvent
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.Param
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.showError as showErrorDialog
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.widget.card.ColorIdHolder
import com.renrorel.coterie.widget.card.CoterieInfo
import com.renrorel.coterie.widget.card.CreatedTimeViewHolder
import com.renrorel.coterie.widget.card.SpaceSettingsHolder
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.azure.Azure
import com.werb.library.MultiTypeAdapter
import com.werb.library.extension.adapter.register
import com.werb.transformation.CircleBorderTransform
import com.stainberg.koala.koalahttp.KoalaTask
import com.stainberg.koala.koalahttp.KoalaTaskListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.abs
import kotlin.properties.Delegates

class CoterieInfoDetailActivity : AppBaseActivity() {

    companion object Starter {
        /**
         * Opens the page for one coterie identifier with a slide-in animation; finish plays the
         * matching slide-out pair.
         */
        fun start(activity: Activity, identifier: String) {
            val i = Intent(activity, CoterieInfoDetailActivity::class.java)
            i.putExtra(Param.IDENTIFIER, identifier)
            activity.startActivity(i)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * Cached detail for the current identifier. It stays null when the store has no entry, and
     * then the header, role checks and list are all skipped.
     */
    private var detail: CoterieDetailResponse? = null
    /**
     * Set from the space's theme color in onPageFinished and replaced by spaceColorUpdate.
     * loadThemeColors does nothing while it is null.
     */
    private var themeColorId: String? = null
    /**
     * After loadThemeColors, position 0 holds the CoterieInfo card, which the audio events
     * refresh, and position 1 holds the formatted creation-date string.
     */
    private val adapter = MultiTypeAdapter()

    /**
     * The observer runs after each assignment and refreshes detail from CoterieStore. A blank
     * value, such as the initial empty string, leaves the previous detail in place rather than
     * clearing it.
     */
    private var identifier: String by Delegates.observable("", { _, _, new ->
        if (new.isNotBlank()) {
            detail = CoterieStore.getCoterie(new)
        }
    })

    private val systemViewModel: SystemViewModel by lazy {
        ViewModelProvider(this).get(SystemViewModel::class.java)
    }

    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(this).get(CoterieViewModel::class.java)
    }

    /**
     * i is zero when the header is fully expanded and negative while it collapses, so abs turns it
     * into a scroll distance from 0 to totalScrollRange.
     */
    private val offsetListener = AppBarLayout.OnOffsetChangedListener { appBarLayout, i ->
        //设置标题栏的透明度
        val offset = abs(i)
        if (appBarLayout != null) {
            // Fraction collapsed, from 0.0 to 1.0. For example, with a totalScrollRange of 400 and
            // i = -200, percentage is 0.5 and the bar alpha becomes 127.
            val percentage = offset.toFloat() / appBarLayout.totalScrollRange.toFloat()
            findViewById<FrameLayout>(ViewIds.Id.appbar).background.alpha =
                (255 * percentage).toInt()
            //标题栏标题显示
            if (percentage > 0.8) {
                findViewById<Toolbar>(ViewIds.Id.toolbar).navigationIcon =
                    getDrawableCompat(this, R.drawable.svg_back_dark)
                findViewById<EmojiAppCompatTextView>(ViewIds.Id.midTitle)
                    .setTextColor(getColorCompat(this, R.color.colorTitleTextLevel1))
            } else {
                findViewById<Toolbar>(ViewIds.Id.toolbar).navigationIcon =
                    getDrawableCompat(this, R.drawable.svg_back_light)
                findViewById<EmojiAppCompatTextView>(ViewIds.Id.midTitle)
                    .setTextColor(getColorCompat(this, R.color.color_FFFFFF))
            }
            findViewById<EmojiAppCompatTextView>(ViewIds.Id.midTitle).alpha = percentage
            //设置背景图高度
            findViewById<AppCompatImageView>(ViewIds.Id.background).layoutParams.height =
                (screenWidth(this) / 2 -
                        (screenWidth(this) / 2 - dpToPx(this, 72f)) * percentage).toInt()
            // The new height is written straight into the existing layout params, so a layout pass
            // has to be requested for it to take effect.
            findViewById<AppCompatImageView>(ViewIds.Id.background).requestLayout()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_info_detail)
        replaceStatusBarPaddingHeight(this, findViewById<FrameLayout>(ViewIds.Id.appbar))
        // Must come before the list setup, because SpaceSettingsHolder captures the identifier
        // when it is registered. It must also come before the header and role checks, which read
        // the detail loaded by this assignment.
        identifier = intent.getStringExtra(Param.IDENTIFIER)
        clearFloatAudio()
        onPageFinished()
        loadThemeColors()
        setupSelectionClicks()
    }

    /**
     * Binds the header from detail. It runs at startup and again after every IdentifierLabel
     * event, so each step resets the state: the expanded-state icon, a white title and a
     * transparent bar.
     */
    private fun onPageFinished() {
        val ivBackground = findViewById<AppCompatImageView>(ViewIds.Id.background)
        // Starting height matches the fully expanded value computed by offsetListener, which is
        // half the screen width.
        ivBackground.layoutParams.height = screenWidth(this) / 2

        findViewById<AppBarLayout>(ViewIds.Id.appBarLayout).addOnOffsetChangedListener(offsetListener)

        detail?.space?.let { space ->
            findViewById<Toolbar>(ViewIds.Id.toolbar).setNavigationOnClickListener { finish() }
            findViewById<EmojiAppCompatTextView>(ViewIds.Id.midTitle).text = space.name
            findViewById<Toolbar>(ViewIds.Id.toolbar).navigationIcon =
                getDrawableCompat(this, R.drawable.svg_back_light)
            findViewById<EmojiAppCompatTextView>(ViewIds.Id.midTitle)
                .setTextColor(getColorCompat(this, R.color.color_FFFFFF))
            findViewById<FrameLayout>(ViewIds.Id.appbar).background.alpha = 0

            // Must run before loadThemeColors, which needs this id.
            space.theme_color?.let { themeColorId = it.id }

            val themeColor = space.theme_color
            val bgImage = space.bg_image
            val bgUrl = bgImage?.url
            // With a background URL, the theme gradient is set as the view background and the
            // image is loaded into the view on top of it. Without one, only the gradient is shown.
            if (bgImage != null && bgUrl != null) {
                themeColor?.let {
                    findViewById<AppCompatImageView>(ViewIds.Id.background)
                        .background = createGradient(it.covert())
                }
                Glide.with(this)
                    .load(bgUrl)
                    .into(findViewById<AppCompatImageView>(ViewIds.Id.background))
            } else {
                space.theme_color?.let {
                    findViewById<AppCompatImageView>(ViewIds.Id.background)
                        .background = createGradient(it.covert())
                }
            }

            // Draws the space icon cropped round with a 2px-wide white border.
            GlideLoader.with(this)
                .load(space.icon?.url)
                .transform(CircleBorderTransform(2f, getColorCompat(this, R.color.color_FFFFFF)))
                .into(findViewById<AppCompatImageView>(ViewIds.Id.head_img))
        }
    }

    /**
     * Despite its name, this prepares the description list: vertical scrolling is disabled so the
     * list does not scroll itself, and two holder types are registered before the adapter is
     * attached.
     */
    private fun clearFloatAudio() {
        findViewById<RecyclerView>(ViewIds.Id.spaceDescView).addOnScrollListener(loadMoreListener)
        findViewById<RecyclerView>(ViewIds.Id.spaceDescView).layoutManager =
            object : LinearLayoutManager(this, RecyclerView.VERTICAL, false) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
        adapter.register(CreatedTimeViewHolder::class)
        // The extras map copies the identifier value at registration, so later changes to
        // identifier do not reach these holders.
        adapter.register(SpaceSettingsHolder::class, extras = mapOf("identifier" to identifier))
        adapter.attachTo(findViewById<RecyclerView>(ViewIds.Id.spaceDescView))
    }

    /**
     * Shows the two change buttons only to non-members. When detail or the role is null, their
     * visibility is left as the layout sets it.
     */
    private fun setupSelectionClicks() {
        detail?.me?.role?.let {
            if (it == UserRole.member) {
                findViewById<FrameLayout>(ViewIds.Id.backgroundSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.Id.iconSelect).visibility = View.INVISIBLE
            } else {
                findViewById<FrameLayout>(ViewIds.Id.backgroundSelect).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(ViewIds.Id.iconSelect).visibility = View.VISIBLE
            }
        }
        //设置头像
        findViewById<AppCompatImageView>(ViewIds.Id.head_img).setOnClickListener {
            detail?.me?.let {
                if (it.expired) {
                    showToast(getStringCompat(MyApp.instance,
                        R.string.not_pay_watch_limit))
                    return@setOnClickListener
                }
                if (it.role != UserRole.member) {
                    Azure(this)
                        .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe {
                            if (it) {
                                pickImageFromGallery()
                            }
                        }.request()
                }
            }
        }
        // Same checks as the icon click, but the gallery opens with RequestCodes.code24, so the
        // result is cropped in square mode into a separate file.
        findViewById<FrameLayout>(ViewIds.Id.backgroundSelect).setOnClickListener {
            detail?.me?.let {
                if (it.expired) {
                    showToast(getStringCompat(MyApp.instance,
                        R.string.not_pay_watch_limit))
                    return@setOnClickListener
                }
                if (it.role != UserRole.member) {
                    Azure(this)
                        .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe {
                            if (it) {
                                val intent = Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                                startActivityForResult(intent, RequestCodes.code24)
                                overridePendingTransition(R.anim.activity_anim_bottom_to_top,
                                    R.anim.activity_anim_not_change)
                            }
                        }.request()
                }
            }
        }
    }

    private fun pickImageFromGallery() {
        startActivityForResult(
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            RequestCodes.code17)
        overridePendingTransition(R.anim.activity_anim_bottom_to_top,
            R.anim.activity_anim_not_change)
    }

    /**
     * Results chain in two stages. code17 and code24 return a gallery URI, which is turned into a
     * file path and sent to cropping with code21 or code37. code21 and code37 return the cropped
     * path, which goes on to upload. Results other than RESULT_OK are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.code17 -> {
                    if (data == null) {
                        return
                    }
                    val uri = data.data
                    val path = LogUtils.getPathFromUri(this, uri)
                    // A URI that cannot be resolved to a path ends the flow here, which makes the
                    // later !! hold.
                    if (TextUtils.isEmpty(path)) {
                        return
                    }
                    CropImageActivity.start(this, path!!, RequestCodes.code21,
                        "crop.png")
                }
                RequestCodes.code24 -> {
                    if (data == null) {
                        return
                    }
                    val uri = data.data
                    val path = LogUtils.getPathFromUri(this, uri)
                    if (TextUtils.isEmpty(path)) {
                        return
                    }
                    CropImageActivity.start(this, path!!, RequestCodes.code37,
                        "crop_bg.png", CropImageActivity.modeSquare)
                }
                RequestCodes.code21 -> {
                    if (data == null) {
                        return
                    }
                    val path = data.getStringExtra(Param.FILE_PATH)
                    if (TextUtils.isEmpty(path)) {
                        return
                    }
                    updateIcon(path)
                }
                RequestCodes.code37 -> {
                    if (data == null) {
                        return
                    }
                    val path = data.getStringExtra(Param.FILE_PATH)
                    if (TextUtils.isEmpty(path)) {
                        return
                    }
                    updateBackground(path)
                }
                // Reports success to the caller and closes the page.
                RequestCodes.code23 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    /**
     * Compresses the cropped file on the IO dispatcher into temp.jpg in the cache directory. It
     * then returns to lifecycleScope's context, the main thread, to build and send the request.
     */
    private fun updateIcon(fileName: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            val  fileBytes = LogUtils.compressImage(
                fileName,
                LogUtils.getCacheDir(this@CoterieInfoDetailActivity) + "/temp.jpg",
                1024, 1024, 1024)
            withContext(lifecycleScope.coroutineContext) {
                detail?.space?.identifier?.let { identifier ->
                    val request = UpdateSpaceRequest(identifier)
                    request.AddParam("identifier", identifier)
                    // When compression yields no bytes, the request is still sent with only the
                    // identifier and no icon attachment.
                    if (fileBytes != null) {
                        request.AddAttachment("icon",
                            "avatar" + System.currentTimeMillis() + ".png",
                            RequestBody.create(MediaType.parse("image/png"), fileBytes))
                    }
                    sendSpaceUpdate(request)
                }
            }
        }
    }

    /**
     * Same flow as updateIcon, except that the compressed bytes are attached under the bg_image
     * field.
     */
    private fun updateBackground(fileName: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            val  fileBytes = LogUtils.compressImage(
                fileName,
                LogUtils.getCacheDir(this@CoterieInfoDetailActivity) + "/temp.jpg",
                1024, 1024, 1024)
            withContext(lifecycleScope.coroutineContext) {
                detail?.space?.identifier?.let { identifier ->
                    val request = UpdateSpaceRequest(identifier)
                    request.AddParam("identifier", identifier)
                    if (fileBytes != null) {
                        request.AddAttachment("bg_image",
                            "avatar" + System.currentTimeMillis() + ".png",
                            RequestBody.create(MediaType.parse("image/png"), fileBytes))
                    }
                    sendSpaceUpdate(request)
                }
            }
        }
    }

    /**
     * Does nothing for a null request; the key argument is not read. Results arrive through the
     * listener, whose handler reads this activity's identifier at the time the result comes in.
     */
    private fun sendSpaceUpdate(request: UpdateSpaceRequest?, key: String? = null) {
        val builder = KoalaTask.Builder()
        if (request != null) {
            builder.request(request)
            builder.tag("update_space")
            builder.listener(object : KoalaTaskListener<Coterie, UpdateSpaceRequest>() {
                    // The success toast shows only for a non-null result; the IdentifierLabel post
                    // happens for every result. The error dialog is added only when result is null
                    // and an error text is present.
                    override fun onResult(result: Coterie?, request: UpdateSpaceRequest?,
                                          code: Int, error: String?) {
                        // On success the stored coterie gets the returned space and is written to FeedCache.
                        // That way the reload triggered by the event below reads fresh data.
                        val coterie = CoterieStore.getCoterie(identifier)
                        if (coterie != null && result != null) {
                            coterie.space = result
                            FeedCache.saveCoterieCache(identifier, coterie)
                        }
                        if (result != null) {
                            toast(getStringCompat(this@CoterieInfoDetailActivity,
                                R.string.modify_succeed))
                        }

                        // Posted on every result, including failures. spaceUpdateEvent in this
                        // class handles the event type and rebuilds the page from CoterieStore.
                        EventBus.getDefault().post(IdentifierLabel(identifier))

                        if (result == null && error != null) {
                            MyApp.instance.showErrorDialog(error, identifier = request?.identifier)
                        }
                    }
                })
                .build()
                .execute()
        }
    }

    private fun loadThemeColors() {
        // Fetches colors for the current theme color id in the SETTING type. The callback replaces
        // the whole list, so repeated calls do not add duplicate rows.
        systemViewModel.loadThemeColors(themeColorId ?: return, ColorType.SETTING) { colorResp ->
            detail?.let {
                val spaceInfoHolder = CoterieInfo(it, colorResp)
                adapter.clearItems()
                adapter.addItem(spaceInfoHolder)
                // The creation timestamp is converted to Long and formatted into the space_created
                // string, which becomes the second list row.
                val dataStr = String.format(getString(R.string.space_created),
                    CoterieTextUtils.formatDate(detail?.space?.created_ts?.toLong()))
                adapter.addItem(dataStr)
            }
        }
    }

    override fun onScrolled3(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled3(recyclerView, dx, dy)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceUpdateEvent(event: IdentifierLabel) {
        Log.d("MyEventBus", this::class.java.name + " SpaceUpdateEvent " + event)
        // Re-assigning the identifier reloads detail through the observable delegate. The header
        // is then rebound, which also resets themeColorId from the reloaded space before the
        // colors are fetched.
        identifier = event.identifier
        onPageFinished()
        loadThemeColors()
    }

    /**
     * Without a thread mode, EventBus calls this on the posting thread. The chosen color id is
     * stored first and then sent as theme_color_id in an update for the current space. Nothing
     * happens when detail has no space identifier.
     */
    @Subscribe
    fun spaceColorUpdate(themeColorHolder: ColorIdHolder) {
        detail?.space?.identifier?.let { id ->
            themeColorId = themeColorHolder.colorId
            val request = UpdateSpaceRequest(id)
            request.AddParam("identifier", id)
            request.AddParam("theme_color_id", themeColorId)
            sendSpaceUpdate(request, themeColorId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioPlayStateEvent(event: AudioStateEvent) {
        // Position 0 is the CoterieInfo card. The event is passed as the payload, so the holder
        // gets it as a partial-update payload.
        adapter.notifyItemChanged(0, event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioSpeedEvent(event: AudioSpeedEvent) {
        adapter.notifyItemChanged(0, event)
    }

    override fun finish() {
        super.finish()
        // Mirrors the entry animation in start, so the page slides back out to the right.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right)
    }

    override fun usesColoredStatusBar() = false
    override fun isLightStatusBar() = true

}
