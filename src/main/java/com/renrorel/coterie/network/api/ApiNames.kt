/*
 * Gives the service interfaces second names. A typealias creates no new type, so an AttachmentApi
 * is a PlayAuthService in every respect. The target interface, not the alias name, decides which
 * routes a call reaches, so check the service's own paths before relying on what an alias
 * suggests.
 */
package com.renrorel.coterie.network.api

import com.renrorel.coterie.network.service.CommentService
import com.renrorel.coterie.network.service.DownloadApi
import com.renrorel.coterie.network.service.ImService
import com.renrorel.coterie.network.service.MallApi
import com.renrorel.coterie.network.service.PlayAuthService
import com.renrorel.coterie.network.service.PushApi
import com.renrorel.coterie.network.service.VideoCardApi
import com.renrorel.coterie.network.service.WalletService

// Names the repositories use for the Retrofit services of network.service.
typealias AttachmentApi = PlayAuthService
typealias ChatApi = ImService
typealias CommentApi = CommentService
typealias DownApi = DownloadApi
typealias GoodsApi = MallApi
typealias ParseApi = VideoCardApi
typealias SettingApi = PushApi
typealias WalletApi = WalletService
