package com.renrorel.coterie.ui.home.coterie.feed

import android.os.Build
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.model.SettingItemUser
import com.renrorel.coterie.utils.ShortcutHelper
import com.renrorel.coterie.utils.blur
import com.renrorel.coterie.utils.LogUtils.log as log
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.dialog.showReportDialog
import com.werb.azure.Azure
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CoterieSettingFragment : Fragment() {

    var label: String by LabelObserver("", this)
    private var unreadRequestCount: Int by ApplyCountObserver(0, this)

    // Shows the new apply count on the user item of the settings list.
    class ApplyCountObserver(initialValue: Int, val fragment: CoterieSettingFragment) : ObservableProperty<Int>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
            // Only applied while the fragment has a view; a change before the view exists or after
            // it is destroyed is stored but not shown.
            fragment.view?.findViewById<RecyclerView>(ViewIds.Id.recyclerView)?.let {
                fragment.adapter.a().filterIsInstance<SettingItemUser>().firstOrNull()?.let { item ->
                    item.applyCount = newValue
                    fragment.adapter.a().indexOf(item).let { position ->
                        fragment.adapter.notifyItemChanged(position)
                    }
                }
            }
        }
    }

    class LabelObserver(initialValue: String, val fragment: CoterieSettingFragment) : ObservableProperty<String>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
            // afterChange never runs for the initial value, so identifier is set only on the first
            // real assignment to label.
            fragment.identifier = CoterieStore.getCoterie(newValue)
        }
    }

    inner class ItemClickListener : com.werb.library.a.a {

        override fun a(view: View, position: Int) {

            // Without a loaded space the click does nothing.
            coterieDetail?.space?.let { space ->
                val activity = requireActivity()
                // The shortcut is made only when the permission is granted; a denial is silently
                // ignored.
                Azure(activity).permissions("com.android.launcher.permission.INSTALL_SHORTCUT").subscribe {
                    if (it) {
                        // API 26 (O) and later go through createShortcut, older releases through
                        // installShortcut.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ShortcutHelper.createShortcut(space, requireActivity())
                        } else {
                            ShortcutHelper.installShortcut(space, requireActivity())
                        }
                    }
                }.request()
            }
        }
    }

    fun doWhenIdentifier() {

        // Shares lifecycleScope's Job, so this work is cancelled with the fragment's lifecycle.
        val scope = CoroutineScope(this.lifecycleScope.coroutineContext)
        scope.launch {
            val current = Thread.currentThread()
            log("viewModelScope", "launch current thread = ${current.name}")

            val bitmap = blur(requireActivity())

            withContext(lifecycleScope.coroutineContext) {
                val current1 = Thread.currentThread()
                log("viewModelScope", "withContext current thread = ${current1.name}")
                // The view may be gone by the time blur finishes; the null-safe call then drops
                // the bitmap.
                view?.findViewById<AppCompatImageView>(ViewIds.Id.icon_shadow)?.setImageBitmap(bitmap)
            }
        }
    }

    class RefreshCoterie(private val fragment: CoterieSettingFragment) : () -> Unit {

        override fun invoke() = refreshCoterie()

        private fun refreshCoterie() {
            // Invoking this object deletes the space.
            fragment.deleteSpace()
        }
    }

    class IdentifierAction(private val fragment: CoterieSettingFragment, private val identifier: String) : () -> Unit {

        override fun invoke() = dispatchIdentifier()

        private fun dispatchIdentifier() {
            fragment.leaveSpace(identifier)
        }
    }

    class MenuItemClickListener(private val adapter: com.werb.library.a, private val activity: AppCompatActivity,
                                private val reportId: String, private val reportTitle: String, private val dialog: ListDialog) : com.werb.library.a.a {
        override fun a(v: View, position: Int) {
            // Throws ClassCastException if the clicked item is not a Menu.
            val menu = adapter.a(position) as Menu
            // Dismissed before matching, so every choice, even cancel or an unmatched title,
            // closes the dialog.
            dialog.dismiss()
            // Titles are matched against localized strings, so menu titles must come from the same
            // resources; report_1 to report_6 map to codes 10 to 60.
            when (true) {
                menu.title == MyApp.instance.getStringRes(R.string.report_1) ->
                    showReportDialog(activity, 10, reportId, reportTitle)
                menu.title == MyApp.instance.getStringRes(R.string.report_2) ->
                    showReportDialog(activity, 20, reportId, reportTitle)
                menu.title == MyApp.instance.getStringRes(R.string.report_3) ->
                    showReportDialog(activity, 30, reportId, reportTitle)
                menu.title == MyApp.instance.getStringRes(R.string.report_4) ->
                    showReportDialog(activity, 40, reportId, reportTitle)
                menu.title == MyApp.instance.getStringRes(R.string.report_5) ->
                    showReportDialog(activity, 50, reportId, reportTitle)
                menu.title == MyApp.instance.getStringRes(R.string.report_6) ->
                    showReportDialog(activity, 60, reportId, reportTitle)
                menu.title == MyApp.instance.getStringRes(R.string.cancel) -> Unit
            }
        }
    }
}
