/*
 * Sends a report through the topic or space view model and shows a success toast when an activity
 * is present. The object's report holds all the logic; the other functions pass their arguments to
 * it unchanged, so the third argument always acts as the content id and the fourth as the space
 * identifier.
 */
package com.renrorel.coterie.widget.dialog

import android.app.Activity
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.network.viewmodel.CoterieViewModel
import com.renrorel.coterie.network.viewmodel.TopicViewModel
import com.renrorel.coterie.utils.ToastUtils

/**
 * Sends a report picked from the report menu. [flag] is the reason (report_1..report_6 give
 * 10..60); a content id reports that topic, else a space identifier reports the space.
 */
object ReportDialogHelper {

    fun report(activity: Activity?, flag: Int, contentId: String?, spaceIdentifier: String?) {
        // With a null activity, nothing is shown; the ?: Unit makes the lambda return Unit either
        // way.
        val done = { activity?.let { ToastUtils.show(stringOf(it, R.string.report_succeed)) } ?: Unit }
        when {
            // A content id wins: with both ids given, only the topic is reported. With both null,
            // nothing is sent and no toast appears.
            contentId != null -> TopicViewModel().reportTopic(contentId, flag, done)
            spaceIdentifier != null -> CoterieViewModel().reportCoterie(spaceIdentifier, flag, done)
        }
    }

    /**
     * spaceType becomes the flag and reportedUserId the content id, so a non-null user id reports
     * a topic.
     */
    fun showReport(activity: Activity?, spaceType: Int, reportedUserId: String?, spaceIdentifier: String?) =
        report(activity, spaceType, reportedUserId, spaceIdentifier)

    fun showReportDialog(activity: Activity?, flag: Int, contentId: String?, contentType: String?) =
        report(activity, flag, contentId, contentType)
}

fun report(activity: Activity?, flag: Int, contentId: String?, spaceIdentifier: String?) =
    ReportDialogHelper.report(activity, flag, contentId, spaceIdentifier)

fun showReportDialog(activity: Activity?, flag: Int, contentId: String?, contentType: String?) =
    ReportDialogHelper.report(activity, flag, contentId, contentType)
