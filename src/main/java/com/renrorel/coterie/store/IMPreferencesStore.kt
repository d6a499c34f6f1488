package com.renrorel.coterie.store

import android.content.Context
import android.content.SharedPreferences
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.ui.im.holder.MentionMessage

/**
 * The chat state kept on the device, per conversation (team or user id): pinned time, whether its
 * older history was pulled in full, the first unread mention of the user, and the marks the chat
 * screens leave (unread count, last new message, sent, recalled messages, team create times).
 */
object IMPreferencesStore {

    private val prefs: SharedPreferences by lazy {
        MyApp.instance.getSharedPreferences("im_preferences", Context.MODE_PRIVATE)
    }

    /** When the conversation was pinned to the top, 0 when it is not pinned. */
    fun getPinTime(id: String): Long = prefs.getLong("pin_$id", 0L)

    fun setPinTime(id: String, time: Long) = prefs.edit().putLong("pin_$id", time).apply()

    fun removePinTime(id: String) = prefs.edit().remove("pin_$id").apply()

    /** True once a server pull returned less than a page: there is no older history left. */
    fun isHistoryLoaded(id: String): Boolean = prefs.getBoolean("history_$id", false)

    fun markHistoryLoaded(id: String) = prefs.edit().putBoolean("history_$id", true).apply()

    fun isMessageMuted(id: String): Boolean = prefs.getBoolean("muted_$id", false)

    fun setMessageMuted(id: String) = prefs.edit().putBoolean("muted_$id", true).apply()

    fun hasMentionMessage(sessionId: String): Boolean = prefs.contains("mention_$sessionId")

    fun saveMentionMessage(message: MentionMessage) =
        prefs.edit().putString("mention_${message.groupID}", message.messageID).apply()

    fun removeUnreadMessageCount(id: String) = prefs.edit().remove("unread_$id").apply()

    fun setNewMessage(id: String, messageId: String?) = prefs.edit().putString("new_message_$id", messageId).apply()

    /** The time of the user's last message sent in the session. */
    fun recordSentMessage(sessionId: String) = prefs.edit().putLong("sent_$sessionId", System.currentTimeMillis()).apply()

    fun saveTeamCreateTime(id: String, time: Long) = prefs.edit().putLong("team_created_$id", time).apply()

    fun saveRecalledUuid(uuid: String) =
        prefs.edit().putStringSet("recalled", prefs.getStringSet("recalled", emptySet())!! + uuid).apply()
}
