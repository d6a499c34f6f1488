package com.renrorel.coterie

import android.os.Handler
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.widget.ExpToast
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.SignInDialog
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/** First-level dialogs (level up, sign-in, praise, no permission) go before second-level toasts. */
enum class DialogLevel { first, second }

private val queues: Map<String, Queue<DialogMessage>> =
    DialogLevel.values().associate { it.name to ConcurrentLinkedQueue<DialogMessage>() }

/** True while a show runnable is posted and has not yet run. */
private val showPending = AtomicBoolean(false)

/** The waiting messages by level name; the head of a queue is the one on screen. */
fun dialogQueues(): Map<String, Queue<DialogMessage>> = queues

/**
 * Shows the head of the first non-empty queue on the top activity. A shown dialog polls its
 * queue and calls this again once it is gone; a message that can't be shown is dropped the same way.
 */
fun showNextDialog() {
    if (!showPending.compareAndSet(false, true)) return
    MyApp.mainHandler.post {
        showPending.set(false)
        val message = DialogLevel.values().asSequence().mapNotNull { queues[it.name]?.peek() }.firstOrNull()
            ?: return@post
        val activity = MyApp.instance.topActivity.get() as? FragmentActivity
        if (activity == null || activity.isFinishing || activity.supportFragmentManager.isStateSaved) {
            queues[message.dialogLevel.name]?.poll()
            showNextDialog()
            return@post
        }
        when (message) {
            is ExpToastMsg -> showExp(message, message.toast?.add_exp, message.toast?.add_coin, message.hasStatusBar)
            is ExtraExpMsg -> showExp(message, message.bean.suffer_num, message.bean.uvw_conch_num, true)
            is SignInMsg -> showDialog(activity, message, SignInDialog.newInstance().apply {
                identifier = message.identifier
                signInModel = message.signIn
            })
            is LevelUpMsg -> showDialog(activity, message, AskDialog.newInstance()
                .title("${stringOf(R.string.user_level)} ${message.level}")
                .content(if (message.reachLevelFlag) String.format(stringOf(R.string.add_number), "${message.reachLevelExp}") +
                    String.format(stringOf(R.string.sign_in_tips_money), "${message.reachLevelCoins}") else null)
                .positive(stringOf(R.string.ok)))
            is PraiseMsg -> showDialog(activity, message, AskDialog.newInstance().title(message.title)
                .content(message.desc).positive(message.buttonText))
            is NoPermissionMsg -> showDialog(activity, message, AskDialog.newInstance().title(message.title)
                .content(message.content).positive(stringOf(R.string.ok)))
        }
    }
}

/** The banner polls the queue itself when it goes; with nothing earned the message is dropped. */
private fun showExp(message: DialogMessage, exp: Int?, coins: Int?, hasStatusBar: Boolean) {
    val expText = exp?.takeIf { it > 0 }?.toString()
    val coinText = coins?.takeIf { it > 0 }?.toString()
    if (expText == null && coinText == null) {
        queues[message.dialogLevel.name]?.poll()
        showNextDialog()
        return
    }
    val identifier = if (message is ExpToastMsg) message.identifier else (message as ExtraExpMsg).identifier
    ExpToast().apply { bindContent(expText, coinText, hasStatusBar, identifier) }.show()
}

private fun showDialog(activity: FragmentActivity, message: DialogMessage, dialog: androidx.fragment.app.DialogFragment) {
    dialog.lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            queues[message.dialogLevel.name]?.poll()
            showNextDialog()
        }
    })
    dialog.show(activity.supportFragmentManager, message.javaClass.simpleName)
}

/**
 * The app's messages to the user that show as dialogs or banners, one at a time, and the main
 * thread to post them from. getDefault is the EventBus of the app's other events.
 */
object AppEvents {

    fun post(message: DialogMessage) {
        val idle = queues.values.all { it.isEmpty() }
        queues[message.dialogLevel.name]?.add(message)
        if (idle) showNextDialog()
    }

    fun mainHandler(): Handler = MyApp.mainHandler

    fun getDefault(): org.greenrobot.eventbus.EventBus = org.greenrobot.eventbus.EventBus.getDefault()
}
