/*
 * Screen for creating a space: the user enters a name of 1 to 16 characters, picks a theme color
 * from a list fetched through the view model, may set an icon from the camera or album, and
 * submits. Icons go through CropImageActivity before they are shown and kept in imagePath; on
 * submit the image is compressed on a worker thread and buildCreateRequest assembles the
 * parameters. Free spaces are posted through KoalaTask and, on success, announced on EventBus
 * before NewHomeActivity opens. Paid spaces need a WeChat login method: without it the request
 * waits in pendingRequest for a bind event, otherwise CreateSpacePayModeActivity continues the
 * flow and its OK result closes this screen.
 */
package com.renrorel.coterie.ui.home.creation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.PostCreateSpaceRequest
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.isValidClick
import com.renrorel.coterie.extension.moveCursorToEnd
import com.renrorel.coterie.extension.onKeyboardVisibilityChanged
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.showToast
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.textOf as textValue
import com.renrorel.coterie.model.ColorType
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.JoinMode
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.model.ThemeColor
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.proxy.WxBindSuccessEvent
import com.renrorel.coterie.proxy.bindWechat
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.CoterieHolder
import com.renrorel.coterie.ui.login.CropImageActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.card.ThemeColorViewHolder
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.glide.GlideApp
import com.stainberg.koala.koalahttp.KoalaTask
import com.stainberg.koala.koalahttp.KoalaTaskListener
import com.werb.azure.Azure
import com.werb.glide.RoundedTransformation
import com.werb.library.MultiTypeAdapter
import com.werb.library.link.RegisterItem
import com.werb.library.listener.ItemClickListener

import kotlinx.android.synthetic.main.activity_create_space_name.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.io.File

