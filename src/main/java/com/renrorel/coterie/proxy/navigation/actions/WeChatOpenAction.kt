/*
 * Action that calls openWeChat with the referenced activity; if the reference has already been
 * cleared, nothing happens.
 */
package com.renrorel.coterie.proxy.navigation.actions

import android.app.Activity

import com.renrorel.coterie.utils.openWeChat

import java.lang.ref.WeakReference

class WeChatOpenAction : ActivityAction {
    override fun perform(weakReference: WeakReference<Activity>) {
        weakReference.get()?.let {
            openWeChat(it)
        }
    }
}
