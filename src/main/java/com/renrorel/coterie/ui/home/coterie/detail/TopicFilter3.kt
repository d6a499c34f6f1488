/*
 * Single-argument filter that accepts Topic objects only, returning false for null and everything
 * else.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import com.renrorel.coterie.model.Topic
import kotlin.jvm.internal.Lambda

object TopicFilter3 : Lambda<Boolean>(1), Function1<Any?, Boolean> {
    override fun invoke(value: Any?): Boolean {
        return value is Topic
    }
}