class CreateSpaceNameActivity: AppBaseActivity() {
    /**
     * Plays the exit animation that mirrors the enter animation set in start, so every way of
     * leaving (toolbar back, pay mode result) slides the same way.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    /**
     * Created on first use, which first happens in loadThemeColors during onCreate.
     */
    private val coteOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }
    /**
     * Holds only ThemeColor items for the color row; the menu dialog gets its rows through its own
     * setup in setupMenuDialog.
     */
    private val adapter = MultiTypeAdapter()
    /**
     * Set in onCreate from the intent, defaulting to an empty string, which buildCreateRequest
     * treats as no category.
     */
    private lateinit var  categoryId: String
    /**
     * Starts as the first fetched color's id and changes on each color tap; stays null if the
     * fetch returns no colors.
     */
    private var themeColorId: String? = null
    /**
     * Only set by a color tap, so it is null until the user picks a color even though the first
     * one is shown as checked; only used for paid requests.
     */
    private var elementColor: String? = null
    /**
     * Name of the current camera output file in the cache dir; openCamera replaces it and
     * onActivityResult reads it to find the photo.
     */
    private var captureName = ""
    private val cropFileName = "crop.png"
    /**
     * Keeps the name within 16 characters: beforeTextChanged saves the text as it was, and
     * afterTextChanged falls back to it when an edit goes over the limit.
     */
    private val nameWatcher = object : TextWatcher {
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // Runs before every edit, including the setText calls below, so lastName always holds
            // the text just before the latest change.
            lastName = s.toString()
        }

        override fun afterTextChanged(s: Editable?) {
            s ?: return
            // Names are limited to 16 characters; longer input is cut or reverted to the previous text
            if (s.length > 16) {
                // A blank previous text means the long input came in one edit, such as a paste
                // into an empty field, so the first 16 characters are kept; e.g. pasting 20
                // characters leaves characters 0 to 15.
                if(lastName.isBlank()) {
                    name.setText(s.subSequence(0, 16))
                    name.moveCursorToEnd()
                } else {
                    // Otherwise the whole edit is undone; setText fires this watcher again, but
                    // the restored text is within the limit so it only refreshes the button.
                    name.setText(lastName)
                    name.moveCursorToEnd()
                }
            }

            // Runs after every change, even when no trimming happened, so the submit button tracks
            // the current length.
            updateNextEnabled()
        }
    }
    private var lastName = ""
    private var imagePath: String? = null
    private var avatarDialog: ListDialog? = null
    private var payChecked = false
    private val menuListener = MenuClickListener()
    private var pendingRequest: PostCreateSpaceRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_space_name)

        // The key matches the one written by start; a missing extra becomes an empty string so the
        // lateinit field is always initialized.
        categoryId = intent.getStringExtra(IntentKeys.Keys.categoryKey) ?: ""

        toolbar.navigationIcon = drawableOf(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        iconLayout.setOnClickListener {
            avatarDialog?.show(supportFragmentManager, "avatarDialog")
        }

        // Starts in the free state, which also sets the submit label to finish; both calls must
        // run after setContentView because they touch views.
        updatePayInfo(false)
        updateNextEnabled()
        midTitle.text = stringOf(this,R.string.create_space)
        name.addTextChangedListener(nameWatcher)

        // isValidClick filters repeated taps so one submit does not start two requests.
        descLayout.setOnClickListener {
            if (it.isValidClick()) {
                submitSpace()
            }
        }

        colorLayout.addItemDecoration(SpaceItemDecoration())

        setupMenuDialog()

        // Toggles between free and paid; updatePayInfo also stores the new state in payChecked.
        payInfoLayout.setOnClickListener {
            if (payChecked) {
                updatePayInfo(false)
            } else {
                updatePayInfo(true)
            }
        }
        adapter.run {
            register(RegisterItem(R.layout.layout_coterie_color, ThemeColorViewHolder::class.java, colorListener))
        }
        adapter.attachTo(colorLayout)
        // Tracks the keyboard on the root content view: when the callback reports true the name
        // field loses focus and its cursor is hidden, and on false focus and the cursor return.
        onKeyboardVisibilityChanged(findViewById<ViewGroup>(android.R.id.content).getChildAt(0)){
            if (it){
                name.clearFocus()
                name.isCursorVisible = false
            } else {
                name.requestFocus()
                name.isCursorVisible = true
            }
        }
        loadThemeColors()
        // The free/paid toggle is wired above but hidden here, so payChecked stays false unless
        // the layout is shown again.
        payInfoLayout.setVisible(false)
    }

    /**
     * Applies the free or paid look to the toggle and submit label and records the choice in
     * payChecked, which submitSpace and buildCreateRequest read later.
     */
    private fun updatePayInfo(selected: Boolean) {
        if (selected) {
            midDesc.text = stringOf(this,R.string.next_step)
            // The background is cleared before the shared drawable is set again, so a tint changed
            // by a color tap is applied anew.
            info_check_bg.setBackgroundDrawable(null)
            info_check_bg.setBackgroundDrawable(selectedBackground)
            payInfoLayout.setBackgroundResource(R.drawable.pay_info_selected_bg)
            info_check.visibility = View.VISIBLE
            payInfo.text = stringOf(this,R.string.pay_no_can_to_free)
            payInfo.setTextColor(colorOf(this,R.color.color_F9AA00))

            payChecked = true
        } else {
            midDesc.text = stringOf(this,R.string.finish)
            payInfoLayout.setBackgroundResource(R.drawable.pay_info_select_bg)
            info_check_bg.setBackgroundResource(R.drawable.default_create_info_select_button)
            info_check.visibility = View.GONE
            payInfo.text = stringOf(this,R.string.free_can_to_pay)
            payInfo.setTextColor(colorOf(this,R.color.colorAssistText))

            payChecked = false
        }
    }

    /**
     * Handles the whole icon flow: an album pick or a camera shot both lead to the crop screen,
     * and the cropped file becomes the icon; the pay mode screen's OK result ends this screen.
     * Cancelled results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (RESULT_OK == resultCode) {
            if (requestCode == RequestCodes.code18) {
                data ?: return
                val uri = data.data
                // The returned content Uri is turned into a file path because
                // CropImageActivity.start takes a path; an empty path drops the pick.
                val pickedPath = LogUtils.getPathFromUri(this, uri)

                if (TextUtils.isEmpty(pickedPath)) return
                CropImageActivity.start(this, pickedPath!!, RequestCodes.code22, cropFileName, CropImageActivity.modeCircle)
            } else if (requestCode == RequestCodes.code21){
                // The camera writes to the file named by captureName rather than returning data,
                // so the file is looked up in the cache dir instead of reading the intent.
                val picFile = File(LogUtils.getCacheDir(this), captureName)
                val capturePath = picFile.absolutePath
                if (!picFile.exists() || TextUtils.isEmpty(capturePath)) return
                CropImageActivity.start(this, capturePath!!, RequestCodes.code22, cropFileName, CropImageActivity.modeCircle)
            } else if (requestCode == RequestCodes.code22) {
                data ?: return
                val path = data.getStringExtra(IntentKeys.filePathKey)
                if (TextUtils.isEmpty(path)) return
                // Caches are skipped so the cropped file is read from disk each time; otherwise a
                // new crop could show a previously loaded image.
                GlideApp.with(this)
                        .load(Uri.fromFile(File(path)))
                        .transform(RoundedTransformation(10f))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(icon)
                imagePath = path
            } else if (requestCode == RequestCodes.code24) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Shows the loading state, then builds the request and sends it as free or paid; the free path
     * clears loading when the network result arrives, the paid path clears it before leaving for
     * the next step.
     */
    private fun submitSpace(){
        showLoading(true)

        if (imagePath != null) {
            val path = imagePath!!
            // The image is compressed off the main thread before the request is built
            Thread(Runnable {
                val bytes = LogUtils.compressImage(path, "${LogUtils.getCacheDir(this@CreateSpaceNameActivity)}/temp.jpg", 1024, 1024,100)
                // Building and sending must happen on the main thread because buildCreateRequest
                // reads the name field and the follow-up steps touch views.
                Handler(mainLooper).post {
                    val request = buildCreateRequest(bytes)
                    if (payChecked) {
                        showLoading(false)
                        submitRequest(request)
                    } else {
                        sendCreateSpace(request)
                    }
                }
            }).start()
        } else {
            if (payChecked) {
                showLoading(false)
                submitRequest(buildCreateRequest(null))
            } else {
                sendCreateSpace(buildCreateRequest(null))
            }
        }
    }

    /**
     * Paid creation needs WeChat among the user's login methods; without it the request is kept
     * and bindWechat is started, and wxBindSuccessEvent calls this again. If there is no user or
     * no login_methods, nothing happens.
     */
    private fun submitRequest(request: PostCreateSpaceRequest) {
        AccountStore.user?.login_methods?.let {
            if (!it.contains("wechat")){
                pendingRequest = request
                bindWechat(fromCreate = true)
            } else {
                // Adds the paid kind on top of the free kind set by buildCreateRequest before
                // handing the request to the pay mode screen.
                request.AddParam("kind", KindMode.pay.name)
                request.AddParam("join_mode", JoinMode.free.name)

                CreateSpacePayModeActivity.start(this, request, RequestCodes.code24)
            }
        }
    }

    /**
     * Enables submit only for 1 to 16 characters: an empty name gives 0 and disables it, a
     * 16-character name enables it. Views are only touched when the enabled state actually
     * changes.
     */
    private fun updateNextEnabled(){
        val length = name.textValue().length
        val canNext = 1 <= length && 16 >= length
        if (descLayout.isEnabled != canNext){
            descLayout.isEnabled = canNext
            midDesc.setTextColor(ContextCompat.getColor(this, if (canNext) R.color.colorToolBarText else R.color.color_4D333333))
        }
    }

    private fun openAlbum() {
        val intent = Intent("android.intent.action.PICK", android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, RequestCodes.code18)
        overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    private val themeColors = ArrayList<ThemeColor>()

    /**
     * The first color is pre-checked and its id used as the default; every color gets the list
     * size and the CREATE type before being added. themeColors and the adapter are filled in the
     * same order, so a click position indexes both.
     */
    private fun loadThemeColors() {
        coteOperationViewModel.fetchSpaceColors {
            if (it.theme_colors.isNotEmpty()) {
                themeColors.addAll(it.theme_colors)
                themeColorId = it.theme_colors[0].id
                it.theme_colors[0].check = true

                it.theme_colors.forEach { color ->
                    color.size = it.theme_colors.size
                    color.type = ColorType.CREATE
                    adapter.add(color)
                }
            }
        }
    }

    private val colorListener = object : ItemClickListener() {
        // Uses the tapped view's tag for the id and element color, then marks only the item at the
        // clicked position as checked.
        override fun onItemClick(view: View, position: Int) {
            val color = view.tag as ThemeColor
            themeColorId = color.id
            elementColor = color.element_color
            adapter.items.forEach {
                if (it is ThemeColor) {
                    it.check = adapter.items.indexOf(it) == position
                }
            }
            adapter.notifyDataSetChanged()
            val selectedColor = themeColors[position]
            // Tints the shared selected background with the chosen color and reapplies the current
            // pay state so the toggle shows the new tint.
            selectedBackground.setColorFilter(selectedColor.color(), PorterDuff.Mode.SRC_IN)
            updatePayInfo(payChecked)
        }
    }

    /**
     * Collects name, theme color, optional category and invitation code with free kind and join
     * mode; the image is sent as icon bytes plus element color for paid requests, or as a PNG
     * multipart attachment named with the current time for free ones.
     */
    private fun buildCreateRequest(image: ByteArray?): PostCreateSpaceRequest {
        val request = PostCreateSpaceRequest()
        request.AddParam("name", name.text.toString())
        request.AddParam("theme_color_id", themeColorId)
        if (categoryId.isNotEmpty()) {
            request.AddParam("category_id", categoryId)
        }

        request.AddParam("kind", KindMode.free.name)

        request.AddParam("join_mode", JoinMode.free.name)

        intent.getStringExtra("inviteCode")?.also {
            request.AddParam("invitation_code", it)
        }

        if (payChecked) {
            image?.also {
                request.setIconBytes(it)
            }
            request.setElementColor(elementColor)
        } else {
            image?.let {
                request.AddAttachment("icon", "avatar${System.currentTimeMillis()}.png", RequestBody.create(MediaType.parse("image/png"), it))
            }
        }

        return request
    }

    /**
     * Sends the free request; a returned Coterie leads to onCreateSuccess, a null result shows the
     * server message, and loading is cleared in both cases.
     */
    private fun sendCreateSpace(request: PostCreateSpaceRequest) {
        KoalaTask.Builder().run {
            request(request)
            tag("create_space")
            listener(object : KoalaTaskListener<Coterie, PostCreateSpaceRequest>(){
                override fun onResult(t: Coterie?, r: PostCreateSpaceRequest?, errorCode: Int, errorMessage: String?) {
                    t?.run {
                        onCreateSuccess(this)
                    }?:apply {
                        errorMessage.showToast()
                    }
                    showLoading(false)
                }
            })
            build().execute()
        }
    }

    /**
     * Deletes the previous capture before naming a new timestamped file, so only one capture stays
     * in the cache dir; the file Uri goes in the standard output extra of the image capture
     * intent.
     */
    private fun openCamera() {
        if (!TextUtils.isEmpty(captureName)) {
            val file = File(LogUtils.getCacheDir(this), captureName)
            if (file.exists() && file.isFile) {
                file.delete()
            }
        }

        captureName = "capture_${System.currentTimeMillis()}.jpg"
        val captureFile = File(LogUtils.getCacheDir(this), captureName)
        val intent = Intent("android.media.action.IMAGE_CAPTURE")
        intent.putExtra("output", LogUtils.getUriForFile(captureFile))
        startActivityForResult(intent, RequestCodes.code21)

        overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    /**
     * Builds the icon source dialog with take photo, album and cancel rows; MenuClickListener
     * matches rows by their titles, so the same string resources must be used in both places.
     */
    private fun setupMenuDialog(){
        ListDialog.newInstance().apply {
            adapter.run {
                register(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, menuListener))
            }
            adapter.run {
                b(Menu(stringOf(this@CreateSpaceNameActivity,R.string.take_photo)))
                b(Menu(stringOf(this@CreateSpaceNameActivity,R.string.album)))
                bindAdapter(this)
                b(Menu(stringOf(this@CreateSpaceNameActivity,R.string.cancel), colorOf(this@CreateSpaceNameActivity,R.color.color_758C94)))
            }

            avatarDialog = this
        }
    }

    inner class MenuClickListener: ItemClickListener() {
        /**
         * The dialog is dismissed first, then the tapped title chooses the action; camera and
         * album each ask for their runtime permission and open only when it is granted.
         */
        override fun onItemClick(view: View, position: Int) {
            avatarDialog?.dismiss()
            val item = view.tag as Menu
            when (item.title) {
                stringOf(this@CreateSpaceNameActivity,R.string.take_photo) -> {
                    Azure(this@CreateSpaceNameActivity)
                            .permissions(Manifest.permission.CAMERA)
                            .subscribe {
                                if (it) {
                                    openCamera()
                                }
                            }
                            .request()
                }
                stringOf(this@CreateSpaceNameActivity,R.string.album) -> {
                    Azure(this@CreateSpaceNameActivity)
                            .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                            .subscribe {
                                if (it) {
                                    openAlbum()
                                }
                            }
                            .request()
                }
                stringOf(this@CreateSpaceNameActivity,R.string.cancel) -> {
                    avatarDialog?.dismiss()
                }
            }

        }
    }

    /**
     * A single drawable loaded once when the activity is created; color taps tint it and
     * updatePayInfo uses it as the checked background.
     */
    private val selectedBackground = MyApp.instance.resources.getDrawable(R.drawable.default_round_corner_bg_red)

    /**
     * Broadcasts the new space to EventBus subscribers, then opens NewHomeActivity after a 200 ms
     * delay.
     */
    private fun onCreateSuccess(coterie: Coterie) {
        EventBus.getDefault().post(CoterieHolder(coterie))

        GlobalScope.launch {
            delay(200)
            NewHomeActivity.start(this@CreateSpaceNameActivity)
        }
    }

    companion object {
        /**
         * A begin of -1 starts the screen without a result; any other value is used as the request
         * code.
         */
        fun start(activity: Activity, categoryId: String, begin: Int, inviteCode: String?) {
            val intent = Intent(activity, CreateSpaceNameActivity::class.java)
            intent.putExtra(IntentKeys.Keys.categoryKey, categoryId)
            intent.putExtra("inviteCode", inviteCode)
            if (begin == -1) {
                activity.startActivity(intent)
            } else {
                activity.startActivityForResult(intent, begin)
            }

            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * Spaces the color chips 10 dp apart with no outer margin: the first item gets 5 dp on its
     * right, the last 5 dp on its left, and middle items 5 dp on both sides. With a single item,
     * only the first-item rule applies.
     */
    inner class SpaceItemDecoration: RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.layoutManager == null) {
                return
            }

            val position = parent.getChildLayoutPosition(view)
            if (position == 0) {
                outRect.right = dp2px(5f)
            } else if (position == parent.layoutManager!!.itemCount - 1) {
                outRect.left = dp2px(5f)
            } else {
                outRect.left = dp2px(5f)
                outRect.right = dp2px(5f)
            }
        }
    }

    /**
     * When a WeChat bind succeeds while a paid request is waiting, the user is told and the
     * request goes through submitRequest again; with nothing pending, the event is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun wxBindSuccessEvent(event: WxBindSuccessEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} " + "WxBindSuccessEvent " + event)

        pendingRequest?.also {
            ToastUtils.show(this, stringOf(this, R.string.already_bind))
            submitRequest(it)
        }
    }
}
