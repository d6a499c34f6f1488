/*
 * Entry activity that shows the splash layout and routes a deep link from one of three sources:
 * the launch intent, an OpenInstall wake-up payload, or a link found on the clipboard. Links
 * become a NewRedirect whose jumpUrl is the target, while plain intent query parameters can
 * instead supply a coterie identifier and topic. In the foreground the URL goes to
 * DeeplinkHandler, and the activity finishes from its callback or from a three-second timer.
 * Otherwise the data is packed into an intent for SplashActivity, which is started before
 * finishing. Two coroutine jobs track the pending work.
 */
package com.renrorel.coterie

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Base64
import androidx.lifecycle.lifecycleScope
import com.fm.openinstall.OpenInstall
import com.fm.openinstall.listener.AppWakeUpAdapter
import com.fm.openinstall.model.AppData
import com.google.gson.Gson
import com.renrorel.coterie.extension.findClipBoardDeepLink
import com.renrorel.coterie.extension.isAppForeground
import com.renrorel.coterie.model.NewRedirect
import com.renrorel.coterie.model.PushNotify
import com.renrorel.coterie.model.Skip
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils.log as logD
import com.renrorel.coterie.utils.LogUtils.putPreference as saveValue
import com.renrorel.coterie.widget.card.DeeplinkHandler
import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ThirdLaunchActivity : AppBaseActivity() {

    /**
     * Inner-class listener, so it keeps a reference to this activity until onDestroy clears it.
     */
    private var wakeUpListener: AppWakeUpAdapter? = OpenInstallListener()
    /**
     * Job for the delayed clipboard lookup started in onCreate; stays null when the launch intent
     * was handled directly.
     */
    private var enterActivityOrFinish: Job? = null
    /**
     * Pending three-second finish timer from delayFinish; only one is kept at a time.
     */
    private var finishDelayed: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Not an OpenInstall wake-up: handle the launch intent directly
        if (!OpenInstall.getWakeUp(intent, wakeUpListener)) {
            if (intent != null) {
                dealData(intent)
            }
        } else {
            // Look for a clipboard deep link after a short delay
            enterActivityOrFinish = lifecycleScope.launch(Dispatchers.Main) {
                // One second passes before the clipboard is read; the job is cancelled if finish
                // runs first.
                delay(1000)
                // From Android Q the lookup runs inside a click listener on appIcon that is fired
                // programmatically; older versions call it directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    appIcon.setOnClickListener {
                        findClickBoard()
                    }
                    appIcon.performClick()
                } else  {
                    findClickBoard()
                }
            }
        }
    }

    override fun finish() {
        // Cancelling both jobs keeps a pending lookup or timer from calling finish or starting
        // activities after the activity has closed.
        enterActivityOrFinish?.cancel()
        finishDelayed?.cancel()
        super.finish()
    }

    private fun findClickBoard() {
        var pushNotify: PushNotify? = null
        val gson = Gson()
        // Null when the clipboard holds no deep link; then nothing is forwarded.
        val redirect = findClipBoardDeepLink(this)
        if (redirect != null) {
            pushNotify = PushNotify()
            // The link is wrapped as Skip JSON inside PushNotify.skip, and the PushNotify is
            // serialized again when it is put into the extra.
            pushNotify.skip = gson.toJson(Skip(link = redirect.jumpUrl))
        }
        // Foreground: a found link goes to DeeplinkHandler, which calls finish from its callback,
        // with delayFinish as a fallback; without a link the activity finishes at once.
        if (isAppForeground(this@ThirdLaunchActivity)) {
            redirect?.let {
                val deeplinkHandler = DeeplinkHandler(this@ThirdLaunchActivity)
                deeplinkHandler.handleDeepLink(it.jumpUrl) {
                    finish()
                }
                delayFinish()
            } ?: finish()
        } else {
            // Background: SplashActivity is started, carrying the pushNotify extra only when a
            // link was found.
            val intent = Intent(this@ThirdLaunchActivity, SplashActivity::class.java)
            pushNotify?.let {
                intent.putExtra(IntentKeys.pushNotify, gson.toJson(it))
            }
            startActivity(intent)
            finish()
        }
    }

    private fun delayFinish() {
        // Replaces any earlier timer, so repeated calls still finish once, three seconds after the
        // last call.
        finishDelayed?.cancel()
        finishDelayed = lifecycleScope.launch(Dispatchers.Main) {
            delay(3000)
            finish()
        }
    }

    /**
     * Builds the SplashActivity intent from the launch intent. Example: no identifier extra and
     * data with query identifier=abc&topic=42 gives spaceTopic abc/post/42 and no
     * coterieIdentifier; with no topic it gives coterieIdentifier abc and no spaceTopic.
     */
    private fun dealData(intent: Intent) {
        val intent1 = Intent(this, SplashActivity::class.java)
        // Stores false under AppConfig.isShare on every launch handled here.
        saveValue(this@ThirdLaunchActivity, AppConfig.isShare, false)
        var identifier: String = intent.getStringExtra(AppConfig.coterieIdentifier) ?: ""
        var topicBizId = ""
        var newRedirect: NewRedirect? = null
        // URL parsing runs only when no identifier extra was supplied, so topicBizId stays empty
        // otherwise.
        if (identifier.isEmpty()) {
            val scheme = intent.data?.scheme ?: ""
            if (scheme == "https") {
                val gson = Gson()
                val url = intent.data.toString()
                // A web link becomes a redirect of jumpType 1 whose jumpUrl is the full URL.
                newRedirect = NewRedirect(1, url)
                intent1.putExtra(
                    IntentKeys.pushNotify,
                    gson.toJson(
                        PushNotify().apply {
                            skip = gson.toJson(Skip(link = intent.data.toString()))
                        }
                    )
                )
            } else if (scheme == "circles" && intent.data?.host == "deeplink") {
                val gson = Gson()
                // The link query parameter holds Base64 text that decodes to NewRedirect JSON.
                val decodeString = String(
                    Base64.decode(
                        intent.data?.getQueryParameter("link"),
                        Base64.DEFAULT
                    )
                )
                logD("findClipBoardDeepLink", "decodeString:$decodeString")
                newRedirect = gson.fromJson(decodeString, NewRedirect::class.java)?.apply {
                    // A jumpType of 0 is treated as 1, matching the https case.
                    if (jumpType == 0) {
                        jumpType = 1
                    }
                }
                newRedirect?.let {
                    intent1.putExtra(
                        IntentKeys.pushNotify,
                        gson.toJson(
                            PushNotify().apply {
                                skip = gson.toJson(Skip(link = it.jumpUrl))
                            }
                        )
                    )
                }
            } else if (!intent.data?.query.isNullOrBlank()) {
                identifier = intent.data?.getQueryParameter("identifier") ?: ""
                topicBizId = intent.data?.getQueryParameter("topic") ?: ""
            }
        }
        // The identifier is passed on its own only when there is no topic; with a topic it moves
        // into spaceTopic instead.
        intent1.putExtra(
            AppConfig.coterieIdentifier,
            if (identifier.isEmpty() || topicBizId.isNotEmpty()) null else identifier
        )

        intent1.putExtra(
            AppConfig.spaceTopic,
            if (identifier.isEmpty() || topicBizId.isEmpty()) {
                null
            } else {
                "$identifier/post/$topicBizId"
            }
        )

        // Logs every extra of the outgoing intent.
        intent1.extras?.let { extras ->
            extras.keySet()?.forEach {
                logD(msg = "$it-------${extras.get(it)}")
            }
        }
        // In the foreground intent1 is never started: only newRedirect, if any, is handled, and
        // the timer finishes the activity even when there is no redirect.
        if (isAppForeground(this@ThirdLaunchActivity)) {
            newRedirect?.let {
                val deeplinkHandler = DeeplinkHandler(this@ThirdLaunchActivity)
                deeplinkHandler.handleDeepLink(it.jumpUrl) {
                    finish()
                }
            }
            delayFinish()
        } else {
            // In the background all parsed data reaches SplashActivity through intent1.
            startActivity(intent1)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the listener, which as an inner class holds this activity.
        wakeUpListener = null
    }

    /**
     * Receives the OpenInstall wake-up payload as NewRedirect JSON and routes it like the
     * clipboard path, except that a pushNotify extra is always attached when SplashActivity is
     * started.
     */
    inner class OpenInstallListener : AppWakeUpAdapter() {
        override fun onWakeUp(data: AppData?) {
            findClipBoardDeepLink(this@ThirdLaunchActivity)
            val gson = Gson()
            val redirect = gson.fromJson(
                data?.data,
                NewRedirect::class.java
            )
            // A jumpType of 0 is changed to 1, as in dealData.
            if (redirect.jumpType == 0) {
                redirect.jumpType = 1
            }
            val notify = PushNotify().apply {
                skip = gson.toJson(Skip(link = redirect.jumpUrl))
            }
            if (isAppForeground(this@ThirdLaunchActivity)) {
                val deeplinkHandler = DeeplinkHandler(this@ThirdLaunchActivity)
                deeplinkHandler.handleDeepLink(redirect.jumpUrl) {
                    finish()
                }
                this@ThirdLaunchActivity.delayFinish()
            } else {
                val intent = Intent(this@ThirdLaunchActivity, SplashActivity::class.java)
                intent.putExtra(IntentKeys.pushNotify, gson.toJson(notify))
                startActivity(intent)
                finish()
            }
        }
    }
}
