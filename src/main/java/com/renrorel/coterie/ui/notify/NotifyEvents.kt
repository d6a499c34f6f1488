package com.renrorel.coterie.ui.notify

/** Posted when a join request was approved, rejected, ignored or deleted. */
typealias NotifyApplyStateChangedEvent = ApplyHolder

/** Posted when a notification was read elsewhere. */
typealias NotifyReadEvent = NewNotifyHolder

/** Posted with the number of pending join requests of a space. */
typealias JoinSpaceEvent = NotifyCountHolder
