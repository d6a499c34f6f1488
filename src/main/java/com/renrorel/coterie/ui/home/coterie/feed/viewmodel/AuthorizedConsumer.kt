/*
 * Turns a permission answer from an RxJava stream into UI action: an authorized answer, or any
 * answer when authorizeOnly is set, goes to the callback; otherwise a no-permission dialog is
 * shown.
 */
package com.renrorel.coterie.ui.home.coterie.feed.viewmodel

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.request.GetPermissionByNameResponse

import io.reactivex.functions.Consumer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AuthorizedConsumer(
    private val viewModel: PermissionViewModel,
    private val authorizeOnly: Boolean,
    private val authorized: (GetPermissionByNameResponse) -> Unit
) : Consumer<GetPermissionByNameResponse> {

    override fun accept(response: GetPermissionByNameResponse) {
        // Runs on Dispatchers.Main in the view model's scope, so the callback and dialog touch the
        // UI thread and stop once the model is cleared.
        viewModel.viewModelScope.launch(Dispatchers.Main) {
            if (!response.is_authorized) {
                if (!authorizeOnly) {
                    (MyApp.instance.topActivity.get() as? FragmentActivity)?.let {
                        response.showNoPermissionDialog(it.supportFragmentManager)
                    }
                } else {
                    authorized(response)
                }
            } else {
                authorized(response)
            }
        }
    }
}
