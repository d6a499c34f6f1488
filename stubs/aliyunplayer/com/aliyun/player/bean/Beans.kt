// Stand-in for the Aliyun player SDK (not served): what the player reports.
package com.aliyun.player.bean

enum class InfoCode { CurrentPosition }

class InfoBean(val code: InfoCode, val extraValue: Long)

class ErrorInfo(val code: Int, val msg: String) {
    override fun toString() = "ErrorInfo(code=$code, msg=$msg)"
}
