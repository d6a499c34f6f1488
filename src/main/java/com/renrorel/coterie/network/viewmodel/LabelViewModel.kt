/*
 * Runs label requests for the UI through LabelRepository. Each method subscribes with a success
 * consumer that forwards the value to the caller's callback and an error consumer that drops
 * failures, so callbacks fire only on success. Each Disposable is then registered with
 * RequestHelper together with this view model. Threading comes from the repository streams, not
 * from this class.
 */
package com.renrorel.coterie.network.viewmodel

import com.renrorel.coterie.api.response.LabelResponse
import com.renrorel.coterie.api.response.RoleMemberResponse
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.repository.LabelRepository
import com.renrorel.coterie.ui.login.UserInfo

class LabelViewModel : BaseViewModel2() {
    /**
     * Each view model owns its own repository instance.
     */
    private val repository = LabelRepository()
    
    fun createLabel(identifier: String, name: String, description: String? = null, response: (Label) -> Unit) {
        // When description is omitted, null is passed to the repository unchanged.
        val model = repository.createLabel(identifier, name, description)
                .subscribe(LabelSuccessConsumer(response), LabelErrorConsumer())
        
        // Registering the subscription with RequestHelper keeps it linked to this view model
        // rather than returning it to the caller.
        RequestHelper.addDisposable(model, this)
    }
    
    fun updateLabels(identifier: String, id: String, labelIds: ArrayList<String>, response: () -> Unit) {
        // The callback gets no data, because UpdateLabelsSuccessConsumer discards the
        // BaseResponse.
        val model = repository.assignLabelsToTopic(identifier, id, labelIds)
                .subscribe(UpdateLabelsSuccessConsumer(response), UpdateLabelsErrorConsumer())
        
        RequestHelper.addDisposable(model, this)
    }
    
    fun getTopLabel(identifier: String, integer: Int? = null, name: String? = null, succeed: (LabelResponse) -> Unit) {
        // integer and name are both optional and reach the repository as null when they are not
        // given.
        val model = repository.fetchLabels(identifier, integer, name)
                .subscribe(TopLabelSuccessConsumer(succeed), TopLabelErrorConsumer())
        RequestHelper.addDisposable(model, this)
    }
    
    fun getTopLabelMembers(identifier: String, labelId: String, succeed: (RoleMemberResponse) -> Unit) {
        val model = repository.fetchLabelMembers(identifier, labelId)
                .subscribe(TopLabelMemberSuccessConsumer(succeed), TopLabelMemberErrorConsumer())
        RequestHelper.addDisposable(model, this)
    }
    
    fun updateTopLabelRole(identifier: String, labelId: String, name: String, list: List<UserInfo>?, succeed: () -> Unit) {
        // list may be null and is forwarded as is. The success callback receives nothing from the
        // BaseResponse.
        val model = repository.updateLabelMembers(identifier, labelId, name, list)
            .subscribe(TopLabelRoleSuccessConsumer(succeed), TopLabelRoleErrorConsumer())
        RequestHelper.addDisposable(model, this)
    }
}
