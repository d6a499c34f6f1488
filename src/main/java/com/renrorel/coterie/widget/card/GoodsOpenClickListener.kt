/*
 * Opens the goods detail screen for the first item in the list when the card's goods area is
 * tapped, with the holder's item view context as the host activity.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.mall.model.GoodsList

internal class GoodsOpenClickListener(
  private val goodsList: GoodsList,
  private val holder: TopicCardHolder,
  private val topic: Topic
) : View.OnClickListener {
  override fun onClick(view: View) {
    CourseNavigator.openGoodsInfo(
      holder.itemView.context as AppBaseActivity,
      goodsList.items[0]
    )
  }
}
