/*
 * Runs the leave flow for a coterie when invoked. It calls the fragment's leaveSpaceOf with the
 * callback's identifier and, in the block passed to it, shows an AskDialog titled with the
 * return-money string. Confirming dispatches CoterieExit, shows a success toast and later posts
 * the space to EventBus.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.CoterieAction
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.MemberCheckResponse
import com.renrorel.coterie.ui.home.coterie.setting.CoterieHolder
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class LeaveSpaceAction(
    private val callback: MemberCheckCallback,
    private val response: MemberCheckResponse
) : () -> Unit {
    override fun invoke() {
        leaveSpace()
    }

    private fun leaveSpace() {
        callback.listener.fragment.leaveSpaceOf(callback.identifier) {
            val fragmentManager = callback.listener.fragment.childFragmentManager
            AskDialog.newInstance().apply {
                title = com.renrorel.coterie.extension.getString(R.string.return_money)
                negative()
                positive {
                    // Confirming does nothing if the fragment has no coterie detail or space at
                    // that moment.
                    callback.listener.fragment.coterieDetailOf?.space?.let { space ->
                        CoterieStore.dispatch(CoterieAction.CoterieExit(callback.identifier))
                        ToastUtils.show(com.renrorel.coterie.extension.getString(R.string.operation_succeed))
                        callback.listener.fragment.lifecycleScope.launch {
                            // The post waits 100 ms after the exit dispatch. The coroutine belongs
                            // to the fragment's lifecycleScope, so it is cancelled without posting
                            // if that lifecycle ends first.
                            delay(100L)
                            EventBus.getDefault().post(CoterieHolder(space))
                        }
                    }
                }
            }.show(
                fragmentManager,
                AskDialog::class.java.simpleName
            )
        }
    }
}
