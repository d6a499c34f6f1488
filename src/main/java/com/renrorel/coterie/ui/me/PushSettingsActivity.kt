/*
 * Shows the push notification settings as a list: switch rows for mention, reply and like pushes,
 * and either per-group notice rows or a single coterie switch. loadPushSettings builds the row
 * items from the loaded settings, and the nested holders bind them. Group rows read the activity's
 * notificationsEnabled flag, so a switch can only be toggled while the system lets the app post
 * notifications. That flag is set in onCreate and checked again in onResume, and any change
 * triggers a full reload. Each toggle sends a request through a view model and puts the switch
 * back if the request fails.
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as appColorOf
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.tintSwitch
import com.renrorel.coterie.model.GroupPushInfo
import com.renrorel.coterie.model.NotificationType2
import com.renrorel.coterie.model.SettingItemSwitch
import com.renrorel.coterie.network.viewmodel.PushSettingViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieFeedViewModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.card.SettingSwitchHolder
import com.werb.library.MoreAdapter
import com.werb.library.c_2
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_push_settings.*
import java.lang.reflect.InvocationTargetException

class PushSettingsActivity : AppBaseActivity() {

    companion object {

        class TitleViewHolder(view: View) : c_2<String>(view) {
            override fun a(data: String, payloads: List<Any>) {
                itemView.findViewById<AppCompatTextView>(R.id.title).text = data
            }
        }

        /**
         * Row that is added only when system notifications are off. Tapping it opens the device
         * settings, and when the user comes back, onResume checks the permission again.
         */
        class DisabledViewHolder(view: View) : c_2<Boolean>(view) {

            init {
                view.setOnClickListener {
                    (view.context as? PushSettingsActivity)?.openSystemSettings()
                }
            }

            override fun a(data: Boolean, payloads: List<Any>) {

            }
        }

        class LineViewHolder(view: View) : c_2<Int>(view) {

            override fun a(data: Int, payloads: List<Any>) {

            }
        }

        class GroupViewHolder(view: View) : c_2<GroupPushInfo>(view) {

            /**
             * Scoped to the hosting activity, so every row bound in that activity shares one
             * instance.
             */
            private val coterieViewModel: CoterieFeedViewModel by lazy {
                ViewModelProvider(view.context as AppCompatActivity).get(CoterieFeedViewModel::class.java)
            }

            // Set while the switch is changed from code, so the next change callback is ignored
            private var stopNotify = false

            override fun a(data: GroupPushInfo, payloads: List<Any>) {

                // A null coterieId is looked up as an empty string. When no coterie or theme color
                // is found, switches are tinted with colorAccent.
                val coterie = CoterieStore.getCoterie(data.coterieId ?: "")
                val color = coterie?.space?.theme_color?.color() ?: appColorOf(R.color.colorAccent)

                // Writes enabled and checked only when they differ. Writing a new isChecked value
                // fires the change listener attached below right away, so code that flips the
                // switch raises stopNotify first. Disabled switches are drawn at half opacity,
                // checked ones are tinted with the coterie color and unchecked ones with
                // color_F6F6F6.
                fun bindSwitch(switchCompat: SwitchCompat, enable: Boolean, checked: Boolean) {
                    if (switchCompat.isEnabled != enable) {
                        switchCompat.isEnabled = enable
                    }
                    if (switchCompat.isChecked != checked) {
                        switchCompat.isChecked = checked
                    }
                    if (enable) {
                        switchCompat.alpha = 1F
                    } else {
                        switchCompat.alpha = 0.5F
                    }

                    if(checked) {
                        switchCompat.tintSwitch(color, false)
                    } else {
                        switchCompat.tintSwitch(MyApp.instance.colorOf( R.color.color_F6F6F6), false)
                    }
                }

                // Rows are bound only inside PushSettingsActivity. In any other context the bind
                // stops here and leaves the row as it was.
                val activity = itemView.context as? PushSettingsActivity ?: return

                // ViewModelProvider returns the activity's existing PushSettingViewModel, the same
                // instance the activity uses to load settings.
                val settingViewModel: PushSettingViewModel by lazy {
                    ViewModelProvider(activity).get(PushSettingViewModel::class.java)
                }

                // Raised before any state is written. A listener left from an earlier binding of
                // this recycled row then takes its early-return path instead of sending a request.
                stopNotify = true

                if (data.type == NotificationType2.notice()) {
                    itemView.findViewById<AppCompatTextView>(R.id.group_name).text = data.name
                    val coterieId = data.coterieId
                    // With system notifications off, the switch is disabled and shown unchecked
                    // even when data.enabled is true.
                    bindSwitch(itemView.findViewById<SwitchCompat>(R.id.group_switch),
                        activity.notificationsEnabled,
                        activity.notificationsEnabled && data.enabled)
                    // The listener is attached only while notifications are allowed. Otherwise the
                    // switch stays disabled and cannot be toggled.
                    if (activity.notificationsEnabled) {
                        itemView.findViewById<SwitchCompat>(R.id.group_switch).setOnCheckedChangeListener {
                                _, isChecked ->
                            if (stopNotify) {
                                bindSwitch(itemView.findViewById<SwitchCompat>(R.id.group_switch),
                                    activity.notificationsEnabled,
                                    activity.notificationsEnabled && isChecked)
                                stopNotify = false
                                return@setOnCheckedChangeListener
                            }
                            // Disables the switch while the request is pending, so no second
                            // toggle can be sent before the first one is answered.
                            bindSwitch(itemView.findViewById<SwitchCompat>(R.id.group_switch),
                                false,
                                activity.notificationsEnabled && isChecked)

                            // Sends the notice field for this coterie as the string "true" or
                            // "false".
                            coterieViewModel.updateCoterieField(
                                coterieId ?: "",
                                "notice",
                                isChecked.toString(),
                                {
                                    // Keeps data.enabled in step, so a later rebind of this row
                                    // shows the saved value.
                                    data.enabled = isChecked
                                    bindSwitch(
                                        itemView.findViewById<SwitchCompat>(R.id.group_switch),
                                        activity.notificationsEnabled,
                                        activity.notificationsEnabled && isChecked
                                    )
                                },
                                {
                                    // Rolls back without a new request. Example: the user turns
                                    // the switch on and the request fails. The flag is raised, and
                                    // bindSwitch sets checked to false. The listener then fires
                                    // with isChecked false, sees the flag, redraws the switch as
                                    // enabled and unchecked, clears the flag and returns.
                                    stopNotify = true
                                    bindSwitch(
                                        itemView.findViewById<SwitchCompat>(R.id.group_switch),
                                        activity.notificationsEnabled,
                                        activity.notificationsEnabled && !isChecked
                                    )
                                })
                        }
                    }
                } else {
                    // Reply, like and every other type, which covers mention, share one switch
                    // layout. Only the label and the normalPush field differ.
                    itemView.findViewById<AppCompatTextView>(R.id.group_name).text =
                        when (data.type) {
                            NotificationType2.reply() -> {
                                // When normalPush is null, the switch starts checked.
                                itemView.findViewById<SwitchCompat>(R.id.group_switch).isChecked = data.normalPush?.reply ?: true
                                itemView.context.stringOf(R.string.reply)
                            }
                            NotificationType2.like() -> {
                                itemView.findViewById<SwitchCompat>(R.id.group_switch).isChecked = data.normalPush?.like ?: true
                                itemView.context.stringOf(R.string.like)
                            }
                            else -> {
                                itemView.findViewById<SwitchCompat>(R.id.group_switch).isChecked = data.normalPush?.mentioned ?: true
                                itemView.context.stringOf(R.string.mentioned)
                            }
                        }

                    // Example: normalPush.like is true but the app may not post notifications, so
                    // checked becomes false and the switch is disabled at half opacity.
                    val checked = if (activity.notificationsEnabled) itemView.findViewById<SwitchCompat>(R.id.group_switch).isChecked else false
                    bindSwitch(itemView.findViewById<SwitchCompat>(R.id.group_switch), activity.notificationsEnabled, checked)
                    if (activity.notificationsEnabled) {
                        itemView.findViewById<SwitchCompat>(R.id.group_switch).setOnCheckedChangeListener {
                                _, isChecked ->

                            val check = if (activity.notificationsEnabled) isChecked else false
                            // Read before bindSwitch, because bindSwitch can set isChecked again
                            // and re-enter this listener, which may clear the flag.
                            val suppressed = stopNotify
                            bindSwitch(itemView.findViewById<SwitchCompat>(R.id.group_switch), activity.notificationsEnabled, check)

                            if (suppressed) {
                                stopNotify = false
                                return@setOnCheckedChangeListener
                            }
                            // Disables the switch while the request is in flight, the same as the
                            // notice branch.
                            bindSwitch(itemView.findViewById<SwitchCompat>(R.id.group_switch), false, check)

                            // The server setting is global per type, not per coterie.
                            settingViewModel.setGlobalPushSetting(
                                data.type,
                                isChecked,
                                {
                                    // Writes the confirmed value into the normalPush field that
                                    // matches this row's type, so a rebind shows it.
                                    when (data.type) {
                                        NotificationType2.reply() -> {
                                            data.normalPush?.reply = isChecked
                                        }
                                        NotificationType2.like() -> {
                                            data.normalPush?.like = isChecked
                                        }
                                        else -> {
                                            data.normalPush?.mentioned = isChecked
                                        }
                                    }

                                    bindSwitch(itemView.findViewById<SwitchCompat>(R.id.group_switch),
                                            activity.notificationsEnabled,
                                            if (activity.notificationsEnabled) isChecked else false)
                                },
                                {
                                    stopNotify = true
                                    // Flipping isChecked back re-enters the listener, which sees
                                    // the raised flag, only redraws, clears the flag and returns
                                    // without sending a request.
                                    itemView.findViewById<SwitchCompat>(R.id.group_switch).isChecked = !isChecked
                                    bindSwitch(itemView.findViewById<SwitchCompat>(R.id.group_switch),
                                            activity.notificationsEnabled,
                                            if (activity.notificationsEnabled) !isChecked else false)
                                })
                        }
                    }
                }
                // Cleared once binding is done, so later user taps reach the request path.
                stopNotify = false
            }
        }

        /**
         * The identifier goes into the intent extra that the identifier field reads. The slide
         * animation is reversed in finish.
         */
        fun start(activity: Activity?, identifier: String = "") {
            val intent = Intent(activity, PushSettingsActivity::class.java)
            intent.putExtra("identifier", identifier)
            activity?.startActivity(intent)
            activity?.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }
    /**
     * Read by the group rows while they bind. Updated in onCreate and onResume.
     */
    private var notificationsEnabled = false

    private val adapter = MoreAdapter()

    private val settingViewModel: PushSettingViewModel by lazy {
        ViewModelProvider(this).get(PushSettingViewModel::class.java)
    }

    /**
     * Read lazily from the intent extra set by start. It serves as the coterie id in coterie mode.
     */
    private val identifier by lazy {
        intent.getStringExtra("identifier")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_settings)
        // Set before the first load, so loadPushSettings and the row binds already know whether to
        // add the disabled row and whether to enable the switches.
        notificationsEnabled = checkNotificationsEnabled()
        toolbar.setNavigationIcon(drawableOf( R.drawable.svg_back))

        toolbar.setNavigationOnClickListener { finish() }

        midTitle.text = stringOf( R.string.push_settings)
        recyclerView.addOnScrollListener(loadMoreListener)
        adapter.a(RegisterItem(R.layout.layout_push_settings_push_title, TitleViewHolder::class.java))
        adapter.a(RegisterItem(R.layout.layout_push_settings_push_group, GroupViewHolder::class.java))
        adapter.a(RegisterItem(R.layout.layout_push_settings_push_line, LineViewHolder::class.java))
        adapter.a(RegisterItem(R.layout.layout_push_settings_push_disabled, DisabledViewHolder::class.java))
        // Passes identifier under the key "identifier" to every SettingSwitchHolder.
        adapter.a(RegisterItem(R.layout.layout_coterie_setting_switch, SettingSwitchHolder::class.java, injectValueMap = mapOf("identifier" to identifier)))
        adapter.a(recyclerView)
        loadPushSettings()
    }

    override fun onStart() {
        super.onStart()
    }

    private fun loadPushSettings() {
        // The result carries normalPush and groups. Each is added only when it is not null. The
        // Boolean, String, Int and GroupPushInfo values added here match the data types of the
        // registered holders.
        settingViewModel.loadPushSetting {
            adapter.a().clear()
            // The disabled-state row goes first, so it sits above all settings.
            if (!notificationsEnabled) {
                adapter.a().add(true)
            }
            // One title and three rows (mention, reply, like) all read the same normalPush from
            // the result.
            if (it.normalPush != null) {
                adapter.a().add(stringOf( R.string.interactive_notice))
                adapter.a().add(GroupPushInfo().apply {
                    normalPush = it.normalPush
                    // In coterie mode these rows carry the coterie id, so their switches take that
                    // coterie's theme color.
                    if (LogUtils.isCoterieMode()) {
                        coterieId = identifier
                    }
                    type = NotificationType2.mention()
                })
                adapter.a().add(GroupPushInfo().apply {
                    normalPush = it.normalPush
                    if (LogUtils.isCoterieMode()) {
                        coterieId = identifier
                    }
                    type = NotificationType2.reply()
                })
                adapter.a().add(GroupPushInfo().apply {
                    normalPush = it.normalPush
                    if (LogUtils.isCoterieMode()) {
                        coterieId = identifier
                    }
                    type = NotificationType2.like()
                })
            }
            if (it.groups != null) {
                // Int row placed between the interaction section and the group section.
                adapter.a().add(0)
                // In coterie mode the server's group list is not shown. A single switch is shown
                // instead, built from the cached coterie's me.notice.
                if (LogUtils.isCoterieMode()) {
                    adapter.a().add(stringOf( R.string.other_notice))
                    val coterie = CoterieStore.getCoterie(identifier)
                    val me = coterie?.me
                    // When the coterie is not cached or has no me, only the section title is
                    // shown.
                    if (me != null) {
                        adapter.a().add(SettingItemSwitch(getString(R.string.space_new_notify), me.notice))
                    }
                } else {
                    adapter.a().add(stringOf( R.string.topics_in_coterie_notice))
                    adapter.a().addAll(it.groups ?: ArrayList<GroupPushInfo>())
                }
            }

            adapter.notifyDataSetChanged()
        }
    }

    // Asks AppOpsManager through reflection whether the app may post notifications
    private fun checkNotificationsEnabled(): Boolean {
        val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val appInfo = applicationInfo
        val pkg = applicationContext.packageName
        val uid = appInfo.uid
        try {
            val appOpsClass = Class.forName(AppOpsManager::class.java.name)
            val checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String::class.java)
            val opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION")
            val value = opPostNotificationValue.get(Int::class.java) as Int
            // Only MODE_ALLOWED counts as enabled. Any reflection failure below is logged, and the
            // method returns false, so the list treats notifications as off.
            return checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) as Int == AppOpsManager.MODE_ALLOWED
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()

        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // Reloads only when the permission changed. For example, if the user allowed notifications
        // in system settings, the list is rebuilt without the disabled row and with enabled
        // switches.
        val nowNotificationsEnabled = checkNotificationsEnabled()
        if (nowNotificationsEnabled != notificationsEnabled) {
            notificationsEnabled = nowNotificationsEnabled
            loadPushSettings()
        }
    }

    private fun openSystemSettings() {
        // Opens the general device settings screen, not the app's own notification page.
        startActivity(Intent("android.settings.SETTINGS"))
    }

    override fun finish() {
        super.finish()
        // Plays the reverse of the animation set in start.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
