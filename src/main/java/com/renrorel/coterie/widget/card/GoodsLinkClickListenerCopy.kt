/*
 * When a goods link on a topic card is tapped, opens the first goods item's url with the item's
 * title.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.mall.model.GoodsList

internal class GoodsLinkClickListenerCopy(
  private val goodsList: GoodsList,
  private val holder: TopicCardHolder,
  private val topic: Topic
) : View.OnClickListener {
  override fun onClick(view: View) {
    val context = holder.itemView.context as AppBaseActivity
    val goods = goodsList.items[0]
    // If the item has no url, nothing happens.
    goods.url?.let { CourseNavigator.openLink(context, it, goods.title) }
  }
}
