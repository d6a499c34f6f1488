package com.renrorel.coterie.widget.glide

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.renrorel.coterie.MyApp

/**
 * The app's one entry to Glide: a request manager bound to the lifecycle of the view, fragment,
 * activity or context that shows the image.
 */
object GlideLoader {

    fun with(view: View): RequestManager = Glide.with(view)

    fun with(fragment: Fragment): RequestManager = Glide.with(fragment)

    fun with(activity: FragmentActivity): RequestManager = Glide.with(activity)

    fun with(activity: Activity): RequestManager = Glide.with(activity)

    fun with(context: Context): RequestManager = Glide.with(context)

    fun load(view: View): RequestManager = with(view)

    fun load(context: Context): RequestManager = with(context)

    fun of(view: View): RequestManager = with(view)

    fun withView(view: View): RequestManager = with(view)

    fun withContext(context: Context): RequestManager = with(context)

    /** For views whose activity may be gone: requests live as long as the app. */
    fun withApp(view: View): RequestManager = with(MyApp.instance as Context)

    fun getRequestBuilder(context: Context): RequestManager = with(context)

    fun build(activity: Activity): RequestManager = with(activity)
}

/** The same entry under the name Glide's generated API gives it. */
typealias GlideApp = GlideLoader
