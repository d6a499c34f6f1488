package com.renrorel.coterie

import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.login.UserInfo

/**
 * The changes of a space that CoterieStore.dispatch applies to its cache and reports to
 * observeCoterieState.
 */
sealed class CoterieAction(val identifier: String) {
    class CoterieSync(identifier: String, val coterieDetailResponse: CoterieDetailResponse) : CoterieAction(identifier)
    class CotrieNameChange(identifier: String, val name: String) : CoterieAction(identifier)
    class CoterieMeUpdate(identifier: String, val me: UserInfo) : CoterieAction(identifier)
    class CoterieExit(identifier: String) : CoterieAction(identifier)
}

/** A dispatched action with the space detail as it stands after it. */
data class CoterieState(val action: CoterieAction, val coterieDetailResponse: CoterieDetailResponse)
