/*
 * Shows a coterie's VIP membership card and its list of benefits, and lets the user buy or renew
 * the membership and share the page. The coterie identifier comes from the launching intent. It is
 * used for the VipViewModel fetch, the cached coterie from CoterieStore and the share payloads.
 * onCreate sets up the toolbar and list, then observes vipDetailResult, so every fetched VipDetail
 * repaints the card through bindVipCard and refills the list through buildMemberContent. A
 * successful purchase reported through buyResult starts a new fetch, whose result comes back
 * through the same observer. The toolbar share menu opens a ShareTopicDialog whose clicks arrive
 * in onShareClick and branch into a WeChat mini-program share, an IM card or a copied link.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.api.response.VipDetail
import com.renrorel.coterie.extension.*
import com.renrorel.coterie.extension.dpToPxFloat as dpToPxF
import com.renrorel.coterie.extension.roundedDrawable as gradientDrawable
import com.renrorel.coterie.extension.roundedDrawable as roundDrawable
import com.renrorel.coterie.extension.setVisible as visibleOrGone
import com.renrorel.coterie.extension.captureBitmap as screenShot
import com.renrorel.coterie.im.presentation.model.IMVipCardCoterie
import com.renrorel.coterie.im.presentation.model.VipCardMessage
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.ShareVip
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.ui.base.BaseTopicActivity
import com.renrorel.coterie.ui.home.coterie.setting.viewmodel.VipViewModel
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.BlurTransformation
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.compressBitmap as compressToSize
import com.renrorel.coterie.utils.LogUtils.interceptGuest as shouldBlockClick
import com.renrorel.coterie.utils.LogUtils.interceptGuest as shouldBlockLaunch
import com.renrorel.coterie.widget.ScrollSpeedLinearLayoutManger
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.card.DotText
import com.renrorel.coterie.widget.card.ImageAndTextViewHolder
import com.renrorel.coterie.widget.card.SettingTitleData
import com.renrorel.coterie.widget.card.SettingTitleHolder
import com.renrorel.coterie.widget.dialog.VipPayDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.widget.share.ShareToXActivity
import kotlinx.android.synthetic.main.activity_member_detail.*
import kotlinx.coroutines.Dispatchers as au
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the click listener of its own share dialog, so onShareClick receives every target chosen
 * there.
 */
