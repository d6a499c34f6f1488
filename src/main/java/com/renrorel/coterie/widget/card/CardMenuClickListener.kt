/*
 * Handles taps on a user card's more-menu. It first dismisses the holder's menu dialog, then picks
 * a branch by comparing the tapped Menu's title with localized strings. A title that matches none
 * of them does nothing. Some branches call UserCardViewHolder2 directly. Others open a
 * confirmation or choice dialog whose buttons run action objects, and the kick and VIP ones are
 * built with this listener.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.common.BanUserActivity
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.AskMoreDialog
import com.renrorel.coterie.widget.dialog.GiveVipDialog

/**
 * holder supplies the context, user, coterie id and fragment manager. Both properties are
 * internal, so the action classes that receive this listener can read them.
 */
class CardMenuClickListener(
        internal val holder: UserCardViewHolder2,
        internal val view: View
    ) : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The menu is dismissed before dispatching, so it is already gone when a branch opens
            // its own dialog.
            holder.menuDialog?.dismiss()
            // Here view is the tapped item parameter, which shadows the constructor property. Its
            // tag must be a Menu, or the cast throws ClassCastException.
            val menu = view.tag as Menu
            val ctx = holder.context

            // The first matching branch wins. Titles are resolved from resources on every tap, so
            // matching follows the current locale.
            when {
                menu.title == ctx.stringOf(R.string.look_other_calendar_punch) -> holder.showPunchCalendar()
                menu.title == ctx.stringOf(R.string.look_other_apply_detail) -> holder.showApplyDetail()
                // Nothing happens when holder.user is null. ctx must be an Activity, or the cast
                // throws.
                menu.title == ctx.stringOf(R.string.ban_user) -> holder.user?.let { it1 ->
                    BanUserActivity.start(ctx as Activity, it1, holder.coterieId)
                }
                // Runs only when the holder has a fragment manager. The user's nickname fills the
                // unban_user_info format before RefreshAction can run on confirm.
                menu.title == ctx.stringOf(R.string.unban_user) ->
                    holder.fragmentManager?.let { it1 ->
                        val dialog = AskDialog.newInstance()
                        dialog.content(String.format(
                            R.string.unban_user_info.resString,
                            holder.user?.nickname))
                        dialog.positive {
                            RefreshAction(this)()
                        }
                        dialog.show(it1, AskDialog::class.java.simpleName)
                    }
                // kind falls back to KindMode.free's name, and fee falls back to an empty string,
                // when the coterie, its space or the fee is missing. Both are read once here and
                // captured by the two kick actions.
                menu.title == ctx.stringOf(R.string.kick_space) -> {
                    val kind = CoterieStore.getCoterie(holder.coterieId)?.space?.kind ?: KindMode.free.name
                    val fee = CoterieStore.getCoterie(holder.coterieId)?.space?.membership_fee?.amount ?: ""
                    (ctx as? AppCompatActivity)?.let {
                        val frm = it.supportFragmentManager
                        AskMoreDialog.newInstance().apply {
                            setTitleText(it.stringOf(R.string.space_pay_alert_title))
                            setMessageText(it.stringOf(R.string.kick_message))
                            setAccentColor(it.colorOf(R.color.colorAccent))
                            // The two kick options differ only in the action class they run. Each
                            // gets the activity, this listener and the captured kind and fee.
                            addPrimaryAction(it.stringOf(R.string.kick_1)) {
                                PayOrFreeTrueAction(it, this@CardMenuClickListener, kind, fee)()
                            }
                            addAction(it.stringOf(R.string.kick_2)) {
                                PayOrFreeFalseAction(it, this@CardMenuClickListener, kind, fee)()
                            }
                            addColoredAction(it.stringOf(R.string.cancel), it.colorOf(R.color.colorAccent)) {
                                // no-op
                            }

                        }.show(frm, "dialog")
                    }
                }
                menu.title == ctx.stringOf(R.string.set_to_co_admin) -> holder.setCoAdmin()
                menu.title == ctx.stringOf(R.string.give_vip) -> {
                    // Unlike the kick branch, this cast is unchecked, so a context that is not an
                    // AppCompatActivity throws ClassCastException.
                    val frm = (ctx as AppCompatActivity).supportFragmentManager
                    GiveVipDialog.newInstance().run {
                        // The chosen vip value goes to a GiveVipSubmitHandler built with this
                        // listener.
                        setOnGiveListener { vip ->
                            GiveVipSubmitHandler(this@CardMenuClickListener)(vip)
                        }
                        show(frm, GiveVipDialog::class.java.simpleName)
                    }
                }
                menu.title == ctx.stringOf(R.string.cancel_co_admin) -> {
                    // ReloadAction runs only after the user confirms. Nothing happens when the
                    // holder has no fragment manager.
                    holder.fragmentManager?.let { it1 ->
                        val dialog = AskDialog.newInstance()
                        dialog.content(R.string.cancel_co_admin_confirm.resString)
                        dialog.positive {
                            ReloadAction(this)()
                        }
                        dialog.show(it1, AskDialog::class.java.simpleName)
                    }
                }
                // This is the menu's own cancel entry. The dialog was already dismissed at the top
                // of this method.
                menu.title == ctx.stringOf(R.string.cancel) -> {
                    holder.menuDialog?.dismiss()
                }
            }

        }
    }
