/*
 * Fetches bill data through WalletApi, passing each API stream through RequestHelper.compat and
 * then RequestHelper.applyToast(). The list call is paged, and the detail call takes a bill id.
 */
package com.renrorel.coterie.network.repository

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.request.MyBillListResponse
import com.renrorel.coterie.model.po.Bill
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.api.WalletApi
import io.reactivex.Observable as r
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class WalletRepository : KodeinAware {
    override val kodein by closestKodein(MyApp.instance)
    private val walletApi: WalletApi by instance()

    /**
     * The page is sent as text with a fixed page size of 20, so page = 3 requests ("3", "20").
     */
    fun fetchBillList(page: Int): r<MyBillListResponse> {
        // r.a composes the shared response transformer onto the request
        return RequestHelper
                .compat(walletApi.getBillList(page.toString(), "20"))
                .compose(RequestHelper.applyToast())
    }

    fun fetchBill(id: String): r<Bill> {
        return RequestHelper
                .compat(walletApi.getBillDetail(id))
                .compose(RequestHelper.applyToast())
    }
}
