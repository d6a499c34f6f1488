package com.renrorel.coterie.ui.notify

import com.renrorel.coterie.model.NewNotify

/**
 * 通知消息
 */
class NewNotifyHolder(val notify: NewNotify)
