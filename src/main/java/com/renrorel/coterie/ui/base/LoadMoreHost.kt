package com.renrorel.coterie.ui.base

/**
 * Marks a screen whose lists page through its loadMoreListener.
 */
interface LoadMoreHost
