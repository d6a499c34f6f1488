/*
 * Runs a group-chat creation screen whose settings list holds avatar, name, description, join
 * rule, member limit and an audit switch, with all state kept in an activity-scoped
 * ChatSettingViewModel. Input flows into view-model LiveData: the name through the text watcher,
 * the description through an event-bus subscriber and the member limit through the options picker.
 * Each observer then rebuilds the row found by its title and rechecks the Create button.
 * onViewCreated must run in its set order, because the observers search rows made by
 * populateSettings and pvOptions is lateinit. Create packs view-model state into a SaveChat, and a
 * non-null value on errorLiveData then opens the chat and finishes the activity.
 */
package com.renrorel.coterie.ui.im.setting

import com.renrorel.coterie.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import com.renrorel.coterie.R
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.findIndexWithTitle
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.SettingItemRight
import com.renrorel.coterie.model.SettingItemSwitch
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.setting.CoterieDescEvent
import com.renrorel.coterie.ui.im.event.Condition
import com.renrorel.coterie.ui.im.event.GroupEventStub
import com.renrorel.coterie.ui.im.event.SaveChat
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.SingleChoiceRecyclerView
import com.renrorel.coterie.widget.pickerview.builder.OptionsPickerBuilder
import com.renrorel.coterie.widget.pickerview.listener.CustomLayoutListener
import com.renrorel.coterie.widget.pickerview.listener.OnOptionsSelectListener
import com.renrorel.coterie.widget.pickerview.listener.SelectionListener
import com.renrorel.coterie.widget.pickerview.view.OptionsPickerView
import com.renrorel.coterie.widget.card.RightEdit
import com.renrorel.coterie.widget.card.RightEditHolder
import com.renrorel.coterie.widget.card.SettingItemHolder
import com.renrorel.coterie.widget.card.SettingSwitchHolder
import com.renrorel.coterie.widget.card.SettingTitleData
import com.renrorel.coterie.widget.card.SettingTitleHolder
import com.renrorel.coterie.widget.card.TextAndAvatar
import com.renrorel.coterie.widget.card.TextAndAvatarHolder
import com.werb.azure.Azure
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Fragment for the group-chat creation form; it keeps no form state of its own beyond the adapter
 * and the picker.
 */
class CreateChatFragment : AppBaseFragment() {


