/*
 * Builds a share sheet anchored to the bottom of the screen, with two horizontal rows of share
 * targets taken from a list of ShareTo names. The init block decides whether the second row is
 * visible and turns each row's names into ShareItem objects through shareItems. It then attaches
 * them to two adapters and registers click handlers that pass the tapped item to a single
 * listener. ShareViewHolder binds each item: it sets its width, dims targets whose app check fails
 * and disables NULL entries. onCreate then sizes and places the window.
 */
package com.renrorel.coterie.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.bindItems
import com.renrorel.coterie.extension.dpToPx as dpToPixel
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.drawableOf as getDrawableById
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.utils.AppInstallChecker
import com.renrorel.coterie.extension.screenWidth as getScreenWidth
import com.renrorel.coterie.utils.LogUtils.log as logger
import java.lang.ref.SoftReference

/**
 * When fullTopGroup is true, the top row shows the whole unfiltered shareGroup while the bottom
 * row still shows the other targets. A name can then appear in both rows.
 */
class ShareTopicDialog(ctx: Context, shareGroup: List<String> = ArrayList(), shareSpace: Boolean = false, fullTopGroup: Boolean = false) : Dialog(ctx) {

    private val topAdapter = com.werb.library.MoreAdapter()
    private val bottomAdapter = com.werb.library.MoreAdapter()
    /**
     * A soft reference can be cleared by the garbage collector, after which taps do nothing. The
     * caller must therefore keep its own reference to the listener.
     */
    private var clickListenerRef: SoftReference<ShareClickListener?> = SoftReference(null)

