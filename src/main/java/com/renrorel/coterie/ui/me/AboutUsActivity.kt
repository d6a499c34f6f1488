/*
 * Builds an "about us" screen showing the app icon, the formatted version name, a list of action
 * rows and an agreement line whose last two text segments open the user agreement and the privacy
 * policy. onCreate wires the toolbar, the list and the agreement text in turn. Row taps reach
 * MeItemAdapter, which reads the MeItem stored in the tapped view's tag and picks an action by
 * comparing its name with localized strings. Depending on the row, the result is an email chooser,
 * a share dialog, a clipboard copy with a prompt, or a store page. Several branches differ between
 * brand and non-brand builds, decided by LogUtils.isBrandBuild.
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as contextColor
import com.renrorel.coterie.extension.drawableOf as contextDrawable
import com.renrorel.coterie.extension.stringOf as contextString
import com.renrorel.coterie.model.MeItem
import com.renrorel.coterie.network.viewmodel.SystemViewModel
import com.renrorel.coterie.proxy.ShareApp
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.login.RegisterAgreementActivity
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.ShareTopicDialog.ShareGroupCompanion
import com.renrorel.coterie.widget.card.MeItemViewHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import kotlinx.android.synthetic.main.activity_about_us.*
import java.lang.ref.WeakReference

/**
 * Opened through launch and closed through finish, so that its enter and exit slide animations
 * stay paired.
 */
class AboutUsActivity : AppBaseActivity() {

