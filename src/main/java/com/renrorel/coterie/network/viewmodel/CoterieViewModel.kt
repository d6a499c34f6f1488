/*
 * Wraps the coterie repository's reactive requests in callback calls for screens that view, join
 * and manage a space, its members and its join applications. Each method subscribes to one
 * repository stream and maps its emitted items, errors or completion onto the caller's lambdas. It
 * then hands the subscription to RequestHelper together with this view model, except
 * joinWithPayment, which returns it to the caller. The only state is one repository instance
 * shared by every call, and no method needs another to run first. Where a method takes both
 * complete and success, complete runs before success on the good path and alone on failure.
 */
package com.renrorel.coterie.network.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.api.response.AllUserResponse
import com.renrorel.coterie.api.response.CategoriesResponse
import com.renrorel.coterie.api.response.CheckCodeResponse
import com.renrorel.coterie.api.response.CoterieColorResponse
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.api.response.JoinSpaceResponse
import com.renrorel.coterie.api.response.ReJoinPaySpaceResponse
import com.renrorel.coterie.api.response.ReplyMessage
import com.renrorel.coterie.api.response.ReplyMessagesResponse
import com.renrorel.coterie.model.Apply
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.UserId
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository.CoterieFeedRepository
import com.renrorel.coterie.ui.login.UserInfo
import io.reactivex.disposables.Disposable

class CoterieViewModel : BaseViewModel2() {
  /**
   * Created once with the view model and used by every request below, so all calls go through the
   * same repository object.
   */
  private val coterieRepository = CoterieFeedRepository()

