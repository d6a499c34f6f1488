/*
 * Renders the account screen as one list: a user header (the signed-in user or a guest
 * placeholder), menu rows with counts, dividers and a version footer, and routes taps on those
 * rows to other screens. onViewCreated registers the row layouts, wires the activity-scoped
 * version-check view model and only then builds the list, because building reads that view model.
 * Each time the fragment resumes or is shown again, the user is reloaded into AccountStore and
 * rows whose shown values differ get new objects. Rows are identified everywhere by their MeItem
 * display text, so click dispatch, refresh lookups and version updates all depend on those strings
 * staying distinct. EventBus login, logout and profile events send a fresh header object for
 * position 0.
 */
package com.renrorel.coterie.ui.me

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.persistence.CheckNewVersionViewModel
import com.renrorel.coterie.api.repository.CheckNewVersionRepository
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.stringOf as appString
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf as localString
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.MeItem
import com.renrorel.coterie.network.viewmodel.SystemViewModel
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.proxy.ShareApp
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.setting.SettingDarkModeActivity
import com.renrorel.coterie.ui.home.creation.CreateInviteActivity
import com.renrorel.coterie.ui.home.creation.CreateSpaceInfoActivity
import com.renrorel.coterie.ui.login.BindPhoneActivity
import com.renrorel.coterie.ui.login.LoginActivity
import com.renrorel.coterie.ui.login.SessionEvent
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.notify.NotifyFragmentArgs
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.card.AppVersionHolder
import com.renrorel.coterie.widget.card.DivisionViewHolder
import com.renrorel.coterie.widget.card.MeItemViewHolder
import com.renrorel.coterie.widget.card.UserInfoHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.fragment_me.*
import kotlinx.android.synthetic.main.fragment_me.view.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference

/**
 * State shared across callbacks: noticeCount and notifyClicked carry the unread badge between
 * buildItems and the notification tap, and isEditable decides whether version notices are shown.
 */
class MeFragment : AppBaseFragment() {

    /**
     * A single listener instance serves every MeItem row.
     */
    private val itemListener = ItemListener()

    /**
     * Navigation arguments; only count is read here, as the initial unread notification count.
     */
    private val args: MeFragmentArgs by navArgs()

