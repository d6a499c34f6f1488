/*
 * Hosts an invite layout for a space and decides how the share action is offered. update keeps the
 * mode and the detail response, and shows the invite layout only in the default mode.
 * showShareDialog either runs the caller's callback at once or shows a ListDialog. It shows the
 * dialog for admins or demo shares of a pay space, and its rows lead to that callback or to a
 * WeChat mini program share through ShareManager. setEnableStatus sets the flag that makes
 * showShareDialog stop with a toast.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.proxy.ShareCoterie
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.AppInstallChecker
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.ActionTextHolder
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class AvatarsView : FrameLayout {
    private var mode: String = defaultMode
    private var coterieDetail: CoterieDetailResponse? = null
    private var inviteEnabled = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    fun update(data: List<UserInfo>, mode: String, coterieDetailResponse: CoterieDetailResponse) {
        this.mode = mode
        this.coterieDetail = coterieDetailResponse
        // Clearing previous children means each call leaves at most one invite layout.
        removeAllViews()

        if (mode == AvatarsView.defaultMode) {
            addInviteView()
        }
    }

    private fun addInviteView() {
        val view = LayoutInflater.from(context).inflate(R.layout.widget_view_invite, this, false)
        addView(view as LinearLayout)
    }

    companion object {
        private const val previewMode = "preview"
        /**
         * This is mutable and kept in the companion, so a change applies to the next update of
         * every instance and to the initial mode of new ones.
         */
        var defaultMode = "space"
    }

    fun showShareDialog(identifier: String, isDemoShare: Boolean = false, callback: () -> Unit) {
        if (inviteEnabled) {
            ToastUtils.show(context, getString(context, R.string.try_after_unblocked))
            return
        }

        val coterie = CoterieStore.getCoterie(identifier)
        val space = coterie?.space
        // When the user isn't an admin and it isn't a demo share, or when the space is missing or
        // not of the pay kind, no dialog is built and the callback runs directly.
        if (((coterie?.me?.role == UserRole.admin) || isDemoShare) && space?.kind == KindMode.pay.name) {
            val dialog = ListDialog.create()

            val items = arrayListOf<Any>()

            val shareTitle = getString(context, R.string.share_space)
            items.add(shareTitle)



            // The free invite row needs an admin, a pay space and WeChat installed. Demo shares by
            // non-admins get only the share row.
            if (coterie.me?.role == UserRole.admin && space?.kind == KindMode.pay.name && AppInstallChecker.isWeChatInstalled()) {
                val inviteTitle = getString(context, R.string.invite_free)
                items.add(inviteTitle)
            }

            items.add(Line(1, 0))
            items.add(getString(context, R.string.cancel))

            val clickListener = object : MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    // Rows are matched by comparing the clicked view's tag, cast to String, with
                    // the same localized strings used to build them. The cancel row matches no
                    // branch, so it only dismisses the dialog.
                    val tag = view.tag as String
                    dialog.dismiss()
                    when (tag) {
                        getString(context, R.string.share_space) -> {
                            callback()
                        }
                        getString(context, R.string.invite_free_to_permission) -> {
                            ShareManager().share(
                                ShareData(
                                    ShareTo.WECHAT.name,
                                    ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_QUESTION_INVITE.name,
                                    ShareCoterie(space!!)
                                )
                            )
                        }
                        getString(context, R.string.invite_free) -> {
                            space?.let {
                                ShareManager().share(
                                    ShareData(
                                        ShareTo.WECHAT.name,
                                        ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_INVITE.name,
                                        ShareCoterie(it)
                                    )
                                )
                            }
                        }
                    }
                }
            }
            val adapter = dialog.adapter
            adapter.a(
                RegisterItem(
                    R.layout.widget_menu_dialog_list_item,
                    ActionTextHolder::class.java,
                    clickListener
                )
            )
            adapter.c()
            // Puts the 10dp Division just before the Line. Example: [share, invite, Line, cancel]
            // has lastIndex 3, so the Division goes to index 2, giving [share, invite, Division,
            // Line, cancel].
            items.add(items.lastIndex - 1, Division(0, MyApp.instance.dp(10f)))
            adapter.b(items)
            (context as? AppCompatActivity)?.supportFragmentManager?.let {
                dialog.show(it, "inviteDialog")
            }
        } else {
            callback()
        }
    }

    fun setEnableStatus(inviteEnable: Boolean) {
        inviteEnabled = inviteEnable
    }
}
