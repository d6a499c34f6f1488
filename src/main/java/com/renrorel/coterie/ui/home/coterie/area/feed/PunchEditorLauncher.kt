/*
 * Authorization-success callback that opens the punch editor for one SpaceActivity in a given
 * coterie. The permission response value itself is never read. The editor receives the punch both
 * as the activity argument and inside a TypeEditorExtModel, which carries the punch's id, its
 * time-travel date and its subject id.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import android.app.Activity
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.ui.editor.NewEditorActivity
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.utils.RequestCodes

class PunchEditorLauncher(
    private val coterie: Coterie,
    private val activity: Activity,
    private val punch: SpaceActivity
) : Function1<GetPermissionByNameResponse, Unit> {
    override fun invoke(resp: GetPermissionByNameResponse) {
        activity.run {
            // The subject id falls back to an empty string when the punch has no subject, and
            // punchCardType is always "0" from this path.
            NewEditorActivity.launchEditor(
                this, "PUNCH_EDITOR", this@PunchEditorLauncher.coterie,
                activity = punch, model = TypeEditorExtModel(
                    activityId = punch.id,
                    timeTravel = punch.timeTravelDate(),
                    punchCardSubjectId = punch.subject?.id ?: "",
                    punchCardType = "0"
                ),
                requestCode = RequestCodes.punchEditor
            )
        }
    }
}
