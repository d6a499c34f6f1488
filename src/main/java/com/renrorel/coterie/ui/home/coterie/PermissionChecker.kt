/*
 * Requests a permission check from CoterieRequests for an identifier, an optional partition and a
 * set of permission names, and hands the response to a callback. The request passes through
 * schedulers() and then handleErrors(identifier) before it is subscribed. A success goes to
 * PermissionConsumer, which forwards it to the callback. Any error reaches IgnoreErrorConsumer and
 * is dropped.
 */
package com.renrorel.coterie.ui.home.coterie

import com.renrorel.coterie.api.response.PermissionResponse
import com.renrorel.coterie.network.handleErrors
import com.renrorel.coterie.network.req.CoterieRequests
import com.renrorel.coterie.network.schedulers
import io.reactivex.functions.Consumer

class PermissionChecker {
    /**
     * Returns the Disposable from subscribe. The result callback runs only on success and never on
     * error.
     */
    fun requestPermissions(identifier: String, partitionId: String?, permissions: Array<String>, result: (PermissionResponse) -> Unit) =
        CoterieRequests
            .checkPermissions(identifier, partitionId, permissions)
            .compose(schedulers())
            .compose(handleErrors(identifier))
            .subscribe(PermissionConsumer(identifier, partitionId, permissions, result), IgnoreErrorConsumer)

    private class PermissionConsumer(private val identifier: String, private val partitionId: String?, private val permissions: Array<String>, private val result: (PermissionResponse) -> Unit) : Consumer<PermissionResponse> {
        override fun accept(o: PermissionResponse) {
            handleResponse(o)
        }

        private fun handleResponse(response: PermissionResponse) {
            result(response)
        }
    }


    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(t: Throwable) {
            //ignore
        }
    }


}