  class ViewModelFactory : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      // Returns a new CoterieViewModel whatever modelClass is asked for; the cast to T is
      // unchecked, so this factory fits only requests for CoterieViewModel.
      return CoterieViewModel() as T
    }
  }

  fun reportCoterie(identifier: String, reportType: Int, block: () -> Unit) {
    // With the three-callback subscribe, emitted items are dropped, an error is swallowed, and
    // block runs only on completion. The caller gets no signal on failure. Every method below that
    // takes a single () -> Unit block follows the same pattern.
    val disposable = coterieRepository.reportCoterie(identifier, reportType).subscribe({
    }, {
      // failure
    }, {
      block()
    })

    // The subscription is not kept here but handed to RequestHelper along with this view model;
    // every method except joinWithPayment ends the same way.
    RequestHelper.addDisposable(disposable, this)
  }

  fun joinSpace(
    identifier: String,
    isPrivate: Boolean,
    password: String?,
    block: (UserInfo) -> Unit
  ) {
    // With the two-callback subscribe, block gets every emitted UserInfo and an error is dropped,
    // so block never runs when the request fails.
    val disposable = coterieRepository.getJoinInfo(identifier, isPrivate, password).subscribe({
      block.invoke(it)
    }, {
      // error
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun joinPeriod(identifier: String, content: String, isRepeat: Boolean, message: String?, block: () -> Unit) {
    // All four arguments go to inviteMember unchanged, including a null message.
    val disposable = coterieRepository.inviteMember(identifier, content, isRepeat, message).subscribe({
    }, {
      // failure
    }, {
      block.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun joinQuestion(
    identifier: String,
    content: String,
    question: Boolean,
    answer: String?,
    block: () -> Unit
  ) {
    val disposable =
      coterieRepository.inviteMemberByMessage(identifier, content, question, answer).subscribe({
      }, {
        // failure
      }, {
        block.invoke()
      })

    RequestHelper.addDisposable(disposable, this)
  }

  fun exitSpace(identifier: String, block: () -> Unit) {
    val disposable = coterieRepository.quitCoterie(identifier).subscribe({
    }, {
      // failure
    }, {
      block.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun addCoAdmins(
    identifier: String,
    ids: List<String>,
    success: () -> Unit,
    complete: () -> Unit
  ) {
    // Calls getUsersByIds with the space and the ids. On each emitted result complete runs and
    // then success; on error only complete runs, so complete fires on either outcome and success
    // marks the good one.
    val disposable = coterieRepository.getUsersByIds(identifier, ids).subscribe({
      complete.invoke()
      success.invoke()
    }, {
      complete.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }


  fun setCoAdmin(identifier: String, userId: UserId, success: () -> Unit) {
    // Calls getMemberByUserId; success runs for each emitted result, the item itself is discarded,
    // and a failure never calls back.
    val disposable = coterieRepository.getMemberByUserId(identifier, userId).subscribe({
      success.invoke()
    }, {
      // failure
    })

    RequestHelper.addDisposable(disposable, this)
  }

  /**
   * A page of the space's members for the member screens: role ("admins") or keyword filters
   * them, statType sorts them, tid keeps the members of one label.
   */
  fun getGroupMembers(
    identifier: String,
    page: Int,
    role: String = "",
    statType: String? = null,
    keyword: String = "",
    tid: String? = null,
    success: (AllUserResponse) -> Unit,
    failed: () -> Unit = {}
  ) {
    // Role wins over keyword, and an empty result becomes null: role "admins" with keyword "bob"
    // gives "admins", role "" with "bob" gives "bob", and both empty give null.
    val filter = role.ifEmpty { keyword }.ifEmpty { null }
    // The fifth argument is always null here, so only filter, statType and tid narrow the page.
    val disposable = coterieRepository.searchMembers(identifier, page, filter, statType, null, tid)
      .subscribe({ success(it) }, { failed() })
    RequestHelper.addDisposable(disposable, this)
  }

  /** Members whose name matches value; succeed gets null when the search fails. */
  fun searchUsers(identifier: String, page: Int, size: String?, value: String, tid: String? = null,
                  succeed: (AllUserResponse?) -> Unit) {
    // An error is reported as succeed(null), so the single callback sees both outcomes and must
    // handle null.
    val disposable = coterieRepository.searchUsersByValue(identifier, page, size, value, tid)
      .subscribe({ succeed(it) }, { succeed(null) })
    RequestHelper.addDisposable(disposable, this)
  }

  /**
   * failed defaults to a no-op and sits before success so callers can pass success as a trailing
   * lambda.
   */
  fun cancelCoAdmin(identifier: String, userId: String, failed: () -> Unit = {}, success: () -> Unit) {
    // Calls blockMember; failed runs on error, success on completion, and emitted items are
    // ignored.
    val disposable = coterieRepository.blockMember(identifier, userId).subscribe({
    }, {
      failed.invoke()
    }, {
      success.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun rejoinPaySpace(identifier: String, block: (ReJoinPaySpaceResponse) -> Unit) {
    // block gets the ReJoinPaySpaceResponse; an error is dropped without any callback.
    val disposable = coterieRepository.reJoinPaySpace(identifier).subscribe({
      block.invoke(it)
    }, {
      // error
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun deleteCoterie(identifier: String, block: () -> Unit) {
    // Calls the repository's leaveCoterie for this space.
    val disposable = coterieRepository.leaveCoterie(identifier).subscribe({
    }, {
      // failure
    }, {
      block.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun transferOwnership(
    identifier: String,
    id: String,
    success: () -> Unit,
    complete: () -> Unit
  ) {
    // Calls removeMember with the space and id. Error runs complete alone; completion runs
    // complete and then success, so complete marks the end of the request either way.
    val disposable = coterieRepository.removeMember(identifier, id).subscribe({
    }, {
      complete.invoke()
    }, {
      complete.invoke()
      success.invoke()
    })
    RequestHelper.addDisposable(disposable, this)
  }

  fun deleteSpaceMembers(identifier: String, block: () -> Unit) {
    // Calls the repository's deleteCoterie for this space.
    val disposable = coterieRepository.deleteCoterie(identifier).subscribe({
    }, {
      // failure
    }, {
      block.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun updateSpaceBinding(
    identifier: String,
    bind: Boolean? = null,
    spaceBindName: String? = null,
    spaceInSearch: Boolean? = null,
    canSpaceJoin: Boolean? = null,
    success: (isSucceed: Boolean) -> Unit,
  ) {
    // Null arguments are forwarded as they are to updateSettings. The callback reports the outcome
    // as a flag: false from the error path, true once the stream completes; emitted items are
    // ignored.
    val disposable = coterieRepository.updateSettings(
      identifier,
      bind,
      spaceBindName,
      spaceInSearch,
      canSpaceJoin,
    )
      .subscribe({
      }, {
        success.invoke(false)
      }, {
        success.invoke(true)
      })

    RequestHelper.addDisposable(disposable, this)
  }

  fun bindSpaceKey(identifier: String, key: String, bind: Boolean, success: () -> Unit) {
    // Sends key and bind to updateFlag; success runs on completion only.
    val disposable = coterieRepository.updateFlag(identifier, key, bind).subscribe({
    }, {
      //failure
    }, {
      success.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun updateCoterieName(identifier: String, name: String, block: (Coterie) -> Unit) {
    // block receives the Coterie the repository emits after the rename; a failed rename calls
    // nothing.
    val disposable = coterieRepository.updateCoterieName(identifier, name).subscribe({
      block.invoke(it)

    }, {
      // error
    })

    RequestHelper.addDisposable(disposable, this)
  }

  /** Sets one field of the space (key "question", ...); failure runs when the request fails. */
  fun updateSpaceInfo(identifier: String, key: String, value: String, success: (Coterie) -> Unit, failure: () -> Unit) {
    // Each emitted Coterie goes to success.
    val disposable = coterieRepository.updateSpaceInfo(identifier, key, value).subscribe({ success(it) }, { failure() })
    RequestHelper.addDisposable(disposable, this)
  }

  fun setSpaceStatus(
    identifier: String,
    mode: String,
    reason: String? = null,
    success: () -> Unit,
    function: (() -> Unit)? = null
  ) {
    // function is optional and runs on both outcomes: alone after an error, and before success
    // after completion. Passing null skips it while success still runs on completion.
    val disposable = coterieRepository.updateJoinMode(identifier, mode, reason).subscribe({
    }, {
      function?.invoke()
    }, {
      function?.invoke()
      success.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun enterRoom(identifier: String, refresh: Boolean = true, block: (CoterieDetailResponse) -> Unit) {
    // refresh defaults to true and is passed straight to getCoterieDetailFrom; block gets each
    // detail response emitted.
    val disposable = coterieRepository.getCoterieDetailFrom(identifier, refresh).subscribe({
      block.invoke(it)
    }, {
      // error
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun openSpace(identifier: String, block: (Coterie) -> Unit) {
    val disposable = coterieRepository.getCoterie(identifier).subscribe({
      block.invoke(it)
    }, {
      // error
    })

    RequestHelper.addDisposable(disposable, this)
  }

  /**
   * The four apply actions below share one shape: a repository call with applyId, and success only
   * on completion.
   */
  fun approveApply(applyId: String, success: () -> Unit) {
    val disposable = coterieRepository.approveApply(applyId).subscribe({
    }, {
      // failure
    }, {
      success.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun rejectApply(applyId: String, success: () -> Unit) {
    val disposable = coterieRepository.rejectApply(applyId).subscribe({
    }, {
      // failure
    }, {
      success.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun ignoreApply(applyId: String, success: () -> Unit) {
    // Ignoring an apply calls the repository's cancelApply.
    val disposable = coterieRepository.cancelApply(applyId).subscribe({
    }, {
      // failure
    }, {
      success.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun deleteApply(applyId: String, success: () -> Unit) {
    val disposable = coterieRepository.deleteApply(applyId).subscribe({
    }, {
      // failure
    }, {
      success.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun fetchApply(applyId: String, success: (Apply) -> Unit) {
    val disposable = coterieRepository.getApply(applyId).subscribe({
      success.invoke(it)
    }, {
      // error
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun fetchApplyByMember(identifier: String, memberId: String, success: (Apply) -> Unit) {
    // Looks up the apply by space and member instead of by applyId.
    val disposable = coterieRepository.getApplyByMember(identifier, memberId).subscribe({
      success.invoke(it)
    }, {
      // error
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun fetchReplies(id: String, success: (ReplyMessagesResponse) -> Unit) {
    val disposable = coterieRepository.getReplyMessages(id).subscribe({
      success.invoke(it)
    }, {
      // error
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun replyToMessage(applyId: String, content: String, success: (ReplyMessage) -> Unit) {
    // success gets the ReplyMessage the repository emits for the posted content; a failed reply
    // calls nothing.
    val disposable = coterieRepository.replyToApply(applyId, content).subscribe({
      success.invoke(it)
    }, {
      // error
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun joinSpaceByApply(
    identifier: String,
    userId: String,
    applyId: String,
    success: (JoinSpaceResponse) -> Unit,
    complete: () -> Unit
  ) {
    // complete runs before success on each result and alone on error, so the caller learns that
    // the request ended either way.
    val disposable = coterieRepository.joinSpace(identifier, userId, applyId).subscribe({
      complete.invoke()
      success.invoke(it)
    }, {
      // error
      complete.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun joinSpaceById(
    identifier: String,
    id: Int,
    success: (JoinSpaceResponse) -> Unit,
    complete: () -> Unit
  ) {
    // Calls getSpacesPage with the space and an Int id, unlike the String ids elsewhere; callbacks
    // follow the complete-then-success order.
    val disposable = coterieRepository.getSpacesPage(identifier, id).subscribe({
      complete.invoke()
      success.invoke(it)
    }, {
      // error
      complete.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun joinSpaceFromList(
    index: Int,
    success: (JoinSpaceResponse) -> Unit,
    complete: () -> Unit
  ) {
    // Calls getRecommendedSpaces with index only and no space identifier; same
    // complete-then-success order.
    val disposable = coterieRepository.getRecommendedSpaces(index).subscribe({
      complete.invoke()
      success.invoke(it)
    }, {
      // error
      complete.invoke()
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun fetchSpaceColors(success: (CoterieColorResponse) -> Unit) {
    // success gets the color response; errors are dropped.
    val disposable = coterieRepository.getCoterieColors().subscribe({
      success.invoke(it)
    }, {
      // error
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun fetchCategories(success: (CategoriesResponse) -> Unit) {
    val disposable = coterieRepository.getCategories().subscribe({
      success.invoke(it)
    }, {
      // error
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun checkInviteCode(inviteCode: String, success: (CheckCodeResponse) -> Unit) {
    // success gets the check result for inviteCode; a failed check calls nothing.
    val disposable = coterieRepository.checkInvitationCode(inviteCode).subscribe({
      success.invoke(it)
    }, {
      // error
    })

    RequestHelper.addDisposable(disposable, this)
  }

  fun joinWithPayment(
    identifier: String,
    mode: String,
    proof: String?,
    payType: String?,
    refund: String,
    currency: String?,
    block: () -> Unit
  ): Disposable {
    // All six arguments go to applyJoinWithFee unchanged; proof, payType and currency may be null.
    // block runs on completion only.
    val disposable = coterieRepository.applyJoinWithFee(
      identifier, mode, proof, payType, refund, currency
    ).subscribe({
    }, {
      // failure
    }, {
      block.invoke()
    })

    // Not passed to RequestHelper: the returned Disposable belongs to the caller, who must dispose
    // it to stop the request or drop the callback.
    return disposable
  }


}
