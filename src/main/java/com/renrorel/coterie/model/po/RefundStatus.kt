package com.renrorel.coterie.model.po

/** Bill.refund_status values. */
enum class RefundStatus { in_refund_deadline, out_refund_deadline }