    /**
     * Assigned once in the init block, so the same adapter instance survives view recreation while
     * its rows are rebuilt in onViewCreated.
     */
    private val adapter: MoreAdapter
    /**
     * Scoped to the activity, not the fragment, so the values survive this view being destroyed
     * and recreated; first access needs the fragment to be attached.
     */
    private val imSettingViewModel: IMSettingViewModel by lazy {
        ViewModelProviders.of(requireActivity(), IMSettingViewModel.Factory()).get(
            IMSettingViewModel::class.java
        )
    }

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            LogUtils.log("CreateChatFragment","chatName  postValue afterTextChanged  ")
            // Posts the trimmed text, so "  Team  " becomes "Team" and an all-space name becomes
            // empty, which keeps the Create button disabled.
            imSettingViewModel.nameLiveData.postValue(s.toString().trim())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

    }


    /**
     * Asks for storage read permission and opens the gallery only when it is granted; a denial
     * does nothing.
     */
    inner class AvatarClickListener : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val activity = requireActivity()
            Azure(activity).permissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe {
                    if (it) openImagePicker()
                }.request()
        }
    }

    private val avatarClickListener = AvatarClickListener()

    /**
     * Set at the end of onViewCreated by setupPickerView; showChoiceMemberLimit before that would
     * throw an uninitialized-property exception.
     */
    private lateinit var pvOptions: OptionsPickerView<Int>

    init {
        adapter = MoreAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_im_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogUtils.log("CreateChatFragment","onViewCreated")
        setupToolbar()
        adapter.e()
        adapter.a(TextAndAvatarHolder::class.java,avatarClickListener)
        adapter.a(SettingTitleHolder::class.java)
        adapter.a(RightEditHolder::class.java)
        // Both item registrations carry chatName as their identifier, falling back to an empty
        // string when it is null.
        adapter.a(
            RegisterItem(
                R.layout.layout_coterie_setting_right_title,
                SettingItemHolder::class.java,
                null,
                mapOf("identifier" to (imSettingViewModel.chatName ?: ""))
            )
        )

        adapter.a(
            RegisterItem(
                R.layout.layout_coterie_setting_switch,
                SettingSwitchHolder::class.java,
                null,
                mapOf("identifier" to (imSettingViewModel.chatName ?: ""))
            )
        )

        val layout = requireView().findViewById<SingleChoiceRecyclerView>(R.id.recyclerView)
        adapter.a(layout)
        // populateSettings must run before observeViewModel, because every observer looks rows up
        // by the same title strings created there.
        populateSettings()
        observeViewModel()

        setupPickerView()
    }


    private fun observeViewModel() {
        // These observers use the view lifecycle as owner, so they are removed when the view is
        // destroyed.
        imSettingViewModel.chatAvatar.observe(viewLifecycleOwner, Observer {
            // A null avatar is ignored, so the row keeps its empty initial value.
            if (it != null) {
                LogUtils.log("CreateChatFragment","viewModel.chatAvatar observe")
                LogUtils.log("创建群聊头像更新")
                // The avatar row is located by its title text rather than by a fixed position, so
                // moving rows in populateSettings does not break the update.
                val index = adapter.findIndexWithTitle(getStringRes(R.string.group_chat_avatar))
                val item = TextAndAvatar(getStringRes(R.string.group_chat_avatar), it)
                adapter.b(index, item)
                updateCreateButton()
            }
        })

        imSettingViewModel.nameLiveData.observe(
            viewLifecycleOwner,
            Observer {
                LogUtils.log("CreateChatFragment","chatName observe")
                if (it != null) {
                    val index = adapter.findIndexWithTitle(getStringRes(R.string.group_chat_name))
                    // The same textWatcher is handed to the rebuilt row, so edits keep flowing
                    // back into nameLiveData.
                    val item = RightEdit(
                        getStringRes(R.string.group_chat_name),
                        it,
                        getStringRes(R.string.please_input_group_chat_name),
                        textWatcher
                    )
                    adapter.b(index, item)
                    updateCreateButton()
                }
            }
        )


        imSettingViewModel.noticeLiveData.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                val index = adapter.findIndexWithTitle(getStringRes(R.string.group_chat_desc))
                val item = SettingItemRight(getStringRes(R.string.group_chat_desc), it)
                adapter.b(index, item)
                updateCreateButton()
            }
        })

        // Forces the join rule open when no conditions are set; for example, joinable false with
        // an empty conditions list becomes true and the row shows the "all" label.
        imSettingViewModel.setJoinable(imSettingViewModel.joinable || imSettingViewModel.conditions.isEmpty())

        // The join rule is read once per view creation and not observed, so later changes to
        // joinable appear only after the view is rebuilt.
        val value = getStringRes(if (imSettingViewModel.joinable) R.string.all else R.string.custom_score_rule)
        val index = adapter.findIndexWithTitle(getStringRes(R.string.group_chat_join_rule))
        val item = SettingItemRight(getStringRes(R.string.group_chat_join_rule), value, backgroundColor = getColorRes(R.color.colorWindowBg))
        adapter.b(index, item)
        // The posted value is the member limit chosen in the picker; for example, 50 is formatted
        // through people_count and replaces the default 200 row.
        imSettingViewModel.statusCodeLiveData.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                val index = adapter.findIndexWithTitle(getStringRes(R.string.group_chat_member_limit))
                val item = SettingItemRight(
                    getStringRes(R.string.group_chat_member_limit),
                    String.format(
                        getStringRes(R.string.people_count),
                        it
                    ),
                    backgroundColor = getColorRes(R.color.colorWindowBg)
                )
                adapter.b(index, item)
            }
        })


        // Read once rather than observed; a null value leaves the audit switch at its initial
        // true.
        imSettingViewModel.loadingLiveData.value?.let {
            val index = adapter.findIndexWithTitle(getStringRes(R.string.join_group_chat_audit))
            val item = SettingItemSwitch(getStringRes(R.string.join_group_chat_audit), it)
            adapter.b(index, item)
        }

        // Save results are also observed with the view lifecycle, like the observers above.
        imSettingViewModel.saveChatLiveData.observe(viewLifecycleOwner, Observer {

            // A non-null save result is passed to loadChatId, and a null result only hides the
            // global loading.
            it?.run {
                LogUtils.log("公开群 saveChatLiveData $this")

                imSettingViewModel.loadChatId(this)
            } ?: showGlobalLoading(false)
        })

        // A non-null value here is treated as the new chat id and starts the success path in
        // SaveSuccessObserver.
        imSettingViewModel.errorLiveData.observe(viewLifecycleOwner, SaveSuccessObserver())
    }

    private fun populateSettings() {
        // Resets the list first so that re-entering onViewCreated does not stack a second copy of
        // the rows.
        adapter.c()

        adapter.b(SettingTitleData(getStringRes(R.string.open_group_chat),getColorRes(R.color.colorTitleTextLevel2),14f,dpToPx(27f),Typeface.DEFAULT_BOLD, backgroundColor = getColorRes(R.color.colorWindowGreyBg)))
        adapter.b(Division(getColorRes(R.color.colorWindowGreyBg), dpToPx(16f)))
        adapter.b(Line(dpToPx(1f), 0, getColorRes(R.color.colorLineBg)))
        adapter.b(Division(getColorRes(R.color.colorWindowBg), dpToPx(10f)))

        // Avatar and name start empty, which is why updateCreateButton leaves Create disabled
        // until both are filled.
        adapter.b(TextAndAvatar(getStringRes(R.string.group_chat_avatar), ""))
        adapter.b(RightEdit(getStringRes(R.string.group_chat_name), "", getStringRes(R.string.please_input_group_chat_name), textWatcher))
        // The description row starts with no value and shows its placeholder text in the grey
        // value color.
        adapter.b(SettingItemRight(getStringRes(R.string.group_chat_desc), backgroundColor = getColorRes(R.color.colorWindowBg), valueColor = getColorRes(R.color.color_C3C3C3), placeHolder = getStringRes(R.string.please_input_group_chat_desc)))

        adapter.b(Division(getColorRes(R.color.colorWindowBg), dpToPx(10f)))
        adapter.b(Line(dpToPx(1f), 0, getColorRes(R.color.colorLineBg)))
        adapter.b(Division(getColorRes(R.color.colorWindowBg), dpToPx(10f)))

        adapter.b(SettingItemRight(getStringRes(R.string.group_chat_join_rule), getStringRes(R.string.all), backgroundColor = getColorRes(R.color.colorWindowBg)))
        // The 200 shown here matches the fallback maxNumber used by the Create click when no limit
        // has been picked.
        adapter.b(SettingItemRight(getStringRes(R.string.group_chat_member_limit),String.format(getStringRes(R.string.people_count), 200), backgroundColor = getColorRes(R.color.colorWindowBg)))
        // The audit switch starts on, matching the Create click, which treats a missing value as
        // audit required.
        adapter.b(SettingItemSwitch(getStringRes(R.string.join_group_chat_audit), true))
        adapter.b(Division(getColorRes(R.color.colorWindowBg), dpToPx(10f)))
        adapter.b(Line(dpToPx(1f), 0, getColorRes(R.color.colorLineBg)))

    }

    override fun onDestroyView() {
        LogUtils.log("CreateChatFragment","onDestroyView")
        LogUtils.log(this)
        super.onDestroyView()
    }

    override fun onDestroy() {
        LogUtils.log("CreateChatFragment","onDestroy")
        super.onDestroy()
    }

    override fun getRegister(): Register = Register.CD

    /**
     * The description is edited outside this fragment and comes back as an event; posting it to
     * noticeLiveData lets the observer refresh the row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun descUpdate(event: CoterieDescEvent) {
        imSettingViewModel.noticeLiveData.postValue(event.desc)
    }

    /**
     * Opens the member-limit picker on request from the list; this needs setupPickerView to have
     * run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showChoiceMemberLimit(event: GroupEventStub) {
        pvOptions.show()
    }


    private fun openImagePicker() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // The intent is started from the activity, so the picked image is delivered to the
        // activity's onActivityResult, not to this fragment.
        requireActivity().startActivityForResult(intent, RequestCodes.code18)
    }

    // The create button is only usable once both a name and an avatar are set
    private fun updateCreateButton() {
        // Both the name and the avatar must be non-null and non-empty; either one missing dims the
        // button to 0.4 alpha and disables it.
        if (!imSettingViewModel.nameLiveData.value.isNullOrEmpty() && !imSettingViewModel.chatAvatar.value.isNullOrEmpty()) {
            view?.findViewById<EmojiAppCompatTextView>(R.id.midDesc)?.isEnabled = true
            view?.findViewById<EmojiAppCompatTextView>(R.id.midDesc)?.alpha = 1f

        } else {
            view?.findViewById<EmojiAppCompatTextView>(R.id.midDesc)?.isEnabled = false
            view?.findViewById<EmojiAppCompatTextView>(R.id.midDesc)?.alpha = 0.4f
        }
    }

    private fun setupToolbar() {
        // Runs before any data is observed, so the button starts disabled unless the shared view
        // model already holds a name and an avatar.
        updateCreateButton()

        requireView().findViewById<EmojiAppCompatTextView>(R.id.midTitle).text =
            getStringRes(R.string.create_group_chat)
        requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon =
            getDrawableRes(requireActivity(), R.drawable.svg_back_dark)
        requireView().findViewById<EmojiAppCompatTextView>(R.id.midDesc).text =
            getStringRes(R.string.create)
        requireView().findViewById<EmojiAppCompatTextView>(R.id.midDesc).setOnClickListener (
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Skips the click when LogUtils.isFastClick returns true, so rapid repeated
                    // taps do not send more than one save.
                    if (!LogUtils.isFastClick()) {
                        val title = imSettingViewModel.chatName ?: ""
                        val desc = imSettingViewModel.nameLiveData.value ?: ""
                        // visibility is 0 for an open join rule and 1 when custom conditions
                        // apply.
                        val visibility = if (imSettingViewModel.joinable) 0 else 1
                        // needAudit is 1 unless the value is exactly false, so a null value also
                        // sends 1.
                        val needAudit = if (imSettingViewModel.loadingLiveData.value != false) 1 else 0
                        val canHide = 0
                        // Falls back to 200 when the picker was never used, the same default shown
                        // in the list.
                        val maxNumber = imSettingViewModel.statusCodeLiveData.value ?: 200
                        val avatar = imSettingViewModel.chatAvatar.value
                        val notice = imSettingViewModel.noticeLiveData.value
                        val conditions: List<Condition> = imSettingViewModel.conditions
                        val saveChat = SaveChat(
                            needAudit,
                            avatar,
                            null,
                            desc,
                            canHide,
                            visibility,
                            conditions,
                            title,
                            notice,
                            maxNumber
                        )

                        // The loading indicator is turned off later by the save-result or error
                        // observers, or after the success delay.
                        showGlobalLoading(true)
                        imSettingViewModel.saveChat(saveChat)

                    }
                }
            }
        )
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                LogUtils.log(this@CreateChatFragment)
                // Back navigates up within the navigation graph instead of finishing the activity.
                findNavController().navigateUp()
            }
        }
        )
    }

    private fun setupPickerView() {
        // The picker index maps straight into this list; for example, index 10 gives 200 and index
        // 13 gives 500.
        val listItems = arrayListOf(10,20,30,40,50,60,70,80,90,100,200,300,400,500)
        pvOptions = OptionsPickerBuilder(requireContext(), object : OnOptionsSelectListener{


            override fun onOptionsSelect(options1: Int, option2: Int, options3: Int, v: View?) {
                // Posting the limit triggers the statusCodeLiveData observer, which rewrites the
                // member-limit row.
                imSettingViewModel.statusCodeLiveData.postValue(listItems[options1])

            }

        })
            .setLayoutRes(R.layout.pickerview_custom_options, object : CustomLayoutListener {
                override fun customLayout(v: View) {
                    val btnFinish: TextView = v.findViewById(R.id.tv_finish)
                    val btnCancel : TextView = v.findViewById(R.id.tv_cancel)
                    btnFinish.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View) {
                            // Finish calls returnData before dismiss to hand over the current
                            // selection, while Cancel only dismisses, so nothing is posted.
                            pvOptions.returnData()
                            pvOptions.dismiss()
                        }
                    })

                    btnCancel.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View) {
                            pvOptions.dismiss()
                        }
                    })
                }
            }
            )
            .setContentTextSize(20)
            .setDividerColor(getColorRes(R.color.colorLineBg))
            .setTextColorCenter(getColorRes(R.color.colorContentText))
            .setTextColorOut(getColorRes(R.color.colorContentText))
            .setOptionsSelectChangeListener(EmptyPickerListener)
            .build<Int>()


        // Passes the limit list to the picker as its only column of options.
        pvOptions.setPicker(listItems,false)
    }

    /**
     * Ignores selection changes while the wheel scrolls; the value is applied only through
     * onOptionsSelect.
     */
    object EmptyPickerListener:SelectionListener{
        override fun onOptionsSelected(options1: Int, options2: Int, options3: Int) {
        }

    }

    /**
     * Observes errorLiveData and treats its non-null string as the id of the created chat.
     */
    inner class SaveSuccessObserver:Observer<String>{
        override fun onChanged(tid: String?) {
            handleSaveResult(tid)
        }

        fun handleSaveResult(tid: String?) {
            tid?.let {
                LogUtils.log("公开群 创建成功")

                // Launched in viewModelScope, so the 2000 ms wait continues even if this view is
                // destroyed in the meantime.
                imSettingViewModel.viewModelScope.launch {
                    LogUtils.log("delay(2000) .....")
                    delay(2000)
                    showGlobalLoading(false)
                    // Stops once the fragment is detached, because requireActivity and
                    // getStringRes would fail without a host.
                    if (!isAdded) return@launch
                    LogUtils.log("EnterGroupChatEvent tid = $it")
                    ToastUtils.show(getStringRes(R.string.create_success))
                    // Opens the chat only when chatName is set, but the activity is finished
                    // either way.
                    imSettingViewModel.chatName?.let { identifier ->
                        LogUtils.openChat(requireActivity(), identifier, it)
                    }
                    requireActivity().finish()
                }
            } ?: showGlobalLoading(false)
        }

    }

}
