/*
 * Callback that ignores its Boolean argument. When the upload adapter holds a setting-guide item,
 * it passes that item's position to the adapter's b and marks the space's guide as confirmed.
 * Unless the clicked view is the close button, it then opens the coterie info settings for this
 * coterie.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.hasSettingGuide
import com.renrorel.coterie.ui.home.coterie.setting.CoterieInfoSettingActivity

class GuideResultHandler(private val fragment: CoterieFragment, private val view: View) : (Boolean) -> Unit {
  override fun invoke(result: Boolean) {
    handleGuideResult(result)
  }

  fun handleGuideResult(result: Boolean) {
    val position = fragment.uploadAdapter().hasSettingGuide()
    // A position of -1 means no guide item was found, so nothing is passed on or marked.
    if (position != -1) {
      fragment.uploadAdapter().b(position)
      // Nothing is marked when the detail response or its space is null.
      fragment.detailResponse()?.space?.guide_confirmed = true
    }
    if (view.id != R.id.setting_guide_close) {
      val context = fragment.requireActivity()
      CoterieInfoSettingActivity.start(context, fragment.coterieId())
    }
  }
}
