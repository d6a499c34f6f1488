/*
 * Builds one of four chat-setting screens in a single fragment, chosen by the "from" argument:
 * chat management, join condition groups, adding a condition group, and editing one condition.
 * Every screen fills the same RecyclerView through updateItems and handles taps by comparing the
 * clicked position with row indexes, many of them found by row title. The screens open each other
 * by navigating to this same fragment with a new "from" value. They share state through an
 * activity-scoped ChatSettingViewModel: the stored conditions with their group numbers,
 * currentGroupNum, updateRule, setRule1, the two rule drafts and openRule2. EventBus subscribers
 * turn member-limit picker requests and condition value edits into LiveData posts, and observers
 * on those posts update rows and the Finish state. Conditions saved in condition_setting join the
 * group built in add_condition, join_condition lists them, and manager_chat sends them with the
 * save request.
 */
package com.renrorel.coterie.ui.im.setting

import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.dpToPxFloat as dpFloat
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.findIndexWithTitle
import com.renrorel.coterie.extension.roundedDrawable as gradientDrawable
import com.renrorel.coterie.extension.NavAnimations.slide as navOptions
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.toRuleText
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.SettingItemRight
import com.renrorel.coterie.model.SettingItemSwitch
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.im.event.Condition
import com.renrorel.coterie.ui.im.event.GroupEventStub
import com.renrorel.coterie.ui.im.event.SaveChat
import com.renrorel.coterie.utils.LogUtils.log as log
import com.renrorel.coterie.extension.screenHeight
import com.renrorel.coterie.utils.unregister
import com.renrorel.coterie.widget.KeyboardListenerLayout
import com.renrorel.coterie.widget.card.Condition2
import com.renrorel.coterie.widget.card.Condition2ViewHolder
import com.renrorel.coterie.widget.card.ConditionCheck
import com.renrorel.coterie.widget.card.EditRule
import com.renrorel.coterie.widget.card.EditRuleViewHolder
import com.renrorel.coterie.widget.card.GapLine
import com.renrorel.coterie.widget.card.GapLineViewHolder
import com.renrorel.coterie.widget.card.Select
import com.renrorel.coterie.widget.card.SelectViewHolder
import com.renrorel.coterie.widget.card.SettingItemHolder
import com.renrorel.coterie.widget.card.SettingSwitchHolder
import com.renrorel.coterie.widget.card.SettingTitleHolder
import com.renrorel.coterie.widget.card.TitleAndSubTitle
import com.renrorel.coterie.widget.card.TitleSubtitle
import com.renrorel.coterie.widget.card.TitleSubtitleHolder
import com.renrorel.coterie.widget.pickerview.builder.OptionsPickerBuilder
import com.renrorel.coterie.widget.pickerview.listener.CustomLayoutListener
import com.renrorel.coterie.widget.pickerview.listener.SelectionListener as SelectionChangeListener
import com.renrorel.coterie.widget.pickerview.listener.OnOptionsSelectListener as SelectionListener
import com.renrorel.coterie.widget.pickerview.view.OptionsPickerView as OptionsPicker
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.fragment_im_setting.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ImSettingFragment : AppBaseFragment() {
    // 从哪个页面
    private val WITCH by lazy {
        // Read once, on first use. A missing argument gives an empty string, which matches no
        // screen in onViewCreated, so no rows load and the back callback only navigates up.
        arguments?.getString("from") ?: ""
    }

    private val viewModel by lazy {
        // Scoped to the activity rather than the fragment, so every ImSettingFragment pushed in
        // the same activity gets the same instance. This is how add_condition reads what
        // condition_setting stored, and how join_condition lists it afterwards.
        ViewModelProvider(requireActivity(), ChatSettingViewModel.Factory())[ChatSettingViewModel::class.java]
    }
    /**
     * Assigned only in showPicker, which only the manager_chat screen calls. As with any lateinit,
     * reading it before that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var pvOptions: OptionsPicker<Int>
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_im_setting, container, false)
    }

    override fun getRegister(): Register {
        return Register.CD
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        recyclerView.initAdapter { listener ->
            userSoleRegister()
            register(SelectViewHolder::class.java, listener)
            register(SettingTitleHolder::class.java, listener)
            register(EditRuleViewHolder::class.java, listener)
            register(Condition2ViewHolder::class.java, listener)
            register(GapLineViewHolder::class.java)
            register(
                TitleSubtitleHolder::class.java, listener
            )
            register(
                RegisterItem(
                    R.layout.layout_coterie_setting_right_title,
                    SettingItemHolder::class.java,
                    injectValueMap = mapOf("identifier" to viewModel.getChatName().orEmpty())
                )
            )

            register(
                RegisterItem(
                    R.layout.layout_coterie_setting_switch,
                    SettingSwitchHolder::class.java,
                    injectValueMap = mapOf("identifier" to viewModel.getChatName().orEmpty())
                )
            )
            attachTo(recyclerView)
        }
        // Only these four values build a screen. Each branch sets its own title, midDesc action,
        // rows and click listener.
        when (WITCH) {
            "manager_chat" -> {
                managerChat()
            }

            "join_condition" -> {
                joinCondition()
            }

            "condition_setting" -> {
                conditionSetting()
            }

            "add_condition" -> {
                addCondition()
            }
        }

        // Registered with this fragment as owner, so it only intercepts back while the fragment is
        // started and is removed along with it. It navigates up first and only then cleans up.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            findNavController().navigateUp()
            when (WITCH) {
                "add_condition" -> {
                    // updateRule is 0 while a new group is being added and becomes currentGroupNum
                    // only when Finish is tapped. Leaving with back before Finish therefore drops
                    // every condition already stored under the unfinished group number. For
                    // example, with groups 1 and 2 saved, the add button sets currentGroupNum to
                    // 3, and conditions stored with groupNum 3 are removed here.
                    if (viewModel.updateRule != viewModel.currentGroupNum) {
                        log("添加时  移除对应规则分组的存储 viewModel.currentGroupNum = ${viewModel.currentGroupNum}")
                        viewModel.getConditions().removeAll(
                            viewModel.getConditions().filter { it.groupNum == viewModel.currentGroupNum }
                        )
                        log("")
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the join rule screen from the stored conditions. It runs again after a group is
     * deleted, and through callSetupJoinCondition.
     */
    private fun joinCondition() {
        midTitle.apply {
            text = stringOf(R.string.group_chat_join_rule)
        }
        // getDisposable is called only when fetchConditions() is empty; a non-empty list is left
        // as it is.
        if (viewModel.fetchConditions().isEmpty()) {
            viewModel.getDisposable()
        }
        // 删除选中的条件分组后重新绘制页面
        fun removeSelectedGroup() {
            // updateRule holds the group number (1 to 3) of the tapped group row. Groups after it
            // move down by one, so the numbers stay contiguous.
            viewModel.getConditions().removeAll { it.groupNum == viewModel.updateRule }
            // For example, with groups 1, 2 and 3 and updateRule 2, group 2's conditions are
            // removed and group 3's conditions become group 2.
            viewModel.getConditions().forEach { if (it.groupNum > viewModel.updateRule) it.groupNum -= 1 }
            // Running joinCondition again rebuilds the rows and installs a fresh click listener,
            // so the title-matched indexes fit the new list.
            joinCondition()
        }
        // 选中条件分组的更多操作
        fun showMoreDialog() {
            // The dialog sets no title or message. Only its positive button deletes the group
            // whose number is in updateRule; cancel changes nothing.
            AlertDialog.Builder(requireContext())
                .setPositiveButton(android.R.string.ok) { _, _ -> removeSelectedGroup() }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        // 设置全部 成员可加
        val joinConditionAll: MoreAdapter.() -> Unit = {
            viewModel.setJoinable(true)
            removeAllData()
            loadData(Select(stringOf(R.string.all), true))
            loadData(Select(stringOf(R.string.custom_score_rule), false))
        }
        // Custom mode lists two explanatory rows first. When there are one to three groups, it
        // adds one summary row per group. It adds the add-group button in every case except
        // exactly three groups. Finally it stores the group count in currentGroupNum.
        val joinConditionCustom: MoreAdapter.() -> Unit = {
            viewModel.setJoinable(false)
            removeAllData()
            loadData(Select(stringOf(R.string.all), false))
            loadData(Select(stringOf(R.string.custom_score_rule), true))
            val response = CoterieStore.getCoterie(viewModel.getChatName().orEmpty())
            val coterieColor = response?.space?.theme_color?.color()
            val rules = ArrayList<Any>()
            rules.add(
                TitleSubtitle(
                    stringOf(R.string.low_rule1_high_rule3),
                    colorOf(R.color.colorAssistText),
                    14f,
                    dp(48f),
                    topGrayDivisionFirst = true
                )
            )
            rules.add(
                Division(0, dp(12f))
            )
            rules.add(
                TitleSubtitle(
                    stringOf(R.string.low_rule1_high_rule32),
                    colorOf(R.color.colorAssistText),
                    14f,
                    dp(48f),
                    topGrayDivisionFirst = true
                )
            )
            rules.add(
                Division(0, dp(12f))
            )
            viewModel.logConditions(WITCH)
            // 条件分组
            val groupConditionNum = viewModel.getConditions()
            when (groupConditionNum.map { it.groupNum }.toSet().size) {
                // The branch depends on the number of distinct group numbers, not on the number of
                // conditions, so two conditions in group 1 still count as one group. This branch
                // summarizes only group 1, through toRuleText.
                1 -> {
                    rules.add(
                        GapLine(
                            dp(48f)
                        )
                    )
                    // The click listener finds this row by its title with findIndexWithTitle, so
                    // each group row must keep its own title string.
                    rules.add(
                        TitleAndSubTitle(
                            stringOf(R.string.group_chat_join_condition1),
                            viewModel.getConditions()
                                .filter { it.groupNum == 1 }.toRuleText()
                        )
                    )
                    rules.add(
                        Division(0, dp(12f))
                    )
                    // Its title, R.string.add_rule_with, is how the click listener recognizes the
                    // add button. Without a coterie theme color, the text and outline fall back to
                    // colorAccent.
                    rules.add(
                        TitleSubtitle(
                            stringOf(R.string.add_rule_with),
                            coterieColor ?: colorOf(R.color.colorAccent),
                            13f,
                            dp(48f),
                            wrapWidth = true,
                            background = gradientDrawable(
                                MyApp.instance,
                                dpFloat(4f),
                                dp(1.5f),
                                coterieColor ?: colorOf(R.color.colorAccent)
                            ),
                            padding = Rect(dp(6f), dp(4f), dp(6f), dp(4f)),
                            drawableFirst = true
                        )
                    )
                }
                // Two groups: a row for group 1 and a row for group 2, each built from the
                // conditions with that group number, then the add button.
                2 -> {
                    rules.add(
                        GapLine(
                            dp(48f)
                        )
                    )
                    rules.add(
                        TitleAndSubTitle(
                            stringOf(R.string.group_chat_join_condition1),
                            viewModel.getConditions()
                                .filter { it.groupNum == 1 }
                                .toRuleText()
                        )
                    )
                    rules.add(
                        Division(0, dp(12f))
                    )
                    rules.add(
                        TitleAndSubTitle(
                            stringOf(R.string.group_chat_join_condition2),
                            viewModel.getConditions()
                                .filter { it.groupNum == 2 }
                                .toRuleText()
                        )
                    )
                    rules.add(
                        Division(0, dp(12f))
                    )
                    rules.add(
                        TitleSubtitle(
                            stringOf(R.string.add_rule_with),
                            coterieColor ?: colorOf(R.color.colorAccent),
                            13f,
                            dp(48f),
                            wrapWidth = true,
                            background = gradientDrawable(
                                MyApp.instance,
                                dpFloat(4f),
                                dp(1.5f),
                                coterieColor ?: colorOf(R.color.colorAccent)
                            ),
                            padding = Rect(dp(6f), dp(4f), dp(6f), dp(4f)),
                            drawableFirst = true
                        )
                    )
                }
                // Three groups: three summary rows and no add button, so a fourth group cannot be
                // started from this list.
                3 -> {
                    rules.add(
                        GapLine(
                            dp(48f)
                        )
                    )
                    rules.add(
                        TitleAndSubTitle(
                            stringOf(R.string.group_chat_join_condition1),
                            viewModel.getConditions().filter { it.groupNum == 1 }
                                .toRuleText()
                        )
                    )
                    rules.add(
                        Division(0, dp(12f))
                    )
                    rules.add(
                        TitleAndSubTitle(
                            stringOf(R.string.group_chat_join_condition2),
                            viewModel.getConditions().filter { it.groupNum == 2 }
                                .toRuleText()
                        )
                    )
                    rules.add(
                        Division(0, dp(12f))
                    )
                    rules.add(
                        TitleAndSubTitle(
                            stringOf(R.string.group_chat_join_condition3),
                            viewModel.getConditions().filter { it.groupNum == 3 }
                                .toRuleText()
                        )
                    )
                }
                else -> {
                    // Reached when there are no conditions, and also when there are more than
                    // three distinct group numbers. Only the add button is shown, with no group
                    // rows.
                    rules.add(
                        TitleSubtitle(
                            stringOf(R.string.add_rule_with),
                            coterieColor ?: colorOf(R.color.colorAccent),
                            13f,
                            dp(48f),
                            wrapWidth = true,
                            background = gradientDrawable(
                                MyApp.instance,
                                dpFloat(4f),
                                dp(1.5f),
                                coterieColor ?: colorOf(R.color.colorAccent)
                            ),
                            padding = Rect(dp(6f), dp(4f), dp(6f), dp(4f)),
                            drawableFirst = true
                        )
                    )

                }
            }
            rules.add(
                Division(0, dp(20f))
            )
            loadData(rules)
            viewModel.currentGroupNum = viewModel.getConditions().map { it.groupNum }.toSet().size
        }

        // The list follows the stored joinable flag, so reopening the screen shows the mode chosen
        // last.
        val joinConditionSwitch: MoreAdapter.() -> Unit = {
            if (viewModel.getJoinable()) {
                joinConditionAll()
            } else {
                joinConditionCustom()
            }
        }
        recyclerView.updateItems(joinConditionSwitch)
        // The branches compare the tapped index, in order, with the current index of each titled
        // row; the first match wins.
        recyclerView.setItemClickListener { i ->
            when (i) {
                findIndexWithTitle(stringOf(R.string.add_rule_with)) -> {
                    // The new group number is the count of distinct groups plus one. With groups 1
                    // and 2 stored, currentGroupNum becomes 3. removeSelectedGroup renumbers after
                    // a deletion, which keeps the numbers contiguous from 1, so count plus one is
                    // the next free number.
                    val groupConditionNum = viewModel.getConditions()
                    // 总共分组数
                    viewModel.currentGroupNum = groupConditionNum.map { it.groupNum }.toSet().size + 1
                    log("加入条件 发射 viewModel.openRule2 = false")
                    viewModel.openRule2.postValue(false)
                    // Setting updateRule to 0 marks the new group as unfinished. The add_condition
                    // back handlers delete its conditions unless Finish first sets updateRule to
                    // currentGroupNum.
                    viewModel.updateRule = 0
                    log("点击添加规则   viewModel.currentGroupNum = ${viewModel.currentGroupNum}")
                    findNavController().navigate(R.id.toImSetting, bundleOf("from" to "add_condition"), navOptions())
                }
                findIndexWithTitle(stringOf(R.string.group_chat_join_condition1)) -> {
                    // Each group row stores its group number in updateRule before the dialog
                    // opens; removeSelectedGroup reads it from there.
                    viewModel.updateRule = 1
                    showMoreDialog()
                }
                findIndexWithTitle(stringOf(R.string.group_chat_join_condition2)) -> {
                    viewModel.updateRule = 2
                    showMoreDialog()
                }
                findIndexWithTitle(stringOf(R.string.group_chat_join_condition3)) -> {
                    viewModel.updateRule = 3
                    showMoreDialog()
                }
                else -> {
                    log("viewModel.updateRule = ${viewModel.updateRule}")
                    // Any other row, including the explanatory rows and the custom Select,
                    // rebuilds the custom list. Only the "all" row switches to All.
                    when (i) {
                        findIndexWithTitle(stringOf(R.string.all)) -> {
                            joinConditionAll()
                        }
                        else -> {
                            joinConditionCustom()
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the group being built, filled from the conditions stored under currentGroupNum. The
     * rows are rule 1 at position 0, the other-rule switch at 1, a spacer at 2, the rule 2 card at
     * 3 and a spacer at 4.
     */
    private fun addCondition() {
        midTitle.apply {
            text = stringOf(R.string.add_rule)
        }
        // Replaces the navigation listener set in setupToolbar. It applies the same
        // unfinished-group cleanup as the back callback.
        toolbar.setNavigationOnClickListener {
            findNavController().navigateUp()
            if (viewModel.updateRule != viewModel.currentGroupNum) {
                log("移除对应规则分组的存储 viewModel.currentGroupNum = ${viewModel.currentGroupNum}")
                viewModel.getConditions().removeAll(
                    viewModel.getConditions().filter { it.groupNum == viewModel.currentGroupNum }
                )
            }
        }
        // Finish stays dimmed and disabled until the group has at least one stored condition (see
        // the size cases below).
        midDesc.apply {
            text = stringOf(R.string.finish)
            alpha = .4f
            isEnabled = false
        }
        midDesc.setOnClickListener {
            // Finish keeps the stored conditions. It records updateRule = currentGroupNum, the
            // value the cleanup checks treat as a finished group.
            viewModel.updateRule = viewModel.currentGroupNum
            findNavController().navigateUp()
        }
        viewModel.logConditions(WITCH)
        recyclerView.updateItems {
            // 更新 添加条件
            log("添加规则 viewModel.currentGroupNum = ${viewModel.currentGroupNum}")
            // All conditions of the group being built, in list order. The first is rule 1 and the
            // second, if present, is rule 2.
            val conditionPair = viewModel.getConditions()
                .filter { it.groupNum == viewModel.currentGroupNum }
            loadData(
                SettingItemRight(
                    stringOf(R.string.group_chat_join_rule1),
                    stringOf(R.string.click_to_add_rule)
                )
            )
            // The switch is on only when the group already has two conditions.
            loadData(
                SettingItemSwitch(
                    stringOf(R.string.other_rule),
                    conditionPair.size > 1
                )
            )
            loadData(
                Division(colorOf(R.color.colorWindowBg), dp(8f))
            )
            // openRule2 is read here before the line below overwrites it, so the card uses the
            // value from before this rebuild. joinCondition posts false when a new group starts.
            val isMany =
                (viewModel.openRule2.value ?: false) && conditionPair.isNotEmpty()
            loadData(
                Condition2(
                    "",
                    isMany
                )
            )
            loadData(
                Division(colorOf(R.color.colorWindowBg), dp(26f))
            )
            // Set with value rather than postValue, so the change takes effect at once. The
            // observer registered next receives this value when the view is started, and every
            // later change redraws all rows.
            viewModel.openRule2.value = conditionPair.size > 1
            viewModel.openRule2.observe(
                viewLifecycleOwner, Observer { notifyDataSetChanged() }
            )
            // Groups of up to two conditions are handled, and the drafts conditionRule1 and
            // conditionRule2 are rebuilt from the stored conditions for condition_setting. With
            // more than two conditions, no branch runs and the drafts keep their earlier values.
            when (conditionPair.size) {
                0 -> {
                    viewModel.conditionRule1 = null
                    viewModel.conditionRule2 = null
                    // Position 1 is the other-rule switch loaded above.
                    loadData(1, SettingItemSwitch(
                        stringOf(R.string.other_rule),
                        conditionPair.size > 1,
                        false
                    ))
                }
                1 -> {
                    viewModel.conditionRule1 = conditionPair[0].copy()
                    viewModel.conditionRule2 = null
                    midDesc.apply {
                        alpha = 1f
                        isEnabled = true
                    }
                    // Position 0 is the rule 1 row; it now shows the stored first condition's
                    // name.
                    loadData(0,
                        SettingItemRight(
                            stringOf(R.string.group_chat_join_rule1),
                            conditionPair[0].conditName
                        )
                    )
                }
                2 -> {
                    viewModel.conditionRule1 = conditionPair[0].copy()
                    viewModel.conditionRule2 = conditionPair[1].copy()
                    midDesc.apply {
                        alpha = 1f
                        isEnabled = true
                    }
                    loadData(0,
                        SettingItemRight(
                            stringOf(R.string.group_chat_join_rule1),
                            conditionPair[0].conditName
                        )
                    )
                    // Position 3 is the rule 2 card, which shows the second condition's name.
                    loadData(3, Condition2(
                        conditionPair[1].conditName,
                        isMany
                    ))
                }
            }
            log("viewModel.conditionRule1 = ${viewModel.conditionRule1}")
            log("viewModel.conditionRule2 = ${viewModel.conditionRule2}")
        }
        // Position 0 opens rule 1 for editing and the first Condition2 row opens rule 2. setRule1
        // tells condition_setting which draft to edit and where to save it. When no Condition2 row
        // exists, index is -1 and never matches.
        recyclerView.setItemClickListener { i ->
            val index = list.indexOfFirst { it is Condition2 }
            log("规则添加 clickReload index = $index")
            if (i == 0) {
                log("规则添加 设置条件1")
                viewModel.setRule1 = true
                findNavController().navigate(
                    R.id.toImSetting,
                    bundleOf("from" to "condition_setting")
                )
            }
            if (i == index) {
                log("规则添加 设置条件2")
                viewModel.setRule1 = false
                findNavController().navigate(
                    R.id.toImSetting,
                    bundleOf("from" to "condition_setting")
                )
            }
        }
    }

    /**
     * Edits one condition of the group in currentGroupNum. Two headers, user level and active
     * behavior, expand into EditRule rows for condition types 0 and 1. The local condition holds
     * the draft that Finish saves, and currentClickPosition drives the keyboard shift. choiceOnce
     * limits a one-time pre-check to the first tap.
     */
    private fun conditionSetting() {
        midTitle.apply {
            text = stringOf(R.string.condition_setting)
        }
        midDesc.apply {
            text = stringOf(R.string.finish)
            alpha = .4f
            isEnabled = false
        }
        var condition: Condition? = null
        var currentClickPosition = 0
        // The list is lifted above the keyboard only when the focused row is past position 6. The
        // shift is the keyboard height minus the gap below the list: with a 2000 px screen, the
        // list bottom at 1900 and an 800 px keyboard, translationY becomes -700.
        keyboardRoot.setKeyboardListener(object : KeyboardListenerLayout.Keyboard.Listener {
            override fun onChanged(isActive: Boolean, keyboardHeight: Int) {
                log("isActive = $isActive keyboardHeight = $keyboardHeight")
                log("recyclerView.bottom = ${recyclerView.bottom}")
                // context!! requires the fragment to be attached whenever the keyboard state
                // changes.
                val screenHeight = screenHeight(context!!)
                val recyclerViewBottom2 = screenHeight - recyclerView.bottom
                log("recyclerView.bottom2 = $recyclerViewBottom2")
                val translationY = (keyboardHeight - recyclerViewBottom2).toFloat()
                log("translationY = $translationY")
                log("currentClickPosition = $currentClickPosition")
                recyclerView.apply {
                    if (isActive && currentClickPosition > 6) {
                        this.translationY = -translationY
                    } else {
                        this.translationY = 0f
                    }
                }
            }
        })

        // Without a draft, Finish only navigates up. Otherwise the draft takes the current group
        // number and is placed according to how many conditions the group already has.
        midDesc.setOnClickListener {
            condition?.apply {
                // Computed before groupNum is set on the draft, so it holds only the conditions
                // already stored for the group.
                val pair = viewModel.getConditions().filter { it.groupNum == viewModel.currentGroupNum }
                this.groupNum = viewModel.currentGroupNum
                when (pair.size) {
                    // The group's first condition is appended, whatever setRule1 says.
                    0 -> {
                        // 页面 设置 第一次添加条件
                        viewModel.getConditions().add(this)
                    }
                    // With one stored condition, editing rule 1 replaces it and editing rule 2
                    // appends after it.
                    1 -> {
                        if (viewModel.setRule1) {
                            val index = viewModel.getConditions().indexOf(pair[0])
                            viewModel.getConditions()[index] = this
                        } else {
                            viewModel.getConditions().add(this)
                        }
                    }
                    // With two stored conditions, setRule1 picks which one is replaced. A group
                    // with more than two stored conditions is left unchanged.
                    2 -> {
                        if (viewModel.setRule1) {
                            val index = viewModel.getConditions().indexOf(pair[0])
                            viewModel.getConditions()[index] = this
                        } else {
                            val index = viewModel.getConditions().indexOf(pair[1])
                            viewModel.getConditions()[index] = this
                        }
                    }
                }
            }
            findNavController().navigateUp()
        }
        recyclerView.setPadding(0, dp(10f), 0, dp(10f))
        var choiceOnce = true

        // Starts with both headers collapsed, at positions 0 and 1, which the click listener
        // depends on.
        recyclerView.updateItems {
            loadData(
                Select(stringOf(R.string.user_level))
            )
            loadData(
                Select(stringOf(R.string.active_behavior))
            )
            // Reset here so that the first tap after this list loads runs the pre-check further
            // down.
            choiceOnce = true
            // Card events come from textPost. The draft takes the posted valueLimit. Finish is
            // enabled only when that limit is above 0 and the event is checked; without a draft,
            // Finish stays disabled.
            viewModel.getCardLiveData().observe(viewLifecycleOwner, Observer {
                log("post = ${it.condition} post.check = ${it.check}")
                log("condition = $condition ")
                condition?.apply {
                    this.valueLimit = it.condition.valueLimit
                }
                if ((condition?.valueLimit ?: 0) > 0 && it.check) {
                    log("condition?.valueLimit = enable")
                    midDesc.apply {
                        alpha = 1f
                        isEnabled = true
                    }
                } else {
                    log("condition?.valueLimit = false")
                    midDesc.apply {
                        alpha = .4f
                        isEnabled = false
                    }
                }
            })
            // Records the position of the EditRule row whose conditionCode matches the posted
            // condition, for use by the keyboard shift. With several matches, the last one wins.
            viewModel.getSelectedConditionLiveData().observe(viewLifecycleOwner, Observer { post ->
                list.forEachIndexed { index, any ->
                    if (any is EditRule && any.condition.conditionCode == post.conditionCode) {
                        currentClickPosition = index
                    }
                }
            })
        }

        // Every tap rebuilds the whole list. The draft first comes from conditionRule1 or
        // conditionRule2, depending on setRule1, and may be null. Tapping an EditRule row below
        // replaces the draft with that row's condition.copy().
        recyclerView.setItemClickListener { clickPosition ->
            condition = if (viewModel.setRule1) {
                viewModel.conditionRule1
            } else {
                viewModel.conditionRule2
            }
            currentClickPosition = clickPosition
            log("r1 = ${viewModel.conditionRule1}")
            log("r2 = ${viewModel.conditionRule2}")
            log("setRule1 = ${viewModel.setRule1}")
            // Writes the draft's saved limit back onto the fetched condition with the same code,
            // so the rows built below show it. A draft with a null limit writes 0.
            if (viewModel.setRule1) {
                viewModel.fetchConditions().forEach {
                    if (it.conditionCode == viewModel.conditionRule1?.conditionCode) {
                        it.valueLimit = viewModel.conditionRule1?.valueLimit ?: 0
                    }
                }
            } else {
                viewModel.fetchConditions().forEach {
                    if (it.conditionCode == viewModel.conditionRule2?.conditionCode) {
                        it.valueLimit = viewModel.conditionRule2?.valueLimit ?: 0
                    }
                }
            }
            val items = mutableListOf<Any>()
            run {
                // Header 0 expands user level: its type-0 rows follow it, and the active behavior
                // header comes last. Finish stays disabled until a row is chosen.
                if (clickPosition == 0) {
                    midDesc.apply {
                        alpha = .4f
                        isEnabled = false
                    }
                    items.add(Select(stringOf(R.string.user_level), true))
                    viewModel.fetchConditions().filter { it.conditionType == 0 }
                        .forEachIndexed { _, i ->
                            items.add(EditRule(i, false))
                        }
                    items.add(Select(stringOf(R.string.active_behavior), false))
                } else if (clickPosition != 0 && list[clickPosition] is Select) {
                    midDesc.apply {
                        alpha = .4f
                        isEnabled = false
                    }
                    items.add(Select(stringOf(R.string.user_level), false))
                    items.add(Select(stringOf(R.string.active_behavior), true))
                    viewModel.fetchConditions().filter { it.conditionType == 1 }
                        .forEachIndexed { _, i ->
                            items.add(EditRule(i, false))
                        }
                } else {
                    // When user level is expanded, a user-level row at position 1 or 2 sits one
                    // after its index in the type-0 list. The tapped row is marked and its
                    // condition becomes the draft, and return@run skips the active behavior check
                    // below.
                    if (clickPosition in 1..2 && list[clickPosition] is EditRule) {
                        if ((list[clickPosition] as EditRule).condition.conditionType == 0) {
                            items.add(
                                Select(
                                    stringOf(R.string.user_level),
                                    true
                                )
                            )
                            viewModel.fetchConditions().filter { it.conditionType == 0 }
                                .forEachIndexed { index, i ->
                                    items.add(
                                        EditRule(
                                            i,
                                            clickPosition == index + 1
                                        )
                                    )
                                }
                            items.add(
                                Select(
                                    stringOf(R.string.active_behavior),
                                    false
                                )
                            )
                            condition = (list[clickPosition] as EditRule).condition.copy()
                            // Finish follows the row's stored limit: a limit above 0 enables it,
                            // and 0 keeps it dimmed.
                            if (condition!!.valueLimit > 0) {
                                midDesc.apply {
                                    alpha = 1f
                                    isEnabled = true
                                }
                            } else {
                                midDesc.apply {
                                    alpha = .4f
                                    isEnabled = false
                                }
                            }
                            return@run
                        }
                    }
                    // Active behavior rows start at position 2, after both collapsed headers, so
                    // row n of the type-1 list sits at position n + 2. Tapping position 3 marks
                    // the second type-1 row.
                    if (clickPosition >= 2 && list[clickPosition] is EditRule) {
                        if ((list[clickPosition] as EditRule).condition.conditionType == 1) {
                            items.add(
                                Select(
                                    stringOf(R.string.user_level),
                                    false
                                )
                            )
                            items.add(
                                Select(
                                    stringOf(R.string.active_behavior),
                                    true
                                )
                            )
                            viewModel.fetchConditions().filter { it.conditionType == 1 }
                                .forEachIndexed { index, i ->
                                    items.add(
                                        EditRule(
                                            i,
                                            clickPosition == index + 2
                                        )
                                    )
                                }
                            condition = (list[clickPosition] as EditRule).condition.copy()
                            midDesc.apply {
                                if (condition!!.valueLimit > 0) {
                                    alpha = 1f
                                    isEnabled = true
                                } else {
                                    alpha = .4f
                                    isEnabled = false
                                }
                            }
                        }
                    }
                }
            }
            log("log condition  = $condition")
            // On the first tap only, every listed row whose condition already has a limit above 0
            // is marked as checked.
            if (choiceOnce) {
                items.forEach {
                    if (it is EditRule) {
                        if (it.condition.valueLimit > 0) {
                            it.check = true
                        }
                    }
                }
                choiceOnce = false
            }
            // If the group has another rule, it sets enabled on each row: true only on the row
            // with that rule's conditionCode, which also receives the rule's valueLimit, and false
            // on every other row. Without another rule, the rows keep the enabled value they were
            // built with.
            if (viewModel.setRule1) {
                viewModel.conditionRule2?.apply {
                    items.forEach {
                        if (it is EditRule) {
                            it.enabled = it.condition.conditionCode == this.conditionCode
                            if (it.enabled) {
                                it.condition.valueLimit = this.valueLimit
                            }
                        }
                    }
                }
            } else {
                viewModel.conditionRule1?.apply {
                    items.forEach {
                        if (it is EditRule) {
                            it.enabled = it.condition.conditionCode == this.conditionCode
                            if (it.enabled) {
                                it.condition.valueLimit = this.valueLimit
                            }
                        }
                    }
                }
            }
            // The whole list is replaced by the rows built above.
            removeAllData()
            loadData(items)

        }


    }

    /**
     * Chat management lists the join mode, the member limit, the join audit switch and a transfer
     * row. Save sends all of these settings in one request.
     */
    private fun managerChat() {
        // 可选的群成员上限
        val unitData = arrayListOf(10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500)
        // The options start at the current limit. For example, a limit of 50 offers 50 to 500.
        // When limitNum is missing or not one of unitData, all options are offered.
        val data = unitData.subList(
            unitData.indexOf(viewModel.getOneChatInfoLiveData().value?.limitNum).coerceAtLeast(0),
            unitData.size
        )
        // The picker offers only limits from the current one upward, and opens on a GroupEventStub
        // event.
        showPicker(data)
        midTitle.text = stringOf(R.string.group_chat_manager2)
        midDesc.apply {
            text = stringOf(R.string.photo_save)
        }
        // navigateUp runs when the chat id LiveData emits after a save has been started. A value
        // already held when observing starts is ignored.
        var saving = false
        viewModel.getChatIdLiveData().observe(viewLifecycleOwner, Observer {
            if (saving) {
                saving = false
                log("群管理 修改群聊详情 成功")
                findNavController().navigateUp()
            }
        })
        // joinable true is sent as 0 and false as 1, and isAuthNeeded is 1 only when
        // getLoadingLiveData holds true. limitNum is the value the picker last posted to
        // getStatusCodeLiveData. Conditions are sent only in custom mode.
        midDesc.setOnClickListener {
            val saveChat = SaveChat(
                chatName = viewModel.getChatName(),
                groupName = viewModel.getGroupName(),
                joinable = if (viewModel.getJoinable()) 0 else 1,
                limitNum = viewModel.getStatusCodeLiveData().value,
                conditions = if (viewModel.getJoinable()) emptyList() else viewModel.getConditions(),
                isAuthNeeded = if (viewModel.getLoadingLiveData().value == true) 1 else 0
            )
            // Set before the request so that the chat-id emission caused by this save triggers
            // navigateUp.
            saving = true
            viewModel.saveChat(saveChat)
        }
        viewModel.getLoadingLiveData().observe(viewLifecycleOwner, Observer { })

        recyclerView.updateItems {
            // Receives the current limit when the view starts and every picked limit after that,
            // then reloads the member-limit row found by its title. When that row cannot be found,
            // the index is negative and nothing is loaded.
            viewModel.getStatusCodeLiveData().observe(
                viewLifecycleOwner,
                Observer { limit ->
                    // 成员上限变化后 刷新对应条目
                    val index = findIndexWithTitle(stringOf(R.string.group_chat_member_limit))
                    if (index >= 0) {
                        loadData(
                            index,
                            SettingItemRight(
                                stringOf(R.string.group_chat_member_limit),
                                stringOf(R.string.people_count).format(limit)
                            )
                        )
                    }
                }
            )
            // The rows below follow a fixed order. The member-limit row is found by its title, not
            // by its position.
            removeAllData()
            loadData(
                TitleSubtitle(
                    stringOf(R.string.open_group_chat_setting),
                    colorOf(R.color.colorContentText),
                    14f,
                    dp(27f),
                    Typeface.DEFAULT_BOLD,
                    backgroundColor = colorOf(R.color.colorWindowGreyBg)
                )
            )
            loadData(
                Division(colorOf(R.color.colorWindowGreyBg), dp(16f))
            )
            loadData(
                Line(
                    dp(1f),
                    0,
                    colorOf(R.color.colorLineBg)
                )
            )
            loadData(
                Division(colorOf(R.color.colorWindowBg), dp(10f))
            )
            // 入群方式 全部/自定义
            loadData(
                SettingItemRight(
                    stringOf(R.string.group_chat_join_rule),
                    stringOf(if (viewModel.getJoinable()) R.string.all else R.string.custom_score_rule)
                )
            )
            // 群成员上限
            loadData(
                SettingItemRight(
                    stringOf(R.string.group_chat_member_limit),
                    stringOf(R.string.people_count).format(viewModel.getOneChatInfoLiveData().value?.limitNum ?: 200)
                )
            )
            // 加群审核
            loadData(SettingItemSwitch(stringOf(R.string.join_group_chat_audit), viewModel.getLoadingLiveData().value ?: false))
            loadData(
                Division(colorOf(R.color.colorWindowBg), dp(10f))
            )
            loadData(
                Line(
                    dp(1f),
                    0,
                    colorOf(R.color.colorLineBg)
                )
            )
            loadData(
                Division(colorOf(R.color.colorWindowGreyBg), dp(30f))
            )
            // 小标题 聊天
            loadData(
                TitleSubtitle(
                    stringOf(R.string.chat_about),
                    colorOf(R.color.colorContentText),
                    14f,
                    dp(27f),
                    Typeface.DEFAULT_BOLD,
                    backgroundColor = colorOf(R.color.colorWindowGreyBg)
                )
            )
            loadData(
                Division(colorOf(R.color.colorWindowGreyBg), dp(16f))
            )
            loadData(
                Line(
                    dp(1f),
                    0,
                    colorOf(R.color.colorLineBg)
                )
            )
            loadData(
                Division(colorOf(R.color.colorWindowBg), dp(10f))
            )
            // 转让群聊
            loadData(
                SettingItemRight(
                    stringOf(R.string.transfer_chat),
                    ""
                )
            )
            loadData(
                Division(colorOf(R.color.colorWindowBg), dp(10f))
            )
            loadData(
                Line(
                    dp(1f),
                    0,
                    colorOf(R.color.colorLineBg)
                )
            )
        }
        // An empty listener: taps on these rows trigger nothing in this fragment. In this file,
        // the only path that opens the picker is the GroupEventStub subscriber.
        recyclerView.setItemClickListener { }

    }

    override fun onDestroyView() {
        // keyboardRoot is released before super.onDestroyView, while the view is still present.
        keyboardRoot.release()
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showChoiceMemberLimit(event: GroupEventStub) {
        // Runs on the main thread. It depends on pvOptions, which exists only after the
        // manager_chat screen has built it.
        pvOptions.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun textPost(event: ConditionCheck) {
        // Copies the edited limit onto the fetched condition with the same conditionCode. It then
        // posts the event to the card LiveData, which condition_setting observes to update its
        // draft and the Finish state.
        viewModel.fetchConditions().run {
            forEach {
                if (it.conditionCode == event.condition.conditionCode) {
                    it.valueLimit = event.condition.valueLimit
                }
            }
        }
        viewModel.getCardLiveData().postValue(event)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Unregistering happens in onDestroy, not onDestroyView, so the subscribers stay
        // registered between the two calls.
        unregister(this)
        when (WITCH) {
            "condition_setting" -> {
                log("添加规则页面销毁之后，要清空 所有条件的存储值")
                // Leaving condition_setting resets every fetched condition's limit to 0. The next
                // edit therefore starts from blank rows, and limits are written back from the
                // drafts on each tap.
                viewModel.fetchConditions().forEach { it.valueLimit = 0 }
            }
        }
    }


    /**
     * 创建选择器
     */
    private fun showPicker(list: List<Int>) {
        pvOptions =
            OptionsPickerBuilder(requireContext(), SelectionListener { options1, _, _, _ ->
                val str = list[options1]
                // Choosing an entry posts list[options1] to getStatusCodeLiveData, where
                // managerChat's observer and its save request read it.
                viewModel.getStatusCodeLiveData().postValue(str)
            })
                .setLayoutRes(R.layout.pickerview_custom_options, CustomLayoutListener {
                    val tvSubmit = it.findViewById<View>(R.id.tv_finish) as TextView
                    val tvCancel =
                        it.findViewById<View>(R.id.tv_cancel) as TextView
                    tvSubmit.setOnClickListener {
                        pvOptions.returnData()
                        pvOptions.dismiss()
                    }
                    tvCancel.setOnClickListener { pvOptions.dismiss() }
                })
                .setContentTextSize(20)
                .setDividerColor(-0x333334)
                .setTextColorCenter(colorOf(R.color.colorTitleTextLevel2))
                .setTextColorOut(colorOf(R.color.colorTitleTextLevel2))
                .setOptionsSelectChangeListener(SelectionChangeListener { _, _, _ -> })
                .build<Int>()//返回PickerView
        // The list given here is the same one the select listener indexes into, so picker
        // positions and list positions match.
        pvOptions.setPicker(list, false)
    }

    // 设置toolbar
    private fun setupToolbar() {
        // addCondition replaces this navigation listener with one that also removes an unfinished
        // group.
        toolbar.navigationIcon = drawableOf(requireActivity(), R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            findNavController().navigateUp()
        }
    }

    /**
     * Gives outside code the same activity-scoped view model this fragment uses.
     */
    fun viewModelOf() = viewModel

    /**
     * Rebuilds the join condition screen, including its click listener.
     */
    fun callSetupJoinCondition() = joinCondition()

    companion object
}
