/*
 * Holds one wallet bill as its JSON fields. Amounts stay strings, and total defaults to "0";
 * refunded_at may be null, while updated_at defaults to 0.
 */
package com.renrorel.coterie.model.po

import java.io.Serializable

/** A wallet bill; amounts are text, times in seconds. */
class Bill : Serializable {
    var number: String = ""
    var business_type: String? = null
    var account_type: String? = null
    var total: String = "0"
    var other_account_type: String? = null
    val other_total: String? = null
    var refunded_status: String? = null
    /**
     * Compared against the RefundStatus names.
     */
    var refund_status: String? = null
    var refunded_at: Long? = null
    var remarks: String? = null
    var withdraw_number: String? = null
    var withdraw_status: String? = null
    var associated_number: String? = null
    var vip_month_num: String? = null
    var updated_at: Long = 0
}
