/*
 * Hosts the chat navigation flow and the chat avatar upload. launch passes a start page, chat ID
 * and identifier as extras, and onCreate copies them into an activity-scoped settings view model.
 * onCreate then inflates the navigation graph and picks its start destination from the witch
 * extra. The avatar is set in two steps: a picked image result (code18) is sent to
 * CropImageActivity, and the cropped file result (code22) is uploaded, with the returned avatar
 * posted to viewModel.chatAvatar.
 */
package com.renrorel.coterie.ui.im

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import com.renrorel.coterie.ui.login.CropImageActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes

class ImNavActivity : AppBaseActivity() {

    companion object Launcher {

        /**
         * 跳转至聊天导航页
         * @param witch 起始页：CreateChat、exploreChat、chat_info
         */
        fun launch(activity: AppBaseActivity, witch: String, identifier: String, chatID: String) {
            val intent = Intent(activity, ImNavActivity::class.java)
            // These extra keys must match the ones read in onCreate; note that "value" carries
            // chatID, not identifier.
            intent.putExtra("witch", witch)
            intent.putExtra("value", chatID)
            intent.putExtra("identifier", identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_alpha_0_1,
                R.anim.activity_anim_alpha_1_0
            )
        }

    }

    /**
     * Null when the extra is absent, in which case no branch in onCreate matches and the graph
     * keeps its default start destination.
     */
    private val witch by lazy {
        intent?.getStringExtra("witch")
    }

    private val viewModel by lazy {
        // Scoped to this activity, so the same instance outlives configuration changes while the
        // activity stays alive.
        ViewModelProvider(
            this,
            IMSettingViewModel.Factory()
        ).get(IMSettingViewModel::class.java)
    }

    private val cropAvatarFileName = "cropChatAvatar.png"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_im_nav)

        // Missing extras become empty strings, so groupId and chatName are never null right after
        // onCreate.
        val value = intent?.getStringExtra("identifier") ?: ""
        val chatID = intent?.getStringExtra("value") ?: ""

        // These fields are filled before the graph is assigned below, because assigning the graph
        // creates the start fragment.
        viewModel.groupId = chatID
        viewModel.chatName = value
        viewModel.refreshing = false

        val navHostFragment = supportFragmentManager.findFragmentById(ViewIds.id.imNav) as NavHostFragment

        val navController = navHostFragment.navController
        val inflater = navController.navInflater
        val graph = inflater.inflate(R.navigation.nav_im_create_graph)

        // An unknown or null witch value falls through, leaving the start destination inflated
        // from the XML.
        when (witch) {
            "CreateChat" -> graph.startDestination = R.id.ChoiceType
            "chat_info" -> graph.startDestination = R.id.chatInfo
            "exploreChat" -> graph.startDestination = R.id.exploreChat
        }

        // The start destination must be changed before this assignment; changing it afterwards
        // would not move the current screen.
        navHostFragment.navController.graph = graph
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        LogUtils.log("CreateChatFragment", "onActivityResult")

        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.code18 -> {
                    data ?: return
                    val uri = data.data
                    val path = LogUtils.getPathFromUri(this, uri)
                    // A URI that cannot be resolved to a path ends the flow without any message to
                    // the user.
                    if (path.isNullOrEmpty()) return
                    // The cropped file comes back to this same method under code22.
                    CropImageActivity.start(this, path, RequestCodes.code22, cropAvatarFileName)
                }
                RequestCodes.code22 -> {
                    data ?: return
                    val path = data.getStringExtra(IntentKeys.filePath)
                    if (path.isNullOrEmpty()) return
                    // If chatName has been reset to null since onCreate, nothing is uploaded and
                    // no error is shown.
                    viewModel.chatName?.let {
                        val flowable = viewModel.uploadHeadImg(it, path)
                        val disposable = RequestHelper.applySchedulers(flowable)
                            .subscribe(
                                { avatar ->
                                    LogUtils.log("CreateChatFragment", "viewModel.chatAvatar postValue")
                                    // postValue is used because the success callback may not run
                                    // on the main thread.
                                    viewModel.chatAvatar.postValue(avatar)
                                },
                                { error ->
                                    LogUtils.log("CreateChatFragment", "uploadHeadImg error: ${error.message}")
                                    Toast.makeText(this@ImNavActivity, "头像上传失败", Toast.LENGTH_SHORT).show()
                                }
                            )
                        RequestHelper.bindToLifecycle(disposable, this@ImNavActivity)
                    }
                }
            }
        }
    }
}
