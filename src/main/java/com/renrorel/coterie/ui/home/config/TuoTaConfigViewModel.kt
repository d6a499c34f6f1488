/*
 * ViewModel that forwards config refreshes to an injected ConfigRepository. Its Factory supplies
 * that repository, because the default provider cannot pass constructor arguments.
 */
package com.renrorel.coterie.ui.home.config

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.MyApp
import io.reactivex.disposables.Disposable

@Suppress("UNCHECKED_CAST")
class TuoTaConfigViewModel(private val configRepository: ConfigRepository) :
    AndroidViewModel(MyApp.instance) {

    fun refreshConfig(): Disposable {
        return configRepository.refreshConfig()
    }

    class Factory(private val configRepository: ConfigRepository) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always returns a TuoTaConfigViewModel; this unchecked cast is
            // why the warning is suppressed.
            return TuoTaConfigViewModel(configRepository) as T
        }
    }
}
