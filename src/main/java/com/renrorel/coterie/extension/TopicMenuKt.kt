/*
 * Opens a topic's "more" actions from an Activity, choosing by topic type between MoreTopicDialog
 * and a ListDialog menu built here. For activity topics, the menu entries depend on whether the
 * coterie's space is blocked in CoterieStore and whether the current member is an admin, and
 * cancel is always the last entry. The listener is built before the dialog and reaches it through
 * a lambda over a local variable.
 */
package com.renrorel.coterie.extension

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStr
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.dialog.MoreTopicDialog
import com.werb.library.link.RegisterItem

/**
 * The JvmName is needed because this wrapper and the extension below both compile to a static
 * method taking (Activity, Topic, Coterie), which would clash on the JVM.
 */
@JvmName("topicMoreOf")
fun topicMore(activity: Activity, topic: Topic, coterie: Coterie?) = activity.topicMore(topic, coterie)

/**
 * Topic and vote types still go through the identifier check in showTopicNoteDialog. Check-in
 * notes and activities return early when there is no coterie, and any other type does nothing.
 */
fun Activity.topicMore(topic: Topic, coterie: Coterie?) {
    when (topic.type) {
        TopicType.TOPIC.type, TopicType.VOTE.type -> {
            showTopicNoteDialog(this, topic, coterie?.identifier)
        }
        TopicType.CHECK_IN_NOTE.type -> {
            coterie ?: return
            showTopicNoteDialog(this, topic, coterie.identifier)
        }
        TopicType.ACTIVITY.type -> {
            coterie ?: return
            showActivityMenu(topic, coterie, this)
        }
    }


}

private fun showTopicNoteDialog(context: Context, topic: Topic, cId: String?) {
    if (cId.isNullOrEmpty()) return
    MoreTopicDialog(context, topic, cId).initPopup()
}

private fun showActivityMenu(topic: Topic, coterie: Coterie, context: Activity) {


    // This must exist before the listener is built, so that the listener's lambda reads the dialog
    // assigned below when a click happens.
    var dialog: ListDialog? = null
    val coterieModel = CoterieStore.getCoterie(coterie.identifier)
    // The space counts as not blocked when the store has no entry for this coterie or the entry
    // has no space.
    val blocked = coterieModel?.space?.blocked ?: false

    val listener = TopicMenuListener({ dialog }, context, coterie, topic)


    dialog = ListDialog.newInstance().also {

        val adapter = it.adapter

        adapter.a(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, listener))

        // A blocked space offers only delete, and only to admins. Otherwise favorite or unfavorite
        // is chosen from topic.favorited, and admins also get delete.
        if (blocked) {
            if (CoterieStore.getCoterie(coterie.identifier)?.me?.role == UserRole.admin) {
                adapter.b(
                    Menu(
                        context.getStr(R.string.delete),
                        context.getColorRes(R.color.color_758C94)
                    )
                )
            }
        } else {
            if (topic.favorited) {
                adapter.b(Menu(context.getStr(R.string.unFavorite)))
            } else {
                adapter.b(Menu(context.getStr(R.string.favorite)))
            }

            if (CoterieStore.getCoterie(coterie.identifier)?.me?.role == UserRole.admin) {
                adapter.b(
                    Menu(
                        context.getStr(R.string.delete),
                        context.getColorRes(R.color.color_758C94)
                    )
                )
            }
        }


        it.adapter = adapter
        adapter.b(
            Menu(
                context.getStr(R.string.cancel),
                MyApp.instance.getColorRes(R.color.color_758C94)
            )
        )
    }

    (context as? AppCompatActivity)?.supportFragmentManager?.let { dialog.show(it, "cardDialog") }

}