    companion object {
        /**
         * Slides the new screen in from the right while the caller moves half-way left; finish
         * plays the reverse pair.
         */
        fun launch(act: Activity) {
            val intent = Intent(act, AboutUsActivity::class.java)
            act.startActivity(intent)
            act.overridePendingTransition(R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * Created only on first access, which happens only after the store page has been opened
     * successfully.
     */
    private val systemViewModel: SystemViewModel by lazy {
        ViewModelProvider(this).get(SystemViewModel::class.java)
    }

    private val adapter = com.werb.library.MoreAdapter()
    /**
     * Inner class instance, so its click handlers can reach this activity's context, view model
     * and fragment manager.
     */
    private val itemListener = MeItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        setupToolbar()
        setupRecyclerView()
        setupAgreement()
        // Loads the bundled launcher image into the icon view.
        GlideLoader.with(icon).load(R.mipmap.icon_new).into(icon)
        // The about_us_version string must contain a format placeholder, which receives the
        // version name.
        version.text = String.format(
            contextString(this, R.string.about_us_version),
            LogUtils.getVersionName(this)
        )
    }

    private fun setupAgreement() {
        // Both spans and both link paints use this one color, so links match the build's accent.
        val mainColor = if (LogUtils.isBrandBuild()) {
            contextColor(this, R.color.color_brand)
        } else {
            contextColor(this, R.color.colorAccent)
        }
        val contents = agreement.text
        // The two trailing segments of the agreement text are colored and made clickable
        val span = SpannableStringBuilder(contents)
        span.setSpan(
            ForegroundColorSpan(mainColor),
            span.length - 13,
            span.length - 7,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        span.setSpan(
            ForegroundColorSpan(mainColor),
            span.length - 6,
            span.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        span.setSpan(
            object : ClickableSpan() {
                // Appends a current-time query value so every tap requests a distinct URL; brand
                // builds also add a fixed id parameter.
                override fun onClick(widget: View) {
                    if (LogUtils.isBrandBuild()) {
                        RegisterAgreementActivity.start(this@AboutUsActivity,
                            AppEnvironment.AgreementUrls.userAgreementUrl() + "?t=" + System.currentTimeMillis() + "&id=sBAKAgj")
                    } else {
                        RegisterAgreementActivity.start(this@AboutUsActivity,
                            AppEnvironment.AgreementUrls.userAgreementUrl() + "?t=" + System.currentTimeMillis())
                    }
                }

                // Setting only the color and not calling super leaves out the default underline
                // that ClickableSpan would draw.
                override fun updateDrawState(ds: TextPaint?) {
                    ds?.color = mainColor
                }
            },
            span.length - 13,
            span.length - 7,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Uses the same range as the second color span, so this click target lines up with that
        // colored segment.
        span.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    if (LogUtils.isBrandBuild()) {
                        RegisterAgreementActivity.start(this@AboutUsActivity,
                            AppEnvironment.AgreementUrls.privacyPolicyUrl() + "?t=" + System.currentTimeMillis() + "&id=sBAKAgj")
                    } else {
                        RegisterAgreementActivity.start(this@AboutUsActivity,
                            AppEnvironment.AgreementUrls.privacyPolicyUrl() + "?t=" + System.currentTimeMillis())
                    }
                }

                override fun updateDrawState(ds: TextPaint?) {
                    ds?.color = mainColor
                }
            },
            span.length - 6,
            span.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        agreement.text = span
        // Without a LinkMovementMethod the TextView does not route taps to ClickableSpan.onClick.
        agreement.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun setupRecyclerView() {
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_me_item, MeItemViewHolder::class.java, itemListener))
        adapter.a(recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Each row's label string is what MeItemAdapter compares against, so it has to be the same
        // resource that is checked there.
        adapter.b(MeItem(R.drawable.svg_praise_app, getString(R.string.me_recommend1)))
        adapter.b(MeItem(R.drawable.svg_help, getString(R.string.me_feedback)))
        // The heart row, which opens the share dialog, is built only for non-brand builds, so
        // brand builds get three rows.
        if(!LogUtils.isBrandBuild()) {
            adapter.b(MeItem(R.drawable.svg_me_heart, getString(R.string.me_recommend)))
        }
        adapter.b(MeItem(R.drawable.svg_me_wechat, getString(R.string.me_attention)))
    }

    private fun setupToolbar() {
        midTitle.text = contextString(this, R.string.about_us)
        toolbar.navigationIcon = contextDrawable(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * Plays the exit animation that mirrors launch's enter animation; the toolbar's back button
     * also goes through here.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right)
    }

    inner class MeItemAdapter : com.werb.library.action.MoreClickListener() {
        /**
         * The tag must hold a MeItem, or the cast throws. Matching is on the displayed text, so
         * two rows with the same label would both run the first matching branch, and a name that
         * matches no branch does nothing.
         */
        override fun onItemClick(view: View, position: Int) {
            val meItem = view.tag as MeItem
            when (meItem.name) {
                contextString(this@AboutUsActivity, R.string.me_feedback) -> {
                    // Ten leading blank lines leave room above the device details for the user to
                    // type.
                    var text = "\n\n\n\n\n\n\n\n\n\n"
                    text += "OS:Android\n"
                    text += "Phone Brand:" + android.os.Build.BRAND + "\n"
                    text += "System Version:" + android.os.Build.VERSION.RELEASE + "\n"
                    text += "Device Model:" + android.os.Build.MODEL + "\n"
                    text += "App Version:" + LogUtils.getVersionName(this@AboutUsActivity)
                    // SENDTO with a mailto URI restricts the chooser to apps that handle email.
                    val selectorIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@feedback.example"))
                    selectorIntent.putExtra(Intent.EXTRA_SUBJECT, contextString(MyApp.instance, R.string.comments_feedback))
                    selectorIntent.putExtra(Intent.EXTRA_TEXT, text)
                    startActivity(Intent.createChooser(selectorIntent, contextString(MyApp.instance, R.string.place_select_email_app)))
                    // Runs right after startActivity so the chooser opens with the bottom-to-top
                    // animation.
                    this@AboutUsActivity.overridePendingTransition(R.anim.activity_anim_bottom_to_top,
                        R.anim.activity_anim_scale_1_09)
                }
                contextString(this@AboutUsActivity, R.string.me_recommend) -> {
                    // The dialog gets the share targets from ShareManager, and each tap returns an
                    // item whose shareTo string is matched against ShareTo names.
                    val shareDialog = ShareTopicDialog(this@AboutUsActivity,
                                                       ShareManager().getCopyUrlShareTargets())
                    shareDialog.setOnShareClickListener(object : ShareGroupCompanion.ShareClickListener {
                        override fun onShareClick(data: ShareGroupCompanion.ShareItem) {

                            // The dialog is dismissed before the share starts, whichever target
                            // was picked.
                            shareDialog.dismiss()
                            when (data.shareTo) {
                                ShareTo.WECHAT.name -> {
                                    //分享微信
                                    ShareManager().share(ShareData(shareApp = ShareApp(), shareTo = ShareTo.WECHAT.name, shareType = ShareType.LINK.name))
                                }
                                ShareTo.WECHAT_MOMENT.name -> {
                                    // 分享到朋友圈
                                    ShareManager().share(ShareData(shareApp = ShareApp(), shareTo = ShareTo.WECHAT_MOMENT.name, shareType = ShareType.LINK.name))
                                }
                                // This and the later targets hand the activity to ShareManager
                                // through a WeakReference, while the two WeChat cases use the
                                // no-argument constructor.
                                ShareTo.QQ.name -> {
                                    //分享QQ
                                    ShareManager(WeakReference(this@AboutUsActivity)).share(ShareData(shareApp = ShareApp(), shareTo = ShareTo.QQ.name, shareType = ShareType.LINK.name))
                                }
                                ShareTo.WEIBO.name -> {
                                    //分享微博
                                    ShareManager(WeakReference(this@AboutUsActivity)).share(ShareData(shareApp = ShareApp(), shareTo = ShareTo.WEIBO.name, shareType = ShareType.LINK.name))
                                }
                                ShareTo.COPY_URL.name -> {
                                    //复制链接
                                    // 获取剪贴板管理器：
                                    val cm: ClipboardManager =getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    // Copies the app share link rather than a share payload, then
                                    // confirms it with a toast.
                                    val link = AppEnvironment.AgreementUrls.appShareUrl()
                                    cm.setText(link)
                                    ToastUtils.show(this@AboutUsActivity,getString(R.string.copy_success))
                                }
                                ShareTo.MORE.name -> {
                                    //更多
                                    ShareManager(WeakReference(this@AboutUsActivity)).share(ShareData(shareApp = ShareApp(), shareTo = ShareTo.MORE.name, shareType = ShareType.LINK.name))
                                }
                                ShareTo.FACEBOOK.name -> {
                                    // Facebook
                                    ShareManager(WeakReference(this@AboutUsActivity)).share(ShareData(shareApp = ShareApp(), shareTo = ShareTo.FACEBOOK.name, shareType = ShareType.LINK.name))
                                }
                                ShareTo.TWITTER.name -> {
                                    // Twitter
                                    ShareManager(WeakReference(this@AboutUsActivity)).share(ShareData(shareApp = ShareApp(), shareTo = ShareTo.TWITTER.name, shareType = ShareType.LINK.name))
                                }
                            }
                        }
                    })
                    shareDialog.show()

                }

                contextString(this@AboutUsActivity, R.string.me_attention) -> {
                    // 获取剪贴板管理器：
                    val cm = this@AboutUsActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setText(this@AboutUsActivity.getString(R.string.coterie_team))
                    val dialog = AskDialog.newInstance()
                    dialog.content(contextString(this@AboutUsActivity, R.string.me_attention_dialog))
                    dialog.positive(contextString(this@AboutUsActivity, R.string.open_wx)) {
                        // Uses the OPEN_WECHAT share type with the WeChat target, so the positive
                        // button opens WeChat instead of sharing a link.
                        ShareManager().share(ShareData(shareApp = ShareApp(), shareTo = ShareTo.WECHAT.name, shareType = ShareType.OPEN_WECHAT.name))
                    }
                    // The class simple name serves as the fragment tag.
                    dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
                }

                contextString(this@AboutUsActivity, R.string.me_recommend1) -> {
                    try {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW)
                            // The market scheme asks an installed store app to show this package's
                            // page.
                            intent.data = Uri.parse("market://details?id=" + this@AboutUsActivity.packageName)
                            // NEW_TASK makes the store open in its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            this@AboutUsActivity.startActivity(intent)
                            // Reached only if startActivity did not throw, since the statements
                            // before it in the same try must finish first.
                            systemViewModel.verifyCode("", 0,"circle_setting")
                        } catch (e: Exception) {
                            ToastUtils.show(contextString(this@AboutUsActivity, R.string.praise_error))
                            e.printStackTrace()
                        }
                    } finally {
                    }
                }

            }
        }
    }
}
