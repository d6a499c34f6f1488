/*
 * Routes the reason typed for a question join. For a pay space it stores the reason, clears the
 * pay-required flag and opens the pay dialog; otherwise it sends the join request straight away.
 */
package com.renrorel.coterie.ui.home.coterie.feed

internal class QuestionJoinReasonHandler(
  private val originalReason: String,
  private val activity: NewCoteriePreviewActivity,
  private val isPaySpace: Boolean,
) : (String) -> Unit {
  override fun invoke(reason: String) {
    onReason(reason)
  }

  fun onReason(reason: String) {
    // Stored before the branch, so both paths see the latest reason.
    NewCoteriePreviewActivity.setQuestionReason(activity, reason)
    if (isPaySpace) {
      NewCoteriePreviewActivity.setPayRequired(activity, false)
      NewCoteriePreviewActivity.setJoinReason(activity, reason)
      NewCoteriePreviewActivity.showPayDialog(activity)
    } else {
      NewCoteriePreviewActivity.requestQuestionJoin(activity, reason)
    }
  }
}
