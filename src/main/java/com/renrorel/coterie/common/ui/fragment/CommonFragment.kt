package com.renrorel.coterie.common.ui.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.renrorel.coterie.common.event.Register
import org.greenrobot.eventbus.EventBus

/**
 * Root of the app's fragments: puts the fragment on the EventBus for the span its getRegister()
 * names (none by default).
 */
open class CommonFragment : Fragment() {

    open fun getRegister(): Register? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getRegister() == Register.CD) register()
    }

    override fun onStart() {
        super.onStart()
        if (getRegister() == Register.SS) register()
    }

    override fun onStop() {
        if (getRegister() == Register.SS) EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        if (getRegister() == Register.CD) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun register() {
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }
}
