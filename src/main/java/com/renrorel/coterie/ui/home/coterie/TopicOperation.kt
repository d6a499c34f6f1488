/*
 * Lists the actions that can be applied to a topic, such as deleting, notices, favoriting, liking,
 * comments, note highlights, labels, voting and sharing.
 */
package com.renrorel.coterie.ui.home.coterie

enum class TopicOperation {
    DELETE,
    SET_NOTICE,
    SET_AREA_NOTICE,
    CANCEL_NOTICE,
    CANCEL_AREA_NOTICE, FAVORITE, UN_FAVORITE, LIKE, UN_LIKE, ADD_COMMENT, UPDATE_COMMENT, DELETE_COMMENT, READ,

    DELETE_NOTE_REMARK,
    NOTE_HIGHLIGHT,
    NOTE_UN_HIGHLIGHT,
    SHOW_MARK_POP_HINT,
    UPDATE_LABEL,


    DIGESTED,

    UPDATE_PARTITION,
    VOTE,
    SHARE
}
