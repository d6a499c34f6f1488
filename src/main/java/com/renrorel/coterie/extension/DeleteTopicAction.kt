/*
 * Deletes a topic through TopicViewModel, and in the callback it shows a toast and posts EventBus
 * events. Invoking the object just calls requestDelete.
 */
package com.renrorel.coterie.extension

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.viewmodel.TopicViewModel
import com.renrorel.coterie.ui.home.coterie.TopicEvent
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.utils.ToastUtils
import org.greenrobot.eventbus.EventBus

class DeleteTopicAction(private val context: Context,
                        private val coterie: Coterie,
                        private val topic: Topic
) : () -> Unit {

  override fun invoke() {
    requestDelete()
  }

  fun requestDelete() {
    // The context must be a ViewModelStoreOwner, or this cast throws ClassCastException; the view
    // model is scoped to that owner.
    ViewModelProvider(context as ViewModelStoreOwner)
        .get(TopicViewModel::class.java)
        .deleteTopic(coterie.identifier, topic.id) {
          ToastUtils.show(context, getStringRes(context, R.string.delete_topic_succeed))
          // Listeners receive a DELETE operation event for every topic whose callback runs.
          EventBus.getDefault()
              .post(TopicOperationEvent(topic, TopicOperation.DELETE))
          // Only topics flagged notice also post a TopicEvent carrying the coterie identifier.
          if (topic.notice) {
            EventBus.getDefault()
                .post(TopicEvent(coterie.identifier, topic))
          }
        }
  }
}
