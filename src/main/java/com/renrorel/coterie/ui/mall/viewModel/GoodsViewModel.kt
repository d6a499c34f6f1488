package com.renrorel.coterie.ui.mall.viewModel

/** The mall's view model under the name OpenGoodsActivity uses. */
typealias GoodsViewModel = MallGoodsViewModel
