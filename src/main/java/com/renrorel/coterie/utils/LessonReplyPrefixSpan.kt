package com.renrorel.coterie.utils

import android.text.style.ForegroundColorSpan

/** 标签型 span：仅提供标识，颜色由构造传入 */
class LessonReplyPrefixSpan(color: Int) : ForegroundColorSpan(color)
