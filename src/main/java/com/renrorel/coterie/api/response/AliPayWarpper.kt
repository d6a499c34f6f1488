package com.renrorel.coterie.api.response

import android.app.Activity
import com.renrorel.coterie.pay.PayCallback
import java.lang.ref.WeakReference

/** An Alipay order ([orderStr], signed by the server) to pay from [context]; see PaymentDispatcher. */
class AliPayWarpper(val context: WeakReference<out Activity?>, val orderStr: String, val callback: PayCallback)
