/*
 * Handles a pick in the report menu: it closes the list dialog, matches the picked title against
 * six report strings and the cancel string, and opens a report for the content with the code tied
 * to that entry.
 */
package com.renrorel.coterie.widget.dialog

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.model.Menu

class ReportMenuClickListener(private val adapter: com.werb.library.MoreAdapter,
                              private val activity: AppCompatActivity,
                              private val contentId: String,
                              private val contentType: String?,
                              private val dialog: ListDialog) : com.werb.library.action.MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        // The item at this position must be a Menu; any other type makes the cast throw before the
        // dialog is dismissed.
        val menu = adapter.a(position) as Menu
        // The dialog is dismissed before matching, so every pick closes it, even a title that
        // matches no entry.
        dialog.dismiss()
        // Titles are compared with strings resolved from the app instance at click time. For
        // example, a title equal to report_3 sends code 30, and a title that matches nothing does
        // nothing further.
        when (menu.title) {
            getString(MyApp.instance, R.string.report_1) -> {
                ReportDialogHelper.report(activity, 10, contentId, contentType)
            }
            getString(MyApp.instance, R.string.report_2) -> {
                ReportDialogHelper.report(activity, 20, contentId, contentType)
            }
            getString(MyApp.instance, R.string.report_3) -> {
                ReportDialogHelper.report(activity, 30, contentId, contentType)
            }
            getString(MyApp.instance, R.string.report_4) -> {
                ReportDialogHelper.report(activity, 40, contentId, contentType)
            }
            getString(MyApp.instance, R.string.report_5) -> {
                ReportDialogHelper.report(activity, 50, contentId, contentType)
            }
            getString(MyApp.instance, R.string.report_6) -> {
                ReportDialogHelper.report(activity, 60, contentId, contentType)
            }
            getString(MyApp.instance, R.string.cancel) -> {
                // Cancel only closes the dialog
            }
        }
    }
}
