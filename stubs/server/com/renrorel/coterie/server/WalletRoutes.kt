// Stand-in for the app's API server: the user's wallet (WalletService): balance, Alipay account,
// recharge items and orders, converting money into coins, withdrawing, and the bills. A user's
// "wallet" in the seed holds balance (money), bi (coins), bei, pending, alipayAccount, realName and
// its "bills" (model.po.Bill, with the words a user reads); the recharge items are the seed's config "recharge_items"
// (id, token, amount). Payments are not rebuilt: a recharge order stays unpaid.
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun walletRoutes(r: Router, state: () -> Store) {

    fun wallet(user: JsonObject) = user.obj("wallet") ?: JsonObject().also { user.add("wallet", it) }
    fun JsonObject.num(key: String) = get(key)?.asDouble ?: 0.0
    fun bills(w: JsonObject) = w.get("bills")?.asJsonArray ?: JsonArray().also { w.add("bills", it) }

    // The wallet keeps yuan and whole coins; the app counts them in hundredths (fen), as the
    // withdraw screen does (MoneyFormatter shows them as yuan).
    fun walletJson(w: JsonObject) = w.deepCopy().apply {
        remove("bills"); remove("orders")
        for (key in listOf("balance", "bi", "pending")) addProperty(key, w.num(key) * 100)
        // the earnings the wallet shows (bei) are the balance, of which "available" and "pending" are the parts
        addProperty("bei", w.num("balance") * 100)
        addProperty("available", (w.num("balance") - w.num("pending")) * 100)
        // one withdrawal at a time: the next once the last is paid out (the app asks for the
        // phone and the Alipay account itself)
        addProperty("withdrawable", w.num("pending") <= 0)
    }

    // A bill's totals are whole hundredths as the app reads them (Bill.total.toInt()), as the wallet
    // is sent: 12.50 is "1250".
    fun amount(d: Double) = Math.round(d * 100).toString()

    fun addBill(s: Store, w: JsonObject, type: String, account: String, total: Double, extra: JsonObject.() -> Unit = {}) =
        JsonObject().apply {
            addProperty("number", s.newId("b"))
            addProperty("business_type", type)
            addProperty("account_type", account)
            addProperty("total", amount(total))
            addProperty("updated_at", s.now())
            extra()
            bills(w).add(this)
        }

    r.get("v2/user/wallet") { call -> walletJson(wallet(state().requireUser(call))) }

    // Binding takes the code sent to the user's phone (reason bind_alipay / unbind_alipay).
    for ((path, bind) in listOf("v2/alipay/account/bind" to true, "v2/alipay/account/unbind" to false)) {
        r.post(path) { call ->
            val s = state()
            val user = s.requireUser(call)
            val key = "${user.string("country_code") ?: "86"}:${user.string("phone_number")}"
            if (call.str("verifyCode") == null || s.codes[key] != call.str("verifyCode")) {
                throw ApiError(422, "invalid_verification_code", "Wrong verification code")
            }
            val w = wallet(user)
            if (bind) {
                w.addProperty("alipayAccount", call.str("alipayAccount"))
                w.addProperty("realName", call.str("realName"))
            } else {
                w.remove("alipayAccount"); w.remove("realName")
            }
            null
        }
    }

    r.get("v2/recharge/recharge_items") { JsonObject().apply { add("items", state().config.get("recharge_items") ?: JsonArray()) } }

    fun item(s: Store, id: Double?) = s.config.list("recharge_items").firstOrNull { it.num("id") == id }
        ?: throw ApiError(404, "recharge_item_not_found", "No such recharge item")

    // An order for a recharge item, or for a custom amount of coins ("token", a hundredth of a yuan
    // each); the payment stand-in leaves it unpaid.
    r.post("v2/recharge/alipay") { call ->
        val s = state()
        val w = wallet(s.requireUser(call))
        val custom = call.body.get("token")?.takeIf { !it.isJsonNull && call.body.get("recharge_id")?.isJsonNull != false }?.asDouble
        val it = custom?.let { JsonObject().apply { addProperty("token", it); addProperty("amount", it / 100) } }
            ?: item(s, call.body.get("recharge_id")?.asDouble)
        val orders = w.get("orders")?.asJsonArray ?: JsonArray().also { a -> w.add("orders", a) }
        JsonObject().apply {
            addProperty("order_no", s.newId("o"))
            addProperty("amount", it.num("amount"))
            addProperty("token", it.num("token"))
            addProperty("status", "unpaid")
            orders.add(this)
        }
    }

    r.get("v2/recharge/order/query") { call ->
        val w = wallet(state().requireUser(call))
        w.get("orders")?.asJsonArray?.map { it.asJsonObject }?.firstOrNull { it.string("order_no") == call.query("order_no") }
            ?: throw ApiError(404, "order_not_found", "No such order")
    }

    // Money of the balance buys the coins of a recharge item.
    r.post("v2/user/wallet/convert") { call ->
        val s = state()
        val w = wallet(s.requireUser(call))
        val it = item(s, call.body.get("recharge_id")?.asDouble)
        if (w.num("balance") - w.num("pending") < it.num("amount")) throw ApiError(422, "insufficient_balance", "Not enough money")
        w.addProperty("balance", w.num("balance") - it.num("amount"))
        w.addProperty("bi", w.num("bi") + it.num("token"))
        // the other account's word follows its amount on the bill's row (BillHolder): "300.00 Coins"
        addBill(s, w, "Exchange for coins", "Balance", -it.num("amount")) {
            addProperty("other_account_type", " Coins"); addProperty("other_total", amount(it.num("token")))
        }
        walletJson(w)
    }

    // A withdrawal to the bound Alipay account; it is on its way (pending) until paid out.
    r.get("v2/alipay_payments/withdraw") { call ->
        val s = state()
        val w = wallet(s.requireUser(call))
        // the app sends cents (WithdrawActivity shows the typed amount / 100 as yuan); the wallet keeps yuan
        val amount = call.int("amount", 0) / 100.0
        if (w.string("alipayAccount") == null) throw ApiError(422, "alipay_not_bound", "Bind an Alipay account first")
        if (amount <= 0 || amount > w.num("balance") - w.num("pending")) throw ApiError(422, "insufficient_balance", "Not enough money")
        w.addProperty("pending", w.num("pending") + amount)
        val bill = addBill(s, w, "Withdrawal", "Balance", -amount) { addProperty("withdraw_status", "Pending") }
        JsonObject().apply {
            addProperty("order_no", bill.string("number"))
            addProperty("amount", amount)
            addProperty("paid_at", s.now())
            addProperty("remark", w.string("alipayAccount"))
        }
    }

    r.get("v2/wallet/fund_flows/list") { call ->
        val w = wallet(state().requireUser(call))
        page("bills", bills(w).reversed(), call.int("page", 1), call.int("per_page", 20))
    }

    r.get("v2/wallet/fund_flows/detail") { call ->
        val w = wallet(state().requireUser(call))
        bills(w).map { it.asJsonObject }.firstOrNull { it.string("number") == call.query("number") }
            ?: throw ApiError(404, "bill_not_found", "No such bill")
    }
}