class MemberDetailActivity : BaseTopicActivity(),
    ShareTopicDialog.ShareGroupCompanion.ShareClickListener {

    /**
     * Resolved on first access and scoped to this activity, so the observers in onCreate and every
     * fetch call share one VipViewModel.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(VipViewModel::class.java)
    }

    /**
     * Reads the extra named "identifier" once; a missing intent or extra gives an empty string
     * rather than null, so later calls get a non-null value.
     */
    private val identifier by lazy {
        intent?.getStringExtra("identifier") ?: ""
    }

    /**
     * Looked up once and kept for the activity's life. It is null when CoterieStore has no entry
     * for the identifier; then buildMemberContent skips the VIP block, the toolbar name and avatar
     * stay empty, and shareToIm stops early.
     */
    private val coterie by lazy {
        CoterieStore.getCoterie(identifier)?.space
    }

    /**
     * Built on first use with the copy-URL and IM targets from ShareManager, and registers this
     * activity to receive its clicks.
     */
    private val shareSpaceDialog: ShareTopicDialog by lazy {
        val shareTargets = ShareManager().getCopyUrlImShareTargets()

        ShareTopicDialog(this, shareTargets).apply {
            setOnShareClickListener(this@MemberDetailActivity)
        }
    }

    /**
     * From API 21 the layout is drawn under a transparent status bar. API 23 and later also get
     * the light-status-bar flag, API 21–22 get only the fullscreen-layout flag, and older versions
     * are left as they are.
     */
    override fun applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    companion object Launcher {
        /**
         * Returns without launching when interceptGuest reports true for the caller; the cast
         * means the caller must be an AppCompatActivity or the call throws. The slide animations
         * set here are reversed in the finish override.
         */
        fun start(activity: Activity, identifier: String) {
            if (shouldBlockLaunch(activity as AppCompatActivity)) return
            val intent = Intent(activity, MemberDetailActivity::class.java)
            intent.putExtra(IntentKeys.Keys.identifierKey, identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    /**
     * Hands the base class the list view from the inflated layout, so it only works after
     * setContentView has run.
     */
    override fun getRecyclerView(): RecyclerView {
        return recyclerView
    }

    /**
     * Order matters here: the layout must be set before initToolbar and initRecyclerView touch the
     * synthetic views, and both observers are in place before fetchVipDetail starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_detail)
        initToolbar()
        initRecyclerView()
        // Null values are ignored, and each non-null detail goes to both the card binder and the
        // list builder, so a re-fetch refreshes both together.
        viewModel.vipDetailResult.observe(this, Observer {
            it?.let { detail ->
                bindVipCard(detail)
                buildMemberContent(detail)
            }

        })

        viewModel.buyResult.observe(this, Observer {
            if (it == true) {
                com.renrorel.coterie.utils.ToastUtils.show(stringOf(this@MemberDetailActivity, R.string.buy_succeed))
                // Resetting buyResult to null consumes the success, so LiveData handing its last
                // value to a new observer does not toast or re-fetch a second time; the fetch
                // after it loads the new membership state.
                viewModel.buyResult.postValue(null)
                viewModel.fetchVipDetail(identifier)
            }
        })

        viewModel.fetchVipDetail(identifier)

        appbarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(layout: AppBarLayout?, offset: Int) {
                // An offset of 0 means the app bar is fully expanded, so the bar stays
                // transparent; any collapse gives it the window background colour.
                if (offset == 0) {
                    appbar.setBackgroundColor(Color.TRANSPARENT)
                } else {
                    appbar.setBackgroundColor(colorOf(this@MemberDetailActivity, R.color.colorWindowBg))
                }
            }

        })
    }

    /**
     * Does nothing when detail.vip or its vipCoverColorVo is null. The cover is blurred and
     * overlaid only when vipCoverDefault is not 1 and vipStatus is not 0. For example, vipStatus 2
     * with vipCoverDefault 0 gives a blurred cover and grey but enabled buttons, while vipStatus 0
     * gives the plain cover and disabled grey buttons. Only vipStatus 1 paints the buttons and
     * status text with the server colours.
     */
    private fun bindVipCard(detail: VipDetail) = detail.vip?.let { vip ->
        vip.vipCoverColorVo?.let {
            val list = intArrayOf(it.vipAvatarBeginColor.toColor(), it.vipAvatarEndColor.toColor())
            avatarBG.background =
                gradientDrawable(this, dpToPxF(this, 60f), list, GradientDrawable.Orientation.TL_BR)

            if (vip.vipCoverDefault != 1 && vip.vipStatus != 0) {
                GlideLoader.with(memberDetailBG)
                    .load(vip.vipCover)
                    .placeholder(R.drawable.member_detail_bg)
                    .transforms(BlurTransformation(20), com.werb.a.g(4f, 4f, 0f, 0f))
                    .into(memberDetailBG)

                GlideLoader.with(memberDetailBGCover)
                    .load(R.drawable.member_detail_bg_cover)
                    .transform(com.werb.a.g(4f, 4f, 0f, 0f))
                    .into(memberDetailBGCover)

                memberDetailBGCover.visibleOrGone(true)
            } else {
                GlideLoader.with(memberDetailBG)
                    .load(vip.vipCover)
                    .placeholder(R.drawable.member_detail_bg)
                    .transform(com.werb.a.g(4f, 4f, 0f, 0f))
                    .into(memberDetailBG)
                memberDetailBGCover.visibleOrGone(false)
            }
            name.setGradientColors(
                it.vipMemberBeginColor.toColor(),
                it.vipMemberEndColor.toColor()
            )

            if (vip.vipStatus == 1) {
                // The two buttons get different gradients: openNow uses fixed resource colours,
                // while openNow2 uses the server's button colours and text colour.
                val btnList = intArrayOf(
                    it.vipButtonBeginColor.toColor(),
                    it.vipButtonEndColor.toColor()
                )
                val bgList = intArrayOf(
                    colorOf(this, R.color.color_FCECD6),
                    colorOf(this, R.color.color_D8A486)
                )
                openNow.background = gradientDrawable(
                    this,
                    dpToPxF(this, 60f),
                    bgList,
                    GradientDrawable.Orientation.LEFT_RIGHT
                )

                openNow2.background = gradientDrawable(
                    this,
                    dpToPxF(this, 60f),
                    btnList,
                    GradientDrawable.Orientation.LEFT_RIGHT
                )

                openNow.setTextColor(colorOf(this, R.color.color_714429))
                openNow2.setTextColor(it.vipButtonTextColor.toColor())
                status.setTextColor(it.vipTimeColor.toColor())

                // isVip picks between the open-now and renew wording; members also see their
                // vipExpired date formatted into the time_deadline string.
                if (!detail.member.isVip) {
                    openNow.text = stringOf(this@MemberDetailActivity, R.string.open_now)
                    openNow2.text = stringOf(this@MemberDetailActivity, R.string.open_now)
                    status.text = stringOf(this@MemberDetailActivity, R.string.vip_not_dredge)
                } else {
                    openNow.text = stringOf(this@MemberDetailActivity, R.string.renew)
                    openNow2.text = stringOf(this@MemberDetailActivity, R.string.renew)
                    status.text =
                        String.format(
                            stringOf(this@MemberDetailActivity, R.string.time_deadline),
                            formatDate(detail.member.vipExpired)
                        )
                }

            } else {
                // Any status other than 1 paints both buttons with one flat colour and uses the
                // stop or pause wording; members still see the expiry date.
                val list = colorOf(this, R.color.colorAssistText)

                openNow.background = roundDrawable(this, dpToPxF(this, 60f), list)
                openNow2.background = roundDrawable(this, dpToPxF(this, 60f), list)

                openNow.setTextColor(colorOf(this, R.color.colorAssistText))
                openNow2.setTextColor(colorOf(this, R.color.colorAssistText))
                status.setTextColor(colorOf(this, R.color.colorCardBgLevel1))

                if (!detail.member.isVip) {
                    openNow.text = stringOf(this, R.string.vip_stop_dredge)
                    openNow2.text = stringOf(this, R.string.vip_stop_dredge)
                    status.text = stringOf(this, R.string.vip_not_dredge)
                } else {
                    openNow.text = stringOf(this, R.string.pause_renew_vip)
                    openNow2.text = stringOf(this, R.string.pause_renew_vip)
                    status.text =
                        String.format(
                            stringOf(this@MemberDetailActivity, R.string.time_deadline),
                            formatDate(detail.member.vipExpired)
                        )
                }
            }

            // Only vipStatus 0 disables the buttons; statuses other than 0 and 1 keep them
            // clickable with the grey styling.
            openNow.isEnabled = vip.vipStatus != 0
            openNow2.isEnabled = vip.vipStatus != 0

            // openNow2 forwards to openNow so both buttons share one handler; each bind replaces
            // the handlers.
            openNow2.setOnClickListener {
                openNow.performClick()
            }

            openNow.setOnClickListener {
                if (shouldBlockClick(this)) {
                    return@setOnClickListener
                }
                // Reads the latest vipDetailResult value at click time rather than the detail
                // captured at bind time, and opens no dialog when that value is null. An absent
                // vip gives an empty userId and refundable false.
                viewModel.vipDetailResult.value?.let { d ->
                    VipPayDialog.newInstance().apply {
                        coterieId = identifier
                        userId = d.vip?.id ?: ""
                        refundable = d.vip?.isSupportRefund ?: false
                    }.show(supportFragmentManager, VipPayDialog::class.java.simpleName)
                }
            }

            midTitle.text = vip.vipName
        }
    }

    private fun initRecyclerView() {
        val manger = ScrollSpeedLinearLayoutManger(this)
        manger.updateScrollSpeed()
        recyclerView.layoutManager = manger
        // With nested scrolling off, this list does not dispatch nested scroll events to its
        // parent layout.
        recyclerView.isNestedScrollingEnabled = false
        val adapter = this.adapter
        adapter.e()

        adapter.registerDetail(
            mapOf(
                "identifier" to identifier
            )
        )

        adapter.a(ImageAndTextViewHolder::class.java)
        adapter.a(SettingTitleHolder::class.java)
        recyclerView.bindAdapter(adapter)
        recyclerView.addOnScrollListener(loadMoreListener)
    }

    /**
     * Runs for every fetched detail, and the order of the arguments fixes the order of the list.
     * That order is: a Division of 30 dp, the member_desc title, the VIP block from showVipDetail
     * when the coterie is known, the exclusive title, one DotText per description, and a closing
     * Division of 30 dp. Both titles use text size 18f, a 20 dp value and bold type.
     */
    private fun buildMemberContent(detail: VipDetail) {
        adapter.apply {
            c()
            b(Division(0, dpToPx(this@MemberDetailActivity, 30f)))
            b(
                SettingTitleData(
                    stringOf(this@MemberDetailActivity, R.string.member_desc),
                    colorOf(
                        this@MemberDetailActivity,
                        R.color.colorTitleTextLevel1
                    ),
                    18f,
                    dpToPx(this@MemberDetailActivity, 20f),
                    Typeface.DEFAULT_BOLD
                )
            )
        }
        // A delegated property cannot be smart-cast, hence the !!; the lazy value never changes
        // after its first read, so it is non-null here.
        if (coterie != null) {
            recyclerView.showVipDetail(detail, coterie!!)
        }
        adapter
            .b(
                SettingTitleData(
                    stringOf(this@MemberDetailActivity, R.string.exclusive),
                    colorOf(
                        this@MemberDetailActivity,
                        R.color.colorTitleTextLevel1
                    ),
                    18f,
                    dpToPx(this@MemberDetailActivity, 20f),
                    Typeface.DEFAULT_BOLD
                )
            )

        // A null vip or null descriptions give no DotText entries, and the closing Division is
        // still passed.
        detail.vip?.descriptions?.forEach {
            adapter.b(DotText(it))
        }

        adapter.b(Division(0, dpToPx(this@MemberDetailActivity, 30f)))
    }

    fun initToolbar() {
        replaceStatusBarPaddingHeight(this, appbar)

        toolbar.navigationIcon = drawableOf(this, R.drawable.svg_back_dark)

        // The back icon calls the overridden finish, so it plays the same exit animation as every
        // other finish.
        toolbar.setNavigationOnClickListener {
            finish()
        }

        midTitle.setTextColor(colorOf(this, R.color.colorToolBarText))

        toolbar.inflateMenu(R.menu.toolbar_share)
        // Every menu item opens the share dialog, since the listener ignores which item was
        // clicked; returning true marks the click as handled.
        toolbar.setOnMenuItemClickListener {
            shareSpaceDialog.show()
            true
        }

        // The name and avatar come from the cached coterie's me entry; a missing avatar URL is
        // passed as an empty string, and both the placeholder and the error image are the default
        // head image.
        name.text = coterie?.me?.nickname
        GlideLoader.with(avatar)
            .load(coterie?.me?.avatar?.url ?: "")
            .apply(
                RequestOptions().transform(com.werb.a.e())
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .error(R.drawable.svg_select_user_head_img_default_img)
            )
            .into(avatar)

    }

    override fun onDestroy() {
        // Dismissing the dialog before super.onDestroy stops it from outliving the window it is
        // attached to.
        shareSpaceDialog.dismiss()
        super.onDestroy()
    }

    override fun onShareClick(data: ShareTopicDialog.ShareGroupCompanion.ShareItem) {
        // The dialog is dismissed first whatever the target. Targets are matched by their enum
        // name strings: WECHAT and IM have their own branches, and every other target copies the
        // link.
        shareSpaceDialog.dismiss()

        when (data.shareTo) {
            ShareTo.WECHAT.name -> {

                val title = String.format(stringOf(R.string.coterie_vip), coterie?.name)

                // The capture runs on the main dispatcher because it reads the window's views;
                // only the share call moves to the IO dispatcher.
                viewModel.viewModelScope.launch(au.Main) {

                    // screenshot of the page from the header down, used as share thumbnail
                    val freezeTop = header.y.toInt()
                    // Crops the decor view capture from the header's y position down to the
                    // bottom. For example, with header.y at 200 on a 1080x2340 capture, the
                    // thumbnail source is 1080x2140 starting at row 200. When screenShot returns
                    // null, nothing is shared.
                    val bitmap = window.decorView.screenShot()?.let {
                        Bitmap.createBitmap(
                            it,
                            0,
                            freezeTop,
                            it.width,
                            it.height - freezeTop
                        )
                    }
                    bitmap?.let { map ->
                        withContext(au.IO) {
                        // The compressed screenshot goes in the imageUrl field of ShareVip, next
                        // to an empty path and the title built from coterie_vip.
                        ShareManager().share(
                            shareData = ShareData(
                                shareTo = ShareTo.WECHAT.name,
                                shareType = ShareType.MINI_PROGRAM.name,
                                shareVip = ShareVip(
                                    identifier = identifier,
                                    title = title,
                                    path = "",
                                    imageUrl = map.compressToSize(120)
                                )
                            )
                        )
                        }
                    }
                }

            }
            ShareTo.IM.name -> {
                shareToIm()
            }
            else -> {
                // The link is vipUrlFormat with the identifier filled in; it is copied as plain
                // text with no label, and a toast confirms the copy.
                val url = String.format(AppEnvironment.vipUrlFormat(), identifier)
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.primaryClip = ClipData.newPlainText(null, url)
                com.renrorel.coterie.utils.ToastUtils.show(stringOf(this, R.string.copy_success))
            }
        }
    }

    private fun shareToIm() {
        val id = identifier

        // Returns without sharing when the cached coterie, its id, its name or its icon URL is
        // null. The local coterie below is the IM card model and hides the property of the same
        // name. The card carries the space id and this activity's identifier as separate values.
        val space = coterie ?: return
        val coterie = IMVipCardCoterie(
            space.id ?: return,
            id,
            space.name ?: return,
            space.icon?.url ?: return
        )
        val imVipCardMessage = VipCardMessage(coterie)
        ShareToXActivity.start(this, true, sharedVip = imVipCardMessage)
    }

    override fun finish() {
        // Plays the reverse of the entry animations set in start, each time this method finishes
        // the activity.
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    fun enableSwipeBack(): Boolean {
        // Reports false unconditionally.
        return false
    }

}
