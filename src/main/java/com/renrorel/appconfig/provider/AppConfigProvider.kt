package com.renrorel.appconfig.provider

/**
 * The app's build configuration (its own config module, not in the first commit): the keys of the
 * outside SDKs. The IM key is read from the system property "coterie.im_app_key", empty when unset.
 */
object AppConfigProvider {
    class ThirdSdkKey(val im_app_key: String)

    class Config(val thirdSdkKey: ThirdSdkKey)

    fun currentConfig() = Config(ThirdSdkKey(System.getProperty("coterie.im_app_key") ?: ""))
}