    init {
        // requestFeature has to run before setContentView, because the framework throws once
        // content has been added.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.widget_share_topic_dialog)

        // The second row is shown only when there are other (non-quick) targets. Item widths in
        // ShareViewHolder split the screen into five slots.
        if (filterOtherShare(shareGroup).isNotEmpty()) {
            findViewById<View>(ViewIds.towLine).visibility = View.VISIBLE
            findViewById<RecyclerView>(ViewIds.recyclerView2).visibility = View.VISIBLE
        } else {
            findViewById<View>(ViewIds.towLine).visibility = View.GONE
            findViewById<RecyclerView>(ViewIds.recyclerView2).visibility = View.GONE
        }

        logger("shareGroup.size = " + shareGroup.size)

        // 1.1 top click listener
        topAdapter.a(ShareGroupCompanion.ShareViewHolder::class.java, object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                // Taps on a position outside the list returned by a(), or on an entry that is not
                // a ShareItem, are ignored.
                val data = topAdapter.a().getOrNull(position) as? ShareGroupCompanion.ShareItem ?: return
                clickListenerRef.get()?.onShareClick(data)
            }
        })
        // 1.2 top bind item
        topAdapter.bindItems(shareItems(ctx, if (fullTopGroup) shareGroup else filterQuickShare(shareGroup)))
        findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            topAdapter.a(this)
        }

        // 2.1 bottom click listener
        bottomAdapter.a(ShareGroupCompanion.ShareViewHolder::class.java, object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                val data = bottomAdapter.a().getOrNull(position) as? ShareGroupCompanion.ShareItem ?: return
                clickListenerRef.get()?.onShareClick(data)
            }
        })
        // 2.2 bottom bind item
        bottomAdapter.bindItems(shareItems(ctx, filterOtherShare(shareGroup)))
        findViewById<RecyclerView>(ViewIds.recyclerView2).apply {
            bottomAdapter.a(this)
        }

        // 3.1 top layout
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
        // 3.2 bottom layout
        findViewById<RecyclerView>(ViewIds.recyclerView2).layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)

        // cancel
        findViewById<AppCompatTextView>(ViewIds.cancel).setOnClickListener {
            dismiss()
        }

        // The listener is cleared at the end of init, so only setOnShareClickListener installs
        // one. Both rows report to that same listener.
        this.clickListenerRef = SoftReference(null)
    }

    /**
     * Each call replaces the previous listener.
     */
    fun setOnShareClickListener(list: ShareClickListener) {
        this.clickListenerRef = SoftReference(list)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window takes the full screen width and wraps its height. With a transparent
        // background and bottom gravity, it sits along the bottom edge.
        window?.setLayout(context.getScreenWidth() - context.dpToPixel(0F), ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        window?.setWindowAnimations(R.style.DialogFullScreen)
    }

    companion object ShareGroupCompanion {
        /**
         * Keeps the order and duplicates of shareGroup and drops names that are not quick targets.
         * An empty input gives an empty list.
         */
        fun filterQuickShare(shareGroup: List<String>): List<String> {
            return mutableListOf<String>().apply {
                shareGroup.forEach {
                    if (it in ShareTo.quickShareList()) {
                        add(it)
                    }
                }
            }
        }

        /**
         * Works the same way for the other targets. Whether this result is empty decides if the
         * second row is shown at all.
         */
        fun filterOtherShare(shareGroup: List<String>): List<String> {
            return mutableListOf<String>().apply {
                shareGroup.forEach {
                    if (it in ShareTo.otherShareList()) {
                        add(it)
                    }
                }
            }
        }

        /** The items a row of target names shows (label and icon by ShareTo order); a row of more
         * than five makes its items narrower, so that the next one shows. */
        fun shareItems(ctx: Context, row: List<String>): List<ShareItem> {
            // A target's ordinal indexes both resource arrays, so their order must follow the
            // ShareTo declaration. A name that is not a ShareTo constant makes valueOf throw
            // IllegalArgumentException. A missing icon resource yields 0.
            val icons = ctx.resources.obtainTypedArray(R.array.share_target_icons)
            val labels = ctx.resources.getStringArray(R.array.share_targets)
            return row.map { ShareTo.valueOf(it).ordinal.let { i -> ShareItem(it, labels[i], icons.getResourceId(i, 0), row.size > 5) } }
                .also { icons.recycle() }
        }

        interface ShareClickListener {
            fun onShareClick(item: ShareItem)
        }

        @com.werb.library.link.LayoutID(R.layout.widget_share_topic_dialog_item)
        class ShareViewHolder(view: View) : com.werb.library.c_2<ShareItem>(view) {

            /**
             * When payloads are present, the first one is bound in place of data.
             */
            override fun a(data: ShareItem, payloads: List<Any>) {
                (if (payloads.isNotEmpty()) payloads[0] as ShareItem? else data)?.let { data ->
                    itemView.apply {
                        // Alpha is reset on every bind, so a reused view that was dimmed earlier
                        // does not stay dimmed.
                        containerView.alpha = 1F
                        // For example, on a 1080 px screen where 52dp is 156 px and 24dp is 72 px,
                        // the width is 924/5 = 184 for rows of more than five items and 1008/5 =
                        // 201 otherwise, using integer division.
                        containerView.layoutParams.width = if (data.moreIcon) {
                            (containerView.context.getScreenWidth() - 52F.dpToPx()) / 5
                        } else {
                            (containerView.context.getScreenWidth() - 24F.dpToPx()) / 5
                        }

                        // If the app check fails, the item is shown at 0.4 alpha and b(itemView)
                        // is skipped. Targets without a check always reach b.
                        if (data.shareTo == ShareTo.QQ.name) {
                            if (!AppInstallChecker.isQQInstalled()) {
                                containerView.alpha = 0.4F
                            } else {
                                b(itemView)
                            }
                        } else if (data.shareTo == ShareTo.WECHAT.name || data.shareTo == ShareTo.WECHAT_MOMENT.name || data.shareTo == ShareTo.INVITE_FREE.name || data.shareTo == ShareTo.GIVE_VIP.name) {
                            if (!AppInstallChecker.isWeChatInstalled()) {
                                containerView.alpha = 0.4F
                            } else {
                                b(itemView)
                            }
                        } else if (data.shareTo == ShareTo.WEIBO.name) {
                            if (!AppInstallChecker.isWeiboInstalled()) {
                                containerView.alpha = 0.4F
                            } else {
                                b(itemView)
                            }
                        } else {
                            b(itemView)
                        }

                        // A NULL entry disables the item and makes its image INVISIBLE, so it
                        // keeps its space. Its label is still set.
                        if (data.shareTo != ShareTo.NULL.name) {
                            context.apply {
                                containerView.findViewById<AppCompatImageView>(ViewIds.share_image).setImageDrawable(getDrawableById(data.resId))
                            }
                            containerView.findViewById<AppCompatImageView>(ViewIds.share_image).visibility = View.VISIBLE
                            isEnabled = true
                        } else {
                            isEnabled = false
                            containerView.findViewById<AppCompatImageView>(ViewIds.share_image).visibility = View.INVISIBLE
                        }
                        containerView.findViewById<AppCompatTextView>(ViewIds.share_text).text = data.text
                    }
                }
            }
        }

        /**
         * moreIcon comes from the row's size in shareItems and only changes the item's width when
         * it is bound.
         */
        class ShareItem(
            var shareTo: String,
            var text: String,
            @DrawableRes var resId: Int,
            var moreIcon: Boolean
        )
    }
}
