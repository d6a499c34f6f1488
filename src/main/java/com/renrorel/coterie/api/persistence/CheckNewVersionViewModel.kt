/*
 * Asks the repository for version info through RequestHelper and exposes the repository's update
 * notice and a Boolean state as LiveData. When an activity calls showNotice, it decides whether to
 * show an UpdateInfoDialog. Tapping update on a type 2 notice opens its URL in a browser. On a
 * type 1 notice it makes sure storage permission is granted, then installs an APK already saved
 * under AppStorage.apkDir() or starts a download, asking first when not on Wi-Fi. The dialog
 * callbacks read the repository's notices again through .value at each step, so they act on
 * whatever those LiveData hold at that moment.
 */
package com.renrorel.coterie.api.persistence

import android.Manifest
import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.repository.CheckNewVersionRepository
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.model.vo.UpdateNotice
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.browser.BrowserActivity
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.NetworkUtils
import com.renrorel.coterie.utils.PermissionUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.UpdateInfoDialog
import com.werb.azure.Azure
import java.io.File

class CheckNewVersionViewModel(private val repository: CheckNewVersionRepository) : BaseViewModel2() {

  private val updateNotice = repository.updateNotice
  private val pendingNotice = repository.pendingNotice
  private val monetState = repository.monetState

  val noticeState: LiveData<UpdateNotice>
    get() = updateNotice

  val state: LiveData<Boolean>
    get() = monetState

  fun checkVersion() {
    // With logging enabled, repository.checkVersionRequest is sent in place of
    // requestNewVersion(false).
    if (LogUtils.isEnabled()) {
      RequestHelper.send(repository.checkVersionRequest, this)
    } else {
      RequestHelper.send(repository.requestNewVersion(false), this)
    }
  }

  fun requestNewVersion(fromUser: Boolean) {
    RequestHelper.send(repository.requestNewVersion(fromUser), this)
  }

  /**
   * When isCountOnShow is false, the pending notice is tried first, and the main notice is checked
   * only if no dialog came up for it; when true, the pending notice is never looked at.
   */
  fun showNotice(activity: FragmentActivity, isCountOnShow: Boolean) {

    // 清掉APK缓存
    updateNotice.value?.let { if (!it.hasNewVersion()) { clearApkCache() } }

    if (!isCountOnShow && canShowNotice(activity, pendingNotice.value, isCountOnShow)) {
      return
    }

    canShowNotice(activity, updateNotice.value, isCountOnShow)
  }

  /**
   * Returns true only when a dialog was shown, and false for a null notice. With user false, a
   * type 1 notice that is manual and not isNotice is never shown; otherwise it needs isNotEmpty
   * and isShow. With user true, hasNewVersion alone decides. The permission block asks through
   * Azure and continues to downloadOrInstall only if the permission is granted.
   */
  private fun canShowNotice(activity: FragmentActivity, updateNotice: UpdateNotice?, user: Boolean): Boolean {
    updateNotice ?: return false
    if (!user && updateNotice.type == 1 && updateNotice.manual && !updateNotice.isNotice) {
      return false
    }

    if ((user && updateNotice.hasNewVersion()) || ( !user && updateNotice.isNotEmpty() && updateNotice.isShow()) ) {
      showUpdateDialog(updateNotice, user, activity) {
        Azure(activity).permissions(it)
            .subscribe {
              if (it){
                downloadOrInstall(updateNotice, user, activity)
              }
            }
            .request()
      }
      return true
    }

    return false
  }

  private fun showUpdateDialog(updateNotice: UpdateNotice?, user: Boolean, activity: Activity, permissionBlock: (String) -> Unit) {
    val manager = (activity as AppCompatActivity).supportFragmentManager
    updateNotice?.let {
      UpdateInfoDialog().apply {
        isCancelable = false
        notice = it
        countOnShow = user
        // The force flag comes from the repository's main notice, not from the notice passed in,
        // so a dialog built for the pending notice takes the main notice's flag.
        forceUpdate = this@CheckNewVersionViewModel.updateNotice.value?.isForce() == true
        onUpdateClick = {
          if (it.type == 1) {
            if (PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              downloadOrInstall(it, user, activity)
            } else {
              permissionBlock(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
          } else if (it.type == 2) {
            BrowserActivity.Launcher.start(activity, it.url)
          }

          if (it.type != 1 || !it.isForce()) {
            dismiss()
          }
        }

        // Cancelling a notice flagged isNotice runs canShowNotice again with the current main
        // notice, which may show a new dialog.
        onCancelClick = {
          if (it.isNotice) {
            noticeState.value?.let { canShowNotice(activity as FragmentActivity, it, user) }
          }
        }
      }.show(manager, "updateInfoDialog")
    }

  }

  /**
   * The file name comes from the notice id, so id 42 gives quanzi_id_42.apk. A null id makes this
   * do nothing. If that file already exists it is installed right away; otherwise the network
   * check decides on a download.
   */
  private fun downloadOrInstall(value: UpdateNotice, isCountOnShow: Boolean, activity: Activity) {
    val id = value.id ?: return
    val name = "quanzi_id_$id.apk"
    val apk = File(AppStorage.apkDir(), name)
    if (apk.exists()) {
      DownloadService.install(apk)
    } else {
      apk.delete()
      checkMonet(value, isCountOnShow, activity)

    }
  }

  /**
   * Declining on mobile data shows the update dialog again with an empty permission block, but
   * only when the main notice is forced.
   */
  private fun checkMonet(updateNotice: UpdateNotice, user: Boolean, activity: Activity) {
    if (!NetworkUtils.isConnected()) {
      ToastUtils.show(MyApp.instance, MyApp.instance.getStringRes(R.string.network_error))
      return
    }
    if (!NetworkUtils.isWifi) {
      val fm = (activity as AppCompatActivity).supportFragmentManager

      val dialog = AskDialog.newInstance()
      dialog.content(stringRes(R.string.monet_check))
      dialog.positive(stringRes(R.string.version_sure)) {
        download(updateNotice)
      }
      dialog.negative(stringRes(R.string.version_cancel)) {
        noticeState.value?.run {
          if (isForce()) {
            showUpdateDialog(updateNotice, user, activity) { }
          }
        }
      }
      dialog.show(fm, AskDialog::class.java.simpleName)

    } else {
      download(updateNotice)
    }
  }

  /**
   * Deletes each direct child of the APK folder; a non-empty subfolder stays, since File.delete
   * removes only empty directories.
   */
  private fun clearApkCache() {
    AppStorage.apkDir()?.run { if (exists() && isDirectory) { for (child in listFiles()) { child.delete() } } }
  }

  private fun download(newVersionInfo: UpdateNotice) {
    DownloadService.download(newVersionInfo)
  }

  /**
   * create ignores modelClass and casts unchecked, so it is only fit for requesting
   * CheckNewVersionViewModel.
   */
  class CheckNewVersionViewModelFactory(private val repository: CheckNewVersionRepository) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      return CheckNewVersionViewModel(repository) as T
    }
  }
}
