package com.renrorel.coterie.ui.home.coterie.feed.viewmodel

// Names the screens use for view models that stand under another name.
typealias PermissionsViewModel = PermissionViewModel
typealias CoterieViewModel = CoterieFeedViewModel
