package com.renrorel.coterie.ui.home.coterie.feed

import android.os.Bundle
import android.os.MessageQueue
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.navigation.fragment.findNavController
import com.renrorel.coterie.EventBus2 as AppPreferences
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.*
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.home.coterie.grades.MyGradesActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.notify.NotifyFragmentArgs
import com.renrorel.coterie.utils.CoterieTextUtils as ImageUrlHelper
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.levelIconOf
import com.renrorel.coterie.utils.LogUtils.log as log
import com.renrorel.coterie.widget.DESView
import com.renrorel.coterie.widget.FloatDESView
import com.renrorel.coterie.widget.ShareDialog
import com.renrorel.coterie.widget.dialog.signin.SignInViewModel
import com.renrorel.coterie.widget.glide.GlideLoader
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.fragment_coterie.*
import kotlinx.coroutines.CoroutineScope

class CoterieFragment : AppBaseFragment(), DESView.SortChangeListener, FloatDESView.PosListener,
    ShareDialog.ShareAdapter.ShareClickListener, CoroutineScope {

    private var signInViewModel: SignInViewModel? = null

    private var topicEditorRepository: TopicEditorRepository? = null

    private lateinit var coterie: Coterie

    private fun bindHeader() {
        // Only an explicit false shows the rule marker. A null me or null field hides it.
        hasRule.visibleIf(coterieDetailResponse?.me?.has_look_rules == false)

        val s = coterie
        // The URL is cached as a view tag so repeated binds skip reloading both images unless the
        // icon URL changed. A missing tag counts as changed.
        val url = icon.getTag(R.id.feed_icon) as String?
        if (url == null || url != s.icon?.url) {
            val request = GlideLoader.load(this)
                .load(s.icon?.url)
                .error(requireActivity().defaultDrawable())
                .transform(com.werb.a.b(3f, R.color.color_FFFFFF.color))
            // The tag is set before the load starts, so a bind arriving mid-load sees the same URL
            // and does not queue a duplicate request.
            icon.setTag(R.id.feed_icon, s.icon?.url)
            request.into(icon)

            GlideLoader.load(this)
                .load(s.icon?.url)
                .transform(com.werb.a.b(1.5f, R.color.color_FFFFFF.color))
                .error(requireActivity().defaultDrawable(com.werb.a.b(1.5f, R.color.color_FFFFFF.color)))
                .into(action_avatar)

        }
        spaceName.text = s.name

        // consumes clicks on the name without any action
        spaceName.setOnClickListener {
        }
        if (s.kind == KindMode.pay.name) {
            val drawable = requireActivity().compatDrawable(R.drawable.pay_kind)
            // setCompoundDrawables draws using the drawable's bounds, so they must be set first or
            // nothing is shown.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            spaceName.setCompoundDrawables(null, null, drawable, null) //设置图片在文字的右边
            spaceName.setCompoundDrawablePadding(10)
            // Names of 14 or more characters drop to 18dp to leave room for the pay icon on the
            // right.
            if (spaceName.text.length >= 14) {
                spaceName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            } else {
                spaceName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            }
        }

        coterieDetailResponse?.let {
            log("coterieDetailResponse?")
            bindVip(it)
        }

        interactMessageLL.setOnClickListener {

            val bundle = Bundle()
            bundle.putString("type", NewNoticeType.interact.name)
            bundle.putString("title", "")
            val arg = NotifyFragmentArgs.fromBundle(bundle).toBundle()

            findNavController()
                .navigate(R.id.NotifyFragment, arg)
        }
    }

    private fun bindVip(it: CoterieDetailResponse) {
        if (it.vip == null) return

        // A VIP section with isVip false and status 0 leaves the VIP views in whatever visibility
        // they already had.
        if (it.vip?.isVip == false && it.vip?.vipStatus == 0) {
            return
        }

        vipBg.visibility = View.VISIBLE
        vipIconCard.visibility = View.VISIBLE
        space.visibility = View.VISIBLE
        vipTitle.visibility = View.VISIBLE
        if (it.vip?.isVip == true) {
            GlideLoader.load(vipIconCard)
                .load(R.drawable.vip_icon)
                .into(vipIconCard)

            vipTitle.text = it.vip!!.vipName
            vipTitle.setTextColor(R.color.color_764A30.color)

            GlideLoader.load(vipBg)
                .load(R.drawable.svg_vip_card_bg)
                .into(vipBg)

        } else {
            GlideLoader.load(vipIconCard)
                .load(R.drawable.svg_vip_icon_disable)
                .into(vipIconCard)

            vipTitle.text = R.string.open_vip_title.string
            vipTitle.setTextColor(R.color.color_868686.color)

            GlideLoader.load(vipBg)
                .load(R.drawable.svg_vip_card_bg_disable)
                .into(vipBg)

        }
        // Posted so the widths are read after layout. Before the first layout pass they are 0.
        // Example: vipTitle 300, userLevelLayout 120 gives maxWidth 168 when an identifier exists.
        vipTitle.post {
            val width = vipTitle.let {
                if (getIdentifier().isEmpty()) {
                    vipIconCard.width + it.width + 12
                } else {
                    vipTitle.width - userLevelLayout.width - 12
                }
            }
            vipTitle.maxWidth = width
        }
    }

    private fun bindUserInfo(b: CoterieDetailResponse) {
        b.me?.let { user ->
            GlideLoader.load(avatar)
                .load(user.avatar.url + ImageUrlHelper.buildOssSizeSuffix(avatar))
                .transform(com.werb.a.b(2f, R.color.color_FFFFFF.color))
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(avatar)

            when (user.role) {
                UserRole.admin -> {
                    adminIcon.show = true
                    val drawable = MyApp.instance.drawable(R.drawable.svg_admin)
                    adminIcon.background = drawable
                }
                UserRole.co_admin -> {
                    adminIcon.show = true
                    val drawable = MyApp.instance.drawable(R.drawable.svg_co_admin)
                    adminIcon.background = drawable
                }
                else -> adminIcon.show = false
            }

            GlideLoader.load(this)
                .load(levelIconOf(user.level))
                .into(levelIcon)

            val spaceCustom = b.space?.custom_title == true

            if (spaceCustom) {
                levelTitle.visibility = View.VISIBLE

                levelTitle.setLevelStyleFor(user.level)

                // A null custom title keeps whatever text the view already shows.
                levelTitle.text = user.title ?: levelTitle.text.toString()

                // Posted for the same reason: levelTitle has just become visible with new text, so
                // its width is only valid after the next layout.
                levelTitle.post(VipBadgeRunnable(user, this, b))
            } else {
                levelTitle.visibility = View.GONE

            }

            userLevelExpText.text = user.experiences.toString()
            var margin = 4f.dp
            val me = b.space?.custom_title == true
            val hasVerExp = b.vip?.vipStatus == 1
            val shouldVerExp = b.vip?.vipStatus == 0 && b.me?.is_vip == true

            // The experience text and tips show only when none of the four flags hold.
            val noPermission = !(spaceCustom || me || hasVerExp || shouldVerExp)
            userLevelExpText.visibleIf(noPermission)
            userLevelExpTips.visibleIf(noPermission)

            if (!hasVerExp && !shouldVerExp && me) {
                margin = 4f.dp
            }

            if (hasVerExp || shouldVerExp) {
                if (!me) {
                    margin = 4f.dp
                    // Here me equals spaceCustom, so levelTitle is GONE. hasRule is therefore
                    // anchored directly after levelIcon.
                    val cs = ConstraintSet()
                    cs.clone(clCoterieCard)
                    cs.connect(hasRule.id, ConstraintSet.START, levelIcon.id, ConstraintSet.END)
                    cs.applyTo(clCoterieCard)
                }
            }

            if ((hasVerExp || shouldVerExp) && me) {
                margin = 4f.dp
            }

            userLevelArrow.layoutParams =
                (userLevelArrow.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                    marginStart = margin
                }

            // Percentage of the level threshold: 30 experiences out of a suffer of 120 gives 25. A
            // suffer of 0 yields Infinity, which converts to Int.MAX_VALUE, or NaN when
            // experiences is also 0, which converts to 0.
            userLevelProgress.progress = (user.experiences.toDouble() / user.suffer * 100).toInt()

            userLevelLayout.setOnClickListener {
                // Any tap on the level area marks the rules as read, even when the grades screen
                // is not opened.
                AppPreferences.post("hasReadRule", true)

                // Expired members get a renew prompt instead of opening the grades screen.
                if (b?.me?.expired == true) {
                    ToastUtils.show(R.string.try_after_renew_pay.string)
                } else {
                    MyGradesActivity.start(requireActivity(), getIdentifier())
                }
            }
        }
    }

    class VipBadgeRunnable(
        val me: UserInfo,
        val host: CoterieFragment,
        val detail: CoterieDetailResponse?
    ) : Runnable {
        override fun run() {
            host.levelTitle.let {
                val emptySpaceIdentifier = host.getIdentifier().isEmpty()
                var tmp = 0

                // With custom titles on, the title and badge widths are added to the base width.
                if (detail?.space?.custom_title == true) {
                    val titleWidth = host.levelTitle.width
                    val badgeWidth = host.levelIcon.width
                    tmp = titleWidth + badgeWidth
                }

                val width =
                    if (emptySpaceIdentifier) {
                        host.levelIcon.width + tmp + 12
                    } else {
                        host.vipTitle.width - host.userLevelLayout.width - 12
                    }
                host.vipTitle.maxWidth = width
            }
        }
    }

    companion object Factory {

        fun newInstance(): CoterieFragment {
            return CoterieFragment()
        }

        /**
         * The fragment is held weakly, so a pending idle callback does not keep it alive. If it
         * has been collected, nothing happens.
         */
        class FragmentIdleHandler(private val weakReference: WeakReference<CoterieFragment>) :
            MessageQueue.IdleHandler {

            override fun queueIdle(): Boolean {
                Log.d("CoterieFragment", "queueIdle")
                val fragment = weakReference.get()
                fragment?.let {
                    it.refreshCoterieDetail()
                }
                // Returning false removes the handler after its first idle pass, so the refresh
                // runs once per registration.
                return false
            }
        }
    }
}
