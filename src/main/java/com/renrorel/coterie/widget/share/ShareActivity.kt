package com.renrorel.coterie.widget.share

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrorel.coterie.proxy.ShareApp
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.LogUtils
import java.lang.ref.WeakReference

/**
 * The share that waited for the login (AppConfig.isShare): once the user is in, the flag is
 * cleared and the app's link goes to the share sheet, then this screen closes.
 */
class ShareActivity : AppBaseActivity() {

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, ShareActivity::class.java))
        }

        fun shareAction(activity: Activity) = start(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.putPreference(this, AppConfig.isShare, false)
        ShareManager(WeakReference(this)).share(
            ShareData(shareApp = ShareApp(), shareTo = ShareTo.MORE.name, shareType = ShareType.LINK.name))
        finish()
    }
}
