/*
 * Callback that runs with a fetched space activity. It asks the punch view model for the subject
 * named by the permission's parsed subject. On success it attaches the subject to the activity and
 * opens the daily subject screen. Both success and failure end by running the permission's
 * follow-up callback.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity

internal class JoinSpaceAndOpen(private val permission: PermissionCheck) :
    (SpaceActivity) -> Unit {

    fun joinSpaceAndOpen(spaceActivity: SpaceActivity) {
        // Passed to fetchSubjectDetail as onFailed; all it does is run the follow-up callback.
        class InvokeAfterJoin : () -> Unit {
            fun invokeAfterJoin() {
                permission.afterDeeplinkGoDo?.invoke()
            }

            override fun invoke() = invokeAfterJoin()
        }

        class OpenDailySubject(private val spaceActivity: SpaceActivity) :
            (Subject) -> Unit {
            fun openDailySubject(subject: Subject) {
                // The subject is set on the activity before start, so the screen is given the
                // activity with its subject attached.
                spaceActivity.subject = subject
                DailySubjectActivity.start(
                    permission.handler.context as Activity,
                    permission.parseSubject.coterieId(),
                    spaceActivity
                )
                // Runs after the daily subject screen has been started.
                permission.afterDeeplinkGoDo?.invoke()
            }

            override fun invoke(subject: Subject) =
                openDailySubject(subject)
        }

        // The coterie, subject and activity ids all come from the same parsed subject held by the
        // permission.
        readPunchViewModel(permission.handler)
            .fetchSubjectDetail(
                identifier = permission.parseSubject.coterieId(),
                subjectId = permission.parseSubject.subjectId(),
                activityId = permission.parseSubject.activityId(),
                onFailed = InvokeAfterJoin(),
                callback = OpenDailySubject(spaceActivity)
            )
    }

    override fun invoke(spaceActivity: SpaceActivity) = joinSpaceAndOpen(spaceActivity)
}
