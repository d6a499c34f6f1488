/*
 * Handles taps in a topic's more-menu list dialog: it closes the dialog, then acts on the tapped
 * item's title. Favorite and unfavorite go through the activity-scoped TopicViewModel. Only in its
 * completion callback do they update the shared Topic, show a toast and post a TopicOperationEvent
 * on the default EventBus. Delete first asks for confirmation and hands the work to
 * DeleteTopicAction.
 */
package com.renrorel.coterie.extension

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.viewmodel.TopicViewModel
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.library.action.MoreClickListener
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus

/**
 * The dialog is read through a Ref only when a click arrives, so it may be set after this listener
 * is built.
 */
class TopicMenuClickListener(
    private val dialogRef: Ref.ObjectRef<ListDialog?>,
    private val activity: Activity,
    private val coterie: Coterie,
    private val topic: Topic
) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        // Runs before any branch, including cancel, so the list closes whatever was chosen; ?.
        // skips it while the Ref still holds null.
        dialogRef.element?.dismiss()
        // The Menu comes from the view's tag; a missing tag or one of another type throws here.
        val mi = view.tag as Menu
        // Branches compare against resource strings, so a title matches only if it was built from
        // the same string in the same locale; an unmatched title does nothing more.
        when (mi.title) {
            stringOf(activity, R.string.favorite) -> {
                // Requires activity to be an AppCompatActivity; ViewModelProvider returns the same
                // TopicViewModel for repeated clicks in one activity.
                ViewModelProvider(activity as AppCompatActivity)
                    .get(TopicViewModel::class.java)
                    .favoriteTopic(coterie.identifier, topic.id) {
                        // The Topic is changed in place, so every holder of this object sees the
                        // new state; a count of 4 becomes 5.
                        topic.favorited = true
                        topic.favoriteCount += 1
                        ToastUtils.show(
                            activity,
                            stringOf(
                                activity,
                                R.string.favorite_succeed
                            )
                        )
                        EventBus.getDefault().apply {
                            post(TopicOperationEvent(topic, TopicOperation.FAVORITE).apply {
                                // The coterie identifier is carried in text so subscribers can
                                // tell which coterie the topic belongs to.
                                this.text = coterie.identifier
                            })
                        }
                    }
            }
            stringOf(activity, R.string.unFavorite) -> {
                ViewModelProvider(activity as AppCompatActivity)
                    .get(TopicViewModel::class.java)
                    .unfavoriteTopic(coterie.identifier, topic.id) {
                        topic.favorited = false
                        // Mirrors the favorite branch; a count of 5 becomes 4.
                        topic.favoriteCount -= 1
                        ToastUtils.show(
                            activity,
                            stringOf(
                                activity, R.string
                                    .un_favorite_succeed
                            )
                        )
                        EventBus.getDefault().apply {
                            post(TopicOperationEvent(topic, TopicOperation.UN_FAVORITE).apply {
                                this.text = coterie.identifier
                            })
                        }
                    }
            }
            stringOf(activity, R.string.delete) -> {
                val fm = (activity as AppCompatActivity).supportFragmentManager
                AskDialog.newInstance().apply {
                    title(stringOf(R.string.confirm_delete))
                    content(stringOf(R.string.activity_delete_desc))
                    // Qualified so it resolves to this listener's activity rather than a member of
                    // the AskDialog receiver of apply.
                    positive(action = DeleteTopicAction(this@TopicMenuClickListener.activity, coterie, topic))
                }.show(fm, AskDialog::class.java.simpleName)
            }

            // Nothing more to do, since the dialog was already dismissed above.
            stringOf(activity, R.string.cancel) -> {
            }
        }
    }

}
