/*
 * Shows a searchable, paged list of punch themes for one activity, with pull-to-refresh and a
 * per-row menu. Arguments read in onViewCreated fill the identifiers that every request uses.
 * reloadData and the search action reset the page and call requestThemeList, whose result reaches
 * onThemeListLoaded and advances the page. Tapping a row's more button remembers the row in
 * selectedIndex and opens a ListDialog, and adapterListener acts on that remembered row. Subject
 * update and finish events from the event bus reload the list.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.AppEvents as AppHandler
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.NoPermissionMsg
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.GetThemeListRequest
import com.renrorel.coterie.api.response.ThemeListResponse
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.colorOf as contextColor
import com.renrorel.coterie.extension.updateSubject
import com.renrorel.coterie.extension.stringOf as contextString
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.editor.EditorPThemeActivity
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.FinishPunchEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchErrorEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.card.ThemeHistoryItemHolder
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.fragment_history_theme.*
import com.renrorel.coterie.AppEvents as EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PunchHistoryThemeFragment : AppBaseFragment() {
    private var space: SpaceActivity? = null
    /**
     * Row whose more button was tapped last; the menu callback only knows the menu position, so it
     * reads the theme through this index.
     */
    private var selectedIndex: Int = 0
    var dialog2: ListDialog? = null
    /**
     * When true the row menu offers edit and delete, otherwise only report.
     */
    private var createDaKa: Boolean = false
    private val adapter = com.werb.library.MoreAdapter()
    private var identifier: String = ""
    private var activityId: String = ""
    private var subjectId = ""
    private var subjectDate = ""
    /**
     * Stays "1" only when there are no arguments; a bundle without the key sets it to "0" in
     * onViewCreated.
     */
    private var subjectStatus = "1"
    private var subjectTitle: String = ""
    /**
     * Search text kept in step with searchEdit by the TextWatcher and sent with every list
     * request.
     */
    private var likeWord = ""

    private val punchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }

    companion object {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_history_theme, container, false)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        arguments?.run {
            identifier = getString(IntentKeys.Keys.IDENTIFIER, "")
            activityId = getString("activityId", "")
            subjectId = getString("subjectId", "")
            subjectDate = getString("subjectDate", "")
            subjectStatus = getString("subjectStatus", "0")
            createDaKa = getBoolean("createDaKa", false)
            space = getSerializable(IntentKeys.Keys.SPACE_ACTIVITY) as SpaceActivity
        }

        // Uses the stored coterie's theme colour for the refresh spinner, falling back to
        // colorAccent when the coterie or its colour is missing.
        val themeColor = CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()
                ?: contextColor(R.color.colorAccent)
        refresh.setColorSchemeColors(themeColor)
        adapter.e()
        adapter.a(RegisterItem(R.layout.layout_view_theme_history_item, ThemeHistoryItemHolder::class.java, object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                when (view.id) {
                    R.id.theme_more -> {
                        selectedIndex = position
                        // Both menus end with a cancel entry, added after bindMenuAdapter is
                        // called.
                        dialog2 = if (createDaKa) {
                            ListDialog.newInstance().apply {
                                menuAdapter().a(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, adapterListener))
                                menuAdapter().b(MenuItem2(MyApp.instance.resString(R.string.edit)))
                                menuAdapter().b(MenuItem2(MyApp.instance.resString(R.string.delete), MyApp.instance.resColor(R.color.colorAccent)))
                                bindMenuAdapter(menuAdapter())
                                menuAdapter().b(MenuItem2(MyApp.instance.resString(R.string.cancel), MyApp.instance.resColor(R.color.color_758C94)))
                            }
                        } else {
                            ListDialog.newInstance().apply {
                                menuAdapter().a(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, adapterListener))
                                menuAdapter().b(MenuItem2(MyApp.instance.resString(R.string.report), MyApp.instance.resColor(R.color.colorAccent)))
                                bindMenuAdapter(menuAdapter())
                                menuAdapter().b(MenuItem2(MyApp.instance.resString(R.string.cancel), MyApp.instance.resColor(R.color.color_758C94)))
                            }
                        }
                        dialog2?.show(childFragmentManager, "dialog")
                    }
                    else -> {
                        CoterieStore.getCoterie(identifier)?.space?.let { s ->
                            val count = adapter.a().size
                            // With an empty list the range is 0..-1, so no tap opens a subject.
                            if (position in 0..(count - 1)) {
                                space?.updateSubject(adapter.a()[position] as Subject)
                                activity?.apply {
                                    space?.let {
                                        DailySubjectActivity.start(this, s.identifier, it, true)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }, mapOf("identifier" to identifier)))
        adapter.a(recyclerView)
        adapter.c()
        reloadData()

        recyclerView.addOnScrollListener(loadMoreListener)
        refresh.setOnRefreshListener {
            reloadData()
        }


        // The search key restarts from page 1 and uses likeWord as already set by the watcher;
        // returning true consumes the action.
        searchEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                LogUtils.hideKeyboard(searchEdit)
                searchEdit.clearFocus()
                page = 1
                adapter.c()
                requestThemeList()
                true
            } else {
                false
            }
        }

        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Clearing the field makes likeWord empty, so the next request is sent unfiltered.
                likeWord = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

    }

    /**
     * Unlike reloadData, page is not reset, so the retry asks again for the page that failed.
     */
    override fun onLoadMoreRetry() {
        refreshEnabled = true
        requestThemeList()
    }

    private val adapterListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Dispatches on the entry title compared with localized strings, so titles must match
            // the ones added when the dialog was built.
            val item = view.tag as MenuItem2
            val androidSubject = adapter.a()[selectedIndex] as Subject
            // The chosen theme's id, date and title overwrite the fields that deleteTheme and
            // openEditor read.
            subjectDate = androidSubject.subjectDate!!
            subjectId = androidSubject.id
            subjectTitle = androidSubject.subjectTitle.orEmpty()

            when (item.title()) {
                contextString(R.string.report) -> {
                    // Report only shows a success toast; no request is made.
                    activity?.apply { ToastUtils.show(this, contextString(R.string.report_succeed)) }
                }
                contextString(R.string.edit) -> {
                    // Editing first fetches the current activity and opens the editor with the
                    // returned space.
                    punchViewModel.fetchPunchCalendarByTime(identifier, activityId) {
                        it.space?.let { space -> openEditor(space) }
                    }
                }
                contextString(R.string.delete) -> {
                    // The row at selectedIndex is changed only in the success callback of the
                    // delete.
                    punchViewModel.deleteTheme(identifier, activityId, subjectId) {
                        adapter.b(selectedIndex)
                    }
                }
                contextString(R.string.cancel) -> {
                }
            }
            // Runs for every entry, cancel included.
            dialog2?.dismiss()
        }
    }

    /**
     * The parameter named activity hides the fragment's activity property, which is why the start
     * call below qualifies it with this@PunchHistoryThemeFragment.
     */
    private fun openEditor(activity: SpaceActivity) {
        // Keeps the first ten characters of the date-time string, or an empty string when it is
        // null.
        val time = activity.dateTime()?.let { time ->
            time.substring(0, 10)
        } ?: ""

        // A dateType of 0 sends no date to the editor.
        val date = if (activity.dateType() == 0) "" else time

        val editorExtModel = TypeEditorExtModel(activityId, subjectId, null,
                null, subjectTitle, subjectDate, date)
        this@PunchHistoryThemeFragment.activity?.apply {
            EditorPThemeActivity.start(this, null, editorExtModel, CoterieStore.getCoterie(identifier)?.space, 0)
        }
    }

    override fun onStop() {
        super.onStop()
        // Clearing the text also clears likeWord through the watcher, so the search does not
        // persist after the fragment stops.
        searchEdit.setText("")

    }

    private fun reloadData() {
        activity?.apply {
            // Leaves at once if the host activity is finishing, so no request starts.
            if (isFinishing) {
                return
            }
        }
        if (!refresh.isRefreshing) {
            refresh.isRefreshing = true
        }
        // Restarts paging: the first load asks for page 1, and after it succeeds page becomes 2.
        page = 1
        adapter.c()
        requestThemeList()
    }

    private fun requestThemeList() {
        LogUtils.log("requestApi")
        // the request object is only built; the list is loaded through the view model below
        val request = GetThemeListRequest(identifier, activityId, subjectStatus)
        if (likeWord.isNotEmpty()) {
            request.AddParam("like_word", likeWord)
        }
        request.AddParam("pageNumber", page.toString())
        request.AddParam("pageSize", "25")
        // likeWord and the current page are passed straight to the view model; an empty likeWord
        // is passed as is.
        val themeListDisposable = punchViewModel.fetchThemeList(identifier, activityId, subjectStatus, likeWord, page.toString()).subscribe({
            LogUtils.log("getThemeList", "succeed")
            onThemeListLoaded(it)
        }, {
            val throwable = it as ServerThrowable
            LogUtils.log("getThemeList", "failed")
            // Any error ends the refresh spinner before the code is checked.
            refresh?.isRefreshing = false
            // Only no_permission is acted on. Other server errors are logged and end the refresh
            // spinner, and the list keeps what it already shows.
            if (throwable.getError().error.code == "no_permission") {
                val message = throwable.getError().error.message_detail
                if (message != null) {
                    // With a detail message a NoPermissionMsg is posted after 200 ms through the
                    // main handler; without one a PunchErrorEvent carries the plain message.
                    // Either way the host activity is finished.
                    AppHandler.mainHandler().postDelayed({
                        AppHandler.post(NoPermissionMsg(message))
                    }, 200L)
                } else {
                    EventBus.getDefault().post(PunchErrorEvent(throwable.getError().error.message))
                }
                requireActivity().finish()
            }
        }, {
            // On completion the spinner stops and refreshEnabled is set to false.
            refresh?.let {
                refresh.isRefreshing = false
            }
            refreshEnabled = false
        })

        themeListDisposable.let {
            // The subscription is handed to RequestHelper together with this fragment.
            RequestHelper.bindLifecycle(it, this@PunchHistoryThemeFragment)
        }
    }

    private fun onThemeListLoaded(themeListResponse: ThemeListResponse) {
        refresh?.let {
            refresh.isRefreshing = false
        }
        adapter.b(themeListResponse.list)
        // Advanced only after a page arrives, so a failed request leaves the same page number for
        // onLoadMoreRetry.
        page++
        loadMoreEnabled = themeListResponse.meta.more

        // Checked after the new items are added, so the empty placeholder appears only when the
        // adapter holds no rows at all.
        if (adapter.itemCount == 0) {
            adapter.b(Empty(R.drawable.icon_empty_right, contextString(R.string.empty_theme)))
        }
    }

    override fun getRegister(): Register = Register.CD

    override fun onScrolled2(recyclerView: RecyclerView, dx: Int, dy: Int) {}

    /**
     * Runs on the main thread and restarts the list from page 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSubjectUpdateEvent(event: PunchSubjectUpdateEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} PunchSubjectUpdateEvent $event")
        reloadData()
    }

    /**
     * A finished punch reloads the list from the first page in the same way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchEvent(event: FinishPunchEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} FinishPunchEvent $event")
        LogUtils.log("receive add theme event in $subjectStatus")
        reloadData()
    }
}
