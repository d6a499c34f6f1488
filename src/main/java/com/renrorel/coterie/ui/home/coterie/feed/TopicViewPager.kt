package com.renrorel.coterie.ui.home.coterie.feed

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/** The pager of a space's feed tabs (activity_coterie's feedsViewPager). */
class TopicViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs)