    /**
     * Scoped to this fragment through ViewModelProvider(this) and created on first use, which is
     * the first refreshUser call.
     */
    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(this).get(UserViewModel::class.java)
    }

    /**
     * Also fragment-scoped; used only for loading settings before creating a space.
     */
    private val systemViewModel: SystemViewModel by lazy {
        ViewModelProvider(this).get(SystemViewModel::class.java)
    }
    /**
     * Assigned in observeUpdateNotice; reading it before that call has run throws
     * UninitializedPropertyAccessException, which is why onViewCreated calls observeUpdateNotice
     * before buildItems.
     */
    private lateinit var newVersionViewModel: CheckNewVersionViewModel

    private val adapter = com.werb.library.MoreAdapter()
    /**
     * Null means no badge number on the notification row; 0 is set after the row has been opened.
     */
    private var noticeCount: Int? = null
    /**
     * Once true it stays true, so any later buildItems call keeps the badge hidden even though
     * args.count is unchanged.
     */
    private var notifyClicked  = false

    /**
     * Gates the noticeState observer: false until the user taps the version-check row, and nothing
     * here sets it back to false.
     */
    private var isEditable = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_me, container, false)
        // The back arrow finishes the hosting activity instead of popping the navigation back
        // stack.
        view.toolbar.navigationIcon = context?.drawableOf(R.drawable.svg_back_dark)
        view.toolbar.setNavigationOnClickListener {
            requireActivity().finish()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter.e()
        // The header layout is paired with UserInfoHolder, so the UserInfo objects handed over in
        // buildItems and the event handlers are drawn with it.
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_me_header, UserInfoHolder::class.java))
        // itemListener is passed only with the MeItem row registration, so only those rows reach
        // ItemListener.onItemClick.
        adapter.a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_me_item,
                MeItemViewHolder::class.java,
                itemListener
            )
        )
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_division, DivisionViewHolder::class.java))
        adapter.a(AppVersionHolder::class.java)
        adapter.a(recyclerView)

        // Must run before buildItems: buildItems reads newVersionViewModel.state when an activity
        // is attached.
        observeUpdateNotice()
        buildItems()

    }

    /**
     * With show/hide fragment transactions onResume does not fire, so becoming visible again
     * reloads the user here as well.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshUser()
        }
    }

    /**
     * Reloads the user every time the fragment resumes, so counts and header reflect edits made on
     * other screens.
     */
    override fun onResume() {
        super.onResume()

        refreshUser()
    }

    /**
     * Builds the list in display order: header, divider, wallet, posts, likes and favorites,
     * divider, notifications, divider, create space, divider, push and dark mode settings,
     * divider, about us, version check, then the version footer string.
     */
    private fun buildItems() {
        with(adapter) {
            c()

            // The unread count is shown only until the notification entry has been opened
            noticeCount =  (if (args.count < 1 || notifyClicked) null else args.count)
            // Guests get a placeholder header built from string resources instead of a real
            // UserInfo.
            if (AccountStore.user != null) {
                b(AccountStore.user!!)
            } else {
                b(guestUserInfo())
            }

            // The first divider is dimen_10 high with no padding; every later group divider is
            // dimen_20 high with a padding colour.
            b(
                Division(
                    dividerColor = colorOf(R.color.colorWindowBg),
                    height = resources.getDimension(R.dimen.dimen_10).toInt()
                )
            )

            // The wallet row carries no count; it is marked VIP and shows an arrow instead.
            b(
                MeItem(
                    icon = R.drawable.svg_wallet,
                    name = getString(R.string.me_wallet),
                    showArrow = true,
                    isVip = true
                )
            )

            // For a guest AccountStore.user is null, so num is null and no count is passed for
            // this row.
            b(
                MeItem(
                    icon = R.drawable.svg_post,
                    name = getString(R.string.me_post),
                    num = AccountStore.user?.topics_count
                )
            )
            b(
                MeItem(
                    icon = R.drawable.svg_star,
                    name = getString(R.string.me_like_and_favorite),
                    num = AccountStore.user?.like_favorite_topics_count
                )
            )

            b(
                Division(
                    dividerColor = colorOf(R.color.colorWindowBg),
                    height = resources.getDimension(R.dimen.dimen_20).toInt(),
                    withPadding = true,
                    paddingColor = colorOf(R.color.colorLineBg)
                )
            )
            // Uses noticeCount as computed just above, e.g. args.count = 3 and not yet clicked
            // gives 3, while args.count = 0 gives null.
            b(
                MeItem(
                    icon = R.drawable.svg_my_notication,
                    name = getString(R.string.my_notification),
                    num = noticeCount,
                    showDot = true
                )
            )

            b(
                Division(
                    dividerColor = colorOf(R.color.colorWindowBg),
                    height = resources.getDimension(R.dimen.dimen_20).toInt(),
                    withPadding = true,
                    paddingColor = colorOf(R.color.colorLineBg)
                )
            )
            b(
                MeItem(
                    icon = R.drawable.svg_create_space,
                    name = getString(R.string.create_space)
                )
            )

            b(
                Division(
                    dividerColor = colorOf(R.color.colorWindowBg),
                    height = resources.getDimension(R.dimen.dimen_20).toInt(),
                    withPadding = true,
                    paddingColor = colorOf(R.color.colorLineBg)
                )
            )
            b(
                MeItem(
                    icon = R.drawable.svg_notication,
                    name = getString(R.string.push_settings)
                )
            )
            b(
                MeItem(
                    icon = R.drawable.svg_dark_mode,
                    name = getString(R.string.dark_mode_settings)
                )
            )

            b(
                Division(
                    dividerColor = colorOf(R.color.colorWindowBg),
                    height = resources.getDimension(R.dimen.dimen_20).toInt(),
                    withPadding = true,
                    paddingColor = colorOf(R.color.colorLineBg)
                )
            )

            b(
                MeItem(
                    icon = R.drawable.svg_praise_app,
                    name = appString(R.string.about_us)
                )
            )
            b(
                MeItem(
                    icon = R.drawable.svg_new_version_icon,
                    name = getString(R.string.me_new_check2),
                    isCurrentVersion = (if (activity!= null) {newVersionViewModel.state.value == true} else {false})
                )
            )
            // Release builds show only the name, e.g. v2.3.0; other builds append the code, e.g.
            // v2.3.0 (230).
            if (AppEnvironment.AgreementUrls.isRelease()) {
                b("v" + versionName())
            } else {
                b("v" + versionName() + " (" + versionCode() + ")")
            }
        }
    }

    /**
     * Refreshes rows in place after a user reload instead of rebuilding the list, and swaps a row
     * only when its shown value differs from AccountStore.user.
     */
    private fun diffUserInfo() {
        with(adapter) {

            // Takes the first UserInfo in the list, which buildItems always places at the top.
            val holderUserInfo: UserInfo? =
                this.a().asSequence().filterIsInstance<UserInfo>().firstOrNull()
            // Only a change of nickname or avatar URL replaces the header; other profile fields
            // changing alone leave it as is.
            if (holderUserInfo != null && AccountStore.user != null && (AccountStore.user!!.nickname != holderUserInfo.nickname || AccountStore.user!!.avatar.url != holderUserInfo.avatar.url)) {
                b(adapter.a(holderUserInfo), AccountStore.user!!)
            }

            // Rows are found by their text from MyApp.instance, so this works only while that text
            // equals the name buildItems set with getString.
            val holderPost: MeItem? =
                this.a().asSequence().filterIsInstance<MeItem>()
                    .firstOrNull() { it -> it.name == MyApp.instance.localString(R.string.me_post) }
            // E.g. the row shows 5 and the server now reports 6, so a new post row with 6 is sent;
            // if both are 5 nothing happens.
            if (holderPost != null && holderPost.num!= AccountStore.user?.topics_count) {
                b(
                    adapter.a(holderPost),
                    MeItem(
                        icon = R.drawable.svg_post,
                        name = MyApp.instance.localString(R.string.me_post),
                        num = AccountStore.user?.topics_count
                    )
                )
            }

            val holderFavorite: MeItem? =
                this.a().asSequence().filterIsInstance<MeItem>()
                    .firstOrNull() { it -> it.name == MyApp.instance.localString(R.string.me_star) }
            if (holderFavorite != null && holderFavorite.num!= AccountStore.user?.favorited_topics_count) {
                b(
                    adapter.a(holderFavorite),
                    MeItem(
                        icon = R.drawable.svg_star,
                        name = MyApp.instance.localString(R.string.me_star),
                        num = AccountStore.user?.favorited_topics_count
                    )
                )
            }

            // Unlike the other rows, the wallet row is replaced on every refresh whenever it
            // exists, with no comparison.
            val holderWallet: MeItem? =
                this.a().asSequence().filterIsInstance<MeItem>()
                    .firstOrNull() { it -> it.name == MyApp.instance.localString(R.string.me_wallet) }
            if (holderWallet != null) {
                b(
                    adapter.a(holderWallet),
                    MeItem( icon = R.drawable.svg_wallet,
                        name =  MyApp.instance.localString(R.string.me_wallet),
                        showArrow = true,
                        isVip = true
                    )
                )
            }

            val holdCollection: MeItem? =
                this.a().asSequence().filterIsInstance<MeItem>()
                    .firstOrNull() { it -> it.name == MyApp.instance.localString(R.string.me_like_and_favorite) }
            // Same comparison as the post row, against like_favorite_topics_count.
            if (holdCollection != null && holdCollection.num != AccountStore.user?.like_favorite_topics_count) {
                b(
                    adapter.a(holdCollection),
                    MeItem(
                        icon = R.drawable.svg_star,
                        name =  MyApp.instance.localString(R.string.me_like_and_favorite),
                        num = AccountStore.user?.like_favorite_topics_count
                    )
                )
            }
        }
    }

    /**
     * Returns the installed version name, an empty string if the package cannot be found, or null
     * when there is no context.
     */
    private fun versionName(): String? {
        val packageManager = context?.packageManager
        var packInfo: PackageInfo? = null
        if (packageManager != null) {
            try {
                // Flag 0 asks only for basic package info, which is enough for the version name
                // and code.
                packInfo = packageManager.getPackageInfo(context?.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return ""
            }
        }

        return packInfo?.versionName
    }
    /**
     * Same lookup as versionName, returning 0 when the package is not found and null without a
     * context.
     */
    private fun versionCode(): Int? {
        val packageManager = context?.packageManager
        var packInfo: PackageInfo? = null

        if (packageManager != null) {
            try {
                packInfo = packageManager.getPackageInfo(context?.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return 0
            }
        }
        return packInfo?.versionCode
    }


    /**
     * Settings are fetched first; their space_invitation_code flag decides whether space creation
     * starts with the invite screen or goes straight to the space info screen.
     */
    private fun checkInvite() {
        systemViewModel.loadSettings {
            if (it.space_invitation_code) {
                CreateInviteActivity.start(activity)
            } else {
                // If the fragment has lost its activity by the time settings arrive, the lambda
                // just returns and nothing is started.
                CreateSpaceInfoActivity.start(activity ?: return@loadSettings)
            }
        }
    }

    /**
     * Dispatches row taps by comparing the tapped item's text with string resources; when takes
     * the first branch whose text matches, so two rows sharing one text would both go to that
     * branch.
     */
    inner class ItemListener : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Relies on the clicked view's tag being a MeItem; a missing or different tag makes
            // this cast throw.
            val name = (view.tag as MeItem).name
            when (name) {
                appString(R.string.me_wallet) -> {
                    MyWalletActivity.start(activity)
                }

                appString(R.string.my_notification) -> {
                    // Opens the notification screen with the mine notice type and an empty title,
                    // passed through NotifyFragmentArgs so the bundle has the shape that
                    // destination reads.
                    val b = Bundle()
                    b.run {
                        putString("type", NewNoticeType.mine.name)
                        putString("title", "")
                    }
                    val args = NotifyFragmentArgs.fromBundle(b).toBundle()
                    findNavController().navigate(R.id.NotifyFragment, args)

                    // Only a positive badge is cleared; null (no badge) and 0 skip the row update.
                    if (noticeCount!= null && noticeCount!! > 0) {
                        // Setting notifyClicked keeps the badge hidden if buildItems runs again;
                        // e.g. args.count 3, tap, the row now gets num 0 and a rebuild would give
                        // null.
                        noticeCount = 0
                        notifyClicked = true
                        val holderNotice: MeItem? =
                            adapter.a().asSequence().filterIsInstance<MeItem>()
                                .firstOrNull() { it -> it.name == MyApp.instance.localString(R.string.my_notification) }
                        // The row is located by its text again, so the new MeItem must keep the
                        // same name, icon and showDot as in buildItems.
                        if (holderNotice != null) {
                            adapter.b(
                                adapter.a(holderNotice),
                                MeItem(
                                    icon = R.drawable.svg_my_notication,
                                    name = getString(R.string.my_notification),
                                    num = noticeCount,
                                    showDot = true
                                )
                            )
                        }
                    }

                }

                // Space creation needs a signed-in user with a phone number: without a token or
                // user it opens login, with an empty or null phone_number it opens phone binding,
                // otherwise it checks settings.
                appString(R.string.create_space) -> {
                    if (AccountStore.token == null || AccountStore.user == null) {
                        LoginActivity.startLogin(activity)
                    } else {
                        if (TextUtils.isEmpty(AccountStore.user!!.phone_number)) {
                            BindPhoneActivity.start(requireActivity())
                        } else {
                            checkInvite()
                        }
                    }
                }

                appString(R.string.me_post) -> {
                    MyTopicsActivity.start(activity)
                }

                // Opens the same topics screen as the post row, with null and true as its extra
                // arguments.
                getString(R.string.me_like_and_favorite) -> {
                    MyTopicsActivity.start(activity, null, true)
                }

                appString(R.string.push_settings) -> {
                    PushSettingsActivity.start(activity)
                }

                appString(R.string.dark_mode_settings) -> {
                    SettingDarkModeActivity.start(requireActivity(), "")
                }

                appString(R.string.me_feed_back) -> {
                    val body =
                        "\n\n\n\n\n\n\n\n\n\nOS:Android\nPhone Brand:" + Build.BRAND + "\nSystem Version:" + Build.VERSION.RELEASE + "\nDevice Model:" + Build.MODEL + "\nApp Version:" + context?.let { LogUtils.getVersionName(it) }
                    val uri = Uri.parse("mailto:support@mail.example")
                    val it = Intent(Intent.ACTION_SENDTO, uri)
                    it.putExtra(Intent.EXTRA_SUBJECT, MyApp.instance.localString(R.string.comments_feedback))
                    it.putExtra(Intent.EXTRA_TEXT, body)
                    startActivity(Intent.createChooser(it, MyApp.instance.localString(R.string.place_select_email_app)))
                    requireActivity().overridePendingTransition(
                        R.anim.activity_anim_bottom_to_top,
                        R.anim.activity_anim_scale_1_09
                    )

                }
                appString(R.string.me_praise) -> {
                    try {
                        val uri = Uri.parse("market://details?id=" + requireContext().packageName)
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = uri;
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent);
                        systemViewModel.verifyCode("", 0, "circle_setting")
                    } catch (e: Exception) {
                        ToastUtils.show(
                            requireContext(),
                            appString(R.string.praise_error)
                        )
                        e.printStackTrace();
                    }
                }
                appString(R.string.me_recommend) -> {
                    val context = context ?: return
                    val i = ShareManager().getCopyUrlShareTargets()
                    val dialog = ShareTopicDialog(context,i)
                    dialog.setOnShareClickListener(object : ShareTopicDialog.ShareGroupCompanion.ShareClickListener {
                        @SuppressLint("SwitchIntDef")
                        override fun onShareClick(data: ShareTopicDialog.ShareGroupCompanion.ShareItem) {
                            dialog.dismiss()
                            if (data.shareTo == ShareTo.WECHAT.name) {
                                ShareManager().share(ShareData(ShareTo.WECHAT.name, ShareType.LINK.name, null, null, null, ShareApp(), null))
                            } else if(data.shareTo == ShareTo.WECHAT_MOMENT.name) {
                                ShareManager().share(ShareData(ShareTo.WECHAT_MOMENT.name, ShareType.LINK.name, null, null, null, ShareApp(), null))
                            } else if(data.shareTo == ShareTo.QQ.name) {
                                activity?.let { it1 -> ShareManager(WeakReference(it1)).share(ShareData(ShareTo.QQ.name, ShareType.LINK.name, null, null, null, ShareApp(), null)) }

                            } else if(data.shareTo == ShareTo.WEIBO.name) {
                                activity?.let { it1 -> ShareManager(WeakReference(it1)).share(ShareData(ShareTo.WEIBO.name, ShareType.LINK.name, null, null, null, ShareApp(), null)) }

                            } else if(data.shareTo == ShareTo.COPY_URL.name) {
                                val cmb  = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cmb.setText(AppEnvironment.AgreementUrls.shareUrl())
                                ToastUtils.show(context, context.getString(R.string.copy_success))
                            }else if(data.shareTo == ShareTo.MORE.name) {
                                activity?.let { it1 -> ShareManager(WeakReference(it1)).share(ShareData(ShareTo.MORE.name, ShareType.LINK.name, null, null, null, ShareApp(), null)) }

                            }else if(data.shareTo == ShareTo.FACEBOOK.name) {
                                activity?.let { it1 -> ShareManager(WeakReference(it1)).share(ShareData(ShareTo.FACEBOOK.name, ShareType.LINK.name, null, null, null, ShareApp(), null)) }

                            }else if(data.shareTo == ShareTo.TWITTER.name) {
                                activity?.let { it1 -> ShareManager(WeakReference(it1)).share(ShareData(ShareTo.TWITTER.name, ShareType.LINK.name, null, null, null, ShareApp(), null)) }

                            }

                        }
                    })
                    dialog.show()
                }

                appString(R.string.me_attention) -> {
                    val context = context ?: return
                    val cmb  = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cmb.setText(getString(R.string.coterie_team))

                    val dialog = AskDialog.newInstance()
                    dialog.content(appString(R.string.me_attention_dialog))
                    dialog.positive(appString(R.string.open_wx)){
                        ShareManager().share(ShareData(ShareTo.WECHAT.name, ShareType.OPEN_WECHAT.name,  null, null, null, ShareApp(), null))
                    }
                    dialog.show(childFragmentManager, AskDialog::class.java.simpleName)
                }
                // requireActivity throws if the fragment is detached when the tap arrives.
                appString(R.string.about_us) -> {
                    AboutUsActivity.launch(requireActivity())
                }

                // Turns on notice display before requesting, so the noticeState result of this
                // request can show its notice.
                appString(R.string.me_new_check2) -> {
                    isEditable = true
                    newVersionViewModel.requestNewVersion(true)
                }

            }
        }
    }

    /**
     * Sets up the version-check view model and both observers; it returns early when the fragment
     * is not added or has no activity, leaving newVersionViewModel unassigned.
     */
    private fun observeUpdateNotice() {
        if (!isAdded) {
            return
        }
        val activity = activity ?: return
        // Obtained from the activity's store with a custom factory, so other fragments of the same
        // activity asking for it get the same instance and the same state.
        newVersionViewModel = ViewModelProviders.of(
            activity,
            CheckNewVersionViewModel.CheckNewVersionViewModelFactory(
                CheckNewVersionRepository(
                )
            )
        )[CheckNewVersionViewModel::class.java]
        // updateNotice and monetState below both follow the fragment's view lifecycle.
        newVersionViewModel.noticeState.observe(viewLifecycleOwner, Observer {
            // Notices that arrive before the user has tapped version check are dropped.
            if (!isEditable) {
                return@Observer
            }
            // Uses the activity captured when observing started, not the fragment's current one.
            newVersionViewModel.showNotice(activity, true)
        })
        // LiveData delivers to an observer only once the view lifecycle is started, after
        // buildItems has run in onViewCreated, so the row searched for below exists.
        newVersionViewModel.state.observe(viewLifecycleOwner, Observer {
            // A null state means no result yet, so the row keeps its current flag.
            if (it == null){
                return@Observer
            }
            // Scans by position instead of filtering, because the replacement call takes the index
            // directly.
            for (position in 0 until adapter.itemCount) {
                val item = adapter.a(position)
                if (item is MeItem) {
                    if (item.name == getString(R.string.me_new_check2) ) {
                        adapter.b(position, MeItem(
                            icon = R.drawable.svg_new_version_icon,
                            name =  getString(R.string.me_new_check2),
                            isCurrentVersion = it
                        ))
                        // Stops at the first matching row; only one version-check row is built.
                        break
                    }
                }
            }
        })
    }

    /**
     * Builds a header for signed-out users; without a context the nickname keeps its UserInfo
     * default and the bio is null.
     */
    private fun guestUserInfo(): UserInfo {
        val userInfo = UserInfo()
        context?.getString(R.string.un_login)?.let { userInfo.nickname = it }
        userInfo.bio = context?.getString(R.string.please_login_to)
        return userInfo
    }

    /**
     * On success the reloaded user replaces AccountStore.user before diffUserInfo compares the
     * list against it; that order matters because diffUserInfo reads AccountStore.user.
     */
    private fun refreshUser() {
        userViewModel.loadUserInfo({
            AccountStore.user = it
            diffUserInfo()
        })
    }

    override fun getRegister(): Register {
        return Register.CD
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sessionEvent(event: SessionEvent) {
        Log.d("MyEventBus", javaClass.name + " SessionEvent " + event)
        if (event.isLogin()) {
            if (AccountStore.user != null) {
                // Position 0 is the header only because buildItems puts it first; a login event
                // with no user loaded yet leaves the header unchanged.
                adapter.b(0, AccountStore.user!!)
            }
        } else {
            // On logout the header becomes the guest placeholder, but the counts in the other rows
            // are not touched here.
            adapter.b(0, guestUserInfo())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun myInfoEvent(event: MyInfoEvent) {
        Log.d("MyEventBus", javaClass.name + " MyInfoEvent " + event)
        if (AccountStore.user != null) {
            adapter.b(0, AccountStore.user!!)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
