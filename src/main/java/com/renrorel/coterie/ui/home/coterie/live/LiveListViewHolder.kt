/*
 * Binds one live-stream card in a coterie's live list from a Public record and wires its actions.
 * The bind override picks the status icon, labels, counts, price badges and images from
 * data.status (1 to 4) and the pay fields. It sets a card click that sends members to the live and
 * prompts everyone else to join, and it builds a per-status options menu behind the more button.
 * Each confirmed menu choice goes through one of the private AskDialog helpers to an
 * activity-scoped LiveListViewModel call. The holder's context must be an AppCompatActivity,
 * because the view model, the dialogs and the navigation all cast it.
 */
package com.renrorel.coterie.ui.home.coterie.live

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.NumberExtensions
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.roundedDrawable as createRoundedBackground
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.browser.CreateLiveActivity
import com.renrorel.coterie.ui.home.coterie.live.data.Public
import com.renrorel.coterie.ui.home.coterie.live.data.isReplayCoverVisible
import com.renrorel.coterie.ui.home.coterie.live.viewModel.LiveAccessHelper
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2

/**
 * The holder is inflated from layout_live_list, and every findViewById below looks up an id from
 * that layout.
 */
@com.werb.library.link.LayoutID(R.layout.layout_live_list)
class LiveListViewHolder(
    containerView: View
) : c_2<Public>(containerView) {
    /**
     * This is read once per holder, and every cast to AppCompatActivity or AppBaseActivity below
     * depends on it being the hosting activity; any other context makes those casts throw
     * ClassCastException.
     */
    private val context: Context = containerView.context

    /**
     * Set by the library's injection under the key "identifier" and holds "" until then. It is the
     * coterie key for store lookups, navigation and the close and end calls, and the private
     * setter keeps outside code from assigning it.
     */
    @com.werb.library.inject.Inject("identifier")
    var identifier = ""
        private set

    /**
     * Lazy, so the provider runs only when a dialog is first confirmed. It is scoped to the
     * activity, so every card in the same activity shares one view model instance.
     */
    private val liveViewModel: LiveListViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(LiveListViewModel::class.java)
    }

    /**
     * Keeps the latest options dialog so that a menu item click can dismiss it. A new one replaces
     * it on each tap of the more button.
     */
    var menuDialog: ListDialog? = null

    /**
     * Every view is rebound on each call because holders are recycled. Payloads are never read, so
     * a partial update also does a full rebind.
     */
    override fun a(data: Public, payloads: List<Any>) {
        // meId is captured at bind time and falls back to "" when the coterie or its me is absent.
        // The pause, resume, preview and replay dialogs receive this value, so a membership change
        // after binding is not seen until the next bind.
        val model = CoterieStore.getCoterie(identifier)
        val meId = model?.me?.id ?: ""
        // The click reads the store again at tap time instead of using model, so joining after the
        // bind is picked up. A status-3 card replaces this listener further down.
        containerView.setOnClickListener {
            val coterie = CoterieStore.getCoterie(identifier)
            if (coterie != null && coterie.me != null) {
                LiveAccessHelper.liveCardRedirectTo(
                    context as AppCompatActivity,
                    identifier,
                    coterie.me!!.id,
                    data.liveId
                )
            } else {
                // Reached when the coterie is not in the store or has no me.
                LogUtils.promptJoin(context, identifier)
            }
        }

        val coverImg = containerView.findViewById<FrameLayout>(R.id.replayCover)
        coverImg.setVisible(data.isReplayCoverVisible())

        // The drawables and strings mark the codes as 1 waiting, 2 live, 3 replay and 4 paused.
        // Any other value leaves the icon, status and time views as a recycled holder last set
        // them.
        when (data.status) {
            1 -> {
                containerView.findViewById<AppCompatImageView>(R.id.liveStatusIcon)
                    .setImageDrawable(context.getDrawableRes(R.drawable.svg_live_icon_prepare))
                // preview == 1 selects wait_live_un_preview and any other value selects
                // wait_live_preview. The same flag chooses the preview entry in the menu below.
                containerView.findViewById<AppCompatTextView>(R.id.liveStatus)
                    .text = getStringRes(
                    if (data.preview == 1) R.string.wait_live_un_preview else R.string.wait_live_preview
                )
                containerView.findViewById<AppCompatTextView>(R.id.liveTime).apply {
                    text = DateUtils.formatDuration(data.startTime)
                }
            }
            2 -> {
                containerView.findViewById<AppCompatImageView>(R.id.liveStatusIcon)
                    .setImageDrawable(context.getDrawableRes(R.drawable.svg_live_icon_living))
                containerView.findViewById<AppCompatTextView>(R.id.liveStatus)
                    .text = getStringRes(R.string.living)
                containerView.findViewById<AppCompatTextView>(R.id.liveTime).apply {
                    text = getStringRes(R.string.living2)
                }

            }
            3 -> {
                containerView.findViewById<AppCompatImageView>(R.id.liveStatusIcon)
                    .setImageDrawable(context.getDrawableRes(R.drawable.svg_live_icon_replay))
                containerView.findViewById<AppCompatTextView>(R.id.liveStatus)
                    .text = getStringRes(R.string.live_playback)

                // This replaces the listener set above. For status 3, a tap opens the replay only
                // when replayStatus is 3 and does nothing for any other replayStatus, whether or
                // not the user is a member.
                containerView.setOnClickListener {
                    if (data.replayStatus == 3) {
                        ReplayLiveActivity.start4(
                            context as AppBaseActivity,
                            identifier,
                            data.liveId
                        )
                    }
                }

                containerView.findViewById<AppCompatTextView>(R.id.liveTime).apply {
                    text = getStringRes(R.string.live_over)
                }

            }
            4 -> {
                containerView.findViewById<AppCompatImageView>(R.id.liveStatusIcon)
                    .setImageDrawable(context.getDrawableRes(R.drawable.svg_live_icon_pause))
                containerView.findViewById<AppCompatTextView>(R.id.liveStatus)
                    .text = getStringRes(R.string.living_paused)
                containerView.findViewById<AppCompatTextView>(R.id.liveTime).apply {
                    text = getStringRes(R.string.living2)
                }
            }
        }

        // A new listener is built on every bind and captures that bind's data and meId, so menu
        // actions act on the record shown when the menu was built.
        val adapterClick = object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                super.onItemClick(view, position)
                // The menu is dismissed first, so the confirmation AskDialog takes its place
                // instead of stacking on top of it.
                menuDialog?.dismiss()
                val item = view.tag as Menu
                // Dispatch compares the tapped Menu's title with localized strings. Each entry
                // added below must therefore use exactly one of these string resources. Cancel has
                // no branch, so tapping it only dismisses the menu.
                when (item.title) {
                    getStringRes(R.string.close_preview) -> {
                        showClosePreviewDialog(data, meId)
                    }
                    getStringRes(R.string.open_preview) -> {
                        showOpenPreviewDialog(data, meId)
                    }
                    getStringRes(R.string.edit_live_info) -> {
                        CreateLiveActivity.edit(context as AppCompatActivity, identifier, data.liveId)
                    }
                    getStringRes(R.string.finish_live) -> {
                        showEndLiveDialog(data)
                    }
                    getStringRes(R.string.close_live) -> {
                        showCloseLiveDialog(data)
                    }
                    getStringRes(R.string.pause_live) -> {
                        showPauseDialog(data, meId)
                    }
                    getStringRes(R.string.resume_live) -> {
                        showResumeDialog(data, meId)
                    }
                    getStringRes(R.string.invisible_replay) -> {
                        showInvisibleReplayDialog(data, meId)
                    }
                    getStringRes(R.string.visible_replay) -> {
                        showVisibleReplayDialog(data, meId)
                    }
                }
            }
        }

        containerView.findViewById<AppCompatImageView>(R.id.liveMore).setOnClickListener {
            // A status-3 card with replayStatus 2 opens no menu at all.
            if (data.replayStatus == 2 && data.status == 3) {
                return@setOnClickListener
            }
            // A fresh dialog is made on each tap, with adapterClick registered for
            // layout_menu_feed rows before any entries are added.
            menuDialog = ListDialog.newInstance()
            menuDialog?.let {
                it.adapter.a(
                    com.werb.library.link.RegisterItem(
                        R.layout.layout_menu_feed,
                        MenuViewHolder::class.java,
                        adapterClick
                    )
                )
                val adapter = it.adapter

                it.setTitle(data.title)
                // Entries by status: 1 gives edit, the preview toggle and close; 2 gives edit,
                // pause and finish; 3 gives edit and the replay toggle; 4 gives edit, resume and
                // finish. Any other status gives only cancel.
                when (data.status) {
                    1 -> {
                        adapter.b(
                            Menu(
                                getStringRes(R.string.edit_live_info),
                                MyApp.instance
                                    .getColorRes(R.color.colorTitleTextLevel1)
                            )
                        )
                        // The entry offers the opposite of the current flag. For example, preview
                        // = 1 shows open_preview, and confirming it calls openLivePreview(liveId,
                        // meId, 2). Any other value shows close_preview, which sends 1.
                        adapter.b(
                            Menu(
                                getStringRes(if (data.preview == 1) R.string.open_preview else R.string.close_preview),
                                MyApp.instance
                                    .getColorRes(R.color.colorTitleTextLevel1)
                            )
                        )
                        adapter.b(
                            Menu(
                                getStringRes(R.string.close_live),
                                MyApp.instance
                                    .getColorRes(R.color.colorTitleTextLevel1)
                            )
                        )
                    }
                    2 -> {
                        adapter.b(
                            Menu(
                                getStringRes(R.string.edit_live_info),
                                MyApp.instance
                                    .getColorRes(R.color.colorTitleTextLevel1)
                            )
                        )
                        adapter.b(
                            Menu(
                                getStringRes(R.string.pause_live),
                                MyApp.instance
                                    .getColorRes(R.color.colorTitleTextLevel1)
                            )
                        )
                        adapter.b(
                            Menu(
                                getStringRes(R.string.finish_live),
                                MyApp.instance
                                    .getColorRes(R.color.colorTitleTextLevel1)
                            )
                        )
                    }
                    3 -> {
                        adapter.b(
                            Menu(
                                getStringRes(R.string.edit_live_info),
                                MyApp.instance
                                    .getColorRes(R.color.colorTitleTextLevel1)
                            )
                        )
                        // replayVisible = 1 shows visible_replay, and confirming it calls
                        // openLiveReplay(liveId, meId, 2). Any other value shows invisible_replay,
                        // which sends 1.
                        adapter.b(
                            Menu(
                                getStringRes(
                                    if (data.replayVisible == 1) R.string.visible_replay else R.string.invisible_replay
                                ),
                                MyApp.instance
                                    .getColorRes(R.color.colorTitleTextLevel1)
                            )
                        )
                    }
                    4 -> {
                        adapter.b(
                            Menu(
                                getStringRes(R.string.edit_live_info),
                                MyApp.instance
                                    .getColorRes(R.color.colorTitleTextLevel1)
                            )
                        )
                        adapter.b(
                            Menu(
                                getStringRes(R.string.resume_live),
                                MyApp.instance
                                    .getColorRes(R.color.colorTitleTextLevel1)
                            )
                        )
                        adapter.b(
                            Menu(
                                getStringRes(R.string.finish_live),
                                MyApp.instance
                                    .getColorRes(R.color.colorTitleTextLevel1)
                            )
                        )
                    }
                }
                it.adapter = adapter
                // Cancel is appended after the status entries, in the accent color, so it is
                // always the last row.
                adapter.b(
                    Menu(
                        getStringRes(R.string.cancel),
                        MyApp.instance.getColorRes(R.color.colorAccent)
                    )
                )
                val fragmentManager =
                    (containerView.context as AppCompatActivity).supportFragmentManager
                // The dialog is shown on the activity's fragment manager under the tag
                // "cardDialog".
                it.show(
                    fragmentManager,
                    "cardDialog"
                )
            }
        }

        val titleView = containerView.findViewById<AppCompatTextView>(R.id.liveTitle)
        titleView.text = data.title

        val avatarView = containerView.findViewById<AppCompatImageView>(R.id.guestIcon)
        // The avatar URL gets a size suffix computed from the target view. The default head image
        // serves as both the placeholder and the error image.
        GlideLoader.with(context).load(
            data.avatar +
                    CoterieTextUtils.instance.buildOssSizeSuffix(avatarView)
        )
            .transform(com.werb.a.e())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .error(R.drawable.svg_select_user_head_img_default_img)
            .into(avatarView)

        // The cover is center-cropped with Glide's CenterCrop and then passed through the second
        // transform with a 2dp argument. A failed load falls back to live_image_cover, and no
        // placeholder is set.
        GlideLoader.with(context).load(
            data.coverImage +
                    CoterieTextUtils.instance.buildOssSizeSuffix(containerView.findViewById<AppCompatImageView>(R.id.liveImage))
        )
            .error(R.drawable.live_image_cover)
            .transform(
                g(),
                com.werb.a.h(dp(2f).toFloat())
            )
            .into(containerView.findViewById<AppCompatImageView>(R.id.liveImage))

        val guestName = containerView.findViewById<AppCompatTextView>(R.id.guestName)
        guestName.text = data.guestName

        val incomeView = containerView.findViewById<AppCompatTextView>(R.id.liveIncome)
        // The text is cleared on every bind because the only assignment below is conditional;
        // without this, a recycled card could show the previous record's sign count.
        incomeView.setText("")
        val sb = StringBuilder()

        // Count line: status 1 uses admin_live_list_desc with showCount, statuses 2 and 4 use
        // live_show_count with viewCount, and any other status uses live_show_count with
        // showCount.
        if (data.status == 1) {
            sb.append(
                String.format(getStringRes(R.string.admin_live_list_desc), data.showCount)
            )
        } else if (data.status != 2 && data.status != 4) {

            sb.append(
                String.format(getStringRes(R.string.live_show_count), data.showCount)
            )
        } else {
            sb.append(
                String.format(getStringRes(R.string.live_show_count), data.viewCount)
            )
        }

        // The sign text appears when anyone has signed or payType is not 1. For example, payType 1
        // with signedCount 0 stays blank, while payType 2 with signedCount 0 shows the text with
        // 0.
        if (data.signedCount > 0 || data.payType != 1) {
            incomeView.text = String.format(
                getStringRes(R.string.people_already_sign_and_total), data.signedCount
            )
        }

        val payInfo = containerView.findViewById<AppCompatTextView>(R.id.livePeople)
        payInfo.text = sb.toString()

        // The more button is always shown and the action view always hidden, which resets whatever
        // state a recycled holder had.
        containerView.findViewById<AppCompatImageView>(R.id.liveMore).setVisible(true)
        containerView.findViewById<AppCompatTextView>(R.id.action).setVisible(false)
        // payType 2 shows the price badge and payType 1 shows the free badge; any other value
        // hides both. The price text is set whether or not the badge is visible.
        containerView.findViewById<AppCompatTextView>(R.id.payStatus)
            .setVisible(data.payType == 2)
        containerView.findViewById<AppCompatTextView>(R.id.payFree).setVisible(data.payType == 1)
        containerView.findViewById<AppCompatTextView>(R.id.payStatus)
            .text = NumberExtensions.formatPrice(data.price)
        // The card background is rounded with an 8dp radius.
        containerView.background =
            context.createRoundedBackground(dp(8f), colorOf(R.color.colorCardBgLevel1))


        val coverImage = containerView.findViewById<FrameLayout>(R.id.replayCover)
        // replayCover gets the same 8dp radius as the card, so its overlay matches the card's
        // corners.
        coverImage.background = context.createRoundedBackground(
            dp(8f),
            colorOf(R.color.color_000000_58)
        )

    }

    /**
     * Each helper here follows one pattern: it builds an AskDialog with a title and content, runs
     * the view model call only in the positive callback, and shows the dialog tagged with
     * AskDialog's simple class name. Dismissing without confirming sends nothing.
     */
    private fun showPauseDialog(data: Public, meId: String) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title(getStringRes(R.string.want_pause_live))
        askDialog.content(getStringRes(R.string.want_pause_live_desc))
        askDialog.positive {
            liveViewModel.pauseLive(data.liveId, meId)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Mirrors the pause dialog and sends the same liveId and meId to resumeLive.
     */
    private fun showResumeDialog(data: Public, meId: String) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title(getStringRes(R.string.want_resume_live))
        askDialog.content(getStringRes(R.string.want_resume_live_desc))
        askDialog.positive {
            liveViewModel.resumeLive(data.liveId, meId)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Confirming sends 2 to openLiveReplay; the invisible variant below sends 1 for the same
     * liveId and meId.
     */
    private fun showVisibleReplayDialog(data: Public, meId: String) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title(getStringRes(R.string.want_visible_replay))
        askDialog.content(getStringRes(R.string.want_visible_replay_desc))
        askDialog.positive {
            liveViewModel.openLiveReplay(data.liveId, meId, 2)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    private fun showInvisibleReplayDialog(data: Public, meId: String) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title(getStringRes(R.string.want_invisible_replay))
        askDialog.content(getStringRes(R.string.want_invisible_replay_desc))
        askDialog.positive {
            liveViewModel.openLiveReplay(data.liveId, meId, 1)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Close and end pass the coterie identifier with the liveId instead of meId, unlike the other
     * helpers.
     */
    private fun showCloseLiveDialog(data: Public) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title(getStringRes(R.string.want_close_live))
        askDialog.content(getStringRes(R.string.want_close_live_desc))
        askDialog.positive {
            liveViewModel.closeLive(identifier, data.liveId)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Reached from the finish entry, which is offered only for statuses 2 and 4.
     */
    private fun showEndLiveDialog(data: Public) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title(getStringRes(R.string.want_end_live))
        askDialog.content(getStringRes(R.string.want_end_live_desc))
        askDialog.positive {
            liveViewModel.endLive(identifier, data.liveId)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Confirming sends 1 to openLivePreview, and the open variant below sends 2. This entry is
     * offered only for status 1 when preview is not 1.
     */
    private fun showClosePreviewDialog(data: Public, meId: String) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title(getStringRes(R.string.want_close_preview))
        askDialog.content(getStringRes(R.string.want_close_preview_desc))
        askDialog.positive {
            liveViewModel.openLivePreview(data.liveId, meId, 1)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    private fun showOpenPreviewDialog(data: Public, meId: String) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title(getStringRes(R.string.want_open_preview))
        askDialog.content(getStringRes(R.string.want_open_preview_desc))
        askDialog.positive {
            liveViewModel.openLivePreview(data.liveId, meId, 2)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }
}
