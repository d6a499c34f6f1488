package com.renrorel.coterie.model

/** How new members join a space; the server uses the names. */
enum class JoinMode { free, permission, question, nobody }
