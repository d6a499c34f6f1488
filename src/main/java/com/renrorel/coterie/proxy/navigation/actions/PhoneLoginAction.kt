/*
 * Action that opens the phone-number input screen from the referenced activity, and does nothing
 * once that activity has been collected.
 */
package com.renrorel.coterie.proxy.navigation.actions

import android.app.Activity

import com.renrorel.coterie.ui.login.InputPhoneNumActivity

import java.lang.ref.WeakReference

class PhoneLoginAction : ActivityAction {
    override fun perform(weakReference: WeakReference<Activity>) {
        weakReference.get()?.let {
            InputPhoneNumActivity.start(it)
        }
    }
}
