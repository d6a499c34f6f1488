package com.renrorel.coterie.widget

import android.text.SpannableStringBuilder
import java.io.Serializable

/** Styled text (spans and all) that can travel in a Bundle or an Intent. */
class ContentSerializable(text: CharSequence) : SpannableStringBuilder(text), Serializable
