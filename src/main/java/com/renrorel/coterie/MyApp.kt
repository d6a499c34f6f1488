package com.renrorel.coterie

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.renrorel.coterie.network.NetworkClient
import com.renrorel.coterie.network.service.CoterieApi
import com.renrorel.coterie.utils.AppEnvironment
import com.tencent.mmkv.MMKV
import java.lang.ref.SoftReference
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.bindings.ExternalSource
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton
import org.kodein.di.jvmType

/**
 * The Application named in the manifest. Its Kodein container gives each Retrofit API interface
 * that the repositories ask for (tagged or not) as one proxy on the app's base URL.
 */
class MyApp : BaseApp(), KodeinAware {

    /** The activity last resumed (set by ForegroundObserver). */
    var topActivity: SoftReference<Activity?> = SoftReference(null)

    /** Distribution channel, sent with every request as X-Channel. */
    val channel: String = "official"

    override val kodein = Kodein.lazy {
        bind<CoterieApi>("SingleCoterie") with singleton { retrofit.create(CoterieApi::class.java) }
        bind<MMKV>("MMKV_DEFAULT") with singleton {
            MMKV.initialize(this@MyApp)
            MMKV.defaultMMKV()
        }
        externalSources += ExternalSource { key ->
            val type = key.type.jvmType as? Class<*>
            if (type != null && type.isInterface && key.tag == null) {
                val api = apis.getOrPut(type) { retrofit.create(type) }
                return@ExternalSource { api }
            }
            null
        }
    }

    private val retrofit by lazy { NetworkClient.createRetrofit(AppEnvironment.baseUrl()) }
    private val apis = HashMap<Class<*>, Any>()

    override fun onCreate() {
        super.onCreate()
        instance = this
        FirstTaskRunner.run()
        mainHandler.post(SecondTaskRunner)
        mainHandler.post(ThirdTaskRunner)
        mainHandler.post(FourthTaskRunner)
    }

    companion object {
        lateinit var instance: MyApp
            private set

        val mainHandler = Handler(Looper.getMainLooper())
    }
}
