package com.renrorel.coterie.model

import com.renrorel.coterie.utils.LogUtils
import java.io.Serializable

/** An error body of the server. */
class Error(val error: ErrorInfo = ErrorInfo()) : Serializable

/** [code] tells the kind ("-1", "no_permission", ...); [message_detail] may carry more. */
class ErrorInfo(val code: String = "", val message: String = "", val message_detail: String? = null) : Serializable

/** Records an error of the space [identifier]. */
fun Error.handle(identifier: String) {
    LogUtils.log("Error", "space $identifier: ${error.code} ${error.message}")
}
