/*
 * Checks for WeChat, QQ and Weibo by matching their package names against the package manager's
 * list of installed packages.
 */
package com.renrorel.coterie.utils

import com.renrorel.coterie.MyApp

/** Whether the share and login targets are installed. */
object AppInstallChecker {
    fun isWeChatInstalled(): Boolean {
        return isPackageInstalled("com.tencent.mm")
    }

    fun isQQInstalled(): Boolean {
        return isPackageInstalled("com.tencent.mobileqq")
    }

    fun isWeiboInstalled(): Boolean {
        return isPackageInstalled("com.sina.weibo")
    }

    /**
     * Scans the full installed-package list on each call, and a null entry never matches.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        val pinfo = MyApp.instance.packageManager.getInstalledPackages(0)
        return pinfo.find {
            it?.packageName == packageName
        } != null
    }
}
