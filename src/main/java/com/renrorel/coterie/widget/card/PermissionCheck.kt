/*
 * Handles the result of the permission lookup for a deeplinked subject. When authorized, it
 * fetches the activity named by the parsed subject, with JoinSpaceAndOpen as the success callback
 * and OpenNewHome as the failure path; both read this object's fields. Otherwise it opens the
 * space's home screen, shows a no-permission toast and runs the follow-up callback.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.utils.ParseSubject
import com.renrorel.coterie.utils.ToastUtils

internal class PermissionCheck(
    val handler: DeeplinkHandler,
    val parseSubject: ParseSubject,
    val afterDeeplinkGoDo: (() -> Unit)?,
    val space: Coterie
) : (GetPermissionByNameResponse) -> Unit {

    fun onPermissionChecked(it: GetPermissionByNameResponse) {
        if (it.is_authorized) {
            // The follow-up callback is not run here; the success and failure callbacks passed
            // below each run it.
            readPunchViewModel(handler)
                    .fetchActivityOrFail(
                            identifier = parseSubject.coterieId(),
                            activityId = parseSubject.activityId(),
                            extra = null,
                            callback = JoinSpaceAndOpen(this),
                            failed = OpenNewHome(this))
        } else {
            // The handler's context must be an Activity, or the cast throws ClassCastException.
            NewHomeActivity.start(handler.context as Activity, space, isFromDeepLink = true)
            ToastUtils
                    .show(R.string.dont_have_permission.resString())
            afterDeeplinkGoDo?.invoke()
        }
    }

    override fun invoke(it: GetPermissionByNameResponse) = onPermissionChecked(it)
}
