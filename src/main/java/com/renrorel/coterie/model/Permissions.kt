package com.renrorel.coterie.model

/** Permission names the server grants; callers compare by name. */
enum class Permissions {
    create_topic, create_comment, create_daka, create_private_chat, create_public_group_chat,
    create_private_group_chat, view_partition, punch_card_participation, punch_card_finished,
    remark_and_highlight, unaudited_invitation, delete_topic_and_comment, delete, set_notice,
    set_partition_notice, change_topic_label, change_topic_partition, digest, edit_pinned_label,
    remove_member, ban_member, mall_topic_create, mall_manage, dispose_application;

    companion object {
        /** The names a feature asks for in one check. */
        fun of(key: String): Array<String> = when (key) {
            "create_group_chat" -> arrayOf(create_public_group_chat.name, create_private_group_chat.name)
            "profile" -> arrayOf(remove_member.name, ban_member.name, remark_and_highlight.name, create_private_chat.name)
            else -> arrayOf(key)
        }

        /** The single name a feature key stands for. */
        fun fromKey(key: String): String = when (key) {
            "punch_setting" -> punch_card_finished.name
            else -> key
        }

        /** Topic menu permissions for a space ("coterie") or an area ("area"). */
        fun ofScope(scope: String): Array<String> {
            val names = mutableListOf(set_notice, change_topic_label, digest, delete_topic_and_comment, remark_and_highlight)
            if (scope == "area") names += listOf(set_partition_notice, change_topic_partition)
            return names.map { it.name }.toTypedArray()
        }
    }
}
