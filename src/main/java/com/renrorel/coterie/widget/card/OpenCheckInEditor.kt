/*
 * Callback that, given a fetched space activity, launches the punch editor for the outer topic.
 * The coterie is looked up in CoterieStore by the consumer's coterie id, and the activity id is
 * the one given at construction.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.ui.editor.NewEditorActivity
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.utils.RequestCodes

internal class OpenCheckInEditor(
    private val activityId: String,
    private val outer: OpenTopicEditor
) : (SpaceActivity) -> Unit {

    fun openCheckInEditor(SpaceActivity: SpaceActivity) {
        val context = outer.consumer.handler.context
        // A coterie missing from the store yields null, which is passed to the editor as is.
        val coterie = CoterieStore.getCoterie(outer.consumer.coterieId)?.space
        // A topic without check_in_subject_id sends an empty subject id, and the result comes back
        // under RequestCodes.code54.
        NewEditorActivity.launchEditor(
            context,
            "PUNCH_EDITOR",
            coterie,
            holder = outer.topic.id,
            activity = SpaceActivity,
            model = TypeEditorExtModel(
                activityId = activityId,
                subjectID = outer.topic.check_in_subject_id ?: "",
                punchCardType = outer.topic.topicCardType()
            ),
            requestCode = RequestCodes.code54
        )
    }

    override fun invoke(SpaceActivity: SpaceActivity) = openCheckInEditor(SpaceActivity)
}
