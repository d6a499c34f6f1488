package com.renrorel.coterie.ui.home.coterie.feed

import android.os.MessageQueue
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.ForegroundObserver as RequestHolder
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.vo.Tab
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.editor.viewmodel.ParseViewModel
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.home.config.vo.SortPattern
import com.renrorel.coterie.ui.home.coterie.feed.behaviour.FeedBehaviour
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.home.coterie.live.LiveListViewModel
import com.renrorel.coterie.ui.home.coterie.setting.LabelSetActivity
import com.renrorel.coterie.ui.im.ChatListViewModel
import com.renrorel.coterie.utils.AppBarStateChangeListener
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.DESView
import com.renrorel.coterie.widget.FloatDESView
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.dialog.PayDialog
import com.renrorel.coterie.widget.dialog.signin.SignInViewModel
import java.lang.ref.WeakReference
import java.util.HashSet
import kotlin.coroutines.CoroutineContext
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class CoterieFragment :
	AppBaseFragment(),
	DESView.SortChangeListener,
	FloatDESView.PosListener,
	ShareTopicDialog.ShareGroupCompanion.ShareClickListener,
	CoroutineScope {

	companion object {
		fun create() = CoterieFragment()

		/**
		 * Holds the fragment only through a WeakReference, so a queued idle callback does not keep
		 * a destroyed fragment alive. Once the fragment is collected, the callback does nothing.
		 */
		class FragmentIdleHandler(
			weakReference: WeakReference<CoterieFragment>
		) : MessageQueue.IdleHandler {
			private val ref: WeakReference<CoterieFragment> = weakReference
			override fun queueIdle(): Boolean {
				Log.d("CoterieFragment", "queueIdle")
				ref.get()?.buildShareThumb()
				// Returning false removes this handler from the MessageQueue after its first run,
				// so the thumbnail is built at most once per registration.
				return false
			}
		}
	}

	private var payDialog: PayDialog? = null
	private var idleHandler: FragmentIdleHandler? = null
	private var hasChildSpace = false
	private var pageIndex = 0
	private var behaviour: FeedBehaviour? = null

	private var feedLoaded = false
	private var loadingDialog: ShareTopicDialog? = null

	private var isRefreshing: Boolean = false
	private var selectedLabelIndex = 0
	private var isSpaceOpen = false
	private var hasClickedHomeTab = false

	private lateinit var identifier: String
	private lateinit var coterie: Coterie

	private var requestHolder: RequestHolder? = null
	private lateinit var topicsViewModel: TopicsViewModel
	private lateinit var mSignInModel: SignInViewModel
	private lateinit var mPermissionViewModel: PermissionViewModel
	private lateinit var mTopicEditorRepository: TopicEditorRepository

	private var hideNotifications = false
	private var isStarred = false
	private var forceRefresh = false

	private var coterieId: Long = 0
	private var imageBytes: ByteArray? = null
	private var job: Job? = null
	private val CYInvoke: () -> Unit = {}

	/**
	 * Coroutines run on the main thread under job. Job must be assigned before anything reads this
	 * context, or the non-null assertion throws.
	 */
	override val coroutineContext: CoroutineContext
		get() = Dispatchers.Main + job!!

	private val chatListViewModel: ChatListViewModel by lazy {
		// Scoped to the activity, so this instance is shared with other fragments of the same
		// activity.
		ViewModelProviders.of(requireActivity()).get(ChatListViewModel::class.java)
	}

	private val parseViewModel: ParseViewModel by lazy {
		ViewModelProvider(requireActivity()).get(ParseViewModel::class.java)
	}
	private val coterieViewModel: CoterieViewModel by lazy {
		// Scoped to this fragment, so it is cleared together with the fragment.
		ViewModelProvider(this).get(CoterieViewModel::class.java)
	}

	private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
		ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
	}

	private val liveListViewModel: LiveListViewModel by lazy {
		ViewModelProvider(this).get(LiveListViewModel::class.java)
	}

	private val args: CoterieFragmentArgs by navArgs()

	private var selectedTab = -1

	private var coterieDetailResponse: CoterieDetailResponse? by Delegates.observable<CoterieDetailResponse?>(null) { _, _, _ -> }

	private val uploadOptionDialog: ListDialog by lazy {
		ListDialog()
	}

	private val labels: MutableList<Label> = ArrayList()
	private val tabs = Tab.defaultTabs()
	private val adapter = com.werb.library.a_2()
	private val labelAdapter = com.werb.library.a_2()
	private var sortPatterns: MutableList<SortPattern> = ArrayList()

	private var pendingToast = ""

	/**
	 * 监听labels recyclerView 的添加删除
	 * 然后设置向上的箭头是否显示
	 */
	private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
		override fun onGlobalLayout() {
			// A width of 0 means the label list has not been laid out yet, or the view is gone
			// (null counts as 0). The arrow is only decided after a real layout pass.
			if (view?.findViewById<RecyclerView>(ViewIds.Id.labelRecycleView)?.width ?: 0 > 0) {
				// 只需要触发一次
				view?.findViewById<RecyclerView>(ViewIds.Id.labelRecycleView)?.viewTreeObserver
					?.removeOnGlobalLayoutListener(this)
				view?.findViewById<RelativeLayout>(ViewIds.Id.labelUpLayout)?.let {
					it.visibility =
						if (view?.findViewById<RecyclerView>(ViewIds.Id.labelRecycleView)
									?.canScrollHorizontally(1) == true
						)
							View.VISIBLE
						else
							View.GONE
				}
			}
		}
	}

	private val payNoticeCallback = object : com.werb.library.a.a_2() {
		override fun a(view: View, position: Int) {
			super.a(view, position)
			// Only the renew button inside the pay notice opens the renew dialog.
			if(view.id == R.id.llGoRenewPay){
				showRenewDialog()
			}
		}
	}
	private val liveCallback = LiveCallback(this)

	private val appBarListener = UploadItemClickListener(this)

	private val areaFeedCallback = AreaFeedCallback(this)

	private var isFirstLoad = true
	private var isFirstVisible = true
	private var initialized = true

	private val labelClickListener = object : com.werb.library.a.a_2() {
		override fun a(view: View, position: Int) {
			super.a(view, position)
			/**
			 * 最后一个是edit
			 * */
			if (position == (labels.size - 1) && labels[position].type_name == LabelType.invalid.name) {
				// An expired membership blocks opening the label editor and shows a renewal toast
				// instead.
				if(coterieDetailResponse?.me?.expired == true){
					ToastUtils.show(stringOf(R.string.try_after_renew_pay))
					return
				}
				LabelSetActivity.start(requireActivity(), identifier)
			} else {
				// Finds the first label already marked clicked. This expects at least one label to
				// be marked, since an index of -1 cannot be used on the list.
				var index = -1
				labels.forEachIndexed { indexOfLabels, label ->
					if (label.isClicked && index == -1) {
						index = indexOfLabels
					}
				}
				// Clearing the old selection before marking the tapped label keeps a single label
				// selected.
				labels[index].isClicked = false
				labels[position].isClicked = true
				labelAdapter.notifyDataSetChanged()
				// The page index is updated before onSortChanged(true) runs, so the sort change
				// works with the tapped label's position.
				setPageIndex(position)
				onSortChanged(true)
				return
			}
		}
	}

	private val blockedCallback = ItemClickListener(this)
	private val pendingPositions = HashSet<Int>()

	private var appBarState: AppBarStateChangeListener.State = AppBarStateChangeListener.State.EXPANDED

	private val appBarListener2 = AppBarStateListener(this)
}
