/*
 * Pairs each EventBus register with an unregister: CD registers in onCreate and leaves in
 * onDestroy, SS in onStart and onStop.
 */
package com.renrorel.coterie.base.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.common.event.Register
import org.greenrobot.eventbus.EventBus

/**
 * Root of the app's activities: puts the activity on the EventBus for the span its
 * eventRegister() names (none by default).
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Read at every lifecycle step, so it must give the same answer each time.
     */
    open fun eventRegister(): Register? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (eventRegister() == Register.CD) register()
    }

    override fun onStart() {
        super.onStart()
        if (eventRegister() == Register.SS) register()
    }

    override fun onStop() {
        if (eventRegister() == Register.SS) EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        if (eventRegister() == Register.CD) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * The isRegistered check avoids a second register, which EventBus rejects by throwing.
     */
    private fun register() {
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }
}
