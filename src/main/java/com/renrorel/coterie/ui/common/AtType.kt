package com.renrorel.coterie.ui.common

/** Mention kinds; a mention whose user id is ALL's name mentions every member. */
enum class AtType {
    ALL
}
