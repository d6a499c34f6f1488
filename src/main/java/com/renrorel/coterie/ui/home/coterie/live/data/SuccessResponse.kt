package com.renrorel.coterie.ui.home.coterie.live.data

/** The answer to a live operation (start, end, close). */
class SuccessResponse(val success: Boolean = false)
