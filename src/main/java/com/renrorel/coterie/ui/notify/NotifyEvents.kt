package com.renrorel.coterie.ui.notify

import com.renrorel.coterie.model.Apply
import com.renrorel.coterie.model.NewNotify

/** Posted when a join request was approved, rejected, ignored or deleted. */
class NotifyApplyStateChangedEvent(val apply: Apply)

/** Posted when a notification was read elsewhere. */
class NotifyReadEvent(val newNotify: NewNotify)

/** Posted with the number of pending join requests of a space. */
class JoinSpaceEvent(val count: Int?)
