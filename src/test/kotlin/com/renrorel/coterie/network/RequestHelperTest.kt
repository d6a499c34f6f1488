package com.renrorel.coterie.network

import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import androidx.lifecycle.ViewModelStore
import com.renrorel.coterie.network.repository.UserRepository
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.me.AboutUsActivity
import io.reactivex.Observable
import io.reactivex.disposables.Disposables
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response

/** The rules every request of the app passes through: unwrapping answers, toasts, tokens, lifetimes. */
@RunWith(RobolectricTestRunner::class)
class RequestHelperTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Before
    fun loggedOut() = AccountStore.logout()

    private val denied = """{"error":{"code":"no_permission","message":"Admins only"}}"""

    private fun <T : Any> error(code: Int, body: String) =
        Response.error<T>(code, ResponseBody.create(MediaType.parse("application/json"), body))

    private fun <T : Any> unwrap(response: Response<T>, toast: Boolean = false) =
        Observable.just(response).compose(RequestHelper.response<T>(null, toast)).test()

    @Test
    fun aSuccessGivesItsBodyAndAnEmptyBodyNoItem() {
        unwrap(Response.success("body")).assertValues("body").assertComplete()
        unwrap(Response.success<Void>(null)).assertNoValues().assertComplete()
    }

    @Test
    fun aFailureCarriesTheServersErrorOrElseTheHttpStatus() {
        unwrap(error<String>(403, denied)).assertError { it is ServerThrowable && it.error.error.code == "no_permission" }
        unwrap(error<String>(502, "<html>Bad gateway</html>")).assertError { it is HttpException && it.code() == 502 }
    }

    private fun toasts() = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        .map { it.view.findViewById<TextView>(R.id.text_view).text.toString() }

    @Test
    fun onlyAStepThatToastsShowsTheServersMessage() {
        unwrap(error<String>(403, denied), toast = false)
        Observable.just(error<String>(403, denied)).lift(RequestHelper.liftHandleResult<String>(dealErrorWithSelf = true)).test()
        AppScreens.idle()
        assertFalse("Admins only" in toasts())

        unwrap(error<String>(403, denied), toast = true)
        AppScreens.idle()
        assertEquals("Admins only", toasts().last())
    }

    @Test
    fun aRequestCarriesTheLoggedInUsersTokenAndAGuestsIsRefused() {
        fun spaces() = UserRepository().fetchSpaceList("1", "25").test().also { call ->
            AppScreens.waitFor("the spaces") { call.valueCount() + call.errorCount() > 0 }
        }
        spaces().assertError { it is ServerThrowable && it.error.error.code == "unauthorized" }

        AppScreens.loginAsMia()
        assertEquals(listOf("books", "garden"), spaces().values().single().spaces.map { it.identifier })
    }

    @Test
    fun aSubscriptionEndsWithItsViewModelOrScreen() {
        val store = ViewModelStore()
        val viewModel = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory()).get(BaseViewModel2::class.java)
        val request = Disposables.empty()
        RequestHelper.bindLifecycle(request, viewModel)
        assertFalse(request.isDisposed)
        store.clear()
        assertTrue(request.isDisposed)

        val screen = Robolectric.buildActivity(AboutUsActivity::class.java).setup()
        val load = Disposables.empty()
        RequestHelper.bindLifecycle(load, screen.get())
        screen.pause().stop()
        assertFalse(load.isDisposed)
        screen.destroy()
        assertTrue(load.isDisposed)
    }
}
