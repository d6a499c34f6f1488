/*
 * Contract for deferred actions that receive their host activity only through a weak reference.
 */
package com.renrorel.coterie.proxy.navigation.actions

import android.app.Activity

import java.lang.ref.WeakReference

interface ActivityAction {
    fun perform(weakReference: WeakReference<Activity>)
}
