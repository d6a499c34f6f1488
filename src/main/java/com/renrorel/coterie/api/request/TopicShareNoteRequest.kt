/*
 * Body naming a shared note by identifier, topic_id and id, all required.
 */
package com.renrorel.coterie.api.request

import androidx.annotation.Keep

@Keep
class TopicShareNoteRequest(val identifier: String, val topic_id: String, val id: String)
