// Stand-in for the TalkingData analytics SDK (not served): records nothing, sends nothing.
package com.tendcloud.tenddata

object TCAgent {
    @JvmStatic
    fun onLogin(accountId: String?, type: TDAccount.AccountType, name: String?) {}
}

class TDAccount {
    enum class AccountType { ANONYMOUS }
}
