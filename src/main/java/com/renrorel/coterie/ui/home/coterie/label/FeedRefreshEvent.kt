package com.renrorel.coterie.ui.home.coterie.label

/** The full-screen player closed: the feed lists resume their auto-playing video. */
class FeedRefreshEvent
