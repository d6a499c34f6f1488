/*
 * Handles a tap on the activity-topic menu by dismissing the ListDialog and branching on the
 * tapped Menu's text, compared against the same localized strings that built the entries.
 * Favorite, unfavorite and delete each call TopicViewModel on the hosting AppCompatActivity. Their
 * success callbacks change the shared Topic object in place, show a toast and post a
 * TopicOperationEvent on EventBus. Delete first asks for confirmation through an AskDialog.
 */
package com.renrorel.coterie.extension

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getAppStr
import com.renrorel.coterie.extension.stringOf as getStr
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.viewmodel.TopicViewModel
import com.renrorel.coterie.ui.home.coterie.TopicEvent
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.library.action.MoreClickListener
import org.greenrobot.eventbus.EventBus

/**
 * dialogRef is a lambda rather than a ListDialog because the listener is built before the dialog
 * it dismisses, so the lambda can return null.
 */
class TopicMenuListener(
    private val dialogRef: () -> ListDialog?,
    private val context: Activity,
    private val coterie: Coterie,
    private val topic: Topic
) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {

        // Dismissing first closes the menu before any confirmation dialog or network call starts.
        dialogRef()?.dismiss()

        val item = view.tag as Menu

        // Matching uses only the displayed text, so if two menu strings had equal text, both would
        // land in the first matching branch.
        when (item.text) {
            context.getStr(R.string.favorite) -> {
                // Only favoriting requires a member record. Without one, the access attempt is
                // logged and no request is sent.
                if (CoterieStore.getCoterie(coterie.identifier)?.me == null) {
                    LogUtils.logCoterieAccess(context, coterie.identifier)
                    return
                }

                ViewModelProvider(context as AppCompatActivity)
                    .get(TopicViewModel::class.java)
                    .favoriteTopic(identifier = coterie.identifier, topicId = topic.id) {
                        topic.favorited = true
                        // For example, a topic with favoriteCount 4 shows 5 after success. The
                        // change is made locally on the shared object rather than read back from
                        // the server.
                        topic.favoriteCount++
                        ToastUtils.show(context, context.getStr(R.string.favorite_succeed))
                        EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.FAVORITE).apply {
                            text = coterie.identifier
                        })
                    }
            }
            context.getStr(R.string.unFavorite) -> {

                ViewModelProvider(context as AppCompatActivity)
                    .get(TopicViewModel::class.java)
                    .unfavoriteTopic(identifier = coterie.identifier, topicId = topic.id) {
                        topic.favorited = false
                        topic.favoriteCount--
                        ToastUtils.show(context, context.getStr(R.string.un_favorite_succeed))
                        EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.UN_FAVORITE).apply {
                            text = coterie.identifier
                        })

                    }
            }

            context.getStr(R.string.delete) -> {

                val fragmentManager =
                    (context as AppCompatActivity).supportFragmentManager
                val dialog = AskDialog.newInstance()
                dialog.title(getAppStr(R.string.confirm_delete))
                dialog.content(getAppStr(R.string.activity_delete_desc))
                dialog.positive(action = {
                    ViewModelProvider(context).get(TopicViewModel::class.java).deleteTopic(
                        coterie.identifier,
                        topic.id
                    ) {
                        ToastUtils.show(
                            context,
                            context.getStr(R.string.delete_topic_succeed)
                        )
                        // Unlike the favorite events, this one is posted without setting text to
                        // the coterie identifier.
                        EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.DELETE))

                        // Notice topics also post a TopicEvent that carries the coterie
                        // identifier.
                        if (topic.notice) {
                            EventBus.getDefault().post(
                                TopicEvent(coterie.identifier, topic)
                            )
                        }

                    }
                })

                // Nothing is deleted until the positive action runs. The delete request and its
                // events happen only in its callback.
                dialog.show(fragmentManager, AskDialog::class.java.simpleName)
            }
            context.getStr(R.string.cancel) -> {
                //do nothing
            }
        }
    }
}
