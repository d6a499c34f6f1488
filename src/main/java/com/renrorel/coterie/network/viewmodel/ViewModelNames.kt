package com.renrorel.coterie.network.viewmodel

// Names the screens use for the view models of this package.
typealias CoterieOperationViewModel = CoterieViewModel
typealias UserViewModel = AccountViewModel2
typealias LoginViewModel = AccountViewModel
typealias WalletViewModel = BillViewModel
typealias AttachmentViewModel = PlayAddressViewModel
typealias TopicOperationViewModel = TopicViewModel
