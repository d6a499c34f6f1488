/*
 * Opens the punch ranking screen for a topic's activity once the user is logged in, the space is
 * not blocked and the membership exists and has not expired. Each failed gate shows a toast or
 * returns. On success the activity is fetched through the holder's punch view model, and the
 * ranking screen launches from the callback with that result.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.home.coterie.punch.PunchRankActivity
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.extension.stringOf as getStringRes

internal class PunchRankClickListener(
  private val holder: TopicCardHolder,
  private val topic: Topic
) : View.OnClickListener {

  override fun onClick(view: View?) {
    val context = holder.getContextOf() as AppCompatActivity
    if (LogUtils.checkLoginFailed(context)) {
      return
    }
    // A null space is treated as unblocked.
    if (topic.space?.blocked != true) {
      if (holder.getDetailResponseOf()?.me == null) {
        ToastUtils.show(R.string.enter_space_operation_new.getStringRes())
      } else {
        if (holder.getDetailResponseOf()?.me?.expired == true) {
          ToastUtils.show(
            MyApp.instance,
            MyApp.instance.getStringRes(R.string.not_pay_watch_limit)
          )
        } else {
          // A missing activity id returns with no toast.
          val activityId = topic.activity?.id ?: return
          holder.punchViewModel.fetchActivity(
            holder.spaceIdentifier,
            activityId
          ) {
            PunchRankActivity.launch(holder.itemView.context as Activity, holder.spaceIdentifier, it)
          }

        }
      }
    } else {
      ToastUtils.show(
        MyApp.instance,
        MyApp.instance.getStringRes(R.string.try_after_unblocked)
      )
    }
  }
}
