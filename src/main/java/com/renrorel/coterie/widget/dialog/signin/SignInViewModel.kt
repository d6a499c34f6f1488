/*
 * signIn sends a request and applies the shared scheduler and result-handling transformers. Each
 * SignInModel it emits is set on the LiveData, and errors go to SignInErrorConsumer.
 */
package com.renrorel.coterie.widget.dialog.signin

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renrorel.coterie.model.SignInModel
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.CoterieRequests
import io.reactivex.functions.Consumer

class SignInViewModel : ViewModel() {
    val signInModel = MutableLiveData<SignInModel>()

    /**
     * Returns the Disposable from subscribe, which this view model does not keep.
     */
    fun signIn(identifier: String, memberId: String) = CoterieRequests.instance.signIn(identifier, memberId)
            .compose(RequestHelper.applySchedulers())
            .compose(RequestHelper.handleResult(identifier))
            .subscribe(Consumer {
                // Calls setValue, which LiveData only permits on the main thread.
                signInModel.value = it
            },
                    SignInErrorConsumer)
}
