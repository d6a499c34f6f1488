/*
 * Wraps LoginRepository's account calls (logout, WeChat and password login, verification codes,
 * phone validation, binding and rebinding) in callback-style methods for UI code. Each method
 * subscribes to a repository stream and routes emitted values and terminal events to the caller's
 * lambdas. It then passes the resulting Disposable to RequestHelper.addTo along with this view
 * model. The single repo instance is the only state the methods share, and they can be called in
 * any order. Only bindWx and loginWithWeChat report failures through an error lambda; elsewhere a
 * failure reaches the caller at most through onComplete.
 */
package com.renrorel.coterie.network.viewmodel

import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.repository.LoginRepository
import com.renrorel.coterie.ui.login.BindResponsInfo
import com.renrorel.coterie.ui.login.CheckVerifyCodeResponse
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.login.ValidatePhoneResponse
import com.renrorel.coterie.ui.login.VerifyCodeReason
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class AccountViewModel : BaseViewModel2() {

    /**
     * One repository per view model instance, used by every request below.
     */
    private val repo = LoginRepository()

    fun logout(success: () -> Unit) {
        // success is wired to the completion Action rather than to onNext, so it runs only after
        // the stream completes normally; emitted items and errors are both ignored.
        val disposable =
                repo.logout().subscribe(Consumer {}, Consumer {}, Action { success() })
        RequestHelper.addTo(disposable, this)
    }

    fun bindWx(
        code: String,
        success: (bindResponsInfo: BindResponsInfo) -> Unit,
        error: (ServerThrowable) -> Unit
    ) {
        // Only ServerThrowable failures reach error; any other throwable, such as an I/O
        // exception, is dropped without calling either lambda.
        RequestHelper.addTo(
                repo.bindAppAccount(code)
                    .subscribe(Consumer { success(it) }, Consumer { if (it is ServerThrowable) error(it) }), this
        )
    }

    /**
     *
     * 微信登录
     * @param weChatCode 微信Code
     * @param success 请求成功回调
     * @param onError 请求失败
     */
    fun loginWithWeChat(weChatCode: String, success: (UserInfo) -> Unit, onError: (() -> Unit)? = null, onComplete: (() -> Unit)? = null) {
        // onComplete runs after success on one path and after onError on the other, so it fires
        // once on either outcome, for example to hide a loading indicator.
        RequestHelper.addTo(
            repo.loginWithWeChat(weChatCode).subscribe(Consumer {
                success(it)
                onComplete?.invoke()
            }, Consumer {
                onError?.invoke()
                onComplete?.invoke()
            }), this
        )
    }

    /**
     * 密码登录
     */
    fun loginWithPassword(
        countryCode: String, phone: String, pwd: String, verificationCode: String? = null,
        success: (UserInfo) -> Unit, onComplete: (() -> Unit)? = null
    ) {
        // On failure only onComplete is called and the throwable is discarded; verificationCode
        // defaults to null and is forwarded unchanged.
        val disposable =
                repo.loginWithPassword(countryCode, phone, pwd, verificationCode).subscribe(Consumer {
                    success(it)
                    onComplete?.invoke()
                }, Consumer {
                    onComplete?.invoke()
                })
        RequestHelper.addTo(disposable, this)
    }

    /**
     * 设置新密码
     */
    fun changePassword(
        countryCode: String,
        phoneNum: String,
        vfCode: String,
        newPwd: String,
        callback: () -> Unit
    ) {
        // callback fires only on normal completion, so a failed reset leaves the caller waiting
        // with no signal.
        val disposable =
                repo.resetPassword(countryCode, phoneNum, vfCode, newPwd).subscribe(Consumer {}, Consumer {}, Action { callback() })
        RequestHelper.addTo(disposable, this)
    }

    /**
     * 校验验证码的有效性
     * @param countryCode 国家代号
     * @param phoneNum 电话号码
     * @param code 验证码
     * @param reason 用途
     */
    fun checkVerifyCode(
        countryCode: String, phoneNum: String, code: String,
        reason: VerifyCodeReason, callback: (CheckVerifyCodeResponse) -> Unit,
        onComplete: (() -> Unit)? = null
    ) {
        // Unlike the login methods, onComplete is invoked before callback here, so any loading
        // state is cleared before the response is handled.
        val disposable =
                repo.checkVerifyCode(countryCode, phoneNum, code, reason).subscribe(
                    Consumer { onComplete?.invoke(); callback(it) },
                    Consumer { onComplete?.invoke() })
        RequestHelper.addTo(disposable, this)
    }


    /**
     * 获取验证码
     * @param countryCode 国家代号
     * @param phoneNum 电话号码
     * @return void
     */
    fun getVerifyCode(
        countryCode: String, phoneNum: String,
        reason: VerifyCodeReason, callback: () -> Unit
    ) {
        // Same completion-only pattern as changePassword: callback marks that sending finished and
        // carries no payload.
        RequestHelper.addTo(
            repo.sendVerifyCode(countryCode, phoneNum, reason)
                .subscribe(Consumer {}, Consumer {}, Action { callback() }), this
        )
    }


    /**
     * 验证手机号码
     * @param countryCode 国家代号
     * @param phoneNum 电话号码
     */
    fun validatePhone(
        countryCode: String,
        phoneNum: String,
        flag: Boolean = false,
        callback: (ValidatePhoneResponse) -> Unit
    ) {
        // flag defaults to false and is passed straight to the repository; errors are swallowed
        // and callback is not called.
        val disposable = repo.validatePhone(countryCode, phoneNum, flag)
                .subscribe(Consumer { callback(it) }, Consumer { })
        RequestHelper.addTo(disposable, this)
    }

    /**
     * 绑定手机号码
     * **/
    fun bindMobile(
        countryCode: String, phoneNum: String, password: String,
        verification_code: String, callback: (BindResponsInfo) -> Unit
    ) {
        val disposable =
                repo.bindPhone(countryCode, phoneNum, password, verification_code).subscribe(
                    Consumer { callback(it) }, Consumer { })
        RequestHelper.addTo(disposable, this)
    }

    /**
     * 新绑定手机号
     * **/
    fun changeMobile(
        countryCode: String?, phoneNumber: String, oldVerifyCode: String,
        newVerifyCode: String, callback: (BindResponsInfo) -> Unit
    ) {
        // countryCode is nullable here, unlike in the other methods, and is forwarded to
        // changePhone without a check.
        RequestHelper.addTo(
            repo.changePhone(
                countryCode,
                phoneNumber,
                oldVerifyCode,
                newVerifyCode
            ).subscribe(Consumer { callback(it) }, Consumer { }), this
        )
    }

    /**
     * 旧绑定手机号
     * **/
    fun oldChangeMobile(
        countryCode: String, phoneNum: String,
        verification_code: String, callback: (BindResponsInfo) -> Unit
    ) {
        RequestHelper.addTo(
            repo.verifyPhoneBinding(countryCode, phoneNum, verification_code)
                .subscribe(Consumer { callback(it) }, Consumer { }), this
        )
    }

    /**
     * 修改绑定方式
     * **/
    fun changeBind(changeBindMethod: String, callback: () -> Unit) {
        // The emitted value is discarded; callback runs once for each item the stream emits, and
        // failures are ignored.
        RequestHelper.addTo(repo.switchBindMethod(changeBindMethod).subscribe(Consumer { callback() }, Consumer { }), this)
    }

}
