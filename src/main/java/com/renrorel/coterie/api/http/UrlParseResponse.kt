package com.renrorel.coterie.api.http

import com.renrorel.coterie.ui.base.BaseResponse

/** The server's reply to a link-parse request. */
class UrlParseResponse : BaseResponse()
