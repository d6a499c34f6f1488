package com.renrorel.coterie.widget.card

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.dialog.MoreTopicDialog
import com.renrorel.coterie.ui.AppScreens.waitFor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the card tests share: a space's feed in home as Mia sees it, its rows' menus and dialogs. */
object CardScreens {

    /** Home with the feed of [identifier], once the row showing [title] is there. */
    fun feed(identifier: String, title: String): NewHomeActivity {
        Launcher.online()
        AppScreens.loginAsMia()
        val home = Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        NewHomeActivity.openSpace(home.get(), Coterie().apply { this.identifier = identifier; name = identifier })
        home.newIntent(shadowOf(home.get()).nextStartedActivity)
        waitFor("the row $title") { rowOf(home.get(), title) != null }
        return home.get()
    }

    /** The row of a list of [activity] that shows [title], scrolled to where it is laid out. */
    fun rowOf(activity: Activity, title: String): View? {
        AppScreens.row(activity.window.decorView, title)?.let { return it }
        for (list in lists(activity.window.decorView)) for (p in 0 until (list.adapter?.itemCount ?: 0)) {
            list.scrollToPosition(p)
            AppScreens.idle(20)
            AppScreens.row(list, title)?.let { return it }
        }
        return null
    }

    private fun lists(view: View): List<RecyclerView> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is RecyclerView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The view [id] of the list row showing [title]. */
    fun inRow(activity: Activity, title: String, id: Int): View = rowOf(activity, title)!!.findViewById<View>(id).scrolledTo()

    /** Taps the "more" of the row showing [title]; the popup menu it opens (MoreTopicDialog). */
    fun moreOf(activity: Activity, title: String): View {
        // the menu opens once a second at most
        (1000 - (System.currentTimeMillis() - MoreTopicDialog.timestamp)).takeIf { it > 0 }?.let { Thread.sleep(it) }
        val before = shadowOf(AppScreens.app).latestPopupWindow
        inRow(activity, title, R.id.moreTopic).tap()
        waitFor("the topic menu") { shadowOf(AppScreens.app).latestPopupWindow.let { it != null && it != before && it.isShowing } }
        return shadowOf(AppScreens.app).latestPopupWindow.contentView
    }

    /** The last shown dialog fragment of [activity] (a menu sheet or a question). */
    fun dialog(activity: Activity): DialogFragment? = (activity as AppCompatActivity).supportFragmentManager.fragments
        .filterIsInstance<DialogFragment>().lastOrNull { it.dialog?.isShowing == true }

    /** Taps the entry [text] of the last shown menu sheet. */
    fun choose(activity: Activity, text: String) {
        waitFor("the menu with $text") { dialog(activity)?.view?.let { find(it, text) } != null }
        tap(dialog(activity)!!.requireView(), text)
    }

    /** Answers yes to the question the app shows. */
    fun confirm(activity: Activity) {
        waitFor("the question") { (dialog(activity)?.dialog as? AlertDialog) != null }
        (dialog(activity)!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
    }

    /** Taps the view showing [text] inside [root], where its row listens. */
    fun tap(root: View, text: String) {
        var view: View? = find(root, text) ?: error("no \"$text\" among ${AppScreens.texts(root)}")
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        checkNotNull(view) { "\"$text\" does not answer taps" }.tap()
        AppScreens.idle()
    }

    fun find(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView -> view.takeIf { it.text?.toString() == text }
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** The screen an intent opens: its class as the intent names it or as the manifest resolves it
     * (the editor's link), with the editor's kind. */
    fun screen(intent: Intent): String {
        val type = intent.component?.className ?: AppScreens.app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        return type?.substringAfterLast('.') + (intent.data?.getQueryParameter(IntentKeys.Keys.editorType)?.let { ":$it" } ?: "")
    }
}
