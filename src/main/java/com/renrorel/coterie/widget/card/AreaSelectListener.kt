/*
 * Handles a tap on an area in the area picker of a topic card: an expired membership gets a
 * renewal toast, a member of the space viewing a non-preview topic goes through a view-partition
 * permission check before the area feed opens, and anyone else is sent to the login flow. The
 * holder supplies the context, the space id and the cached detail response used for these checks.
 */
package com.renrorel.coterie.widget.card

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.home.coterie.label.AreaPickerCallback
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.ContentSerializable
import com.renrorel.coterie.extension.stringOf as getStringRes

class AreaSelectListener internal constructor(
  private val holder: TopicCardHolder,
  private val serializable: ContentSerializable,
  private val topic: Topic
) : AreaPickerCallback {

  override fun onAreaClick(area: Partition) {
    // Expiry is checked first, so an expired member never reaches the permission request or the
    // login branch.
    if (holder.getDetailResponseOf()?.me?.expired == true) {
      ToastUtils.show(
        holder.getContextOf(),
        holder.getContextOf().getStringRes(R.string.try_after_renew_pay)
      )
      return
    }
    if (!topic.preview && CoterieStore.getCoterie(holder.spaceIdentifier)?.me != null) {
      val activity = holder.getContextOf() as? FragmentActivity ?: return
      // The view model is scoped to the host activity, so repeated taps reuse one instance instead
      // of creating a new one.
      val mPermissionVM = ViewModelProviders.of(
        activity,
        PermissionViewModel.PermissionViewModelFactory()
      ).get(PermissionViewModel::class.java)
      mPermissionVM.requestAuthorization(
        holder.spaceIdentifier,
        area.id,
        Permissions.view_partition.name
      ) {
        AreaFeedActivity.start(activity, holder.spaceIdentifier, area)
      }
    } else {
      val context = holder.getContextOf() as AppCompatActivity
      if (LogUtils.checkLoginFailed(context)) {
        return
      }
      LogUtils.requireLogin(holder.getContextOf(), holder.spaceIdentifier)
    }
  }
}
