package com.renrorel.coterie.ui.notify

import com.renrorel.coterie.model.Apply

/**
 * 申请消息Holder
 */
class ApplyHolder(val data: Apply)
