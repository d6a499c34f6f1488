package com.renrorel.coterie.ui.home.coterie.feed.viewmodel

import androidx.annotation.Keep

@Keep
/**
 * Coterie actions used at ui
 */
enum class CoterieUiAction {
    // need jump after login
    loginSucceedJump,

    // update coterie feed
    updateCoterieFeed,

    homeSingleCoterie,

    //update coterie detail
    updateCoterieDetail,

    //need join coterie
    needJoinCoterie
}
