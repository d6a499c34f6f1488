/*
 * Base fragment that links a RecyclerView load-more listener to overridable hooks, ties an Rx
 * lifecycle observer to the life of its view, and publishes a global loading flag. The listener is
 * built lazily. It forwards load-more, scroll and footer-click events, and the enabled checks, to
 * this fragment's open members. Subclasses therefore override onLoadMore, onScrolled2,
 * onLoadMoreRetry and the loadMoreEnabled, refreshEnabled and isLoading flags instead of the
 * listener itself. An observer keyed by hashCode is added when the view is created and removed
 * when the view is destroyed, and onDestroy posts false so the loading indicator is not left on.
 */
package com.renrorel.coterie.ui.base

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.LiveDataCache
import com.renrorel.coterie.common.ui.fragment.CommonFragment
import com.renrorel.coterie.network.RxLifeCycleObserver
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.OnLoadMoreListener

open class AppBaseFragment: CommonFragment(), LoadingHost {

    /**
     * Page number handed to paging code; onCreate resets it to 1.
     */
    open var page: Int = 1
    open var title = ""
    open var loadMoreEnabled = true

    /**
     * Built once, on the first read of loadMoreListener, and reused after that; it reads the flags
     * on every call, so later changes to them take effect.
     */
    private val loadMoreListenerDelegate = lazy {
        object : OnLoadMoreListener() {
            override fun onLoadMore(page: Int) {
                this@AppBaseFragment.onLoadMore(page)
            }

            override fun onScrolled2(view: RecyclerView, dx: Int, dy: Int) {
                this@AppBaseFragment.onScrolled2(view, dx, dy)
            }

            override fun isLoadMoreEnabled(): Boolean {
                // Offers more only when enabled and idle; for example, loadMoreEnabled true with
                // isLoading true gives false.
                return this@AppBaseFragment.loadMoreEnabled && !isLoading
            }

            override fun onFooterClick(v: View) {
                this@AppBaseFragment.onLoadMoreRetry()
            }

            override fun isRefreshEnabled(): Boolean {
                return this@AppBaseFragment.refreshEnabled
            }
        }
    }

    /**
     * Off by default, so the listener reports refresh as disabled unless a subclass turns it on.
     */
    open var refreshEnabled = false

    /** True while a page is being loaded: the list asks for no other until it is cleared. */
    open var isLoading = false

    private fun createLifecycleObserver(): RxLifeCycleObserver {
        // The key is this fragment's hashCode and must match the key passed to
        // RxLifeCycleObserver.removeObserver in onDestroyView.
        return RxLifeCycleObserver.obtainObserver(this::class.java, hashCode().toString())
    }

    open fun createGradientDrawable(colors: IntArray): Drawable {
        return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
    }

    /**
     * Does nothing by default; the listener calls it with the page it wants.
     */
    override fun onLoadMore(page: Int) {

    }

    open fun onScrolled2(view: RecyclerView, dx: Int, dy: Int) {

    }

    open val loadMoreListener: OnLoadMoreListener
        get() = loadMoreListenerDelegate.value

    /**
     * Called when the list footer is clicked; does nothing by default.
     */
    open fun onLoadMoreRetry() {

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both are reset on every creation, including a re-creation after state loss, so earlier
        // values do not carry over.
        page = 1
        title = ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        LogUtils.log("onCreateView", "AppBaseFragment onCreateView")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        LogUtils.log("onViewCreated", "AppBaseFragment onViewCreated")
        // Runs each time a view is made; onDestroyView undoes it with the same hashCode key.
        lifecycle.addObserver(createLifecycleObserver())
        (lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtils.log("onActivityCreated", "AppBaseFragment onActivityCreated")
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        LogUtils.log("onViewStateRestored", "AppBaseFragment onViewStateRestored")
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        LogUtils.log("onDestroyView", "AppBaseFragment onDestroyView")
        // (to that observer alone: the fragment's own lifecycle can't come back up from DESTROYED when
        // its view is made again, as on going back to it)
        createLifecycleObserver().onDestroy()
        lifecycle.removeObserver(createLifecycleObserver())
        // Drops the entry registered under this fragment's hashCode, the same key that
        // createLifecycleObserver uses.
        RxLifeCycleObserver.removeObserver(hashCode().toString())
        // releases the http requests bound to this fragment
        com.stainberg.koala.koalahttp.b.a().a(this)
        // Super is called last so that cleanup runs before the view is released.
        super.onDestroyView()
    }

    /** Looks a view up in this fragment's view; subclasses may keep a cache. */
    open fun findCachedView(id: Int): View? = view?.findViewById(id)

    /**
     * Does nothing by default; pairs with findCachedView for subclasses that cache views.
     */
    open fun clearCachedViews() {}

    override fun onDestroy() {
        // Clears the global loading flag before destruction so a spinner this fragment started
        // does not stay up.
        loading(false)
        super.onDestroy()
    }

    /**
     * Public entry point that uses the default cancelable value.
     */
    fun showGlobalLoading(visible: Boolean) = loading(visible)

    // publishes the global loading state
    protected open fun loading(loading: Boolean, cancelable: Boolean = true) {
        // Posts to the "global_loading" key; whatever observes that key receives the value.
        LiveDataCache.postValue("global_loading", loading)
    }
}
