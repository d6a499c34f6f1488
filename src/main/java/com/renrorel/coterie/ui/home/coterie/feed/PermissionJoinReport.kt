/*
 * When invoked, pushes ApplySubmittedAlt into the activity's shared joinUiSubject, and every
 * current subscriber receives it.
 */
package com.renrorel.coterie.ui.home.coterie.feed

internal object PermissionJoinReport : () -> Unit {
  override fun invoke() {
    reportJoinEvent()
  }

  fun reportJoinEvent() {
    NewCoteriePreviewActivity
      .joinUiSubject
      .onNext(NewCoteriePreviewActivity.Companion.JoinUI.ApplySubmittedAlt)
  }
}
