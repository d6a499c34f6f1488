/*
 * Loads the paged bill list and single bills from WalletRepository and hands the results to caller
 * lambdas through small RxJava consumer classes. Each subscription is registered with
 * RequestHelper against this view model. The list request also runs a completion callback through
 * CompleteAction once the stream ends.
 */
package com.renrorel.coterie.network.viewmodel

import com.renrorel.coterie.api.request.MyBillListResponse
import com.renrorel.coterie.model.po.Bill
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.repository.WalletRepository
import io.reactivex.functions.Consumer

class BillViewModel : BaseViewModel2() {

    private val repository = WalletRepository()

    fun loadBillList(page: Int, success: (MyBillListResponse) -> Unit, complete: () -> Unit) {
        // doFinally makes complete run after success, error or disposal, so callers can end a
        // loading state whatever the outcome.
        val task = repository.fetchBillList(page)
                .doFinally(CompleteAction(complete))
                .subscribe(BillListConsumer(success), BillListErrorConsumer)
        RequestHelper.addDisposable(task, this)
    }

    /**
     * Unlike loadBillList, no completion callback is attached here; success runs only when
     * fetchBill emits a Bill.
     */
    fun loadBillDetail(id: String, success: (Bill) -> Unit) {
        val task = repository.fetchBill(id)
                .subscribe(BillDetailConsumer(success), BillDetailErrorConsumer)
        RequestHelper.addDisposable(task, this)
    }

    class BillListConsumer(private val success: (MyBillListResponse) -> Unit) : Consumer<MyBillListResponse> {
        override fun accept(t: MyBillListResponse) {
            onBillList(t)
        }

        private fun onBillList(response: MyBillListResponse) {
            success.invoke(response)
        }
    }

    object BillListErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            onBillListError(t)
        }

        private fun onBillListError(t: Throwable) {
        }
    }

    class BillDetailConsumer(private val success: (Bill) -> Unit) : Consumer<Bill> {
        override fun accept(t: Bill) {
            onBillDetail(t)
        }

        private fun onBillDetail(bill: Bill) {
            success.invoke(bill)
        }
    }

    object BillDetailErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            onBillDetailError(t)
        }

        private fun onBillDetailError(t: Throwable) {
        }
    }

}
