/*
 * Turns a label-list response into the labels the current user may pick. It first settles the
 * user's role from the detail response, then filters the labels and publishes them to labelsLive.
 */
package com.renrorel.coterie.ui.editor.info

import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.api.response.LabelResponse
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.utils.LabelPermissions
import com.renrorel.coterie.AreaCache
import io.reactivex.functions.Consumer

internal class LabelsConsumer(private val response: CoterieDetailResponse,
                     private val identifier: String,
                     private val presenter: TopicEditorPresenter,
                     private val partitionId: String?) :
        Consumer<LabelResponse> {
    override fun accept(value: LabelResponse) {

        // Copies the role from the coterie already shown in coterieLive onto the response's user,
        // when both exist.
        val me = response.me?.also { user ->
            presenter.coterieLive?.value?.me?.let { user.role = it.role }
        }

        // A member listed among the cached partition's admin ids is promoted; for example, role
        // member, id "u1" and admin ids ["u1"] give partition_admin. A null partitionId looks up
        // the key "".
        if (me != null && me.role == UserRole.member) {
            val partition = AreaCache.getArea(partitionId ?: "")

            if (partition?.partition_admin_ids?.contains(me.id ?: "") == true) {
                me.role = UserRole.partition_admin
            }
        }

        // Only labels that pass LabelPermissions.check for the adjusted user and whose type_name
        // is normal are kept.
        presenter.labelsLive?.value = value.labels.filter { label ->
            LabelPermissions.check(label, me) && label?.type_name == LabelType.normal.name
        }.toMutableList()
    }
}
