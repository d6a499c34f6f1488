/*
 * Click handler for the sign-in control that acts only on clicks passing isClickAllowed. An
 * expired membership just shows a renewal toast. If the user already signed in today, it opens
 * MyGradesActivity for this identifier. Otherwise it starts a sign-in request through signInModel
 * and binds the disposable to the fragment so the fragment can manage it.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.isValidClick as isClickAllowed
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.home.coterie.grades.MyGradesActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.ToastUtils
import kotlin.jvm.internal.Ref

class SignInClickListener(val info: UserInfo, val fragment: CoterieFragment, val ref: Int, val response: CoterieDetailResponse?) : View.OnClickListener {

    override fun onClick(v: View) {
        if (v.isClickAllowed()) {
            if (response?.me?.expired == true) {
                ToastUtils.show(R.string.try_after_renew_pay.resString())
                return
            }

            if (info.today_sign_in) {
                fragment.requireActivity().let {
                    MyGradesActivity.start(it, fragment.identifier)
                }
            } else {
                // A null user id is sent as an empty string.
                val signInDisposable = fragment.signInModel.signIn(fragment.identifier, info.id.orEmpty())
                RequestHelper.bind(signInDisposable, fragment)
            }

        }
    }
}
