/*
 * Binds a UserInfo to a card with several parts: a shadow image rendered on a worker thread, a
 * Glide-loaded avatar, a nickname whose text size is picked after layout, and an account number
 * line. It also sets a click that opens MyInfoActivity when AccountStore.user is set. Child views
 * come from a(id), which caches each id after its first lookup.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.extension.stringOf as getStringCompat
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.me.MyInfoActivity
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.createShadowBitmap
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2

class UserInfoHolder(containerView: View) : c_2<UserInfo>(containerView) {

    private var viewCache: HashMap<Int, View?>? = null

    private val context: Context = containerView.context

    override fun a(data: UserInfo, payloads: List<Any>) {
        // Renders the shadow bitmap off the main thread, then shows it on the main thread.
        Thread(Runnable {
            val image = itemView.context.createShadowBitmap()
            // View changes must run on the main thread, so the finished bitmap is posted to a
            // main-looper Handler; each bind starts a fresh thread.
            Handler(Looper.getMainLooper()).post(
                Runnable {
                    (a(R.id.shadow) as AppCompatImageView).setImageBitmap(image)
                }
            )
        }).start()

        GlideLoader.with(context)
            .load(data.avatar?.url + CoterieTextUtils.buildOssSizeSuffix(a(R.id.avatar) as AppCompatImageView))
            .transform(com.werb.a.b(2f, context.getColorCompat(R.color.color_FFFFFF)))
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(a(R.id.avatar) as AppCompatImageView)

        (a(R.id.name) as EmojiAppCompatTextView).text = data.nickname
        (a(R.id.name) as EmojiAppCompatTextView).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                // Line count is only known after layout: a nickname wrapping to two lines at 30sp
                // drops to 24sp, a one-line name is set to 30sp, and zero lines leaves the size
                // unchanged. The listener removes itself, so the relayout caused by the size
                // change does not run it again.
                override fun onGlobalLayout() {
                    if ((a(R.id.name) as EmojiAppCompatTextView).lineCount >= 2) {
                        (a(R.id.name) as EmojiAppCompatTextView).textSize = 24f
                    } else if ((a(R.id.name) as EmojiAppCompatTextView).lineCount == 1) {
                        (a(R.id.name) as EmojiAppCompatTextView).textSize = 30f
                    }
                    (a(R.id.name) as EmojiAppCompatTextView).viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            }
        )

        // With no account number the id view is not written and keeps its earlier text.
        if (data.no != null) {
            (a(R.id.id) as EmojiAppCompatTextView).text =
                "${context.getStringCompat(R.string.account_msg)} ${data.no}"
        }

        if (AccountStore.user != null) a().setOnClickListener {
            // The cast requires the container view's context to be an Activity; any other context
            // throws ClassCastException on click.
            MyInfoActivity.start(context as Activity)
        }
    }

    // Looks up child views of the container once and caches them by id.
    override fun a(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val root = a() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

}
