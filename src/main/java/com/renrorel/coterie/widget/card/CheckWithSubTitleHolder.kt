/*
 * Binds a CheckWitSubTitle row: the title, an optional subtitle that also sets the row height, a
 * check icon, the enabled state and the title colour. A call to b(a()) is made only for an admin
 * of the coterie found under the injected identifier, or when the injected canEdit is true.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.model.UserRole
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_check_with_subtitle)
class CheckWithSubTitleHolder(itemView: View) : c_2<CheckWitSubTitle>(itemView) {
  private val context = itemView.context


  /**
   * Both fields are marked for injection under their keys. Without a value, they stay an empty
   * identifier and false.
   */
  @com.werb.library.inject.Inject("identifier")
  private var identifier: String = ""
  @com.werb.library.inject.Inject("canEdit")
  private var canEdit = false

  override fun a(data: CheckWitSubTitle, payloads: List<Any>) {
    a().tag = data
    val title: AppCompatTextView = a(ViewIds.title) as AppCompatTextView
    title.text = data.title
    val subTitle: AppCompatTextView = a(ViewIds.subTitle) as AppCompatTextView
    subTitle.text = data.subTitle ?: ""

    // A null or empty subtitle is hidden and the height is set to 50 dp; otherwise the height is
    // 71 dp, converted through dp2px.
    if (data.subTitle.isNullOrEmpty()) {
      subTitle.visibility = View.GONE
      val layoutParams = a().layoutParams
      layoutParams.height = dp2px(
        context,
        50f
      )
    } else {
      subTitle.visibility = View.VISIBLE
      val layoutParams = a().layoutParams
      layoutParams.height = dp2px(
        context,
        71f
      )
    }
    if (data.check) {
      val icon: AppCompatImageView = a(ViewIds.icon) as AppCompatImageView
      icon.visibility = View.VISIBLE
    } else {
      val icon: AppCompatImageView = a(ViewIds.icon) as AppCompatImageView
      // INVISIBLE keeps the icon's space, so unchecked rows line up with checked ones.
      icon.visibility = View.INVISIBLE
    }
    // The row is enabled only when enable is true and disable is false; enable true with disable
    // true gives a disabled row.
    a().isEnabled = data.enable && !data.disable
    if (data.disable) {

      val title: AppCompatTextView = a(ViewIds.title) as AppCompatTextView
      title.setTextColor(getColorRes(R.color.colorAssistText))
    } else {
      val title: AppCompatTextView = a(ViewIds.title) as AppCompatTextView
      title.setTextColor(getColorRes(R.color.colorTitleTextLevel1))
    }

    val coterie = CoterieStore.getCoterie(identifier)
    // A missing coterie or member yields a null role, which leaves canEdit to decide.
    val role = coterie?.me?.role
    if (role == UserRole.admin || canEdit) {
      b(a())
    }
  }


  private var views: HashMap<Int, View>? = null

  override fun a(id: Int): View? {
    if (views == null) {
      views = HashMap<Int, View>()
    }
    var v: View? = views!![id]
    if (v == null) {
      v = a()?.findViewById(id) ?: return null
      views!![id] = v
    }
    return v
  }
}
